/*
 * Draws the panels of a character screen and handles their input in the same frame: six base stats
 * that take free points, a grid of twelve derived attributes, a second attribute page for short
 * screens, a fourteen-slot equipment grid, a bag item list and two widget menus. Each draw method
 * paints first, then reads GameView.lastAction (and GameView.pendingAction once idleFrames passes
 * 5). It then edits this screen's fields, sends a packet through canvas, or changes the state of
 * this or another screen. With own false a panel shows a viewed player, read from prices at the
 * group starts in offsets, so both arrays must be filled before such a panel draws. levels,
 * selectedIndex2 and flag carry over between frames and link the drawing and input steps.
 */
package unnamed;

public final class BackpackScreen extends Scene {
    /** Points being allotted to each base stat before they are submitted. */
    public short[] levels = new short[9];
    /** Values of a viewed player; each entry of offsets is the start index of one value group in here. */
    public int[] prices;
    /**
     * Bitmap archive read by entry index for frames, arrows, the slot cursor, the portraits (103
     * plus an appearance or buildingLevel) and panel backgrounds.
     */
    public BinArchive imageSet;
    /**
     * Equipment of a viewed player; drawSelectPanel reads typeId of slots 0..13 only while count
     * is nonzero.
     */
    private ItemDataTable cropData;
    /**
     * Base stat row, 0..5, that the arrows mark and that the lower and raise actions change in
     * levels; moves with wrap-around over six rows.
     */
    private short selectedIndex2 = 0;
    private short amount;
    /** Scroll position of the name in the name box; advanced every other frame. */
    public int holdCounter;
    /**
     * Added to cursorRow * columns + counter to turn a grid cell into an index into textBuffer.
     */
    short rowOffset;
    /**
     * Name shown in the name box and passed to drawSeatInfo when a viewed player is shown.
     */
    public String title;
    /**
     * Added to 103 to pick a viewed player's portrait entry in imageSet.
     */
    int buildingLevel;
    /**
     * Cursor column in the bag grid, part of the textBuffer index.
     */
    int counter;
    /**
     * Column passed to drawHand when a viewed player's equipment is shown; the own panel always
     * passes 0.
     */
    int column;
    /**
     * Cursor row in the bag grid; multiplied by the column count when the textBuffer index is
     * built.
     */
    int cursorRow;
    /** When set, going back switches this screen to state 77 instead of leaving it. */
    boolean pendingRefresh;
    /**
     * Each char is a bag slot index, so a grid position maps to a char that then indexes
     * canvas.playerState.bag.slots.
     */
    private StringBuffer textBuffer;
    /**
     * Selected equipment slot, 0..13; it also picks the two-char slot label at flag * 2, and other
     * code reads it through canvas.backpackScreen.flag.
     */
    byte flag;
    /**
     * Holds the grid position for a moment and then the bag slot index read from textBuffer at
     * that position.
     */
    int pickedItem;
    /**
     * Groups used here: 0 holds six base stats, 1 holds twelve attributes with current values at
     * +12 and +13, 3 holds the level at +1, and 7 holds two seat values at +1 and +2.
     */
    public short[] offsets;

