/*
 * Shows an integer as a row of zero-padded 16-pixel digit cells, one cell per digit of the maximum
 * value (value 180), and in mode 3 highlights one digit. onHide hands the current value and its
 * limits to the shared static dialog, and records this widget in active.
 */
package unnamed;

public final class NumberInput extends Widget2 {

    // =========================================================================
    // Global Fields (2)
    // =========================================================================

    public static unnamed.TextListener dialog;
    /**
     * Set by onHide to the widget whose value the shared dialog is editing; dialog must be set
     * before any NumberInput is hidden.
     */
    public static NumberInput active;

    // =========================================================================
    // Fields (2)
    // =========================================================================

    private byte decimals;
    /**
     * Cell count: the number of characters in the maximum value written in decimal.
     */
    private byte digits;

    // =========================================================================
    // Constructor
    // =========================================================================

    public NumberInput(AttributeNode parent) {
        super((byte) 5, parent);
    }

    // =========================================================================
    // Private Methods (1)
    // =========================================================================

    private int pow10(int n) {
        int value = 1;
        while (n > 0) {
            value *= 10;
            n--;
        }
        return value;
    }

    // =========================================================================
    // Public Methods (2)
    // =========================================================================

    /**
     * Numeric input - displays and edits number with individual digit editing
     * Inherits from Widget2
     */
    @Override
    public void draw(CanvasPainter g) {
        int value = readValue(244);
        int borderColor = readColor(340);
        int fillColor = readColor(404);
        int textColor = readColor(468);
        if (mode == 3) {
            g.setColor(fillColor);
            // decimals counts the highlighted digit from the right, so the cell is at column
            // digits-decimals-1; for example, 4 digits with decimals 1 gives column 2, at x 32.
            g.fillRect((digits - decimals - 1) * 16, 0, 16, height);
        }
        String s = "" + value;
        int pos = 8;
        g.setColor(borderColor);
        // Cells fill left to right from the highest place, using '0' where the value has no digit,
        // so 37 in 4 cells shows 0037; pos is the centre of each 16 px cell.
        for (int i = digits - 1; i >= 0; i--, pos += 16) {
            if (s.length() <= i)
                g.drawChar('0', pos, 0, 17);
            else
                g.drawChar(s.charAt(s.length() - i - 1), pos, 0, 17);
        }

        if (mode == 3) {
            g.setColor(textColor);
            // The highlighted digit is redrawn in textColor: value 1234 with decimals 1 gives
            // 1234/10%10 = 3, drawn at x 40.
            int value1 = value / pow10(decimals) % 10;
            g.drawChar((char) (value1 + 48), (digits - decimals - 1) * 16 + 8, 0, 17);
        }
    }

    // =========================================================================
    // Methods
    // =========================================================================

    @Override
    protected void adjustLayout(boolean isWidth, short index, short pairVal) {
        // Only the width pass sizes the widget: a maximum of 999 gives 3 digits, width 48 and
        // height 20, and left and top add the layoutBits pairs.
        if (isWidth) {
            String s = "" + readValue(180);
            digits = (byte) s.length();
            width = 16 * digits;
            height = 20;

            left = width + Widget.extractPair(layoutBits, 0, 4, 15);
            top = height + Widget.extractPair(layoutBits, 1, 4, 15);
        }
    }

    @Override
    public int getIndex() {
        return readValue(244);
    }

    @Override
    protected void onHide() {
        // Records this widget before opening the dialog. The dialog gets the current value and a
        // length limit equal to the maximum's digit count, then the minimum (value 116) and the
        // maximum as a message.
        active = this;
        dialog.onRecord("输入数字", "" + readValue(244), ("" + readValue(180)).length(), 999999);
        dialog.onError("最小值:" + readValue(116) + "最大值:" + readValue(180));
    }

    @Override
    protected void setGlobalLabels() {
        // Mode 3 replaces only the detail label; other modes keep the inherited labels.
        if (mode == 3) {
            owner.template.owner.detailText = "确定";
        }
        else {
            super.setGlobalLabels();
        }
    }
}
