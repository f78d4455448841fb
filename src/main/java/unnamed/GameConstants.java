package unnamed;

/**
 * Holds the scale factor, copied once when the class loads.
 */
public final class GameConstants {
    public static final int scaleFactor;

    static
    {
        scaleFactor = Display.scaleFactor;
    }
}
