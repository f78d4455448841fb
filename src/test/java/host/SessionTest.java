package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import server.StandInServer;

/**
 * In the world and out of it: a queued notice of the server shows over the world; the system
 * menu's "change role" goes back to the title, from where the account logs in again; and when the
 * server has lost the session (here: it restarted), the next request shows the dropped-connection
 * panel, whose confirmation leads to the title, where a new login works again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SessionTest {
	@Test
	public void noticeChangeRoleAndDroppedSession() throws Exception {
		Device device = new Device();
		StandInServer restarted = null;
		try {
			device.toLoginScreen();
			device.register("a", "p");
			device.enterWorld("a", "p");
			// A notice of the server (16808, which PacketHandler.readNotice queues this way) shows
			// once the world is on top; the confirm key closes it.
			device.game().dialogs.addHistory("notice");
			device.until("the notice", 5000L, () -> device.game().dialogs.isActive());
			assertEquals(5, device.game().dialogs.currentMode);
			device.key(5);
			device.until("the world", 5000L, () -> device.game().mapRenderer.isActive());
			// The system popup (GameMenuPanel 63), third entry: change role.
			device.game().farmScreen.setPendingMode(63);
			device.until("the system menu", 5000L, () -> device.game().farmScreen.isActive());
			device.key(20);
			device.key(20);
			device.key(23);
			device.until("the title", 10000L, () -> device.game().gameClientScreen.isActive());
			device.enterWorld("a", "p");

			device.server.stop();
			restarted = new StandInServer(80, 0);
			restarted.start();
			device.key(20);
			device.until("the dropped-connection panel", 10000L, () -> device.game().dialogs.isActive() && device.game().dialogs.currentMode != 6);
			assertEquals(12, device.game().dialogs.currentMode);
			device.key(23);
			device.until("the title", 10000L, () -> device.game().gameClientScreen.isActive());
			assertEquals(2, device.game().gameClientScreen.currentMode);
			device.register("a", "p");
			device.enterWorld("a", "p");
			assertTrue(device.game().mapRenderer.isActive());
		} finally {
			device.close();
			if (restarted != null) {
				restarted.stop();
			}
		}
	}
}
