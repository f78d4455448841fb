/*
 * Draws and drives several full-screen menus of one scene: a paged player list, a two-pane shop
 * grid, a two-party exchange grid and a confirm list. Each draw method runs once per frame. It
 * paints its layout, registers tap hotspots with setItem, sets the soft-key labels, then reacts to
 * Input.lastAction in the same call. Cursor and scroll state lives in fields shared between the
 * methods, so cursorRow, column and rowOffset keep their values when the active menu changes.
 * Server replies arrive as action codes equal to the request code plus 83886080 (for example
 * 1048879 + 83886080 = 84934959), so each request and its reply are handled in the same switch.
 */
package unnamed;

public final class BackpackScreen extends Scene {

    /**
     * Grid row of the cursor. The shop view uses 0..4 and the exchange view uses 0..3.
     */
    int cursorRow;
    /**
     * Column of the grid cursor is kept in column, not here; this field is not read by the methods
     * shown.
     */
    int cursorIndex;
    /**
     * Selects the settings entry read by drawConfirm; the key read is focusIndex + 3, and index 0
     * gets a dialog without arguments.
     */
    private int focusIndex;
    public BinArchive imageSet;
    public String[] contribNames;
    /**
     * Selected entry of the player menu, counted over rowCount + 1 entries where entry 0 is the
     * back row and entry k is hireList row k - 1.
     */
    int pageIndex;
    /**
     * Index of the first of the five visible player-menu entries; paging moves it by 5 and
     * stepping past the window moves it by 1.
     */
    private int flipState;
    /**
     * Numeric input to the shop footer: a contribution level through Ui.levelFor, or a rank index
     * into rankCodes when mode is 65.
     */
    private int cost;
    public short lastItemId;
    public short extraValue;
    /**
     * Picks the title image in the shop when mode is negative; image entry 273 + actionCode - 1 is
     * drawn.
     */
    short actionCode;
    /**
     * Scroll offset into the right-hand inventory list of the shop; it only changes in steps of 4
     * (one grid row) and is clamped at 0.
     */
    short rowOffset;
    RecordTable buttonModel;
    /**
     * Player rows for the player menu; columns 1, 4, 5 and 6 hold the name, level, party role and
     * flag bits.
     */
    RecordTable hireList;
    private short amount;
    /**
     * Grid cursor column over both panes: 0..3 is the left grid and 4..7 the right grid, offset by
     * half the viewport width.
     */
    int column;
    /**
     * Shop goods for the left grid; column 0 is a packed long, 1 flags, 2 item id and 3 level,
     * plus 5..7 extra data in mode 88.
     */
    RecordTable dataHolder;
    /**
     * Value 3 makes the shop show trade storage instead of the trade inventory on the right.
     */
    byte grade;
    /**
     * Chooses the shop title and footer: negative uses the actionCode image, 65 a fixed caption,
     * and other values index contribNames.
     */
    byte mode;
    byte tickCount;
    /**
     * When set, leaving the player menu clears it and calls setPendingMode(77), so the refresh
     * happens once.
     */
    boolean pendingRefresh;

