package unnamed;

import g.Gamelet;

// Scene for message dialogs, queued messages, connection errors and the loading panel.
public final class DialogScreen extends Scene {

    // History ring-buffer capacity (must be a power of two for mask arithmetic).
    private static final int HISTORY_CAPACITY = 8;

    // Read and write positions of the queued-dialog ring buffer.
    private byte leftKey;
    /**
     * Queued dialogs are written at rightKey and read at leftKey, wrapping by mask at
     * HISTORY_CAPACITY.
     */
    private byte rightKey;

    private String[] items;

    private byte mode;
    private byte cancelMode;

    private Scene parent;
    private int parentAction;
    private int nextAction;

    public TextLines texts;

    private Widget messageLabel;

    // Read and write positions of the queued-message ring buffer.
    private byte historyRead;
    private byte historyWrite;
    // Number of queued dialogs.
    public byte historyCount;

    public int textId;

    // Number of queued messages.
    public byte historyHead;

    // Result code of the last closed dialog; 268435455 when there is none.
    public int hintColor = 268435455;
    // True while auto-dismiss timer is active.
    private boolean timerActive = false;
    // Ticks remaining before auto-dismiss.
    private int timerCount = 0;
    // Label for text without separators.
    private Widget primaryLabel;
    // Label for text split on '|' or '_' separators.
    private Widget secondaryLabel;
    // Label currently shown in the dialog.
    private Widget currentLabel;

    private String[] history = new String[HISTORY_CAPACITY];

    // Packed text id, mode and cancel mode of each queued dialog.
    private int[] historyActions = new int[HISTORY_CAPACITY];

    // Text of each queued dialog.
    private String[] historyTexts = new String[HISTORY_CAPACITY];

    public void onAction(byte keyCode, String data) {
        // Every key code first closes the dialog and marks the result with 0x5000000 plus textId;
        // the branches below reset it to 268435455 when they hand control elsewhere.
        canvas.dialogResult = keyCode;
        dismiss();
        hintColor = 0x5000000 | textId;

        if (keyCode == 0) {
            // A parentAction of -2 or lower keeps the result code; otherwise a nonzero
            // parentAction is passed back to the parent scene.
            if (parentAction > -2) {
                hintColor = 268435455;
                if (parentAction != 0) {
                    parent.setPendingMode(parentAction);
                }
            }
            return;
        }

        if (keyCode < 16) {
            if (keyCode < 10) {
                // Connection error: store the code and its message for the error panel.
                canvas.net.task.errorCode = keyCode;
                // Codes 1..9 index errorMessages directly, so that table needs at least 10
                // entries.
                canvas.net.task.errorDetail = NetTask.errorMessages[keyCode];
                // A nextAction of -2 stores the error but stays out of the error panel.
                if (nextAction != -2) {
                    hintColor = 268435455;
                    canvas.net.abort();
                    setPendingMode(41); // error panel mode
                }
                return;
            }
            // Codes 10..15: cancel the network task, refresh and switch to that mode.
            hintColor = 268435455;
            canvas.net.cancel();
            canvas.resetPanels();
            setPendingMode(keyCode);
            return;
        }

        // keyCode >= 16: nextAction selects the follow-up dialog or the server message list.
        if (nextAction > 0) {
            hintColor = 268435455;
            openMessage(nextAction, data);
        } else if (nextAction == 0) {
            hintColor = 268435455;
            openServerList();
        }
    }

    public DialogScreen(GameScreen canvas) {
        // Starts on the secondary label, which splits its text on a separator.
        super((byte) 4, 20480, canvas);
        this.primaryLabel = new Widget(this, this.canvas);
        this.primaryLabel.showCommand(this.canvas.loadingImage, 14);

        this.secondaryLabel = new Widget(this, this.canvas);
        this.secondaryLabel.showCommand(this.canvas.loadingImage, 15);
        this.currentLabel = this.secondaryLabel;
    }

