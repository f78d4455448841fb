/*
 * Draws and handles input for several small menu screens of the game client: lottery ticket
 * records, a two-page pick-and-pay dialog, a scrollable icon grid, network mode choice, gold
 * purchase and coin reward prompts, a step-by-step reward display, an item gain list, an auction
 * picker over the inventory and ranking tables. Each method paints its screen and then reads
 * GameView.lastAction in the same call, so it runs once per frame and reacts to the action left by
 * the previous input. The row, col and rowOffset fields form one cursor shared by the grid and the
 * auction picker. Results go out through the message box, queued actions or packets sent with a
 * response code.
 */
package unnamed;

public final class BackpackScreen extends BaseScreen {
    TextLines cityLayout;
    /**
     * Inventory index saved by the auction picker at the same moment it queues action 45.
     */
    private int pendingIndex;
    /**
     * Page of the pay dialog, 0 for the list and 1 for the amount; drawRecord also prints it plus
     * one as a two-digit label.
     */
    private int menuIndex;
    private byte choiceIndex;
    int lotteryScore;
    /**
     * Rows read by drawRecord: column 0 is a number, column 2 a state short, columns 3 and 4
     * bytes, columns 5 and 6 strings.
     */
    private RecordTable lotteryGame;
    /**
     * Index of the next rewardTable row that drawReward shows; once it reaches rowCount the reward
     * sequence ends.
     */
    private short amount;
    /**
     * Cursor column and row relative to the visible part of a grid, not to its whole content.
     */
    int col;
    int row;
    /**
     * Buffer index of the first visible cell, so it always moves in steps of the column count
     * rather than by rows.
     */
    short rowOffset;
    int itemId;
    byte[] rawData;
    private int focus;
    int boardOffset;
    /**
     * Shown under the arena ranking only when zero or more.
     */
    private int selfRank;
    private RecordTable rankTable;
    /**
     * Picks the title, the value header and how each value column is drawn; 0 to 8 use a fixed
     * title string, 9 and above use farmScreen.titles.
     */
    public int rankType;
    RecordTable rewardTable;
    private int fee;
    /**
     * Each char is an index into the grid table's slots, and the length is the number of filled
     * cells.
     */
    private StringBuffer textBuffer;
    /**
     * Indexed by the low byte of a reward value in drawReward type 12.
     */
    public String[] contribNames;

    /**
     * Fills one list row widget from lotteryGame row index; with an empty table it only resets
     * spans and recolors item 5.
     */
    private void drawRecord(int index, Widget widget) {
        if (lotteryGame.rowCount > 0) {
            // Adds a leading zero below 9, so menuIndex 3 gives "04" and 9 gives "10".
            widget.itemById(7).setTextForMode(new StringBuilder().append(menuIndex < 9 ? "0" : "").append(menuIndex + 1).toString());
            widget.itemById(1).setTextForMode(new StringBuilder().append("编号:").append(TextLines.padNumber(lotteryGame.getIntValue(0, index), 10)).toString());
            widget.itemById(2).setTextForMode(lotteryGame.getString(5, index));
            widget.itemById(4).setTextForMode(lotteryGame.getString(6, index));
            Widget2 status = widget.itemById(3);
            // A negative state marks the ticket as claimed in green, above 9000 means no expiry,
            // and any other value is joined with bytes 3 and 4, e.g. 12, 3 and 31 show as
            // "12-3-31".
            short state = lotteryGame.getShort((short) 2, index);
            if (state < 0) {
                status.setTextForMode("已领取");
                status.setColors(0x94, 65280);
            } else {
                status.setColors(0x94, 0);
                if (state > 9000) {
                    status.setTextForMode("有效期：无限制");
                } else {
                    status.setTextForMode("有效期：" + state + "-" + lotteryGame.getByte((byte) 3, index) + "-" + lotteryGame.getByte((byte) 4, index));
                }
            }
        } else {
            widget.itemAt(2).spanLength = 2;
            widget.itemAt(3).spanLength = 2;
            widget.itemAt(3).spanLength = 2;
            widget.itemById(5).setColors(0x61, 0);
        }
    }

