package host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import unnamed.GameScreen;

/**
 * The dungeon list: the player talks to the town's 副本使者; the list the game login brought
 * opens (BackpackScreen mode 34) with 野狼洞; 传送至入口 on it puts the player at the dungeon's
 * entrance, 144, 304 on 城外 (map 1).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DungeonTest {
	@Test
	public void goToTheDungeonsEntrance() throws Exception {
		Device device = new Device();
		try {
			device.toLoginScreen();
			device.register("a", "p");
			device.enterWorld("a", "p");
			GameScreen game = device.game();
			// From 80, 80 to 144, 32, below the 副本使者 at 136, 24.
			for (int i = 0; i < 7; ++i) {
				device.key(i < 3 ? 19 : 22);
			}
			device.key(23);
			device.until("the dungeon list", 10000L, () -> game.backpackScreen.currentMode == 34 && game.backpackScreen.isActive());
			device.key(23);
			device.until("the entrance", 10000L, () -> game.mapRenderer.mapId == 1 && game.mapRenderer.player.x == 144
					&& game.mapRenderer.player.y == 304 && game.mapRenderer.isActive() && !game.backpackScreen.isActive());
		} finally {
			device.close();
		}
	}
}
