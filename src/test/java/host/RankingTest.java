package host;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import unnamed.GameScreen;

/**
 * The rankings: the main menu's entry 11 opens popup 31; its third row, the arena ranking, is asked
 * of the server (16826), and BackpackScreen mode 52 lists the roles it sent (the own role and the
 * resident), one 20-pixel row each from y 68, then the own place. The arena itself: the activity
 * list's last row (竞技场) asks for the opponents (16695) and BackpackScreen mode 117 shows them;
 * fighting the one under the cursor (key 5, then the prompt) begins the fight.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RankingTest {
	@Test
	public void listTheArenaRanking() throws Exception {
		Device device = new Device();
		try {
			device.toLoginScreen();
			device.register("a", "p");
			device.enterWorld("a", "p");
			GameScreen game = device.game();
			// Entry 11 of the three-column grid: right picks entry 0, then three rows down, two right.
			device.mainMenu(11);
			device.until("the ranking menu", 5000L, () -> game.farmScreen.currentMode == 31);
			device.key(20);
			device.key(20);
			device.key(23);
			device.until("the arena ranking", 5000L, () -> game.backpackScreen.currentMode == 52 && !game.dialogs.isActive());
			device.step(280L);
			Bitmap screen = device.screen();
			assertTrue(written(screen, 68));
			assertTrue(written(screen, 88));
			assertTrue(written(screen, 108));
			assertFalse(written(screen, 128));
		} finally {
			device.close();
		}
	}

	@Test
	public void fightAnArenaOpponent() throws Exception {
		Device device = new Device();
		try {
			device.toLoginScreen();
			device.register("a", "p");
			device.enterWorld("a", "p");
			GameScreen game = device.game();
			device.mainMenu(0);
			device.until("the activities", 10000L, () -> game.backpackScreen.currentMode == 83);
			for (int i = 0; i < 5; ++i) {
				device.key(20);
			}
			device.key(23);
			device.until("the opponents", 10000L, () -> game.backpackScreen.currentMode == 117);
			device.key(5);
			device.until("the prompt", 5000L, () -> game.dialogs.isActive());
			device.key(23);
			device.until("the hero's command bar", 10000L, () -> game.backpackScreen.isActive() && game.backpackScreen.currentMode == 200);
		} finally {
			device.close();
		}
	}

	/** Whether the row from y top shows text on the left half (the text is light, the panel dark). */
	private static boolean written(Bitmap screen, int top) {
		for (int y = top; y < top + 20; ++y) {
			for (int x = 0; x < screen.getWidth() / 2; ++x) {
				if ((screen.getPixel(x, y) >> 16 & 0xff) > 0xc0) {
					return true;
				}
			}
		}
		return false;
	}
}
