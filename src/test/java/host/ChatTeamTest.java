package host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import unnamed.ChatWindow;
import unnamed.GameScreen;

/**
 * Team invite from chat: the player says a line on the map channel (tab 地), the resident player
 * says one back there, and the actions on the resident's map line offer 邀请入队 (the fourth);
 * the invitation founds the team and the resident joins it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatTeamTest {
	/** From the map: a line on the map channel, and the actions on the resident's line back. */
	static void residentsLineActions(Device device) {
		ChatWindow chat = device.game().chatScreen;
		device.key(18);
		device.until("the chat", 5000L, () -> chat.isActive() && chat.currentMode == 1);
		device.key(22);
		device.key(22);
		device.key(23);
		device.until("the map channel's input", 5000L, () -> chat.currentMode == 2);
		device.key(23);
		device.type("你好");
		device.key(23);
		device.step(1000L);
		device.key(4);
		device.until("the channels", 5000L, () -> chat.currentMode == 1);
		// The resident's line comes first, above the player's own.
		device.key(20);
		device.key(5);
		device.until("the sender's actions", 5000L, () -> chat.currentMode == 4);
	}

	@Test
	public void inviteTheResidentFromItsMapLine() throws Exception {
		Device device = new Device();
		try {
			device.toLoginScreen();
			device.register("a", "p");
			device.enterWorld("a", "p");
			GameScreen game = device.game();
			residentsLineActions(device);
			device.key(20);
			device.key(20);
			device.key(20);
			device.key(23);
			// The resident is player 9999 of the stand-in.
			device.until("the resident in the team", 10000L, () -> game.playerState.isTeamMember(9999));
		} finally {
			device.close();
		}
	}
}
