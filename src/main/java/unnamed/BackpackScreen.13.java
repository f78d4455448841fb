/*
 * Runs several grid-based item screens of one Scene: the player grid, a second slot grid, a
 * storage table, a farm text grid and an equipment pickup view. Each draw method runs every frame,
 * reads GameView.lastAction and draws its labels. A tap on the cell already under the cursor is
 * rewritten into action 5 before the action switch, so touch and key input follow the same path.
 * Results leave through setPendingMode, canvas.commands.open with itemIndex, sender commands or
 * packets sent through canvas. The read methods parse server streams into fields, or build Widget
 * dialogs stored in canvas.dialog, activePanel and activePanel2. All grid screens share column,
 * cursorRow and rowOffset, so a cell index is always cursorRow * cols + column + rowOffset.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * 背包和装备系统的核心界面类，处理库存管理和装备的显示与操作
 * 
 * 该类负责游戏中的背包、仓库、装备等多种界面的绘制和交互逻辑
 */
public final class BackpackScreen extends Scene {
    /** 界面标题 */
    public String title;
    
    /** 布局数据 */
    public int[] prices;
    /**
     * Start index in prices of each block read by readLayout, indexed by the bit position of its
     * flag in columns; entries 2 and 4 are never written and stay 0.
     */
    public short[] offsets;
    private ItemDataTable cropData;
    
    /**
     * One toggle byte per grid cell, flipped in drawEquipment and sent whole in the pickup packet;
     * initBuffers must size it before drawEquipment indexes it.
     */
    private byte[] flagged;  // 标记数组
    byte[] dataBuf;   // 数据缓冲区
    private boolean inSelection;  // 是否在选择状态
    int column, cursorRow;  // 列、行
    /**
     * Index of the focused slot in the equipment row of drawEquipment, moved by touch or by
     * prevIndex/nextIndex.
     */
    private int hintCount;  // 装备栏中的光标位置
    private ItemDataTable bagItems;  // 仓库物品数据表
    private String[] labels;
    private StringBuffer textBuffer;
    public ImageSet imageSet;
    
    /** 游戏界面参数 */
    int liveCount, pageIndex;
    private int startGold, focusIndex, menuIndex;
    public int choiceIndex;
    short rowOffset;
    
    /** 状态标志 */
    boolean pendingRefresh;
    public boolean active2;  // 激活状态2
    public int flagBits = 0;
    /**
     * Per-stat values; sumStats adds only the first six of the nine entries.
     */
    public short[] levels = new short[9];
    
    /** 布局与数值 */
    private int columns, fee, selfRank;
    private short amount, optionCount;
    
    /** 表格数据 */
    RecordTable hireList;      // 雇佣列表
    private RecordTable rankTable;     // 排行榜
    short actionCode;
    byte mode, tickCount;
    private byte mapType, betStatus;

    /**
     * Reads two strings (the second is discarded), a flag int, then a flag-dependent run of ints.
     * For example, columns = 1|8|2 gives offsets[0]=0 (9 ints), offsets[3]=9 (3 ints),
     * offsets[1]=12 (14 ints), so 26 ints are read into prices.
     */
    public void readLayout(ResourceReader reader, DataInputStream stream) throws IOException {
        this.title = reader.readUtf();
        reader.readUtf();
        this.columns = stream.readInt();
        this.offsets = new short[10];
        // 每个标志位对应一段固定长度的数据
        short count = 0;
        if ((columns & 1) != 0) {
            offsets[0] = 0;
            count = 9;
        }
        // Bit 0x8 is tested before bit 0x2, so its block comes first in prices; reordering these
        // tests would shift every later offset against the stream layout.
        if ((columns & 8) != 0) {
            offsets[3] = count;
            count += 3;
        }
        if ((columns & 2) != 0) {
            offsets[1] = count;
            count += 14;
        }
        if ((columns & 0x20) != 0) {
            offsets[5] = count;
            count += 7;
        }
        if ((columns & 0x40) != 0) {
            offsets[6] = count;
            count += 1;
        }
        if ((columns & 0x80) != 0) {
            offsets[7] = count;
            count += 9;
        }
        if ((columns & 0x100) != 0) {
            offsets[8] = count;
            count += 3;
        }
        if ((columns & 0x200) != 0) {
            offsets[9] = count;
            count += 1;
        }
        // count is the total of all enabled block lengths, so prices holds exactly the ints the
        // stream carries for these flags and nothing more.
        prices = new int[count];
        for (int i = 0; i < count; i++)
            prices[i] = stream.readInt();
        cropData = null;
        // Bit 28 marks a trailing item table; only then is bagPlacement recomputed, otherwise
        // cropData stays null.
        if ((columns & 0x10000000) != 0) {
            cropData = new ItemDataTable();
            cropData.readFrom(stream);
            canvas.state.bagPlacement = canvas.state.computeBagPlacement(cropData);
        }
    }

