package host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import unnamed.GameScreen;

/**
 * The inn: the player walks to the town's 店小二 and talks to him; the inn's menu opens
 * (BackpackScreen mode 36). 金币换100铜 (row 2) with the amount 1 takes 1 gold and gives 100
 * copper; 恢复体力 (row 1) costs 5 gold a level (the hero is level 1) and fills hp and mp;
 * 自动修炼 (row 4) lists the training's choices (mode 112), the second 10 gold for 8 hours.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InnTest {
	/** From the start: the walk to the 店小二 (at 24, 88, from 80, 80 to 48, 80) and his inn's menu. */
	static void openTheInn(Device device) {
		device.key(21);
		device.key(21);
		device.key(23);
		device.until("the inn's menu", 10000L, () -> device.game().backpackScreen.currentMode == 36);
	}

	@Test
	public void exchangeGoldAndRestAtTheInn() throws Exception {
		Device device = new Device();
		try {
			device.toLoginScreen();
			device.register("a", "p");
			device.enterWorld("a", "p");
			GameScreen game = device.game();
			openTheInn(device);
			device.key(20);
			device.key(20);
			device.key(23);
			device.until("the amount to exchange", 5000L, () -> game.farmScreen.currentMode == 14);
			device.key(20);
			device.key(23);
			device.until("the gold exchanged", 10000L, () -> game.playerState.money == 999 && game.playerState.points == 100);
			// The hero comes hurt from a fight: its hp below its max.
			game.playerState.hp = game.playerState.attrSlots[0] - 50;
			device.key(19);
			device.key(23);
			device.until("the fee asked", 5000L, () -> game.dialogs.isActive());
			device.key(23);
			device.until("the rest", 10000L, () -> game.playerState.money == 994 && game.playerState.hp == game.playerState.attrSlots[0]);
			device.key(23);
			device.key(20);
			device.key(20);
			device.key(20);
			device.key(23);
			device.until("the training's choices", 10000L, () -> game.backpackScreen.currentMode == 112);
			device.key(20);
			device.key(23);
			device.until("the price asked", 5000L, () -> game.dialogs.isActive());
			device.key(23);
			device.until("the training paid", 10000L, () -> game.playerState.money == 984);
		} finally {
			device.close();
		}
	}
}
