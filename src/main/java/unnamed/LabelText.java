/*
 * Draws a one-line text label with an optional outline, rich-text glyphs and horizontal scrolling
 * when the text is wider than the widget. In the width pass, adjustLayout caches the text and its
 * pixel width, stripping circled digits in rich mode, and draw reuses that cache on every frame.
 */
package unnamed;

public final class LabelText extends Widget2 {

    // =========================================================================
    // Fields (3)
    // =========================================================================

    private String text;
    /**
     * Scroll shift in pixels, decremented on each draw while the text overflows.
     */
    private int scrollCounter = 20;
    private int textWidth;

    // =========================================================================
    // Constructor
    // =========================================================================

    public LabelText(AttributeNode parent) {
        super((byte) 8, parent);
    }

    // =========================================================================
    // Public Methods (1)
    // =========================================================================

    /**
     * Label text display - simple text label, can scroll if too long
     * Inherits from Widget2
     */
    @Override
    public void draw(CanvasPainter g) {
        int mode = readValue(113);
        boolean hasDigits = readValue(129) > 0;
        int fillColor = readColor(148);
        int borderColor = readColor(212);
        int anchor = readValue(273);

        // The anchor value packs four counts: outline rows above (dy), rows below (by), columns
        // left (dx) and columns right (bx); dy and dx also offset the final text.
        int dy = Widget.extractField(anchor, 0, 2, 3);
        int dx = Widget.extractField(anchor, 2, 2, 3);
        // The local mode is value 113, while this.mode is the widget's state. The counter ticks
        // whenever the text overflows, but only scroll mode 1 shifts dx by it.
        if (textWidth > width && this.mode != 1) {
            scrollCounter--;
            if (mode == 1) {  // scroll
                dx += scrollCounter;
                // Once the text has moved fully past the left edge, the counter jumps to textWidth
                // so the text re-enters from the right.
                if (textWidth < -scrollCounter) {
                    scrollCounter = textWidth;
                }
            }
        }
    
        // The outline is the text redrawn in borderColor: dy copies above, by below, dx to the
        // left and bx to the right of the final position.
        if (borderColor != -1 && anchor > 0) {
            g.setColor(borderColor);
            int by = Widget.extractField(anchor, 1, 2, 3);
            int bx = Widget.extractField(anchor, 3, 2, 3);
            for (int i = 0; i < dy; i++) {
                g.drawString(text, dx, i, 20);
            }
            for (int i = 1; i <= by; i++) {
                g.drawString(text, dx, dy + i, 20);
            }
            for (int i = 0; i < dx; i++) {
                g.drawString(text, i, dy, 20);
            }
            for (int i = 1; i <= bx; i++) {
                g.drawString(text, dx + i, dy, 20);
            }
        }
        // Rich mode draws the unstripped getText, starting in glyph slot 9, which is set to
        // fillColor first.
        if (hasDigits) {
            glyphIds[9] = fillColor;
            drawRichText(g, getText(), dx, dy, 9);
        }
        else {
            g.setColor(fillColor);
            g.drawString(text, dx, dy, 20);
        }
    }

    // =========================================================================
    // Protected Methods (1)
    // =========================================================================

    @Override
    protected void adjustLayout(boolean isWidth, short index, short pairVal) {
        // Only the width pass does work. Height is 20 plus the anchor's slot 1 pair, and width is
        // set only when index is -1, from the text width plus the anchor's slot 0 pair.
        if (isWidth) {
            int anchor = readValue(273);
            height = 20 + Widget.extractPair(anchor, 1, 2, 3);
            top = height + Widget.extractPair(layoutBits, 1, 4, 15);
            String str = getText();
            if (readValue(129) > 0)
                text = stripCircledDigits(str);
            else {
                text = str;
            }
            textWidth = GameView.pool.stringWidth(text);
            textWidth += Widget.extractPair(readValue(273), 0, 2, 3);
            if (index == -1) {
                width = textWidth;
                left = width + Widget.extractPair(layoutBits, 0, 4, 15);
            }
        }
    }
}