    /**
     * Paints the player list as a centred panel of up to five 20-pixel rows, then handles taps and
     * keys. The panel height is min(rowCount + 1, 5) * 20 + 20, with 20 more when only the back
     * row exists. With 3 players there are 4 entries and the panel is 100 pixels high; with 7
     * players there are 8 entries, the height caps at 120 and a scroll bar appears.
     */
    private void drawPlayerMenu(CanvasPainter painter) {
        int dw = Viewport.width;
        int dh = this.hireList.rowCount + 1;
        if (dh >= 5) {
            dh = 5;
        }
        int ew = dw;
        int eh = dh * 20 + 20;
        // A list with only the back entry means there are no other players, so the extra height
        // makes room for the single message line.
        if (this.hireList.rowCount + 1 == 1) {
            eh += 20;
        }
        int bx = Viewport.width - dw >> 1;
        int by = Viewport.height - eh >> 1;
        canvas.drawPanel(painter, bx, by, dw, eh);
        // The arrow hotspots use ids 9, 15, 11 and 13, the same codes the switch below treats as
        // previous, next, page back and page forward. This means a tap on an arrow acts like the
        // matching key.
        if (this.hireList.rowCount + 1 > 1) {
            this.setItem(9, Viewport.width - 32, by - 32, 32, 32);
            this.setItem(15, Viewport.width - 32, by + eh, 32, 32);
            this.setItem(11, bx, Viewport.height - 32 >> 1, 32, 32);
            this.setItem(13, bx + ew - 32 - 8, Viewport.height - 32 >> 1, 32, 32);
        }
        int rowY = by + 10;
        painter.setColor(16777096);
        if (this.hireList.rowCount + 1 == 1) {
            painter.drawString("\u672c\u5730\u56fe\u65e0\u5176\u4ed6\u73a9\u5bb6", Viewport.width >> 1, rowY, 17);
            // With no players, the whole panel is one hotspot under id 12, which the switch
            // handles as confirm. Since pageIndex can only be 0 here, confirming leaves the menu.
            this.setItem(12, bx, by + 10, dw, eh);
        } else {
            int playerIdx = this.flipState;
            int slot = 0;
            // Walks from the first visible entry and stops after five slots or at the end of the
            // list, whichever comes first.
            while (playerIdx < this.hireList.rowCount + 1) {
                if (slot >= 5) {
                    break;
                }
                // Each visible row gets hotspot id 34832 + slot. The tap handler below subtracts
                // the same base and adds flipState to recover the entry index.
                this.setItem(34832 + slot, bx + 30, rowY, ew - 60, 20);
                if (playerIdx == this.pageIndex) {
                    painter.setColor(2827317);
                    painter.fillRect(10, rowY, Viewport.width - 20, 20);
                }
                painter.setColor(16777096);
                if (playerIdx == 0) {
                    painter.drawString("\u8fd4\u56de", Viewport.width >> 1, rowY, 17);
                    rowY += 20;
                } else {
                    // Entry indexes are shifted by one against hireList rows because entry 0 is
                    // the back row.
                    byte extra = this.hireList.getByte((byte) 6, playerIdx - 1);
                    byte partyRole = this.hireList.getByte((byte) 5, playerIdx - 1);
                    int level = this.hireList.getByte((byte) 4, playerIdx - 1);
                    String tag;
                    // The tag shows the level, plus at most one marker. A non-negative party role
                    // takes priority (role 0 also switches to the leader colour), then flag bit 2,
                    // then flag bit 64.
                    if (partyRole >= 0) {
                        if (partyRole == 0) {
                            painter.setColor(16425190);
                            tag = "(" + level + ")(\u961f\u957f)";
                        } else {
                            tag = "(" + level + ")(\u961f)";
                        }
                    } else if ((extra & 2) > 0) {
                        tag = "(" + level + ")(\u5e97)";
                    } else if ((extra & 64) > 0) {
                        tag = "(" + level + ")(\u4fee\u70bc)";
                    } else {
                        tag = "(" + level + ")";
                    }
                    String playerName = this.hireList.getString(1, playerIdx - 1);
                    int nameWidth = Input.font.stringWidth(playerName);
                    int tagWidth = Input.font.stringWidth(tag);
                    // Centres tag and name together: the tag is drawn first, and the name starts
                    // tagWidth pixels further right.
                    int drawX = Viewport.width - nameWidth - tagWidth >> 1;
                    painter.drawString(tag, drawX, rowY, 20);
                    painter.setColor(16777096);
                    painter.drawString(playerName, drawX + tagWidth, rowY, 20);
                    rowY += 20;
                }
                playerIdx++;
                slot++;
            }
            if (this.hireList.rowCount + 1 > 5) {
                // The visible count is 5 unless fewer entries remain after flipState. For example,
                // 8 entries with flipState 5 give 3.
                int scrollVisible = this.hireList.rowCount + 1 - this.flipState >= 5
                        ? 5 : this.hireList.rowCount + 1 - this.flipState;
                canvas.drawScrollBar(painter, this.flipState, scrollVisible,
                        this.hireList.rowCount + 1, Viewport.width - 8 - 2,
                        by + 10, 8, 100);
            }
            Ui.setLeftSoftKey("\u83dc\u5355", 16751929, 0);
        }
        Ui.setRightSoftKey("\u8fd4\u56de", 16751929, 0);
        if (this.hireList.rowCount + 1 > 1) {
            int value = Viewport.height - eh >> 1;
            Widget2.drawShadedBar(painter, Viewport.width - 10, value - 10, 10, 2, 16776960, 16753920);
            Widget2.drawShadedBar(painter, Viewport.width - 10, value + eh + 10, 10, 8, 16776960, 16753920);
            Widget2.drawShadedBar(painter, bx, Viewport.height >> 1, 10, 4, 16776960, 16753920);
            Widget2.drawShadedBar(painter, Viewport.width - bx - 8, Viewport.height >> 1, 10, 6, 16776960, 16753920);
        }
        // a tap on the already selected row confirms it, a tap on another row selects it
        if (Input.lastAction < 34837 && Input.lastAction >= 34832) {
            int tapped = Input.lastAction - 34832;
            if (this.flipState + tapped == this.pageIndex) {
                // Rewriting the action to 5 lets the switch below run the confirm branch for this
                // tap in the same frame.
                Input.lastAction = 5;
            } else {
                // Taps on empty slots past the end of the list are ignored.
                if (this.flipState + tapped < this.hireList.rowCount + 1) {
                    this.pageIndex = (short) (tapped + this.flipState);
                }
            }
        }
        switch (Input.lastAction) {
            case 4: {
                this.cancel();
                if (this.pendingRefresh) {
                    this.pendingRefresh = false;
                    this.setPendingMode(77);
                }
                break;
            }
            case 12:
            case 23:
            case 5: {
                // Confirming entry 0 leaves the menu exactly like the back key, including the
                // one-time refresh.
                if (this.pageIndex == 0) {
                    this.cancel();
                    if (this.pendingRefresh) {
                        this.pendingRefresh = false;
                        this.setPendingMode(77);
                    }
                    return;
                }
                // Which popup opens depends only on the kind of the current map compared with the
                // game's primary and secondary kinds, not on the selected player.
                if (canvas.game.currentMap.kind == canvas.game.primaryKind) {
                    canvas.popup.open(36);
                } else if (canvas.game.currentMap.kind != canvas.game.secondaryKind) {
                    canvas.popup.open(9);
                } else {
                    canvas.popup.open(40);
                }
                break;
            }
            case 22:
            case 13:
                // Pages forward only if the next window would start on an existing entry, and puts
                // the selection on its first row. For example, with 8 entries flipState goes from
                // 0 to 5, but not from 5 to 10.
                if (this.flipState + 5 < this.hireList.rowCount + 1) {
                    this.flipState += 5;
                    this.pageIndex = (short) this.flipState;
                }
                break;
            case 21:
            case 11:
                // Pages back by 5 while that stays non-negative; otherwise it snaps to the top, so
                // flipState never goes below 0.
                if (this.flipState - 5 >= 0) {
                    this.flipState -= 5;
                    this.pageIndex = (short) this.flipState;
                } else if (this.flipState > 0) {
                    this.flipState = 0;
                    this.pageIndex = (short) this.flipState;
                }
                break;
            case 20:
            case 15:
                this.pageIndex = Input.nextIndex(this.pageIndex, this.hireList.rowCount + 1, false);
                // Stepping below the last visible row scrolls the window down by one entry so the
                // selection stays visible.
                if (this.pageIndex >= this.flipState + 5) {
                    ++this.flipState;
                }
                break;
            case 19:
            case 9:
                this.pageIndex = Input.prevIndex(this.pageIndex, this.hireList.rowCount + 1, false);
                // Stepping above the window makes the selected entry the new first visible one.
                if (this.pageIndex < this.flipState) {
                    this.flipState = this.pageIndex;
                }
                break;
        }
        // Once idleFrames exceeds 3, the pending action repeats the same up/down stepping and
        // window adjustment every frame, on top of any lastAction already handled above.
        if (Input.idleFrames > 3) {
            switch (Input.pendingAction) {
                case 9:
                case 19:
                    this.pageIndex = Input.prevIndex(this.pageIndex, this.hireList.rowCount + 1, false);
                    if (this.pageIndex < this.flipState) {
                        this.flipState = this.pageIndex;
                    }
                    break;
                case 20:
                case 15:
                    this.pageIndex = Input.nextIndex(this.pageIndex, this.hireList.rowCount + 1, false);
                    if (this.pageIndex >= this.flipState + 5) {
                        ++this.flipState;
                    }
                    break;
            }
        }
    }