    /**
     * Stores the chosen index before requesting mode 3, so the next mode can read menuIndex.
     */
    public void setMode(int index) {
        this.menuIndex = index;
        setPendingMode(3);
    }

    /**
     * 绘制物品栏界面
     * 显示玩家持有的物品，可切换到仓库
     * @param painter 画布绘制器
     */
    void drawMenu(CanvasPainter painter) {
        // The third argument is false only on screen 67; cols is the number of columns
        // computeSelectionFlag laid out and can be 0.
        int cols = computeSelectionFlag(painter, canvas.state.grid, screenId != 67);
        int idx = cursorRow * cols + column + rowOffset;
        int action = GameView.lastAction;
        // 触摸编号从 24592 开始对应格子
        if (action < canvas.state.grid.count + 24592 && action >= 24592) {
            int clickedCol = action - 24592;
            // A tap on the cell already under the cursor becomes confirm action 5. Otherwise the
            // cursor moves: with cols 5 and clickedCol 12, column = 2 and cursorRow = 2. The cols
            // check avoids division by zero.
            if (rowOffset + clickedCol == idx) {
                GameView.lastAction = 5;
            } else if (cols != 0) {
                column = clickedCol % cols;
                cursorRow = (clickedCol - column) / cols;
            }
        }
        switch (GameView.lastAction) {
            case 4:
                this.cancel();
                // pendingRefresh makes the next cancel also request mode 77 once, then clears
                // itself.
                if (pendingRefresh) {
                    pendingRefresh = false;
                    setPendingMode(77);
                }
                break;
            case 5:
                // On screen 67 the confirm key switches to mode 66 whatever the cell holds;
                // elsewhere it opens command 5 only for a non-empty cell.
                if (screenId == 67) {
                    setPendingMode(66);
                } else if (canvas.state.grid.items[idx].id > 0) {
                    canvas.commands.open(5);
                    canvas.commands.itemIndex = idx;
                }
                break;
            case 10:
                if (screenId == 24) {
                    setPendingMode(65);
                }
                break;
            case 12:
            case 23:
                // On screen 67 a non-empty cell opens command 42 and an empty one sends command
                // 197; other screens open command 5 for non-empty cells only.
                if (screenId == 67) {
                    if (canvas.state.grid.items[idx].id > 0) {
                        canvas.commands.open(42);
                        canvas.commands.itemIndex = idx;
                    } else {
                        canvas.sender.sendCommand(197, null, 1, 0);
                    }
                } else if (canvas.state.grid.items[idx].id > 0) {
                    canvas.commands.open(5);
                    canvas.commands.itemIndex = idx;
                }
                break;
        }
        if (screenId == 67) {
            // Registers item 23 over a 64x20 box centred on the bottom edge, the same code the
            // 12/23 case handles, so the bottom label works as a button.
            setItem(23, (Display.width >> 1) - 32, Display.height - 20, 64, 20);
            GameScreen.drawShadowText(painter, "\u70b9\u51fb\u83dc\u5355", Display.width >> 1, Display.height - 20, 16751929, 0, 17);
            GameScreen.drawText("\u5207\u6362\u5230\u4ed3\u5e93", 16751929, 0);
        } else {
            GameScreen.drawText("\u83dc\u5355", 16751929, 0);
        }
        GameScreen.drawTextButton("\u8fd4\u56de", 16751929, 0);
    }

    /**
     * Reads this player's rank, then resizes rankTable to the row count before reading the rows
     * into it.
     */
    public void readMenu(ResourceReader reader, DataInputStream stream) throws IOException {
        this.selfRank = stream.readInt();
        byte size = stream.readByte();
        this.rankTable.resize(size);
        this.rankTable.read(reader, stream);
    }

    /**
     * flagBits comes from stored key 708 (default 0) and also drives isAvailable;
     * Preferences.enabled is 1 exactly when bit 0x200 is clear.
     */
    public void loadSettings() {
        flagBits = GameView.loadInt(708, 0);
        Preferences.enabled = (flagBits & 0x200) == 0 ? (byte) 1 : (byte) 0;
        GameView.savedOption = GameView.loadInt(4865, 0);
    }

