package unnamed;

/**
 * The hub's wrapped-text box (GameScreen.textBox): draws a description or question text from x 10
 * in lines of at most the screen width less 20 pixels, one 20-pixel line under the other from y,
 * in the colour the caller has set. A text with more lines than the box shows scrolls up one line
 * every 20 frames and then starts again from its first line; scrollOffset counts those frames, and
 * the screens set it to 0 when they put another text in the box.
 */
public final class TextBox {
    /** Frames the current text has been shown. */
    public int scrollOffset;
    private String text;
    /** [0] the line count, [i + 1] the length of line i (TextLines.wrapBreaksCjk). */
    private byte[] breaks;

    public void drawText(CanvasPainter g, String text, int y, int lines) {
        if (text == null) {
            return;
        }
        if (!text.equals(this.text)) {
            this.text = text;
            // Line lengths are kept in bytes, so a line holds at most 127 characters.
            this.breaks = TextLines.wrapBreaksCjk(text, Display.width - 20, 127);
        }
        final int count = this.breaks[0];
        int first = 0;
        if (count > lines && lines > 0) {
            first = this.scrollOffset / 20 % (count - lines + 1);
            ++this.scrollOffset;
        }
        int start = 0;
        for (int i = 0; i < first; ++i) {
            start += this.breaks[i + 1];
        }
        for (int i = first; i < count && i < first + lines; ++i) {
            final int end = start + this.breaks[i + 1];
            g.drawString(text.substring(start, end), 10, y, 20);
            start = end;
            y += 20;
        }
    }

    /**
     * The detail of a skill on the learn and training lists (BackpackScreen modes 38, 79, 80, 81):
     * its description in lines rows from y, then on the row below the fee of learning it (training
     * it, with training): gold and copper, the first two fields of the row's packed price, and the
     * guild contribution of its third field (ItemDataTable.extractField 0, 1 and 5, as the shop
     * tips read a price). Nothing is written on that row when the skill is free.
     */
    public void drawCharacterInfo(CanvasPainter g, String text, int y, int lines, int gold, int copper, int contribution, boolean training) {
        this.drawText(g, text, y, lines);
        String fee = "";
        if (gold != 0) {
            fee += gold + "\u91d1";
        }
        if (copper != 0) {
            fee += copper + "\u94dc";
        }
        if (contribution != 0) {
            fee += " \u5e2e\u8d21:" + contribution;
        }
        if (fee.length() > 0) {
            g.drawString((training ? "\u4fee\u70bc" : "\u5b66\u4e60") + "\u82b1\u8d39:" + fee, 10, y + lines * 20, 20);
        }
    }
}