    /**
     * Paints the shop as two 4 x 5 grids and handles shop input. The left grid shows the goods in
     * dataHolder and does not scroll. The right grid shows the player's items from invList,
     * starting at rowOffset. The cursor runs over an 8-column index space in which columns 4..7
     * are the right grid. The cell under the cursor gets an item tip built from the scratch
     * Actor2.DEFAULT.
     */
    private void drawTradeShop(CanvasPainter painter) {
        ItemDataTable invList;
        int y;
        // Only tickCount 3 switches the right grid to trade storage; every other value shows the
        // trade inventory.
        if (this.tickCount == 3) {
            invList = canvas.trade.storage;
        } else {
            invList = canvas.trade.inventory;
        }
        canvas.drawBackdrop(painter, ShopLayout.wideIconSize, ShopLayout.wideCaptionTop,
                ShopLayout.wideIconGap, ShopLayout.wideTop);
        this.drawTiledBackground(painter, 0, Viewport.width, ShopLayout.wideIconGap,
                ShopLayout.wideTop + ShopLayout.wideIconGap);
        String title;
        if (this.mode < 0) {
            // In mode 88 no title is drawn when mode is negative.
            if (this.currentMode != 88) {
                painter.drawImageAligned(this.imageSet.getEntry(273 + this.actionCode - 1),
                        10, ShopLayout.wideIconSize, 20);
            }
        } else if (this.mode == 65) {
            Ui.drawOutlinedString(painter, "\u6597\u5730\u4e3b\u7279\u4f9b\u5546\u54c1", 10,
                    ShopLayout.wideIconSize, 15893260, 1782066, 20);
        } else {
            title = this.contribNames[this.mode];
            Ui.drawOutlinedString(painter, title + "\u7279\u4f9b\u5546\u54c1", 10,
                    ShopLayout.wideIconSize, 15893260, 1782066, 20);
        }
        int rowBase = ShopLayout.wideLabelGap + 17;
        painter.setColor(3556418);
        painter.fillRect(ShopLayout.wideBase, ShopLayout.wideLabelGap, ShopLayout.wideHalfWidth,
                ShopLayout.wideColumnHeight);
        painter.setColor(2898254);
        painter.fillRect(ShopLayout.wideBase + (Viewport.width >> 1), ShopLayout.wideLabelGap,
                ShopLayout.wideHalfWidth, ShopLayout.wideColumnHeight);
        painter.drawImageAligned(this.imageSet.getEntry(272), ShopLayout.wideBase + (ShopLayout.wideHalfWidth >> 1),
                ShopLayout.wideLabelGap + 4, 17);
        painter.drawImageAligned(this.imageSet.getEntry(187),
                ShopLayout.wideBase + (Viewport.width + ShopLayout.wideHalfWidth >> 1),
                ShopLayout.wideLabelGap + 4, 17);
        // The footer with prompt, level text and currency is drawn only on viewports at least 240
        // pixels high.
        if (Viewport.height >= 240) {
            if (this.mode < 0) {
                painter.drawImageAligned(this.imageSet.getEntry(219),
                        Viewport.width < 320 ? ShopLayout.wideBase + 10 : ShopLayout.wideColumnSpan,
                        ShopLayout.wideFooterTop, 20);
                painter.setColor(0);
                // The prompt depends on which pane the cursor is in, so it changes as soon as the
                // column crosses from 3 to 4.
                if (this.column < 4) {
                    painter.drawString("\u60f3\u8981\u70b9\u4ec0\u4e48?",
                            Viewport.width < 320 ? ShopLayout.wideBase + 10 + 20 : ShopLayout.wideColumnSpan + 10,
                            ShopLayout.wideFooterTop + 10, 20);
                } else {
                    painter.drawString("\u60f3\u5356\u70b9\u4ec0\u4e48?",
                            Viewport.width < 320 ? ShopLayout.wideBase + 10 + 20 : ShopLayout.wideColumnSpan + 10,
                            ShopLayout.wideFooterTop + 10, 20);
                }
            } else if (this.mode < 64) {
                title = "\u5f53\u524d\u8d21\u732e\u5ea6" +
                        Ui.levelFor(Ui.mpThresholds, Ui.levelSteps, this.cost) + "\u7ea7";
                Ui.drawOutlinedString(painter, title, 10,
                        ShopLayout.wideFooterGap - 40, 15893260, 1782066, 20);
            } else if (this.mode == 65) {
                // rankCodes holds two characters per rank, so cost 3 selects characters 6 and 7.
                title = "\u5f53\u524d\u6597\u5730\u4e3b\u7ea7\u522b:"
                        + canvas.profile.rankCodes.substring(this.cost * 2, this.cost * 2 + 2);
                Ui.drawOutlinedString(painter, title, 10,
                        ShopLayout.wideFooterGap - 40, 15893260, 1782066, 20);
            }
            if (Viewport.width == 640) {
                canvas.drawCurrency(canvas.trade.shopMoneyMain, canvas.trade.shopMoneyBonus,
                        80, Viewport.height - 20, 2, true);
            } else {
                canvas.drawCurrency(canvas.trade.shopMoneyMain, canvas.trade.shopMoneyBonus,
                        10, ShopLayout.wideFooterGap - 14 - 2, 2, true);
            }
            // The merchant's currency line is formatted with currencyId + 9000 only when the
            // merchant has a currency and the shop is in a contribution mode. Otherwise the plain
            // text entry 10 is drawn.
            if (canvas.game.merchant.currencyId >= 0 && this.mode >= 0) {
                painter.drawImageAligned(this.imageSet.getEntry(184), Viewport.width,
                        ShopLayout.wideFooterGap + 8 - (Viewport.width == 320 ? 20 : 0), 40);
                painter.drawString(canvas.currencyFormat.format(canvas.game.merchant.currencyId + 9000,
                        canvas.texts.get(10)),
                        Viewport.width - (Viewport.width == 320 ? 20 : 0),
                        ShopLayout.wideFooterGap - (Viewport.width == 320 ? 20 : 0), 40);
            } else {
                painter.drawString(canvas.texts.get(10),
                        Viewport.width - (Viewport.width == 320 ? 20 : 0),
                        ShopLayout.wideFooterGap - (Viewport.width == 320 ? 20 : 0), 40);
            }
        }
        for (y = 0; y < 5; ++y) {
            for (int x = 0; x < 4; ++x) {
                int lx = ShopLayout.wideBase + ShopLayout.wideMargin;
                int px = lx + ShopLayout.cellStepX * x;
                int py = rowBase + y * ShopLayout.cellStepY;
                canvas.drawSlot(painter, px, py);
                int idx = x + y * 4;
                // Hotspot ids form an 8-wide grid from base 24592: the left cell (x, y) gets x +
                // 8y, and the matching right cell (line below) gets 4y + idx + 4 = x + 8y + 4. The
                // tap handler relies on this to split an id back into column and row.
                this.setItem(24592 + x + y * 4 * 2, px, py, ShopLayout.cellWidth, ShopLayout.cellHeight);
                if (idx < this.dataHolder.rowCount) {
                    int n = this.dataHolder.getIntValue(2, idx);
                    // In mode 88 the level column is read as a byte instead of a short; the same
                    // switch is repeated for the tip below.
                    short l = this.currentMode != 88 ? this.dataHolder.getShort((short) 3, idx)
                            : (short) this.dataHolder.getByte((byte) 3, idx);
                    if (n > 0) {
                        canvas.drawItemIcon(painter, px + ShopLayout.iconOffsetX, py + ShopLayout.iconOffsetY, n, l);
                    }
                }
                px += Viewport.width >> 1;
                canvas.drawSlot(painter, px, py);
                this.setItem(y * 4 + 24592 + idx + 4, px, py, ShopLayout.cellWidth, ShopLayout.cellHeight);
                // The right cell's list index adds the scroll offset. For example, row 1, x 2 and
                // rowOffset 8 give 6 + 8 = 14.
                idx = this.rowOffset + idx;
                // Empty inventory slots (id 0 or less) keep their frame but get no icon.
                if (idx < invList.count && invList.slots[idx].id > 0) {
                    canvas.drawItemIcon(painter, px + ShopLayout.iconOffsetX, py + ShopLayout.iconOffsetY,
                            invList.slots[idx].id, invList.slots[idx].level);
                }
            }
        }
        int cx = ShopLayout.wideBase + ShopLayout.wideMargin + (this.column < 4 ? 0 : Viewport.width >> 1);
        // The cursor's x is computed inside its own pane, so columns 4..7 reuse offsets 0..3 after
        // the half-width shift.
        int px = cx + (this.column < 4 ? this.column : this.column - 4) * ShopLayout.cellStepX;
        int py = rowBase + this.cursorRow * ShopLayout.cellStepY;
        canvas.drawCursor(painter, px, py, ShopLayout.cellWidth - 2, ShopLayout.cellHeight - 2, 15893260);
        int idx;
        long packed;
        if (this.column < 4) {
            idx = this.cursorRow * 4 + this.column;
            if (idx < this.dataHolder.rowCount) {
                int n = this.dataHolder.getIntValue(2, idx);
                short level = this.currentMode != 88 ? this.dataHolder.getShort((short) 3, idx)
                        : this.dataHolder.getByte((byte) 3, idx);
                // The packed long in column 0 feeds the popup's fields, so a later shop popup
                // reads the details of the cell under the cursor.
                packed = this.dataHolder.getLong(0L, idx);
                canvas.popup.firstField = ItemDataTable.extractField(packed, 0);
                canvas.popup.secondField = ItemDataTable.extractField(packed, 1);
                if (this.currentMode == 88) {
                    canvas.popup.timer = this.dataHolder.getIntValue(5, idx);
                    canvas.popup.extraField = 0;
                } else {
                    canvas.popup.extraField = ItemDataTable.extractField(packed, 5);
                }
                canvas.popup.flags = this.dataHolder.getByte((byte) 1, idx);
                if (n <= 0) {
                    return;
                }
                // Actor2.DEFAULT is a shared scratch object, so its id, level and mode-88 extras
                // are overwritten here on every frame before the tip is drawn.
                Actor2.DEFAULT.setIdAndLevel(n, 1);
                if (!Actor2.DEFAULT.isEmpty()) {
                    if (Actor2.DEFAULT.isSpecial()) {
                        // Special items take the table level directly, with 0 raised to 1; the
                        // others are reset with the item id and that level.
                        Actor2.DEFAULT.level = (byte) level;
                        if (Actor2.DEFAULT.level == 0) {
                            Actor2.DEFAULT.level = 1;
                        }
                    } else {
                        Actor2.DEFAULT.reset(n, (byte) level);
                    }
                }
                if (this.currentMode == 88) {
                    Actor2.DEFAULT.timer = canvas.popup.timer;
                    Actor2.DEFAULT.tier = this.dataHolder.getByte((byte) 7, idx);
                    canvas.popup.flags = 0;
                    Actor2.DEFAULT.index = this.dataHolder.getShort((short) 6, idx);
                }
                canvas.drawItemTip(painter, px, py + 16 + 4, Actor2.DEFAULT, packed, canvas.popup.flags, true, false);
            }
        } else {
            // The right-pane index applies the column shift and the scroll offset. For example,
            // cursorRow 2, column 5 and rowOffset 8 give 8 + 1 + 8 = 17.
            idx = this.cursorRow * 4 + this.column - 4 + this.rowOffset;
            if (idx < invList.count) {
                if (this.currentMode == 88) {
                    canvas.drawListItemTip(painter, px, py + 16 + 4, invList, idx, true, false);
                } else {
                    packed = invList.decoder.getLong(0L, idx);
                    canvas.popup.firstField = ItemDataTable.extractField(packed, 0);
                    canvas.popup.secondField = ItemDataTable.extractField(packed, 1);
                    canvas.drawItemTip(painter, px, py + 16 + 4, invList.slots[idx], packed, 0, true, false);
                }
            }
        }
        // The scroll bar shows 20 visible slots of invList.count starting at rowOffset, matching
        // the 4 x 5 right grid.
        canvas.drawScrollBar(painter, this.rowOffset, 20, invList.count, Viewport.width - 8 - 2,
                ShopLayout.wideLabelGap + 17, 8, ShopLayout.cellStepY * 5);
        Widget2.drawShadedBar(painter, Viewport.width - 10, rowBase - 10, 10, 2, 16776960, 16753920);
        Widget2.drawShadedBar(painter, Viewport.width - 10, rowBase + ShopLayout.cellStepY * 5 + 10, 10, 8,
                16776960, 16753920);
        this.setItem(9, Viewport.width - 32, rowBase - 32, 32, 32);
        this.setItem(15, Viewport.width - 32, rowBase + ShopLayout.cellStepY * 5, 32, 32);
        Ui.setLeftSoftKey("\u4ea4\u6613", 16751929, 0);
        Ui.setRightSoftKey("\u8fd4\u56de", 16751929, 0);
        // In mode 88 the cursor steps over 4 columns instead of 8, which keeps it on the goods
        // grid.
        int totalCols = this.currentMode != 88 ? 8 : 4;
        // a tap on the selected cell confirms it, a tap on another cell moves the cursor there
        if (Input.lastAction < 24792 && Input.lastAction >= 24592) {
            idx = Input.lastAction - 24592;
            if (idx == this.cursorRow * 8 + this.column) {
                Input.lastAction = 5;
            } else {
                // Splits an 8-wide hotspot id back into the cursor position. For example, id
                // offset 21 gives column 21 % 8 = 5 and row (21 - 5) / 8 = 2.
                this.column = idx % 8;
                this.cursorRow = (idx - this.column) / 8;
            }
        }
        switch (Input.lastAction) {
            case 4: {
                // Leaving restores the game view, closes the merchant and resets mode to 0.
                canvas.game.restoreView();
                canvas.game.merchant.close();
                this.mode = 0;
                break;
            }
            case 12:
            case 23:
            case 5: {
                idx = this.cursorRow * 4 + this.column;
                // Confirming a goods cell opens popup 67 in mode 88, otherwise 13, but only for
                // rows that exist. Confirming an inventory cell needs a real item there and opens
                // popup 12.
                if (this.column < 4) {
                    if (this.cursorRow * 4 + this.column < this.dataHolder.rowCount) {
                        if (this.currentMode == 88) {
                            canvas.popup.open(67);
                        } else {
                            canvas.popup.open(13);
                        }
                    }
                } else if ((idx = idx - 4 + this.rowOffset) < invList.count && invList.slots[idx].id > 0) {
                    canvas.popup.open(12);
                }
                break;
            }
            case 22:
            case 13: {
                this.column = Input.nextIndex(this.column, totalCols, false);
                break;
            }
            case 21:
            case 11: {
                this.column = Input.prevIndex(this.column, totalCols, false);
                break;
            }
            case 20:
            case 15: {
                // At the bottom row of the right pane, moving down scrolls one row instead of
                // moving the cursor, as long as items remain beyond the 20 shown. With 25 items
                // the offset goes 0, 4, 8 and then stops.
                if (this.column >= 4 && this.cursorRow >= 4) {
                    if (this.rowOffset + 20 < invList.count) {
                        this.rowOffset += 4;
                    }
                    break;
                }
                this.cursorRow = Input.nextIndex(this.cursorRow, 5, false);
                break;
            }
            case 19:
            case 9: {
                // At the top row of the right pane, moving up scrolls back one row, and the offset
                // is clamped at 0.
                if (this.column >= 4 && this.cursorRow == 0) {
                    if (this.rowOffset > 0) {
                        this.rowOffset -= 4;
                    }
                    if (this.rowOffset < 0) {
                        this.rowOffset = 0;
                    }
                    break;
                }
                this.cursorRow = Input.prevIndex(this.cursorRow, 5, false);
                break;
            }
        }
    }

