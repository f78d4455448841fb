/*
 * Builds one message record in a growable byte buffer, writing values little-endian, and links
 * records into a list through next. Write methods append after a 10-byte header area that toBytes
 * fills in. The header holds the type, sequence, total size including the header, and a CRC-32 of
 * the body. toBytes returns the backing array, whose length can exceed getSize, so callers copy
 * only getSize bytes.
 */
package unnamed;

public final class PacketChunk {
    public PacketChunk next;
    public short type;
    public int sequence;
    public boolean buffered;
    public byte timeoutSeconds = 0;
    private byte[] data;
    private int size;
    private int capacity = 0;

    public PacketChunk(int type) {
        this.type = (short)type;
        this.next = null;
        this.sequence = 0;
        this.capacity = 16;
        this.data = new byte[this.capacity];
        // the first 10 bytes are reserved for the header written by toBytes
        this.size = 10;
        this.buffered = true;
    }

    public static PacketChunk create() {
        return new PacketChunk(0);
    }

    /**
     * size is advanced first and capacity doubles until it fits, so callers write at size minus n.
     * For example, capacity 16 with size 14 grows to 32 on writeInt, and size becomes 18.
     */
    private void ensureCapacity(int extra) {
        this.size += extra;
        while (this.size > this.capacity) {
            this.capacity <<= 1;
            byte[] grown = new byte[this.capacity];
            System.arraycopy(this.data, 0, grown, 0, this.data.length);
            this.data = grown;
        }

    }

    public void writeByte(int value) {
        this.ensureCapacity(1);
        this.data[this.size - 1] = (byte)value;
    }

    /**
     * Writes UTF-8 bytes with a 2-byte length prefix; if encoding fails, nothing is written.
     */
    public void writeString(String text) {
        try {
            byte[] bytes = text.getBytes("UTF-8");
            this.writeBytes(bytes, 0, bytes.length);
        } catch (Exception e) {
        }

    }

    public void writeBoolean(boolean value) {
        this.ensureCapacity(1);
        this.data[this.size - 1] = (byte)(value ? 1 : 0);
    }

    /**
     * The prefix keeps only the low 16 bits of length.
     */
    public void writeBytes(byte[] bytes, int offset, int length) {
        this.writeShort(length);
        int start = this.size;
        this.ensureCapacity(length);
        System.arraycopy(bytes, offset, this.data, start, length);
    }

    /**
     * The prefix counts shorts, not bytes; each value is stored low byte first.
     */
    public void writeShorts(short[] values, int offset, int length) {
        this.writeShort(length);
        int position = this.size;
        this.ensureCapacity(length * 2);

        for(int end = offset + length; offset < end; position += 2) {
            this.data[position] = (byte)values[offset];
            this.data[position + 1] = (byte)(values[offset] >> 8);
            ++offset;
        }

    }

    public void writeShort(int value) {
        this.ensureCapacity(2);
        this.data[this.size - 2] = (byte)value;
        this.data[this.size - 1] = (byte)(value >> 8);
    }

    public void setNext(PacketChunk next) {
        this.next = next;
    }

    public int getSize() {
        return this.size;
    }

    public PacketChunk getNext() {
        return this.next;
    }

    public void writeInt(int value) {
        this.ensureCapacity(4);
        this.data[this.size - 4] = (byte)value;
        this.data[this.size - 3] = (byte)(value >> 8);
        this.data[this.size - 2] = (byte)(value >> 16);
        this.data[this.size - 1] = (byte)(value >> 24);
    }

    public byte[] toBytes() {
        // header: type, sequence and size as little-endian shorts, then a checksum of the body
        this.data[0] = (byte)this.type;
        this.data[1] = (byte)(this.type >> 8);
        this.data[2] = (byte)this.sequence;
        this.data[3] = (byte)(this.sequence >> 8);
        this.data[4] = (byte)this.size;
        this.data[5] = (byte)(this.size >> 8);
        // The checksum covers bytes 10 to size, so the header itself is not included.
        int checksum = EntityManager.crc32(this.data, 10, this.size - 10);
        this.data[6] = (byte)checksum;
        this.data[7] = (byte)(checksum >>> 8);
        this.data[8] = (byte)(checksum >>> 16);
        this.data[9] = (byte)(checksum >>> 24);
        return this.data;
    }
}
