package unnamed;

import g.Gamelet;

/**
 * Screen values fixed once at class load.
 */
public final class DisplayInfo
{
    public static final int displayWidth;
    public static final int displayHeight;
    public static final int displayDensity;
    
    static {
        // Each field takes the value of a differently named Gamelet call, so use the call, not the
        // field name, as the guide.
        displayWidth = Gamelet.computeScaleIndex();
        displayHeight = Gamelet.getScreenWidth();
        displayDensity = Gamelet.getScreenHeight();
    }
}
