package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.GameView;

/**
 * The login on the title screen: a wrong password is refused with the server's text and nothing
 * more is sent; the account and password typed log in (the stand-in accepts only the registered
 * pair), and both are in the save buffer for the next start.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	@Test
	public void wrongPasswordIsRefusedAndTheRightOneLogsIn() throws Exception {
		Device device = new Device();
		try {
			device.toLoginScreen();
			device.register("alice", "secret");

			device.key(23);
			device.type("alice");
			device.step(140L);
			device.type("wrong");
			device.until("the refusal", 10000L, () -> device.game().dialogs.isActive() && device.game().dialogs.currentMode != 6);
			assertEquals(40, device.game().dialogs.currentMode);
			assertEquals("\u5e10\u53f7\u6216\u5bc6\u7801\u9519\u8bef", device.game().net.task.errorDetail);
			assertNull(device.game().net.activeRequest);
			device.key(23);
			device.until("the title", 10000L, () -> device.game().gameClientScreen.isActive());

			device.key(23);
			device.type("alice");
			device.step(140L);
			device.type("secret");
			device.until("the server list", 20000L, () -> device.game().gameClientScreen.currentMode == 6);
			GameView.loadMemory();
			assertEquals("alice", GameView.readString(1, 0, 20));
			assertEquals("secret", GameView.readString(321, 0, 20));
		} finally {
			device.close();
		}
	}
}
