package host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import unnamed.GameScreen;

/**
 * A wedding and a divorce: the player invites the resident player into a team (the nearby
 * players' popup), then the 月老's 简陋型婚礼 (BackpackScreen mode 95, row 2, 50 gold) marries the
 * two; the 判官's 协议离婚 (mode 96, row 1) divorces them while the spouse is in the team.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MarriageTest {
	/** At the start: the radial menu's nearby players, the resident's popup, 邀请入队. */
	static void teamWithTheResident(Device device) {
		GameScreen game = device.game();
		device.key(23);
		device.until("the radial menu", 5000L, () -> game.backpackScreen.currentMode == 106);
		device.key(23);
		device.until("the nearby players", 5000L, () -> game.backpackScreen.currentMode == 31);
		device.key(20);
		device.key(23);
		device.until("the player's options", 5000L, () -> game.farmScreen.isActive());
		for (int i = 0; i < 3; ++i) {
			device.key(20);
		}
		device.key(23);
		device.until("the invitation sent", 5000L, () -> !game.farmScreen.isActive());
		device.step(1000L);
		device.key(4);
		// The map tells of the resident joining (the stand-in's notice), closed with back.
		device.until("the notice", 5000L, () -> game.dialogs.isActive());
		device.key(4);
		device.until("the map", 5000L, () -> game.mapRenderer.isActive() && !game.backpackScreen.isActive());
	}

	/** From above the NPC at x + 8, y + 24: its menu, row row confirmed, and the question. */
	static void chooseAt(Device device, int x, int y, int mode, int row) {
		GameScreen game = device.game();
		device.walk(x, y);
		device.key(23);
		device.until("the menu " + mode, 10000L, () -> game.backpackScreen.isActive() && game.backpackScreen.currentMode == mode);
		for (int i = 0; i < row; ++i) {
			device.key(20);
		}
		device.key(23);
		device.until("the question", 5000L, () -> game.dialogs.isActive());
		device.key(23);
	}

	@Test
	public void marryAndDivorce() throws Exception {
		Device device = new Device();
		try {
			device.toLoginScreen();
			device.register("a", "p");
			device.enterWorld("a", "p");
			GameScreen game = device.game();
			teamWithTheResident(device);
			chooseAt(device, 144, 288, 95, 2);
			device.until("the wedding", 10000L, () -> game.dialogs.isActive() && game.dialogs.textId == 260 && game.playerState.money == 950);
			device.key(23);
			device.key(4);
			chooseAt(device, 192, 288, 96, 1);
			device.until("the divorce", 10000L, () -> game.dialogs.isActive() && game.dialogs.textId == 263);
		} finally {
			device.close();
		}
	}
}
