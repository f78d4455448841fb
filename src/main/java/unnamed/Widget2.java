/*
 * Holds one display element whose settings live in up to three byte payloads, one for each
 * interaction mode, and draws it according to its kind. load fills the header and payloads from a
 * stream, refreshTexts looks up the text for each payload, computeLayout sizes the element, and
 * draw paints an arrow, arc, image, box, image strip, tiled image or number. readValue and
 * writeBytes address payload fields by a packed offset, and the mode field picks which payload and
 * text slot reads use. Unless styleFlags bits 4 and 8 give them their own storage, the secondary
 * and tertiary payloads and texts alias the level below, so a write through one mode can show in
 * another. Static helpers draw padded numbers from an image strip, text coloured by circled-digit
 * markers, and shaded triangles.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The empty methods adjustLayout, handleEvent, onShow, onHide and onUpdate do nothing here and can
 * be overridden; the constructor is protected.
 */
public class Widget2 {
    public int marginY;
    public int marginX;
    /**
     * Selects the branch taken in computeLayout and draw, and is passed to createChild by
     * duplicate.
     */
    public byte kind;
    /**
     * Interaction mode: 2 selects the secondary payload and text, 3 the tertiary, and any other
     * value the primary; the constructor starts it at 1.
     */
    public byte mode;
    public byte alignX;
    public byte alignY;
    public byte alignFlags;
    /**
     * spanCount is the number of chained elements summed by computeExtent codes 0x600 and 0x800;
     * spanLength is the number of parts, starting at the owner's kind index, summed by codes 0x700
     * and 0x900.
     */
    public byte spanCount;
    public byte spanLength;
    /**
     * Bit 4 gives the secondary payload and text their own storage and bit 8 the tertiary; when a
     * bit is clear, that level shares the arrays of the level below.
     */
    private byte styleFlags;
    /**
     * Packed padding fields read through Widget.extractPair; computeLayout adds pair 0 to width to
     * form left, and pair 1 to height to form top.
     */
    short layoutBits;
    public int heightRef;
    public short sizeCode;
    /**
     * After computeLayout, left and top hold width and height plus their layoutBits padding, and
     * -32768 marks a size that is not yet resolved.
     */
    public int top;
    public int left;
    public int width;
    public int height;

    /**
     * Colour table indexed by the circled-digit markers: drawRichText reads the index it is given
     * and entries 0 to 9 for markers ① to ⑩.
     */
    public static int[] glyphIds;
    /**
     * Payload bytes addressed by readValue and writeBytes; load makes each one seven bytes plus
     * the stored length.
     */
    private byte[] primaryData;
    private byte[] secondaryData;
    private byte[] tertiaryData;
    /**
     * One-element arrays, so modes that alias the same array share one slot; only slot 0 is ever
     * used.
     */
    private String[] primaryTexts;
    private String[] secondaryTexts;
    private String[] tertiaryTexts;
    /**
     * Sum of the run widths measured in the most recent drawRichText call, reset at its start; it
     * is static, so all instances share it.
     */
    private static short runWidth = 0;

    /**
     * Texts, archives and the needsLayout flag are all reached through owner.template.owner, so
     * that chain must be set before most methods run.
     */
    AttributeNode owner;

    // seven-segment bit patterns for the digits 0-9
    private static byte[] segmentMasks = {0x3f, 0x6, 0x5b, 0x4f, 0x66, 0x6d, 0x7d, 0x7, 0x7f, 0x6f};

    /**
     * The payload and text arrays stay null until load or duplicate fills them, so load must come
     * before any read, write or draw.
     */
    protected Widget2(byte kind, AttributeNode owner) {
        this.kind = kind;
        this.owner = owner;
        this.mode = 1;
    }

    /**
     * Draws value as decimal digits cut from a vertical strip of cellHeight-tall digit cells and
     * returns the drawn width. For example, value 42 with width 4, padZero and cellWidth 8 draws
     * "0042" and returns 32.
     */
    public static int drawNumber(CanvasPainter renderer, BitmapImage image, int x, int y,
                                 int value, int width, boolean padZero, int anchor,
                                 int cellWidth, int cellHeight) {
        String digits = Long.toString(value);
        int textLen = digits.length();
        // The padding strings hold 16 characters, so width may exceed the digit count by at most
        // 16.
        if (width > textLen) {
            digits = (padZero ? "0000000000000000" : "@@@@@@@@@@@@@@@@")
                .substring(0, width - textLen) + digits;
        } else {
            // A width smaller than the digit count is raised to it, so digits are never cut off.
            width = textLen;
        }

        // Only bits 1 and 8 of the anchor move x: 1 centres the field on x and 8 ends it at x.
        // With anchor 20 (0x14) the mask leaves 4, so x stays the left edge.
        switch (anchor & 0xd) {
            case 1:
                x -= (cellWidth * width >> 1);
                break;
            case 8:
                x -= cellWidth * width;
                break;
        }

        // The clip limits drawing to one cell row, so each digit shows only the strip cell it
        // selects.
        renderer.clipRect(x, y, cellWidth * width, cellHeight);
        for (int i = 0; i < width; ++i) {
            // The strip is moved up by digit times cellHeight so that digit's cell falls inside
            // the clip. With the ten-cell strip used by draw, a '@' pad maps to 16 cells up, which
            // puts the whole strip above the clip, so that place is left blank.
            renderer.drawImageAligned(image, x, y - (digits.charAt(i) - '0') * cellHeight, 20);
            x += cellWidth;
        }
        // Resets the clip to the full display, so it does not limit later drawing.
        renderer.clipRect(0, 0, Display.width, Display.height);

        return cellWidth * width;
    }

