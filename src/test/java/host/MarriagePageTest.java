package host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import unnamed.GameScreen;

/**
 * The marriage page: once the 月老 has married the player to the resident player (as in
 * MarriageTest), the social menu's 婚姻 (its sixth row) lists the spouse (16758, BackpackScreen
 * mode 99), and 夫妻相会 (confirm, dialog 267) carries the player to where the resident stands
 * (16895 place 4; with no spouse listed the page's teleport goes to the 月老 instead).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MarriagePageTest {
	@Test
	public void meetTheSpouse() throws Exception {
		Device device = new Device();
		try {
			device.toLoginScreen();
			device.register("a", "p");
			device.enterWorld("a", "p");
			GameScreen game = device.game();
			MarriageTest.teamWithTheResident(device);
			MarriageTest.chooseAt(device, 144, 288, 95, 2);
			device.until("the wedding", 10000L, () -> game.dialogs.isActive() && game.dialogs.textId == 260);
			device.key(23);
			device.key(4);
			// Entry 7 (social) of the three-column grid, then its last row.
			device.mainMenu(7);
			device.until("the social menu", 5000L, () -> game.farmScreen.currentMode == 66);
			device.key(19);
			device.key(23);
			device.until("the marriage page", 10000L, () -> game.backpackScreen.isActive() && game.backpackScreen.currentMode == 99);
			device.key(23);
			device.until("the question", 5000L, () -> game.dialogs.isActive() && game.dialogs.textId == 267);
			device.key(23);
			device.until("the meeting", 10000L, () -> game.mapRenderer.player.x == 112 && game.mapRenderer.player.y == 80);
		} finally {
			device.close();
		}
	}
}
