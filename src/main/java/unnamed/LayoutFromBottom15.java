/*
 * Equals Display.messageY minus 20: offset 15 plus 5 margin.
 */
package unnamed;

public interface LayoutFromBottom15
{
	int LAYOUT_TOP_15 = Display.height - 15 - LayoutBase.LAYOUT_BASE - 5;
}
