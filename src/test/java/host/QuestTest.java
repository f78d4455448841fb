package host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import unnamed.BackpackScreen;
import unnamed.GameScreen;
import unnamed.QuestManager;

/**
 * A quest finished: the player takes the chief's quest (beat a 野狼; his row, asked again before
 * that, asks to finish it, which is refused as not finished), wins the town guard's fight (its
 * beast is one), and the quest's state turns to done; back at the chief its row finishes it
 * (16867), which pays the reward into the role: 50 copper and 100 experience; with the fight's 20
 * that is 120, which takes the role from level 1 to 3 (30 and 60 for the next level) with 30 left.
 * The reward screen then shows the two rewards, a row per key, and gives the map back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuestTest {
	/** To 192, 176, next to the chief at 200, 200, and his option list. */
	private static void toTheChief(Device device) {
		BackpackScreen panel = device.game().backpackScreen;
		device.walk(192, 176);
		device.key(23);
		device.until("the chief's option list", 20000L, () -> {
			device.key(23);
			return panel.currentMode == 40;
		});
	}

	@Test
	public void finishTheChiefsQuest() throws Exception {
		Device device = new Device();
		try {
			device.toLoginScreen();
			device.register("a", "p");
			device.enterWorld("a", "p");
			GameScreen game = device.game();
			BackpackScreen panel = game.backpackScreen;
			QuestManager quests = game.mapRenderer.magicFlag;
			toTheChief(device);
			device.key(23);
			device.until("the quest offer", 5000L, () -> panel.currentMode == 33);
			device.key(23);
			device.until("the quest taken", 5000L, () -> panel.currentMode == 39);
			device.key(4);
			device.until("the map", 5000L, () -> game.mapRenderer.isActive() && !panel.isActive());
			// Before its goal is met, the chief's row asks to finish it, which is refused.
			toTheChief(device);
			device.key(23);
			device.until("the refusal", 10000L, () -> game.dialogs.isActive() && "\u4efb\u52a1\u8fd8\u6ca1\u6709\u5b8c\u6210".equals(game.net.task.errorDetail));
			device.key(23);
			device.until("the map again", 5000L, () -> game.mapRenderer.isActive() && !panel.isActive() && !game.dialogs.isActive());
			// To 80, 128, above the town guard at 88, 152 (up first, to pass beside his cell): his
			// fight, played on auto.
			device.walk(192, 128);
			device.walk(80, 128);
			device.key(23);
			device.until("the hero's command bar", 10000L, () -> panel.isActive() && panel.currentMode == 200);
			BattleTest.handOver(device);
			BattleTest.leaveTheLoot(device);
			device.until("the quest's goal met", 5000L, () -> quests.activeQuests[0].state == 2);
			toTheChief(device);
			device.key(23);
			device.until("the reward", 10000L, () -> game.playerState.points == 50 && game.mapRenderer.player.level == 3
					&& game.playerState.experience == 30);
			// The reward screen shows its two rows, one per key, then gives the map back.
			device.until("the reward screen", 5000L, () -> panel.isActive() && panel.currentMode == 41);
			device.key(23);
			device.step(280L);
			if (panel.currentMode != 41) {
				throw new AssertionError("the reward screen closed after its first row");
			}
			device.key(23);
			device.until("the map after the rewards", 5000L, () -> game.mapRenderer.isActive() && !panel.isActive());
		} finally {
			device.close();
		}
	}
}
