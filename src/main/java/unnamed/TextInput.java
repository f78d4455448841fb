package unnamed;

/**
 * Single-line text input widget supporting multi-tap letter entry, numeric input
 * and symbol input. The allowed modes are the bits of attribute 113, tested by
 * {@link #supportsMode}. Scrolls the text horizontally and shows a blinking cursor.
 */
public final class TextInput extends Widget2 {

    /**
     * Currently active input mode: 0 = none, 1 = numeric, 2 = lowercase ABC,
     * 4 = uppercase ABC, 8 = symbol/special keyboard.
     */
    public static byte inputMode;

    /**
     * Character selection groups for T9 key mapping. Index matches the numpad
     * key code minus 48 (i.e., '0' through '9').
     */
    private static String[] keyLetters = new String[]{" 0", "@./:&=?#*-_+%1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};

    /**
     * Horizontal character/cursor position within the text buffer.
     */
    private static int cursorPosition = 0;

    /**
     * Number of consecutive taps on the current T9 key.
     */
    private static byte tapCount = 0;

    /**
     * Currently pending T9 key code (negative = no key pending).
     */
    private static byte pendingKey;

    /**
     * Cursor blink counter (0-7, visible when < 4).
     */
    private static byte cursorBlink;

    /**
     * Scroll offset in pixels when text is wider than the widget.
     */
    private int scrollOffset;

    /**
     * The current text content being edited.
     */
    private StringBuffer buffer;

    public TextInput(AttributeNode from) {
        super((byte) 10, from);
        this.scrollOffset = 0;
        this.buffer = new StringBuffer();
    }

    /**
     * Delete the character before the cursor when Back or Backspace is pressed.
     */
    private void drawTiledImage() {
        if (pendingKey < 0 && cursorPosition > 0) {
            this.buffer.delete(cursorPosition - 1, cursorPosition);
            --TextInput.cursorPosition;
        }

        this.reset(false);
    }

    /**
     * Render the text content. In mode 3, scrolls horizontally to keep the cursor
     * visible within the widget width and draws the cursor.
     */
    @Override
    public void draw(CanvasPainter painter) {
        String text = this.buffer.toString();
        int color = this.readColor(132);
        painter.setColor(color);
        int cursorX;
        if (this.mode != 3) {
            painter.drawString(text, 0, 0, 20);
        } else {
            cursorX = GameView.pool.substringWidth(text, 0, cursorPosition);
            if (this.scrollOffset + cursorX < 0) {
                this.scrollOffset -= this.scrollOffset + cursorX;
            }

            if (this.scrollOffset + cursorX >= this.width - 16) {
                this.scrollOffset -= this.scrollOffset + cursorX - (this.width - 16);
            }

            painter.drawString(text, this.scrollOffset, 0, 20);
            this.drawKeyChar(painter, this.scrollOffset + cursorX, 0, color);
        }

    }

    /**
     * Draw the blinking cursor or the pending multi-tap character.
     * When no key is pending, a simple vertical bar blinks at the cursor position.
     * When a key is pending, the actual pending character is shown in inverted colors.
     *
     * @param painter target canvas painter
     * @param x       x-position in pixels
     * @param y       y-position in pixels
     * @param color   text color
     */
    void drawKeyChar(CanvasPainter painter, int x, int y, int color) {
        cursorBlink++;
        cursorBlink = (byte) (cursorBlink & 7);
        if (pendingKey < 0) {
            if (cursorBlink < 4) {
                painter.setColor(color);
                painter.strokeLine(x, y, x, y + 20 - 1);
            }
        } else {
            byte currentMode = inputMode;
            byte key = pendingKey;
            byte taps = tapCount;
            char ch;
            if (key < 0) {
                ch = '\u0000';
            } else {
                int code;
                switch (currentMode) {
                    case 1:
                        code = key + 48;
                        break;
                    case 2:
                        if (this.supportsMode((byte) 8) || pendingKey > 1) {
                            taps = (byte) (taps % keyLetters[key].length());
                            code = keyLetters[key].charAt(taps);
                            break;
                        }

                        code = keyLetters[key].charAt(keyLetters[key].length() - 1);
                        break;
                    case 4:
                        if (this.supportsMode((byte) 8) || pendingKey > 1) {
                            char shown;
                            shiftCase:
                            {
                                taps = (byte) (taps % keyLetters[key].length());
                                ch = keyLetters[key].charAt(taps);
                                if (pendingKey <= 1) {
                                    shown = ch;
                                } else {
                                    // the last character of a key group is a digit and keeps its case
                                    if (taps >= keyLetters[key].length() - 1) {
                                        break shiftCase;
                                    }

                                    shown = (char) (ch - 32);
                                }

                                code = shown;
                                break;
                            }
                        } else {
                            ch = keyLetters[key].charAt(keyLetters[key].length() - 1);
                        }

                        code = ch;
                        break;
                    default:
                        code = 0;
                }

                ch = (char) code;
            }

            if (ch > 0) {
                painter.setColor(255);
                painter.fillRect(x, y, GameView.pool.measureChar(ch), 20);
                painter.setColor(16777215);
                painter.drawChar(ch, x, y, 20);
            }
        }

    }

    /**
     * Reset editing state and optionally select the first supported input mode.
     * The mode bits 1, 2, 4 and 8 are tested in that order and the first one set
     * in attribute 113 is chosen.
     *
     * @param reinit true to re-initialize mode from attribute 113, false to just reset cursor
     */
    void reset(boolean reinit) {
        if (reinit) {
            int modeMask = this.readValue(113);
            byte modeBit;
            if (modeMask != 0) {
                modeBit = 0;
                int attempt = 0;

                while (true) {
                    if (attempt > 4) {
                        modeBit = 0;
                        break;
                    }

                    if (modeBit == 0) {
                        modeBit = 1;
                    } else {
                        modeBit <<= 1;
                        if (modeBit > 8) {
                            modeBit = 1;
                        }
                    }

                    if (GameView.hasBit(modeMask, modeBit)) {
                        break;
                    }

                    ++attempt;
                }
            } else {
                modeBit = 0;
            }

            inputMode = modeBit;
            cursorPosition = 0;
        }

        if (cursorPosition < 0) {
            cursorPosition = 0;
        }

        if (cursorPosition > this.buffer.length()) {
            cursorPosition = this.buffer.length();
        }

        pendingKey = -1;
        tapCount = 0;
    }

    /**
     * Initialize the text buffer with the widget's text content during layout.
     */
    @Override
    protected void adjustLayout(boolean reset, short p2Width, short p2Height) {
        if (reset) {
            String text = this.getText();
            this.buffer = new StringBuffer(text);
            this.height = 20;
            this.top = this.height + Widget.extractPair(this.layoutBits, 1, 4, 15);
            if (p2Width == -1) {
                this.width = GameView.pool.stringWidth(text);
                this.left = this.width + Widget.extractPair(this.layoutBits, 0, 4, 15);
            }

        }
    }

    /**
     * Test whether an input mode is enabled in the widget's attribute 113 bit mask.
     *
     * @param modeBit mode bit to test (1, 2, 4, or 8)
     * @return true if the input mode is supported
     */
    public boolean supportsMode(byte modeBit) {
        int modeMask = this.readValue(113);
        return GameView.hasBit(modeMask, modeBit);
    }

    @Override
    public void onKey(int key) {
        this.handleKey(key);
    }

    public void onKeyRepeat(int key) {
        switch (key) {
            case 4:
            case 67:
                this.drawTiledImage();
            case 5:
            default:
                return;
            case 21:
                if (pendingKey < 0) {
                    cursorPosition = GameView.prevIndex(cursorPosition, this.buffer.length() + 1, false);
                    this.reset(false);
                }
                break;
            case 22:
                if (pendingKey < 0) {
                    cursorPosition = GameView.nextIndex(cursorPosition, this.buffer.length() + 1, false);
                    this.reset(false);
                }
        }

    }

    /**
     * Dispatch a key press. Special keys handled directly:
     * <ul>
     *   <li>4/67 -- delete character before cursor</li>
     *   <li>19/20 -- move the focus and commit the text</li>
     *   <li>21/22 -- move the cursor left/right</li>
     *   <li>23 -- activate and commit the text</li>
     * </ul>
     * Otherwise, if the key is a printable character and the corresponding
     * input mode is active, insert the character at the cursor.
     *
     * @param key the pressed key code
     */
    public void handleKey(int key) {
        switch (key) {
            case 4:
            case 67:
                this.drawTiledImage();
            case 5:
                break;
            case 19:
                owner.template.owner.focusPrevious();
                this.onUpdate();
                break;
            case 20:
                owner.template.owner.focusNext();
                this.onUpdate();
                break;
            case 21:
                if (pendingKey < 0) {
                    cursorPosition = GameView.prevIndex(cursorPosition, this.buffer.length() + 1, false);
                    this.reset(false);
                }
                break;
            case 22:
                if (pendingKey < 0) {
                    cursorPosition = GameView.nextIndex(cursorPosition, this.buffer.length() + 1, false);
                    this.reset(false);
                }
                break;
            case 23:
                this.activate();
                this.onUpdate();
                break;
            default:
                if (this.supportsMode((byte) 8) && "@./:&=?#*-_%+!()[]{}<>$\\\"';,|~`^            ".indexOf(key) >= 0) {
                    this.insertChar(key);
                    this.reset(false);
                } else if (this.supportsMode((byte) 1) && 48 <= key && key <= 57) {
                    this.insertChar(key);
                    this.reset(false);
                } else if ((this.supportsMode((byte) 4) || this.supportsMode((byte) 2)) && 97 <= key && key <= 122) {
                    this.insertChar(inputMode == 2 ? Character.toLowerCase((char) key) : Character.toUpperCase((char) key));
                    this.reset(false);
                }
        }

    }

    /**
     * Insert a character at the current cursor position, respecting the maximum
     * text length defined in attribute 193. If the buffer has reached the
     * limit, the character is not inserted.
     *
     * @param ch character code to insert
     */
    public void insertChar(int ch) {
        int maxLength = this.readValue(193);
        if (maxLength <= 0 || this.buffer.length() < maxLength) {
            if (cursorPosition >= 0) {
                if (cursorPosition > this.buffer.length()) {
                    cursorPosition = this.buffer.length();
                }

                this.buffer.insert(cursorPosition, (char) ch);
                ++TextInput.cursorPosition;
            }
        }
    }

    @Override
    protected void onHide() {
        this.reset(true);
    }

    @Override
    protected void onUpdate() {
        this.setTextAt(this.buffer.toString(), -1);
    }

    /**
     * In mode 3, show a confirm label and blank the other two soft key labels.
     * Otherwise defer to the default labels.
     */
    @Override
    protected void setGlobalLabels() {
        if (mode == 3) {
            owner.template.owner.detailText = "\u786e\u5b9a";
            owner.template.owner.hintText = " ";
            owner.template.owner.tipText = " ";
        } else {
            super.setGlobalLabels();
        }
    }
}
