/*
 * Shows one entry from a delimiter-separated list held in the widget's text, and steps through it
 * on keys and on events from linked widgets. adjustLayout splits the text into options in the
 * width pass, so that pass must run before draw, onKey or handleEvent index into options. The
 * selected index lives in value 305; each step rewrites it with writeAll and reports it with
 * onStateChange.
 */
package unnamed;

public final class OptionSelector extends Widget2 {

    // =========================================================================
    // Fields (1)
    // =========================================================================

    private String[] options;

    // =========================================================================
    // Constructor
    // =========================================================================

    public OptionSelector(AttributeNode parent) {
        super((byte) 6, parent);
    }

    // =========================================================================
    // Public Methods (1)
    // =========================================================================

    /**
     * Option selector - displays current option from a list
     * Inherits from Widget2
     */
    @Override
    public void draw(CanvasPainter g) {
        int fillColor = readColor(164);
        int borderColor = readColor(228);
        int anchor = readValue(289);

        // defaultHeight is used as the drawString anchor here. The base x follows it: 17 puts the
        // text at half the width, 24 at the full width, and any other value at 0.
        int gap = defaultHeight();

        int offsetY = Widget.extractField(anchor, 0, 2, 3);
        int offsetX = Widget.extractField(anchor, 2, 2, 3);

        int x = gap == 17 ? width >> 1 : 0;
        if (gap == 24)
            x = width;
        int index = readValue(305);
        // The outline works as in LabelText: the option is redrawn in borderColor offsetY times
        // above, by below, offsetX to the left and bx to the right.
        if (borderColor != -1 && anchor > 0) {
            g.setColor(borderColor);
            int by = Widget.extractField(anchor, 1, 2, 3);
            int bx = Widget.extractField(anchor, 3, 2, 3);
            for (int j = 0; j < offsetY; j++) {
                g.drawString(options[index], offsetX + x, j, gap);
            }
            for (int j = 1; j <= by; j++) {
                g.drawString(options[index], offsetX + x, offsetY + j, gap);
            }
            for (int j = 0; j < offsetX; j++) {
                g.drawString(options[index], j + x, offsetY, gap);
            }
            for (int j = 1; j <= bx; j++) {
                g.drawString(options[index], offsetX + j + x, offsetY, gap);
            }
        }
        g.setColor(fillColor);
        g.drawString(options[index], offsetX + x, offsetY, gap);
    }

    // =========================================================================
    // Methods
    // =========================================================================

    @Override
    protected void adjustLayout(boolean isWidth, short index, short pairVal) {
        if (isWidth) {
            String text = getText();
            // The delimiter is a character code stored in value 113.
            char delimiter = (char) readValue(113);
            options = TextLines.splitByChar(text, delimiter);
            height = 20 + Widget.extractPair(readValue(289), 1, 2, 3);
            top = height + Widget.extractPair(layoutBits, 1, 4, 15);
            // With index -1, the width follows the widest option plus the anchor's slot 0 pair, so
            // changing the selection never resizes the widget.
            if (index == -1) {
                int max = 0;
                for (int i = 0; i < options.length; i++) {
                    int w = GameView.pool.stringWidth(options[i]);
                    if (max < w) {
                        max = w;
                    }
                }
                width = max + Widget.extractPair(readValue(289), 0, 2, 3);
                left = width + Widget.extractPair(layoutBits, 0, 4, 15);
            }
        }
    }

    @Override
    protected boolean handleEvent(Widget2 w, byte eventID) {
        // Event 1 from the widget whose sizeCode equals value 145 steps back, and from the one
        // matching value 129 steps forward. Each branch sets this selector as the owner's
        // focusedItem first and calls deactivate after the step.
        if (eventID == 1) {
            if (w.sizeCode == readValue(145)) {
                getNode().owner.focusedItem = this;
                onKey(21);
                deactivate();
                return true;
            }
            else if (w.sizeCode == readValue(129)) {
                getNode().owner.focusedItem = this;
                onKey(22);
                deactivate();
                return true;
            }
        }
        // In mode 2, events 18 and 19 step back and forward. These are event IDs, not the key
        // codes that onKey reads, where 19 moves focus.
        if (mode == 2) {
            switch (eventID) {
                case 18:
                    onKey(21);
                    deactivate();
                    return true;
                case 19:
                    onKey(22);
                    deactivate();
                    return true;
            }
        }
        return false;
    }

    @Override
    public int getIndex() {
        return readValue(305);
    }

    @Override
    public void onKey(int code) {
        // Key codes come in pairs: 9/19 and 15/20 move focus, 11/21 and 13/22 step the option, and
        // 12/23 activate. Code 4 activates only in mode 3.
        switch (code) {
            case 4:
                if (mode == 3)
                    activate();
                break;
            case 9:
            case 19:
                owner.template.owner.focusPrevious();
                break;
            case 11:
            case 21:
                int index = readValue(305);
                // The new index is computed over options.length and written to value 305; the
                // owner's needsLayout is cleared before onStateChange(2) reports the change.
                writeAll(305, GameView.prevIndex(index, options.length, true));
                owner.template.owner.needsLayout = false;
                onStateChange((byte) 2);
                break;
            case 12:
            case 23:
                activate();
                break;
            case 13:
            case 22:
                index = readValue(305);
                writeAll(305, GameView.nextIndex(index, options.length, true));
                owner.template.owner.needsLayout = false;
                onStateChange((byte) 2);
                break;
            case 15:
            case 20:
                owner.template.owner.focusNext();
                break;
        }
    }

    @Override
    protected void onShow() {
        // Showing the selector always leaves it deactivated.
        deactivate();
    }

    @Override
    protected void setGlobalLabels() {
        // Mode 3 replaces the detail label and blanks the hint and tip with a single space; other
        // modes keep the inherited labels.
        if (mode == 3) {
            owner.template.owner.detailText = "确定";
            owner.template.owner.hintText = " ";
            owner.template.owner.tipText = " ";
        }
        else {
            super.setGlobalLabels();
        }
    }
}
