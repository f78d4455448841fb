/*
 * Draws the backpack screen's trade panel and a family of NPC option lists, and turns the current
 * input code into dialogs, mode changes or outgoing packets. Every handler first draws its list
 * and registers touch regions through setItem. It then switches on GameView.lastAction, which
 * mixes key codes, row taps and dialog replies read together with canvas.dialogChoice.
 * drawEntryList also rewrites lastAction, turning a second tap on the focused row into the confirm
 * code 5. Each handler's switch therefore runs after that rewrite and sees a row tap as a normal
 * confirm. labels, entryKinds, optionCount and focusIndex are shared by every list, and the
 * rebirth steps also share lastIndex and the marriageKind fields.
 */
package unnamed;

public final class BackpackScreen extends Scene {
    /**
     * Passed to FieldScene.createToggle as its second argument whenever the toggle menu sends its
     * request.
     */
    private static final int TOGGLE_NONE = 0;

    /**
     * Message id passed to sendPacket with the packetIntZ request from handleBuildCommand.
     */
    private static final int PACKET_QUEST_BUILD = 1049037;

    byte mode;
    byte equipPage;

    int column; // horizontal cursor index within the item grid
    int cursorRow; // vertical cursor index within the item grid
    int cursorIndex;
    int hoverIndex;
    int pageCount;
    int pageIndex;
    /**
     * Index of the first bag slot shown in the grid; grid positions are added to it to get a bag
     * slot.
     */
    short rowOffset;
    public int menuPage;
    public int categoryIndex;
    /**
     * One byte per bag slot; bit 0 is flipped when a slot is picked in the trade grid, and the
     * whole array goes into buildTradeSubmit.
     */
    byte[] dataBuf;
    ItemDataTable items;

    /**
     * Text whose line number comes from column 2 of dataHolder; drawBuildList shows that line as
     * the focused entry's description.
     */
    TextLines cityLayout;

    /**
     * Reset to 0 before some list modes are entered; on farmScreen the same field is given the
     * chosen bag slot.
     */
    int firstVisibleIndex;
    int itemId;
    /**
     * Per-row records for the current list: column 0 is a long read with getLong, column 2 an int
     * and column 3 an unsigned byte.
     */
    RecordTable dataHolder;
    short actionCode;
    public BinArchive imageSet;

    /**
     * Trade panel focus: 0 is the item grid, 1 the money row and 2 the submit row.
     */
    private int subAction;
    private int focusIndex;
    /**
     * Number of rows in labels and entryKinds; it bounds the cursor loops and the range of row tap
     * codes.
     */
    private short optionCount;
    /**
     * Step of the three-step rebirth choice, from 0 to 2; drawEntryList also checks it for the
     * portrait rows in mode 107.
     */
    private int lastIndex;
    /**
     * Profession chosen in handleClassSelect or at the last rebirth step, taken from entryKinds
     * minus 100.
     */
    private int marriageKindA;
    /**
     * Race chosen at the first rebirth step, or the hero's current race in handleClassSelect.
     */
    private int marriageKindB;
    private int marriageKindC;
    private short amount;
    private String[] labels;
    /**
     * Per-row kind: 0, 1 and 2 pick an icon in drawEntryList; values of 100 and up are read as a
     * race or profession after subtracting 100.
     */
    private int[] entryKinds;

