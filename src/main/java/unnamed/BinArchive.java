/*
 * Constructors open the named raw resource, and loadIndex reads the count byte and offset table.
 * When entries are expected, it also reads all entry bytes into data. getEntry decodes entries
 * from that block, keeping one slot per entry when cacheSize equals entryCount and a
 * least-recently-used cache otherwise. openEntry, nextStream and readNext instead read entries in
 * order from a reopened stream, tracked by readIndex.
 */
package unnamed;

import g.Gamelet;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads a raw resource holding a one-byte count, a table of big-endian int offsets, then the
 * packed entry bytes, and decodes entries into BitmapImage.
 */
public final class BinArchive {
	public BitmapImage current;
	private byte[] data;
	private int[] offsets;
	private int readIndex;
	private BitmapImage[] cache;
	/**
	 * Used only in LRU mode: cacheKeys holds each slot's entry or -1, and cacheUsage ranks slots 0
	 * to cacheSize-1, with 0 the least recent.
	 */
	private short[] cacheKeys;
	private short[] cacheUsage;
	private int count = 0;
	private int entryCount = 0;
	private short cacheSize = 0;
	private String name;
	private DataInputStream stream;

	public BinArchive() {
	}

	public BinArchive(char prefix, int index, int size) throws IOException {
		this("" + prefix, index, size);
	}

	public BinArchive(char prefix, int[] sizes, int index, int size) throws IOException {
		// Example: prefix 'a', sizes {320, 240} and a shorter side of 240 open "a_240".
		this(prefix + "_" + closestSize(sizes), index, size);
	}

	public BinArchive(String name, int entries, int cacheSz) throws IOException {
		this.name = name;
		this.entryCount = entries;
		this.cacheSize = (short) cacheSz;
		this.stream = Gamelet.openRawStream(this.name);
		loadIndex();
	}

	static int closestSize(int[] sizes) {
		int minSide = Display.height < Display.width ? Display.height : Display.width;
		int exactIndex = -1;
		if (sizes != null) {
			int l = sizes.length;
			for (int k = 0; k < l; k++) {
				if (sizes[k] == minSide) {
					exactIndex = k;
					break;
				}
			}
		}
		if (exactIndex >= 0) {
			return minSide;
		}
		// With no exact match, the first size not above the shorter side wins, so largest-first
		// lists give the largest fit; e.g. {480, 320, 240} with side 300 gives 240.
		for (int k = 0; k < sizes.length; k++) {
			if (sizes[k] <= minSide) {
				return sizes[k];
			}
		}
		return minSide;
	}

	private void loadIndex() throws IOException {
		this.readIndex = 0;
		this.count = this.stream.readUnsignedByte();
		// The count byte keeps only the low 8 bits; adding 256 restores it, e.g. byte 44 with 300
		// entries gives 300.
		while (this.count < this.entryCount) {
			this.count += 256;
		}
		this.offsets = new int[this.count];
		for (int i = 0; i < this.count; i++) {
			this.offsets[i] = this.stream.readInt();
		}
		if (this.entryCount > 0) {
			// offsets[entryCount] marks the end of the last entry, so the table needs more than
			// entryCount offsets.
			this.data = new byte[this.offsets[this.entryCount]];
			this.stream.readFully(this.data);
			if (this.cacheSize > 0) {
				this.cache = new BitmapImage[this.cacheSize];
				if (this.entryCount != this.cacheSize) {
					this.cacheKeys = new short[this.cacheSize];
					this.cacheUsage = new short[this.cacheSize];
				}
				clearCache();
			}
			this.readIndex = this.entryCount;
		}
	}

	public DataInputStream openEntry(int entry) throws IOException {
		complete();
		this.stream = Gamelet.openRawStream("" + this.name);
		// Skips the header, one count byte plus four per offset, then the entry's offset: 300
		// offsets and offset 0 skip 1201 bytes.
		this.stream.skip((this.count << 2) + 1 + this.offsets[entry]);
		this.readIndex = entry;
		return this.stream;
	}

	public void complete() {
		try {
			this.stream.close();
		} catch (Exception e) {
		}
		// A null stream means openEntry must run before nextStream or readNext is used again.
		this.stream = null;
	}