    /**
     * Paints the stat panel, then applies one frame of input; own picks the hero's live data and
     * allows allotting, otherwise prices is shown read-only.
     */
    private void drawMainPanel(CanvasPainter painter, boolean own) {
        canvas.drawImage(painter, 0, Display.cellRows, 20, Display.cellRows - 20);
        if (own) {
            // Only the hero's own panel shows the bar, drawn from barCurrent over barMax near the
            // right edge.
            canvas.drawBar(canvas.playerState.barCurrent, canvas.playerState.barMax, Display.cellCols - 10, 5, 2,
                    false);
        }
        painter.drawImageAligned(imageSet.getEntry(283), 0, 0, 20);
        if (own) {
            painter.drawImageAligned(imageSet.getEntry(canvas.mapRenderer.hero.appearance[0] + 103), 2,
                    Offsets.nameBoxY - 6, 20);
        } else {
            painter.drawImageAligned(imageSet.getEntry(buildingLevel + 103), 2, Offsets.nameBoxY - 6, 20);
        }
        painter.drawImageAligned(imageSet.getEntry(284), 54, 29, 20);
        if (own) {
            canvas.drawShadowText(painter, 81, 32, canvas.playerState.currentHp, canvas.playerState.currentMp,
                    canvas.playerState.attributes[0], canvas.playerState.attributes[1], true, true);
        } else {
            // A viewed player's two current values sit at +12 and +13 of group 1, beside the first
            // two attribute entries.
            canvas.drawShadowText(painter, 81, 32, prices[offsets[1] + 12], prices[offsets[1] + 13],
                    prices[offsets[1]], prices[offsets[1] + 1], true, true);
        }
        painter.setColor(3494990);
        painter.fillRoundRect(Offsets.nameBoxX, Offsets.nameBoxY, Offsets.nameBoxWidth, 24, 4, 4);
        painter.setColor(16777096);
        // Level figure: the hero's level, or entry +1 of group 3 for a viewed player.
        GameScreen.drawPanelFrame(painter, imageSet.getEntry(265), 67, 36, own ? canvas.mapRenderer.hero.level
                : prices[offsets[3] + 1], 0, false, 17, 8, 14);
        // The name scrolls at half of holdCounter's rate, and holdCounter only grows on odd
        // frames, so the text moves one step every four frames: over frames 1, 3, 5 and 7
        // holdCounter gains 4 and half gains 2.
        int half = holdCounter >> 1;
        drawFittedText(painter, own ? canvas.mapRenderer.hero.name : title, half, 1,
                Offsets.nameBoxX + (Offsets.nameBoxWidth >> 1), Offsets.nameBoxY + 2, Offsets.nameBoxWidth - 10,
                16777096, 17);
        if (GameView.frameCount % 2 == 1) {
            holdCounter += 1;
        }
        painter.setColor(16777096);
        // Seat info and the experience and points text appear only on screens at least 240 tall,
        // other than 268; drawSubPanel shows them on a second page in exactly the other cases.
        if (Display.cellRows >= 240 && Display.cellRows != 268) {
            if (own) {
                if (Display.cellRows == 240) {
                    drawSeatOf(painter, canvas.mapRenderer.hero, Display.cellCols - 80, 5, false, false);
                } else {
                    drawSeatOf(painter, canvas.mapRenderer.hero, Display.cellCols - 80, 25, false, false);
                }
            } else {
                drawSeatInfo(
                        painter,
                        prices[offsets[7] + 1],
                        prices[offsets[7] + 2],
                        0,
                        prices[offsets[3] + 1],
                        title,
                        Display.cellCols - 80,
                        25,
                        false,
                        false);
            }
            if (own) {
                // Below level 100 the text shows hpThresholds[level] minus current experience; at
                // level 100 it shows storedValues[3] instead, so the table is never read at index
                // 100 here.
                if (canvas.mapRenderer.hero.level != 100) {
                    painter.drawString("\u5347\u7ea7\u9700\u7ecf\u9a8c"
                            + (GameScreen.hpThresholds[canvas.mapRenderer.hero.level]
                                    - canvas.playerState.experience),
                            Display.cellCols >> 1, Display.cellRows, 33);
                } else {
                    painter.drawString("\u5f53\u524d\u50a8\u5b58\u7ecf\u9a8c" + canvas.playerState.storedValues[3],
                            Display.cellCols >> 1, Display.cellRows, 33);
                }
                if (Display.cellRows == 240) {
                    // The free points left are freePoints minus what sumStats() reports, so the
                    // figure drops as points are allotted before submit; the two branches differ
                    // only in y.
                    painter.drawString("\u5269\u4f59\u70b9\u6570" + (canvas.playerState.freePoints - sumStats()),
                            Display.cellCols - 10, 65, 40);
                } else {
                    painter.drawString("\u5269\u4f59\u70b9\u6570" + (canvas.playerState.freePoints - sumStats()),
                            Display.cellCols - 10, 85, 40);
                }
            }
        }
        // Vertical offset from a row's label to its value frame, used by every row on this panel.
        int rowStepY = Offsets.valueOffsetY;
        int y = 85;
        // Six base stat rows; each label is two chars of qualityChars, e.g. row 2 uses
        // substring(4, 6).
        for (int i = 0; i < 6; i++) {
            GameScreen.drawTextGrid(painter, ItemDataTable.qualityChars.substring(i * 2, i * 2 + 2), 10, y, 13364188,
                    14631, 20);
            if (own) {
                GameScreen.drawPanelFrame(painter, imageSet.getEntry(265), Offsets.baseValueX + 10 + 4 + 24,
                        y + rowStepY, canvas.playerState.baseStats[i], 0, false, 17, 8, 14);
            } else {
                GameScreen.drawPanelFrame(painter, imageSet.getEntry(265), Offsets.baseValueX + 10 + 4 + 24,
                        y + rowStepY, prices[offsets[0] + i], 0, false, 17, 8, 14);
            }
            if (own) {
                // touch areas 34832..34837, one per stat row
                setItem(34832 + i, 0, y, Display.cellCols, 20);
                if (selectedIndex2 == i) {
                    // Arrows sit 16 px either side of pointsColumnX on screens narrower than 208
                    // and 24 px otherwise; with width 176 and pointsColumnX 100 they go at 84 and
                    // 116.
                    painter.drawImageAligned(imageSet.getEntry(1), Offsets.pointsColumnX
                            - (Display.cellCols < 208 ? 2 : 3) * 8, y + rowStepY + 7, 10);
                    painter.drawImageAligned(imageSet.getEntry(2), Offsets.pointsColumnX
                            + (Display.cellCols < 208 ? 2 : 3) * 8, y + rowStepY + 7, 6);
                }
                GameScreen.drawPanelFrame(painter, imageSet.getEntry(265), Offsets.pointsColumnX, y + rowStepY,
                        levels[i], 0, false, 17, 8, 14);
            }
            y = Offsets.rowHeight + y;
        }
        // The attribute grid starts below the stat rows (10 px lower on screens narrower than
        // 360), but 320-wide screens other than 480 tall restart it at 85 and use the compact
        // columns beside the stats.
        int rowY = Display.cellCols < 360 ? y + 10 : y;
        if (Display.cellCols == 320 && Display.cellRows != 480) {
            rowY = 85;
        }
        // Class index of the hero; scaledValue uses it to select a row of twelve bytes in
        // growthTable.
        int scaled = canvas.mapRenderer.hero.classIndex();
        if (Display.cellRows >= 240 && Display.cellRows != 268) {
            // Twelve attributes in two columns: even i on the left, odd i on the right, and the
            // row only advances after an odd i, so i = 0 and 1 share a row.
            for (int i = 0; i < 12; i++) {
                int labelX;
                if (i % 2 == 0) {
                    if (Display.cellCols == 320 && Display.cellRows != 480) {
                        labelX = Offsets.compactLeftX;
                    } else {
                        labelX = 10;
                    }
                } else if (Display.cellCols == 320 && Display.cellRows != 480) {
                    labelX = Offsets.compactRightX;
                } else {
                    labelX = Offsets.rightColumnX;
                }
                GameScreen.drawTextGrid(painter, ItemDataTable.attributeNames[i], labelX, rowY, 13364188, 14631, 20);
                if (own) {
                    BitmapImage bitmap = imageSet.getEntry(265);
                    int iconX;
                    int iconPad;
                    if (Display.cellCols == 320 && Display.cellRows != 480) {
                        iconX = Offsets.attributeValueX + labelX;
                        iconPad = 16;
                    } else {
                        iconX = Offsets.attributeValueX + labelX + 4 + 24;
                        iconPad = Display.cellCols == 360 ? 16 : 0;
                    }
                    // The hero's value adds the bonus that the points not yet submitted would
                    // give, so the grid previews the result before submit.
                    GameScreen.drawPanelFrame(
                            painter,
                            bitmap,
                            iconX + iconPad,
                            rowY + rowStepY,
                            canvas.playerState.attributes[i] + scaledValue(i, scaled),
                            0,
                            false,
                            17,
                            8,
                            14);
                } else {
                    BitmapImage bitmap = imageSet.getEntry(265);
                    int iconX;
                    int iconPad;
                    if (Display.cellCols == 320 && Display.cellRows != 480) {
                        iconX = Offsets.attributeValueX + labelX;
                        iconPad = 16;
                    } else {
                        iconX = Offsets.attributeValueX + labelX + 4 + 24;
                        iconPad = Display.cellCols == 360 ? 16 : 0;
                    }
                    GameScreen.drawPanelFrame(painter, bitmap, iconX + iconPad, rowY + rowStepY,
                            prices[offsets[1] + i], 0, false, 17, 8, 14);
                }
                rowY = i % 2 == 1 ? Offsets.rowHeight + rowY : rowY;
            }
        }
        if (own) {
            // The submit highlight appears only once at least one point is allotted, matching the
            // guard on action 5 below.
            if (sumStats() > 0) {
                GameScreen.drawHighlight("\u63d0\u4ea4", 16751929, 0);
            }
            if (Display.cellRows < 240 || Display.cellRows == 268) {
                GameScreen.drawHighlightWithBorder("\u4e0b\u4e00\u9875", 16751929, 0);
            }
        } else {
            if (Display.cellRows >= 240) {
                GameScreen.drawHighlight("\u67e5\u770b\u88c5\u5907", 16751929, 0);
            }
            if (Display.cellRows < 240 || Display.cellRows == 268) {
                GameScreen.drawHighlightWithBorder("\u4e0b\u4e00\u9875", 16751929, 0);
            }
        }
        GameScreen.restoreColor("\u8fd4\u56de", 16751929, 0);
        if (own) {
            // After more than 5 idle frames the pending action is used instead, so holding a touch
            // on a stat row keeps acting on it.
            int lastKey = GameView.lastAction;
            if (GameView.idleFrames > 5) {
                lastKey = GameView.pendingAction;
            }
            // A first touch on a row only selects it; the second touch is turned into action 21 or
            // 22, which the switch below handles as lowering or raising.
            if (lastKey < 34838 && lastKey >= 34832) {
                int index = lastKey - 34832;
                if (index == selectedIndex2) {
                    // a second touch on the selected row lowers or raises it, depending on the side
                    if (GameView.touchX < Offsets.pointsColumnX) {
                        GameView.lastAction = 21;
                    } else {
                        GameView.lastAction = 22;
                    }
                } else {
                    selectedIndex2 = (short) index;
                }
            }
        }
        // Keys and converted touches share one switch; for a viewed player only submit, back,
        // dialog results and next page do anything.
        switch (GameView.lastAction) {
            case 5:
                if (own) {
                    // Submit opens dialog 67 only when points are allotted; a viewed player's
                    // panel instead switches farmScreen to state 30 on tall screens.
                    if (sumStats() > 0) {
                        canvas.dialog.show(67, null, 1, 1);
                    }
                } else if (Display.cellRows >= 240) {
                    canvas.farmScreen.changeState(30);
                }
                break;
            case 11:
            case 21:
                // Lowering stops at zero, so a stat never goes below what it had before allotting.
                if (own && levels[selectedIndex2] > 0) {
                    levels[selectedIndex2] = (short) (levels[selectedIndex2] - 1);
                }
                break;
            case 13:
            case 22:
                // Raising is allowed only while the allotted total stays below freePoints; with 3
                // free points and 3 allotted nothing changes.
                if (own && sumStats() < canvas.playerState.freePoints) {
                    levels[selectedIndex2] = (short) (levels[selectedIndex2] + 1);
                }
                break;
            case 9:
            case 19:
                if (own) {
                    selectedIndex2 = (short) GameView.prevIndex(selectedIndex2, 6, true);
                }
                break;
            case 15:
            case 20:
                if (own) {
                    selectedIndex2 = (short) GameView.nextIndex(selectedIndex2, 6, true);
                }
                break;
            case 50331715:
                // Sends the stat packet built from playerState; handling of the reply is left to
                // canvas.
                canvas.sendRequest(canvas.playerState.createStatPacket(), 1048704, -1);
                break;
            case 4:
                goBack();
                // A pending refresh sends this screen to state 77 after going back, clearing the
                // flag so it fires once.
                if (pendingRefresh) {
                    pendingRefresh = false;
                    changeState(77);
                }
                break;
            case 12:
            case 23:
                // Next page exists only on short screens, where the attributes do not fit: own
                // goes to state 71 of backpackScreen, a viewed player to state 54 of farmScreen.
                if (Display.cellRows < 240 || Display.cellRows == 268) {
                    if (own) {
                        canvas.backpackScreen.changeState(71);
                    } else {
                        canvas.farmScreen.changeState(54);
                    }
                }
                break;
            case 84934784:
                // Dialog result 0 opens dialog 68; any other result dismisses the dialog.
                switch (canvas.dialogResult) {
                    case 0 -> canvas.dialog.show(68, null, 1, 0);
                    default -> canvas.dialog.dismiss();
                }
                break;
            default:
        }
        // When idle for more than 5 frames the pending action is applied again each frame, so
        // holding lower or raise changes one point per frame under the same limits as above.
        if (GameView.idleFrames > 5) {
            switch (GameView.pendingAction) {
                case 11:
                case 21:
                    if (own && levels[selectedIndex2] > 0) {
                        levels[selectedIndex2] = (short) (levels[selectedIndex2] - 1);
                    }
                    break;
                case 13:
                case 22:
                    if (own && sumStats() < canvas.playerState.freePoints) {
                        levels[selectedIndex2] = (short) (levels[selectedIndex2] + 1);
                    }
                    break;
                default:
            }
        }
    }

