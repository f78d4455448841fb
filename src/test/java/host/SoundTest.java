package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import unnamed.Display;
import unnamed.GameScreen;
import unnamed.TradeLayout;

/**
 * The sound: with no settings saved the level is 0 (BackpackScreen.readConfig). In the settings
 * (main menu entry 10, popup 63, BackpackScreen mode 2) right on the first row raises it to 20, and
 * the level strip (p 143, a 29 x 15 frame per level) shows the new level. Back saves it; then a map
 * change (the 副本使者's 传送至入口 to 城外, map 1) starts the map's music: raw a2 (soundsA[1]).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SoundTest {
	/** The rows of the first settings row's level strip. */
	private static int[][] strip(Device device) {
		Bitmap screen = device.screen();
		int[][] rows = new int[15][29];
		for (int y = 0; y < 15; ++y) {
			screen.getPixels(rows[y], 0, 29, (Display.width >> 2) * 3 - 10, TradeLayout.panelTop + 40 + y, 29, 1);
		}
		return rows;
	}

	@Test
	public void raiseTheSoundAndChangeMaps() throws Exception {
		// Robolectric's MediaPlayer prepares only a source it is told about: every one is a clip here.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
		List<ShadowMediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		Device device = new Device();
		try {
			device.toLoginScreen();
			device.register("a", "p");
			device.enterWorld("a", "p");
			GameScreen game = device.game();
			// Entry 10 (system) of the three-column grid: right picks entry 0, then down, right.
			device.mainMenu(10);
			device.until("the system menu", 5000L, () -> game.farmScreen.currentMode == 63);
			device.key(23);
			device.until("the settings", 5000L, () -> game.backpackScreen.currentMode == 2);
			int[][] silent = strip(device);
			device.key(22);
			int[][] raised = strip(device);
			// A frame of its own: more rows change than the edge of a frame.
			int changed = 0;
			for (int y = 0; y < 15; ++y) {
				changed += Arrays.equals(silent[y], raised[y]) ? 0 : 1;
			}
			assertTrue("the level strip changes", changed > 2);
			device.key(4);
			device.until("back in the main menu", 5000L, () -> game.backpackScreen.currentMode == 77);
			device.key(4);
			device.until("the map", 5000L, () -> game.mapRenderer.isActive() && !game.backpackScreen.isActive());
			assertEquals(0, players.size());
			// From 80, 80 to 144, 32, below the 副本使者 at 136, 24 (as DungeonTest).
			for (int i = 0; i < 7; ++i) {
				device.key(i < 3 ? 19 : 22);
			}
			device.key(23);
			device.until("the dungeon list", 10000L, () -> game.backpackScreen.currentMode == 34 && game.backpackScreen.isActive());
			device.key(23);
			device.until("the music", 10000L, () -> game.mapRenderer.mapId == 1 && !players.isEmpty()
					&& players.get(players.size() - 1).getState() == ShadowMediaPlayer.State.STARTED);
			ShadowMediaPlayer music = players.get(players.size() - 1);
			assertEquals("a2", device.activity.getResources().getResourceEntryName(music.getSourceResId()));
		} finally {
			device.close();
		}
	}
}
