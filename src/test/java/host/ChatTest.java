package host;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import unnamed.ChatWindow;
import unnamed.GameScreen;

/**
 * Chat: from the radial menu's nearby players the player whispers to the resident player, who
 * says it back; in the chat window the resident's line offers the actions on its sender, and
 * the first of them shows the resident's profile card.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatTest {
	@Test
	public void whisperAndViewTheSender() throws Exception {
		Device device = new Device();
		try {
			device.toLoginScreen();
			device.register("a", "p");
			device.enterWorld("a", "p");
			GameScreen game = device.game();
			ChatWindow chat = game.chatScreen;

			device.key(23);
			device.until("the radial menu", 5000L, () -> game.backpackScreen.currentMode == 106);
			device.key(23);
			device.until("the nearby players", 5000L, () -> game.backpackScreen.currentMode == 31);
			device.key(20);
			device.key(23);
			device.until("the player's options", 5000L, () -> game.farmScreen.isActive());
			device.key(20);
			device.key(23);
			device.type("你好");
			device.step(1000L);
			device.key(4);
			device.key(4);
			device.until("the map", 5000L, () -> game.mapRenderer.isActive());

			device.key(18);
			device.until("the chat", 5000L, () -> chat.isActive() && chat.currentMode == 1);
			device.key(20);
			device.key(5);
			// The sender's actions open only on a line another player sent.
			assertEquals(4, chat.currentMode);
			device.key(23);
			device.until("the profile card", 5000L, () -> chat.currentMode == 5);
			assertEquals("路人", game.backpackScreen.title);
		} finally {
			device.close();
		}
	}
}