    /**
     * 绘制农场界面
     * 显示农场中作物的种植和管理状态
     * @param painter 画布绘制器
     */
    void drawFarm(CanvasPainter painter) {
        // Eight columns, with 3 rows at width 640 and 4 otherwise; the frame height is rows * 24 +
        // 36, e.g. 132 for 4 rows.
        int cols = 8;
        int rows = Display.width == 640 ? 3 : 4;
        this.canvas.drawFrame(painter, Offsets.leftX, Offsets.topY, Offsets.midY, rows * 24 + 36);
        painter.drawImageAligned(this.imageSet.getImage(24), 15, Offsets.leftX - 6, 20);
        drawTiledBackground(painter, 0, Display.width, Offsets.midY, Offsets.midY + 36 + rows * 24);
        drawTextGrid(painter, this.canvas.state.names, Offsets.midY, cols, rows, true, true);
        // textBuffer holds indices into the names table as chars; the cursor picks one of those
        // chars.
        int idx = cursorRow * cols + column + rowOffset;
        int itemName = -1;
        byte itemType = 0;
        // When the cursor lies inside textBuffer, idx is replaced by the stored table index, and
        // the packets below send that value, not the cursor position. itemName and itemType are
        // set only for an in-range entry with id > 0; otherwise itemName stays -1 and no item
        // action runs.
        if (idx < this.textBuffer.length()) {
            int value = this.textBuffer.charAt(idx);
            if (value < this.canvas.state.names.count && this.canvas.state.names.items[(char) value].id > 0) {
                itemName = this.canvas.state.names.items[(char) value].id;
                itemType = this.canvas.state.names.items[(char) value].kind;
            }
            idx = value;
        }
        painter.setColor(0);
        painter.fillRect(0, Display.height - 28, Display.width, 28);
        GameScreen.drawShadowText(painter, "\u519c\u573a\u5e01" + this.canvas.state.stats[2], Display.width >> 1, Display.height - 20 - 2, 16751929, 0, 17);
        GameScreen.drawTextButton("\u8fd4\u56de", 16751929, 0);

        // The label follows choiceIndex; values 1, 4 and anything above 6 draw no label.
        switch (this.choiceIndex) {
            case 0:
                GameScreen.drawText("\u64ad\u79cd", 16751929, 0);
                break;
            case 2:
                GameScreen.drawText("\u6d47\u6c34", 16751929, 0);
                break;
            case 3:
                GameScreen.drawText("\u9664\u866b", 16751929, 0);
                break;
            case 5:
                GameScreen.drawText("\u552e\u5356", 16751929, 0);
                break;
            case 6:
                GameScreen.drawText("\u4f7f\u7528", 16751929, 0);
                break;
        }
        switch (GameView.lastAction) {
            case 4:
                this.cancel();
                this.tickCount = 0;
                break;
            case 5:
            case 12:
            case 23:
                if (itemName > 0) {
                    switch (this.choiceIndex) {
                        case 0:
                            GameScreen client = this.canvas;
                            int playerId = this.canvas.world.player.id;
                            int mapId = this.canvas.world.mapId;
                            // Packet 16750 carries the player id, then the map id and the table
                            // index as shorts.
                            PacketChunk packet = new PacketChunk(16750);
                            packet.writeInt(playerId);
                            packet.writeShort(mapId);
                            packet.writeShort(idx);
                            client.sendPacket(packet, 1049088, -1);
                            break;
                        case 5:
                            if (itemName > 0) {
                                this.mode = 3;
                                this.actionCode = 13;
                                // Saves the farm balance before the sell request, so the later
                                // reply (code 84935175) can report how much the sale added.
                                this.startGold = this.canvas.state.stats[2];
                                this.canvas.sendPacket(PacketHandler.createSellPacket(546, idx, itemType), 1049095, -1);
                            }
                            break;
                        case 6:
                            if (itemName > 0) {
                                this.canvas.sender.sendCommand(303, null, 1, 1);
                            }
                            break;
                    }
                }
                break;
            case 50331951:
                // Items whose id has 0x93 in bits 16 to 23 go through the use packet; all others
                // go through a trade packet whose grid type is bits 16 to 23 of computeMatchBits.
                if ((0xFF0000 & itemName) == 0x930000) {
                    if (itemName == 1888682057) {
                        this.canvas.state.stats[2] += 100;
                    }
                    this.canvas.sendPacket(PacketHandler.createUsePacket((byte) 3, idx, 1), 1048636, -1);
                    break;
                } else {
                    byte gridType = (byte) (ItemDataTable.computeMatchBits(itemName, 65) >> 16);
                    this.canvas.sendPacket(FieldScene.createTradePacket(this.canvas.world.player.id, gridType, this.canvas.world.mapId, idx), 1049099, -1);
                    break;
                }
            // The large codes are replies to earlier requests: phase 0 runs the follow-up step,
            // any other phase clears the pending request.
            case 84934716:
                switch (this.canvas.phase) {
                    case 0:
                        this.canvas.sender.sendRequest(this.canvas.commands.requestId);
                        break;
                    default:
                        this.canvas.sender.clearRequest();
                        break;
                }
                break;
            case 84935168:
                switch (this.canvas.phase) {
                    case 0:
                        this.canvas.world.updateQuestPoint(this.canvas.world.mapId);
                        this.cancel();
                        break;
                    default:
                        this.canvas.sender.clearRequest();
                        break;
                }
                break;
            case 84935175:
                switch (this.canvas.phase) {
                    case 0:
                        // Reports the gain as decimal text; a balance of 150 against a startGold
                        // of 100 sends "50".
                        this.canvas.sender.sendCommand(302, "" + (this.canvas.state.stats[2] - this.startGold), 1, 0);
                        break;
                    default:
                        this.canvas.sender.clearRequest();
                        break;
                }
                break;
            case 84935179:
                switch (this.canvas.phase) {
                    case 0:
                        this.canvas.world.updateQuestPoint(this.canvas.world.mapId);
                        this.canvas.world.placeGoalSprite();
                        this.canvas.sender.sendCommand(304, null, 1, 0);
                        break;
                    default:
                        this.canvas.sender.clearRequest();
                        break;
                }
                break;
        }
    }

