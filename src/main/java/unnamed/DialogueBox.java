/*
 * Builds chat messages as runs of coded, measured fragments, then draws, encodes and hit-tests
 * them. The append methods stage fragments in shared static arrays, wrapping at
 * ButtonLayout.buttonX and giving a fragment that opens a new line a negative width; flush copies
 * the run into the instance, so each builder calls reset first and flush last. Codes below 32 are
 * text or item fragments, 32 and up are emotes, and zero or less are data entries read by the item
 * fragment after them. Queries count a text fragment by its characters and any other visible
 * fragment as one.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class DialogueBox
{
	private static int cursor;

	/**
	 * Pixels used on the current line; zero makes the next fragment, unless it is the first, store
	 * a negative width.
	 */
	private static int lineWidth;

	/**
	 * Staging arrays indexed in step by cursor, holding each fragment's code, text and signed
	 * width.
	 */
	private static byte[]  codes = new byte[256];

	private static String[] texts = new String[256];

	private static short[] widths = new short[256];

	static
	{
		new Actor2();
	}

	/**
	 * Zero from create and -1 from createWithName; read uses the system header when it is zero.
	 */
	public int flag;

	public int index;

	public byte x;

	public int lineCount;

	private byte[] types;

	private String[] strings;

	private short[] glyphWidths;

	/**
	 * When 8, both draw methods colour every fragment by ui.colors[type + 32] instead of by its
	 * code.
	 */
	public byte	style = 9;

	public DialogueBox()
	{
	}

	public static DialogueBox create(PacketHandler cn, byte style, String text)
	{
		DialogueBox obj = new DialogueBox();
		obj.style = style;
		obj.flag = 0;
		obj.index = -1;
		reset();
		appendText("[系统]:", 15);
		obj.parse(cn, 0, text);
		return obj;
	}

	/**
	 * Stages a channel tag, the speaker label coded 14, "说:" coded 12, then text coded style + 1;
	 * a positive index picks the label naming target.
	 */
	public static DialogueBox createWithName(PacketHandler cn, String text, byte style, int index, String target, byte footer)
	{
		DialogueBox obj = new DialogueBox();
		obj.style = style;
		obj.flag = -1;
		obj.index = index;
		obj.x = footer;
		reset();
		appendSpeaker(style);
		if(index > 0)
			appendText("我对" + target, 14);
		else
			appendText("我", 14);
		appendText("说:", 12);
		obj.parse(cn, style, text);
		return obj;
	}

	/**
	 * type indexes the tag string, so a type past its end throws; type 2 gives "[私]" coded 18.
	 */
	static void appendSpeaker(byte type)
	{
		byte number = type;
		final String types = "世地私队帮牌  世房 ";
		appendText("[" + types.charAt(number) + "]", type + 16);
	}

	/**
	 * Doubles all three arrays together once cursor reaches their length, e.g. from 256 to 512.
	 */
	private static void ensureCapacity()
	{
		if(cursor < codes.length)
			return;
		int size = codes.length * 2;
		byte[] newCodes = new byte[size];
		String[] newTexts = new String[size];
		short[] newWidths = new short[size];
		System.arraycopy(codes, 0, newCodes, 0, cursor);
		System.arraycopy(texts, 0, newTexts, 0, cursor);
		System.arraycopy(widths, 0, newWidths, 0, cursor);
		codes = newCodes;
		texts = newTexts;
		widths = newWidths;
	}

	/**
	 * Stages a 20-pixel emote coded number + 32, opening a new line when it would pass
	 * ButtonLayout.buttonX.
	 */
	static void appendAction(int number)
	{
		ensureCapacity();
		texts[cursor] = "";
		codes[cursor] = (byte)(number + 32);
		if(lineWidth + 20 <= (ButtonLayout.buttonX))
		{
			widths[cursor] = (short)(lineWidth == 0 && cursor > 0 ? -20 : 20);
			lineWidth += 20;
		}
		else
		{
			widths[cursor] = -20;
			lineWidth = 20;
		}
		++cursor;
	}

	/**
	 * The part that fits ends the line, and each later piece starts with lineWidth zero, so it is
	 * stored with a negative width.
	 */
	static void appendText(String text, int type)
	{
		String temp = text;
		while(temp.length() != 0)
		{
			ensureCapacity();
			int wd = GameView.pool.stringWidth(temp);
			if(lineWidth + wd <= (ButtonLayout.buttonX))
			{
				texts[cursor] = temp;
				codes[cursor] = (byte)type;
				widths[cursor] = (short)(lineWidth == 0 && cursor > 0 ? -wd : wd);
				lineWidth += wd;
				++cursor;
				break;
			}
			int comma = TextLines.fitCount(temp, 0, (ButtonLayout.buttonX) - lineWidth);
			// Nothing fits, so the line is closed and the whole text is restaged on a fresh line.
			if(comma == 0)
			{
				lineWidth = 0;
				appendText(temp, type);
				break;
			}
			texts[cursor] = temp.substring(0, comma);
			codes[cursor] = (byte)type;
			wd = GameView.pool.stringWidth(texts[cursor]);
			widths[cursor] = (short)(lineWidth == 0 && cursor > 0 ? -wd : wd);
			lineWidth = 0;
			++cursor;
			temp = temp.substring(comma);
		}
	}

	/**
	 * Reserves an empty-text slot as wide as text plus extra, where draw renders an item from the
	 * preceding data entry.
	 */
	static void appendGap(String text, int textType, int extra)
	{
		ensureCapacity();
		texts[cursor] = "";
		codes[cursor] = (byte)textType;
		int wd = GameView.pool.stringWidth(text) + extra;
		if(lineWidth + wd <= (ButtonLayout.buttonX))
		{
			widths[cursor] = (short)(lineWidth == 0 && cursor > 1 ? -wd : wd);
			lineWidth += wd;
		}
		else
		{
			widths[cursor] = (short)(-wd);
			lineWidth = wd;
		}
		++cursor;
	}

	/**
	 * Markers are a slash, f or F, and two digits. Text between them is staged coded type + 1, and
	 * marker n becomes emote n - 1, so "hi/f12yo" stages "hi", emote 11, then "yo".
	 */
	private void parse(PacketHandler cn, int type, String text)
	{
		int textLength = text.length();
		int start = 0;

		for(int index = 0; index < textLength - 3; index++)
		{
			if(text.charAt(index) != 47)
				continue;
			
			int code;
			// 528 is eleven times the code of '0', so this is the two-digit value; "/f05" gives 5,
			// which becomes emote 4 after the decrement.
			if(Character.isDigit(text.charAt(index + 2)) && Character.isDigit(text.charAt(index + 3)))
				code = text.charAt(index + 2) * 10 + text.charAt(index + 3) - 528;
			else
				code = 0;

			// Zero, as in "/f00", or non-digits leave the marker in the text because start is not
			// moved.
			if(code <= 0) continue;
			--code;

			switch(Character.toLowerCase(text.charAt(index + 1)))
			{
				case 102:
					// Codes 16 and up become icons only while hasEquipEntries holds; either way
					// the text before them is kept and the four characters are removed.
					appendText(text.substring(start, index), type + 1);
					if(code < 16 || cn.hasEquipEntries())
					{
						appendAction(code);
					}
					start = index + 4;  // 设置下次开始位置
					index += 3;         // 跳过已处理字符
					break;
			}
		}

		if(start < textLength)
			appendText(text.substring(start), type + 1);

		flush();
	}

	private static void reset()
	{
		cursor = 0;
		lineWidth = 0;
	}

	public int size()
	{
		return strings.length;
	}

	/**
	 * Draws every visible fragment on one row, ignoring line starts, and always returns 1.
	 */
	public int draw(CanvasPainter game, ChatWindow ui, int xStart, int yStart, int type)
	{
		int wordCount = size();
		int index = 0;
		for(int i = 0; i < wordCount; ++i)
		{
			byte id = types[i];
			if(id > 0)
			{
				short wd = glyphWidths[i];
				if(id < 32)
				{
					game.setColor(ui.colors[style == 8 ? type + 32 : id]);
					switch(id)
					{
						case 26:
						case 28:
						case 29:
						{
							// The data entry before an item fragment yields the item id decoded
							// from its start and the icon colour from position 3.
							short ix = (short)EntityManager.decodeInt(strings[i - 1], 0, 2);
							game.drawString(ItemDataTable.getItemName(ix), xStart + index + 20, yStart, 20);
							int colors = EntityManager.decodeInt(strings[i - 1], 3, 1);
							ui.canvas.drawItemIcon(game, xStart + index, yStart, ix, colors);
							break;
						}
						case 27:  // 名称后附 ★ 数值
						case 30:
						{
							short ix = (short)EntityManager.decodeInt(strings[i - 1], 0, 2);
							int stars = EntityManager.decodeInt(strings[i - 1], 4, 1);
							game.drawString(stars > 0 ? ItemDataTable.getItemName(ix) + "★" + stars : ItemDataTable.getItemName(ix), xStart + index + 20, yStart, 20);
							int colors = EntityManager.decodeInt(strings[i - 1], 3, 1);
							ui.canvas.drawItemIcon(game, xStart + index, yStart, ix, colors);
							break;
						}
						case 31:
							game.drawString(strings[i - 1].substring(4), xStart + index, yStart, 20);
							break;
						default:
							game.drawString(strings[i], xStart + index, yStart, 20);
							break;
					}
				}
				else
					ui.drawEmote(xStart + index, yStart, id - 32);
				index += Math.abs(wd);
			}
		}
		int lineCount = 1;
		return lineCount;
	}

	/**
	 * Wraps onto 20-pixel rows, highlights control number selectedControl, underlines each control
	 * and registers its hit area when hitboxIndex is not negative. Controls are codes 13 and 16 to
	 * 31, numbered as in countControls.
	 */
	public int draw(CanvasPainter game, ChatWindow ui, int xStart, int yStart, int type, int selectedControl, int hitboxIndex)
	{
		int wordCount = size();
		int controlIndex = 0;
		int index = 0;
		int lineCount = 1;

		for(int i = 0; i < wordCount; ++i) {
			byte id = types[i];

			// 跳过无效的内容
			if(id <= 0)
				continue;

			// A negative width opens a new line, so the pen drops 20 pixels and returns to xStart.
			short wd = glyphWidths[i];
			// 处理换行
			if(wd < 0) {
				lineCount++;
				index = 0;
				yStart += 20;
			}

			// 处理普通文本字符
			if(id < 32) {
				// 只有特定类型的控制字符才需要特殊处理
				if(id == 26 || id == 27 || id == 28 || id == 29 || id == 30 || id == 31 || id == 13 || (id >= 16 && id < 26)) {
					// 高亮选中的控制字符
					if(controlIndex == selectedControl) {
						game.setColor(0);
						int width = Math.abs(wd);
						game.fillRect(xStart + index, yStart, width, 20);
					}

					// 绘制控制字符下划线
					game.setColor(ui.colors[style == 8 ? type + 32 : id]);
					game.strokeLine(xStart + index, yStart + 20 - 1, xStart + index + Math.abs(wd) - 1, yStart + 20 - 1);

					// 添加热区
					if(hitboxIndex >= 0) {
						// Puts the control number above bit 8 and hitboxIndex below it, on a fixed
						// base: control 2 of hitbox 5 gives 786432 + 512 + 5 = 786949.
						int seed = 786432 + (controlIndex << 8) + hitboxIndex;
						ui.setItem(seed, xStart + index, yStart, ButtonLayout.buttonX - 80, 20);
					}

					controlIndex++;
				}

				// 根据文字类型设置颜色
				game.setColor(ui.colors[style == 8 ? type + 32 : id]);

				// 特殊文字类型处理
				switch(id) {
					case 26:  // 物品图标
					case 28:
					case 29:
					{
						short itemId = (short)EntityManager.decodeInt(strings[i - 1], 0, 2);
						game.drawString(ItemDataTable.getItemName(itemId), xStart + index + 20, yStart, 20);
						int iconColor = EntityManager.decodeInt(strings[i - 1], 3, 1);
						ui.canvas.drawItemIcon(game, xStart + index, yStart + 2, itemId, iconColor);
						break;
					}
					case 27:  // 名称后附 ★ 数值
					case 30:
					{
						short itemId = (short)EntityManager.decodeInt(strings[i - 1], 0, 2);
						int stars = EntityManager.decodeInt(strings[i - 1], 4, 1);
						game.drawString(stars > 0 ? ItemDataTable.getItemName(itemId) + "★" + stars : ItemDataTable.getItemName(itemId), xStart + index + 20, yStart, 20);
						int iconColor = EntityManager.decodeInt(strings[i - 1], 3, 1);
						ui.canvas.drawItemIcon(game, xStart + index, yStart + 2, itemId, iconColor);
						break;
					}
					case 31:  // 取前一段第 4 个字符之后的文本
						game.drawString(strings[i - 1].substring(4), xStart + index, yStart, 20);
						break;
					default:  // 普通文本
						game.drawString(strings[i], xStart + index, yStart, 20);
						break;
				}
			} else {
				// 绘制图标
				ui.drawEmote(xStart + index, yStart, id - 32);
			}

			// 更新X坐标
			index += Math.abs(wd);
		}

		this.lineCount = lineCount;
		return lineCount;
	}

	/**
	 * Writes the type byte, index and fragment count, then each code and text. For a nonzero type,
	 * or when isGlobal, it also adds a local echo parsed from name and calls ui.setChannel with an
	 * empty string.
	 */
	public PacketChunk encode
		(ChatWindow ui, boolean isGlobal, PacketHandler cn, String name, byte type, int index, String target)
	{
		if(type != 0 || isGlobal)
		{
			// Reusing the staging arrays leaves this instance intact, since flush gave it arrays
			// of its own.
			DialogueBox obj =
				createWithName(cn, name, type, index, target, (byte)0);
			ui.addMessage(obj);
		}
		PacketChunk buf = new PacketChunk(16833);
		buf.writeByte(type);
		buf.writeInt(index);
		int wordCount = size();
		buf.writeByte(wordCount);
		for(int i = 0; i < strings.length; ++i)
		{
			buf.writeByte(types[i]);
			buf.writeString(strings[i]);
		}
		if(type != 0 || isGlobal)
			ui.setChannel("", type);
		return buf;
	}

	public void rebuild(PacketHandler cn, int style, String t)
	{
		clearTexts();
		reset();
		parse(cn, style, t);
	}

	/**
	 * Fields come in the order style, flag, x, index, speaker, then a fragment count and that many
	 * code and text pairs, which are staged after the header.
	 */
	public void read(ResourceReader stream, DataInputStream in)
		throws IOException
	{
		style = (byte)in.readByte();
		flag = in.readInt();
		x = (byte)in.readByte();
		index = in.readInt();
		String speaker = stream.readUtf();
		reset();
		// The header is the speaker plus a colon, or the system prefix when the speaker is empty.
		if(flag == 0)
			appendText(speaker.length() > 0 ? speaker + ":" : "[系统]:", 15);
		else
		{
			appendSpeaker(style);
			appendText(speaker, 13);
			appendText("说:", 12);
		}
		int fragments = in.readUnsignedByte();
		for(int i = 0; i < fragments; ++i)
		{
			byte type = (byte)in.readByte();
			String text = stream.readUtf();
			// Data entries are stored without being measured; the item code after one decodes it
			// through cursor - 1.
			if(type <= 0)
			{
				ensureCapacity();
				texts[cursor] = text;
				codes[cursor] = (byte)-(-type);
				++cursor;
			}
			else if(cursor == 0 && type >= 26 && type <= 31)
				continue;
			else switch(type)
			{
				case 26:
				case 28:
				case 29:
				{
					// Reserves the item name plus 20 pixels for the icon; codes 27 and 30 also add
					// the star count.
					short ix = (short)EntityManager.decodeInt(texts[cursor - 1], 0, 2);
					appendGap(ItemDataTable.getItemName(ix), type, 20);
					break;
				}
				case 27:  // 名称后附 ★ 数值
				case 30:
				{
					short ix = (short)EntityManager.decodeInt(texts[cursor - 1], 0, 2);
					int stars = EntityManager.decodeInt(texts[cursor - 1], 4, 1);
					appendGap(stars > 0 ? ItemDataTable.getItemName(ix) + "★" + stars : ItemDataTable.getItemName(ix), type, 20);
					break;
				}
				case 31:
					appendGap(texts[cursor - 1].substring(4), type, 0);
					break;
				default:
					if(type >= 32)
					{
						int code = type - 32;
						appendAction(code);
					}
					else
						appendText(text, type);
					break;

			}
		}
		flush();
	}

	/**
	 * Maps a position counted as in textLength to a source offset. A text fragment adds its length
	 * and any other fragment adds four, a marker's size; landing on such a fragment adds 16777216.
	 * For "ab", an emote and "cd", position 4 gives 2 + 4 + 1 = 7, and position 3 gives 6 +
	 * 16777216.
	 */
	public int offsetOf(int index)
	{
		int wordCount = size();
		if(wordCount <= 0) return 0;
		if(index <= 0) return 0;
		int wd = 0;
		int charCount = 0;
		int offset = 0;
		for(int i = 0; i < wordCount; ++i)
		{
			byte id = types[i];
			if(id <= 0)
				continue;
			if(id < 16)
			{
				charCount += strings[i].length();
				offset += strings[i].length();
				if(charCount >= index)
				{
					offset -= charCount - index;
					break;
				}
			}
			else
			{
				offset += 4;
				++charCount;
				if(charCount >= index)
				{
					wd = 16777216;
					break;
				}
			}
		}
		return offset + wd;
	}

	public void clearTexts()
	{
		strings = new String[0];
	}

	public int cursorAt(int position)
	{
		int x = 0;
		int y = 0;
		int count = 0;
		int wordCount = size();
		for(int posCount = 0; posCount < wordCount; ++posCount)
		{
			byte marker = types[posCount];
			if(marker <= 0)
				continue;
			short newLine = glyphWidths[posCount];
			if(newLine < 0)
			{
				y++;
				x = 0;
			}
			// Checked after the line step, so a position at a wrapped fragment's start lands at x
			// 0 on its new line.
			if(count == position)
				break;
			if(marker < 16)
			{
				count += strings[posCount].length();
				if(count > position)
				{
					x += GameView.pool
						.substringWidth(strings[posCount], 0, position - (count - strings[posCount].length()));
					break;
				}
			}
			else
				++count;
			x += Math.abs(newLine);
		}

		return (x << 8) + y;
	}

	void flush()
	{
		types = new byte[cursor];
		strings = new String[cursor];
		glyphWidths = new short[cursor];
		System.arraycopy(codes, 0, types, 0, cursor);
		System.arraycopy(texts, 0, strings, 0, cursor);
		System.arraycopy(widths, 0, glyphWidths, 0, cursor);
	}

	public int totalWidth()
	{
		int wordCount = size();
		int total = 0;
		for(int i = 0; i < wordCount; ++i)
			if(types[i] > 0)
				total += Math.abs(glyphWidths[i]);
		return total;
	}

	/**
	 * Works like controlCodeAt but leaves out code 31, so its numbering differs from
	 * controlCodeAt's once a code-31 fragment occurs.
	 */
	public int codeAt(int hitCount)
	{
		int count = 0;
		int wordCount = size();
		for(int i = 0; i < wordCount; ++i)
		{
			byte id = types[i];
			if(id == 26 || id == 27 || id == 28 || id == 29 || id == 30)
			{
				if(count == hitCount)
					return id;
				++count;
			}
			if(id == 13 || (id >= 16 && id < 26))
			{
				if(count == hitCount)
					return id;
				++count;
			}
		}

		return 0;
	}

	public int textLength()
	{
		int wordCount = size();
		if(wordCount <= 0) return 0;
		int length = 0;
		for(int i = 0; i < wordCount; ++i)
		{
			byte id = types[i];
			if(id <= 0)
				continue;
			if(id < 16)
				length += strings[i].length();
			else
				++length;
		}
		return length;
	}

	public int controlCodeAt(int hitCount)
	{
		int hits = 0;

		int wordCount = size();
		for(int i = 0; i < wordCount; ++i)
		{
			byte id = types[i];

			if(id == 26 || id == 27 || id == 28 || id == 29 || id == 30 || id == 31)
			{
				if(hits == hitCount)
					return id;
				++hits;
			}

			if(id == 13 || (id >= 16 && id < 26))
			{
				if(hits == hitCount)
					return id;
				++hits;
			}
		}

		return 0;
	}

	public int countControls()
	{
		int count = 0;
		int wordCount = size();
		for(int i = 0; i < wordCount; ++i)
		{
			byte id = types[i];
			if(id == 26 || id == 27 || id == 28 || id == 29 || id == 30 || id == 31)
				++count;
			if(id == 13 || (id >= 16 && id < 26))
				++count;
		}

		return count;
	}

	/**
	 * For an item control, codes 26 to 31, returns the magnitude of the preceding entry's code;
	 * other controls and a pos past the last give -1.
	 */
	public int widthAt(int pos)
	{
		int hits = 0;
		int wordCount = size();
		for(int i = 0; i < wordCount; ++i)
		{
			byte id = types[i];
			if(id == 26 || id == 27 || id == 28 || id == 29 || id == 30 || id == 31)
			{
				if(hits == pos)
					return Math.abs(types[i - 1]);
				++hits;
			}
			if(id == 13 || (id >= 16 && id < 26))
			{
				if(hits == pos)
					return -1;
				++hits;
			}
		}

		return -1;
	}

	/**
	 * Returns the first fragment coded 13, which read uses for the speaker name, or an empty
	 * string; a wrapped name yields only its first piece.
	 */
	public String getName()
	{
		int wordCount = size();
		for(int i = 0; i < wordCount; ++i)
			if(types[i] == 13)
				return strings[i];
		return "";
	}
}
