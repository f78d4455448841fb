package host;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import unnamed.GameScreen;

/**
 * 锻骨重生: a point given to 体质 on the attribute page (dialog 67), then the first of the three
 * 孟婆 below the 村长 (action 22, item 521) asks first (dialog 264) and offers 锻骨重生
 * (BackpackScreen mode 97): each one costs the 99 gold its question names (dialog 143), and the
 * point comes back free, which the attribute page shows; once the gold is short, it is refused
 * with its words.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReforgeTest {
	@Test
	public void reforgeTheBones() throws Exception {
		Device device = new Device();
		try {
			device.toLoginScreen();
			device.register("a", "p");
			device.enterWorld("a", "p");
			GameScreen game = device.game();
			device.mainMenu(4);
			AttributePointTest.attributePage(device);
			device.key(22);
			device.key(5);
			device.until("the question", 5000L, () -> game.dialogs.isActive() && game.dialogs.textId == 67);
			device.key(23);
			device.until("the point given", 10000L, () -> game.dialogs.isActive() && game.dialogs.textId == 68 && game.playerState.freePoints == 4);
			device.key(23);
			device.until("its notice closed", 5000L, () -> !game.dialogs.isActive());
			device.key(4);
			device.key(4);
			device.until("the map", 5000L, () -> game.mapRenderer.isActive() && !game.backpackScreen.isActive());
			device.walk(112, 224);
			device.key(23);
			device.until("the 孟婆's question", 10000L, () -> game.dialogs.isActive() && game.dialogs.textId == 264);
			device.key(23);
			device.until("锻骨重生", 5000L, () -> game.backpackScreen.isActive() && game.backpackScreen.currentMode == 97);
			for (int money = 901; money > 0; money -= 99) {
				final int left = money;
				device.key(23);
				device.until("the price", 5000L, () -> game.dialogs.isActive() && game.dialogs.textId == 143);
				device.key(23);
				device.until("paid", 10000L, () -> game.dialogs.isActive() && game.dialogs.textId == 144 && game.playerState.money == left);
				device.key(23);
				device.until("closed", 5000L, () -> !game.dialogs.isActive());
			}
			device.key(23);
			device.until("the price", 5000L, () -> game.dialogs.isActive() && game.dialogs.textId == 143);
			device.key(23);
			// The refusal's words show on the wait's message panel (DialogScreen mode 40).
			device.until("the refusal's words", 10000L, () -> game.dialogs.isActive() && game.dialogs.currentMode == 40);
			assertEquals(10, game.playerState.money);
			device.key(23);
			device.until("the words closed", 5000L, () -> !game.dialogs.isActive());
			device.key(4);
			device.until("the map again", 5000L, () -> game.mapRenderer.isActive() && !game.backpackScreen.isActive());
			// The main menu's cursor is still on entry 4.
			device.key(82);
			device.until("the main menu", 5000L, () -> game.backpackScreen.currentMode == 77);
			device.key(23);
			AttributePointTest.attributePage(device);
			device.until("the point free again", 5000L, () -> game.playerState.freePoints == 5);
		} finally {
			device.close();
		}
	}
}
