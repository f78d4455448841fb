package host;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import unnamed.BackpackScreen;
import unnamed.GameScreen;

/**
 * A pet's skills: the 灵兽导师 right of the start lists the skills a pet learns (BackpackScreen
 * mode 79); learning 火球术 (40 gold) adds it to the pet's 猛击. In the town guard's fight the pet's
 * skill button (mode 222) shows both; the second, aimed at the beast, hits it as the hero's attack
 * does, so one round takes the beast from 30 to 10 hp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PetSkillTest {
	@Test
	public void learnAPetSkillAndUseItInAFight() throws Exception {
		Device device = new Device();
		try {
			device.toLoginScreen();
			device.register("a", "p");
			device.enterWorld("a", "p");
			GameScreen game = device.game();
			BackpackScreen panel = game.backpackScreen;
			// Above the 灵兽导师 at 136, 104.
			device.walk(128, 80);
			device.key(23);
			device.until("the pet's lessons", 10000L, () -> panel.isActive() && panel.currentMode == 79);
			device.key(23);
			device.until("the skill learnt", 10000L, () -> game.playerState.getPetSkillLevel(3, false, 0) == 1
					&& game.playerState.money == 960);
			device.key(23);
			device.until("the list again", 5000L, () -> panel.isActive());
			device.key(4);
			// Above the town guard at 88, 152: his fight.
			device.walk(80, 128);
			device.key(23);
			device.until("the hero's command bar", 10000L, () -> panel.isActive() && panel.currentMode == 200);
			device.key(23);
			device.until("the hero's target", 5000L, () -> panel.currentMode == 201);
			device.key(23);
			device.until("the pet's command bar", 5000L, () -> panel.currentMode == 220);
			device.key(22);
			device.key(22);
			device.key(23);
			device.until("the pet's skills", 5000L, () -> panel.currentMode == 222);
			device.key(22);
			device.key(23);
			device.until("the pet's target", 5000L, () -> panel.currentMode == 224);
			device.key(23);
			device.until("the second round", 15000L, () -> panel.currentMode == 200);
			assertEquals(10, game.battle.battlers[10].hp);
		} finally {
			device.close();
		}
	}
}
