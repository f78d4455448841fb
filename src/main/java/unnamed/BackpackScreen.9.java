/*
 * Backs a bag and shop screen: it filters the player's bag slots by category, drives a
 * request-and-download cycle, and draws a three-column choice dialog that reads keys and touches.
 * It also checks an item's price against the player's money before sending a trade packet, and
 * puts items into the shared five-entry stat arrays on Protocol. Persistent flag bits live at
 * offset 708 of platform memory. setFlag and setDisplayMode both write them back and save
 * immediately. Each call to showListDialog draws one frame and returns the updated selection, with
 * confirmedIndex set only on a confirming input.
 */
package unnamed;

public final class BackpackScreen        extends Scene {
    int scrollRow;
    byte[] payload;
    short tradeMode;
    RowTable dataHolder;
    int itemId;
    /**
     * Cell index from the previous touch in showListDialog; it is kept between frames so that a
     * second touch on the same cell confirms it.
     */
    private int lastTouched;
    public ImageSet imageSet;
    int cursorRow;
    public int flagBits = 0;
    /**
     * Set to -999 at the start of each showListDialog frame, meaning nothing was confirmed;
     * otherwise it holds the confirmed cell index.
     */
    public int confirmedIndex;
    public int category;
    boolean enabled;
    short highlight;
    private short optionCount;
    private short visibleRows;
    int listOffset;
    /**
     * Holds bag slot indices, each stored as a single char, in bag order.
     */
    private StringBuffer filteredSlots;
    private String[] labels;
    private int[] entryKinds;

    // Collects the bag slots whose item code belongs to the current category.
    public void filterBagItems() {
        // Only bits 16 to 23 of an item code are compared against the mask; a mask of 0 (any other
        // category) accepts every eligible slot.
        int categoryMask;
        switch (category) {
            case 0:
                categoryMask = 0x380000;
                break;
            case 5:
                categoryMask = 0x370000;
                break;
            case 6:
                categoryMask = 0x210000;
                break;
            default:
                categoryMask = 0;
                break;
        }
        filteredSlots.delete(0, filteredSlots.length());
        for (int slot = 0; slot < game.player.bag.count; slot++) {
            // A slot qualifies only with a positive code above 1879048192 and a nonzero amount.
            // For example, code 0x70380005 passes and, masked with 0xff0000, gives 0x380000, so it
            // is listed for category 0.
            if (game.player.bag.slots[slot].code > 0 && game.player.bag.slots[slot].amount != 0
                    && game.player.bag.slots[slot].code > 1879048192) {
                if (categoryMask != 0) {
                    if ((game.player.bag.slots[slot].code & 0xff0000) == categoryMask) {
                        filteredSlots.append((char) slot);
                    }
                    // Category 6 also includes the 0x930000 item group.
                    if ((game.player.bag.slots[slot].code & 0xff0000) == 0x930000 && categoryMask == 0x210000) {
                        filteredSlots.append((char) slot);
                    }
                } else {
                    filteredSlots.append((char) slot);
                }
            }
        }
        // Scroll, cursor and highlight are reset because old positions may point past the end of
        // the shorter filtered list.
        scrollRow = 0;
        cursorRow = 0;
        listOffset = 0;
        highlight = 0;
    }

    public void update() {
        // scrollX acts as a state here: 0 sends the request and moves to 1, 1 shows progress while
        // a transfer exists, and -1 (set below) stops both.
        if (scrollX == 0) {
            game.sendRequest(Network.buildBufferPacket(), 7, -2);
            scrollX = 1;
        } else if (scrollX == 1 && game.network.transfer != null) {
            if (game.network.transfer.state == 3) {
                game.messages.showStatus("解析数据中...");
            } else {
                int total = game.network.transfer.totalSize;
                if (total > 0) {
                    int elapsed = game.network.transfer.loadedSize;
                    // Progress is scaled to 0..5 and picks a two-character slice of the label
                    // string. For example, 40 loaded of 100 gives 2, so characters 4 and 5 are
                    // shown.
                    int iconIndex = elapsed * 5 / total;
                    String label = "敌人装备物品地图技能其他其他其他";
                    label = label.substring(iconIndex * 2, iconIndex * 2 + 2);
                    game.messages.showStatus("下载" + label + "数据中");
                }
            }
        }

        switch (Platform.lastAction) {
            case 83886087: {
                if (game.sessionState == 0) {
                    game.startSession();
                    game.scenes.switchTo(6);
                } else {
                    scrollX = -1;
                    game.messages.showPrompt(9, null, 1, 1);
                }
                return;
            }
            case 50331657: {
                // Going back to state 0 makes the next update send the request again.
                scrollX = 0;
                return;
            }
            case 67108873: {
                game.scenes.switchTo(2);
                return;
            }
        }
    }

