package unnamed;

/**
 * Button geometry derived once from display size at class load; these values never track later
 * display changes.
 */
public abstract interface ButtonLayout {
	public static final int buttonSize = Display.cellCols == 640 ? 40 : Display.cellCols == 360 ? 40 : 30;
	public static final int buttonX = Display.cellCols - 20 - buttonSize;
	public static final int buttonRight = Display.cellCols == 640 ? buttonX + 10 + 7 : Display.cellCols - 6;
	public static final int buttonY = Display.screenHeight - 112;
	public static final int buttonBottomY = buttonY;
	public static final int buttonRowY = buttonBottomY + 16 + 10;
	public static final int buttonEdgeX = Display.cellCols - 8;
	/**
	 * Number of 20-pixel rows that fit above a 67-pixel reserve.
	 */
	public static final int buttonRows = (Display.screenHeight - 67) / 20;
	public static final int buttonHeightSum = buttonRows * 20 + 67;
	public static final int buttonCenterX = Display.cellCols - buttonSize / 2;
	public static final int buttonHalfX = buttonCenterX - buttonSize / 2;
	public static final int buttonLeftY = (buttonHeightSum - 67) / 2;
	public static final int buttonCount = (buttonY - 60) / 20;
}