    /**
     * With count 0 a single placeholder text is shown and the dialog is made non-interactive.
     * Otherwise the template row is duplicated count times and filled in stream order: type byte,
     * value int, text.
     */
    public void readOptions(ResourceReader reader, DataInputStream stream) throws IOException {
        byte count = stream.readByte();
        Widget widget = new Widget(this, this.canvas);
        widget.showCommand(this.canvas.imageSource, 13);
        if (count == 0) {
            widget.itemById(0).setText("\u6ca1\u6709\u9002\u5408\u4f60\u7684\u6d3b\u52a8");
            widget.interactive = false;
        } else {
            Element option = widget.rowAt(0);
            option.duplicate(count);
            for (int i = 0; i < count; i++) {
                byte type = stream.readByte();
                int value = stream.readInt();
                String text = reader.readUtf();
                option.findById(0).setText(text);
                // The row's type goes into element 1's heightRef and its value into element 0's
                // heightRef, so the selection handler can read them back from the row.
                option.findById(1).heightRef = type;
                option.findById(0).heightRef = value;
                option = option.next;
            }
            widget.caption = "\u9009\u62e9";
            widget.interactive = true;
            widget.resetSelection();
        }
        widget.selectLabel = "";
        widget.originY = 50;
        widget.setHeightSpec(LayoutFromBottom50.LAYOUT_TOP_50);
        // The finished widget replaces canvas.dialog.
        this.canvas.dialog = widget;
    }

    /**
     * An index is available when its bit in flagBits is clear; flagBits 0b101 makes index 1
     * available and 0 and 2 not. Java masks the shift to 5 bits, so index 32 tests bit 0.
     */
    public boolean isAvailable(int index) {
        return (this.flagBits & 1 << index) == 0;
    }

    /**
     * 根据种族编号获取种族名称
     * @param race 种族编号
     * @return 种族名称
     */
    public String getRaceName(int race) {
        // Codes 1 to 5 have names; any other code gives the empty string.
        String race_name = "";
        switch (race) {
            case 1:
                race_name = "\u4eba\u65cf";
                break;
            case 2:
                race_name = "\u7334\u65cf";
                break;
            case 3:
                race_name = "\u9f99\u65cf";
                break;
            case 4:
                race_name = "\u9b3c\u65cf";
                break;
            case 5:
                race_name = "\u4ed9\u65cf";
                break;
        }
        return race_name;
    }

    /**
     * 计算前六项属性点的总和
     * @return 属性点总和
     */
    public short sumStats() {
        // Each step casts back to short, so a total above 32767 wraps to a negative value.
        short total = 0;
        for (int i = 0; i < 6; i++) {
            total = (short) (total + this.levels[i]);
        }
        return total;
    }

