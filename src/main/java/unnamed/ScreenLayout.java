/*
 * Fixes tile sizes, row positions and widget widths for the game screens by matching
 * Display.height and Display.width against a set of known resolutions, with a fallback value for
 * any other size. Every field is static and is set once, when the class is first used. Display
 * must therefore hold its final size before that first use, and later changes to Display do not
 * alter these fields.
 */
package unnamed;

/**
 * Layout constants computed at class-load time from the screen dimensions
 * in {@link Display}.
 */
public final class ScreenLayout {

    public static final int smallTileWidth = Display.height <= 240 ? 15 : (Display.height == 480 ? 21 : 17);

    public static final int tileWidth = Display.height <= 240 ? 20 : (Display.height == 480 ? 28 : 24);

    public static final int smallTileHeight = Display.height <= 240 ? 17 : (Display.height == 480 ? 34 : 21);

    public static final int tileHeight = Display.height <= 240 ? 24 : (Display.height == 480 ? 48 : 28);

    /**
     * Height is tested before width, so a 176-wide screen that is 320 or 240 high gets 16 or 12 by
     * its height; any size not matched gets 16.
     */
    public static final int tileStep = Display.height == 320 ? 16 :
            (Display.height == 240 ? 12 :
                    (Display.width == 176 ? 12 :
                            (Display.height == 480 ? 30 : 16)));

    public static final int rowSpacing = Display.height == 480 ? tileHeight : tileWidth;

    public static final int handY = Display.height == 220 ? 164 :
            (Display.height == 240 ? 164 :
                    (Display.height == 268 ? 192 :
                            (Display.height == 208 ? 151 :
                                    (Display.height == 480 ? 270 : 243))));

    /**
     * Must stay declared above handMarginX: static initializers run in text order, and a later
     * declaration would leave it 0 when handMarginX is computed, giving width / 2 - 3.
     */
    private static int lineCount = Display.height == 480 ? 9 : 13;

    /**
     * Centers lineCount tiles of tileStep pixels in the width and then moves up 3 pixels; example:
     * width 320, tileStep 16, 13 tiles gives (320-208)/2-3 = 53.
     */
    public static final int handMarginX = (Display.width - tileStep * lineCount >> 1) - 3;

    public static final boolean largeScreen = Display.height > 220;

    public static final int countOffsetX = largeScreen ? 24 : 20;

    public static final int bottomY = Display.width - 16;

    public static final int ownPlayedY = Display.height <= 220 ? 119 :
            (Display.height == 240 ? 129 :
                    (Display.height == 268 ? 129 : 192));

    public static final int leftPlayedY = Display.height <= 220 ? 60 : 88;

    public static final int rightPlayedY = Display.height <= 220 ? 60 : 88;

    public static final int popupHeight = Display.height <= 220 ? 90 : 120;

    /**
     * Example: height 320 gives 124 whatever the width; otherwise width 176 gives 96, width 208
     * gives 90, a height below 160 gives 40, width 128 gives 60 and anything else gives 96.
     */
    static final int inputWidth = Display.height == 320 ? 124 :
            (Display.width != 176 ? (Display.width == 208 ? 90 :
                            (Display.height < 160 ? 40 : (Display.width == 128 ? 60 : 96)))
                    : 96);

    static final int menuRows = Display.height == 320 ? 30 :
            (Display.height == 360 ? 30 :
                    (Display.height == 220 ? 18 :
                            (Display.height == 240 ? 18 :
                                    (Display.height == 268 ? 18 :
                                            (Display.width == 208 ? 18 : (Display.width == 128 ? 8 : 56))))));

    static final int iconWidth = Display.height == 320 ? 162 :
            (Display.height == 360 ? 162 :
                    ((Display.height == 240 || Display.height == 268 || Display.height == 220) ? 117 :
                            (Display.width == 208 ? 102 : (Display.width == 128 ? 70 : 117))));

    static final int iconHeight = Display.height == 320 ? 170 :
            (Display.height == 360 ? 170 :
                    ((Display.height == 240 || Display.height == 268 || Display.height == 220) ? 122 :
                            (Display.width == 128 ? 75 : (Display.width == 208 ? 102 : 122))));

    static final int slotWidth = Display.height == 320 ? 150 :
            (Display.height == 360 ? 150 :
                    ((Display.height == 220 || Display.height == 240 || Display.height == 268) ? 90 :
                            (Display.width == 208 ? 80 : (Display.width == 128 ? 47 : 90))));

    static final int labelWidth = Display.height == 320 ? 160 :
            (Display.height == 360 ? 160 :
                    (Display.height != 220 && Display.height != 240 && Display.height != 268 && Display.width != 208
                            ? (Display.width == 128 ? 44 : 77)
                            : 77));

    /**
     * Derived from height, not width; for height 220 it is (220 - 40) / 3 - 10 = 50.
     */
    static final int marginX = (Display.height - 40) / 3 - 10;

    static final int sideMargin = Display.width <= 176 ? 0 : 90;

    /**
     * Both branches give the same value as sideMargin: 0 up to width 176 and 90 above it.
     */
    static final int optionValueX = Display.width <= 176 ? 0 : sideMargin;

}
