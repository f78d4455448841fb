package host;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import unnamed.GameScreen;
import unnamed.GameView;

/**
 * The game settings: the main menu's system entry opens popup 63, its first row the settings
 * (BackpackScreen mode 2). Row 1, the trade requests, is kept by the server (16860, answered);
 * row 3, the role names, only here. Back saves both bits (slot 708) and returns to the menu.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
	@Test
	public void toggleALocalAndAServerSetting() throws Exception {
		Device device = new Device();
		try {
			device.toLoginScreen();
			device.register("a", "p");
			device.enterWorld("a", "p");
			GameScreen game = device.game();
			// Entry 10 (system) of the three-column grid: right picks entry 0, then down, right.
			device.mainMenu(10);
			device.until("the system menu", 5000L, () -> game.farmScreen.currentMode == 63);
			device.key(23);
			device.until("the settings", 5000L, () -> game.backpackScreen.currentMode == 2);
			device.key(20);
			device.key(22);
			device.until("the trade setting answered", 5000L, () -> game.dialogResult == 0 && !game.dialogs.isActive()
					&& !game.backpackScreen.isEnabled(10));
			device.key(20);
			device.key(20);
			device.key(22);
			device.key(4);
			device.until("back in the main menu", 5000L, () -> game.backpackScreen.currentMode == 77);
			GameView.loadMemory();
			assertEquals(1 << 10 | 1 << 3, GameView.readInt(708, 0));
		} finally {
			device.close();
		}
	}
}
