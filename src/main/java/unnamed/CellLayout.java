package unnamed;

/**
 * Widths 240 and 270 use 24-pixel blocks, others 32; each sum adds 4 pixels of spacing.
 */
public abstract interface CellLayout {
	public static final int blockSizeA = Display.cellCols == 240 || Display.cellCols == 270 ? 24 : 32;
	public static final int blockSizeB = Display.cellCols == 240 || Display.cellCols == 270 ? 24 : 32;
	public static final int padA = Display.cellCols == 240 || Display.cellCols == 270 ? 4 : 8;
	public static final int padB = Display.cellCols == 240 || Display.cellCols == 270 ? 4 : 8;
	public static final int padSumA = blockSizeA + 4;
	public static final int padSumB = blockSizeB + 4;
}
