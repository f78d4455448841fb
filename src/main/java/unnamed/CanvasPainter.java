/*
 * Draws shapes, text and images onto an Android Canvas through one shared Paint, whose style,
 * color and alignment each call sets as it goes. Text and image calls take an anchor bit set. Bits
 * 13 choose horizontal placement (1 center, 8 right, otherwise left) and bits 50 choose vertical
 * placement (2 center, 32 bottom, otherwise top). Images can be drawn under one of eight transform
 * modes that index static matrices built by initRotations, which must run before any rotated or
 * region draw.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

public final class CanvasPainter {

	private Canvas canvas;
	private Paint paint;
	private TextMeasurer font;

	// Bit per transform mode: whether the drawn image has to be shifted back
	// along x or y after the matrix has been applied.
	private static int flipXMask = 0xAC;
	private static int flipYMask = 0xCA;

	/**
	 * Running sums of every translate call, kept alongside the canvas's own translation.
	 */
	private int offsetX;
	private int offsetY;

	private static Matrix[] rotations;

	public CanvasPainter(Bitmap bitmap) {
		canvas = new Canvas(bitmap);
		paint = new Paint();
		font = TextMeasurer.createDefault();
		paint.setTextSize(font.getTextSize());
	}

	public CanvasPainter(Canvas canvas2) {
		canvas = canvas2;
		paint = new Paint();
		paint.setTextSize(10.0f);
		font = TextMeasurer.createDefault();
	}

	/**
	 * Sets the paint's horizontal alignment as a side effect and returns how far to move y down,
	 * since drawText places its baseline at y. With a text size of 16, a top anchor adds 18, a
	 * vertical center adds 9 and a bottom anchor adds 0.
	 */
	private int textOffset(int flags) {
		Align align;
		switch (flags & 13) {
		case 1:
			align = Align.CENTER;
			break;
		case 8:
			align = Align.RIGHT;
			break;
		default:
			align = Align.LEFT;
			break;
		}
		paint.setTextAlign(align);
		switch (flags & 50) {
		case 2:
			return (font.textSize >> 1) + 1;
		case 32:
			return 0;
		default:
			return font.textSize + 2;
		}
	}

	/**
	 * Mode index to matrix: 0 identity, 1 mirror then 180, 2 mirror, 3 180, 4 mirror then 270, 5
	 * 90, 6 270, 7 mirror then 90. Modes 4 to 7 turn the image a quarter turn, so callers swap
	 * width and height for them.
	 */
	public static void initRotations() {
		rotations = new Matrix[] { new Matrix(), new Matrix(), new Matrix(),
				new Matrix(), new Matrix(), new Matrix(), new Matrix(),
				new Matrix() };
		float[] ms = new float[9];
		ms[0] = -1;
		ms[2] = 0;
		ms[1] = 0;
		ms[3] = 0;
		ms[4] = 1;
		ms[5] = 0;
		ms[6] = 0;
		ms[7] = 0;
		ms[8] = 1;
		rotations[1].setValues(ms);
		rotations[1].postRotate(180);
		rotations[2].setValues(ms);
		rotations[3].setRotate(180);
		rotations[4].setValues(ms);
		rotations[4].postRotate(270);
		rotations[5].setRotate(90);
		rotations[6].setRotate(270);
		rotations[7].setValues(ms);
		rotations[7].postRotate(90);
		for (int i = 0; i < 8; i++) {
			rotations[i].getValues(ms);
			String values = ms[0] + "," + ms[1] + "," + ms[2] + "," + ms[3]
					+ "," + ms[4] + "," + ms[5] + "," + ms[6] + "," + ms[7]
					+ "," + ms[8];
		}
	}

	public int getClipHeight() {
		return canvas.getClipBounds().height();
	}

	public void drawChar(char character, int x, int y, int anchor) {
		int pos = textOffset(anchor);
		canvas.drawText(Character.toString(character), x, y + pos, paint);
	}

	public void setColor(int rgb) {
		// Adding -16777216, which is 0xFF000000, sets full alpha on a 24-bit rgb, so 0x00FF00
		// becomes opaque green.
		paint.setColor(-16777216 + rgb);
	}

	public void translate(int x, int y) {
		offsetX += x;
		offsetY += y;
		canvas.translate(x, y);
	}

	public void setRgbColor(int r, int g, int b) {
		paint.setColor(Color.rgb(r, g, b));
	}

	public void strokeLine(int x1, int y1, int x2, int y2) {
		paint.setStyle(Style.STROKE);
		canvas.drawLine(x1, y1, x2, y2, paint);
	}

	public void strokeArc(int x, int y, int width, int height, int startAngle,
			int arcAngle) {
		paint.setStyle(Style.STROKE);
		// Canvas sweeps angles clockwise with y pointing down, so both angles are negated to make
		// positive values run counterclockwise.
		canvas.drawArc(new RectF(x, y, x + width, y + height), -startAngle,
				-arcAngle, false, paint);
	}

	public void setFont(TextMeasurer font) {
		this.font = font;
		paint.setTextSize(font.textSize);
	}

	public void drawImageAligned(BitmapImage img, int x, int y, int anchor) {
		Point offs = new Point();
		int width = img.bitmap.getWidth();
		int height = img.bitmap.getHeight();
		switch (anchor & 13) {
		case 1:
			offs.x = width >> 1;
			break;
		case 8:
			offs.x = width;
			break;
		}
		switch (anchor & 50) {
		case 2:
			offs.y = height >> 1;
			break;
		case 32:
			offs.y = height;
			break;
		}
		canvas.drawBitmap(img.bitmap, x - offs.x, y - offs.y, paint);
	}

	public void drawImageRotated(BitmapImage img, int x, int y, int anchor, int mode) {
		int width = img.bitmap.getWidth();
		int height = img.bitmap.getHeight();
		// Modes 4 to 7 turn the image a quarter turn, so the anchor has to use the swapped size.
		if (mode >= 4) {
			int temp = width;
			width = height;
			height = temp;
		}
		switch (anchor & 13) {
		case 1:
			x -= width >> 1;
			break;
		case 8:
			x -= width;
			break;
		}
		switch (anchor & 50) {
		case 2:
			y -= height >> 1;
			break;
		case 32:
			y -= height;
			break;
		}
		// Mirroring or rotating moves the image to negative coordinates, so these masks shift it
		// back. Mode 2 has bit 2 set in 0xAC but not in 0xCA, so only x moves; mode 3 has bit 3
		// set in both masks, so x and y both move.
		if ((flipXMask & 1 << mode) != 0) {
			x += width;
		}
		if ((flipYMask & 1 << mode) != 0) {
			y += height;
		}
		// The matrices are shared and static, so the translation is undone right after drawing;
		// otherwise the offset would add up across later draws.
		rotations[mode].postTranslate(x, y);
		canvas.drawBitmap(img.bitmap, rotations[mode], paint);
		rotations[mode].postTranslate(-x, -y);
	}

	/**
	 * Draws only the source rectangle by clipping the canvas to the destination and shifting the
	 * whole bitmap so that the source corner lands on it. Example: mode 0, source x 16, width 16,
	 * destination x 100 with a left anchor gives a translation of 84 and a clip from 100 to 116.
	 */
	public void drawImageRegion(BitmapImage img, int sx, int sy, int sw, int sh,
			int mode, int dx, int dy, int anchor) {
		int clipWidth;
		int clipHeight;
		int sx2;
		int sy2;
		if (mode >= 4) {
			clipWidth = sh;
			clipHeight = sw;
			sx2 = sy;
			sy2 = sx;
		} else {
			clipWidth = sw;
			clipHeight = sh;
			sx2 = sx;
			sy2 = sy;
		}
		switch (anchor & 13) {
		case 1:
			dx -= clipWidth >> 1;
			break;
		case 8:
			dx -= clipWidth;
			break;
		}
		switch (anchor & 50) {
		case 2:
			dy -= clipHeight >> 1;
			break;
		case 32:
			dy -= clipHeight;
			break;
		}
		if ((flipXMask & 1 << mode) != 0) {
			// Under a flip the source corner ends up at negative coordinates, so its position is
			// mirrored before the shift.
			sx2 = -sx2 - clipWidth;
		}
		if ((flipYMask & 1 << mode) != 0) {
			sy2 = -sy2 - clipHeight;
		}
		Rect r = canvas.getClipBounds();
		canvas.clipRect(dx, dy, dx + clipWidth, dy + clipHeight,
				Region.Op.INTERSECT);
		rotations[mode].postTranslate(dx - sx2, dy - sy2);
		canvas.drawBitmap(img.bitmap, rotations[mode], paint);
		rotations[mode].postTranslate(sx2 - dx, sy2 - dy);
		// The clip saved before drawing is put back so the region clip does not restrict later
		// draws.
		canvas.clipRect(r, Region.Op.REPLACE);
	}

	public void drawString(String string, int x, int y, int anchor) {
		int pos = textOffset(anchor);
		canvas.drawText(string, x, y + pos, paint);
	}

	public void drawStringInBox(String string, int x, int y, int width,
			int height, int anchor) {
		int pos = textOffset(anchor);
		canvas.drawText(string, x, x + y, width, pos + height, paint);
	}

	public int getClipWidth() {
		return canvas.getClipBounds().width();
	}

	public void drawRect(int x, int y, int width, int height) {
		paint.setStyle(Style.STROKE);
		canvas.drawRect(x, y, x + width, y + height, paint);
	}

	public void drawRoundRect(int x, int y, int width, int height, int arcWidth,
			int arcHeight) {
		paint.setStyle(Style.STROKE);
		canvas.drawRoundRect(new RectF(x, y, x + width, y + height),
				arcWidth, arcHeight, paint);
	}

	public int getClipLeft() {
		return canvas.getClipBounds().left;
	}

	public void fillRect(int x, int y, int width, int height) {
		paint.setStyle(Style.FILL);
		canvas.drawRect(x, y, x + width, y + height, paint);
	}

	public void fillArc(int x, int y, int width, int height, int startAngle,
			int arcAngle) {
		paint.setStyle(Style.FILL);
		canvas.drawArc(new RectF(x, y, x + width, y + height), -startAngle,
				-arcAngle, true, paint);
	}

	public int getClipTop() {
		return canvas.getClipBounds().top;
	}

	public void clipRect(int x, int y, int width, int height) {
		// REPLACE discards the current clip instead of intersecting with it.
		canvas.clipRect(x, y, x + width, y + height, Region.Op.REPLACE);
	}

	public void fillRoundRect(int x, int y, int width, int height, int arcWidth,
			int arcHeight) {
		paint.setStyle(Style.FILL);
		canvas.drawRoundRect(new RectF(x, y, x + width, y + height),
				arcWidth, arcHeight, paint);
	}
}