    /**
     * 绘制另一物品栏界面
     * @param painter 画布绘制器
     */
    void drawMainMenu2(CanvasPainter painter) {
        // Works like drawMenu but on canvas.state.slots: confirm opens command 43 for a non-empty
        // slot, and action 8 switches to mode 24.
        int cols = computeSelectionFlag(painter, this.canvas.state.slots, true);
        int idx = cursorRow * cols + column + rowOffset;
        int action = GameView.lastAction;
        if (action < canvas.state.grid.count + 24592 && action >= 24592) {
            int clickedCol = action - 24592;
            if (rowOffset + clickedCol == idx) {
                GameView.lastAction = 5;
            } else if (cols != 0) {
                column = clickedCol % cols;
                cursorRow = (clickedCol - column) / cols;
            }
        }
        switch (GameView.lastAction) {
            case 4:
                this.cancel();
                break;
            case 5:
                if (this.canvas.state.slots.items[idx].id > 0) {
                    this.canvas.commands.open(43);
                    this.canvas.commands.itemIndex = idx;
                }
                break;
            case 8:
                setPendingMode(24);
                break;
        }
        // The menu label is drawn only while the cursor is on an occupied slot.
        if (this.canvas.state.slots.items[idx].id > 0) {
            GameScreen.drawText("\u83dc\u5355", 16751929, 0);
        }
        GameScreen.drawTextButton("\u8fd4\u56de", 16751929, 0);
    }

    /**
     * Stores the round and pool in shared state and keeps mapType, fee and betStatus. It then
     * builds two widgets: a list (template 8) with one row per bet option, and an amount input
     * (template 11).
     */
    public void readBetting(ResourceReader reader, DataInputStream stream) throws IOException {
        this.canvas.state.betRound = stream.readInt();
        this.canvas.state.betPool = stream.readInt();
        this.mapType = stream.readByte();
        this.fee = stream.readInt();
        this.betStatus = stream.readByte();
        String teamName = reader.readUtf();
        Widget widget = new Widget(this, this.canvas);
        widget.showCommand(this.canvas.imageSource, 8);
        widget.itemById(0).setContent(teamName);
        byte betCount = stream.readByte();
        Element option = widget.rowAt(1);
        // Each row stores its bet option id in element 3's heightRef, so a selection maps back to
        // the server's option. Element 1 shows the name and odds text, and element 2 shows the
        // odds int.
        option.duplicate(betCount);
        for (int i = 0; i < betCount; i++) {
            int betOption = stream.readInt();
            int odds = stream.readInt();
            String playerName = reader.readUtf();
            String oddsText = reader.readUtf();
            option.findById(3).heightRef = betOption;
            option.findById(1).setText(playerName + "|  \u8d54\u7387 1:" + oddsText);
            option.findById(2).setText("" + odds);
            option = option.next;
        }
        // The list gets an action caption only when betStatus is 0; otherwise it has no caption.
        widget.caption = this.betStatus == 0 ? "\u4e0b\u6ce8" : "";
        widget.selectLabel = "";
        widget.tipText = "\u8fd4\u56de";
        widget.originY = 10;
        widget.setHeightSpec(LayoutFromBottom10.LAYOUT_TOP_10);
        widget.interactive = true;
        widget.resetSelection();
        this.canvas.activePanel = widget;
        Widget betWidget = new Widget(this, this.canvas);
        betWidget.showCommand(this.canvas.imageSource, 11);
        betWidget.itemById(0).setContent(teamName);
        betWidget.itemById(1).setContent("\u4e0b\u6ce8\u91d1\u5e01\u6570:");
        Widget2 betInput = betWidget.itemById(2);
        betInput.writeAll(116, 1);
        betInput.writeAll(180, 9999);
        betInput.writeAll(244, 1);
        betWidget.hintText = "\u6295\u6ce8";
        betWidget.tipText = "\u8fd4\u56de";
        betWidget.originY = 10;
        betWidget.setHeightSpec(LayoutFromBottom10.LAYOUT_TOP_10);
        betWidget.interactive = true;
        betWidget.resetSelection();
        this.canvas.activePanel2 = betWidget;
        // The two panels go to activePanel and activePanel2, and menuIndex is reset to 0.
        this.menuIndex = 0;
    }

    /* ========== 性别名称处理方法 ========== */

    /**
     * 根据性别ID获取性别名称
     * 
     * @param id 性别ID（0=男，1=女）
     * @return 对应的性别名称
     */
    public String getGenderName(int id) {
        // 0 and 1 have names; any other id gives the empty string.
        switch (id) {
            case 0:
                return "\u7537";  // "男"的Unicode编码
            case 1:
                return "\u5973";  // "女"的Unicode编码
            default:
                return "";
        }
    }

