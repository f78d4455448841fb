package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import unnamed.GameRoomScreen;
import unnamed.GameScreen;

/**
 * The card table: the activity list's 斗地主 row, 参加, the room list, 进入 sits down; two
 * residents join, the hand of 17 is dealt, a bid of 1 makes the role the landlord (20 cards).
 * One card played leaves 19 in the hand and shows it played, and the resident seats pass or
 * beat it; the rest played together end the hand with the result (the landlord wins 20).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardTableTest {
	/** A tile's rank: suit << 4 | rank (1 ace .. 13 king) from the three up, then 14 and 15 the jokers. */
	private static int rank(int tile) {
		return tile == 14 || tile == 15 ? tile : ((tile & 15) + 10) % 13;
	}

	@Test
	public void playAHand() throws Exception {
		Device device = new Device();
		try {
			device.toLoginScreen();
			device.register("a", "p");
			device.enterWorld("a", "p");
			GameScreen game = device.game();
			GameRoomScreen table = game.gameRoomScreen;
			// Entry 0, the activities: the menu's cursor starts on no entry.
			device.mainMenu(0);
			device.until("the activities", 10000L, () -> game.backpackScreen.currentMode == 83);
			device.key(20);
			device.key(23);
			device.step(1000L);
			device.key(23);
			device.until("the room list", 10000L, () -> table.isActive() && table.currentMode == 2);
			// 进入 is key 5 (23 asks for the own state).
			device.key(5);
			device.until("the call", 20000L, () -> table.hud.currentMode == 12545);
			assertEquals(17, GameRoomScreen.expandCounts(table.mySeat.data).length);
			device.key(5);
			device.until("the own turn", 10000L, () -> table.hud.currentMode == 16384 && table.focusSeat == table.mySeat.type);
			assertEquals(20, GameRoomScreen.expandCounts(table.mySeat.data).length);
			// Up lifts the card under the cursor, 5 plays the lifted cards.
			device.key(19);
			device.key(5);
			device.until("the card played", 10000L, () -> GameRoomScreen.expandCounts(table.mySeat.data).length == 19 && table.mySeat.extra.length == 1);
			device.until("the own turn again", 10000L, () -> table.focusSeat == table.mySeat.type);
			// Each resident seat passed or beat the play before it.
			byte[] last = table.mySeat.extra;
			for (int seat = 1; seat < 3; ++seat) {
				byte[] play = table.seats[seat].extra;
				assertTrue(play.length == 0 || rank(play[0]) > rank(last[0]));
				last = play.length == 0 ? last : play;
			}
			for (int i = 0; i < 19; ++i) {
				device.key(19);
				device.key(22);
			}
			device.key(5);
			device.until("the result", 10000L, () -> table.hud.currentMode == 24576 && game.dialogs.isActive());
			assertEquals(20, table.mySeat.countBonus);
		} finally {
			device.close();
		}
	}
}
