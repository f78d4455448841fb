package unnamed;

/**
 * Uses screenHeight where other layouts use cellRows.
 */
public abstract interface BottomLayout {
	public static final int bottomRowY = Display.screenHeight - 16 - 5;
	public static final int screenHeight = Display.screenHeight;
	/**
	 * Half the width less 32; the right column mirrors it from the right edge.
	 */
	public static final int halfWidthOffset = Display.cellCols / 2 - 32;
	public static final int rightColumnX = Display.cellCols - halfWidthOffset;
	public static final int rightSideGap = screenHeight + 10;
	public static final int bottomGapAlt = halfWidthOffset - 16 - 3;
	public static final int rightSideGapAlt = rightColumnX + 16 + 3 - 32;
	public static final int rightSideGapMinus = rightSideGap - 16;
}
