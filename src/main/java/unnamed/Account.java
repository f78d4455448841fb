package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The account of this run (one instance, made by GameScreen.loadResources) and the login-server
 * side of the session: the chunks that carry the account, and the replies that change it.
 * Chunk bodies are written with PacketChunk's writers (little-endian; S = u16 length + UTF-8):
 * <pre>
 * 16901 login (buildRequestPacket)      S account, S password, i sessionKey
 * 16896 login-server session chunk      S account, i sessionKey            (buildSimplePacket)
 * 16640 game-server session chunk       i uid, i sessionKey, i frameMode   (buildSyncPacket)
 * 17058 enter a role (createEnterPacket) i serverId, i roleId
 * 16905 game tables (buildBufferPacket)  nothing: the answer brings every table
 * </pre>
 * Replies read here (big-endian payloads, utf = u16 length + UTF-8):
 * <pre>
 * 16901 utf password: the password the account logs in with; PacketHandler2 stores it at 321
 * 16904 nothing this client reads (the registration answer); skipPacket passes over it
 * 16906 i32 IPv4 address of the login server, kept at 6068 for PacketHandler2.toggleEndpoint
 * 16976 u8 n, n x u8 key: data blocks that changed since the client's copy (readPending)
 * 16905 u8 n, n x {s32 record id, u16 length, length bytes}: the game tables (records
 *       0x70000001 .. 0x70000011 that GameScreen.loadGameData reads), each stored as its record
 *       in GameScreen.resources (readBuffer)
 * </pre>
 * The account name and password live in GameView's save buffer at 1 and 321 (20 bytes each).
 */
public final class Account {
    public static Account instance;
    /** The game tables stored in GameScreen.resources must be read (again) by loadGameData. */
    public static boolean dataPending;
    /** Number of keys the last 16976 reply listed; above 0 the data must be downloaded. */
    public static int keyCount;

    /** Random number of this run, sent with every session chunk. */
    public int sessionKey;
    /** Random number of this run; GameScreen.markSlow makes it negative on a slow device. */
    public int frameMode;
    public String accountName;
    public String password;
    /**
     * Id of the role in play. createEnterPacket makes it negative until the game server has
     * answered the first session chunk with 16640, so a negative uid asks for the login data.
     */
    public int uid;
    /** Name of the role entered (17056, 17058, 17061). */
    public String roleName;
    /** Group of the game server chosen from the server list (16989). */
    public int zoneId;

    /**
     * Called once the fields are read from the save buffer: the stored tables are read once per
     * run, and no key is pending yet.
     */
    public static void init() {
        dataPending = true;
        keyCount = 0;
    }

    /** Stores the login server's address from a 16906 reply. */
    public static void readServerId(DataInputStream stream) throws IOException {
        GameView.writeInt(stream.readInt(), 6068, 0);
        GameView.saveMemory();
    }

    /**
     * Reads the keys of a 16976 reply; keyCount becomes their number, and with any key pending
     * the tables are to be read again after the download.
     */
    public static byte[] readPending(DataInputStream stream) throws IOException {
        keyCount = stream.readUnsignedByte();
        final byte[] keys = new byte[keyCount];
        stream.readFully(keys);
        if (keyCount > 0) {
            dataPending = true;
        }
        return keys;
    }

    /**
     * Drops the server list that PacketRequest.loadTables read from the login answer (16989); the
     * next login brings it again.
     */
    public static void clearLevels() {
        PacketRequest.counts = new short[0];
        PacketRequest.ids = new short[0];
        PacketRequest.subIds = new short[0];
        PacketRequest.busyFlags = new byte[0];
        PacketRequest.subNames = new String[0];
    }

    /** The login request: account and password as typed, and the session key of this run. */
    public static PacketChunk buildRequestPacket() {
        final PacketChunk packet = new PacketChunk(16901);
        packet.writeString(instance.accountName);
        packet.writeString(instance.password);
        packet.writeInt(instance.sessionKey);
        return packet;
    }

    /**
     * The game tables request, sent by BackpackScreen's download (mode 59) when a login answer
     * listed changed data (16976).
     */
    public static PacketChunk buildBufferPacket() {
        return new PacketChunk(16905);
    }

    /** Stores the records of a 16905 reply, for loadGameData to read. */
    public static void readBuffer(ResourceReader reader, DataInputStream stream) throws IOException {
        final int count = stream.readUnsignedByte();
        for (int i = 0; i < count; ++i) {
            final int recordId = stream.readInt();
            reader.readStream(GameScreen.resources, recordId, stream.readUnsignedShort());
        }
    }

    /** The session chunk of state 16896 (logged in on the login server). */
    public static PacketChunk buildSimplePacket(int state) {
        final PacketChunk packet = new PacketChunk(state);
        packet.writeString(instance.accountName);
        packet.writeInt(instance.sessionKey);
        return packet;
    }

    /** Page with the new version, opened from the "not the latest version" panel. */
    public static String getUrl() {
        return "http://" + PacketRequest.loginAddress.host + "/";
    }

    /**
     * The key the recharge requests carry: the network method (PacketRequest.version: 0 through
     * the proxy, 1 direct, 2 socket), by which the server picks the payment pages it offers.
     */
    public static byte readKey() {
        return PacketRequest.version;
    }

    /** Reads the password of a 16901 reply. */
    public void readPassword(ResourceReader reader) throws IOException {
        this.password = reader.readUtf();
    }

    /** Passes over a 16904 reply, which carries nothing this client uses. */
    public void skipPacket(ResourceReader reader, DataInputStream stream) throws IOException {
        stream.skipBytes(reader.length);
    }

    /** The session chunk of state 16640 (a role on the game server). */
    public PacketChunk buildSyncPacket(int state) {
        final PacketChunk packet = new PacketChunk(state);
        packet.writeInt(this.uid);
        packet.writeInt(this.sessionKey);
        packet.writeInt(this.frameMode);
        return packet;
    }

    /**
     * Asks the login server to enter role roleId on game server serverId; the answer 17058 names
     * the role and the game server's address.
     */
    public PacketChunk createEnterPacket(int serverId, int roleId) {
        this.uid = -roleId;
        final PacketChunk packet = new PacketChunk(17058);
        packet.writeInt(serverId);
        packet.writeInt(roleId);
        return packet;
    }
}
