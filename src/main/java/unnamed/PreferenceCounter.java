/*
 * Stores numbered byte records in a SharedPreferences file named after the key. The key itself
 * holds the last record number, and each record is stored under the key plus its number as a
 * lowercase hex string. Example: two appends to "rs" leave rs = 2, plus entries "rs1" and "rs2".
 */
package unnamed;

import android.content.SharedPreferences;

import g.Gamelet;

public final class PreferenceCounter {
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	private String key;
	private int counter;

	private static final String HEX_DIGITS = "0123456789abcdef";

	PreferenceCounter(String name) {
		key = name;
		prefs = Gamelet.instance.getSharedPreferences(name, 0);
		editor = prefs.edit();
		counter = 0;
		// A missing key reads as -1, which starts a new counter at 0 and writes it.
		int i = prefs.getInt(key, -1);
		if (i < 0) {
			editor.putInt(key, 0);
			editor.commit();
		} else {
			counter = i;
		}
	}

	public static PreferenceCounter open(String name) {
		return new PreferenceCounter(name);
	}

	private static String toHex(byte[] buff, int offset, int len) {
		StringBuilder buf = new StringBuilder();
		for (int i = offset; i < offset + len; i++) {
			// The byte is widened to int before >>>, so the mask keeps only the high nibble; 0xAF
			// gives "af".
			buf.append(HEX_DIGITS.charAt((buff[i] >>> 4) & 0x0F));
			buf.append(HEX_DIGITS.charAt(buff[i] & 0x0F));
		}
		return buf.toString();
	}

	private static byte[] fromHex(String str) {
		byte[] result;
		if (str == null) {
			result = new byte[0];
		} else {
			// Two hex characters make one byte, and a trailing odd character is ignored.
			result = new byte[str.length() >> 1];
			for (int i = 0; i < result.length; i++) {
				try {
					result[i] = (byte) Short.parseShort(str.substring(
							(i << 1), (i + 1) << 1), 16);
				} catch (Exception e) {
					str.substring((i << 1), (i + 1) << 1);
				}
			}
		}
		return result;
	}

	public int getCounter() {
		return counter;
	}

	/**
	 * The new counter is staged in the editor and written by the commit in save, together with the
	 * record.
	 */
	public int append(byte[] data, int offset, int length) {
		counter++;
		editor.putInt(key, counter);
		save(counter, data, offset, length);
		return counter;
	}

	public void remove(int num) {
		// Only staged in the editor, so the removal is written at the next commit from save.
		editor.remove(key + num);
	}

	public void save(int index, byte[] buf, int offset, int len) {
		String value = toHex(buf, offset, len);
		editor.putString(key + index, value);
		editor.commit();
	}

	public int getLimit() {
		return 2147483647;
	}

	public byte[] load(int num) {
		// Returns null when no entry exists for that number.
		return prefs.contains(key + num) ? fromHex(prefs.getString(key + num,
				null)) : null;
	}
}