    /**
     * Builds a request of type 16689 holding the int followed by one byte; the write order sets
     * the packet layout.
     */
    public static PacketChunk newRequest(int intValue, int byteValue) {
        PacketChunk packet = new PacketChunk(16689);
        packet.writeInt(intValue);
        packet.writeByte(byteValue);
        return packet;
    }

    /**
     * Second page of attributes; it draws and reacts only on screens under 240 tall or exactly
     * 268, and does nothing on other screens.
     */
    private void drawSubPanel(CanvasPainter painter, boolean own) {
        if (Display.cellRows < 240 || Display.cellRows == 268) {
            canvas.drawImage(painter, 0, Display.cellRows, 20, Display.cellRows - 20);
            painter.setColor(16777096);
            if (own) {
                drawSeatOf(painter, canvas.mapRenderer.hero, 10, 10, false, false);
            } else {
                drawSeatInfo(
                        painter,
                        prices[offsets[7] + 1],
                        prices[offsets[7] + 2],
                        0,
                        prices[offsets[3] + 1],
                        title,
                        10,
                        10,
                        false,
                        false);
            }
            // Seat info takes the top rows; the text rows start 60 px below it and the attribute
            // grid 60 px lower still.
            int rowY = 10 + 60;
            if (own) {
                painter.drawString("\u5347\u7ea7\u9700\u7ecf\u9a8c"
                        + (GameScreen.hpThresholds[canvas.mapRenderer.hero.level] - canvas.playerState.experience),
                        10, rowY, 20);
                painter.drawString("\u5269\u4f59\u70b9\u6570" + (canvas.playerState.freePoints - sumStats()), 10,
                        rowY + 20, 20);
            }
            rowY += 60;
            int scaled = canvas.mapRenderer.hero.classIndex();
            // Same two-column layout as the main panel, always starting at x 10 and rightColumnX,
            // with no compact case.
            for (int i = 0; i < 12; i++) {
                int labelX;
                if (i % 2 == 0) {
                    labelX = 10;
                } else {
                    labelX = Offsets.rightColumnX;
                }
                GameScreen.drawTextGrid(painter, ItemDataTable.attributeNames[i], labelX, rowY, 13364188, 14631, 20);
                if (own) {
                    BitmapImage bitmap = imageSet.getEntry(265);
                    int iconX = Offsets.attributeValueX + labelX + 4 + 24;
                    int bonus = canvas.playerState.attributes[i];
                    // The hero's value again includes the bonus from points not yet submitted;
                    // here it is drawn at rowY with no rowStepY offset.
                    GameScreen.drawPanelFrame(painter, bitmap, iconX, rowY,
                            scaledValue(i, scaled) + bonus, 0, false, 17, 8, 14);
                } else {
                    GameScreen.drawPanelFrame(painter, imageSet.getEntry(265), Offsets.attributeValueX + labelX
                            + 4 + 24, rowY, prices[offsets[1] + i], 0, false, 17, 8, 14);
                }
                rowY = i % 2 == 1 ? Offsets.rowHeight + rowY : rowY;
            }
            GameScreen.drawHighlight("\u4e0a\u4e00\u9875", 16751929, 0);
            if (!own) {
                GameScreen.drawHighlightWithBorder("\u67e5\u770b\u88c5\u5907", 16751929, 0);
            }
            GameScreen.restoreColor("\u8fd4\u56de", 16751929, 0);
            // Action 12 or 23 sends a viewed player's screen to farmScreen state 30; action 5
            // sends farmScreen to 29 for a viewed player and this screen to state 22 for the hero.
            switch (GameView.lastAction) {
                case 12:
                case 23:
                    if (!own) {
                        canvas.farmScreen.changeState(30);
                    }
                    break;
                case 5:
                    if (!own) {
                        canvas.farmScreen.changeState(29);
                    } else {
                        canvas.backpackScreen.changeState(22);
                    }
                    break;
                case 4:
                    goBack();
                    break;
                default:
            }
        }
    }

