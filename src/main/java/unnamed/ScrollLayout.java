/*
 * Width less 5 pixels per side, e.g. 230 at width 240.
 */
package unnamed;

public abstract interface ScrollLayout {
	public static final int margin = Display.width - 5 - 5;
}
