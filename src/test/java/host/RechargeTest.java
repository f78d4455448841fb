package host;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import unnamed.GameScreen;

/**
 * Payment stays in force: the main menu's recharge entry opens the recharge menu, whose recharge
 * row lists the stand-in's one channel; the server refuses the channel's page (no order is taken,
 * nothing is paid), and the client shows the refusal.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RechargeTest {
	@Test
	public void aRechargeIsRefused() throws Exception {
		Device device = new Device();
		try {
			device.toLoginScreen();
			device.register("a", "p");
			device.enterWorld("a", "p");
			GameScreen game = device.game();
			device.key(82);
			device.until("the main menu", 5000L, () -> game.backpackScreen.currentMode == 77);
			// The menu's cursor starts on no entry: two steps right reach entry 1, the recharge.
			device.key(22);
			device.key(22);
			device.key(23);
			device.until("the recharge menu", 10000L, () -> game.backpackScreen.currentMode == 75);
			device.key(23);
			device.until("the recharge channels", 10000L, () -> game.messageScreen.currentMode == 1 && game.messageScreen.isActive());
			device.key(23);
			device.until("the refusal", 10000L, () -> game.dialogs.currentMode == 40 && game.dialogs.isActive());
			assertEquals("\u5145\u503c\u6682\u4e0d\u53ef\u7528", game.net.task.errorDetail);
		} finally {
			device.close();
		}
	}
}
