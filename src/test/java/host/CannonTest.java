package host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import unnamed.GameScreen;

/**
 * The 龙虎炮: the 炮台守将's 占据龙虎炮 (BackpackScreen mode 101, row 0) asks whether to sign up,
 * then signs the player up (16869) for the side that attacks the cannon (the other side's: side
 * 1), which the map keeps as the player's camp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CannonTest {
	@Test
	public void signUpAtTheCannon() throws Exception {
		Device device = new Device();
		try {
			device.toLoginScreen();
			device.register("a", "p");
			device.enterWorld("a", "p");
			GameScreen game = device.game();
			MarriageTest.chooseAt(device, 288, 288, 101, 0);
			device.until("the sign-up", 10000L, () -> game.dialogs.isActive() && game.dialogs.textId == 275 && game.mapRenderer.campId == 1);
		} finally {
			device.close();
		}
	}
}