    private void drawTradePanel(CanvasPainter painter) {
        // Moves the panel down by 20 px when the layout width is 270, then uses the return of
        // computeSelectionFlag as the grid's column count.
        this.canvas.drawPanel(painter, PanelMetrics.panelLeft, PanelMetrics.panelFooterTop + (ScreenLayout2.cellCols == 270 ? 20 : 0), PanelMetrics.panelGap, 0);
        int columns = this.computeSelectionFlag(painter, this.canvas.playerState.bag, false);
        // Bag slot under the cursor, e.g. rowOffset 10, cursorRow 2, 5 columns and column 3 give
        // slot 23.
        int selected = this.rowOffset + this.cursorRow * columns + this.column;
        GameCanvas.drawOutlinedText(painter, "\u3010\u4ea4\u6613\u3011", 15, 0, 15893260, 1782066, 20);
        int menuTop = GridLayout.tileTop + GridLayout.rowWidth - 24 + 20 + 10;
        if(this.subAction != 0) {
            // The arrow goes 10 px into the row for the current option: subAction 1 puts it at
            // menuTop+10 and 2 at menuTop+30; in grid mode no arrow is drawn.
            painter.drawImageAligned(this.imageSet.getEntry(140), 10, menuTop + 10 + (this.subAction - 1) * 20, 6);
        }

        GameCanvas.drawOutlinedText(painter, "\u3010\u4ea4\u6613\u94b1\u6570\u3011", 30, menuTop + 3, 15893260, 1782066, 20);
        // Registers the money row as tap code 34833, which the option check below maps to
        // subAction 1.
        setItem(34833, 0, menuTop, ScreenLayout2.cellCols, 20);
        // Money is drawn only when at least one of the two trade amounts is nonzero.
        if((this.canvas.playerState.tradeSilver != 0) | (this.canvas.playerState.tradeGold != 0)) {
            this.canvas.drawMoney(this.canvas.playerState.tradeGold, this.canvas.playerState.tradeSilver, ScreenLayout2.cellCols >> 1, menuTop + 3, 2, true);
        }

        GameCanvas.drawOutlinedText(painter, "\u3010\u63d0\u4ea4\u4ea4\u6613\u3011", 30, menuTop + 20, 15893260, 1782066, 20);
        // Registers the submit row as tap code 34834, which maps to subAction 2.
        setItem(34834, 0, menuTop + 20, ScreenLayout2.cellCols, 20);
        int action = GameView.lastAction;
        // Grid taps arrive as 24592 plus a slot number within the bag's size; any such tap returns
        // focus to the grid.
        if(action < 24592 + this.canvas.playerState.bag.size && action >= 24592) {
            this.subAction = 0;
            int slot = action - 24592;
            // Tapping the slot that is already selected is turned into confirm code 5 for the
            // switch below.
            if(this.rowOffset + slot == selected) {
                GameView.lastAction = 5;
            } else if(columns != 0) {
                // Splits the tapped slot into grid coordinates, e.g. slot 12 with 5 columns gives
                // column 2 and row 2.
                this.column = slot % columns;
                this.cursorRow = (slot - this.column) / columns;
            }
        }

        // Codes 34832 to 34834 select options 0 to 2; tapping the option already focused confirms
        // it in the same way as a grid tap.
        if(action < 34835 && action >= 34832) {
            int option = action - 34832;
            if(option == this.subAction) {
                GameView.lastAction = 5;
            } else {
                this.subAction = option;
            }
        }

        GameCanvas.setLeftSoftKey("\u786e\u5b9a", 16751929, 0);
        GameCanvas.setRightSoftKey("\u8fd4\u56de", 16751929, 0);
        switch(GameView.lastAction) {
            case 4:
                // Code 4 opens dialog 156 rather than leaving the panel at once.
                this.canvas.dialogs.showDialog(156, (String)null, 1, 1);
                return;
            case 5:
            case 12:
            case 23:
                switch(this.subAction) {
                    case 0: {
                        // Recomputed because a grid tap above may have moved the cursor after the
                        // first calculation.
                        selected = this.rowOffset + this.cursorRow * columns + this.column;
                        int code = this.canvas.playerState.bag.entries[selected].code;
                        // Bound entries are ignored. Codes above the threshold hand control to
                        // farmScreen mode 33 and pass the slot through its firstVisibleIndex;
                        // other codes only flip the slot's mark in dataBuf.
                        if(!this.canvas.playerState.bag.entries[selected].isBound()) {
                            if(code > 1879048192) {
                                this.canvas.farmScreen.setPendingMode(33);
                                this.canvas.farmScreen.firstVisibleIndex = selected;
                            } else if(!this.canvas.playerState.bag.entries[selected].isBound()) {
                                this.dataBuf[selected] ^= 1;
                            }
                        }
                        break;
                    }
                    case 1:
                        // The money row leaves the amount entry to farmScreen mode 32.
                        this.canvas.farmScreen.setPendingMode(32);
                        return;
                    case 2:
                        // Submit sends the per-slot marks together with both trade amounts.
                        this.canvas.sendPacket(this.canvas.playerState.buildTradeSubmit(this.dataBuf, this.canvas.playerState.tradeGold, this.canvas.playerState.tradeSilver), 1048873, -1);
                        return;
                }
                break;
            case 50331804:
                this.canvas.sendPacket(this.canvas.playerState.buildTradePacket((byte)4), 1048876, -1);
                return;
            case 84934953:
                // Reply to a dialog: choice 0 switches this screen to mode 54, and any other
                // choice closes the dialog.
                switch(this.canvas.dialogChoice) {
                    case 0:
                        this.setPendingMode(54);
                        return;
                    default:
                        this.canvas.dialogs.dismiss();
                        return;
                }
            case 84934956:
                // Choices 0, 20, 22 and 28 cancel the whole trade; any other reply only closes the
                // dialog.
                switch(this.canvas.dialogChoice) {
                    case 0:
                    case 20:
                    case 22:
                    case 28:
                        this.cancel();
                        return;
                    default:
                        this.canvas.dialogs.dismiss();
                        return;
                }
        }

    }

