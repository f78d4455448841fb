package host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import unnamed.GameScreen;

/**
 * The guild's NPCs for the guild the player founds: the 帮会总管's 捐献帮会 (BackpackScreen mode
 * 76, row 1, dialog 224) gives the player's gold into its funds (16773, dialog 225), 查看帮会信息
 * (row 0, 16783) opens the guild's page (mode 78); the 工匠's buildings (list 6, mode 51) list
 * what the guild has not built, refused aloud before the gift, and the first is built from those
 * funds (dialog 215); once its page has closed, the map takes the keys again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GuildNpcTest {
	/** From the map: the 工匠's buildings, the first of them asked for (dialog 214) and confirmed. */
	private static void buildTheFirst(Device device) {
		GameScreen game = device.game();
		device.walk(48, 288);
		device.key(23);
		device.until("the buildings", 10000L, () -> game.backpackScreen.isActive() && game.backpackScreen.currentMode == 51);
		device.key(23);
		device.until("the building's question", 5000L, () -> game.dialogs.isActive() && game.dialogs.textId == 214);
		device.key(23);
	}

	@Test
	public void giftInfoAndBuilding() throws Exception {
		Device device = new Device();
		try {
			device.toLoginScreen();
			device.register("a", "p");
			device.enterWorld("a", "p");
			GameScreen game = device.game();
			GuildTest.foundGuild(device, "青云");
			device.key(23);
			device.key(4);
			device.until("the map", 5000L, () -> game.mapRenderer.isActive());
			// Before the gift the funds cover no building: the refusal's words show.
			buildTheFirst(device);
			device.until("the refusal's words", 10000L, () -> game.dialogs.isActive() && game.dialogs.textId == 248);
			device.key(23);
			device.key(4);
			device.until("the map again", 5000L, () -> game.mapRenderer.isActive() && !game.backpackScreen.isActive());
			device.walk(96, 288);
			device.key(23);
			device.until("the guild's menu", 10000L, () -> game.backpackScreen.isActive() && game.backpackScreen.currentMode == 76);
			device.key(20);
			device.key(23);
			device.until("the question", 5000L, () -> game.dialogs.isActive() && game.dialogs.textId == 224);
			device.key(23);
			device.until("the gift", 10000L, () -> game.dialogs.isActive() && game.dialogs.textId == 225 && game.playerState.money == 0);
			device.key(23);
			device.key(19);
			device.key(23);
			device.until("the guild's page", 10000L, () -> game.backpackScreen.isActive() && game.backpackScreen.currentMode == 78);
			device.key(4);
			buildTheFirst(device);
			device.until("the building built", 10000L, () -> game.dialogs.isActive() && game.dialogs.textId == 215);
			// OK closes the dialog and the page: the talk is over, the map walks again.
			device.key(23);
			device.until("the map", 5000L, () -> game.mapRenderer.isActive());
			device.key(22);
			device.until("a step", 5000L, () -> game.mapRenderer.player.x == 64);
		} finally {
			device.close();
		}
	}
}
