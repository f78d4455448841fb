package host;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import unnamed.GameScreen;

/**
 * The bag: confirm away from the NPCs opens the radial menu, whose bag icon (key 16) asks the
 * server for the bag; confirm on the first slot (the stand-in's stack of potions) opens the item
 * popup, whose first row uses the item, and the server's answer to that use brings its message.
 * The bag's panel covers the map below it (its body, GameScreen.drawPanel's bottom panel colour,
 * shows in place of the map's ground and name labels).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BagTest {
	@Test
	public void useAnItemOfTheBag() throws Exception {
		Device device = new Device();
		try {
			device.toLoginScreen();
			device.register("a", "p");
			device.enterWorld("a", "p");
			GameScreen game = device.game();
			device.key(23);
			device.until("the radial menu", 5000L, () -> game.backpackScreen.currentMode == 106);
			device.key(16);
			device.until("the bag", 5000L, () -> game.backpackScreen.currentMode == 24 && game.backpackScreen.isActive());
			assertEquals(0xFF536662, device.screen().getPixel(160, 200));
			assertEquals(1000, game.playerState.money);
			device.key(23);
			device.until("the item popup", 5000L, () -> game.farmScreen.currentMode == 5);
			device.key(23);
			device.until("the answer to the use", 5000L, () -> "\u4f7f\u7528\u6210\u529f".equals(game.farmScreen.confirmTarget));
		} finally {
			device.close();
		}
	}
}
