/*
 * Wraps an Android Bitmap, either blank or decoded from a byte range, and hands it to
 * CanvasPainter for drawing; width and height are read straight from the bitmap.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class BitmapImage {
	Bitmap bitmap;

	private BitmapImage(Bitmap bitmap2) {
		bitmap = bitmap2;
	}

	public static BitmapImage createBlank(int width, int height) {
		// ARGB_4444 keeps an alpha channel with four bits per channel.
		return new BitmapImage(Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_4444));
	}

	public static BitmapImage decodeImage(byte[] array, int offset, int length) {
		return new BitmapImage(BitmapFactory.decodeByteArray(array, offset, length));
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public CanvasPainter toPainter() {
		return new CanvasPainter(bitmap);
	}

	public int getHeight() {
		return bitmap.getHeight();
	}

	public int getWidth() {
		return bitmap.getWidth();
	}
}