    /**
     * Page 0 paints the list widget and moves to page 1 on a confirm key when choiceIndex is 0 and
     * a list item is focused; page 1 paints the amount widget and asks for confirmation through
     * message 237. The packet is built only when lastAction later carries code 50331885, and code
     * 84935079 resets resultState and shows message 238.
     */
    private void handleConfirmDialog(CanvasPainter canvas, Widget widget, Widget second) {
        GameView.fillScreen(0xf4dfb3);
        if (menuIndex == 0) {
            widget.paint(canvas);
            widget.setTooltipAt(2, "返回");
            switch (widget.actionCode) {
                case 0x1:
                case 0xf:
                case 0x11:
                    if (choiceIndex == 0 && widget.focusedItem != null) {
                        menuIndex = 1;
                    }
                    break;

                case 0x10:
                    // Back on the first page leaves through queued action 83 instead of changing
                    // menuIndex.
                    queueAction(83);
            }

        } else {
            second.paint(canvas);
            second.setTooltipAt(1, "确定");
            second.setTooltipAt(2, "返回");
            switch (second.actionCode) {
                case 0xf:
                case 0x11:
                    if (widget.focusedItem != null) {
                        // The amount is the selected index of item 2 and is put into the prompt
                        // text twice.
                        int value = second.itemById(2).getIndex();
                        game.messageBox.showMessage(237, value + "|" + value + "金", 1, 1);
                    }
                    break;

                case 0x10:
                    // Back on the second page returns to the list without clearing the focused
                    // item.
                    menuIndex = 0;
            }

            switch (GameView.lastAction) {
                case 50331885:
                    if (widget.focusedItem != null) {
                        // The amount is read again from the widget here rather than kept from the
                        // prompt.
                        int value = second.itemById(2).getIndex();
                        Packet packet = new Packet(16693);
                        packet.writeByte(1);
                        packet.writeInt(fee);
                        packet.writeInt(widget.focusedItem.id);
                        packet.writeInt(value);
                        game.postPacket(packet, 1048999);
                    }
                    break;

                case 84935079:
                    resultState = 0;
                    game.messageBox.showMessage(238, null, 1, 0);
            }
        }
    }

