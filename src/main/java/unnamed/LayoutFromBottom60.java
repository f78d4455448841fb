/*
 * Equals Display.messageY minus 65: offset 60 plus 5 margin.
 */
package unnamed;

public interface LayoutFromBottom60
{
	int LAYOUT_TOP_60 = Display.height - 60 - LayoutBase.LAYOUT_BASE - 5;
}
