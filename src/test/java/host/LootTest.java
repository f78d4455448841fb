package host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import unnamed.GameScreen;

/**
 * Loot: a fight won (handed over to auto-fight) leaves the beast's 金创药, which waits in the
 * pick-up screen (BackpackScreen mode 50, 【选择拾取的装备】) once the map is back. Its grid holds
 * the loot, not the bag: right stays on the one item, confirm marks it, the right soft key (提交)
 * asks first (dialog 137), and the pick-up (16662) puts the item into the bag (dialog 141): its
 * fourth slot, empty before, now opens the item popup.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LootTest {
	@Test
	public void pickUpTheLoot() throws Exception {
		Device device = new Device();
		try {
			BattleTest.startBattle(device);
			GameScreen game = device.game();
			BattleTest.handOver(device);
			device.until("the pick-up screen", 30000L, () -> game.backpackScreen.currentMode == 50 && game.backpackScreen.isActive());
			device.key(22);
			device.key(23);
			device.key(4);
			device.until("the question", 5000L, () -> game.dialogs.isActive() && game.dialogs.textId == 137);
			device.key(23);
			device.until("picked up", 10000L, () -> game.dialogs.isActive() && game.dialogs.textId == 141);
			device.key(23);
			device.until("the map", 5000L, () -> game.mapRenderer.isActive());
			// The main menu's character entry (4), its bag row (3), then the bag's third slot.
			for (int key : new int[] {82, 22, 20, 22, 23}) {
				device.key(key);
			}
			device.until("the character menu", 5000L, () -> game.farmScreen.currentMode == 39);
			for (int key : new int[] {20, 20, 20, 23}) {
				device.key(key);
			}
			device.until("the bag", 10000L, () -> game.backpackScreen.currentMode == 24 && game.backpackScreen.isActive());
			for (int key : new int[] {22, 22, 22, 23}) {
				device.key(key);
			}
			device.until("the item popup on the loot", 5000L, () -> game.farmScreen.currentMode == 5);
		} finally {
			device.close();
		}
	}
}