    /** Bonus of an attribute from the allotted points, scaled by the class's growth rate. */
    private int scaledValue(int index, int scale) {
        // Each class owns a row of twelve growth bytes, masked to 0..255.
        int base = canvas.growthTable[scale * 12 + index] & 0xff;
        // Attributes 5 and 3 both follow levels[3], 6 and 7 follow levels[5], 8 follows levels[2],
        // and 9..11 get no bonus.
        short level = switch (index) {
            case 0 -> levels[0];
            case 1 -> levels[1];
            case 2 -> levels[2];
            case 3 -> levels[3];
            case 4 -> levels[4];
            case 5 -> levels[3];
            case 6 -> levels[5];
            case 7 -> levels[5];
            case 8 -> levels[2];
            default -> 0;
        };
        // Integer division drops the remainder: growth 25 with 4 points gives 10, but growth 7
        // with 1 point gives 0.
        return base * level / 10;

    }

    /**
     * Paints the widget with this frame's actions, then acts on its result: 16 goes back, and 1
     * and 15 both send a request chosen by the id of the pending item.
     */
    private void handleSubmenu(CanvasPainter painter, Widget widget) {
        widget.paintContents(painter, GameView.lastAction, GameView.pendingAction);
        widget.setTooltipAt(2, "\u8fd4\u56de");
        switch (widget.actionCode) {
            case 16 -> goBack();
            case 1 -> {
                switch (widget.pendingItem.id) {
                    // Id 1 sends an empty request of type 16646 with this screen and 82 as the
                    // reply arguments; id 3 sends a message header to messageScreen with 1.
                    case 1 -> canvas.sendRequestFor(new PacketChunk(16646), 1048903, this, 82);
                    case 3 -> canvas.sendRequestFor(MessageScreen.createHeader(16651, 1, 0), 1048903,
                            canvas.messageScreen, 1);
                    default -> {}
                }
            }
            case 15 -> {
                switch (widget.pendingItem.id) {
                    case 1 -> canvas.sendRequestFor(new PacketChunk(16646), 1048903, this, 82);
                    case 3 -> canvas.sendRequestFor(MessageScreen.createHeader(16651, 1, 0), 1048903,
                            canvas.messageScreen, 1);
                    default -> {}
                }
            }
            default -> {}
        }
    }

