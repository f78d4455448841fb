package unnamed;

/**
 * Grid layout metrics derived from the screen size.
 */
public interface GridMetrics extends CellLayout {
   int gridBase      = (Display.height <= 240) ? 4 : ((Display.height == 480) ? 88 : 28);
   int gridRowSpan   = gridBase + 13;
   int gridCellSize  = 4 * cellStepX + 36;
   int gridWidth     = gridCellSize + 120 + 20;
   int gridGap       = gridRowSpan + 18;
   int gridSpan      = gridRowSpan + gridCellSize;
   /**
    * Height of a frame from gridBase down to the bottom edge.
    */
   int gridHeight    = Display.height - gridBase;
   /**
    * At exactly 240 columns the 36-pixel side strip is not subtracted before centring the eight
    * cells.
    */
   int gridInset     = Display.width == 240
                     ? ((Display.width - 8 * cellStepX + (cellStepX - 16)) >> 1)
                     : ((Display.width - 36 - 8 * cellStepX + (cellStepX - 16)) >> 1);
}
