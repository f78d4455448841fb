package host;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import unnamed.GameScreen;

/**
 * Training a skill: the 技能导师 on the town's south row lists the hero's skills to train
 * (BackpackScreen mode 80, his list 8); confirming the first, 猛击, pays 30 gold for 100
 * more experience of it, which takes it from level 1 to 2. Trained on to level 3, it tells its own
 * figure; 捉宠, the list's last, trained to level 3 too, shows its box on the list and on the skill
 * page (the character menu's 技能, mode 25) as the game goes on.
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
			// The game login brings the hero's skills: 猛击, 治疗术 and 捉宠.
			assertEquals(3, game.playerState.itemCount);
			// Above the 技能导师 at 344, 312.
			device.walk(336, 288);
			device.key(23);
			device.until("the skills to train", 10000L, () -> game.backpackScreen.isActive() && game.backpackScreen.currentMode == 80);
			if (game.playerState.getSkillLevel(1, false) != 1) {
				throw new AssertionError("猛击 is not at level 1 before the training");
			}
			train(device, 970);
			device.until("the skill trained", 10000L, () -> game.playerState.getSkillLevel(1, false) == 2);
			// Level 3 takes 300 experience (the tables' levelThresholds), two trainings more.
			for (int money = 940; money >= 910; money -= 30) {
				train(device, money);
			}
			device.until("level 3", 10000L, () -> game.playerState.getSkillLevel(1, false) == 3);
			assertEquals("\u5bf9\u4e00\u4e2a\u654c\u4eba\u9020\u621020\u70b9\u4f24\u5bb3\u3002", GameScreen.skillDescription(1, 3));
			device.key(20);
			device.key(20);
			for (int money = 880; money >= 820; money -= 30) {
				train(device, money);
			}
			device.until("捉宠 trained", 10000L, () -> game.playerState.getSkillLevel(25, false) == 3);
			device.key(4);
			device.until("the map", 5000L, () -> game.mapRenderer.isActive() && !game.backpackScreen.isActive());
			device.mainMenu(4);
			device.until("the character menu", 5000L, () -> game.farmScreen.currentMode == 39);
			device.key(20);
			device.key(20);
			device.key(23);
			device.until("the skill page", 10000L, () -> game.backpackScreen.currentMode == 25 && game.backpackScreen.isActive());
			device.key(22);
			device.key(22);
			device.until("捉宠's box", 5000L, () -> game.battle.targetItemId == 25 && game.battle.targetItemLevel == 3);
			device.key(4);
			device.until("back", 5000L, () -> game.backpackScreen.currentMode != 25);
		} finally {
			device.close();
		}
	}

	/** Trains the list's chosen skill once more, for the gold left after it; its notice (a toast, text 0) then closes. */
	private static void train(Device device, int money) {
		GameScreen game = device.game();
		device.key(23);
		device.until("trained", 10000L, () -> game.playerState.money == money && game.dialogs.isActive() && game.dialogs.textId == 0);
		device.until("the notice closed", 10000L, () -> !game.dialogs.isActive());
	}
}
