package server;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * A plain stand-in for the game's server, which cannot be had. It keeps the accounts registered
 * (password, session key, roles) and, per role, its map, position and bag, and answers the
 * requests the client's login, role choice, world map and bag jobs send: register, log in
 * (refused on a wrong password), the server list, the download of the game tables (announced with
 * every login), the role list, entering a role, the game login, the map with the other players on
 * it, moves, and the use of a bag item. Payment stays closed:
 * the recharge list is empty and every order is refused; nothing is ever paid.
 * <p>
 * It serves 127.0.0.1 twice, with one handler: the HTTP gateway (POST /redir.aspx?..., the body is
 * the request, the 200 answer's body the reply; port 80 by default, as the client's gateway is
 * port 80 of the server setting's host) and the raw socket (read one request, answer, close).
 * The login server and the game server are both this one: 17058 points the client back here.
 * <p>
 * Request (little-endian): u24 length, u8 3, chunks {u16 type, u16 sequence, u16 size (with
 * this 10-byte header), u32 CRC-32 of the body, body}. The first chunk is the session: type 0
 * (none yet), 16896 (S account, i key: logged in) or 16640 (i uid, i key, i frameMode: a role in
 * play; a negative uid asks for the login data). A chunk with a sequence waits for its answer.
 * Reply (big-endian): u8 count, records {s16 id, u8 type (0 data, else a status; from 16 on the
 * payload is a u16-prefixed text), u24 ref (the sequence answered, 0 for a push), u16 length,
 * payload}. Strings are u16 length + UTF-8. A waiting request this server does not know gets an
 * empty data record, so the client's wait ends.
 */
public final class StandInServer {
    /** Status 12: the session is gone, the client asks to log in again. */
    private static final int LOST = 12;
    /** A status with a text. */
    private static final int REFUSED = 16;
    private static final int BAG_SLOTS = 20;
    /** A consumable (ids above 0x70000000 are used, not worn); new roles get a stack of it. */
    private static final int POTION = 0x70000001;
    /**
     * The game tables, one file per record: stubs/data/&lt;record id, 8 lowercase hex digits&gt;.bin
     * holds the record's bytes (relative to the working directory, the project's).
     */
    private static final Path DATA = Paths.get("stubs", "data");
    /** The data block the login answer lists as changed (16976); it drops no stored icons. */
    private static final int TABLES_KEY = 1;

    /** A role of an account, or the resident player who always stands on map 0. */
    private static final class Role {
        final int id;
        final String name;
        final Account owner;
        int map;
        int x = 80;
        int y = 80;
        boolean online;
        final int[] bagIds = new int[BAG_SLOTS];
        final int[] bagCounts = new int[BAG_SLOTS];
        /** Records about the other players, sent with this role's next answer. */
        final List<byte[]> pushes = new ArrayList<>();

        Role(int id, String name, Account owner) {
            this.id = id;
            this.name = name;
            this.owner = owner;
        }
    }

    private static final class Account {
        final String password;
        int key;
        /** The game server chosen from the list (17067 on the login server). */
        int server;
        final List<Role> roles = new ArrayList<>();

        Account(String password) {
            this.password = password;
        }
    }

    /**
     * The loopback address served: 127.0.0.1, or the one the system property standin.host names,
     * so that several runs can each serve port 80.
     */
    private final InetAddress host;
    private final int httpPort;
    private final int wantedSocketPort;
    private HttpServer http;
    private ServerSocket socket;
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<Integer, Role> roles = new HashMap<>();
    private final Role resident;
    private int nextRoleId = 1;

    /** The session of the request being answered. */
    private Account account;
    private Role role;
    private List<byte[]> reply;

    public StandInServer(int httpPort, int socketPort) throws IOException {
        this.host = InetAddress.getByName(System.getProperty("standin.host", "127.0.0.1"));
        this.httpPort = httpPort;
        this.wantedSocketPort = socketPort;
        this.resident = new Role(9999, "\u8def\u4eba", null);
        this.resident.x = 112;
        this.resident.online = true;
    }

    public void start() throws IOException {
        this.socket = bindSocket(this.wantedSocketPort);
        this.http = HttpServer.create(new InetSocketAddress(this.host, this.httpPort), 0);
        this.http.createContext("/redir.aspx", exchange -> {
            byte[] answer = this.answer(exchange.getRequestBody().readAllBytes());
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        this.http.start();
        Thread thread = new Thread(this::serveSocket, "stand-in socket");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        this.http.stop(0);
        try {
            this.socket.close();
        } catch (IOException e) {
        }
    }

    public int httpPort() {
        return this.http.getAddress().getPort();
    }

    public int socketPort() {
        return this.socket.getLocalPort();
    }

    /**
     * The client keeps ports as a short (ConnectionInfo, the port of 17058), so "any free port"
     * is one below 32768.
     */
    private ServerSocket bindSocket(int port) throws IOException {
        if (port != 0) {
            return new ServerSocket(port, 50, this.host);
        }
        for (port = 20000 + (int) (System.nanoTime() % 10000); ; ++port) {
            try {
                return new ServerSocket(port, 50, this.host);
            } catch (BindException e) {
                if (port == 32767) {
                    throw e;
                }
            }
        }
    }

    private void serveSocket() {
        while (!this.socket.isClosed()) {
            try (Socket client = this.socket.accept()) {
                client.setSoTimeout(30000);
                DataInputStream in = new DataInputStream(client.getInputStream());
                byte[] head = new byte[4];
                in.readFully(head);
                byte[] payload = new byte[4 + ((head[0] & 255) | (head[1] & 255) << 8 | (head[2] & 255) << 16)];
                System.arraycopy(head, 0, payload, 0, 4);
                in.readFully(payload, 4, payload.length - 4);
                client.getOutputStream().write(this.answer(payload));
            } catch (IOException | RuntimeException e) {
                // a broken or malformed exchange ends that connection only; a closed server ends the loop
            }
        }
    }

    /** Answers one request payload with the reply bytes. */
    synchronized byte[] answer(byte[] payload) throws IOException {
        this.account = null;
        this.role = null;
        this.reply = new ArrayList<>();
        int end = payload.length < 4 ? 0 : 4 + ((payload[0] & 255) | (payload[1] & 255) << 8 | (payload[2] & 255) << 16);
        if (end > payload.length || payload[3] != 3) {
            end = 0;
        }
        ByteBuffer in = ByteBuffer.wrap(payload, 0, end).order(ByteOrder.LITTLE_ENDIAN);
        in.position(Math.min(4, end));
        boolean session = true;
        while (in.remaining() >= 10) {
            int type = in.getShort() & 0xFFFF;
            int sequence = in.getShort() & 0xFFFF;
            int size = in.getShort() & 0xFFFF;
            int crc = in.getInt();
            if (size < 10 || size - 10 > in.remaining()) {
                break;
            }
            byte[] body = new byte[size - 10];
            in.get(body);
            CRC32 check = new CRC32();
            check.update(body);
            if ((int) check.getValue() != crc) {
                continue;
            }
            ByteBuffer chunk = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
            if (session) {
                session = false;
                this.session(type, chunk);
            } else {
                this.handle(type, sequence, chunk);
            }
        }
        if (this.role != null && this.role.online) {
            this.reply.addAll(this.role.pushes);
            this.role.pushes.clear();
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int count = Math.min(255, this.reply.size());
        bytes.write(count);
        for (int i = 0; i < count; ++i) {
            bytes.write(this.reply.get(i));
        }
        return bytes.toByteArray();
    }

    /** The session chunk: who sends the request. */
    private void session(int type, ByteBuffer in) throws IOException {
        if (type == 16896) {
            Account named = this.accounts.get(text(in));
            if (named != null && named.key == in.getInt()) {
                this.account = named;
            }
        } else if (type == 16640) {
            int uid = in.getInt();
            Role playing = this.roles.get(Math.abs(uid));
            if (playing != null && playing.owner.key == in.getInt()) {
                this.role = playing;
                this.account = playing.owner;
                if (uid < 0) {
                    this.reply.add(record(16640, 0, 0, this.loginData(playing)));
                }
            }
        }
    }

    private void handle(int type, int sequence, ByteBuffer in) throws IOException {
        switch (type) {
            case 16904: {
                // register: S account, S password
                String name = text(in);
                String password = text(in);
                if (name.isEmpty() || this.accounts.containsKey(name)) {
                    this.refuse(type, sequence, "\u5e10\u53f7\u5df2\u5b58\u5728");
                    return;
                }
                Account created = new Account(password);
                this.accounts.put(name, created);
                Role first = new Role(this.nextRoleId++, name, created);
                first.bagIds[0] = POTION;
                first.bagCounts[0] = 5;
                created.roles.add(first);
                this.roles.put(first.id, first);
                this.reply.add(record(type, 0, sequence, new byte[0]));
                return;
            }
            case 16901: {
                // log in: S account, S password, i session key
                String account = text(in);
                if (account.isEmpty()) {
                    // the network check (BackpackScreen mode 3) sends the login with no account yet:
                    // reaching this server is all it asks
                    this.reply.add(record(type, 0, sequence, new Out().utf("").bytes()));
                    return;
                }
                Account named = this.accounts.get(account);
                if (named == null || !named.password.equals(text(in))) {
                    this.refuse(type, sequence, "\u5e10\u53f7\u6216\u5bc6\u7801\u9519\u8bef");
                    return;
                }
                named.key = in.getInt();
                this.reply.add(record(16644, 0, 0, new byte[0]));
                this.reply.add(record(16989, 0, 0, serverList()));
                // u8 n, n x u8 key: the client's copy of the tables is unknown here, so they are
                // always offered (the client then asks with 16905)
                this.reply.add(record(16976, 0, 0, new byte[] {1, TABLES_KEY}));
                this.reply.add(record(type, 0, sequence, new Out().utf(named.password).bytes()));
                return;
            }
            case 16905:
                // the game tables (no body): u8 n, n x {s32 record id, u16 length, bytes}
                this.reply.add(record(type, 0, sequence, tables()));
                return;
            case 16902:
                // password recovery: S account; no mail can be sent from here
                this.refuse(type, sequence, "\u627e\u56de\u5bc6\u7801\u6682\u4e0d\u53ef\u7528");
                return;
            case 17067:
                // i server id: the role list on the login server, the game login on the game server
                if (this.role != null) {
                    this.enterWorld(sequence);
                } else if (this.account != null) {
                    this.account.server = in.getInt();
                    this.reply.add(record(type, 0, sequence, this.login(this.account.roles)));
                } else {
                    this.lost(type, sequence);
                }
                return;
            case 17058: {
                // enter a role: i server id, i role id
                int server = in.getInt();
                Role chosen = this.roles.get(in.getInt());
                if (this.account == null) {
                    this.lost(type, sequence);
                } else if (chosen == null || chosen.owner != this.account || server != this.account.server) {
                    this.refuse(type, sequence, "\u6ca1\u6709\u8fd9\u4e2a\u89d2\u8272");
                } else {
                    String host = this.host.getHostAddress();
                    this.reply.add(record(type, 0, sequence, new Out().utf(chosen.name).utf(host).utf(host).s16(this.socketPort()).bytes()));
                }
                return;
            }
            case 16850:
                // the image cache asks for pictures and models: this server has none
                return;
            case 16651:
                // the recharge channels: none (the client shows that recharge is closed)
                this.reply.add(record(type, 0, sequence, new byte[] {0}));
                return;
            case 16653:
            case 16655:
                // a recharge page, an order: refused, nothing is paid
                this.refuse(type, sequence, "\u5145\u503c\u6682\u4e0d\u53ef\u7528");
                return;
            case 16692:
            case 16892:
            case 16661:
            case 16644:
                if (this.role != null && this.role.online) {
                    this.play(type, sequence, in);
                } else if (sequence != 0) {
                    this.lost(type, sequence);
                }
                return;
            default:
                // not known here: an empty answer ends the client's wait
                if (sequence != 0) {
                    this.reply.add(record(type, 0, sequence, new byte[0]));
                }
                return;
        }
    }

    /** The requests of a role in play on the game server. */
    private void play(int type, int sequence, ByteBuffer in) throws IOException {
        switch (type) {
            case 16692:
                // where am I: the map switch and the players on it
                this.reply.add(record(type, 0, sequence, this.mapSwitch(this.role)));
                this.addPlayersAround(this.role);
                return;
            case 16892: {
                // a move: i x, i y; accepted as it is
                this.role.x = in.getInt();
                this.role.y = in.getInt();
                this.tell(this.role, record(16699, 0, 0, new Out().s32(this.role.id).s16(this.role.x).s16(this.role.y).bytes()));
                if (sequence != 0) {
                    this.reply.add(record(type, 0, sequence, new Out().s16(this.role.x).s16(this.role.y).bytes()));
                }
                return;
            }
            case 16661: {
                // use a bag item: b container (0 the bag), s slot, b count
                int container = in.get();
                int slot = in.getShort();
                int count = in.get();
                Role user = this.role;
                if (container != 0 || slot < 0 || slot >= BAG_SLOTS || count <= 0 || user.bagIds[slot] == 0 || user.bagCounts[slot] < count) {
                    this.refuse(type, sequence, "\u6ca1\u6709\u53ef\u4f7f\u7528\u7684\u7269\u54c1");
                    return;
                }
                user.bagCounts[slot] -= count;
                if (user.bagCounts[slot] == 0) {
                    user.bagIds[slot] = 0;
                }
                this.reply.add(record(type, 0, sequence, new Out().utf("\u4f7f\u7528\u6210\u529f").bytes()));
                // the use answer carries only its message; the bag comes again as login data
                this.reply.add(record(16640, 0, 0, this.loginData(user)));
                return;
            }
            case 16644: {
                // back to the role list: the role leaves the map
                this.role.online = false;
                this.tell(this.role, record(16700, 0, 0, new Out().s32(this.role.id).bytes()));
                this.reply.add(record(type, 0, sequence, new byte[0]));
                return;
            }
        }
    }

    /** The game login: the role in play, then its map with the players on it. */
    private void enterWorld(int sequence) throws IOException {
        List<Role> one = new ArrayList<>();
        one.add(this.role);
        this.role.online = true;
        this.role.pushes.clear();
        this.reply.add(record(17067, 0, sequence, this.login(one)));
        this.reply.add(record(16692, 0, 0, this.mapSwitch(this.role)));
        this.addPlayersAround(this.role);
        this.tell(this.role, record(16746, 0, 0, this.player(this.role)));
    }

    /** Queues a record for the other roles in play on center's map. */
    private void tell(Role center, byte[] record) {
        for (Role other : this.around(center)) {
            if (other != this.resident) {
                other.pushes.add(record);
            }
        }
    }

    private void addPlayersAround(Role center) throws IOException {
        for (Role other : this.around(center)) {
            this.reply.add(record(16746, 0, 0, this.player(other)));
        }
    }

    /** The players online on center's map, the resident one on map 0 too. */
    private List<Role> around(Role center) {
        List<Role> found = new ArrayList<>();
        if (center.map == this.resident.map) {
            found.add(this.resident);
        }
        for (Role other : this.roles.values()) {
            if (other != center && other.online && other.map == center.map) {
                found.add(other);
            }
        }
        return found;
    }

    private void refuse(int type, int sequence, String text) throws IOException {
        this.reply.add(record(type, REFUSED, sequence, new Out().utf(text).bytes()));
    }

    private void lost(int type, int sequence) throws IOException {
        this.reply.add(record(type, LOST, sequence, new byte[0]));
    }

    /** 16989: u8 groups, {s8 servers, s16 id, utf name} per group, then {s16 id, s8 busy, utf name}. */
    private static byte[] serverList() throws IOException {
        return new Out().u8(1).u8(1).s16(1).utf("\u4e00\u533a").s16(1).u8(0).utf("\u670d\u52a1\u5668\u4e00").bytes();
    }

    /** 16905: every table file of DATA, in file name order. */
    private static byte[] tables() throws IOException {
        List<Path> files = new ArrayList<>();
        try (DirectoryStream<Path> found = Files.newDirectoryStream(DATA, "[0-9a-f][0-9a-f][0-9a-f][0-9a-f][0-9a-f][0-9a-f][0-9a-f][0-9a-f].bin")) {
            found.forEach(files::add);
        }
        files.sort(null);
        Out out = new Out().u8(files.size());
        for (Path file : files) {
            byte[] data = Files.readAllBytes(file);
            out.s32(Integer.parseUnsignedInt(file.getFileName().toString().substring(0, 8), 16)).s16(data.length).raw(data);
        }
        return out.bytes();
    }

    /**
     * 17067: u8 n, n x {s16 role id, utf name, s8 rebirths, s8 level, s8 sex, s8 race, s8 class,
     * s8 look, 5 x s16 looks}, then i32 server time, u8 mode (0), i32 item count (0).
     */
    private byte[] login(List<Role> list) throws IOException {
        Out out = new Out().u8(list.size());
        for (Role each : list) {
            out.s16(each.id);
            looks(out, each);
        }
        return out.s32((int) (System.currentTimeMillis() / 1000)).u8(0).s32(0).bytes();
    }

    private static void looks(Out out, Role each) throws IOException {
        out.utf(each.name).u8(0).u8(1).u8(0).u8(0).u8(0).u8(0);
        for (int i = 0; i < 5; ++i) {
            out.s16(0);
        }
    }

    /**
     * 16746: s32 id, s16 x, s16 y, the look as above, s16 summon, s8 growth, s8 flags (0: no
     * action bits), s32, utf title, s16 red alert, s16 subtitle, s32 weapon, s32 mount, s8 tier,
     * s8 emote.
     */
    private byte[] player(Role each) throws IOException {
        Out out = new Out().s32(each.id).s16(each.x).s16(each.y);
        looks(out, each);
        return out.s16(0).u8(0).u8(0).s32(0).utf("").s16(0).s16(0).s32(0).s32(0).u8(0).u8(0).bytes();
    }

    /** 16692: u16 map, s16 x, s16 y. */
    private byte[] mapSwitch(Role each) throws IOException {
        return new Out().s16(each.map).s16(each.x).s16(each.y).bytes();
    }

    /**
     * 16640 sub-type 1: u8 1, s8 skills (none), the bag (u8 slots, {i32 id, s8 count, s8 flags,
     * i32 timer, u16 index, s8 tier} each), s8 specials (none).
     */
    private byte[] loginData(Role each) throws IOException {
        Out out = new Out().u8(1).u8(0).u8(BAG_SLOTS);
        for (int i = 0; i < BAG_SLOTS; ++i) {
            out.s32(each.bagIds[i]).u8(each.bagCounts[i]).u8(0).s32(0).s16(0).u8(0);
        }
        return out.u8(0).bytes();
    }

    /** One reply record: s16 id, u8 type, u24 ref, u16 length, payload. */
    private static byte[] record(int id, int type, int ref, byte[] payload) throws IOException {
        return new Out().s16(id).u8(type).u8(ref >> 16).s16(ref).s16(payload.length).raw(payload).bytes();
    }

    /** A request string: u16 length (little-endian) + UTF-8. */
    private static String text(ByteBuffer in) {
        byte[] bytes = new byte[in.getShort() & 0xFFFF];
        in.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** Big-endian reply payload writer. */
    private static final class Out {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private final DataOutputStream out = new DataOutputStream(this.bytes);

        Out u8(int value) throws IOException {
            this.out.writeByte(value);
            return this;
        }

        Out s16(int value) throws IOException {
            this.out.writeShort(value);
            return this;
        }

        Out s32(int value) throws IOException {
            this.out.writeInt(value);
            return this;
        }

        Out utf(String text) throws IOException {
            byte[] encoded = text.getBytes(StandardCharsets.UTF_8);
            this.out.writeShort(encoded.length);
            this.out.write(encoded);
            return this;
        }

        Out raw(byte[] data) throws IOException {
            this.out.write(data);
            return this;
        }

        byte[] bytes() {
            return this.bytes.toByteArray();
        }
    }

    /** Runs the server by hand: java server.StandInServer [httpPort [socketPort]] (80 and 888). */
    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 80, args.length > 1 ? Integer.parseInt(args[1]) : 888);
        server.start();
        System.out.println("stand-in server: HTTP gateway 127.0.0.1:" + server.httpPort() + ", socket 127.0.0.1:" + server.socketPort()
                + " (run the client with -Dserver=127.0.0.1:" + server.socketPort() + ")");
    }
}