    /**
     * Draws str starting at x, splitting it at markers ① to ⑩. Each run between markers is drawn
     * in the current colour, and each marker switches the colour to glyphIds at its position (0 to
     * 9). Returns the last colour index so a following call can continue in the same colour; an
     * empty string returns index without touching the colour.
     */
    public static int drawRichText(CanvasPainter ctx, String str, int x, int y, int index) {
        if (str.length() == 0) return index;

        runWidth = 0;
        ctx.setColor(glyphIds[index]);
        int start = 0;

        int i;
        for (i = 0; i < str.length(); ++i) {
            char c = str.charAt(i);
            // Characters outside ① to ⑩ are ordinary text and only extend the current run.
            if (c < '①' || c > '⑩') continue;
            // Two adjacent markers produce an empty run, which is skipped.
            if (start != i) {
                ctx.drawStringInBox(str, start, i - start, x, y, 20);
                int w = GameView.pool.substringWidth(str, start, i - start);
                runWidth += w;
                x += w;
            }
            // The marker itself is never drawn; the next run starts just after it.
            start = i + 1;
            ctx.setColor(glyphIds[index = (c - '①')]);
        }
        // Draws the text after the last marker, or the whole string if it has no marker.
        if (start < i) {
            ctx.drawStringInBox(str, start, i - start, x, y, 20);
            runWidth += GameView.pool.substringWidth(str, start, i - start);
        }
        return index;
    }

    /**
     * Draws a filled triangle as length lines, each one pixel further from the apex at (x, y),
     * with the colour blended from startColor toward endColor. dir 4 opens to the right, 6 to the
     * left, 2 downward and 8 upward.
     */
    public static void drawShadedBar(CanvasPainter renderer, int x, int y, int length, int dir, int startColor, int endColor) {
        int r0 = startColor >> 16 & 0xff;
        int g0 = startColor >> 8 & 0xff;
        int b0 = startColor & 0xff;
        int r1 = endColor >> 16 & 0xff;
        int g1 = endColor >> 8 & 0xff;
        int b1 = endColor & 0xff;

        // For dir 2, for example, the offsets are (-1,1) and (1,1), so line i runs from (x-i, y+i)
        // to (x+i, y+i) and grows wider downward.
        int dx1 = (dir == 4) ? 1 : -1;
        int dy1 = (dir == 2) ? 1 : -1;
        int dx2 = (dir == 4) ? 1 :
            ((dir == 6) ? -1 : 1);
        int dy2 = (dir == 2) ? 1 :
            ((dir == 8) ? -1 : 1);

        for (int i = 0; i < length; ++i) {
            // Integer blending from r0 at i = 0; the last line is one step short of endColor. A
            // length of 0 or less draws nothing.
            int r = r0 + (r1 - r0) * i / length;
            int g = g0 + (g1 - g0) * i / length;
            int b = b0 + (b1 - b0) * i / length;
            renderer.setRgbColor(r, g, b);
            renderer.strokeLine(x + dx1 * i, y + dy1 * i, x + dx2 * i, y + dy2 * i);
        }
    }

    /**
     * Returns the 0-9 index of the nearest ① to ⑩ marker at or before pos, or 9 if there is none
     * or pos lies past the end.
     */
    protected static int lastCircledIndex(String s, int pos) {
        if (s.length() <= pos) return 9;
        for (int i = pos; i >= 0; --i) {
            char c = s.charAt(i);
            if (c >= '①' && c <= '⑩') {
                return c - '①';
            }
        }
        return 9;
    }

