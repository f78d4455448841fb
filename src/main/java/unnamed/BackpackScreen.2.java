/*
 * Draws and drives several full-screen panels that share one screen object: the learnable or
 * trainable skill list, the dungeon list, an eight-icon radial menu, the guild create/disband
 * page, the guild member list and the paged mail list. Each draw method paints its panel,
 * registers touch areas with setItem or Painter.addHitArea, and then reacts to the current
 * Draw.command in the same call. A tap on a row that is already selected is rewritten to command
 * 5, so the confirm branch runs at once. Selection indices and scroll positions live in fields and
 * carry over between frames. The tables behind each list (dataHolder, copyTable, apprenticeTable,
 * buttonModel) must be filled before the matching draw method runs. Large command values carry
 * server replies; their branches read canvas.responseCode and treat 0 as success.
 */
package unnamed;

/**
 * Per-panel state lives in fields. The skill panel also branches on marriageKindC: 38 and 80 are
 * the player lists, 79 and 81 the pet lists.
 */
public final class BackpackScreen extends BaseScreen {

    /**
     * Rows of the skill list. Column 0 is a packed long whose bit fields feed the info panel,
     * column 2 is the skill id, and column 3 is a short shown as the required level or the
     * proficiency gain and sent with the learn request.
     */
    RecordTable dataHolder;
    /**
     * Sent as the first argument of every learnSkill request built by the skill list.
     */
    int itemId;
    /**
     * Read when the wheel's command 12 or 23 fires: below 32 a pending mode is set locally,
     * otherwise a rest packet is requested.
     */
    int level;
    /**
     * Source of the radial icon strip (image 13), the guild cursor (270), the guild frame (184)
     * and the unread-mail marker (44).
     */
    public TileSet imageSet;
    /**
     * Index of the top skill row drawn, so that the selection index cooldown stays inside the
     * listRows window.
     */
    int firstVisibleIndex;
    /**
     * Consumed when the mail page is left: if set, it is cleared and pending mode 77 is scheduled.
     */
    boolean pendingRefresh;
    boolean initialized;

    /**
     * Guild member rows. Column 4 is a count shown before 转, 5 the level, 6 a rank code mapped to
     * a title, 7 the name, and 8 a short whose sign chooses the text colour.
     */
    RecordTable apprenticeTable;

    /** 消息列表 */
    RecordTable buttonModel;

    // 记录当前内容List焦点选择
    private short cooldown;

    /**
     * Returns a new Packet on every call, built from the fixed code 16762.
     */
    public static Packet createSkillDialog() {
        return new Packet(16762);
    }

    // 0：创建帮会， 1：解散帮会
    private int gestureState;

    /** 成员列表首个可见索引 */
    private int counterA;

    /** 成员选择索引 */
    public short apprenticeSelection;
    /** 消息列表选择索引 */
    public short lastItemId;
    /** 消息列表页码 */
    public short extraValue;

    /**
     * Shown in dialog 43 when the reply handled as 84934730 reports code 0.
     */
    private String guildNameInput;

    int[] rankLabels;

    public byte selectedIndex;

    private int extraIndex;

    private short amount;

    /**
     * Heading drawn at the top of the member list and passed to drawOutlinedString as is.
     */
    private String guildTitle;

