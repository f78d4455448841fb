/*
 * Four text rows chained from one base; each row adds an offset to the one before.
 */
package unnamed;

/**
 * Rows measured down from ScreenLayout4.paddingMode.
 */
public abstract interface TextLayout {
	public static final int topY = ScreenLayout4.paddingMode;
	public static final int midY = topY + 40;
	/**
	 * lowerY sits 2 above midY, so lowestY lands 98 pixels below topY.
	 */
	public static final int lowerY = midY - 2;
	public static final int lowestY = lowerY + 60;
}
