/*
 * Draws the bag, storage and stall panels, the slot strip and the target-selection grid. Turns key
 * commands into dialogs, mode changes and outgoing packets, and reads server replies from a
 * DataInputStream into the shared player state held by canvas. Each read method consumes its
 * fields in a fixed order, and later fields depend on earlier counts and mode bytes, so it must be
 * called where the stream holds that reply. rebuildVisibleList fills seed with bag slot indices,
 * and drawFarm later maps its cursor cell through seed to a real bag slot, so seed must be rebuilt
 * before that grid is shown. column, cursorRow and rowOffset form the cursor shared by the grid
 * methods, while selectedIndexHolder and focusIndex2 carry the two chosen bag slots into the
 * packets sent after a dialog is confirmed.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class BackpackScreen extends Scene {
    /**
     * Cursor column within the current grid; the selected cell is cursorRow * columns + column +
     * rowOffset.
     */
    int column;
    byte grade;
    ItemDataTable items;
    short mode;
    byte tickCount;
    byte containerKind;
    /**
     * Record table built by readItemData, whose shape depends on mode; it stays null for modes
     * that have no table.
     */
    RecordTable dataHolder;
    /**
     * Second container used by applyTransfer, paired with the player's bag.
     */
    private ItemDataTable bagItems;
    private int npcId;
    private int cost;
    private int endTime;
    private int headerValue;
    private byte mapType;
    private byte choiceIndex;
    /**
     * Value sent with the confirm action of drawActionBar for map types 0, 9 and 12.
     */
    private int fee;
    public BinArchive imageSet;
    int cursorRow;
    boolean pendingRefresh;
    public short extraValue;
    private String npcName;
    short rowOffset;
    private short optionCount;
    private short amount;
    private int anchorY;
    /**
     * First holds the cursor cell index in drawFarm, then is replaced by the bag slot that seed
     * maps it to, which the later packets send.
     */
    int selectedIndexHolder;
    /**
     * Second bag slot index sent alongside selectedIndexHolder; in mode 89 the item in this slot
     * decides which confirmation dialog opens.
     */
    int focusIndex2;
    /**
     * Bag slot indices stored one per char, in bag order; its length is the number of cells
     * drawFarm can select.
     */
    private StringBuffer seed;
    /**
     * labels and entryKinds are parallel arrays written at position optionCount by appendLabel.
     */
    private String[] labels;
    private int[] entryKinds;
    RecordTable stateRecords;
    RecordTable guildMemberList;

    /**
     * With grid set, draws the full frame plus two 54-pixel tabs spaced 56 apart. Otherwise the
     * frame, background, currency line and list start are all pulled up by the 24-pixel tab
     * height. Returns whatever computeSelection returns for the list area.
     */
    public int drawInventory(CanvasPainter g, ItemDataTable q, boolean grid) {
        if (grid) {
            canvas.drawPanelFrame(g, PanelMetrics.frameTop, PanelMetrics.frameHeight, PanelMetrics.bodyTop, PanelMetrics.bodyHeight);
        } else {
            canvas.drawPanelFrame(g, PanelMetrics.frameTop, PanelMetrics.frameHeight - 24, PanelMetrics.bodyTop, PanelMetrics.bodyHeight - 24);
        }

        final int top = PanelMetrics.tabBottom - 24 - 2;
        int x = PanelMetrics.tabLeft;
        if (grid) {
            if (currentMode == 24) {
            }
            // The second tab is highlighted only in mode 65; every other mode highlights the
            // first.
            int selectedTab = currentMode == 65 ? 1 : 0;
            int i = 0;
            while (i < 2) {
                if (i == selectedTab) {
                    g.setColor(12897225);
                } else {
                    g.setColor(6975085);
                }

                g.fillRoundRect(x, top, 54, 24, 2, 2);
                // Registers each tab rectangle under its own id, 8 for the first tab and 10 for
                // the second, the same ids drawSlotGrid uses for its first two cells.
                setItem(i == 0 ? 8 : 10, x, top, 54, 24);
                g.setColor(3750201);
                // each tab title is a three-character slice of this string
                g.drawSubstring(" 背包 仓库", i * 3, 3, x + 27, top + 2, 17);
                ++i;
                x += 56;
            }
        }
        // The header image and tiled background are only drawn on screens at least 240 rows tall.
        if (ScreenSize.cellRows >= 240) {
            g.drawImage(imageSet.getImage(24), 15, PanelMetrics.frameTop - 6, 20);
            this.drawTiledBackground(g, 0, ScreenSize.cellCols, PanelMetrics.bodyTop, PanelMetrics.bodyTop + PanelMetrics.bodyHeight - (grid ? 0 : 24));
        }
        if (currentMode == 50) {
            GameScreen.drawTitleText(g, "【选择拾取的装备】", ScreenSize.cellCols - 15, PanelMetrics.frameTop - 6, 15893260, 1782066, 24);
        }
        final int starRating2 = canvas.playerState.primaryCurrency;
        final int netWR = canvas.playerState.secondaryCurrency;
        // Screens exactly 268 rows tall place the currency line flush with the body bottom; all
        // others add 4 pixels.
        canvas.drawCurrency(starRating2, netWR, 10, PanelMetrics.bodyTop + PanelMetrics.bodyHeight + (ScreenSize.cellRows == 268 ? 0 : 4) - (grid ? 0 : 24), 2, true);
        int row = PanelMetrics.tabBottom;
        int rows = PanelMetrics.visibleRows;
        if (!grid) {
            // Without tabs the list starts 24 pixels higher, matching the shortened frame.
            row -= 24;
        }
        return this.computeSelection(g, q, 0, row, ScreenSize.cellCols, rows * 4);
    }

    /**
     * Adds one entry at position optionCount and always advances it, even for an unknown kind or a
     * blanked label. Each call therefore takes exactly one position, keeping labels and entryKinds
     * aligned. The arrays must be large enough for every call.
     */
    public void appendLabel(int kind, int group, int questId) {
        switch (kind) {
            case 0:
                labels[optionCount] = canvas.world.quests.texts.get(canvas.world.quests.titleIds[group]);
                // -1 marks a title entry in place of a quest state.
                entryKinds[optionCount] = -1;
                break;
            case 1:
            case 2:
            case 3:
                {
                    byte state;
                    String title;
                    // Quests of the player's own group are found by quest id alone in ownQuests;
                    // quests of other groups are searched by group and id in otherQuests.
                    if (group == canvas.world.player.groupId) {
                        int index = canvas.world.quests.indexOfOwn(questId);
                        state = canvas.world.quests.ownQuests[index].state;
                        title = canvas.world.quests.ownQuests[index].title;
                    } else {
                        int index = canvas.world.quests.indexOf(group, questId);
                        if (index >= 0) {
                            state = canvas.world.quests.otherQuests[index].state;
                            title = canvas.world.quests.otherQuests[index].title;
                        } else {
                            // An unknown quest gets state 3, which every kind below treats as
                            // hidden, so its label ends up empty.
                            title = "";
                            state = 3;
                        }
                    }
                    labels[optionCount] = "任务:" + title;
                    // Each kind hides a different set of states: kind 1 hides 3 and 16 upward,
                    // kind 2 also hides 1 and 2, and kind 3 also hides 0. For example, state 1
                    // shows under kinds 1 and 3 but is blank under kind 2.
                    if (kind == 1 && (state == 3 || state >= 16)) {
                        labels[optionCount] = "";
                    }
                    if (kind == 2 && (state == 3 || state == 1 || state == 2 || state >= 16)) {
                        labels[optionCount] = "";
                    }
                    if (kind == 3 && (state == 3 || state == 0 || state >= 16)) {
                        labels[optionCount] = "";
                    }
                    // The state is stored even when the label has been blanked.
                    entryKinds[optionCount] = state;
                    break;
                }
            default:
                break;
        }
        optionCount++;
    }

    public void drawDefaultSlots(CanvasPainter g) {
        drawMainPanel(g, false);
    }

    /**
     * Tiles image 271 across the band and draws it along both the top edge y1 and the bottom edge
     * y2. x2 serves both as the clip width and as the span to cover.
     */
    public void drawTiledBackground(CanvasPainter g, int x1, int x2, int y1, int y2) {
        final int sliceWidth = this.imageSet.getWidth(271);
        // Rounds up so a partial last tile is still drawn: with x2 of 240 and a 100-pixel slice,
        // 240 / 100 is 2 and the remainder of 40 adds one, giving 3.
        final int sliceCount = x2 / sliceWidth + ((x2 % sliceWidth > 0) ? 1 : 0);

        g.setClip(x1, y1, x2, y2 - y1);
        for (int i = 0; i < sliceCount; ++i) {
            g.drawImage(this.imageSet.getImage(271), x1, y1, 20);
            GameView.blitImage(this.imageSet.getImage(271), x1, y2, 36);
            x1 += sliceWidth;
        }
        // Restores a full-screen clip so later drawing is not cut to this band.
        g.setClip(0, 0, ScreenSize.cellCols, ScreenSize.cellRows);
    }

    /**
     * Draws a strip of six cells: cells 0 to 4 show the values from getSlotValue, and cell 5 shows
     * a fixed image. Each cell's rectangle is registered with its own id so taps can be matched to
     * it.
     */
    public void drawSlotGrid(CanvasPainter g, int x, int y, boolean flag) {
        this.setItem(8, SlotMetrics.spacing * 0 + x, y, SlotMetrics.slotWidth, SlotMetrics.slotHeight);
        this.setItem(10, SlotMetrics.spacing * 1 + x, y, SlotMetrics.slotWidth, SlotMetrics.slotHeight);
        this.setItem(14, SlotMetrics.spacing * 2 + x, y, SlotMetrics.slotWidth, SlotMetrics.slotHeight);
        this.setItem(16, SlotMetrics.spacing * 3 + x, y, SlotMetrics.slotWidth, SlotMetrics.slotHeight);
        this.setItem(17, SlotMetrics.spacing * 4 + x, y, SlotMetrics.slotWidth, SlotMetrics.slotHeight);
        this.setItem(18, SlotMetrics.spacing * 5 + x, y, SlotMetrics.slotWidth, SlotMetrics.slotHeight);
        for (int i = 0; i < 6; ++i) {
            int value;
            if (i < 5) {
                value = this.getSlotValue(i, flag);
            } else {
                value = 0;
            }
            int slotX = SlotMetrics.spacing * i + x;
            g.setColor(0);
            // A black rectangle, offset one pixel and two pixels larger, sits under the inner fill
            // and leaves a border around it.
            g.fillRect(slotX + 1, y + 1, SlotMetrics.slotWidth + 2, SlotMetrics.slotHeight + 2);
            g.setColor(6049341);
            g.fillRect(slotX + 2, y + 2, SlotMetrics.slotWidth, SlotMetrics.slotHeight);
            if (i < 5) {
                if (value != 0) {
                    // Values above 65535 are item ids drawn through drawItemIcon; smaller values
                    // go through the element icon table.
                    if (value > 65535) {
                        canvas.drawItemIcon(g, slotX + SlotMetrics.iconOffsetX, y + SlotMetrics.iconOffsetY, value, 0);
                    } else {
                        final byte icon = GameScreen.elementTable.lookupIcon((byte) 9, value);
                        // The icon byte's high nibble picks the sheet, offset from image 60, and
                        // the low nibble picks a 16-pixel column; icon 0x23 gives image 62 at x
                        // 48.
                        GameView.drawRegion(canvas.iconArchive.getImage((icon >> 4) + 60), SlotMetrics.iconOffsetX + slotX, SlotMetrics.iconOffsetY + y, (icon & 0xF) * 16, 0, 16, 16);
                    }
                }
                // Overlay frames skip 4, so cells 0 to 4 use frames 0, 1, 2, 3 and 5 of image 31,
                // each 4 pixels wide.
                int frame = i >= 4 ? i + 1 : i;
                if (i == 6) {
                    frame = 4;
                }
                GameView.drawRegion(this.imageSet.getImage(31), slotX + 2, y + 2, frame * 4, 0, (frame == 6) ? 5 : 4, 6);
            }
            else if (i == 5) {
                g.drawImage(this.imageSet.getImage(27), slotX + 2 + SlotMetrics.iconOffsetX, SlotMetrics.iconOffsetY + y + 2, 20);
            }
        }
    }

    /**
     * Draws the NPC action screen and acts on the key command. Key 4 opens menu 83, keys 5, 12 and
     * 23 run the action for mapType, and the large codes react to the last dialog choice.
     */
    void drawActionBar(CanvasPainter g, Widget soft) {
        GameView.clearScreen(16048051);
        soft.paintContents(g, 268435455, 268435455);
        String text = " ";
        // The left softkey label depends on mapType. Type 0 only gets a label when choiceIndex is
        // 0, and unknown types show a blank.
        switch (mapType) {
            case 0:
                if (choiceIndex == 0) {
                    text = "答题";
                }
                break;
            case 9:
                text = "参加";
                break;
            case 11:
                text = "进入农场";
                break;
            case 12:
                text = "传送";
                break;
            case 15:
                text = "输入卡号";
                break;
            default:
                break;
        }
        GameScreen.drawTextLeft(text, 16751929, 0);
        GameScreen.drawTextRight("返回", 16751929, 0);
        switch (GameView.keyCommand) {
            case 4:
                canvas.menus.show(83);
                return;
            case 5:
            case 12:
            case 23:
                switch (mapType) {
                    case 0:
                        if (choiceIndex == 0) {
                            GameScreen game = canvas;
                            int amount = fee;
                            // Type 0 builds a request carrying fee and passes this screen and 55
                            // to sendRequest along with it.
                            PacketChunk pkt = new PacketChunk(16688);
                            pkt.writeInt(amount);
                            game.sendRequest(pkt, 1048883, this, 55, 0);
                            return;
                        }
                        return;
                    case 9:
                        canvas.sendPacket(GameRoomScreen.buildSeatRequest(fee), 1049080, -1);
                        return;
                    case 11:
                        canvas.sendPacket(FieldScene.createSkillPacket(canvas.world.player.id, true), 1049085, -1);
                        return;
                    case 12:
                        canvas.world.requestAction(11, fee);
                        return;
                    case 15:
                        // Type 15 sends nothing; it only schedules mode 56.
                        setPendingMode(56);
                        return;
                    default:
                        return;
                }
            case 50331948:
                canvas.sendPacket(FieldScene.createFlagPacket(), 1049087, -1);
                return;
            case 84935160:
                // In these dialog-result cases, choice 0 takes the action and any other choice
                // closes the dialog.
                switch (canvas.lastChoice) {
                    case 0:
                        canvas.navigator.navigate(2);
                        return;
                    default:
                        canvas.dialogs.close();
                        return;
                }
            case 84935165:
                switch (canvas.lastChoice) {
                    case 0:
                        canvas.world.confirmTarget(true);
                        return;
                    case 25:
                        canvas.dialogs.open(300, null, 1, 1);
                        return;
                    default:
                        canvas.dialogs.close();
                        return;
                }
            case 84935167:
                switch (canvas.lastChoice) {
                    case 0:
                        canvas.world.confirmTarget(true);
                        return;
                    default:
                        canvas.dialogs.close();
                        return;
                }
            default:
                return;
        }
    }

    /**
     * Reads a count byte. A nonzero count is followed by extraValue and then the rows, so
     * extraValue must be read between the two.
     */
    public void readStateFrom(ResourceReader data, DataInputStream stream) throws IOException {
        byte n = stream.readByte();
        if (n != 0) {
            stateRecords.allocate(n);
            extraValue = stream.readShort();
            stateRecords.readRows(data, stream);
            return;
        }
        // An empty reply clears the table and opens dialog 66 if the last stored extraValue was
        // nonzero; extraValue itself is left unchanged.
        stateRecords.allocate(0);
        if (extraValue != 0) {
            canvas.dialogs.open(66, null, 1, 0);
        }
    }

    /**
     * Reads a direction byte and two slot indices, then moves one item between the player's bag
     * and bagItems. A positive byte calls moveItem on bagItems; zero or negative calls it on the
     * bag. In both calls fromIdx is passed beside the bag and toIdx beside bagItems.
     */
    public void applyTransfer(DataInputStream stream) throws IOException {
        boolean toDeposit = stream.readByte() > 0;
        short fromIdx = stream.readShort();
        short toIdx = stream.readShort();
        if (toDeposit) {
            bagItems.moveItem(toIdx, canvas.playerState.bag, fromIdx);
        } else {
            canvas.playerState.bag.moveItem(fromIdx, bagItems, toIdx);
        }
    }

    /**
     * Rebuilds seed from scratch with the index of each bag slot whose item id lies between 1 and
     * 1879048191 and whose level is at least min. Type 1073799168 is always left out, and type
     * 1073795072 is left out only when includeHidden is false. Each index is stored as one char,
     * which holds values up to 65535. The cursor is reset afterwards so it cannot point past a
     * shorter list.
     */
    public void rebuildVisibleList(boolean includeHidden, int min) {
        seed.delete(0, seed.length());
        for (int i = 0; i < canvas.playerState.bag.size; i++) {
            if (canvas.playerState.bag.slots[i].itemId > 0 && canvas.playerState.bag.slots[i].itemId < 1879048192 && ItemDataTable.levelOf(canvas.playerState.bag.slots[i].attributes) >= min) {
                int type = ItemDataTable.typeOf(canvas.playerState.bag.slots[i].itemId);
                if (includeHidden) {
                    if (type != 1073799168) {
                        seed.append((char) i);
                    }
                } else if (type != 1073795072 && type != 1073799168) {
                    seed.append((char) i);
                }
            }
        }
        column = 0;
        cursorRow = 0;
        rowOffset = 0;
        selectedIndexHolder = 0;
    }

    public void drawSecondaryDefault(CanvasPainter g) {
        drawSecondaryPanel(g, false);
    }

    /**
     * Draws nothing for a negative nameIndex; otherwise the label, the icon at x 58 and the name
     * at x 78 share row y.
     */
    public void drawGainedItem(CanvasPainter g, int nameIndex, int itemId, int count, int y) {
        if (nameIndex >= 0) {
            g.setColor(16777096);
            g.drawString("获得", 10, y, 20);
            canvas.drawItemIcon(g, 58, y, itemId, count);
            g.drawString(nameIndex >= 0 ? ItemDataTable.itemNames[nameIndex] : "获得未知物品", 78, y, 20);
        }
    }

    /**
     * Softkey labels are set before paint so this frame already shows them.
     */
    public void handleSelection(CanvasPainter g, Widget soft) {
        GameView.clearScreen(16048051);
        soft.commandLabel = "选择";
        soft.tipText = "返回";
        soft.selectLabel = "";
        soft.paint(g);
        // Action codes 1, 15 and 17 send a request for the focused entry's id, only when that id
        // is positive; code 16 cancels.
        switch (soft.actionCode) {
            case 1:
            case 15:
            case 17:
                if (soft.focusedItem != null) {
                    int mag = soft.focusedItem.entryId;
                    if (mag > 0) {
                        canvas.sendPacket(FieldScene.createSkillPacket(mag, true), 1049085, -1);
                    }
                }
                break;
            case 16:
                cancel();
                break;
            default:
                break;
        }
        switch (GameView.keyCommand) {
            case 84935165:
                switch (canvas.lastChoice) {
                    case 0:
                        if (soft.focusedItem != null) {
                            // targetId must be set before confirmTarget runs; here confirmTarget
                            // is handed false, where drawActionBar passes true.
                            canvas.world.targetId = soft.focusedItem.entryId;
                            canvas.world.confirmTarget(false);
                        }
                        return;
                    default:
                        canvas.dialogs.close();
                        return;
                }
            default:
                return;
        }
    }

    /**
     * Reads the NPC header in fixed order, skipping one int, then builds the items table and shows
     * everything in a new widget made active on canvas.
     */
    public void readInitialState(ResourceReader data, DataInputStream stream) throws IOException {
        npcId = stream.readInt();
        npcName = data.readUtf();
        grade = stream.readByte();
        stream.readInt();
        // endDate is split by decimal digit groups, joined by '-' without zero padding: the part
        // above four digits, then the next two digits, then the last two.
        int endDate = stream.readInt();
        // This local shadows the field; the field is filled later from a separate int.
        int endTime = stream.readUnsignedShort();
        String info = data.readUtf();
        cost = stream.readInt();
        this.endTime = stream.readInt();
        items = new ItemDataTable();
        items.readSlots(stream);
        Widget widget = new Widget(this, canvas);
        widget.showCommand(canvas.commandArchive, 58);
        canvas.activeWidget = widget;
        widget.getLine(0).setText(npcName);
        final StringBuilder bs = new StringBuilder();
        bs.append(endDate / 10000);
        final String s = "-";
        bs.append(s);
        bs.append(endDate / 100 % 100);
        final String s2 = "-";
        bs.append(s2);
        bs.append(endDate % 100);
        final String s3 = " ";
        bs.append(s3);
        bs.append(endTime / 100);
        String s4;
        // endTime is read as hhmm: 930 becomes 9:30, and 905 becomes 9:05 because minutes under 10
        // get the extra 0.
        if ((endTime % 100) < 10) {
            s4 = ":0";
        } else {
            s4 = ":";
        }
        bs.append(s4);
        bs.append(endTime % 100);
        widget.getLine(1).setText(bs.toString());
        widget.getLine(2).setText(info);
        widget.getItem(3).setValue(40);
        widget.originY = 23;
        widget.setHeightSpec(LayoutFromBottom23.LAYOUT_TOP_23);
    }

    /**
     * A status byte of 0 is followed by a player id. Only when that id is this player are the rest
     * read: two shorts, the new primary currency and two skipped ints. Otherwise nothing more is
     * read here. A nonzero status posts dialog 228.
     */
    public void readRewards(DataInputStream stream) throws IOException {
        if (stream.readByte() == 0) {
            if (stream.readInt() == canvas.world.player.id) {
                final short gold = stream.readShort();
                final short hours = stream.readShort();
                canvas.playerState.primaryCurrency = stream.readInt();
                stream.readInt();
                stream.readInt();
                // Each gain is only announced when it is positive.
                if (gold > 0) {
                    canvas.dialogs.post(176, gold + "金币", 1, 0);
                }
                if (hours > 0) {
                    canvas.dialogs.post(177, hours + "小时", 1, 0);
                }
            }
        } else {
            canvas.dialogs.post(228, (String) null, 1, 0);
        }
    }

    public void drawGainDefault(CanvasPainter g) {
        drawSelectPanel(g, false);
    }

    /**
     * Fills the shared Actor2.scratch, so its contents are replaced on every call; count is cut to
     * a byte, so 300 becomes 44.
     */
    public void drawGainedEquipment(CanvasPainter g, int flag, int itemId, int count, int y) {
        if (flag >= 0) {
            g.setColor(16777096);
            Actor2.scratch.set(itemId, (byte) count);
            g.setColor(16777096);
            g.drawString("获得", 10, y, 20);
            canvas.drawItemName(g, 78, y, Actor2.scratch, 20);
            canvas.drawItemIconFor(g, 58, y, Actor2.scratch);
        }
    }

    /**
     * Reads mode, tickCount and containerKind, then the player state, the header and the row
     * count, then the mode's record rows, then a mode-specific trailing section. The fields must
     * arrive in exactly this order.
     */
    public void readItemData(ResourceReader data, DataInputStream stream) throws IOException {
        mode = stream.readByte();
        tickCount = stream.readByte();
        containerKind = stream.readByte();
        // Mode 12 is the only mode that passes false to readState.
        canvas.playerState.readState(stream, mode != 12);
        headerValue = stream.readInt();
        final int terminator = stream.readShort();
        // Cleared first so that modes with no table leave it null instead of keeping the last
        // reply's table.
        dataHolder = null;
        switch (mode) {
            case 1:
            case 16:
                dataHolder = new RecordTable(1228L, 4);
                break;
            case 2:
            case 3:
            case 13:
            case 19:
                dataHolder = new RecordTable(1228L, 4);
                break;
            case 10:
                dataHolder = new RecordTable(36278988L, 9);
                break;
            case 12:
                dataHolder = new RecordTable(716L, 4);
                break;
            case 14:
                dataHolder = new RecordTable(4L, 1);
                break;
            case 15:
            case 17:
                dataHolder = new RecordTable(1228L, 4);
                break;
            case 23:
                dataHolder = new RecordTable(204L, 3);
                break;
            default:
                break;
        }
        if (dataHolder != null) {
            // The row count read above is only used when a table was created; other modes ignore
            // it.
            dataHolder.allocate(terminator);
            dataHolder.readRows(data, stream);
        }
        switch (mode) {
            case 1:
            case 15:
                canvas.playerState.readItems(data, stream, false, false);
                break;
            case 2:
            case 3:
            case 19:
                (containerKind == 3 ? canvas.playerState.storage : canvas.playerState.bag).readEntries(data, stream, true, 3);
                break;
            case 4:
                canvas.playerState.readEquipped(data, stream, true);
                break;
            case 10:
                canvas.playerState.bag.readSlots(stream);
                break;
            case 13:
                (containerKind == 3 ? canvas.playerState.storage : canvas.playerState.bag).readSlots(stream);
                break;
            case 14:
                // After its single-column rows, mode 14 reads a byte and a string and hands them
                // to setLabels.
                setLabels(stream.readByte(), data.readUtf());
                break;
            case 16:
            case 17:
                canvas.playerState.readEquipped(data, stream, false);
                break;
            default:
                break;
        }
    }

    /**
     * Stall screen over the bag: taps pick slots, confirm lists or delists the slot under the
     * cursor, and the center softkey label mirrors that choice.
     */
    void drawEquipmentMenu(CanvasPainter g) {
        final int columns = computeSelectionFlag(g, canvas.playerState.bag, false);
        // slot is computed from the cursor before any tap in this frame moves it, so the confirm
        // below acts on this value.
        int slot = cursorRow * columns + column + rowOffset;
        final int command = GameView.keyCommand;
        // commands from 24592 upward select a bag slot directly
        if (command < canvas.playerState.bag.size + 24592 && command >= 24592) {
            // A tap on the slot already selected becomes a confirm; any other tap moves the
            // cursor. For example, sel 12 with 5 columns gives column 2 and row 2.
            final int sel = command - 24592;
            if (rowOffset + sel == slot) {
                GameView.keyCommand = 23;
            } else if (columns != 0) {
                column = sel % columns;
                cursorRow = (sel - column) / columns;
            }
        }

        switch (GameView.keyCommand) {
            case 4:
                cancel();
                // After cancel, a pending refresh switches to mode 77 once and clears the flag.
                if (pendingRefresh) {
                    pendingRefresh = false;
                    setPendingMode(77);
                }
                break;
            case 5:
                canvas.sendPacket(PacketHandler.packetByteFlag((byte) 1, false), 1049004, -1);
                break;
            case 12:
            case 23:
                if (canvas.playerState.bag.slots[slot].itemId > 0) {
                    // A slot whose stall flag is set sends a delist request; an unflagged slot
                    // opens the stall panel in mode 65 for that slot.
                    if (canvas.playerState.bag.stallFlags.getFlag((byte) 1, slot) > 0) {
                        canvas.sendPacket(PacketHandler.packetFlagInt(false, slot), 1049008, -1);
                    } else {
                        canvas.stallPanel.setMode(65);
                        canvas.stallPanel.slotIndex = slot;
                    }
                }
                break;
            case 84935084:
                switch (canvas.lastChoice) {
                    case 0:
                        cancel();
                        break;
                    default:
                        canvas.dialogs.close();
                        break;
                }
                break;
            case 84935088:
                switch (canvas.lastChoice) {
                    case 0:
                        break;
                    default:
                        canvas.dialogs.close();
                        break;
                }
                break;
            default:
                break;
        }

        GameScreen.drawTextLeft("摆摊", 16751929, 0);
        // The center label follows the same flag test as confirm and is left off for an empty
        // slot.
        if (canvas.playerState.bag.slots[slot].itemId > 0) {
            if (canvas.playerState.bag.stallFlags.getFlag((byte) 1, slot) > 0) {
                GameScreen.drawTextCenter("下架", 16751929, 0);
            } else {
                GameScreen.drawTextCenter("上架", 16751929, 0);
            }
        }
        GameScreen.drawTextRight("返回", 16751929, 0);
    }

    /**
     * Reads anchorY and a count, then for each row one record followed by one Actor2 from the same
     * stream, so the two reads must stay interleaved. Both currencies follow the rows.
     */
    public void readSlots(ResourceReader data, DataInputStream stream) throws IOException {
        anchorY = stream.readShort();
        byte n = stream.readByte();
        guildMemberList.allocate(n);
        // A fresh items table of exactly n slots replaces the previous one.
        items = new ItemDataTable(n, false);
        for (int i = 0; i < n; ++i) {
            guildMemberList.readRow(data, stream, i);
            items.slots[i] = new Actor2(stream);
        }
        canvas.playerState.primaryCurrency = stream.readInt();
        canvas.playerState.secondaryCurrency = stream.readInt();
    }

    /**
     * Target-selection grid over the bag with 8 columns. currentMode picks the title, the confirm
     * dialog, the packet and the left label among inlay (47), strengthen (89), unbind (105) and
     * refine (109, 115).
     */
    void drawFarm(CanvasPainter g) {
        canvas.drawPanelFrame(g, SelectLayout.top, SelectLayout.height + 60, SelectLayout.top + 30, SelectLayout.height);
        drawTiledBackground(g, 0, ScreenSize.cellCols, SelectLayout.top + 30, SelectLayout.top + 30 + SelectLayout.height);
        drawTextGrid(g, canvas.playerState.bag, SelectLayout.gridY + 10, 8, 4, true, false);
        switch (currentMode) {
            case 47:
                GameScreen.drawTitleText(g, "【选择镶嵌的目标】", 15, SelectLayout.top, 15893260, 1782066, 20);
                break;
            case 89:
                GameScreen.drawTitleText(g, "【选择强化的目标】", 15, SelectLayout.top, 15893260, 1782066, 20);
                break;
            case 105:
                GameScreen.drawTitleText(g, "【选择解绑的目标】", 15, SelectLayout.top, 15893260, 1782066, 20);
                break;
            case 109:
            case 115:
                GameScreen.drawTitleText(g, "【选择炼化的目标】", 15, SelectLayout.top, 15893260, 1782066, 20);
                break;
            default:
                break;
        }

        switch (GameView.keyCommand) {
            case 4:
                // Back opens menu 23 in mode 115 and menu 24 in every other mode.
                if (currentMode == 115) {
                    canvas.menus.show(23);
                } else {
                    canvas.menus.show(24);
                }
                break;
            case 5:
            case 12:
            case 23:
                // The cursor cell is mapped through seed to a bag slot. Row 1, column 3 with no
                // offset is cell 11, and seed.charAt(11) gives the bag index stored there.
                selectedIndexHolder = cursorRow * 8 + column + rowOffset;
                if (selectedIndexHolder >= 0 && selectedIndexHolder < seed.length()) {
                    selectedIndexHolder = seed.charAt(selectedIndexHolder);
                    if (canvas.playerState.bag.slots[selectedIndexHolder].itemId > 0) {
                        switch (currentMode) {
                            case 47:
                                int socketCount = ItemDataTable.socketCount(canvas.playerState.bag.slots[selectedIndexHolder].attributes);
                                // Ten sockets is the limit. Below it, the prompt joins the next
                                // level, the cost step and the rate with '|': socketCount 2 gives
                                // level 3 and inlayCostTable[3] - inlayCostTable[2].
                                if (socketCount >= 10) {
                                    canvas.dialogs.open(250, null, 1, 0);
                                } else {
                                    int nextLevel = socketCount + 1;
                                    int successRate = GameScreen.inlayCostTable[nextLevel] - GameScreen.inlayCostTable[socketCount];
                                    int rateValue = (int) GameScreen.inlayRateTable[socketCount];
                                    String promptText = nextLevel + "|" + successRate + "|" + rateValue;
                                    canvas.dialogs.open(107, promptText, 1, 1);
                                }
                                break;
                            case 89:
                                // In mode 89 the item at focusIndex2, not the chosen target,
                                // decides between dialogs 288 and 243.
                                if (canvas.playerState.bag.slots[focusIndex2].itemId == 1882587136) {
                                    canvas.dialogs.open(288, null, 1, 1);
                                } else {
                                    canvas.dialogs.open(243, null, 1, 1);
                                }
                                break;
                            case 105:
                                canvas.dialogs.open(311, null, 1, 1);
                                break;
                            case 109:
                            case 115:
                                canvas.dialogs.open(318, null, 1, 1);
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                }
                // no usable slot under the cursor: skip the softkey labels
                return;
            case 50331755:
                // Each packet carries the chosen target and focusIndex2; the 'E' request puts
                // focusIndex2 first and sends false only in mode 115.
                canvas.sendPacket(PacketHandler.packetCharFlagInts('G', true, selectedIndexHolder, focusIndex2), 1048776, -1);
                break;
            case 50331756:
            case 50331757:
            case 50331892:
                // These results return to mode 24 without sending anything.
                setPendingMode(24);
                break;
            case 50331891:
                canvas.sendPacket(PacketHandler.packetCharFlagInts('S', true, selectedIndexHolder, focusIndex2), 1049015, -1);
                break;
            case 50331936:
                canvas.sendPacket(PacketHandler.packetCharFlagInts('s', true, selectedIndexHolder, focusIndex2), 1049069, -1);
                break;
            case 50331959:
                canvas.sendPacket(PacketHandler.packetByteIntFlag((byte) 0, selectedIndexHolder, false), 1049109, -1);
                break;
            case 50331966:
                if (currentMode == 115) {
                    canvas.sendPacket(PacketHandler.packetCharFlagInts('E', false, focusIndex2, selectedIndexHolder), 1049128, -1);
                } else {
                    canvas.sendPacket(PacketHandler.packetCharFlagInts('E', true, focusIndex2, selectedIndexHolder), 1049128, -1);
                }
                break;
            case 84934856:
                switch (canvas.lastChoice) {
                    case 0:
                        // A refineCount of zero picks dialog 109; any other value picks 108.
                        if (canvas.playerState.refineCount == 0) {
                            canvas.dialogs.open(109, null, 1, 0);
                        } else {
                            canvas.dialogs.open(108, null, 1, 0);
                        }
                        break;
                    default:
                        canvas.dialogs.close();
                        break;
                }
                break;
            case 84935095:
                switch (canvas.lastChoice) {
                    case 0:
                        canvas.dialogs.open(244, null, 1, 0);
                        break;
                    default:
                        canvas.dialogs.close();
                        break;
                }
                break;
            case 84935149:
                switch (canvas.lastChoice) {
                    case 0:
                        canvas.dialogs.open(289, null, 1, 0);
                        break;
                    default:
                        canvas.dialogs.close();
                        break;
                }
                break;
            case 84935189:
                switch (canvas.lastChoice) {
                    case 0:
                        canvas.dialogs.open(312, null, 1, 0);
                        break;
                    default:
                        canvas.dialogs.close();
                        break;
                }
                break;
            case 84935208:
                switch (canvas.lastChoice) {
                    case 0:
                    {
                        // Levels are grouped in nines from level 1: y is the group of the current
                        // level and y2 the group after adding refineCount. Level 8 with
                        // refineCount 3 gives 7 and 10, which fall in groups 0 and 1, so dialog
                        // 324 opens with 6, twice refineCount.
                        int y = canvas.playerState.bag.slots[selectedIndexHolder].getLevel() - 1;
                        int y2 = canvas.playerState.refineCount + y;
                        int x = y % 9;
                        int x2 = y2 % 9;
                        y = (y - x) / 9;
                        y2 = (y2 - x2) / 9;
                        // With refineCount 0 both groups match and only 321 opens; otherwise
                        // exactly one of 320, 323, 324 and 325 opens.
                        if (canvas.playerState.refineCount == 0) {
                            canvas.dialogs.open(321, null, 1, 0);
                        }

                        if (y == y2 && canvas.playerState.refineCount == 1) {
                            canvas.dialogs.open(320, "" + canvas.playerState.refineCount * 2, 1, 0);
                        }

                        if (y == y2 && canvas.playerState.refineCount > 1) {
                            canvas.dialogs.open(323, "" + canvas.playerState.refineCount * 2, 1, 0);
                        }

                        if (y + 1 == y2) {
                            canvas.dialogs.open(324, "" + canvas.playerState.refineCount * 2, 1, 0);
                        }

                        // The increment makes this test y2 > y + 1, so it covers jumps of two or
                        // more groups without overlapping the test above.
                        if (y2 > ++y) {
                            canvas.dialogs.open(325, "" + canvas.playerState.refineCount * 2, 1, 0);
                        }
                        break;
                    }
                    default:
                        canvas.dialogs.close();
                        break;
                }
                break;
            default:
                break;
        }

        // The left label is drawn only when this frame did not return early above.
        switch (currentMode) {
            case 47:
                GameScreen.drawTextLeft("镶嵌", 16751929, 0);
                break;
            case 89:
                GameScreen.drawTextLeft("强化", 16751929, 0);
                break;
            case 105:
                GameScreen.drawTextLeft("解绑", 16751929, 0);
                break;
            case 109:
            case 115:
                GameScreen.drawTextLeft("炼化", 16751929, 0);
                break;
            default:
                break;
        }

        GameScreen.drawTextRight("返回", 16751929, 0);
    }
}
