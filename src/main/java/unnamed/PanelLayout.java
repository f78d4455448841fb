/*
 * Width split in thirds, with pads 22 pixels inside each line; e.g. width 240 gives leftPad 58 and
 * rightPad 150.
 */
package unnamed;

public abstract interface PanelLayout {
	public static final int thirdWidth = Display.width / 3;
	public static final int rightX = Display.width - thirdWidth;
	public static final int bottomY = Display.height - 12;
	public static final int leftPad = thirdWidth - 16 - 6;
	public static final int rightPad = rightX + 16 + 6 - 32;
	public static final int bottomPad = bottomY - 16;
}
