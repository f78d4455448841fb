package unnamed;

public abstract interface ListLayout {
	/**
	 * Screens under 240 rows reserve 160 pixels instead of 140.
	 */
	public static final int heightBase = Display.height < 240 ? Display.height - 160 : Display.height - 140;
	public static final int heightBaseGap = heightBase + 20;
}