    public void initBuffers() {
        // Both arrays match the current grid size, and calling this again clears every toggle.
        // inSelection starts true, so drawEquipment opens with focus on the grid.
        this.flagged = new byte[this.canvas.state.grid.count];
        this.dataBuf = new byte[this.canvas.state.grid.count];
        this.inSelection = true;
    }

    /**
     * 绘制仓库物品界面
     * 显示仓库中的物品，可切换到背包
     * @param painter 画布绘制器
     */
    void drawBag(CanvasPainter painter) {
        // Drives the storage table bagItems with the shared cursor fields; confirm switches to
        // mode 67, the screen drawMenu treats as its storage-linked view.
        int cols = computeSelectionFlag(painter, this.bagItems, false);
        int idx = cursorRow * cols + column + rowOffset;
        int action = GameView.lastAction;
        if (action < this.bagItems.count + 24592 && action >= 24592) {
            int clickedCol = action - 24592;
            if (rowOffset + clickedCol == idx) {
                GameView.lastAction = 5;
            } else if (cols != 0) {
                column = clickedCol % cols;
                cursorRow = (clickedCol - column) / cols;
            }
        }
        switch (GameView.lastAction) {
            case 4:
                this.cancel();
                break;
            case 5:
                setPendingMode(67);
                break;
            case 12:
            case 23:
                // Actions 12 and 23 open command 41 for a non-empty storage entry.
                if (this.bagItems.items[idx].id > 0) {
                    this.canvas.commands.open(41);
                    this.canvas.commands.itemIndex = idx;
                }
                break;
        }
        setItem(23, (Display.width >> 1) - 32, Display.height - 20, 64, 20);
        GameScreen.drawShadowText(painter, "\u70b9\u51fb\u83dc\u5355", Display.width >> 1, Display.height - 20, 16751929, 0, 17);
        GameScreen.drawText("\u5207\u6362\u5230\u80cc\u5305", 16751929, 0);
        GameScreen.drawTextButton("\u8fd4\u56de", 16751929, 0);
    }

    /**
     * When the leading int is non-zero, three strings and an int follow. They are read and
     * discarded so the stream stays aligned for whatever is read next.
     */
    public void readOptionalBlock(ResourceReader reader, DataInputStream stream) throws IOException {
        if (stream.readInt() != 0) {
            reader.readUtf();
            reader.readUtf();
            reader.readUtf();
            stream.readInt();
        }
    }

    /**
     * 根据职业编号获取职业名称
     * @param race 职业编号
     * @return 职业名称
     */
    public String getClassName(int race) {
        // Codes 0 to 5 have names; any other code gives the empty string.
        String race_name = "";
        switch (race) {
            case 0:
                race_name = "\u901a\u7528";
                break;
            case 1:
                race_name = "\u6218\u58eb";
                break;
            case 2:
                race_name = "\u6cd5\u5e08";
                break;
            case 3:
                race_name = "\u9634\u9633\u5e08";
                break;
            case 4:
                race_name = "\u7f57\u5239";
                break;
            case 5:
                race_name = "\u796d\u7b26\u5e08";
                break;
        }
        return race_name;
    }

    /**
     * 统计类型为 1 的精灵并写入雇佣列表，标志位 0x40 未置位的排在前面
     */
    public void updateInventory() {
        // Sprite slots 1 to 1023 are scanned, and slot 0 is always skipped. The first pass only
        // counts kind-1 sprites, so hireList can be resized before rows are written.
        pageIndex = 0;
        this.liveCount = 0;
        for (int i = 1; i < 1024; i++) {
            if (this.canvas.world.sprites[i].kind == 1) {
                this.liveCount++;
            }
        }
        this.hireList.resize(this.liveCount);
        if (this.liveCount > 0) {
            int j = 0;
            for (int i = 1; i < 1024; i++) {
                if (this.canvas.world.sprites[i].kind == 1) {
                    // The cast relies on every kind-1 sprite being a PetSprite. Each row stores
                    // name in column 1 and id in column 0, and flags, level, image and the first
                    // value in byte columns 6, 5, 4 and 2.
                    PetSprite slave = (PetSprite) this.canvas.world.sprites[i];
                    if ((slave.flags & 0x40) == 0) {
                        this.hireList.setCell(1, j, slave.displayName);
                        this.hireList.setCell(0, j, slave.id);
                        this.hireList.setByteCell((byte) 6, j, slave.flags);
                        this.hireList.setByteCell((byte) 5, j, slave.level);
                        this.hireList.setByteCell((byte) 4, j, slave.image);
                        this.hireList.setByteCell((byte) 2, j, (byte) slave.values[0]);
                        j++;
                    }
                }
            }
            // The second pass appends the sprites with flag 0x40 set after all the others; within
            // each group, rows keep slot order.
            for (int i = 1; i < 1024; i++) {
                if (this.canvas.world.sprites[i].kind == 1) {
                    PetSprite slave = (PetSprite) this.canvas.world.sprites[i];
                    if ((slave.flags & 0x40) != 0) {
                        this.hireList.setCell(1, j, slave.displayName);
                        this.hireList.setCell(0, j, slave.id);
                        this.hireList.setByteCell((byte) 6, j, slave.flags);
                        this.hireList.setByteCell((byte) 5, j, slave.level);
                        this.hireList.setByteCell((byte) 4, j, slave.image);
                        this.hireList.setByteCell((byte) 2, j, (byte) slave.values[0]);
                        j++;
                    }
                }
            }
        }
        // liveCount ends one greater than the number of rows written, e.g. 4 when three pets were
        // found.
        this.liveCount++;
    }

