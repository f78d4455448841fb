package host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import unnamed.GameScreen;

/**
 * The pets: the main menu's entry 3 asks for the pet list, which opens with the role's pet (the
 * fight's 灵狐, in battle). Confirming on it offers to let it devour (吞噬, dialog 276 with the
 * chance and the grade reached); accepting sends 16787 'p', and the stand-in's answer (the pet a
 * grade step up) shows the result (dialog 277).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PetTest {
	@Test
	public void openThePetListAndDevour() throws Exception {
		Device device = new Device();
		try {
			device.toLoginScreen();
			device.register("a", "p");
			device.enterWorld("a", "p");
			GameScreen game = device.game();
			// Entry 3 sits below entry 0 in the menu's grid of three columns.
			device.mainMenu(3);
			device.until("the pet list", 10000L, () -> game.backpackScreen.currentMode == 26);
			// Only a pet read into the selected slot offers the devouring.
			device.key(23);
			device.until("the offer to devour", 5000L, () -> game.dialogs.isActive() && game.dialogs.textId == 276);
			device.key(23);
			device.until("the devouring's result", 10000L, () -> game.dialogs.isActive() && game.dialogs.textId == 277);
		} finally {
			device.close();
		}
	}
}
