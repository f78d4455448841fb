package host;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import unnamed.BottomLayout;
import unnamed.GameScreen;

/**
 * Mail attachments: the first win (the town guard's fight, on auto) brings a mail with its
 * reward, two 回城符 and 50 gold. Its popup in the mail list offers 取附件, which shows the
 * attachment page (BackpackScreen mode 29); taking them adds the gold and puts the item into the
 * bag's first free slot (the fourth, after the beast's loot), which then opens its item popup;
 * the page shows them no more, and the mail's 阅读 opens it again with the mail's text.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MailTest {
	@Test
	public void takeTheFirstWinsRewardIntoTheBag() throws Exception {
		Device device = new Device();
		try {
			BattleTest.startBattle(device);
			GameScreen game = device.game();
			BattleTest.handOver(device);
			BattleTest.leaveTheLoot(device);
			// Entry 2 (mail) of the three-column grid.
			device.mainMenu(2);
			device.until("the mail list", 10000L, () -> game.backpackScreen.currentMode == 28);
			device.key(23);
			device.until("the mail's popup", 5000L, () -> game.farmScreen.currentMode == 37);
			device.key(20);
			device.key(23);
			device.until("the attachment page", 10000L, () -> game.backpackScreen.currentMode == 29);
			device.key(23);
			device.until("taken", 10000L, () -> game.dialogs.isActive() && game.dialogs.textId == 64);
			assertEquals(1015 + 50, game.playerState.money);
			// The page's first cell shows the item no more (its own fill shows).
			device.key(23);
			assertEquals(0xFF5C4E3D, device.screen().getPixel(19, BottomLayout.bottomRowY + 9));
			// Back in the list, 阅读 (the mail's only row now) opens the page with the mail's text.
			device.key(4);
			device.until("the mail list again", 5000L, () -> game.backpackScreen.currentMode == 28);
			device.key(23);
			device.until("the mail's popup again", 5000L, () -> game.farmScreen.currentMode == 37);
			device.key(23);
			device.until("the mail's page", 10000L, () -> game.backpackScreen.currentMode == 29);
			assertEquals("\u521d\u6218\u544a\u6377\u7684\u5956\u52b1", game.menuMid.itemById(0).getText());
			// Back to the mail list, the main menu and the map.
			device.key(4);
			device.key(4);
			device.key(4);
			device.until("the map", 5000L, () -> game.mapRenderer.isActive());
			// Away from the guard: the radial menu's bag, its fourth slot (the third holds the
			// beast's loot).
			device.key(19);
			device.key(19);
			device.key(23);
			device.until("the radial menu", 5000L, () -> game.backpackScreen.currentMode == 106);
			device.key(16);
			device.until("the bag", 5000L, () -> game.backpackScreen.currentMode == 24 && game.backpackScreen.isActive());
			device.key(22);
			device.key(22);
			device.key(22);
			device.key(23);
			device.until("the item's popup", 5000L, () -> game.farmScreen.currentMode == 5);
			assertEquals(3, game.farmScreen.itemIndex);
		} finally {
			device.close();
		}
	}
}
