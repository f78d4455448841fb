package host;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.GameScreen;
import unnamed.Scene;

/**
 * Android launches g.Gamelet: the frame timer loads the data files behind the splash, the first
 * start asks for the network method, and once it is checked the login screen is the active panel.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
	@Test
	public void loadingEndsOnTheLoginScreen() throws Exception {
		Device device = new Device();
		try {
			device.step(4000L);
			GameScreen game = Scene.current.canvas;
			// Loading has ended, and the network settings cover the login screen until a method is
			// confirmed and checked.
			assertTrue(game.backpackScreen.isActive());
			assertFalse(game.gameClientScreen.isActive());
			device.key(4);
			device.step(1500L);
			device.tap(160, 420);
			device.step(700L);
			assertTrue(game.gameClientScreen.isActive());
		} finally {
			device.close();
		}
	}
}
