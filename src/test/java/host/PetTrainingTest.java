package host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import unnamed.GameScreen;

/**
 * Training a pet's skill: the 驯兽师 on the town's south row lists the pet's skills to train
 * (BackpackScreen mode 81, his list 9); confirming its 猛击 pays 30 gold for 100 more
 * experience of it, which takes it from level 1 to 2.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PetTrainingTest {
	@Test
	public void trainAPetSkill() throws Exception {
		Device device = new Device();
		try {
			device.toLoginScreen();
			device.register("a", "p");
			device.enterWorld("a", "p");
			GameScreen game = device.game();
			// Above the 驯兽师 at 392, 312.
			device.walk(384, 288);
			device.key(23);
			device.until("the pet's skills to train", 10000L, () -> game.backpackScreen.isActive() && game.backpackScreen.currentMode == 81
					&& game.playerState.getPetSkillLevel(1, false, 0) == 1);
			device.key(23);
			device.until("the skill trained", 10000L, () -> game.playerState.getPetSkillLevel(1, false, 0) == 2
					&& game.playerState.money == 970);
		} finally {
			device.close();
		}
	}
}
