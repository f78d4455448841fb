package host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import unnamed.GameScreen;

/**
 * The NPC shop: the player walks to the town's merchant and talks to him; his shop opens with the
 * goods and the bag (the stand-in's role has 1000 gold). Buying the first good (5 gold) and
 * selling one of the bag's first stack back (2 gold) are paid in the game's own money.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShopTest {
	@Test
	public void buyAndSellAtTheMerchant() throws Exception {
		Device device = new Device();
		try {
			device.toLoginScreen();
			device.register("a", "p");
			device.enterWorld("a", "p");
			GameScreen game = device.game();
			// From 80, 80 to 320, 192, next to the merchant at 328, 200.
			for (int i = 0; i < 22; ++i) {
				device.key(i < 15 ? 22 : 20);
			}
			device.key(23);
			device.until("the shop", 10000L, () -> game.backpackScreen.currentMode == 35 && game.playerState.money == 1000);
			device.key(23);
			device.until("the amount to buy", 5000L, () -> game.farmScreen.currentMode == 13);
			device.key(20);
			device.key(23);
			device.until("the good bought", 10000L, () -> game.playerState.money == 995);
			for (int i = 0; i < 4; ++i) {
				device.key(22);
			}
			device.key(23);
			device.until("the amount to sell", 5000L, () -> game.farmScreen.currentMode == 12);
			device.key(20);
			device.key(23);
			device.until("the item sold", 10000L, () -> game.playerState.money == 997);
			device.key(4);
			device.until("the map", 5000L, () -> game.mapRenderer.isActive() && !game.backpackScreen.isActive());
		} finally {
			device.close();
		}
	}
}
