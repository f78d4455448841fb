package unnamed;

/**
 * The equipment page of the backpack screen. Its panel is the compact one of
 * ScreenSizeMetricsCompact; inside it the fourteen equipment slots stand on an oval ring round the
 * figure. Slot 0 is just left of the top and the numbers run anticlockwise, so slot 3 is the
 * leftmost, 6 and 7 are at the bottom and 10 is the rightmost, the order the arrow keys walk them
 * in BackpackScreen.drawSelectPanel.
 */
public interface PortraitLayout {
   /**
    * Centre of the ring: the middle of the panel's inner area.
    */
   int ringX        = Display.width >> 1;
   int ringY        = ScreenSizeMetricsCompact.compactRowHeight + (ScreenSizeMetricsCompact.compactWidth >> 1);
   /**
    * The ring keeps one cell step from the side edges and half a step from the top and bottom of
    * the inner area, so every slot's box stays inside.
    */
   int ringRadiusX  = (Display.width >> 1) - CellLayout.cellStepX;
   int ringRadiusY  = (ScreenSizeMetricsCompact.compactWidth - CellLayout.cellStepY) >> 1;
   /**
    * Text 9, the page caption, in the top left corner of the inner area.
    */
   int portraitX    = 10;
   int portraitY    = ScreenSizeMetricsCompact.compactRowHeight + 4;
   /**
    * From the caption to the figure's foot point, which stands 24 pixels below the ring centre so
    * the figure fills the middle of the ring.
    */
   int spriteOffsetX = ringX - portraitX;
   int spriteOffsetY = ringY + 24 - portraitY;
}
