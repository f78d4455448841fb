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
import org.robolectric.annotation.GraphicsMode;

/**
 * The world map: a step into a blocked cell is refused, a step into a free one moves the player
 * and reports the new position (16892); a player entering the map (16746) becomes a sprite that
 * the next frame draws. Replies reach the map through PacketHandler2.handlePacket, frames through
 * MapRenderer.paint, as GameScreen drives them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapRendererTest {
    private GameScreen game;
    private MapRenderer map;
    private PacketHandler2 host;
    private CanvasPainter painter;

    @Before
    public void setUp() throws Exception {
        Gamelet.instance = Robolectric.buildActivity(Gamelet.class).get();
        this.game = new GameScreen();
        this.host = new PacketHandler2(this.game);
        Field clientHost = GameScreen.class.getDeclaredField("clientHost");
        clientHost.setAccessible(true);
        clientHost.set(this.game, this.host);
        this.game.net = new ConnectionManager(this.host);
        GameScreen.soundsA = new SoundPlayer[4];
        // The player's look: one appearance row per look, each naming model 0.
        this.game.appearanceTable = new RecordTable(new byte[] {1, 1, 1, 3, 3, 3, 3, 3, 1, 1});
        this.game.appearanceTable.allocate(20);
        this.game.models = new ModelData[100];
        this.game.models[0] = new ModelData();
        this.game.models[0].load(new DataInputStream(new ByteArrayInputStream(model())));
        // As GameScreen.loadResources builds the world (the map's frames look at the battle, the
        // settings and the player's hp, and draw the chat ticker).
        this.game.battle = new BattleScreen(this.game);
        this.game.chatScreen = new ChatWindow(this.game);
        this.game.backpackScreen = new BackpackScreen(this.game);
        this.game.mapRenderer = new MapRenderer(this.game);
        this.game.playerState = new PacketHandler(this.game);
        this.map = this.game.mapRenderer;
        this.map.loadTiles(new DataInputStream(new ByteArrayInputStream(mapTable())));
        this.map.mapNames = texts("town");
        this.map.ready = true;
        BitmapImage screen = BitmapImage.createBlank(Display.width, Display.height);
        this.painter = screen.toPainter();
        GameView.graphics = this.painter;
        // The server puts the player on map 0 at 24, 24 (cell 1, 1).
        reply(16692, new Payload().u16(0).s16(24).s16(24).bytes());
        assertTrue(this.map.update());
    }

    /** A model of four one-frame actions (ModelData.load's layout). */
    private static byte[] model() throws IOException {
        Payload out = new Payload().s16(0).s16(0).s16(4);
        for (int i = 0; i < 4; ++i) {
            out.s16(1).u8(0).s16(0).s16(0);
        }
        return out.u8(0).u8(0).u8(0).u8(0).u8(0).u8(0).u8(0).bytes();
    }

    /** The map table (raw r, section 2) with map 0: 4 x 3 cells, cell (2, 1) blocked. */
    private static byte[] mapTable() throws IOException {
        byte[] cells = new byte[12];
        cells[1 * 4 + 2] = 1;
        Payload map = new Payload().s16(0).u8(0).u8(0).u8(4).u8(3);
        map.raw(new byte[12]).s16(0);
        map.u8(4).u8(3).raw(cells);
        // No scripts, no scenes, no speaker names, no dialogue lines.
        map.s16(0).s16(0).s16(0);
        map.u8(0).s16(0).s16(0);
        map.s16(0).s16(0);
        byte[] data = map.bytes();
        return new Payload().u8(0).u8(1).s16(1).u8(0).u8(0).u8(0).s16(data.length).raw(data).bytes();
    }

    private static TextLines texts(String line) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(1);
        out.writeUTF(line);
        return new TextLines(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    }

    /** One reply record (s16 id, u8 type 0, u24 ref 0, u16 length, payload) to the dispatcher. */
    private void reply(int id, byte[] payload) throws IOException {
        byte[] record = new Payload().s16(id).u8(0).u8(0).s16(0).s16(payload.length).raw(payload).bytes();
        this.host.handlePacket(new ResourceReader(record, 0));
    }

    private void frame(int key) {
        GameView.lastAction = key;
        this.map.paint(this.painter);
        GameView.lastAction = 268435455;
    }

    /** The body of the last 16892 chunk of the request waiting to go out. */
    private ByteBuffer lastMove() {
        byte[] payload = ((PacketRequest) this.game.net.activeRequest).buildPayload();
        ByteBuffer buffer = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer move = null;
        for (int at = 4; at < payload.length; at += buffer.getShort(at + 4) & 0xffff) {
            if (buffer.getShort(at) == 16892) {
                buffer.position(at + 10);
                move = buffer.slice().order(ByteOrder.LITTLE_ENDIAN);
            }
        }
        return move;
    }

    @Test
    public void stepIntoBlockedCellIsRefusedAndIntoFreeCellMovesAndReports() {
        assertEquals(1, this.map.currentMode);
        assertEquals(0, this.map.mapId);

        // Right is cell (2, 1): blocked.
        this.frame(22);
        assertEquals(24, this.map.player.x);
        assertEquals(24, this.map.player.y);

        // Down is cell (1, 2): free.
        this.frame(20);
        assertEquals(24, this.map.player.x);
        assertEquals(40, this.map.player.y);
        ByteBuffer move = this.lastMove();
        assertEquals(24, move.getInt());
        assertEquals(40, move.getInt());
    }

    @Test
    public void playerEnteringTheMapIsDrawnByTheNextFrame() throws IOException {
        Payload player = new Payload().s32(7).s16(40).s16(40);
        // PetSprite.load: name, rebirth, level, sex, position, stance, look, five looks, summon,
        // growth, flags, unused int, title, red alert, subtitle, weapon, mount, tier, emote.
        player.utf("Bob").u8(0).u8(12).u8(0).u8(1).u8(1).u8(0);
        player.s16(0).s16(0).s16(0).s16(0).s16(0).s16(0).u8(0).u8(0).s32(0);
        player.utf("").s16(0).s16(0).s32(0).s32(0).u8(0).u8(0);
        this.reply(16746, player.bytes());

        int slot = this.map.findIndex(7, 1);
        assertTrue(slot > 0);
        PetSprite bob = (PetSprite) this.map.sprites[slot];
        assertEquals("Bob", bob.name);
        assertEquals(40, bob.x);
        assertEquals(40, bob.y);

        this.frame(268435455);
        int x = bob.x + this.map.tileMap.x;
        int y = bob.y + this.map.tileMap.y - 10;
        assertEquals(40961 + slot, this.map.findItemAt(x, y, (byte) 2));
    }

    /** Big-endian bytes, as the server writes them. */
    private static final class Payload {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private final DataOutputStream out = new DataOutputStream(this.bytes);

        Payload u8(int v) throws IOException {
            this.out.writeByte(v);
            return this;
        }

        Payload s16(int v) throws IOException {
            this.out.writeShort(v);
            return this;
        }

        Payload u16(int v) throws IOException {
            return this.s16(v);
        }

        Payload s32(int v) throws IOException {
            this.out.writeInt(v);
            return this;
        }

        Payload utf(String s) throws IOException {
            byte[] text = s.getBytes("UTF-8");
            this.out.writeShort(text.length);
            this.out.write(text);
            return this;
        }

        Payload raw(byte[] b) throws IOException {
            this.out.write(b);
            return this;
        }

        byte[] bytes() {
            return this.bytes.toByteArray();
        }
    }
}
