package host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import unnamed.GameScreen;

/**
 * The guild's storage: the player founds a guild, walks to the town's 仓库管理员 and talks to him;
 * his menu's 查看帮会仓库 opens the guild's storage (empty at first). Its left soft key switches to the bag, where confirm on the first
 * slot (the stand-in's potions) offers 存入; once deposited the slot is empty, and the storage,
 * opened again from the NPC, holds the potions (confirm on its first slot offers 取出).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StorageTest {
	@Test
	public void depositAnItem() throws Exception {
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
			// From 80, 80 to 48, 192, right of the 仓库管理员 at 40, 200.
			for (int i = 0; i < 9; ++i) {
				device.key(i < 2 ? 21 : 20);
			}
			device.key(23);
			device.until("the storage menu", 10000L, () -> game.backpackScreen.currentMode == 64);
			device.key(23);
			device.until("the storage", 10000L, () -> game.backpackScreen.currentMode == 66 && game.backpackScreen.isActive());
			device.key(23);
			if (game.farmScreen.currentMode == 41) {
				throw new AssertionError("the storage is not empty at first");
			}
			device.key(5);
			device.until("the bag beside the storage", 5000L, () -> game.backpackScreen.currentMode == 67);
			device.key(23);
			device.until("the deposit popup", 5000L, () -> game.farmScreen.currentMode == 42);
			device.key(23);
			device.step(1000L);
			// Back from the bag: the main menu first (the guild was founded from it), then the map.
			device.key(4);
			device.until("the main menu", 5000L, () -> game.backpackScreen.currentMode == 77);
			device.key(4);
			device.until("the map", 5000L, () -> game.mapRenderer.isActive() && !game.backpackScreen.isActive());
			device.key(23);
			device.until("the storage menu again", 10000L, () -> game.backpackScreen.currentMode == 64);
			device.key(23);
			device.until("the storage again", 10000L, () -> game.backpackScreen.currentMode == 66 && game.backpackScreen.isActive());
			device.key(23);
			device.until("the withdraw popup on the deposited potions", 5000L, () -> game.farmScreen.currentMode == 41);
			device.key(4);
			device.key(5);
			device.until("the bag again", 5000L, () -> game.backpackScreen.currentMode == 67);
			device.key(23);
			device.until("the empty bag slot's notice", 5000L, () -> game.dialogs.isActive());
		} finally {
			device.close();
		}
	}
}