    /**
     * Draws count visible rows of columns cells, one per textBuffer char, then the cursor, an
     * optional detail card, a scroll bar and finally applies touch and key movement to the cursor.
     * Movement changes take effect on the next frame, since drawing already used the old values.
     */
    private void drawTextGrid(CanvasPainter canvas, ItemDataTable table, int top, int columns, int count, boolean selected, boolean showChar) {
        // Total width is one compactBase per column plus compactOffset on both sides.
        int gridWidth = ScreenSizeMetricsCompact.compactBase * columns + (ScreenSizeMetricsCompact.compactOffset << 1);
        // Centers the grid: with cellCols 240, compactBase 40, 5 columns and offset 4 the width is
        // 208 and the left edge is (32 >> 1) + 4 = 20.
        int gridLeft = (ScreenLayout2.cellCols - gridWidth >> 1) + ScreenSizeMetricsCompact.compactOffset;
        int gridTop = top + 17;
        int length = textBuffer.length();
        int remainder = length % columns;
        // Rounds up to whole rows: 13 chars in 5 columns leave remainder 3, giving 3 rows and 15
        // cells.
        int totalRows = length / columns + (remainder > 0 ? 1 : 0);
        int totalCells = totalRows * columns;
        for (int r = 0; r < count; r++) {
            int rowY = ScreenSizeMetricsCompact.compactRowHeight * r + gridTop;
            // Every even visible row gets a full-width background band.
            if (r % 2 == 0) {
                canvas.setColor(0x687f7b);
                canvas.fillRect(0, rowY - 2, ScreenLayout2.cellCols, ScreenSizeMetricsCompact.boxWidth + 8);
            }
            for (int c = 0; c < columns; c++) {
                // The index is absolute in the buffer because rowOffset is added.
                int index = r * columns + c + rowOffset;
                int cellX = ScreenSizeMetricsCompact.compactBase * c + gridLeft;
                canvas.setColor(0x887863);
                // Three nested fills make a light border, a black line and the inner cell.
                canvas.fillRect(cellX, rowY, ScreenSizeMetricsCompact.boxWidth + 4, ScreenSizeMetricsCompact.boxHeight + 4);
                canvas.setColor(0);
                canvas.fillRect(cellX + 1, rowY + 1, ScreenSizeMetricsCompact.boxWidth + 2, ScreenSizeMetricsCompact.boxHeight + 2);
                canvas.setColor(0x5c4e3d);
                canvas.fillRect(cellX + 2, rowY + 2, ScreenSizeMetricsCompact.boxWidth, ScreenSizeMetricsCompact.boxHeight);
                // touch codes of the visible cells start at 0x7010
                Painter.addTouchArea(index + 0x7010 - rowOffset, cellX + 2, rowY + 2, ScreenSizeMetricsCompact.boxWidth, ScreenSizeMetricsCompact.boxHeight);
                // Cells past the end of the buffer are drawn empty but still get touch areas.
                if (index < length) {
                    char ch = textBuffer.charAt(index);
                    // The char itself is the slot index, and only slots with an iconId above zero
                    // draw an image.
                    int cellCount = table.slots[ch].iconId;
                    byte cellType = table.slots[ch].iconType;
                    if (cellCount > 0) {
                        game.drawImageAligned(canvas, ScreenSizeMetricsCompact.innerX + cellX + 2, ScreenSizeMetricsCompact.innerY + rowY + 2, cellCount, cellType);
                    }
                }
            }
        }
        canvas.setColor(0xf2830c);
        int cursorX = col * ScreenSizeMetricsCompact.compactBase + gridLeft;
        int cursorY = row * ScreenSizeMetricsCompact.compactRowHeight + gridTop;
        // Absolute buffer position under the cursor, used to pick the slot for the detail card.
        int cursorPos = row * columns + col + rowOffset;
        game.drawSelectionFrame(canvas, cursorX, cursorY, ScreenSizeMetricsCompact.boxWidth, ScreenSizeMetricsCompact.boxHeight, 0xf2830c);
        if (selected && cursorPos < length) {
            char ch = textBuffer.charAt(cursorPos);
            int cellCount = table.slots[ch].iconId;
            // The decoder field is extracted only when showChar is set; otherwise 0 is passed.
            long extra = showChar ? table.decoder.extractField(0L, ch) : 0L;
            if (cellCount > 0) {
                // The detail card is placed one row below the cursor.
                game.drawCursorItem(canvas, cursorX, cursorY + ScreenSizeMetricsCompact.compactRowHeight, table.slots[ch], extra, 0, true, false);
            }
        }

        int visibleCount = columns * count;
        // The scroll bar appears only when the buffer holds more chars than the visible cells.
        if (length > visibleCount) {
            int scrollHeight = ScreenSizeMetricsCompact.compactRowHeight * count;
            game.drawScrollBar(canvas, rowOffset, visibleCount, totalRows * columns, ScreenLayout2.cellCols - 8 - 2, gridTop, 8, scrollHeight);
            Widget2.drawArrow(canvas, ScreenLayout2.cellCols - 10, gridTop - 10, 10, 2, 0xffff00, 0xffa500);
            Widget2.drawArrow(canvas, ScreenLayout2.cellCols - 10, gridTop + scrollHeight + 10, 10, 8, 0xffff00, 0xffa500);
            drawFrame(9, ScreenLayout2.cellCols - 32, gridTop - 32, 32, 32);
            drawFrame(15, ScreenLayout2.cellCols - 32, gridTop + scrollHeight, 32, 32);
        }
        int pointer = GameView.lastAction;
        if (pointer < textBuffer.length() + 0x7010 && pointer >= 0x7010) {
            // The hit is relative to the visible window, so it is compared with row * columns +
            // col rather than the absolute position.
            int hit = pointer - 0x7010;
            if (hit == row * columns + col) {
                // touching the current cell confirms it
                GameView.lastAction = 5;
            } else {
                // Guards the division and modulo below against zero columns.
                if (columns != 0) {
                    col = hit % columns;
                    row = (hit - col) / columns;
                }
            }
        }
        // Absolute position used to stop rightward moves at the last char.
        int current = row * columns + col + rowOffset;
        switch (GameView.lastAction) {
            case 9:
            case 19:
                // Up on the top row scrolls back by one row of cells, clamped at 0; elsewhere it
                // moves the cursor row.
                if (row == 0) {
                    if (rowOffset > 0) rowOffset = (short) (rowOffset - columns);
                    if (rowOffset < 0) rowOffset = 0;
                } else {
                    row = GameView.prevIndex(row, totalRows, false);
                }
                break;
            case 11:
            case 21:
                col = GameView.prevIndex(col, columns, false);
                break;
            case 13:
            case 22:
                // Right moves only while a char exists after the current one.
                if (current < length - 1) col = GameView.nextIndex(col, columns, false);
                break;
            case 15:
            case 20:
                // Down on the last visible row scrolls only while cells remain past the window:
                // with 5 columns, 2 rows and 15 cells, rowOffset goes 0 to 5 and then stops
                // because 5 + 10 is not below 15.
                if (row >= count - 1) {
                    if (rowOffset + columns * count < totalCells)
                        rowOffset += columns;
                } else {
                    if (totalRows != 0) row = GameView.nextIndex(row, totalRows, false);
                }
                // If the cursor now lands past the last char, it jumps to column 0 of that row.
                if (rowOffset + row * columns + col >= length) col = 0;
                break;
        }
    }

