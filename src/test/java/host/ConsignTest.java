package host;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import unnamed.BackpackScreen;
import unnamed.GameScreen;

/**
 * Consignment: the 寄卖商 (NPC action 6) shows the list (BackpackScreen mode 37), where the
 * resident's 回城符 is listed; its 指令 寄卖物品 picks the potions from the bag (mode 46), whose form
 * (mode 45) takes a starting price of 15 and consigns them (物品已拍出); back on the list the
 * resident's 回城符 is bought at its 一口价, 20 gold (1000 - 20).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConsignTest {
	@Test
	public void consignAnItemAndBuyOne() throws Exception {
		Device device = new Device();
		try {
			device.toLoginScreen();
			device.register("a", "p");
			device.enterWorld("a", "p");
			GameScreen game = device.game();
			BackpackScreen panel = game.backpackScreen;
			// To 416, 64, below the 寄卖商 at 424, 56.
			device.walk(416, 64);
			device.key(23);
			device.until("the consignment list", 10000L, () -> panel.isActive() && panel.currentMode == 37);
			device.key(5);
			device.until("its commands", 5000L, () -> game.farmScreen.currentMode == 16);
			device.key(20);
			device.key(23);
			device.until("the bag to pick from", 5000L, () -> panel.currentMode == 46);
			device.key(23);
			device.until("the consignment's form", 5000L, () -> panel.currentMode == 45);
			// The form's amount shows how many potions the bag slot holds.
			assertEquals(5, game.activeWidget.itemById(12).readValue(180));
			// The fourth row, the starting price.
			for (int row = 0; row < 3; ++row) {
				device.key(20);
			}
			device.key(23);
			device.type("15");
			device.key(5);
			device.until("the potions consigned", 10000L, () -> game.dialogs.isActive() && game.dialogs.textId == 57);
			device.key(23);
			device.until("the list again", 5000L, () -> panel.isActive() && panel.currentMode == 37);
			device.key(23);
			device.until("the offer popup", 5000L, () -> game.farmScreen.currentMode == 53);
			device.key(20);
			device.key(20);
			device.key(23);
			device.until("the 回城符 bought", 10000L, () -> game.playerState.money == 980);
		} finally {
			device.close();
		}
	}
}