    // --- Loading panel rendering ---
    private void drawMainMenu(CanvasPainter c) {
        // Transform codes for the spinner, one 4-bit nibble per step.
        final int SPINNER_TABLE = 0x5360;

        if (this.items != null) {
            // Background behind the text lines.
            canvas.fillPanel(c, 0, DialogLayout.halfHeight, Display.width, DialogLayout.bottomGap3);

            // Spinner step advances every second frame and wraps at 8.
            int spinnerTick = (GameView.frameCount >> 1) % 8;

            // Spinner icon alternates between icons 220 and 221.
            GameView.drawImageAt(
                canvas.spriteSheet.getEntry(220 + (spinnerTick % 2)),
                (Display.width >> 1), DialogLayout.bottomGap2,
                17,
                // Extract 4-bit transform code from packed table.
                SPINNER_TABLE >> (spinnerTick >> 1) * 4 & 0xF
            );

            // Draw the text lines.
            for (int i = 0; i < this.items.length; i++) {
                GameScreen.drawText(c, this.items[i], Display.width >> 1, i * 20 + DialogLayout.bottomGap, 16751929, 0, 17);
            }
            // Advance the progress counter.
            scrollX++;
        } else {
            // Without text lines the bar fills twice as fast, so it takes 50 paints instead of
            // 100.
            scrollX += 2;
        }

        // Progress bar frame (icon 222) at center.
        c.drawImageAligned(canvas.spriteSheet.getEntry(222), (Display.width >> 1), DialogLayout.bottomBase, 17);

        // Progress bar filled up to the counter, out of 100.
        canvas.drawHorizontalBar(GameView.graphics, DialogLayout.halfWidth + 2, DialogLayout.bottomBase + 2, 144, 3, 100, scrollX > 99 ? 99 : scrollX, 0);
        if (scrollX > 99) {
            scrollX = 0; // Restart the progress bar.
        }

        if (canvas.net.task == null) {
            // No active network task -- draw the cancel softkey.
            c.setColor(0); // Black.
            c.fillRect(0, Display.messageY - 2, Display.width, Display.height - Display.messageY + 2);
            GameScreen.setRightKey("取消", 16751929, 0);

            if (GameView.lastAction == 4) {
                canvas.net.abortCurrent(); // Left softkey.
            }
            return;
        }

        // Network task in progress: show cancel only when it is pending, reports ok and has run for over 5 seconds.
        if (canvas.net.task.hasPending && canvas.net.task.isOk() && System.currentTimeMillis() - canvas.net.task.startTime > 5000L) {
            c.setColor(0);
            c.fillRect(0, Display.messageY - 2, Display.width, Display.height - Display.messageY + 2);
            GameScreen.setRightKey("取消", 16751929, 0);

            if (GameView.lastAction == 4) {
                canvas.net.abortCurrent();
            }
        }
    }

    public void showDialog(int textId,String text,int mode,int cancelMode) {
        if (this.isActive()) return;
        this.timerActive = false;
        this.hintColor = 268435455;
        this.textId = textId;

        if (text != null) {
            // Pieces of text separated by '|' are merged into the configured line for textId.
            this.setLabelText(TextLines.replaceIndexed(this.texts.get(this.textId), TextLines.splitByChar(text, '|')));
        } else {
            this.setLabelText(this.texts.get(this.textId));
        }

        this.mode = (byte)mode;
        this.cancelMode = (byte)cancelMode;

        // A dialog that can be confirmed but not cancelled closes itself after 100 paints.
        if (this.mode != 0 && this.cancelMode == 0) {
            this.setTimer(100);
        }
        setPendingMode(1);
    }

    public void openWithParent(int textId,Scene parentScene,int action1,int action2) {
        this.hintColor = 268435455;
        this.textId = textId;
        this.mode = 0;
        this.cancelMode = 0;
        setPendingMode(6); // Loading panel.

        // A wait code with bit 0x100000 set is only a request tag (its low bits keep the replies
        // 0x5000000 | code apart) and has no line in texts: its panel shows no text lines.
        String titleLine = (this.textId & 0x100000) != 0 ? "" : this.texts.get(this.textId);
        // Trimmed text is checked, so a line of spaces also counts as blank.
        if (titleLine.trim().length() == 0) {
            this.items = null; // Text is blank -- show no lines.
        } else {
            this.items = TextLines.splitByChar(this.texts.get(this.textId), '|');
        }

        this.parent = parentScene;
        this.parentAction = action1;
        this.nextAction = action2;
    }

