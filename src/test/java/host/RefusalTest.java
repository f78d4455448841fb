package host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import unnamed.GameScreen;

/**
 * A refusal whose request shows no text of its own: the 判官's 协议离婚 (BackpackScreen mode 96,
 * row 1) asked for by a player who is not married is refused; the refusal's words, pushed beside
 * it, show in a dialog (the queued status text, 248) over the NPC's menu once the wait closes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RefusalTest {
	@Test
	public void aRefusalIsShown() throws Exception {
		Device device = new Device();
		try {
			device.toLoginScreen();
			device.register("a", "p");
			device.enterWorld("a", "p");
			GameScreen game = device.game();
			MarriageTest.chooseAt(device, 192, 288, 96, 1);
			device.until("the refusal's words", 10000L, () -> game.dialogs.isActive() && game.dialogs.textId == 248 && game.backpackScreen.currentMode == 96);
		} finally {
			device.close();
		}
	}
}
