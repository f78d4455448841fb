package host;

import static org.junit.Assert.assertEquals;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.Account;
import unnamed.GameScreen;
import unnamed.GameView;

/**
 * Password recovery on the title: after a login with a wrong password, 找回密码 for the account
 * brings its password back (the server's text, and the password the next login offers); the login
 * with it reaches the server list, and the login server's address for the fail-over is kept
 * (slot 6068).
 */
@RunWith(RobolectricTestRunner.class)
public class RecoveryTest {
	@Test
	public void recoverThePasswordAndLogIn() throws Exception {
		Device device = new Device();
		try {
			device.toLoginScreen();
			device.register("a", "p");
			GameScreen game = device.game();
			device.key(23);
			device.type("a");
			device.step(140L);
			device.type("x");
			device.until("the refusal", 10000L, () -> game.dialogs.isActive() && game.dialogs.currentMode != 6);
			device.key(23);
			device.until("the title", 5000L, () -> game.gameClientScreen.isActive());
			device.key(20);
			device.key(20);
			device.key(23);
			device.type("a");
			device.until("the recovery's text", 10000L, () -> game.dialogs.isActive() && game.dialogs.currentMode != 6);
			assertEquals("p", Account.instance.password);
			device.key(23);
			device.until("the title", 5000L, () -> game.gameClientScreen.isActive());
			device.key(19);
			device.key(19);
			device.key(23);
			device.type("a");
			device.step(140L);
			// The password field comes filled with the recovered password; OK takes it as it is.
			device.activity.findViewById(100).performClick();
			device.until("the server list", 20000L, () -> game.gameClientScreen.currentMode == 6);
			byte[] host = InetAddress.getByName(System.getProperty("standin.host", "127.0.0.1")).getAddress();
			assertEquals(ByteBuffer.wrap(host).order(ByteOrder.LITTLE_ENDIAN).getInt(), GameView.readInt(6068, 0));
		} finally {
			device.close();
		}
	}
}
