/*
 * Layout constants for a grid that must hold 33 cells, fitted to the display width and cellStepX.
 */
package unnamed;

/**
 * Screen layout metrics derived from the screen size.
 */
public interface ScreenSizeMetrics extends CellLayout {
   int cellsPerRow     = (Display.width == 320)
      ? (Display.width - 36) / cellStepX - 1
      : Display.width / cellStepX;
   /**
    * Ceiling division: with 8 cells per row, 33 % 8 = 1, so 5 rows are needed.
    */
   int cellRowsNeeded  = ((33 % cellsPerRow) != 0) ? (33 / cellsPerRow) + 1 : (33 / cellsPerRow);
   int gridWidth       = cellRowsNeeded * cellStepY + 17 + 10;
   int leftPad         = (Display.height == 480) ? 40 : 0;
   int topPad          = (Display.height == 480) ? (leftPad + 20) : 21;
   int rightEdge       = (Display.height < 240) ? 107 : (gridWidth + 36);
   int bottomEdge      = rightEdge + 120;
   int innerWidth      = leftPad + bottomEdge;
   int innerOffset     = Display.height > 240 ? 0 : (Display.width <= 208 ? 0 : 9);
}
