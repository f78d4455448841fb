package host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import unnamed.GameScreen;

/**
 * Travel: with copper from the inn (1 gold for 100), the player talks to the town's 车夫; his
 * destinations open (BackpackScreen mode 73) without the town itself, 城外 with its fare of 20
 * copper. Confirming it and the fare's question takes the fare and puts the player on 城外 (map 1),
 * where the map takes the keys again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TravelTest {
	@Test
	public void travelToTheOtherMap() throws Exception {
		Device device = new Device();
		try {
			device.toLoginScreen();
			device.register("a", "p");
			device.enterWorld("a", "p");
			GameScreen game = device.game();
			// The inn's 金币换100铜 with the amount 1.
			InnTest.openTheInn(device);
			device.key(20);
			device.key(20);
			device.key(23);
			device.until("the amount to exchange", 5000L, () -> game.farmScreen.currentMode == 14);
			device.key(20);
			device.key(23);
			device.until("the copper", 10000L, () -> game.playerState.points == 100);
			device.key(4);
			device.until("the map", 5000L, () -> game.mapRenderer.isActive() && !game.backpackScreen.isActive());
			// Up to 48, 32, below the 车夫 at 72, 24.
			for (int i = 0; i < 3; ++i) {
				device.key(19);
			}
			device.key(23);
			device.until("the destinations", 10000L, () -> game.backpackScreen.currentMode == 73 && game.backpackScreen.isActive());
			device.key(23);
			device.until("the fare asked", 5000L, () -> game.dialogs.isActive());
			device.key(23);
			device.until("the other map", 10000L, () -> game.mapRenderer.mapId == 1 && game.playerState.points == 80
					&& game.mapRenderer.isReady() && !game.backpackScreen.isActive());
		} finally {
			device.close();
		}
	}
}
