/*
 * Holds three display widths in one public, mutable static array.
 */
package unnamed;

public final class ScreenWidths {

	public static int[] screenWidths = new int[]{320, 270, 240};
	
}
