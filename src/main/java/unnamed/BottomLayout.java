/*
 * Offsets from Display.messageY and Display.width, fixed once when the interface is initialized;
 * e.g. width 240 gives halfWidthOffset 88 and rightColumnX 152.
 */
package unnamed;

/**
 * Uses the soft-key row where other layouts use the height.
 */
public abstract interface BottomLayout {
	public static final int bottomRowY = Display.messageY - 16 - 5;
	public static final int screenHeight = Display.messageY;
	public static final int halfWidthOffset = Display.width / 2 - 32;
	public static final int rightColumnX = Display.width - halfWidthOffset;
	public static final int rightSideGap = screenHeight + 10;
	public static final int bottomGapAlt = halfWidthOffset - 16 - 3;
	public static final int rightSideGapAlt = rightColumnX + 16 + 3 - 32;
	public static final int rightSideGapMinus = rightSideGap - 16;
}
