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
 * beat it; a mismatched pair and a single no higher than the resident's are refused with their
 * words, and plays by the rule end the hand with the result (the landlord's 20 won or lost,
 * each seat's coins moved by its own share).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardTableTest {
	/** A tile's rank: suit << 4 | rank (1 ace .. 13 king) from the three up, then 14 and 15 the jokers. */
	private static int rank(int tile) {
		return tile == 14 || tile == 15 ? tile : ((tile & 15) + 10) % 13;
	}

	/** The rank the own play has to beat: the last seat's play this round, -1 when the own seat leads. */
	private static int toBeat(GameRoomScreen table) {
		for (int seat = 2; seat > 0 && table.eventCount > 0; --seat) {
			if (table.seats[seat].extra.length > 0) {
				return rank(table.seats[seat].extra[0]);
			}
		}
		return -1;
	}

	/** Lifts the card at index of the hand shown, the cursor moving to it the shorter way. */
	private static void lift(Device device, GameRoomScreen table, int index) {
		int shown = GameRoomScreen.expandCountsFiltered(table.mySeat.data, table.filterBytes).length;
		while (table.hud.cursor != index) {
			device.key((index - table.hud.cursor + shown) % shown <= shown / 2 ? 22 : 21);
		}
		device.key(19);
	}

	/** Plays the cards at these indexes of the hand shown: refused, the words shown, the hand kept and the cards put down. */
	private static void refused(Device device, GameRoomScreen table, int... indexes) {
		GameScreen game = device.game();
		int before = GameRoomScreen.expandCounts(table.mySeat.data).length;
		for (int index : indexes) {
			lift(device, table, index);
		}
		device.key(5);
		device.until("the refusal's words", 10000L, () -> game.dialogs.isActive() && game.dialogs.currentMode == 40);
		device.key(23);
		device.until("the words closed", 5000L, () -> !game.dialogs.isActive());
		assertEquals(before, GameRoomScreen.expandCounts(table.mySeat.data).length);
		device.key(4);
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
			int[] coins = new int[3];
			for (int seat = 0; seat < 3; ++seat) {
				coins[seat] = table.seats[seat].count;
			}
			// Up lifts the card under the cursor, 5 plays the lifted cards.
			device.key(19);
			device.key(5);
			device.until("the card played", 10000L, () -> GameRoomScreen.expandCounts(table.mySeat.data).length == 19 && table.mySeat.extra.length == 1);
			device.until("the own turn again", 10000L, () -> table.focusSeat == table.mySeat.type && table.hud.timer > 0);
			// Each resident seat passed or beat the play before it.
			byte[] last = table.mySeat.extra;
			for (int seat = 1; seat < 3; ++seat) {
				byte[] play = table.seats[seat].extra;
				assertTrue(play.length == 0 || rank(play[0]) > rank(last[0]));
				last = play.length == 0 ? last : play;
			}
			// A mismatched pair is refused with its words (the play's wait shows them).
			byte[] hand = GameRoomScreen.expandCountsFiltered(table.mySeat.data, table.filterBytes);
			int other = 1;
			while (rank(hand[other]) == rank(hand[0])) {
				++other;
			}
			refused(device, table, 0, other);
			// A resident beat the card: a single of the own no higher than his is refused too.
			int toBeat = toBeat(table);
			assertTrue("a resident beat the first card", toBeat >= 0 && rank(hand[0]) <= toBeat);
			refused(device, table, 0);
			// Then plays by the rule: leading, the largest set of one rank; else the lowest card
			// that beats, or a pass; the hand ends with the result.
			while (table.hud.currentMode != 24576) {
				hand = GameRoomScreen.expandCountsFiltered(table.mySeat.data, table.filterBytes);
				toBeat = toBeat(table);
				int from = -1;
				int count = 0;
				for (int i = 0; i < hand.length; ++i) {
					int same = 0;
					while (i + same < hand.length && rank(hand[i + same]) == rank(hand[i])) {
						++same;
					}
					if (toBeat < 0 ? same > count : from < 0 && rank(hand[i]) > toBeat) {
						from = i;
						count = toBeat < 0 ? same : 1;
					}
				}
				for (int i = from; i < from + count; ++i) {
					lift(device, table, i);
				}
				device.key(5);
				if (count == 0) {
					device.until("the pass's question", 5000L, () -> game.dialogs.isActive() && game.dialogs.textId == 111);
					device.key(23);
				}
				device.until("the own turn or the result", 20000L, () -> table.hud.currentMode == 24576
						|| table.hud.currentMode == 16384 && table.focusSeat == table.mySeat.type && !game.dialogs.isActive() && table.hud.timer > 0);
			}
			device.until("the result", 10000L, () -> game.dialogs.isActive());
			// The landlord's stake twice: won when the own hand is empty first.
			assertEquals(GameRoomScreen.expandCounts(table.mySeat.data).length == 0 ? 20 : -20, table.mySeat.countBonus);
			// Each seat's coins move by its own share (a farmer's is half the landlord's).
			for (int seat = 0; seat < 3; ++seat) {
				assertEquals(coins[seat] + table.seats[seat].countBonus, table.seats[seat].count);
			}
		} finally {
			device.close();
		}
	}
}
