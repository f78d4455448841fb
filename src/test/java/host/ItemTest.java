package host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import unnamed.GameScreen;

/**
 * Strengthening an item: the bag's third slot holds the stand-in's 强化石 (a stone, its tip's
 * effect 48), whose popup ends with 强化; it opens the target grid (BackpackScreen mode 89), where
 * confirm on the first equipment (the sword) asks (dialog 243) and sends 16656 'S'. The stand-in
 * takes 10 gold and the stone, raises the sword's strengthening and binds it (dialog 244, whose
 * confirm returns to the bag); the sword's popup then ends with 解绑, which opens the unbinding
 * grid (mode 105).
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
			device.until("its price", 5000L, () -> game.playerState.money == 990);
			// Closing the notice returns to the bag.
			device.key(23);
			device.until("the bag again", 5000L, () -> game.backpackScreen.currentMode == 24);
			device.key(22);
			device.key(23);
			device.until("the sword's popup", 5000L, () -> game.farmScreen.currentMode == 5);
			device.key(19);
			device.key(23);
			device.until("the unbinding grid", 5000L, () -> game.backpackScreen.currentMode == 105);
		} finally {
			device.close();
		}
	}
}