    void dismiss() {
        cancel();
    }

    // Replaces the text lines of the loading panel, e.g. with the progress of a download.
    public void showStatus(String text) {
        this.items = TextLines.splitByChar(text, '|');
    }

    public void openWithType(int textId,String text,int mode,int cancelMode) {
        if (this.isActive()) return;
        this.timerActive = false;
        this.hintColor = 268435455;
        this.textId = textId;

        this.setLabelText(text);

        this.mode = (byte)mode;
        this.cancelMode = (byte)cancelMode;

        if (this.mode != 0 && this.cancelMode == 0) {
            this.setTimer(100);
        }
        setPendingMode(1);
    }

    void setTimer(int ticks) {
        this.timerCount = ticks;
        this.timerActive = true;
    }

    public void setLabelText(String text) {
        if (text == null) {
            // Null or empty text hides the label with originY -1 and keeps the previous label
            // selected.
            this.currentLabel.originY = -1; // Hide label when text is null.
            return;
        }
        if (text.length() == 0) {
            this.currentLabel.originY = -1; // Hide label when text is empty.
            return;
        }
        // Text with '|' or '_' separators goes to the secondary label, split on that character.
        if (text.indexOf('|') >= 0) {
            this.currentLabel = this.secondaryLabel;
            this.currentLabel.itemById(0).writeAll(113, '|');
        } else if (text.indexOf('_') >= 0) {
            this.currentLabel = this.secondaryLabel;
            this.currentLabel.itemById(0).writeAll(113, '_');
        } else {
            this.currentLabel = this.primaryLabel;
        }
        this.currentLabel.itemById(0).setText(text);
        this.currentLabel.originY = 0; // Repositioned in paint() based on height.
    }

    public void openMessage(int textId,String text) {
        this.hintColor = 268435455;
        this.textId = textId;

        this.timerActive = false;

        this.setLabelText(text);

        this.mode = 1; // dialog mode
        this.cancelMode = 0;

        setTimer(100);
        setPendingMode(1); // open dialog
    }

    public void toast(String text) {
        if(!isActive()){
            setTimer(100);
            String displayText;
            if(text == null){
                displayText = "";
            }
            else{
                displayText = text;
            }
            this.hintColor = 268435455;
            this.textId = 0;
            this.setLabelText(displayText);
            this.mode = 1; // dialog mode
            this.cancelMode = 0;
            setPendingMode(1); // open dialog
        }
    }

    public void paintHud() {
        GameScreen.setFirstColor(16777096);
        this.messageLabel = new Widget(this, canvas);
        this.messageLabel.showCommand(canvas.loadingImage, 16);
        // Shows the oldest queued message, then consumes it; the caller should ensure historyHead
        // is above 0, as nothing checks it.
        String historyEntry = this.history[this.historyRead];

        // Entries with '|' delimiters are shown one part per row.
        String[] parts = TextLines.splitByChar(historyEntry, '|');
        // A new widget is built on each call, so rows from an earlier message never carry over.
        if (parts.length > 1) {
            // Create one row per part, then fill them in order.
            Element row = this.messageLabel.rowAt(0);
            row.duplicate(parts.length);

            for(int i=0; i < parts.length;i++,row = row.next){
                row.findById(0).setText(parts[i]);
            }
        } else {
            this.messageLabel.itemById(0).setText(this.history[this.historyRead]);
        }

        this.messageLabel.setHeightSpec(SizeRatios.half);
        this.messageLabel.originY = SizeRatios.third;

        this.historyRead++;
        this.historyRead &= (HISTORY_CAPACITY - 1); // Mask to wrap around ring buffer.
        this.historyHead--;

        setPendingMode(5); // message panel
    }

