package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The popup layer: panel 3 of GameScreen (its farmScreen), above BackpackScreen and the chat and
 * below the dialogs. Other screens open one of its popups with setPendingMode(number), after
 * setting the field the popup acts on (itemIndex, slotIndex, firstVisibleIndex, shopMode) or with
 * their own cursor left on the row; mode 0 closes it.
 * <p>
 * Most popups are a short list drawn by showMenu. A choice sends what the request builders of
 * PacketHandler and BackpackScreen build and closes the popup, or opens a text input (GameScreen
 * hands the text back through inputs, note and searchName), a dialog (its result arrives as
 * 0x3000000 | dialog id) or a request the popup waits for (its result arrives as
 * 0x5000000 | wait code, or opens the screen named in sendPacket).
 * <ul>
 * <li>2: a slot of the hero's equipment (BackpackScreen mode 23, slot flag): unequip, refine.</li>
 * <li>5: a bag item (modes 24 and 67, itemIndex): use or equip, drop; a gem: inlay, a
 * strengthen stone: strengthen, equipment: refine and (bound) unbind; 42: a bag item beside the
 * storage: deposit; 41: a storage item: withdraw; 43: an item of the second bag (mode 65): use.</li>
 * <li>8: a team member (mode 20, seat hoverIndex): whisper, view, kick, hand over the lead; on the
 * hero's own seat: leave.</li>
 * <li>9, 36, 40: a player of the nearby list (mode 31, row pageIndex - 1), picked by the kind of
 * the map: view, whisper, befriend, invite to the team, trade (36); the same without trade (9);
 * view and whisper (40); for a player whose stall is open (flag 2, the list's (店) mark) a last
 * row shows the stall's goods (BackpackScreen mode 88, bought from as a shop whose list is the
 * stall's owner).</li>
 * <li>12: sell an own item at a shop; 13 and 67: buy the goods under the shop cursor (mode 35 and
 * mode 88); 14: change gold for copper at an inn; 33: how many of the stack at firstVisibleIndex go
 * into a trade; 17 and 79: how many of the mall's buy-any-amount good at itemIndex to buy (mode 74,
 * 79 for its pages above 8). Each asks for an amount.</li>
 * <li>32: the money offered in a trade; 65: the stall price of the bag item at slotIndex; 68: the
 * stall price of the pet under the pet cursor. Each asks for gold and copper.</li>
 * <li>27: a pet (mode 26): show its attributes (69), send it into battle. 69: the attributes of the
 * pet under the cursor, own or (shopMode) on a stall.</li>
 * <li>28: a friend (mode 49, cursorIndex): whisper, view, invite to the team, leave a note,
 * remove; 70: a relation (the mentor list, selectedRow): whisper, view, remove (after the
 * confirmation digits, input 21).</li>
 * <li>29, 54, 30: a viewed player's first and second attribute page and equipment, drawn by
 * BackpackScreen's drawDefaultSlots, drawSecondaryDefault and drawGainDefault.</li>
 * <li>31: the rankings; 75: the rankings named in titles; the list itself is BackpackScreen mode
 * 52 (drawRankings).</li>
 * <li>16: the commands of the consignment list (its 指令, mode 37): show the item of the listing
 * under its cursor (anchorX) in 18, or consign a bag item (mode 46, whose form, mode 45, lists it).
 * 53: that listing's bid or buyout.</li>
 * <li>37: a mail (mode 28, lastItemId): read, and for a mail with attachments open their page
 * (mode 29). 39: character (status, equipment, skills, bag,
 * achievements, the own stall's set-up over the bag: mode 86),
 * 63: system (settings, network, change role), 64: the mall, 66: social (team, nearby players,
 * guild invitation by name, the guild page, the mentor list, the marriage page).</li>
 * <li>72: rebirth or class change as chosen in modes 40, 107 and 110: confirm. 85: hire the
 * partner under the cursor of the hire list.</li>
 * <li>20: the quest under the cursor of the active quest list (QuestManager.handleQuestList): view,
 * abandon; QuestManager.drawQuestOptions draws it through showMenu.</li>
 * <li>45: the battle hot-key for the fight skill under the skill panel's cursor (mode 25).</li>
 * <li>86: the farm (on the player's own, MapRenderer mode 3): sow, use a tool, sell, each in
 * the farm store (BackpackScreen mode 103) over the bag items it takes.</li>
 * </ul>
 * Reply 16661, the answer to the use request (PacketHandler.createUsePacket), is read by readFarmA:
 * one utf string, the message to show once the use has succeeded (empty for none). It is kept in
 * confirmTarget.
 */
public final class GameMenuPanel extends Scene {
    /** Value of GameView.lastAction when no key or touch came in. */
    private static final int NO_ACTION = 268435455;
    /** Height of a menu row. */
    private static final int ROW = 20;
    /** Touch areas of the menu rows: ROW_AREA + row. */
    private static final int ROW_AREA = 51712;
    /** Stands for an empty equipment slot in the comparison of select. */
    private static final Actor2 NOTHING = new Actor2();
    /** Results of showMenu: back, and no choice in this frame. */
    private static final int BACK = -2;
    private static final int NO_CHOICE = -999;

    /** Wait codes: those the same requests use elsewhere in the client. */
    private static final int WAIT_USE = 1048709;
    private static final int WAIT_EQUIP = 1048803;
    private static final int WAIT_PROFILE = 1049143;
    private static final int WAIT_FRIEND = 1048818;
    private static final int WAIT_GUILD = 1048949;
    private static final int WAIT_RELATIONS = 1048815;
    private static final int WAIT_TRADE = 1048873;
    /** The mall's purchase, whose answer mode 74 takes (钱不够 on status 21). */
    private static final int WAIT_BUY = 1048620;
    private static final int WAIT_STATUS = 13;
    private static final int WAIT_EQUIPMENT = 15;
    private static final int WAIT_BAG = 17;
    /** The stall's, as its side menu's 查看摊位 (BackpackScreen mode 87) waits for the own stall. */
    private static final int WAIT_STALL = 1049003;
    /** A partner's (16793), as the team grid's 解雇 waits: the hire list has no case for its answer. */
    private static final int WAIT_PARTNER = 1049139;
    /** Follow-up text of the friend request, as ChatWindow sends it. */
    private static final int FRIEND_NOTICE = 65778;

    /** Profile blocks asked for a viewed player: every block of BackpackScreen.readLayout. */
    private static final int VIEW_MASK = 1023;
    /** BackpackScreen mode that lists the rankings (drawRankings). */
    private static final int RANKINGS_MODE = 52;

    private static final String ITEM_LABELS = "\u4f7f  \u7528\u88c5  \u5907\u4e22  \u5f03\u5b58  \u5165\u53d6  \u51fa"
            + "\u9576  \u5d4c\u5f3a  \u5316\u89e3  \u7ed1\u70bc  \u5316";
    /**
     * BackpackScreen modes of the item rows 5 to 8 (inlay, strengthen, unbind, refine: drawFarm,
     * the target picked over the bag for the item in focusIndex2); the worn item's refine is 115.
     */
    private static final int[] ITEM_MODES = {47, 89, 105, 109};
    private static final String TEAM_LABELS = "\u79c1  \u804a\u67e5\u770b\u8d44\u6599\u8e22\u51fa\u961f\u4f0d\u8f6c\u8ba9\u961f\u957f\u79bb\u5f00\u961f\u4f0d";
    private static final String PLAYER_LABELS = "\u67e5\u770b\u8d44\u6599\u79c1  \u804a\u52a0\u4e3a\u597d\u53cb\u9080\u8bf7\u5165\u961f\u4ea4  \u6613\u67e5\u770b\u644a\u4f4d";
    private static final String FRIEND_LABELS = "\u79c1  \u804a\u67e5\u770b\u8d44\u6599\u9080\u8bf7\u5165\u961f\u7559  \u8a00\u5220\u9664\u597d\u53cb";
    private static final String RELATION_LABELS = "\u79c1  \u804a\u67e5\u770b\u8d44\u6599\u9080\u8bf7\u5165\u961f\u7559  \u8a00\u89e3\u9664\u5173\u7cfb";
    private static final String PET_LABELS = "\u67e5\u770b\u5c5e\u6027\u53c2  \u6218";
    private static final String CHARACTER_LABELS = "\u4eba\u7269\u72b6\u6001\u88c5  \u5907\u6280  \u80fd\u80cc  \u5305\u6210  \u5c31\u6446  \u644a";
    private static final String SYSTEM_LABELS = "\u6e38\u620f\u8bbe\u7f6e\u7f51\u7edc\u8bbe\u7f6e\u5207\u6362\u89d2\u8272";
    /**
     * BackpackScreen modes the screen menus open: character (status, equipment 23, skills 25,
     * bag 24), system (settings 2, network 69, change role 4), mall 90, social (team 20, nearby
     * players 31, the invitation's input (none), the guild page 42: create or disband, the mentor
     * list 85, the marriage page 99).
     */
    private static final int[] SCREEN_MODES = {22, 23, 25, 24, 2, 69, 4, 90, 20, 31, 0, 42, 85, 99};
    /**
     * The relation bits (BackpackScreen's labelTable) the mentor list (徒弟, 师傅) and the
     * marriage page (妻子, 丈夫) list, as the friend list asks for its own (32).
     */
    private static final int[] RELATION_BITS = {3, 12};
    /** The farm store's actions (BackpackScreen.drawFarmStore's choiceIndex) of popup 86's rows. */
    private static final int[] FARM_ACTIONS = {0, 6, 5};
    /** Keys (and touch ids) of the five battle hot-keys, as the battle bars read them. */
    private static final int[] HOT_KEYS = {8, 10, 14, 16, 17};
    private static final String SOCIAL_LABELS = "\u961f  \u4f0d\u9644\u8fd1\u73a9\u5bb6\u9080\u8bf7\u5165\u5e2e\u5e2e  \u4f1a\u5e08  \u5f92\u5a5a  \u59fb";
    /** The fixed rankings, five characters each (rankType 0 to 8), then the entry for titles. */
    private static final String RANK_LABELS = "\u7b49\u7ea7\u9f99\u864e\u699c\u88c5\u5907\u9f99\u864e\u699c\u7ade\u6280\u573a\u6392\u540d\u8d22\u5bcc\u9f99\u864e\u699c\u5e2e\u4f1a\u9f99\u864e\u699c\u5341\u5927\u6076\u4eba\u699c\u5ba0\u7269\u9f99\u864e\u699c\u5730\u4e3b\u9f99\u864e\u699c\u5e84\u4e3b\u9f99\u864e\u699c\u519c\u573a\u6392\u884c\u699c";

    /** Icon sheet, GameScreen's spriteSheet. */
    public BinArchive images;
    /** Text typed for the amount fields: gold (input 6), copper (7), amount (8 and 9). */
    public String[] inputs = {"", "", ""};
    /** Note typed for a friend (input 20). */
    public String note = "";
    /** Player name typed for a guild invitation (input 12). */
    public String searchName = "";
    /** Bag slot the 654321 confirmation (input 22) drops. */
    public int targetId;
    /** Row under the menu cursor. */
    public int selectedIndex;
    /** Frames the profile card of drawDetail(graphics, owner) has shown its name; -1 restarts it. */
    public int targetIndex;
    /** Slot of the item popups 5, 41, 42 and 43. */
    public int itemIndex;
    /** Bag slot popup 65 prices. */
    public int slotIndex;
    /** Bag slot popup 33 counts. */
    public int firstVisibleIndex;
    /** Popup 69 shows a pet on a stall rather than an own pet. */
    public boolean shopMode;
    /** The equipment item the equipment screen has under its cursor (drawDetail, popup 2). */
    public Actor2 selectedItem;
    /** Message of the last use reply (readFarmA). */
    public String confirmTarget = "";
    /** Names of the rankings after the nine fixed ones, five characters each. */
    public String titles = "";
    /**
     * Price fields of the shop cell under the cursor (BackpackScreen mode 35 and 88): gold, copper,
     * the price in another currency, and the time of mode 88 goods.
     */
    public int firstField;
    public int secondField;
    public int extraField;
    public int timer;
    /** Flags of the shop cell under the cursor. */
    public byte flags;

    /**
     * Player the player, friend, relation and team popups act on, and (team, friend and relation
     * popups) the name their list shows: GameScreen addresses the whisper of input 13 to them. The
     * player popups whisper through input 14, which GameScreen reads from hireList itself.
     */
    public int partnerId;
    public String partnerName = "";
    /** An unequip since the popup last opened elsewhere; BackpackScreen then sends the equipment. */
    private boolean equipmentEdited;
    /** Label pool of the form popups, rebuilt every frame. */
    private final StringBuffer formLabels = new StringBuffer();

    public GameMenuPanel(GameScreen canvas) {
        super((byte) 3, 0, canvas);
    }

    @Override
    protected int resolveMode(int mode) {
        this.selectedIndex = 0;
        if (mode != 0 && mode != 2) {
            this.equipmentEdited = false;
        }
        switch (mode) {
            case 0:
                // Closed: changed tells the equipment screen below that an unequip waits to be sent.
                this.changed = this.equipmentEdited;
                break;
            case 29:
            case 30:
            case 54:
            case 69:
                this.changed = true;
                break;
            case 8:
                this.partnerId = this.canvas.playerState.skillBag.getIntValue(0, this.canvas.backpackScreen.hoverIndex);
                this.partnerName = this.canvas.playerState.skillBag.getString(4, this.canvas.backpackScreen.hoverIndex);
                break;
            case 9:
            case 36:
            case 40:
                this.partnerId = this.canvas.backpackScreen.hireList.getIntValue(0, this.canvas.backpackScreen.pageIndex - 1);
                break;
            case 28:
                this.partnerId = this.canvas.playerState.sideTable.getIntValue(0, this.canvas.backpackScreen.cursorIndex);
                this.partnerName = this.canvas.playerState.sideTable.getString(1, this.canvas.backpackScreen.cursorIndex);
                break;
            case 70:
                this.partnerId = this.canvas.playerState.sideTable.getIntValue(0, this.canvas.backpackScreen.selectedRow);
                this.partnerName = this.canvas.playerState.sideTable.getString(1, this.canvas.backpackScreen.selectedRow);
                break;
            case 12:
            case 13:
            case 14:
            case 17:
            case 33:
            case 67:
            case 79:
                this.inputs[2] = "1";
                break;
            case 32:
                this.inputs[0] = "" + this.canvas.playerState.tradeGold;
                this.inputs[1] = "" + this.canvas.playerState.tradeSilver;
                break;
            case 65:
            case 68:
                this.inputs[0] = "0";
                this.inputs[1] = "0";
                break;
            case 53:
                // A bid starts at the listing's current price.
                this.inputs[2] = "" + this.canvas.backpackScreen.guildMemberList.getIntValue(3, this.canvas.backpackScreen.anchorX);
                break;
            default:
                break;
        }
        return mode;
    }

    @Override
    public void paint(CanvasPainter graphics) {
        switch (this.currentMode) {
            case 2:
                this.drawEquipmentMenu(graphics);
                break;
            case 5:
            case 41:
            case 42:
            case 43:
                this.drawItemMenu(graphics);
                break;
            case 8:
                this.drawTeamMenu(graphics);
                break;
            case 9:
            case 36:
            case 40:
                this.drawPlayerMenu(graphics);
                break;
            case 12:
            case 13:
            case 14:
            case 17:
            case 33:
            case 67:
            case 79:
                this.drawAmountForm(graphics);
                break;
            case 32:
            case 65:
            case 68:
                this.drawMoneyForm(graphics);
                break;
            case 27:
                this.drawPetMenu(graphics);
                break;
            case 69:
                this.drawPetPage(graphics);
                break;
            case 28:
            case 70:
                this.drawFriendMenu(graphics);
                break;
            case 29:
            case 54:
                // The back key closes these pages here, before the BackpackScreen page can take it
                // as its own.
                if (GameView.lastAction == 4) {
                    GameView.lastAction = NO_ACTION;
                    this.cancel();
                }
                if (this.currentMode == 29) {
                    this.canvas.backpackScreen.drawDefaultSlots(graphics);
                } else {
                    this.canvas.backpackScreen.drawSecondaryDefault(graphics);
                }
                break;
            case 30:
                this.canvas.backpackScreen.drawGainDefault(graphics);
                break;
            case 31:
            case 75:
                this.drawRankingMenu(graphics);
                break;
            case 37:
                this.drawMailMenu(graphics);
                break;
            case 39:
            case 63:
            case 64:
            case 66:
                this.drawScreenMenu(graphics);
                break;
            case 72:
                this.drawRebirthMenu(graphics);
                break;
            case 20:
                this.canvas.mapRenderer.magicFlag.drawQuestOptions(graphics);
                break;
            case 85:
                this.drawHireMenu(graphics);
                break;
            case 16:
                this.drawListingCommands(graphics);
                break;
            case 18:
                this.drawListingTip(graphics);
                break;
            case 53:
                this.drawListingMenu(graphics);
                break;
            case 45:
                this.drawHotKeyMenu(graphics);
                break;
            case 86:
                this.drawFarmMenu(graphics);
                break;
            default:
                break;
        }
    }

    /**
     * Draws a list of count rows at (x, y) and handles the keys and touches of the frame. Row r
     * shows label number (map >> 4r) & 15 of labels (labelAt), in a box itemWidth characters wide. Returns
     * that label number when the row under the cursor is confirmed (or touched a second time), -2
     * on back, and -999 otherwise. selectedIndex holds the cursor row.
     */
    public int showMenu(CanvasPainter graphics, String labels, int itemWidth, int count, long map, int x, int y) {
        final int boxWidth = itemWidth * 16 + 20;
        Scene.current.setItem(4, 0, 0, Display.width, Display.height);
        this.canvas.drawFrame(graphics, x, y, boxWidth, count * ROW + 20);
        int rowY = y;
        for (int row = 0; row < count; ++row) {
            Scene.current.setItem(ROW_AREA + row, x, rowY, boxWidth, ROW);
            graphics.setColor(row == this.selectedIndex ? 15485982 : 16777215);
            final String label = labelAt(labels, itemWidth, (int) (map >>> row * 4) & 15);
            graphics.drawStringInBox(label, 0, label.length(), x + (boxWidth >> 1), rowY, 17);
            rowY += ROW;
        }
        switch (GameView.lastAction) {
            case 4:
                return BACK;
            case 5:
            case 12:
            case 23:
                return (int) (map >>> this.selectedIndex * 4) & 15;
            case 9:
            case 19:
                this.selectedIndex = GameView.prevIndex(this.selectedIndex, count, true);
                return NO_CHOICE;
            case 15:
            case 20:
                this.selectedIndex = GameView.nextIndex(this.selectedIndex, count, true);
                return NO_CHOICE;
            default:
                final int touched = this.maskedValue(ROW_AREA, 65280, 255);
                if (touched < 0 || touched >= count) {
                    return NO_CHOICE;
                }
                if (touched != this.selectedIndex) {
                    this.selectedIndex = touched;
                    return NO_CHOICE;
                }
                return (int) (map >>> touched * 4) & 15;
        }
    }

    /**
     * Label number of labels: the number-th of the labels separated by '|' (the chat's sender
     * actions), or else the itemWidth characters from number * itemWidth.
     */
    private static String labelAt(String labels, int itemWidth, int number) {
        if (labels.indexOf('|') < 0) {
            return labels.substring(number * itemWidth, number * itemWidth + itemWidth);
        }
        int start = 0;
        for (int i = 0; i < number; ++i) {
            start = labels.indexOf('|', start) + 1;
        }
        final int end = labels.indexOf('|', start);
        return end < 0 ? labels.substring(start) : labels.substring(start, end);
    }

    /** Draws a popup list centred on the screen under a caption, with the soft keys. */
    private int showPopup(CanvasPainter graphics, String caption, String labels, int itemWidth, int count, long map) {
        final int x = Display.width - (itemWidth * 16 + 20) >> 1;
        final int y = Display.height - (count * ROW + 20) >> 1;
        if (caption != null) {
            GameScreen.drawOutlinedText(graphics, caption, Display.width >> 1, y - ROW, 15893260, 1782066, 17);
        }
        GameScreen.setLeftKey("\u786e\u5b9a", 16751929, 0);
        GameScreen.setRightKey("\u8fd4\u56de", 16751929, 0);
        return this.showMenu(graphics, labels, itemWidth, count, map, x, y);
    }

    /** The map of count rows showing labels 0 to count - 1 in order. */
    private static long inOrder(int count) {
        long map = 0;
        for (int row = count - 1; row >= 0; --row) {
            map = map << 4 | row;
        }
        return map;
    }

    /** The digits of text as a number; 0 when it has none. */
    private static int amountOf(String text) {
        int amount = 0;
        for (int i = 0; i < text.length(); ++i) {
            final char c = text.charAt(i);
            if (c >= '0' && c <= '9') {
                amount = amount * 10 + (c - '0');
            }
        }
        return amount;
    }

    /** Appends text to the form labels, cut or padded with spaces to width characters. */
    private void addFormLabel(String text, int width) {
        for (int i = 0; i < width; ++i) {
            this.formLabels.append(i < text.length() ? text.charAt(i) : ' ');
        }
    }

    /** Asks the server for every profile block of a player and shows the first page (29). */
    private void viewPlayer(int playerId) {
        this.canvas.sendPacket(PacketHandler.packet16847(playerId, VIEW_MASK), WAIT_PROFILE, this, 29);
    }

    /** Invites a player into the team, founding the team first when the hero has none. */
    private void inviteToTeam(int playerId) {
        if (this.canvas.playerState.teamId <= 0) {
            this.canvas.send(this.canvas.playerState.packet16752(), true);
        }
        this.canvas.send(this.canvas.playerState.packet16754(1, playerId), true);
        this.cancel();
    }

    /** Opens the number input whose text GameScreen puts into inputs. */
    private void openAmountInput(int type, String current) {
        this.canvas.inputDialog.onRecord("\u8f93\u5165\u6570\u5b57", current, 9, type);
    }

    private void drawEquipmentMenu(CanvasPainter graphics) {
        // A worn item is also refined (BackpackScreen mode 115, the target picked over the bag).
        final boolean worn = !this.canvas.playerState.skillSlotsA.slots[this.canvas.backpackScreen.flag].isEmpty();
        switch (this.showPopup(graphics, null, "\u5378  \u4e0b\u70bc  \u5316", 4, worn ? 2 : 1, 0x10L)) {
            case BACK:
                this.cancel();
                break;
            case 0: {
                // The item goes into the first free bag slot here; BackpackScreen sends the whole
                // equipment when its screen is left (changed).
                final int slot = this.canvas.backpackScreen.flag;
                final ItemDataTable equipment = this.canvas.playerState.skillSlotsA;
                if (!equipment.slots[slot].isEmpty()) {
                    final int free = this.canvas.playerState.bag.findFreeSlot();
                    if (free < 0) {
                        this.canvas.dialogs.toast("\u80cc\u5305\u5df2\u6ee1");
                        break;
                    }
                    this.canvas.playerState.bag.swapSlot(free, equipment, slot);
                    this.canvas.playerState.updateAppearance(slot);
                    this.selectedItem = equipment.slots[slot];
                    this.equipmentEdited = true;
                }
                this.cancel();
                break;
            }
            case 1:
                this.canvas.backpackScreen.focusIndex2 = this.canvas.backpackScreen.flag;
                this.canvas.backpackScreen.setPendingMode(115);
                this.cancel();
                break;
            default:
                break;
        }
    }

    private void drawItemMenu(CanvasPainter graphics) {
        final ItemDataTable bag = this.canvas.playerState.bag;
        long map;
        int count = 1;
        String caption = null;
        switch (this.currentMode) {
            case 5:
                // Consumables are used, other items are put on; either can be dropped.
                map = bag.slots[this.itemIndex].isSpecial() ? 0x20L : 0x21L;
                count = 2;
                caption = ItemDataTable.getItemName(bag.slots[this.itemIndex].id);
                // A gem (its tip's effect 27, N级镶嵌宝石) is inlaid and a stone (effect 48, 强化)
                // strengthens; equipment is refined, and unbound when it is bound.
                final Actor2 stack = bag.slots[this.itemIndex];
                if (stack.isSpecial() && ItemDataTable.lookupSubEntry(stack.id, 27) >= 0) {
                    map |= 5L << 4 * count++;
                }
                if (stack.isSpecial() && ItemDataTable.lookupSubEntry(stack.id, 48) >= 0) {
                    map |= 6L << 4 * count++;
                }
                if (!stack.isSpecial()) {
                    map |= 8L << 4 * count++;
                }
                if (!stack.isSpecial() && stack.isBound()) {
                    map |= 7L << 4 * count++;
                }
                break;
            case 42:
                map = 3L;
                caption = ItemDataTable.getItemName(bag.slots[this.itemIndex].id);
                break;
            case 41:
                map = 4L;
                break;
            default:
                map = 0L;
                break;
        }
        final int choice = this.showPopup(graphics, caption, ITEM_LABELS, 4, count, map);
        switch (choice) {
            case BACK:
                this.cancel();
                break;
            case 0:
                // Bag items are container 0, the second bag is container 3.
                this.confirmTarget = "";
                this.canvas.sendPacket(PacketHandler.createUsePacket((byte) (this.currentMode == 43 ? 3 : 0), this.itemIndex, 1), WAIT_USE);
                break;
            case 1:
                this.canvas.sendPacket(PacketHandler.packet16659(this.itemIndex), WAIT_EQUIP);
                this.cancel();
                break;
            case 2:
                this.targetId = this.itemIndex;
                this.canvas.inputDialog.onRecord("\u8bf7\u8f93654321", "", 8, 22);
                this.cancel();
                break;
            case 3:
                this.canvas.send(BackpackScreen.newFlagPacket(true, this.itemIndex), true);
                this.cancel();
                break;
            case 4:
                this.canvas.send(BackpackScreen.newFlagPacket(false, this.itemIndex), true);
                this.cancel();
                break;
            case 5:
            case 6:
            case 7:
            case 8: {
                // The target is picked over the bag (drawFarm); this item is the one it is done with.
                this.canvas.backpackScreen.focusIndex2 = this.itemIndex;
                this.canvas.backpackScreen.setPendingMode(ITEM_MODES[choice - 5]);
                this.cancel();
                break;
            }
            default:
                break;
        }
        if (GameView.lastAction == (0x5000000 | WAIT_USE)) {
            this.cancel();
            if (this.canvas.dialogResult == 0 && this.confirmTarget.length() > 0) {
                this.canvas.dialogs.toast(this.confirmTarget);
            }
        }
    }

    private void drawTeamMenu(CanvasPainter graphics) {
        final RecordTable team = this.canvas.playerState.skillBag;
        final int row = this.canvas.backpackScreen.hoverIndex;
        final int heroId = this.canvas.mapRenderer.player.id;
        long map;
        int count;
        if (this.partnerId == heroId) {
            map = 4L;
            count = 1;
        } else if (team.getIntValue(0, 0) == heroId) {
            map = 0x3210L;
            count = 4;
        } else {
            map = 0x10L;
            count = 2;
        }
        switch (this.showPopup(graphics, team.getString(4, row), TEAM_LABELS, 4, count, map)) {
            case BACK:
                this.cancel();
                break;
            case 0:
                this.canvas.openEditor(13, "");
                break;
            case 1:
                this.viewPlayer(this.partnerId);
                break;
            case 2:
                this.canvas.send(this.canvas.playerState.packet16757(row), true);
                this.cancel();
                break;
            case 3:
                this.canvas.send(this.canvas.playerState.packet16764(row), true);
                this.cancel();
                break;
            case 4:
                this.canvas.send(PacketHandler.packet16769(), true);
                this.cancel();
                break;
            default:
                break;
        }
    }

    private void drawPlayerMenu(CanvasPainter graphics) {
        final String name = this.canvas.backpackScreen.hireList.getString(1, this.canvas.backpackScreen.pageIndex - 1);
        long map;
        int count;
        switch (this.currentMode) {
            case 36:
                map = 0x43210L;
                count = 5;
                break;
            case 9:
                map = 0x3210L;
                count = 4;
                break;
            default:
                map = 0x10L;
                count = 2;
                break;
        }
        if ((this.canvas.backpackScreen.hireList.getByte((byte) 6, this.canvas.backpackScreen.pageIndex - 1) & 2) != 0) {
            map |= 5L << 4 * count++;
        }
        switch (this.showPopup(graphics, name, PLAYER_LABELS, 4, count, map)) {
            case BACK:
                this.cancel();
                break;
            case 0:
                this.viewPlayer(this.partnerId);
                break;
            case 1:
                this.canvas.openEditor(14, "");
                break;
            case 2:
                this.canvas.dialogs.showDialog(203, null, 1, 1);
                break;
            case 3:
                this.inviteToTeam(this.partnerId);
                break;
            case 4:
                // The trade screen (BackpackScreen mode 53) opens once the server has started
                // the trade; its slot marks start empty.
                this.canvas.backpackScreen.initBuffers();
                this.cancel();
                this.canvas.sendPacket(this.canvas.playerState.packet16810(this.partnerId), WAIT_TRADE, this.canvas.backpackScreen, 53);
                break;
            case 5:
                // Purchases from the stall name its owner as a shop names its list (itemId).
                this.canvas.backpackScreen.itemId = this.partnerId;
                this.cancel();
                this.canvas.sendPacket(BackpackScreen.newRequest(this.partnerId, 0), WAIT_STALL, this.canvas.backpackScreen, 88);
                break;
            default:
                break;
        }
        switch (GameView.lastAction) {
            case 0x3000000 | 203:
                this.canvas.sendPacket(PacketHandler.packet16686(this.partnerId, false), WAIT_FRIEND, FRIEND_NOTICE);
                break;
            case 0x5000000 | WAIT_FRIEND:
                this.cancel();
                if (this.canvas.dialogResult == 0) {
                    this.canvas.dialogs.showDialog(204, null, 1, 0);
                }
                break;
            default:
                break;
        }
    }

    private void drawFriendMenu(CanvasPainter graphics) {
        final int row = this.currentMode == 28 ? this.canvas.backpackScreen.cursorIndex : this.canvas.backpackScreen.selectedRow;
        final String name = this.canvas.playerState.sideTable.getString(1, row);
        final int choice;
        if (this.currentMode == 28) {
            choice = this.showPopup(graphics, name, FRIEND_LABELS, 4, 5, 0x43210L);
        } else {
            // A relation: whisper, view, remove (with the same request as a friend).
            choice = this.showPopup(graphics, name, RELATION_LABELS, 4, 3, 0x410L);
        }
        switch (choice) {
            case BACK:
                this.cancel();
                break;
            case 0:
                this.canvas.openEditor(13, "");
                break;
            case 1:
                this.viewPlayer(this.partnerId);
                break;
            case 2:
                this.inviteToTeam(this.partnerId);
                break;
            case 3:
                // GameScreen keeps the text in note and asks with dialog 315.
                this.canvas.inputDialog.onRecord("\u8f93\u5165\u7559\u8a00", "", 40, 20);
                break;
            case 4:
                if (this.currentMode == 70) {
                    // Ending a master or apprentice relation asks for the confirmation digits;
                    // GameScreen (input 21) then sends packet16673 for partnerId.
                    this.canvas.inputDialog.onRecord("\u8bf7\u8f93654321", "", 8, 21);
                    break;
                }
                this.canvas.send(PacketHandler.packet16686(this.partnerId, true), true);
                this.cancel();
                break;
            default:
                break;
        }
        if (GameView.lastAction == (0x3000000 | 315)) {
            this.canvas.send(PacketHandler.packet16774(this.partnerId, this.note, 0), true);
            this.cancel();
        }
    }

    /**
     * The amount popups. Row 0 shows the amount and opens its input, row 1 confirms. The shop
     * popups show the unit price of the cell under the shop cursor above the list.
     */
    private void drawAmountForm(CanvasPainter graphics) {
        final BackpackScreen shop = this.canvas.backpackScreen;
        this.formLabels.setLength(0);
        this.addFormLabel("\u6570\u91cf:" + this.inputs[2], 8);
        this.addFormLabel("\u786e\u5b9a", 8);
        final int amount = amountOf(this.inputs[2]);
        if (this.currentMode == 13 || this.currentMode == 67) {
            this.canvas.drawCoinBar(this.firstField, this.secondField, Display.width >> 1, (Display.height - 60 >> 1) - 2 * ROW, 2, true);
        }
        switch (this.showPopup(graphics, null, this.formLabels.toString(), 8, 2, 0x10L)) {
            case BACK:
                this.cancel();
                break;
            case 0:
                this.openAmountInput(8, this.inputs[2]);
                break;
            case 1:
                if (amount <= 0) {
                    this.cancel();
                    break;
                }
                switch (this.currentMode) {
                    case 12: {
                        // The own item sits in the right half of the shop grid.
                        final Actor2 item = this.canvas.playerState.bag.slots[shop.cursorRow * 4 + shop.column - 4 + shop.rowOffset];
                        shop.sendAction(Math.min(amount, item.isSpecial() ? item.level : 1));
                        break;
                    }
                    case 13:
                    case 67:
                        shop.useItem(amount, shop.cursorRow * 4 + shop.column);
                        break;
                    case 14:
                        this.canvas.send(PacketHandler.packetIntByte(shop.itemId, amount), true);
                        break;
                    case 17:
                    case 79:
                        // As the mall's one-piece purchase sends it, with the amount for its 1.
                        this.canvas.sendPacket(PacketHandler.packetIntsFlag(shop.itemId, shop.dataHolder.getIntValue(2, this.itemIndex), amount, false), WAIT_BUY, -1);
                        break;
                    default:
                        // At most the whole stack goes into the trade.
                        shop.dataBuf[this.firstVisibleIndex] = (byte) Math.min(amount, this.canvas.playerState.bag.slots[this.firstVisibleIndex].level);
                        break;
                }
                this.cancel();
                break;
            default:
                break;
        }
    }

    /** The money popups: gold (row 0), copper (row 1), confirm (row 2). */
    private void drawMoneyForm(CanvasPainter graphics) {
        this.formLabels.setLength(0);
        this.addFormLabel("\u91d1\u5e01:" + this.inputs[0], 8);
        this.addFormLabel("\u94dc\u5e01:" + this.inputs[1], 8);
        this.addFormLabel("\u786e\u5b9a", 8);
        switch (this.showPopup(graphics, null, this.formLabels.toString(), 8, 3, 0x210L)) {
            case BACK:
                this.cancel();
                break;
            case 0:
                this.openAmountInput(6, this.inputs[0]);
                break;
            case 1:
                this.openAmountInput(7, this.inputs[1]);
                break;
            case 2: {
                final PacketHandler player = this.canvas.playerState;
                final int gold = amountOf(this.inputs[0]);
                final int copper = amountOf(this.inputs[1]);
                if (this.currentMode == 32) {
                    player.tradeGold = Math.min(gold, player.money);
                    player.tradeSilver = Math.min(copper, player.points);
                } else if (gold > 0 || copper > 0) {
                    // A stall price is in gold when one is given, else in copper (kind 0 or 1).
                    final boolean pet = this.currentMode == 68;
                    final int slot = pet ? this.canvas.backpackScreen.selectedIndex : this.slotIndex;
                    this.canvas.send(PacketHandler.packet16809(pet, slot, 1, (byte) (gold > 0 ? 0 : 1), gold > 0 ? gold : copper), true);
                    if (pet) {
                        player.slotHits[slot] = gold;
                        player.slotTotals[slot] = gold > 0 ? 0 : copper;
                    }
                }
                this.cancel();
                break;
            }
            default:
                break;
        }
    }

    private void drawPetMenu(CanvasPainter graphics) {
        final int pet = this.canvas.backpackScreen.selectedIndex;
        switch (this.showPopup(graphics, this.canvas.playerState.units[pet].name, PET_LABELS, 4, 2, 0x10L)) {
            case BACK:
                this.cancel();
                break;
            case 0:
                this.setPendingMode(69);
                break;
            case 1:
                this.canvas.send(PacketHandler.packet16788((byte) pet), true);
                this.cancel();
                break;
            default:
                break;
        }
    }

    /** Name, level, experience and the twelve attributes of the pet under the pet cursor. */
    private void drawPetPage(CanvasPainter graphics) {
        final MapObjectDef pet = this.canvas.playerState.units[this.canvas.backpackScreen.selectedIndex];
        this.drawBackground(graphics, 0, 0, Display.width, Display.height);
        GameScreen.drawOutlinedText(graphics, pet.name, Display.width >> 1, 10, 15893260, 1782066, 17);
        final BitmapImage digits = this.images.getEntry(265);
        GameScreen.drawShadowLabel(graphics, "\u7b49\u7ea7", 10, 10 + ROW, 13364188, 14631, 20);
        GameScreen.drawPaddedNumber(graphics, digits, 10 + 36, 10 + ROW + 3, pet.width, 0, false, 20, 8, 14);
        GameScreen.drawShadowLabel(graphics, "\u7ecf\u9a8c", Display.width >> 1, 10 + ROW, 13364188, 14631, 20);
        GameScreen.drawPaddedNumber(graphics, digits, (Display.width >> 1) + 36, 10 + ROW + 3, pet.height, 0, false, 20, 8, 14);
        int rowY = 10 + 2 * ROW;
        for (int i = 0; i < 12; ++i) {
            final int x = i % 2 == 0 ? 10 : Display.width >> 1;
            GameScreen.drawShadowLabel(graphics, ItemDataTable.attributeNames[i], x, rowY, 13364188, 14631, 20);
            GameScreen.drawPaddedNumber(graphics, digits, x + ItemDataTable.attributeNames[i].length() * 16 + 4, rowY + 3, pet.times[i], 0, false, 20, 8, 14);
            if (i % 2 == 1) {
                rowY += ROW;
            }
        }
        GameScreen.setRightKey("\u8fd4\u56de", 16751929, 0);
        Scene.current.setItem(4, 0, 0, Display.width, Display.height);
        if (GameView.lastAction == 4) {
            if (this.shopMode) {
                this.cancel();
            } else {
                this.setPendingMode(27);
            }
        }
    }

    private void drawRankingMenu(CanvasPainter graphics) {
        final boolean titled = this.currentMode == 75;
        final int count = titled ? this.titles.length() / 5 : this.titles.length() > 0 ? 10 : 9;
        final int choice = this.showPopup(graphics, null, titled ? this.titles : RANK_LABELS, 5, count, inOrder(count));
        if (choice == BACK) {
            if (titled) {
                this.setPendingMode(31);
            } else {
                this.cancel();
            }
        } else if (choice == 9 && !titled) {
            this.setPendingMode(75);
        } else if (choice >= 0) {
            final int rankType = titled ? choice + 9 : choice;
            this.canvas.backpackScreen.rankType = rankType;
            this.cancel();
            this.canvas.sendPacket(PacketHandler.packet16826(rankType), WAIT_STATUS, this.canvas.backpackScreen, RANKINGS_MODE);
        }
    }

    /**
     * Popup 16 (查看 on BackpackScreen mode 37): the tip of the item of the consignment listing
     * under the list cursor (row anchorX of guildMemberList, its item in items); back or confirm
     * closes it, and so does an empty page.
     */
    private void drawListingCommands(CanvasPainter graphics) {
        switch (this.showPopup(graphics, null, "\u67e5\u770b\u7269\u54c1\u5bc4\u5356\u7269\u54c1", 4, 2, 0x10L)) {
            case BACK:
                this.cancel();
                break;
            case 0:
                this.setPendingMode(18);
                break;
            case 1:
                this.cancel();
                this.canvas.backpackScreen.setPendingMode(46);
                break;
            default:
                break;
        }
    }

    private void drawListingTip(CanvasPainter graphics) {
        final BackpackScreen list = this.canvas.backpackScreen;
        if (list.items == null || list.anchorX >= list.items.count) {
            this.cancel();
            return;
        }
        this.canvas.drawItemTip(graphics, 42, 20 - Display.height, list.items.slots[list.anchorX], 0L, 0, false, false);
        GameScreen.setRightKey("\u8fd4\u56de", 16751929, 0);
        Scene.current.setItem(4, 0, 0, Display.width, Display.height);
        switch (GameView.lastAction) {
            case 4:
            case 5:
            case 12:
            case 23:
                this.cancel();
                break;
            default:
                break;
        }
    }

    /**
     * Popup 53 (a listing confirmed on BackpackScreen mode 37): the bid typed (input 8, starting at the current
     * price, column 3) and, when the listing has one (column 4), the buyout price. Either is sent
     * with the listing id (column 0) as packet16803, answered by status only.
     */
    private void drawListingMenu(CanvasPainter graphics) {
        final BackpackScreen list = this.canvas.backpackScreen;
        final RecordTable listings = list.guildMemberList;
        final int row = list.anchorX;
        final int buyout = listings.getIntValue(4, row);
        this.formLabels.setLength(0);
        this.addFormLabel("\u51fa\u4ef7:" + this.inputs[2], 8);
        this.addFormLabel("\u7ade  \u4ef7", 8);
        this.addFormLabel("\u4e00\u53e3\u4ef7", 8);
        final String caption = ItemDataTable.getItemName(list.items.slots[row].id);
        switch (this.showPopup(graphics, caption, this.formLabels.toString(), 8, buyout != 0 ? 3 : 2, 0x210L)) {
            case BACK:
                this.cancel();
                break;
            case 0:
                this.openAmountInput(8, this.inputs[2]);
                break;
            case 1: {
                final int amount = amountOf(this.inputs[2]);
                if (amount > 0) {
                    this.canvas.send(PacketHandler.packet16803(listings.getIntValue(0, row), amount), true);
                }
                this.cancel();
                break;
            }
            case 2:
                this.canvas.send(PacketHandler.packet16803(listings.getIntValue(0, row), buyout), true);
                this.cancel();
                break;
            default:
                break;
        }
    }

    private void drawMailMenu(CanvasPainter graphics) {
        final BackpackScreen screens = this.canvas.backpackScreen;
        final RecordTable mails = screens.buttonModel;
        final int row = screens.lastItemId;
        // Column 2 holds the mail's attachments (the cells of the attachment page): 取附件 shows
        // for a mail that has some.
        final int attachments = mails.getByte((byte) 2, row);
        switch (this.showPopup(graphics, mails.getString(1, row), "\u9605  \u8bfb\u53d6\u9644\u4ef6 ", 4, attachments != 0 ? 2 : 1, 0x10L)) {
            case BACK:
                this.cancel();
                break;
            case 0:
            case 1:
                // 阅读 and 取附件 open the attachment page (mode 29), which shows the mail's text
                // and attachments once they are in (16845, BackpackScreen.readMail); its 取附件
                // takes those of mailId. Column 6 is 8 for a mail already read.
                screens.mailId = mails.getIntValue(0, row);
                screens.attachmentMask = (byte) attachments;
                mails.setByte((byte) 6, row, (byte) 8);
                this.cancel();
                this.canvas.sendPacket(PacketHandler.packet16845(screens.mailId), WAIT_STATUS, screens, 29);
                break;
            default:
                break;
        }
    }

    /** The menus that lead to BackpackScreen's screens: 39 character, 63 system, 64 mall, 66 social. */
    private void drawScreenMenu(CanvasPainter graphics) {
        final BackpackScreen screens = this.canvas.backpackScreen;
        final int choice;
        switch (this.currentMode) {
            case 39:
                choice = this.showPopup(graphics, null, CHARACTER_LABELS, 4, 6, 0x543210L);
                break;
            case 63:
                choice = this.showPopup(graphics, null, SYSTEM_LABELS, 4, 3, 0x210L);
                break;
            case 64:
                choice = this.showPopup(graphics, null, "\u5546  \u57ce", 4, 1, 0L);
                break;
            default:
                choice = this.showPopup(graphics, null, SOCIAL_LABELS, 4, 6, 0x543210L);
                break;
        }
        if (choice == BACK) {
            this.cancel();
        } else if (this.currentMode == 66 && choice == 2) {
            // GameScreen keeps the name in searchName and asks with dialog 124.
            this.canvas.inputDialog.onRecord("\u8f93\u5165\u73a9\u5bb6\u540d\u5b57", "", 16, 12);
        } else if (this.currentMode == 39 && choice == 0) {
            this.cancel();
            this.canvas.sendPacket(PacketHandler.statusRequest(127), WAIT_STATUS, screens, 22);
        } else if (this.currentMode == 39 && choice == 5) {
            // The bag with its stall marks comes first (16807 kind 0, as the stall's side menu asks
            // for its stall; flag 0: the items, not the pets).
            this.cancel();
            this.canvas.sendPacket(PacketHandler.packetByteFlag((byte) 0, false), WAIT_STALL, screens, 86);
        } else if (this.currentMode == 39 && choice == 4) {
            // The achievements the role has earned come first (16669, readEffects builds the list).
            this.cancel();
            this.canvas.sendPacket(PacketHandler.packet16669(), WAIT_STATUS, screens, 116);
        } else if (this.currentMode == 39 && (choice == 1 || choice == 3)) {
            // The equipment with the bag, or the bag with the second bag, comes from the server
            // first, as the icon wheel asks for them (BackpackScreen.drawMenuWheel).
            this.cancel();
            if (choice == 1) {
                this.canvas.sendPacket(ItemDataTable.buildPacket(9, 9, false), WAIT_EQUIPMENT, screens, 23);
            } else {
                this.canvas.sendPacket(ItemDataTable.buildPacket(10, 10, true), WAIT_BAG, screens, 24);
            }
        } else if (this.currentMode == 66 && choice >= 4) {
            // The relation lists come from the server first (16758), as the friend list's do.
            this.cancel();
            this.canvas.sendPacket(PacketHandler.createFilteredRequest(RELATION_BITS[choice - 4]), WAIT_RELATIONS, screens, SCREEN_MODES[8 + choice]);
        } else if (this.currentMode == 63 && choice == 1) {
            this.cancel();
            this.canvas.gameClientScreen.openNetworkSettings();
        } else if (choice >= 0) {
            this.cancel();
            if (this.currentMode == 66 && choice == 1) {
                // The nearby players come from the map's sprites, as the icon wheel lists them.
                screens.updateInventory();
            }
            screens.setPendingMode(SCREEN_MODES[this.currentMode == 39 ? choice : this.currentMode == 63 ? 4 + choice : this.currentMode == 64 ? 7 : 8 + choice]);
        }
        switch (GameView.lastAction) {
            case 0x3000000 | 124:
                this.canvas.sendPacket(PacketHandler.packet16672(this.searchName, false), WAIT_GUILD);
                break;
            case 0x5000000 | WAIT_GUILD:
                this.cancel();
                if (this.canvas.dialogResult == 0) {
                    this.canvas.dialogs.showDialog(361, null, 1, 0);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Puts the fight skill under the skill panel's cursor (BackpackScreen mode 25,
     * battle.targetItemId) on one of the hero's five battle hot-keys, shown as the strip the
     * battle bars draw (BackpackScreen.drawBoard); the hot-key's own key (8, 10, 14, 16, 17) or a
     * touch on its cell picks it. The hot-keys go to the server (16890) and are kept as the saved
     * set the battle reads (getSlotValue).
     */
    private void drawHotKeyMenu(CanvasPainter graphics) {
        final int x = Display.width - 5 * CellLayout.cellStepX >> 1;
        final int y = Display.height - CellLayout.cellHeight >> 1;
        this.canvas.drawFrame(graphics, x - 10, y - 30, 5 * CellLayout.cellStepX + 20, CellLayout.cellHeight + 44);
        GameScreen.drawOutlinedText(graphics, GameScreen.guildNames[this.canvas.battle.targetItemId] + " \u6218\u6597\u5feb\u952e", Display.width >> 1, y - 26, 15893260, 1782066, 17);
        this.canvas.backpackScreen.drawBoard(graphics, x, y, true);
        for (int slot = 0; slot < HOT_KEYS.length; ++slot) {
            this.setItem(HOT_KEYS[slot], CellLayout.cellStepX * slot + x, y, CellLayout.cellWidth, CellLayout.cellHeight);
        }
        GameScreen.setRightKey("\u8fd4\u56de", 16751929, 0);
        if (GameView.lastAction == 4) {
            this.cancel();
        }
        for (int slot = 0; slot < HOT_KEYS.length; ++slot) {
            if (GameView.lastAction == HOT_KEYS[slot]) {
                final BackpackScreen screens = this.canvas.backpackScreen;
                screens.equipItem(this.canvas.battle.targetItemId, slot, true);
                screens.swapSlots(false);
                this.canvas.send(PacketHandler.packet16890(true, (byte) 0), true);
                this.cancel();
            }
        }
    }

    /** Confirms the rebirth or class change chosen on BackpackScreen: class, race and look. */
    private void drawRebirthMenu(CanvasPainter graphics) {
        final BackpackScreen choice = this.canvas.backpackScreen;
        final String caption = "\u91cd\u751f\u4e3a" + choice.getRaceName(choice.marriageKindB) + choice.getClassName(choice.marriageKindA);
        switch (this.showPopup(graphics, caption, "\u786e  \u5b9a", 4, 1, 0L)) {
            case BACK:
                this.cancel();
                // Either way the talk with the NPC is over: the map takes the keys again.
                this.canvas.mapRenderer.magicFlag.resetScript();
                break;
            case 0:
                this.canvas.send(PacketHandler.packetThreeBytes((byte) choice.marriageKindA, (byte) choice.marriageKindB, (byte) choice.marriageKindC), true);
                this.cancel();
                this.canvas.mapRenderer.magicFlag.resetScript();
                break;
            default:
                break;
        }
    }

    /** The farm's actions: 播种, 使用, 售卖 (the farm store's actions 0, 6 and 5). */
    private void drawFarmMenu(CanvasPainter graphics) {
        final int choice = this.showPopup(graphics, null, "\u64ad  \u79cd\u4f7f  \u7528\u552e  \u5356", 4, 3, 0x210L);
        if (choice == BACK) {
            this.cancel();
        } else if (choice >= 0) {
            this.cancel();
            this.canvas.backpackScreen.openFarmStore(FARM_ACTIONS[choice]);
        }
    }

    /** Hires the partner under the hire list's cursor; the answer lists those still for hire. */
    private void drawHireMenu(CanvasPainter graphics) {
        final PetSprite partner = this.canvas.backpackScreen.partners[this.canvas.backpackScreen.hoverIndex];
        switch (this.showPopup(graphics, partner.name, "\u96c7  \u4f63", 4, 1, 0L)) {
            case BACK:
                this.cancel();
                break;
            case 0:
                this.cancel();
                this.canvas.sendPacket(BackpackScreen.createPacket(partner.moveStep, 0, true), WAIT_PARTNER);
                break;
            default:
                break;
        }
    }

    /** Reopens the current popup from its first row; GameScreen calls it once a whisper is sent. */
    public void refresh() {
        this.setPendingMode(this.currentMode);
    }

    /**
     * Prepares the comparison GameScreen draws beside the tip of stack: stack against the item
     * the hero wears in the same slot.
     */
    public void select(Actor2 stack) {
        final int slot = this.canvas.playerState.getSlotIndex(stack.id);
        this.canvas.buildComparison(stack, slot >= 0 ? this.canvas.playerState.skillSlotsA.slots[slot] : NOTHING);
    }

    /** Dark panel with a border, the background of the popup pages. */
    public void drawBackground(CanvasPainter graphics, int x, int y, int width, int height) {
        graphics.setColor(2372400);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(14849063);
        graphics.drawRect(x, y, width - 1, height - 1);
    }

    /**
     * Tip of selectedItem on the equipment screen (BackpackScreen mode 23), its bottom edge on the
     * soft-key bar (a negative y anchors the tip by its bottom).
     */
    public void drawDetail(CanvasPainter graphics) {
        if (this.selectedItem != null && !this.selectedItem.isEmpty()) {
            this.canvas.drawItemTip(graphics, 42, 20 - Display.height, this.selectedItem, 0L, 0, false, false);
        }
    }

    /**
     * Profile card of the player BackpackScreen.readLayout read last (name, level, race and class):
     * the chat window shows it after 查看资料. Back returns owner to its message list (mode 1).
     */
    public void drawDetail(CanvasPainter graphics, Scene owner) {
        final BackpackScreen profile = this.canvas.backpackScreen;
        final int top = Display.height - 100 >> 1;
        this.drawBackground(graphics, 0, top, Display.width, 100);
        if (this.targetIndex < 0) {
            this.targetIndex = 0;
        }
        profile.drawFittedText(graphics, profile.title, this.targetIndex >> 1, 1, Display.width >> 1, top + 10, Display.width - 20, 16777096, 17);
        ++this.targetIndex;
        final int level = profile.prices[profile.offsets[3] + 1];
        profile.drawPlayerCard(graphics, profile.prices[profile.offsets[7] + 1], profile.prices[profile.offsets[7] + 2], 0, level, profile.title, 10, top + 10 + ROW, true, false);
        GameScreen.setRightKey("\u8fd4\u56de", 16751929, 0);
        Scene.current.setItem(4, 0, 0, Display.width, Display.height);
        if (GameView.lastAction == 4) {
            owner.setPendingMode(1);
        }
    }

    /** Reply 16661 (use an item): utf message shown once the use has succeeded. */
    public void readFarmA(ResourceReader reader, DataInputStream stream) throws IOException {
        this.confirmTarget = reader.readUtf();
    }
}
