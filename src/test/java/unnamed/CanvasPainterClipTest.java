package unnamed;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * clipRect replaces the clip (the manifest's old target lets Region.Op.REPLACE through), so the
 * full-screen clipRect the frame loop and the widgets call after a narrow one opens the whole
 * back buffer again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CanvasPainterClipTest {

	@Test
	public void fullClipAfterNarrowClipReachesTheWholeBuffer() {
		BitmapImage image = BitmapImage.createBlank(40, 30);
		CanvasPainter painter = image.toPainter();
		painter.clipRect(10, 10, 5, 5);
		painter.clipRect(0, 0, 40, 30);
		painter.setColor(0xFF0000);
		painter.fillRect(0, 0, 40, 30);
		Bitmap bitmap = image.getBitmap();
		assertEquals(0xFFFF0000, bitmap.getPixel(0, 0));
		assertEquals(0xFFFF0000, bitmap.getPixel(12, 12));
		assertEquals(0xFFFF0000, bitmap.getPixel(39, 29));
	}
}
