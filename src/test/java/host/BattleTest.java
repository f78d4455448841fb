package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import unnamed.BackpackScreen;
import unnamed.BattleScreen;
import unnamed.GameScreen;

/**
 * Battles: the town guard below the start (three steps down) offers a fight; the stand-in then
 * begins one of the hero (slot 0) and its pet (slot 5) against a beast of 30 hp (slot 10), which
 * hits the hero for 5 each round (2 while the hero defends); an attack takes 10, and a win gives
 * 20 experience, 15 gold and its loot (the pick-up screen, BackpackScreen mode 50, opens on the
 * map) for the beast beaten. The hero's command bar is BackpackScreen mode 200
 * (buttons attack, defend, skill, item, escape), the pet's mode 220, the enemy target picker 201
 * (hero) and 221 (pet). The skill 捉宠 (the third of the hero's skills) captures the beast: it
 * becomes the role's pet, and the fight is won; it devours as the first pet does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BattleTest {
	/** Enters the world and talks to the guard: the battle begins with the hero's command bar. */
	static void startBattle(Device device) {
		device.toLoginScreen();
		device.register("a", "p");
		device.enterWorld("a", "p");
		device.step(700L);
		device.key(20);
		device.key(20);
		device.key(20);
		device.key(23);
		device.until("the hero's command bar", 10000L, () -> bar(device) == 200);
	}

	/** Key 7 in the hero's bar asks whether to hand the fight over; confirm sends 16883. */
	static void handOver(Device device) {
		device.key(7);
		device.until("the question", 5000L, () -> device.game().dialogs.isActive());
		device.key(23);
	}

	/** After a won fight: the pick-up screen's 提交 with nothing marked leaves the loot, and the map is back. */
	static void leaveTheLoot(Device device) {
		GameScreen game = device.game();
		device.until("the loot after the result", 30000L, () -> game.backpackScreen.currentMode == 50 && game.backpackScreen.isActive());
		device.key(4);
		device.key(23);
		device.until("the map", 5000L, () -> game.mapRenderer.isActive() && !game.backpackScreen.isActive());
	}

	private static int bar(Device device) {
		BackpackScreen panel = device.game().backpackScreen;
		return panel.isActive() ? panel.currentMode : 0;
	}

	/** Confirms the selected button of a bar, then the first enemy in the target picker. */
	private static void attack(Device device, int picker) {
		device.key(23);
		device.until("the target picker", 5000L, () -> bar(device) == picker);
		device.key(23);
	}

	@Test
	public void twoRoundsOfAttacksWinTheFight() throws Exception {
		Device device = new Device();
		try {
			startBattle(device);
			BattleScreen battle = device.game().battle;
			assertEquals(30, battle.battlers[10].hp);
			attack(device, 201);
			device.until("the pet's command bar", 5000L, () -> bar(device) == 220);
			attack(device, 221);
			device.until("the second round", 15000L, () -> bar(device) == 200);
			// Played back: the hero's and the pet's hits on the beast, the beast's on the hero.
			assertEquals(10, battle.battlers[10].hp);
			assertEquals(95, battle.battlers[0].hp);
			attack(device, 201);
			device.until("the pet's command bar", 5000L, () -> bar(device) == 220);
			attack(device, 221);
			device.until("the loot after the result", 20000L, () -> bar(device) == 50);
			assertEquals(20, device.game().playerState.experience);
			assertEquals(1015, device.game().playerState.money);
		} finally {
			device.close();
		}
	}

	@Test
	public void captureTheBeastThenListItAmongThePets() throws Exception {
		Device device = new Device();
		try {
			startBattle(device);
			GameScreen game = device.game();
			// Skill (button 2), then 捉宠 in the skill grid, aimed at the beast.
			device.key(22);
			device.key(22);
			device.key(23);
			device.until("the skill grid", 5000L, () -> bar(device) == 204);
			device.key(22);
			device.key(22);
			device.key(23);
			device.until("the target picker", 5000L, () -> bar(device) == 210);
			device.key(23);
			// The pet's bar keeps the hero's button: back to attack.
			device.until("the pet's command bar", 5000L, () -> bar(device) == 220);
			device.key(21);
			device.key(21);
			attack(device, 221);
			device.until("the map after the result", 20000L, () -> game.mapRenderer.isActive());
			device.mainMenu(3);
			device.until("the pet list", 10000L, () -> game.backpackScreen.currentMode == 26);
			// Only a pet read into the selected slot (the second) offers the devouring.
			device.key(22);
			device.key(23);
			device.until("the captured pet's offer to devour", 5000L, () -> game.dialogs.isActive() && game.dialogs.textId == 276);
			device.key(23);
			device.until("the devouring's result", 10000L, () -> game.dialogs.isActive() && game.dialogs.textId == 277);
		} finally {
			device.close();
		}
	}

	@Test
	public void defendThenEscape() throws Exception {
		Device device = new Device();
		try {
			startBattle(device);
			BattleScreen battle = device.game().battle;
			// The hero defends (button 1), and the pet too: the beast's hit is the guarded one.
			device.key(22);
			device.key(23);
			device.until("the pet's command bar", 5000L, () -> bar(device) == 220);
			device.key(23);
			device.until("the second round", 15000L, () -> bar(device) == 200);
			assertEquals(98, battle.battlers[0].hp);
			// Escape (button 4) asks first; the pet still gives its command (attack).
			device.key(22);
			device.key(22);
			device.key(22);
			device.key(23);
			device.until("the question", 5000L, () -> device.game().dialogs.isActive());
			device.key(23);
			device.until("the pet's command bar", 5000L, () -> bar(device) == 220);
			device.key(22);
			attack(device, 221);
			device.until("the map after the result", 20000L, () -> device.game().mapRenderer.isActive());
			assertEquals(30, battle.battlers[10].hp);
			assertEquals(0, device.game().playerState.experience);
		} finally {
			device.close();
		}
	}

	@Test
	public void autoFightPlaysTheRoundsToTheEnd() throws Exception {
		Device device = new Device();
		try {
			startBattle(device);
			BattleScreen battle = device.game().battle;
			handOver(device);
			// No command is given from here on: the rounds are played for the hero and the pet, and
			// the command bars stay closed.
			device.until("the first round", 10000L, () -> battle.battlers[10].hp < 30);
			device.until("the loot after the result", 30000L, () -> {
				assertFalse(bar(device) == 200 || bar(device) == 220);
				return bar(device) == 50;
			});
			assertEquals(20, device.game().playerState.experience);
		} finally {
			device.close();
		}
	}
}
