/*
 * Holds one row of a Widget's layout: a height rule, a padding rule, its AttributeNode parts, and
 * a next link chaining rows from owner.firstRow. read fills a row from a stream, and duplicate
 * clones it into consecutive rows. layout sizes the row in phases: phase 0 resets every size to
 * the -32768 sentinel, and later phases fill only the sizes still negative. Height rules are
 * 16-bit codes decoded by resolveSize, and its relative kinds take a base value from resolveValue.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Element {

    // =========================================================================
    // Fields (11)
    // =========================================================================

    short paddingRule;
    public AttributeNode[] parts;
    public Element next;
    public byte mode;
    /**
     * Padded width and height; a negative value means unresolved, and -32768 is the sentinel set
     * in phase 0.
     */
    protected int widthRef;
    protected int heightRef;
    /**
     * Width and height inside the padding: widthRef and heightRef minus the slot 0 and slot 1
     * pairs of paddingRule.
     */
    protected int x;
    protected int y;
    /**
     * Height rule decoded by resolveSize; -1 means layout takes the height from the parts' content
     * instead.
     */
    private short sizeExpr;
    public Widget owner;
    public short index;

    // =========================================================================
    // Constructor
    // =========================================================================

    public Element(Widget owner, short index) {
        this.owner = owner;
        this.index = index;
    }

    // =========================================================================
    // Methods
    // =========================================================================

    protected int resolveSize(short rule, int pass) {
        // Stays -32768 for kind 0x3000 and whenever a percentage cannot be resolved yet, so
        // callers treat the result as unresolved.
        int value = -32768;
        switch (rule & 0x7000) {
            case 0x0000:
                value = rule & 0xFFF;
                break;
            case 0x1000:
                value = -(rule & 0xFFF);
                break;
            case 0x2000:
                int pct = rule & 0xFF;
                // Pass 1 takes a share of the owner's inner height left after every row that is
                // not a percentage row, so this row is skipped too. Rule 0x2032 (50) with
                // innerHeight 300 and one fixed 100 px row gives (300-100)*50/100 = 100; other
                // passes use owner.prefWidth.
                if (pass == 1) {
                    int heightAdjust = owner.innerHeight;
                    if (heightAdjust < 0)
                        break;
                    Element row = owner.firstRow;
                    for (int r = 0; r < owner.rowCount; r++, row = row.next) {
                        if (row.sizeExpr == -1 || (row.sizeExpr & 0x7000) != 0x2000) {
                            // A fixed row without a height yet makes the remainder unknown, so the
                            // sentinel is returned and a later phase retries.
                            if (row.heightRef <= 0)
                                return value;
                            heightAdjust -= row.heightRef;
                        }
                    }
                    value = heightAdjust * pct / 100;
                }
                else {
                    value = owner.prefWidth * pct / 100;
                }
                break;
            case 0x4000:
                // Kinds 0x4000 to 0x7000 adjust a resolveValue base by the low byte. For example,
                // 0x4105 is base 16 plus 5, giving 21; 0x6000 scales by tenths and 0x7000 by
                // hundredths.
                value = resolveValue(rule) + (rule & 0xFF);
                break;
            case 0x5000:
                value = resolveValue(rule) - (rule & 0xFF);
                break;
            case 0x6000:
                value = resolveValue(rule) * (rule & 0xFF) / 10;
                break;
            case 0x7000:
                value = resolveValue(rule) * (rule & 0xFF) / 100;
                break;
        }
        return value;
    }

    public void setHeight(int px) {
        this.heightRef = px;
    }

    /**
     * Stream order: size rule, padding rule, one unsigned byte of part count, then that many
     * parts, each reading its own bytes right after it is built.
     */
    public void read(DataInputStream dis) throws IOException {
        sizeExpr = dis.readShort();
        paddingRule = dis.readShort();
        int subCount = dis.readUnsignedByte();
        parts = new AttributeNode[subCount];
        // i is an int, so every part count up to 255 indexes the array directly.
        int i = 0;
        while (i < subCount) {
            parts[i] = new AttributeNode(this, (byte) i);
            parts[i].read(dis);
            i++;
        }
    }

    /**
     * Phase 0 clears all four sizes; after that only negative sizes are recomputed, so values
     * found in earlier phases are kept.
     */
    protected void layout(int phase) {
        if (phase == 0) {
            widthRef = heightRef = x = y = -32768;
        }
        if (mode == 2) {
            widthRef = heightRef = x = y = 1;
        }
        else {
            if (widthRef < 0) {
                widthRef = owner.innerWidth - owner.contentWidth;
                if (widthRef != -32768)
                    x = widthRef - Widget.extractPair(paddingRule, 0, 4, 15);
            }
            if (heightRef < 0 && sizeExpr != -1) {
                heightRef = resolveSize(sizeExpr, 1);
                if (heightRef != -32768)
                    y = heightRef - Widget.extractPair(paddingRule, 1, 4, 15);
            }
            // Parts resolve after the rule-based sizes are set, and before the content-based
            // height below reads their currentValue.
            for (int p = 0; p < parts.length; p++) {
                parts[p].resolve(phase);
            }
            // With no rule, height is the tallest part. A resolved part gives its currentValue. An
            // unresolved part gives its tallest single-span child top plus the part's slot 1
            // padding, skipping children whose value 97 is 2; in phase 0, an unresolved part
            // leaves the height unresolved.
            if (heightRef < 0 && sizeExpr == -1) {
                int best = -32768;
                for (int p = 0; p < parts.length; p++) {
                    AttributeNode node = parts[p];
                    if (node.currentValue < 0) {
                        if (phase == 0) {
                            best = -32768;
                            break;
                        }
                        int pad = Widget.extractPair(node.flags, 1, 4, 15);
                        for (int i = 0; i < node.children.length; i++) {
                            if (node.children[i].top >= 0 && node.children[i].
                                spanCount <= 1 && node.children[i].readValue(97) != 2 && best < node.children[i].top + pad) {
                                best = node.children[i].top + pad;
                            }
                        }
                    }
                    else if (best < node.currentValue) {
                        best = node.currentValue;
                    }
                }
                // Only a non-negative result is kept; y is the content height, and heightRef adds
                // the row's own slot 1 padding.
                if (best >= 0) {
                    y = best;
                    heightRef = y + Widget.extractPair(paddingRule, 1, 4, 15);
                }
            }
        }
    }

    protected int resolveValue(int rule) {
        int value = 0;
        switch (rule & 0xf00) {
            case 0x000:
                value = 20;
                break;
            case 0x100:
                value = 16;
                break;
            case 0x200:
                value = Display.width;
                break;
            case 0x300:
                value = Display.height;
                break;
            case 0x400:
                value = Display.height - owner.bottomGap;
                break;
            case 0x600:
                value = owner.prefHeight;
                break;
            case 0x700:
                value = owner.prefWidth;
                break;
            case 0x800:
                value = owner.innerHeight;
                break;
            case 0x900:
                value = owner.innerWidth - owner.contentWidth;
                break;
        }
        return value;
    }

    /**
     * Makes this row the first of count rows. Copies get indices 1 to count-1, share both rules
     * and get their own copied parts. Each copy is spliced in right after the previous one, so the
     * old next follows the last copy, and owner.rowCount grows by one per copy. A count of 1 or
     * less only resets index and flags layout.
     */
    public void duplicate(int count) {
        index = 0;
        Element prev = this;
        short i = 1;
        while (i < count) {
            Element copy = new Element(owner, i);
            copy.paddingRule = paddingRule;
            copy.sizeExpr = sizeExpr;
            copy.parts = new AttributeNode[parts.length];
            for (int j = 0; j < parts.length; j++) {
                copy.parts[j] = parts[j].copy(copy);
            }
            Element oldNext = prev.next;
            prev.next = copy;
            copy.next = oldNext;
            owner.rowCount++;
            prev = copy;
            i++;
        }
        owner.needsLayout = true;
    }

    /**
     * Returns the first child, in part order then child order, whose sizeCode equals id; returns
     * null for a negative id or no match.
     */
    public Widget2 findById(int id) {
        if (id >= 0) {
            for (int p = 0; p < parts.length; p++) {
                for (int c = 0; c < parts[p].children.length; c++) {
                    if (parts[p].children[c].sizeCode == id) {
                        return parts[p].children[c];
                    }
                }
            }
            return null;
        }
        return null;
    }
}
