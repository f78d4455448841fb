package unnamed;

public abstract interface DialogLayout {
	/**
	 * Very short screens of 220 rows or less push the centre 20 pixels down.
	 */
	public static final int halfHeight = (Display.height >> 1) + (Display.height <= 220 ? 20 : 0);
	/**
	 * Centres a 148-pixel-wide box, e.g. 240 columns gives 46.
	 */
	public static final int halfWidth = Display.width - 148 >> 1;
	public static final int bottomBase = Display.height - (Display.height >> 2);
	public static final int bottomGap = bottomBase - 40 - 5;
	public static final int bottomGap2 = bottomGap - 40;
	public static final int bottomGap3 = bottomGap2 - 20;
	/**
	 * Cells of the three-column list dialog: 20-pixel text rows, and columns cellWidth + 10 apart,
	 * so the 60-pixel touch box centred on each column, three rows wide, meets its neighbours.
	 */
	public static final int cellHeight = 20;
	public static final int cellWidth = cellHeight * 3 - 10;
}