    /**
     * Paints the exchange screen: our offer on the left and the partner's on the right, as two 4 x
     * 4 grids. The screen also shows both sides' money and state labels, and sends confirm or
     * leave requests to the server. The partner's items appear only once partnerState reaches 2.
     * Both states reaching 6 closes the screen.
     */
    private void drawExchange(CanvasPainter painter) {
        canvas.drawBackdrop(painter, TradeLayout.panelOrigin, TradeLayout.panelFooterTop,
                TradeLayout.panelGap, TradeLayout.panelLabelTop);
        this.drawTiledBackground(painter, 0, Viewport.width, TradeLayout.panelGap,
                TradeLayout.panelLabelTop + TradeLayout.panelGap);
        Ui.drawOutlinedString(painter, "\u3010\u4ea4\u6613\u3011", 15, 0, 15893260, 1782066, 20);
        int rowY = TradeLayout.panelInset + 17;
        painter.setColor(3556418);
        painter.fillRect(TradeLayout.panelBase, TradeLayout.panelInset, TradeLayout.panelHalfWidth,
                TradeLayout.panelCellSize);
        painter.setColor(2898254);
        painter.fillRect(TradeLayout.panelBase + (Viewport.width >> 1), TradeLayout.panelInset,
                TradeLayout.panelHalfWidth, TradeLayout.panelCellSize);
        for (int row = 0; row < 4; ++row) {
            for (int col = 0; col < 4; ++col) {
                int tx = TradeLayout.panelBase + TradeLayout.panelMargin;
                tx += TradeLayout.cellStepX * col;
                int ty = rowY + row * TradeLayout.cellStepY;
                canvas.drawSlot(painter, tx, ty);
                // Uses the same 8-wide hotspot id scheme as the shop grid, so taps decode with % 8
                // and / 8.
                this.setItem(24592 + col + row * 4 * 2, tx, ty, TradeLayout.cellWidth, TradeLayout.cellHeight);
                int idx = col + row * 4;
                if (canvas.trade.myOffer != null && idx < canvas.trade.myOffer.count) {
                    int n = canvas.trade.myOffer.slots[idx].id;
                    byte l = canvas.trade.myOffer.slots[idx].level;
                    if (n > 0) {
                        canvas.drawItemIcon(painter, tx + TradeLayout.iconOffsetX, ty + TradeLayout.iconOffsetX, n, l);
                    }
                }
                tx += Viewport.width >> 1;
                this.setItem(row * 4 + 24592 + idx + 4, tx, ty, TradeLayout.cellWidth, TradeLayout.cellHeight);
                canvas.drawSlot(painter, tx, ty);
                // Partner cells stay empty until the partner state is at least 2 and the partner
                // offer exists and covers this index.
                if (canvas.trade.partnerState < 2 || canvas.trade.partnerOffer == null
                        || idx >= canvas.trade.partnerOffer.count) continue;
                int n = canvas.trade.partnerOffer.slots[idx].id;
                byte l = canvas.trade.partnerOffer.slots[idx].level;
                if (n <= 0) continue;
                canvas.drawItemIcon(painter, tx + TradeLayout.iconOffsetX, ty + TradeLayout.iconOffsetY, n, l);
            }
        }
        int cx = TradeLayout.panelBase + TradeLayout.panelMargin;
        cx += column < 4 ? 0 : Viewport.width >> 1;
        int px = cx + (column < 4 ? column : column - 4) * TradeLayout.cellStepX;
        int py = rowY + cursorRow * TradeLayout.cellStepY;
        canvas.drawCursor(painter, px, py, TradeLayout.cellWidth - 2, TradeLayout.cellHeight - 2, 15893260);
        if (column < 4) {
            int idx = cursorRow * 4 + column;
            if (canvas.trade.myOffer != null && idx < canvas.trade.myOffer.count) {
                if (canvas.trade.myOffer.slots[idx].id <= 0) {
                    return;
                }
                canvas.drawListItemTip(painter, px, py + 16 + 4, canvas.trade.myOffer, idx, true, false);
            }
        } else if (canvas.trade.partnerState >= 2 && canvas.trade.partnerOffer != null) {
            int idx = cursorRow * 4 + column - 4;
            if (idx < canvas.trade.partnerOffer.count) {
                if (canvas.trade.partnerOffer.slots[idx].id <= 0) {
                    return;
                }
                canvas.drawListItemTip(painter, px, py + 16 + 4, canvas.trade.partnerOffer, idx, true, false);
            }
        }
        // The money row sits at height - 60 on viewports under 240 high. At heights 240 and 268 it
        // sits under the grid, and otherwise under the backdrop panel. The state labels go 20
        // pixels lower.
        int y = Viewport.height < 240 ? Viewport.height - 60
                : (Viewport.height == 240 || Viewport.height == 268
                ? TradeLayout.panelInset + Metrics.gridHeight + 20
                : TradeLayout.panelGap + TradeLayout.panelLabelTop + 10);
        canvas.drawCurrency(canvas.trade.myMoneyMain, canvas.trade.myMoneyBonus, 10, y, 2, true);
        canvas.drawCurrency(canvas.trade.partnerMoneyMain, canvas.trade.partnerMoneyBonus, Viewport.width - 10, y, 2,
                false);
        y += 20;
        // Unlike the shop, a tap here only moves the cursor; confirming needs the confirm key.
        if (Input.lastAction < 24792 && Input.lastAction >= 24592) {
            int idx = Input.lastAction - 24592;
            if (idx != cursorRow * 8 + column) {
                column = idx % 8;
                cursorRow = (idx - column) / 8;
            }
        }
        // States 3 to 5 draw no label on our side.
        switch (canvas.trade.myState) {
            case 0:
            case 1:
            case 2: {
                Ui.drawOutlinedString(painter, "\u3010\u7b49\u5f85\u786e\u8ba4\u3011", 10, y, 15893260, 1782066, 20);
                break;
            }
            case 6: {
                Ui.drawOutlinedString(painter, "\u3010\u5df2\u786e\u8ba4\u3011", 10, y, 15893260, 1782066, 20);
            }
        }
        switch (canvas.trade.partnerState) {
            case 0:
            case 1: {
                Ui.drawOutlinedString(painter, "\u3010\u7b49\u5f85\u63d0\u4ea4\u3011", Viewport.width - 10, y,
                        15893260, 1782066, 24);
                break;
            }
            case 2: {
                Ui.drawOutlinedString(painter, "\u3010\u7b49\u5f85\u786e\u8ba4\u3011", Viewport.width - 10, y,
                        15893260, 1782066, 24);
                break;
            }
            case 6: {
                Ui.drawOutlinedString(painter, "\u3010\u5df2\u786e\u8ba4\u3011", Viewport.width - 10, y,
                        15893260, 1782066, 24);
            }
        }
        Ui.setLeftSoftKey("\u786e\u8ba4\u4ea4\u6613", 16751929, 0);
        Ui.setRightSoftKey("\u9000\u51fa\u4ea4\u6613", 16751929, 0);
        // both sides have confirmed
        if (canvas.trade.myState == 6 && canvas.trade.partnerState == 6) {
            this.cancel();
            canvas.dialogs.show(158, null, 1, 0);
            return;
        }
        switch (Input.lastAction) {
            case 4: {
                canvas.dialogs.show(156, null, 1, 1);
                break;
            }
            case 23:
            case 12:
            case 5: {
                // Confirming sends a type-6 trade packet; the reply comes back under 84934959
                // (1048879 + 83886080).
                canvas.sendRequest(canvas.trade.buildPacket((byte) 6), 1048879, -1);
                break;
            }
            case 50331804: {
                // This action sends a type-4 trade packet, whose reply arrives under 84934956
                // (1048876 + 83886080).
                canvas.sendRequest(canvas.trade.buildPacket((byte) 4), 1048876, -1);
                break;
            }
            case 21:
            case 11: {
                this.column = Input.prevIndex(this.column, 8, false);
                break;
            }
            case 22:
            case 13: {
                this.column = Input.nextIndex(this.column, 8, false);
                break;
            }
            case 20:
            case 15: {
                this.cursorRow = Input.nextIndex(this.cursorRow, 4, false);
                break;
            }
            case 19:
            case 9: {
                this.cursorRow = Input.prevIndex(this.cursorRow, 4, false);
                break;
            }
            case 84934959: {
                // A zero result marks our side as confirmed (state 6), which the check above then
                // combines with the partner's state.
                switch (canvas.lastResult) {
                    case 0: {
                        canvas.trade.myState = 6;
                        break;
                    }
                    default: {
                        canvas.dialogs.showError();
                    }
                }
                break;
            }
            case 84934956: {
                switch (canvas.lastResult) {
                    // Results 0, 20, 22 and 28 all close the exchange screen; any other result
                    // shows the error dialog.
                    case 0:
                    case 20:
                    case 22:
                    case 28: {
                        this.cancel();
                        break;
                    }
                    default: {
                        canvas.dialogs.showError();
                    }
                }
            }
        }
    }

