/*
 * Renders wrapped multi-line text, which can be rich, outlined or aligned, and in mode 3 scrolls
 * it upward in a loop. Once the width is known, adjustLayout wraps the text, storing the line
 * count and per-line lengths in offsets and pixel widths in widths, and derives height from the
 * line count. draw walks those lines from the top, skipping lines above the clip and stopping
 * below it. It uses one of three matching loops for rich, plain and outlined text. scrollOffset
 * drives the motion: a negative value holds the text still, each mode-3 draw adds 1, and it
 * returns to 0 when the repeated copy reaches the top.
 */
package unnamed;

public final class ScrollingText extends Widget2 {

    // =========================================================================
    // Fields (3)
    // =========================================================================

    private byte[] offsets;
    /**
     * offsets[0] is the line count and offsets[k+1] is the character length of line k. Lines are
     * contiguous in the text, so each line starts at the sum of the earlier lengths. widths holds
     * each line's pixel width, with circled digits stripped in rich mode, for right and centre
     * alignment.
     */
    private short[] widths;
    /**
     * Pixels scrolled. adjustLayout sets this to -20, so mode 3 waits 20 draws before the text
     * starts moving.
     */
    private int scrollOffset;

    // =========================================================================
    // Constructor
    // =========================================================================

    public ScrollingText(AttributeNode parent) {
        super((byte) 4, parent);
    }

    // =========================================================================
    // Public Methods (1)
    // =========================================================================

    /**
     * Scrolling text - renders multi-line text with optional auto-scroll for long content
     * Inherits from Widget2
     */
    @Override
    public void draw(CanvasPainter g) {
        // The local mode is value 113, separate from the widget's own mode field.
        int mode = readValue(113);
        boolean hasDigits = readValue(129) > 0;
        int borderColor = readColor(244);
        int lineHeight = resolveDimension((short) readValue(146), 1);
        // Plain outlined text is drawn up to 2 pixels lower and further right, so its lines get 2
        // extra pixels of height; rich text has no outline.
        if (!hasDigits && borderColor != -1) {
            lineHeight += 2;
        }
        int textColor = readColor(180);
        String text = getText();

        // While the offset is negative, the text sits at the top; otherwise it starts that many
        // pixels above the top.
        int startY = scrollOffset < 0 ? 0 : -scrollOffset;
        int clipTop = g.getClipTop();
        // Lines starting within 20 pixels of the clip bottom are not drawn. Mode 3 widens the
        // range by 20 on both sides, so lines entering and leaving the view are still drawn.
        int clipBottom = clipTop + g.getClipHeight() - 20;
        if (mode == 3) {
            clipTop -= 20;
            clipBottom += 20;
        }
        int strPtr = 0;
        if (hasDigits) {
            glyphIds[9] = textColor;
            int repeat = 1;
            int colorId = 9;
            int contentOffset = 0;
            // Lines above clipTop are skipped but still advance strPtr and contentOffset, so the
            // next substring stays aligned.
            while (startY <= clipBottom && strPtr < offsets[0]) {
                if (startY >= clipTop) {
                    // The first visible line recovers its starting colour from the preceding text
                    // with lastCircledIndex; later lines continue with the colour that
                    // drawRichText returns.
                    if (repeat != 0) {
                        colorId = lastCircledIndex(text, contentOffset);
                        repeat = 0;
                    }
                    int x = 0;
                    // alignFlags 8 right-aligns and 1 centres, because the shift applies to the
                    // whole difference (width - widths) >> 1; any other value draws at x 0.
                    switch (alignFlags) {
                        case 8:
                            x = width - widths[strPtr];
                            break;
                        case 1:
                            x = width - widths[strPtr] >> 1;
                            break;
                    }
                    colorId = drawRichText(g, text.substring(contentOffset, contentOffset +
                            offsets[strPtr + 1]), x, startY, colorId);
                }
                strPtr++;
                // After the increment, offsets[strPtr] is the length of the line just handled,
                // which moves contentOffset to the next line's start.
                contentOffset += offsets[strPtr];
                startY += lineHeight;
            }
        }
        else if (borderColor == -1) {
            g.setColor(textColor);
            int contentOffset = 0;
            while (startY <= clipBottom && strPtr < offsets[0]) {
                if (startY >= clipTop) {
                    int x = 0;
                    switch (alignFlags) {
                        case 8:
                            x = width - widths[strPtr];
                            break;
                        case 1:
                            x = width - widths[strPtr] >> 1;
                            break;
                    }
                    g.drawString(text.substring(contentOffset, contentOffset + offsets[strPtr + 1]), x, startY, 20);
                }
                strPtr++;
                contentOffset += offsets[strPtr];
                startY += lineHeight;
            }
        }
        else {
            // Draw with border
            int contentOffset = 0;
            while (startY <= clipBottom && strPtr < offsets[0]) {
                if (startY >= clipTop) {
                    int x = 0;
                    switch (alignFlags) {
                        case 8:
                            x = width - widths[strPtr];
                            break;
                        case 1:
                            x = width - widths[strPtr] >> 1;
                            break;
                    }
                    String substring = text.substring(contentOffset, contentOffset + offsets[strPtr + 1]);
                    g.setColor(borderColor);
                    g.drawString(substring, x + 1, startY, 20); // top
                    g.drawString(substring, x + 1, startY + 2, 20); // bottom
                    g.drawString(substring, x, startY + 1, 20); // left
                    g.drawString(substring, x + 2, startY + 1, 20); // right
                    g.setColor(textColor);
                    g.drawString(substring, x + 1, startY + 1, 20); // center
                }
                strPtr++;
                contentOffset += offsets[strPtr];
                startY += lineHeight;
            }
        }

        // Scrolling continues while the text is taller than the widget or is already moving.
        if (startY > height || scrollOffset > 0)
            switch (mode) {
                case 3:
                    scrollOffset++;
                    // A copy is drawn only when every line was reached, so that startY marks the
                    // text bottom. The copy goes 40 pixels below that bottom, provided that point
                    // is still inside the widget.
                    if (strPtr >= offsets[0]) {
                        // Draw the text again below the end so it wraps around
                        startY += 40;
                        if (startY < height) {
                            if (hasDigits) {
                                glyphIds[9] = textColor;
                                int colorId = 9;
                                int contentOffset = 0;
                                strPtr = 0;
                                int y = startY;
                                while (y <= clipBottom && strPtr < offsets[0]) {
                                    if (strPtr == 0) {
                                        colorId = lastCircledIndex(text, contentOffset);
                                    }
                                    int x = 0;
                                    switch (alignFlags) {
                                        case 8:
                                            x = width - widths[strPtr];
                                            break;
                                        case 1:
                                            x = width - widths[strPtr] >> 1;
                                            break;
                                    }
                                    colorId = drawRichText(g, text.substring(contentOffset, contentOffset +
                                            offsets[strPtr + 1]), x, y, colorId);

                                    contentOffset += offsets[++strPtr];
                                    y += lineHeight;
                                }
                            }
                            else {
                                borderColor = readColor(244);
                                if (borderColor == -1) {
                                    g.setColor(textColor);
                                    int contentOffset = 0;
                                    strPtr = 0;
                                    int y = startY;
                                    while (y <= clipBottom && strPtr < offsets[0]) {
                                        int x = 0;
                                        switch (alignFlags) {
                                            case 8:
                                                x = width - widths[strPtr];
                                                break;
                                            case 1:
                                                x = width - widths[strPtr] >> 1;
                                                break;
                                        }
                                        g.drawString(text.substring(contentOffset, contentOffset + offsets[strPtr + 1]), x, y, 20);

                                        contentOffset += offsets[++strPtr];
                                        y += lineHeight;
                                    }
                                }
                                else {
                                    // Draw with border
                                    int contentOffset = 0;
                                    strPtr = 0;
                                    int y = startY;
                                    while (y <= clipBottom && strPtr < offsets[0]) {
                                        int x = 0;
                                        switch (alignFlags) {
                                            case 8:
                                                x = width - widths[strPtr];
                                                break;
                                            case 1:
                                                x = width - widths[strPtr] >> 1;
                                                break;
                                        }
                                        String substring = text.substring(contentOffset, contentOffset + offsets[strPtr + 1]);
                                        g.setColor(borderColor);
                                        g.drawString(substring, x + 1, y, 20); // top
                                        g.drawString(substring, x + 1, y + 2, 20); // bottom
                                        g.drawString(substring, x, y + 1, 20); // left
                                        g.drawString(substring, x + 2, y + 1, 20); // right
                                        g.setColor(textColor);
                                        g.drawString(substring, x + 1, y + 1, 20); // center
                                        contentOffset += offsets[++strPtr];
                                        y += lineHeight;
                                    }
                                }
                            }
                        }
                        // When the copy's top reaches 0, the offset resets, so the next frame
                        // draws the original in the same place. For example, 5 lines of 20 pixels
                        // reset at scrollOffset 140, since -140 + 100 + 40 = 0.
                        if (startY <= 0)
                            scrollOffset = 0;
                    }
                    break;
            }
    }

