/*
 * Screen-size constants computed once at class load from Display.width and Display.height, each
 * chosen by a chain of exact-size checks that ends in a default.
 */
package unnamed;

public final class ScreenLayout3 implements Callback {
	/**
	 * Height 480 is checked first, so a 320×480 display gets 100, not the 50 for width 320.
	 */
	public static final int margin = Display.height == 480 ? 100 : Display.width == 320 ? 50
	        : Display.height <= 268 ? 30 : 10;

	public static final int innerMargin = margin + 20 + 10;


	/**
	 * For heights up to 360, width 320 gives 78, widths above 360 give 178, and others take half
	 * the width less 2; taller displays also take half the width less 2.
	 */
	public static final int panelWidth = Display.height <= 360 ?

                                              Display.width == 320 ? ( Display.width / 4 - 2 )
                                            : Display.width > 360 ?   178
                                            :                                     ( Display.width / 2 - 2 )
                                            : Display.width / 2 - 2;

	public static final int panelInnerWidth =

	     Display.height < 240 ? ( panelWidth - 40 )
	   : Display.height == 268 ? (panelWidth - 40)
	   : Display.height == 480 ? (panelWidth - 40)
	   : Display.width >= 360 ? ( panelWidth - 80 ) :
			                                     ( panelWidth - 10);

	public static final int iconWidth = Display.height < 240 ? 48
	        : Display.height == 268 ? 48 : 79;

	public static final int iconHeight = Display.height < 240 ? 48
	        : Display.height == 268 ? 48 : 78;

	public static final int tileWidth = Display.width / 3 - 2;
	public static final int barWidth = ScreenLayout3.panelWidth - 10;
	public static final int textGap = Display.width >= 360 ? 9 : 10;
	public static final int listHeight = Display.width == 176 ? 100
	        : Display.width == 360 ? 150 : 200;

	
}