    private void drawEntryList(CanvasPainter painter) {

        // Rows whose label is the "" literal take no space: they are not counted, not drawn and
        // not given a tap region.
        int visibleCount = 0;
        int index;
        for(index = 0; index < this.optionCount; ++index) {
            if(this.labels[index] != "") {
                ++visibleCount;
            }
        }

        // Panel height grows one row per visible label, e.g. 3 rows of 20 px give 85, and the
        // panel's bottom edge stays 56 px above the bottom of the screen.
        int panelHeight = visibleCount * ScreenLayout4.rowHeight + 25;
        byte bottomMargin = 40;
        int panelTop = ScreenLayout2.cellRows - panelHeight - 16 - bottomMargin;
        this.canvas.drawPanel(painter, panelTop - 10, panelHeight + 10, panelTop, panelHeight);
        int y;
        // With an NPC in conversation, its portrait is looked up by npcId plus 9000, falling back
        // to uiImages entry 10; without one that fallback image is drawn directly.
        if(this.canvas.world.npcTalk.npcId >= 0) {
            y = panelTop + panelHeight + 13;
            painter.drawImageAligned(this.imageSet.getEntry(184), ScreenLayout2.cellCols, y, 40);
            painter.drawImageAligned(this.canvas.npcPortraits.lookup(this.canvas.world.npcTalk.npcId + 9000, this.canvas.uiImages.getEntry(10)), ScreenLayout2.cellCols, y - 8, 40);
        } else {
            y = panelTop + panelHeight + 13;
            painter.drawImageAligned(this.imageSet.getEntry(184), ScreenLayout2.cellCols, y, 40);
            painter.drawImageAligned(this.canvas.uiImages.getEntry(10), ScreenLayout2.cellCols, y - 8, 40);
        }

        y = panelTop + 10;

        for(index = 0; index < this.optionCount; ++index) {
            if(this.labels[index] != "") {
                this.setItem(34832 + index, 0, y, ScreenLayout2.cellCols, 20);
                if(index == this.focusIndex) {
                    // The focus arrow is shifted 3 px for four frames and then 0 px for four,
                    // which makes it bob.
                    int offset = GameView.frameCount % 8 < 4?3:0;
                    painter.drawImageAligned(this.imageSet.getEntry(270), offset, y + 10, 6);
                    painter.setColor(15893260);
                } else {
                    painter.setColor(16777096);
                }

                // At rebirth step 1 in mode 107, each row shows a cropped 18x18 portrait instead
                // of a label and icon, and the clip is reset to the full screen afterwards.
                if(this.currentMode == 107 && this.lastIndex == 1) {
                    // Race 3 maps to group 0, race 1 to group 2 and other races to race minus 1;
                    // with 6 images per group and 3 per sex, race 1, sex 1 and row 2 give 12+3+2 =
                    // 17, i.e. image 341.
                    int portrait = (this.marriageKindB == 3?0:(this.marriageKindB == 1?2:this.marriageKindB - 1)) * 6 + this.canvas.world.hero.sex * 3 + index;
                    painter.setColor(0);
                    painter.fillRect(30, y, 18, 18);
                    painter.clipRect(30, y, 18, 18);
                    painter.drawImageAligned(this.canvas.portraitImages.getEntry(portrait + 324), 39, y + 9, 3);
                    painter.clipRect(0, 0, ScreenLayout2.cellCols, ScreenLayout2.cellRows);
                } else {
                    painter.drawString(this.labels[index], 30, y, 20);
                    // Kinds other than 0, 1 and 2, such as the 100+ kinds used by the rebirth
                    // lists, get no icon.
                    switch(this.entryKinds[index]) {
                        case 0:
                            painter.drawImageAligned(this.imageSet.getEntry(65), 15, y, 20);
                            break;
                        case 1:
                            painter.drawImageAligned(this.imageSet.getEntry(69), 15, y, 20);
                            break;
                        case 2:
                            painter.drawImageAligned(this.imageSet.getEntry(61), 15, y, 20);
                    }
                }

                y += ScreenLayout4.rowHeight;
            }
        }

        painter.drawImageAligned(this.canvas.softkeyImages.getEntry(8), 4, ScreenLayout2.cellRows - 4, 36);
        painter.drawImageAligned(this.canvas.softkeyImages.getEntry(5), ScreenLayout2.cellCols - 4, ScreenLayout2.cellRows - 4, 40);

        GameCanvas.drawSoftKeyBar(ScreenLayout2.cellRows - 20, true);
        int next;
        switch(GameView.lastAction) {
            case 4:
                // Code 4 closes both the menu and the NPC conversation.
                this.canvas.world.dismissMenu();
                this.canvas.world.npcTalk.close();
                break;
            case 9:
            case 19:
                next = this.focusIndex;

                // prevIndex and nextIndex are repeated until a row with a real label is reached,
                // so hidden rows are skipped while moving.
                do {
                    next = GameView.prevIndex(next, this.optionCount, true);
                } while(this.labels[next] == "");

                this.focusIndex = next;
                break;
            case 15:
            case 20:
                next = this.focusIndex;

                do {
                    next = GameView.nextIndex(next, this.optionCount, true);
                } while(this.labels[next] == "");

                this.focusIndex = next;
        }

        int action = GameView.lastAction;
        // Row taps come in as 34832 plus the row index. This conversion runs after the key switch,
        // so a tap on the focused row reaches the calling handler's switch as confirm code 5.
        if(action < 34832 + this.optionCount && action >= 34832) {
            action -= 34832;
            if(action == this.focusIndex) {
                GameView.lastAction = 5;
            } else {
                this.focusIndex = action;
            }
        }

    }

