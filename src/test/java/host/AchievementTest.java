package host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import unnamed.GameScreen;

/**
 * The achievements: a won fight (handed over to auto-fight) earns 初战告捷 (its loot is left
 * behind). The main menu's character entry opens popup 39, whose last row asks for the list (16669) and opens the page
 * (BackpackScreen mode 116). The left soft key offers to show the achievement under the cursor
 * (dialog 370); the stand-in takes one the role has earned (16846), and the client says so (371).
 * Confirm offers to hide it (368), and hiding is answered the same way (369).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AchievementTest {
	@Test
	public void showAndHideTheFirstWin() throws Exception {
		Device device = new Device();
		try {
			BattleTest.startBattle(device);
			GameScreen game = device.game();
			BattleTest.handOver(device);
			BattleTest.leaveTheLoot(device);
			// Entry 4 (character) of the three-column grid, then its fifth row of six (up wraps to
			// the last, 摆摊, and the next up reaches 成就).
			device.mainMenu(4);
			device.until("the character menu", 5000L, () -> game.farmScreen.currentMode == 39);
			device.key(19);
			device.key(19);
			device.key(23);
			device.until("the achievements page", 10000L, () -> game.backpackScreen.currentMode == 116);
			device.key(5);
			device.until("the offer to show it", 5000L, () -> game.dialogs.isActive() && game.dialogs.textId == 370);
			device.key(23);
			device.until("shown", 10000L, () -> game.dialogs.isActive() && game.dialogs.textId == 371);
			device.key(23);
			device.until("the dialog closed", 5000L, () -> !game.dialogs.isActive());
			device.key(23);
			device.until("the offer to hide it", 5000L, () -> game.dialogs.isActive() && game.dialogs.textId == 368);
			device.key(23);
			device.until("hidden", 10000L, () -> game.dialogs.isActive() && game.dialogs.textId == 369);
		} finally {
			device.close();
		}
	}
}
