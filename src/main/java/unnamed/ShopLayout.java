/*
 * Shop layout constants chosen by display size. Width tiers widen the column span, and 480-row
 * screens get their own icon size and gaps, from which the caption and footer tops are stacked on
 * wideTop.
 */
package unnamed;

/**
 * Layout metrics derived from the screen size.
 */
public interface ShopLayout extends CellLayout {
   int wideBase         = Display.height > 240 ? 0 : (Display.width <= 208 ? 0 : 9);
   /**
    * Tiers are tested widest first, so a 640-wide display adds 340, not 40.
    */
   int wideColumnSpan   = Display.width >= 640 ? wideBase + 340
                        : (Display.width >= 360 ? wideBase + 40
                        : (Display.width >= 320 ? wideBase + 20 : wideBase));
   int wideMargin       = Display.height < 240 ? 0 : 4;
   int wideHalfWidth    = Display.height < 240 ? (Display.width >> 1) : (4 * cellStepX + wideMargin * 2);
   int wideCellSize     = 5 * cellStepY + 17 + 10;
   int wideIconSize     = Display.height == 480 ? 80 : 0;
   int wideIconGap      = Display.height == 480 ? (wideIconSize + 20) : 21;
   int wideLabelGap     = Display.height == 480 ? (wideIconGap + 18) : 34;
   int wideTop          = Display.height < 240 ? 107
                        : (Display.height == 320 ? (wideCellSize + 36)
                        : (wideCellSize + 36 + 34));
   int wideCaptionTop   = wideTop + 80;
   int wideFooterTop    = wideIconGap + wideTop;
   int wideFooterGap    = wideIconSize + wideCaptionTop;
}