    /**
     * Paints the two network options with the one matching Platform.networkType highlighted, and
     * handles input only when selected.
     */
    private void drawNetworkSettings(CanvasPainter canvas, boolean selected) {
        int buttonX;
        game.farmScreen.drawBackground(canvas, 0, 0, ScreenLayout2.cellCols, ScreenLayout2.cellRows);
        canvas.setColor(0x56486a);
        canvas.setColor(0xffff88);
        canvas.drawString("网络设置", ScreenLayout2.cellCols >> 1, TextLayout.topY, 17);
        boolean mode1 = Platform.networkType == 1;
        // Type 1 highlights the left half and any other value highlights the right half.
        buttonX = mode1 ? 0 : ScreenLayout2.cellCols >> 1;
        GameScreen.drawProgressFrame(canvas, buttonX + 2, TextLayout.lowerY, (ScreenLayout2.cellCols >> 1) - 4, 24);
        drawFrame(21, 0, TextLayout.lowerY, ScreenLayout2.cellCols >> 1, 24);
        drawFrame(22, ScreenLayout2.cellCols >> 1, TextLayout.lowerY, ScreenLayout2.cellCols >> 1, 24);
        if (mode1) {
            GameScreen.drawShadowTextPair(canvas, "方式一", ScreenLayout2.cellCols >> 2, TextLayout.midY, 0xff0000, 0xffff88, 17);
            GameScreen.drawShadowTextPair(canvas, "方式二", (ScreenLayout2.cellCols >> 2) * 3, TextLayout.midY, 255, 0, 17);
        } else {
            GameScreen.drawShadowTextPair(canvas, "方式一", ScreenLayout2.cellCols >> 2, TextLayout.midY, 255, 0, 17);
            GameScreen.drawShadowTextPair(canvas, "方式二", (ScreenLayout2.cellCols >> 2) * 3, TextLayout.midY, 0xff0000, 0xffff88, 17);
        }
        int lineY = TextLayout.lowestY;
        GameScreen.drawShadowTextPair(canvas, "方式一:", 10, lineY, 0xffff88, 0x251e3c, 20);
        GameScreen.drawShadowTextPair(canvas, "推荐cmnet,联通，电信,", 10, lineY += 20, 0xffff88, 0x251e3c, 20);
        GameScreen.drawShadowTextPair(canvas, "wifi用户使用", 10, lineY += 20, 0xffff88, 0x251e3c, 20);
        GameScreen.drawShadowTextPair(canvas, "方式二:", 10, lineY += 20, 0xffff88, 0x251e3c, 20);
        GameScreen.drawShadowTextPair(canvas, "推荐cmwap用户设置", 10, lineY += 20, 0xffff88, 0x251e3c, 20);
        if (selected) {
            GameScreen.drawSoftKeyLeft("确定", 0xff9d39, 0);
            GameScreen.drawSoftKeyRight("自动检测", 0xff9d39, 0);
            switch (GameView.lastAction) {
                case 4:
                    setMode(-1);
                    break;

                case 5:
                    clearSelection();
                    break;

                case 11:
                case 21:
                    // Left picks display mode 1 and right picks mode 0; the highlight itself
                    // follows Platform.networkType.
                    setDisplayMode((byte) 1);
                    break;

                case 13:
                case 22:
                    setDisplayMode((byte) 0);
                    break;
            }
        }
    }

