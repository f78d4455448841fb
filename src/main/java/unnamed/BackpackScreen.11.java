/*
 * Draws and drives a multi-mode screen built on Scene: team seat cells, compact player cards, a
 * portrait panel with skill touch zones, horizontally scrolling labels and a paged item grid, and
 * it also reads packet data into its fields. resolveMode is the per-mode entry hook: it clears
 * items, resets the cursors, counters or widgets the chosen mode relies on, and returns that same
 * mode. The seat drawers share hoverIndex and holdCounter, which feed the scroll tick of
 * drawFittedText. The grid shares column, cursorRow and rowOffset with resolveMode, which zeroes
 * them when a grid mode is entered. The packet readers must be given streams whose fields arrive
 * in exactly the order they read them.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class BackpackScreen extends Scene {
    int column;
    /**
     * Per-item marks indexed by logical item index; drawCardList draws a chosen mark over any
     * non-zero entry while in mode 53.
     */
    byte[] dataBuf;
    /**
     * Last action code passed to onActionChanged.
     */
    short actionCode;
    int itemId;
    /**
     * Per-item marks read by drawCardList in mode 50, indexed by logical item index, so it must be
     * at least as long as the item table shown.
     */
    private byte[] flagged;
    /**
     * Bag contents; readGameState replaces it with a new table on every call.
     */
    private ItemDataTable bagItems;
    private int menuIndex;
    /**
     * Zeroed on entry to modes 87 and 114.
     */
    private int pendingSelect;
    private byte pendingFlagA;
    private byte pendingFlagB;
    /**
     * Supplies the number shown on the mode 82 widget.
     */
    private RecordTable lotteryGame;
    private byte subState;
    private String guildName;
    public BinArchive imageSet;
    /**
     * Cursor row inside the visible part of the grid, not counting rows scrolled away by
     * rowOffset.
     */
    int cursorRow;
    private int scrollX2 = 0;
    private int scrollOffset = 0;
    public int pendingCount = 0;
    byte flag;
    int lastScreenState;
    int buildingLevel;
    /**
     * Set elsewhere; not read by the methods shown here.
     */
    boolean pendingRefresh;
    public int coins;
    public int bgColor;
    /**
     * In mode 50, true while the cursor is inside the grid; it gates the blinking highlight, the
     * tooltip and cursor movement in drawCardList.
     */
    private boolean inSelection;
    private int hintCount;
    public boolean active2;
    boolean initialized;
    private short cooldown;
    private int entryIndex;
    private int selectedCopy;
    private String guildNameInput;
    private String guildTitle;
    public short apprenticeSelection;
    private int apprenticeCursor;
    /**
     * Zeroed with counterB on entry to modes 49, 85 and 99.
     */
    int cursorIndex;
    private int counterB;
    /**
     * Seat index (row * 3 + col) whose label scrolls; every other seat is drawn with tick 0.
     */
    int hoverIndex;
    /**
     * Scroll tick for the hovered seat label, advanced once after each seat label is drawn and
     * zeroed on entry to mode 20.
     */
    public int holdCounter;
    int pageIndex;
    private int flipState;
    /**
     * Logical index of the first visible grid cell; drawCardList only moves it in steps of the
     * column count and clamps it at 0, so it stays on a row boundary.
     */
    short rowOffset;
    /**
     * In mode 53, 0 means the cursor is in the grid and 1 or 2 means focus has moved below it.
     */
    private int subAction;
    /**
     * Focused option; modes 40, 51 and 73 set it to the first option whose label is not empty.
     */
    private int focusIndex;
    private short optionCount;
    private int lastIndex;
    private short amount;
    String dialogText;
    /**
     * Index into the storage items inspected when mode 45 builds its widget.
     */
    private int pendingIndex;
    int anchorX;
    private int counterA;
    private int pressFrames;
    private byte answerCursor;
    private int scrollTarget;
    /**
     * Set to 20 when mode 220 starts a turn.
     */
    private byte commandHintTimer;
    private int subIndex;
    /**
     * Option labels, read for the first optionCount entries by modes 40 and 51.
     */
    private String[] labels;
    /**
     * Filled one selected row at a time by readPanelState.
     */
    RecordTable apprenticeTable;

    /**
     * Draws a hired mercenary (sprite, name and level) at a grid cell.
     *
     * @param painter the canvas painter
     * @param col     grid column
     * @param row     grid row
     * @param slot    mercenary slot index
     */
    void drawSeatInfo(CanvasPainter painter, int col, int row, int slot) {
        // The seat grid is three columns wide, so col 2 on row 1 gives seat 5; the index is
        // compared with hoverIndex to choose the scroll tick.
        int seatIndex = row * 3 + col;
        if (canvas.playerData.mercenaries[slot] != null && canvas.playerData.mercenaries[slot].id != 0) {
            // The sprite sits at the cell centre: with a tileWidth of 80, col 1 gives 80 + 40 =
            // 120.
            int cellX = (SeatLayout.tileWidth * col) + (SeatLayout.tileWidth >> 1);
            int cellY = 40 + (SeatLayout.barWidth * row) + (SeatLayout.barWidth >> 1);
            if (canvas.playerData.mercenaries[slot] != null) {
                canvas.playerData.mercenaries[slot].drawOffset(painter, cellX, cellY);
            }
            // Only the hovered seat gets the running counter; the others pass 0, which
            // drawFittedText turns into a fixed shift of 20 px to the right when the label is too
            // wide.
            int hp = (hoverIndex == seatIndex) ? holdCounter : 0;
            // The label is anchored at the bottom of the row, 3 px up, and lifted a further 60 px
            // when cellRows is exactly 360; the width passed equals one tile.
            drawFittedText(painter, canvas.playerData.mercenaries[slot].name + "("
                    + (int) canvas.playerData.mercenaries[slot].level + "级)",
                    hp, 1, (SeatLayout.tileWidth * col) + (SeatLayout.tileWidth >> 1),
                    (40 + ((row + 1) * SeatLayout.barWidth)) - 3 - ((ScreenSize.cellRows == 360) ? 60 : 0),
                    SeatLayout.tileWidth, 0, 17);
            // Advancing after every drawn label keeps the hovered seat's scroll moving from frame
            // to frame.
            holdCounter++;
            String teammateText = "\u3010\u96c7\u4f63\u4f19\u4f34\u3011";
            GameScreen.drawOutlinedText(painter, teammateText, cellX, 40 + (SeatLayout.barWidth * row) + 20,
                    16711680, 1782066, 17);
        }
    }

    /**
     * Draws a compact player card: optional name, race, class, evil value and optional level.
     *
     * @param painter   the canvas painter
     * @param race      race index
     * @param cls       class index
     * @param evil      evil value
     * @param level     player level
     * @param name      player name
     * @param x         left x position
     * @param y         top y position
     * @param showLevel whether to display the level
     * @param showName  whether to display the name
     */
    public void drawPlayerCard(CanvasPainter painter, int race, int cls, int evil,
                               int level, String name, int x, int y,
                               boolean showLevel, boolean showName) {
        // Names are resolved before drawing; the race and class share the second line, with the
        // class 32 px to the right.
        String raceName = getRaceName(race);
        String className = getClassName(cls);

        // Without showName an empty string is drawn, so the first line stays reserved and the rows
        // below never move up.
        painter.drawString(showName ? name + " " : "", x, y, 20);
        int lineY = y + 20;
        painter.drawString(raceName, x, lineY, 20);
        painter.drawString(className, x + 32, lineY, 20);

        // The extra line appears only while the scene is active and the value is non-zero; it is
        // placed 20 px below the race line on screens up to 220 rows tall and 40 px below on
        // taller ones.
        if (isActive() && evil != 0) {
            if (ScreenSize.cellRows <= 220) {
                painter.drawString("罪恶值:" + evil, x, lineY + 20, 20);
            } else {
                painter.drawString("罪恶值:" + evil, x, lineY + 40, 20);
            }
        }

        // The level goes on the race line at x + 80, after the class name.
        if (showLevel) {
            painter.drawString(level + "级", x + 80, lineY, 20);
        }
    }

    /**
     * Draws the slot grid.
     */
    public void drawBoard(CanvasPainter painter, int col, int row, boolean isMain) {
        // Delegates unchanged; col, row and isMain are passed straight to drawSlotGrid.
        drawSlotGrid(painter, col, row, isMain);
    }

    /**
     * Draws the portrait panel, registers the skill icon touch zones and draws the chosen sprite.
     *
     * @param painter  the canvas painter
     * @param cellSize id of the world object to show when {@code mode} is false
     * @param mode     true to show the player's own sprite
     */
    void drawHand(CanvasPainter painter, int cellSize, boolean mode) {
        PetSprite sprite;
        // In object mode a failed lookup (negative index) leaves the sprite null: the panel and
        // touch zones are still drawn, only the figure is skipped.
        if (mode) {
            sprite = canvas.world.player;
        } else {
            int idx = canvas.world.findIndex(cellSize, 1);
            sprite = (idx >= 0) ? (PetSprite) canvas.world.objects[idx] : null;
        }

        // Both branches draw the same panel and text 9; the taller layout also adds a heading from
        // imageSet entry 17 above the panel, except in mode 88.
        if (ScreenSize.cellRows >= 240) {
            canvas.drawPanel(painter, PortraitLayout.panelTop, PortraitLayout.panelBottom,
                    PortraitLayout.panelLeft, PortraitLayout.panelRight);
            if (currentMode != 88) {
                painter.drawString(imageSet.getString(17), 15, PortraitLayout.panelTop - 6, 20);
            }
            painter.drawString(canvas.texts.get(9), PortraitLayout.portraitX, PortraitLayout.portraitY, 20);
        } else {
            canvas.drawPanel(painter, PortraitLayout.panelTop, PortraitLayout.panelBottom,
                    PortraitLayout.panelLeft, PortraitLayout.panelRight);
            painter.drawString(canvas.texts.get(9), PortraitLayout.portraitX, PortraitLayout.portraitY, 20);
        }

        // Registers 14 skill touch zones with ids 30736 to 30749, each starting 11 px up and left
        // of its slot point.
        for (int skillIdx = 0; skillIdx < 14; skillIdx++) {
            int cx = skillSlotX(skillIdx);
            int cy = skillSlotY(skillIdx);
            TouchZones.add(skillIdx + 30736, cx - 11, cy - 11, SkillIconLayout.blockSizeA, SkillIconLayout.blockSizeB);
        }

        if (sprite != null) {
            // stepCount advances on every draw and the frame only on even counts, so the figure
            // animates at half the paint rate.
            sprite.stepCount++;
            if (sprite.stepCount % 2 == 0) {
                sprite.advanceFrame();
            }
            // The weapon is drawn first so the body sprite overlays it at the same offset.
            if (sprite.hasWeapon()) {
                sprite.weaponSprite.draw(painter, PortraitLayout.portraitX + PortraitLayout.spriteOffsetX,
                        PortraitLayout.portraitY + PortraitLayout.spriteOffsetY, false);
            }
            sprite.drawOffset(painter, PortraitLayout.portraitX + PortraitLayout.spriteOffsetX,
                    PortraitLayout.portraitY + PortraitLayout.spriteOffsetY);
        }
    }

    /**
     * Draws a compact player card using PetSprite info.
     */
    public void drawSeatOf(CanvasPainter painter, PetSprite sprite, int x, int y,
                           boolean showLevel, boolean showName) {
        // Maps the sprite's position, stance and redAlert onto the race, class and evil arguments
        // of drawPlayerCard.
        drawPlayerCard(painter, sprite.position, sprite.stance, sprite.redAlert,
                sprite.level, sprite.name, x, y, showLevel, showName);
    }

    /**
     * Draws a "return" widget and handles its action.
     *
     * @param painter the canvas painter
     * @param widget  the widget to configure
     */
    public void drawReturnButton(CanvasPainter painter, Widget widget) {
        String returnLabel = "返回";
        // Label and step size are set before painting so the widget uses them in this frame.
        widget.tipText = returnLabel;
        widget.stepSize = 3;
        widget.paintContents(painter, Input.lastAction, Input.pendingAction);
        // Only action 16 is handled: it closes a visible overlay by firing 16384 to its handler,
        // and it only cancels this scene when no overlay is showing.
        switch (widget.actionCode) {
            case 16:
                if (canvas.overlay.isVisible()) {
                    canvas.overlay.handler.fire(16384);
                } else {
                    cancel();
                }
                break;
        }
    }

    /**
     * Draws text that auto-scrolls horizontally if it exceeds the available width.
     *
     * @param painter  the canvas painter
     * @param text     the display text
     * @param tick     animation tick
     * @param speed    scroll speed divisor
     * @param x        x anchor position
     * @param y        y position
     * @param width    available width
     * @param color    text color
     * @param align    alignment flag (17=center)
     */
    public void drawFittedText(CanvasPainter painter, String text, int tick, int speed,
                               int x, int y, int width, int color, int align) {
        // drawX is used only for the clip box; with centre alignment (17) the box starts half the
        // width left of x.
        int textWidth = Input.pool.stringWidth(text);
        int drawX = (align == 17) ? (x - (width >> 1)) : x;
        painter.setColor(color);

        if (textWidth <= width) {
            painter.drawString(text, x, y, align);
        } else {
            painter.clipRect(drawX, y, width, 20);
            // Example with width 80, textWidth 120 and speed 1: overflow is 40 and the cycle lasts
            // 60 ticks. Tick 0 gives ox -10, drawing at x + 20; tick 30 gives ox 20, drawing at x
            // - 40; from tick 51 ox exceeds 40 and the text holds at x - 80 until the cycle
            // restarts.
            int overflow = (textWidth - width) / speed;
            if (overflow < 0) overflow = 0;
            int cyclePos = tick % (overflow + 20);
            int ox = cyclePos - 10;
            painter.drawString(text, x - ((ox <= overflow) ? (ox * 2) : (overflow * 2)), y, align);
            // Resets the clip to the full screen so later drawing isn't confined to this label's
            // box.
            painter.clipRect(0, 0, ScreenSize.cellCols, ScreenSize.cellRows);
        }
    }

    /**
     * Reads a message string from the data stream.
     */
    public void readMessage(ResourceReader reader) throws IOException {
        dialogText = reader.readUtf();
    }

    /**
     * Reads the apprentice table and title from a packet stream.
     */
    public void readPanelState(ResourceReader buf, DataInputStream in) throws IOException {
        // The short picks the table row before read fills it, so the row index must come first in
        // the stream.
        short seatSlot = in.readShort();
        apprenticeTable.select(seatSlot);
        apprenticeTable.read(buf, in);
        // The title comes from the resource reader while the team state byte comes from the raw
        // stream; both sources must stay in step with the sender.
        guildTitle = buf.readUtf();
        canvas.playerData.teamState = in.readByte();
        apprenticeSelection = 0;
    }

    /**
     * Reads the bag items and player values from a packet stream.
     */
    public void readGameState(DataInputStream in) throws IOException {
        // A new table is made for each packet, so no slots from an earlier read remain.
        bagItems = new ItemDataTable(0, false);
        bagItems.readSlots(in);
        // Two ints are read and discarded only to keep the stream aligned with the storage block
        // that follows.
        in.readInt();
        in.readInt();
        canvas.playerData.storage.read(in);
        canvas.playerData.money = in.readInt();
        canvas.playerData.bankMoney = in.readInt();
    }

    /**
     * Stores the title and sends it in a packet.
     */
    public void setTitle(String title) {
        guildNameInput = title;
        // The name is stored before sending, so guildNameInput holds the last value sent.
        canvas.send(PacketHandler.buildNamePacket(guildNameInput), 1048650, 65609);
    }

    /**
     * Handles an item action: hides the dialog and opens the matching screen or sends a packet.
     */
    public void onActionChanged(short actionA, short actionB) {
        itemId = actionA;
        actionCode = actionB;
        // A player with a non-zero teamId and teamCount above 0 only gets the dialog hidden for
        // actions 8 and 26; nothing is sent.
        boolean idle = canvas.world.player.teamId != 0 && canvas.playerData.teamCount > 0;
        if (idle && (actionB == 8 || actionB == 26)) {
            canvas.world.dialog.hide();
        } else if (actionB >= 5 && actionB != 9 && actionB != 12 &&
                actionB != 14 && actionB != 16 && actionB != 17 && actionB != 15) {
            canvas.world.dialog.hide();
            switch (actionB) {
                case 5: switchMode(34); break;
                case 6: canvas.send(PacketHandler.buildRequest(0, 48, 0, 0, 0, 99, 0, "", ""), 1048679, -1); break;
                case 7: canvas.popups.open(110, null, 1, 1); break;
                case 8:
                // Actions 8 and 26 send the packet with this screen as the callback target.
                case 26: canvas.sendWithCallback(BattleScreen.createSkipPacket(itemId), 1048736, this, 0, 0); break;
                case 11: switchMode(64); break;
                case 18: canvas.sideScreen.switchMode(76); break;
                case 20: canvas.sideScreen.switchMode(95); break;
                case 21: canvas.sideScreen.switchMode(96); break;
                case 22:
                    // Action 22 depends on the item: only ids 521, 550 and 559 open a popup, and
                    // any other id just closes the dialog.
                    switch (itemId) {
                        case 521: canvas.popups.open(264, null, 1, 1); break;
                        case 550: canvas.popups.open(317, null, 1, 1); break;
                        case 559: canvas.popups.open(329, "\u4e09|70|\u6d17\u9ad3\u4e39|60|8", 1, 1); break;
                    }
                    break;
                case 24: canvas.sideScreen.switchMode(100); break;
                case 25: canvas.sideScreen.switchMode(101); break;
            }
        } else {
            // Every action below 5 and the six excluded codes end here as a plain use request for
            // the stored item id.
            canvas.send(PacketHandler.buildUsePacket(itemId), 1048614, -1);
        }
    }

    /**
     * Copies the first five stat values between the working and saved arrays.
     *
     * @param toPrimary true to copy the working arrays into the saved ones, false for the reverse
     */
    public void swapSlots(boolean toPrimary) {
        // Only the first five entries move, so all four arrays need at least five slots; entries
        // from index 5 on are left alone.
        for (int i = 0; i < 5; i++) {
            if (toPrimary) {
                PacketHandler.baseStats[i] = PacketHandler.statsA[i];
                PacketHandler.bonusStats[i] = PacketHandler.extraStats[i];
            } else {
                PacketHandler.statsA[i] = PacketHandler.baseStats[i];
                PacketHandler.extraStats[i] = PacketHandler.bonusStats[i];
            }
        }
    }

    /**
     * Draws a seat cell at grid position (col, row) for a given team slot.
     *
     * @return true if the cell was drawn as a mercenary slot, false otherwise
     */
    boolean drawSeatCell(CanvasPainter painter, int col, int row, int slot, int modeIdx) {
        // Seat index uses the same three-column layout as drawSeatInfo.
        int seatIndex = row * 3 + col;
        // Slot 0 marks a seat without a player: modeIdx then picks a mercenary, and true is
        // returned whenever that index is inside the mercenary array, even if drawSeatInfo skips a
        // null or id-0 entry.
        if (slot == 0) {
            if (modeIdx < canvas.playerData.mercenaries.length) {
                drawSeatInfo(painter, col, row, modeIdx);
                return true;
            }
            return false;
        } else {
            // Occupied seats look up the player's world object by id; if it isn't found, only the
            // label and status are drawn.
            int idx = canvas.world.findIndex(slot, 1);
            int cx = (SeatLayout.tileWidth * col) + (SeatLayout.tileWidth >> 1);
            int cy = 40 + (SeatLayout.barWidth * row) + (SeatLayout.barWidth >> 1);
            if (idx >= 0 && canvas.world.objects[idx] != null) {
                if (((PetSprite) canvas.world.objects[idx]).hasWeapon()) {
                    ((PetSprite) canvas.world.objects[idx]).weaponSprite.draw(painter, cx, cy, false);
                }
                ((PetSprite) canvas.world.objects[idx]).drawOffset(painter, cx, cy);
            }
            int hp = (hoverIndex == seatIndex) ? holdCounter : 0;
            String info;
            // The local player's own name and level are taken live; other seats read the team
            // table at seatIndex, name from column 4 and level from byte column 3. Seat 0 also
            // gets the leader suffix.
            if (slot == canvas.world.player.id) {
                info = canvas.world.player.name + ((seatIndex == 0) ? "(队长)" : "") +
                       "(" + canvas.world.player.level + "级)";
            } else {
                info = canvas.playerData.team.getString(4, seatIndex) +
                       ((seatIndex == 0) ? "(队长)" : "") +
                       "(" + canvas.playerData.team.getByte((byte) 3, seatIndex) + "级)";
            }
            drawFittedText(painter, info, hp, 1,
                    (SeatLayout.tileWidth * col) + (SeatLayout.tileWidth >> 1),
                    (40 + ((row + 1) * SeatLayout.barWidth)) - 3 - ((ScreenSize.cellRows == 360) ? 60 : 0),
                    SeatLayout.tileWidth, 0, 17);
            holdCounter++;
            // Status byte column 5 chooses the banner: values 1 and 3 have their own text, and any
            // other positive value draws an empty string.
            byte status = canvas.playerData.team.getByte((byte) 5, seatIndex);
            if (status > 0) {
                String statusText = "";
                if (status == 1) {
                    statusText = "\u3010\u6258\u7ba1\u9000\u51fa\u4e2d\u3011";
                } else if (status == 3) {
                    statusText = "\u3010\u6597\u5730\u4e3b\u4e2d\u3011";
                }
                GameScreen.drawOutlinedText(painter, statusText, cx,
                        40 + (SeatLayout.barWidth * row) + 20, 16711680, 1782066, 17);
            }
            // Occupied seats always report false, so true means only that a mercenary slot was
            // handled.
            return false;
        }
    }

    @Override
    protected int resolveMode(int mode) {
        // Items are cleared before every mode switch, so each case below only rebuilds or zeroes
        // what its mode needs.
        clearItems();
        switch (mode) {
            case 1:
                // Mode 1 builds a non-interactive widget from layout 29, lays it out and anchors
                // it 15 px from the bottom.
                Widget widget = new Widget(this, canvas);
                canvas.activeWidget = widget;
                widget.load(canvas.layouts, 29);
                widget.interactive = false;
                widget.layout();
                widget.originY = 15;
                widget.setAnchor(LayoutFromBottom15.INSTANCE);
                break;
            case 4: canvas.send(new PacketChunk(16644), 1048615, -2); break;
            case 21: canvas.world.cursor = 0; break;
            case 23:
                canvas.shop.open = false;
                canvas.shop.entry = canvas.playerData.lookupEntry(canvas.sideScreen.selectedId);
                break;
            case 86: case 46: case 88: case 35: case 24:
            // All these grid modes start with the cursor at the top-left cell and no scroll.
            case 65: case 66: case 67: case 74: column = 0; cursorRow = 0; rowOffset = 0; break;
            case 87: case 114: pendingSelect = 0; break;
            case 20: holdCounter = 0; break;
            case 25: canvas.battle.phase = 0; canvas.battle.timer = 0; canvas.battle.frame = 0; break;
            case 27: apprenticeCursor = 0; apprenticeSelection = 0; break;
            case 33: canvas.world.dialog.page = 0; canvas.listView.offset = 0; break;
            case 34: selectedCopy = 0; break;
            case 79: case 80: case 81: case 38: cooldown = 0; canvas.listView.offset = 0; break;
            case 2: scrollX2 = 0; scrollOffset = 0; readConfig(); break;
            case 70: case 223: case 206: buildMenu70(); break;
            case 200: canvas.battle.tick = 0; canvas.battle.units[canvas.battle.activeIndex].startTurn(); break;
            case 204: case 222: canvas.battle.frame = 0; canvas.battle.subFrame = 0; break;
            case 201: case 221: case 210: case 224:
                // Picks the first selectable enemy among units 10 to 19 and clears searchFlag; if
                // none qualifies, targetEnemy and searchFlag keep their earlier values.
                for (int j = 10; j < 20; j++) {
                    if (canvas.battle.canSelect(j, canvas.battle.searchFlag)) {
                        canvas.battle.targetEnemy = j;
                        canvas.battle.searchFlag = false;
                        String debugMsg = "iSelEnemy:" + canvas.battle.targetEnemy;
                        break;
                    }
                }
                break;
            case 208: case 225: case 226: case 211:
                // Self-targeting skills aim at the acting unit; otherwise the first selectable
                // unit from 0 to 9 becomes the hero target.
                if (canvas.battle.selfTarget) {
                    canvas.battle.targetHero = canvas.battle.activeIndex;
                    canvas.battle.searchFlag = false;
                } else {
                    for (int j = 0; j < 10; j++) {
                        if (canvas.battle.canSelect(j, canvas.battle.searchFlag)) {
                            canvas.battle.targetHero = j;
                            String heroMsg = "iSelHero:" + canvas.battle.targetHero;
                            break;
                        }
                    }
                }
                break;
            case 220:
                canvas.battle.tick = 0;
                // Starts the turn of the unit five places after activeIndex and shows the command
                // hint for 20.
                canvas.battle.units[canvas.battle.activeIndex + 5].startTurn();
                commandHintTimer = 20;
                break;
            case 30: case 39: canvas.world.dialog.selected = 0; canvas.listView.offset = 0; break;
            case 31: pageIndex = 0; flipState = 0; break;
            case 36: buildMenu36(); focusIndex = 0; break;
            case 37: anchorX = 0; pressFrames = 0; counterA = 0; break;
            case 40:
                // Focus goes to the first non-empty label; if every label is empty, focusIndex
                // keeps its previous value.
                for (int j = 0; j < optionCount; j++) {
                    if (labels[j] != "") { focusIndex = j; break; }
                }
                break;
            case 41: amount = 0; break;
            case 43:
                Widget invWidget = new Widget(this, canvas);
                invWidget.load(canvas.layouts, 18);
                canvas.activeWidget = invWidget;
                invWidget.originY = 10;
                invWidget.setAnchor(LayoutFromBottom10.INSTANCE);
                invWidget.show();
                break;
            case 45:
                Widget purchaseWidget = new Widget(this, canvas);
                purchaseWidget.load(canvas.layouts, 19);
                canvas.activeWidget = purchaseWidget;
                // An empty storage slot puts child 12 in style mode 2 with a fixed number, while a
                // filled slot shows its item count.
                if (canvas.playerData.storage.items[pendingIndex].isEmpty()) {
                    purchaseWidget.child(12).getStyle().mode = 2;
                    purchaseWidget.child(12).setNumber(97, 2);
                } else {
                    purchaseWidget.child(12).setNumber(180, canvas.playerData.storage.items[pendingIndex].count);
                }
                purchaseWidget.originY = 10;
                purchaseWidget.setAnchor(LayoutFromBottom10.INSTANCE);
                purchaseWidget.show();
                break;
            case 47: case 89: rebuildVisibleList(false, 0); break;
            case 49: case 85: case 99: counterB = 0; cursorIndex = 0; break;
            case 50: column = 0; cursorRow = 0; rowOffset = 0; hintCount = 0; break;
            case 51: buildMenu51(); for (int j = 0; j < optionCount; j++) {
                if (labels[j] != "") { focusIndex = j; break; }
            } break;
            case 96: buildMenu96(); focusIndex = 0; break;
            case 53: column = 0; cursorRow = 0; rowOffset = 0; subAction = 0;
                canvas.sideScreen.resetState(); canvas.playerData.resetMarks(); break;
            case 55:
                // Wraps guildName to the screen width less 100 px into the dialog lines and resets
                // the answer cursor and list scroll.
                canvas.world.dialog.lines = Formatter.wrap(guildName, ScreenSize.cellCols - 100, 7);
                answerCursor = 0; scrollTarget = 0; canvas.listView.offset = 0;
                canvas.world.dialog.dirty = false;
                break;
            case 63: pendingFlagA = 0; pendingFlagB = 0; break;
            case 64: buildMenu64(); focusIndex = 0; break;
            case 72: buildMenu72(); focusIndex = 0; break;
            case 73: focusIndex = 0;
                // Option 0 is skipped when its label is empty; only one step is tried.
                if (labels[focusIndex] == "") focusIndex = 1;
                break;
            case 76: buildMenu76(); break;
            case 97: buildMenu97(); focusIndex = 0; break;
            case 82:
                menuIndex = 0;
                Widget gambleWidget = new Widget(this, canvas);
                gambleWidget.loadWithSuffix(canvas.layouts, 22, ",39");
                canvas.activeWidget = gambleWidget;
                // The widget is filled for entry 0 first; the lottery number is then zero-padded
                // to two digits, so 7 shows as "07".
                populateWidget(menuIndex, gambleWidget);
                gambleWidget.child(8).setTextForMode(
                        ((lotteryGame.number < 10) ? "0" : "") + lotteryGame.number);
                break;
            case 90: case 102: canvas.shop.cursor = 0; break;
            case 95: buildMenu95(); focusIndex = 0; break;
            case 100: buildMenu100(); focusIndex = 0; break;
            case 101: buildMenu101(); focusIndex = 0; break;
            case 103: buildMenu103(); break;
            case 105: rebuildVisibleList(true, 0); break;
            case 107: case 110: lastIndex = 0; buildMenu107(); focusIndex = 0; break;
            case 108: entryIndex = 0; break;
            case 109: case 115: rebuildVisibleList(false, 3); break;
            case 116: subIndex = 0; break;
        }
        // The requested mode is always returned unchanged; the switch only has side effects.
        return mode;
    }

    public int getSlotValue(int index, boolean mode) {
        // The bound comes from statsA alone and is also used when reading extraStats; out-of-range
        // indexes return 0.
        if (index < PacketHandler.statsA.length && index >= 0) {
            return mode ? PacketHandler.statsA[index] : PacketHandler.extraStats[index];
        }
        return 0;
    }

    /**
     * Draws the item grid with its selection, scroll bar and arrows, and moves the cursor on key input.
     *
     * @param painter       the canvas painter
     * @param itemTable     source item table
     * @param areaLeft      left boundary x
     * @param areaTop       top boundary y
     * @param areaWidth     total area width
     * @param areaHeight    total area height
     * @return              column count
     */
    public int drawCardList(CanvasPainter painter, ItemDataTable itemTable,
                            int areaLeft, int areaTop, int areaWidth, int areaHeight) {
        int cellW = GridLayout.rowWidth;
        int cellH = GridLayout.rowBottom;

        // Ten pixels are kept for the 8 px scroll bar and a 2 px gap. Example: areaWidth 170 and
        // cellW 40 give availW 160, 4 columns and no spare width. The area must be at least cellW
        // + 10 wide, because the column count becomes a divisor below.
        int availW = areaWidth - 8 - 2;
        int columns = availW / cellW;
        int wasteX = availW - cellW * columns;
        int offsetX = wasteX >> 1;

        int availH = areaHeight;
        // Example: areaHeight 130 and cellH 40 give 3 rows, 10 px spare and a 5 px top offset,
        // which centres the grid vertically.
        int rows = availH / cellH;
        int wasteY = availH - cellH * rows;
        int offsetY = wasteY >> 1;

        int startX = areaLeft + offsetX;
        int startY = areaTop + offsetY;

        int itemCount = itemTable.count;
        // A part-filled last row still counts: 10 items in 4 columns give 3 total rows and 12
        // total cells.
        int remainder = itemCount % columns;
        int extraRows = (remainder > 0) ? 1 : 0;
        int totalRows = (itemCount / columns) + extraRows;
        int totalCells = totalRows * columns;

        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < columns; col++) {
                // The logical index adds rowOffset, and cells past the item count are skipped
                // entirely, with no background and no touch zone.
                int itemIdx = row * columns + col + rowOffset;
                int cellX = startX + cellW * col;
                int cellY = startY + cellH * row;
                if (itemIdx >= itemCount) continue;

                // Touch ids are 24592 plus the position within the visible window, not the logical
                // index, so they stay the same while scrolling.
                addTouchZone(itemIdx + 24592 - rowOffset, cellX, cellY,
                        GridLayout.tileTop, GridLayout.tileBottom);

                painter.setColor(0);
                painter.fillRect(cellX - 1, cellY - 1,
                        GridLayout.tileTop + 2, GridLayout.tileBottom + 2);

                painter.setColor(6049341);
                painter.fillRect(cellX, cellY,
                        GridLayout.tileTop, GridLayout.tileBottom);

                // Slots whose id is 0 or less show only their background.
                if (itemTable.slots[itemIdx].id <= 0) continue;

                this.canvas.drawItemIcon(painter, cellX + GridLayout.leftInset,
                        cellY + GridLayout.topInset,
                        itemTable.slots[itemIdx].id, itemTable.slots[itemIdx].amount);

                // Each mode adds its own overlay: mode 50 uses flagged, mode 86 the storage flag
                // byte column 1, and mode 53 dataBuf, all indexed by the logical item index.
                if (currentMode == 50 && flagged[itemIdx] != 0) {
                    this.canvas.drawMark(painter, cellX, cellY,
                            GridLayout.tileTop, GridLayout.tileBottom);
                }

                if (currentMode == 86 &&
                        this.canvas.playerData.storage.flags.getByte((byte) 1, itemIdx) > 0) {
                    this.canvas.drawEquippedMark(painter, cellX - 2, cellY - 2,
                            GridLayout.tileTop, GridLayout.tileBottom);
                }

                if (currentMode == 53 && dataBuf[itemIdx] != 0) {
                    this.canvas.drawChosenMark(painter, cellX - 2, cellY - 2,
                            GridLayout.tileTop, GridLayout.tileBottom);
                }
            }
        }

        // --- Selection highlight ---
        int selCellX = column * cellW + startX;
        int selCellY = cursorRow * cellH + startY;
        int selLogicalIdx = cursorRow * columns + column + rowOffset;

        boolean showSelection;
        if (currentMode == 50) {
            // In mode 50 the highlight blinks, visible for 8 frames of every 16 and only while
            // inSelection; in mode 53 it hides once focus has left the grid.
            showSelection = (Input.frameCount % 16 < 8) && inSelection;
        } else if (currentMode == 53) {
            showSelection = (subAction == 0);
        } else {
            showSelection = true;
        }

        if (showSelection) {
            this.canvas.drawFrame(painter, selCellX - 2, selCellY - 2,
                    GridLayout.tileTop, GridLayout.tileBottom, 15893260);
        }

        boolean drawTooltip = true;
        if (currentMode == 50 && !inSelection) drawTooltip = false;
        if (currentMode == 53 && subAction != 0) drawTooltip = false;

        if (drawTooltip) {
            // Any exception from drawItemTip is caught, so the scroll bar, arrows and input
            // handling below still run for this frame.
            try {
                this.canvas.drawItemTip(painter, selCellX, selCellY + cellH,
                        itemTable, selLogicalIdx, true, false);
            } catch (Exception e) {
                painter.setColor(16711680);
            }
        }

        // --- Scroll bar ---
        int visibleRows = Math.min(totalRows, rows);
        // The bar shows how many items are on screen. Example: 10 items, rowOffset 4, 3 visible
        // rows and 4 columns give min(12, 6) = 6.
        int clipItemCount = Math.min(visibleRows * columns, itemCount - rowOffset);

        GameScreen gameCanvas = this.canvas;
        short scrollCol = rowOffset;
        int clipTotal = itemTable.count;
        int clipX = areaLeft + areaWidth - 8 - 2;
        int clipY = startY + offsetY;
        int clipW = 8;
        int clipH = visibleRows * cellH;

        gameCanvas.drawScrollBar(painter, scrollCol, clipItemCount, clipTotal,
                clipX, clipY, clipW, clipH);

        // --- Scroll arrows ---
        Widget2.drawArrow(painter, ScreenSize.cellCols - 10, startY - 10, 10, 2, 16776960, 16753920);
        Widget2.drawArrow(painter, ScreenSize.cellCols - 10,
                startY + Math.min(totalRows, rows) * cellH + 10, 10, 8,
                16776960, 16753920);

        // --- Scroll buttons ---
        addTouchZone(9, ScreenSize.cellCols - 32, startY - 32, 32, 32);
        addTouchZone(15, ScreenSize.cellCols - 32, startY + Math.min(totalRows, rows) * cellH, 32, 32);

        // --- Input routing ---
        selLogicalIdx = cursorRow * columns + column + rowOffset;
        boolean canChangeSelection = true;
        // In mode 50, once the cursor has left the grid the keys no longer move it here.
        if (currentMode == 50 && !inSelection) canChangeSelection = false;

        if (canChangeSelection) {
            if (currentMode == 53) {
                switch (Input.lastAction) {
                    case 9:
                    case 19:
                        if (subAction == 0) {
                            // Moving up from the top visible row scrolls back one row of columns
                            // and clamps the offset at 0 instead of moving the cursor.
                            if (cursorRow == 0) {
                                if (rowOffset > 0) rowOffset -= columns;
                                if (rowOffset < 0) rowOffset = 0;
                            } else {
                                cursorRow = Input.prev(cursorRow, totalRows, false);
                            }
                        } else { subAction--; }
                        break;
                    case 11:
                    case 21:
                        if (subAction == 0) column = Input.prev(column, columns, false);
                        break;
                    case 13:
                    case 22:
                        // Right is blocked on the last item, so the cursor can't move onto an
                        // empty cell.
                        if (subAction == 0 && selLogicalIdx < itemCount - 1)
                            column = Input.next(column, columns, false);
                        break;
                    case 20:
                    case 15:
                        if (subAction == 0) {
                            // At the last visible row the view scrolls if more cells lie past the
                            // window; otherwise focus leaves the grid. Example: 4 columns, 3 rows,
                            // 12 total cells and rowOffset 0 give 0 + 12 < 12 false, so subAction
                            // becomes 1.
                            if (cursorRow >= Math.min(totalRows, rows) - 1) {
                                if (rowOffset + columns * rows < totalCells) {
                                    rowOffset += columns;
                                } else {
                                    subAction++;
                                }
                            } else {
                                cursorRow = Input.next(cursorRow, totalRows, false);
                            }
                            // If the move lands past the last item, the cursor falls back to
                            // column 0 of that row.
                            if (rowOffset + cursorRow * columns + column >= itemCount)
                                column = 0;
                        } else if (subAction < 2) {
                            subAction++;
                        }
                        break;
                }
            } else {
                switch (Input.lastAction) {
                    case 9:
                    case 19:
                        if (cursorRow == 0) {
                            if (rowOffset > 0) rowOffset -= columns;
                            if (rowOffset < 0) rowOffset = 0;
                        } else {
                            cursorRow = Input.prev(cursorRow, totalRows, false);
                        }
                        break;
                    case 11:
                    case 21:
                        column = Input.prev(column, columns, false);
                        break;
                    case 20:
                    case 15:
                        // Unlike mode 53, this check uses the full row count of the area, and only
                        // mode 50 treats the bottom of the list as leaving the grid.
                        if (cursorRow >= rows - 1) {
                            if (rowOffset + columns * rows < totalCells) {
                                rowOffset += columns;
                            } else if (currentMode == 50 && inSelection) {
                                inSelection = false;
                            }
                        } else {
                            cursorRow = Input.next(cursorRow, totalRows, false);
                        }
                        if (rowOffset + cursorRow * columns + column >= itemCount)
                            column = 0;
                        break;
                    case 13:
                    case 22:
                        if (selLogicalIdx < itemCount - 1) {
                            column = Input.next(column, columns, false);
                        }
                        break;
                }
            }
        }

        // The column count is returned so callers can turn touch ids and cursor positions back
        // into item indexes.
        return columns;
    }
}
