/*
 * Keeps an index of data records in the "mmo1fs" PreferenceCounter store. Record 1 holds a table
 * of slots, each with an id, the store offset of the data and its CRC-32, and data records are
 * appended after it. writeRecordRange stores bytes under an id, skipping the write when the id
 * already holds data with the same CRC and replacing it otherwise; readRecord, open and loadImage
 * fetch by id and an optional CRC. An id of 0 marks an empty slot, so ids must be positive. While
 * notOpened is true, writes, reads and removals do nothing.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class RecordIndex {
    /**
     * Stays true when the store could not be opened or read.
     */
    public boolean notOpened;

    /**
     * 'IDs'
     */
    public int[] ids;

    /**
     * 'Code'
     */
    public int[] crcs;

    /**
     * 'Index'
     */
    public int[] offsets;

    /**
     * 'Size'
     */
    public int slotCount;
    public PreferenceCounter recordStore;

    static {
        byte[] pattern = {9, 8, 7, 6, 5, 4, 3, 2, 1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
    }

    /**
     * On an empty store, 64 empty slots are created and written as the first record (64 × 12 + 2 =
     * 770 bytes); otherwise the table is read from record 1. Any exception leaves notOpened true.
     */
    public RecordIndex() {
        this.notOpened = true;
        this.slotCount = 64;
        this.recordStore = null;

        try {
            this.recordStore = PreferenceCounter.open("mmo1fs");
            if (this.recordStore != null) {
                if (this.recordStore.getCounter() == 0) {
                    this.ids = new int[this.slotCount];
                    this.offsets = new int[this.slotCount];
                    this.crcs = new int[this.slotCount];
                    this.recordStore.append(this.toBytes(), 0, this.slotCount * 12 + 2);
                } else {
                    this.load(this.recordStore.load(1));
                }

                this.notOpened = false;
            }
        } catch (Exception e) {
        }

    }

    /**
     * Returns 0 when the id is not positive, is absent, or no table exists.
     */
    public int getCrc(int id) {
        if (id > 0 && this.ids != null) {
            for (int i = 0; i < this.slotCount; ++i) {
                if (this.ids[i] == id) {
                    return this.crcs[i];
                }
            }
        }

        return 0;
    }

    public void save() {
        if (!this.notOpened) {
            try {
                this.recordStore.save(1, this.toBytes(), 0, this.slotCount * 12 + 2);
            } catch (Exception e) {
            }
        }

    }

    /**
     * The layout read here and written by toBytes is an unsigned short slot count, then the id,
     * offset and CRC of each slot as big-endian ints. The count comes from the data, so a table
     * enlarged by grow comes back at its enlarged size. A null array leaves the current table
     * unchanged.
     */
    public void load(byte[] b) throws IOException {
        if (b != null) {
            ByteArrayInputStream bis = new ByteArrayInputStream(b);
            DataInputStream ds = new DataInputStream(bis);
            this.slotCount = ds.readUnsignedShort();
            this.ids = new int[this.slotCount];
            this.offsets = new int[this.slotCount];
            this.crcs = new int[this.slotCount];

            for (int i = 0; i < this.slotCount; ++i) {
                this.ids[i] = ds.readInt();
                this.offsets[i] = ds.readInt();
                this.crcs[i] = ds.readInt();
            }

            ds.close();
            bis.close();
        }

    }

    /**
     * Needs an exact CRC match, unlike readRecord, where a CRC of 0 matches any.
     */
    public boolean contains(int id, int crc) {
        if (id > 0 && this.ids != null) {
            for (int i = 0; i < this.slotCount; ++i) {
                if (this.ids[i] == id && this.crcs[i] == crc) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean writeRecord(int id, byte[] data) {
        return this.writeRecordRange(id, data, 0, data.length);
    }

    public boolean writeRecordRange(int id, byte[] data, int pos, int digits) {
        if (id <= 0) {
            return false;
        } else if (this.notOpened) {
            return false;
        } else if (this.storeSize() <= digits) {
            return false;
        } else {
            int val = EntityManager.crc32(data, pos, digits);
            int slot = -1;
            int firstEmpty = -1;

            // One pass finds both the first empty slot and the id's current slot. A match with the
            // same CRC means the data is already stored, and nothing is written.
            for (int i = 0; i < this.slotCount; ++i) {
                if (this.ids[i] == 0 && firstEmpty < 0) {
                    firstEmpty = i;
                }

                if (this.ids[i] == id) {
                    if (this.crcs[i] == val) {
                        return true;
                    }

                    // Changed data: the old record is removed from the store and its slot is
                    // reused.
                    this.ids[i] = 0;

                    try {
                        this.recordStore.remove(this.offsets[i]);
                    } catch (Exception e) {
                    }

                    slot = i;
                    break;
                }
            }

            // With neither a match nor an empty slot, the table grows by 16 and the first new slot
            // is used; e.g. 64 full slots become 80 and the record goes into slot 64.
            if (slot < 0 && firstEmpty < 0) {
                slot = this.slotCount;
                firstEmpty = this.slotCount;
                this.grow();
            }

            if (slot < 0) {
                slot = firstEmpty;
            }

            // The data is appended before the index is rewritten, so the saved index lists only
            // appended records; on failure the slot is marked empty again.
            try {
                this.offsets[slot] = this.recordStore.append(data, pos, digits);
                this.ids[slot] = id;
                this.crcs[slot] = val;
                this.recordStore.save(1, this.toBytes(), 0, this.slotCount * 12 + 2);
                return true;
            } catch (Exception e) {
                this.ids[slot] = 0;
                return false;
            }
        }
    }

    public DataInputStream open(int id, int crc) {
        byte[] b = this.readRecord(id, crc);
        return b == null ? null : new DataInputStream(new ByteArrayInputStream(b));
    }

    /**
     * Produces exactly slotCount × 12 + 2 bytes, the length passed to every save and append of the
     * index.
     */
    public byte[] toBytes() throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream(this.slotCount * 12 + 2);
        DataOutputStream ds = new DataOutputStream(bos);
        ds.writeShort(this.slotCount);

        for (int i = 0; i < this.slotCount; ++i) {
            ds.writeInt(this.ids[i]);
            ds.writeInt(this.offsets[i]);
            ds.writeInt(this.crcs[i]);
        }

        byte[] b = bos.toByteArray();
        ds.close();
        bos.close();
        return b;
    }

    /**
     * Returns -1 when the limit cannot be read.
     */
    public int storeSize() {
        int siz = -1;

        try {
            siz = this.recordStore.getLimit();
        } catch (Exception e) {
        }

        return siz;
    }

    public BitmapImage loadImage(int id, int crc) {
        byte[] b = this.readRecord(id, crc);
        return b == null ? null : BitmapImage.decodeImage(b, 0, b.length);
    }

    /**
     * Existing slots keep their indexes; the 16 new slots are zero and therefore empty.
     */
    public void grow() {
        int[] newIDs = new int[this.slotCount + 16];
        int[] newCRCs = new int[this.slotCount + 16];
        int[] newIndices = new int[this.slotCount + 16];
        System.arraycopy(this.ids, 0, newIDs, 0, this.slotCount);
        System.arraycopy(this.offsets, 0, newIndices, 0, this.slotCount);
        System.arraycopy(this.crcs, 0, newCRCs, 0, this.slotCount);
        this.ids = newIDs;
        this.crcs = newCRCs;
        this.offsets = newIndices;
        this.slotCount += 16;
    }

    /**
     * Removes every record whose id lies in start..end inclusive, then saves the index once.
     */
    public void removeRange(int start, int end) {
        if (!this.notOpened) {
            for (int i = 0; i < this.slotCount; ++i) {
                if (start <= this.ids[i] && this.ids[i] <= end) {
                    this.ids[i] = 0;

                    try {
                        this.recordStore.remove(this.offsets[i]);
                    } catch (Exception e) {
                    }
                }
            }

            this.save();
        }
    }

    /**
     * A CRC of 0 matches any stored CRC, and the first matching slot wins. A failed load returns
     * null, the same as a missing id.
     */
    public byte[] readRecord(int id, int crc) {
        if (id <= 0) {
            return null;
        } else {
            if (!this.notOpened) {
                for (int i = 0; i < this.slotCount; ++i) {
                    if (this.ids[i] == id && (crc == 0 || this.crcs[i] == crc)) {
                        byte[] b = null;

                        try {
                            b = this.recordStore.load(this.offsets[i]);
                        } catch (Exception e) {
                        }

                        return b;
                    }
                }
            }

            return null;
        }
    }
}