    public void resetHistory() {
        this.historyCount = 0; // clear both ring buffers
        this.historyHead = 0;
        this.historyWrite = 0;
        this.historyRead = 0;
        this.leftKey = 0;
        this.rightKey = 0;
    }

    public void showError() {
        // With nothing queued (a refusal that came without its text) there is nothing to show;
        // while a dialog is up (showDialog would return early) the entry stays queued.
        if (this.historyCount <= 0 || this.isActive()) {
            return;
        }
        int encoded = this.historyActions[this.leftKey];
        // Unpacks the format written by pushHistory: bits 16 and up are the text id, bits 0..7 the
        // mode and bits 8..15 the cancel mode.
        int mode1 = encoded >> 16;
        int mode2 = encoded & 0xFF;
        int mode3 = encoded >> 8 & 0xFF;
        this.showDialog(mode1,this.historyTexts[this.leftKey],mode2,mode3);
        this.leftKey++;
        this.leftKey &= (HISTORY_CAPACITY - 1); // Mask to wrap around ring buffer.
        this.historyCount--;
    }

    public void addHistory(String text) {
        this.history[this.historyWrite] = text;
        this.historyWrite++;
        this.historyWrite &= (HISTORY_CAPACITY - 1); // Mask to wrap around ring buffer.
        this.historyHead++;

        // Once eight entries are queued, further adds overwrite the oldest slot while the count
        // stays at eight, though the read position does not move.
        if (this.historyHead > HISTORY_CAPACITY) {
            this.historyHead = HISTORY_CAPACITY;
        }
    }

    public void addHistoryText(String text) {
        this.historyTexts[this.rightKey] = text;
        // 16252929 is 0xF80001: text id 248, mode 1, cancel mode 0.
        this.historyActions[this.rightKey] = 16252929;
        this.rightKey++;
        this.rightKey &= (HISTORY_CAPACITY - 1); // Mask to wrap around ring buffer.
        this.historyCount++;

        if (this.historyCount > HISTORY_CAPACITY) {
            this.historyCount = HISTORY_CAPACITY;
        }
    }

    public void pushHistory(int flag1, String entry, int flag2, int flag3) {
        this.historyTexts[this.rightKey] = entry;
        // flag2 and flag3 must fit in 8 bits each; a larger flag2 spills into the cancel mode
        // byte.
        this.historyActions[this.rightKey] = flag1 << 16 | flag2 | flag3 << 8;
        this.rightKey++;
        this.rightKey &= (HISTORY_CAPACITY - 1); // Mask to wrap around ring buffer.
        this.historyCount++;

        if (this.historyCount > HISTORY_CAPACITY) {
            this.historyCount = HISTORY_CAPACITY;
        }
    }

    // Resolve pending mode for DialogScreen-specific actions.
    @Override
    protected int resolveMode(int targetMode) {
        switch (targetMode) {
            case 40:
                changed = true;
                break;
            case 41:
                changed = true;
                break;
            default:
                // default: just use the mode as-is
                break;
        }
        return targetMode;
    }

    public void openServerList() {
        canvas.net.abort();

        // Split the error detail string on '_' into the lines of the list.
        this.items = TextLines.splitByChar(canvas.net.task.errorDetail, '_');
        // Open mode 40: the list display panel (handled in paint()).
        setPendingMode(40);
    }

    // Draw the "not latest version / update required" panel with yes/no buttons.
    void drawOutdated(CanvasPainter c) {
        // Text lines start 10 pixels below ScreenLayout4.halfWidthOffset and are 20 pixels apart.
        int lineY = ScreenLayout4.halfWidthOffset + 10 + 0;

        canvas.farmScreen.drawBackground(c, 0, 0, Display.width, Display.height);

        GameScreen.drawText(c, "不是最新版本", Display.width >> 1, lineY, 16777096, 2432572, 17);
        GameScreen.drawText(c, "若要更新请牢记", Display.width >> 1, lineY + 20, 16777096, 2432572, 17);
        GameScreen.drawText(c, "用户名密码", Display.width >> 1, lineY + 40, 16777096, 2432572, 17);
        GameScreen.drawText(c, "确定更新么？", Display.width >> 1, lineY + 60, 16777096, 2432572, 17);

        GameScreen.setLeftKey("确定", 16777096, 2432572);
        GameScreen.setRightKey("退出", 16777096, 2432572);

        // Key 4: close the panel.
        if (GameView.lastAction == 4) {
            cancel();
            GameView.playSound(GameScreen.emptyImage);
            canvas.gameClientScreen.setPendingMode(2);
        }

        // Keys 5, 12, 23: open the update link.
        if (GameView.lastAction == 5 || GameView.lastAction == 12 || GameView.lastAction == 23) {
            canvas.net.setBusy(true);
            Gamelet.instance.openUrl(Account.getUrl());
        }
    }

