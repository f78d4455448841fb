package host;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import unnamed.BackpackScreen;
import unnamed.GameScreen;

/**
 * Rebirth: 孟婆 offers the two other classes (BackpackScreen mode 72) to the role, a 人族战士.
 * Choosing 法师 and confirming (dialog 266, then the popup) is refused at level 1 with a notice;
 * two won fights at the town guard (20 experience each, 30 for level 2) reach level 2, and then
 * the same choice makes the role a 法师 reborn at level 1.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RebirthTest {
	/** From the stand below 孟婆 at 136, 152: her classes, the first chosen and confirmed. */
	private static void chooseTheFirstClass(Device device) {
		GameScreen game = device.game();
		device.walk(128, 128);
		device.key(23);
		device.until("the classes", 10000L, () -> game.backpackScreen.isActive() && game.backpackScreen.currentMode == 72);
		device.key(23);
		device.until("the question", 5000L, () -> game.dialogs.isActive() && game.dialogs.textId == 266);
		device.key(23);
		device.until("the confirmation", 5000L, () -> game.farmScreen.isActive() && game.farmScreen.currentMode == 72);
		device.key(23);
	}

	/** From the stand above the town guard at 88, 152: his fight, played on auto, won. */
	static void winAFight(Device device) {
		BackpackScreen panel = device.game().backpackScreen;
		device.walk(80, 128);
		device.key(23);
		device.until("the hero's command bar", 10000L, () -> panel.isActive() && panel.currentMode == 200);
		BattleTest.handOver(device);
		BattleTest.leaveTheLoot(device);
	}

	@Test
	public void rebornAsAnotherClass() throws Exception {
		Device device = new Device();
		try {
			device.toLoginScreen();
			device.register("a", "p");
			device.enterWorld("a", "p");
			GameScreen game = device.game();
			assertEquals(1, game.mapRenderer.player.stance);
			chooseTheFirstClass(device);
			device.until("the refusal", 10000L, () -> game.dialogs.isActive() && game.dialogs.textId == 248);
			device.key(23);
			winAFight(device);
			winAFight(device);
			chooseTheFirstClass(device);
			device.until("the new class", 10000L, () -> game.mapRenderer.player.stance == 2 && game.mapRenderer.player.rebirthCount == 1
					&& game.mapRenderer.player.level == 1);
		} finally {
			device.close();
		}
	}
}
