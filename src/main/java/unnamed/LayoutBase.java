package unnamed;

public interface LayoutBase
{
	/**
	 * Height above the footer; same value as LAYOUT_SIZE.
	 */
	int LAYOUT_BASE = Display.screenHeight - Display.footerHeight;
	int LAYOUT_SIZE = Display.screenHeight - Display.footerHeight;
	int LAYOUT_CENTER = LAYOUT_BASE;
}
