package host;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import unnamed.Actor2;
import unnamed.GameScreen;
import unnamed.ItemDataTable;

/**
 * A skill upgrade in the mall: the category 精炼技能 offers 提升人物技能 (BackpackScreen mode 102),
 * whose list 510 opens in the mall's grid (mode 74) with a good per skill the hero knows, named
 * from the item tables; buying the first (猛击修炼书, 30 gold) raises 猛击 from level 1 to 2.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MallSkillTest {
	@Test
	public void upgradeASkillInTheMall() throws Exception {
		Device device = new Device();
		try {
			device.toLoginScreen();
			device.register("a", "p");
			device.enterWorld("a", "p");
			GameScreen game = device.game();
			device.key(82);
			device.until("the main menu", 5000L, () -> game.backpackScreen.currentMode == 77);
			for (int key : new int[] {22, 22, 22, 20, 20, 23}) {
				device.key(key);
			}
			device.until("the mall popup", 5000L, () -> game.farmScreen.currentMode == 64);
			device.key(23);
			device.until("the categories", 5000L, () -> game.backpackScreen.currentMode == 90);
			for (int i = 0; i < 5; ++i) {
				device.key(20);
			}
			device.key(23);
			device.until("the skill upgrades", 5000L, () -> game.backpackScreen.currentMode == 102);
			device.key(23);
			device.until("the hero's skills", 10000L, () -> game.backpackScreen.currentMode == 74 && game.backpackScreen.isActive());
			// The grid names its chosen good through Actor2.DEFAULT on each frame.
			device.step(280L);
			assertEquals("\u731b\u51fb\u4fee\u70bc\u4e66", ItemDataTable.names2[Actor2.DEFAULT.tableIndex]);
			device.key(5);
			device.until("the confirmation", 5000L, () -> game.dialogs.isActive());
			device.key(23);
			device.until("the skill upgraded", 10000L, () -> game.playerState.getSkillLevel(1, false) == 2 && game.playerState.money == 970);
		} finally {
			device.close();
		}
	}
}
