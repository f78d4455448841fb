package host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import unnamed.BackpackScreen;

/**
 * A monster on the map: the 野狼 the game tables put in the town (cell 10, 9) draws on the map,
 * and walking into its cell begins its fight (the town guard's), the hero's command bar
 * (BackpackScreen mode 200) up.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MonsterTest {
	@Test
	public void walkingIntoTheBeastBeginsItsFight() throws Exception {
		Device device = new Device();
		try {
			device.toLoginScreen();
			device.register("a", "p");
			device.enterWorld("a", "p");
			device.step(700L);
			// From 80, 80 (cell 5, 5) five cells right, then four down into the beast's cell.
			for (int step = 0; step < 5; ++step) {
				device.key(22);
			}
			for (int step = 0; step < 4; ++step) {
				device.key(20);
			}
			BackpackScreen panel = device.game().backpackScreen;
			device.until("the hero's command bar", 10000L, () -> panel.isActive() && panel.currentMode == 200);
		} finally {
			device.close();
		}
	}
}