    /** 绘制所有技能列表 （学习技能 & 修炼） */
    private void drawSkillList(Graphics cf1) {
        int lindex;
        short slevel;
        int skillId;
        int ty;
        int y;
        int lskill;
        int tlevel;
        int rtlevel;

        // Fills the whole screen with the panel background first, because the list is redrawn from
        // scratch on every call.
        this.canvas.fillPanel(cf1, 0, 0, Display.width, Display.height);
        cf1.setColor(0xFFFF88);
        // An unknown marriageKindC draws no title, but the list below still renders.
        switch (this.marriageKindC) {
        case 79:
            cf1.drawString("宠物可学技能列表", 0, 2, 20);
            break;
        case 81:
            cf1.drawString("宠物可修炼技能表", 0, 2, 20);
            break;
        case 38:
            cf1.drawString("人物可学技能表", 0, 2, 20);
            break;
        case 80:
            cf1.drawString("人物可修炼技能表", 0, 2, 20);
            break;
        }

        // The four detail values start at zero and are filled in only when the selected row is
        // among the drawn rows. If the selection is scrolled out of view, the info panel gets
        // zeros.
        y = 30;
        ty = 0;
        lskill = 0;
        tlevel = 0;
        rtlevel = 0;
        lindex = firstVisibleIndex;
        // Draws at most Offsets.listRows rows from firstVisibleIndex, 20 px apart from y 30. For
        // example, listRows 6 and firstVisibleIndex 4 draw rows 4 to 9 when the table has that
        // many.
        while (lindex < this.dataHolder.rowCount && lindex - firstVisibleIndex < Offsets.listRows) {
            skillId = this.dataHolder.getIntValue(2, lindex);
            slevel = this.dataHolder.getShort((short) 3, lindex);
            int e;
            // Player's learned level of the skill. On the pet lists (79, 81) it is replaced by the
            // active pet's level, and any value above zero marks the skill as learned.
            e = this.canvas.player.getSkillLevel(skillId, false);

            // Hit ids are 34832 plus the row's position on screen, not its table index, so the tap
            // handler below adds firstVisibleIndex back.
            Painter.addHitArea(34832 + lindex - firstVisibleIndex, 30, y, Display.width - 60, 20);
            if ((this.marriageKindC == 79 || this.marriageKindC == 81)) {
                e = (this.canvas.pets.getPetSkillLevel(skillId, false, this.canvas.player.activePetId));
            }
            if (lindex == this.cooldown) {
                cf1.setColor(0xF2830C);
                // The selected row's packed long is split with extractBits fields 0, 1 and 5.
                // These values and the learned level go to drawCharacterInfo below.
                long path = this.dataHolder.getLong(0L, this.cooldown);
                lskill = ItemDataTable.extractBits(path, 0);
                ty = ItemDataTable.extractBits(path, 1);
                tlevel = ItemDataTable.extractBits(path, 5);
                rtlevel = e;
            } else {
                cf1.setColor(0xFFFF88);
            }
            // 已学习，则标注已学
            if (e > 0 && this.marriageKindC != 81 && this.marriageKindC != 80) {
                cf1.drawString(GameCanvas.skillNames[skillId] + "(已学)", 10, y, 20);
            } else {
                // 人物学习列表下显示学习等级
                if (this.marriageKindC == 38) {
                    // On the player learn list, column 3 is shown as the level at which the skill
                    // becomes learnable.
                    cf1.drawString("" + GameCanvas.skillNames[skillId] + "(" + slevel + "级可学)", 10, y, 20);
                } else {
                    cf1.drawString(GameCanvas.skillNames[skillId], 10, y, 20);
                }
                // 修炼列表中需要显示熟练度
                if (this.marriageKindC == 81 || this.marriageKindC == 80) {
                    cf1.drawString("熟练度提升" + slevel, Display.width - 10, y, 24);
                }
            }

            lindex++;
            y += 20;
        }

        // 底部技能信息
        cf1.setColor(0xFFFF88);
        int skillLy;
        this.canvas.drawValueBar(this.canvas.player.progress, this.canvas.player.progressMax, Display.width - 10, 5, 2, false);
        // The detail box ends 60 px above the bottom edge and is 80 px tall; with a 320 px screen
        // it spans y 180 to 260.
        skillLy = Display.height - 60 - 80;
        this.canvas.fillPanel(cf1, 0, skillLy, Display.width, 80);
        cf1.setColor(0xFFFF88);
        // Skipped for an empty table, so cooldown is never used as a row index when there are no
        // rows.
        if (this.dataHolder.rowCount != 0) {
            skillId = this.dataHolder.getIntValue(2, this.cooldown);
            this.canvas.infoPanel.drawCharacterInfo(cf1, GameCanvas.skillDescription(skillId, rtlevel), skillLy + 10, 2, lskill, ty, tlevel, this.marriageKindC == 81 || this.marriageKindC == 80);

            this.canvas.drawScrollBar(cf1, this.firstVisibleIndex, Offsets.listRows, this.dataHolder.rowCount, Display.width - 8 - 2, 10, 8, Offsets.listHeight - 10);
        }

        if (this.marriageKindC == 79) {
            GameCanvas.setLeftSoftKey("宠物学习", 0xFF9D39, 0);
        } else {
            GameCanvas.setLeftSoftKey("学习", 0xFF9D39, 0);
        }

        GameCanvas.setRightSoftKey("返回", 0xFF9D39, 0);
        // The arrow buttons give commands 19 and 20, handled like keys 9 and 15. The lower one
        // sits at y listRows*20, for example 120 for six rows.
        setItem(19, Display.width - 30, 30, 30, 30);
        setItem(20, Display.width - 30, 30 - 30 + Offsets.listRows * 20, 30, 30);

        int skillCommand;
        skillCommand = Draw.command;
        // 点击列表项：再次点击已选中的项视为确认
        if (skillCommand >= 34832 && skillCommand < 34832 + this.dataHolder.rowCount) {
            skillCommand -= 34832;
            if (skillCommand + this.firstVisibleIndex == this.cooldown) {
                Draw.command = 5;
            } else {
                this.cooldown = (short) (skillCommand + this.firstVisibleIndex);
            }
        }

        switch (Draw.command) {
        case 9:
        case 19:
            this.cooldown = (short) Draw.prevIndex(this.cooldown, this.dataHolder.rowCount, false);
            // 保持选中项可见
            if (this.cooldown < this.firstVisibleIndex) {
                this.firstVisibleIndex = this.cooldown;
            }
            // Resets the info panel's scroll, so the newly selected skill's text starts at its
            // top.
            this.canvas.infoPanel.scrollOffset = 0;
            break;
        case 15:
        case 20:
            this.cooldown = (short) Draw.nextIndex(this.cooldown, this.dataHolder.rowCount, false);
            // Moving down past the window scrolls by one row, which is enough because the
            // selection advances by one.
            if (this.cooldown >= this.firstVisibleIndex + Offsets.listRows) {
                this.firstVisibleIndex = this.firstVisibleIndex + 1;
            }
            this.canvas.infoPanel.scrollOffset = 0;
            break;
        case 4:
            cancel();
            break;

        case 23:
        case 5:
        case 12:
            // Confirm sends the learn request for the selected row, with 0x100036 passed
            // alongside. The last learnSkill argument is true only for the pet lists 79 and 81.
            if (this.dataHolder.rowCount > 0) {
                switch (this.marriageKindC) {
                case 38:
                case 80:
                    this.canvas.sendRequest(PacketHandler.learnSkill(this.itemId,
                                                  this.dataHolder.getIntValue(2, this.cooldown),
                                                  this.dataHolder.getShort((short) 3, this.cooldown), false), 0x100036, -1);
                    break;
                case 79:
                case 81:
                    this.canvas.sendRequest(PacketHandler.learnSkill(this.itemId,
                                                  this.dataHolder.getIntValue(2, this.cooldown),
                                                  this.dataHolder.getShort((short) 3, this.cooldown), true), 0x100036, -1);
                    break;
                }
            }
            break;
        // 84934710 equals 0x05000000 plus 0x100036, the value sent with the learn request. Code 0
        // shows a success text worded for learning (79, 38) or for training; any other code closes
        // the dialog.
        case 84934710:
            switch (this.canvas.responseCode) {
            case 0:
                if (marriageKindC == 79 || marriageKindC == 38) {
                    canvas.dialog.showMessage("学习技能成功！");
                } else {
                    canvas.dialog.showMessage("提升熟练度成功！");
                }
                break;
            default:
                this.canvas.dialog.close();
                break;
            }
            break;
        }
    }

