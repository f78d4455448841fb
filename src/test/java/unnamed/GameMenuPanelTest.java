package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import g.Gamelet;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The item actions popup (5) on a bag item: choosing "use" queues the use request (16661) for
 * that bag slot as the pending chunk of the next request, and the popup waits for its answer.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameMenuPanelTest {
    /** A consumable; ids above 0x70000000 are used rather than put on. */
    private static final int POTION = 0x70000001;

    private GameScreen game;
    private CanvasPainter painter;

    @Before
    public void setUp() throws Exception {
        Gamelet.instance = Robolectric.buildActivity(Gamelet.class).get();
        ConnectionManager.sentCount = 0;
        ConnectionManager.receivedCount = 0;
        // No map here: a test that ran the map before leaves its position chunk asked for.
        PacketHandler2.flags = 0;
        this.game = new GameScreen();
        this.game.dialogs = new DialogScreen(this.game);
        this.game.dialogs.texts = blankTexts(1049200);
        PacketHandler2 host = new PacketHandler2(this.game);
        field(GameScreen.class, "clientHost").set(this.game, host);
        this.game.net = new ConnectionManager(host);
        this.game.playerState = new PacketHandler(this.game);
        this.game.playerState.bag = new ItemDataTable(4, false);
        this.game.playerState.bag.slots[2].id = POTION;
        this.game.playerState.bag.slots[2].level = 5;
        field(ItemDataTable.class, "itemIds").set(null, new int[] {POTION});
        ItemDataTable.names2 = new String[] {"\u91d1\u521b\u836f"};
        this.game.farmScreen = new GameMenuPanel(this.game);
        this.painter = BitmapImage.createBlank(Display.width, Display.height).toPainter();
        GameView.graphics = this.painter;
    }

    /** A text table of count empty lines, enough for the wait texts the requests name. */
    private static TextLines blankTexts(int count) throws Exception {
        TextLines texts = new TextLines(new DataInputStream(new ByteArrayInputStream(new byte[] {0, 0})));
        String[] lines = new String[count];
        Arrays.fill(lines, "");
        field(TextLines.class, "lines").set(texts, lines);
        texts.lineCount = count;
        return texts;
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Returns the body of the chunk of the given type in a request payload, after its header. */
    private static ByteBuffer chunkBody(byte[] payload, int type) {
        ByteBuffer buffer = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
        buffer.position(4);
        while (buffer.getShort(buffer.position()) != type) {
            buffer.position(buffer.position() + buffer.getShort(buffer.position() + 4));
        }
        int size = buffer.getShort(buffer.position() + 4);
        buffer.position(buffer.position() + 10);
        buffer.limit(buffer.position() + size - 10);
        return buffer.slice().order(ByteOrder.LITTLE_ENDIAN);
    }

    @Test
    public void useOnABagItemSendsTheUseRequestForThatSlot() throws IOException {
        // BackpackScreen's bag opens the popup this way on a confirmed slot.
        this.game.farmScreen.setPendingMode(5);
        this.game.farmScreen.itemIndex = 2;
        assertTrue(this.game.farmScreen.update());
        assertEquals(5, this.game.farmScreen.currentMode);

        // The cursor starts on the first row, "use" for a consumable; confirm it.
        Scene.current = this.game.farmScreen;
        GameView.lastAction = 5;
        this.game.farmScreen.paint(this.painter);

        PacketRequest request = (PacketRequest) this.game.net.activeRequest;
        ByteBuffer body = chunkBody(request.buildPayload(), 16661);
        assertEquals(0, body.get()); // the bag
        assertEquals(2, body.getShort()); // the slot
        assertEquals(1, body.get()); // one item
        assertFalse(body.hasRemaining());
        // The popup stays open until the answer comes.
        assertFalse(this.game.farmScreen.update());
        assertEquals(5, this.game.farmScreen.currentMode);
    }
}
