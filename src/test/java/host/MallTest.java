package host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import unnamed.GameScreen;

/**
 * The mall: the main menu's mall entry (its popup, then the category list) opens the hot list's
 * grid; buying its first good (回城符, 10 gold) asks for confirmation, and the server takes the
 * game's own gold for it; as a 买任意 good it is also bought by an amount typed. Back from the
 * grid and the categories returns to the main menu the mall was entered from, whose recharge
 * entry then opens the recharge menu (and a later screen's back no longer lands in the main menu).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MallTest {
	@Test
	public void buyInTheMall() throws Exception {
		Device device = new Device();
		try {
			device.toLoginScreen();
			device.register("a", "p");
			device.enterWorld("a", "p");
			GameScreen game = device.game();
			device.key(82);
			device.until("the main menu", 5000L, () -> game.backpackScreen.currentMode == 77);
			// Entry 8 (the third row's last): the cursor starts on no entry.
			for (int key : new int[] {22, 22, 22, 20, 20, 23}) {
				device.key(key);
			}
			device.until("the mall popup", 5000L, () -> game.farmScreen.currentMode == 64);
			device.key(23);
			device.until("the categories", 5000L, () -> game.backpackScreen.currentMode == 90);
			device.key(23);
			device.until("the hot list", 10000L, () -> game.backpackScreen.currentMode == 74 && game.playerState.money == 1000);
			device.key(5);
			device.until("the confirmation", 5000L, () -> game.dialogs.isActive());
			device.key(23);
			device.until("the good bought", 10000L, () -> game.playerState.money == 990 && game.dialogs.isActive());
			device.key(23);
			// Confirm on a 买任意 good asks for the amount: three more.
			device.key(23);
			device.until("the amount to buy", 5000L, () -> game.farmScreen.currentMode == 17);
			device.key(23);
			device.type("3");
			device.key(20);
			device.key(23);
			device.until("three bought", 10000L, () -> game.playerState.money == 960 && game.dialogs.isActive());
			device.key(23);
			device.key(4);
			device.key(4);
			device.until("the main menu again", 5000L, () -> game.backpackScreen.currentMode == 77 && game.backpackScreen.isActive());
			// From the mall (entry 8) up twice and left: entry 1, the recharge.
			for (int key : new int[] {19, 19, 21, 23}) {
				device.key(key);
			}
			device.until("the recharge menu", 10000L, () -> game.backpackScreen.currentMode == 75);
		} finally {
			device.close();
		}
	}
}