    /** 副本列表 */
    private RecordTable copyTable;

    /** 副本列表光标索引 */
    private int selectedCopy;

    /** 副本列表 */
    private void drawCopyList(Graphics cf1) {
        // Draws every dungeon row with no scrolling. Each row takes 40 px, a title line and a
        // status line, starting at y 22.
        this.canvas.fillPanel(cf1, 0, 0, Display.width, Display.height);
        cf1.setColor(0xFFFF88);
        cf1.drawString("副本列表", 10, 2, 20);

        String str = null;
        int y;
        y = 20 + 2;
        for (int i = 0; i < this.copyTable.rowCount; i++) {
            // Column 1 is the name, 2 the level, 3 a count prefixed to 转 only when above zero, and
            // 4 a status code.
            str = this.copyTable.getString(1, i);
            byte dstr = this.copyTable.getByte((byte) 2, i);
            byte llevel = this.copyTable.getByte((byte) 3, i);
            byte inCount = this.copyTable.getByte((byte) 4, i);
            // Only the title line of each row is touchable. Row i's hit area starts at y 22 +
            // 40*i, so row 2 starts at y 102.
            Painter.addHitArea(34832 + i, 30, y, Display.width - 60, 20);
            if (i == this.selectedCopy) {
                cf1.setColor(0x2B2435);
                cf1.fillRect(10, y, Display.width - 20, 40);
            }
            cf1.setColor(0xFFFF88);
            cf1.drawString(str + "(" + (llevel > 0 ? (int) llevel + "转" : "") + (int) dstr + "级副本)", 10, y, 20);

            y += 20;
            // Status 0 means enterable, 1 and 2 both show already entered today, and 3 shows level
            // too low. Any other value leaves the second line blank.
            switch (inCount) {
            case 0:
                cf1.drawString("可进入（传送需传送石）", 10, y, 20);
                break;
            case 1:
            case 2:
                cf1.drawString("今日已进入过", 10, y, 20);
                break;
            case 3:
                cf1.drawString("等级不够", 10, y, 20);
                break;
            }
            y += 20;
        }

        GameCanvas.setLeftSoftKey("传送至入口", 0xFF9D39, 0);
        GameCanvas.setRightSoftKey("返回", 0xFF9D39, 0);
        setItem(19, Display.width - 30, 30, 30, 30);
        setItem(20, Display.width - 30, 30 - 30 + Offsets.listRows * 20, 30, 30);

        int skillCommand = Draw.command;
        // Same tap rule as the skill list, but the ids map straight to table rows because this
        // list does not scroll.
        if (skillCommand >= 34832 && skillCommand < 34832 + this.copyTable.rowCount) {
            skillCommand -= 34832;
            if (skillCommand == this.selectedCopy) {
                Draw.command = 5;
            } else {
                this.selectedCopy = (short) skillCommand;
            }
        }

        switch (Draw.command) {
        case 9:
        case 19:
            this.selectedCopy = Draw.prevIndex(this.selectedCopy, this.copyTable.rowCount, false);
            break;
        case 15:
        case 20:
            this.selectedCopy = Draw.nextIndex(this.selectedCopy, this.copyTable.rowCount, false);
            break;
        case 4:
            cancel();
            break;

        case 23:
        case 5:
        case 12:
            if (this.copyTable.rowCount > 0) {
                // Sends action 10 with the byte from column 0 of the selected row. The row-count
                // guard keeps an empty list from sending anything.
                this.canvas.game.sendAction(10, this.copyTable.getByte((byte) 0, this.selectedCopy));
            }
            break;
        // Same reply value as the skill list. Here code 0 leaves the dialog open and other codes
        // close it.
        case 84934710:
            switch (this.canvas.responseCode) {
            case 0: return;
            default:
                this.canvas.dialog.close();
                return;
            }
        }
    }

