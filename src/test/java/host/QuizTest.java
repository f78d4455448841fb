package host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import unnamed.GameScreen;

/**
 * The daily quiz: the activity list's first row (每日答题) opens its page, 答题 starts the quiz,
 * the two questions of the stand-in are answered right (the second answer of the first, the
 * first of the second), and the result page comes with 2 x 10 experience, which the role holds.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuizTest {
	@Test
	public void answerTheDailyQuiz() throws Exception {
		Device device = new Device();
		try {
			device.toLoginScreen();
			device.register("a", "p");
			device.enterWorld("a", "p");
			GameScreen game = device.game();
			// Entry 0, the activities: the menu's cursor starts on no entry.
			device.mainMenu(0);
			device.until("the activities", 10000L, () -> game.backpackScreen.currentMode == 83);
			device.key(23);
			device.until("the quiz's page", 10000L, () -> game.backpackScreen.currentMode == 48);
			device.key(23);
			device.until("the first question", 10000L, () -> game.backpackScreen.currentMode == 55);
			device.key(20);
			device.key(23);
			device.step(2000L);
			device.key(23);
			device.until("the result and the experience", 10000L,
					() -> game.backpackScreen.currentMode == 57 && game.playerState.experience == 20);
		} finally {
			device.close();
		}
	}
}