    /**
     * Shows the entry list with confirm and back keys. The settings value at focusIndex + 3 is
     * unpacked into its low byte and the remaining bits for the confirm dialog's argument. The low
     * byte is also sent as the 't' packet's number. The server reply is handled under 84935220,
     * which is 1049140 + 83886080.
     */
    private void drawConfirm(CanvasPainter painter) {
        this.drawEntryList(painter);
        Ui.setLeftSoftKey("\u786e\u5b9a", 16751929, 0);
        Ui.setRightSoftKey("\u8fd4\u56de", 16751929, 0);
        switch (Input.lastAction) {
            case 4: {
                this.cancel();
                break;
            }
            case 12:
            case 23:
            case 5: {
                int packedValue = canvas.settings.getInt(this.focusIndex + 3, 0);
                // Splits the stored int into two numbers. For example, 0x0205 gives i = 5 and j =
                // 2, shown as "5|2".
                int i = packedValue & 0xFF;
                int j = packedValue >> 8;
                if (this.focusIndex == 0) {
                    canvas.dialogs.show(174, null, 1, 1);
                    break;
                }
                canvas.dialogs.show(173, i + "|" + j, 1, 1);
                break;
            }
            case 50331821:
            case 50331822: {
                int n = canvas.settings.getInt(this.focusIndex + 3, 0) & 0xFF;
                // Only the low byte is sent, so the upper part of the stored value never goes to
                // the server.
                canvas.send(BackpackScreen.newCharPacket('t', n), 1049140);
                break;
            }
            case 50331823: {
                this.cancel();
                break;
            }
            case 84935220: {
                switch (canvas.lastResult) {
                    // A zero result opens dialog 175; any other result shows the error dialog.
                    case 0: {
                        canvas.dialogs.show(175,
                                null, 1, 0);
                        break;
                    }
                    default: {
                        canvas.dialogs.showError();
                    }
                }
                break;
            }
        }
    }
}