    private void handleTypeChoice(CanvasPainter painter) {
        this.drawEntryList(painter);
        switch(GameView.lastAction) {
            case 5:
            case 12:
            case 23:
                this.canvas.world.dismissMenu();
                // The menu is dismissed before the NPC conversation is told which row was chosen.
                this.canvas.world.npcTalk.choose(this.focusIndex);
                return;
            case 84934694:
                switch(this.canvas.dialogChoice) {
                    case 0:
                        // actionCode picks the next mode after the dialog is accepted; list modes
                        // 38, 79, 80 and 81 start at the top with firstVisibleIndex 0, and codes
                        // not listed do nothing.
                        switch(this.actionCode) {
                            case 0:
                                this.setPendingMode(36);
                                return;
                            case 1:
                                this.firstVisibleIndex = 0;
                                this.setPendingMode(38);
                                return;
                            case 2:
                            case 3:
                                this.setPendingMode(35);
                                return;
                            case 9:
                                this.setPendingMode(51);
                                return;
                            case 11:
                                this.setPendingMode(64);
                                return;
                            case 12:
                                this.setPendingMode(72);
                                return;
                            case 14:
                                this.setPendingMode(73);
                                return;
                            case 15:
                                this.firstVisibleIndex = 0;
                                this.setPendingMode(80);
                                return;
                            case 16:
                                this.firstVisibleIndex = 0;
                                this.setPendingMode(79);
                                return;
                            case 17:
                                this.firstVisibleIndex = 0;
                                this.setPendingMode(81);
                                return;
                        }
                        return;
                    default:
                        this.canvas.dialogs.dismiss();
                }
            default:
                return;
        }
    }

    private void handleTradeMenu(CanvasPainter painter) {
        this.drawEntryList(painter);
        switch(GameView.lastAction) {
            case 4:
            default:
                break;
            case 5:
            case 12:
            case 23:
                switch(this.focusIndex) {
                    case 0:
                        // On maps 1011 and 1012, dialog 328 with a last argument of 0 replaces
                        // dialog 71.
                        if(this.canvas.world.hero.mapId != 1011 && this.canvas.world.hero.mapId != 1012) {
                            this.canvas.dialogs.showDialog(71, (String)null, 1, 1);
                        } else {
                            this.canvas.dialogs.showDialog(328, (String)null, 1, 0);
                        }
                        break;
                    case 1:
                        // The fee shown in the dialog is five times the hero's level, e.g. level
                        // 30 gives "150".
                        int cost = this.canvas.world.hero.level * 5;
                        this.canvas.dialogs.showDialog(73, cost + "", 1, 1);
                        break;
                    case 2:
                        this.canvas.farmScreen.setPendingMode(14);
                        return;
                    case 3:
                        this.canvas.sendPacket(createPacket(true), 1049138, this, 113);
                        return;
                    case 4:
                        this.canvas.sendPacket(newCharPacket('i', 0), 1049141);
                        return;
                }
                break;
            case 50331719:
                // The two dialog outcomes send different requests that both carry itemId.
                this.canvas.sendPacket(PacketHandler.packetIntM(this.itemId), 1048714, -1);
                return;
            case 50331721:
                this.canvas.sendPacket(PacketHandler.packetIntN(this.itemId), 1048718, 0);
                return;
            case 84934794:
                switch(this.canvas.dialogChoice) {
                    case 0:
                        this.canvas.dialogs.showDialog(72, (String)null, 1, 0);
                        return;
                    default:
                        this.canvas.dialogs.dismiss();
                        return;
                }
            case 84934798:
                if(this.canvas.dialogChoice == 0) {
                    // Accepting copies the saved last position into the player's target before the
                    // follow-up dialog opens.
                    this.canvas.playerState.targetX = this.canvas.playerState.lastPosition[0];
                    this.canvas.playerState.targetY = this.canvas.playerState.lastPosition[1];
                    this.canvas.dialogs.showDialog(74, (String)null, 1, 0);
                }
                break;
            case 84935221:
                switch(this.canvas.dialogChoice) {
                    case 0:
                        // Training options are built before mode 112 is entered, so the new list
                        // has rows to show.
                        this.initTrainingOptions();
                        this.setPendingMode(112);
                        return;
                    default:
                        this.canvas.dialogs.dismiss();
                        return;
                }
        }

    }

