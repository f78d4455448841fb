/*
 * Parses one chunk from a byte array. The chunk is an 8-byte big-endian header (2-byte signed id,
 * 1-byte type, 3-byte reference number, 2-byte length) followed by length payload bytes, which the
 * constructor copies into its own buffer. openStream must be called before any read method,
 * because each one pulls from the stream that openStream creates. Calling openStream again
 * restarts from the first payload byte. The read methods consume the payload in order, and most of
 * them read a 2-byte unsigned length or count first. matchesId and matchesKey compare the header
 * with a PacketChunk.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Resource chunk reader. Reads a resource header (id, type, reference number,
 * length) followed by raw byte data, then provides typed accessor methods for
 * parsing the chunk content.
 */
public final class ResourceReader {

    public short id;

    public byte type;

    public int refNumber;

    public int length;

    public String name;

    private byte[] raw;

    private DataInputStream input;

    public ResourceReader() {
    }

    /**
     * Example: the bytes 00 05 10 00 00 07 00 04 at offset decode to id 5, type 16, refNumber 7
     * and length 4, and the payload starts 8 bytes after offset.
     */
    public ResourceReader(byte[] bytes, int offset) {
        int next = offset + 1;
        int temp = (bytes[offset] & 255) << 8;
        offset = next + 1;
        this.id = (short) (temp | bytes[next] & 255);
        temp = offset + 1;
        this.type = bytes[offset];
        next = temp + 1;
        offset = (bytes[temp] & 255) << 16;
        temp = next + 1;
        offset |= (bytes[next] & 255) << 8;
        next = temp + 1;
        this.refNumber = offset | bytes[temp] & 255;
        temp = next + 1;
        offset = (bytes[next] & 255) << 8;
        next = temp + 1;
        this.length = offset | bytes[temp] & 255;

        try {
            this.raw = new byte[this.length];
            System.arraycopy(bytes, next, this.raw, 0, this.length);
            // For type 16 or above the payload starts with two bytes: if both are zero, the name
            // is "Ref:" plus the type in decimal; otherwise the payload after those two bytes is
            // decoded as UTF-8.
            if (this.type >= 16) {
                int high = (bytes[next] & 255) << 8;
                int low = bytes[next + 1] & 255;
                if ((high | low) == 0) {
                    this.name = "Ref:" + (int) this.type;
                } else {
                    this.name = new String(this.raw, 2, this.raw.length - 2, "UTF-8");
                }
            } else {
                this.name = "";
            }

            new StringBuilder().append(this.refNumber > 0 ? "%%" : "@@").append(" Q ").append(Long.toString(this.id, 16)).append(" #").append(this.refNumber)
                    .append(" Ref=").append(Long.toString(this.type, 16)).append(":").append(this.name).toString();
        } catch (Exception e) {
            // Any exception here, such as a length that runs past the end of bytes, sets type to 2
            // while id, refNumber and length keep their decoded values.
            this.type = 2;
        }

    }

    /**
     * Reads size payload bytes, stores them under recordId in records, then decodes them as an
     * image; any exception, including a stream not yet opened, returns null.
     */
    public BitmapImage readBytes(RecordIndex records, int recordId, int size) {
        BitmapImage image = null;

        try {
            byte[] bytes = new byte[size];
            this.input.read(bytes);
            records.writeRecord(recordId, bytes);
            image = BitmapImage.decodeImage(bytes, 0, bytes.length);
        } catch (Exception e) {
        }

        return image;
    }

    public String readUtf() throws IOException {
        int size = this.input.readUnsignedShort();
        String text;
        if (size == 0) {
            text = "";
        } else {
            byte[] bytes = new byte[size];
            this.input.read(bytes);
            text = new String(bytes, 0, bytes.length, "UTF-8");
        }

        return text;
    }

    public boolean matchesKey(PacketChunk header) {
        return this.id != header.type ? false : this.refNumber == header.sequence;
    }

    /**
     * Unlike readIntArray, the count comes from the caller and not from the stream; each value
     * takes 2 bytes.
     */
    public short[] readShortArray(int count) throws IOException {
        short[] values = new short[count];

        for (int idx = 0; idx < count; ++idx) {
            values[idx] = this.input.readShort();
        }

        return values;
    }

    public DataInputStream readStream(RecordIndex records, int recordId, int size) {
        DataInputStream stream = null;

        try {
            byte[] bytes = new byte[size];
            this.input.read(bytes);
            records.writeRecord(recordId, bytes);
            stream = new DataInputStream(new ByteArrayInputStream(bytes));
        } catch (Exception e) {
        }

        return stream;
    }

    public boolean matchesId(PacketChunk header) {
        return this.id == header.type;
    }

    public byte[] readByteArray() throws IOException {
        byte[] bytes = new byte[this.input.readUnsignedShort()];
        this.input.read(bytes);
        return bytes;
    }

    public int[] readIntArray() throws IOException {
        int count = this.input.readUnsignedShort();
        int[] values = new int[count];

        for (int idx = 0; idx < count; ++idx) {
            values[idx] = this.input.readInt();
        }

        return values;
    }

    /**
     * A zero length prefix returns null without reading further, and unlike readBytes nothing is
     * written to a RecordIndex.
     */
    public BitmapImage readBlob() {
        BitmapImage image = null;

        try {
            int size = this.input.readUnsignedShort();
            if (size == 0) {
                image = null;
            } else {
                byte[] bytes = new byte[size];
                this.input.read(bytes);
                image = BitmapImage.decodeImage(bytes, 0, bytes.length);
            }
        } catch (Exception e) {
        }

        return image;
    }

    /**
     * True for a record the server pushes on its own (negative id), e.g. news of another player's
     * action; false for the answer to a request of this client.
     */
    public boolean hasText() {
        return this.id < 0;
    }

    /**
     * The short is widened to int before Math.abs, so even id -32768 gives 32768 and not a
     * negative value.
     */
    public int absId() {
        return java.lang.Math.abs(this.id);
    }

    public boolean isRoot() {
        return this.refNumber == 0;
    }

    public DataInputStream openStream() {
        this.input = new DataInputStream(new ByteArrayInputStream(this.raw));
        return this.input;
    }
}
