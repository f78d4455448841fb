package unnamed;

public abstract interface ListLayout {
	/**
	 * Screens under 240 rows reserve 160 pixels instead of 140.
	 */
	public static final int heightBase = Display.height < 240 ? Display.height - 160 : Display.height - 140;
	public static final int heightBaseGap = heightBase + 20;
	/**
	 * Rows of 20 pixels in a list page: the rows start 40 pixels down and stop above the 100-pixel
	 * band at the bottom (a 60-pixel panel over the soft keys), as in the friend list.
	 */
	public static final int pageSize = heightBase / 20;
}