    private void drawMenuWheel() {
        // Registers the whole screen as command 4 before the icons; the switch below treats 4 as
        // cancel.
        setItem(4, 0, 0, Display.width, Display.height);
        int posX;
        int posY;
        // The 22-degree offset rotates a ring of eight icons spaced 45 degrees apart (i*360/8).
        int e = 22;
        for (int i = 0; i < 8; i++) {
            int ai = i * 360 / 8;
            // Draw.cos and Draw.sin results are divided by 1024, so they scale with 1024 as one.
            // MenuLayout.centerYAlt acts as the radius, and half of it is subtracted from both
            // coordinates.
            posX = (Display.width >> 1) + Draw.cos(ai + e) * MenuLayout.centerYAlt / 1024 - (MenuLayout.centerYAlt >> 1);
            posY = Draw.sin(ai + e) * MenuLayout.centerYAlt / 1024 + (Display.height >> 1) - (MenuLayout.centerYAlt >> 1);
            // Image 13 holds one iconSize-wide cell per slot, picked by the x offset iconSize*i.
            Draw.drawRegion(imageSet.getImage(13), posX, posY, Offsets.iconSize * i, 0, Offsets.iconSize, Offsets.iconSize);
            // Centres the larger touch area on the icon; buttonSize 40 and iconSize 30 give an
            // offset of 5.
            int offset = (Offsets.buttonSize - Offsets.iconSize) >> 1;
            // Slots 0 to 7 around the ring map to commands 8, 10, 14, 16, 12, 7, 17 and 18 in that
            // order.
            switch (i) {
            case 0:
                setItem(8, posX - offset, posY - offset, Offsets.buttonSize, Offsets.buttonSize);
                break;
            case 1:
                setItem(10, posX - offset, posY - offset, Offsets.buttonSize, Offsets.buttonSize);
                break;
            case 2:
                setItem(14, posX - offset, posY - offset, Offsets.buttonSize, Offsets.buttonSize);
                break;
            case 3:
                setItem(16, posX - offset, posY - offset, Offsets.buttonSize, Offsets.buttonSize);
                break;
            case 4:
                setItem(12, posX - offset, posY - offset, Offsets.buttonSize, Offsets.buttonSize);
                break;
            case 5:
                setItem(7, posX - offset, posY - offset, Offsets.buttonSize, Offsets.buttonSize);
                break;
            case 6:
                setItem(17, posX - offset, posY - offset, Offsets.buttonSize, Offsets.buttonSize);
                break;
            case 7:
                setItem(18, posX - offset, posY - offset, Offsets.buttonSize, Offsets.buttonSize);
                break;
            }
        }
        switch (Draw.command) {
        case 8:
            this.canvas.requestScreenWithArg(ItemDataTable.buildPacket(9, 9, false), 0x0F, this.canvas.iconBase, 23, 0);
            break;
        case 12:
        case 23:
            // updateInventory runs before either branch, whatever the level.
            this.updateInventory();
            if (this.level < 32) {
                this.setPendingMode(31);
            } else {
                Packet packet = RestMenu.createRestPacket();
                this.canvas.requestScreenWithArg(packet, 0x10000A, this.canvas.iconBase, 31, -1);
            }
            break;
        case 4:
            cancel();
            break;
        case 16:
            this.canvas.requestScreenWithArg(ItemDataTable.buildPacket(10, 10, true), 17, this.canvas.iconBase, 24, 0);
            break;
        case 18:
            this.canvas.chatBox.open(1);
            break;
        case 10:
            this.canvas.requestScreen(ItemDataTable.buildPacket(8, 8, true), 207, this.canvas.iconBase, 70);
            break;
        // 50331888 equals 0x03000000 plus 240, the dialog opened in case 7, and this branch flips
        // optionEnabled.
        case 50331888:
            this.canvas.game.optionEnabled = !this.canvas.game.optionEnabled;
            break;
        // 50331857 and 50331858 are 0x03000000 plus 209 and 210, the dialogs opened by case 17.
        // They send toggleRequest with byte 1 and byte 0 respectively.
        case 50331857:
            this.canvas.sendRequest(PacketHandler.toggleRequest(0, (byte) 1), 0x10017D, -1);
            break;
        case 50331858:
            this.canvas.sendRequest(PacketHandler.toggleRequest(0, (byte) 0), 0x10017E, -1);
            break;
        // 84935037 and 84935038 are 0x05000000 plus the 0x10017D and 0x10017E sent above. Code 0
        // opens dialog 211 or 212; anything else closes the dialog.
        case 84935037:
            switch (this.canvas.responseCode) {
            case 0:
                this.canvas.dialog.open(211, null, 1, 0);
                return;
            default:
                this.canvas.dialog.close();
                return;
            }
        case 84935038:
            switch (this.canvas.responseCode) {
            case 0:
                this.canvas.dialog.open(212, null, 1, 0);
                return;
            default:
                this.canvas.dialog.close();
                return;
            }
        // The dialog shown depends on PacketHandler.toggleState: 210 when set, 209 when not.
        case 17:
            if (PacketHandler.toggleState) {
                this.canvas.dialog.open(210, null, 1, 1);
            } else {
                this.canvas.dialog.open(209, null, 1, 1);
            }
            break;
        // Dialog 240 gets the word for the state it would switch to: 关 while enabled, 开 while
        // disabled.
        case 7:
            if (this.canvas.game.optionEnabled) {
                this.canvas.dialog.open(240, "关", 1, 1);
            } else {
                this.canvas.dialog.open(240, "开", 1, 1);
            }
            break;
        case 14:
            this.canvas.requestScreenWithArg(QuestManager.createQuestPacket(), 0x0C, this.canvas.iconBase, 21, 0);
            break;
        }
    }

