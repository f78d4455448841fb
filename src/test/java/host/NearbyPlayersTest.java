package host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import unnamed.GameScreen;

/**
 * The radial quick menu (BackpackScreen mode 106, confirm on the map away from NPCs): its eight
 * icons stand on a ring round the screen's centre; a tap on the nearby-players icon (the one
 * left of the centre, 202 degrees round) lists the players on the map (mode 31, a level below 32).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NearbyPlayersTest {
	@Test
	public void tapTheNearbyPlayersIcon() throws Exception {
		Device device = new Device();
		try {
			device.toLoginScreen();
			device.register("a", "p");
			device.enterWorld("a", "p");
			GameScreen game = device.game();
			device.key(23);
			device.until("the radial menu", 5000L, () -> game.backpackScreen.currentMode == 106);
			device.tap(65, 197);
			device.until("the nearby players", 5000L, () -> game.backpackScreen.currentMode == 31);
		} finally {
			device.close();
		}
	}
}
