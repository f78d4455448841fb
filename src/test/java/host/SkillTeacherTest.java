package host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import unnamed.GameScreen;

/**
 * Learning a skill at an NPC: the player walks to the town's 武师 and talks to him; his list of
 * skills opens (the player's learn list). Learning the first, 火球术 (skill 3, 50 gold), takes the
 * gold and the role then knows it at level 1.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SkillTeacherTest {
	@Test
	public void learnASkillAtTheTeacher() throws Exception {
		Device device = new Device();
		try {
			device.toLoginScreen();
			device.register("a", "p");
			device.enterWorld("a", "p");
			GameScreen game = device.game();
			// From 80, 80 to 192, 80, below the teacher at 200, 56.
			for (int i = 0; i < 7; ++i) {
				device.key(22);
			}
			device.key(23);
			device.until("the skill list", 10000L, () -> game.backpackScreen.currentMode == 38 && game.playerState.money == 1000);
			if (game.playerState.getSkillLevel(3, false) != 0) {
				throw new AssertionError("skill 3 known before it was learnt");
			}
			device.key(23);
			device.until("the skill learnt", 10000L, () -> game.playerState.getSkillLevel(3, false) == 1 && game.playerState.money == 950);
		} finally {
			device.close();
		}
	}
}