    /**
     * Confirm keys act on the focused entry and return at once, so the result-code cases below run
     * only when lastAction holds those codes.
     */
    private void handleGoldPurchase(CanvasPainter canvas) {
        drawEntryList(canvas);
        switch (GameView.lastAction) {
            case 5:
            case 12:
            case 23:
                switch (focus) {
                    case 0:
                        // Entry 0 sends an empty request with code 217 and callback 78 on this
                        // screen.
                        game.sendRequest(PacketHandler.packetEmptyM(), 217, this, 78, 0);
                        return;

                    case 1:
                        game.messageBox.showMessage(224, null, 1, 1);
                        return;

                    default:
                        return;
                }

            case 50331872: {
                // Built with enabled set to false and fields byte 0, int 0, int 1000000, then sent
                // with response code 1048978.
                Packet packet = new Packet(16773);
                packet.enabled = false;
                packet.writeByte(0);
                packet.writeInt(0);
                packet.writeInt(1000000);
                game.sendPacket(packet, 1048978, 0);
                break;
            }

            case 84935058:
                // Message 225 appears only while game.state is 0.
                if (game.state == 0) {
                    game.messageBox.showMessage(225, null, 1, 1);
                }
                break;
        }
    }

    /**
     * Same flow as the gold purchase: entry 0 shows message 0x8f, code 50331791 sends itemId with
     * byte 0, and code 84934929 shows message 144 only while game.state is 0.
     */
    private void handleCoinReward(CanvasPainter canvas) {
        drawEntryList(canvas);
        switch (GameView.lastAction) {
            case 5:
            case 12:
            case 23:
                switch (focus) {
                    case 0:
                        game.messageBox.showMessage(0x8f, "99金币", 1, 1);
                        return;

                    default:
                        return;
                }

            case 50331791:
                game.sendPacket(PacketHandler.packetIntByte(itemId, (byte) 0), 1048849, 0);
                break;

            case 84934929:
                if (game.state == 0) {
                    game.messageBox.showMessage(144, null, 1, 0);
                }
                break;
        }
    }

