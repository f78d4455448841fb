/*
 * Two of each spacing around 20 pixels: height 320 gives 2*2 + 20 + 2*2 = 28.
 */
package unnamed;

public abstract interface SpacingLayout {
	public static final int spacingA = Display.height <= 240 ? 0 : 2;
	public static final int spacingB = Display.height == 360 || Display.height <= 320 ? 2 : 5;
	public static final int spacingTotal = spacingA * 2 + 20 + spacingB * 2;
}
