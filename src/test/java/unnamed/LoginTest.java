package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import g.Gamelet;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The login on the title screen: the password a login answer carries (not the one typed) is in
 * the save buffer at the next start. The stand-in answers with the password typed, so this is
 * checked here with an answer of its own; host.AccountTest checks the rest of the login through
 * the started client.
 * The reply reaches the client as the network worker would leave it: the request in flight with
 * its response bytes, which ConnectionManager.poll reports.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private GameScreen game;

    @Before
    public void setUp() throws Exception {
        Gamelet.instance = Robolectric.buildActivity(Gamelet.class).get();
        ConnectionManager.sentCount = 0;
        ConnectionManager.receivedCount = 0;
        // The start, as GameScreen.loadResources and createObjects make it.
        GameView.loadMemory();
        Account.instance = new Account();
        Account.instance.sessionKey = 12345;
        Account.instance.accountName = GameView.readString(1, 0, 20);
        Account.instance.password = GameView.readString(321, 0, 20);
        Account.init();
        this.game = new GameScreen();
        this.game.inputDialog = new InputDialog(this.game);
        this.game.gameClientScreen = new GameClient(this.game);
        this.game.dialogs = new DialogScreen(this.game);
        this.game.dialogs.texts = blankTexts(32);
        PacketHandler2 host = new PacketHandler2(this.game);
        field(GameScreen.class, "clientHost").set(this.game, host);
        this.game.net = new ConnectionManager(host);
    }

    private static TextLines blankTexts(int count) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(count);
        for (int i = 0; i < count; ++i) {
            out.writeUTF("");
        }
        return new TextLines(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Types the account and the password into the fields the title screen opens. */
    private PacketRequest typeLogin(String account, String password) {
        this.game.onMessage(0, account);
        this.game.onMessage(1, password);
        return (PacketRequest) this.game.net.activeRequest;
    }

    /** One reply record: s16 id, u8 type, u24 ref, u16 length, then the payload (big-endian). */
    private static void record(DataOutputStream out, int id, int type, int ref, byte[] payload) throws IOException {
        out.writeShort(id);
        out.writeByte(type);
        out.writeByte(ref >> 16);
        out.writeShort(ref);
        out.writeShort(payload.length);
        out.write(payload);
    }

    private static byte[] utf(String text) throws IOException {
        byte[] bytes = text.getBytes("UTF-8");
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(payload);
        out.writeShort(bytes.length);
        out.write(bytes);
        return payload.toByteArray();
    }

    /** Hands the request with its answer to ConnectionManager as the worker leaves it. */
    private void answer(PacketRequest request, byte[] response) throws Exception {
        this.game.net.activeRequest = null;
        this.game.net.task = request;
        field(ConnectionManager.class, "pendingRequest").set(this.game.net, request);
        request.responseBytes = response;
        request.state = 3;
        this.game.net.poll();
    }

    /** Returns the login chunk of the payload: its sequence, then its body. */
    private static ByteBuffer loginChunk(byte[] payload) {
        ByteBuffer buffer = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
        buffer.position(4);
        while (buffer.getShort(buffer.position()) != 16901) {
            buffer.position(buffer.position() + buffer.getShort(buffer.position() + 4));
        }
        buffer.position(buffer.position() + 2);
        return buffer.slice().order(ByteOrder.LITTLE_ENDIAN);
    }

    @Test
    public void passwordFromTheLoginAnswerIsReadBackAtTheNextStart() throws Exception {
        PacketRequest request = typeLogin("alice", "secret");
        int sequence = loginChunk(request.buildPayload()).getShort();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(1);
        record(out, 16901, 0, sequence, utf("n3wpass"));

        answer(request, bytes.toByteArray());
        // The wait dialog hands the success to the title screen, which stores the account.
        assertTrue(this.game.gameClientScreen.update());
        GameView.writeString("", 321, 0, 20);

        GameView.loadMemory();
        assertEquals("n3wpass", GameView.readString(321, 0, 20));
        assertEquals("alice", GameView.readString(1, 0, 20));
    }
}