    private void handleRewardMenu(CanvasPainter painter) {
        this.drawEntryList(painter);
        switch(GameView.lastAction) {
            case 4:
            default:
                break;
            case 5:
            case 12:
            case 23:
                // Each row opens its own dialog, numbered from 257: row 0 opens 257 and row 2
                // opens 259.
                this.canvas.dialogs.showDialog(this.focusIndex + 257, (String)null, 1, 1);
                break;
            case 50331905:
            case 50331906:
            case 50331907:
                // Any of the three replies sends the focused row index.
                this.canvas.sendPacket(PacketHandler.packetIntY(this.focusIndex), 1049033, -1);
                break;
            case 84935113:
                switch(this.canvas.dialogChoice) {
                    case 0:
                        this.canvas.dialogs.showPrompt(260, (String)null, 1, 0);
                        return;
                    default:
                        this.canvas.dialogs.dismiss();
                        return;
                }
        }

    }

    private void handleClassSelect(CanvasPainter painter) {
        this.drawEntryList(painter);
        switch(GameView.lastAction) {
            case 0:
            case 1:
            case 2:
            case 4:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            default:
                break;
            case 5:
            case 12:
            case 23:
                // At level 60, a notice is shown and no class change is prepared.
                if(this.canvas.world.hero.level == 60) {
                    this.canvas.dialogs.showNotice("二转请选择魂魄重铸");
                } else {
                    // Stores the chosen profession, the current race and the first attribute, then
                    // asks with dialog 265 if the profession is unchanged and 266 if it changes;
                    // control then falls into case 6 and stops.
                    this.marriageKindA = this.entryKinds[this.focusIndex] - 100;
                    this.marriageKindB = this.canvas.world.hero.race;
                    this.marriageKindC = this.canvas.world.hero.attributes[0];
                    if(this.marriageKindA == this.canvas.world.hero.profession) {
                        this.canvas.dialogs.showDialog(265, (String)null, 1, 1);
                    } else {
                        this.canvas.dialogs.showDialog(266, (String)null, 1, 1);
                    }
                }
            case 6:
                break;
            case 50331913:
            case 50331914:
                // Both replies cancel this screen and open farmScreen in mode 72.
                this.cancel();
                this.canvas.farmScreen.setPendingMode(72);
        }

    }

    private void handleRebirthConfirm(CanvasPainter painter) {
        this.drawEntryList(painter);
        switch(GameView.lastAction) {
            case 5:
            case 12:
            case 23:
                // 分三步选择转生选项，第三步后弹出确认
                switch(this.lastIndex) {
                    case 0:
                        ++this.lastIndex;
                        // The race picked at step 0 is kept in marriageKindB before initOptions
                        // rebuilds the list; drawEntryList uses it at step 1 to choose portraits.
                        this.marriageKindB = this.entryKinds[this.focusIndex] - 100;
                        this.initOptions();
                        return;
                    case 1:
                        ++this.lastIndex;
                        this.marriageKindC = this.entryKinds[this.focusIndex] - 100;
                        this.initOptions();
                        return;
                    case 2:
                        this.marriageKindA = this.entryKinds[this.focusIndex] - 100;
                        this.canvas.dialogs.showDialog(333, (String)null, 1, 1);
                        // The final question is built from the chosen race and class names, with
                        // one extra clause when the race changes and one of two clauses depending
                        // on whether the profession changes.
                        String confirmMsg = "\u60a8\u5c06\u91cd\u751f\u4e3a" + this.getRaceName(this.marriageKindB) + this.getClassName(this.marriageKindA);
                        if(this.marriageKindB != this.canvas.world.hero.race) {
                            confirmMsg = confirmMsg + "\u7531\u4e8e\u60a8\u66f4\u6362\u79cd\u65cf\u5b5f\u5a46\u5c06\u6536\u53d6888G\u624b\u7eed\u8d39";
                        }
                        if(this.marriageKindA != this.canvas.world.hero.profession) {
                            confirmMsg = confirmMsg + "\u66f4\u6362\u804c\u4e1a\u540e\u6240\u6709\u6280\u80fd\u5c06\u4f1a\u9057\u5fd8\uff0c\u4fdd\u7559\u89d2\u8272\u7269\u54c1\u8bf7\u614e\u91cd\u6289\u62e9\u3002\u5e0c\u671b\u66f4\u6362\u804c\u4e1a\u5e76\u91cd\u751f\u5417\uff1f";
                            this.canvas.dialogs.showQuestion(confirmMsg);
                        } else {
                            confirmMsg = confirmMsg + "\u89d2\u8272\u804c\u4e1a\u4e0d\u53d8\u4fdd\u7559\u7269\u54c1\u548c\u6280\u80fd\uff0c\u89d2\u8272\u91cd\u751f\u4e3a1\u7ea7\uff0c\u786e\u5b9a\u8f6c\u4e16\u91cd\u751f\u4e48\uff1f";
                            this.canvas.dialogs.showQuestion(confirmMsg);
                        }
                        return;
                    default:
                        return;
                }
            case 50331981:
                this.cancel();
                this.canvas.farmScreen.setPendingMode(72);
                break;
            default:
                break;
        }

    }

