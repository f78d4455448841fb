package unnamed;

/**
 * Widths 240 and 270 use 24-pixel blocks, others 32; each sum adds 4 pixels of spacing.
 */
public abstract interface CellLayout {
	public static final int blockSizeA = Display.width == 240 || Display.width == 270 ? 24 : 32;
	public static final int blockSizeB = Display.width == 240 || Display.width == 270 ? 24 : 32;
	public static final int padA = Display.width == 240 || Display.width == 270 ? 4 : 8;
	public static final int padB = Display.width == 240 || Display.width == 270 ? 4 : 8;
	public static final int padSumA = blockSizeA + 4;
	public static final int padSumB = blockSizeB + 4;
}
