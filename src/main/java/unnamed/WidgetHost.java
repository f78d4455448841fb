package unnamed;

/**
 * Callbacks through which a Widget hands off drawing, layout, text fields and data lookup.
 */
public interface WidgetHost {
   void paintWidget(CanvasPainter canvas, Widget widget);

   void onLayout(Widget widget);

   void paintWidgetAt(CanvasPainter canvas, Widget widget, int x, int y);

   void onFieldChanged(Widget widget, int index, String text);

   void drawBackground(CanvasPainter canvas, int mode, int x, int y, int width, int height);

   BinArchive getEntry(int index);
}