    public int computeSelection(CanvasPainter g, ItemDataTable data, int rowBegin, int rowEnd, int iconW, int iconH) {
        return drawCardList(g, data, rowBegin, rowEnd, iconW, iconH);
    }

    public int computeSelectionFlag(CanvasPainter g, ItemDataTable data, boolean showIcon) {
        return drawInventory(g, data, showIcon);
    }

    public int showListDialog(CanvasPainter g, String[] items, int selected) {
        confirmedIndex = -999;
        int categoryCount = items.length;
        int rowCount = 3;
        // Rounds up to whole rows of three: 7 items give 7/3 + 1 = 3 rows.
        int paneHeight = categoryCount / rowCount + (categoryCount % rowCount > 0 ? 1 : 0);
        int dialogH = Metrics.cellHeight * paneHeight + 20 + 36 + 20;
        int dialogW = Metrics.cellWidth * rowCount + 40 + 20;
        int dialogY = (Screen.height - dialogH) >> 1;
        int dialogX = (Screen.width - dialogW) >> 1;
        game.panelSkin.drawPanel(g, dialogX, dialogY, dialogW, dialogH);
        g.drawImageAligned(imageSet.getEntry(194), dialogX, dialogY + 18, 20);
        Platform.drawImageAlpha(imageSet.getEntry(194), Screen.width - dialogX, dialogY + 18, 24);

        Platform.drawImageMode1(imageSet.getEntry(194), dialogX, dialogY + dialogH - 18,
                36);
        Platform.drawImageAt(imageSet.getEntry(194), Screen.width - dialogX,
                dialogY + dialogH - 18, 40, 3);

        game.frame.drawBorder(g, dialogX, dialogW, dialogY, dialogY + dialogH);

        int drawY;
        drawY = dialogY + 28;
        int cy = drawY;
        g.drawImageAligned(imageSet.getEntry(7), Screen.width >> 1, cy - 5, 17);
        int startY = drawY + 20;
        int cardH = Metrics.cellHeight;
        int cardW = Metrics.cellWidth;
        for (int row = 0; row < paneHeight; row++) {
            for (int col = 0; col < rowCount; col++) {
                // Columns 0, 1, 2 sit one cell width plus 10 left of, at, and right of the screen
                // centre.
                int cellCenterX = (Screen.width >> 1) + (col - 1) * (cardW + 10);
                int cellY = startY + row * cardH;
                int index = col + row * rowCount;
                if (index < items.length) {
                    // Touch regions for the cells use ids starting at 34832.
                    TouchZones.register(34832 + index, cellCenterX - 30, cellY, cardH * 3, cardH);
                    int c = index == selected ? 0xF2830C : 0xFFFF88;
                    int borderColor = 0x1B3132;
                    Widgets.drawOutlinedText(g, "" + items[index], cellCenterX, cellY, c, borderColor, 17);
                }
            }
        }

        confirmedIndex = -999;
        g.drawImageAligned(game.softkeyImages.getImage(8), 4, Screen.height - 4, 36);
        g.drawImageAligned(game.softkeyImages.getImage(4), Screen.width - 4, Screen.height - 4, 40);
        Widgets.drawHighlight(Screen.height - 40, true);

        // Converts the flat index to grid position. For example, selected 4 gives col 1 and row 1.
        int col = selected % rowCount;
        int row = (selected - col) / rowCount;
        switch (Platform.lastAction) {
            case 19:
                if (row > 0) {
                    selected -= rowCount;
                }
                break;
            case 20:
                // Moving down can land on an empty cell of the last row. With 7 items, 5 goes to
                // 8, which the clamp at the end turns into 6.
                if (row < paneHeight - 1) {
                    selected += rowCount;
                }
                break;
            case 21:
                if (col > 0) {
                    selected--;
                }
                break;
            case 22:
                if (col < rowCount - 1) {
                    selected++;
                }
                break;
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                // Action codes 7 to 18 jump straight to a mapped index and confirm it in the same
                // frame.
                selected = mapSkillIndex(Platform.lastAction);
                confirmedIndex = selected;
                break;
            case 5:
            case 23:
                confirmedIndex = selected;
                break;
        }

        int code = Platform.lastAction;
        // Touch ids from 34832 up to 34832 + count - 1 map back to cell indices; the first touch
        // only selects, a repeat confirms.
        if (code < 34832 + categoryCount && code >= 34832) {
            int idx = code - 34832;
            // A second touch on the same cell confirms it.
            if (idx == lastTouched) {
                confirmedIndex = idx;
            } else {
                lastTouched = idx;
                selected = idx;
            }
        }

        // With an empty list this clamp returns -1.
        if (selected >= categoryCount) {
            selected = categoryCount - 1;
        }
        return selected;
    }

