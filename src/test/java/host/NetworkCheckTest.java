package host;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import unnamed.GameScreen;

/**
 * The network check from inside the game: the system menu (popup 63) opens the network settings
 * (BackpackScreen mode 69) as the title does; a tap on the soft key 自动检测 runs the check, which
 * reaches the server (dialog 16); closing it leaves the player on the map, still in play.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NetworkCheckTest {
	@Test
	public void checkTheNetworkFromTheGame() throws Exception {
		Device device = new Device();
		try {
			device.toLoginScreen();
			device.register("a", "p");
			device.enterWorld("a", "p");
			GameScreen game = device.game();
			device.mainMenu(10);
			device.until("the system menu", 5000L, () -> game.farmScreen.currentMode == 63);
			device.key(20);
			device.key(23);
			device.until("the network settings", 5000L, () -> game.backpackScreen.currentMode == 69);
			device.tap(300, 460);
			device.until("the check's answer", 10000L, () -> game.dialogs.isActive() && game.dialogs.textId == 16);
			device.tap(160, 420);
			device.until("back on the map", 5000L, () -> game.mapRenderer.isActive());
			assertEquals(16640, game.net.currentState);
		} finally {
			device.close();
		}
	}
}