    // Draw the "connection disconnected, please re-login" panel with exit button.
    void drawDisconnected(CanvasPainter c) {
        int lineY = ScreenLayout4.halfWidthOffset + 10 + 0;

        canvas.farmScreen.drawBackground(c, 0, 0, Display.width, Display.height);

        GameScreen.drawText(c, "您已经掉线", Display.width >> 1, lineY, 16777096, 2432572, 17);
        GameScreen.drawText(c, "请重新登录", Display.width >> 1, lineY + 20, 16777096, 2432572, 17);
        GameScreen.setRightKey("退出", 16777096, 2432572);

        if (GameView.lastAction == 4 || GameView.lastAction == 5 || GameView.lastAction == 12 || GameView.lastAction == 23) {
            canvas.net.setBusy(true);
            cancel();
            GameView.playSound(GameScreen.emptyImage);
            canvas.net.setState(0x4200);
            canvas.gameClientScreen.setPendingMode(2);
        }
    }

    // Draw the "speed hack detected, log in again later" panel with exit button.
    void drawOverloaded(CanvasPainter c) {
        int lineY = ScreenLayout4.halfWidthOffset + 10 + 0;

        canvas.farmScreen.drawBackground(c, 0, 0, Display.width, Display.height);

        GameScreen.drawText(c, "请不要使用加速外挂", Display.width >> 1, lineY, 16777096, 2432572, 17);
        GameScreen.drawText(c, "请5分钟后重新登录", Display.width >> 1, lineY + 20, 16777096, 2432572, 17);
        GameScreen.setRightKey("退出", 16777096, 2432572);

        if (GameView.lastAction == 4 || GameView.lastAction == 5 || GameView.lastAction == 12 || GameView.lastAction == 23) {
            canvas.net.setBusy(true);
            cancel();
            GameView.playSound(GameScreen.emptyImage);
            canvas.net.setState(0x4200);
            canvas.gameClientScreen.setPendingMode(2);
        }
    }

    // Draw the lines split from the network task's error detail, with a back key.
    void drawDisconnectedBar(CanvasPainter c) {
        // Panel height is 20 pixels per line plus 48 pixels of padding and softkey area, e.g.
        // three lines give 108.
        int panelH = this.items.length * 20 + 8 + 40;
        int panelY = Display.height - panelH;
        int contentY = panelY + 4;

        canvas.drawPanel(c, contentY - 4 - 10, panelH + 10, contentY - 4, panelH);

        c.setColor(16777096);

        // One line every 20 pixels, the first at contentY.
        int drawY = contentY - 20;
        for (int i = 0; i < this.items.length; i++) {
            drawY += 20;
            c.drawString(this.items[i], (Display.width >> 1), drawY, 17);
        }

        // Left-bottom corner icon 8.
        c.drawImageAligned(canvas.spriteSheet.getEntry(8), 4, panelY + panelH - 4, 36);

        setItem(5, 0, 0, Display.width, Display.height);

        // Back button -> cleanup network and return.
        if (GameView.lastAction == 4 || GameView.lastAction == 5 || GameView.lastAction == 12 || GameView.lastAction == 23) {
            canvas.net.clear();
            cancel();
        }
    }