    /**
     * Shows rewardTable row amount, where column 0 is the reward type, columns 1 and 2 its values
     * and column 3 a level-up flag. Any action other than 268435455 consumes the row, so each
     * input steps to the next reward until amount reaches rowCount and unitPriceLow is reset.
     */
    private void drawReward(CanvasPainter canvas) {
        if (amount >= rewardTable.rowCount) {
            game.mapRenderer.unitPriceLow.reset();
        } else {
            int lineY;
            int top = Offsets.listTop;
            game.drawPanelFrame(canvas, 0, top, ScreenLayout2.cellCols, 60);
            drawFrame(5, 0, top, ScreenLayout2.cellCols, 60);
            lineY = top + 10;
            canvas.setColor(0xffff88);
            int value1 = rewardTable.getIntValue(1, amount);
            int value2 = rewardTable.getIntValue(2, amount);
            boolean hasLevelUp = rewardTable.getByte((byte) 3, amount) > 0;
            switch (rewardTable.getByte((byte) 0, amount)) {
                case 1:
                    if (value2 != 0) {
                        canvas.drawString("获得:", 10, lineY, 20);
                        game.drawNumberText(0, value2, 58, lineY, 0, true);
                    }
                    break;

                case 2:
                    canvas.drawString("获得物品", ScreenLayout2.cellCols >> 1, lineY, 17);
                    drawObtainedItem(canvas, ItemDataTable.indexOfSubId(value1), value1, value2, lineY + 20);
                    break;

                case 3:
                    // Without a level-up line the single line is moved down 10 to stay centered in
                    // the panel.
                    if (!hasLevelUp) lineY = lineY + 10;
                    canvas.drawString("获得经验" + value2, ScreenLayout2.cellCols >> 1, lineY, 17);
                    if (hasLevelUp) {
                        canvas.drawString("升级了！", ScreenLayout2.cellCols >> 1, lineY += 20, 17);
                    }
                    break;

                case 4:
                    canvas.drawString("技能", ScreenLayout2.cellCols >> 1, lineY, 17);
                    // value1 is used directly as an index into raceNames.
                    canvas.drawString(GameScreen.raceNames[value1] + "熟练度" + value2, ScreenLayout2.cellCols >> 1, lineY += 20, 17);
                    break;

                case 5:
                    if (value1 == 1) {
                        canvas.drawString("加入天命派！", ScreenLayout2.cellCols >> 1, lineY, 17);
                    } else {
                        canvas.drawString("加入逆天派！", ScreenLayout2.cellCols >> 1, lineY, 17);
                    }
                    break;

                case 6:
                    canvas.drawString("新的区域开启了！", ScreenLayout2.cellCols >> 1, lineY, 17);
                    break;

                case 7:
                    canvas.drawString("获得装备", ScreenLayout2.cellCols >> 1, lineY, 17);
                    drawItemGain(canvas, ItemDataTable.indexOfId(value1), value1, value2, lineY + 20);
                    break;

                case 8:
                    canvas.drawString("帮贡增加" + value2 + "点", ScreenLayout2.cellCols >> 1, lineY, 17);
                    break;

                case 9:
                    canvas.setColor(0xffff88);
                    canvas.drawString("帮会建设度加" + value2 + "点", ScreenLayout2.cellCols >> 1, lineY, 17);
                    break;

                case 10:
                    if (value2 != 0) {
                        canvas.drawString("帮派资金+:", 10, lineY, 20);
                        game.drawNumberText(0, value2, 90, lineY, 0, true);
                    }
                    break;

                case 12:
                    // Only the low byte of value1 is used, and the line is skipped when that index
                    // is out of range or value2 is 0.
                    int nameIndex = value1 & 255;
                    if (nameIndex >= 0 && nameIndex < contribNames.length && value2 != 0) {
                        canvas.drawString(contribNames[nameIndex] + "贡献度+" + value2, ScreenLayout2.cellCols >> 1, lineY, 17);
                    }
                    break;

                case 13:
                    canvas.setColor(0xffff88);
                    canvas.drawString("获得成就：" + game.getAchievementName(value1), 10, lineY, 20);
            }
            if (GameView.lastAction != 268435455) {
                switch (rewardTable.getByte((byte) 0, amount)) {
                    case 3:
                        if (!hasLevelUp) {
                            // Experience is added locally only for type 3 rows without a level-up.
                            game.playerState.experience = game.playerState.experience + value2;
                        }
                        break;
                }

                // Advances to the next row; the check at the top ends the sequence on a later
                // frame.
                amount++;
            }
        }
    }

    private void drawItemList(CanvasPainter canvas) {
        int lineY;
        // Height is 20 per item plus 40, centered vertically: 3 items give 100, and with cellRows
        // 320 the top is 110.
        int height = game.rankState.count * 20 + 20 + 20;
        int top = ScreenLayout2.cellRows - height >> 1;
        game.drawPanelFrame(canvas, 0, top, ScreenLayout2.cellCols, height);
        // The whole panel is one touch area with code 5.
        Painter.addTouchArea(5, 0, top, ScreenLayout2.cellCols, height);
        lineY = top + 10 + 20;
        canvas.setColor(0xffff88);
        for (int i = 0; i < game.rankState.count; i++) {
            int value = game.rankState.ids[i];
            int extra = game.rankState.counts[i];
            canvas.setColor(0xffff88);
            // Ids above 0x70000000 are looked up by sub-id and drawn with drawObtainedItem; others
            // are looked up by id.
            if (value > 0x70000000) {
                drawObtainedItem(canvas, ItemDataTable.indexOfSubId(value), value, extra, lineY);
            } else {
                drawItemGain(canvas, ItemDataTable.indexOfId(value), value, extra, lineY);
            }
            lineY = lineY + 20;
        }

        // Any action other than 268435455 closes the list and clears the renderer's dirty flag.
        if (GameView.lastAction != 268435455) {
            clearSelection();
            game.mapRenderer.dirty = false;
        }
    }

