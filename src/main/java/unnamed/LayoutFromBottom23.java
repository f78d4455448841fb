/*
 * Equals Display.messageY minus 28: offset 23 plus 5 margin.
 */
package unnamed;

public interface LayoutFromBottom23
{
	int LAYOUT_TOP_23 = Display.height - 23 - LayoutBase.LAYOUT_BASE - 5;
}
