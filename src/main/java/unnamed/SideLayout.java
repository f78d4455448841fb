/*
 * Height thirds and five columns sharing the width less 40, e.g. 40 pixels each at width 240;
 * cellFooterY moves 10 lower at height 320.
 */
package unnamed;

public abstract interface SideLayout {
	public static final int thirdHeight = Display.height / 3;
	public static final int cellWidth = (Display.width - 40) / 5;
	public static final int cellY = (Display.height - 20 - thirdHeight) / 2;
	public static final int cellSize = Display.width == 640 ? 129 : 9;
	public static final int twoThirdsHeight = Display.height / 3 * 2;
	public static final int cellFooterY = Display.height == 320 ? (Display.height / 3 - 40 + 10) : (Display.height / 3 - 40);
}
