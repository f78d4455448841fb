package unnamed;

/**
 * The pet command bar along the bottom edge of the backpack screen: bar image 28, centred, with
 * five 32-pixel buttons side by side on it from 6 pixels in, and the six-cell slot strip
 * (drawSlotGrid) above the buttons.
 */
public interface CommandBar {
   int buttonSpacing = 40;
   /**
    * Left edge of the bar: five buttons and the two 6-pixel ends, centred.
    */
   int barX          = Display.width - 5 * buttonSpacing - 12 >> 1;
   /**
    * From the button labels' row up to the slot strip's top: a cell, its 3-pixel border and the
    * raised buttons above the labels (15 + 6 + 2 pixels), so the strip clears the buttons.
    */
   int boardGap      = CellLayout.cellHeight + 3 + 15 + 6 + 2;
}
