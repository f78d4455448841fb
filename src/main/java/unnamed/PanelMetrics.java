package unnamed;

/**
 * Panel layout metrics derived from the screen size.
 */
public interface PanelMetrics extends CellLayout {
   int panelBase       = ScreenLayout2.cellRows > 240 ? 0 : (ScreenLayout2.cellCols <= 208 ? 0 : 9);
   int panelMargin     = ScreenLayout2.cellRows < 240 ? 0 : 4;
   int panelHalfWidth  = ScreenLayout2.cellRows < 240 ? (ScreenLayout2.cellCols >> 1) : (4 * padSumA + panelMargin * 2);
   int panelCellSize   = 4 * padSumB + 17 + 10;
   /**
    * Unlike the fields before it, this value comes from a method and not the screen size.
    */
   int panelTop        = defaultPanelTop();
   static int defaultPanelTop() {
      return 80;
   }
   int panelGap        = ScreenLayout2.cellRows == 480 ? (panelTop + 20) : 21;
   int panelInset      = ScreenLayout2.cellRows == 480 ? (panelGap + 18) : 34;
   /**
    * Unlike the wide layout, this adds 17 in place of 34 and has no case for exactly 320 rows.
    */
   int panelLabelTop   = ScreenLayout2.cellRows < 240 ? 107 : (panelCellSize + 36 + 17);
   int panelFooterTop  = panelLabelTop + 80;
}
