/*
 * Sets the content height to the display height less 100 pixels, fixed when the class loads.
 */
package unnamed;

public final class UiConstants {
    public static final int contentHeight = Display.height - 100;
}
