package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import unnamed.GameScreen;
import unnamed.KeyPad;
import unnamed.Widget;

/**
 * Payment stays in force: the main menu's recharge entry opens the recharge menu, whose recharge
 * row lists the stand-in's four channels (SMS, recharge card, online payment, a link). Each
 * channel's page shows (MessageScreen mode 15) and back returns to the list. On the card page an
 * order without a card number of 10 digits stays on the page (CardBindScreen's length check); the
 * digits typed on the keypad (confirm opens it, down goes on to the password's 6) send it, and it
 * is refused (status 66: the client shows the server's text, dialog 65676, then its failed page):
 * nothing is paid.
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
			// The menu's cursor starts on no entry: two steps right reach entry 1, the recharge.
			device.mainMenu(1);
			device.until("the recharge menu", 10000L, () -> game.backpackScreen.currentMode == 75);
			device.key(23);
			device.until("the recharge channels", 10000L, () -> game.messageScreen.currentMode == 1 && game.messageScreen.isActive());
			// The SMS, online and link pages (rows 0, 2, 3), each left with back; then the card's.
			for (int[] keys : new int[][] {{}, {20, 20}, {20}, {19, 19}}) {
				for (int key : keys) {
					device.key(key);
				}
				device.key(23);
				device.until("a channel's page", 10000L, () -> game.messageScreen.currentMode == 15);
				if (keys.length < 2 || keys[0] != 19) {
					device.key(4);
					device.until("the channels again", 5000L, () -> game.messageScreen.currentMode == 1);
				}
			}
			device.key(5);
			device.step(500L);
			assertFalse(game.dialogs.isActive() || game.messageScreen.currentMode != 15);
			// Confirm opens the keypad: ten 1s, then down to the password for six.
			device.key(23);
			for (int digit = 0; digit < 16; ++digit) {
				if (digit == 10) {
					device.key(20);
					device.key(23);
				}
				device.tap(KeyPad.digitX, Widget.dragOrigin + KeyPad.rowHeight / 2);
			}
			device.key(23);
			device.key(5);
			device.until("the refusal", 10000L, () -> game.dialogs.isActive() && game.dialogs.textId == 65676);
			assertEquals("\u5145\u503c\u6682\u4e0d\u53ef\u7528", game.net.task.errorDetail);
		} finally {
			device.close();
		}
	}
}