    private void handleMarketMenu(CanvasPainter painter) {
        this.drawEntryList(painter);
        switch(GameView.lastAction) {
            case 5:
            case 12:
            case 23:
                switch(this.focusIndex) {
                    case 0:
                        // Row 0 opens dialog 269 and row 1 opens 291; other rows do nothing.
                        this.canvas.dialogs.showDialog(269, (String)null, 1, 1);
                        return;
                    case 1:
                        this.canvas.dialogs.showDialog(291, (String)null, 1, 0);
                        return;
                    default:
                        return;
                }
            case 50331917:
                // The request has no payload beyond its chunk id.
                this.canvas.sendPacket(new PacketChunk(16702), 1049048, -1);
                return;
            case 84935128:
                switch(this.canvas.dialogChoice) {
                    case 0:
                        this.canvas.dialogs.showDialog(273, (String)null, 1, 0);
                        return;
                    default:
                        this.canvas.dialogs.dismiss();
                        return;
                }
        }

    }

    private void handleToggleMenu(CanvasPainter painter) {
        this.drawEntryList(painter);
        switch(GameView.lastAction) {
            case 5:
            case 12:
            case 23:
                switch(this.focusIndex) {
                    case 0:
                        // Row 0 opens dialog 270 with the text argument "4~20".
                        this.canvas.dialogs.showDialog(270, "4~20", 1, 1);
                        return;
                    case 1:
                        this.canvas.dialogs.showDialog(292, (String)null, 1, 0);
                        return;
                    default:
                        return;
                }
            case 50331918:
                // The flag sent depends on whether campId and itemId have different parity, e.g.
                // campId 3 and itemId 4 give 1 and 0, so true is sent.
                if(this.canvas.world.campId % 2 != this.itemId % 2) {
                    this.canvas.sendPacket(FieldScene.createToggle(true, TOGGLE_NONE), 1049049, -1);
                } else {
                    this.canvas.sendPacket(FieldScene.createToggle(false, TOGGLE_NONE), 1049049, -1);
                }
                return;
            case 84935129:
                switch(this.canvas.dialogChoice) {
                    case 0:
                        this.canvas.dialogs.showDialog(275, (String)null, 1, 0);
                        return;
                    default:
                        this.canvas.dialogs.dismiss();
                        return;
                }
        }

    }

    private void handleBuildCommand(CanvasPainter painter) {
        this.drawEntryList(painter);
        switch(GameView.lastAction) {
            case 5:
            case 12:
            case 23:
                // Row 0 opens dialog 262 and every other row opens 261; the reply codes below send
                // the focused row.
                if(this.focusIndex == 0) {
                    this.canvas.dialogs.showDialog(262, (String)null, 1, 1);
                } else {
                    this.canvas.dialogs.showDialog(261, (String)null, 1, 1);
                }
                break;
            case 50331909:
            case 50331910:
                this.canvas.sendPacket(PacketHandler.packetIntZ(this.focusIndex), PACKET_QUEST_BUILD, -1);
                break;
            case 84935117:
                switch(this.canvas.dialogChoice) {
                    case 0:
                        this.canvas.dialogs.showDialog(263, (String)null, 1, 0);
                        return;
                    default:
                        this.canvas.dialogs.dismiss();
                        return;
                }
        }

    }

