/*
 * Extends NetTask to send many PacketChunks in one POST (mode 2) and to split the reply into
 * records. Chunks join the list from head to tail through appendChunk. setPendingChunk marks a
 * final chunk whose answer decides errorCode. buildPayload links the final chunk on and frames the
 * whole list; reset walks the reply records, passes each to the owner, and maps their types to
 * errorCode and subErrorCode. Static fields hold shared endpoints and the server tables read by
 * loadTables.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class PacketRequest extends NetTask {
    private int pageCount;
    private PacketChunk finalChunk;
    private PacketChunk head;
    private PacketChunk tail;
    private static String[] names;
    public static byte version = 1;
    public static ConnectionInfo loginAddress;
    public static ConnectionInfo redirectAddress;
    public static ConnectionInfo pingAddress;
    public static ConnectionInfo chatAddress;
    public static ConnectionInfo socketAddress;
    public static int count = 0;
    public static short[] ids;
    public static short[] counts;
    public static short[] subIds;
    public static byte[] busyFlags;
    public static String[] subNames;
    /**
     * Id of the game server chosen from subIds; Account.createEnterPacket enters a role there.
     */
    public static int currentId;

    public PacketRequest(ConnectionInfo address) {
        super(address);
        this.finalChunk = PacketChunk.create();
        this.head = PacketChunk.create();
        this.tail = this.head;
        this.mode = 2;
    }

    /**
     * Starts with an unsigned group count. Each group gives a count byte, an id short and a name,
     * and the counts add up to the number of sub-entries read next. For example, counts 2 and 3
     * mean five sub-entries of id, busy byte and name follow.
     */
    public static void loadTables(ResourceReader reader, DataInputStream stream) throws IOException {
        int groupCount = stream.readUnsignedByte();
        counts = new short[groupCount];
        ids = new short[groupCount];
        names = new String[groupCount];
        int total = 0;

        int index;
        for(index = 0; index < groupCount; ++index) {
            counts[index] = (short)stream.readByte();
            ids[index] = stream.readShort();
            names[index] = reader.readUtf();
            total += counts[index];
        }

        subIds = new short[total];
        busyFlags = new byte[total];
        subNames = new String[total];

        for(index = 0; index < total; ++index) {
            subIds[index] = stream.readShort();
            busyFlags[index] = stream.readByte();
            subNames[index] = reader.readUtf();
        }

    }

    public static void initAddresses(String host, String targetHost, int port) {
        // The redirect endpoint passes the target host and port, the account's zoneId and a fixed
        // value as query parameters; the socket endpoint connects to the host directly.
        redirectAddress = new ConnectionInfo(host, "/redir.aspx", "hp=" + targetHost + ":" + port + "&r=" + Account.instance.zoneId + "&p=761");
        socketAddress = new ConnectionInfo((byte)2, host, port);
    }

    public void setPendingChunk(PacketChunk chunk) {
        // A timeout of zero seconds keeps the earlier timeoutMillis.
        if (chunk.timeoutSeconds > 0) {
            this.timeoutMillis = chunk.timeoutSeconds * 1000;
        }

        this.finalChunk = chunk;
        this.hasPending = true;
    }

    /**
     * A null chunk is ignored. dirty is OR-ed, so once set it stays true here.
     */
    public void appendChunk(PacketChunk chunk, boolean markDirty) {
        if (chunk != null) {
            if (chunk.timeoutSeconds > 0) {
                this.timeoutMillis = chunk.timeoutSeconds * 1000;
            }

            this.tail.setNext(chunk);
            this.tail = chunk;
            this.dirty |= markDirty;
        }
    }

    @Override
    public boolean isOk() {
        // The task must be connecting, and any final chunk must also be buffered.
        return this.state == 1 && (this.finalChunk == null || this.finalChunk.buffered);
    }

    public boolean hasChunk(int type) {
        for(PacketChunk chunk = this.head; chunk != null; chunk = chunk.next) {
            if (chunk.type == type) {
                return true;
            }
        }

        return false;
    }

    /**
     * The new chunk takes the place of the current head, inheriting its successor. With only the
     * type-0 start chunk present, tail moves to the new head too. For example, [H0] becomes [C]
     * with tail C, while [H0, A] becomes [C, A] with tail still A.
     */
    public void addChunk(PacketChunk chunk) {
        chunk.setNext(this.head.next);
        this.head = chunk;
        if (this.tail.type == 0) {
            this.tail = this.head;
        }

    }

    @Override
    protected byte[] buildPayload() {
        // The owner gets this task as its session before the body is framed.
        this.owner.setSession(this);
        // A final chunk still of type 0 is the placeholder from the constructor and is not sent.
        if (this.finalChunk.type != 0) {
            this.tail.setNext(this.finalChunk);
            this.tail = this.finalChunk;
        }

        int total = 0;

        byte[] payload;
        for(PacketChunk chunk = this.head; chunk != null; chunk = chunk.next) {
            total += chunk.getSize();
        }

        // 3-byte little-endian length followed by a marker byte
        payload = new byte[total + 4];
        payload[0] = (byte)(total >> 0);
        payload[1] = (byte)(total >> 8);
        payload[2] = (byte)(total >> 16);
        payload[3] = 3;
        int offset = 4;

        for(PacketChunk chunk = this.head; chunk != null; chunk = chunk.getNext()) {
            // toBytes fills each chunk's header before exactly getSize bytes are copied.
            byte[] bytes = chunk.toBytes();
            int size = chunk.getSize();
            System.arraycopy(bytes, 0, payload, offset, size);
            offset += size;
        }

        return payload;
    }

    /**
     * The first reply byte is the record count, and each record takes reader.length plus 8 bytes.
     * A record that cannot be read sets subErrorCode 5 and stops. A handler exception marks the
     * record's type as 2. The record matching the final chunk sets errorCode and errorDetail, and
     * the one matching head sets subErrorCode. Other failures, such as a null reply, set state to
     * -3.
     */
    @Override
    public void reset() {
        this.errorCode = -1;

        try {
            this.pageCount = this.responseBytes[0] & 255;
            int offset = 1;

            for(int page = 0; page < this.pageCount; ++page) {
                ResourceReader reader = null;

                try {
                    reader = new ResourceReader(this.responseBytes, offset);
                } catch (Exception e) {
                }

                if (reader == null) {
                    this.subErrorCode = 5;
                    return;
                }

                offset += reader.length + 8;

                try {
                    this.owner.handlePacket(reader);
                } catch (Exception e) {
                    reader.type = 2;
                }

                if (this.hasPending && reader.matchesKey(this.finalChunk)) {
                    this.errorCode = reader.type;
                    this.errorDetail = reader.name;
                }

                if (reader.matchesId(this.head)) {
                    this.subErrorCode = reader.type;
                }
            }

            // errorCode starts at -1 in this method, so a pending chunk that no record answered
            // reports error 7.
            if (this.hasPending && this.errorCode < 0) {
                this.errorCode = 7;
            }

        } catch (Exception e) {
            this.state = -3;
        }
    }
}
