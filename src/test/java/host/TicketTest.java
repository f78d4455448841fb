package host;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import unnamed.GameScreen;

/**
 * The lottery tickets: the recharge menu's 我的彩票 row lists the role's ticket (the stand-in gives
 * every role one, valid without limit); claiming it puts its prize, a 小还丹, into the bag and the
 * client tells it; a second claim is refused and the client shows why.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TicketTest {
	@Test
	public void claimALotteryTicket() throws Exception {
		Device device = new Device();
		try {
			device.toLoginScreen();
			device.register("a", "p");
			device.enterWorld("a", "p");
			GameScreen game = device.game();
			device.mainMenu(1);
			device.until("the recharge menu", 10000L, () -> game.backpackScreen.currentMode == 75);
			// The second row, below 充值.
			device.key(20);
			device.key(23);
			device.until("the tickets", 10000L, () -> game.backpackScreen.currentMode == 82);
			assertEquals("\u6709\u6548\u671f\uff1a\u65e0\u9650\u5236", game.activeWidget.itemById(3).getText());
			device.key(23);
			device.until("the prize told", 10000L, () -> game.dialogs.currentMode == 40 && game.dialogs.isActive());
			assertEquals("\u83b7\u5f97\u5c0f\u8fd8\u4e39", game.net.task.errorDetail);
			device.key(23);
			device.until("the tickets again", 5000L, () -> !game.dialogs.isActive());
			device.key(23);
			device.until("the second claim refused", 10000L, () -> game.dialogs.currentMode == 40 && game.dialogs.isActive());
			assertEquals("\u5f69\u7968\u5df2\u9886\u53d6", game.net.task.errorDetail);
		} finally {
			device.close();
		}
	}
}
