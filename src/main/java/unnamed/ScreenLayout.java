package unnamed;

/**
 * Layout constants computed at class-load time from the screen dimensions
 * in {@link ScreenLayout2}.
 */
public final class ScreenLayout {

    /**
     * Each of these constants picks a value by screen size: 240 and below, exactly 480, or any
     * other size.
     */
    public static final int smallRowHeight = ScreenLayout2.cellRows <= 240 ? 15 : (ScreenLayout2.cellRows == 480 ? 21 : 17);

    public static final int largeRowHeight = ScreenLayout2.cellRows <= 240 ? 20 : (ScreenLayout2.cellRows == 480 ? 28 : 24);

    public static final int smallRowSpacing = ScreenLayout2.cellRows <= 240 ? 17 : (ScreenLayout2.cellRows == 480 ? 34 : 21);

    public static final int largeRowSpacing = ScreenLayout2.cellRows <= 240 ? 24 : (ScreenLayout2.cellRows == 480 ? 48 : 28);

    /**
     * The tests run in order, so a height of 320 gives 16 whatever the width is.
     */
    public static final int fontSize = ScreenLayout2.cellRows == 320 ? 16 :
            (ScreenLayout2.cellRows == 240 ? 12 :
                    (ScreenLayout2.cellCols == 176 ? 12 :
                            (ScreenLayout2.cellRows == 480 ? 30 : 16)));

    /**
     * At 480 the larger spacing is used as the row height.
     */
    public static final int rowHeight = ScreenLayout2.cellRows == 480 ? largeRowSpacing : largeRowHeight;

    public static final int itemWidth = ScreenLayout2.cellRows == 220 ? 164 :
            (ScreenLayout2.cellRows == 240 ? 164 :
                    (ScreenLayout2.cellRows == 268 ? 192 :
                            (ScreenLayout2.cellRows == 208 ? 151 :
                                    (ScreenLayout2.cellRows == 480 ? 270 : 243))));

    private static int lineCount = ScreenLayout2.cellRows == 480 ? 9 : 13;

    /**
     * Centers lineCount rows of fontSize pixels in cellCols and then moves up 3 pixels; example:
     * cellCols 320, fontSize 16, 13 lines gives (320-208)/2-3 = 53.
     */
    public static final int topOffset = (ScreenLayout2.cellCols - fontSize * lineCount >> 1) - 3;

    /**
     * Sizes up to 220 count as small screens.
     */
    public static final boolean largeScreen = ScreenLayout2.cellRows > 220;

    public static final int lineSpacing = largeScreen ? 24 : 20;

    public static final int bottomY = ScreenLayout2.cellCols - 16;

    public static final int listHeight = ScreenLayout2.cellRows <= 220 ? 119 :
            (ScreenLayout2.cellRows == 240 ? 129 :
                    (ScreenLayout2.cellRows == 268 ? 129 : 192));

    public static final int columnWidth = ScreenLayout2.cellRows <= 220 ? 60 : 88;

    public static final int columnWidthAlt = ScreenLayout2.cellRows <= 220 ? 60 : 88;

    public static final int popupHeight = ScreenLayout2.cellRows <= 220 ? 90 : 120;

    /**
     * If cellCols is 176 the width is 96 unless cellRows is 320.
     */
    static final int inputWidth = ScreenLayout2.cellRows == 320 ? 124 :
            (ScreenLayout2.cellCols != 176 ? (ScreenLayout2.cellCols == 208 ? 90 :
                            (ScreenLayout2.cellRows < 160 ? 40 : (ScreenLayout2.cellCols == 128 ? 60 : 96)))
                    : 96);

    static final int menuRows = ScreenLayout2.cellRows == 320 ? 30 :
            (ScreenLayout2.cellRows == 360 ? 30 :
                    (ScreenLayout2.cellRows == 220 ? 18 :
                            (ScreenLayout2.cellRows == 240 ? 18 :
                                    (ScreenLayout2.cellRows == 268 ? 18 :
                                            (ScreenLayout2.cellCols == 208 ? 18 : (ScreenLayout2.cellCols == 128 ? 8 : 56))))));

    static final int iconWidth = ScreenLayout2.cellRows == 320 ? 162 :
            (ScreenLayout2.cellRows == 360 ? 162 :
                    ((ScreenLayout2.cellRows == 240 || ScreenLayout2.cellRows == 268 || ScreenLayout2.cellRows == 220) ? 117 :
                            (ScreenLayout2.cellCols == 208 ? 102 : (ScreenLayout2.cellCols == 128 ? 70 : 117))));

    static final int iconHeight = ScreenLayout2.cellRows == 320 ? 170 :
            (ScreenLayout2.cellRows == 360 ? 170 :
                    ((ScreenLayout2.cellRows == 240 || ScreenLayout2.cellRows == 268 || ScreenLayout2.cellRows == 220) ? 122 :
                            (ScreenLayout2.cellCols == 128 ? 75 : (ScreenLayout2.cellCols == 208 ? 102 : 122))));

    static final int slotWidth = ScreenLayout2.cellRows == 320 ? 150 :
            (ScreenLayout2.cellRows == 360 ? 150 :
                    ((ScreenLayout2.cellRows == 220 || ScreenLayout2.cellRows == 240 || ScreenLayout2.cellRows == 268) ? 90 :
                            (ScreenLayout2.cellCols == 208 ? 80 : (ScreenLayout2.cellCols == 128 ? 47 : 90))));

    static final int labelWidth = ScreenLayout2.cellRows == 320 ? 160 :
            (ScreenLayout2.cellRows == 360 ? 160 :
                    (ScreenLayout2.cellRows != 220 && ScreenLayout2.cellRows != 240 && ScreenLayout2.cellRows != 268 && ScreenLayout2.cellCols != 208
                            ? (ScreenLayout2.cellCols == 128 ? 44 : 77)
                            : 77));

    /**
     * Example: cellRows 240 gives (200)/3-10 = 56, using integer division.
     */
    static final int marginX = (ScreenLayout2.cellRows - 40) / 3 - 10;

    static final int sideMargin = ScreenLayout2.cellCols <= 176 ? 0 : 90;

    /**
     * Always equal to sideMargin, since both use the same test.
     */
    static final int sideMarginAlt = ScreenLayout2.cellCols <= 176 ? 0 : sideMargin;

}