    /**
     * 绘制装备选择界面
     * 显示可拾取的装备，允许玩家选择装备进行拾取
     * @param painter 画布绘制器
     */
    void drawEquipment(CanvasPainter painter) {
        // Focus is either on the grid (inSelection true) or on the equipment row (false). The
        // local rows holds the focused grid cell index, not a row count.
        int count = this.canvas.state.equip.count;
        int cols = computeSelectionFlag(painter, this.canvas.state.grid, false);
        int rows = this.rowOffset + cursorRow * cols + column;
        int action = GameView.lastAction;
        if (action < this.canvas.state.grid.count + 24592 && action >= 24592) {
            // A touch on a grid cell always returns focus to the grid before the cursor logic
            // runs.
            this.inSelection = true;
            int clickedCol = action - 24592;
            if (rowOffset + clickedCol == rows) {
                GameView.lastAction = 5;
            } else if (cols != 0) {
                column = clickedCol % cols;
                cursorRow = (clickedCol - column) / cols;
            }
        }
        // 触摸编号从 28688 开始对应装备栏
        if (action < count + 28688 && action >= 28688) {
            this.inSelection = false;
            int idx = action - 28688;
            if (idx != this.hintCount) {
                this.hintCount = idx;
            }
        }
        if (this.inSelection) {
            switch (GameView.lastAction) {
                case 5:
                case 12:
                case 23:
                    // The XOR flips bit 0, so pressing the same cell again deselects it.
                    this.flagged[rows] = (byte) (this.flagged[rows] ^ 1);
                    break;
            }
        } else {
            switch (GameView.lastAction) {
                case 9:
                case 19:
                    this.inSelection = true;
                    break;
                case 11:
                case 21:
                    // The false argument is passed to both index helpers as the third parameter
                    // when moving hintCount across count equipment slots.
                    this.hintCount = GameView.prevIndex(this.hintCount, count, false);
                    break;
                case 13:
                case 22:
                    this.hintCount = GameView.nextIndex(this.hintCount, count, false);
                    break;
            }
        }
        switch (GameView.lastAction) {
            case 4:
                // Leaving sends command 137 and clears active2.
                this.canvas.sender.sendCommand(137, null, 1, 1);
                this.active2 = false;
                break;
            case 50331785:
                boolean selected = false;
                for (int i = 0; i < this.flagged.length; i++) {
                    if (this.flagged[i] != 0) {
                        selected = true;
                    }
                }
                // The pickup packet is sent only when at least one cell is flagged; with nothing
                // flagged, the submit action just cancels.
                if (selected) {
                    this.canvas.sendPacket(PacketHandler.createPickupPacket(this.flagged, -1), 1048842, 139);
                } else {
                    this.cancel();
                }
                break;
            case 50331787:
            case 50331789:
                this.cancel();
                break;
            case 84934922:
                this.canvas.sender.sendCommand(141, null, 1, 0);
                break;
        }
        // The header sits below the colA and colB offsets plus 30 pixels, and the slot row starts
        // 25 pixels below the header.
        int y = Offsets.colA + 10 + Offsets.colB + 20;
        this.canvas.drawFrame(painter, y, 46, y + 20, 26);
        GameScreen.drawShadowText(painter, "\u3010\u9009\u62e9\u62fe\u53d6\u7684\u88c5\u5907\u3011", 15, y, 15893260, 1782066, 20);
        y += 25;
        // Draws cols boxes 20 pixels apart from x = 10. Only slots holding an item with id > 0 get
        // a touch area from 28688 and an icon.
        for (int i = 0; i < cols; i++) {
            int x = 10 + i * 20;
            painter.setColor(0);
            painter.fillRect(x + 1, y + 1, 18, 18);
            painter.setColor(6049341);
            painter.fillRect(x + 2, y + 2, 16, 16);
            if (i < this.canvas.state.equip.count && this.canvas.state.equip.items[i].id > 0) {
                setItem(28688 + i, x, y, 16, 16);
                this.canvas.drawItemIcon(painter, x, y, this.canvas.state.equip.items[i].id, this.canvas.state.equip.items[i].kind);
                this.canvas.drawBorder(painter, x, y, 16, 16, 16711680);
            }
            // The focus border shows in 8 of every 16 frames, and only while focus is on the
            // equipment row.
            if (this.hintCount == i && GameView.frameCount % 16 < 8 && !this.inSelection) {
                this.canvas.drawBorder(painter, x, y, 16, 16, 15893260);
            }
        }
        int x = 10 + this.hintCount * 20;
        // The detail grid for the focused slot is drawn 20 pixels below it, and only in equipment
        // mode.
        if (!this.inSelection) {
            this.canvas.drawInventoryGrid(painter, x, y + 20, this.canvas.state.equip, this.hintCount, true, false);
        }
        GameScreen.drawText("\u9009\u62e9", 16751929, 0);
        GameScreen.drawTextButton("\u63d0\u4ea4", 16751929, 0);
    }

