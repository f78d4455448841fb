/*
 * Draws a block of text split into lines at a delimiter character, with each line aligned left,
 * centred or right. Lines are drawn plain, with circled-digit markup, or with a one-pixel outline
 * in a second colour. adjustLayout must run with reset true before draw, because it builds the
 * items and itemWidths arrays that draw indexes. It also sizes the widget from those arrays when
 * no width or height is given. In scroll mode 3 each draw call advances scrollOffset by one pixel,
 * so the speed follows the frame rate, and a second copy of the list follows 40 pixels below the
 * last line so the text loops.
 */
package unnamed;

/**
 * Text list widget with scrolling animation. Supports colored text prefixes (circled
 * digits), foreground/background color rendering (outline effect), per-item alignment,
 * and clip-region-based culling for large text lists.
 *
 * <p>Layout parameters:
 * <ul>
 *   <li>Attr 113 -- delimiter character code</li>
 *   <li>Attr 129 -- scroll mode (3 = continuous scroll)</li>
 *   <li>Attr 145 -- colored text prefix mode (if > 0, strip leading digit prefix for width calc)</li>
 *   <li>Attr 162 -- dimension P2 for line spacing</li>
 *   <li>Attr 196 -- main text color</li>
 *   <li>Attr 260 -- background color (-1 = none, otherwise draw outline)</li>
 * </ul>
 */
public final class ScrollingTextList extends Widget2 {

    /**
     * Split item strings.
     */
    private String[] items;

    /**
     * Pixel widths of each item.
     */
    private short[] itemWidths;

    /**
     * Current scroll offset in pixels (continuous scroll mode).
     */
    private int scrollOffset;

    public ScrollingTextList(AttributeNode from) {
        super((byte) 9, from);
    }

