package host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import unnamed.GameScreen;

/**
 * The betting: the activity list's 竞猜 row opens the round with its two sides and their odds;
 * picking a side and confirming the amount (1 gold) asks once more, then the server takes the
 * gold and the client says the bet is placed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BetTest {
	@Test
	public void betOnARound() throws Exception {
		Device device = new Device();
		try {
			device.toLoginScreen();
			device.register("a", "p");
			device.enterWorld("a", "p");
			GameScreen game = device.game();
			// Entry 0, the activities: the menu's cursor starts on no entry.
			device.mainMenu(0);
			device.until("the activities", 10000L, () -> game.backpackScreen.currentMode == 83);
			for (int i = 0; i < 4; ++i) {
				device.key(20);
			}
			device.key(23);
			device.until("the round", 10000L, () -> game.backpackScreen.currentMode == 111);
			device.key(23);
			// The amount page takes its 确定 as key 5.
			device.key(5);
			device.until("the question", 5000L, () -> game.dialogs.isActive());
			device.key(23);
			device.until("the bet placed", 10000L, () -> game.playerState.money == 999 && game.dialogs.isActive());
		} finally {
			device.close();
		}
	}
}
