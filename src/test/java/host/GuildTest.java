package host;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import unnamed.GameScreen;

/**
 * Guild: the social menu's 帮会 opens the guild page (BackpackScreen mode 42); 创建帮会, once
 * confirmed, asks for the name, and the guild founded with it is told (dialog 43) and shown as
 * the player's title on the map.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GuildTest {
	/** On the map: the main menu's social entry, the fourth row (帮会), 创建帮会 with the name. */
	static void foundGuild(Device device, String name) {
		GameScreen game = device.game();
		// Entry 7 (social) of the three-column grid, then its fourth row.
		device.mainMenu(7);
		device.until("the social menu", 5000L, () -> game.farmScreen.currentMode == 66);
		for (int i = 0; i < 3; ++i) {
			device.key(20);
		}
		device.key(23);
		device.until("the guild page", 5000L, () -> game.backpackScreen.currentMode == 42);
		device.key(23);
		device.until("the question", 5000L, () -> game.dialogs.isActive() && game.dialogs.textId == 41);
		device.key(23);
		device.step(280L);
		device.type(name);
		device.until("the guild founded", 10000L, () -> game.dialogs.isActive() && game.dialogs.textId == 43);
	}

	@Test
	public void foundAGuildOfOnesOwnName() throws Exception {
		Device device = new Device();
		try {
			device.toLoginScreen();
			device.register("a", "p");
			device.enterWorld("a", "p");
			foundGuild(device, "青云");
			assertEquals("青云", device.game().mapRenderer.player.title);
		} finally {
			device.close();
		}
	}
}
