/*
 * Button geometry from Display.width and Display.messageY, fixed at interface initialization;
 * widths 640 and 360 get 40-pixel buttons, others 30.
 */
package unnamed;

public abstract interface ButtonLayout {
	public static final int buttonSize = Display.width == 640 ? 40 : Display.width == 360 ? 40 : 30;
	public static final int buttonX = Display.width - 20 - buttonSize;
	public static final int buttonRight = Display.width == 640 ? buttonX + 10 + 7 : Display.width - 6;
	public static final int buttonY = Display.messageY - 112;
	public static final int buttonBottomY = buttonY;
	public static final int buttonRowY = buttonBottomY + 16 + 10;
	public static final int buttonEdgeX = Display.width - 8;
	/**
	 * Whole 20-pixel rows below the 67-pixel top: messageY 300 gives 11 rows and buttonHeightSum
	 * 287.
	 */
	public static final int buttonRows = (Display.messageY - 67) / 20;
	public static final int buttonHeightSum = buttonRows * 20 + 67;
	public static final int buttonCenterX = Display.width - buttonSize / 2;
	public static final int buttonHalfX = buttonCenterX - buttonSize / 2;
	public static final int buttonLeftY = (buttonHeightSum - 67) / 2;
	public static final int buttonCount = (buttonY - 60) / 20;
}
