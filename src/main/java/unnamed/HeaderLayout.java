/*
 * Header rows keyed on Display.height; at height 480, rowY reads MainLayout.buttonWidth, which is
 * 26 there, giving 240 - 78 = 162.
 */
package unnamed;

public abstract interface HeaderLayout {
	public static final int rowHeight2 = Display.height == 208 ? 20 : 42;
	public static final int rowY = Display.height == 208 ? 20 : Display.height == 480 ? (Display.height >> 1) - MainLayout.buttonWidth * 3 : (Display.height >> 1) - 80;
	public static final int rowSize = Display.height < 240 ? 28 : 32;
}
