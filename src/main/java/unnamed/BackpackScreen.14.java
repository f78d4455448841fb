/*
 * Draws several list screens and turns their touch and key input into dialogs, mode changes and
 * server packets: a pet list with prices and a per-level percentage, a paged friend list and a
 * five-seat team grid. It also reads server replies into fields that later screens use, and fills
 * the shared option arrays for three option menus. Each draw method runs once per frame. It paints
 * the rows first and registers each row's touch region at 34832 plus its row number with setItem.
 * It then rewrites a tap in GameView.lastAction into either a selection change or a confirm
 * action, and finally dispatches on that action. The read methods must consume the stream in
 * exactly the order the sender wrote it, because every later read depends on the earlier ones.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class BackpackScreen extends Scene {
    // Two-character relation labels, one per bit of a friend's relation mask
    private static String labelTable = "\u5f92\u5f1f\u5e08\u5085\u59bb\u5b50\u4e08\u592b\u5144\u5f1f\u597d\u53cb";
    /**
     * Column part of the bag position that sendAction computes, counted within a row of four
     * slots.
     */
    int column;
    public int flagBits = 0;
    /**
     * When set, pressing back also schedules mode 77 once, and the flag is cleared before that
     * mode is scheduled.
     */
    boolean pendingRefresh;
    public boolean active2;
    /**
     * Index shared by the pets, goldPrices and copperPrices arrays; it is kept in range by
     * GameView.nextIndex and GameView.prevIndex with wrapping.
     */
    public byte selectedIndex;
    private byte rawLevel;
    /**
     * Index of the first friend row drawn on the current page, which is the friend list's scroll
     * offset.
     */
    private int counterB;
    /**
     * Reset to 0 whenever drawTeamMembers sees hoverIndex change during a frame.
     */
    public int holdCounter;
    /**
     * Filled by both readRandomState and readRewardDialog, so the later read overwrites the
     * earlier count.
     */
    private byte rewardCount;
    public BinArchive imageSet;
    int itemId;
    private int rewardType;
    /**
     * A value of zero means no reward fields follow in the stream; 3 and 4 can also carry a status
     * block.
     */
    private byte resultKind;
    private boolean hasBonus;
    private RecordTable lotteryGame;
    private byte correctAnswers;
    private String guildName;
    private String[] answerTexts;
    int cursorRow;
    /**
     * Indexed by level / 9 of the selected pet, and appended to dialog text as a number.
     */
    int[] rankLabels;
    /**
     * Absolute index into the friend table, not relative to the visible page.
     */
    int cursorIndex;
    /**
     * Team grid cell under the cursor; key navigation wraps it within 0..4.
     */
    int hoverIndex;
    /**
     * Added to the row-and-column position in sendAction before the bag size check.
     */
    short rowOffset;
    /**
     * Entry preselected when the option menu opens; only rebirthMode 0 sets it to anything other
     * than 0.
     */
    private int defaultOption;
    /**
     * Number of leading entries in optionIds and optionLabels that are in use.
     */
    private short optionCount;
    private int rebirthMode;
    private int currentFaction;
    private short savedValue;
    private String[] optionLabels;
    private int[] optionIds;

    /**
     * Draws the pet list and handles its input. Soft keys and confirm behaviour depend on
     * currentMode: 94, the pair 91/93, or 26. Later in the same frame, dialog-result action codes
     * read canvas.dialogResult, where 0 carries out the action and any other value usually closes
     * the dialog.
     */
    public void drawItemMenu(CanvasPainter g) {
        this.drawPetList(g);
        // Touch regions start at 34832; tapping the selected row confirms it
        int act = GameView.lastAction;
        // Only accepts regions that fall inside the pet count, so taps on other regions pass
        // through to the switch below unchanged.
        if (act < 34832 + canvas.playerData.pets.length && act >= 34832) {
            act -= 34832;
            // A second tap on the row that is already selected becomes action 23, which the
            // confirm branch below then handles in the same frame.
            if (act == this.selectedIndex) {
                GameView.lastAction = 23;
            } else {
                this.selectedIndex = (byte) act;
            }

        }

        switch (this.currentMode) {
            case 94:
                GameCanvas.setLeftSoftKey("\u8d2d\u4e70", 16751929, 0);
                GameCanvas.setMiddleSoftKey("\u67e5\u770b\u5c5e\u6027", 16751929, 0);
                break;
            case 91:
            case 93:
                GameCanvas.setLeftSoftKey("\u6446\u644a", 16751929, 0);
                // The non-short-circuit | reads both price arrays at selectedIndex, so both arrays
                // must be at least as long as pets; either price above zero counts as listed.
                if (canvas.playerData.goldPrices[this.selectedIndex] > 0 | canvas.playerData.copperPrices[this.selectedIndex] > 0)
                    GameCanvas.setMiddleSoftKey("\u4e0b\u67b6", 16751929, 0);
                else
                    GameCanvas.setMiddleSoftKey("\u4e0a\u67b6", 16751929, 0);
                break;
            case 26:
                // Mode 26 sets its keys only for an occupied slot with a positive id, so an empty
                // slot keeps whatever keys were already set.
                if (canvas.playerData.pets[this.selectedIndex] != null && canvas.playerData.pets[this.selectedIndex].id > 0) {
                    GameCanvas.setLeftSoftKey("\u83dc\u5355", 16751929, 0);
                    // Bit value 2 of the pet's flags chooses the middle key label here, and it
                    // also chooses the dialog on confirm and in result 84935136.
                    boolean food = (canvas.playerData.pets[this.selectedIndex].flags & 2) > 0;
                    if (food)
                        GameCanvas.setMiddleSoftKey("\u6d88\u98df", 16751929, 0);
                    else
                        GameCanvas.setMiddleSoftKey("\u541e\u566c", 16751929, 0);
                }
        }

        Packet out;
        // Dispatches on lastAction after the tap rewrite above, so a second tap lands in case 23.
        switch (GameView.lastAction) {
            case 13:
            case 22:
                this.selectedIndex = (byte) GameView.nextIndex(this.selectedIndex, canvas.playerData.pets.length, true);
                break;
            case 12:
            case 23:
                // Confirm does nothing on an empty slot or on a slot whose id is not positive.
                if (canvas.playerData.pets[this.selectedIndex] != null && canvas.playerData.pets[this.selectedIndex].id > 0) {
                    switch (this.currentMode) {
                        case 26:
                            int pLv = canvas.playerData.pets[this.selectedIndex].flags & 2;
                            boolean opLv = pLv > 0;
                            // The level splits into a tier, level / 9, and a step within that
                            // tier, level % 9; the switch below turns the step into the percentage
                            // shown.
                            int firstFloor = canvas.playerData.pets[this.selectedIndex].level % 9;
                            int floor = canvas.playerData.pets[this.selectedIndex].level / 9;
                            // Tiers 0 to 4 give (9 - step) * 10. For example, level 20 is tier 2
                            // step 2, which gives 70. From tier 5 onward the base shrinks by one
                            // per tier, and the last steps map to 8, 4, 2 or 1; for instance tier
                            // 8 step 7 gives 1. Tiers above 8 fall through and show the raw step.
                            switch (floor) {
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                    firstFloor = (9 - firstFloor) * 10;
                                    break;
                                case 5:
                                    switch (firstFloor) {
                                        case 8:
                                            firstFloor = 8;
                                            break;
                                        default:
                                            firstFloor = (8 - firstFloor) * 10;
                                    }
                                    break;
                                case 6:
                                    switch (firstFloor) {
                                        case 7:
                                            firstFloor = 8;
                                            break;
                                        case 8:
                                            firstFloor = 4;
                                            break;
                                        default:
                                            firstFloor = (7 - firstFloor) * 10;
                                    }
                                    break;
                                case 7:
                                    switch (firstFloor) {
                                        case 6:
                                            firstFloor = 8;
                                            break;
                                        case 7:
                                            firstFloor = 4;
                                            break;
                                        case 8:
                                            firstFloor = 2;
                                            break;
                                        default:
                                            firstFloor = (6 - firstFloor) * 10;
                                    }
                                    break;
                                case 8:
                                    switch (firstFloor) {
                                        case 4:
                                            firstFloor = 8;
                                            break;
                                        case 5:
                                            firstFloor = 4;
                                            break;
                                        case 6:
                                            firstFloor = 2;
                                            break;
                                        case 7:
                                        case 8:
                                            firstFloor = 1;
                                            break;
                                        default:
                                            firstFloor = (4 - firstFloor) * 10;
                                    }
                            }

                            if (opLv) {
                                canvas.dialog.show(279, (String) null, 1, 1);
                            } else {
                                // The argument joins the percentage and the tier label with '|'.
                                // For level 20 it becomes "70%|" followed by rankLabels[2].
                                canvas.dialog.show(276, firstFloor + "%" + '|' + this.rankLabels[floor], 1, 1);
                            }
                            break;
                        case 91:
                        case 93:
                            // A listed pet sends packet 1049008 carrying its index. An unlisted
                            // pet that is the battle pet gets dialog 246 instead; any other pet
                            // opens menuScene mode 68.
                            if (canvas.playerData.goldPrices[this.selectedIndex] > 0 | canvas.playerData.copperPrices[this.selectedIndex] > 0)
                                canvas.send(PacketHandler.packetFlagInt(true, this.selectedIndex), 1049008);
                            else if (this.selectedIndex == canvas.playerData.battlePetIndex)
                                canvas.dialog.show(246, (String) null, 1, 0);
                            else
                                canvas.menuScene.setPendingMode(68);
                            break;
                        // Mode 94 opens menuScene mode 69 with shopMode true, while the left key
                        // in mode 26 opens mode 27 with shopMode false; both must be set together
                        // because menuScene reads the flag.
                        case 94:
                            canvas.menuScene.setPendingMode(69);
                            canvas.menuScene.shopMode = true;
                    }
                }
                break;
            case 4:
                // cancel runs first, and mode 77 is then scheduled only if pendingRefresh was
                // still set.
                this.cancel();
                if (this.pendingRefresh) {
                    this.pendingRefresh = false;
                    this.setPendingMode(77);
                }
                break;
            case 5:
                if (canvas.playerData.pets[this.selectedIndex] != null && canvas.playerData.pets[this.selectedIndex].id > 0) {
                    switch (this.currentMode) {
                        case 94:
                            // Shows the gold price when it is positive and otherwise the copper
                            // price, each followed by its one-character suffix.
                            String gold = canvas.playerData.goldPrices[this.selectedIndex] > 0 ? canvas.playerData.goldPrices[this.selectedIndex] + "\u91d1" : canvas.playerData.copperPrices[this.selectedIndex] + "\u94dc";
                            canvas.dialog.show(268, gold, 1, 1);
                            break;
                        case 26:
                            canvas.menuScene.setPendingMode(27);
                            canvas.menuScene.shopMode = false;
                            break;
                        case 91:
                        case 93:
                            // In modes 91 and 93 the left key sends packet 1049004 built from byte
                            // 1 and true, whatever the selected pet's price.
                            canvas.send(PacketHandler.packetByteFlag((byte) 1, true), 1049004, -1);
                    }
                }
                break;
            case 11:
            case 21:
                this.selectedIndex = (byte) GameView.prevIndex(this.selectedIndex, canvas.playerData.pets.length, true);
                break;
            case 50331925:
                // A level that is an exact multiple of 9 shows dialog 282. Otherwise menuScene is
                // set to mode 27 and itemScreen is scheduled for mode 26.
                if (canvas.playerData.pets[this.selectedIndex].level % 9 == 0)
                    canvas.dialog.show(282, (String) null, 1, 0);
                else {
                    canvas.menuScene.currentMode = 27;
                    canvas.itemScreen.setPendingMode(26);
                }
                break;
            case 50331927:
                canvas.dialog.show(280, (String) null, 1, 1);
                break;
            case 50331928:
                // Both sends use itemScreen's selectedIndex, not this screen's, and tag it with a
                // different character per request.
                canvas.send(PacketHandler.packetCharInt('i', (int) canvas.itemScreen.selectedIndex), 1049136, -1);
                break;
            case 50331924:
                canvas.send(PacketHandler.packetCharInt('p', (int) canvas.itemScreen.selectedIndex), 1049056, -1);
                break;
            case 84935084:
                // Dialog result 0 leaves this screen; any other choice only closes the dialog.
                switch (canvas.dialogResult) {
                    case 0:
                        this.cancel();
                        break;
                    default:
                        canvas.dialog.close();
                }
                break;
            case 84935088:
                // Result 0 zeroes both prices of the selected slot locally, without sending a
                // packet.
                switch (canvas.dialogResult) {
                    case 0:
                        for (int i = 0; i < canvas.playerData.pets.length; ++i) {
                            canvas.playerData.goldPrices[this.selectedIndex] = 0;
                            canvas.playerData.copperPrices[this.selectedIndex] = 0;
                        }
                        break;
                    default:
                        canvas.dialog.close();
                }
                break;
            case 84934700:
                switch (canvas.dialogResult) {
                    case 0:
                        canvas.dialog.show(27, (String) null, 1, 0);
                        break;
                    default:
                        canvas.dialog.close();
                }
                break;
            case 84935216:
                // Result 22 shows dialog 342 both here and in case 84935136 below.
                switch (canvas.dialogResult) {
                    case 0:
                        canvas.dialog.show(281, (String) null, 1, 0);
                        break;
                    case 22:
                        canvas.dialog.show(342, (String) null, 1, 0);
                        break;
                    default:
                        canvas.dialog.close();
                }
                break;
            case 84935136:
                switch (canvas.dialogResult) {
                    case 0:
                        int floor = canvas.playerData.pets[this.selectedIndex].level / 9;
                        // Here the tier is counted from the level below an exact multiple of 9.
                        // For example, level 18 gives 18 / 9 = 2, but because 18 % 9 = 0 it is
                        // lowered to 1 before rankLabels is read.
                        boolean opFloor = canvas.playerData.pets[this.selectedIndex].level % 9 == 0;
                        int pLv = canvas.playerData.pets[this.selectedIndex].flags & 2;
                        boolean plv = pLv > 0;
                        // The flag bit replaces the tier dialog with fixed text.
                        if (plv) {
                            canvas.dialog.showText("\u541e\u566c\u5931\u8d25\u65e0\u6cd5\u51fa\u6218...");
                        } else {
                            if (opFloor) {
                                --floor;
                            }

                            canvas.dialog.show(277, "" + this.rankLabels[floor], 1, 0);
                        }
                        break;
                    case 22:
                        canvas.dialog.show(342, (String) null, 1, 0);
                        break;
                    default:
                        canvas.dialog.close();
                }
                break;
            case 50331916:
                // Sends the stored itemId together with the selected pet index.
                out = PacketHandler.packetIntIntI(this.itemId, this.selectedIndex);
                canvas.send(out, 1048620, -1);
                break;
            case 50331990:
                out = this.buildQuery();
                // Sends the query from buildQuery and passes itemScreen and mode 75 along with the
                // send.
                canvas.send(out, 1048986, canvas.itemScreen, 75, 0);
        }

    }

    /**
     * The first byte selects the payload. Type 0 carries a text, a count byte, then that many
     * texts, and switches to mode 55. Type 1 schedules mode 57 and then reads the result fields.
     * Any other type consumes nothing more.
     */
    public void readMenuState(ResourceReader in, DataInputStream stream) throws IOException {
        byte type = stream.readByte();
        int i;
        if (type == 0) {
            this.guildName = in.readUtf();
            // The count byte fixes the array length, so answerTexts is replaced rather than
            // appended to on each type-0 read.
            i = stream.readByte();
            this.answerTexts = new String[i];

            for (int n = 0; n < i; ++n)
                this.answerTexts[n] = in.readUtf();

            this.setPendingMode(55);
        }

        if (type == 1) {
            // The mode is scheduled before the result bytes are read, so an IOException part-way
            // through leaves mode 57 pending with partly updated fields.
            this.setPendingMode(57);
            this.correctAnswers = stream.readByte();
            this.resultKind = stream.readByte();
            // Reward fields are present only when resultKind is positive: an int, a level byte and
            // a bonus flag byte, in that order.
            if (this.resultKind > 0) {
                this.rewardType = stream.readInt();
                this.rawLevel = stream.readByte();
                this.hasBonus = stream.readByte() > 0;
                // Only bonus results of kind 3 or 4 carry a status block. readStatus consumes it,
                // and a non-zero return sets active2.
                if (this.hasBonus && (this.resultKind == 3 || this.resultKind == 4))
                    this.active2 = canvas.playerData.readStatus(in, stream) != 0;
            }
        }

    }

    /**
     * Builds the option list from rebirthMode after resetOptions. The method writes indexes 0 to
     * 4, so both arrays must hold at least five entries. Every used id ends up offset by 100, and
     * unused slots stay at -1.
     */
    public void setupRebirthOptions() {
        this.resetOptions();
        this.optionIds[0] = -1;
        this.optionIds[1] = -1;
        this.optionIds[2] = -1;
        this.optionIds[3] = -1;
        this.optionIds[4] = -1;
        this.optionLabels[0] = "\u91cd\u751f\u4e3a";
        this.optionLabels[1] = "\u91cd\u751f\u4e3a";
        this.optionLabels[2] = "\u91cd\u751f\u4e3a";
        this.optionLabels[3] = "\u91cd\u751f\u4e3a";
        // The fifth label gets its prefix only for role type 5, the only case that uses a fifth
        // entry.
        if (canvas.game.player.roleType == 5) {
            this.optionLabels[4] = "\u91cd\u751f\u4e3a";
        }

        switch (this.rebirthMode) {
            case 0:
                // Mode 0 lists role ids in the order 3, 1, 2, 4, so each role's preselected
                // position follows that order. For example, role 1 sits at index 1 and role 3 at
                // index 0.
                this.optionIds[0] = 3;
                this.optionIds[1] = 1;
                this.optionIds[2] = 2;
                this.optionIds[3] = 4;
                this.optionLabels[0] += this.roleName(3);
                this.optionLabels[1] += this.roleName(1);
                this.optionLabels[2] += this.roleName(2);
                this.optionLabels[3] += this.roleName(4);
                // Preselect the entry that matches the current role
                switch (canvas.game.player.roleType) {
                    case 1:
                        this.defaultOption = 1;
                        break;
                    case 2:
                        this.defaultOption = 2;
                        break;
                    case 3:
                        this.defaultOption = 0;
                        break;
                    case 4:
                        this.defaultOption = 3;
                        break;
                    case 5:
                        this.defaultOption = 4;
                        break;
                    default:
                        break;
                }
                this.optionCount = 4;
                // Role type 5 adds itself as a fifth entry, which matches defaultOption 4 set
                // above.
                if (canvas.game.player.roleType == 5) {
                    this.optionIds[4] = 5;
                    this.optionLabels[4] += this.roleName(5);
                    this.optionCount = 5;
                }
                break;
            case 1:
                this.defaultOption = 0;
                this.optionCount = 3;
                // Faction 3 maps to group 0, faction 1 to group 2, and any other faction to
                // faction - 1. Each group spans six ids, three per gender. For example, faction 2
                // with gender 1 gives 1*6 + 3 + i, which is 9 to 11 and becomes 109 to 111 after
                // the offset below. Labels keep only their prefix in this mode.
                int group = this.currentFaction == 3 ? 0 : this.currentFaction == 1 ? 2 : this.currentFaction - 1;
                for (int i = 0; i < 3; i++) {
                    this.optionIds[i] = group * 6 + canvas.game.player.gender * 3 + i;
                }
                break;
            case 2:
                this.defaultOption = 0;
                // Mode 2 lists two factions other than the current one. An unlisted faction leaves
                // both ids at -1, but optionCount is still 2, so the loop below turns them into
                // 99.
                switch (this.currentFaction) {
                    case 1:
                        this.optionIds[0] = 2;
                        this.optionIds[1] = 3;
                        this.optionLabels[0] += this.factionName(2);
                        this.optionLabels[1] += this.factionName(3);
                        break;
                    case 2:
                        this.optionIds[0] = 1;
                        this.optionIds[1] = 3;
                        this.optionLabels[0] += this.factionName(1);
                        this.optionLabels[1] += this.factionName(3);
                        break;
                    case 3:
                        this.optionIds[0] = 1;
                        this.optionIds[1] = 2;
                        this.optionLabels[0] += this.factionName(1);
                        this.optionLabels[1] += this.factionName(2);
                        break;
                    case 4:
                        this.optionIds[0] = 4;
                        this.optionIds[1] = 3;
                        this.optionLabels[0] += this.factionName(4);
                        this.optionLabels[1] += this.factionName(3);
                        break;
                    case 5:
                        this.optionIds[0] = 5;
                        this.optionIds[1] = 2;
                        this.optionLabels[0] += this.factionName(5);
                        this.optionLabels[1] += this.factionName(2);
                        break;
                    default:
                        break;
                }
                this.optionCount = 2;
                break;
            default:
                break;
        }

        // Runs after every mode, so the offset applies only to the first optionCount entries.
        for (int i = 0; i < this.optionCount; i++) {
            this.optionIds[i] += 100;
        }
    }

    /**
     * Draws one page of the friend table starting at counterB and handles paging and selection.
     * cursorIndex is absolute, and counterB is moved just enough to keep the cursor on the page.
     */
    void drawFriendList(CanvasPainter g) {
        canvas.drawBackground(g, 0, Display.height, 24, Display.height - 24);
        GameCanvas.drawTitle(g, "\u597d\u53cb\u5217\u8868", 20, 0, 16751929, 0, 20);
        g.setColor(16777096);
        // Rows start 20 below the 24-pixel header and are 20 pixels tall each.
        int y = 24 + 20;
        int height = 20;
        int rowCount = canvas.playerData.friends.size;
        if (rowCount == 0) {
            g.drawString("\u8fd8\u6ca1\u6709\u6dfb\u52a0\u597d\u53cb", 10, y, 20);
        } else {
            int j = this.counterB;

            for (int shown = 0; j < rowCount && shown < Offsets.pageRows; ++j) {
                // The region id counts visible rows from the top of the page; the tap handler
                // below adds counterB to get the absolute index back.
                this.setItem(34832 + shown, 0, y, Display.width - 30, height);
                // Column 8 above zero marks the friend as online, and column 9 holds the relation
                // mask.
                int status = canvas.playerData.friends.getShort((short) 8, j);
                boolean onLine = status > 0;
                byte relationMask = canvas.playerData.friends.getByte((byte) 9, j);
                // The cursor colour wins over the online and offline colours.
                if (j == this.cursorIndex) {
                    g.setColor(15893260);
                } else if (onLine) {
                    g.setColor(16777096);
                } else {
                    g.setColor(8947848);
                }

                int n = 0;
                String tag = "";

                // Each set bit n appends the two characters at 2n and 2n+1 of labelTable in
                // parentheses. For example, mask 5 sets bits 0 and 2 and produces tags from
                // characters 0–1 and 4–5.
                for (; n < 31; ++n) {
                    if ((relationMask & 1 << n) != 0) {
                        tag = tag + "(" + labelTable.substring(n * 2, n * 2 + 2) + ")";
                    }
                }

                g.drawString(canvas.playerData.friends.getText(1, j) + tag, 10, y, 20);
                ++shown;
                y += height;
            }

            // Regions 19 and 20 sit at the top and bottom right and reuse the step-up and
            // step-down action codes in the switch below.
            this.setItem(19, Display.width - 30, 40, 30, 30);
            this.setItem(20, Display.width - 30, Offsets.pageRows * height + 40 - 30, 30, 30);
            // The scroll bar is sized from the offset, the page size and the total row count,
            // across the height of the page.
            canvas.drawScrollBar(g, this.counterB, Offsets.pageRows, rowCount, Display.width - 8 - 2, 40, 8, Offsets.pageRows * height);
            Widget2.drawShadedBar(g, PanelLayout.leftArrowX, PanelLayout.arrowY, 10, 4, 16776960, 16753920);
            Widget2.drawShadedBar(g, PanelLayout.rightArrowX, PanelLayout.arrowY, 10, 6, 16776960, 16753920);
            // Regions 11 and 13 reuse the page-back and page-forward action codes.
            this.setItem(11, PanelLayout.leftButtonX, PanelLayout.buttonY, 32, 32);
            this.setItem(13, PanelLayout.rightButtonX, PanelLayout.buttonY, 32, 32);
            int bottomHeight = 60;
            int bottomY = Display.height - 40 - bottomHeight;
            canvas.drawPanel(g, 0, bottomY, Display.width, bottomHeight);
            g.setColor(16777096);
            canvas.playerData.drawFriendInfo(g, bottomY, this.cursorIndex);
        }

        if (rowCount != 0 && (this.cursorIndex >= canvas.playerData.friends.size || canvas.playerData.friends.getShort((short) 8, this.cursorIndex) > 0))
            GameCanvas.setLeftSoftKey("\u83dc\u5355", 16751929, 0);

        GameCanvas.setLeftSoftKey("\u83dc\u5355", 16751929, 0);
        GameCanvas.setRightSoftKey("\u8fd4\u56de", 16751929, 0);
        canvas.softKeyBar.draw(g, Offsets.footerStyle, 3);
        int act = GameView.lastAction;
        if (act < 34832 + canvas.playerData.friends.size && act >= 34832) {
            act -= 34832;
            // A tap on the row already under the cursor becomes action 5, which opens menuScene
            // mode 28 below; any other tap moves the cursor to counterB plus the row.
            if (this.counterB + act == this.cursorIndex) {
                GameView.lastAction = 5;
            } else {
                this.cursorIndex = act + this.counterB;
            }
        }

        switch (GameView.lastAction) {
            case 4:
                this.cancel();
                if (this.pendingRefresh) {
                    this.pendingRefresh = false;
                    this.setPendingMode(77);
                }
                break;
            case 9:
            case 19:
                // Steps up without wrapping, and pulls the page up when the cursor moves above the
                // first visible row.
                this.cursorIndex = GameView.prevIndex(this.cursorIndex, rowCount, false);
                if (this.cursorIndex < this.counterB) {
                    this.counterB = this.cursorIndex;
                }
                break;
            case 5:
            case 12:
            case 23:
                canvas.menuScene.setPendingMode(28);
                break;
            case 11:
            case 21:
                // Pages back by a full page when possible and otherwise goes to 0. For example,
                // with pageRows 8 and counterB 5, the offset becomes 0 and the cursor moves there
                // too.
                if (this.counterB - Offsets.pageRows >= 0) {
                    this.counterB = this.counterB - Offsets.pageRows;
                    this.cursorIndex = this.counterB;
                } else if (this.counterB > 0) {
                    this.counterB = 0;
                    this.cursorIndex = (short) this.counterB;
                }
                break;
            case 15:
            case 20:
                // Steps down without wrapping, and scrolls by a single row once the cursor passes
                // the last visible row.
                this.cursorIndex = GameView.nextIndex(this.cursorIndex, rowCount, false);
                if (this.cursorIndex >= this.counterB + Offsets.pageRows) {
                    ++this.counterB;
                }
                break;
            case 13:
            case 22:
                // Pages forward only if at least one row lies beyond the current page, and places
                // the cursor on the new first row.
                if (this.counterB + Offsets.pageRows < rowCount) {
                    this.counterB = this.counterB + Offsets.pageRows;
                    this.cursorIndex = this.counterB;
                }
        }

    }

    /**
     * Reads the count byte, then allocates a fresh RecordTable with that many rows and fills it
     * from the stream, replacing any earlier table.
     */
    public void readRandomState(ResourceReader in, DataInputStream stream) throws IOException {
        this.rewardCount = stream.readByte();
        this.lotteryGame = new RecordTable(4747L, 7);
        this.lotteryGame.allocate(this.rewardCount);
        this.lotteryGame.readRows(in, stream);
    }

    /**
     * Two fixed entries with ids left at -1; unlike setupRebirthOptions, no offset of 100 is
     * applied.
     */
    public void setupDuelOptions() {
        this.resetOptions();
        this.optionIds[0] = -1;
        this.optionIds[1] = -1;
        this.optionLabels[0] = "\u7b7e\u8ba2\u751f\u6b7b\u72b6";
        this.optionLabels[1] = "\u89c4\u5219\u89e3\u8bfb";
        this.optionCount = 2;
    }

    /**
     * Draws a 2 by 3 grid whose cells are numbered row * 3 + col. All six cells get a touch
     * region, but only cells 0 to 4 are filled or accepted as taps. A cell that is occupied opens
     * a menu; otherwise findFreeSlot maps it to a mercenary index for the release and
     * remaining-time actions.
     */
    void drawTeamMembers(CanvasPainter g) {
        canvas.backdrop.draw(g, -1);
        g.setColor(0);
        g.drawString("\u961f\u4f0d\u6210\u5458", Display.width >> 1, 10, 17);
        int count = 0;

        int row;
        int col;
        for (row = 0; row < 2; ++row) {
            for (col = 0; col < 3; ++col) {
                int index = row * 3 + col;
                int x = col * Settings.cellWidth;
                int y = row * Settings.cellHeight + 40;
                this.setItem(34832 + index, x, y, Settings.cellWidth, Settings.cellHeight);
                if (row * 3 + col == this.hoverIndex) {
                    // Blinking selection corners
                    int dt = GameView.frameCount % 8 < 3 ? 2 : 0;
                    g.drawImageAligned(this.imageSet.getEntry(197), x, y, 20);
                    GameView.drawImageAt(this.imageSet.getEntry(197), x + Settings.cellWidth, y + Settings.cellHeight, 40, 3);
                    g.drawImageAligned(this.imageSet.getEntry(198), x + Settings.cellWidth - dt, y + dt, 24);
                    GameView.drawImageAt(this.imageSet.getEntry(198), x + dt, y + Settings.cellHeight - dt, 36, 3);
                }

                if (index < 5) {
                    int v = canvas.playerData.team.getInt(0, index);
                    // With teamId 0, cell 0 shows the player's own id instead of team row 0.
                    if (canvas.playerData.teamId == 0 && index == 0) {
                        this.drawSeatCell(g, col, row, canvas.game.player.id, count);
                    } else {
                        // count increases only for cells that drawSeatCell reports as drawn, and
                        // the running count is passed into the next call.
                        boolean b = this.drawSeatCell(g, col, row, v, count);
                        if (b) {
                            ++count;
                        }
                    }
                }
            }
        }

        int act = GameView.lastAction;
        if (act < 34832 + 5 && act >= 34832) {
            act -= 34832;
            if (act == this.hoverIndex) {
                GameView.lastAction = 5;
            } else {
                this.hoverIndex = act;
            }
        }

        // && binds before ||, so the menu label shows for an occupied cell among 0 to 4, or
        // whenever there are no mercenaries at all.
        if (this.hoverIndex < 5 && canvas.playerData.team.getInt(0, this.hoverIndex) > 0 || canvas.playerData.mercenaries.length == 0) {
            GameCanvas.setLeftSoftKey("\u83dc\u5355", 16751929, 0);
        } else {
            // col is reused here to hold the mercenary index from findFreeSlot, and it is
            // bounds-checked before use.
            col = this.findFreeSlot(this.hoverIndex);
            if (col >= 0 && col < canvas.playerData.mercenaries.length) {
                GameCanvas.setLeftSoftKey("\u89e3\u96c7", 16751929, 0);
                GameCanvas.setMiddleSoftKey("\u5269\u4f59\u65f6\u95f4", 16751929, 0);
            }
        }

        GameCanvas.setRightSoftKey("\u8fd4\u56de", 16751929, 0);
        // Remembers the hover index from before input, so the end of the method can reset
        // holdCounter when it changed.
        row = this.hoverIndex;
        switch (GameView.lastAction) {
            case 4:
                this.cancel();
                break;
            case 5:
            case 12:
                if (this.hoverIndex < 5 && canvas.playerData.team.getInt(0, this.hoverIndex) > 0) {
                    canvas.menuScene.setPendingMode(8);
                    break;
                }

                if (canvas.playerData.mercenaries.length == 0) {
                    break;
                }

                col = this.findFreeSlot(this.hoverIndex);
                if (col >= 0 && col < canvas.playerData.mercenaries.length) {
                    canvas.dialog.show(365, (String) null, 1, 1);
                }
                break;
            case 11:
            case 21:
                this.hoverIndex = GameView.prevIndex(this.hoverIndex, 5, false);
                break;
            case 9:
            case 19:
                // Up and down move a whole row of three cells, and only when the target row
                // exists.
                if (this.hoverIndex >= 3) {
                    this.hoverIndex -= 3;
                }
                break;
            case 13:
            case 22:
                this.hoverIndex = GameView.nextIndex(this.hoverIndex, 5, false);
                break;
            case 15:
            case 20:
                if (this.hoverIndex < 3) {
                    this.hoverIndex += 3;
                }
                break;
            case 84935229:
                switch (canvas.dialogResult) {
                    case 0:
                        // Result 0 passes scrollX to dialog 374 as text.
                        canvas.dialog.show(374, "" + this.scrollX, 1, 0);
                        break;
                    default:
                        canvas.dialog.close();
                }
                break;
            case 84935219:
                switch (canvas.dialogResult) {
                    case 0:
                        canvas.dialog.show(366, (String) null, 1, 0);
                        break;
                    default:
                        canvas.dialog.close();
                }
                break;
            case 23:
                // Action 23 on an occupied cell or with no mercenaries does nothing.
                if (this.hoverIndex < 5 && canvas.playerData.team.getInt(0, this.hoverIndex) > 0) {
                    break;
                }

                if (canvas.playerData.mercenaries.length == 0) {
                    break;
                }

                col = this.findFreeSlot(this.hoverIndex);
                if (col >= 0 && col < canvas.playerData.mercenaries.length) {
                    GameCanvas target = this.canvas;
                    int memberId = canvas.playerData.mercenaries[col].id;
                    // The packet carries the mercenary id followed by two zero bytes, and is sent
                    // under code 1049149.
                    Packet out = new Packet(16793);
                    out.writeInt(memberId);
                    out.writeByte(0);
                    out.writeByte(0);
                    target.send(out, 1049149, -1);
                }
                break;
            case 50332013:
                col = this.findFreeSlot(this.hoverIndex);
                // Sends a packet built by createPacket from the mercenary id and 2 under code
                // 1049139.
                this.canvas.send(this.createPacket(this.canvas.playerData.mercenaries[col].id, 2, false), 1049139);
        }

        if (row != this.hoverIndex) {
            this.holdCounter = 0;
        }

    }

    /**
     * Reads a count byte, a points int and a text in that order. It then builds widget page 45,
     * makes it the active widget and fills items 0, 2 and 4. A count of zero restyles item 2
     * instead of labelling it with the count.
     */
    public void readRewardDialog(ResourceReader in, DataInputStream stream) throws IOException {
        this.rewardCount = stream.readByte();
        canvas.playerData.rewardPoints = stream.readInt();
        String want = in.readUtf();
        Widget w = new Widget(this, canvas);
        w.showPage(canvas.layoutData, 45, ",265,218");
        canvas.activeWidget = w;
        w.caption = "\u9009\u62e9";
        w.selectLabel = " ";
        if (this.rewardCount == 0) {
            w.itemById(2).getNode().style = 2;
        } else {
            w.itemById(2).setTextForMode("\u9886\u53d6\u5956\u52b1(\u6570\u91cf" + this.rewardCount + ")");
        }

        w.itemById(0).writeAll(180, canvas.playerData.rewardPoints);
        w.itemById(4).setTextForMode(want);
        w.originY = 10;
        w.setHeightSpec(LayoutFromBottom10.LAYOUT_TOP_10);
        // Runs after all items and the layout spec are set, so the selection is computed on the
        // finished page.
        w.resetSelection();
    }

    public void setupCannonOptions() {
        this.resetOptions();
        this.optionIds[0] = -1;
        this.optionIds[1] = -1;
        this.optionLabels[0] = "\u5360\u636e\u9f99\u864e\u70ae";
        this.optionLabels[1] = "\u89c4\u5219\u89e3\u8bfb";
        this.optionCount = 2;
    }

    /**
     * An index of 0 or less only calls markForUpdate. Otherwise the bag position is cursorRow * 4
     * + column - 4 + rowOffset. For example, row 2, column 1 and offset 8 give 8 + 1 - 4 + 8 = 13.
     * The item, that position and the index are sent under code 1048620 only when the position is
     * below the bag size.
     */
    public void sendAction(int index) {
        if (index <= 0) {
            this.markForUpdate();
        } else {
            int physicalPos = this.cursorRow * 4 + this.column - 4 + this.rowOffset;
            if (physicalPos < canvas.playerData.bag.size) {
                canvas.send(PacketHandler.packetThreeInts(this.itemId, physicalPos, index), 1048620);
            }
        }

    }
}
