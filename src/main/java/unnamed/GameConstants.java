package unnamed;

/**
 * Holds the display width, copied once when the class loads.
 */
public final class GameConstants {
    public static final int displayWidth;

    static
    {
        displayWidth = DisplayInfo.displayWidth;
    }
}
