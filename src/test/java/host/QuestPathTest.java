package host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import unnamed.BackpackScreen;
import unnamed.GameScreen;

/**
 * The way to a quest's goal (寻路): the player takes the chief's quest; its screen's confirm asks
 * the way to the goal (16854), which is on 城外. The stand-in asks whether to go there at once;
 * confirming puts the player on 城外, where it walks to the goal at 192, 256.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuestPathTest {
	@Test
	public void followTheWayToTheGoal() throws Exception {
		Device device = new Device();
		try {
			device.toLoginScreen();
			device.register("a", "p");
			device.enterWorld("a", "p");
			GameScreen game = device.game();
			BackpackScreen panel = game.backpackScreen;
			device.walk(192, 176);
			device.key(23);
			device.until("the chief's option list", 20000L, () -> {
				device.key(23);
				return panel.currentMode == 40;
			});
			device.key(23);
			device.until("the quest offer", 5000L, () -> panel.currentMode == 33);
			device.key(23);
			device.until("the quest taken", 5000L, () -> panel.currentMode == 39);
			device.key(23);
			device.until("the question", 10000L, () -> game.dialogs.isActive() && game.dialogs.textId == 161);
			device.key(23);
			device.until("the goal reached", 20000L, () -> game.mapRenderer.mapId == 1 && game.mapRenderer.player.x == 192
					&& game.mapRenderer.player.y == 256);
		} finally {
			device.close();
		}
	}
}