    private void drawBuildList(CanvasPainter painter) {
        int visibleCount = 0;
        int index;
        for(index = 0; index < this.optionCount; ++index) {
            if(this.labels[index] != "") {
                ++visibleCount;
            }
        }

        if(visibleCount > 0) {
            // One extra row is reserved whenever any label is visible.
            ++visibleCount;
        }

        int panelHeight = visibleCount * ScreenLayout4.rowHeight + 25;
        int y = ScreenLayout2.cellRows - panelHeight - 16 - 40;
        this.canvas.drawPanel(painter, y - 10, panelHeight + 10, y, panelHeight);
        GameCanvas.setRightSoftKey("\u8fd4\u56de", 16751929, 0);
        GameCanvas.setLeftSoftKey("\u786e\u5b9a", 16751929, 0);
        // With no options, a single line of text replaces the list.
        if(this.optionCount == 0) {
            painter.setColor(16777096);
            painter.drawString("\u65e0\u53ef\u4fee\u5efa\u5efa\u7b51", 5, y + 4, 20);
        } else {
            index = 0;
            int infoTop = 0;

            for(y += 10; index < this.optionCount; ++index) {
                if(this.labels[index] != "") {
                    this.setItem(34832 + index, 0, y, ScreenLayout2.cellCols, 20);
                    if(index == this.focusIndex) {
                        int offset = GameView.frameCount % 8 < 4?3:0;
                        painter.drawImageAligned(this.imageSet.getEntry(270), offset, y + 10, 6);
                        painter.setColor(15893260);
                    } else {
                        painter.setColor(16777096);
                    }

                    painter.drawString(this.labels[index], 30, y, 20);
                    y += ScreenLayout4.rowHeight;
                    if(this.focusIndex == index) {
                        // Records the y just below the focused row, where the info box goes.
                        infoTop = y;
                    }
                }
            }

            if(this.optionCount != 0) {
                // When the 110 px box would pass the bottom, it is moved up to end one row above
                // the list's last y, e.g. y 270 and row height 20 give a box top of 140.
                if(infoTop > ScreenLayout2.cellRows - 110) {
                    infoTop = y - 110 - ScreenLayout4.rowHeight;
                }

                this.canvas.drawBox(painter, 0, infoTop, ScreenLayout2.cellCols, 110);
                painter.setColor(16777096);
                int lineId = this.dataHolder.getIntValue(2, this.focusIndex);
                // The record is read from activeScreen's dataHolder; field 5 is shown as progress
                // and field 1 as funds.
                long record = this.canvas.activeScreen.dataHolder.getLong(0L, this.focusIndex);
                int progress = ItemDataTable.extractField(record, 5);
                int funds = ItemDataTable.extractField(record, 1);
                infoTop += 5;
                painter.drawString("\u5efa\u8bbe\u5ea6:" + progress, 5, infoTop, 20);
                infoTop += 20;
                painter.drawString("\u5e2e\u6d3e\u8d44\u91d1:" + funds, 5, infoTop, 20);
                // The description line number comes from column 2 of this screen's dataHolder.
                this.canvas.textBox.drawText(painter, this.cityLayout.getLine(lineId), infoTop + 20, 2);
            }
        }

        int next;
        switch(GameView.lastAction) {
            case 4:
                this.canvas.world.dismissMenu();
                this.canvas.world.npcTalk.close();
            case 6:
            case 7:
            case 8:
            case 10:
            case 11:
            case 13:
            case 14:
            case 16:
            case 17:
            case 18:
            default:
                break;
            case 5:
            case 12:
            case 23:
                if(this.optionCount != 0) {
                    long record = this.dataHolder.getLong(0L, this.focusIndex);
                    int funds = ItemDataTable.extractField(record, 1);
                    int progress = ItemDataTable.extractField(record, 5);
                    // The dialog argument joins label, progress and funds with "|".
                    this.canvas.dialogs.showDialog(214, this.labels[this.focusIndex] + "|" + progress + "|" + funds, 1, 1);
                }
                break;
            case 9:
            case 19:
                if(this.optionCount > 0) {
                    next = this.focusIndex;

                    do {
                        next = GameView.prevIndex(next, this.optionCount, true);
                    } while(this.labels[next] == "");

                    this.focusIndex = next;
                    // Moving the focus resets the description scroll, so a new entry starts at its
                    // first line.
                    this.canvas.textBox.scrollOffset = 0;
                }
                break;
            case 15:
            case 20:
                if(this.optionCount > 0) {
                    next = this.focusIndex;

                    do {
                        next = GameView.nextIndex(next, this.optionCount, true);
                    } while(this.labels[next] == "");

                    this.focusIndex = next;
                    this.canvas.textBox.scrollOffset = 0;
                }
                break;
            case 50331862:
                // Sends itemId with the focused row's column 2 int and column 3 byte.
                this.canvas.sendPacket(PacketHandler.packetIntsFlag(this.itemId, this.dataHolder.getIntValue(2, this.focusIndex), this.dataHolder.getUnsignedByte((byte)3, this.focusIndex), false), 1048964, -1);
                break;
            case 50331863:
                this.cancel();
                break;
            case 84935044:
                switch(this.canvas.dialogChoice) {
                    case 0:
                        this.canvas.dialogs.showDialog(215, (String)null, 1, 0);
                        break;
                    default:
                        this.canvas.dialogs.dismiss();
                }
        }

        int action = GameView.lastAction;
        // Unlike drawEntryList, this conversion runs after the switch above, so that switch does
        // not see the rewritten confirm within this call.
        if(action < 34832 + this.optionCount && action >= 34832) {
            action -= 34832;
            if(action == this.focusIndex) {
                GameView.lastAction = 5;
            } else {
                this.focusIndex = action;
            }
        }

    }

