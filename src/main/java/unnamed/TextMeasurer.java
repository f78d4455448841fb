/*
 * Measures text widths in pixels with an Android Paint at a fixed size, truncating each float
 * width to an int. Summed measureChar results can therefore differ from stringWidth of the same
 * text.
 */
package unnamed;

import android.graphics.Paint;

public final class TextMeasurer
{
	int textSize;
	private Paint paint;
	
	public TextMeasurer (int size)
	{
		textSize = size;
		paint = new Paint();
		paint.setTextSize(size);
	}
	
	public static TextMeasurer createDefault ()
	{
		return new TextMeasurer(16);
	}
	
	public int measureChar (char c)
	{
		return (int)paint.measureText(Character.toString(c));
	}
	
	public int stringWidth (String text)
	{
		return (int)paint.measureText(text);
	}
	
	public int substringWidth (String text, int start, int length)
	{
		// The third argument is an end index; e.g. start 2 and length 3 measure characters 2 to 4.
		return (int)paint.measureText(text, start, start + length);
	}
	
	public int getTextSize ()
	{
		return textSize;
	}
}
