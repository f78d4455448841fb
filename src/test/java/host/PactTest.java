package host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import unnamed.GameScreen;

/**
 * The 生死状: with the resident player in the team, the 擂台官's 签订生死状 (BackpackScreen mode 100,
 * row 0) signs the pact with him (16702), which the menu tells with its success dialog.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PactTest {
	@Test
	public void signThePact() throws Exception {
		Device device = new Device();
		try {
			device.toLoginScreen();
			device.register("a", "p");
			device.enterWorld("a", "p");
			GameScreen game = device.game();
			MarriageTest.teamWithTheResident(device);
			MarriageTest.chooseAt(device, 240, 288, 100, 0);
			device.until("the pact signed", 10000L, () -> game.dialogs.isActive() && game.dialogs.textId == 273);
		} finally {
			device.close();
		}
	}
}
