package host;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import unnamed.GameScreen;
import unnamed.MainLayout;
import unnamed.ScreenLayout3;

/**
 * The attribute page: the main menu's entry 4 opens popup 39, its first row the page (16666,
 * BackpackScreen mode 22). Right on the first stat (体质) allots one of the free points: the
 * figure of the points allotted to it, drawn from the digit strip (p 265) at
 * ScreenLayout3.listHeight, goes from 0 to 1 on screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AttributePointTest {
	/** The rows of the allotted figure of the first stat row (y 85, 8 x 14 digits centred). */
	private static int[][] allotted(Device device) {
		Bitmap screen = device.screen();
		int[][] rows = new int[14][16];
		for (int y = 0; y < 14; ++y) {
			screen.getPixels(rows[y], 0, 16, ScreenLayout3.listHeight - 8, 85 + MainLayout.rowCount + y, 16, 1);
		}
		return rows;
	}

	/** From the main menu's entry 4: the character menu's first row, the attribute page (16666). */
	static void attributePage(Device device) {
		GameScreen game = device.game();
		device.until("the character menu", 5000L, () -> game.farmScreen.currentMode == 39);
		device.key(23);
		device.until("the attribute page", 10000L, () -> game.backpackScreen.currentMode == 22 && game.backpackScreen.isActive());
	}

	@Test
	public void allotAPoint() throws Exception {
		Device device = new Device();
		try {
			device.toLoginScreen();
			device.register("a", "p");
			device.enterWorld("a", "p");
			// Entry 4 of the three-column grid: right picks entry 0, then down, right.
			device.mainMenu(4);
			attributePage(device);
			device.step(280L);
			int[][] before = allotted(device);
			device.key(22);
			int[][] after = allotted(device);
			// A figure of its own: more rows change than the edge of a cell.
			int changed = 0;
			for (int y = 0; y < 14; ++y) {
				changed += Arrays.equals(before[y], after[y]) ? 0 : 1;
			}
			assertTrue("the allotted figure changes from 0 to 1", changed > 2);
		} finally {
			device.close();
		}
	}
}
