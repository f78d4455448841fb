package unnamed;

public interface LayoutBase
{
	/**
	 * Height of the soft-key row along the bottom; same value as LAYOUT_SIZE.
	 */
	int LAYOUT_BASE = Display.height - Display.messageY;
	int LAYOUT_SIZE = Display.height - Display.messageY;
	int LAYOUT_CENTER = LAYOUT_BASE;
}
