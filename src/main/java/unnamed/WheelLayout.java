/*
 * Distances count down from halfMin, each field subtracting a fixed step from the one before it;
 * centerX and centerY are the screen middle.
 */
package unnamed;

public abstract interface WheelLayout {
	/**
	 * Width 240 at height 320 takes the last branch, half the shorter side, 120; the chain then
	 * gives baseY 108, baseGap 46 and iconRadius 77.
	 */
	public static final int halfMin = Display.height == 480 ? (Display.width >> 1) - 30
			: Display.width == 360 ? (Display.width >> 1) - 30 : Display.width == 320 ? (Display.screenMin >> 1) - 15
					: (Display.width <= Display.height ? Display.width : Display.height) / 2;
	public static final int halfMinGap = halfMin - 2;
	public static final int gapStep = halfMinGap - 4;
	public static final int gapStep2 = gapStep - 4;
	public static final int baseY = gapStep2 - 2;
	public static final int baseGap = baseY - 62;
	public static final int gapStep3 = baseGap - 3;
	public static final int gapStep4 = gapStep3 - 4;
	public static final int gapStep5 = gapStep4 - 2;
	public static final int gapStep6 = gapStep5 - 1;
	public static final int gapStep7 = gapStep6 - 2;
	public static final int gapStep8 = gapStep7 - 2;
	public static final int gapStep9 = gapStep8 - 7;
	public static final int gapStep10 = gapStep9 - 10;
	public static final int centerX = Display.width >> 1;
	public static final int centerY = Display.height >> 1;
	public static final int iconRadius = baseY - 31;
	public static final int minTextHeight = Display.width >= 240 ? 64 : 32;
}