    /**
     * Returns raw without its ① to ⑩ colour markers.
     */
    public static String stripCircledDigits(String raw) {
        StringBuffer sb = new StringBuffer();
        // Walks from the start, so the result keeps its order and is only stripped of markers.
        for (int i = 0; i < raw.length(); ++i) {
            char c = raw.charAt(i);
            if (c < '①' || c > '⑩') sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Repeats the image in a grid from the origin. Payload fields give the row count, column count
     * and flip mode, and a count of zero fills the widget, for example width 100 with 30-pixel
     * tiles gives 3 columns.
     */
    private void drawTiledImage() {
        BitmapImage img = getImage(0x71, 0x82);
        if (img == null) return;

        int rows = readValue(0xc1);
        int cols = readValue(0xb1);
        int flipMode = readValue(0xa1);
        int w = img.getWidth();
        int h = img.getHeight();

        if (cols == 0) cols = width / w;
        if (rows == 0) rows = height / h;

        int flip = 0;
        for (int r = 0; r < rows; ++r) {
            for (int c = 0; c < cols; ++c) {
                if (flipMode > 0) {
                    // Flip mode 1 sets flag 1 on odd rows, 2 sets flag 2 on odd columns, and 3
                    // does both, so row 1, column 1 with mode 3 gets flag 3.
                    if ((r & 1) == 1 && (flipMode == 1 || flipMode == 3)) {
                        flip = 1;
                    } else {
                        flip = 0;
                    }
                    if ((c & 1) == 1 && (flipMode == 2 || flipMode == 3)) flip |= 2;
                }
                GameView.drawImage(img, c * w, r * h, flip);
            }
        }
    }

    /**
     * Turns a packed size code into pixels, or -32768 when it cannot be resolved. A code of -1
     * means the full reference extent for the axis (0x800 for axis 1, else 0x900). Otherwise bits
     * 0x7000 choose the rule and computeExtent picks the reference from bits 0xf00. For example,
     * 0x7232 is the display width (0x200) times 0x32 (50) divided by 100, which is half the width.
     */
    protected int resolveDimension(short code, int axis) {
        int result;

        if (code == -1) {
            result = axis == 1 ? this.computeExtent(0x800) : this.computeExtent(0x900);
        } else {
            switch (code & 0x7000) {
                case 0:
                    // Rules 0 and 0x1000 hold an absolute size in the low 12 bits, positive or
                    // negated.
                    result = code & 0xfff;
                    break;
                case 4096:
                    result = -(code & 0xfff);
                    break;
                case 8192:
                    result = axis == 1 ? this.computeExtent(0x800) : this.computeExtent(0x900);
                    break;
                case 16384: {
                    int extent = this.computeExtent(code);
                    // The -32768 check keeps an unresolved extent from turning into a
                    // valid-looking number after the adjustment.
                    result = extent == -32768 ? -32768 : extent + (code & 0xff);
                    break;
                }
                case 20480: {
                    int extent = this.computeExtent(code);
                    result = extent == -32768 ? -32768 : extent - (code & 0xff);
                    break;
                }
                case 24576: {
                    int extent = this.computeExtent(code);
                    result = extent == -32768 ? -32768 : extent * (code & 0xff) / 10;
                    break;
                }
                case 28672: {
                    int extent = this.computeExtent(code);
                    result = extent == -32768 ? -32768 : extent * (code & 0xff) / 100;
                    break;
                }
                default:
                    // Rule 0x3000 is not handled, so such codes stay unresolved.
                    result = -32768;
            }

        }
        return result;
    }

    /**
     * Makes a copy of this widget under owner through createChild, keeping the same pattern of
     * shared and separate payload arrays. Texts are copied by their slot-0 value, so this widget's
     * text arrays must already exist.
     */
    public Widget2 duplicate(AttributeNode owner) {
        Widget2 w2 = owner.createChild(this.kind);

        w2.sizeCode = sizeCode;
        w2.alignX = alignX;
        w2.alignY = alignY;
        w2.spanCount = spanCount;
        w2.spanLength = spanLength;
        w2.alignFlags = alignFlags;
        w2.layoutBits = layoutBits;
        w2.styleFlags = styleFlags;
        w2.primaryData = new byte[this.primaryData.length];
        w2.primaryTexts = new String[]{this.primaryTexts[0]};

        System.arraycopy(this.primaryData, 0, w2.primaryData, 0, this.primaryData.length);
        if ((this.styleFlags & 4) == 0) {
            w2.secondaryData = w2.primaryData;
            w2.secondaryTexts = w2.primaryTexts;
        } else {
            // The separate copies use the primary length, the same length load gives every
            // payload.
            w2.secondaryData = new byte[this.primaryData.length];
            System.arraycopy(this.secondaryData, 0, w2.secondaryData, 0, this.primaryData.length);
            w2.secondaryTexts = new String[]{this.secondaryTexts[0]};
        }
        if ((this.styleFlags & 8) == 0) {
            w2.tertiaryData = w2.secondaryData;
            w2.tertiaryTexts = w2.secondaryTexts;
        } else {
            w2.tertiaryData = new byte[this.primaryData.length];
            System.arraycopy(this.tertiaryData, 0, w2.tertiaryData, 0, this.primaryData.length);
            w2.tertiaryTexts = new String[]{this.tertiaryTexts[0]};
        }
        return w2;
    }

    /**
     * Replaces each text slot with the owner's text looked up by byte 0 of the matching payload.
     * Because the byte is signed, values from 0x80 up count as negative and give the empty string.
     * The aliasing follows the same styleFlags bits as load, so shared payloads also share one
     * text slot.
     */
    public void refreshTexts() {
        this.primaryTexts = new String[1];
        if (this.primaryData[0] < 0) {
            this.primaryTexts[0] = "";
        } else {
            this.primaryTexts[0] = this.owner.template.owner.texts.get(this.primaryData[0]);
        }

        if ((this.styleFlags & 4) == 0) {
            this.secondaryTexts = this.primaryTexts;
        } else {
            this.secondaryTexts = new String[1];
            if (this.secondaryData[0] < 0) {
                this.secondaryTexts[0] = "";
            } else {
                this.secondaryTexts[0] = this.owner.template.owner.texts.get(this.secondaryData[0]);
            }
        }

        if ((this.styleFlags & 8) == 0) {
            this.tertiaryTexts = this.secondaryTexts;
        } else {
            this.tertiaryTexts = new String[1];
            if (this.tertiaryData[0] < 0) {
                this.tertiaryTexts[0] = "";
            } else {
                this.tertiaryTexts[0] = this.owner.template.owner.texts.get(this.tertiaryData[0]);
            }
        }

    }

    /**
     * Passes the new state to the template owner, which decides what it means.
     */
    protected void onStateChange(byte b) {
        this.owner.template.owner.setItemState(this, b);
    }

    /**
     * Sizes the widget from payload field 0x12 (width code) and 0x32 (height code). Mode 0 first
     * resets every size to -32768 and lets the kind work out an intrinsic size. Any size still at
     * -32768 is then resolved from the codes, and adjustLayout runs last. With any other mode,
     * left and top keep their previous values, so only sizes still unresolved are worked out
     * again.
     */
    protected void computeLayout(int mode) {
        short widthCode = (short) this.readValue(0x12);
        short heightCode = (short) this.readValue(0x32);
        if (mode == 0) {
            this.left = -32768;
            this.top = -32768;
            this.width = -32768;
            this.height = -32768;
            int a;
            int b;
            switch (this.kind) {
                case 0:
                    a = this.readValue(0x71);
                    int direction = this.readValue(0x91);
                    b = this.readValue(0x81);
                    if (direction == 2 || direction == 8) {
                        this.height = a;
                        // Arrow of depth a: a base of 2a-1 across the opening direction. For
                        // example, a = 5 with border b = 2 under direction 2 gives height 5+4 = 9
                        // and width 9+4 = 13.
                        this.width = (a << 1) - 1;
                    } else {
                        this.width = a;
                        this.height = (a << 1) - 1;
                    }
                    this.width += (b << 1);
                    this.height += (b << 1);
                    this.left = this.width + Widget.extractPair(layoutBits, 0, 4, 15);
                    this.top = this.height + Widget.extractPair(layoutBits, 1, 4, 15);
                    break;
                case 3:
                    this.width = this.height = 0;
                    short wordRef = (short) this.readValue(0x82);
                    // A negative image id means "read it from the label": it is replaced by the
                    // integer in the comma-separated part numbered -id of the owner label, and
                    // written back so later layouts skip the parse.
                    if (wordRef < 0) {
                        wordRef = (short) Integer.parseInt(TextLines.splitPartChar(this.owner.template.owner.label, ',', -wordRef));
                        this.writeValue(0x82, wordRef);
                    }

                    if (wordRef > 0) {
                        BinArchive archive = this.owner.template.owner.listener.getEntry(this.readValue(0x71));
                        if (archive != null) {
                            // Transform values of 4 or more swap the image's width and height, as
                            // draw does for kind 11.
                            if (this.readValue(0xa1) < 4) {
                                this.width = archive.widthOf(wordRef);
                                this.height = archive.heightOf(wordRef);
                            } else {
                                this.height = archive.widthOf(wordRef);
                                this.width = archive.heightOf(wordRef);
                            }
                        }
                    }
                    this.left = this.width + Widget.extractPair(layoutBits, 0, 4, 15);
                    this.top = this.height + Widget.extractPair(layoutBits, 1, 4, 15);
                    break;
                case 11:
                    short wordRef2 = (short) this.readValue(0x82);
                    if (wordRef2 < 0) {
                        wordRef2 = (short) Integer.parseInt(TextLines.splitPartChar(this.owner.template.owner.label, ',', -wordRef2));
                        this.writeValue(0x82, wordRef2);
                    }
                    break;
                case 12:
                    short wordRef3 = (short) this.readValue(0x82);
                    if (wordRef3 < 0) {
                        wordRef3 = (short) Integer.parseInt(TextLines.splitPartChar(this.owner.template.owner.label, ',', -wordRef3));
                        this.writeValue(0x82, wordRef3);
                    }
                    // A code of -1 here means "size from content", so the size starts at 0 and
                    // only a positive tile count replaces it.
                    if (widthCode == -1) {
                        this.width = 0;
                    }
                    if (heightCode == -1) {
                        this.height = 0;
                    }
                    if (wordRef3 > 0) {
                        a = this.readValue(0xb1);
                        if (a > 0) {
                            BinArchive archive = this.owner.template.owner.listener.getEntry(this.readValue(0x71));
                            if (archive != null) {
                                this.width = a * archive.widthOf(wordRef3);
                            }
                        }
                        b = this.readValue(0xc1);
                        if (b > 0) {
                            BinArchive archive = this.owner.template.owner.listener.getEntry(this.readValue(0x71));
                            if (archive != null) {
                                this.height = archive.heightOf(wordRef3) * b;
                            }
                        }
                    }

                    // A side left at -32768 gets no padding added, so the resolution step below
                    // can still fill it from its code.
                    if (this.width >= 0) {
                        this.left = this.width + Widget.extractPair(layoutBits, 0, 4, 15);
                    }

                    if (this.height >= 0) {
                        this.top = this.height + Widget.extractPair(layoutBits, 1, 4, 15);
                    }
                    break;
                case 13:
                    short wordRef4 = (short) this.readValue(0x82);
                    if (wordRef4 < 0) {
                        wordRef4 = (short) Integer.parseInt(TextLines.splitPartChar(this.owner.template.owner.label, ',', -wordRef4));
                        this.writeValue(0x82, wordRef4);
                    }
                    this.width = this.height = 0;

                    if (wordRef4 > 0) {
                        BinArchive atlas = this.owner.template.owner.listener.getEntry(this.readValue(0x71));
                        if (atlas != null) {
                            int fixed = this.readValue(0xf1);
                            int val = this.readValue(0xb4);
                            int i = this.readValue(0xa1);
                            if (i == 0) {
                                i = atlas.widthOf(wordRef4);
                            }
                            // One cell per digit, at least fixed cells, each as wide as the cell
                            // width field or, when that is 0, the strip image; the height is one
                            // of the ten strip cells.
                            this.width = Math.max(fixed, ("" + val).length()) * i;
                            this.height = atlas.heightOf(wordRef4) / 10;
                        }
                    }

                    this.left = this.width + Widget.extractPair(layoutBits, 0, 4, 15);
                    this.top = this.height + Widget.extractPair(layoutBits, 1, 4, 15);
                    break;

                default:

                    // Kinds without intrinsic sizing hand over to adjustLayout with true before
                    // the shared resolution step.
                    this.adjustLayout(true, widthCode, heightCode);
                    break;
                case 15:
                    int fixed = this.readValue(209);
                    int val = this.readValue(148);
                    int segLen = this.readValue(0x71);
                    int segThick = this.readValue(0x81);
                    // Digits sit segLen + segThick apart with no gap after the last one, so 3
                    // digits with segLen 10 and segThick 2 give width 34 and height 18.
                    this.width = Math.max(fixed, ("" + val).length()) * (segLen + segThick) - segThick;
                    this.height = segLen * 2 - segThick;
                    this.left = this.width + Widget.extractPair(layoutBits, 0, 4, 15);
                    this.top = this.height + Widget.extractPair(layoutBits, 1, 4, 15);
            }

        }

        if (this.top == -32768) {
            this.top = resolveDimension(heightCode, 1);
            if (this.top != -32768) {
                // Removes the padding again so height is the inner size while top keeps the outer
                // one.
                this.height = this.top - Widget.extractPair(layoutBits, 1, 4, 15);
            }
        }

        if (this.left == -32768) {
            this.left = resolveDimension(widthCode, 0);
            if (this.left != -32768) {
                this.width = this.left - Widget.extractPair(this.layoutBits, 0, 4, 15);
            }
        }

        this.adjustLayout(false, widthCode, heightCode);
    }


    /**
     * Writes through the current mode's payload and marks the owner for a new layout.
     */
    public void writeValue(int wireOffset, int value) {
        this.writeBytes(wireOffset, value, this.mode);
        this.owner.template.owner.needsLayout = true;
    }

    // the low nibble of the offset is the field length in bytes, the rest is the start index
    public void writeBytes(int wireOffset, int value, int which) {
        int byteCount = wireOffset & 0xf;
        int baseOffset = wireOffset >> 4;
        byte[] targetArray;

        // A which of 2 selects secondaryData, 3 selects tertiaryData and any other which selects
        // primaryData.
        if (which == 2) {
            targetArray = this.secondaryData;
        } else if (which == 3) {
            targetArray = this.tertiaryData;
        } else {
            targetArray = this.primaryData;
        }


        // Fields are stored big-endian, so writing starts at the last byte with the low byte of
        // value; 0x82 with 0x1234, for example, puts 0x12 at index 8 and 0x34 at index 9.
        int arrayPos = baseOffset + byteCount - 1;

        // When the field's last byte lies past the array end, the loop does not run and nothing is
        // written.
        for (int i = 0; arrayPos < targetArray.length && i < byteCount; --arrayPos) {
            targetArray[arrayPos] = (byte) (value & 0xff);
            value >>= 8;
            ++i;
        }

        this.owner.template.owner.needsLayout = true;
    }

    /**
     * Paints the widget at the renderer's origin, first through the shape kinds in the first
     * switch, then through the image and number kinds in the second.
     */
    public void draw(CanvasPainter renderer) {
        switch (this.kind) {
            case 0:
                int radius = this.readValue(0x71);
                int thickness = this.readValue(0x81);
                int shape = this.readValue(0x91);
                // Colours that read back as -1 mean "not set" for arcs and boxes; the arrow uses
                // them as returned.
                int fillColor = this.readColor(0xa4);
                int gradientEnd = this.readColor(0xe4);
                int edgeColor = this.readColor(0x124);
                // The border triangle is 2 * thickness deeper than the fill, and the fill is drawn
                // second, offset inward by thickness, so a band of edgeColor stays around it.
                int demoRadius = radius + (thickness << 1);
                int d2x;
                int d2y;
                switch (shape) {
                    case 2:
                        // The apex sits at the centre of the 2*radius-1 base, offset by the
                        // border.
                        d2x = thickness + radius - 1;
                        if (thickness > 0) {
                            drawShadedBar(renderer, d2x, 0, demoRadius, shape, edgeColor, edgeColor);
                            d2y = thickness;
                        } else {
                            d2y = thickness;
                        }
                        break;
                    case 4:
                        d2y = thickness + radius - 1;
                        if (thickness > 0) {
                            drawShadedBar(renderer, 0, d2y, demoRadius, shape, edgeColor, edgeColor);
                            d2x = thickness;
                        } else {
                            d2x = thickness;
                        }
                        break;
                    case 6:
                        d2x = thickness + radius - 1;
                        d2y = thickness + radius - 1;
                        if (thickness > 0) {
                            drawShadedBar(renderer, d2x + thickness, d2y, demoRadius, shape, edgeColor, edgeColor);
                        }
                        break;
                    case 8:
                        d2x = thickness + radius - 1;
                        d2y = thickness + radius - 1;
                        if (thickness > 0) {
                            drawShadedBar(renderer, d2x, d2y + thickness, demoRadius, shape, edgeColor, edgeColor);
                        }
                        break;
                    default:
                        d2y = 0;
                        d2x = 0;
                }
                drawShadedBar(renderer, d2x, d2y, radius, shape, fillColor, gradientEnd);
                break;
            case 1:
                break;
            case 2:
                int startAngle = this.readValue(0x72);
                int endAngle = this.readValue(0x92);
                int gradientStart = this.readColor(0xb4);
                int fillPattern = this.readColor(0xf4);
                if (gradientStart != -1) {
                    renderer.setColor(gradientStart);
                    // Java-style arc sweep: the span is endAngle - startAngle, drawn inside the
                    // widget's bounds.
                    renderer.fillArc(0, 0, this.width, this.height, startAngle, endAngle - startAngle);
                }

                if (fillPattern != -1) {
                    renderer.setColor(fillPattern);
                    renderer.strokeArc(0, 0, this.width, this.height, startAngle, endAngle - startAngle);
                }

                break;
            case 3:
                BitmapImage img = this.getImage(0x71, 0x82);
                if (img != null) {
                    GameView.drawImage(img, 0, 0, this.readValue(0xa1));
                }
                break;
            case 4:
            case 5:
            case 6:
            case 8:
            case 9:
            default:
                break;
            case 7:
                int outlineColor = this.readColor(0x84);
                int boxColor = this.readColor(0xc4);
                int globalStyle = this.readValue(0x102);

                // Style 0x1111 is drawn as a one-pixel outline further down instead of filled
                // strips.
                if (boxColor != -1 && globalStyle > 0 && globalStyle != 0x1111) {
                    renderer.setColor(boxColor);
                    // With an inner colour set, the whole box is filled with the border colour and
                    // the inner fill covers its middle; otherwise only four strips are drawn,
                    // using style fields 0 to 3 as the top, bottom, left and right widths.
                    if (outlineColor != -1) {
                        renderer.fillRect(0, 0, this.width, this.height);
                    } else {
                        renderer.fillRect(0, 0, this.width, Widget.extractField(globalStyle, 0, 4, 15));
                        renderer.fillRect(0, this.height - Widget.extractField(globalStyle, 1, 4, 15), this.width, Widget.extractField(globalStyle, 1, 4, 15));
                        renderer.fillRect(0, Widget.extractField(globalStyle, 0, 4, 15), Widget.extractField(globalStyle, 2, 4, 15), this.height - Widget.extractPair(globalStyle, 1, 4, 15));
                        renderer.fillRect(this.width - Widget.extractField(globalStyle, 3, 4, 15), Widget.extractField(globalStyle, 0, 4, 15), Widget.extractField(globalStyle, 3, 4, 15), this.height - Widget.extractPair(globalStyle, 1, 4, 15));
                    }
                }


                if (outlineColor != -1) {
                    renderer.setColor(outlineColor);
                    // The inner area starts after the left and top widths and shrinks by the pair
                    // values taken from the style.
                    renderer.fillRect(Widget.extractField(globalStyle, 2, 4, 15), Widget.extractField(globalStyle, 0, 4, 15), this.width - Widget.extractPair(globalStyle, 0, 4, 15), this.height - Widget.extractPair(globalStyle, 1, 4, 15));
                }

                if (boxColor != -1 && globalStyle == 0x1111) {
                    renderer.setColor(boxColor);
                    // drawRect spans one pixel more than its size, so width - 1 and height - 1
                    // keep the outline inside the widget.
                    renderer.drawRect(0, 0, this.width - 1, this.height - 1);
                }
                break;
            case 10:
        }

        BitmapImage glyphPair;
        switch (this.kind) {
            case 11:
                glyphPair = this.getImage(113, 130);
                if (glyphPair != null) {
                    int atlasX = this.readValue(0xa1);
                    int glyphCode = this.readValue(0xb2);
                    int glyphX = this.readValue(0xd2);
                    GameView.drawImageClipped(glyphPair, 0, 0, glyphCode, glyphX, this.width, this.height);
                    // Transform values of 4 or more swap the region's width and height, matching
                    // the layout of kind 3.
                    if (atlasX < 4) {
                        renderer.drawImageRegion(glyphPair, glyphCode, glyphX, this.width, this.height, atlasX, 0, 0, 20);
                    } else {
                        renderer.drawImageRegion(glyphPair, glyphCode, glyphX, this.height, this.width, atlasX, 0, 0, 20);
                    }
                }
                break;
            case 12:
                this.drawTiledImage();
                break;
            case 13:
                BitmapImage tex = this.getImage(0x71, 0x82);
                if (tex != null) {
                    int intVal = this.readValue(241);
                    int limit = this.readValue(0x101);
                    int h = this.readValue(0xa1);
                    // A cell width of 0 falls back to the strip's full width, the same default
                    // computeLayout uses.
                    if (h == 0) {
                        h = tex.getWidth();
                    }
                    // The anchor 20 keeps the number at the left edge, and cellHeight assumes the
                    // strip is ten equal digit cells.
                    drawNumber(renderer, tex, 0, 0, this.readValue(0xb4), intVal, limit > 0, 20, h, tex.getHeight() / 10);
                }
                break;

            case 15:
                int fixed = this.readValue(209);
                long intVal = this.readValue(148);
                int segLen = this.readValue(0x71);
                int segThick = this.readValue(0x81);
                int color = this.readColor(0xf4);
                boolean useNil = this.readValue(0xe1) > 0;

                renderer.setColor(color);
                String digits = Long.toString(intVal);
                int fill = digits.length();
                if (fixed > fill) {
                    // '@' pads are skipped in the drawing loop below, so a field without zero
                    // padding shows blanks.
                    digits = (useNil ? "0000000000000000" : "@@@@@@@@@@@@@@@@")
                        .substring(0, fixed - fill) + digits;
                } else {
                    fixed = fill;
                }

                int totalWidth = (segLen + segThick) * fixed - segThick;
                byte alignX = 0x14;
                int left = 0;
                // Masked with 0xd the fixed anchor 0x14 gives 4, so neither case applies and left
                // stays 0.
                switch (alignX & 0xd) {
                    case 1:
                    case 8:
                        left -= (totalWidth >> 1);
                        break;
                }
                int right = segLen + left - segThick;
                int vMid = segLen - segThick;
                int vTop = segLen + segLen - segThick;
                // Mask bits: 0x1 top, 0x2 upper right, 0x4 lower right, 0x8 bottom, 0x10 lower
                // left, 0x20 upper left, 0x40 middle. For example, 7 (0x7) lights the top and both
                // right segments.
                for (int i = 0; i < fixed; ++i) {
                    int digit = digits.charAt(i);
                    if (digit != '@') {
                        int idx = digit - '0';
                        int mask = segmentMasks[idx];
                        // A thickness of 0 or 1 uses lines; thicker segments are filled rectangles
                        // segLen long.
                        if (segThick <= 1) {
                            if ((mask & 0x1) > 0) renderer.strokeLine(left, 0, right, 0);
                            if ((mask & 0x2) > 0) renderer.strokeLine(right, 0, right, 0 + vMid);
                            if ((mask & 0x4) > 0) renderer.strokeLine(right, 0 + vMid, right, 0 + vTop);
                            if ((mask & 0x8) > 0) renderer.strokeLine(left, 0 + vTop, right, 0 + vTop);
                            if ((mask & 0x10) > 0) renderer.strokeLine(left, 0 + vMid, left, 0 + vTop);
                            if ((mask & 0x20) > 0) renderer.strokeLine(left, 0, left, 0 + vMid);
                            if ((mask & 0x40) > 0) renderer.strokeLine(left, 0 + vMid, right, 0 + vMid);
                        } else {
                            if ((mask & 0x1) > 0) renderer.fillRect(left, 0, segLen, segThick);
                            if ((mask & 0x2) > 0) renderer.fillRect(right, 0, segThick, segLen);
                            if ((mask & 0x4) > 0) renderer.fillRect(right, 0 + vMid, segThick, segLen);
                            if ((mask & 0x8) > 0) renderer.fillRect(left, 0 + vTop, segLen, segThick);
                            if ((mask & 0x10) > 0) renderer.fillRect(left, 0 + vMid, segThick, segLen);
                            if ((mask & 0x20) > 0) renderer.fillRect(left, 0, segThick, segLen);
                            if ((mask & 0x40) > 0) renderer.fillRect(left, 0 + vMid, segLen, segThick);
                        }
                    }
                    // Every place advances, blanks included, so digits stay right-aligned within
                    // the field.
                    left += segLen + segThick;
                    right = left + segLen - segThick;
                }
        }
    }

    /**
     * Reads the header in a fixed order: sizeCode, alignX, alignY, spanCount, spanLength,
     * alignFlags, the short layoutBits, styleFlags, then an unsigned length byte. After that come
     * one, two or three payloads of 7 + length bytes. Only the payloads whose styleFlags bit is
     * set are present in the stream; the others share the array of the level below.
     */
    public void load(DataInputStream ds) throws IOException {
        this.sizeCode = (short) ds.readByte();
        this.alignX = ds.readByte();
        this.alignY = ds.readByte();
        this.spanCount = ds.readByte();
        this.spanLength = ds.readByte();
        this.alignFlags = ds.readByte();
        this.layoutBits = ds.readShort();
        this.styleFlags = ds.readByte();
        int dataLen = ds.readUnsignedByte();

        dataLen = 7 + dataLen;
        this.primaryData = new byte[dataLen];
        // Each payload is read in full before the next field is read.
        ds.readFully(this.primaryData, 0, dataLen);
        if ((this.styleFlags & 4) == 0) {
            this.secondaryData = this.primaryData;
        } else {
            this.secondaryData = new byte[dataLen];
            ds.readFully(this.secondaryData, 0, dataLen);
        }

        if ((this.styleFlags & 8) == 0) {
            this.tertiaryData = this.secondaryData;
        } else {
            this.tertiaryData = new byte[dataLen];
            ds.readFully(this.tertiaryData, 0, dataLen);
        }
    }

    /**
     * Sets the same text for all three modes; where arrays are shared, the same slot is simply
     * written more than once.
     */
    public void setText(String text) {
        this.primaryTexts[0] = text;
        this.secondaryTexts[0] = text;
        this.tertiaryTexts[0] = text;
        this.owner.template.owner.needsLayout = true;
    }

    /**
     * Index 0 resolves to the current mode. Indices outside -1 to 3 change nothing but still mark
     * the owner for layout.
     */
    public void setTextAt(String s, int index) {
        switch (index) {
            // Index -1 sets all three; 1 sets primary and 3 sets tertiary, the same mode
            // numbering used by getText.
            case -1: // 0xffffffff
                this.primaryTexts[0] = s;
                this.secondaryTexts[0] = s;
                this.tertiaryTexts[0] = s;
                break;
            case 0:
                this.setTextAt(s, this.mode);
                break;
            case 1:
                this.primaryTexts[0] = s;
                break;
            case 2:
                this.secondaryTexts[0] = s;
                break;
            case 3:
                this.tertiaryTexts[0] = s;
                break;
        }
        this.owner.template.owner.needsLayout = true;
    }

    /**
     * computeLayout calls this with true for kinds without their own sizing and with false after
     * every layout.
     */
    protected void adjustLayout(boolean b, short w, short h) {
    }

    protected boolean handleEvent(Widget2 w, byte b) {
        return false;
    }

    /**
     * Returns the reference size chosen by bits 0xf00 of code, or -32768 when a summed span holds
     * a height or base value of 0 or less. Constants are 20 for 0x000 and 16 for 0x100; 0x200 to
     * 0x400 come from the display, and unlisted values give 0.
     */
    protected int computeExtent(int code) {
        int tmp = 20;
        switch (code & 0xf00) {
            case 0:
                tmp = 20;
                break;
            case 256:
                tmp = 0x10;
                break;
            case 512:
                tmp = Display.width;
                break;
            case 768:
                tmp = Display.height;
                break;
            case 1024:
                tmp = Display.height - this.owner.template.owner.bottomGap;
                break;
            case 1536:
                tmp = 0;
                Element vi = this.owner.template;
                // Sums heightRef over spanCount elements linked by next, starting at the owner's
                // template; a spanCount of 0 gives 0.
                for (int i = 0; i < this.spanCount; ++i) {
                    if (vi.heightRef <= 0) {
                        tmp = -32768;
                        break;
                    }
                    tmp += vi.heightRef;
                    vi = vi.next;
                }
                break;
            case 1792:
                tmp = 0;
                // Sums baseValue over spanLength parts starting at index owner.kind.
                for (int i = this.owner.kind; i < this.owner.kind + this.spanLength; ++i) {
                    if (this.owner.template.parts[i].baseValue <= 0) {
                        tmp = -32768;
                        break;
                    }
                    tmp += this.owner.template.parts[i].baseValue;
                }
                break;
            case 2048:
                // A single span uses the owner's own maxValue. Longer spans add the heights of the
                // chain and subtract the first element's field 0 and the last element's field 1 of
                // paddingRule.
                if (this.spanCount == 1) {
                    tmp = this.owner.maxValue;
                } else {
                    tmp = 0;
                    Element vi2 = this.owner.template;
                    int i = 0;
                    while (i < this.spanCount - 1) {
                        if (vi2.heightRef <= 0) {
                            return -32768;
                        }
                        tmp += vi2.heightRef;
                        ++i;
                        vi2 = vi2.next;
                    }
                    tmp = tmp + vi2.heightRef - Widget.extractField(this.owner.template.paddingRule, 0, 4, 15) - Widget.extractField(vi2.paddingRule, 1, 4, 15);
                }
                break;
            case 2304:
                // As for 0x800, but over parts: a single part uses minValue, and the sum loses the
                // owner's field 2 and the last part's field 3 of flags.
                if (this.spanLength == 1) {
                    tmp = this.owner.minValue;
                } else {
                    tmp = 0;
                    for (int i = this.owner.kind; i < this.owner.kind + this.spanLength; ++i) {
                        if (this.owner.template.parts[i].baseValue <= 0) {
                            return -32768;
                        }
                        tmp += this.owner.template.parts[i].baseValue;
                    }
                    tmp = tmp - Widget.extractField(this.owner.flags, 2, 4, 15) - Widget.extractField(this.owner.template.parts[this.owner.kind + this.spanLength - 1].flags, 3, 4, 15);
                }
                break;
            default:
                tmp = 0;
        }

        return tmp;
    }

    public Element getNode() {
        return this.owner.template;
    }

    /**
     * Writes the field into all three payloads; where they share an array, the same bytes are
     * written more than once.
     */
    public void writeAll(int wireOffset, int value) {
        this.writeBytes(wireOffset, value, 1);
        this.writeBytes(wireOffset, value, 2);
        this.writeBytes(wireOffset, value, 3);
    }

    public void setTextForMode(String text) {
        this.setTextAt(text, this.mode);
    }

    /**
     * Height chosen by alignFlags: 17 for 1, 24 for 8 or 64, and 20 otherwise.
     */
    protected int defaultHeight() {
        int tmp = 20;
        switch (this.alignFlags & 0xff) {
            case 1:
                tmp = 17;
                break;
            case 8:
            case 64:
                tmp = 24;
                break;
        }
        return tmp;
    }

    // the low nibble of the offset is the field length in bytes, the rest is the start index
    public int readValue(int wireOffset) {
        // Fields are big-endian. For example, 0xa4 reads four bytes from index 10, and 0x82 two
        // bytes from index 8. Bytes past the end of the payload are left out, so a field cut short
        // by the end yields fewer bytes.
        int fieldLen = wireOffset & 0xf;
        int byteOffset = wireOffset >> 4;
        int result = 0;
        byte[] payload;

        if (this.mode == 2) {
            payload = this.secondaryData;
        } else if (this.mode == 3) {
            payload = this.tertiaryData;
        } else {
            payload = this.primaryData;
        }

        for (int i = 0; byteOffset < payload.length && i < fieldLen; ++i, ++byteOffset) {
            result = result << 8 | payload[byteOffset] & 0xff;
        }
        return result;
    }

    /**
     * Returns null when the id field is 0 or negative, or when the archive named by archiveField
     * is missing.
     */
    protected BitmapImage getImage(int archiveField, int imageIdField) {
        // The id is cut to a short, so two-byte fields from 0x8000 up read as negative and give no
        // image.
        short imgIdx = (short) this.readValue(imageIdField);

        BitmapImage img;
        if (imgIdx <= 0) {
            img = null;
        } else {
            BinArchive bin = this.owner.template.owner.listener.getEntry(this.readValue(archiveField));
            img = bin == null ? null : bin.getEntry(imgIdx);
        }
        return img;
    }

    /**
     * A four-byte field of all 0xff bytes reads as -1 and means "no colour"; any other value keeps
     * only its RGB bytes.
     */
    public int readColor(int wireOffset) {
        int complete = this.readValue(wireOffset);
        if (complete == -1) {
            return -1;
        }
        return complete & 0xffffff;
    }

    public String getText() {
        return this.mode == 2 ? this.secondaryTexts[0] : (this.mode == 3 ? this.tertiaryTexts[0] : this.primaryTexts[0]);
    }

    public int getIndex() {
        return 0;
    }

    /**
     * Only a key press in mode 3 activates the widget; other modes ignore it.
     */
    public void onKey(int key) {
        if (this.mode == 3) {
            this.activate();
        }
    }

    /**
     * In mode 3 the item is set to state 2 and reports change 4. Otherwise it is set to state 3
     * when the owner is visible (also running onHide) or state 2 when it is not, and reports
     * change 3.
     */
    public void activate() {
        if (this.mode == 3) {
            this.owner.template.owner.applyItemState(this, (byte) 2);
            this.onStateChange((byte) 4);
        } else {
            this.owner.template.owner.applyItemState(this, this.owner.template.owner.visible ? (byte) 3 : (byte) 2);
            if (this.owner.template.owner.visible) {
                this.onHide();
            }

            this.onStateChange((byte) 3);
        }

    }

    protected void onShow() {
    }

    /**
     * Does nothing in mode 3; in any other mode it sets state 3 and runs onHide.
     */
    public void deactivate() {
        if (this.mode != 3) {
            this.owner.template.owner.applyItemState(this, (byte) 3);
            this.onHide();
        }

    }

    protected void onHide() {
    }

    protected void onUpdate() {
    }

    /**
     * Clears the owner's detail, hint and tip texts, then, only in mode 2, fills them for kinds 1
     * and 14 from the owner's select label and caption, or sets a fixed tip string for kinds 5, 6
     * and 10.
     */
    protected void setGlobalLabels() {
        this.owner.template.owner.detailText = "";
        this.owner.template.owner.hintText = "";
        this.owner.template.owner.tipText = "";
        if (this.mode == 2) {
            switch (this.kind) {
                case 1:
                    this.owner.template.owner.tipText = this.owner.template.owner.selectLabel;
                    this.owner.template.owner.detailText = this.owner.template.owner.caption;
                    break;
                case 5:
                case 6:
                case 10:
                    this.owner.template.owner.tipText = "输入";
                    break;
                case 14:
                    this.owner.template.owner.tipText = this.owner.template.owner.selectLabel;
                    this.owner.template.owner.detailText = this.owner.template.owner.caption;
            }
        }

    }

    /**
     * Offset along the axis of computeExtent(0x800), chosen by field 0x51: 2 centres, 0x20 aligns
     * to the far end, 0x10 keeps the padding only, and other values give 0. For example, extent
     * 40, top 20 and padding 2 centred give 2 + 10 = 12.
     */
    protected int computeLeftOffset() {
        int base = Widget.extractField(this.layoutBits, 0, 4, 15);
        switch (this.readValue(0x51)) {
            case 2:
                // The shift applies to the whole difference, since subtraction binds tighter than
                // >>.
                base += this.computeExtent(0x800) - this.top >> 1;
                break;
            case 0x10:
                break;
            case 0x20:
                base = base + this.computeExtent(0x800) - this.top;
                break;
            default:
                base = 0;
                break;
        }

        return base;
    }

    /**
     * Offset along the axis of computeExtent(0x900), chosen by alignFlags: 1 centres, 4 keeps the
     * padding, 8 aligns to the far end, 64 subtracts the 0x700 extent, 128 adds the full extent,
     * and other values give 0.
     */
    protected int computeTopOffset() {
        int adjust = 0;
        int base = Widget.extractField(this.layoutBits, 2, 4, 15);
        switch (this.alignFlags & 0xff) {
            case 1:
                adjust = (this.computeExtent(0x900) - this.left >> 1) + base;
                break;
            case 4:
                adjust = base;
                break;
            case 8:
                adjust = this.computeExtent(0x900) + base - this.left;
                break;
            case 64:
                adjust = base - this.computeExtent(0x700);
                break;
            case 128:
                adjust = this.computeExtent(0x900) + base;
                break;
            default:
                break;
        }

        return adjust;
    }

}