    public void setDisplayMode(byte flag) {
        PacketRequest.version = flag;
        // The 0x200 bit is set first and then subtracted when flag is 1, so the subtraction always
        // clears it and cannot borrow.
        game.frame.flags |= 0x200;
        if (flag == 1) {
            game.frame.flags -= 0x200;
        }
        Platform.writeInt(flagBits, 708, 0);
        Platform.writeByte((byte) 1, 4914);
        Platform.saveMemory();
    }

    public void useItem(int amount, int rowIndex) {
        // A non-positive amount closes the screen instead of trading.
        if (amount <= 0) {
            close();
        } else if (rowIndex < dataHolder.rowCount) {
            long packed = dataHolder.getLong(0L, rowIndex);
            int slotMp = ItemDataTable.extractField(packed, 0);
            int slotHp = ItemDataTable.extractField(packed, 1);
            int freeSlots = ItemDataTable.extractField(packed, 4);
            int unitPrice = ItemDataTable.extractField(packed, 5);
            int budget;
            int needed;
            // Price choice: field 4 equal to 2 charges field 5 against currency[2]; else field 0
            // of zero charges field 1 against silver; else field 0 against gold. For example,
            // field 0 = 0, field 1 = 30 and amount 3 need 90 silver.
            if (freeSlots == 2) {
                budget = game.player.currency[2];
                needed = unitPrice * amount;
            } else if (slotMp == 0) {
                budget = game.player.silver;
                needed = slotHp * amount;
            } else {
                budget = game.player.gold;
                needed = slotMp * amount;
            }
            if (needed > budget) {
                game.messages.showPrompt(25, null, 1, 0);
            } else if (rowIndex < dataHolder.rowCount) {
                // In trade modes 3 and 19 the packet carries the row's column-3 value instead of
                // the requested amount.
                if (tradeMode != 3 && tradeMode != 19) {
                    game.send(Protocol.packetIntsFlag(itemId, dataHolder.getIntValue(2, rowIndex), amount, false), 1048620);
                } else {
                    game.send(Protocol.packetIntsFlag(itemId, dataHolder.getIntValue(2, rowIndex),
                            dataHolder.getUnsignedShort((short) 3, rowIndex), false), 1048620);
                }
            }
        }
    }

    public void equipItem(int item, int slot, boolean keepOriginal) {
        // swapSlots(true) runs before either array is touched.
        swapSlots(true);
        if (keepOriginal) {
            // Clearing every earlier copy of the item first means it ends up in exactly one entry,
            // the given slot, of the chosen array.
            for (int i = 0; i < 5; i++) {
                if (Protocol.baseStats[i] == item) {
                    Protocol.baseStats[i] = 0;
                }
            }
            Protocol.baseStats[slot] = item;
        } else {
            for (int i = 0; i < 5; i++) {
                if (Protocol.bonusStats[i] == item) {
                    Protocol.bonusStats[i] = 0;
                }
            }
            Protocol.bonusStats[slot] = item;
        }
    }

    public void setLabels(int keepIndex, String source) {
        reset();
        int dst = 0;
        // labels and entryKinds must hold at least rowCount entries. The row at keepIndex gets an
        // empty label but still takes a position, so output indices match row indices.
        for (int src = 0; src < dataHolder.rowCount; src++) {
            if (src == keepIndex) {
                labels[dst] = "";
            } else {
                labels[dst] = TextLines.splitPartChar(source, '|', src);
            }
            entryKinds[dst] = -1;
            dst++;
        }
        optionCount = (short) dst;
    }

    public void setFlag(int flag, boolean unset) {
        // Reloads the stored bits first so that changes made elsewhere are not overwritten.
        flagBits = Platform.readInt(708, 0);
        flagBits |= 1 << flag;
        if (unset) {
            // Subtracting right after OR-ing always clears the bit, whatever its earlier value.
            // For flag 3, 8 is set, then 8 is removed.
            flagBits -= 1 << flag;
        }
        Platform.writeInt(flagBits, 708, 0);
        Platform.saveMemory();
    }
}
