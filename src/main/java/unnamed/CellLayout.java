/*
 * Cells are 24 pixels at widths 240 and 270 and 32 elsewhere; the steps add a 4-pixel gap, giving
 * 28 or 36.
 */
package unnamed;

public abstract interface CellLayout {
	public static final int cellWidth = Display.width == 240 || Display.width == 270 ? 24 : 32;
	public static final int cellHeight = Display.width == 240 || Display.width == 270 ? 24 : 32;
	public static final int iconOffsetX = Display.width == 240 || Display.width == 270 ? 4 : 8;
	public static final int iconOffsetY = Display.width == 240 || Display.width == 270 ? 4 : 8;
	public static final int cellStepX = cellWidth + 4;
	public static final int cellStepY = cellHeight + 4;
}
