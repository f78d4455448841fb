package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import unnamed.GameScreen;

/**
 * The lottery wheel: the activity list's last row (幸运转盘) opens the wheel; a spin costs 20 gold,
 * the wheel turns until it stops on the slice the server drew by chance, then the prize is added
 * (1000 - 20 and one of the stand-in's slices: 0, 10, 20, 50 or 100 gold) and named in a notice.
 * A spin after a prize adds only its own: the wheel's gold stays the server's, which the bag
 * brings.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WheelTest {
	@Test
	public void spinTheLotteryWheel() throws Exception {
		Device device = new Device();
		try {
			device.toLoginScreen();
			device.register("a", "p");
			device.enterWorld("a", "p");
			GameScreen game = device.game();
			// Entry 0, the activities: the menu's cursor starts on no entry.
			device.mainMenu(0);
			device.until("the activities", 10000L, () -> game.backpackScreen.currentMode == 83);
			device.key(20);
			device.key(20);
			device.key(20);
			device.key(23);
			device.until("the wheel", 10000L, () -> game.backpackScreen.currentMode == 63);
			device.key(23);
			device.until("the price asked", 5000L, () -> game.dialogs.isActive());
			device.key(23);
			// The notice is a toast (text 0 in DialogScreen mode 1), not the price asked (296).
			device.until("the prize's notice", 20000L, () -> game.dialogs.isActive() && game.dialogs.currentMode == 1 && game.dialogs.textId == 0);
			assertTrue(Arrays.asList(980, 990, 1000, 1030, 1080).contains(game.playerState.money));
			// Spins on until one has followed a prize.
			boolean prized = game.playerState.money != 980;
			for (int spin = 1; spin < 20; ++spin) {
				int before = game.playerState.money;
				device.until("the notice closed", 10000L, () -> !game.dialogs.isActive());
				device.key(23);
				device.until("the price asked again", 5000L, () -> game.dialogs.isActive() && game.dialogs.textId == 296);
				device.key(23);
				device.until("the next prize's notice", 20000L, () -> game.dialogs.isActive() && game.dialogs.currentMode == 1 && game.dialogs.textId == 0);
				if (prized) {
					break;
				}
				prized = game.playerState.money != before - 20;
			}
			int wheel = game.playerState.money;
			device.until("the notice closed", 10000L, () -> !game.dialogs.isActive());
			device.key(4);
			device.until("the map", 5000L, () -> game.mapRenderer.isActive() && !game.backpackScreen.isActive());
			device.key(23);
			device.until("the radial menu", 5000L, () -> game.backpackScreen.currentMode == 106);
			device.key(16);
			device.until("the bag", 5000L, () -> game.backpackScreen.currentMode == 24 && game.backpackScreen.isActive());
			assertEquals(wheel, game.playerState.money);
		} finally {
			device.close();
		}
	}
}