    /**
     * Paints the fourteen equipment slots and the selected slot's detail, then handles selection,
     * moving and leaving.
     */
    private void drawSelectPanel(CanvasPainter painter, boolean own) {
        if (own) {
            drawHand(painter, 0, own);
        } else {
            drawHand(painter, column, own);
        }

        for (int index = 0; index < 14; index++) {
            int itemX = slotX(index);
            int itemY = slotY(index);
            short code;
            if (own) {
                // Own slots come from the hero's equipment; a viewed player with an empty cropData
                // gets -1, so no icon is drawn.
                code = canvas.playerState.equipment.slots[index].typeId;
            } else if (cropData.count != 0) {
                code = cropData.slots[index].typeId;
            } else {
                code = -1;
            }
            // the cursor blinks while the screen is active
            if (index == flag
                    && ((GameView.frameCount % 8 > 2 || !isActive()))) {
                // With frameCount % 8 above 2 the cursor shows on five frames of every eight, and
                // it stays visible whenever the screen is not active.
                painter.drawImageAligned(imageSet.getEntry(37), itemX, itemY, 3);
            }
            if (code > 0) {
                // Low 4 bits of the item's extra short pick a 16 px column and the higher bits
                // pick the sheet at 17 plus that value; meta 0x23 uses entry 19 at x 48. The icon
                // is drawn centered on the slot.
                short meta = ItemDataTable.extraShorts[code];
                GameView.drawImageClipped(canvas.iconArchive.getEntry((meta >> 4) + 17), itemX - 8, itemY - 8,
                        (meta & 0xf) * 16, 0, 16, 16);
            }
        }
        // Text starts 10 px below the equipment area, 8 px higher on 268-tall screens.
        int textY = Offsets.equipAreaTop + Offsets.equipAreaHeight + 10;
        if (Display.cellRows == 268) {
            textY -= 8;
        }
        // Two chars per slot, taken at flag * 2, so the string must hold 28 chars for flags 0..13.
        GameScreen.drawTextGrid(painter,
                "\u5e3d\u5b50\u9879\u94fe\u5750\u9a91\u8863\u670d\u9970\u54c1\u978b\u5b50\u88e4\u5b50\u62ab\u98ce\u80a9\u8180\u6cd5\u5b9d\u8170\u5e26\u4e3b\u624b\u6212\u6307\u6212\u6307"
                        .substring(flag * 2, flag * 2 + 2), 10, textY, 16756308, 1782066, 20);
        if (own) {
            canvas.farmScreen.drawDetail(painter);
        } else {
            // A viewed player's item detail comes from cropData at the selected slot, with
            // checkSlot(flag) from the hero's own data as the last argument.
            canvas.drawItemInfo(painter, 42, textY, cropData, flag, true,
                    canvas.playerState.checkSlot(flag));
        }
        if (!own) {
            GameScreen.drawHighlight("\u786e\u5b9a", 16751929, 0);

        } else {
            GameScreen.drawHighlight("\u83dc\u5355", 16751929, 0);
        }
        GameScreen.restoreColor("\u8fd4\u56de", 16751929, 0);
        // touch areas 30736..30749, one per equipment slot
        int lastKey = GameView.lastAction;
        // Touching the selected slot again becomes action 5; touching another slot selects it and
        // refreshes farmScreen.selectedItem from canvas.backpackScreen.flag.
        if (lastKey < 30750 && lastKey >= 30736) {
            int index = lastKey - 30736;
            if (index == flag) {
                GameView.lastAction = 5;
            } else {
                flag = (byte) index;
                canvas.farmScreen.selectedItem = canvas.playerState.itemAt(canvas.backpackScreen.flag);
            }
        }
        switch (GameView.lastAction) {
            case 5:
            case 12:
            case 23:
                // Only the hero's own slots open the farmScreen item state; for a viewed player
                // these actions do nothing.
                if (own) {
                    canvas.farmScreen.changeState(2);
                }
                break;
            case 4:
                if (own) {
                    // Leaving with changes recorded in farmScreen sends the equip packet instead
                    // of going back; otherwise it goes back and runs any pending refresh.
                    if (canvas.farmScreen.changed) {
                        canvas.sendRequest(canvas.playerState.createEquipPacket(), 1048803, -1);
                        break;
                    } else {
                        goBack();
                        if (pendingRefresh) {
                            pendingRefresh = false;
                            changeState(77);
                        }
                        break;
                    }
                } else {
                    canvas.farmScreen.changeState(29);
                }
                break;
            case 9:
            case 19:
                // Up moves slots 7..12 to the next index and slots 1..6 to the previous one, so 7
                // becomes 8 and 3 becomes 2, while 0 and 13 stay put.
                if (flag >= 7 && flag != 13) {
                    flag = (byte) GameView.nextIndex(flag, 14, true);
                }
                if (flag < 7 && flag != 0) {
                    flag = (byte) GameView.prevIndex(flag, 14, true);
                }
                canvas.farmScreen.selectedItem = canvas.playerState.itemAt(canvas.backpackScreen.flag);
                break;
            case 13:
            case 22:
                // Right moves slots above 10 or below 3 to the previous index and slots 3..9 to
                // the next one: 11 becomes 10, 5 becomes 6, and 10 stays put.
                if (flag > 10 || flag < 3) {
                    flag = (byte) GameView.prevIndex(flag, 14, true);
                }
                if (flag >= 3 && flag < 10) {
                    flag = (byte) GameView.nextIndex(flag, 14, true);
                }
                canvas.farmScreen.selectedItem = canvas.playerState.itemAt(canvas.backpackScreen.flag);
                break;
            case 11:
            case 21:
                // Left moves slots 10 and up or below 3 to the next index and slots 4..9 to the
                // previous one: 2 becomes 3, 9 becomes 8, and 3 stays put.
                if (flag >= 10 || flag < 3) {
                    flag = (byte) GameView.nextIndex(flag, 14, true);
                }
                if (flag > 3 && flag < 10) {
                    flag = (byte) GameView.prevIndex(flag, 14, true);
                }
                canvas.farmScreen.selectedItem = canvas.playerState.itemAt(canvas.backpackScreen.flag);
                break;
            case 15:
            case 20:
                // Down moves slots above 7 to the previous index and slots below 6 to the next
                // one: 8 becomes 7, 5 becomes 6, and 6 and 7 stay put.
                if (flag > 7) {
                    flag = (byte) GameView.prevIndex(flag, 14, true);
                }
                if (flag < 6) {
                    flag = (byte) GameView.nextIndex(flag, 14, true);
                }
                canvas.farmScreen.selectedItem = canvas.playerState.itemAt(canvas.backpackScreen.flag);
                break;
            case 84934883:
                // Dialog result 0 leaves the panel, running a pending refresh; any other result
                // dismisses the dialog.
                switch (canvas.dialogResult) {
                    case 0 -> {
                        goBack();
                        if (pendingRefresh) {
                            pendingRefresh = false;
                            changeState(77);
                        }
                    }
                    default -> canvas.dialog.dismiss();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Paints the bag grid and the item under the cursor, then handles leaving and using an item,
     * with the result depending on state 70, 223 or any other.
     */
    private void drawItemDetail(CanvasPainter painter, int margin, int gridX, int columns, int gridY) {
        String label = "num medic" + textBuffer.length();
        canvas.drawImage(painter, Layout.panelTop, Layout.panelHeight, Layout.listTop, Layout.listHeight);
        painter.drawImageAligned(imageSet.getEntry(24), 15, Layout.panelTop - 6, 20);
        drawTiledBackground(painter, margin, Display.cellCols - margin * 2, Layout.listTop,
                Layout.listTop + Layout.listHeight);
        drawItemGrid(painter, canvas.playerState.bag, gridX, columns, gridY, false, false);
        int bottom;
        // Bottom edge for the corner images: the screen bottom on screens up to 240 tall or 640
        // wide, otherwise the panel bottom.
        if (Display.cellRows <= 240) {
            bottom = Display.cellRows;
        } else if (Display.cellCols == 640) {
            bottom = Display.cellRows;
        } else {
            bottom = Layout.panelTop + Layout.panelHeight;
        }
        painter.drawImageAligned(imageSet.getEntry(25), 6, bottom - 6, 36);
        painter.drawImageAligned(imageSet.getEntry(21), Display.cellCols - 6, bottom - 6, 40);
        GameScreen.drawScrollIndicator(bottom - 36, 30, true);
        // Cursor cell to textBuffer index: with 5 columns, cursorRow 1, counter 2 and rowOffset 10
        // the index is 17, whose char is a bag slot; cells past the buffer's end show no detail.
        int charIndex = cursorRow * columns + counter + rowOffset;
        if (charIndex < textBuffer.length()) {
            char charAt = textBuffer.charAt(charIndex);
            if (canvas.playerState.bag.slots[charAt].itemId > 0) {
                canvas.drawItemInfo(painter, 10, Layout.listTop + Layout.listHeight + 6, canvas.playerState.bag,
                        charAt, true, false);
            }
        }
        switch (GameView.lastAction) {
            case 4:
                // Back goes back from state 70, to state 220 from 223, and to state 200 from any
                // other state.
                if (state == 70) {
                    goBack();
                } else if (state == 223) {
                    changeState(220);
                } else {
                    changeState(200);
                }
                break;
            case 5:
            case 12:
            case 23:
                pickedItem = cursorRow * columns + counter + rowOffset;
                // The position is checked against both ends of textBuffer before it is replaced by
                // the bag slot index stored there.
                if (pickedItem >= 0 && pickedItem < textBuffer.length()) {
                    pickedItem = textBuffer.charAt(pickedItem);
                    int attrValue = canvas.playerState.bag.slots[pickedItem].itemId;
                    // Only item ids above 0x70000000 are acted on; npcLayer is set from two
                    // bit-mask tests of the id, and stepCounter gets the item's extraBytes entry.
                    if (attrValue > 0 && attrValue > 0x70000000) {
                        canvas.fieldScreen.npcLayer = (0xf00000 & attrValue) == 13631488
                                && (0xd40000 & attrValue) == 13893632;
                        short attrIndex = ItemDataTable.indexOfSubId(attrValue);
                        canvas.fieldScreen.stepCounter = ItemDataTable.extraBytes[attrIndex];
                        // the item can only be used once the hero reaches its level
                        if (ItemDataTable.extraBytes[attrIndex] <= canvas.mapRenderer.hero.level) {
                            if (state == 70) {
                                canvas.sendRequest(PacketHandler.packetByteIntInt((byte) 0, pickedItem, 1), 1048709,
                                        -1);
                            } else if (state == 223) {
                                changeState(225);
                            } else {
                                changeState(211);
                            }
                        } else {
                            // Dialog 191 opens when the item's level value is above the hero's
                            // level.
                            canvas.dialog.show(191, null, 1, 0);
                        }
                    }
                }
                break;
            case 84934789:
                switch (canvas.dialogResult) {
                    // Dialog result 0 confirms farmScreen.confirmTarget; any other result
                    // dismisses the dialog.
                    case 0 -> canvas.dialog.confirm(canvas.farmScreen.confirmTarget);
                    default -> canvas.dialog.dismiss();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Paints a full-screen widget menu under a 46 px header, then turns the chosen entry into a
     * request and handles back and dialog results.
     */
    private void drawEquipmentMenu(CanvasPainter painter, Widget widget) {
        GameView.fillScreen(16048051);
        painter.setColor(10407679);
        painter.fillRect(0, 0, Display.cellCols, 46);
        painter.drawImageAligned(this.canvas.redraw.getEntry(188), 0, 0, 20);
        widget.tipText = "\u8fd4\u56de";
        widget.paint(painter);
        switch (widget.actionCode) {
            case 1:
            case 15:
            case 17:
                if (widget.focusedItem != null) {
                    // h1 is the focused entry's value and picks the request; h2 is the value of
                    // the first child of the pending item's content and becomes its int argument.
                    int h1 = widget.focusedItem.value;
                    int h2 = widget.pendingItem.getContent().getChild(0).value;
                    switch (h1) {
                        case 1: {
                            GameScreen screen = this.canvas;
                            // Request 16691 expects no reply and is written as h2, byte 0, short
                            // 0, in that order.
                            PacketChunk packet = new PacketChunk(16691);
                            packet.expectsReply = false;
                            packet.writeInt(h2);
                            packet.writeByte(0);
                            packet.writeShort(0);
                            screen.sendRequestForMode(packet, 1048997, this, 84, 0);
                            break;
                        }
                        case 6:
                            // Entries 6, 8 and 28 send prebuilt messages; 28 routes its reply to
                            // backpackScreen with 117.
                            this.canvas.sendRequest(FieldScene.createUsePacket(0), 1048583, -1);
                            break;
                        case 8:
                            this.canvas.sendRequest(makeToggleMessage(MenuLayout.minTextHeight), 1049079,
                                    -1);
                            break;
                        case 14: {
                            GameScreen screen = this.canvas;
                            PacketChunk packet = new PacketChunk(16693);
                            packet.writeByte(0);
                            packet.writeInt(h2);
                            screen.sendPacket(packet, 1049135);
                            break;
                        }
                        case 28:
                            this.canvas.sendRequestFor(makeCountMessage(0), 1049150,
                                    this.canvas.backpackScreen, 117);
                            break;
                        // Any other entry sends 16703 with h1 as a byte before h2, replying to
                        // this screen with 48.
                        default: {
                            GameScreen screen = this.canvas;
                            PacketChunk packet = new PacketChunk(16703);
                            packet.writeByte((byte) h1);
                            packet.writeInt(h2);
                            screen.sendRequestForMode(packet, 1048580, this, 48, 0);
                            break;
                        }
                    }

                } else {
                    // With no focused entry backpackScreen is sent to state 77 and its pending
                    // refresh is cleared.
                    this.canvas.backpackScreen.pendingRefresh = false;
                    this.canvas.backpackScreen.changeState(77);
                }
                break;
            case 16:
                // Closing the widget acts like the back key below: a pending refresh is cleared
                // and sent to state 77, otherwise the screen goes back.
                if (this.canvas.backpackScreen.pendingRefresh) {
                    this.canvas.backpackScreen.pendingRefresh = false;
                    this.canvas.backpackScreen.changeState(77);
                } else {
                    goBack();
                }
                break;
            default:
                break;
        }

        switch (GameView.lastAction) {
            case 4:
                if (this.canvas.backpackScreen.pendingRefresh) {
                    this.canvas.backpackScreen.pendingRefresh = false;
                    this.canvas.backpackScreen.changeState(77);
                } else {
                    goBack();
                }
                break;
            // Each confirmation dialog sends backpackScreen to its own state on result 0 (58, 63
            // or 111) and dismisses the dialog on any other result.
            case 84934663:
                switch (this.canvas.dialogResult) {
                    case 0 -> this.canvas.backpackScreen.changeState(58);
                    default -> this.canvas.dialog.dismiss();
                }
                break;
            case 84935159:
                switch (this.canvas.dialogResult) {
                    case 0 -> this.canvas.backpackScreen.changeState(63);
                    default -> this.canvas.dialog.dismiss();
                }
                break;
            case 84935215:
                switch (this.canvas.dialogResult) {
                    case 0 -> this.canvas.backpackScreen.changeState(111);
                    default -> this.canvas.dialog.dismiss();
                }
                break;
            default:
                break;
        }
    }
}
