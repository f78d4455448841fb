package unnamed;

public abstract interface ListLayout {
	/**
	 * Screens under 240 rows reserve 160 pixels instead of 140.
	 */
	public static final int heightBase = Display.cellRows < 240 ? Display.cellRows - 160 : Display.cellRows - 140;
	public static final int heightBaseGap = heightBase + 20;
}
