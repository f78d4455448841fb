package unnamed;

/**
 * The on-screen keyboard GameScreen.drawKeyboard lays over the bottom (or the top) of the screen:
 * five rows across the whole width. The left part holds the keys, in six letter columns, three
 * digit columns or seven symbol columns; the side column to its right holds the left and right
 * arrows in the first row and the delete key and three mode keys below.
 */
public abstract interface KeyPad {
	public static final int rowHeight = 24;
	public static final int keysHeight = rowHeight * 5;
	public static final int panelWidth = Display.width;
	/**
	 * A letter key is an eighth of the width, so the six letter columns leave a quarter of the
	 * width to the side column.
	 */
	public static final int keyWidth = Display.width / 8;
	public static final int sideX = keyWidth * 6;
	public static final int sideWidth = Display.width - sideX;
	public static final int sideCenterX = sideX + sideWidth / 2;
	public static final int digitWidth = keyWidth * 2;
	public static final int symbolWidth = sideX / 7;
	/**
	 * Glyphs are drawn centred on their column from the top of their row; the 16-pixel font stands
	 * 18 pixels tall from that top.
	 */
	public static final int letterX = keyWidth / 2;
	public static final int digitX = digitWidth / 2;
	public static final int symbolX = symbolWidth / 2;
	public static final int rowTextY = (rowHeight - 18) / 2;
	/**
	 * The arrows, 8 pixels long and 16 high, sit centred in the two halves of the first side row:
	 * the left one has its tip at leftArrowX, the right one at rightArrowX.
	 */
	public static final int arrowY = rowHeight / 2;
	public static final int leftArrowX = sideX + sideWidth / 4 - 4;
	public static final int rightArrowX = sideX + sideWidth * 3 / 4 + 4;
}
