/*
 * Display width divided by three and by two, rounded down by integer division.
 */
package unnamed;

public interface SizeRatios {
    public static final int third = (Display.width / 3);
    public static final int half = (Display.width / 2);
}
