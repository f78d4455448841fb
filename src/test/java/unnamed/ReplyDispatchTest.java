package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A reply of several records, read back by ResourceReader in PacketRequest.reset, reaches
 * PacketHandler2.handlePacket: data records are dispatched by id, stale pushes are dropped, and a
 * status record answers the pending chunk without being dispatched.
 */
@RunWith(RobolectricTestRunner.class)
public class ReplyDispatchTest {
    private GameScreen game;
    private PacketRequest request;

    @Before
    public void setUp() {
        // The screen size the tables are laid out for comes from the activity.
        g.Gamelet.instance = Robolectric.buildActivity(g.Gamelet.class).get();
        ConnectionManager.sentCount = 0;
        ConnectionManager.receivedCount = 0;
        PacketHandler.timeOfDay = 0;
        this.game = new GameScreen();
        this.game.net = new ConnectionManager(new PacketRequestTest.Session());
        this.game.playerState = new PacketHandler(this.game);
        this.request = new PacketRequest(new ConnectionInfo((byte) 2, "127.0.0.1", 8888));
        this.request.owner = new PacketHandler2(this.game);
        PacketChunk pending = new PacketChunk(16651);
        pending.sequence = 1;
        this.request.setPendingChunk(pending);
    }

    /** One record: s16 id, u8 type, u24 ref, u16 length, then the payload (big-endian). */
    private static void record(DataOutputStream out, int id, int type, int ref, byte[] payload) throws IOException {
        out.writeShort(id);
        out.writeByte(type);
        out.writeByte(ref >> 16);
        out.writeShort(ref);
        out.writeShort(payload.length);
        out.write(payload);
    }

    @Test
    public void recordsReachTheirReadersByType() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(5);
        // 16644: back to the login server's session state.
        record(out, 16644, 0, 0, new byte[0]);
        // 16860: a setting; kind 0*100+1 is the time of day.
        record(out, 16860, 0, 0, new byte[] {0, 1, 9});
        // A push of the same setting with the server's sequence 4 ...
        record(out, -16860, 0, 4, new byte[] {0, 1, 3});
        // ... and a repeat of that sequence, which is dropped.
        record(out, -16860, 0, 4, new byte[] {0, 1, 5});
        // Status 17 with its text for the pending request 16651, sequence 1.
        record(out, 16651, 17, 1, new byte[] {0, 4, 'b', 'u', 's', 'y'});
        this.request.responseBytes = bytes.toByteArray();

        this.request.reset();

        assertEquals(16896, this.game.net.currentState);
        assertEquals(3, PacketHandler.timeOfDay);
        assertEquals(4, ConnectionManager.receivedCount);
        assertEquals(0, ConnectionManager.sentCount);
        assertEquals(17, this.request.errorCode);
        assertEquals("busy", this.request.errorDetail);
        assertEquals(0, this.request.subErrorCode);
    }

    @Test
    public void pendingChunkWithoutAnswerReportsNoData() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(1);
        record(out, 16860, 0, 0, new byte[] {0, 1, 9});
        this.request.responseBytes = bytes.toByteArray();

        this.request.reset();

        assertEquals(9, PacketHandler.timeOfDay);
        // NetTask.errorMessages[7]: no data returned.
        assertEquals(7, this.request.errorCode);
    }
}
