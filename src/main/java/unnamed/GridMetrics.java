package unnamed;

/**
 * Grid layout metrics derived from the screen size.
 */
public interface GridMetrics extends CellLayout {
   int gridBase      = (Display.height <= 240) ? 4 : ((Display.height == 480) ? 88 : 28);
   int gridRowSpan   = gridBase + 13;
   int gridCellSize  = 4 * padSumA + 36;
   int gridWidth     = gridCellSize + 120 + 20;
   int gridGap       = gridRowSpan + 18;
   int gridSpan      = gridRowSpan + gridCellSize;
   /**
    * At exactly 240 columns the 36-pixel side strip is not subtracted before centring the eight
    * cells.
    */
   int gridInset     = Display.width == 240
                     ? ((Display.width - 8 * padSumA + (padSumA - 16)) >> 1)
                     : ((Display.width - 36 - 8 * padSumA + (padSumA - 16)) >> 1);
}
