package unnamed;

import g.Gamelet;

/**
 * Screen values fixed once at class load. The first read must come after Gamelet.onCreate has set
 * Gamelet.instance, since the Gamelet calls below ask its window for the size; GameView's
 * constructor is the first reader.
 */
public final class Display
{
    public static final int scaleFactor;
    public static final int screenWidth;
    public static final int screenHeight;
    /**
     * The logical size, that of the back buffer every screen draws on: the physical size, trimmed
     * by Gamelet.computeScaleIndex, over the scale factor, so the shorter side is 240, 270 or 320.
     * The layout interfaces compute from these two.
     */
    public static final int width;
    public static final int height;
    public static final int screenMin;
    /**
     * The soft-key labels: the left one starts messageX in from the left edge, the right one ends
     * messageX in from the right edge, and both stand on the row from messageY down, the 20-pixel
     * bar along the bottom.
     */
    public static final int messageX = 4;
    public static final int messageY;
    /**
     * Height of the soft-key bars GameScreen.drawHighlight draws along the bottom edge.
     */
    public static final int softkeyHeight = 40;
    
    static {
        scaleFactor = Gamelet.computeScaleIndex();
        screenWidth = Gamelet.getScreenWidth();
        screenHeight = Gamelet.getScreenHeight();
        width = screenWidth / scaleFactor;
        height = screenHeight / scaleFactor;
        screenMin = Math.min(width, height);
        messageY = height - 20;
    }
}