    /** 绘制帮会 */
    private void drawGuildPage(Graphics cf1) {
        int labelHeight;
        int labelCount;
        int i;
        int y;
        int ly;

        labelCount = 2;
        // The frame fits two labels plus 25 px. With lineHeight 20 it is 65 px tall, and its
        // bottom sits 56 px above the screen bottom.
        labelHeight = (Offsets.lineHeight << 1) + 25;
        ly = Display.height - labelHeight - 16 - 40;
        this.canvas.drawFrame(cf1, ly - 10, labelHeight + 10, ly, labelHeight);
        // A non-negative badgeId is looked up in the icon cache with key 10000 + badgeId - 1000
        // (1005 gives 10005), falling back to commonImages image 10. A negative id draws that
        // image directly.
        if (this.canvas.game.guildInfo.badgeId >= 0) {
            y = ly + labelHeight + 13;
            cf1.drawImage(this.imageSet.getImage(184), Display.width, y, 40);
            cf1.drawImage(this.canvas.iconCache.getIcon(10000 + this.canvas.game.guildInfo.badgeId - 1000, this.canvas.commonImages.getImage(10)), Display.width,
                  y - 8, 40);
        } else {
            y = ly + labelHeight + 13;
            cf1.drawImage(this.imageSet.getImage(184), Display.width, y, 40);
            cf1.drawImage(this.canvas.commonImages.getImage(10), Display.width, y - 8, 40);
        }

        y = 10 + ly;
        int cth;
        for (i = 0; i < labelCount; i++) {
            setItem(34832 + i, 0, y, Display.width, 20);
            if (i == this.gestureState) {
                // The cursor shifts 3 px left for four frames of every eight, which makes it
                // blink.
                cth = Draw.frame % 8 < 4 ? 3 : 0;
                cf1.drawImage(this.imageSet.getImage(270), 10 - cth, y + 10, 6);
                cf1.setColor(0xF2830C);

            } else {
                cf1.setColor(0xFFFF88);
            }
            // 每项取四个字
            cf1.drawSubstring("创建帮会解散帮会", i * 4, 4, 30, y, 20);
            y += Offsets.lineHeight;
        }

        cf1.drawImage(this.canvas.softKeyImages.getImage(8), 4, Display.height - 4, 36);
        cf1.drawImage(this.canvas.softKeyImages.getImage(5), Display.width - 4, Display.height - 4, 40);

        GameCanvas.drawSoftKeyBar(Display.height - 20, true);

        int guildCommand;
        guildCommand = Draw.command;

        // Only ids 34832 and 34833 count, and a tap on the highlighted label becomes command 5.
        if (guildCommand < 34832 + 2 && guildCommand >= 34832) {
            guildCommand -= 34832;
            if (guildCommand == this.gestureState) {
                Draw.command = 5;
            } else {
                this.gestureState = guildCommand;
            }
        }

        switch (Draw.command) {
        case 4:
            cancel();
            break;
        case 12:
        case 5:
        case 23:
        {
            // Label 0 opens dialog 41 and label 1 opens dialog 39. The cases 50331689 and 50331687
            // below are 0x03000000 plus those ids.
            if (this.gestureState == 0) {
                canvas.dialog.open(41, null, 1, 1);
            } else {

                canvas.dialog.open(39, null, 1, 1);
            }
            break;
        }
        case 9:
        case 19:
            this.gestureState = Draw.prevIndex(this.gestureState, 2, true);
            break;
        case 15:
        case 20:
            this.gestureState = Draw.nextIndex(this.gestureState, 2, true);
            break;
        // 84934730 and 84934724 are 0x05000000 plus 0x10004A and 0x100044. On code 0 they open
        // dialog 43 with guildNameInput or dialog 40; other codes do nothing.
        case 84934730:
            switch (this.canvas.responseCode) {
            case 0:
                this.canvas.dialog.open(43, this.guildNameInput, 1, 0);
                return;
            default:
                return;
            }
        case 84934724:
            switch (this.canvas.responseCode) {
            case 0:
                this.canvas.dialog.open(40, null, 1, 0);
                return;
            default:
                return;
            }
        // 50331688 is 0x03000000 plus 40, the dialog opened after 84934724. This value and the
        // three others close the page.
        case 50331688:
        case 50397253:
        case 50397257:
        case 51380298:
            this.cancel();
            break;
        // 创建
        case 50331689:
            canvas.inputBox.show("输入帮会名字", "", 8, 4);
            canvas.inputBox.setTitle("请输入帮会名字");
            break;
        // 解散
        case 50331687:
            // The prompt text itself shows the digits the player must type.
            canvas.inputBox.show("请输654321", "", 8, 35);
            canvas.inputBox.setTitle("按提示输入数字");
            break;
        default:
            break;
        }
    }

