package unnamed;

/**
 * Splits height into thirds and width, less 40, into five cells.
 */
public abstract interface SideLayout {
	public static final int thirdHeight = Display.cellRows / 3;
	public static final int cellWidth = (Display.cellCols - 40) / 5;
	public static final int cellY = (Display.cellRows - 20 - thirdHeight) / 2;
	public static final int cellSize = Display.cellCols == 640 ? 129 : 9;
	/**
	 * Divides before multiplying, so 320 rows gives 106*2 = 212.
	 */
	public static final int twoThirdsHeight = Display.cellRows / 3 * 2;
	public static final int cellFooterY = Display.cellRows == 320 ? (Display.cellRows / 3 - 40 + 10) : (Display.cellRows / 3 - 40);
}
