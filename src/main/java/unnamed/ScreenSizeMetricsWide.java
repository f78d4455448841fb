package unnamed;

/**
 * Layout metrics derived from the screen size.
 */
public interface ScreenSizeMetricsWide extends CellLayout {
   int wideBase         = ScreenLayout2.cellRows > 240 ? 0 : (ScreenLayout2.cellCols <= 208 ? 0 : 9);
   int wideColumnSpan   = ScreenLayout2.cellCols >= 640 ? wideBase + 340
                        : (ScreenLayout2.cellCols >= 360 ? wideBase + 40
                        : (ScreenLayout2.cellCols >= 320 ? wideBase + 20 : wideBase));
   int wideMargin       = ScreenLayout2.cellRows < 240 ? 0 : 4;
   /**
    * Narrow screens use half the column count, and wider ones four padded cells plus both margins.
    */
   int wideHalfWidth    = ScreenLayout2.cellRows < 240 ? (ScreenLayout2.cellCols >> 1) : (4 * padSumA + wideMargin * 2);
   int wideCellSize     = 5 * padSumB + 17 + 10;
   int wideIconSize     = ScreenLayout2.cellRows == 480 ? 80 : 0;
   int wideIconGap      = ScreenLayout2.cellRows == 480 ? (wideIconSize + 20) : 21;
   int wideLabelGap     = ScreenLayout2.cellRows == 480 ? (wideIconGap + 18) : 34;
   /**
    * Exactly 320 rows drops the extra 34; any other size of 240 or more keeps it.
    */
   int wideTop          = ScreenLayout2.cellRows < 240 ? 107
                        : (ScreenLayout2.cellRows == 320 ? (wideCellSize + 36)
                        : (wideCellSize + 36 + 34));
   int wideCaptionTop   = wideTop + 80;
   /**
    * Later fields read earlier ones, so keep this declaration order or they pick up default
    * values.
    */
   int wideFooterTop    = wideIconGap + wideTop;
   int wideFooterGap    = wideIconSize + wideCaptionTop;
}