    /**
     * Draw the visible lines, skipping those above the clip region. In scroll mode 3
     * the list moves up by one pixel per frame and is drawn again below its end.
     */
    @Override
    public void draw(CanvasPainter painter) {
        int scrollMode = this.readValue(129);
        boolean useColor = this.readValue(145) > 0;
        int bgColor = this.readColor(260);
        // The extra 2 pixels make room for the outline, which is drawn one pixel above and one
        // pixel below each line.
        int lineHeight = this.resolveDimension((short) this.readValue(162), 1);
        if (!useColor && bgColor != -1) {
            lineHeight += 2;
        }
        int textColor = this.readColor(196);
        // While scrollOffset is negative the list stays at y 0; adjustLayout starts it at -20, so
        // in mode 3 the text holds still for 20 draw calls before it starts to move.
        int y = scrollOffset < 0 ? 0 : -scrollOffset;
        int clipTop = painter.getClipTop();
        // Lines whose top lies below clip bottom minus 20 are not drawn; mode 3 widens the range
        // by 20 on both sides so lines entering and leaving the edges are still drawn.
        int clipBottom = painter.getClipHeight() + clipTop - 20;
        if (scrollMode == 3) {
            clipTop -= 20;
            clipBottom += 20;
        }
        int idx = 0;
        // skip the lines that lie above the clip region
        for (; y <= clipBottom && idx < this.items.length && y < clipTop; idx++, y += lineHeight) {
        }
        if (useColor) {
            int charOffset = 0;
            // Each skipped line adds its length plus one for the delimiter removed by the split,
            // giving the character position in the full text where drawing resumes; for example,
            // skipping "ab" and "cde" gives 7.
            for (int skipped = 0; skipped < idx; skipped++) {
                charOffset = charOffset + this.items[skipped].length() + 1;
            }
            Widget2.glyphIds[9] = textColor;
            int glyphState = Widget2.lastCircledIndex(this.getText(), charOffset);
            // drawRichText returns the state that is passed into the next line, so each line
            // continues from the state the previous one ended with.
            for (; idx < this.items.length && y <= clipBottom; idx++, y += lineHeight) {
                int x = 0;
                switch (this.alignFlags) {
                    case 1:
                        // Centering example: width 100 and a 60-pixel line give x 20; flag 8
                        // aligns the line to the right edge, and any other value aligns it to the
                        // left.
                        x = (this.width - this.itemWidths[idx]) >> 1;
                        break;
                    case 8:
                        x = this.width - this.itemWidths[idx];
                        break;
                    default:
                        break;
                }
                glyphState = Widget2.drawRichText(painter, this.items[idx], x, y, glyphState);
            }
        } else if (bgColor == -1) {
            painter.setColor(textColor);
            for (; idx < this.items.length && y <= clipBottom; idx++, y += lineHeight) {
                int x = 0;
                switch (this.alignFlags) {
                    case 1:
                        x = (this.width - this.itemWidths[idx]) >> 1;
                        break;
                    case 8:
                        x = this.width - this.itemWidths[idx];
                        break;
                    default:
                        break;
                }
                painter.drawString(this.items[idx], x, y, 20);
            }
        } else {
            for (; idx < this.items.length && y <= clipBottom; idx++, y += lineHeight) {
                int x = 0;
                switch (this.alignFlags) {
                    case 1:
                        x = (this.width - this.itemWidths[idx]) >> 1;
                        break;
                    case 8:
                        x = this.width - this.itemWidths[idx];
                        break;
                    default:
                        break;
                }
                // Four copies in the background colour, offset one pixel up, down, left and right
                // of the text drawn at (x + 1, y + 1), form the outline; this is why the width and
                // the line height each get 2 extra pixels.
                painter.setColor(bgColor);
                painter.drawString(this.items[idx], x + 1, y, 20);
                painter.drawString(this.items[idx], x + 1, y + 2, 20);
                painter.drawString(this.items[idx], x + 0, y + 1, 20);
                painter.drawString(this.items[idx], x + 2, y + 1, 20);
                painter.setColor(textColor);
                painter.drawString(this.items[idx], x + 1, y + 1, 20);
            }
        }
        // Scrolling starts only when the drawn lines ran past the widget's height, and once
        // scrollOffset is positive it continues even if they no longer do; a list that fits stays
        // still.
        if (y > this.height || scrollOffset > 0) {
            switch (scrollMode) {
                case 3:
                    scrollOffset++;
                    // The copy is drawn only after the last line has been drawn; it starts 40
                    // pixels below that line and only if that point is still inside the widget.
                    if (idx >= this.items.length) {
                        int wrapY = y + 40;
                        if (wrapY < this.height) {
                            if (useColor) {
                                Widget2.glyphIds[9] = textColor;
                                // The copy starts again from the first line, so its glyph state is
                                // taken from position 0 of the text.
                                int glyphState = Widget2.lastCircledIndex(this.getText(), 0);
                                int lineY = wrapY;
                                for (int line = 0; line < this.items.length && lineY <= clipBottom; line++, lineY += lineHeight) {
                                    int x = 0;
                                    switch (this.alignFlags) {
                                        case 1:
                                            x = (this.width - this.itemWidths[line]) >> 1;
                                            break;
                                        case 8:
                                            x = this.width - this.itemWidths[line];
                                            break;
                                        default:
                                            break;
                                    }
                                    glyphState = Widget2.drawRichText(painter, this.items[line], x, lineY, glyphState);
                                }
                            } else {
                                int outlineColor = this.readColor(260);
                                if (outlineColor == -1) {
                                    painter.setColor(textColor);
                                    int lineY = wrapY;
                                    for (int line = 0; line < this.items.length && lineY <= clipBottom; line++, lineY += lineHeight) {
                                        int x = 0;
                                        switch (this.alignFlags) {
                                            case 1:
                                                x = (this.width - this.itemWidths[line]) >> 1;
                                                break;
                                            case 8:
                                                x = this.width - this.itemWidths[line];
                                                break;
                                            default:
                                                break;
                                        }
                                        painter.drawString(this.items[line], x, lineY, 20);
                                    }
                                } else {
                                    int lineY = wrapY;
                                    for (int line = 0; line < this.items.length && lineY <= clipBottom; line++, lineY += lineHeight) {
                                        int x = 0;
                                        switch (this.alignFlags) {
                                            case 1:
                                                x = (this.width - this.itemWidths[line]) >> 1;
                                                break;
                                            case 8:
                                                x = this.width - this.itemWidths[line];
                                                break;
                                            default:
                                                break;
                                        }
                                        painter.setColor(outlineColor);
                                        painter.drawString(this.items[line], x + 1, lineY, 20);
                                        painter.drawString(this.items[line], x + 1, lineY + 2, 20);
                                        painter.drawString(this.items[line], x + 0, lineY + 1, 20);
                                        painter.drawString(this.items[line], x + 2, lineY + 1, 20);
                                        painter.setColor(textColor);
                                        painter.drawString(this.items[line], x + 1, lineY + 1, 20);
                                    }
                                }
                            }
                        }
                        // When the copy's top reaches 0 it stands where the original starts, so
                        // resetting scrollOffset to 0 redraws the original in that place and the
                        // loop repeats without the 20-call pause.
                        if (wrapY <= 0) {
                            scrollOffset = 0;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Resolve text lines and compute column widths from the delimiter-separated text.
     * When colored text prefix mode is active, circled digit prefixes are stripped
     * before measuring each item.
     */
    @Override
    protected void adjustLayout(boolean reset, short p2Width, short p2Height) {
        // Runs on every call, with or without reset, and restarts the scroll with its 20-call
        // pause in draw.
        scrollOffset = -20;
        if (reset) {
            char delimiter = (char) this.readValue(113);
            boolean useColor = this.readValue(145) > 0;
            int bgColor = this.readColor(260);
            int lineHeight = this.resolveDimension((short) this.readValue(162), 1);
            if (!useColor && bgColor != -1) {
                lineHeight += 2;
            }
            this.items = TextLines.splitByChar(this.getText(), delimiter);
            itemWidths = new short[this.items.length];
            int maxWidth = 0;
            int idx;
            int w;
            if (useColor) {
                for (idx = 0; idx < items.length; ++idx) {
                    // Circled digits are stripped before measuring, so those characters do not add
                    // to the width used for alignment.
                    w = GameView.pool.stringWidth(Widget2.stripCircledDigits(this.items[idx]));
                    this.itemWidths[idx] = (short) w;
                    if (maxWidth < w) {
                        maxWidth = w;
                    }
                }
            } else {
                for (idx = 0; idx < items.length; ++idx) {
                    w = GameView.pool.stringWidth(this.items[idx]);
                    itemWidths[idx] = (short) w;
                    if (maxWidth < w) {
                        maxWidth = w;
                    }
                }
            }
            // A width or height of -1 makes the widget size itself to the text; for example, 5
            // lines with a resolved spacing of 14 and an outline give a height of 5 * 16 = 80.
            if (p2Width == -1) {
                this.width = maxWidth;
                if (!useColor && bgColor != -1) {
                    ++this.width;
                    ++this.width;
                }
                this.left = this.width + Widget.extractPair(this.layoutBits, 0, 4, 15);
            }
            if (p2Height == -1) {
                this.height = this.items.length * lineHeight;
                this.top = this.height + Widget.extractPair(this.layoutBits, 1, 4, 15);
            }
        }
    }
}
