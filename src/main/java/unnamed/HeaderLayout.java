package unnamed;

public abstract interface HeaderLayout {
	/**
	 * Height 208 uses the compact row values.
	 */
	public static final int rowHeight2 = Display.cellRows == 208 ? 20 : 42;
	public static final int rowY = Display.cellRows == 208 ? 20 : Display.cellRows == 480 ? (Display.cellRows >> 1) - Offsets.halfWidthOffset * 3 : (Display.cellRows >> 1) - 80;
	public static final int rowSize = Display.cellRows < 240 ? 28 : 32;
}