    /** 绘制帮会 */
    private void drawApprenticeList(Graphics cf1) {
        int y;
        int nt;
        int cm;

        this.canvas.drawFrame(cf1, Offsets.frameX, Display.height, 21, Display.height - 60);

        y = 30;
        GameCanvas.drawOutlinedString(cf1, this.guildTitle, Display.width >> 1, y, 0xFF9D39, 0, 17);
        y += 20;
        // Second header line shows points[1] after 帮贡.
        GameCanvas.drawOutlinedString(cf1, "帮贡" + this.canvas.player.points[1], Display.width >> 1, y, 0xFF9D39, 0, 17);
        y += 20;

        int lastY;
        int aIndex;
        // The arrows, arrow buttons 19 and 20, and the scroll bar appear only when there are more
        // members than Offsets.memberRows. The arrows bob 2 px for three frames of every eight.
        if (this.apprenticeTable.rowCount > Offsets.memberRows) {

            lastY = y - 20 - ((Draw.frame % 8 < 3) ? 2 : 0);
            this.canvas.drawArrow(cf1, Display.width - 15, lastY, 10, 2);

            aIndex = y + 15;
            lastY = aIndex + Offsets.memberRows * 20;
            this.canvas.drawArrow(cf1, Display.width - 15, lastY + ((Draw.frame % 8 < 3) ? 2 : 0), 10, 8);

            lastY = y - 15;
            setItem(19, Display.width - 30, lastY - 15, 30, 30);

            aIndex = lastY + Offsets.memberRows * 20;
            setItem(20, Display.width - 30, aIndex, 30, 30);

            this.canvas.drawScrollBar(cf1, this.counterA, Offsets.memberRows, this.apprenticeTable.rowCount, Display.width - 8 - 2, y, 8, Offsets.memberRows * 20);
        }

        // Draws up to memberRows rows from counterA. Hit ids use the on-screen position k, so id
        // 34832 + k stands for row counterA + k.
        aIndex = this.counterA;
        int rank;
        int od;
        for (int k = 0; k < Offsets.memberRows && aIndex < this.apprenticeTable.rowCount; aIndex++, k++) {
            od = this.apprenticeTable.getByte((byte) 6, aIndex);
            // Unless the row is selected, it is drawn yellow when column 8 is above zero and grey
            // otherwise.
            cm = this.apprenticeTable.getShort((short) 8, aIndex) > 0 ? 1 : 0;
            if (aIndex == this.apprenticeSelection) {
                cf1.setColor(0xF2830C);
            } else if (cm != 0) {
                cf1.setColor(0xFFFF88);
            } else {
                cf1.setColor(0x888888);
            }

            setItem(34832 + k, 0, y, Display.width - 30, 20);

            String name = this.apprenticeTable.getString(7, aIndex);
            cf1.drawString(name, 10, y, 20);
            // Each text piece starts after the previous one's width plus a 10 px gap, so a longer
            // name shifts the level and the title right.
            nt = Draw.font.stringWidth(name) + 10 + 10;
            byte tft = this.apprenticeTable.getByte((byte) 4, aIndex);
            rank = this.apprenticeTable.getByte((byte) 5, aIndex);
            String f = (tft > 0 ? (int) tft + "转" : "") + rank + "级";
            cf1.drawString(f, nt, y, 20);
            nt += Draw.font.stringWidth(f) + 10;
            // Rank codes 30, 25, 20, 15, 10, 6 and 3 map to titles; any other code draws no title.
            switch (od) {
            case 30:
                cf1.drawString("帮主", nt, y, 20);
                break;
            case 25:
                cf1.drawString("副帮主", nt, y, 20);
                break;
            case 20:
                cf1.drawString("堂主", nt, y, 20);
                break;
            case 15:
                cf1.drawString("香主", nt, y, 20);
                break;
            case 10:
                cf1.drawString("帮众", nt, y, 20);
                break;
            case 3:
                cf1.drawString("小黑屋", nt, y, 20);
                break;
            case 6:
                cf1.drawString("见习", nt, y, 20);
                break;
            }

            y += 20;

            GameCanvas.setLeftSoftKey("指令", 0xFF9D39, 0);
            GameCanvas.setMiddleSoftKey("帮会资料", 0xFF9D39, 0);
            GameCanvas.setRightSoftKey("返回", 0xFF9D39, 0);
            this.canvas.chatBox.paint(cf1, Offsets.chatAreaY, 3);
        }
    }

