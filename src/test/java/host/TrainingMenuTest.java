package host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import unnamed.GameScreen;

/**
 * The side menu while training: the inn's 自动修炼 (row 4) with its free choice starts the
 * training, which sets the player's training flag; the menu key then opens the training's side
 * menu (BackpackScreen mode 114) instead of the main menu. Its 结束修炼 (row 1) ends the training,
 * and the menu key opens the main menu (mode 77) again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrainingMenuTest {
	/** From the start: the inn's fifth row, its first choice (free) confirmed, back on the map. */
	static void beginTheTraining(Device device) {
		GameScreen game = device.game();
		InnTest.openTheInn(device);
		for (int row = 0; row < 4; ++row) {
			device.key(20);
		}
		device.key(23);
		device.until("the training's choices", 10000L, () -> game.backpackScreen.currentMode == 112);
		device.key(23);
		device.until("the question", 5000L, () -> game.dialogs.isActive());
		device.key(23);
		device.until("the training begun", 10000L, () -> game.dialogs.isActive() && game.dialogs.textId == 175);
		device.key(23);
		device.until("the map", 5000L, () -> game.mapRenderer.isActive());
	}

	@Test
	public void theMenuKeyOpensTheTrainingMenuWhileTraining() throws Exception {
		Device device = new Device();
		try {
			device.toLoginScreen();
			device.register("a", "p");
			device.enterWorld("a", "p");
			GameScreen game = device.game();
			beginTheTraining(device);
			device.key(82);
			device.until("the training's menu", 5000L, () -> game.backpackScreen.currentMode == 114);
			device.key(20);
			device.key(23);
			device.until("the question", 5000L, () -> game.dialogs.isActive());
			device.key(23);
			device.until("the training ended", 10000L, () -> game.dialogs.isActive() && game.dialogs.textId == 348);
			device.key(23);
			device.key(4);
			device.key(82);
			device.until("the main menu", 5000L, () -> game.backpackScreen.currentMode == 77);
		} finally {
			device.close();
		}
	}
}
