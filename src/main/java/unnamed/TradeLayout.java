package unnamed;

/**
 * Panel layout metrics derived from the screen size.
 */
public interface TradeLayout extends CellLayout {
   int panelBase       = Display.height > 240 ? 0 : (Display.width <= 208 ? 0 : 9);
   int panelMargin     = Display.height < 240 ? 0 : 4;
   int panelHalfWidth  = Display.height < 240 ? (Display.width >> 1) : (4 * cellStepX + panelMargin * 2);
   int panelCellSize   = 4 * cellStepY + 17 + 10;
   /**
    * As ShopLayout.wideIconSize: 80 on 480-row screens, where panelGap is panelTop + 20, else 0.
    */
   int panelTop        = defaultPanelTop();
   static int defaultPanelTop() {
      return Display.height == 480 ? 80 : 0;
   }
   int panelGap        = Display.height == 480 ? (panelTop + 20) : 21;
   int panelInset      = Display.height == 480 ? (panelGap + 18) : 34;
   /**
    * Unlike the wide layout, this adds 17 in place of 34 and has no case for exactly 320 rows.
    */
   int panelLabelTop   = Display.height < 240 ? 107 : (panelCellSize + 36 + 17);
   int panelFooterTop  = panelLabelTop + 80;
}
