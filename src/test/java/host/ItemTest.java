package host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import unnamed.GameScreen;

/**
 * Strengthening and refining an item: the mall's fourth good is a 草鞋 (of level 3, 40 gold). The
 * bag's third slot holds the stand-in's 强化石 (a stone, its tip's
 * effect 48), whose popup ends with 强化; it opens the target grid (BackpackScreen mode 89), where
 * confirm on the first equipment (the sword) asks (dialog 243) and sends 16656 'S'. The stand-in
 * takes 10 gold and the stone, raises the sword's strengthening and binds it (dialog 244, whose
 * confirm returns to the bag); the sword's popup then ends with 解绑, which opens the unbinding
 * grid (mode 105), and with 炼化 before it, whose grid (mode 109) lists the 草鞋: it asks (dialog
 * 318) and sends 16656 'E', which uses the 草鞋 up to raise the sword again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ItemTest {
	@Test
	public void strengthenTheSword() throws Exception {
		Device device = new Device();
		try {
			device.toLoginScreen();
			device.register("a", "p");
			device.enterWorld("a", "p");
			GameScreen game = device.game();
			device.mainMenu(8);
			device.until("the mall popup", 5000L, () -> game.farmScreen.currentMode == 64);
			device.key(23);
			device.until("the categories", 5000L, () -> game.backpackScreen.currentMode == 90);
			device.key(23);
			device.until("the hot list", 10000L, () -> game.backpackScreen.currentMode == 74 && game.playerState.money == 1000);
			for (int key : new int[] {22, 22, 22, 5}) {
				device.key(key);
			}
			device.until("the confirmation", 5000L, () -> game.dialogs.isActive());
			device.key(23);
			device.until("the 草鞋 bought", 10000L, () -> game.playerState.money == 960 && game.dialogs.isActive());
			for (int key : new int[] {23, 4, 4, 4}) {
				device.key(key);
			}
			device.until("the map", 5000L, () -> game.mapRenderer.isActive() && !game.backpackScreen.isActive());
			device.key(23);
			device.until("the radial menu", 5000L, () -> game.backpackScreen.currentMode == 106);
			device.key(16);
			device.until("the bag", 5000L, () -> game.backpackScreen.currentMode == 24 && game.backpackScreen.isActive());
			device.key(22);
			device.key(22);
			device.key(23);
			device.until("the stone's popup", 5000L, () -> game.farmScreen.currentMode == 5);
			// 使用, 丢弃, 强化: up wraps to the last row.
			device.key(19);
			device.key(23);
			device.until("the target grid", 5000L, () -> game.backpackScreen.currentMode == 89 && game.backpackScreen.isActive());
			device.key(23);
			device.until("the question", 5000L, () -> game.dialogs.isActive() && game.dialogs.textId == 243);
			device.key(23);
			device.until("strengthened", 10000L, () -> game.dialogs.isActive() && game.dialogs.textId == 244);
			device.until("its price", 5000L, () -> game.playerState.money == 950);
			// Closing the notice returns to the bag.
			device.key(23);
			device.until("the bag again", 5000L, () -> game.backpackScreen.currentMode == 24);
			device.key(22);
			device.key(23);
			device.until("the sword's popup", 5000L, () -> game.farmScreen.currentMode == 5);
			device.key(19);
			device.key(23);
			device.until("the unbinding grid", 5000L, () -> game.backpackScreen.currentMode == 105);
			device.key(4);
			device.key(22);
			device.key(23);
			device.until("the sword's popup again", 5000L, () -> game.farmScreen.currentMode == 5);
			device.key(19);
			device.key(19);
			device.key(23);
			device.until("the refining grid", 5000L, () -> game.backpackScreen.currentMode == 109 && game.backpackScreen.isActive());
			device.key(23);
			device.until("the refine's question", 5000L, () -> game.dialogs.isActive() && game.dialogs.textId == 318);
			device.key(23);
			device.until("refined", 10000L, () -> game.dialogs.isActive() && game.dialogs.textId >= 320 && game.dialogs.textId <= 325);
		} finally {
			device.close();
		}
	}
}
