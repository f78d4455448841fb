package host;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import unnamed.GameScreen;

/**
 * The farm: the activities' 开心农场 page enters the player's own farm (MapRenderer mode 3), whose
 * store holds seeds and a sickle. Confirm there opens the farm's actions (popup 86): 播种 sows a
 * seed of the store (BackpackScreen mode 103) into a plot, which ripens after a few seconds by the
 * stand-in's clock; 使用 with the sickle then harvests it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FarmTest {
	@Test
	public void sowAPlotAndHarvestIt() throws Exception {
		Device device = new Device();
		try {
			device.toLoginScreen();
			device.register("a", "p");
			device.enterWorld("a", "p");
			GameScreen game = device.game();
			device.mainMenu(0);
			device.until("the activities", 10000L, () -> game.backpackScreen.currentMode == 83);
			// The third, 开心农场.
			device.key(20);
			device.key(20);
			device.key(23);
			device.until("the farm's page", 10000L, () -> game.backpackScreen.currentMode == 48);
			device.key(23);
			device.until("the farm", 10000L, () -> game.mapRenderer.currentMode == 3);
			device.key(23);
			device.until("the farm's actions", 5000L, () -> game.farmScreen.currentMode == 86);
			device.key(23);
			device.until("the seeds", 5000L, () -> game.backpackScreen.currentMode == 103);
			device.key(23);
			device.until("sown", 10000L, () -> game.mapRenderer.isActive());
			device.step(3000L);
			device.key(23);
			device.until("the farm's actions", 5000L, () -> game.farmScreen.currentMode == 86);
			device.key(20);
			device.key(23);
			device.until("the tools", 5000L, () -> game.backpackScreen.currentMode == 103);
			device.key(23);
			device.until("the question", 5000L, () -> game.dialogs.isActive() && game.dialogs.textId == 303);
			device.key(23);
			device.until("the harvest", 10000L, () -> game.dialogs.isActive() && !game.farmScreen.confirmTarget.isEmpty());
			assertEquals("收获了白菜x2", game.farmScreen.confirmTarget);
		} finally {
			device.close();
		}
	}
}
