package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.GameScreen;

/**
 * The back key on the lists after logging in: on the role list it steps back to the server list,
 * and there back to the title, each press without the quit dialog (QuitDialog, its cancel button
 * id 200); only on the title does back ask to quit.
 */
@RunWith(RobolectricTestRunner.class)
public class ListBackTest {
	@Test
	public void backStepsBackThroughTheLists() throws Exception {
		Device device = new Device();
		try {
			device.toLoginScreen();
			device.register("a", "p");
			device.key(19);
			device.key(23);
			device.type("a");
			device.step(140L);
			device.type("p");
			GameScreen game = device.game();
			device.until("the server list", 20000L, () -> game.gameClientScreen.currentMode == 6);
			device.key(23);
			device.until("the role list", 10000L, () -> game.gameClientScreen.currentMode == 7);
			device.key(4);
			assertEquals(6, game.gameClientScreen.currentMode);
			assertNull(device.activity.findViewById(200));
			device.key(4);
			assertEquals(2, game.gameClientScreen.currentMode);
			assertNull(device.activity.findViewById(200));
			device.key(4);
			assertNotNull(device.activity.findViewById(200));
		} finally {
			device.close();
		}
	}
}
