/*
 * Equals Display.messageY minus 15: offset 10 plus 5 margin.
 */
package unnamed;

public interface LayoutFromBottom10
{
	int LAYOUT_TOP_10 = Display.height - 10 - LayoutBase.LAYOUT_BASE - 5;
}
