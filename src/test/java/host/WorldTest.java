package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import unnamed.BackpackScreen;
import unnamed.QuestManager;

/**
 * The world: the map is drawn from the tile set the server sends (the town's wall on the left
 * edge); the player walks to the village chief and talks to him; his option list offers his
 * quest, which the player takes; away from the chief the confirm key opens the radial menu, whose
 * quest key shows the quest log with the quest; the log's options give it up, and the log is
 * empty again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WorldTest {
	/** The wall tile's colour in the tile set (stubs/data/tileset_0.bin). */
	private static final int WALL = Color.rgb(90, 90, 100);

	@Test
	public void talkTakeAndGiveUpAQuest() throws Exception {
		Device device = new Device();
		try {
			device.toLoginScreen();
			device.register("a", "p");
			device.enterWorld("a", "p");
			device.step(700L);
			assertEquals(WALL, device.screen().getPixel(4, 200));

			BackpackScreen panel = device.game().backpackScreen;
			QuestManager quests = device.game().mapRenderer.magicFlag;
			// From 80, 80 to 192, 176, next to the chief at 200, 200.
			for (int i = 0; i < 13; ++i) {
				device.key(i < 7 ? 22 : 20);
			}
			device.key(23);
			device.until("the chief's option list", 20000L, () -> {
				device.key(23);
				return panel.currentMode == 40;
			});
			device.key(23);
			device.until("the quest offer", 5000L, () -> panel.currentMode == 33);
			device.key(23);
			device.until("the quest taken", 5000L, () -> panel.currentMode == 39);
			device.key(4);
			device.until("the map", 5000L, () -> device.game().mapRenderer.isActive());

			device.key(19);
			device.key(19);
			device.key(19);
			device.key(23);
			assertEquals(106, panel.currentMode);
			device.key(14);
			device.until("the quest log", 5000L, () -> panel.currentMode == 21);
			assertEquals(1, quests.activeCount);
			assertTrue(quests.activeQuests[0].title.startsWith("初到新手村"));

			device.key(23);
			device.until("the quest's options", 5000L, () -> device.game().farmScreen.isActive());
			device.key(20);
			device.key(20);
			device.key(23);
			device.until("the question", 5000L, () -> device.game().dialogs.isActive());
			device.key(23);
			device.until("the quest given up", 5000L, () -> quests.activeCount == 0);
		} finally {
			device.close();
		}
	}
}
