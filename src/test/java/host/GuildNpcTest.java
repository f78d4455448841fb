package host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import unnamed.GameScreen;

/**
 * The guild's NPCs for a role without a guild: the 帮会总管's 查看帮会信息 (BackpackScreen mode 76,
 * row 0) asks for the status (16783) and opens the guild's page (mode 78); the 工匠's buildings
 * (list 6) open mode 51, which has none to build.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GuildNpcTest {
	@Test
	public void guildInfoAndBuildings() throws Exception {
		Device device = new Device();
		try {
			device.toLoginScreen();
			device.register("a", "p");
			device.enterWorld("a", "p");
			GameScreen game = device.game();
			device.walk(96, 288);
			device.key(23);
			device.until("the guild's menu", 10000L, () -> game.backpackScreen.isActive() && game.backpackScreen.currentMode == 76);
			device.key(23);
			device.until("the guild's page", 10000L, () -> game.backpackScreen.isActive() && game.backpackScreen.currentMode == 78);
			device.key(4);
			device.walk(48, 288);
			device.key(23);
			device.until("the buildings", 10000L, () -> game.backpackScreen.isActive() && game.backpackScreen.currentMode == 51);
		} finally {
			device.close();
		}
	}
}
