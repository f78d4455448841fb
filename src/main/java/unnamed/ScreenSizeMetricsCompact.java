/*
 * Layout constants picked by display height, with separate base values for 480-row screens and for
 * screens of 240 rows or fewer.
 */
package unnamed;

/**
 * Layout metrics derived from the screen size.
 */
public interface ScreenSizeMetricsCompact extends CellLayout {
   int compactBase      = (Display.height <= 240) ? 4 : ((Display.height == 480) ? 88 : 28);
   int compactRowHeight = compactBase + 13;
   int compactWidth     = 4 * cellStepX + 36;
   int compactHeight    = compactWidth + 120 + 20;
   int compactOffset    = Display.height < 240 ? 0 : 4;
}
