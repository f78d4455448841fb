package host;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import unnamed.GameScreen;

/**
 * Rebirth with a new race: the middle of the three 孟婆 below the 村长 (action 22, item 550)
 * asks first (dialog 317), then offers the races, the new race's portraits and its classes
 * (BackpackScreen mode 107); the role, a 人族战士 at level 2 after two won fights, chooses 鬼族,
 * the first portrait and 罗刹, confirms the question that names the 888 gold fee (dialog 333) and
 * the popup, and is reborn a 鬼族罗刹 at level 1 with the fee paid.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RebirthRaceTest {
	@Test
	public void rebornAsAnotherRace() throws Exception {
		Device device = new Device();
		try {
			device.toLoginScreen();
			device.register("a", "p");
			device.enterWorld("a", "p");
			GameScreen game = device.game();
			RebirthTest.winAFight(device);
			RebirthTest.winAFight(device);
			int gold = game.playerState.money;
			device.walk(176, 224);
			device.key(23);
			device.until("the question", 10000L, () -> game.dialogs.isActive() && game.dialogs.textId == 317);
			device.key(23);
			device.until("the races", 5000L, () -> game.backpackScreen.isActive() && game.backpackScreen.currentMode == 107);
			// 鬼族 (the fourth row), its first portrait, then its first class, 罗刹.
			for (int key : new int[] {20, 20, 20, 23, 23, 23}) {
				device.key(key);
			}
			device.until("the fee's question", 5000L, () -> game.dialogs.isActive() && game.dialogs.textId == 333);
			device.key(23);
			device.until("the confirmation", 5000L, () -> game.farmScreen.isActive() && game.farmScreen.currentMode == 72);
			device.key(23);
			device.until("the new race", 10000L, () -> game.mapRenderer.player.position == 4 && game.mapRenderer.player.stance == 4
					&& game.mapRenderer.player.rebirthCount == 1 && game.mapRenderer.player.level == 1);
			assertEquals(gold - 888, game.playerState.money);
		} finally {
			device.close();
		}
	}
}