    @Override
    public void paint(CanvasPainter c) {
        switch (currentMode) {
            case 1: { // dialog message
                // Frame height is the label height plus 14 pixels of padding plus a 40-pixel
                // softkey area, anchored to the screen bottom.
                int labelH = this.currentLabel.prefHeight + 14;
                int totalH = labelH + 40;
                int frameY = Display.height - totalH;
                int contentY = frameY + 14;

                canvas.drawPanel(c, contentY - 4 - 10, totalH + 10, contentY - 4, totalH);

                this.currentLabel.originY = contentY;

                this.currentLabel.paint(c);

                if (this.mode != 0) {
                    // Left corner icon 8.
                    c.drawImageAligned(canvas.spriteSheet.getEntry(8), 4, frameY + totalH - 4, 36);
                }
                if (this.cancelMode != 0) {
                    // Right corner icon 4.
                    c.drawImageAligned(canvas.spriteSheet.getEntry(4), Display.width - 4, frameY + totalH - 4, 40);
                }

                if (this.timerActive) {
                    // The timer counts paints, not time, so the 100-tick delay depends on how
                    // often the screen repaints.
                    this.timerCount--;
                    if (this.timerCount <= 0) {
                        // An expired timer reports the same 0x3000000 result as confirming.
                        this.hintColor = 0x3000000 | this.textId;
                        this.dismiss();
                        break;
                    }
                    setItem(5, 0, 0, Display.width, Display.height);
                } else {
                    GameScreen.drawHighlight(Display.height - Display.softkeyHeight, this.cancelMode != 0);
                }

                switch (GameView.lastAction) {
                    case 4: {
                        // Key 4 cancels only when a cancel mode is set, and reports 0x4000000 plus
                        // textId.
                        if (this.cancelMode > 0) {
                            this.hintColor = 0x4000000 | this.textId;
                            this.dismiss();
                        }
                        break;
                    }
                    case 5:
                    case 12:
                    case 23: {
                        if (this.mode > 0) {
                            this.hintColor = 0x3000000 | this.textId;
                            this.dismiss();
                        }
                        break;
                    }
                }
                break;
            }

            case 5: {
                int panelH = this.messageLabel.contentHeight + 14;

                int top = this.messageLabel.originY;

                canvas.drawPanel(c, top - 4 - 10, panelH + 10, top - 4, panelH);

                this.messageLabel.paint(c);

                // Left corner icon 8.
                c.drawImageAligned(canvas.spriteSheet.getEntry(8), 4, Display.height - 4, 36);
                // Right corner icon 5.
                c.drawImageAligned(canvas.spriteSheet.getEntry(5), Display.width - 4, Display.height - 4, 40);

                GameScreen.drawHighlight(Display.height - 40, true);

                // Close on confirm or cancel.
                switch (GameView.lastAction) {
                    case 4:
                    case 5: {
                        this.cancel();
                        break;
                    }
                }
                break;
            }

            case 6:
                drawMainMenu(c);
                break;

            case 40:
                drawDisconnectedBar(c);
                break;

            case 41: {
                int panelY = Display.height - 108;
                int contentY = panelY + 4;

                canvas.drawPanel(c, contentY - 4 - 10, 108 + 10, contentY - 4, 108);

                c.setColor(16777096);

                // Codes outside 1..9 have no text entry, so the numeric code is shown instead.
                if (canvas.net.task.errorCode <= 0 || canvas.net.task.errorCode >= 10) {
                    c.drawString("连接错误: " + (int) canvas.net.task.errorCode, (Display.width >> 1), contentY + 20, 17);
                } else {
                    c.drawString(NetTask.errorMessages[canvas.net.task.errorCode], (Display.width >> 1), contentY + 20, 17);
                }

                this.setItem(4, 0, panelY, Display.width, 108);

                GameScreen.setRightKey("返回", 16751929, 0);

                switch (GameView.lastAction) {
                    case 4:
                    case 5:
                    case 12:
                    case 23: {
                        this.canvas.net.clear();
                        this.cancel();
                        break;
                    }
                }
                break;
            }

            case 10:
                drawOutdated(c);
                break;

            case 11:
                drawOverloaded(c);
                break;

            case 12:
                drawDisconnected(c);
                break;

            default:
                break;
        }
    }
}
