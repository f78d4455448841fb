/*
 * Derives column offsets from the display width; for example, width 240 gives 140, 100 and 150.
 */
package unnamed;

public interface OffsetLayout {
    public static final int halfPlusOffset = ((Display.width >> 1) + 20);
    public static final int remainder = (Display.width - halfPlusOffset);
    public static final int halfPlusTen = (halfPlusOffset + 10);
}
