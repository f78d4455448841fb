package unnamed;

// Screen and tile-grid dimensions.
public final class Layout {
    // --- Screen Dimensions ---
    static final int screenWidth = Display.width;
    /**
     * Usable height is the display height minus the card strip at the bottom.
     */
    static final int screenHeight = Display.height - 0 - ScreenLayout4.cardExtra;

    // --- Tile Counts (16-pixel tiles, rounded up) ---
    private static final int halfColumns = ((Layout.screenWidth + 16) - 1) / 16;
    private static final int halfRows = ((Layout.screenHeight + 16) - 1) / 16;
    static final int columns = (Layout.halfColumns + 1);
    static final int rows = (Layout.halfRows + 1);
    // Derived pixel dimensions: 16 x (1 + tile count).
    static final int gridWidth = (Layout.columns * 16);
    static final int gridHeight = (Layout.rows * 16);
    // True when screen dimensions are within the small-phone range (width <= 240, height <= 320).
    static final boolean smallScreen = (Display.width <= 240 && Display.height <= 320);

    // --- A value drawn after a text label (14-pixel digit strip, 20-pixel text rows) ---
    // A number after a two-character label of 16-pixel glyphs starts 2 pixels past the label.
    static final int iconOffsetX = 2 * 16 + 2;
    // The 14-pixel digits sit centred in the 20-pixel row of the label.
    static final int numberOffsetY = (20 - 14) / 2;
}
