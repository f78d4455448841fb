package host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import unnamed.GameScreen;

/**
 * Training a skill: the 技能导师 on the town's south row lists the hero's skills to train
 * (BackpackScreen mode 80, his list 8); confirming the first, 猛击, pays 30 gold for 100
 * more experience of it, which takes it from level 1 to 2.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrainingTest {
	@Test
	public void trainASkill() throws Exception {
		Device device = new Device();
		try {
			device.toLoginScreen();
			device.register("a", "p");
			device.enterWorld("a", "p");
			GameScreen game = device.game();
			// Above the 技能导师 at 344, 312.
			device.walk(336, 288);
			device.key(23);
			device.until("the skills to train", 10000L, () -> game.backpackScreen.isActive() && game.backpackScreen.currentMode == 80);
			if (game.playerState.getSkillLevel(1, false) != 1) {
				throw new AssertionError("猛击 is not at level 1 before the training");
			}
			device.key(23);
			device.until("the skill trained", 10000L, () -> game.playerState.getSkillLevel(1, false) == 2 && game.playerState.money == 970);
		} finally {
			device.close();
		}
	}
}