    public void readRegistration(ResourceReader reader, DataInputStream stream) throws IOException {
        // Type 0 builds nothing. Type 2 adds a fee input, and type 3 marks a pending entry.
        byte type2 = stream.readByte();
        boolean price = (type2 == 2);
        boolean pending = (type2 == 3);
        if (type2 > 0) {
            String regName = reader.readUtf();
            byte regImg = stream.readByte();
            boolean signedUp = (regName.indexOf("\u5df2\u7f34\u7eb3") > 0);
            Widget widget = new Widget(this, this.canvas);
            // regImg > 0 picks templates 12 or 3, which also get the writeAll(113, 124) setting;
            // otherwise templates 11 or 2 are used. The fee variant is chosen in both cases when
            // the type is 2.
            if (regImg > 0) {
                widget.showCommand(this.canvas.imageSource, price ? 12 : 3);
                Widget2 info = widget.itemById(0);
                info.writeAll(113, 124);
                info.setContent(regName);
                // heightRef packs three flags: fee 1, pending 2, signed up 4. Type 2 with the
                // marker text in the name gives 5.
                info.heightRef = (price ? 1 : 0) +
                        (pending ? 2 : 0) +
                        (signedUp ? 4 : 0);
            } else {
                widget.showCommand(this.canvas.imageSource, price ? 11 : 2);
                Widget2 info = widget.itemById(0);
                info.setContent(regName);
                info.heightRef = (price ? 1 : 0) +
                        (pending ? 2 : 0) +
                        (signedUp ? 4 : 0);
            }
            if (price) {
                widget.itemById(1).setText("\u62a5\u540d\u8d39");
                widget.itemById(3).setText("(\u4e07\u94dc\u5e01)");
                Widget2 pay = widget.itemById(2);
                pay.writeAll(180, 9999);
                pay.writeAll(116, 1);
                pay.writeAll(244, 10);
            }
            widget.originY = 10;
            widget.setHeightSpec(LayoutFromBottom10.LAYOUT_TOP_10);
            widget.interactive = true;
            widget.resetSelection();
            // The widget is stored as activePanel only when type2 is positive; otherwise the
            // current panel is left unchanged.
            this.canvas.activePanel = widget;
        }
    }

    /* ========== 数组映射方法 ========== */

    /**
     * 从数组末尾倒数取值并加上偏移
     * 
     * @param position 位置索引
     * @return 对应的值
     */
    public int mapSlot(int position) {
        // Reads the array from its end: position 0 gives the last element plus
        // Offsets.extraOffset. position must lie between 0 and length - 1.
        return levelValues[levelValues.length - 1 - position] + Offsets.extraOffset;
    }

    public void reset() {
        // Only the first 32 labels are cleared, so labels must hold at least 32 entries.
        for (int i = 0; i < 32; i++) {
            this.labels[i] = "";
        }
        this.optionCount = 0;
        this.focusIndex = 0;
    }

    /**
     * Draws the skill grid only; all drawing is delegated to drawSkillGrid.
     */
    public void render2(CanvasPainter painter) {
        drawSkillGrid(painter);
    }
}