    // =========================================================================
    // Protected Methods (1)
    // =========================================================================

    @Override
    protected void adjustLayout(boolean isWidth, short index, short pairVal) {
        // Every layout call restarts the 20-draw pause.
        scrollOffset = -20;
        if (isWidth) {
            // The width pass drops the wrapped lines, so the other pass rewraps them at the new
            // width.
            offsets = null;
        }
        else {

            // Check digit flag to determine formatting method
            boolean hasDigits = readValue(129) > 0;

            final int value = readColor(244);
            // Wrapping waits until width is non-negative and runs once after each width pass; the
            // limit passed alongside the width is width/16 - 1.
            if (width >= 0 && offsets == null) {
                String text = getText();
                if (hasDigits) {
                    this.offsets = TextLines.wrapRichText(text, width, width / 16 - 1);
                }
                else {

                    this.offsets = TextLines.wrapBreaksCjk(text, width, width / 16 - 1);
                }

                // Cache line widths
                this.widths = new short[this.offsets[0]];
                int strIdx = 0;
                // Same stepping as in draw: after strIdx++, the offset grows by the length of the
                // line just measured.
                for (int contentOffset = 0; strIdx < this.offsets[0]; strIdx++, contentOffset += this.offsets[strIdx]) {
                    int w = GameView.pool.stringWidth(hasDigits ? stripCircledDigits(text.substring(contentOffset, contentOffset +
                        this.offsets[strIdx + 1])) : text.substring(contentOffset, contentOffset +
                        this.offsets[strIdx + 1]));
                    this.widths[strIdx] = (short) w;
                }
            }

            // With pairVal -1, height follows the text. For example, 3 lines of plain outlined
            // text with an 18-pixel base line height give 3 * 20 = 60, and top then adds the slot
            // 1 layoutBits pair.
            if (pairVal == -1 && offsets != null) {
                int lineHeight = resolveDimension((short) readValue(146), 1);
                if (!hasDigits && value != -1) {
                    lineHeight += 2;
                }
                height = offsets[0] * lineHeight;

                top = height + Widget.extractPair(layoutBits, 1, 4, 15);
            }
        }
    }
}
