package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import host.Device;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The option lists skip rows whose label is hidden when up or down moves the focus: the fare list
 * (mode 73, filled by setLabels, which hides the row of the current map) and the entry lists
 * (mode 40) keep their focus when every row is hidden or there is none, rather than looping.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OptionListTest {
	/** One frame of the panel with the key given, on a worker so that a loop that never ends fails the test. */
	private static void frame(BackpackScreen panel, int key) throws Exception {
		ExecutorService worker = Executors.newSingleThreadExecutor(task -> {
			Thread thread = new Thread(task);
			thread.setDaemon(true);
			return thread;
		});
		GameView.lastAction = key;
		worker.submit(() -> panel.paint(BitmapImage.createBlank(Display.width, Display.height).toPainter())).get(5, TimeUnit.SECONDS);
		worker.shutdown();
	}

	@Test
	public void upAndDownKeepTheFocusWithNoRowShown() throws Exception {
		Device device = new Device();
		try {
			device.toLoginScreen();
			BackpackScreen panel = device.game().backpackScreen;
			// A fare list of one destination, the map the player stands on.
			panel.dataHolder = new RecordTable(4L, 1);
			panel.dataHolder.allocate(1);
			panel.setLabels(0, "\u57ce\u9547");
			panel.currentMode = 73;
			frame(panel, 20);
			frame(panel, 19);
			// An entry list with no rows.
			panel.dataHolder.allocate(0);
			panel.setLabels(0, "");
			panel.currentMode = 40;
			frame(panel, 19);
			frame(panel, 20);
		} finally {
			device.close();
		}
	}
}
