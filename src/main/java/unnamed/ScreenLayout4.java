/*
 * Derives offsets from the display size; the padding is 0 only when the display height equals 8.
 */
package unnamed;

public final class ScreenLayout4 implements HeaderLayout, MainLayout {
    public static final int widthOffset = (Display.width - 40);
    static final int paddingMode = (Display.height == 8 ? 0 : 7);
    public static final int halfWidthOffset = ((Display.width >> 1) - 20);
}