    /**
     * Lets the player pick an inventory slot for auction; the count returned by drawTextRows is
     * used as the number of columns for the cursor.
     */
    private void drawAuction(CanvasPainter canvas) {
        game.drawPanelFrame(canvas, 0, 0, ScreenLayout2.cellCols, ScreenLayout2.cellRows);
        int count = drawTextRows(canvas, game.playerState.inventory, false);
        int selectedIndex = row * count + col + rowOffset;
        int pointer = GameView.lastAction;
        // Touch codes for inventory cells start at 0x6010; touching the already selected cell
        // turns into confirm action 5.
        if (pointer < game.playerState.inventory.rowCount + 0x6010 && pointer >= 0x6010) {
            int hit = pointer - 0x6010;
            if (rowOffset + hit == selectedIndex) {
                GameView.lastAction = 5;
            } else {
                if (count != 0) {
                    col = hit % count;
                    row = (hit - col) / count;
                }
            }
        }
        GameScreen.drawSoftKeyLeft("拍卖", 0xff9d39, 0);
        GameScreen.drawSoftKeyRight("返回", 0xff9d39, 0);
        switch (GameView.lastAction) {
            case 4:
                queueAction(37);
                break;

            case 5:
            case 12:
            case 23:
                // The pick is accepted only for an index inside the inventory whose slot has an
                // icon, and the index is stored in pendingIndex.
                if (selectedIndex >= 0 && selectedIndex < game.playerState.inventory.rowCount && game.playerState.inventory.slots[selectedIndex].iconId > 0) {
                    queueAction(45);
                    pendingIndex = selectedIndex;
                }
        }
    }

