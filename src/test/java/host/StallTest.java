package host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import unnamed.BackpackScreen;
import unnamed.GameScreen;

/**
 * A stall: the character menu's 摆摊 opens the set-up over the bag (BackpackScreen mode 86), the
 * potions are listed for 10 gold and 摆摊 opens the stall, after which the menu key opens the
 * stall's side menu (mode 87). The resident keeps a stall too: his row of the nearby players
 * offers 查看摊位 (mode 88), and his 皮帽 is bought for its 30 gold (1000 - 30).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StallTest {
	@Test
	public void openAStallAndBuyFromTheResidents() throws Exception {
		Device device = new Device();
		try {
			device.toLoginScreen();
			device.register("a", "p");
			device.enterWorld("a", "p");
			GameScreen game = device.game();
			BackpackScreen panel = game.backpackScreen;
			device.key(82);
			device.until("the main menu", 5000L, () -> panel.currentMode == 77);
			// The digit 5 picks the fifth cell (人物); then its sixth row (摆摊).
			device.key(12);
			device.until("the character menu", 5000L, () -> game.farmScreen.currentMode == 39);
			for (int row = 0; row < 5; ++row) {
				device.key(20);
			}
			device.key(23);
			device.until("the stall's set-up", 10000L, () -> panel.isActive() && panel.currentMode == 86);
			device.key(23);
			device.until("the price popup", 5000L, () -> game.farmScreen.isActive());
			device.key(23);
			device.type("10");
			device.key(20);
			device.key(20);
			device.key(23);
			device.until("the potions listed", 5000L, () -> !game.farmScreen.isActive());
			device.key(5);
			device.until("the stall open", 10000L, () -> !panel.isActive() && (game.mapRenderer.player.flags & 2) != 0);
			device.key(82);
			device.until("the stall's side menu", 5000L, () -> panel.currentMode == 87);
			device.key(4);
			device.until("the map", 5000L, () -> game.mapRenderer.isActive());
			device.key(23);
			device.until("the radial menu", 5000L, () -> panel.currentMode == 106);
			device.key(23);
			device.until("the nearby players", 5000L, () -> panel.currentMode == 31);
			device.key(20);
			device.key(23);
			device.until("the resident's options", 5000L, () -> game.farmScreen.isActive());
			// The sixth option, 查看摊位.
			for (int row = 0; row < 5; ++row) {
				device.key(20);
			}
			device.key(23);
			device.until("the resident's stall", 10000L, () -> panel.isActive() && panel.currentMode == 88);
			device.key(23);
			device.until("the amount popup", 5000L, () -> game.farmScreen.isActive());
			device.key(20);
			device.key(23);
			device.until("the 皮帽 bought", 10000L, () -> game.playerState.money == 970);
		} finally {
			device.close();
		}
	}
}
