/*
 * Equals Display.messageY minus 55: offset 50 plus 5 margin.
 */
package unnamed;

public interface LayoutFromBottom50
{
	int LAYOUT_TOP_50 = Display.height - 50 - LayoutBase.LAYOUT_BASE - 5;
}