    /**
     * Draws up to Settings.maxRows rows of rankTable, with the name from column 1 and the value
     * from column 2 formatted by rankType, 20 pixels per line.
     */
    private void drawRankings(CanvasPainter canvas) {
        game.drawPanel(canvas, 0, ScreenLayout2.cellRows, ScreenLayout2.cellRows < 240 ? 8 : 28, ScreenLayout2.cellRows - 20 + 8);
        canvas.setColor(0xffff88);
        if (rankType < 9) {
            // Each title is 5 chars long, so rankType 2 takes chars 10 to 14.
            canvas.drawSubstring("等级龙虎榜装备龙虎榜竞技场排名财富龙虎榜帮会龙虎榜十大恶人榜宠物龙虎榜地主龙虎榜庄主龙虎榜", rankType * 5, 5, ScreenLayout2.cellCols >> 1, 28, 17);
        } else {
            canvas.drawSubstring(game.farmScreen.titles, (rankType - 9) * 5, 5, ScreenLayout2.cellCols >> 1, 28, 17);
        }
        int lineY = 28 + 20;
        canvas.drawString("名字", 10, lineY, 20);
        switch (rankType) {
            case 0:
                canvas.drawString("等级", (ScreenLayout2.cellCols >> 1) + 10, lineY, 20);
                break;

            case 1:
                canvas.drawString("实力指数", (ScreenLayout2.cellCols >> 1) + 10, lineY, 20);
                break;

            case 7:
                canvas.drawString("实力指数", (ScreenLayout2.cellCols >> 1) + 10, lineY, 20);
                break;

            case 8:
                canvas.drawString("实力指数", (ScreenLayout2.cellCols >> 1) + 10, lineY, 20);
                break;

            case 6:
                canvas.drawString("宠物实力", (ScreenLayout2.cellCols >> 1) + 10, lineY, 20);
                break;

            case 5:
                canvas.drawString("恶行指数", (ScreenLayout2.cellCols >> 1) + 10, lineY, 20);
                break;

            case 3:
                canvas.drawString("财富", (ScreenLayout2.cellCols >> 1) + 10, lineY, 20);
                break;

            case 4:
                canvas.drawString("实力指数", (ScreenLayout2.cellCols >> 1) + 10, lineY, 20);
                break;

            case 2:
                // The arena score column is 20 pixels further right, matching the values drawn
                // below.
                canvas.drawString("积分", (ScreenLayout2.cellCols >> 1) + 10 + 20, lineY, 20);
                break;

            default:
                canvas.drawString("实力指数", (ScreenLayout2.cellCols >> 1) + 10, lineY, 20);
                break;
        }
        lineY = lineY + 20;
        for (int index = 0; index < rankTable.rowCount && index < Settings.maxRows; index++) {
            canvas.drawString(rankTable.getString(1, index), 10, lineY, 20);
            switch (rankType) {
                case 0:
                    int level = rankTable.getIntValue(2, index);
                    // A positive column 2 value is prefixed before the column 3 level.
                    canvas.drawString((level > 0 ? level + "转" : "") + rankTable.getIntValue(3, index) + "级", (ScreenLayout2.cellCols >> 1) + 10, lineY, 20);
                    break;

                case 1:
                    canvas.drawString("" + rankTable.getIntValue(2, index), (ScreenLayout2.cellCols >> 1) + 10, lineY, 20);
                    break;

                case 7:
                    canvas.drawString("" + rankTable.getIntValue(2, index), (ScreenLayout2.cellCols >> 1) + 10, lineY, 20);
                    break;

                case 8:
                    canvas.drawString("" + rankTable.getIntValue(2, index), (ScreenLayout2.cellCols >> 1) + 10, lineY, 20);
                    break;

                case 6:
                    // The pet value is shifted right by 10, dividing it by 1024.
                    canvas.drawString("" + (rankTable.getIntValue(2, index) >> 10), (ScreenLayout2.cellCols >> 1) + 10, lineY, 20);
                    break;

                case 5:
                    canvas.drawString("" + rankTable.getIntValue(2, index), (ScreenLayout2.cellCols >> 1) + 10, lineY, 20);
                    break;

                case 3:
                    // Screens wider than 176 pass column 3 as the second number; narrower ones
                    // pass 0.
                    if (ScreenLayout2.cellCols > 176) {
                        game.drawNumberText(rankTable.getIntValue(2, index), rankTable.getIntValue(3, index), (ScreenLayout2.cellCols >> 1) + 10, lineY, 2, true);
                    } else {
                        game.drawNumberText(rankTable.getIntValue(2, index), 0, (ScreenLayout2.cellCols >> 1) + 10, lineY, 2, true);
                    }
                    break;

                case 4:
                    canvas.drawString("" + rankTable.getIntValue(2, index), (ScreenLayout2.cellCols >> 1) + 10, lineY, 20);
                    break;

                case 2:
                    canvas.drawString("" + rankTable.getIntValue(2, index), (ScreenLayout2.cellCols >> 1) + 10 + 20, lineY, 20);
                    break;

                default:
                    canvas.drawString("" + rankTable.getIntValue(2, index), (ScreenLayout2.cellCols >> 1) + 10, lineY, 20);
            }

            lineY = lineY + 20;
        }

        if (rankType == 2 && selfRank >= 0) {
            canvas.drawString("自身竞技场排名:" + selfRank, 10, lineY, 20);
        }

        switch (GameView.lastAction) {
            case 4:
                clearSelection();
                // Back returns to the farm screen with action 31 for the fixed rankings or 75 for
                // the farm-title ones.
                if (rankType < 9) {
                    game.farmScreen.handleAction(31);
                } else {
                    game.farmScreen.handleAction(75);
                }
        }

        GameScreen.drawSoftKeyRight("返回", 0xff9d39, 0);
    }
}