	public BitmapImage getEntry(int entry) {
		BitmapImage result;
		if (this.entryCount == this.cacheSize) {
			if (this.cache[entry] == null) {
				this.cache[entry] = createEntry(entry);
			}
			this.current = this.cache[entry];
			result = this.current;
		} else {
			result = loadCached(entry);
		}
		return result;
	}

	public DataInputStream nextStream() {
		this.readIndex += 1;
		return this.stream;
	}

	public BitmapImage readNext() throws IOException {
		BitmapImage result = null;
		// Length comes from consecutive offsets; an empty entry yields null yet still advances
		// readIndex.
		int len = this.offsets[this.readIndex + 1] - this.offsets[this.readIndex];
		if (len > 0) {
			byte[] temp = new byte[len];
			this.stream.readFully(temp);
			result = BitmapImage.decodeImage(temp, 0, temp.length);
		}
		this.readIndex += 1;
		return result;
	}

	// Least-recently-used cache: the slot with usage 0 is evicted, the hit slot gets the highest usage.
	public BitmapImage loadCached(int entry) {
		this.current = null;
		if (this.cacheSize > 0) {
			int slot = 0;
			boolean found = false;
			for (int k = 0; k < this.cacheSize; k = (short) (k + 1)) {
				if (this.cacheKeys[k] == entry) {
					slot = k;
					found = true;
					break;
				}
			}
			if (!found) {
				for (int k = 0; k < this.cacheSize; k = (short) (k + 1)) {
					if (this.cacheUsage[k] == 0) {
						slot = k;
						break;
					}
				}
				this.cache[slot] = createEntry(entry);
				this.cacheKeys[slot] = (short) entry;
			}
			// Example: usages {0, 1, 2} and a hit on slot 1 set it to 3, then decrement ranks
			// above 1, giving {0, 2, 1}.
			int usage = this.cacheUsage[slot];
			this.cacheUsage[slot] = this.cacheSize;
			for (int k = 0; k < this.cacheSize; k = (short) (k + 1)) {
				if (this.cacheUsage[k] > usage) {
					this.cacheUsage[k]--;
				}
			}
			this.current = this.cache[slot];
		} else {
			this.current = createEntry(entry);
		}
		return this.current;
	}

	/**
	 * A zero length, a bad index or a decode failure each give null.
	 */
	public BitmapImage createEntry(int entry) {
		BitmapImage result = null;
		try {
			int offset = this.offsets[entry];
			int length = this.offsets[entry + 1] - this.offsets[entry];
			result = length == 0 ? null : BitmapImage.decodeImage(this.data, offset, length);
		} catch (Exception e) {
			result = null;
		}
		return result;
	}

	public void clearCache() {
		this.current = null;
		if (this.cacheSize == this.entryCount) {
			for (int k = 0; k < this.cacheSize; k = (short) (k + 1)) {
				this.cache[k] = null;
			}
		} else {
			for (int k = 0; k < this.cacheSize; k = (short) (k + 1)) {
				this.cacheKeys[k] = -1;
				// Initial ranks make slot 0 the first evicted.
				this.cacheUsage[k] = (short) k;
				this.cache[k] = null;
			}
		}
	}

	public int heightOf(int index) {
		int result;
		if (index >= this.entryCount) {
			result = 0;
		} else {
			int offset = this.offsets[index];
			// Reads a big-endian int from entry bytes 20 to 23 (widthOf reads bytes 16 to 19)
			// without decoding the image. Entries at or past entryCount report 0.
			result = (this.data[(offset + 23)] & 0xFF) | ((this.data[(offset + 22)] & 0xFF) << 8) | ((this.data[(offset + 21)] & 0xFF) << 16) | ((this.data[(offset + 20)] & 0xFF) << 24);
		}
		return result;
	}

	public int widthOf(int index) {
		int result;
		if (index >= this.entryCount) {
			result = 0;
		} else {
			int offset = this.offsets[index];
			result = (this.data[(offset + 19)] & 0xFF) | ((this.data[(offset + 18)] & 0xFF) << 8) | ((this.data[(offset + 17)] & 0xFF) << 16) | ((this.data[(offset + 16)] & 0xFF) << 24);
		}
		return result;
	}
}
