package host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import unnamed.ChatWindow;
import unnamed.GameScreen;

/**
 * An apprentice: the inn's free hour of training (自动修炼, row 4; six seconds of the stand-in's
 * clock), ended from the training's side menu, takes the new role to level 45; the actions on the
 * resident's map line then offer 收为弟子 (the sixth; asked twice, the refusal's words show), and
 * the social menu's 师徒 (BackpackScreen
 * mode 85) lists the resident, whose row's popup names him.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MentorTest {
	@Test
	public void takeTheResidentAsApprentice() throws Exception {
		Device device = new Device();
		try {
			device.toLoginScreen();
			device.register("a", "p");
			device.enterWorld("a", "p");
			GameScreen game = device.game();
			ChatWindow chat = game.chatScreen;
			TrainingMenuTest.beginTheTraining(device);
			device.step(6500L);
			device.key(82);
			device.until("the training's menu", 5000L, () -> game.backpackScreen.currentMode == 114);
			device.key(20);
			device.key(23);
			device.until("the question", 5000L, () -> game.dialogs.isActive());
			device.key(23);
			device.until("level 45", 10000L, () -> game.dialogs.isActive() && game.dialogs.textId == 348 && game.mapRenderer.player.level == 45);
			device.key(23);
			device.key(4);
			ChatTeamTest.residentsLineActions(device);
			for (int row = 0; row < 5; ++row) {
				device.key(20);
			}
			device.key(23);
			device.until("the question", 5000L, () -> game.dialogs.isActive() && game.dialogs.textId == 232);
			device.key(23);
			device.until("the apprentice taken", 10000L, () -> chat.currentMode == 4 && !game.dialogs.isActive());
			// Taken again, he is refused, and the refusal's words show.
			device.key(4);
			device.key(4);
			device.until("the map", 5000L, () -> game.mapRenderer.isActive() && !chat.isActive());
			ChatTeamTest.residentsLineActions(device);
			for (int row = 0; row < 5; ++row) {
				device.key(20);
			}
			device.key(23);
			device.until("the question again", 5000L, () -> game.dialogs.isActive() && game.dialogs.textId == 232);
			device.key(23);
			device.until("the refusal's words", 10000L, () -> game.dialogs.isActive() && game.dialogs.textId == 248);
			device.key(23);
			device.until("the words closed", 5000L, () -> !game.dialogs.isActive());
			device.key(4);
			device.key(4);
			device.until("the map", 5000L, () -> game.mapRenderer.isActive() && !chat.isActive());
			// Entry 7 (social) of the three-column grid, then its fifth row.
			device.mainMenu(7);
			device.until("the social menu", 5000L, () -> game.farmScreen.currentMode == 66);
			device.key(19);
			device.key(19);
			device.key(23);
			device.until("the mentor list", 10000L, () -> game.backpackScreen.isActive() && game.backpackScreen.currentMode == 85);
			device.key(23);
			// The resident is player 9999 of the stand-in.
			device.until("the apprentice's popup", 5000L, () -> game.farmScreen.currentMode == 70 && game.farmScreen.partnerId == 9999);
		} finally {
			device.close();
		}
	}
}
