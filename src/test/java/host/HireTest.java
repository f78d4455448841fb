package host;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import unnamed.GameScreen;

/**
 * Hiring a partner: the inn's 雇佣伙伴 (row 3) lists the partners for hire (BackpackScreen mode
 * 113); the left key on the first offers 雇佣 (popup 85), and the hired partner takes a seat of
 * the team; with a second hired, the list's third cell is empty and offers nothing (社交's 队伍, mode 20: the cell after the player's, 【雇佣伙伴】). Confirm on its cell
 * tells its time left (dialog 374); the left key dismisses it (dialog 365, then 366), which frees
 * the seat.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HireTest {
	@Test
	public void hireAndDismissAPartner() throws Exception {
		Device device = new Device();
		try {
			device.toLoginScreen();
			device.register("a", "p");
			device.enterWorld("a", "p");
			GameScreen game = device.game();
			InnTest.openTheInn(device);
			for (int row = 0; row < 3; ++row) {
				device.key(20);
			}
			device.key(23);
			device.until("the hire list", 10000L, () -> game.backpackScreen.currentMode == 113);
			device.key(5);
			device.until("the hire's popup", 5000L, () -> game.farmScreen.isActive() && game.farmScreen.currentMode == 85);
			device.key(23);
			device.until("the partner hired", 10000L, () -> game.playerState.partySlots[0] != null && !game.dialogs.isActive());
			device.key(5);
			device.until("the second's popup", 5000L, () -> game.farmScreen.isActive() && game.farmScreen.currentMode == 85);
			device.key(23);
			device.until("the second hired", 10000L, () -> game.playerState.partySlots[1] != null && !game.dialogs.isActive());
			device.key(22);
			device.key(22);
			device.key(5);
			device.step(350L);
			assertFalse(game.farmScreen.isActive());
			// The team page opens with the list's cursor: back on the first cell.
			device.key(21);
			device.key(21);
			device.key(4);
			device.until("the map", 5000L, () -> game.mapRenderer.isActive() && !game.backpackScreen.isActive());
			// Entry 7 (social), its first row (队伍).
			device.mainMenu(7);
			device.until("the social menu", 5000L, () -> game.farmScreen.currentMode == 66);
			device.key(23);
			device.until("the team", 5000L, () -> game.backpackScreen.currentMode == 20);
			device.key(22);
			device.key(23);
			device.until("the time left", 10000L, () -> game.dialogs.isActive() && game.dialogs.textId == 374);
			device.key(23);
			device.key(5);
			device.until("the question", 5000L, () -> game.dialogs.isActive() && game.dialogs.textId == 365);
			device.key(23);
			device.until("the dismissal", 10000L, () -> game.dialogs.isActive() && game.dialogs.textId == 366);
			assertNull(game.playerState.partySlots[0]);
		} finally {
			device.close();
		}
	}
}
