/*
 * Board geometry constants computed from Display.width and Display.height when the interface is
 * initialized; each later constant builds on earlier ones, so the declarations must stay in this
 * order.
 */
package unnamed;

/**
 * Board layout geometry derived from the screen size.
 */
public interface BoardMetrics {
   int boardHalfHeight  = (Display.height / 2) - 40 - 0;
   int boardWidth       = Display.width - 0;
   int boardCellCount   = boardHalfHeight / 5;
   int boardRowCount    = boardWidth / 7;

   int boardRight       = Display.width;
   int boardFifth       = boardCellCount * 5 + 1;
   int boardBottom      = Display.width;
   int boardTopInset    = boardFifth + 0;
   int boardHalfRows    = (boardRowCount / 2) + 0;
   int boardLeftInset   = (boardCellCount - 20) / 2;
   /**
    * Equals boardRowCount * 6; with a 240-wide display, boardRowCount is 34, boardCellSize 204,
    * boardSpare 36, boardCenterX 222 and boardCenterY 209.
    */
   int boardCellSize    = (boardRowCount * 7 + 0) - boardRowCount;
   int boardSpare       = Display.width - boardCellSize;
   int boardCenterX     = boardCellSize + boardSpare / 2;
   int boardRightInset  = (boardCellCount - 20) / 2;
   int boardCenterY     = boardCellSize + (boardSpare / 2 - 8) / 2;
   int boardLowerY      = boardBottom - (boardSpare / 2 - 8) / 2;
   int boardHalfCols    = boardCellCount / 2;
   int boardTotal       = boardRowCount;
   int boardDoubled     = boardRowCount * 2;
   int boardSpan        = (boardBottom - boardSpare) / 7;
   int boardPadded      = boardSpan / 2 + 0;
}
