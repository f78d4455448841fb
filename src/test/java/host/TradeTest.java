package host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import unnamed.GameScreen;

/**
 * Trade: from the radial menu's nearby players the player asks the resident player to trade; the
 * offer page's money row takes 100 gold, submitting it shows both offers (the resident's is
 * empty), and once the player confirms the resident confirms too and the gold leaves the
 * player's money (1000 - 100).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TradeTest {
	@Test
	public void giveGoldToTheResident() throws Exception {
		Device device = new Device();
		try {
			device.toLoginScreen();
			device.register("a", "p");
			device.enterWorld("a", "p");
			GameScreen game = device.game();
			device.key(23);
			device.until("the radial menu", 5000L, () -> game.backpackScreen.currentMode == 106);
			device.key(23);
			device.until("the nearby players", 5000L, () -> game.backpackScreen.currentMode == 31);
			device.key(20);
			device.key(23);
			device.until("the player's options", 5000L, () -> game.farmScreen.isActive());
			// The fifth option, 交易.
			for (int i = 0; i < 4; ++i) {
				device.key(20);
			}
			device.key(23);
			device.until("the offer page", 5000L, () -> game.backpackScreen.currentMode == 53);
			// Below the bag's three rows: the money row.
			for (int i = 0; i < 3; ++i) {
				device.key(20);
			}
			device.key(23);
			device.until("the money popup", 5000L, () -> game.farmScreen.isActive());
			device.key(23);
			device.type("100");
			device.key(20);
			device.key(20);
			device.key(23);
			device.until("the money offered", 5000L, () -> !game.farmScreen.isActive());
			device.key(20);
			device.key(23);
			device.until("both offers", 5000L, () -> game.backpackScreen.currentMode == 54);
			device.key(23);
			device.until("the trade done", 5000L, () -> game.playerState.money == 900 && game.dialogs.isActive());
		} finally {
			device.close();
		}
	}
}