    /** 菜单消息的page */
    private void drawMenuPage(Graphics cf1) {
        int lindex;
        this.canvas.drawFrame(cf1, 0, Display.height, 21, Display.height - 80);

        lindex = 0;
        int y = 30;
        // Draws every message with no scrolling, 20 px per row from y 30, with hit ids 14848 plus
        // the row index.
        while (lindex < this.buttonModel.rowCount) {
            setItem(14848 + lindex, 0, y, Display.width, 20);
            if (lindex == this.lastItemId) {
                cf1.setColor(0xF2830C);
            } else {
                cf1.setColor(0xFFFF88);
            }
            boolean read;
            // A message is read when column 6 equals 8. Unread messages also get image 44 as a
            // marker.
            read = this.buttonModel.getByte((byte) 6, lindex) == 8;
            String state = read ? "(已读)" : "(未读)";
            // Clips the subject 5 px inside each side so long text is cut off, then restores the
            // full-screen clip for later drawing.
            cf1.setClip(5, 0, Display.width - 10, Display.height);
            if (!read) {
                cf1.drawImage(this.imageSet.getImage(44), 10, y + 10 - 6, 20);
            }
            cf1.drawString(state + this.buttonModel.getString(1, lindex), 30, y, 20);
            cf1.setClip(0, 0, Display.width, Display.height);
            y += 20;
            lindex++;
        }

        // The previous-page button (command 11) exists only after page 0; the next-page button
        // (13) is always shown.
        if (this.extraValue > 0) {
            Widget2.drawShadedBar(cf1, BottomLayout.halfWidthOffset,
                                  BottomLayout.rightSideGap, 6, 4, 0xFFFF00, 0xFFA500);
            setItem(11, BottomLayout.bottomGapAlt, BottomLayout.rightSideGapMinus, 32, 32);
        }

        Widget2.drawShadedBar(cf1, BottomLayout.rightColumnX,
                              BottomLayout.rightSideGap, 6, 6, 0xFFFF00, 0xFFA500);
        setItem(13, BottomLayout.rightSideGapAlt, BottomLayout.rightSideGapMinus, 32, 32);

        if (this.buttonModel.rowCount != 0) {
            GameCanvas.setLeftSoftKey("菜单", 0xFF9D39, 0);
        }
        GameCanvas.setRightSoftKey("返回", 0xFF9D39, 0);
        cf1.setColor(0xFFFF88);
        // extraValue counts from zero, so page 0 is labelled 第1页.
        cf1.drawString("第" + (this.extraValue + 1) + "页", Display.width >> 1, BottomLayout.screenHeight, 17);

        switch (Draw.command) {
        case 9:
        case 19:
            this.lastItemId = (short) Draw.prevIndex(this.lastItemId, this.buttonModel.rowCount, true);
            break;
        case 15:
        case 20:
            this.lastItemId = (short) Draw.nextIndex(this.lastItemId, this.buttonModel.rowCount, true);
            break;
        case 11:
        case 21:
            // Both page requests pass 0x100063 and this screen to get the neighbouring page from
            // mailPage. The guard keeps page 0 from asking for page -1.
            if (this.extraValue > 0) {
                this.canvas.requestForScreen(PacketHandler.mailPage(this.extraValue - 1),
                              0x100063, this, 0);
            }
            break;
        case 13:
        case 22:
            this.canvas.requestForScreen(PacketHandler.mailPage(this.extraValue + 1),
                          0x100063, this, 0);
            break;
        case 4:
            // 清除标志位 2
            this.canvas.player.flags |= 2;
            this.canvas.player.flags -= 2;
            cancel();
            // pendingRefresh is cleared before pending mode 77 is set, so mode 77 is requested
            // only once per refresh.
            if (this.pendingRefresh) {
                this.pendingRefresh = false;
                this.setPendingMode(77);
            }
            break;
        case 12:
        case 5:
        case 23:
            // Confirm opens popup menu 37 only when there is at least one message.
            if (this.buttonModel.rowCount != 0) {
                this.canvas.popupMenu.show(37);
            }
            break;
        default:
            {
                // Commands that match no case go through findTouchedItem with base 14848. A
                // non-negative result selects that row, and touching the selected row again opens
                // the same popup as confirm.
                int touched = findTouchedItem(14848, 0xFF00, 0xFF);
                if (touched >= 0) {
                    // 再次点击已选中的项，效果同确认
                    if (touched == this.lastItemId) {
                        if (this.buttonModel.rowCount != 0) {
                            this.canvas.popupMenu.show(37);
                        }
                        break;
                    }
                    this.lastItemId = (short) touched;
                }
                break;
            }
        }
    }
}
