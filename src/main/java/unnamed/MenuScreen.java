/*
 * Reads server records into fields and draws two screens that also handle their own input: an item
 * grid of 8 columns with 4 visible rows, and a pet row with a detail panel for the selected pet.
 * The grid keeps its cursor and scroll state in gameClient.gridState across frames. Each frame it
 * draws first, then applies the touch or key action in Draw.lastAction, so a move shows up on the
 * next frame. reset, initTrainingOptions and initRebirthOptions each call clearLabels, then fill
 * labels and entryKinds at the same indices and set optionCount to the number of filled entries.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class MenuScreen extends BaseScreen {
    private Bytes cachedCommand;
    private byte mapType;
    private byte choiceIndex;
    private int fee;
    private byte pageIndex2;
    private String guildName;
    private String[] answerTexts;
    private byte goldDelta;
    public BinArchive imageSet;
    /**
     * Two symmetric 14-entry tables. Because && binds tighter than ||, the larger one is used when
     * the display is 320x480 or when it is 640 wide, whatever its height.
     */
    private int[] frameOffsets = Display.height == 480 && Display.width == 320 || Display.width == 640
            ? new int[]{14, 28, 61, 93, 126, 159, 173, 173, 159, 126, 93, 61, 28, 14}
            : new int[]{11, 23, 49, 75, 102, 128, 140, 140, 128, 102, 75, 49, 23, 11};
    public byte selectedIndex;
    private short optionCount;
    private short amount;
    private byte lastFlag;
    private int pendingReward;
    private String[] labels;
    private int[] entryKinds;
    private RecordTable subPanel;

    /**
     * Fields must be read in this order: byte mapType, int fee, byte choiceIndex, byte icon flag,
     * then one UTF string from reader. The method only builds the dialog and parks it in
     * gameClient.pendingMenu for the client to show.
     */
    public void readScript(ResourceReader reader, DataInputStream stream) throws IOException {
        mapType = stream.readByte();
        fee = stream.readInt();
        choiceIndex = stream.readByte();
        byte withIcon = stream.readByte();
        String text = reader.readUtf();
        Widget dialog = new Widget(this, gameClient);
        // A positive flag selects command layout 3 and sets item 0 with writeAll(113, 124) before
        // its text. Zero or a negative flag selects layout 2, where only the text is set.
        if (withIcon > 0) {
            dialog.showCommand(gameClient.pageSource, 3);
            Widget2 item = dialog.itemById(0);
            item.writeAll(113, 124);
            item.setTextForMode(text);
        } else {
            dialog.showCommand(gameClient.pageSource, 2);
            dialog.itemById(0).setTextForMode(text);
        }
        dialog.originY = 10;
        dialog.setHeightSpec(HeightSpec.standard);
        dialog.interactive = false;
        gameClient.pendingMenu = dialog;
    }

    /**
     * Reads frameOffsets from the end, counted by indexTable's length. With 14 entries, index 0
     * reads frameOffsets[13], which is 14 or 11, plus Offsets.baseOffset. The computed position
     * must fall within 0..13.
     */
    public int mapSlot(int index) {
        return frameOffsets[indexTable.length - 1 - index] + Offsets.baseOffset;
    }

    /**
     * Five fixed entries. Kind -1 marks each as a plain option with no class id attached.
     */
    public void reset() {
        clearLabels();
        labels[0] = "\u8bbe\u7f6e\u590d\u6d3b\u70b9";
        labels[1] = "\u6062\u590d\u4f53\u529b";
        labels[2] = "\u91d1\u5e01\u6362100\u94dc";
        labels[3] = "\u96c7\u4f63\u4f19\u4f34";
        labels[4] = "\u81ea\u52a8\u4fee\u70bc";
        entryKinds[0] = -1;
        entryKinds[1] = -1;
        entryKinds[2] = -1;
        entryKinds[3] = -1;
        entryKinds[4] = -1;
        optionCount = 5;
    }

    /**
     * Draws the panel, its header, the 4x8 cell window, the cursor and the selected item's
     * details. Then it draws a bottom bar and, for long lists, a scroll bar, and applies this
     * frame's action. The header and bottom bar come from imageSet when screenType is 204, and
     * from text otherwise.
     */
    public void drawAchievementPanel(CanvasPainter g) {
        int panelHeight = Display.height - GridMetrics.gridBase;
        gameClient.drawPanel(g, GridMetrics.gridBase, panelHeight, GridMetrics.gridRowSpan, GridMetrics.gridCellSize);
        if (screenType == 204) {
            BinArchive archive = imageSet;
            g.drawImage(archive.getEntry(23), 15, GridMetrics.gridBase - 6, 20);
        } else {
            GameScreen.drawOutlinedText(g, "\u3010\u6280\u80fd\u5217\u8868\u3011", 15, GridMetrics.gridBase - 6, 0xf2830c, 0x1b3132, 20);
        }
        drawTiledBackground(g, 0, Display.width, GridMetrics.gridRowSpan, GridMetrics.gridSpan);
        int gridTop = GridMetrics.gridGap;
        int itemCount = gameClient.playerState.itemCount;
        // Rows round up. With 19 items: 19/8 = 2 full rows plus 1 partial gives rowCount 3, and
        // cellTotal 24.
        int partialRow = itemCount % 8 > 0 ? 1 : 0;
        int rowCount = itemCount / 8 + partialRow;
        int cellTotal = rowCount * 8;
        int gridLeft = GridMetrics.gridInset;
        // selectedIndex is absolute, so it includes the scroll offset. selectedItemId is reset to
        // -1 each frame and set again only when the selected cell is drawn with a positive item
        // value. A selected item with a value of 0 or less therefore leaves the id at -1.
        gameClient.gridState.selectedIndex = gameClient.gridState.row * 8 + gameClient.gridState.col + gameClient.gridState.scrollOffset;
        gameClient.gridState.selectedItemId = -1;
        // 4 visible rows of 8 cells
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 8; col++) {
                // Example: row 1, col 2 with scrollOffset 8 gives item 18.
                int itemIndex = row * 8 + col + gameClient.gridState.scrollOffset;
                int cellX = GridMetrics.cellStepX * col + gridLeft;
                int cellY = GridMetrics.cellStepX * row + gridTop;
                g.setColor(0);
                g.fillRect(cellX - 1, cellY - 1, GridMetrics.cellWidth + 2, GridMetrics.cellHeight + 2);
                g.setColor(0x5c4e3d);
                g.fillRect(cellX, cellY, GridMetrics.cellWidth, GridMetrics.cellHeight);
                // Cells past the last item are drawn only as empty framed boxes.
                if (itemIndex < gameClient.playerState.itemCount) {
                    short itemId = gameClient.playerState.itemIds[itemIndex];
                    int itemValue = gameClient.playerState.getItemValue(itemId, false);
                    byte iconInfo = GameScreen.guildLevels.getByte((byte) 9, itemId);
                    // The touchable icon is drawn only for positive values. The strip frame and
                    // yellow box below are drawn for every listed item.
                    if (itemValue > 0) {
                        // touch ids from 28688 select a grid cell
                        gameClient.iconCache.drawIcon(itemIndex - gameClient.gridState.scrollOffset + 28688, cellX + 2, cellY + 2,
                                GridMetrics.cellWidth, GridMetrics.cellHeight);
                        if (itemIndex == gameClient.gridState.selectedIndex) {
                            gameClient.gridState.selectedItemId = itemId;
                            gameClient.gridState.selectedItemLevel = itemValue;
                        }
                    }
                    // low nibble: frame in the strip, high nibble: strip image
                    int frame = iconInfo & 0xf;
                    // Example: iconInfo 0x23 draws from image 2 + 60 = 62, source x 3 * 16 = 48,
                    // as a 16x16 clip.
                    Draw.drawImageClipped(gameClient.imageBank.getImage((iconInfo >> 4) + 60),
                            (GridMetrics.cellStepX - 4 >> 1) + cellX - 8, (GridMetrics.cellStepY - 4 >> 1) + cellY - 8,
                            frame * 16, 0, 16, 16);
                    g.setColor(0xffff00);
                    g.drawRect(GridMetrics.iconX + cellX, GridMetrics.iconY + cellY, 16, 16);
                }
            }
        }

        // The cursor uses row and col without scrollOffset, so it stays inside the visible 4x8
        // window.
        int cursorX = gameClient.gridState.col * GridMetrics.cellStepX + gridLeft;
        int cursorY = gameClient.gridState.row * GridMetrics.cellStepY + gridTop;
        gameClient.drawFrame(g, cursorX - 2, cursorY - 2, GridMetrics.cellWidth, GridMetrics.cellHeight, 0xf2830c);
        // Details appear only when the selected index is a real item. Type 204 shows the current
        // slot cell's icon and count. Type 25 shows two player counters and passes 3 instead of 2
        // on displays taller than 240.
        if (gameClient.gridState.selectedIndex < gameClient.playerState.itemCount) {
            if (screenType == 204) {
                gameClient.gridState.drawSelection(g, 0, GridMetrics.gridSpan, gameClient.gridState.slotCells[gameClient.gridState.slotIndex].iconId,
                        gameClient.gridState.slotCells[gameClient.gridState.slotIndex].count, 2, true);
            }
            if (screenType == 25) {
                gameClient.gridState.drawSelection(g, 0, GridMetrics.gridSpan, gameClient.playerState.itemCount2, gameClient.playerState.itemCount3, Display.height > 240 ? 3 : 2, true);
            }
        }
        int bottom;
        // On displays 240 high or less the bottom bar sits at the screen edge. Otherwise it sits
        // just below the grid.
        if (Display.height <= 240) {
            bottom = Display.height;
        } else {
            bottom = GridMetrics.gridBase + GridMetrics.gridWidth;
        }
        if (screenType == 204) {
            BinArchive archive = imageSet;
            g.drawImage(archive.getEntry(25), 6, bottom - 6, 36);
            g.drawImage(archive.getEntry(21), Display.width - 6, bottom - 6, 40);
            GameScreen.drawBottomBar(bottom - 36, 30, true);
        } else {
            GameScreen.drawCaption("\u6218\u6597\u5feb\u952e", 0xff9d39, 0);
            GameScreen.drawTextRight("\u8fd4\u56de", 0xff9d39, 0);
        }
        // A scroll bar appears only when the items overflow the 32 visible cells. Its top and
        // bottom touch regions send ids 9 and 15, which the switch below handles the same way as
        // its up and down cases.
        if (itemCount > 32) {
            int barHeight = Offsets.height * 4;
            gameClient.drawScrollBar(g, gameClient.gridState.scrollOffset, 32, rowCount * 8, Display.width - 8 - 2,
                    Offsets.scrollBase, 8, barHeight);
            Widget2.drawShadedBar(g, Display.width - 10, Offsets.scrollBase - 10, 10, 2, 0xffff00, 0xffa500);
            Widget2.drawShadedBar(g, Display.width - 10, Offsets.scrollBase + barHeight + 10, 10, 8, 0xffff00, 0xffa500);
            addTouchRegion(9, Display.width - 32, Offsets.scrollBase - 32, 32, 32);
            addTouchRegion(15, Display.width - 32, Offsets.scrollBase + barHeight, 32, 32);
        }
        int action = Draw.lastAction;
        // touched is relative to the visible window, matching the id that drawIcon registered
        // (itemIndex - scrollOffset). Any other touch moves the cursor there. Example: touched 13
        // gives col 5 and row (13 - 5) / 8 = 1.
        if (action < gameClient.playerState.itemCount + 28688 && action >= 28688) {
            int touched = action - 28688;
            // touching the selected cell again confirms it
            if (touched == gameClient.gridState.row * 8 + gameClient.gridState.col) {
                // Action 5 falls to the switch's default case, so the cursor does not move on this
                // frame.
                Draw.lastAction = 5;
            } else {
                gameClient.gridState.col = (short) (touched % 8);
                gameClient.gridState.row = (short) ((touched - gameClient.gridState.col) / 8);
            }
        }
        // Each case pairs a key action with a touch action, and only cursor moves clear
        // pendingRefresh.
        switch (Draw.lastAction) {
            case 9:
            case 19:
                // At the top visible row, moving up scrolls by one row (8 cells) instead and
                // clamps at 0. On lower rows, prevIndex is bounded by 4 with the flag false,
                // whereas the column moves pass true.
                if (gameClient.gridState.row == 0) {
                    if (gameClient.gridState.scrollOffset > 0) {
                        gameClient.gridState.scrollOffset -= 8;
                    }
                    if (gameClient.gridState.scrollOffset < 0) {
                        gameClient.gridState.scrollOffset = 0;
                    }
                } else {
                    gameClient.gridState.row = (short) Draw.prevIndex(gameClient.gridState.row, 4, false);
                }
                gameClient.inputState.pendingRefresh = 0;
                break;

            case 11:
            case 21:
                gameClient.gridState.col = (short) Draw.prevIndex(gameClient.gridState.col, 8, true);
                gameClient.inputState.pendingRefresh = 0;
                break;

            case 13:
            case 22:
                gameClient.gridState.col = (short) Draw.nextIndex(gameClient.gridState.col, 8, true);
                gameClient.inputState.pendingRefresh = 0;
                break;

            case 15:
            case 20:
                // At the last visible row, moving down scrolls only while another row remains
                // below the window. With 40 items, cellTotal is 40: the offset goes from 0 to 8,
                // then stops because 8 + 32 is not below 40. With 19 items (cellTotal 24) it never
                // scrolls. Above the last row, nextIndex is bounded by rowCount.
                if (gameClient.gridState.row >= 3) {
                    if (gameClient.gridState.scrollOffset + 32 < cellTotal) {
                        gameClient.gridState.scrollOffset += 8;
                    }
                } else {
                    gameClient.gridState.row = (short) Draw.nextIndex(gameClient.gridState.row, rowCount, false);
                }
                // If the move lands past the last item, the column snaps to 0. Example: 19 items,
                // scroll 0, row 2, col 5 gives 21, which is 19 or more, so the cursor moves to
                // item 16.
                if (gameClient.gridState.scrollOffset + gameClient.gridState.row * 8 + gameClient.gridState.col >= itemCount) {
                    gameClient.gridState.col = 0;
                }
                gameClient.inputState.pendingRefresh = 0;
                break;

            default:
                break;
        }
    }

    /**
     * The first byte is read and discarded. Then come pageIndex2, guildName and a byte count of
     * UTF answers; a count of 0 leaves an empty array.
     */
    public void readMessage(ResourceReader reader, DataInputStream stream) throws IOException {
        stream.readByte();
        pageIndex2 = stream.readByte();
        guildName = reader.readUtf();
        byte count = stream.readByte();
        answerTexts = new String[count];
        for (int i = 0; i < count; i++) {
            answerTexts[i] = reader.readUtf();
        }
    }

    /**
     * Actions 9 to 17 map to skills 1 to 9 (action minus 8), 7 maps to 10 and 18 maps to 11. Any
     * other action returns 0. Example: action 12 gives 4.
     */
    public int getSkillIndex(int action) {
        int skill = 0;
        switch (action) {
            case 7:
                skill = 10;
                break;

            case 9:
                skill = 1;
                break;

            case 10:
                skill = 2;
                break;

            case 11:
                skill = 3;
                break;

            case 12:
                skill = 4;
                break;

            case 13:
                skill = 5;
                break;

            case 14:
                skill = 6;
                break;

            case 15:
                skill = 7;
                break;

            case 16:
                skill = 8;
                break;

            case 17:
                skill = 9;
                break;

            case 18:
                skill = 11;
                break;

            default:
                break;
        }
        return skill;
    }

    /**
     * The entry count comes from recordTable byte (2, 0), and entry i is read from row i + 3.
     * Example: packed 0x1E08 gives cost 30 and 8 hours. A cost of 0 uses the other prefix string.
     */
    public void initTrainingOptions() {
        clearLabels();
        byte count = gameClient.recordTable.getByte((byte) 2, 0);
        for (int i = 0; i < count; i++) {
            // high bits: cost in gold, low byte: hours
            int packed = gameClient.recordTable.getIntValue(i + 3, 0);
            int cost = packed >> 8;
            labels[i] = (cost != 0 ? "\u82b1\u8d39" + cost + "\u91d1" : "\u514d\u8d39") + "\u4fee\u70bc" + (packed & 0xff) + "\u5c0f\u65f6";
            entryKinds[i] = -1;
        }

        optionCount = count;
    }

    /**
     * Lays the pet slots out left to right, one per cards entry and colStep apart. Each slot gets
     * the background image (on displays at least 240 high) and touch id 34832 + slot, even when
     * empty. The selected slot gets four corner images.
     */
    public void drawPetList(CanvasPainter g) {
        gameClient.drawBackdrop(g, 0, 0, Display.width, Display.height);
        int rowTop = Offsets.rowTop;
        for (int slot = 0; slot < gameClient.playerState.cards.length; slot++) {
            int cellX = Offsets.colStep * slot + 0;
            if (Display.height >= 240) {
                g.drawImage(gameClient.backdrop.getEntry(0), (Offsets.colStep >> 1) + cellX, (Offsets.rowStep >> 1) + rowTop, 3);
            }
            int blink = 0;
            // During the first 8 frames of every 16, blink is 4. This pulls two of the corner
            // images 4 pixels inward, so the highlight pulses.
            if (Draw.frameCount % 16 < 8) {
                blink = 4;
            }
            addTouchRegion(34832 + slot, cellX, rowTop, Settings.iconWidth, Offsets.rowStep);
            if (slot == selectedIndex) {
                BinArchive archive = imageSet;
                g.drawImage(archive.getEntry(197), cellX, rowTop, 20);
                Draw.drawImageAt(archive.getEntry(197), Offsets.colStep + cellX, Offsets.rowStep + rowTop, 40, 3);
                g.drawImage(archive.getEntry(198), Offsets.colStep + cellX - blink, rowTop + blink, 24);
                Draw.drawImageAt(archive.getEntry(198), cellX + blink, Offsets.rowStep + rowTop - blink, 36, 3);
            }
            int centerX = cellX + (Offsets.colStep >> 1);
            int centerY = (Offsets.rowStep >> 1) + rowTop;
            // A null card, or one with index 0 or less, gets only its background, highlight and
            // touch region.
            if (gameClient.playerState.cards[slot] == null || gameClient.playerState.cards[slot].index <= 0) {
                continue;
            }
            gameClient.playerState.cards[slot].render(g, cellX + (Offsets.colStep >> 1), (Offsets.rowStep >> 1) + rowTop);
            // The price tag is drawn when screenType is not 26 and either the price or the fee is
            // positive. The bitwise OR of the two 0/1 values makes this an either-or test.
            if (screenType != 26
                    && ((gameClient.playerState.prices[slot] > 0 ? 1 : 0)
                    | (gameClient.playerState.fees[slot] > 0 ? 1 : 0)) != 0) {
                GameScreen.drawOutlinedText(g, "\u3010\u4ef7\u683c\u3011", centerX, centerY - 40, 0xf2830c, 0x1b3132, 17);
                gameClient.drawPriceTag(gameClient.playerState.prices[slot], gameClient.playerState.fees[slot], centerX - 32, centerY - 20, 2, true);
            }
            // Flag bit 2 takes precedence: a card with it set never shows the battle label, even
            // when it is the battle slot.
            if (gameClient.playerState.cards[slot] != null) {
                if ((gameClient.playerState.cards[slot].flags & 2) > 0) {
                    GameScreen.drawOutlinedText(g, "\u3010\u541e\u566c\u5931\u8d25\u3011", centerX, centerY, 0xf2830c, 0x1b3132, 17);
                } else if (gameClient.playerState.battleIndex == slot) {
                    GameScreen.drawOutlinedText(g, "\u3010\u53c2\u6218\u3011", centerX, centerY, 0xf2830c, 0x1b3132, 17);
                }
            }
        }
        int infoY = rowTop + Settings.panelInnerWidth;
        // selectedIndex must be a valid index into cards, because it is used here without a range
        // check.
        if (gameClient.playerState.cards[selectedIndex] != null && gameClient.playerState.cards[selectedIndex].index > 0) {
            g.setColor(0xffff88);
            int nameColor;
            String grade;
            // Each grade spans 9 ranks. Example: rank 20 gives 20 / 9 = 2. Ranks 0 to 8 and 81 or
            // above get no suffix and white text. Grades 4 to 8 share one orange.
            switch (gameClient.playerState.cards[selectedIndex].rank / 9) {
                case 0:
                    nameColor = 0xffffff;
                    grade = "";
                    break;
                case 1:
                    grade = "(\u5730\u5ba0)";
                    nameColor = 0x73ff68;
                    break;
                case 2:
                    grade = "(\u5929\u5ba0)";
                    nameColor = 0xfdff3a;
                    break;
                case 3:
                    grade = "(\u4ed9\u5ba0)";
                    nameColor = 0xbc5fff;
                    break;
                case 4:
                    grade = "(\u795e\u5ba0)";
                    nameColor = 0xffae54;
                    break;
                case 5:
                    grade = "(\u7075\u5ba0)";
                    nameColor = 0xffae54;
                    break;
                case 6:
                    grade = "(\u5e7b\u5ba0)";
                    nameColor = 0xffae54;
                    break;
                case 7:
                    grade = "(\u5723\u5ba0)";
                    nameColor = 0xffae54;
                    break;
                case 8:
                    grade = "(\u4f5b\u5ba0)";
                    nameColor = 0xffae54;
                    break;
                default:
                    nameColor = 0xffffff;
                    grade = "";
                    break;
            }
            // Flag bit 1 appends an extra suffix after the grade.
            if ((gameClient.playerState.cards[selectedIndex].flags & 1) != 0) {
                grade = grade + "\uff08\u5df2\u7ed1\u5b9a\uff09";
            }
            GameScreen.drawOutlinedText(g, gameClient.playerState.cards[selectedIndex].instanceId + grade, 10, infoY, nameColor, 0, 20);
            g.setColor(0xffff88);
            infoY += 20;
            // level is 1-based: progress subtracts the threshold at level - 1, and the substring
            // uses it too. The name string has 20 characters, so levels 1 to 10 are valid; level 3
            // takes characters 4 and 5. A span of 0 drops the progress/span part.
            int level = GameScreen.findIndex(GameScreen.levelSteps, GameScreen.levelCount, gameClient.playerState.cards[selectedIndex].growth);
            int progress = gameClient.playerState.cards[selectedIndex].growth - GameScreen.levelThresholds[level - 1];
            int span = GameScreen.deltaAt(GameScreen.levelSteps, GameScreen.levelCount, level);
            String prefix = gameClient.playerState.cards[selectedIndex].emote != 0
                    ? (int) gameClient.playerState.cards[selectedIndex].emote + "\u8f6c"
                    : "";
            // each level name is two characters
            g.drawString(prefix + gameClient.playerState.cards[selectedIndex].rebirthStage + "\u7ea7("
                    + "\u964c\u8def\u758f\u79bb\u51b7\u6de1\u719f\u6089\u76f8\u77e5\u4eb2\u5bc6\u81c2\u52a9\u631a\u53cb\u4eb2\u4eba\u5408\u4e00".substring((level - 1) * 2, (level - 1) * 2 + 2)
                    + (span != 0 ? progress + "/" + span : "") + ")", 10, infoY, 20);
            infoY += 20;
            // At rebirthStage 100 the experience line is skipped. Below that, the line shows the
            // threshold for the stage minus current experience.
            if (gameClient.playerState.cards[selectedIndex].rebirthStage != 100) {
                g.drawString("\u5347\u7ea7\u9700\u7ecf\u9a8c"
                        + (GameScreen.hpThresholds[gameClient.playerState.cards[selectedIndex].rebirthStage] - gameClient.playerState
                                .cards[selectedIndex].experience), 10, infoY, 20);
                infoY += 20;
            }
            // 12 attributes in two columns
            for (int stat = 0; stat < 12; stat++) {
                int column = stat % 2 != 0 ? Offsets.secondColumnX : 10;
                GameScreen.drawOutlinedText(g, ItemDataTable.attributeNames[stat], column, infoY, 0xcbebdc, 0x3927, 20);
                BinArchive archive = imageSet;
                Bytes digits = archive.getEntry(265);
                int valueX = Offsets.valueOffset + column + 4 + 24;
                GameScreen.drawSpriteStat(g, digits, (Display.width == 360 ? 16 : 0) + valueX,
                        infoY, gameClient.playerState.cards[selectedIndex].statValues[stat], 0, false, 17, 8, 14);
                infoY = stat % 2 == 1 ? Offsets.lineStep + infoY : infoY;
            }

        } else {
            g.setColor(0xffff88);
            g.drawString("\u65e0\u5ba0\u7269", 10, infoY, 20);
        }
        GameScreen.drawTextRight("\u8fd4\u56de", 0xff9d39, 0);
    }

    /**
     * A positive flag byte starts a fresh session: the coins are stored as the snapshot,
     * pendingReward is cleared, and goldDelta, the sub-panel rows and a command blob are read.
     * Otherwise the earlier goldDelta is taken off the snapshot and the gain is measured against
     * it. Example: snapshot 500, goldDelta 20, coins 530 gives snapshot 480 and pendingReward 50.
     * Before any positive record, goldDelta is 0.
     */
    public void readPetList(ResourceReader reader, DataInputStream stream) throws IOException {
        int coins = stream.readInt();
        if (stream.readByte() > 0) {
            gameClient.playerState.coinsSnapshot = coins;
            pendingReward = 0;
            goldDelta = stream.readByte();
            byte rowCount = stream.readByte();
            // The sub-panel is resized to the row count before its rows are read into it.
            subPanel.resize(rowCount);
            subPanel.readRows(reader, stream);
            cachedCommand = null;
            cachedCommand = reader.readBlob();
        } else {
            gameClient.playerState.coinsSnapshot -= goldDelta;
            pendingReward = coins - gameClient.playerState.coinsSnapshot;
            lastFlag = stream.readByte();
        }
    }

    /**
     * Walks positions 0 to 4 in a 2x3 order, counting free positions (used value 0 or less) before
     * slot; position 0 is skipped when petMode is 0. If slot itself is free, that count indexes
     * slotNames. Example: petMode 1, position 0 used, 1 and 2 free, slot 2 gives 1 if slotNames[1]
     * is non-null. A used slot, position 0 in mode 0, a null name, or a slot outside 0..4 gives
     * -1.
     */
    int findFreeSlot(int slot) {
        int freeIndex = 0;
        for (int row = 0; row < 2; row++) {
            for (int col = 0; col < 3; col++) {
                int current = row * 3 + col;
                if (current >= 5) {
                    return -1;
                }
                int used = gameClient.playerState.petTable.getIntValue(0, current);
                if (current == slot) {
                    if (gameClient.playerState.petMode == 0 && current == 0) {
                        return -1;
                    }
                    if (used > 0) {
                        return -1;
                    } else {
                        if (freeIndex >= gameClient.playerState.slotNames.length) {
                            return -1;
                        } else {
                            return gameClient.playerState.slotNames[freeIndex] == null ? -1 : freeIndex;
                        }
                    }
                }
                if (used <= 0 && (gameClient.playerState.petMode != 0 || current != 0)) {
                    if (freeIndex >= gameClient.playerState.slotNames.length) {
                        return -1;
                    }
                    freeIndex++;
                }
            }
        }
        return -1;
    }

    /**
     * The player's rank picks two class ids, and each id's name is appended to the shared prefix.
     * Both kinds are then raised by 100; for rank 4 they become 104 and 103. An unlisted rank
     * leaves the kinds at -1, so they become 99, and the labels keep only the prefix.
     */
    public void initRebirthOptions() {
        clearLabels();
        entryKinds[0] = -1;
        entryKinds[1] = -1;
        labels[0] = "\u91cd\u751f\u4e3a";
        labels[1] = "\u91cd\u751f\u4e3a";
        switch (gameClient.session.player.rank) {
            case 1:
                entryKinds[0] = 2;
                entryKinds[1] = 3;
                labels[0] += getClassName(2);
                labels[1] += getClassName(3);
                break;

            case 2:
                entryKinds[0] = 1;
                entryKinds[1] = 3;
                labels[0] += getClassName(1);
                labels[1] += getClassName(3);
                break;

            case 3:
                entryKinds[0] = 1;
                entryKinds[1] = 2;
                labels[0] += getClassName(1);
                labels[1] += getClassName(2);
                break;

            case 4:
                entryKinds[0] = 4;
                entryKinds[1] = 3;
                labels[0] += getClassName(4);
                labels[1] += getClassName(3);
                break;

            case 5:
                entryKinds[0] = 5;
                entryKinds[1] = 2;
                labels[0] += getClassName(5);
                labels[1] += getClassName(2);
                break;

            default:
                break;
        }
        entryKinds[0] += 100;
        entryKinds[1] += 100;
        optionCount = 2;
    }
}