    private void drawCostList(CanvasPainter painter) {
        int visibleCount = 0;
        int index;
        for(index = 0; index < this.optionCount; ++index) {
            if(this.labels[index] != "") {
                ++visibleCount;
            }
        }

        if(visibleCount > 0) {
            ++visibleCount;
        }

        // Rows use altRowHeight rather than rowHeight, with one extra row added whenever any label
        // is visible.
        int panelHeight = visibleCount * ScreenLayout4.altRowHeight + 25;
        int y = ScreenLayout2.cellRows - panelHeight - 16 - 40;
        this.canvas.drawPanel(painter, y - 10, panelHeight + 10, y, panelHeight);
        GameCanvas.setRightSoftKey("\u8fd4\u56de", 16751929, 0);
        GameCanvas.setLeftSoftKey("\u786e\u5b9a", 16751929, 0);
        y += 10;

        for(index = 0; index < this.optionCount; ++index) {
            if(this.labels[index] != "") {
                if(index == this.focusIndex) {
                    int offset = GameView.frameCount % 8 < 4?3:0;
                    painter.drawImageAligned(this.imageSet.getEntry(270), offset, y + 10, 6);
                    painter.setColor(15893260);
                } else {
                    painter.setColor(16777096);
                }

                painter.drawString(this.labels[index], 20, y, 20);
                this.setItem(34832 + index, 0, y, ScreenLayout2.cellCols, 20);
                if(this.focusIndex == index) {
                    painter.setColor(15893260);
                    // Only the focused row shows its fare, read from column 0 of activeScreen's
                    // dataHolder and drawn at x 84.
                    painter.drawString("\u8def\u8d39:" + this.canvas.activeScreen.dataHolder.getLong(0L, this.focusIndex) + "\u94dc\u5e01", 84, y, 20);
                }

                y += ScreenLayout4.altRowHeight;
            }
        }

        int action = GameView.lastAction;
        // Tap handling comes before the key switch here, so a tap on the focused row is confirmed
        // in the same call.
        if(action < 34832 + this.optionCount && action >= 34832) {
            action -= 34832;
            if(action == this.focusIndex) {
                GameView.lastAction = 5;
            } else {
                this.focusIndex = action;
            }
        }

        int next;
        switch(GameView.lastAction) {
            case 4:
                this.canvas.world.dismissMenu();
                this.canvas.world.npcTalk.close();
                break;
            case 5:
            case 12:
            case 23:
                if(this.optionCount != 0) {
                    long fare = this.dataHolder.getLong(0L, this.focusIndex);
                    // The dialog argument joins the label and the fare with "|".
                    this.canvas.dialogs.showDialog(216, this.labels[this.focusIndex] + "|" + fare, 1, 1);
                }
                break;
            case 9:
            case 19:
                next = this.focusIndex;

                do {
                    next = GameView.prevIndex(next, this.optionCount, true);
                } while(this.labels[next] == "");

                this.focusIndex = next;
                break;
            case 15:
            case 20:
                next = this.focusIndex;

                do {
                    next = GameView.nextIndex(next, this.optionCount, true);
                } while(this.labels[next] == "");

                this.focusIndex = next;
                break;
            default:
                break;
            case 50331864:
                // Sends itemId and the focused row index with a zero third value.
                this.canvas.sendPacket(PacketHandler.packetIntsFlag(this.itemId, this.focusIndex, 0, false), 1048967, this, 0, 0);
        }

    }

    private void drawSkillBook(CanvasPainter painter) {
        this.drawEntryList(painter);
        switch(GameView.lastAction) {
            default:
                break;
            case 5:
            case 12:
            case 23:
                // Only row 0 sends a request when confirmed; other rows and the other key codes do
                // nothing.
                switch(this.focusIndex) {
                    case 0:
                        this.canvas.sendPacket(PacketHandler.packetEmptyP(), 1048915, this, 66, 0);
                }
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
        }
    }

    public static PacketChunk newTradePacket(byte kind, char code, int value) {
        // Chunk 16677 carries three bytes in order: kind, the low 8 bits of code, then value.
        PacketChunk packet = new PacketChunk(16677);
        packet.writeByte(kind);
        packet.writeByte((byte)code);
        packet.writeByte(value);
        return packet;
    }

    public static PacketChunk newCharPacket(char code, int value) {
        // Chunk 16825 carries the code byte followed by value written with writeInt.
        PacketChunk packet = new PacketChunk(16825);
        packet.writeByte(code);
        packet.writeInt(value);
        return packet;
    }

    public static PacketChunk newFlagPacket(boolean flag, int value) {
        PacketChunk packet = new PacketChunk(16772);
        // Chunk 16772 carries the flag as 1 or 0, then value written with writeShort.
        packet.writeByte(flag?1:0);
        packet.writeShort(value);
        return packet;
    }
}
