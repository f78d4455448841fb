package unnamed;

/**
 * Columns of cellStepX width fitting in width less 10, with leftover split evenly on both sides.
 */
public abstract interface GridLayout extends CellLayout {
	public static final int columnCountGrid = (Display.width - 8 - 2) / cellStepX;
	public static final int rowWidth = Display.height < 240 ? cellStepX * 4 + 4 + 24 : cellStepX * 4 + 36 + 4 + 24;
	public static final int rowBottom = Display.height < 240 ? rowWidth + 20 + 20 + 20 : rowWidth + 20 + 20;
	public static final int leftInset = Display.width - columnCountGrid * cellStepX >> 1;
	/**
	 * Centres the row block vertically; the shift is negative if rowBottom exceeds the height.
	 */
	public static final int topInset = Display.height - rowBottom >> 1;
	public static final int tileTop = Display.height < 240 ? topInset : topInset + 18;
	public static final int tileBottom = Display.height < 240 ? tileTop + 10 : tileTop + 18 + 24;
}
