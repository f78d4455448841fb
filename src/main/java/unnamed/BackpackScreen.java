package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * 背包和装备系统的核心界面类，处理库存管理和装备的显示与操作
 * 
 * 该类负责游戏中的背包、仓库、装备等多种界面的绘制和交互逻辑
 */
// Full-screen panel: stall and training side menus, the skill upgrade menu and the ranking menu.
public final class BackpackScreen extends Scene {
    /**
     * Every field below keeps its value between paint calls, so a mode's cursor and scroll position
     * survive from frame to frame until code changes them.
     */
    // 关系标签，每两个字一个
    // Two-character relation labels, one per bit of a friend's relation mask
    private static String labelTable = "徒弟师傅妻子丈夫兄弟好友";
    private static String[] blankLabels = {
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", ""
    };
    static {
        int[] unusedInts = {};
    }
    /**
     * Grid cursor column over both panes: 0..3 is the left grid and 4..7 the right grid, offset by
     * half the viewport width.
     */
    // horizontal cursor index within the item grid
    /**
     * Column passed to drawHand when a viewed player's equipment is shown; the own panel always
     * passes 0.
     */
    /**
     * Shop grid cursor column in mode 74; with cursorRow it gives the selected cell as cursorRow *
     * cellsPerRow + column.
     */
    /**
     * Cursor column within the current grid; the selected cell is cursorRow * columns + column +
     * rowOffset.
     */
    /**
     * Column part of the bag position that sendAction computes, counted within a row of four
     * slots.
     */
    /**
     * Cursor column and row relative to the visible part of a grid, not to its whole content.
     */
    int column;
    /**
     * One byte per bag slot; bit 0 is flipped when a slot is picked in the trade grid, and the
     * whole array goes into packet16813.
     */
    /**
     * Per-item marks indexed by logical item index; drawCardList draws a chosen mark over any
     * non-zero entry while in mode 53.
     */
    // 数据缓冲区
    byte[] dataBuf;
    /**
     * Value 3 makes the shop show trade storage instead of the trade inventory on the right.
     */
    byte grade;
   /**
    * Slots are read by row index alongside guildMemberList rows, so slots must hold at least
    * rowCount entries.
    */
    ItemDataTable items;
    /**
     * Picks the title image in the shop when tickCount is negative; image entry 273 + actionCode
     * - 1 is drawn.
     */
    /**
     * Last action code passed to onActionChanged.
     */
    short actionCode;
    /**
     * Kind of the list readItemData read last (2 and 3: the NPC shop, as the service's action
     * code); it fixes the table's shape and what follows it, and readBattleItems reads by it too.
     */
    byte mode;
    /**
     * Chooses the shop title and footer: negative uses the actionCode image, 65 a fixed caption,
     * and other values index contribNames.
     */
    byte tickCount;
    /**
     * Rows of the skill list. Column 0 is a packed long whose bit fields feed the info panel,
     * column 2 is the skill id, and column 3 is a short shown as the required level or the
     * proficiency gain and sent with the learn request.
     */
    /**
     * Shop goods for the left grid; column 0 is a packed long, 1 flags, 2 item id and 3 level,
     * plus 5..7 extra data in mode 88.
     */
    /**
     * Per-row records for the current list: column 0 is a long read with getLong, column 2 an int
     * and column 3 an unsigned byte.
     */
    /**
     * Item rows for the mode 74 grid: column 0 is read as a packed long price, 1 as a byte, 2 as
     * the item type int and 3 as a level short.
     */
    /**
     * Record table built by readItemData, whose shape depends on mode; it stays null for modes
     * that have no table.
     */
    RecordTable dataHolder;
    /**
     * Sent as the first argument of every packetIntsFlag request built by the skill list.
     */
    int itemId;
    /**
     * Per-item marks read by drawCardList in mode 50, indexed by logical item index, so it must be
     * at least as long as the item table shown.
     */
    /**
     * One toggle byte per grid cell, flipped in drawEquipment and sent whole in the pickup packet;
     * initBuffers must size it before drawEquipment indexes it.
     */
    // 标记数组
    private byte[] flagged;
    /**
     * Bag contents; readGameState replaces it with a new table on every call.
     */
    /**
     * Second container used by applyTransfer, paired with the player's bag.
     */
    // 仓库物品数据表
    private ItemDataTable bagItems;
    private int npcId;
    private int endTime;
    /**
     * Numeric input to the shop footer: a contribution level through Ui.levelFor, or a rank index
     * into rankCodes when mode is 65.
     */
    private int cost;
    /**
     * Page of the pay dialog, 0 for the list and 1 for the amount; drawRecord also prints it plus
     * one as a two-digit label.
     */
    /**
     * When negative, mode 3 draws the network settings panel before its login step. It is also
     * passed to setSelection on two action codes.
     */
    private int menuIndex;
    /**
     * Column of the grid cursor is kept in column, not here; this field is not read by the methods
     * shown.
     */
    /**
     * Zeroed with counterB on entry to modes 49, 85 and 99.
     */
    /**
     * Absolute index into the friend table, not relative to the visible page.
     */
    int cursorIndex;
    /**
     * Text whose line number comes from column 2 of dataHolder; drawBuildList shows that line as
     * the focused entry's description.
     */
    TextLines cityLayout;
    /** Values of a viewed player; each entry of offsets is the start index of one value group in here. */
    /** 布局数据 */
    public int[] prices;
    /**
     * Groups used here: 0 holds six base stats, 1 holds twelve attributes with current values at
     * +12 and +13, 3 holds the level at +1, and 7 holds two seat values at +1 and +2.
     */
    /**
     * Start index in prices of each block read by readLayout, indexed by the bit position of its
     * flag in columns; entries 2 and 4 are never written and stay 0.
     */
    public short[] offsets;
    /**
     * Replaced wholesale by readQuestionList, readPartnerChange and readRebirthData; the grid
     * pages show entry i in cell i, so only the first six are ever drawn.
     */
    PetSprite[] partners;
    short[] tagIds;
    /**
     * Selected achievement category tab, an index into canvas.achievementCategories.
     */
    private int lastIndex2;
    /**
     * Zeroed on entry to modes 87 and 114.
     */
    private int pendingSelect;
   /**
    * Wheel spin stage: 0 is idle, 1 to 12 are spinning, and 13 is finished with the winning slice
    * shown.
    */
    private byte pendingFlagA;
   /**
    * Frame counter of the spin; it is reset to 0 when a spin starts and grows by one per drawn
    * frame.
    */
    private byte pendingFlagB;
   /**
    * Icon strip for the wheel; each slice's icon is cut from it at x offset iconSize times the
    * slice index.
    */
    private BitmapImage cachedCommand;
    private int rewardType;
    private byte rawLevel;
    /**
     * A value of zero means no reward fields follow in the stream; 3 and 4 can also carry a status
     * block.
     */
    private byte resultKind;
    private boolean hasBonus;
    /**
     * Rows read by drawRecord: column 0 is a number, column 2 a state short, columns 3 and 4
     * bytes, columns 5 and 6 strings.
     */
    /**
     * Supplies the number shown on the mode 82 widget.
     */
    private RecordTable lotteryGame;
    /**
     * Filled by both readRandomState and readRewardDialog, so the later read overwrites the
     * earlier count.
     */
    private byte rewardCount;
    private RecordTable partnerTable;
    private int flags;
    /**
     * Equipment of a viewed player; drawSelectPanel reads typeId of slots 0..13 only while count
     * is nonzero.
     */
    private ItemDataTable cropData;
    /**
     * Shown under the arena ranking only when zero or more.
     */
    private int selfRank;
    private byte mapType;
    private byte choiceIndex;
    /**
     * Value sent with the confirm action of drawActionBar for map types 0, 9 and 12.
     */
    private int fee;
    private byte pageIndex2;
    private byte correctAnswers;
    private String guildName;
    private String[] answerTexts;
    /**
     * Names of the guild buildings by building id (drawGuildInfo, initQuizOptions), beside their
     * descriptions in cityLayout: game table 0x70000012 (GameScreen.loadGameData).
     */
    String[] attributeNames;
    private byte goldDelta;
    /**
     * Source of the radial icon strip (image 13), the guild cursor (270), the guild frame (184)
     * and the unread-mail marker (44).
     */
    /**
     * Bitmap archive read by entry index for frames, arrows, the slot cursor, the portraits (103
     * plus an appearance or buildingLevel) and panel backgrounds.
     */
    /**
     * Image source for the sound level strip (entry 143) and the shop header and corner images
     * (entries 272 and 184).
     */
    public BinArchive imageSet;
    /**
     * Index of the top skill row drawn, so that the selection index cooldown stays inside the
     * listRows window.
     */
    /**
     * Reset to 0 before some list modes are entered; on farmScreen the same field is given the
     * chosen bag slot.
     */
    int firstVisibleIndex;
    /**
     * Grid row of the cursor. The shop view uses 0..4 and the exchange view uses 0..3.
     */
    // vertical cursor index within the item grid
    /**
     * Cursor row in the bag grid; multiplied by the column count when the textBuffer index is
     * built.
     */
    /**
     * Shop grid cursor row in mode 74, moved by the up/down actions and by touching a cell.
     */
    /**
     * Cursor row inside the visible part of the grid, not counting rows scrolled away by
     * rowOffset.
     */
    // 列、行
    int cursorRow;
    /**
     * Absolute index of the chosen settings row in mode 2, from 0 to MAX_SETTINGS - 1.
     */
    private int scrollX2 = 0;
    /**
     * First settings row shown in the 10-row window of mode 2. It is moved so that scrollX2 stays
     * inside the window.
     */
    private int scrollOffset = 0;
    /**
     * One bit per setting id, tested as 1 << settingId. A set bit shows the second on/off label.
     * Mode 2 writes it with writeInt and saves it when the panel is left.
     */
    public int flagBits = 0;
    /** Points being allotted to each base stat before they are submitted. */
    /**
     * Per-stat values; sumStats adds only the first six of the nine entries.
     */
    public short[] levels = new short[9];
    /**
     * Base stat row, 0..5, that the arrows mark and that the lower and raise actions change in
     * levels; moves with wrap-around over six rows.
     */
    private short selectedIndex2 = 0;
    private int[] sizeOffsets =
      (Display.height == 480 && Display.width == 320 || Display.width == 640)
      ? new int[] {}
      : Display.height < 240
      ? new int[] {}
      : new int[] {};
    /**
     * Two symmetric 14-entry tables. Because && binds tighter than ||, the larger one is used when
     * the display is 320x480 or when it is 640 wide, whatever its height.
     */
    private int[] frameOffsets = Display.height == 480 && Display.width == 320 || Display.width == 640
            ? new int[]{14, 28, 61, 93, 126, 159, 173, 173, 159, 126, 93, 61, 28, 14}
            : new int[]{11, 23, 49, 75, 102, 128, 140, 140, 128, 102, 75, 49, 23, 11};
    /**
     * Selected equipment slot, 0..13; it also picks the two-char slot label at flag * 2, and other
     * code reads it through canvas.backpackScreen.flag.
     */
    byte flag;
    int lastScreenState;
    /**
     * Added to 103 to pick a viewed player's portrait entry in imageSet.
     */
    int buildingLevel;
    private String[] menuItems;
    /**
     * Consumed when the mail page is left: if set, it is cleared and pending mode 77 is scheduled.
     */
    /**
     * When set, leaving the player menu clears it and calls setPendingMode(77), so the refresh
     * happens once.
     */
    /** When set, going back switches this screen to state 77 instead of leaving it. */
    /**
     * Set elsewhere; consumed when a panel is left with action 4. It is cleared before
     * setPendingMode(77), so the follow-up mode is queued only once.
     */
    /**
     * Set elsewhere; not read by the methods shown here.
     */
    /** 状态标志 */
    /**
     * When set, pressing back also schedules mode 77 once, and the flag is cleared before that
     * mode is scheduled.
     */
    boolean pendingRefresh;
    public int coins;
    public int bgColor;
    private int startGold;
    /**
     * In mode 50, true while the cursor is inside the grid; it gates the blinking highlight, the
     * tooltip and cursor movement in drawCardList.
     */
    // 是否在选择状态
    private boolean inSelection;
    /**
     * Index of the focused slot in the equipment row of drawEquipment, moved by touch or by
     * prevIndex/nextIndex.
     */
    // 装备栏中的光标位置
    private int hintCount;
    // 激活状态2
    public boolean active2;
    boolean initialized;
    // 记录当前内容List焦点选择
    private short cooldown;
    /** 副本列表光标索引 */
    private int selectedCopy;
    /**
     * Index shared by the pets, goldPrices and copperPrices arrays; it is kept in range by
     * GameView.nextIndex and GameView.prevIndex with wrapping.
     */
    public byte selectedIndex;
    /**
     * Indexed by level / 9 of the selected pet, and appended to dialog text as a number.
     */
    int[] rankLabels;
    // 0：创建帮会， 1：解散帮会
    private int gestureState;
    /**
     * Shown in dialog 43 when the reply handled as 84934730 reports code 0.
     */
    private String guildNameInput;
    /** Text typed at input 5 (GameScreen.onMessage); no screen in the tree opens that input. */
    String inputText = "";
    /**
     * Heading drawn at the top of the member list and passed to drawOutlinedString as is.
     */
    private String guildTitle;
    /** 成员选择索引 */
    /**
     * Absolute index of the chosen apprentice row in mode 27, kept as a short.
     */
    public short apprenticeSelection;
    /** 成员列表首个可见索引 */
    /**
     * Index of the first apprentice row shown in mode 27.
     */
    private int counterA;
    /** 消息列表选择索引 */
    public short lastItemId;
    /** 消息列表页码 */
    public short extraValue;
    /**
     * Selected attachment cell, 0 to 6; cell 6 is the money cell.
     */
    private short selectedSlot;
    private String npcName;
    /**
     * Index of the first friend row drawn on the current page, which is the friend list's scroll
     * offset.
     */
    int counterB;
    private int spare;
    /**
     * Selected entry of the player menu, counted over rowCount + 1 entries where entry 0 is the
     * back row and entry k is hireList row k - 1.
     */
    int pageIndex;
    /**
     * Seat index (row * 3 + col) whose label scrolls; every other seat is drawn with tick 0.
     */
    /**
     * Team grid cell under the cursor; key navigation wraps it within 0..4.
     */
    /**
     * Cell index in the 2x3 grids, 0-2 on the top row and 3-5 on the bottom; it can point at an
     * empty cell.
     */
    public int hoverIndex;
    /**
     * Index of the first of the five visible player-menu entries; paging moves it by 5 and
     * stepping past the window moves it by 1.
     */
    int flipState;
    /** Scroll position of the name in the name box; advanced every other frame. */
    /**
     * Scroll tick for the hovered seat label, advanced once after each seat label is drawn and
     * zeroed on entry to mode 20.
     */
    /**
     * Reset to 0 whenever drawTeamMembers sees hoverIndex change during a frame.
     */
    /**
     * Passed to drawFittedText for the hovered name only; set back to 0 whenever hoverIndex
     * changes, and incremented once per drawn partner each frame.
     */
    public int holdCounter;
    /**
     * Trade panel focus: 0 is the item grid, 1 the money row and 2 the submit row.
     */
    /**
     * In mode 53, 0 means the cursor is in the grid and 1 or 2 means focus has moved below it.
     */
    private int subAction;
    /**
     * Scroll offset into the right-hand inventory list of the shop; it only changes in steps of 4
     * (one grid row) and is clamped at 0.
     */
    /**
     * Index of the first bag slot shown in the grid; grid positions are added to it to get a bag
     * slot.
     */
    /**
     * Buffer index of the first visible cell, so it always moves in steps of the column count
     * rather than by rows.
     */
    /**
     * Added to cursorRow * columns + counter to turn a grid cell into an index into textBuffer.
     */
    /**
     * Logical index of the first visible grid cell; drawCardList only moves it in steps of the
     * column count and clamps it at 0, so it stays on a row boundary.
     */
    /**
     * Added to the row-and-column position in sendAction before the bag size check.
     */
    short rowOffset;
    /**
     * Picks the detail drawn under the price in mode 74 and where leaving or buying goes. Values
     * above 8 use the cancel-and-open path and add a black bottom bar from 9 on.
     */
    public int menuPage;
    /**
     * Selects the settings entry read by drawConfirm; the key read is focusIndex + 3, and index 0
     * gets a dialog without arguments.
     */
    /**
     * Focused option; modes 40, 51 and 73 set it to the first option whose label is not empty, and
     * each step of the rebirth list (initOptions) sets it anew.
     */
    private int focusIndex;
    /**
     * Step of the three-step rebirth choice, from 0 to 2; drawEntryList also checks it for the
     * portrait rows in mode 107.
     */
    private int lastIndex;
    /**
     * Number of rows in labels and entryKinds; it bounds the cursor loops and the range of row tap
     * codes.
     */
    /**
     * Number of leading entries in optionIds and optionLabels that are in use.
     */
    private short optionCount;
    /**
     * Profession chosen in handleClassSelect or at the last rebirth step, taken from entryKinds
     * minus 100.
     */
    int marriageKindA;
    /**
     * Race chosen at the first rebirth step, or the hero's current race in handleClassSelect.
     */
    int marriageKindB;
    int marriageKindC;
    /**
     * Inventory index saved by the auction picker at the same moment it queues action 45.
     */
    /**
     * Index into the storage items inspected when mode 45 builds its widget.
     */
    private int pendingIndex;
    /**
     * Index of the next rewardTable row that drawReward shows; once it reaches rowCount the reward
     * sequence ends.
     */
    private short amount;
    public String[] optionTexts;
    private int[] slotCostMax;
    private int[] slotCostMin;
    String dialogText;
   /**
    * Frames since the current row was selected; it drives the sideways scroll and is zeroed on
    * every selection change.
    */
    private int pressFrames;
    /**
     * Picks the title, the value header and how each value column is drawn; 0 to 8 use a fixed
     * title string, 9 and above use farmScreen.titles.
     */
    public int rankType;
   /**
    * Index of the selected list row.
    */
    int anchorX;
   /**
    * Zero-based page shown in the list title as anchorY + 1, and the base for the previous and
    * next page requests.
    */
    private int anchorY;
    private int scrollTarget;
    /**
     * Name shown in the name box and passed to drawSeatInfo when a viewed player is shown.
     */
    /** 界面标题 */
    public String title;
    private byte answerCursor;
   /**
    * Gold credited to the player once, at the frame the wheel stops on lastFlag, and then zeroed.
    */
    private int pendingReward;
   /**
    * Winning slice index, set to -1 when a spin starts; stage 8 does not advance until it is
    * non-negative.
    */
    private byte lastFlag;
    private int subIndex;
    public byte fadeTimer;
   /**
    * Frames left to show the command hint; it counts down once per drawCommandMenu call.
    */
    /**
     * Set to 20 when mode 220 starts a turn.
     */
    private byte commandHintTimer;
    /**
     * Cursor column in the bag grid, part of the textBuffer index.
     */
    int counter;
    /**
     * Second bag slot index sent alongside selectedIndexHolder; in mode 89 the item in this slot
     * decides which confirmation dialog opens.
     */
    int focusIndex2;
    private int textCursor;
    /**
     * Each char is an index into the grid table's slots, and the length is the number of filled
     * cells.
     */
    /**
     * Each char is a bag slot index, so a grid position maps to a char that then indexes
     * canvas.playerState.bag.slots.
     */
    /**
     * Holds matching bag slot indices, one char per slot.
     */
    /**
     * Holds bag slot indices, each stored as a single char, in bag order.
     */
    /**
     * Bag slot indices stored one per char, in bag order; its length is the number of cells
     * drawFarm can select.
     */
    private StringBuffer textBuffer;
    /**
     * Option labels, read for the first optionCount entries by modes 40 and 51.
     */
    /**
     * labels and entryKinds are parallel arrays written at position optionCount by appendLabel.
     */
    /**
     * Parallel to entryKinds; only the first optionCount entries are meaningful after an
     * init*Options call.
     */
    private String[] labels;
    /**
     * Per-row kind: 0, 1 and 2 pick an icon in drawEntryList; values of 100 and up are read as a
     * race or profession after subtracting 100.
     */
    private int[] entryKinds;
    /**
     * Guild member rows. Column 4 is a count shown before 转, 5 the level, 6 a rank code mapped to
     * a title, 7 the name, and 8 a short whose sign chooses the text colour.
     */
    /**
     * Filled one selected row at a time by readPanelState.
     */
    RecordTable apprenticeTable;
    /** 消息列表 */
    // The mails of a page (readStateFrom): id, subject, attachments flag, 3 bytes, read mark (8: read).
    RecordTable buttonModel;
    RecordTable rewardTable;
   /**
    * Listing rows: column 1 is the seller name, 2 the start price, 3 the current price, 4 the
    * buyout price and 5 the currency byte.
    */
    RecordTable guildMemberList;
    // 排行榜
    // The rows of a ranking (readMenu): id, name, then the two values drawRankings shows by rankType.
    private RecordTable rankTable;
    /**
     * Player rows for the player menu; columns 1, 4, 5 and 6 hold the name, level, party role and
     * flag bits.
     */
    /** 表格数据 */
    // 雇佣列表
    RecordTable hireList;
   /**
    * One row per wheel slice; rowCount sets the slice count and column 1 holds the prize name
    * shown on a win.
    */
    private RecordTable subPanel;
    /** 副本列表 */
    private RecordTable copyTable;

    /**
     * Read when the wheel's command 12 or 23 fires: below 32 a pending mode is set locally,
     * otherwise a rest packet is requested.
     */
    int level;
    private int extraIndex;

    /**
     * Indexed by the low byte of a reward value in drawReward type 12.
     */
    public String[] contribNames;

    /**
     * Passed to MapRenderer.createToggle as its second argument whenever the toggle menu sends its
     * request.
     */
    private static final int TOGGLE_NONE = 0;
    /**
     * Message id passed to sendPacket with the packetIntZ request from handleBuildCommand.
     */
    private static final int PACKET_QUEST_BUILD = 1049037;
    byte equipPage;
    int pageCount;
    public int categoryIndex;

    int lotteryScore;
    byte[] rawData;
    int boardOffset;

    /**
     * Holds the grid position for a moment and then the bag slot index read from textBuffer at
     * that position.
     */
    int pickedItem;

    int super_views;
    /**
     * Bit i set means attachment cell i is filled; bits 0 to 5 are item cells and bit 6 is the
     * money cell.
     */
    byte attachmentMask;
    ItemDataTable attachmentItems;
    short pendingAction;
    int selectedId;
    int mailId;
    /**
     * Added to canvas.playerState.points when the take-attachment confirmation is accepted; attachedGold
     * is added to gold the same way.
     */
    private int attachedCoins;
    private int attachedGold;
    int listOffset;
    public int currentCategory = 0;
    int super_menu;
    public int w_view;
    public boolean s_view;
    int selectedRow;
    /**
     * List index of the first visible row in the relation lists; hit areas are numbered relative
     * to it.
     */
    private int scrollTop;
    short listSelection;
    private short stateCode;
    /**
     * Indexed by the colour choice of the search form, in parallel with colorLowValues, so both
     * need an entry for every choice that child 1 can return.
     */
    private int[] colorHighValues;
    private int[] colorLowValues;
    String searchText;
    int listState;

    int scrollRow;
    byte[] payload;
    /**
     * Cell index from the previous touch in showListDialog; it is kept between frames so that a
     * second touch on the same cell confirms it.
     */
    private int lastTouched;
    /**
     * Set to -999 at the start of each showListDialog frame, meaning nothing was confirmed;
     * otherwise it holds the confirmed cell index.
     */
    public int confirmedIndex;
    public int category;
    /** GameScreen's item tip shows the inlaid gems instead of the equipment (key 7 toggles it). */
    boolean showGems;
    short highlight;
    private short visibleRows;

    public byte colorPhase;
    int resultCode;

    private byte subState;
    public int pendingCount = 0;
    private int entryIndex;

    /** 3: the list readItemData read last goes with the trade storage instead of the bag. */
    byte containerKind;
    private int headerValue;
    /**
     * First holds the cursor cell index in drawFarm, then is replaced by the bag slot that seed
     * maps it to, which the later packets send.
     */
    int selectedIndexHolder;

    /** 游戏界面参数 */
    int liveCount;
    /** 布局与数值 */
    private int columns;
    private byte betStatus;

    private short savedValue;
    /** The byte of reply 16845 (answer to PacketHandler.packet16845), stored by PacketHandler2. */
    byte levelByte;

    public BackpackScreen(GameScreen gameScreen) {
        super((byte) 1,
            53248,
            gameScreen);
        int[] quarterWidths = { Display.width >> 2,
                                (Display.width >> 2) * 2,
                                (Display.width >> 2) * 3 };
        (new int[1])[0] = Display.height >> 4;
        flag = 0;
        lastScreenState = 0;
        buildingLevel = 0;
        menuItems = new String[] {
            "", "", "", "", "",
            "", "", "", "", "", "",
            ""
        };
        pendingRefresh = false;
        coins = 0;
        bgColor = -1;
        startGold = 0;
        inSelection = true;
        hintCount = 0;
        active2 = false;
        initialized = false;
        cooldown = 0;
        selectedCopy = 0;
        selectedIndex = 0;
        rankLabels = new int[] { 3, 3, 3, 3, 3, 4, 5, 6, 7, 7, 7 };
        gestureState = 0;
        guildNameInput = "";
        guildTitle = "";
        apprenticeSelection = 0;
        counterA = 0;
        lastItemId = 0;
        extraValue = 0;
        selectedSlot = 0;
        npcName = "";
        counterB = 0;
        spare = 0;
        pageIndex = 0;
        hoverIndex = 0;
        flipState = 0;
        holdCounter = 0;
        subAction = 0;
        rowOffset = 0;
        menuPage = -1;
        focusIndex = 0;
        lastIndex = 0;
        optionCount = 0;
        int[] stepTable = { 0, 9, 19, 38, 58 };
        marriageKindA = 0;
        marriageKindB = 0;
        marriageKindC = 0;
        pendingIndex = 0;
        amount = 0;
        optionTexts = new String[] { "", "", "", "", "",
                                     "", "", "", "" };
        slotCostMax = new int[] { 2147479552, 2147479552, 2147479552, 2147479552, 2147479552, 1879109632, 1879109632, 1879109632,
                                  1879109632, 1879109632, 1879109632, 1879109632, 1879109632, 1879109632, 1879109632, 1879109632,
                                  1879109632, 1879109632, 1879048192 };
        slotCostMin = new int[] {};
        dialogText = "";
        pressFrames = 0;
        rankType = 0;
        anchorX = 0;
        anchorY = 0;
        scrollTarget = 0;
        title = "";
        answerCursor = 0;
        pendingReward = 0;
        lastFlag = -1;
        subIndex = 0;
        fadeTimer = 0;
        commandHintTimer = 0;
        counter = 0;
        focusIndex2 = 0;
        textCursor = 0;
        textBuffer = new StringBuffer();
        labels = new String[32];
        entryKinds = new int[32];
        apprenticeTable = new RecordTable(new byte[] {});
        buttonModel = new RecordTable(new byte[] {3, 0, 1, 1, 1, 1, 1});
        // A quest's reward rows (QuestManager.readRewardUpdate), as drawReward reads them: type,
        // two values, the level-up flag.
        rewardTable = new RecordTable(new byte[] {1, 3, 3, 1});
        guildMemberList = new RecordTable(308931L, 7);
        rankTable = new RecordTable(new byte[] {3, 0, 3, 3});
        hireList = new RecordTable(new byte[] {3, 0, 1, 1, 1, 1, 1});
        // The lottery wheel's slices (readPetList): an int, then the prize's name, which
        // drawLotteryWheel shows (column 1).
        subPanel = new RecordTable(new byte[] {3, 0});
        copyTable = new RecordTable(4673L, 5);
    }

    // Request packet 16701 carrying the screen width and a zero.
    public static PacketChunk buildRequest() {
        PacketChunk request = new PacketChunk(16701);
        request.writeShort(Display.width);
        request.writeShort(0);
        return request;
    }

    // Side menu while a stall is open: stall entries, social, mail, pet, status, activity, recharge, ranking, system.
    private void drawMainMenu(CanvasPainter painter) {
        int top = Display.height - 240;
        canvas.drawFrame(painter,
            0,
            top,
            84,
            240);
        setItem(4,
            0,
            0,
            Display.width,
            Display.height);
        int rowY = top + 20;
        int row = 0;
        while (row < 10) {
            if (row == this.pendingSelect) {
                String label = "查看摊位关闭摊位社  交邮  件查看宠物人物状态活  动充  值排  行系  统".substring(row * 4,
                    (row * 4) + 4);
                int halfWidth = 84 >> 1;
                GameScreen.drawText(painter,
                    label,
                    0 + 42,
                    rowY,
                    15893260,
                    1782066,
                    17);
            } else {
                String label = "查看摊位关闭摊位社  交邮  件查看宠物人物状态活  动充  值排  行系  统".substring(row * 4,
                    (row * 4) + 4);
                int halfWidth = 84 >> 1;
                GameScreen.drawText(painter,
                    label,
                    0 + 42,
                    rowY,
                    16777096,
                    2432572,
                    17);
            }
            setItem(34832 + row,
                0,
                rowY,
                84,
                20);
            rowY += 20;
            ++row;
        }
        // A tap on a row selects it; a second tap on the selected row confirms it.
        int action = GameView.lastAction;
        if (action < 34842 && action >= 34832) {
            action -= 34832;
            if (action == this.pendingSelect) {
                GameView.lastAction = 5;
            } else {
                this.pendingSelect = action;
            }
        }
        switch (GameView.lastAction) {
            case 4:
                cancel();
                break;
            case 9:
            case 19:
                this.pendingSelect = GameView.prevIndex(this.pendingSelect,
                    10,
                    true);
                break;
            case 15:
            case 20:
                this.pendingSelect = GameView.nextIndex(this.pendingSelect,
                    10,
                    true);
                break;
            case 5:
            case 12:
            case 23:
                switch (this.pendingSelect) {
                    case 0:
                        canvas.sendPacket(PacketHandler.packetByteFlag((byte) 0,
                            canvas.playerState.bag.hasFreeSlot()),
                            1049003,
                            -1);
                        break;
                    case 1:
                        canvas.sendPacket(PacketHandler.packetByteFlag((byte) 2,
                            canvas.playerState.bag.hasFreeSlot()),
                            1049006,
                            -1);
                        break;
                    case 3:
                        canvas.sendPacket(PacketHandler.mailPage(0),
                            1048675,
                            this,
                            28,
                            0);
                        break;
                    case 2:
                        canvas.farmScreen.setPendingMode(66);
                        break;
                    case 4:
                        canvas.sendPacket(PacketHandler.petRequest(),
                            1048633,
                            -1);
                        break;
                    case 5:
                        canvas.sendPacket(PacketHandler.statusRequest(127),
                            13,
                            this,
                            22,
                            -1);
                        break;
                    case 6:
                        canvas.sendPacket(buildRequest(),
                            1048996,
                            this,
                            83,
                            0);
                        break;
                    case 7:
                        canvas.sendPacket(buildQuery(),
                            1048986,
                            this,
                            75,
                            0);
                        break;
                    case 8:
                        canvas.farmScreen.setPendingMode(31);
                        break;
                    case 9:
                        canvas.farmScreen.setPendingMode(63);
                        break;
                }
                break;
        }
        switch (GameView.lastAction) {
            case 84934713:
                switch (canvas.dialogResult) {
                    case 0:
                        setPendingMode(26);
                        return;
                }
                canvas.dialogs.dismiss();
                return;
            case 84935083:
                switch (canvas.dialogResult) {
                    case 0:
                        if (canvas.playerState.bag.hasFreeSlot()) {
                            setPendingMode(93);
                            return;
                        }
                        setPendingMode(86);
                        return;
                }
                canvas.dialogs.dismiss();
                return;
            case 84935086:
                switch (canvas.dialogResult) {
                    case 0:
                        cancel();
                        return;
                }
                canvas.dialogs.dismiss();
                return;
        }
    }

    // Side menu while training: experience, end training and the same shared entries as the main menu.
    private void drawTrainMenu(CanvasPainter painter) {
        int top = Display.height - 240;
        canvas.drawFrame(painter,
            0,
            top,
            84,
            240);
        setItem(4,
            0,
            0,
            Display.width,
            Display.height);
        int rowY = top + 20;
        int row = 0;
        while (row < 10) {
            if (row == this.pendingSelect) {
                String label = "查看经验结束修炼社  交邮  件查看宠物人物状态活  动充  值排  行系  统".substring(row * 4,
                    (row * 4) + 4);
                int halfWidth = 84 >> 1;
                GameScreen.drawText(painter,
                    label,
                    0 + 42,
                    rowY,
                    15893260,
                    1782066,
                    17);
            } else {
                String label = "查看经验结束修炼社  交邮  件查看宠物人物状态活  动充  值排  行系  统".substring(row * 4,
                    (row * 4) + 4);
                int halfWidth = 84 >> 1;
                GameScreen.drawText(painter,
                    label,
                    0 + 42,
                    rowY,
                    16777096,
                    2432572,
                    17);
            }
            setItem(34832 + row,
                0,
                rowY,
                84,
                20);
            rowY += 20;
            ++row;
        }
        // A tap on a row selects it; a second tap on the selected row confirms it.
        int action = GameView.lastAction;
        if (action < 34842 && action >= 34832) {
            action -= 34832;
            if (action == this.pendingSelect) {
                GameView.lastAction = 5;
            } else {
                this.pendingSelect = action;
            }
        }
        switch (GameView.lastAction) {
            case 4:
                cancel();
                break;
            case 9:
            case 19:
                this.pendingSelect = GameView.prevIndex(this.pendingSelect,
                    10,
                    true);
                break;
            case 15:
            case 20:
                this.pendingSelect = GameView.nextIndex(this.pendingSelect,
                    10,
                    true);
                break;
            case 5:
            case 12:
            case 23:
                switch (this.pendingSelect) {
                    case 0:
                        canvas.sendPacket(newCharPacket('i',
                            0),
                            1049141);
                        break;
                    case 1:
                        canvas.dialogs.showDialog(347,
                            null,
                            1,
                            1);
                        break;
                    case 3:
                        canvas.sendPacket(PacketHandler.mailPage(0),
                            1048675,
                            this,
                            28,
                            0);
                        break;
                    case 2:
                        canvas.farmScreen.setPendingMode(66);
                        break;
                    case 4:
                        canvas.sendPacket(PacketHandler.petRequest(),
                            1048633,
                            -1);
                        break;
                    case 5:
                        canvas.sendPacket(PacketHandler.statusRequest(127),
                            13,
                            this,
                            22,
                            -1);
                        break;
                    case 6:
                        canvas.sendPacket(buildRequest(),
                            1048996,
                            this,
                            83,
                            0);
                        break;
                    case 7:
                        canvas.sendPacket(buildQuery(),
                            1048986,
                            this,
                            75,
                            0);
                        break;
                    case 8:
                        canvas.farmScreen.setPendingMode(31);
                        break;
                    case 9:
                        canvas.farmScreen.setPendingMode(63);
                        break;
                }
                break;
        }
        switch (GameView.lastAction) {
            case 50331995:
                canvas.sendPacket(newCharPacket('e',
                    0),
                    1049142);
                return;
            case 50331996:
                cancel();
                return;
            case 84934713:
                switch (canvas.dialogResult) {
                    case 0:
                        setPendingMode(26);
                        return;
                }
                canvas.dialogs.dismiss();
                return;
            case 84935083:
                switch (canvas.dialogResult) {
                    case 0:
                        if (canvas.playerState.bag.hasFreeSlot()) {
                            setPendingMode(93);
                            return;
                        }
                        setPendingMode(86);
                        return;
                }
                canvas.dialogs.dismiss();
                return;
            case 84935086:
                switch (canvas.dialogResult) {
                    case 0:
                        cancel();
                        return;
                }
                canvas.dialogs.dismiss();
                return;
            case 84935221:
                switch (canvas.dialogResult) {
                    case 0:
                        int value = canvas.activeRecords.getIntValue(1,
                            0);
                        short extra = canvas.activeRecords.getShort((short) 0,
                            0);
                        canvas.dialogs.showDialog(346,
                            value + "|" + extra,
                            1,
                            0);
                        return;
                }
                canvas.dialogs.dismiss();
                return;
            case 84935222:
                switch (canvas.dialogResult) {
                    case 0:
                        int value = canvas.activeRecords.getIntValue(1,
                            0);
                        canvas.dialogs.showDialog(348,
                            "" + value,
                            1,
                            0);
                        return;
                }
                canvas.dialogs.dismiss();
                return;
        }
    }

    // Choice between upgrading character skills and pet skills.
    private void drawSkillMenu(CanvasPainter painter) {
        int menuY = Display.height - ((MainLayout.scrollRowHeight * 2) + 4 + 36) + 10;
        switch (canvas.farmScreen.showMenu(painter,
            "\u63d0\u5347\u4eba\u7269\u6280\u80fd\u63d0\u5347\u5ba0\u7269\u6280\u80fd",
            6,
            2, 0x10L,
            0,
            menuY)) {
            case -2:
                setPendingMode(90);
                break;
            case 0:
                itemId = 510;
                canvas.sendPacket(PacketHandler.listRequest(510),
                    1048614,
                    -1);
                break;
            case 1:
                itemId = 534;
                canvas.sendPacket(PacketHandler.listRequest(534),
                    1048614,
                    -1);
                break;
        }
        switch (GameView.lastAction) {
            case 84934694:
                switch (canvas.dialogResult) {
                    case 0:
                        switch (this.actionCode) {
                            case 15:
                                this.firstVisibleIndex = 0;
                                setPendingMode(80);
                                return;
                            case 17:
                                setPendingMode(81);
                                return;
                            default:
                                setPendingMode(74);
                                return;
                        }
                }
                canvas.dialogs.dismiss();
                return;
        }
    }

    public static PacketChunk buildQuery() {
        return new PacketChunk(16648);
    }

    // Ranking category menu; each entry requests its ranking list.
    private void drawRankMenu(CanvasPainter painter) {
        int menuY = Display.height - ((MainLayout.scrollRowHeight * 9) + 4 + 36) + 10;
        switch (canvas.farmScreen.showMenu(painter,
            "\u70ed\u95e8\u6392\u884c\u795e\u5175\u5229\u5668\u8d85\u7ea7\u5ba0\u7269\u70ab\u76ee\u5750\u9a91\u7075\u4e39\u5999\u836f\u7cbe\u70bc\u6280\u80fd\u7ed3\u5a5a\u751f\u5b50\u4e03\u5341\u4e8c\u53d8\u6597\u795e\u6cd5\u5b9d",
            4,
            9, 0x876543210L,
            0,
            menuY)) {
            case -2:
                // Entered from the main menu (its mall entry set pendingRefresh), back returns to it.
                cancel();
                if (pendingRefresh) {
                    pendingRefresh = false;
                    setPendingMode(77);
                }
                break;
            case 0:
                this.menuPage = 0;
                itemId = GameScreen.hotRankId;
                canvas.sendPacket(PacketHandler.listRequest(GameScreen.hotRankId),
                    1048614,
                    -1);
                break;
            case 1:
                this.menuPage = 1;
                itemId = 535;
                canvas.sendPacket(PacketHandler.listRequest(535),
                    1048614,
                    -1);
                break;
            case 2:
                this.menuPage = 2;
                itemId = 508;
                canvas.sendPacket(PacketHandler.listRequest(508),
                    1048614,
                    -1);
                break;
            case 3:
                this.menuPage = 3;
                itemId = 509;
                canvas.sendPacket(PacketHandler.listRequest(509),
                    1048614,
                    -1);
                break;
            case 4:
                this.menuPage = 4;
                itemId = 522;
                canvas.sendPacket(PacketHandler.listRequest(522),
                    1048614,
                    -1);
                break;
            case 5:
                this.menuPage = 5;
                setPendingMode(102);
                break;
            case 6:
                this.menuPage = 6;
                itemId = 511;
                canvas.sendPacket(PacketHandler.listRequest(511),
                    1048614,
                    -1);
                break;
            case 7:
                this.menuPage = 7;
                itemId = 556;
                canvas.sendPacket(PacketHandler.listRequest(556),
                    1048614,
                    -1);
                break;
            case 8:
                this.menuPage = 8;
                itemId = 545;
                canvas.sendPacket(PacketHandler.listRequest(545),
                    1048614,
                    -1);
                break;
        }
        switch (GameView.lastAction) {
            case 84934694:
                switch (canvas.dialogResult) {
                    case 0:
                        switch (this.actionCode) {
                            case 15:
                                this.firstVisibleIndex = 0;
                                setPendingMode(80);
                                return;
                            default:
                                setPendingMode(74);
                                return;
                        }
                }
                canvas.dialogs.dismiss();
                return;
        }
    }

    /*
     * Draws and drives several full-screen panels that share one screen object: the learnable or
     * trainable skill list, the dungeon list, an eight-icon radial menu, the guild create/disband
     * page, the guild member list and the paged mail list. Each draw method paints its panel,
     * registers touch areas with setItem or Painter.addHitArea, and then reacts to the current
     * GameView.lastAction in the same call. A tap on a row that is already selected is rewritten to command
     * 5, so the confirm branch runs at once. Selection indices and scroll positions live in fields and
     * carry over between frames. The tables behind each list (dataHolder, copyTable, apprenticeTable,
     * buttonModel) must be filled before the matching draw method runs. Large command values carry
     * server replies; their branches read canvas.dialogResult and treat 0 as success.
     */
    /**
     * Per-panel state lives in fields. The skill panel also branches on currentMode: 38 and 80 are
     * the player lists, 79 and 81 the pet lists.
     */
    /**
     * Returns a new Packet on every call, built from the fixed code 16762.
     */
    public static PacketChunk createSkillDialog() {
        return new PacketChunk(16762);
    }

    /** 绘制所有技能列表 （学习技能 & 修炼） */
    private void drawSkillList(CanvasPainter cf1) {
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
        // An unknown currentMode draws no title, but the list below still renders.
        switch (this.currentMode) {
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
        // Draws at most MainLayout.tileCount rows from firstVisibleIndex, 20 px apart from y 30. For
        // example, listRows 6 and firstVisibleIndex 4 draw rows 4 to 9 when the table has that
        // many.
        while (lindex < this.dataHolder.rowCount && lindex - firstVisibleIndex < MainLayout.tileCount) {
            skillId = this.dataHolder.getIntValue(2, lindex);
            slevel = this.dataHolder.getShort((short) 3, lindex);
            int e;
            // Player's learned level of the skill. On the pet lists (79, 81) it is replaced by the
            // active pet's level, and any value above zero marks the skill as learned.
            e = this.canvas.playerState.getSkillLevel(skillId, false);

            // Hit ids are 34832 plus the row's position on screen, not its table index, so the tap
            // handler below adds firstVisibleIndex back.
            setItem(34832 + lindex - firstVisibleIndex, 30, y, Display.width - 60, 20);
            if ((this.currentMode == 79 || this.currentMode == 81)) {
                e = (this.canvas.playerState.getPetSkillLevel(skillId, false, this.canvas.playerState.activeIndex));
            }
            if (lindex == this.cooldown) {
                cf1.setColor(0xF2830C);
                // The selected row's packed long is split with extractField fields 0, 1 and 5.
                // These values and the learned level go to drawCharacterInfo below.
                long path = this.dataHolder.getLong(0L, this.cooldown);
                lskill = ItemDataTable.extractField(path, 0);
                ty = ItemDataTable.extractField(path, 1);
                tlevel = ItemDataTable.extractField(path, 5);
                rtlevel = e;
            } else {
                cf1.setColor(0xFFFF88);
            }
            // 已学习，则标注已学
            if (e > 0 && this.currentMode != 81 && this.currentMode != 80) {
                cf1.drawString(GameScreen.guildNames[skillId] + "(已学)", 10, y, 20);
            } else {
                // 人物学习列表下显示学习等级
                if (this.currentMode == 38) {
                    // On the player learn list, column 3 is shown as the level at which the skill
                    // becomes learnable.
                    cf1.drawString("" + GameScreen.guildNames[skillId] + "(" + slevel + "级可学)", 10, y, 20);
                } else {
                    cf1.drawString(GameScreen.guildNames[skillId], 10, y, 20);
                }
                // 修炼列表中需要显示熟练度
                if (this.currentMode == 81 || this.currentMode == 80) {
                    cf1.drawString("熟练度提升" + slevel, Display.width - 10, y, 24);
                }
            }

            lindex++;
            y += 20;
        }

        // 底部技能信息
        cf1.setColor(0xFFFF88);
        int skillLy;
        this.canvas.drawCoinBar(this.canvas.playerState.money, this.canvas.playerState.points, Display.width - 10, 5, 2, false);
        // The detail box ends 60 px above the bottom edge and is 80 px tall; with a 320 px screen
        // it spans y 180 to 260.
        skillLy = Display.height - 60 - 80;
        this.canvas.fillPanel(cf1, 0, skillLy, Display.width, 80);
        cf1.setColor(0xFFFF88);
        // Skipped for an empty table, so cooldown is never used as a row index when there are no
        // rows.
        if (this.dataHolder.rowCount != 0) {
            skillId = this.dataHolder.getIntValue(2, this.cooldown);
            this.canvas.textBox.drawCharacterInfo(cf1, GameScreen.skillDescription(skillId, rtlevel), skillLy + 10, 2, lskill, ty, tlevel, this.currentMode == 81 || this.currentMode == 80);

            this.canvas.drawScrollBar(cf1, this.firstVisibleIndex, MainLayout.tileCount, this.dataHolder.rowCount, Display.width - 8 - 2, 10, 8, MainLayout.tileAreaY - 10);
        }

        if (this.currentMode == 79) {
            GameScreen.setLeftKey("宠物学习", 0xFF9D39, 0);
        } else {
            GameScreen.setLeftKey("学习", 0xFF9D39, 0);
        }

        GameScreen.setRightKey("返回", 0xFF9D39, 0);
        // The arrow buttons give commands 19 and 20, handled like keys 9 and 15. The lower one
        // sits at y listRows*20, for example 120 for six rows.
        setItem(19, Display.width - 30, 30, 30, 30);
        setItem(20, Display.width - 30, 30 - 30 + MainLayout.tileCount * 20, 30, 30);

        int skillCommand;
        skillCommand = GameView.lastAction;
        // 点击列表项：再次点击已选中的项视为确认
        if (skillCommand >= 34832 && skillCommand < 34832 + this.dataHolder.rowCount) {
            skillCommand -= 34832;
            if (skillCommand + this.firstVisibleIndex == this.cooldown) {
                GameView.lastAction = 5;
            } else {
                this.cooldown = (short) (skillCommand + this.firstVisibleIndex);
            }
        }

        switch (GameView.lastAction) {
        case 9:
        case 19:
            this.cooldown = (short) GameView.prevIndex(this.cooldown, this.dataHolder.rowCount, false);
            // 保持选中项可见
            if (this.cooldown < this.firstVisibleIndex) {
                this.firstVisibleIndex = this.cooldown;
            }
            // Resets the info panel's scroll, so the newly selected skill's text starts at its
            // top.
            this.canvas.textBox.scrollOffset = 0;
            break;
        case 15:
        case 20:
            this.cooldown = (short) GameView.nextIndex(this.cooldown, this.dataHolder.rowCount, false);
            // Moving down past the window scrolls by one row, which is enough because the
            // selection advances by one.
            if (this.cooldown >= this.firstVisibleIndex + MainLayout.tileCount) {
                this.firstVisibleIndex = this.firstVisibleIndex + 1;
            }
            this.canvas.textBox.scrollOffset = 0;
            break;
        case 4:
            // Leaving the list ends the NPC's talk too, so the map takes the keys again.
            cancel();
            this.canvas.mapRenderer.magicFlag.resetScript();
            break;

        case 23:
        case 5:
        case 12:
            // Confirm sends the learn request for the selected row, with 0x100036 passed
            // alongside. The last packetIntsFlag argument is true only for the pet lists 79 and 81.
            if (this.dataHolder.rowCount > 0) {
                switch (this.currentMode) {
                case 38:
                case 80:
                    this.canvas.sendPacket(PacketHandler.packetIntsFlag(this.itemId,
                                                  this.dataHolder.getIntValue(2, this.cooldown),
                                                  this.dataHolder.getShort((short) 3, this.cooldown), false), 0x100036, -1);
                    break;
                case 79:
                case 81:
                    this.canvas.sendPacket(PacketHandler.packetIntsFlag(this.itemId,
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
            switch (this.canvas.dialogResult) {
            case 0:
                if (currentMode == 79 || currentMode == 38) {
                    canvas.dialogs.toast("学习技能成功！");
                } else {
                    canvas.dialogs.toast("提升熟练度成功！");
                }
                break;
            default:
                this.canvas.dialogs.dismiss();
                break;
            }
            break;
        }
    }

    /** 副本列表 */
    private void drawCopyList(CanvasPainter cf1) {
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
            setItem(34832 + i, 30, y, Display.width - 60, 20);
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

        GameScreen.setLeftKey("传送至入口", 0xFF9D39, 0);
        GameScreen.setRightKey("返回", 0xFF9D39, 0);
        setItem(19, Display.width - 30, 30, 30, 30);
        setItem(20, Display.width - 30, 30 - 30 + MainLayout.tileCount * 20, 30, 30);

        int skillCommand = GameView.lastAction;
        // Same tap rule as the skill list, but the ids map straight to table rows because this
        // list does not scroll.
        if (skillCommand >= 34832 && skillCommand < 34832 + this.copyTable.rowCount) {
            skillCommand -= 34832;
            if (skillCommand == this.selectedCopy) {
                GameView.lastAction = 5;
            } else {
                this.selectedCopy = (short) skillCommand;
            }
        }

        switch (GameView.lastAction) {
        case 9:
        case 19:
            this.selectedCopy = GameView.prevIndex(this.selectedCopy, this.copyTable.rowCount, false);
            break;
        case 15:
        case 20:
            this.selectedCopy = GameView.nextIndex(this.selectedCopy, this.copyTable.rowCount, false);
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
                this.canvas.mapRenderer.sendAction(10, this.copyTable.getByte((byte) 0, this.selectedCopy));
            }
            break;
        // Same reply value as the skill list. Here code 0 leaves the dialog open and other codes
        // close it.
        case 84934710:
            switch (this.canvas.dialogResult) {
            case 0: return;
            default:
                this.canvas.dialogs.dismiss();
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
            // GameView.cos and GameView.sin results are divided by 1024, so they scale with 1024 as one.
            // WheelLayout.iconRadius acts as the radius, and half the icon's size is subtracted
            // from both coordinates, so the icon's centre stands on the ring.
            posX = (Display.width >> 1) + GameView.cos(ai + e) * WheelLayout.iconRadius / 1024 - (MainLayout.iconSize >> 1);
            posY = GameView.sin(ai + e) * WheelLayout.iconRadius / 1024 + (Display.height >> 1) - (MainLayout.iconSize >> 1);
            // Image 13 holds one iconSize-wide cell per slot, picked by the x offset iconSize*i.
            GameView.drawImageClipped(imageSet.getEntry(13), posX, posY, MainLayout.iconSize * i, 0, MainLayout.iconSize, MainLayout.iconSize);
            // Centres the larger touch area on the icon; buttonSize 40 and iconSize 30 give an
            // offset of 5.
            int offset = (WheelLayout.minTextHeight - MainLayout.iconSize) >> 1;
            // Slots 0 to 7 around the ring map to commands 8, 10, 14, 16, 12, 7, 17 and 18 in that
            // order.
            switch (i) {
            case 0:
                setItem(8, posX - offset, posY - offset, WheelLayout.minTextHeight, WheelLayout.minTextHeight);
                break;
            case 1:
                setItem(10, posX - offset, posY - offset, WheelLayout.minTextHeight, WheelLayout.minTextHeight);
                break;
            case 2:
                setItem(14, posX - offset, posY - offset, WheelLayout.minTextHeight, WheelLayout.minTextHeight);
                break;
            case 3:
                setItem(16, posX - offset, posY - offset, WheelLayout.minTextHeight, WheelLayout.minTextHeight);
                break;
            case 4:
                setItem(12, posX - offset, posY - offset, WheelLayout.minTextHeight, WheelLayout.minTextHeight);
                break;
            case 5:
                setItem(7, posX - offset, posY - offset, WheelLayout.minTextHeight, WheelLayout.minTextHeight);
                break;
            case 6:
                setItem(17, posX - offset, posY - offset, WheelLayout.minTextHeight, WheelLayout.minTextHeight);
                break;
            case 7:
                setItem(18, posX - offset, posY - offset, WheelLayout.minTextHeight, WheelLayout.minTextHeight);
                break;
            }
        }
        switch (GameView.lastAction) {
        case 8:
            this.canvas.sendPacket(ItemDataTable.buildPacket(9, 9, false), 0x0F, this.canvas.backpackScreen, 23, 0);
            break;
        case 12:
        case 23:
            // updateInventory runs before either branch, whatever the level.
            this.updateInventory();
            if (this.level < 32) {
                this.setPendingMode(31);
            } else {
                PacketChunk packet = createSkillDialog();
                this.canvas.sendPacket(packet, 0x10000A, this.canvas.backpackScreen, 31, -1);
            }
            break;
        case 4:
            cancel();
            break;
        case 16:
            this.canvas.sendPacket(ItemDataTable.buildPacket(10, 10, true), 17, this.canvas.backpackScreen, 24, 0);
            break;
        case 18:
            cancel();
            this.canvas.chatScreen.setPendingMode(1);
            break;
        case 10:
            this.canvas.sendPacket(ItemDataTable.buildPacket(8, 8, true), 207, this.canvas.backpackScreen, 70);
            break;
        // 50331888 equals 0x03000000 plus 240, the dialog opened in case 7, and this branch flips
        // optionEnabled.
        case 50331888:
            this.canvas.mapRenderer.optionEnabled = !this.canvas.mapRenderer.optionEnabled;
            cancel();
            break;
        // 50331857 and 50331858 are 0x03000000 plus 209 and 210, the dialogs opened by case 17.
        // They send toggleRequest with byte 1 and byte 0 respectively.
        case 50331857:
            this.canvas.sendPacket(PacketHandler.toggleRequest(0, (byte) 1), 0x10017D, -1);
            break;
        case 50331858:
            this.canvas.sendPacket(PacketHandler.toggleRequest(0, (byte) 0), 0x10017E, -1);
            break;
        // 84935037 and 84935038 are 0x05000000 plus the 0x10017D and 0x10017E sent above. Code 0
        // opens dialog 211 or 212; anything else closes the dialog.
        case 84935037:
            switch (this.canvas.dialogResult) {
            case 0:
                cancel();
                this.canvas.dialogs.showDialog(211, null, 1, 0);
                return;
            default:
                this.canvas.dialogs.dismiss();
                return;
            }
        case 84935038:
            switch (this.canvas.dialogResult) {
            case 0:
                cancel();
                this.canvas.dialogs.showDialog(212, null, 1, 0);
                return;
            default:
                this.canvas.dialogs.dismiss();
                return;
            }
        // The dialog shown depends on PacketHandler.enabled: 210 when set, 209 when not.
        case 17:
            if (PacketHandler.enabled) {
                this.canvas.dialogs.showDialog(210, null, 1, 1);
            } else {
                this.canvas.dialogs.showDialog(209, null, 1, 1);
            }
            break;
        // Dialog 240 gets the word for the state it would switch to: 关 while enabled, 开 while
        // disabled.
        case 7:
            if (this.canvas.mapRenderer.optionEnabled) {
                this.canvas.dialogs.showDialog(240, "关", 1, 1);
            } else {
                this.canvas.dialogs.showDialog(240, "开", 1, 1);
            }
            break;
        case 14:
            this.canvas.sendPacket(QuestManager.createQuestPacket(), 0x0C, this.canvas.backpackScreen, 21, 0);
            break;
        }
    }

    /** 绘制帮会 */
    private void drawGuildPage(CanvasPainter cf1) {
        int labelHeight;
        int labelCount;
        int i;
        int y;
        int ly;

        labelCount = 2;
        // The frame fits two labels plus 25 px. With lineHeight 20 it is 65 px tall, and its
        // bottom sits 56 px above the screen bottom.
        labelHeight = (MainLayout.tileGap << 1) + 25;
        ly = Display.height - labelHeight - 16 - 40;
        this.canvas.drawFrame(cf1, ly - 10, labelHeight + 10, ly, labelHeight);
        // A non-negative badgeId is looked up in the icon cache with key 10000 + badgeId - 1000
        // (1005 gives 10005), falling back to commonImages image 10. A negative id draws that
        // image directly.
        if (this.canvas.mapRenderer.magicFlag.menuQuest >= 0) {
            y = ly + labelHeight + 13;
            cf1.drawImageAligned(this.imageSet.getEntry(184), Display.width, y, 40);
            cf1.drawImageAligned(this.canvas.npcCache.get(10000 + this.canvas.mapRenderer.magicFlag.menuQuest - 1000, this.canvas.spriteSheet.getEntry(10)), Display.width,
                  y - 8, 40);
        } else {
            y = ly + labelHeight + 13;
            cf1.drawImageAligned(this.imageSet.getEntry(184), Display.width, y, 40);
            cf1.drawImageAligned(this.canvas.spriteSheet.getEntry(10), Display.width, y - 8, 40);
        }

        y = 10 + ly;
        int cth;
        for (i = 0; i < labelCount; i++) {
            setItem(34832 + i, 0, y, Display.width, 20);
            if (i == this.gestureState) {
                // The cursor shifts 3 px left for four frames of every eight, which makes it
                // blink.
                cth = GameView.frameCount % 8 < 4 ? 3 : 0;
                cf1.drawImageAligned(this.imageSet.getEntry(270), 10 - cth, y + 10, 6);
                cf1.setColor(0xF2830C);

            } else {
                cf1.setColor(0xFFFF88);
            }
            // 每项取四个字
            cf1.drawStringInBox("创建帮会解散帮会", i * 4, 4, 30, y, 20);
            y += MainLayout.tileGap;
        }

        cf1.drawImageAligned(this.canvas.spriteSheet.getEntry(8), 4, Display.height - 4, 36);
        cf1.drawImageAligned(this.canvas.spriteSheet.getEntry(5), Display.width - 4, Display.height - 4, 40);

        GameScreen.drawHighlight(Display.height - 20, true);

        int guildCommand;
        guildCommand = GameView.lastAction;

        // Only ids 34832 and 34833 count, and a tap on the highlighted label becomes command 5.
        if (guildCommand < 34832 + 2 && guildCommand >= 34832) {
            guildCommand -= 34832;
            if (guildCommand == this.gestureState) {
                GameView.lastAction = 5;
            } else {
                this.gestureState = guildCommand;
            }
        }

        switch (GameView.lastAction) {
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
                canvas.dialogs.showDialog(41, null, 1, 1);
            } else {

                canvas.dialogs.showDialog(39, null, 1, 1);
            }
            break;
        }
        case 9:
        case 19:
            this.gestureState = GameView.prevIndex(this.gestureState, 2, true);
            break;
        case 15:
        case 20:
            this.gestureState = GameView.nextIndex(this.gestureState, 2, true);
            break;
        // 84934730 and 84934724 are 0x05000000 plus 0x10004A and 0x100044. On code 0 they open
        // dialog 43 with guildNameInput or dialog 40; other codes do nothing.
        case 84934730:
            switch (this.canvas.dialogResult) {
            case 0:
                this.canvas.dialogs.showDialog(43, this.guildNameInput, 1, 0);
                return;
            default:
                return;
            }
        case 84934724:
            switch (this.canvas.dialogResult) {
            case 0:
                this.canvas.dialogs.showDialog(40, null, 1, 0);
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
            canvas.inputDialog.onRecord("输入帮会名字", "", 8, 4);
            canvas.inputDialog.onError("请输入帮会名字");
            break;
        // 解散
        case 50331687:
            // The prompt text itself shows the digits the player must type.
            canvas.inputDialog.onRecord("请输654321", "", 8, 35);
            canvas.inputDialog.onError("按提示输入数字");
            break;
        default:
            break;
        }
    }

    /** 绘制帮会 */
    private void drawApprenticeList(CanvasPainter cf1) {
        int y;
        int nt;
        int cm;

        this.canvas.drawPanel(cf1, 0, Display.height, 21, Display.height - 60);

        y = 30;
        GameScreen.drawText(cf1, this.guildTitle, Display.width >> 1, y, 0xFF9D39, 0, 17);
        y += 20;
        // Second header line shows counters[1] after 帮贡.
        GameScreen.drawText(cf1, "帮贡" + this.canvas.playerState.counters[1], Display.width >> 1, y, 0xFF9D39, 0, 17);
        y += 20;

        int lastY;
        int aIndex;
        // The arrows, arrow buttons 19 and 20, and the scroll bar appear only when there are more
        // members than MainLayout.tileCount. The arrows bob 2 px for three frames of every eight.
        if (this.apprenticeTable.rowCount > MainLayout.tileCount) {

            lastY = y - 20 - ((GameView.frameCount % 8 < 3) ? 2 : 0);
            this.canvas.drawArrow(cf1, Display.width - 15, lastY, 10, 2);

            aIndex = y + 15;
            lastY = aIndex + MainLayout.tileCount * 20;
            this.canvas.drawArrow(cf1, Display.width - 15, lastY + ((GameView.frameCount % 8 < 3) ? 2 : 0), 10, 8);

            lastY = y - 15;
            setItem(19, Display.width - 30, lastY - 15, 30, 30);

            aIndex = lastY + MainLayout.tileCount * 20;
            setItem(20, Display.width - 30, aIndex, 30, 30);

            this.canvas.drawScrollBar(cf1, this.counterA, MainLayout.tileCount, this.apprenticeTable.rowCount, Display.width - 8 - 2, y, 8, MainLayout.tileCount * 20);
        }

        // Draws up to memberRows rows from counterA. Hit ids use the on-screen position k, so id
        // 34832 + k stands for row counterA + k.
        aIndex = this.counterA;
        int rank;
        int od;
        for (int k = 0; k < MainLayout.tileCount && aIndex < this.apprenticeTable.rowCount; aIndex++, k++) {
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
            nt = GameView.pool.stringWidth(name) + 10 + 10;
            byte tft = this.apprenticeTable.getByte((byte) 4, aIndex);
            rank = this.apprenticeTable.getByte((byte) 5, aIndex);
            String f = (tft > 0 ? (int) tft + "转" : "") + rank + "级";
            cf1.drawString(f, nt, y, 20);
            nt += GameView.pool.stringWidth(f) + 10;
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

            GameScreen.setLeftKey("指令", 0xFF9D39, 0);
            GameScreen.showBottomTextAt("帮会资料", 0xFF9D39, 0);
            GameScreen.setRightKey("返回", 0xFF9D39, 0);
            this.canvas.chatScreen.drawMessages(cf1, MainLayout.tickerY, 3);
        }
    }

    /** 菜单消息的page */
    private void drawMenuPage(CanvasPainter cf1) {
        int lindex;
        this.canvas.drawPanel(cf1, 0, Display.height, 21, Display.height - 80);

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
            cf1.clipRect(5, 0, Display.width - 10, Display.height);
            if (!read) {
                cf1.drawImageAligned(this.imageSet.getEntry(44), 10, y + 10 - 6, 20);
            }
            cf1.drawString(state + this.buttonModel.getString(1, lindex), 30, y, 20);
            cf1.clipRect(0, 0, Display.width, Display.height);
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
            GameScreen.setLeftKey("菜单", 0xFF9D39, 0);
        }
        GameScreen.setRightKey("返回", 0xFF9D39, 0);
        cf1.setColor(0xFFFF88);
        // extraValue counts from zero, so page 0 is labelled 第1页.
        cf1.drawString("第" + (this.extraValue + 1) + "页", Display.width >> 1, BottomLayout.screenHeight, 17);

        switch (GameView.lastAction) {
        case 9:
        case 19:
            this.lastItemId = (short) GameView.prevIndex(this.lastItemId, this.buttonModel.rowCount, true);
            break;
        case 15:
        case 20:
            this.lastItemId = (short) GameView.nextIndex(this.lastItemId, this.buttonModel.rowCount, true);
            break;
        case 11:
        case 21:
            // Both page requests pass 0x100063 and this screen to get the neighbouring page from
            // mailPage. The guard keeps page 0 from asking for page -1.
            if (this.extraValue > 0) {
                this.canvas.sendPacket(PacketHandler.mailPage(this.extraValue - 1),
                              0x100063, this, 0);
            }
            break;
        case 13:
        case 22:
            this.canvas.sendPacket(PacketHandler.mailPage(this.extraValue + 1),
                          0x100063, this, 0);
            break;
        case 4:
            // 清除标志位 2
            this.canvas.playerState.flagBits |= 2;
            this.canvas.playerState.flagBits -= 2;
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
                this.canvas.farmScreen.setPendingMode(37);
            }
            break;
        default:
            {
                // Commands that match no case go through maskedValue with base 14848. A
                // non-negative result selects that row, and touching the selected row again opens
                // the same popup as confirm.
                int touched = maskedValue(14848, 0xFF00, 0xFF);
                if (touched >= 0) {
                    // 再次点击已选中的项，效果同确认
                    if (touched == this.lastItemId) {
                        if (this.buttonModel.rowCount != 0) {
                            this.canvas.farmScreen.setPendingMode(37);
                        }
                        break;
                    }
                    this.lastItemId = (short) touched;
                }
                break;
            }
        }
    }

    /*
     * Draws and drives several full-screen menus of one scene: a paged player list, a two-pane shop
     * grid, a two-party exchange grid and a confirm list. Each draw method runs once per frame. It
     * paints its layout, registers tap hotspots with setItem, sets the soft-key labels, then reacts to
     * GameView.lastAction in the same call. Cursor and scroll state lives in fields shared between the
     * methods, so cursorRow, column and rowOffset keep their values when the active menu changes.
     * Server replies arrive as action codes equal to the request code plus 83886080 (for example
     * 1048879 + 83886080 = 84934959), so each request and its reply are handled in the same switch.
     */
    /**
     * Paints the player list as a centred panel of up to five 20-pixel rows, then handles taps and
     * keys. The panel height is min(rowCount + 1, 5) * 20 + 20, with 20 more when only the back
     * row exists. With 3 players there are 4 entries and the panel is 100 pixels high; with 7
     * players there are 8 entries, the height caps at 120 and a scroll bar appears.
     */
    private void drawPlayerMenu(CanvasPainter painter) {
        int dw = Display.width;
        int dh = this.hireList.rowCount + 1;
        if (dh >= 5) {
            dh = 5;
        }
        int ew = dw;
        int eh = dh * 20 + 20;
        // A list with only the back entry means there are no other players, so the extra height
        // makes room for the single message line.
        if (this.hireList.rowCount + 1 == 1) {
            eh += 20;
        }
        int bx = Display.width - dw >> 1;
        int by = Display.height - eh >> 1;
        canvas.drawBottomPanel(painter, bx, by, dw, eh);
        // The arrow hotspots use ids 9, 15, 11 and 13, the same codes the switch below treats as
        // previous, next, page back and page forward. This means a tap on an arrow acts like the
        // matching key.
        if (this.hireList.rowCount + 1 > 1) {
            this.setItem(9, Display.width - 32, by - 32, 32, 32);
            this.setItem(15, Display.width - 32, by + eh, 32, 32);
            this.setItem(11, bx, Display.height - 32 >> 1, 32, 32);
            this.setItem(13, bx + ew - 32 - 8, Display.height - 32 >> 1, 32, 32);
        }
        int rowY = by + 10;
        painter.setColor(16777096);
        if (this.hireList.rowCount + 1 == 1) {
            painter.drawString("\u672c\u5730\u56fe\u65e0\u5176\u4ed6\u73a9\u5bb6", Display.width >> 1, rowY, 17);
            // With no players, the whole panel is one hotspot under id 12, which the switch
            // handles as confirm. Since pageIndex can only be 0 here, confirming leaves the menu.
            this.setItem(12, bx, by + 10, dw, eh);
        } else {
            int playerIdx = this.flipState;
            int slot = 0;
            // Walks from the first visible entry and stops after five slots or at the end of the
            // list, whichever comes first.
            while (playerIdx < this.hireList.rowCount + 1) {
                if (slot >= 5) {
                    break;
                }
                // Each visible row gets hotspot id 34832 + slot. The tap handler below subtracts
                // the same base and adds flipState to recover the entry index.
                this.setItem(34832 + slot, bx + 30, rowY, ew - 60, 20);
                if (playerIdx == this.pageIndex) {
                    painter.setColor(2827317);
                    painter.fillRect(10, rowY, Display.width - 20, 20);
                }
                painter.setColor(16777096);
                if (playerIdx == 0) {
                    painter.drawString("\u8fd4\u56de", Display.width >> 1, rowY, 17);
                    rowY += 20;
                } else {
                    // Entry indexes are shifted by one against hireList rows because entry 0 is
                    // the back row.
                    byte extra = this.hireList.getByte((byte) 6, playerIdx - 1);
                    byte partyRole = this.hireList.getByte((byte) 5, playerIdx - 1);
                    int level = this.hireList.getByte((byte) 4, playerIdx - 1);
                    String tag;
                    // The tag shows the level, plus at most one marker. A non-negative party role
                    // takes priority (role 0 also switches to the leader colour), then flag bit 2,
                    // then flag bit 64.
                    if (partyRole >= 0) {
                        if (partyRole == 0) {
                            painter.setColor(16425190);
                            tag = "(" + level + ")(\u961f\u957f)";
                        } else {
                            tag = "(" + level + ")(\u961f)";
                        }
                    } else if ((extra & 2) > 0) {
                        tag = "(" + level + ")(\u5e97)";
                    } else if ((extra & 64) > 0) {
                        tag = "(" + level + ")(\u4fee\u70bc)";
                    } else {
                        tag = "(" + level + ")";
                    }
                    String playerName = this.hireList.getString(1, playerIdx - 1);
                    int nameWidth = GameView.pool.stringWidth(playerName);
                    int tagWidth = GameView.pool.stringWidth(tag);
                    // Centres tag and name together: the tag is drawn first, and the name starts
                    // tagWidth pixels further right.
                    int drawX = Display.width - nameWidth - tagWidth >> 1;
                    painter.drawString(tag, drawX, rowY, 20);
                    painter.setColor(16777096);
                    painter.drawString(playerName, drawX + tagWidth, rowY, 20);
                    rowY += 20;
                }
                playerIdx++;
                slot++;
            }
            if (this.hireList.rowCount + 1 > 5) {
                // The visible count is 5 unless fewer entries remain after flipState. For example,
                // 8 entries with flipState 5 give 3.
                int scrollVisible = this.hireList.rowCount + 1 - this.flipState >= 5
                        ? 5 : this.hireList.rowCount + 1 - this.flipState;
                canvas.drawScrollBar(painter, this.flipState, scrollVisible,
                        this.hireList.rowCount + 1, Display.width - 8 - 2,
                        by + 10, 8, 100);
            }
            GameScreen.setLeftKey("\u83dc\u5355", 16751929, 0);
        }
        GameScreen.setRightKey("\u8fd4\u56de", 16751929, 0);
        if (this.hireList.rowCount + 1 > 1) {
            int value = Display.height - eh >> 1;
            Widget2.drawShadedBar(painter, Display.width - 10, value - 10, 10, 2, 16776960, 16753920);
            Widget2.drawShadedBar(painter, Display.width - 10, value + eh + 10, 10, 8, 16776960, 16753920);
            Widget2.drawShadedBar(painter, bx, Display.height >> 1, 10, 4, 16776960, 16753920);
            Widget2.drawShadedBar(painter, Display.width - bx - 8, Display.height >> 1, 10, 6, 16776960, 16753920);
        }
        // a tap on the already selected row confirms it, a tap on another row selects it
        if (GameView.lastAction < 34837 && GameView.lastAction >= 34832) {
            int tapped = GameView.lastAction - 34832;
            if (this.flipState + tapped == this.pageIndex) {
                // Rewriting the action to 5 lets the switch below run the confirm branch for this
                // tap in the same frame.
                GameView.lastAction = 5;
            } else {
                // Taps on empty slots past the end of the list are ignored.
                if (this.flipState + tapped < this.hireList.rowCount + 1) {
                    this.pageIndex = (short) (tapped + this.flipState);
                }
            }
        }
        switch (GameView.lastAction) {
            case 4: {
                this.cancel();
                if (this.pendingRefresh) {
                    this.pendingRefresh = false;
                    this.setPendingMode(77);
                }
                break;
            }
            case 12:
            case 23:
            case 5: {
                // Confirming entry 0 leaves the menu exactly like the back key, including the
                // one-time refresh.
                if (this.pageIndex == 0) {
                    this.cancel();
                    if (this.pendingRefresh) {
                        this.pendingRefresh = false;
                        this.setPendingMode(77);
                    }
                    return;
                }
                // Which popup opens depends only on the kind of the current map compared with the
                // game's primary and secondary kinds, not on the selected player.
                if (canvas.mapRenderer.currentMap.kind == canvas.mapRenderer.primaryKind) {
                    canvas.farmScreen.setPendingMode(36);
                } else if (canvas.mapRenderer.currentMap.kind != canvas.mapRenderer.secondaryKind) {
                    canvas.farmScreen.setPendingMode(9);
                } else {
                    canvas.farmScreen.setPendingMode(40);
                }
                break;
            }
            case 22:
            case 13:
                // Pages forward only if the next window would start on an existing entry, and puts
                // the selection on its first row. For example, with 8 entries flipState goes from
                // 0 to 5, but not from 5 to 10.
                if (this.flipState + 5 < this.hireList.rowCount + 1) {
                    this.flipState += 5;
                    this.pageIndex = (short) this.flipState;
                }
                break;
            case 21:
            case 11:
                // Pages back by 5 while that stays non-negative; otherwise it snaps to the top, so
                // flipState never goes below 0.
                if (this.flipState - 5 >= 0) {
                    this.flipState -= 5;
                    this.pageIndex = (short) this.flipState;
                } else if (this.flipState > 0) {
                    this.flipState = 0;
                    this.pageIndex = (short) this.flipState;
                }
                break;
            case 20:
            case 15:
                this.pageIndex = GameView.nextIndex(this.pageIndex, this.hireList.rowCount + 1, false);
                // Stepping below the last visible row scrolls the window down by one entry so the
                // selection stays visible.
                if (this.pageIndex >= this.flipState + 5) {
                    ++this.flipState;
                }
                break;
            case 19:
            case 9:
                this.pageIndex = GameView.prevIndex(this.pageIndex, this.hireList.rowCount + 1, false);
                // Stepping above the window makes the selected entry the new first visible one.
                if (this.pageIndex < this.flipState) {
                    this.flipState = this.pageIndex;
                }
                break;
        }
        // Once idleFrames exceeds 3, the pending action repeats the same up/down stepping and
        // window adjustment every frame, on top of any lastAction already handled above.
        if (GameView.idleFrames > 3) {
            switch (GameView.pendingAction) {
                case 9:
                case 19:
                    this.pageIndex = GameView.prevIndex(this.pageIndex, this.hireList.rowCount + 1, false);
                    if (this.pageIndex < this.flipState) {
                        this.flipState = this.pageIndex;
                    }
                    break;
                case 20:
                case 15:
                    this.pageIndex = GameView.nextIndex(this.pageIndex, this.hireList.rowCount + 1, false);
                    if (this.pageIndex >= this.flipState + 5) {
                        ++this.flipState;
                    }
                    break;
            }
        }
    }

    /**
     * Paints the shop as two 4 x 5 grids and handles shop input. The left grid shows the goods in
     * dataHolder and does not scroll. The right grid shows the player's items from invList,
     * starting at rowOffset. The cursor runs over an 8-column index space in which columns 4..7
     * are the right grid. The cell under the cursor gets an item tip built from the scratch
     * Actor2.DEFAULT.
     */
    private void drawTradeShop(CanvasPainter painter) {
        ItemDataTable invList;
        int y;
        // Only containerKind 3 switches the right grid to trade storage; other values show the
        // trade inventory.
        if (this.containerKind == 3) {
            invList = canvas.playerState.skillSlotsC;
        } else {
            invList = canvas.playerState.bag;
        }
        canvas.drawPanel(painter, ShopLayout.wideIconSize, ShopLayout.wideCaptionTop,
                ShopLayout.wideIconGap, ShopLayout.wideTop);
        this.drawTiledBackground(painter, 0, Display.width, ShopLayout.wideIconGap,
                ShopLayout.wideTop + ShopLayout.wideIconGap);
        String title;
        if (this.tickCount < 0) {
            // In mode 88 no title is drawn when tickCount is negative.
            if (this.currentMode != 88) {
                painter.drawImageAligned(this.imageSet.getEntry(273 + this.actionCode - 1),
                        10, ShopLayout.wideIconSize, 20);
            }
        } else if (this.tickCount == 65) {
            GameScreen.drawText(painter, "\u6597\u5730\u4e3b\u7279\u4f9b\u5546\u54c1", 10,
                    ShopLayout.wideIconSize, 15893260, 1782066, 20);
        } else {
            title = this.contribNames[this.tickCount];
            GameScreen.drawText(painter, title + "\u7279\u4f9b\u5546\u54c1", 10,
                    ShopLayout.wideIconSize, 15893260, 1782066, 20);
        }
        int rowBase = ShopLayout.wideLabelGap + 17;
        painter.setColor(3556418);
        painter.fillRect(ShopLayout.wideBase, ShopLayout.wideLabelGap, ShopLayout.wideHalfWidth,
                ShopLayout.wideCellSize);
        painter.setColor(2898254);
        painter.fillRect(ShopLayout.wideBase + (Display.width >> 1), ShopLayout.wideLabelGap,
                ShopLayout.wideHalfWidth, ShopLayout.wideCellSize);
        painter.drawImageAligned(this.imageSet.getEntry(272), ShopLayout.wideBase + (ShopLayout.wideHalfWidth >> 1),
                ShopLayout.wideLabelGap + 4, 17);
        painter.drawImageAligned(this.imageSet.getEntry(187),
                ShopLayout.wideBase + (Display.width + ShopLayout.wideHalfWidth >> 1),
                ShopLayout.wideLabelGap + 4, 17);
        // The footer with prompt, level text and currency is drawn only on viewports at least 240
        // pixels high.
        if (Display.height >= 240) {
            if (this.tickCount < 0) {
                painter.drawImageAligned(this.imageSet.getEntry(219),
                        Display.width < 320 ? ShopLayout.wideBase + 10 : ShopLayout.wideColumnSpan,
                        ShopLayout.wideFooterTop, 20);
                painter.setColor(0);
                // The prompt depends on which pane the cursor is in, so it changes as soon as the
                // column crosses from 3 to 4.
                if (this.column < 4) {
                    painter.drawString("\u60f3\u8981\u70b9\u4ec0\u4e48?",
                            Display.width < 320 ? ShopLayout.wideBase + 10 + 20 : ShopLayout.wideColumnSpan + 10,
                            ShopLayout.wideFooterTop + 10, 20);
                } else {
                    painter.drawString("\u60f3\u5356\u70b9\u4ec0\u4e48?",
                            Display.width < 320 ? ShopLayout.wideBase + 10 + 20 : ShopLayout.wideColumnSpan + 10,
                            ShopLayout.wideFooterTop + 10, 20);
                }
            } else if (this.tickCount < 64) {
                title = "\u5f53\u524d\u8d21\u732e\u5ea6" +
                        GameScreen.findIndex(GameScreen.mpThresholds, GameScreen.mpCount, this.cost) + "\u7ea7";
                GameScreen.drawText(painter, title, 10,
                        ShopLayout.wideFooterGap - 40, 15893260, 1782066, 20);
            } else if (this.tickCount == 65) {
                // rankCodes holds two characters per rank, so cost 3 selects characters 6 and 7.
                title = "\u5f53\u524d\u6597\u5730\u4e3b\u7ea7\u522b:"
                        + canvas.gameRoomScreen.tileGlyphs.substring(this.cost * 2, this.cost * 2 + 2);
                GameScreen.drawText(painter, title, 10,
                        ShopLayout.wideFooterGap - 40, 15893260, 1782066, 20);
            }
            if (Display.width == 640) {
                canvas.drawCoinBar(canvas.playerState.money, canvas.playerState.points,
                        80, Display.height - 20, 2, true);
            } else {
                canvas.drawCoinBar(canvas.playerState.money, canvas.playerState.points,
                        10, ShopLayout.wideFooterGap - 14 - 2, 2, true);
            }
            // The NPC's portrait (npcCache key menuQuest + 9000, spriteSheet entry 10 until it
            // loads) is drawn only when an NPC runs the shop and the shop is in a contribution
            // mode. Otherwise spriteSheet entry 10 is drawn.
            if (canvas.mapRenderer.magicFlag.menuQuest >= 0 && this.tickCount >= 0) {
                painter.drawImageAligned(this.imageSet.getEntry(184), Display.width,
                        ShopLayout.wideFooterGap + 8 - (Display.width == 320 ? 20 : 0), 40);
                painter.drawImageAligned(canvas.npcCache.get(canvas.mapRenderer.magicFlag.menuQuest + 9000,
                        canvas.spriteSheet.getEntry(10)),
                        Display.width - (Display.width == 320 ? 20 : 0),
                        ShopLayout.wideFooterGap - (Display.width == 320 ? 20 : 0), 40);
            } else {
                painter.drawImageAligned(canvas.spriteSheet.getEntry(10),
                        Display.width - (Display.width == 320 ? 20 : 0),
                        ShopLayout.wideFooterGap - (Display.width == 320 ? 20 : 0), 40);
            }
        }
        for (y = 0; y < 5; ++y) {
            for (int x = 0; x < 4; ++x) {
                int lx = ShopLayout.wideBase + ShopLayout.wideMargin;
                int px = lx + ShopLayout.cellStepX * x;
                int py = rowBase + y * ShopLayout.cellStepY;
                canvas.drawSlot(painter, px, py);
                int idx = x + y * 4;
                // Hotspot ids form an 8-wide grid from base 24592: the left cell (x, y) gets x +
                // 8y, and the matching right cell (line below) gets 4y + idx + 4 = x + 8y + 4. The
                // tap handler relies on this to split an id back into column and row.
                this.setItem(24592 + x + y * 4 * 2, px, py, ShopLayout.cellWidth, ShopLayout.cellHeight);
                if (idx < this.dataHolder.rowCount) {
                    int n = this.dataHolder.getIntValue(2, idx);
                    // In mode 88 the level column is read as a byte instead of a short; the same
                    // switch is repeated for the tip below.
                    short l = this.currentMode != 88 ? this.dataHolder.getShort((short) 3, idx)
                            : (short) this.dataHolder.getByte((byte) 3, idx);
                    if (n > 0) {
                        canvas.drawItemIcon(painter, px + ShopLayout.iconOffsetX, py + ShopLayout.iconOffsetY, n, l);
                    }
                }
                px += Display.width >> 1;
                canvas.drawSlot(painter, px, py);
                this.setItem(y * 4 + 24592 + idx + 4, px, py, ShopLayout.cellWidth, ShopLayout.cellHeight);
                // The right cell's list index adds the scroll offset. For example, row 1, x 2 and
                // rowOffset 8 give 6 + 8 = 14.
                idx = this.rowOffset + idx;
                // Empty inventory slots (id 0 or less) keep their frame but get no icon.
                if (idx < invList.count && invList.slots[idx].id > 0) {
                    canvas.drawItemIcon(painter, px + ShopLayout.iconOffsetX, py + ShopLayout.iconOffsetY,
                            invList.slots[idx].id, invList.slots[idx].level);
                }
            }
        }
        int cx = ShopLayout.wideBase + ShopLayout.wideMargin + (this.column < 4 ? 0 : Display.width >> 1);
        // The cursor's x is computed inside its own pane, so columns 4..7 reuse offsets 0..3 after
        // the half-width shift.
        int px = cx + (this.column < 4 ? this.column : this.column - 4) * ShopLayout.cellStepX;
        int py = rowBase + this.cursorRow * ShopLayout.cellStepY;
        canvas.drawCursor(painter, px, py, ShopLayout.cellWidth - 2, ShopLayout.cellHeight - 2, 15893260);
        int idx;
        long packed;
        if (this.column < 4) {
            idx = this.cursorRow * 4 + this.column;
            if (idx < this.dataHolder.rowCount) {
                int n = this.dataHolder.getIntValue(2, idx);
                short level = this.currentMode != 88 ? this.dataHolder.getShort((short) 3, idx)
                        : this.dataHolder.getByte((byte) 3, idx);
                // The packed long in column 0 feeds the popup's fields, so a later shop popup
                // reads the details of the cell under the cursor.
                packed = this.dataHolder.getLong(0L, idx);
                canvas.farmScreen.firstField = ItemDataTable.extractField(packed, 0);
                canvas.farmScreen.secondField = ItemDataTable.extractField(packed, 1);
                if (this.currentMode == 88) {
                    canvas.farmScreen.timer = this.dataHolder.getIntValue(5, idx);
                    canvas.farmScreen.extraField = 0;
                } else {
                    canvas.farmScreen.extraField = ItemDataTable.extractField(packed, 5);
                }
                canvas.farmScreen.flags = this.dataHolder.getByte((byte) 1, idx);
                if (n <= 0) {
                    return;
                }
                // Actor2.DEFAULT is a shared scratch object, so its id, level and mode-88 extras
                // are overwritten here on every frame before the tip is drawn.
                Actor2.DEFAULT.setIdAndLevel(n, 1);
                if (!Actor2.DEFAULT.isEmpty()) {
                    if (Actor2.DEFAULT.isSpecial()) {
                        // Special items take the table level directly, with 0 raised to 1; the
                        // others are reset with the item id and that level.
                        Actor2.DEFAULT.level = (byte) level;
                        if (Actor2.DEFAULT.level == 0) {
                            Actor2.DEFAULT.level = 1;
                        }
                    } else {
                        Actor2.DEFAULT.setIdAndLevel(n, (byte) level);
                    }
                }
                if (this.currentMode == 88) {
                    Actor2.DEFAULT.timer = canvas.farmScreen.timer;
                    Actor2.DEFAULT.tier = this.dataHolder.getByte((byte) 7, idx);
                    canvas.farmScreen.flags = 0;
                    Actor2.DEFAULT.index = this.dataHolder.getShort((short) 6, idx);
                }
                canvas.drawItemTip(painter, px, py + 16 + 4, Actor2.DEFAULT, packed, canvas.farmScreen.flags, true, false);
            }
        } else {
            // The right-pane index applies the column shift and the scroll offset. For example,
            // cursorRow 2, column 5 and rowOffset 8 give 8 + 1 + 8 = 17.
            idx = this.cursorRow * 4 + this.column - 4 + this.rowOffset;
            if (idx < invList.count) {
                if (this.currentMode == 88) {
                    canvas.drawItemTip(painter, px, py + 16 + 4, invList, idx, true, false);
                } else {
                    packed = invList.decoder.getLong(0L, idx);
                    canvas.farmScreen.firstField = ItemDataTable.extractField(packed, 0);
                    canvas.farmScreen.secondField = ItemDataTable.extractField(packed, 1);
                    canvas.drawItemTip(painter, px, py + 16 + 4, invList.slots[idx], packed, 0, true, false);
                }
            }
        }
        // The scroll bar shows 20 visible slots of invList.count starting at rowOffset, matching
        // the 4 x 5 right grid.
        canvas.drawScrollBar(painter, this.rowOffset, 20, invList.count, Display.width - 8 - 2,
                ShopLayout.wideLabelGap + 17, 8, ShopLayout.cellStepY * 5);
        Widget2.drawShadedBar(painter, Display.width - 10, rowBase - 10, 10, 2, 16776960, 16753920);
        Widget2.drawShadedBar(painter, Display.width - 10, rowBase + ShopLayout.cellStepY * 5 + 10, 10, 8,
                16776960, 16753920);
        this.setItem(9, Display.width - 32, rowBase - 32, 32, 32);
        this.setItem(15, Display.width - 32, rowBase + ShopLayout.cellStepY * 5, 32, 32);
        GameScreen.setLeftKey("\u4ea4\u6613", 16751929, 0);
        GameScreen.setRightKey("\u8fd4\u56de", 16751929, 0);
        // In mode 88 the cursor steps over 4 columns instead of 8, which keeps it on the goods
        // grid.
        int totalCols = this.currentMode != 88 ? 8 : 4;
        // a tap on the selected cell confirms it, a tap on another cell moves the cursor there
        if (GameView.lastAction < 24792 && GameView.lastAction >= 24592) {
            idx = GameView.lastAction - 24592;
            if (idx == this.cursorRow * 8 + this.column) {
                GameView.lastAction = 5;
            } else {
                // Splits an 8-wide hotspot id back into the cursor position. For example, id
                // offset 21 gives column 21 % 8 = 5 and row (21 - 5) / 8 = 2.
                this.column = idx % 8;
                this.cursorRow = (idx - this.column) / 8;
            }
        }
        switch (GameView.lastAction) {
            case 4: {
                // Leaving restores the game view, closes the merchant and resets tickCount to 0.
                canvas.mapRenderer.restoreView();
                canvas.mapRenderer.magicFlag.resetScript();
                this.tickCount = 0;
                break;
            }
            case 12:
            case 23:
            case 5: {
                idx = this.cursorRow * 4 + this.column;
                // Confirming a goods cell opens popup 67 in mode 88, otherwise 13, but only for
                // rows that exist. Confirming an inventory cell needs a real item there and opens
                // popup 12.
                if (this.column < 4) {
                    if (this.cursorRow * 4 + this.column < this.dataHolder.rowCount) {
                        if (this.currentMode == 88) {
                            canvas.farmScreen.setPendingMode(67);
                        } else {
                            canvas.farmScreen.setPendingMode(13);
                        }
                    }
                } else if ((idx = idx - 4 + this.rowOffset) < invList.count && invList.slots[idx].id > 0) {
                    canvas.farmScreen.setPendingMode(12);
                }
                break;
            }
            case 22:
            case 13: {
                this.column = GameView.nextIndex(this.column, totalCols, false);
                break;
            }
            case 21:
            case 11: {
                this.column = GameView.prevIndex(this.column, totalCols, false);
                break;
            }
            case 20:
            case 15: {
                // At the bottom row of the right pane, moving down scrolls one row instead of
                // moving the cursor, as long as items remain beyond the 20 shown. With 25 items
                // the offset goes 0, 4, 8 and then stops.
                if (this.column >= 4 && this.cursorRow >= 4) {
                    if (this.rowOffset + 20 < invList.count) {
                        this.rowOffset += 4;
                    }
                    break;
                }
                this.cursorRow = GameView.nextIndex(this.cursorRow, 5, false);
                break;
            }
            case 19:
            case 9: {
                // At the top row of the right pane, moving up scrolls back one row, and the offset
                // is clamped at 0.
                if (this.column >= 4 && this.cursorRow == 0) {
                    if (this.rowOffset > 0) {
                        this.rowOffset -= 4;
                    }
                    if (this.rowOffset < 0) {
                        this.rowOffset = 0;
                    }
                    break;
                }
                this.cursorRow = GameView.prevIndex(this.cursorRow, 5, false);
                break;
            }
        }
    }

    /**
     * Paints the exchange screen: our offer on the left and the partner's on the right, as two 4 x
     * 4 grids. The screen also shows both sides' money and state labels, and sends confirm or
     * leave requests to the server. The partner's items appear only once partnerState reaches 2.
     * Both states reaching 6 closes the screen.
     */
    private void drawExchange(CanvasPainter painter) {
        canvas.drawPanel(painter, TradeLayout.panelTop, TradeLayout.panelFooterTop,
                TradeLayout.panelGap, TradeLayout.panelLabelTop);
        this.drawTiledBackground(painter, 0, Display.width, TradeLayout.panelGap,
                TradeLayout.panelLabelTop + TradeLayout.panelGap);
        GameScreen.drawText(painter, "\u3010\u4ea4\u6613\u3011", 15, 0, 15893260, 1782066, 20);
        int rowY = TradeLayout.panelInset + 17;
        painter.setColor(3556418);
        painter.fillRect(TradeLayout.panelBase, TradeLayout.panelInset, TradeLayout.panelHalfWidth,
                TradeLayout.panelCellSize);
        painter.setColor(2898254);
        painter.fillRect(TradeLayout.panelBase + (Display.width >> 1), TradeLayout.panelInset,
                TradeLayout.panelHalfWidth, TradeLayout.panelCellSize);
        for (int row = 0; row < 4; ++row) {
            for (int col = 0; col < 4; ++col) {
                int tx = TradeLayout.panelBase + TradeLayout.panelMargin;
                tx += TradeLayout.cellStepX * col;
                int ty = rowY + row * TradeLayout.cellStepY;
                canvas.drawSlot(painter, tx, ty);
                // Uses the same 8-wide hotspot id scheme as the shop grid, so taps decode with % 8
                // and / 8.
                this.setItem(24592 + col + row * 4 * 2, tx, ty, TradeLayout.cellWidth, TradeLayout.cellHeight);
                int idx = col + row * 4;
                if (canvas.playerState.ownTradeSlots != null && idx < canvas.playerState.ownTradeSlots.count) {
                    int n = canvas.playerState.ownTradeSlots.slots[idx].id;
                    byte l = canvas.playerState.ownTradeSlots.slots[idx].level;
                    if (n > 0) {
                        canvas.drawItemIcon(painter, tx + TradeLayout.iconOffsetX, ty + TradeLayout.iconOffsetX, n, l);
                    }
                }
                tx += Display.width >> 1;
                this.setItem(row * 4 + 24592 + idx + 4, tx, ty, TradeLayout.cellWidth, TradeLayout.cellHeight);
                canvas.drawSlot(painter, tx, ty);
                // Partner cells stay empty until the partner state is at least 2 and the partner
                // offer exists and covers this index.
                if (canvas.playerState.lastAction < 2 || canvas.playerState.partnerTradeSlots == null
                        || idx >= canvas.playerState.partnerTradeSlots.count) continue;
                int n = canvas.playerState.partnerTradeSlots.slots[idx].id;
                byte l = canvas.playerState.partnerTradeSlots.slots[idx].level;
                if (n <= 0) continue;
                canvas.drawItemIcon(painter, tx + TradeLayout.iconOffsetX, ty + TradeLayout.iconOffsetY, n, l);
            }
        }
        int cx = TradeLayout.panelBase + TradeLayout.panelMargin;
        cx += column < 4 ? 0 : Display.width >> 1;
        int px = cx + (column < 4 ? column : column - 4) * TradeLayout.cellStepX;
        int py = rowY + cursorRow * TradeLayout.cellStepY;
        canvas.drawCursor(painter, px, py, TradeLayout.cellWidth - 2, TradeLayout.cellHeight - 2, 15893260);
        if (column < 4) {
            int idx = cursorRow * 4 + column;
            if (canvas.playerState.ownTradeSlots != null && idx < canvas.playerState.ownTradeSlots.count) {
                if (canvas.playerState.ownTradeSlots.slots[idx].id > 0) {
                    canvas.drawItemTip(painter, px, py + 16 + 4, canvas.playerState.ownTradeSlots, idx, true, false);
                }
            }
        } else if (canvas.playerState.lastAction >= 2 && canvas.playerState.partnerTradeSlots != null) {
            int idx = cursorRow * 4 + column - 4;
            if (idx < canvas.playerState.partnerTradeSlots.count) {
                if (canvas.playerState.partnerTradeSlots.slots[idx].id > 0) {
                    canvas.drawItemTip(painter, px, py + 16 + 4, canvas.playerState.partnerTradeSlots, idx, true, false);
                }
            }
        }
        // The money row sits at height - 60 on viewports under 240 high. At heights 240 and 268 it
        // sits under the grid, and otherwise under the backdrop panel. The state labels go 20
        // pixels lower.
        int y = Display.height < 240 ? Display.height - 60
                : (Display.height == 240 || Display.height == 268
                ? TradeLayout.panelInset + TradeLayout.panelCellSize + 20
                : TradeLayout.panelGap + TradeLayout.panelLabelTop + 10);
        canvas.drawCoinBar(canvas.playerState.phaseStartA, canvas.playerState.phaseStartB, 10, y, 2, true);
        canvas.drawCoinBar(canvas.playerState.timerX, canvas.playerState.timerY, Display.width - 10, y, 2,
                false);
        y += 20;
        // Unlike the shop, a tap here only moves the cursor; confirming needs the confirm key.
        if (GameView.lastAction < 24792 && GameView.lastAction >= 24592) {
            int idx = GameView.lastAction - 24592;
            if (idx != cursorRow * 8 + column) {
                column = idx % 8;
                cursorRow = (idx - column) / 8;
            }
        }
        // States 3 to 5 draw no label on our side.
        switch (canvas.playerState.lastState) {
            case 0:
            case 1:
            case 2: {
                GameScreen.drawText(painter, "\u3010\u7b49\u5f85\u786e\u8ba4\u3011", 10, y, 15893260, 1782066, 20);
                break;
            }
            case 6: {
                GameScreen.drawText(painter, "\u3010\u5df2\u786e\u8ba4\u3011", 10, y, 15893260, 1782066, 20);
            }
        }
        switch (canvas.playerState.lastAction) {
            case 0:
            case 1: {
                GameScreen.drawText(painter, "\u3010\u7b49\u5f85\u63d0\u4ea4\u3011", Display.width - 10, y,
                        15893260, 1782066, 24);
                break;
            }
            case 2: {
                GameScreen.drawText(painter, "\u3010\u7b49\u5f85\u786e\u8ba4\u3011", Display.width - 10, y,
                        15893260, 1782066, 24);
                break;
            }
            case 6: {
                GameScreen.drawText(painter, "\u3010\u5df2\u786e\u8ba4\u3011", Display.width - 10, y,
                        15893260, 1782066, 24);
            }
        }
        GameScreen.setLeftKey("\u786e\u8ba4\u4ea4\u6613", 16751929, 0);
        GameScreen.setRightKey("\u9000\u51fa\u4ea4\u6613", 16751929, 0);
        // both sides have confirmed
        if (canvas.playerState.lastState == 6 && canvas.playerState.lastAction == 6) {
            this.cancel();
            canvas.dialogs.showDialog(158, null, 1, 0);
            return;
        }
        switch (GameView.lastAction) {
            case 4: {
                canvas.dialogs.showDialog(156, null, 1, 1);
                break;
            }
            case 23:
            case 12:
            case 5: {
                // Confirming sends a type-6 trade packet; the reply comes back under 84934959
                // (1048879 + 83886080).
                canvas.sendPacket(canvas.playerState.packet16812((byte) 6), 1048879, -1);
                break;
            }
            case 50331804: {
                // This action sends a type-4 trade packet, whose reply arrives under 84934956
                // (1048876 + 83886080).
                canvas.sendPacket(canvas.playerState.packet16812((byte) 4), 1048876, -1);
                break;
            }
            case 21:
            case 11: {
                this.column = GameView.prevIndex(this.column, 8, false);
                break;
            }
            case 22:
            case 13: {
                this.column = GameView.nextIndex(this.column, 8, false);
                break;
            }
            case 20:
            case 15: {
                this.cursorRow = GameView.nextIndex(this.cursorRow, 4, false);
                break;
            }
            case 19:
            case 9: {
                this.cursorRow = GameView.prevIndex(this.cursorRow, 4, false);
                break;
            }
            case 84934959: {
                // A zero result marks our side as confirmed (state 6), which the check above then
                // combines with the partner's state.
                switch (canvas.dialogResult) {
                    case 0: {
                        canvas.playerState.lastState = 6;
                        break;
                    }
                    default: {
                        canvas.dialogs.showError();
                    }
                }
                break;
            }
            case 84934956: {
                switch (canvas.dialogResult) {
                    // Results 0, 20, 22 and 28 all close the exchange screen; any other result
                    // shows the error dialog.
                    case 0:
                    case 20:
                    case 22:
                    case 28: {
                        this.cancel();
                        break;
                    }
                    default: {
                        canvas.dialogs.showError();
                    }
                }
            }
        }
    }

    /**
     * Shows the entry list with confirm and back keys. The settings value at focusIndex + 3 is
     * unpacked into its low byte and the remaining bits for the confirm dialog's argument. The low
     * byte is also sent as the 't' packet's number. The server reply is handled under 84935220,
     * which is 1049140 + 83886080.
     */
    private void drawConfirm(CanvasPainter painter) {
        this.drawEntryList(painter);
        GameScreen.setLeftKey("\u786e\u5b9a", 16751929, 0);
        GameScreen.setRightKey("\u8fd4\u56de", 16751929, 0);
        switch (GameView.lastAction) {
            case 4: {
                this.cancel();
                break;
            }
            case 12:
            case 23:
            case 5: {
                int packedValue = canvas.activeRecords.getIntValue(this.focusIndex + 3, 0);
                // Splits the stored int into two numbers. For example, 0x0205 gives i = 5 and j =
                // 2, shown as "5|2".
                int i = packedValue & 0xFF;
                int j = packedValue >> 8;
                if (this.focusIndex == 0) {
                    canvas.dialogs.showDialog(174, null, 1, 1);
                    break;
                }
                canvas.dialogs.showDialog(173, i + "|" + j, 1, 1);
                break;
            }
            case 50331821:
            case 50331822: {
                int n = canvas.activeRecords.getIntValue(this.focusIndex + 3, 0) & 0xFF;
                // Only the low byte is sent, so the upper part of the stored value never goes to
                // the server.
                canvas.sendPacket(BackpackScreen.newCharPacket('t', n), 1049140);
                break;
            }
            case 50331823: {
                // The training has begun: the inn's talk ends with the list, as its back does.
                canvas.mapRenderer.magicFlag.resetScript();
                this.cancel();
                break;
            }
            case 84935220: {
                switch (canvas.dialogResult) {
                    // A zero result opens dialog 175; any other result shows the error dialog.
                    case 0: {
                        canvas.dialogs.showDialog(175,
                                null, 1, 0);
                        break;
                    }
                    default: {
                        canvas.dialogs.showError();
                    }
                }
                break;
            }
        }
    }

    /*
     * Draws the backpack screen's trade panel and a family of NPC option lists, and turns the current
     * input code into dialogs, mode changes or outgoing packets. Every handler first draws its list
     * and registers touch regions through setItem. It then switches on GameView.lastAction, which
     * mixes key codes, row taps and dialog replies read together with canvas.dialogResult.
     * drawEntryList also rewrites lastAction, turning a second tap on the focused row into the confirm
     * code 5. Each handler's switch therefore runs after that rewrite and sees a row tap as a normal
     * confirm. labels, entryKinds, optionCount and focusIndex are shared by every list, and the
     * rebirth steps also share lastIndex and the marriageKind fields.
     */
    private void drawTradePanel(CanvasPainter painter) {
        // Moves the panel down by 20 px when the layout width is 270, then uses the return of
        // computeSelectionFlag as the grid's column count.
        this.canvas.drawPanel(painter, TradeLayout.panelTop, TradeLayout.panelFooterTop + (Display.width == 270 ? 20 : 0), TradeLayout.panelGap, 0);
        int columns = this.computeSelectionFlag(painter, this.canvas.playerState.bag, false);
        // Bag slot under the cursor, e.g. rowOffset 10, cursorRow 2, 5 columns and column 3 give
        // slot 23.
        int selected = this.rowOffset + this.cursorRow * columns + this.column;
        GameScreen.drawOutlinedText(painter, "\u3010\u4ea4\u6613\u3011", 15, 0, 15893260, 1782066, 20);
        int menuTop = GridLayout.tileTop + GridLayout.rowWidth - 24 + 20 + 10;
        if(this.subAction != 0) {
            // The arrow goes 10 px into the row for the current option: subAction 1 puts it at
            // menuTop+10 and 2 at menuTop+30; in grid mode no arrow is drawn.
            painter.drawImageAligned(this.imageSet.getEntry(140), 10, menuTop + 10 + (this.subAction - 1) * 20, 6);
        }

        GameScreen.drawOutlinedText(painter, "\u3010\u4ea4\u6613\u94b1\u6570\u3011", 30, menuTop + 3, 15893260, 1782066, 20);
        // Registers the money row as tap code 34833, which the option check below maps to
        // subAction 1.
        setItem(34833, 0, menuTop, Display.width, 20);
        // Money is drawn only when at least one of the two trade amounts is nonzero.
        if((this.canvas.playerState.tradeSilver != 0) | (this.canvas.playerState.tradeGold != 0)) {
            this.canvas.drawCoinBar(this.canvas.playerState.tradeGold, this.canvas.playerState.tradeSilver, Display.width >> 1, menuTop + 3, 2, true);
        }

        GameScreen.drawOutlinedText(painter, "\u3010\u63d0\u4ea4\u4ea4\u6613\u3011", 30, menuTop + 20, 15893260, 1782066, 20);
        // Registers the submit row as tap code 34834, which maps to subAction 2.
        setItem(34834, 0, menuTop + 20, Display.width, 20);
        int action = GameView.lastAction;
        // Grid taps arrive as 24592 plus a slot number within the bag's size; any such tap returns
        // focus to the grid.
        if(action < 24592 + this.canvas.playerState.bag.count && action >= 24592) {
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

        GameScreen.setLeftKey("\u786e\u5b9a", 16751929, 0);
        GameScreen.setRightKey("\u8fd4\u56de", 16751929, 0);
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
                        int code = this.canvas.playerState.bag.slots[selected].id;
                        // Bound entries are ignored. Codes above the threshold hand control to
                        // farmScreen mode 33 and pass the slot through its firstVisibleIndex;
                        // other codes only flip the slot's mark in dataBuf.
                        if(!this.canvas.playerState.bag.slots[selected].isBound()) {
                            if(code > 1879048192) {
                                this.canvas.farmScreen.setPendingMode(33);
                                this.canvas.farmScreen.firstVisibleIndex = selected;
                            } else if(!this.canvas.playerState.bag.slots[selected].isBound()) {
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
                        this.canvas.sendPacket(this.canvas.playerState.packet16813(this.dataBuf, this.canvas.playerState.tradeGold, this.canvas.playerState.tradeSilver), 1048873, -1);
                        return;
                }
                break;
            case 50331804:
                this.canvas.sendPacket(this.canvas.playerState.packet16812((byte)4), 1048876, -1);
                return;
            case 84934953:
                // Reply to a dialog: choice 0 switches this screen to mode 54, and any other
                // choice closes the dialog.
                switch(this.canvas.dialogResult) {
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
                switch(this.canvas.dialogResult) {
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
        int panelHeight = visibleCount * ScreenLayout4.tileGap + 25;
        byte bottomMargin = 40;
        int panelTop = Display.height - panelHeight - 16 - bottomMargin;
        this.canvas.drawPanel(painter, panelTop - 10, panelHeight + 10, panelTop, panelHeight);
        int y;
        // With an NPC in conversation, its portrait is looked up by npcId plus 9000, falling back
        // to uiImages entry 10; without one that fallback image is drawn directly.
        if(this.canvas.mapRenderer.magicFlag.menuQuest >= 0) {
            y = panelTop + panelHeight + 13;
            painter.drawImageAligned(this.imageSet.getEntry(184), Display.width, y, 40);
            painter.drawImageAligned(this.canvas.npcCache.get(this.canvas.mapRenderer.magicFlag.menuQuest + 9000, this.canvas.spriteSheet.getEntry(10)), Display.width, y - 8, 40);
        } else {
            y = panelTop + panelHeight + 13;
            painter.drawImageAligned(this.imageSet.getEntry(184), Display.width, y, 40);
            painter.drawImageAligned(this.canvas.spriteSheet.getEntry(10), Display.width, y - 8, 40);
        }

        y = panelTop + 10;

        for(index = 0; index < this.optionCount; ++index) {
            if(this.labels[index] != "") {
                this.setItem(34832 + index, 0, y, Display.width, 20);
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
                    int portrait = (this.marriageKindB == 3?0:(this.marriageKindB == 1?2:this.marriageKindB - 1)) * 6 + this.canvas.mapRenderer.player.sex * 3 + index;
                    painter.setColor(0);
                    painter.fillRect(30, y, 18, 18);
                    painter.clipRect(30, y, 18, 18);
                    painter.drawImageAligned(this.canvas.bigImages.getEntry(portrait + 324), 39, y + 9, 3);
                    painter.clipRect(0, 0, Display.width, Display.height);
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

                y += ScreenLayout4.tileGap;
            }
        }

        painter.drawImageAligned(this.canvas.spriteSheet.getEntry(8), 4, Display.height - 4, 36);
        painter.drawImageAligned(this.canvas.spriteSheet.getEntry(5), Display.width - 4, Display.height - 4, 40);

        GameScreen.drawHighlight(Display.height - 20, true);
        int next;
        switch(GameView.lastAction) {
            case 4:
                // Code 4 closes both the menu and the NPC conversation.
                this.canvas.mapRenderer.dismissMenu();
                this.canvas.mapRenderer.magicFlag.resetScript();
                break;
            case 9:
            case 19:
                if(this.optionCount > 0) {
                    next = this.focusIndex;

                    // prevIndex and nextIndex are repeated until a row with a real label is
                    // reached, so hidden rows are skipped while moving; with every row hidden the
                    // focus comes back to where it was.
                    do {
                        next = GameView.prevIndex(next, this.optionCount, true);
                    } while(this.labels[next] == "" && next != this.focusIndex);

                    this.focusIndex = next;
                }
                break;
            case 15:
            case 20:
                if(this.optionCount > 0) {
                    next = this.focusIndex;

                    do {
                        next = GameView.nextIndex(next, this.optionCount, true);
                    } while(this.labels[next] == "" && next != this.focusIndex);

                    this.focusIndex = next;
                }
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
                this.canvas.mapRenderer.dismissMenu();
                // The menu is dismissed before the NPC conversation is told which row was chosen.
                this.canvas.mapRenderer.magicFlag.jumpToLabel(this.focusIndex);
                return;
            case 84934694:
                switch(this.canvas.dialogResult) {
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
                        if(this.canvas.mapRenderer.player.moveStep != 1011 && this.canvas.mapRenderer.player.moveStep != 1012) {
                            this.canvas.dialogs.showDialog(71, (String)null, 1, 1);
                        } else {
                            this.canvas.dialogs.showDialog(328, (String)null, 1, 0);
                        }
                        break;
                    case 1:
                        // The fee shown in the dialog is five times the hero's level, e.g. level
                        // 30 gives "150".
                        int cost = this.canvas.mapRenderer.player.level * 5;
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
                switch(this.canvas.dialogResult) {
                    case 0:
                        this.canvas.dialogs.showDialog(72, (String)null, 1, 0);
                        return;
                    default:
                        this.canvas.dialogs.dismiss();
                        return;
                }
            case 84934798:
                if(this.canvas.dialogResult == 0) {
                    // Accepting fills hp and mp up to their maxima (attrSlots 0 and 1) before the
                    // follow-up dialog opens.
                    this.canvas.playerState.hp = this.canvas.playerState.attrSlots[0];
                    this.canvas.playerState.mp = this.canvas.playerState.attrSlots[1];
                    this.canvas.dialogs.showDialog(74, (String)null, 1, 0);
                }
                break;
            case 84935221:
                switch(this.canvas.dialogResult) {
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
                switch(this.canvas.dialogResult) {
                    case 0:
                        this.canvas.dialogs.showDialog(260, (String)null, 1, 0);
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
                if(this.canvas.mapRenderer.player.level == 60) {
                    this.canvas.dialogs.toast("二转请选择魂魄重铸");
                } else {
                    // Stores the chosen profession, the current race and the first attribute, then
                    // asks with dialog 265 if the profession is unchanged and 266 if it changes;
                    // control then falls into case 6 and stops.
                    this.marriageKindA = this.entryKinds[this.focusIndex] - 100;
                    this.marriageKindB = this.canvas.mapRenderer.player.position;
                    this.marriageKindC = this.canvas.mapRenderer.player.stats[0];
                    if(this.marriageKindA == this.canvas.mapRenderer.player.stance) {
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
                        if(this.marriageKindB != this.canvas.mapRenderer.player.position) {
                            confirmMsg = confirmMsg + "\u7531\u4e8e\u60a8\u66f4\u6362\u79cd\u65cf\u5b5f\u5a46\u5c06\u6536\u53d6888G\u624b\u7eed\u8d39";
                        }
                        if(this.marriageKindA != this.canvas.mapRenderer.player.stance) {
                            confirmMsg = confirmMsg + "\u66f4\u6362\u804c\u4e1a\u540e\u6240\u6709\u6280\u80fd\u5c06\u4f1a\u9057\u5fd8\uff0c\u4fdd\u7559\u89d2\u8272\u7269\u54c1\u8bf7\u614e\u91cd\u6289\u62e9\u3002\u5e0c\u671b\u66f4\u6362\u804c\u4e1a\u5e76\u91cd\u751f\u5417\uff1f";
                            this.canvas.dialogs.setLabelText(confirmMsg);
                        } else {
                            confirmMsg = confirmMsg + "\u89d2\u8272\u804c\u4e1a\u4e0d\u53d8\u4fdd\u7559\u7269\u54c1\u548c\u6280\u80fd\uff0c\u89d2\u8272\u91cd\u751f\u4e3a1\u7ea7\uff0c\u786e\u5b9a\u8f6c\u4e16\u91cd\u751f\u4e48\uff1f";
                            this.canvas.dialogs.setLabelText(confirmMsg);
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
                switch(this.canvas.dialogResult) {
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
                if(this.canvas.mapRenderer.campId % 2 != this.itemId % 2) {
                    this.canvas.sendPacket(MapRenderer.createToggle(true, TOGGLE_NONE), 1049049, -1);
                } else {
                    this.canvas.sendPacket(MapRenderer.createToggle(false, TOGGLE_NONE), 1049049, -1);
                }
                return;
            case 84935129:
                switch(this.canvas.dialogResult) {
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
                switch(this.canvas.dialogResult) {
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

        int panelHeight = visibleCount * ScreenLayout4.tileGap + 25;
        int y = Display.height - panelHeight - 16 - 40;
        this.canvas.drawPanel(painter, y - 10, panelHeight + 10, y, panelHeight);
        GameScreen.setRightKey("\u8fd4\u56de", 16751929, 0);
        GameScreen.setLeftKey("\u786e\u5b9a", 16751929, 0);
        // With no options, a single line of text replaces the list.
        if(this.optionCount == 0) {
            painter.setColor(16777096);
            painter.drawString("\u65e0\u53ef\u4fee\u5efa\u5efa\u7b51", 5, y + 4, 20);
        } else {
            index = 0;
            int infoTop = 0;

            for(y += 10; index < this.optionCount; ++index) {
                if(this.labels[index] != "") {
                    this.setItem(34832 + index, 0, y, Display.width, 20);
                    if(index == this.focusIndex) {
                        int offset = GameView.frameCount % 8 < 4?3:0;
                        painter.drawImageAligned(this.imageSet.getEntry(270), offset, y + 10, 6);
                        painter.setColor(15893260);
                    } else {
                        painter.setColor(16777096);
                    }

                    painter.drawString(this.labels[index], 30, y, 20);
                    y += ScreenLayout4.tileGap;
                    if(this.focusIndex == index) {
                        // Records the y just below the focused row, where the info box goes.
                        infoTop = y;
                    }
                }
            }

            if(this.optionCount != 0) {
                // When the 110 px box would pass the bottom, it is moved up to end one row above
                // the list's last y, e.g. y 270 and row height 20 give a box top of 140.
                if(infoTop > Display.height - 110) {
                    infoTop = y - 110 - ScreenLayout4.tileGap;
                }

                this.canvas.fillPanel(painter, 0, infoTop, Display.width, 110);
                painter.setColor(16777096);
                int lineId = this.dataHolder.getIntValue(2, this.focusIndex);
                // The record is read from backpackScreen's dataHolder; field 5 is shown as progress
                // and field 1 as funds.
                long record = this.canvas.backpackScreen.dataHolder.getLong(0L, this.focusIndex);
                int progress = ItemDataTable.extractField(record, 5);
                int funds = ItemDataTable.extractField(record, 1);
                infoTop += 5;
                painter.drawString("\u5efa\u8bbe\u5ea6:" + progress, 5, infoTop, 20);
                infoTop += 20;
                painter.drawString("\u5e2e\u6d3e\u8d44\u91d1:" + funds, 5, infoTop, 20);
                // The description line number comes from column 2 of this screen's dataHolder.
                this.canvas.textBox.drawText(painter, this.cityLayout.get(lineId), infoTop + 20, 2);
            }
        }

        int next;
        switch(GameView.lastAction) {
            case 4:
                this.canvas.mapRenderer.dismissMenu();
                this.canvas.mapRenderer.magicFlag.resetScript();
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
                    } while(this.labels[next] == "" && next != this.focusIndex);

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
                    } while(this.labels[next] == "" && next != this.focusIndex);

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
                switch(this.canvas.dialogResult) {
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
        int panelHeight = visibleCount * ScreenLayout4.tileGapAlt + 25;
        int y = Display.height - panelHeight - 16 - 40;
        this.canvas.drawPanel(painter, y - 10, panelHeight + 10, y, panelHeight);
        GameScreen.setRightKey("\u8fd4\u56de", 16751929, 0);
        GameScreen.setLeftKey("\u786e\u5b9a", 16751929, 0);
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
                this.setItem(34832 + index, 0, y, Display.width, 20);
                if(this.focusIndex == index) {
                    painter.setColor(15893260);
                    // Only the focused row shows its fare, read from column 0 of backpackScreen's
                    // dataHolder and drawn at x 84.
                    painter.drawString("\u8def\u8d39:" + this.canvas.backpackScreen.dataHolder.getLong(0L, this.focusIndex) + "\u94dc\u5e01", 84, y, 20);
                }

                y += ScreenLayout4.tileGapAlt;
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
                this.canvas.mapRenderer.dismissMenu();
                this.canvas.mapRenderer.magicFlag.resetScript();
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
                if(this.optionCount > 0) {
                    next = this.focusIndex;

                    do {
                        next = GameView.prevIndex(next, this.optionCount, true);
                    } while(this.labels[next] == "" && next != this.focusIndex);

                    this.focusIndex = next;
                }
                break;
            case 15:
            case 20:
                if(this.optionCount > 0) {
                    next = this.focusIndex;

                    do {
                        next = GameView.nextIndex(next, this.optionCount, true);
                    } while(this.labels[next] == "" && next != this.focusIndex);

                    this.focusIndex = next;
                }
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

    /*
     * Draws and handles input for several small menu screens of the game client: lottery ticket
     * records, a two-page pick-and-pay dialog, a scrollable icon grid, network mode choice, gold
     * purchase and coin reward prompts, a step-by-step reward display, an item gain list, an auction
     * picker over the inventory and ranking tables. Each method paints its screen and then reads
     * GameView.lastAction in the same call, so it runs once per frame and reacts to the action left by
     * the previous input. The row, col and rowOffset fields form one cursor shared by the grid and the
     * auction picker. Results go out through the message box, queued actions or packets sent with a
     * response code.
     */
    /**
     * Fills one list row widget from lotteryGame row index; with an empty table it only resets
     * spans and recolors item 5.
     */
    private void showRecord(int index, Widget widget) {
        if (lotteryGame.rowCount > 0) {
            // Adds a leading zero below 9, so menuIndex 3 gives "04" and 9 gives "10".
            widget.itemById(7).setTextForMode(new StringBuilder().append(menuIndex < 9 ? "0" : "").append(menuIndex + 1).toString());
            widget.itemById(1).setTextForMode(new StringBuilder().append("编号:").append(TextLines.padNumber(lotteryGame.getIntValue(0, index), 10)).toString());
            widget.itemById(2).setTextForMode(lotteryGame.getString(5, index));
            widget.itemById(4).setTextForMode(lotteryGame.getString(6, index));
            Widget2 status = widget.itemById(3);
            // A negative state marks the ticket as claimed in green, above 9000 means no expiry,
            // and any other value is joined with bytes 3 and 4, e.g. 12, 3 and 31 show as
            // "12-3-31".
            short state = lotteryGame.getShort((short) 2, index);
            if (state < 0) {
                status.setTextForMode("已领取");
                status.writeAll(0x94, 65280);
            } else {
                status.writeAll(0x94, 0);
                if (state > 9000) {
                    status.setTextForMode("有效期：无限制");
                } else {
                    status.setTextForMode("有效期：" + state + "-" + lotteryGame.getByte((byte) 3, index) + "-" + lotteryGame.getByte((byte) 4, index));
                }
            }
        } else {
            widget.itemById(2).spanLength = 2;
            widget.itemById(3).spanLength = 2;
            widget.itemById(3).spanLength = 2;
            widget.itemById(5).writeAll(0x61, 0);
        }
    }

    /**
     * Page 0 paints the list widget and moves to page 1 on a confirm key when choiceIndex is 0 and
     * a list item is focused; page 1 paints the amount widget and asks for confirmation through
     * message 237. The packet is built only when lastAction later carries code 50331885, and code
     * 84935079 resets resultCode and shows message 238.
     */
    private void handleConfirmDialog(CanvasPainter painter, Widget widget, Widget second) {
        GameView.fillScreen(0xf4dfb3);
        if (menuIndex == 0) {
            widget.paint(painter);
            widget.setTooltipAt(2, "返回");
            switch (widget.actionCode) {
                case 0x1:
                case 0xf:
                case 0x11:
                    if (choiceIndex == 0 && widget.focusedItem != null) {
                        menuIndex = 1;
                    }
                    break;

                case 0x10:
                    // Back on the first page leaves through queued action 83 instead of changing
                    // menuIndex.
                    setPendingMode(83);
            }

        } else {
            second.paint(painter);
            second.setTooltipAt(1, "确定");
            second.setTooltipAt(2, "返回");
            switch (second.actionCode) {
                case 0xf:
                case 0x11:
                    if (widget.focusedItem != null) {
                        // The amount is the selected index of item 2 and is put into the prompt
                        // text twice.
                        int value = second.itemById(2).getIndex();
                        canvas.dialogs.showDialog(237, value + "|" + value + "金", 1, 1);
                    }
                    break;

                case 0x10:
                    // Back on the second page returns to the list without clearing the focused
                    // item.
                    menuIndex = 0;
            }

            switch (GameView.lastAction) {
                case 50331885:
                    if (widget.focusedItem != null) {
                        // The amount is read again from the widget here rather than kept from the
                        // prompt.
                        int value = second.itemById(2).getIndex();
                        PacketChunk packet = new PacketChunk(16693);
                        packet.writeByte(1);
                        packet.writeInt(fee);
                        packet.writeInt(widget.focusedItem.sizeCode);
                        packet.writeInt(value);
                        canvas.sendPacket(packet, 1048999);
                    }
                    break;

                case 84935079:
                    resultCode = 0;
                    canvas.dialogs.showDialog(238, null, 1, 0);
            }
        }
    }

    /**
     * Draws count visible rows of columns cells, one per textBuffer char, then the cursor, an
     * optional detail card, a scroll bar and finally applies touch and key movement to the cursor.
     * Movement changes take effect on the next frame, since drawing already used the old values.
     */
    private void drawTextGrid(CanvasPainter painter, ItemDataTable table, int top, int columns, int count, boolean selected, boolean showChar) {
        // Total width is one compactBase per column plus compactOffset on both sides.
        int gridWidth = ScreenSizeMetricsCompact.cellStepX * columns + (ScreenSizeMetricsCompact.compactOffset << 1);
        // Centers the grid: with width 240, cellStepX 40, 5 columns and offset 4 the width is
        // 208 and the left edge is (32 >> 1) + 4 = 20.
        int gridLeft = (Display.width - gridWidth >> 1) + ScreenSizeMetricsCompact.compactOffset;
        int gridTop = top + 17;
        int length = textBuffer.length();
        int remainder = length % columns;
        // Rounds up to whole rows: 13 chars in 5 columns leave remainder 3, giving 3 rows and 15
        // cells.
        int totalRows = length / columns + (remainder > 0 ? 1 : 0);
        int totalCells = totalRows * columns;
        for (int r = 0; r < count; r++) {
            int rowY = ScreenSizeMetricsCompact.cellStepY * r + gridTop;
            // Every even visible row gets a full-width background band.
            if (r % 2 == 0) {
                painter.setColor(0x687f7b);
                painter.fillRect(0, rowY - 2, Display.width, ScreenSizeMetricsCompact.cellWidth + 8);
            }
            for (int c = 0; c < columns; c++) {
                // The index is absolute in the buffer because rowOffset is added.
                int index = r * columns + c + rowOffset;
                int cellX = ScreenSizeMetricsCompact.cellStepX * c + gridLeft;
                painter.setColor(0x887863);
                // Three nested fills make a light border, a black line and the inner cell.
                painter.fillRect(cellX, rowY, ScreenSizeMetricsCompact.cellWidth + 4, ScreenSizeMetricsCompact.cellHeight + 4);
                painter.setColor(0);
                painter.fillRect(cellX + 1, rowY + 1, ScreenSizeMetricsCompact.cellWidth + 2, ScreenSizeMetricsCompact.cellHeight + 2);
                painter.setColor(0x5c4e3d);
                painter.fillRect(cellX + 2, rowY + 2, ScreenSizeMetricsCompact.cellWidth, ScreenSizeMetricsCompact.cellHeight);
                // touch codes of the visible cells start at 0x7010
                setItem(index + 0x7010 - rowOffset, cellX + 2, rowY + 2, ScreenSizeMetricsCompact.cellWidth, ScreenSizeMetricsCompact.cellHeight);
                // Cells past the end of the buffer are drawn empty but still get touch areas.
                if (index < length) {
                    char ch = textBuffer.charAt(index);
                    // The char itself is the slot index, and only slots with an id above zero
                    // draw an image.
                    int cellCount = table.slots[ch].id;
                    byte cellType = table.slots[ch].level;
                    if (cellCount > 0) {
                        canvas.drawItemIcon(painter, ScreenSizeMetricsCompact.iconOffsetX + cellX + 2, ScreenSizeMetricsCompact.iconOffsetY + rowY + 2, cellCount, cellType);
                    }
                }
            }
        }
        painter.setColor(0xf2830c);
        int cursorX = column * ScreenSizeMetricsCompact.cellStepX + gridLeft;
        int cursorY = cursorRow * ScreenSizeMetricsCompact.cellStepY + gridTop;
        // Absolute buffer position under the cursor, used to pick the slot for the detail card.
        int cursorPos = cursorRow * columns + column + rowOffset;
        canvas.drawCursor(painter, cursorX, cursorY, ScreenSizeMetricsCompact.cellWidth, ScreenSizeMetricsCompact.cellHeight, 0xf2830c);
        if (selected && cursorPos < length) {
            char ch = textBuffer.charAt(cursorPos);
            int cellCount = table.slots[ch].id;
            // The decoder field is extracted only when showChar is set; otherwise 0 is passed.
            long extra = showChar ? table.decoder.getLong(0L, ch) : 0L;
            if (cellCount > 0) {
                // The detail card is placed one row below the cursor.
                canvas.drawItemTip(painter, cursorX, cursorY + ScreenSizeMetricsCompact.cellStepY, table.slots[ch], extra, 0, true, false);
            }
        }

        int visibleCount = columns * count;
        // The scroll bar appears only when the buffer holds more chars than the visible cells.
        if (length > visibleCount) {
            int scrollHeight = ScreenSizeMetricsCompact.cellStepY * count;
            canvas.drawScrollBar(painter, rowOffset, visibleCount, totalRows * columns, Display.width - 8 - 2, gridTop, 8, scrollHeight);
            Widget2.drawShadedBar(painter, Display.width - 10, gridTop - 10, 10, 2, 0xffff00, 0xffa500);
            Widget2.drawShadedBar(painter, Display.width - 10, gridTop + scrollHeight + 10, 10, 8, 0xffff00, 0xffa500);
            setItem(9, Display.width - 32, gridTop - 32, 32, 32);
            setItem(15, Display.width - 32, gridTop + scrollHeight, 32, 32);
        }
        int pointer = GameView.lastAction;
        if (pointer < textBuffer.length() + 0x7010 && pointer >= 0x7010) {
            // The hit is relative to the visible window, so it is compared with row * columns +
            // col rather than the absolute position.
            int hit = pointer - 0x7010;
            if (hit == cursorRow * columns + column) {
                // touching the current cell confirms it
                GameView.lastAction = 5;
            } else {
                // Guards the division and modulo below against zero columns.
                if (columns != 0) {
                    column = hit % columns;
                    cursorRow = (hit - column) / columns;
                }
            }
        }
        // Absolute position used to stop rightward moves at the last char.
        int current = cursorRow * columns + column + rowOffset;
        switch (GameView.lastAction) {
            case 9:
            case 19:
                // Up on the top row scrolls back by one row of cells, clamped at 0; elsewhere it
                // moves the cursor row.
                if (cursorRow == 0) {
                    if (rowOffset > 0) rowOffset = (short) (rowOffset - columns);
                    if (rowOffset < 0) rowOffset = 0;
                } else {
                    cursorRow = GameView.prevIndex(cursorRow, totalRows, false);
                }
                break;
            case 11:
            case 21:
                column = GameView.prevIndex(column, columns, false);
                break;
            case 13:
            case 22:
                // Right moves only while a char exists after the current one.
                if (current < length - 1) column = GameView.nextIndex(column, columns, false);
                break;
            case 15:
            case 20:
                // Down on the last visible row scrolls only while cells remain past the window:
                // with 5 columns, 2 rows and 15 cells, rowOffset goes 0 to 5 and then stops
                // because 5 + 10 is not below 15.
                if (cursorRow >= count - 1) {
                    if (rowOffset + columns * count < totalCells)
                        rowOffset += columns;
                } else {
                    if (totalRows != 0) cursorRow = GameView.nextIndex(cursorRow, totalRows, false);
                }
                // If the cursor now lands past the last char, it jumps to column 0 of that row.
                if (rowOffset + cursorRow * columns + column >= length) column = 0;
                break;
        }
    }

    /**
     * Paints the two network options with the one matching PacketRequest.version highlighted, and
     * handles input only when selected.
     */
    private void drawNetworkSettings(CanvasPainter painter, boolean selected) {
        int buttonX;
        canvas.farmScreen.drawBackground(painter, 0, 0, Display.width, Display.height);
        painter.setColor(0x56486a);
        painter.setColor(0xffff88);
        painter.drawString("网络设置", Display.width >> 1, TextLayout.topY, 17);
        boolean mode1 = PacketRequest.version == 1;
        // Type 1 highlights the left half and any other value highlights the right half.
        buttonX = mode1 ? 0 : Display.width >> 1;
        GameScreen.drawProgressFrame(painter, buttonX + 2, TextLayout.lowerY, (Display.width >> 1) - 4, 24);
        setItem(21, 0, TextLayout.lowerY, Display.width >> 1, 24);
        setItem(22, Display.width >> 1, TextLayout.lowerY, Display.width >> 1, 24);
        if (mode1) {
            GameScreen.drawText(painter, "方式一", Display.width >> 2, TextLayout.midY, 0xff0000, 0xffff88, 17);
            GameScreen.drawText(painter, "方式二", (Display.width >> 2) * 3, TextLayout.midY, 255, 0, 17);
        } else {
            GameScreen.drawText(painter, "方式一", Display.width >> 2, TextLayout.midY, 255, 0, 17);
            GameScreen.drawText(painter, "方式二", (Display.width >> 2) * 3, TextLayout.midY, 0xff0000, 0xffff88, 17);
        }
        int lineY = TextLayout.lowestY;
        GameScreen.drawText(painter, "方式一:", 10, lineY, 0xffff88, 0x251e3c, 20);
        GameScreen.drawText(painter, "推荐cmnet,联通，电信,", 10, lineY += 20, 0xffff88, 0x251e3c, 20);
        GameScreen.drawText(painter, "wifi用户使用", 10, lineY += 20, 0xffff88, 0x251e3c, 20);
        GameScreen.drawText(painter, "方式二:", 10, lineY += 20, 0xffff88, 0x251e3c, 20);
        GameScreen.drawText(painter, "推荐cmwap用户设置", 10, lineY += 20, 0xffff88, 0x251e3c, 20);
        if (selected) {
            GameScreen.setLeftKey("确定", 0xff9d39, 0);
            GameScreen.setRightKey("自动检测", 0xff9d39, 0);
            GameScreen.drawHighlight(Display.messageY, true);
            switch (GameView.lastAction) {
                case 4:
                    openLoginStep(-1);
                    break;

                case 5:
                    cancel();
                    break;

                case 11:
                case 21:
                    // Left picks display mode 1 and right picks mode 0; the highlight itself
                    // follows PacketRequest.version.
                    setDisplayMode((byte) 1);
                    break;

                case 13:
                case 22:
                    setDisplayMode((byte) 0);
                    break;
            }
        }
    }

    /**
     * Confirm keys act on the focused entry and return at once, so the result-code cases below run
     * only when lastAction holds those codes.
     */
    private void handleGoldPurchase(CanvasPainter painter) {
        drawEntryList(painter);
        switch (GameView.lastAction) {
            case 5:
            case 12:
            case 23:
                switch (focusIndex) {
                    case 0:
                        // Entry 0 sends an empty request with code 217 and callback 78 on this
                        // screen.
                        canvas.sendPacket(PacketHandler.packetEmptyM(), 217, this, 78, 0);
                        return;

                    case 1:
                        canvas.dialogs.showDialog(224, null, 1, 1);
                        return;

                    default:
                        return;
                }

            case 50331872: {
                // Built with buffered set to false and fields byte 0, int 0, int 1000000, then sent
                // with response code 1048978.
                PacketChunk packet = new PacketChunk(16773);
                packet.buffered = false;
                packet.writeByte(0);
                packet.writeInt(0);
                packet.writeInt(1000000);
                canvas.sendPacket(packet, 1048978, 0);
                break;
            }

            case 84935058:
                // Message 225 appears only while canvas.dialogResult is 0.
                if (canvas.dialogResult == 0) {
                    canvas.dialogs.showDialog(225, null, 1, 1);
                }
                break;
        }
    }

    /**
     * Same flow as the gold purchase: entry 0 shows message 0x8f, code 50331791 sends itemId with
     * byte 0, and code 84934929 shows message 144 only while canvas.dialogResult is 0.
     */
    private void handleCoinReward(CanvasPainter painter) {
        drawEntryList(painter);
        switch (GameView.lastAction) {
            case 5:
            case 12:
            case 23:
                switch (focusIndex) {
                    case 0:
                        canvas.dialogs.showDialog(0x8f, "99金币", 1, 1);
                        return;

                    default:
                        return;
                }

            case 50331791:
                canvas.sendPacket(PacketHandler.packetIntByte(itemId, (byte) 0), 1048849, 0);
                break;

            case 84934929:
                if (canvas.dialogResult == 0) {
                    canvas.dialogs.showDialog(144, null, 1, 0);
                }
                break;
        }
    }

    /**
     * Shows rewardTable row amount, where column 0 is the reward type, columns 1 and 2 its values
     * and column 3 a level-up flag. Any action other than 268435455 consumes the row, so each
     * input steps to the next reward until amount reaches rowCount and the NPC script is reset.
     */
    private void drawReward(CanvasPainter painter) {
        if (amount >= rewardTable.rowCount) {
            canvas.mapRenderer.magicFlag.resetScript();
        } else {
            int lineY;
            int top = MainLayout.lowerMargin;
            canvas.drawPanelFrame(painter, 0, top, Display.width, 60);
            setItem(5, 0, top, Display.width, 60);
            lineY = top + 10;
            painter.setColor(0xffff88);
            int value1 = rewardTable.getIntValue(1, amount);
            int value2 = rewardTable.getIntValue(2, amount);
            boolean hasLevelUp = rewardTable.getByte((byte) 3, amount) > 0;
            switch (rewardTable.getByte((byte) 0, amount)) {
                case 1:
                    if (value2 != 0) {
                        painter.drawString("获得:", 10, lineY, 20);
                        canvas.drawCoinBar(0, value2, 58, lineY, 0, true);
                    }
                    break;

                case 2:
                    painter.drawString("获得物品", Display.width >> 1, lineY, 17);
                    drawObtainedItem(painter, ItemDataTable.indexOfSubId(value1), value1, value2, lineY + 20);
                    break;

                case 3:
                    // Without a level-up line the single line is moved down 10 to stay centered in
                    // the panel.
                    if (!hasLevelUp) lineY = lineY + 10;
                    painter.drawString("获得经验" + value2, Display.width >> 1, lineY, 17);
                    if (hasLevelUp) {
                        painter.drawString("升级了！", Display.width >> 1, lineY += 20, 17);
                    }
                    break;

                case 4:
                    painter.drawString("技能", Display.width >> 1, lineY, 17);
                    // value1 is used directly as an index into raceNames.
                    painter.drawString(GameScreen.guildNames[value1] + "熟练度" + value2, Display.width >> 1, lineY += 20, 17);
                    break;

                case 5:
                    if (value1 == 1) {
                        painter.drawString("加入天命派！", Display.width >> 1, lineY, 17);
                    } else {
                        painter.drawString("加入逆天派！", Display.width >> 1, lineY, 17);
                    }
                    break;

                case 6:
                    painter.drawString("新的区域开启了！", Display.width >> 1, lineY, 17);
                    break;

                case 7:
                    painter.drawString("获得装备", Display.width >> 1, lineY, 17);
                    drawItemGain(painter, ItemDataTable.indexOfId(value1), value1, value2, lineY + 20);
                    break;

                case 8:
                    painter.drawString("帮贡增加" + value2 + "点", Display.width >> 1, lineY, 17);
                    break;

                case 9:
                    painter.setColor(0xffff88);
                    painter.drawString("帮会建设度加" + value2 + "点", Display.width >> 1, lineY, 17);
                    break;

                case 10:
                    if (value2 != 0) {
                        painter.drawString("帮派资金+:", 10, lineY, 20);
                        canvas.drawCoinBar(0, value2, 90, lineY, 0, true);
                    }
                    break;

                case 12:
                    // Only the low byte of value1 is used, and the line is skipped when that index
                    // is out of range or value2 is 0.
                    int nameIndex = value1 & 255;
                    if (nameIndex >= 0 && nameIndex < contribNames.length && value2 != 0) {
                        painter.drawString(contribNames[nameIndex] + "贡献度+" + value2, Display.width >> 1, lineY, 17);
                    }
                    break;

                case 13:
                    painter.setColor(0xffff88);
                    painter.drawString("获得成就：" + canvas.getSubTypeName(value1), 10, lineY, 20);
            }
            if (GameView.lastAction != 268435455) {
                switch (rewardTable.getByte((byte) 0, amount)) {
                    case 3:
                        if (!hasLevelUp) {
                            // Experience is added locally only for type 3 rows without a level-up.
                            canvas.playerState.experience = canvas.playerState.experience + value2;
                        }
                        break;
                }

                // Advances to the next row; the check at the top ends the sequence on a later
                // frame.
                amount++;
            }
        }
    }

    private void drawItemList(CanvasPainter painter) {
        int lineY;
        // Height is 20 per item plus 40, centered vertically: 3 items give 100, and with cellRows
        // 320 the top is 110.
        int height = canvas.battle.itemSlots * 20 + 20 + 20;
        int top = Display.height - height >> 1;
        canvas.drawPanelFrame(painter, 0, top, Display.width, height);
        // The whole panel is one touch area with code 5.
        setItem(5, 0, top, Display.width, height);
        lineY = top + 10 + 20;
        painter.setColor(0xffff88);
        for (int i = 0; i < canvas.battle.itemSlots; i++) {
            int value = canvas.battle.itemIds2[i];
            int extra = canvas.battle.itemCounts[i];
            painter.setColor(0xffff88);
            // Ids above 0x70000000 are looked up by sub-id and drawn with drawObtainedItem; others
            // are looked up by id.
            if (value > 0x70000000) {
                drawObtainedItem(painter, ItemDataTable.indexOfSubId(value), value, extra, lineY);
            } else {
                drawItemGain(painter, ItemDataTable.indexOfId(value), value, extra, lineY);
            }
            lineY = lineY + 20;
        }

        // Any action other than 268435455 closes the list and clears the renderer's dirty flag.
        if (GameView.lastAction != 268435455) {
            cancel();
            canvas.mapRenderer.dirty = false;
        }
    }

    /**
     * Lets the player pick an inventory slot for auction; the count returned by drawTextRows is
     * used as the number of columns for the cursor.
     */
    private void drawAuction(CanvasPainter painter) {
        canvas.drawPanelFrame(painter, 0, 0, Display.width, Display.height);
        int count = computeSelectionFlag(painter, canvas.playerState.bag, false);
        int selectedIndex = cursorRow * count + column + rowOffset;
        int pointer = GameView.lastAction;
        // Touch codes for inventory cells start at 0x6010; touching the already selected cell
        // turns into confirm action 5.
        if (pointer < canvas.playerState.bag.count + 0x6010 && pointer >= 0x6010) {
            int hit = pointer - 0x6010;
            if (rowOffset + hit == selectedIndex) {
                GameView.lastAction = 5;
            } else {
                if (count != 0) {
                    column = hit % count;
                    cursorRow = (hit - column) / count;
                }
            }
        }
        GameScreen.setLeftKey("拍卖", 0xff9d39, 0);
        GameScreen.setRightKey("返回", 0xff9d39, 0);
        switch (GameView.lastAction) {
            case 4:
                setPendingMode(37);
                break;

            case 5:
            case 12:
            case 23:
                // The pick is accepted only for an index inside the inventory whose slot has an
                // icon, and the index is stored in pendingIndex.
                if (selectedIndex >= 0 && selectedIndex < canvas.playerState.bag.count && canvas.playerState.bag.slots[selectedIndex].id > 0) {
                    setPendingMode(45);
                    pendingIndex = selectedIndex;
                }
        }
    }

    /**
     * Draws up to ListLayout.pageSize rows of rankTable, with the name from column 1 and the value
     * from column 2 formatted by rankType, 20 pixels per line.
     */
    private void drawRankings(CanvasPainter painter) {
        canvas.drawPanel(painter, 0, Display.height, Display.height < 240 ? 8 : 28, Display.height - 20 + 8);
        painter.setColor(0xffff88);
        if (rankType < 9) {
            // Each title is 5 chars long, so rankType 2 takes chars 10 to 14.
            painter.drawStringInBox("等级龙虎榜装备龙虎榜竞技场排名财富龙虎榜帮会龙虎榜十大恶人榜宠物龙虎榜地主龙虎榜庄主龙虎榜", rankType * 5, 5, Display.width >> 1, 28, 17);
        } else {
            painter.drawStringInBox(canvas.farmScreen.titles, (rankType - 9) * 5, 5, Display.width >> 1, 28, 17);
        }
        int lineY = 28 + 20;
        painter.drawString("名字", 10, lineY, 20);
        switch (rankType) {
            case 0:
                painter.drawString("等级", (Display.width >> 1) + 10, lineY, 20);
                break;

            case 1:
                painter.drawString("实力指数", (Display.width >> 1) + 10, lineY, 20);
                break;

            case 7:
                painter.drawString("实力指数", (Display.width >> 1) + 10, lineY, 20);
                break;

            case 8:
                painter.drawString("实力指数", (Display.width >> 1) + 10, lineY, 20);
                break;

            case 6:
                painter.drawString("宠物实力", (Display.width >> 1) + 10, lineY, 20);
                break;

            case 5:
                painter.drawString("恶行指数", (Display.width >> 1) + 10, lineY, 20);
                break;

            case 3:
                painter.drawString("财富", (Display.width >> 1) + 10, lineY, 20);
                break;

            case 4:
                painter.drawString("实力指数", (Display.width >> 1) + 10, lineY, 20);
                break;

            case 2:
                // The arena score column is 20 pixels further right, matching the values drawn
                // below.
                painter.drawString("积分", (Display.width >> 1) + 10 + 20, lineY, 20);
                break;

            default:
                painter.drawString("实力指数", (Display.width >> 1) + 10, lineY, 20);
                break;
        }
        lineY = lineY + 20;
        for (int index = 0; index < rankTable.rowCount && index < ListLayout.pageSize; index++) {
            painter.drawString(rankTable.getString(1, index), 10, lineY, 20);
            switch (rankType) {
                case 0:
                    int level = rankTable.getIntValue(2, index);
                    // A positive column 2 value is prefixed before the column 3 level.
                    painter.drawString((level > 0 ? level + "转" : "") + rankTable.getIntValue(3, index) + "级", (Display.width >> 1) + 10, lineY, 20);
                    break;

                case 1:
                    painter.drawString("" + rankTable.getIntValue(2, index), (Display.width >> 1) + 10, lineY, 20);
                    break;

                case 7:
                    painter.drawString("" + rankTable.getIntValue(2, index), (Display.width >> 1) + 10, lineY, 20);
                    break;

                case 8:
                    painter.drawString("" + rankTable.getIntValue(2, index), (Display.width >> 1) + 10, lineY, 20);
                    break;

                case 6:
                    // The pet value is shifted right by 10, dividing it by 1024.
                    painter.drawString("" + (rankTable.getIntValue(2, index) >> 10), (Display.width >> 1) + 10, lineY, 20);
                    break;

                case 5:
                    painter.drawString("" + rankTable.getIntValue(2, index), (Display.width >> 1) + 10, lineY, 20);
                    break;

                case 3:
                    // Screens wider than 176 pass column 3 as the second number; narrower ones
                    // pass 0.
                    if (Display.width > 176) {
                        canvas.drawCoinBar(rankTable.getIntValue(2, index), rankTable.getIntValue(3, index), (Display.width >> 1) + 10, lineY, 2, true);
                    } else {
                        canvas.drawCoinBar(rankTable.getIntValue(2, index), 0, (Display.width >> 1) + 10, lineY, 2, true);
                    }
                    break;

                case 4:
                    painter.drawString("" + rankTable.getIntValue(2, index), (Display.width >> 1) + 10, lineY, 20);
                    break;

                case 2:
                    painter.drawString("" + rankTable.getIntValue(2, index), (Display.width >> 1) + 10 + 20, lineY, 20);
                    break;

                default:
                    painter.drawString("" + rankTable.getIntValue(2, index), (Display.width >> 1) + 10, lineY, 20);
            }

            lineY = lineY + 20;
        }

        if (rankType == 2 && selfRank >= 0) {
            painter.drawString("自身竞技场排名:" + selfRank, 10, lineY, 20);
        }

        switch (GameView.lastAction) {
            case 4:
                cancel();
                // Back returns to the farm screen with action 31 for the fixed rankings or 75 for
                // the farm-title ones.
                if (rankType < 9) {
                    this.canvas.farmScreen.setPendingMode(31);
                } else {
                    this.canvas.farmScreen.setPendingMode(75);
                }
        }

        GameScreen.setRightKey("返回", 0xff9d39, 0);
    }

    /*
     * Paints four panels and answers their input: a paged list of consignment listings, a message box,
     * an animated prize wheel, and two five-button command bars drawn over a board. Each draw method
     * paints the frame and also consumes GameView.lastAction: it first maps its own hit-area ids back
     * to a row or button index, then dispatches on the action code. Hit areas registered in one frame
     * are therefore answered by the next call of the same method. State that must survive between
     * frames is kept in fields: anchorX and pressFrames for list selection and sideways scroll,
     * anchorY for the page, and pendingFlagA, pendingFlagB, lastFlag and pendingReward for the wheel
     * spin. The static createPacket overloads build small outgoing packets with fixed type codes.
     */
    // Scene with the consignment item list, the message box, the lottery wheel and the pet
    // command bars, plus the packet builders for them.
   /**
    * Maps row taps to a selection, dispatches the action, then draws the frame, one 20-pixel row
    * per listing, the page arrows and the soft keys.
    */
   private void drawItemList2(CanvasPainter painter) {
      int action = GameView.lastAction;
      // Row hit ids are 34832 + row. Tapping the row that is already selected becomes action 5,
      // the same as the center key, so a second tap opens the view dialog. Tapping another row
      // moves the selection and restarts its scroll.
      if (action < 34832 + this.guildMemberList.rowCount && action >= 34832) {
         action -= 34832;
         if (action == this.anchorX) {
            GameView.lastAction = 5;
         } else {
            this.anchorX = action;
            this.pressFrames = 0;
         }
      }

      switch (GameView.lastAction) {
         case 4:
            canvas.mapRenderer.dismissMenu();
            break;
         case 5:
            canvas.farmScreen.setPendingMode(16);
            break;
         case 9:
         case 19:
            // Moves the selection up one row, wrapping from the first row to the last.
            this.anchorX = GameView.prevIndex(this.anchorX, this.guildMemberList.rowCount, true);
            this.pressFrames = 0;
            break;
         case 11:
         case 21:
            // The previous page is requested only when this is not the first page. The request
            // carries anchorY - 1, but this method leaves anchorY unchanged.
            if (this.anchorY > 0) {
               canvas.sendPacket(PacketHandler.searchItems(this.anchorY - 1, 48, 0, 0, 0, 99, 0, "", "")
                  , 1048679, -1
               );
            }
            break;
         case 12:
         case 23:
            // Dialog 53 opens only when the selection is on an existing row. On an empty page, or
            // with anchorX past the end, dialog 208 opens instead.
            if (this.guildMemberList.rowCount > this.anchorX) {
               canvas.farmScreen.setPendingMode(53);
            } else {
               canvas.dialogs.showDialog(208, null, 1, 0);
            }
            break;
         case 13:
         case 22:
            // The next page can be requested only while the current page has rows, so paging stops
            // at the first empty page.
            if (this.guildMemberList.rowCount > 0) {
               canvas.sendPacket(PacketHandler.searchItems(this.anchorY + 1, 48, 0, 0, 0, 99, 0, "", "")
                  , 1048679, -1
               );
            }
            break;
         case 15:
         case 20:
            this.anchorX = GameView.nextIndex(this.anchorX, this.guildMemberList.rowCount, true);
            this.pressFrames = 0;
            break;
         case 84934759:
            // With dialogResult 0 the selection and scroll are reset to the first row; any other
            // state closes the open dialog.
            switch (canvas.dialogResult) {
               case 0:
                  this.anchorX = 0;
                  this.pressFrames = 0;
                  break;
               default:
                  canvas.dialogs.dismiss();
            }
      }

      // Screens at least 360 pixels wide reserve 40 pixels at the bottom of the frame; narrower
      // screens reserve 80.
      canvas.drawPanel(painter, 0, Display.height, 21, Display.width >= 360 ? Display.height - 40 : Display.height - 80);
      canvas.drawCoinBar(canvas.playerState.money, canvas.playerState.points, Display.width - 10, 5, 2, false);
      painter.setColor(16777096);
      painter.drawString("物品列表（第" + (this.anchorY + 1) + "页)", 10, 30, 20);
      // The first row starts at y 70 on screens taller than 220 pixels, otherwise at y 50.
      int top = Display.height > 220 ? 30 + 40 : 30 + 20;
      int row = 0;

      for (int y = top; row < this.guildMemberList.rowCount; y += 20) {
         // Each row's tap area starts at x 30 and is 60 pixels narrower than the screen.
         this.setItem(34832 + row, 30, y, Display.width - 60, 20);
         Actor2 slot = this.items.slots[row];
         int itemId = slot.id;
         byte level = slot.level;
         int startPrice = this.guildMemberList.getIntValue(2, row);
         int currentPrice = this.guildMemberList.getIntValue(3, row);
         // The shown current price never drops below the start price; for example start 100 and
         // current 0 shows 100.
         if (currentPrice < startPrice) {
            currentPrice = startPrice;
         }

         int buyoutPrice = this.guildMemberList.getIntValue(4, row);
         byte currency = this.guildMemberList.getByte((byte)5, row);
         // Scroll cycle for width 240: scrollSpan is 480 and the cycle is 540 frames. Phases 0 to
         // 30 give scroll 0 and phases 31 to 509 give phase - 30. Phases 510 to 539 set scroll to
         // the width, 240.
         int scrollSpan = Display.width * 2;
         int scroll = 0;
         if (this.anchorX == row) {
            painter.setColor(0);
            painter.fillRect(0, y, Display.width, 20);
            // scroll the selected row sideways after a short pause
            int phase = this.pressFrames % (scrollSpan + 60);
            scroll = phase - 30;
            if (phase <= 30) {
               scroll = 0;
            }

            scrollSpan += 30;
            if (phase >= scrollSpan) {
               scroll = Display.width;
            }

            // The counter only advances while this row is drawn selected, so the animation runs at
            // the draw rate.
            ++this.pressFrames;
            painter.setColor(15893260);
         } else {
            painter.setColor(16777096);
         }

         int x = 10 - scroll;
         // Ids below 1879048192 are drawn as a quality-coloured name (drawItemName), ids at or
         // above it as a name followed by "X" and the level. Either way x advances 16 pixels per
         // name character, plus 4 extra cells after the coloured name or 3 after text.
         if (itemId < 1879048192) {
            // Actor2.DEFAULT is a single shared instance that is overwritten for every row, so
            // it ends up holding the last row drawn.
            Actor2.DEFAULT.setIdAndLevel(itemId, (byte)level);
            canvas.drawItemName(painter, x, y, Actor2.DEFAULT, 20);
            if (this.anchorX == row) {
               // Sets the row color again after the icon so the price text matches the selection
               // highlight.
               painter.setColor(15893260);
            } else {
               painter.setColor(16777096);
            }

            x += (ItemDataTable.getItemName(itemId).length() + 4) * 16;
         } else {
            painter.drawString(ItemDataTable.getItemName(itemId) + "X" + (int)level, x, y, 20);
            x += (ItemDataTable.getItemName(itemId).length() + 3) * 16;
         }

         int coinType;
         // Currency 0 draws the amount as the first coin value with coinType 1. Any other currency
         // draws it as the second value with coinType 0. measurePrice gets the same pair, so x
         // advances by exactly the drawn width.
         if (currency == 0) {
            coinType = 1;
         } else {
            coinType = 0;
         }

         if (currency == 0) {
            painter.drawString("当前价", x, y, 20);
            x += 48;
            canvas.drawCoinBar(currentPrice, 0, x, y + 3, coinType, true);
            x += canvas.measurePrice(currentPrice, 0);
            // A buyout price of 0 means there is no buyout; a fixed 64-pixel label is drawn
            // instead.
            if (buyoutPrice != 0) {
               painter.drawString("一口价", x, y, 20);
               x += 48;
               canvas.drawCoinBar(buyoutPrice, 0, x, y + 3, coinType, true);
               x += canvas.measurePrice(buyoutPrice, 0);
            } else {
               painter.drawString("无一口价", x, y, 20);
               x += 64;
            }
         } else {
            painter.drawString("当前价", x, y, 20);
            x += 48;
            canvas.drawCoinBar(0, currentPrice, x, y + 3, coinType, true);
            x += canvas.measurePrice(0, currentPrice);
            if (buyoutPrice != 0) {
               painter.drawString("一口价", x, y, 20);
               x += 48;
               canvas.drawCoinBar(0, buyoutPrice, x, y + 3, coinType, true);
               x += canvas.measurePrice(0, buyoutPrice);
            } else {
               painter.drawString("无一口价", x, y, 20);
               x += 64;
            }
         }

         // The seller name from column 1 ends the row, after the prices.
         painter.drawString("寄卖人:" + this.guildMemberList.getString(1, row), x, y, 20);
         ++row;
      }

      // The previous arrow appears only after the first page, but hit area 11 is always
      // registered; action 11 itself checks anchorY.
      if (this.anchorY > 0) {
         Widget2.drawShadedBar(painter, PanelLayout.thirdWidth, PanelLayout.bottomY, 10, 4, 16776960, 16753920);
      }

      this.setItem(11, PanelLayout.leftPad, PanelLayout.bottomPad, 32, 32);
      // The next arrow appears while the page has rows; hit area 13 is always registered and
      // action 13 checks the same count.
      if (this.guildMemberList.rowCount > 0) {
         Widget2.drawShadedBar(painter, PanelLayout.rightX, PanelLayout.bottomY, 10, 6, 16776960, 16753920);
      }

      this.setItem(13, PanelLayout.rightPad, PanelLayout.bottomPad, 32, 32);
      GameScreen.setLeftKey("指令", 16751929, 0);
      GameScreen.setRightKey("返回", 16751929, 0);
      GameScreen.showBottomTextAt("查看", 16751929, 0);
   }

   private void drawMessageBox(CanvasPainter painter) {
      // Fills the screen and an 80-pixel band starting 20 pixels above the center; action 84935160
      // puts dialogText in the dialog.
      GameView.fillScreen(16048051);
      painter.setColor(16777185);
      painter.fillRect(0, Display.height / 2 - 20, Display.width, 80);
      switch (GameView.lastAction) {
         case 84935160:
            canvas.dialogs.toast(this.dialogText);
      }
   }

   private void drawLotteryWheel(CanvasPainter painter) {
      // Draws concentric discs at WheelLayout radii, then the moving highlight, the slice dividers
      // and icons, the hub rings, the rim bulbs and the keys, and then handles input.
      GameView.fillScreen(16613428);
      painter.setColor(16777215);
      painter.fillArc(WheelLayout.centerX - WheelLayout.halfMin, WheelLayout.centerY - WheelLayout.halfMin, WheelLayout.halfMin << 1, WheelLayout.halfMin << 1, 0, 360);
      painter.setColor(16593972);
      painter.fillArc(WheelLayout.centerX - WheelLayout.halfMinGap, WheelLayout.centerY - WheelLayout.halfMinGap, WheelLayout.halfMinGap << 1, WheelLayout.halfMinGap << 1
         , 0, 360
      );
      painter.setColor(14877700);
      painter.fillArc(WheelLayout.centerX - WheelLayout.gapStep, WheelLayout.centerY - WheelLayout.gapStep, WheelLayout.gapStep << 1, WheelLayout.gapStep << 1, 0, 360);
      painter.setColor(16640052);
      painter.fillArc(WheelLayout.centerX - WheelLayout.gapStep2, WheelLayout.centerY - WheelLayout.gapStep2, WheelLayout.gapStep2 << 1, WheelLayout.gapStep2 << 1, 0, 360);
      painter.setColor(16773312);
      painter.fillArc(WheelLayout.centerX - WheelLayout.baseY, WheelLayout.centerY - WheelLayout.baseY, WheelLayout.baseY << 1, WheelLayout.baseY << 1, 0, 360);
      // Integer division: 8 slices give 45 degrees, and 7 give 51, leaving a small unfilled gap.
      // subPanel must have at least one row, or this throws ArithmeticException.
      int sliceAngle = 360 / this.subPanel.rowCount;
      if (this.pendingFlagA > 0) {
         ++this.pendingFlagB;
         // advance the spin stage once per full turn
         if (this.pendingFlagB % this.subPanel.rowCount == 0) {
            // Stages 1 to 7 and 9 to 11 advance on each turn; stages 1 to 3 reach the default
            // break by fall-through. Stage 8 holds until lastFlag is non-negative, which this
            // method never sets except to -1. Stage 12 is not advanced here.
            switch (this.pendingFlagA) {
               case 1:
               case 2:
               case 3:
                  ++this.pendingFlagA;
               default:
                  break;
               case 4:
               case 5:
               case 6:
               case 7:
                  ++this.pendingFlagA;
                  break;
               case 8:
                  if (this.lastFlag >= 0) {
                     ++this.pendingFlagA;
                  }
                  break;
               case 9:
               case 10:
               case 11:
                  ++this.pendingFlagA;
            }
         }

         int spinPos = 0;
         int trail;
         // Per-frame step and trail length: stages 1 to 3 step 1, 2 or 3 slices with trails 0, 1
         // and 1; stages 4 to 8 step 3 with trail 2; stages 9 to 11 step 3, 2 or 1 with trails 1,
         // 1 and 0. The shift binds after the subtraction. Example: with 8 slices, stage 2 and
         // counter 5, spinPos is 10 % 8 = 2.
         switch (this.pendingFlagA) {
            case 1:
            case 2:
            case 3:
               spinPos = this.pendingFlagA * this.pendingFlagB % this.subPanel.rowCount;
               trail = this.pendingFlagA >> 1;
               break;
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
               spinPos = this.pendingFlagB * 3 % this.subPanel.rowCount;
               trail = 2;
               break;
            case 9:
            case 10:
            case 11:
               spinPos = (12 - this.pendingFlagA) * this.pendingFlagB % this.subPanel.rowCount;
               trail = 12 - this.pendingFlagA >> 1;
               break;
            case 12:
               // Stage 12 moves one slice per frame until it lands on lastFlag. Then the stage
               // becomes 13, pendingReward is added to gold exactly once and zeroed, and the prize
               // name from column 1 of that row is shown.
               spinPos = this.pendingFlagB % this.subPanel.rowCount;
               if (spinPos != this.lastFlag) {
                  trail = 0;
                  break;
               }

               this.pendingFlagA = 13;
               canvas.playerState.money += this.pendingReward;
               this.pendingReward = 0;
               canvas.dialogs.toast("您获得了|" + this.subPanel.getString(1, this.lastFlag));
               trail = 0;
               break;
            default:
               trail = 0;
               break;
            case 13:
               // The finished wheel keeps the winning slice lit.
               spinPos = this.lastFlag;
               trail = 0;
         }

         // Paints trail + 1 slices from spinPos onward. Shade grows 30, 55, 80, blending toward
         // (255, 240, 192); step 0 gives RGB (76, 250, 57).
         for (int step = 0; step <= trail; ++step) {
            int angle = GameView.normalizeAngle((spinPos + step) * 360 / this.subPanel.rowCount);
            int shade = step * 25 + 30;
            painter.setRgbColor((shade * 255 + (100 - shade) * 0) / 100, (shade * 240 + (100 - shade) * 255) / 100,
               ((100 - shade) * 0 + shade * 192) / 100
            );
            painter.fillArc(WheelLayout.centerX - WheelLayout.baseY, WheelLayout.centerY - WheelLayout.baseY, WheelLayout.baseY << 1, WheelLayout.baseY << 1, 360 - angle, -sliceAngle
            );
         }
      }

      for (int slice = 0; slice < this.subPanel.rowCount; ++slice) {
         // Divider lines every 360 / rowCount degrees. The sin and cos results are divided by
         // 1024, so they are fixed point with 1024 as one.
         int lineAngle = slice * 360 / this.subPanel.rowCount;
         painter.setColor(14877700);
         painter.strokeLine(WheelLayout.centerX, WheelLayout.centerY, WheelLayout.centerX + GameView.sin(lineAngle) * WheelLayout.baseY / 1024, WheelLayout.centerY + GameView.cos(lineAngle)
            * WheelLayout.baseY
            / 1024
         );
         if (this.cachedCommand != null) {
            BitmapImage icon = this.cachedCommand;
            // Each icon sits at iconRadius on its slice's middle angle and is centered by
            // subtracting half of iconSize.
            int iconX = WheelLayout.centerX + GameView.sin((sliceAngle >> 1) + lineAngle) * WheelLayout.iconRadius / 1024 - (MainLayout.iconSize >> 1);
            int iconY = WheelLayout.centerY + GameView.cos((lineAngle + (sliceAngle >> 1))) * WheelLayout.iconRadius / 1024 - (MainLayout.iconSize >> 1);
            GameView.drawImageClipped(icon, iconX, iconY, MainLayout.iconSize * slice, 0, MainLayout.iconSize, MainLayout.iconSize);
         }
      }

      painter.setColor(16593972);
      painter.fillArc(WheelLayout.centerX - WheelLayout.baseGap, WheelLayout.centerY - WheelLayout.baseGap, WheelLayout.baseGap << 1, WheelLayout.baseGap << 1, 0, 360);
      painter.setColor(14877700);
      painter.fillArc(WheelLayout.centerX - WheelLayout.gapStep3, WheelLayout.centerY - WheelLayout.gapStep3, WheelLayout.gapStep3 << 1, WheelLayout.gapStep3 << 1, 0, 360);
      painter.setColor(16640052);
      painter.fillArc(WheelLayout.centerX - WheelLayout.gapStep4, WheelLayout.centerY - WheelLayout.gapStep4, WheelLayout.gapStep4 << 1, WheelLayout.gapStep4 << 1, 0, 360);
      painter.setColor(16633140);
      painter.fillArc(WheelLayout.centerX - WheelLayout.gapStep5, WheelLayout.centerY - WheelLayout.gapStep5, WheelLayout.gapStep5 << 1, WheelLayout.gapStep5 << 1, 0, 360);
      painter.setColor(16624180);
      painter.fillArc(WheelLayout.centerX - WheelLayout.gapStep6, WheelLayout.centerY - WheelLayout.gapStep6, WheelLayout.gapStep6 << 1, WheelLayout.gapStep6 << 1, 0, 360);
      painter.setColor(16773617);
      painter.fillArc(WheelLayout.centerX - WheelLayout.gapStep7, WheelLayout.centerY - WheelLayout.gapStep7, WheelLayout.gapStep7 << 1, WheelLayout.gapStep7 << 1, 0, 360);
      painter.setColor(16613428);
      painter.fillArc(WheelLayout.centerX - WheelLayout.gapStep8, WheelLayout.centerY - WheelLayout.gapStep8, WheelLayout.gapStep8 << 1, WheelLayout.gapStep8 << 1, 0, 360);
      painter.setColor(16629044);
      painter.fillArc(WheelLayout.centerX - WheelLayout.gapStep9, WheelLayout.centerY - WheelLayout.gapStep9, WheelLayout.gapStep9 << 1, WheelLayout.gapStep9 << 1, 0
         , 360
      );
      painter.setColor(16639284);
      painter.fillArc(WheelLayout.centerX - WheelLayout.gapStep10, WheelLayout.centerY - WheelLayout.gapStep10, WheelLayout.gapStep10 << 1, WheelLayout.gapStep10 << 1, 0, 360);

      // blinking bulbs around the rim: fast while spinning, slow when idle
      for (int bulb = 0; bulb < 24; ++bulb) {
         int bulbX = WheelLayout.centerX + GameView.sin(bulb * 15) * WheelLayout.gapStep / 1024;
         int bulbY = WheelLayout.centerY + GameView.cos(bulb * 15) * WheelLayout.gapStep / 1024;
         // The bulb index is added to the frame so neighboring bulbs show different frames of the
         // 6-frame, 8-pixel strip.
         int frame = (GameView.frameCount + bulb) % 6;
         if (this.pendingFlagA == 0 || this.pendingFlagA == 13) {
            // Idle or finished, the animation runs at a quarter speed because frameCount is
            // shifted right by 2.
            frame = ((GameView.frameCount >> 2) + bulb) % 6;
         }

         GameView.drawImageClipped(this.imageSet.getEntry(40), bulbX - 4, bulbY - 4, frame * 8, 0, 8, 8);
      }

      painter.drawImageAligned(this.imageSet.getEntry(42), Display.width >> 1, 0, 17);
      painter.drawImageAligned(this.imageSet.getEntry(41), Display.width >> 1, Display.height >> 1, 3);
      // The spin key appears only when the scene is ready and no spin is in progress.
      if (this.isActive() && (this.pendingFlagA == 0 || this.pendingFlagA == 13)) {
         GameScreen.setLeftKey("抽奖", 16170857, 0);
      }

      if (this.pendingFlagA == 0 || this.pendingFlagA == 13) {
         GameScreen.setRightKey("返回", 16170857, 0);
      }

      canvas.drawCoinBar(canvas.playerState.money, 0, (Display.width >> 1) - 24, Display.height - 20, 2, true);
      switch (GameView.lastAction) {
         case 4:
            // While a spin is in progress, the back key and the open keys do nothing.
            if (this.pendingFlagA == 0 || this.pendingFlagA == 13) {
               this.cancel();
               this.cachedCommand = null;
            }
            break;
         case 5:
         case 12:
         case 23:
            if (this.pendingFlagA == 0 || this.pendingFlagA == 13) {
               // The open keys show dialog 296; the spin itself starts on action 50331944.
               canvas.dialogs.showDialog(296, "20", 1, 1);
            }
            break;
         case 50331944:
            // Starts a spin at stage 1 with the counter at 0, and clears lastFlag to -1 so stage 8
            // waits. It then sends makeToggleMessage(0).
            this.pendingFlagA = 1;
            this.pendingFlagB = 0;
            this.lastFlag = -1;
            canvas.sendPacket(makeToggleMessage(0), 1049079, -2);
            break;
         case 50331946:
            this.cancel();
            this.cachedCommand = null;
            break;
         case 84935159:
            // A non-zero dialogResult cancels the wheel back to idle and closes the dialog.
            if (canvas.dialogResult != 0) {
               this.pendingFlagA = 0;
               canvas.dialogs.dismiss();
            }
      }
   }

   private void drawSelectionMenu(CanvasPainter painter) {
      // Two 40-pixel icons left and right of center are tappable as ids 30736 and 7; the bar and
      // board are drawn below them.
      painter.drawImageAligned(this.imageSet.getEntry(291), (Display.width >> 1) - 40, (Display.height >> 1) - 40, 20);
      painter.drawImageAligned(this.imageSet.getEntry(298), Display.width >> 1, (Display.height >> 1) - 40, 20);
      this.setItem(30736, (Display.width >> 1) - 40, (Display.height >> 1) - 40, 40, 40);
      this.setItem(7, Display.width >> 1, (Display.height >> 1) - 40, 40, 40);
      if (this.fadeTimer > 0) {
         // Counts down once per draw and stops at zero.
         --this.fadeTimer;
      }

      painter.drawImageAligned(this.imageSet.getEntry(28), CommandBar.barX, Display.height - 4, 36);
      int barLeft = CommandBar.barX + 6;
      int barBottom = Display.height - 4 - 3 + 0;

      int buttonX;
      // Buttons are drawn in a first pass and their labels in a second, so labels sit on top. The
      // selected one is raised 6 pixels, dropping to 3 for four of every eight frames.
      for (int button = 0; button < 5; ++button) {
         int lift = 0;
         if (button == canvas.battle.selectedIndex) {
            lift = 6;
         }

         if (GameView.frameCount % 8 < 4 && lift != 0) {
            lift = 3;
         }

         buttonX = barLeft + button * CommandBar.buttonSpacing;
         int buttonY = barBottom - 17 - 15 - lift;
         painter.drawImageAligned(this.imageSet.getEntry(button + 202), buttonX, buttonY, 20);
         // Button hit ids run from 35088 to 35092.
         this.setItem(35088 + button, buttonX, buttonY, CommandBar.buttonSpacing, 32);
      }

      for (int label = 0; label < 5; ++label) {
         int lift = 0;
         if (label == canvas.battle.selectedIndex) {
            lift = 6;
         }

         if (GameView.frameCount % 8 < 4 && lift != 0) {
            lift = 3;
         }

         buttonX = barLeft + label * CommandBar.buttonSpacing;
         int labelY = barBottom - 17 - lift;
         painter.drawImageAligned(this.imageSet.getEntry(label + 208), buttonX, labelY, 20);
         if (label == canvas.battle.selectedIndex) {
            painter.drawImageAligned(this.imageSet.getEntry(label + 213), buttonX, labelY, 20);
         }
      }

      // The subtraction happens before the shift. For a 176-pixel screen with cellWidth 30, boardX
      // is (176 - 150) >> 1 = 13. Wider screens center as if 240 pixels wide, and exactly 240 uses
      // CellLayout.cellStepX.
      int boardX = Display.width - CellLayout.cellStepX * 5 >> 1;
      if (Display.width > 240) {
         boardX = 240 - CellLayout.cellStepX * 5 >> 1;
      } else if (Display.width == 240) {
         boardX = 240 - CellLayout.cellStepX * 5 >> 1;
      }

      this.drawBoard(painter, boardX, barBottom - 17 - CommandBar.boardGap, true);
      int action = GameView.lastAction;
      // All five button ids are mapped; tapping the already selected button becomes action 5 and
      // runs it.
      if (action < 35093 && action >= 35088) {
         action -= 35088;
         if (action == canvas.battle.selectedIndex) {
            GameView.lastAction = 5;
         } else {
            canvas.battle.selectedIndex = action;
         }
      }

      switch (GameView.lastAction) {
         case 5:
         case 12:
         case 23:
            switch (canvas.battle.selectedIndex) {
               // Button 0 sends pet command 201 and sets refreshFlag, then reaches the default
               // break by fall-through.
               case 0:
                  this.setPendingMode(201);
                  canvas.battle.lastIndex = 1;
               default:
                  break;
               case 1:
                  // Marks the current slot with state 5 before sending request 4 for it, then
                  // activates the bag in mode 3.
                  canvas.battle.battlers[canvas.battle.ownSide].setAction(5);
                  canvas.send(canvas.battle.createFightCmdPacket(4, canvas.battle.ownSide, 0, false)
                     , true
                  );
                  canvas.battle.queueNextAction(true);
                  canvas.battle.setPendingMode(3);
                  break;
               case 2:
                  this.setPendingMode(204);
                  break;
               case 3:
                  this.setPendingMode(206);
                  break;
               case 4:
                  canvas.dialogs.showDialog(310, null, 1, 1);
            }
            break;
         case 7:
            // Dialog 192 opens only while the bag is not locked.
            if (!canvas.battle.autoFight) {
               canvas.dialogs.showDialog(192, null, 1, 1);
            }
            break;
         case 8: {
            // Actions 8, 10, 14, 16 and 17 select the slot that getSlotValue returns for positions
            // 0 to 4.
            int slot = this.getSlotValue(0, true);
            canvas.battle.onCellTapped(slot, true);
            break;
         }
         case 9:
         case 11:
         case 19:
         case 21:
            // Moves the button selection left, wrapping over the five buttons.
            canvas.battle.selectedIndex = GameView.prevIndex(canvas.battle.selectedIndex, 5, true);
            break;
         case 10: {
            int slot = this.getSlotValue(1, true);
            canvas.battle.onCellTapped(slot, true);
            break;
         }
         case 13:
         case 15:
         case 22:
            canvas.battle.selectedIndex = GameView.nextIndex(canvas.battle.selectedIndex, 5, true);
            break;
         case 14: {
            int slot = this.getSlotValue(2, true);
            canvas.battle.onCellTapped(slot, true);
            break;
         }
         case 16: {
            int slot = this.getSlotValue(3, true);
            canvas.battle.onCellTapped(slot, true);
            break;
         }
         case 17: {
            int slot = this.getSlotValue(4, true);
            canvas.battle.onCellTapped(slot, true);
            break;
         }
         case 50331840:
            // Sends the bag's item packet built with true.
            canvas.send(canvas.battle.createAutoPacket(true), true);
            break;
         case 50331958:
            // Marks the current slot with state 5, sends request 5 with zero arguments, and
            // activates the bag.
            canvas.battle.battlers[canvas.battle.ownSide].setAction(5);
            canvas.send(canvas.battle.createFightCmdPacket(5, 0, 0, false), true);
            canvas.battle.queueNextAction(true);
      }
   }

   private void drawCommandMenu(CanvasPainter painter) {
      // Shows the command hint centered 20 pixels below mid-screen while the timer lasts.
      if (this.commandHintTimer > 0) {
         int hintY = (Display.height >> 1) + 20;
         GameScreen.drawOutlinedText(painter, "选择宠物指令", Display.width >> 1, hintY, 16777096, 2432572, 17);
         --this.commandHintTimer;
      }

      painter.drawImageAligned(this.imageSet.getEntry(28), CommandBar.barX, Display.height - 4, 36);
      int barLeft = CommandBar.barX + 6;
      int barBottom = Display.height - 4 - 3 + 0;

      int buttonX;
      for (int button = 0; button < 5; ++button) {
         int lift = 0;
         if (button == canvas.battle.selectedIndex) {
            lift = 6;
         }

         // Like the selection menu, the blink here follows
         // GameView.frameCount.
         if (GameView.frameCount % 8 < 4 && lift != 0) {
            lift = 3;
         }

         buttonX = barLeft + button * CommandBar.buttonSpacing;
         int buttonY = barBottom - 17 - 15 - lift;
         painter.drawImageAligned(this.imageSet.getEntry(button + 202), buttonX, buttonY, 20);
         this.setItem(35088 + button, buttonX, buttonY, CommandBar.buttonSpacing, 32);
      }

      for (int label = 0; label < 5; ++label) {
         int lift = 0;
         if (label == canvas.battle.selectedIndex) {
            lift = 6;
         }

         if (GameView.frameCount % 8 < 4 && lift != 0) {
            lift = 3;
         }

         buttonX = barLeft + label * CommandBar.buttonSpacing;
         int labelY = barBottom - 17 - lift;
         painter.drawImageAligned(this.imageSet.getEntry(label + 208), buttonX, labelY, 20);
         if (label == canvas.battle.selectedIndex) {
            painter.drawImageAligned(this.imageSet.getEntry(label + 213), buttonX, labelY, 20);
         }
      }

      // Unlike the selection menu, there is no separate case for a screen exactly 240 wide.
      int boardX = Display.width - CellLayout.cellStepX * 5 >> 1;
      if (Display.width > 240) {
         boardX = 240 - CellLayout.cellStepX * 5 >> 1;
      }

      // Same layout as the selection menu, but the board is drawn with false.
      this.drawBoard(painter, boardX, barBottom - 17 - CommandBar.boardGap, false);
      int action = GameView.lastAction;
      // Only the first four button ids are mapped here, and navigation below wraps over four
      // entries.
      if (action < 35092 && action >= 35088) {
         action -= 35088;
         if (action == canvas.battle.selectedIndex) {
            GameView.lastAction = 5;
         } else {
            canvas.battle.selectedIndex = action;
         }
      }

      switch (GameView.lastAction) {
         case 5:
         case 12:
         case 23:
            switch (canvas.battle.selectedIndex) {
               case 0:
                  this.setPendingMode(221);
                  canvas.battle.lastIndex = 1;
                  break;
               case 1:
                  // Sends request 4 for slot currentSlot + 5 with true, then deactivates the bag.
                  canvas.send(canvas.battle.createFightCmdPacket(4, canvas.battle.ownSide + 5, 0, true)
                     , true
                  );
                  canvas.battle.queueNextAction(false);
                  break;
               case 2:
                  this.setPendingMode(222);
                  break;
               case 3:
                  this.setPendingMode(223);
                  break;
               default:
                  break;
            }
            break;
         case 8: {
            int slot = this.getSlotValue(0, false);
            canvas.battle.onCellTapped(slot, false);
            break;
         }
         case 9:
         case 11:
         case 19:
         case 21:
            canvas.battle.selectedIndex = GameView.prevIndex(canvas.battle.selectedIndex, 4, true);
            break;
         case 10: {
            int slot = this.getSlotValue(1, false);
            canvas.battle.onCellTapped(slot, false);
            break;
         }
         case 13:
         case 15:
         case 20:
         case 22:
            // Moves the selection right, wrapping over four entries; action 20 is handled here but
            // not in the selection menu.
            canvas.battle.selectedIndex = GameView.nextIndex(canvas.battle.selectedIndex, 4, true);
            break;
         case 14: {
            int slot = this.getSlotValue(2, false);
            canvas.battle.onCellTapped(slot, false);
            break;
         }
         case 16: {
            int slot = this.getSlotValue(3, false);
            canvas.battle.onCellTapped(slot, false);
            break;
         }
         case 17: {
            int slot = this.getSlotValue(4, false);
            canvas.battle.onCellTapped(slot, false);
            break;
         }
         default:
            break;
      }

   }

   /**
    * Packet type 16681 carrying the two ints in argument order.
    */
   public static PacketChunk createPacket(int first, int second) {
      PacketChunk packet = new PacketChunk(16681);
      packet.writeInt(first);
      packet.writeInt(second);
      return packet;
   }

   /**
    * Packet type 16793: an int, then second written as a byte, then the flag.
    */
   public static PacketChunk createPacket(int first, int second, boolean flag) {
      PacketChunk packet = new PacketChunk(16793);
      packet.writeInt(first);
      packet.writeByte(second);
      packet.writeBoolean(flag);
      return packet;
   }

   /**
    * Packet type 16792 carrying a single boolean.
    */
   public static PacketChunk createPacket(boolean flag) {
      PacketChunk packet = new PacketChunk(16792);
      packet.writeBoolean(flag);
      return packet;
   }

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
    /**
     * Paints the stat panel, then applies one frame of input; own picks the hero's live data and
     * allows allotting, otherwise prices is shown read-only.
     */
    private void drawMainPanel(CanvasPainter painter, boolean own) {
        canvas.drawPanel(painter, 0, Display.height, 20, Display.height - 20);
        if (own) {
            // Only the hero's own panel shows its money (money, points) near the right edge.
            canvas.drawCoinBar(canvas.playerState.money, canvas.playerState.points, Display.width - 10, 5, 2,
                    false);
        }
        painter.drawImageAligned(imageSet.getEntry(283), 0, 0, 20);
        if (own) {
            painter.drawImageAligned(imageSet.getEntry(canvas.mapRenderer.player.stats[0] + 103), 2,
                    MainLayout.listStartY - 6, 20);
        } else {
            painter.drawImageAligned(imageSet.getEntry(buildingLevel + 103), 2, MainLayout.listStartY - 6, 20);
        }
        painter.drawImageAligned(imageSet.getEntry(284), 54, 29, 20);
        if (own) {
            canvas.drawStatusBars(painter, 81, 32, canvas.playerState.hp, canvas.playerState.mp,
                    canvas.playerState.attrSlots[0], canvas.playerState.attrSlots[1], true, true);
        } else {
            // A viewed player's two current values sit at +12 and +13 of group 1, beside the first
            // two attribute entries.
            canvas.drawStatusBars(painter, 81, 32, prices[offsets[1] + 12], prices[offsets[1] + 13],
                    prices[offsets[1]], prices[offsets[1] + 1], true, true);
        }
        painter.setColor(3494990);
        painter.fillRoundRect(MainLayout.rowStep, MainLayout.listStartY, MainLayout.barY, 24, 4, 4);
        painter.setColor(16777096);
        // Level figure: the hero's level, or entry +1 of group 3 for a viewed player.
        GameScreen.drawPaddedNumber(painter, imageSet.getEntry(265), 67, 36, own ? canvas.mapRenderer.player.level
                : prices[offsets[3] + 1], 0, false, 17, 8, 14);
        // The name scrolls at half of holdCounter's rate, and holdCounter only grows on odd
        // frames, so the text moves one step every four frames: over frames 1, 3, 5 and 7
        // holdCounter gains 4 and half gains 2.
        int half = holdCounter >> 1;
        drawFittedText(painter, own ? canvas.mapRenderer.player.name : title, half, 1,
                MainLayout.rowStep + (MainLayout.barY >> 1), MainLayout.listStartY + 2, MainLayout.barY - 10,
                16777096, 17);
        if (GameView.frameCount % 2 == 1) {
            holdCounter += 1;
        }
        painter.setColor(16777096);
        // Seat info and the experience and points text appear only on screens at least 240 tall,
        // other than 268; drawSubPanel shows them on a second page in exactly the other cases.
        if (Display.height >= 240 && Display.height != 268) {
            if (own) {
                if (Display.height == 240) {
                    drawSeatOf(painter, canvas.mapRenderer.player, Display.width - 80, 5, false, false);
                } else {
                    drawSeatOf(painter, canvas.mapRenderer.player, Display.width - 80, 25, false, false);
                }
            } else {
                drawPlayerCard(
                        painter,
                        prices[offsets[7] + 1],
                        prices[offsets[7] + 2],
                        0,
                        prices[offsets[3] + 1],
                        title,
                        Display.width - 80,
                        25,
                        false,
                        false);
            }
            if (own) {
                // Below level 100 the text shows hpThresholds[level] minus current experience; at
                // level 100 it shows storedValues[3] instead, so the table is never read at index
                // 100 here.
                if (canvas.mapRenderer.player.level != 100) {
                    painter.drawString("\u5347\u7ea7\u9700\u7ecf\u9a8c"
                            + (GameScreen.hpThresholds[canvas.mapRenderer.player.level]
                                    - canvas.playerState.experience),
                            Display.width >> 1, Display.height, 33);
                } else {
                    painter.drawString("\u5f53\u524d\u50a8\u5b58\u7ecf\u9a8c" + canvas.playerState.counters[3],
                            Display.width >> 1, Display.height, 33);
                }
                if (Display.height == 240) {
                    // The free points left are freePoints minus what sumStats() reports, so the
                    // figure drops as points are allotted before submit; the two branches differ
                    // only in y.
                    painter.drawString("\u5269\u4f59\u70b9\u6570" + (canvas.playerState.freePoints - sumStats()),
                            Display.width - 10, 65, 40);
                } else {
                    painter.drawString("\u5269\u4f59\u70b9\u6570" + (canvas.playerState.freePoints - sumStats()),
                            Display.width - 10, 85, 40);
                }
            }
        }
        // Vertical offset from a row's label to its value frame, used by every row on this panel.
        int rowStepY = MainLayout.rowCount;
        int y = 85;
        // Six base stat rows; each label is two chars of qualityChars, e.g. row 2 uses
        // substring(4, 6).
        for (int i = 0; i < 6; i++) {
            GameScreen.drawText(painter, ItemDataTable.qualityChars.substring(i * 2, i * 2 + 2), 10, y, 13364188,
                    14631, 20);
            if (own) {
                GameScreen.drawPaddedNumber(painter, imageSet.getEntry(265), MainLayout.labelWidth + 10 + 4 + 24,
                        y + rowStepY, canvas.playerState.attrValues[i], 0, false, 17, 8, 14);
            } else {
                GameScreen.drawPaddedNumber(painter, imageSet.getEntry(265), MainLayout.labelWidth + 10 + 4 + 24,
                        y + rowStepY, prices[offsets[0] + i], 0, false, 17, 8, 14);
            }
            if (own) {
                // touch areas 34832..34837, one per stat row
                setItem(34832 + i, 0, y, Display.width, 20);
                if (selectedIndex2 == i) {
                    // Arrows sit 16 px either side of pointsColumnX on screens narrower than 208
                    // and 24 px otherwise; with width 176 and pointsColumnX 100 they go at 84 and
                    // 116.
                    painter.drawImageAligned(imageSet.getEntry(1), ScreenLayout3.listHeight
                            - (Display.width < 208 ? 2 : 3) * 8, y + rowStepY + 7, 10);
                    painter.drawImageAligned(imageSet.getEntry(2), ScreenLayout3.listHeight
                            + (Display.width < 208 ? 2 : 3) * 8, y + rowStepY + 7, 6);
                }
                GameScreen.drawPaddedNumber(painter, imageSet.getEntry(265), ScreenLayout3.listHeight, y + rowStepY,
                        levels[i], 0, false, 17, 8, 14);
            }
            y = MainLayout.scrollRowHeight + y;
        }
        // The attribute grid starts below the stat rows (10 px lower on screens narrower than
        // 360), but 320-wide screens other than 480 tall restart it at 85 and use the compact
        // columns beside the stats.
        int rowY = Display.width < 360 ? y + 10 : y;
        if (Display.width == 320 && Display.height != 480) {
            rowY = 85;
        }
        // Appearance row of the hero (race, sex, class); scaledValue uses it to select a row of twelve bytes in
        // panelBytes.
        int scaled = canvas.mapRenderer.player.getRowIndex();
        if (Display.height >= 240 && Display.height != 268) {
            // Twelve attributes in two columns: even i on the left, odd i on the right, and the
            // row only advances after an odd i, so i = 0 and 1 share a row.
            for (int i = 0; i < 12; i++) {
                int labelX;
                if (i % 2 == 0) {
                    if (Display.width == 320 && Display.height != 480) {
                        labelX = MainLayout.panelX;
                    } else {
                        labelX = 10;
                    }
                } else if (Display.width == 320 && Display.height != 480) {
                    labelX = MainLayout.labelCenterX;
                } else {
                    labelX = MainLayout.labelX;
                }
                GameScreen.drawText(painter, ItemDataTable.attributeNames[i], labelX, rowY, 13364188, 14631, 20);
                if (own) {
                    BitmapImage bitmap = imageSet.getEntry(265);
                    int iconX;
                    int iconPad;
                    if (Display.width == 320 && Display.height != 480) {
                        iconX = MainLayout.labelWidth + labelX;
                        iconPad = 16;
                    } else {
                        iconX = MainLayout.labelWidth + labelX + 4 + 24;
                        iconPad = Display.width == 360 ? 16 : 0;
                    }
                    // The hero's value adds the bonus that the points not yet submitted would
                    // give, so the grid previews the result before submit.
                    GameScreen.drawPaddedNumber(
                            painter,
                            bitmap,
                            iconX + iconPad,
                            rowY + rowStepY,
                            canvas.playerState.attrSlots[i] + scaledValue(i, scaled),
                            0,
                            false,
                            17,
                            8,
                            14);
                } else {
                    BitmapImage bitmap = imageSet.getEntry(265);
                    int iconX;
                    int iconPad;
                    if (Display.width == 320 && Display.height != 480) {
                        iconX = MainLayout.labelWidth + labelX;
                        iconPad = 16;
                    } else {
                        iconX = MainLayout.labelWidth + labelX + 4 + 24;
                        iconPad = Display.width == 360 ? 16 : 0;
                    }
                    GameScreen.drawPaddedNumber(painter, bitmap, iconX + iconPad, rowY + rowStepY,
                            prices[offsets[1] + i], 0, false, 17, 8, 14);
                }
                rowY = i % 2 == 1 ? MainLayout.scrollRowHeight + rowY : rowY;
            }
        }
        if (own) {
            // The submit highlight appears only once at least one point is allotted, matching the
            // guard on action 5 below.
            if (sumStats() > 0) {
                GameScreen.setLeftKey("\u63d0\u4ea4", 16751929, 0);
            }
            if (Display.height < 240 || Display.height == 268) {
                GameScreen.showBottomTextAt("\u4e0b\u4e00\u9875", 16751929, 0);
            }
        } else {
            if (Display.height >= 240) {
                GameScreen.setLeftKey("\u67e5\u770b\u88c5\u5907", 16751929, 0);
            }
            if (Display.height < 240 || Display.height == 268) {
                GameScreen.showBottomTextAt("\u4e0b\u4e00\u9875", 16751929, 0);
            }
        }
        GameScreen.setRightKey("\u8fd4\u56de", 16751929, 0);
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
                    if (GameView.touchX < ScreenLayout3.listHeight) {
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
                        canvas.dialogs.showDialog(67, null, 1, 1);
                    }
                } else if (Display.height >= 240) {
                    canvas.farmScreen.setPendingMode(30);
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
                canvas.sendPacket(canvas.playerState.packet16667(), 1048704, -1);
                break;
            case 4:
                cancel();
                // A pending refresh sends this screen to state 77 after going back, clearing the
                // flag so it fires once.
                if (pendingRefresh) {
                    pendingRefresh = false;
                    setPendingMode(77);
                }
                break;
            case 12:
            case 23:
                // Next page exists only on short screens, where the attributes do not fit: own
                // goes to state 71 of backpackScreen, a viewed player to state 54 of farmScreen.
                if (Display.height < 240 || Display.height == 268) {
                    if (own) {
                        canvas.backpackScreen.setPendingMode(71);
                    } else {
                        canvas.farmScreen.setPendingMode(54);
                    }
                }
                break;
            case 84934784:
                // Dialog result 0 opens dialog 68; any other result dismisses the dialog.
                switch (canvas.dialogResult) {
                    case 0 -> canvas.dialogs.showDialog(68, null, 1, 0);
                    default -> canvas.dialogs.dismiss();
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
        if (Display.height < 240 || Display.height == 268) {
            canvas.drawPanel(painter, 0, Display.height, 20, Display.height - 20);
            painter.setColor(16777096);
            if (own) {
                drawSeatOf(painter, canvas.mapRenderer.player, 10, 10, false, false);
            } else {
                drawPlayerCard(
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
                // As on the main panel, level 100 has no threshold to show.
                if (canvas.mapRenderer.player.level != 100) {
                    painter.drawString("\u5347\u7ea7\u9700\u7ecf\u9a8c"
                            + (GameScreen.hpThresholds[canvas.mapRenderer.player.level] - canvas.playerState.experience),
                            10, rowY, 20);
                }
                painter.drawString("\u5269\u4f59\u70b9\u6570" + (canvas.playerState.freePoints - sumStats()), 10,
                        rowY + 20, 20);
            }
            rowY += 60;
            int scaled = canvas.mapRenderer.player.getRowIndex();
            // Same two-column layout as the main panel, always starting at x 10 and rightColumnX,
            // with no compact case.
            for (int i = 0; i < 12; i++) {
                int labelX;
                if (i % 2 == 0) {
                    labelX = 10;
                } else {
                    labelX = MainLayout.labelX;
                }
                GameScreen.drawText(painter, ItemDataTable.attributeNames[i], labelX, rowY, 13364188, 14631, 20);
                if (own) {
                    BitmapImage bitmap = imageSet.getEntry(265);
                    int iconX = MainLayout.labelWidth + labelX + 4 + 24;
                    int bonus = canvas.playerState.attrSlots[i];
                    // The hero's value again includes the bonus from points not yet submitted;
                    // here it is drawn at rowY with no rowStepY offset.
                    GameScreen.drawPaddedNumber(painter, bitmap, iconX, rowY,
                            scaledValue(i, scaled) + bonus, 0, false, 17, 8, 14);
                } else {
                    GameScreen.drawPaddedNumber(painter, imageSet.getEntry(265), MainLayout.labelWidth + labelX
                            + 4 + 24, rowY, prices[offsets[1] + i], 0, false, 17, 8, 14);
                }
                rowY = i % 2 == 1 ? MainLayout.scrollRowHeight + rowY : rowY;
            }
            GameScreen.setLeftKey("\u4e0a\u4e00\u9875", 16751929, 0);
            if (!own) {
                GameScreen.showBottomTextAt("\u67e5\u770b\u88c5\u5907", 16751929, 0);
            }
            GameScreen.setRightKey("\u8fd4\u56de", 16751929, 0);
            // Action 12 or 23 sends a viewed player's screen to farmScreen state 30; action 5
            // sends farmScreen to 29 for a viewed player and this screen to state 22 for the hero.
            switch (GameView.lastAction) {
                case 12:
                case 23:
                    if (!own) {
                        canvas.farmScreen.setPendingMode(30);
                    }
                    break;
                case 5:
                    if (!own) {
                        canvas.farmScreen.setPendingMode(29);
                    } else {
                        canvas.backpackScreen.setPendingMode(22);
                    }
                    break;
                case 4:
                    cancel();
                    break;
                default:
            }
        }
    }

    /** Bonus of an attribute from the allotted points, scaled by the class's growth rate. */
    private int scaledValue(int index, int scale) {
        // Each class owns a row of twelve growth bytes, masked to 0..255.
        int base = canvas.panelBytes[scale * 12 + index] & 0xff;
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
            case 16 -> cancel();
            case 1 -> {
                switch (widget.pendingItem.sizeCode) {
                    // Id 1 sends an empty request of type 16646 with this screen and 82 as the
                    // reply arguments; id 3 sends a message header to messageScreen with 1.
                    case 1 -> canvas.sendPacket(new PacketChunk(16646), 1048903, this, 82);
                    case 3 -> canvas.sendPacket(MessageScreen.createHeader(16651, 1, 0), 1048903,
                            canvas.messageScreen, 1);
                    default -> {}
                }
            }
            case 15 -> {
                switch (widget.pendingItem.sizeCode) {
                    case 1 -> canvas.sendPacket(new PacketChunk(16646), 1048903, this, 82);
                    case 3 -> canvas.sendPacket(MessageScreen.createHeader(16651, 1, 0), 1048903,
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
                // Own slots come from the hero's equipment; a viewed player with an empty or
                // absent cropData gets -1, so no icon is drawn.
                code = canvas.playerState.skillSlotsA.slots[index].tableIndex;
            } else if (cropData != null && cropData.count != 0) {
                code = cropData.slots[index].tableIndex;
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
            if (code >= 0) {
                // Low 4 bits of the item's extra short pick a 16 px column and the higher bits
                // pick the sheet at 17 plus that value; meta 0x23 uses entry 19 at x 48. The icon
                // is drawn centered on the slot.
                short meta = ItemDataTable.extraShorts[code];
                GameView.drawImageClipped(canvas.tileIcons.getEntry((meta >> 4) + 17), itemX - 8, itemY - 8,
                        (meta & 0xf) * 16, 0, 16, 16);
            }
        }
        // Text starts 10 px below the equipment area, 8 px higher on 268-tall screens.
        int textY = ScreenSizeMetricsCompact.compactRowHeight + ScreenSizeMetricsCompact.compactWidth + 10;
        if (Display.height == 268) {
            textY -= 8;
        }
        // Two chars per slot, taken at flag * 2, so the string must hold 28 chars for flags 0..13.
        GameScreen.drawText(painter,
                "\u5e3d\u5b50\u9879\u94fe\u5750\u9a91\u8863\u670d\u9970\u54c1\u978b\u5b50\u88e4\u5b50\u62ab\u98ce\u80a9\u8180\u6cd5\u5b9d\u8170\u5e26\u4e3b\u624b\u6212\u6307\u6212\u6307"
                        .substring(flag * 2, flag * 2 + 2), 10, textY, 16756308, 1782066, 20);
        if (own) {
            canvas.farmScreen.drawDetail(painter);
        } else if (cropData != null && cropData.count != 0) {
            // A viewed player's item detail comes from cropData at the selected slot, with
            // checkSlot(flag) (the viewed set mask) as the last argument.
            canvas.drawItemTip(painter, 42, textY, cropData, flag, true,
                    canvas.playerState.checkSlot(flag));
        }
        if (!own) {
            GameScreen.setLeftKey("\u786e\u5b9a", 16751929, 0);

        } else {
            GameScreen.setLeftKey("\u83dc\u5355", 16751929, 0);
        }
        GameScreen.setRightKey("\u8fd4\u56de", 16751929, 0);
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
                    canvas.farmScreen.setPendingMode(2);
                }
                break;
            case 4:
                if (own) {
                    // Leaving with changes recorded in farmScreen sends the equip packet instead
                    // of going back; otherwise it goes back and runs any pending refresh.
                    if (canvas.farmScreen.changed) {
                        canvas.sendPacket(canvas.playerState.packet16659(), 1048803, -1);
                        break;
                    } else {
                        cancel();
                        if (pendingRefresh) {
                            pendingRefresh = false;
                            setPendingMode(77);
                        }
                        break;
                    }
                } else {
                    canvas.farmScreen.setPendingMode(29);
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
                        cancel();
                        if (pendingRefresh) {
                            pendingRefresh = false;
                            setPendingMode(77);
                        }
                    }
                    default -> canvas.dialogs.dismiss();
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
    private void drawOptionGrid(CanvasPainter painter, int margin, int gridX, int columns, int gridY) {
        canvas.drawPanel(painter, ScreenSizeMetricsCompact.compactBase, ScreenSizeMetricsCompact.compactHeight, ScreenSizeMetricsCompact.compactRowHeight, ScreenSizeMetricsCompact.compactWidth);
        painter.drawImageAligned(imageSet.getEntry(24), 15, ScreenSizeMetricsCompact.compactBase - 6, 20);
        drawTiledBackground(painter, margin, Display.width - margin * 2, ScreenSizeMetricsCompact.compactRowHeight,
                ScreenSizeMetricsCompact.compactRowHeight + ScreenSizeMetricsCompact.compactWidth);
        drawTextGrid(painter, canvas.playerState.bag, gridX, columns, gridY, false, false);
        int bottom;
        // Bottom edge for the corner images: the screen bottom on screens up to 240 tall or 640
        // wide, otherwise the panel bottom.
        if (Display.height <= 240) {
            bottom = Display.height;
        } else if (Display.width == 640) {
            bottom = Display.height;
        } else {
            bottom = ScreenSizeMetricsCompact.compactBase + ScreenSizeMetricsCompact.compactHeight;
        }
        painter.drawImageAligned(imageSet.getEntry(25), 6, bottom - 6, 36);
        painter.drawImageAligned(imageSet.getEntry(21), Display.width - 6, bottom - 6, 40);
        GameScreen.drawSideBar(bottom - 36, 30, true);
        // Cursor cell to textBuffer index: with 5 columns, cursorRow 1, counter 2 and rowOffset 10
        // the index is 17, whose char is a bag slot; cells past the buffer's end show no detail.
        int charIndex = cursorRow * columns + counter + rowOffset;
        if (charIndex < textBuffer.length()) {
            char charAt = textBuffer.charAt(charIndex);
            if (canvas.playerState.bag.slots[charAt].id > 0) {
                canvas.drawItemTip(painter, 10, ScreenSizeMetricsCompact.compactRowHeight + ScreenSizeMetricsCompact.compactWidth + 6, canvas.playerState.bag,
                        charAt, true, false);
            }
        }
        switch (GameView.lastAction) {
            case 4:
                // Back goes back from state 70, to state 220 from 223, and to state 200 from any
                // other state.
                if (currentMode == 70) {
                    cancel();
                } else if (currentMode == 223) {
                    setPendingMode(220);
                } else {
                    setPendingMode(200);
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
                    int attrValue = canvas.playerState.bag.slots[pickedItem].id;
                    // Only item ids above 0x70000000 are acted on; magicFlag is set from two
                    // bit-mask tests of the id, and an item aims at one target (skillKind 1).
                    if (attrValue > 0 && attrValue > 0x70000000) {
                        canvas.battle.magicFlag = (0xf00000 & attrValue) == 13631488
                                && (0xd40000 & attrValue) == 13893632;
                        short attrIndex = ItemDataTable.indexOfSubId(attrValue);
                        canvas.battle.skillKind = 1;
                        // the item can only be used once the hero reaches its level
                        if (ItemDataTable.extraBytes[attrIndex] <= canvas.mapRenderer.player.level) {
                            if (currentMode == 70) {
                                canvas.sendPacket(PacketHandler.createUsePacket((byte) 0, pickedItem, 1), 1048709,
                                        -1);
                            } else if (currentMode == 223) {
                                setPendingMode(225);
                            } else {
                                setPendingMode(211);
                            }
                        } else {
                            // Dialog 191 opens when the item's level value is above the hero's
                            // level.
                            canvas.dialogs.showDialog(191, null, 1, 0);
                        }
                    }
                }
                break;
            case 84934789:
                switch (canvas.dialogResult) {
                    // Dialog result 0 confirms farmScreen.confirmTarget; any other result
                    // dismisses the dialog.
                    case 0 -> canvas.dialogs.toast(canvas.farmScreen.confirmTarget);
                    default -> canvas.dialogs.dismiss();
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
        painter.fillRect(0, 0, Display.width, 46);
        painter.drawImageAligned(this.canvas.spriteSheet.getEntry(188), 0, 0, 20);
        widget.tipText = "\u8fd4\u56de";
        widget.paint(painter);
        switch (widget.actionCode) {
            case 1:
            case 15:
            case 17:
                if (widget.focusedItem != null) {
                    // h1 is the focused entry's value and picks the request; h2 is the value of
                    // the first child of the pending item's content and becomes its int argument.
                    int h1 = widget.focusedItem.heightRef;
                    int h2 = widget.pendingItem.getNode().findById(0).heightRef;
                    switch (h1) {
                        case 1: {
                            GameScreen screen = this.canvas;
                            // Request 16691 expects no reply and is written as h2, byte 0, short
                            // 0, in that order.
                            PacketChunk packet = new PacketChunk(16691);
                            packet.buffered = false;
                            packet.writeInt(h2);
                            packet.writeByte(0);
                            packet.writeShort(0);
                            screen.sendPacket(packet, 1048997, this, 84, 0);
                            break;
                        }
                        case 6:
                            // Entries 6, 8 and 28 send prebuilt messages; 28 routes its reply to
                            // backpackScreen with 117.
                            this.canvas.sendPacket(MapRenderer.createUsePacket(0), 1048583, -1);
                            break;
                        case 8:
                            this.canvas.sendPacket(makeToggleMessage(WheelLayout.minTextHeight), 1049079,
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
                            this.canvas.sendPacket(makeCountMessage(0), 1049150,
                                    this.canvas.backpackScreen, 117);
                            break;
                        // Any other entry sends 16703 with h1 as a byte before h2, replying to
                        // this screen with 48.
                        default: {
                            GameScreen screen = this.canvas;
                            PacketChunk packet = new PacketChunk(16703);
                            packet.writeByte((byte) h1);
                            packet.writeInt(h2);
                            screen.sendPacket(packet, 1048580, this, 48, 0);
                            break;
                        }
                    }

                } else {
                    // With no focused entry backpackScreen is sent to state 77 and its pending
                    // refresh is cleared.
                    this.canvas.backpackScreen.pendingRefresh = false;
                    this.canvas.backpackScreen.setPendingMode(77);
                }
                break;
            case 16:
                // Closing the widget acts like the back key below: a pending refresh is cleared
                // and sent to state 77, otherwise the screen goes back.
                if (this.canvas.backpackScreen.pendingRefresh) {
                    this.canvas.backpackScreen.pendingRefresh = false;
                    this.canvas.backpackScreen.setPendingMode(77);
                } else {
                    cancel();
                }
                break;
            default:
                break;
        }

        switch (GameView.lastAction) {
            case 4:
                if (this.canvas.backpackScreen.pendingRefresh) {
                    this.canvas.backpackScreen.pendingRefresh = false;
                    this.canvas.backpackScreen.setPendingMode(77);
                } else {
                    cancel();
                }
                break;
            // Each confirmation dialog sends backpackScreen to its own state on result 0 (58, 63
            // or 111) and dismisses the dialog on any other result.
            case 84934663:
                switch (this.canvas.dialogResult) {
                    case 0 -> this.canvas.backpackScreen.setPendingMode(58);
                    default -> this.canvas.dialogs.dismiss();
                }
                break;
            case 84935159:
                switch (this.canvas.dialogResult) {
                    case 0 -> this.canvas.backpackScreen.setPendingMode(63);
                    default -> this.canvas.dialogs.dismiss();
                }
                break;
            case 84935215:
                switch (this.canvas.dialogResult) {
                    case 0 -> this.canvas.backpackScreen.setPendingMode(111);
                    default -> this.canvas.dialogs.dismiss();
                }
                break;
            default:
                break;
        }
    }

    /*
     * Draws one of several popup sub-screens per frame and reacts to that frame's input. These include
     * taking mail attachments, an item search form, an auction listing form, a sign-up screen, a
     * reward list, achievement tabs, the mentor and marriage lists, contribution levels and a command
     * menu. Each render method draws first, then sets the soft keys, then turns a touched hit area
     * into a key event, and only then switches on GameView.lastAction or widget.action. Replies to
     * confirmation boxes arrive as large event codes, with canvas.dialogResult 0 taken as accept.
     * Cursor fields such as selectedSlot, selectedRow, scrollTop, menuIndex and lastIndex2 persist
     * across frames, and pendingRefresh records whether a screen was entered from the menu.
     */
    /**
     * Lays out seven 18 px cells spaced 20 px apart starting at x=10, and cell i registers hit id
     * 30480+i; for example cell 3 is drawn at x=70 with id 30483.
     */
    private void subrender_4(CanvasPainter g, Widget widget)
    {
        canvas.drawPanel(g, 0, Display.height, 21, widget.originY + widget.prefHeight - 24);
        widget.paintContents(g, 268435455, 268435455);
        // 绘制附件格子
        int y = BottomLayout.bottomRowY;
        for (int i = 0; i < 7; i++)
        {
            int tx = i * 20 + 10;
            g.setColor(0);
            g.fillRect(tx + 1, y + 1, 18, 18);
            g.setColor(6049341);
            g.fillRect(tx + 2, y + 2, 16, 16);
            setItem(i + 30480, tx, y, 16, 16);
            // An empty cell gets only its frame; an icon is drawn only when the mask bit is set.
            if ((attachmentMask & 1 << i) != 0)
            {
                int cx = tx + 8;
                int cy = y + 8;
                // The money cell shows the coin icon when coins are attached and falls back to the
                // gold icon only when coins are zero.
                if (i == 6)
                {
                    // 金钱附件
                    if (attachedCoins != 0)
                    {
                        g.drawImageAligned(imageSet.getEntry(218), cx, cy, 3);
                    }
                    else if (attachedGold != 0)
                    {
                        g.drawImageAligned(imageSet.getEntry(200), cx, cy, 3);
                    }
                }
                else
                {
                    // 物品
                    if (attachmentItems.slots[i].id > 0)
                    {
                        canvas.drawItemIcon(g, tx + 2, y + 2, attachmentItems.slots[i].id, attachmentItems.slots[i].level);
                    }
                }
            }
        }
        // 选中框
        g.setColor(15893260);
        int sx = selectedSlot * 20 + 10;
        g.drawRect(sx + 1, y + 1, 18, 18);
        g.drawRect(sx + 2, y + 2, 16, 16);
        // Details appear only for a filled cell: item info for cells 0 to 5, a money summary for
        // cell 6.
        if ((attachmentMask & 1 << selectedSlot) != 0)
        {
            if (selectedSlot != 6)
            {
                canvas.drawItemTip(g, sx, -BottomLayout.bottomRowY, attachmentItems, selectedSlot, true, false);
            }
            else
            {
                canvas.drawCoinBar(attachedCoins, attachedGold, sx, BottomLayout.bottomRowY - 20, 2, false);
            }
        }
        GameScreen.setLeftKey("取附件", 16751929, 0);
        GameScreen.setRightKey("返回", 16751929, 0);
        // A tap on ids 30480 to 30486 is mapped to its cell before the switch, so tapping the
        // already selected cell becomes event 5 and is handled as confirm in the same frame.
        int k = GameView.lastAction;
        if (k < 30487 && k >= 30480)
        {
            int slot = k - 30480;
            // 再次点中已选格子视为确认
            if (slot == selectedSlot)
            {
                GameView.lastAction = 5;
            }
            else
            {
                selectedSlot = (short) slot;
            }
        }
        switch (GameView.lastAction)
        {
            case 4:	// 返回
                setPendingMode(28);
                break;
            case 5:
            case 12:
            case 23:
                // All three confirm keys request the attachments of mailId.
                canvas.sendPacket(PacketHandler.takeAttachment(mailId), 1048698, -1);
                break;
            case 11:
            case 21:
                selectedSlot = (short) GameView.prevIndex(selectedSlot, 7, true);
                break;
            case 13:
            case 22:
                selectedSlot = (short) GameView.nextIndex(selectedSlot, 7, true);
                break;
            case 84934778:
                // On accept, the current mail's field 2 is set to 0 and the money is credited
                // locally before the result box is shown; any other result only dismisses the box.
                // The page's cells are cleared too.
                switch (canvas.dialogResult)
                {
                    case 0:
                        canvas.backpackScreen.buttonModel.setByteValue((byte) 2, canvas.backpackScreen.lastItemId, 0);
                        attachmentMask = 0;
                        canvas.playerState.points += attachedCoins;
                        canvas.playerState.money += attachedGold;
                        canvas.dialogs.showDialog(64, null, 1, 0);
                        return;
                    default:
                        canvas.dialogs.dismiss();
                        return;
                }
            default:
                break;
        }
    }

    /**
     * 渲染搜索主界面
     */
    private void subrender_1(CanvasPainter g, Widget widget)
    {
        // 绘制背景
        canvas.fillPanel(g, 0, 0, Display.width, Display.height);
        widget.paint(g);
        widget.setTooltipAt(1, "搜索");
        widget.setTooltipAt(2, "返回");
        // Action 1 opens text entry only when the focused child has type 9.
        switch (widget.actionCode)
        {
            case 1:
                if (widget.focusedItem.kind == 9)
                {
                    canvas.inputDialog.onRecord("输入要搜索的物品名称", "", 16, 50);
                    canvas.inputDialog.onError("请输入物品名字");
                }
                break;
            case 15:
            {
                // 确认，开始搜索
                int clazz = widget.itemById(6).getIndex();
                // Class, grade, colour and sort choices are read straight from the fixed child
                // indices 6, 7, 1 and 4, so the form layout must keep those positions.
                int grade = widget.itemById(7).getIndex();
                int color = widget.itemById(1).getIndex();
                int indexProperty = widget.itemById(4).getIndex();
                searchText = widget.itemById(8).getText();
                // 合成参数值
                int scene = 52;
                // The search flags start at 52, gain 8 when the class index is not above the grade
                // index, and gain 2 when text was typed; for example class 1, grade 3 and text "剑"
                // give 52|8|2 = 62.
                if (clazz <= grade)
                {
                    scene = 52 | 8;
                }
                if (!searchText.equals(""))
                {
                    scene |= 2;
                }
                canvas.sendPacket(PacketHandler.searchItems(0, scene,
                        colorLowValues[color], colorHighValues[color],
                        clazz, grade, indexProperty, searchText, ""), 1048688, this, 37, 0);
            }
            break;
            case 16:	// 返回上一界面
                setPendingMode(37);
                break;
        }
    }

    /**
     * Reads the auction form each frame: child 4 gives type 0 or 1, the colour choice picks the
     * disposal flag, and children 6, 9 and 12 give maxLevel, attr0 and ratio.
     */
    private void subrender_11(CanvasPainter g, Widget widget)
    {
        // 绘制背景
        canvas.fillPanel(g, 0, 0, Display.width, Display.height);
        // 绘制组件
        widget.paintContents(g, GameView.lastAction, GameView.pendingAction);

        int type = 0;
        if (widget.itemById(4).readValue(305) != 0)
        {
            type = 1;
        }
        int color = widget.itemById(1).readValue(305);
        int disposalFlag;
        // Colour 0 maps to 12 and colour 1 to 24; 2 and any other value map to 48.
        switch (color)
        {
            case 0:
                disposalFlag = 12;
                break;
            case 1:
                disposalFlag = 24;
                break;
            case 2:
            default:
                disposalFlag = 48;
                break;
        }
        int maxLevel = widget.itemById(6).readValue(244);
        int attr0 = widget.itemById(9).readValue(244);
        int ratio = widget.itemById(12).readValue(244);
        widget.setTooltipAt(1, "拍出");
        widget.setTooltipAt(3, "编辑");
        widget.setTooltipAt(2, "返回");
        switch (widget.actionCode)
        {
            case 15:	// 拍出
                // If the bag slot is empty, the method returns before the event switch for this
                // frame.
                if (canvas.playerState.bag.slots[pendingIndex].id > 0)
                {
                    // A zero attr0 shows box 221 instead of sending; its confirmation
                    // (0x3000000 | 221) later sends the same request as the direct path.
                    if (attr0 == 0)
                    {
                        canvas.dialogs.showDialog(221, null, 1, 1);
                    }
                    else
                    {
                        canvas.sendPacket(PacketHandler.auctionItem(pendingIndex, ratio, maxLevel, attr0, type, disposalFlag, true), 1048681, -1);
                    }
                    break;
                }
                return;
            case 16:	// 编辑
                setPendingMode(46);
                break;
        }

        switch (GameView.lastAction)
        {
            case 50331869:	// 拍出
                canvas.sendPacket(PacketHandler.auctionItem(pendingIndex, ratio, maxLevel, attr0, type, disposalFlag, true), 1048681, -1);
                break;
            case 50331705:
                setPendingMode(37);
                break;
            case 84934761:	// 确认
                switch (canvas.dialogResult)
                {
                    case 0:
                        canvas.dialogs.showDialog(57, null, 1, 0);
                        return;
                    default:
                        canvas.dialogs.dismiss();
                        return;
                }
        }
    }

    /**
     * Reads child 0's heightRef as bit flags: bit 0 allows sign-up, bit 1 allows entry, bit 2
     * means already signed up; for example 5 gives a left key labelled "追加".
     */
    private void subrender_5(CanvasPainter g, Widget widget)
    {
        GameView.fillScreen(16048051);
        widget.paint(g);
        int enable = widget.itemById(0).heightRef;
        boolean canSignUp = (enable & 1) > 0;
        boolean canEnter = (enable & 2) > 0;
        boolean signedUp = (enable & 4) > 0;
        if (canSignUp)
        {
            GameScreen.setLeftKey(signedUp ? "追加" : "报名", 16751929, 0);
        }
        else if (canEnter)
        {
            GameScreen.setLeftKey("进帮战区", 16751929, 0);
        }
        GameScreen.setRightKey("返回", 16751929, 0);
        switch (widget.actionCode)
        {
            case 15:
                // Sign-up takes priority over entry when both bits are set.
                if (canSignUp)
                {
                    // The chosen index is scaled by 10000, so index 3 sends 30000.
                    canvas.sendPacket(MapRenderer.createSignupRequest(widget.itemById(2).getIndex() * 10000), 1048582, -1);
                }
                else if (canEnter)
                {
                    canvas.mapRenderer.teleport(8, 0);
                }
                break;
            case 16:
                setPendingMode(83);
                break;
        }
        switch (GameView.lastAction)
        {
            case 50332021:
                cancel();
                break;
            case 84934662:
                switch (canvas.dialogResult)
                {
                    case 0:
                        canvas.dialogs.showDialog(373, null, 1, 0);
                        return;
                    default:
                        canvas.dialogs.dismiss();
                        return;
                }
        }
    }

    private void subrender_16(CanvasPainter g, Widget widget)
    {
        widget.paintContents(g, 268435455, 268435455);
        // With no records, back and all confirm keys just close the screen.
        if (this.lotteryGame.rowCount == 0)
        {
            switch (GameView.lastAction)
            {
                case 4:
                case 5:
                case 12:
                case 23:
                    cancel();
                    break;
            }
        }
        else
        {
            // Field 2 of the current record decides whether it can be claimed; a value of 0 or
            // below shows no claim key and ignores confirm.
            short kind = this.lotteryGame.getShort((short) 2, this.menuIndex);
            if (kind > 0)
            {
                GameScreen.setLeftKey("领取", 16751929, 0);
            }
            GameScreen.setRightKey("返回", 16751929, 0);
            switch (GameView.lastAction)
            {
                case 4:
                    cancel();
                    break;
                case 5:
                case 12:
                case 23:
                    if (kind > 0)
                    {
                        // The packet carries field 0 written as a short, then field 1 written as
                        // an int, in that order.
                        PacketChunk packet = new PacketChunk(16647);
                        packet.writeShort(lotteryGame.getIntValue(0, menuIndex));
                        packet.writeInt(lotteryGame.getByte((byte) 1, menuIndex));
                        canvas.sendPacket(packet, 1048904);
                    }
                    break;
                case 11:
                case 21:
                    // After the index moves, showRecord refreshes the widget for the new record.
                    this.menuIndex = GameView.prevIndex(this.menuIndex, this.lotteryGame.rowCount, true);
                    showRecord(this.menuIndex, widget);
                    break;
                case 13:
                case 22:
                    this.menuIndex = GameView.nextIndex(this.menuIndex, this.lotteryGame.rowCount, true);
                    showRecord(this.menuIndex, widget);
                    break;
            }
        }
    }

    private void subrender_20(CanvasPainter g, Widget widget)
    {
        // 绘制面板
        canvas.drawPanel(g, 0, Display.height, 24, Display.height - 24);
        GameScreen.drawText(g, "成就列表", 20, 0, 16751929, 0, 20);
        // 选项卡居中排列
        int margin = (Display.width - canvas.typeCount * 38) >> 1;
        for (int i = 0; i < canvas.typeCount; i++)
        {
            if (lastIndex2 == i)
            {
                g.setColor(16768256);
            }
            else
            {
                g.setColor(9149539);
            }
            g.fillRect(margin, 30, 38, 26);
            g.setColor(0);
            g.drawRect(margin, 30, 38, 26);
            g.setColor(16777096);
            setItem(34064 + i, margin, 30, 38, 26);
            String str = canvas.getTypeName(canvas.typeIds[i]);
            GameScreen.drawText(g, str, margin + 19, 30 + 3, 16741634, 5982464, 17);
            margin += 38;
        }
        widget.paint(g);
        widget.setTooltipAt(2, "返回");
        // 有显示成就时激活显示成就按钮
        if (widget.focusedItem.getNode().findById(0).heightRef >= 0)
        {
            widget.setTooltipAt(1, "显示成就");
        }
        widget.setTooltipAt(3, "取消显示");
        switch (GameView.lastAction)
        {
            // Event 23 only shows box 368; tab, action and arrow handling are skipped for that
            // frame.
            case 23:
                canvas.dialogs.showDialog(368, null, 1, 1);
                break;
            default:
            {
                int k = GameView.lastAction;
                // 点中选项卡
                if (k < 34068 && k >= 34064)
                {
                    lastIndex2 = k - 34064;
                    selectAchievementCategory(canvas.typeIds[lastIndex2]);
                }
                switch (widget.actionCode)
                {
                    case 1:
                    case 15:
                    {
                        Element c = widget.focusedItem.getNode();
                        if (c.findById(0).heightRef >= 0)
                        {
                            canvas.dialogs.showDialog(370, c.findById(0).getText(), 1, 1);
                        }
                    }
                    break;
                    case 16:
                        cancel();
                        break;
                }
                switch (GameView.lastAction)
                {
                    case 11:
                    case 21:
                        // 左
                        lastIndex2 = GameView.prevIndex(lastIndex2, canvas.typeCount, true);
                        selectAchievementCategory(canvas.typeIds[lastIndex2]);
                        break;
                    case 13:
                    case 22:
                        // 右
                        lastIndex2 = GameView.nextIndex(lastIndex2, canvas.typeCount, true);
                        selectAchievementCategory(canvas.typeIds[lastIndex2]);
                        break;
                    case 50332016:
                        canvas.sendPacket(PacketHandler.displayAchievement(0), 1049146, -1);
                        break;
                    case 50332017:
                        cancel();
                        break;
                    case 50332018:
                    {
                        Element c = widget.focusedItem.getNode();
                        canvas.sendPacket(PacketHandler.displayAchievement(c.findById(0).heightRef), 1049147, -1);
                    }
                    break;
                    case 84935226:
                        // Accepting box 368's reply clears the info panel text.
                        if (canvas.dialogResult == 0)
                        {
                            canvas.dialogs.showDialog(369, null, 1, 0);
                            canvas.mapRenderer.player.subtitle = "";
                        }
                        else
                        {
                            canvas.dialogs.dismiss();
                        }
                        break;
                    case 84935227:
                        // Accepting sets the info panel to the title of the selected row's
                        // achievement.
                        if (canvas.dialogResult == 0)
                        {
                            Element c = widget.focusedItem.getNode();
                            canvas.mapRenderer.player.subtitle = canvas.getSubTypeName(c.findById(0).heightRef);
                            canvas.dialogs.showDialog(371, null, 1, 0);
                        }
                        else
                        {
                            canvas.dialogs.dismiss();
                        }
                        break;
                }
            }
            break;
        }
    }

    public static PacketChunk makeToggleMessage(int value)
    {
        PacketChunk packet = new PacketChunk(16690);
        packet.writeInt(value);
        // The flag is true exactly when value is nonzero.
        packet.buffered = value != 0;
        return (packet);
    }

    public static PacketChunk makeCountMessage(int n)
    {
        PacketChunk packet = new PacketChunk(16695);
        packet.writeShort(n);
        return (packet);
    }

    /**
     * 师徒关系表
     */
    private void subrender_9(CanvasPainter g)
    {
        canvas.fillPanel(g, 0, 0, Display.width, Display.height);
        g.setColor(16777096);
        canvas.drawPanel(g, 0, Display.height, 24, Display.height - 24);
        GameScreen.drawText(g, "师徒关系表", 20, 0, 16751929, 0, 20);
        g.setColor(16777096);
        int y = 24 + 20;
        int len = canvas.playerState.sideTable.rowCount;
        if (len == 0)
        {
            g.drawString("还没有师傅或徒弟", 10, y, 20);
        }
        else
        {
            // 显示列表
            for (int i = scrollTop, j = 0; i < len && j < ListLayout.pageSize; i++, j++)
            {
                // Hit ids use the on-screen row j; the handler below adds scrollTop back to get
                // the list index.
                setItem(34832 + j, 0, y, Display.width - 30, 20);
                boolean online = canvas.playerState.sideTable.getShort((short) 8, i) > 0;
                byte roles = canvas.playerState.sideTable.getByte((byte) 9, i);
                byte level = canvas.playerState.sideTable.getByte((byte) 7, i);
                if (i == selectedRow)
                {	// 选择行
                    g.setColor(15893260);
                }
                else if (online)
                {	// 在线
                    g.setColor(16777096);
                }
                else
                {	// 离线
                    g.setColor(8947848);
                }
                // Each set role bit adds a bracketed label. Bit 0 shows "(出师)" at level 45 or
                // above and "(弟子)" below it; other bits use labelTable, so roles 0b11 at level 50
                // give "(出师)(师傅)".
                String labels = "";
                for (int k = 0; k < 31; k++)
                {
                    if (((1 << k) & roles) != 0)
                    {
                        if (k == 0)
                        {
                            if (level >= 45)
                            {
                                labels = labels + "(出师)";
                            }
                            else
                            {
                                labels = labels + "(弟子)";
                            }
                        }
                        else
                        {
                            labels = labels + "(" + labelTable.substring(k
                                    * 2, k * 2 + 2) + ")";
                        }
                    }
                }
                g.drawString(canvas.playerState.sideTable.getString(1, i) + labels, 10, y, 20);
                y += 20;
            }
            // 滚动条
            canvas.drawScrollBar(g, scrollTop, ListLayout.pageSize, len, Display.width - 8 - 2, 40, 8, ListLayout.pageSize * 20);
            // 最下面的显示区域
            y = Display.height - 40 - 60;
            canvas.fillPanel(g, 0, y, Display.width, 60);
            g.setColor(16777096);
            // The info strip at the bottom shows details of the selected row.
            canvas.playerState.drawSideEntry(g, y, selectedRow);
        }
        if (len != 0 && (selectedRow < canvas.playerState.sideTable.rowCount ? canvas.playerState.sideTable.getShort((short) 8, selectedRow) > 0 : true))
        {
            GameScreen.setLeftKey("菜单", 16751929, 0);
        }
        // 翻页的箭头
        Widget2.drawShadedBar(g, PanelLayout.thirdWidth, PanelLayout.bottomY, 10, 4, 16776960, 16753920);
        Widget2.drawShadedBar(g, PanelLayout.rightX, PanelLayout.bottomY, 10, 6, 16776960, 16753920);
        setItem(11, PanelLayout.leftPad, PanelLayout.bottomPad, 32, 32);
        setItem(13, PanelLayout.rightPad, PanelLayout.bottomPad, 32, 32);
        GameScreen.setLeftKey("菜单", 16751929, 0);
        GameScreen.setRightKey("返回", 16751929, 0);
        int k = GameView.lastAction;
        // A tap on an already selected row becomes event 5, so the popup opens in the same frame.
        if (k < 34832 + len && k >= 34832)
        {
            int row = k - 34832;
            // 再次点中已选行视为确认
            if (scrollTop + row == selectedRow)
            {
                GameView.lastAction = 5;
            }
            else
            {
                selectedRow = row + scrollTop;
            }
        }
        switch (GameView.lastAction)
        {
            case 4:
                cancel();
                break;
            case 5:
            case 12:
            case 23:
                canvas.farmScreen.setPendingMode(70);
                break;
            case 9:
            case 19:
                // Moving up one row pulls scrollTop back when the selection goes above the visible
                // page.
                selectedRow = GameView.prevIndex(selectedRow, len, false);
                if (selectedRow < scrollTop)
                {
                    scrollTop = selectedRow;
                }
                break;
            case 11:
            case 21:
                // 上一页
                if (scrollTop - ListLayout.pageSize >= 0)
                {
                    scrollTop -= ListLayout.pageSize;
                    selectedRow = scrollTop;
                    break;
                }
                if (scrollTop > 0)
                {
                    scrollTop = 0;
                    selectedRow = (short) scrollTop;
                }
                break;
            case 13:
            case 22:
                // 下一页
                if (scrollTop + ListLayout.pageSize < len)
                {
                    scrollTop += ListLayout.pageSize;
                    selectedRow = scrollTop;
                }
                break;
            case 15:
            case 20:
                selectedRow = GameView.nextIndex(selectedRow, len, false);
                // Moving down past the last visible row scrolls the list by one.
                if (selectedRow >= scrollTop + ListLayout.pageSize)
                {
                    scrollTop++;
                }
                break;
        }
    }

    /**
     * 结婚列表
     */
    private void subrender_3(CanvasPainter g)
    {
        // With no relations it shows a hint, and the left key sends teleport 7; otherwise teleport
        // 4 is used. The bottom strip always describes row 0.
        canvas.fillPanel(g, 0, 0, Display.width, Display.height);
        g.setColor(16777096);
        canvas.drawPanel(g, 0, Display.height, 24, Display.height - 24);
        g.setColor(16777096);
        // 显示列表
        int y = 24 + 20;
        int len = canvas.playerState.sideTable.rowCount;
        if (len == 0)
        {
            g.drawString("想要结婚，请组队到", 10, y, 20);
            g.drawString("天宫月老殿申请", 10, y + 40, 20);
        }
        else
        {
            GameScreen.drawText(g, "爱人信息", 20, 0, 16751929, 0, 20);

            int i = scrollTop, j = 0;
            for (; i < len && j < ListLayout.pageSize; i++, j++)
            {
                boolean online = canvas.playerState.sideTable.getShort((short) 8, i) > 0;
                byte roles = canvas.playerState.sideTable.getByte((byte) 9, i);
                if (i == selectedRow)
                {	// 选择行
                    g.setColor(15893260);
                }
                else if (online)
                {	// 在线
                    g.setColor(16777096);
                }
                else
                {	// 离线
                    g.setColor(8947848);
                }
                String labels = "";
                for (int k = 0; k < 31; k++)
                {
                    if (((1 << k) & roles) != 0)
                    {
                        labels = labels + "(" + labelTable.substring(k
                                * 2, k * 2 + 2) + ")";
                    }
                }
                g.drawString(canvas.playerState.sideTable.getString(1, i) + labels, 10, y, 20);

                y += 20;
            }
            // 最下面的显示区域
            y = Display.height - 40 - 60;
            canvas.fillPanel(g, 0, y, Display.width, 60);
            g.setColor(16777096);
            canvas.playerState.drawSideEntry(g, y, 0);
        }
        if (len != 0)
        {
            if (selectedRow < canvas.playerState.sideTable.rowCount ? canvas.playerState.sideTable.getShort((short) 8, selectedRow) > 0 : true)
            {
                GameScreen.setLeftKey("夫妻相会", 16751929, 0);
            }
        }
        else
        {
            GameScreen.setLeftKey("传送月老殿", 16751929, 0);
        }
        GameScreen.setRightKey("返回", 16751929, 0);
        switch (GameView.lastAction)
        {
            case 4:
                cancel();
                break;
            case 5:
            case 12:
            case 23:
                // Confirm keys only show box 267; the teleport happens when event 50331915
                // arrives.
                canvas.dialogs.showDialog(267, null, 1, 1);
                break;
            case 50331915:
                if (len != 0)
                {
                    canvas.mapRenderer.teleport(4, 0);
                }
                else
                {
                    // 传送到月老殿
                    canvas.mapRenderer.teleport(7, 0);
                }
                break;
        }
    }

    /**
     * 当前贡献度
     */
    private void renderContribution(CanvasPainter g)
    {
        canvas.fillPanel(g, 0, 0, Display.width, Display.height);
        g.setColor(16777096);
        g.drawString("当前贡献度", Display.width >> 1, 20, 17);
        int y = 20 + 40;
        for (int i = 0; i < contribNames.length; i++)
        {
            // Each topinfo entry shows its level and its progress above that level's threshold;
            // for example at level 2 with levelThresholds[1] = 100, a contribution of 150 shows
            // 50. The level must be at least 1.
            int level = GameScreen.findIndex(GameScreen.levelThresholds, GameScreen.levelCount, canvas.playerState.extraValues[i]);
            int progress = canvas.playerState.extraValues[i] - GameScreen.levelThresholds[level - 1];
            String title = contribNames[i] + level + "级:";
            g.drawString(title + "(" + progress + "/" + GameScreen.deltaAt(GameScreen.levelThresholds, GameScreen.levelCount, level) + ")", 10, y, 20);
            y += 20;
        }
        GameScreen.setRightKey("返回", 16751929, 0);
        switch (GameView.lastAction)
        {
            case 4:
                // 从菜单进入时返回菜单
                if (pendingRefresh)
                {
                    pendingRefresh = false;
                    setPendingMode(77);
                    break;
                }
                cancel();
                break;
        }
    }

    /**
     * 菜单
     */
    private void renderMenu(CanvasPainter g)
    {
        // drawMenu returns the new cursor, which is stored for the next frame.
        menuIndex = showListDialog(g, menuItems, menuIndex);
        switch (GameView.lastAction)
        {
            case 4:
                // Left for the map: no screen is entered from the menu any more.
                cancel();
                pendingRefresh = false;
                break;
        }
        // Items 4, 7, 8, 10 and 11 open popups and set pendingRefresh, so back on those screens
        // returns to the menu.
        switch (confirmedIndex)
        {
            case 0:
                canvas.sendPacket(buildRequest(), 1048996, -1);
                break;
            case 1:
                canvas.sendPacket(buildQuery(), 1048986, this, 75, 0);
                break;
            case 2:
                canvas.sendPacket(PacketHandler.mailPage(0), 1048675, -1);
                break;
            case 3:
                canvas.sendPacket(PacketHandler.petRequest(), 1048633, -1);
                break;
            case 4:
                canvas.farmScreen.setPendingMode(39);
                pendingRefresh = true;
                break;
            case 5:
                canvas.sendPacket(PacketHandler.createFilteredRequest(32), 1048815, 0);
                break;
            case 6:
                canvas.sendPacket(QuestManager.createQuestPacket(), 12, -1);
                break;
            case 7:
                canvas.farmScreen.setPendingMode(66);
                pendingRefresh = true;
                break;
            case 8:
                canvas.farmScreen.setPendingMode(64);
                pendingRefresh = true;
                break;
            case 9:
                canvas.mapRenderer.openPanel();
                break;
            case 10:
                canvas.farmScreen.setPendingMode(63);
                pendingRefresh = true;
                break;
            case 11:
                canvas.farmScreen.setPendingMode(31);
                pendingRefresh = true;
                break;
        }
        // 服务器应答
        switch (GameView.lastAction)
        {
            case 83886092:
                switch (canvas.dialogResult)
                {
                    case 0:
                        setPendingMode(21);
                        pendingRefresh = true;
                        break;
                    default:
                        canvas.dialogs.dismiss();
                        break;
                }
                break;
            case 84934694:
                switch (canvas.dialogResult)
                {
                    case 0:
                        // Only pending action 13 is handled: it copies GameScreen.selectedId
                        // before opening screen 74.
                        switch (pendingAction)
                        {
                            case 13:
                                selectedId = GameScreen.hotRankId;
                                setPendingMode(74);
                                pendingRefresh = true;
                                break;
                        }
                        break;
                    default:
                        canvas.dialogs.dismiss();
                        break;
                }
                break;
            case 84934713:
                switch (canvas.dialogResult)
                {
                    case 0:
                        setPendingMode(26);
                        pendingRefresh = true;
                        break;
                    default:
                        canvas.dialogs.dismiss();
                        break;
                }
                break;
            case 84934755:
                if (canvas.dialogResult == 0)
                {
                    setPendingMode(28);
                    pendingRefresh = true;
                    break;
                }
                canvas.dialogs.dismiss();
                break;
            case 84934759:
                switch (canvas.dialogResult)
                {
                    case 0:
                        setPendingMode(37);
                        break;
                    default:
                        canvas.dialogs.dismiss();
                        break;
                }
                break;
            case 84934895:
                setPendingMode(49);
                pendingRefresh = true;
                break;
            case 84935076:
                switch (canvas.dialogResult)
                {
                    case 0:
                        setPendingMode(83);
                        pendingRefresh = true;
                        break;
                    default:
                        canvas.dialogs.dismiss();
                        break;
                }
                break;
        }
    }

    /**
     * 收集符合条件的背包格子，并重置列表状态
     */
    public void refreshMatches()
    {
        textBuffer.delete(0, textBuffer.length());
        for (int i = 0; i < canvas.playerState.bag.count; i++)
        {
            if (canvas.playerState.bag.slots[i].id > 0)
            {
                if (canvas.playerState.bag.slots[i].level != 0)
                {
                    // A slot matches when its item id is positive, its amount is nonzero, its id
                    // is above 0x70000000 and bits 20 to 23 equal 0xd; for example 0x70D00001
                    // matches.
                    if (canvas.playerState.bag.slots[i].id > 0x70000000)
                    {
                        if ((canvas.playerState.bag.slots[i].id & 0xf00000) == 0xd00000)
                        {
                            // The slot index is stored as a char, which limits it to 65535.
                            textBuffer.append((char) i);
                        }
                    }
                }
            }
        }
        // The list counters are reset so the list shows its first row after a refresh.
        super_views = 0;
        listOffset = 0;
        listSelection = 0;
        listState = 0;
    }

    /*
     * Backs a bag and shop screen: it filters the player's bag slots by category, drives a
     * request-and-download cycle, and draws a three-column choice dialog that reads keys and touches.
     * It also checks an item's price against the player's money before sending a trade packet, and
     * puts items into the shared five-entry stat arrays on PacketHandler. Persistent flag bits live at
     * offset 708 of platform memory. setFlag and setDisplayMode both write them back and save
     * immediately. Each call to showListDialog draws one frame and returns the updated selection, with
     * confirmedIndex set only on a confirming input.
     */
    // Collects the slots of the farm's store (skillSlotsE, which the farm store, mode 103, draws)
    // whose item code belongs to the current category.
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
        textBuffer.delete(0, textBuffer.length());
        for (int slot = 0; slot < canvas.playerState.skillSlotsE.count; slot++) {
            // A slot qualifies only with a positive code above 1879048192 and a nonzero amount.
            // For example, code 0x70380005 passes and, masked with 0xff0000, gives 0x380000, so it
            // is listed for category 0.
            if (canvas.playerState.skillSlotsE.slots[slot].id > 0 && canvas.playerState.skillSlotsE.slots[slot].level != 0
                    && canvas.playerState.skillSlotsE.slots[slot].id > 1879048192) {
                if (categoryMask != 0) {
                    if ((canvas.playerState.skillSlotsE.slots[slot].id & 0xff0000) == categoryMask) {
                        textBuffer.append((char) slot);
                    }
                    // Category 6 also includes the 0x930000 item group.
                    if ((canvas.playerState.skillSlotsE.slots[slot].id & 0xff0000) == 0x930000 && categoryMask == 0x210000) {
                        textBuffer.append((char) slot);
                    }
                } else {
                    textBuffer.append((char) slot);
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

    public void stepDownload() {
        // scrollX acts as a state here: 0 sends the request and moves to 1, 1 shows progress while
        // a transfer exists, and -1 (set below) stops both.
        if (scrollX == 0) {
            canvas.sendPacket(Account.buildBufferPacket(), 7, -2);
            scrollX = 1;
        } else if (scrollX == 1 && canvas.net.task != null) {
            if (canvas.net.task.state == 3) {
                canvas.dialogs.showStatus("解析数据中...");
            } else {
                int total = canvas.net.task.responseCode;
                if (total > 0) {
                    int elapsed = canvas.net.task.bytesRead;
                    // Progress is scaled to 0..5 and picks a two-character slice of the label
                    // string. For example, 40 loaded of 100 gives 2, so characters 4 and 5 are
                    // shown.
                    int iconIndex = elapsed * 5 / total;
                    String label = "敌人装备物品地图技能其他其他其他";
                    label = label.substring(iconIndex * 2, iconIndex * 2 + 2);
                    canvas.dialogs.showStatus("下载" + label + "数据中");
                }
            }
        }

        switch (GameView.lastAction) {
            case 83886087: {
                if (canvas.dialogResult == 0) {
                    canvas.loadGameData();
                    canvas.gameClientScreen.setPendingMode(6);
                } else {
                    scrollX = -1;
                    canvas.dialogs.showDialog(9, null, 1, 1);
                }
                return;
            }
            case 50331657: {
                // Going back to state 0 makes the next update send the request again.
                scrollX = 0;
                return;
            }
            case 67108873: {
                canvas.gameClientScreen.setPendingMode(2);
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
        int dialogH = DialogLayout.cellHeight * paneHeight + 20 + 36 + 20;
        int dialogW = DialogLayout.cellWidth * rowCount + 40 + 20;
        int dialogY = (Display.height - dialogH) >> 1;
        int dialogX = (Display.width - dialogW) >> 1;
        canvas.farmScreen.drawBackground(g, dialogX, dialogY, dialogW, dialogH);
        g.drawImageAligned(imageSet.getEntry(194), dialogX, dialogY + 18, 20);
        GameView.drawImageAlpha(imageSet.getEntry(194), Display.width - dialogX, dialogY + 18, 24);

        GameView.drawImageMode1(imageSet.getEntry(194), dialogX, dialogY + dialogH - 18,
                36);
        GameView.drawImageAt(imageSet.getEntry(194), Display.width - dialogX,
                dialogY + dialogH - 18, 40, 3);

        canvas.backpackScreen.drawTiledBackground(g, dialogX, dialogW, dialogY, dialogY + dialogH);

        int drawY;
        drawY = dialogY + 28;
        int cy = drawY;
        g.drawImageAligned(imageSet.getEntry(7), Display.width >> 1, cy - 5, 17);
        int startY = drawY + 20;
        int cardH = DialogLayout.cellHeight;
        int cardW = DialogLayout.cellWidth;
        for (int row = 0; row < paneHeight; row++) {
            for (int col = 0; col < rowCount; col++) {
                // Columns 0, 1, 2 sit one cell width plus 10 left of, at, and right of the screen
                // centre.
                int cellCenterX = (Display.width >> 1) + (col - 1) * (cardW + 10);
                int cellY = startY + row * cardH;
                int index = col + row * rowCount;
                if (index < items.length) {
                    // Touch regions for the cells use ids starting at 34832.
                    setItem(34832 + index, cellCenterX - 30, cellY, cardH * 3, cardH);
                    int c = index == selected ? 0xF2830C : 0xFFFF88;
                    int borderColor = 0x1B3132;
                    GameScreen.drawOutlinedText(g, "" + items[index], cellCenterX, cellY, c, borderColor, 17);
                }
            }
        }

        confirmedIndex = -999;
        g.drawImageAligned(canvas.spriteSheet.getEntry(8), 4, Display.height - 4, 36);
        g.drawImageAligned(canvas.spriteSheet.getEntry(4), Display.width - 4, Display.height - 4, 40);
        GameScreen.drawHighlight(Display.height - 40, true);

        // Converts the flat index to grid position. For example, selected 4 gives col 1 and row 1.
        int col = selected % rowCount;
        int row = (selected - col) / rowCount;
        switch (GameView.lastAction) {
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
                selected = getSkillIndex(GameView.lastAction);
                confirmedIndex = selected;
                break;
            case 5:
            case 23:
                confirmedIndex = selected;
                break;
        }

        int code = GameView.lastAction;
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
        canvas.backpackScreen.flagBits |= 0x200;
        if (flag == 1) {
            canvas.backpackScreen.flagBits -= 0x200;
        }
        GameView.writeInt(flagBits, 708, 0);
        GameView.writeByte((byte) 1, 4914);
        GameView.saveMemory();
    }

    public void useItem(int amount, int rowIndex) {
        // A non-positive amount closes the screen instead of trading.
        if (amount <= 0) {
            cancel();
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
                budget = canvas.playerState.counters[2];
                needed = unitPrice * amount;
            } else if (slotMp == 0) {
                budget = canvas.playerState.points;
                needed = slotHp * amount;
            } else {
                budget = canvas.playerState.money;
                needed = slotMp * amount;
            }
            if (needed > budget) {
                canvas.dialogs.showDialog(25, null, 1, 0);
            } else if (rowIndex < dataHolder.rowCount) {
                // In trade modes 3 and 19 the packet carries the row's column-3 value instead of
                // the requested amount.
                if (mode != 3 && mode != 19) {
                    canvas.sendPacket(PacketHandler.packetIntsFlag(itemId, dataHolder.getIntValue(2, rowIndex), amount, false), 1048620);
                } else {
                    canvas.sendPacket(PacketHandler.packetIntsFlag(itemId, dataHolder.getIntValue(2, rowIndex),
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
                if (PacketHandler.baseStats[i] == item) {
                    PacketHandler.baseStats[i] = 0;
                }
            }
            PacketHandler.baseStats[slot] = item;
        } else {
            for (int i = 0; i < 5; i++) {
                if (PacketHandler.bonusStats[i] == item) {
                    PacketHandler.bonusStats[i] = 0;
                }
            }
            PacketHandler.bonusStats[slot] = item;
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
        flagBits = GameView.readInt(708, 0);
        flagBits |= 1 << flag;
        if (unset) {
            // Subtracting right after OR-ing always clears the bit, whatever its earlier value.
            // For flag 3, 8 is set, then 8 is removed.
            flagBits -= 1 << flag;
        }
        GameView.writeInt(flagBits, 708, 0);
        GameView.saveMemory();
    }

    /*
     * Acts as one screen object that serves many numbered modes: paint reads currentMode and either
     * draws and handles a panel inline or hands the painter to a per-mode drawing method or another
     * view. The inline panels are the settings list (mode 2), the login hand-off (mode 3), a plot
     * picker (mode 25), the apprentice list (mode 27) and the item shop grid (mode 74). Each inline
     * panel follows the same order within one frame. It draws its parts and registers touch ids with
     * setItem. It then turns a touch on the already chosen entry into a confirm or adjust action code.
     * Finally it switches on GameView.lastAction. Cursor and scroll fields on this object carry the
     * selection from one frame to the next.
     */
    // Draws the screen for the current mode and handles the action picked on it.
    @Override
    public void paint(CanvasPainter painter) {
        // Each case either runs a panel inline or delegates. Unknown modes fall to the default and
        // draw nothing.
        switch (this.currentMode) {
            case 1:
                // Mode 1 draws the widget resolveMode built from layout 29 (canvas.activeWidget);
                // the network settings are mode 69 below and mode 3.
                drawReturnButton(painter, canvas.activeWidget);
                break;

            case 2:
                {
                    // Each 4-bit nibble of SETTING_ICONS is the id of the setting shown in one row.
                    long SETTING_ICONS;
                    int MAX_SETTINGS;
                    // The two tables hold different row orders. Off the map (or in a battle),
                    // setting 9 is left out: 12 rows instead of 13.
                    if (!canvas.mapRenderer.isReady()) {
                        SETTING_ICONS = 213410320235424L;
                        MAX_SETTINGS = 13 - 1;
                    } else {
                        SETTING_ICONS = 3414638424505248L;
                        MAX_SETTINGS = 13;
                    }

                    // The popup background is drawn first so that the settings panel drawn afterwards
                    // sits on top of it.
                    canvas.farmScreen.drawBackground(painter, 0, 0, Display.width, Display.height);

                    // The highlight frame follows the chosen row's position inside the window. For
                    // example, scrollX2 = 5 and scrollOffset = 3 put it 2 * 22 = 44 pixels below
                    // the first row.
                    GameScreen.drawPanelFrame(
                            painter, 0, TradeLayout.panelTop + 40 - 2 + (scrollX2 - this.scrollOffset) * 22, Display.width, 22);

                    // Ten touch areas are always registered, ids 34832 to 34841, on a 22-pixel
                    // pitch starting 40 pixels below panelTop, whatever the number of settings.
                    for (int row = 0; row < 10; row++) {
                        setItem(34832 + row,
                                0, row * 22 + (TradeLayout.panelTop + 40), Display.width, 22);
                    }

                    // A touch on the chosen row becomes action 21 or 22, depending on which half
                    // of the screen was hit. These are the same codes the decrease and increase
                    // branches below handle, so a tap adjusts a setting exactly as a key would. A
                    // touch on another row only moves the selection.
                    int touched = GameView.lastAction;
                    if (touched < 34832 + MAX_SETTINGS && touched >= 34832) {
                        int row = touched - 34832;
                        if (this.scrollOffset + row == scrollX2) {
                            if (GameView.touchX < Display.width >> 1) {
                                GameView.lastAction = 21;
                            } else {
                                GameView.lastAction = 22;
                            }
                        } else {
                            // The touched id is relative to the window, so the scroll offset is
                            // added back. For example, row 2 with scrollOffset 4 selects setting
                            // 6.
                            scrollX2 = row + this.scrollOffset;
                        }
                    }

                    switch (GameView.lastAction) {

                        // Leaving saves the flags and sound level with writeInt before saveMemory,
                        // then cancels this mode. The write must come first or the saved copy
                        // would lack this session's changes.
                        case 4:
                            GameView.writeInt(flagBits, 708, 0);
                            GameView.writeInt(GameView.soundLevel, 4865, 0);
                            GameView.saveMemory();

                            cancel();

                            if (pendingRefresh) {
                                pendingRefresh = false;
                                setPendingMode(77);
                            }

                            break;

                        // Increase and confirm actions look up the setting id for the chosen row
                        // from its 4-bit slot in SETTING_ICONS.
                        case 5:
                        case 12:
                        case 13:
                        case 22:
                        case 23:
                            {
                                // The shift is scrollX2 * 4 bits. For example, scrollX2 = 3 shifts
                                // by 12, and the mask 0xf keeps that row's id from 0 to 15.
                                int settingId = (int) (SETTING_ICONS >> scrollX2 * 4 & 0xfL);
                                switch (settingId) {
                                    case 0:
                                        // The sound level rises in steps of 20 up to 100, so 90
                                        // becomes 110 and is clamped to 100. Bit 0 is set on every
                                        // increase.
                                        GameView.soundLevel += 20;
                                        if (GameView.soundLevel > 100) {
                                            GameView.soundLevel = 100;
                                        }
                                        flagBits = 1 << settingId | flagBits;
                                        break;
                                    case 9:
                                        // Setting 9 is not a toggle; an increase or tap on the
                                        // right half sends request 241. The decrease branch
                                        // ignores it.
                                        canvas.dialogs.showDialog(241, null, 1, 1);
                                        break;
                                    case 10:
                                        {
                                            // Settings 10, 11 and 12 flip their bit and send the
                                            // new state right away as a byte, 1 when the bit is
                                            // now set and 0 otherwise. The first argument to
                                            // packetDivModByte is 3, 2 or 4 to match the setting.
                                            flagBits ^= 1 << settingId;
                                            int enabled = (1 << settingId & flagBits) != 0 ? 1 : 0;
                                            canvas.sendPacket(PacketHandler.packetDivModByte(3, (byte) enabled), 1048677, 0);
                                            break;
                                        }
                                    case 11:
                                        {
                                            flagBits ^= 1 << settingId;
                                            int enabled = (1 << settingId & flagBits) != 0 ? 1 : 0;
                                            canvas.sendPacket(PacketHandler.packetDivModByte(2, (byte) enabled), 1048677, 0);
                                            break;
                                        }
                                    case 12:
                                        {
                                            flagBits ^= 1 << settingId;
                                            int enabled = (1 << settingId & flagBits) != 0 ? 1 : 0;
                                            canvas.sendPacket(PacketHandler.packetDivModByte(4, (byte) enabled), 1048677, 0);
                                            break;
                                        }
                                    default:
                                        // Any other setting id just flips its bit locally; it
                                        // reaches storage only through the save in action 4.
                                        flagBits = 1 << settingId ^ flagBits;
                                        break;
                                }
                                break;
                            }

                        case 9:
                        case 19:

                            // Moves the selection up within MAX_SETTINGS rows. If it goes above
                            // the window, the window's top jumps to the new row.
                            scrollX2 = GameView.prevIndex(scrollX2, MAX_SETTINGS, false);

                            if (scrollX2 < this.scrollOffset) {
                                this.scrollOffset = scrollX2;
                            }

                            break;

                        case 11:
                        case 21:
                            {
                                // Decrease actions use the same per-setting lookup as increases.
                                // Toggles flip either way, so left and right both change an on/off
                                // setting.
                                int settingId = (int) (SETTING_ICONS >> scrollX2 * 4 & 0xfL);
                                switch (settingId) {
                                    case 0:
                                        // The level drops by 20. At 0 or below it is clamped to 0
                                        // and sound is stopped. The |= then -= pair leaves bit 0
                                        // cleared whether or not it was set.
                                        GameView.soundLevel -= 20;
                                        if (GameView.soundLevel <= 0) {
                                            GameView.soundLevel = 0;
                                            GameView.stopSound();
                                            flagBits |= 1 << settingId;
                                            flagBits -= 1 << settingId;
                                        }
                                        break;
                                    case 9:
                                        break;
                                    case 10:
                                        {
                                            flagBits ^= 1 << settingId;
                                            int enabled = (1 << settingId & flagBits) != 0 ? 1 : 0;
                                            canvas.sendPacket(PacketHandler.packetDivModByte(3, (byte) enabled), 1048677, 0);
                                            break;
                                        }
                                    case 11:
                                        {
                                            flagBits ^= 1 << settingId;
                                            int enabled = (1 << settingId & flagBits) != 0 ? 1 : 0;
                                            canvas.sendPacket(PacketHandler.packetDivModByte(2, (byte) enabled), 1048677, 0);
                                            break;
                                        }
                                    case 12:
                                        {
                                            flagBits ^= 1 << settingId;
                                            int enabled = (1 << settingId & flagBits) != 0 ? 1 : 0;
                                            canvas.sendPacket(PacketHandler.packetDivModByte(4, (byte) enabled), 1048677, 0);
                                            break;
                                        }
                                    default:
                                        flagBits = 1 << settingId ^ flagBits;
                                        break;
                                }
                                break;
                            }

                        case 15:
                        case 20:

                            // Moves the selection down. When it passes the last visible row the
                            // window scrolls by one. For example, scrollOffset 0 and new scrollX2
                            // 10 gives scrollOffset 1.
                            scrollX2 = GameView.nextIndex(scrollX2, MAX_SETTINGS, false);

                            if (scrollX2 >= this.scrollOffset + 10) {
                                this.scrollOffset++;
                            }

                            break;

                        case 50331889:
                            // This action clears cached state by removing a resource range and
                            // clearing account levels, then sends request 242.
                            GameScreen.resources.removeRange(268435456, 1610612735);
                            Account.clearLevels();
                            canvas.dialogs.showDialog(242, null, 1, 0);

                            break;

                        default:
                            break;
                    }

                    // i is the running y position. It starts at the title, then steps to the first
                    // row by 20 or 40 pixels depending on whether the screen is under 240 pixels
                    // tall.
                    int i = TradeLayout.panelTop;

                    painter.setColor(16777096);
                    painter.drawString("\u6e38\u620f\u8bbe\u7f6e", Display.width >> 1, i, 17);

                    if (Display.height < 240) {
                        i += 20;
                    } else {
                        i += 40;
                    }

                    // Short screens use 20-pixel rows instead of 22, so ten rows fit.
                    int rowHeight = Display.height < 240 ? 20 : 22;

                    // The arrow areas above and below the list are registered with ids 9 and 15.
                    // These are the same codes the up and down branches handle, so touching them
                    // scrolls like a key press.
                    setItem(9, Display.width - 32 >> 1, i - 32 - 2, 32, 32);
                    setItem(15, Display.width - 32 >> 1, i + rowHeight * 10, 32, 32);

                    Widget2.drawShadedBar(painter, Display.width >> 1, i - 10 - 2, 10, 2,
                            16776960, 16753920);
                    Widget2.drawShadedBar(painter, Display.width >> 1, rowHeight * 10 + i + 10, 10, 8, 16776960, 16753920);

                    // Draws the list's position marker at the right edge, 8 pixels wide and ten
                    // rows tall, from scrollOffset, 10 visible and MAX_SETTINGS total.
                    canvas.drawScrollBar(painter,
                            this.scrollOffset,
                            10,
                            MAX_SETTINGS,
                            Display.width - 8 - 2,
                            i,
                            8,
                            rowHeight * 10
                    );

                    int index = this.scrollOffset;
                    int drawn = 0;

                    // Draws at most ten rows starting at scrollOffset, stopping early at the last
                    // setting.
                    while (index < MAX_SETTINGS && drawn < 10) {
                        int settingId = (int) (SETTING_ICONS >> index * 4 & 0xfL);

                        // The chosen row gets bars at both screen edges and a different text color
                        // pair from the other rows.
                        if (index == scrollX2) {
                            Widget2.drawShadedBar(painter, 0, i + 10, 10, 4, 16776960, 16753920);
                            Widget2.drawShadedBar(painter, Display.width, i + 10, 10, 6, 16776960, 16753920);
                            // Labels are packed four characters each into one string, so id n is
                            // the slice from n * 4 to n * 4 + 4. For example, id 2 takes
                            // characters 8 to 11, and the string must cover every id that can
                            // appear.
                            GameScreen.drawText(painter,
                                    "\u6e38\u620f\u58f0\u97f3\u89d2\u8272\u8840\u6761\u7f29\u7565\u5730\u56fe\u89d2\u8272\u540d\u5b57\u602a\u7269\u540d\u79f0\u5e2e\u4f1a\u540d\u79f0\u4e16\u754c\u804a\u5929\u5730\u56fe\u804a\u5929\u5e2e\u4f1a\u804a\u5929\u6e05\u9664\u7f13\u5b58\u4ea4\u6613\u8bf7\u6c42\u5165\u961f\u7533\u8bf7\u5207\u78cb\u7533\u8bf7"
                                            .substring(settingId * 4, settingId * 4 + 4), Display.width >> 2,
                                    i, 15893260, 1782066, 17);
                        } else {
                            GameScreen.drawText(painter,
                                    "\u6e38\u620f\u58f0\u97f3\u89d2\u8272\u8840\u6761\u7f29\u7565\u5730\u56fe\u89d2\u8272\u540d\u5b57\u602a\u7269\u540d\u79f0\u5e2e\u4f1a\u540d\u79f0\u4e16\u754c\u804a\u5929\u5730\u56fe\u804a\u5929\u5e2e\u4f1a\u804a\u5929\u6e05\u9664\u7f13\u5b58\u4ea4\u6613\u8bf7\u6c42\u5165\u961f\u7533\u8bf7\u5207\u78cb\u7533\u8bf7"
                                            .substring(settingId * 4, settingId * 4 + 4), Display.width >> 2,
                                    i, 16777096, 2432572, 17);
                        }

                        // The value column sits at three quarters of the width. Setting 0 shows a
                        // 29 by 15 strip of image 143 whose source y is soundLevel / 20 * 15, so
                        // level 60 shows the strip at y 45.
                        if (settingId == 0) {
                            GameView.drawImageClipped(imageSet.getEntry(143),
                                    (Display.width >> 2) * 3 - 10, i, 0,
                                    GameView.soundLevel / 20 * 15, 29, 15);
                        } else if (settingId != 9) {
                            // For ordinary settings a clear bit shows the first label and a set
                            // bit shows the second, each in its own colors. Setting 9 shows a
                            // fixed action label instead.
                            if ((flagBits & 1 << settingId) == 0) {
                                GameScreen.drawText(painter,
                                        "\u5f00",
                                        (Display.width >> 2) * 3, i, 255, 16777096, 17);
                            } else {
                                GameScreen.drawText(painter,
                                        "\u5173",
                                        (Display.width >> 2) * 3, i, 16711680, 0, 17);
                            }
                        } else {
                            GameScreen.drawText(painter,
                                    "\u70b9\u51fb\u6e05\u9664",
                                    (Display.width >> 2) * 3, i, 32768, 16777096, 17);
                        }

                        drawn++;
                        index++;
                        i += rowHeight;
                    }

                    GameScreen.setRightKey("\u8fd4\u56de", 16751929, 0);
                    break;
                }

            case 3:
                // Mode 3 draws the network settings only while menuIndex is negative.
                if (menuIndex < 0) {
                    drawNetworkSettings(painter, false);
                }

                // The login step runs once. It picks PacketRequest.version from scrollX, writes 0 to
                // slot 4914 and saves, then sends the request packet. Setting scrollY to 1 stops
                // it from running again, and the break skips action handling on that frame.
                if (scrollY == 0) {
                    if (scrollX == 0) {
                        PacketRequest.version = 1;
                    } else {
                        PacketRequest.version = 0;
                    }

                    GameView.writeInt(0, 4914, 0);
                    GameView.saveMemory();
                    canvas.sendPacket(Account.buildRequestPacket(), 1048587, -2);
                    scrollY = 1;

                    break;
                }

                switch (GameView.lastAction) {

                    case 50331653:
                    case 50331664:
                        cancel();
                        break;

                    case 84934667:
                        // When dialogResult is 0 the display switches to the chosen login mode and
                        // request 16 is sent. In every other state it goes to mode 0 with request
                        // 5.
                        if (canvas.dialogResult == 0) {
                            setDisplayMode(PacketRequest.version);
                            canvas.dialogs.showDialog(16, null, 1, 0);
                            break;
                        }
                        setDisplayMode((byte) 0);
                        canvas.dialogs.showDialog(5, null, 1, 0);

                        break;

                    case 84935150:
                        // If Account.keyCount is positive, city menu 59 opens. Otherwise the
                        // player view switches to 6 and everything is refreshed.
                        if (Account.keyCount > 0) {
                            canvas.backpackScreen.setPendingMode(59);
                            break;
                        }
                        canvas.gameClientScreen.setPendingMode(6);
                        canvas.resetPanels();

                        break;

                    default:
                        break;
                }

                break;

            case 4:
                switch (GameView.lastAction) {

                    case 84934695:
                        canvas.gameClientScreen.setPendingMode(2);
                        break;

                    default:
                        break;
                }

                break;

            case 20:
                drawTeamMembers(painter);
                break;

            case 21:
                canvas.mapRenderer.magicFlag.handleQuestList(painter);
                break;

            case 22:
                drawMainPanel(painter, true);
                break;

            case 23:
                drawSelectPanel(painter, true);
                break;

            case 24:
            case 67:
                drawMenu(painter);
                break;

            case 25:
                {
                    drawSkillGrid(painter);
                    int touched = GameView.lastAction;
                    // Skill cells use touch ids 28688 + index, bounded by playerState.itemCount. A
                    // touch on the selected plot becomes confirm action 5; any other touch moves
                    // the cursor on an 8-wide grid.
                    if (touched < canvas.playerState.itemCount + 28688 && touched >= 28688) {
                        int plot = touched - 28688;
                        if (plot == canvas.battle.selectedIndex) {
                            GameView.lastAction = 5;
                        } else {
                            canvas.battle.cursorCol = (short) (plot % 8);
                            // The row is found by removing the column and dividing by 8. For
                            // example, plot 19 gives cursorX 3 and cursorY 2.
                            canvas.battle.cursorRow = (short) ((plot - canvas.battle.cursorCol) / 8);
                        }
                    }
                    // plotType stays -1 when the selected plot is past the item count, so none of
                    // the type checks below match. Otherwise it keeps bits 12 to 14 of the
                    // selected crop's short.
                    int plotType = -1;
                    if (canvas.battle.selectedIndex < canvas.playerState.itemCount) {
                        plotType = GameScreen.guildLevels.getShort((short) 0,
                                canvas.battle.targetItemId) & 0x7000;

                        // Only the type whose masked value is 24576 gets the extra warning prompt,
                        // and only that type answers action 23 below.
                        if (plotType == 24576) {
                            GameScreen.showBottomTextAt("\u524d\u7f6e", 16751929, 0);
                        }
                    }
                    switch (GameView.lastAction) {

                        case 4:
                            cancel();

                            if (pendingRefresh) {
                                pendingRefresh = false;
                                setPendingMode(77);
                            }

                            break;

                        case 5:
                        case 12:
                            if (canvas.battle.selectedIndex < canvas.playerState.itemCount) {
                                // Masked types 4096, 8192 and 12288 open screen 45. Any other type
                                // in range sends request 186 instead.
                                if (plotType != 8192 && plotType != 12288 && plotType != 4096) {
                                    canvas.dialogs.showDialog(186, null, 1, 0);
                                } else {
                                    canvas.farmScreen.setPendingMode(45);
                                }
                            }

                            break;

                        case 23:
                            if (canvas.battle.selectedIndex < canvas.playerState.itemCount && plotType == 24576) {
                                canvas.dialogs.showDialog(326, null, 1, 1);
                            }

                            break;

                        case 50331974:
                            // Sends the selected crop as a byte inside the packet built with code
                            // 150.
                            canvas.sendPacket(PacketHandler.packetDivModByte(150,
                                            (byte) canvas.battle.targetItemId), 1049131,
                                    -1);
                            break;

                        case 84935211:
                            // This branch answers a dialog result. State 0 sends request 327, and
                            // any other state drops the pending request.
                            switch (canvas.dialogResult) {

                                case 0:
                                    canvas.dialogs.showDialog(327, null, 1, 0);
                                    break;

                                default:
                                    canvas.dialogs.dismiss();
                                    break;
                            }

                            break;

                        default:
                            break;
                    }

                    break;
                }

            case 26:
            case 91:
            case 93:
            case 94:
                drawItemMenu(painter);
                break;

            case 27:
                {
                    drawApprenticeList(painter);
                    // Draws bars and registers areas 11 and 13 at the bottom. Those ids are the
                    // page-back and page-forward codes handled below.
                    Widget2.drawShadedBar(painter, PanelLayout.thirdWidth, PanelLayout.bottomY, 10, 4, 16776960, 16753920);
                    Widget2.drawShadedBar(painter, PanelLayout.rightX, PanelLayout.bottomY, 10, 6, 16776960, 16753920);
                    setItem(11, PanelLayout.leftPad, PanelLayout.bottomPad, 32, 32);
                    setItem(13, PanelLayout.rightPad, PanelLayout.bottomPad, 32, 32);
                    int touched = GameView.lastAction;
                    // Apprentice rows use touch ids 34832 + row relative to counterA. Touching the
                    // chosen row confirms it, and any other row selects counterA + row.
                    if (touched < 34832 + apprenticeTable.rowCount && touched >= 34832) {
                        int row = touched - 34832;
                        if (counterA + row == apprenticeSelection) {
                            GameView.lastAction = 5;
                        } else {
                            apprenticeSelection = (short) (row + counterA);
                        }
                    }
                    switch (GameView.lastAction) {

                        case 4:
                            cancel();

                            if (pendingRefresh) {
                                pendingRefresh = false;
                                setPendingMode(77);
                            }

                            break;

                        case 5:
                            canvas.backpackScreen.setPendingMode(6);
                            break;

                        case 9:
                        case 19:
                            // Steps up one row. If the selection leaves the top of the window, the
                            // window moves up to it.
                            apprenticeSelection = (short) GameView.prevIndex(apprenticeSelection, apprenticeTable.rowCount, false);
                            if (apprenticeSelection < counterA) {
                                counterA = apprenticeSelection;
                            }

                            break;

                        case 11:
                        case 21:
                            // Pages back by MainLayout.tileCount and selects the new top row. If a
                            // full page back would go below 0 the list goes to 0 instead. For
                            // example, pageStep 5 and counterA 3 give 0.
                            if (counterA - MainLayout.tileCount >= 0) {
                                apprenticeSelection = (short) (counterA -= MainLayout.tileCount);
                                break;
                            }
                            if (counterA > 0) {
                                apprenticeSelection = (short) (counterA = 0);
                            }

                            break;

                        case 13:
                        case 22:
                            // Pages forward only when the new top row still exists; otherwise
                            // nothing moves.
                            if (counterA + MainLayout.tileCount < apprenticeTable.rowCount) {
                                apprenticeSelection = (short) (counterA += MainLayout.tileCount);
                            }

                            break;

                        case 15:
                        case 20:
                            apprenticeSelection = (short) GameView.nextIndex(apprenticeSelection, apprenticeTable.rowCount, false);
                            // The window is pageStep rows tall, so passing its last row scrolls it
                            // down by one.
                            if (apprenticeSelection >= counterA + MainLayout.tileCount) {
                                counterA++;
                            }

                            break;

                        case 23:
                            // Sends an empty packet with backpackScreen and 81 passed along with it.
                            canvas.sendPacket(PacketHandler.packetEmptyM(), 217, canvas.backpackScreen, 81, 0);

                            break;

                        default:
                            break;
                    }
                    // A held key keeps scrolling the list after a few repeats.
                    if (GameView.idleFrames > 3) {
                        // These repeat the single-step up and down branches so that holding a key
                        // keeps the window rules the same.
                        switch (GameView.pendingAction) {

                            case 9:
                            case 19:
                                apprenticeSelection = (short) GameView.prevIndex(apprenticeSelection, apprenticeTable.rowCount, false);
                                if (apprenticeSelection < counterA) {
                                    counterA = apprenticeSelection;
                                }

                                break;

                            case 15:
                            case 20:
                                apprenticeSelection = (short) GameView.nextIndex(apprenticeSelection, apprenticeTable.rowCount, false);
                                if (apprenticeSelection >= counterA + MainLayout.tileCount) {
                                    counterA++;
                                }

                                break;

                            default:
                                break;
                        }
                    }

                    break;
                }

            case 28:
                drawMenuPage(painter);
                break;

            case 29:
                subrender_4(painter, canvas.menuMid);
                break;

            case 30:
                canvas.mapRenderer.magicFlag.drawQuestDetail(painter);
                break;

            case 31:
                drawPlayerMenu(painter);
                break;

            case 32:
                canvas.mapRenderer.magicFlag.drawTalk(painter);
                break;

            case 33:
                canvas.mapRenderer.magicFlag.drawQuestOffer(painter);
                break;

            case 34:
                drawCopyList(painter);
                break;

            case 35:
            case 88:
                drawTradeShop(painter);
                break;

            case 36:
                handleTradeMenu(painter);
                break;

            case 37:
                drawItemList2(painter);
                break;

            case 38:
            case 79:
            case 80:
            case 81:
                drawSkillList(painter);
                break;

            case 39:
                canvas.mapRenderer.magicFlag.drawQuestAccept(painter);
                break;

            case 40:
                handleTypeChoice(painter);
                break;

            case 41:
                drawReward(painter);
                break;

            case 42:
                drawGuildPage(painter);
                break;

            case 43:
                subrender_1(painter, canvas.activeWidget);
                break;

            case 45:
                subrender_11(painter, canvas.activeWidget);
                break;

            case 46:
                drawAuction(painter);
                break;

            case 47:
            case 89:
            case 105:
            case 109:
            case 115:
                drawFarm(painter);
                break;

            case 48:
                drawActionBar(painter, canvas.menuMid);
                break;

            case 49:
                drawFriendList(painter);
                break;

            case 50:
                drawEquipment(painter);
                break;

            case 51:
                drawBuildList(painter);
                break;

            case 52:
                drawRankings(painter);
                break;

            case 53:
                drawTradePanel(painter);
                break;

            case 54:
                drawExchange(painter);
                break;

            case 55:
                drawQuizPage(painter);
                break;

            case 56:
                drawMessageBox(painter);
                break;

            case 57:
                drawQuizResult(painter);
                break;

            case 58:
                subrender_5(painter, canvas.menuMid);
                break;

            // Mode 59 calls stepDownload() and draws nothing itself.
            case 59:
                stepDownload();
                break;

            case 63:
                drawLotteryWheel(painter);
                break;

            case 64:
                drawSkillBook(painter);
                break;

            case 65:
                drawMainMenu2(painter);
                break;

            case 66:
                drawBag(painter);
                break;

            case 69:
                drawNetworkSettings(painter, true);
                break;

            case 70:
                // Modes 70, 206 and 223 share the option grid: 6 columns, with 3 rows on screens
                // under 240 pixels tall and 4 otherwise.
                drawOptionGrid(painter, 0, MainLayout.scrollRowHeight, 6, Display.height < 240 ? 3 : 4);
                break;

            case 71:
                drawSubPanel(painter, true);
                break;

            case 72:
                handleClassSelect(painter);
                break;

            case 73:
                drawCostList(painter);
                break;

            case 74:
                {
                    // Mode 74 is the item shop. It draws a grid of dataHolder rows, shows the
                    // chosen item's name and price, and turns actions into buy requests.
                    canvas.drawPanel(painter, ScreenSizeMetrics.leftPad, ScreenSizeMetrics.bottomEdge, ScreenSizeMetrics.topPad, ScreenSizeMetrics.rightEdge);
                    int top = ScreenSizeMetrics.topPad;
                    // On screens taller than 220 pixels, a heading, a filled panel and a tiled
                    // background are drawn, and the grid moves down by 18.
                    if (Display.height > 220) {
                        GameScreen.drawText(painter, "\u3010\u5546\u57ce\u3011", 15, 0, 15893260, 1782066, 20);
                        painter.setColor(3556418);
                        top += 18;
                        painter.fillRect(ScreenSizeMetrics.innerOffset, top, Display.width - ScreenSizeMetrics.innerOffset * 2, ScreenSizeMetrics.rightEdge - 36);
                        drawTiledBackground(painter, 0, Display.width, ScreenSizeMetrics.topPad, ScreenSizeMetrics.rightEdge +
                                ScreenSizeMetrics.topPad);
                    }
                    // On screens wider than 208 pixels, a header image is added and the grid moves
                    // down a further 17.
                    if (Display.width > 208) {
                        painter.drawImageAligned(imageSet.getEntry(272),
                                Display.width >> 1, top + 4, 17);
                        top += 17;
                    }
                    if (Display.height > 268) {
                        // Screens taller than 268 pixels get a corner image and portrait. When the
                        // width is exactly 320 they are pulled 20 pixels in from the right and up.
                        painter.drawImageAligned(imageSet.getEntry(184), Display.width - (Display.width == 320 ? 20 : 0),
                                ScreenSizeMetrics.leftPad + ScreenSizeMetrics.bottomEdge + 8 - (Display.width == 320 ? 20 : 0), 40);
                        painter.drawImageAligned(canvas.npcCache.get(9015, canvas.spriteSheet.getEntry(10)), Display.width - (Display.width == 320 ? 20 : 0),
                                ScreenSizeMetrics.leftPad + ScreenSizeMetrics.bottomEdge - (Display.width == 320 ? 20 : 0), 40);
                    }
                    for (int row = 0; row < ScreenSizeMetrics.cellRowsNeeded; row++) {
                        for (int col = 0; col < ScreenSizeMetrics.cellsPerRow; col++) {
                            // The shift applies to the whole difference, which centers the grid.
                            // For example, width 240 with 5 cells stepping 44 gives (240 - 220) >>
                            // 1 = 10.
                            int gridLeft = Display.width - ScreenSizeMetrics.cellsPerRow * ScreenSizeMetrics.cellStepX >> 1;
                            int cellX = ScreenSizeMetrics.cellStepX * col + gridLeft;
                            int cellY = ScreenSizeMetrics.cellStepY * row + top;

                            canvas.drawSlot(painter, cellX, cellY);
                            int cellIndex = ScreenSizeMetrics.cellsPerRow * row + col;
                            // Every cell slot is drawn, but only slots backed by a row get touch
                            // id 28688 + index. Rows with a type of 0 or less show no item.
                            if (cellIndex < dataHolder.rowCount) {
                                setItem(cellIndex + 28688,
                                        cellX, cellY, ScreenSizeMetrics.cellWidth, ScreenSizeMetrics.cellHeight);
                                int itemType = dataHolder.getIntValue(2, cellIndex);
                                short itemLevel = dataHolder.getShort((short) 3, cellIndex);
                                if (itemType > 0) {
                                    canvas.drawItemIcon(painter,
                                            cellX + ScreenSizeMetrics.iconOffsetX,
                                            cellY + ScreenSizeMetrics.iconOffsetY,
                                            itemType, itemLevel);
                                }
                            }
                        }
                    }
                    int gridLeft = Display.width - ScreenSizeMetrics.cellsPerRow * ScreenSizeMetrics.cellStepX >> 1;
                    int cursorX = column * ScreenSizeMetrics.cellStepX + gridLeft;
                    int cursorY = cursorRow * ScreenSizeMetrics.cellStepY + top;

                    canvas.drawCursor(painter, cursorX, cursorY, ScreenSizeMetrics.cellWidth - 4,
                            ScreenSizeMetrics.cellHeight - 4, 15893260);
                    int infoY = ScreenSizeMetrics.topPad + ScreenSizeMetrics.rightEdge + 4;
                    // The cursor can sit on an empty slot past rowCount. Every read of row data
                    // here is guarded by selected < rowCount.
                    int selected = cursorRow * ScreenSizeMetrics.cellsPerRow + column;
                    String itemName = "";
                    boolean farmCoinPrice;
                    boolean buyAnyAmount;
                    if (selected < dataHolder.rowCount) {
                        int itemType = dataHolder.getIntValue(2, selected);
                        short itemLevel = dataHolder.getShort((short) 3, selected);
                        painter.setColor(16777096);
                        // Types above 1879048192 are treated as buy-any-amount items. They show
                        // level 1 and take their name from names2 instead of names.
                        if (itemType > 1879048192) {
                            buyAnyAmount = true;
                        } else {
                            buyAnyAmount = false;
                        }
                        short shownLevel = buyAnyAmount ? (short) 1 : itemLevel;
                        // Actor2.DEFAULT is reused as a lookup holder. setIdAndLevel fills
                        // tableIndex, and a negative index means no name is drawn.
                        Actor2.DEFAULT.setIdAndLevel(itemType, (byte) shownLevel);
                        short tableIndex = Actor2.DEFAULT.tableIndex;
                        if (tableIndex >= 0) {
                            if (buyAnyAmount) {
                                itemName = ItemDataTable.names2[tableIndex];
                            } else {
                                itemName = ItemDataTable.names[tableIndex];
                            }
                            painter.drawString(itemName, 10, infoY, 20);
                        }
                        int priceY = infoY + 20;
                        painter.drawString("\u4ef7\u683c:", 10, priceY, 20);
                        // The row's packed long supplies the price amounts through extractField.
                        // Fields 0, 1 and 5 and the row's byte column are stored on farmScreen so
                        // the price drawing reads them.
                        long packedPrice = dataHolder.getLong(0L, selected);
                        canvas.farmScreen.firstField = ItemDataTable.extractField(packedPrice, 0);
                        canvas.farmScreen.secondField = ItemDataTable.extractField(packedPrice, 1);
                        canvas.farmScreen.extraField = ItemDataTable.extractField(packedPrice, 5);
                        canvas.farmScreen.flags = dataHolder.getByte((byte) 1, selected);
                        // Field 4 equal to 2 marks a farm coin price. That changes both the price
                        // line and which request a purchase sends.
                        if (ItemDataTable.extractField(packedPrice, 4) == 2) {
                            farmCoinPrice = true;
                        } else {
                            farmCoinPrice = false;
                        }
                        if (itemType > 0) {
                            if (farmCoinPrice) {
                                painter.setColor(16777096);
                                painter.drawString("\u519c\u573a\u5e01" + canvas.farmScreen.extraField, 58, priceY, 20);
                            } else {
                                canvas.drawCoinBar(canvas.farmScreen.firstField,
                                        canvas.farmScreen.secondField, 58, priceY, 2, true);
                            }
                            int lineIndex = ItemDataTable.lookupSubEntry(Actor2.DEFAULT.id, 14);
                            if (lineIndex < 0) {
                                lineIndex = 0;
                            }
                            // menuPage picks the detail shown. Pages 0, 1, 4, 6 and 8 draw a
                            // description line. Page 2 draws the plant with 0 and pages 3, 7 and 9
                            // to 12 with blockScreen. Page 5 and others draw nothing.
                            switch (menuPage) {

                                case 0:
                                    canvas.textBox.drawText(painter, ItemDataTable.formatter.get(lineIndex), priceY + 20, 2);
                                    break;

                                case 1:
                                    canvas.textBox.drawText(painter, ItemDataTable.formatter.get(lineIndex), priceY + 20, 2);
                                    break;

                                case 2:
                                    canvas.drawItemTip(painter, cursorX, cursorY + 16 + 4, Actor2.DEFAULT, packedPrice, 0, false, false);
                                    break;

                                case 3:
                                case 7:
                                case 9:
                                case 10:
                                case 11:
                                case 12:
                                    canvas.drawItemTip(painter, cursorX, cursorY + 16 + 4, Actor2.DEFAULT, packedPrice, canvas.farmScreen.flags, false, false);
                                    break;

                                case 4:
                                    canvas.textBox.drawText(painter, ItemDataTable.formatter.get(lineIndex), priceY + 20, 2);
                                    break;

                                case 5:
                                    break;

                                case 6:
                                    canvas.textBox.drawText(painter, ItemDataTable.formatter.get(lineIndex), priceY + 20, 2);
                                    break;

                                case 8:
                                    canvas.textBox.drawText(painter, ItemDataTable.formatter.get(lineIndex), priceY + 20, 2);
                                    break;

                                default:
                                    break;
                            }
                        }
                    } else {
                        // An empty slot resets the name and both price flags, so the buy and
                        // buy-any-amount actions below do nothing for it.
                        itemName = "";
                        farmCoinPrice = false;
                        buyAnyAmount = false;
                    }
                    // Only screens taller than 240 pixels show the player's balance row, in farm
                    // coins or in regular coins to match the chosen item.
                    if (Display.height > 240) {
                        if (farmCoinPrice) {
                            GameScreen.drawText(painter, "\u519c\u573a\u5e01" + canvas.playerState.counters[2], 10, ScreenSizeMetrics.innerWidth,
                                    16751929, 0, 20);
                        } else {
                            canvas.drawCoinBar(canvas.playerState.money, canvas.playerState.points,
                                    10, ScreenSizeMetrics.innerWidth, 2, true);
                        }
                    }
                    // Pages 9 and up cover the bottom 28 pixels with a black bar.
                    if (menuPage >= 9) {
                        painter.setColor(0);
                        painter.fillRect(0, Display.height - 28, Display.width, 28);
                    }
                    int touched = GameView.lastAction;
                    // A touch on the chosen cell becomes confirm action 5. Otherwise the cursor
                    // moves to the touched cell. For example, 4 cells per row and cell 9 give
                    // column 1 and row 2.
                    if (touched < dataHolder.rowCount + 28688 && touched >= 28688) {
                        int clicked = touched - 28688;
                        selected = cursorRow * ScreenSizeMetrics.cellsPerRow + column;
                        if (clicked == selected) {
                            GameView.lastAction = 5;
                        } else {
                            column = clicked % ScreenSizeMetrics.cellsPerRow;
                            cursorRow = (clicked - column) / ScreenSizeMetrics.cellsPerRow;
                        }
                    }
                    GameScreen.setLeftKey("\u8d2d\u4e70", 16751929, 0);
                    if (buyAnyAmount) {
                        GameScreen.showBottomTextAt("\u4e70\u4efb\u610f", 16751929, 0);
                    }
                    GameScreen.setRightKey("\u8fd4\u56de", 16751929, 0);
                    switch (GameView.lastAction) {

                        case 4:
                            // Pages above 8 close this mode and open screen 76, while lower pages
                            // queue mode 90. Either way mode is reset to 0.
                            if (menuPage > 8) {
                                cancel();
                                canvas.backpackScreen.setPendingMode(76);
                            } else {
                                setPendingMode(90);
                            }
                            mode = 0;
                            break;

                        case 5:
                        case 12:
                            if (selected < dataHolder.rowCount) {
                                long packedPrice = dataHolder.getLong(0L, selected);
                                // The purchase request carries the item name and a price field
                                // joined by "|". Farm coin items send request 305 with field 5,
                                // and others send request 26 with field 0.
                                if (farmCoinPrice) {
                                    canvas.dialogs.showDialog(305,
                                            itemName + "|" + ItemDataTable.extractField(packedPrice, 5), 1, 1);
                                } else {
                                    canvas.dialogs.showDialog(26,
                                            itemName + "|" + ItemDataTable.extractField(packedPrice, 0), 1, 1);
                                }
                            }

                            break;

                        case 9:
                        case 19:
                            // Each cursor move restarts the description box scrolling before moving within
                            // the grid bounds, so a move never leaves that state set.
                            canvas.textBox.scrollOffset = 0;
                            cursorRow = GameView.prevIndex(cursorRow, ScreenSizeMetrics.cellRowsNeeded, false);
                            break;

                        case 11:
                        case 21:
                            canvas.textBox.scrollOffset = 0;
                            column = GameView.prevIndex(column, ScreenSizeMetrics.cellsPerRow, false);
                            break;

                        case 13:
                        case 22:
                            canvas.textBox.scrollOffset = 0;
                            column = GameView.nextIndex(column, ScreenSizeMetrics.cellsPerRow, false);
                            break;

                        case 15:
                        case 20:
                            canvas.textBox.scrollOffset = 0;
                            cursorRow = GameView.nextIndex(cursorRow, ScreenSizeMetrics.cellRowsNeeded, false);
                            break;

                        case 23:
                            // Only buy-any-amount items respond. The chosen row goes into
                            // farmScreen.itemIndex, then its amount popup 79 opens for pages above 8
                            // or popup 17 otherwise.
                            if (buyAnyAmount) {
                                canvas.farmScreen.itemIndex = selected;
                                if (menuPage > 8) {
                                    canvas.farmScreen.setPendingMode(79);
                                } else {
                                    canvas.farmScreen.setPendingMode(17);
                                }
                            }

                            break;

                        case 50331673:
                            // Sends the shop request with this screen and 75 passed along, and
                            // mode 75 below draws the recharge menu (handleSubmenu).
                            canvas.sendPacket(buildQuery(), 1048986, this, 75, 0);
                            break;

                        case 50331674:
                        case 50331953:
                            {
                                // Buy-any-amount types send level 1. Others take the level from
                                // column 3 of the city map's data at the same row index.
                                int level = dataHolder.getIntValue(2, selected) > 1879048192 ? 1
                                        : canvas.backpackScreen.dataHolder.getUnsignedShort((short) 3, selected);
                                canvas.sendPacket(PacketHandler.packetIntsFlag(canvas.backpackScreen.itemId,
                                        canvas.backpackScreen.dataHolder.getIntValue(2, selected), level,
                                        false), 1048620, -1);
                                break;
                            }

                        case 84934700:
                            // A dialog result here sends request 27 in state 0 and request 25 in
                            // state 21. Any other state drops the pending request.
                            switch (canvas.dialogResult) {

                                case 0:
                                    canvas.dialogs.showDialog(27, null, 1, 0);
                                    break;

                                case 21:
                                    canvas.dialogs.showDialog(25, null, 1, 0);
                                    break;

                                default:
                                    canvas.dialogs.dismiss();
                                    break;
                            }

                            break;

                        default:
                            break;
                    }

                    break;
                }

            case 75:
                // Mode 75 draws the recharge menu widget readRewardDialog built (canvas.activeWidget);
                // mode 23 is the equipment.
                handleSubmenu(painter, canvas.activeWidget);
                break;

            case 76:
                handleGoldPurchase(painter);
                break;

            case 77:
                renderMenu(painter);
                break;

            case 78:
                drawGuildInfo(painter);
                break;

            case 82:
                subrender_16(painter, canvas.activeWidget);
                break;

            case 83:
                drawEquipmentMenu(painter, canvas.activeWidget);
                break;

            case 84:
                // Mode 84 only fills the background with one color.
                GameView.fillScreen(16048051);
                break;

            case 85:
                subrender_9(painter);
                break;

            case 86:
                drawEquipmentMenu(painter);
                break;

            case 87:
                drawMainMenu(painter);
                break;

            case 90:
                drawRankMenu(painter);
                break;

            case 92:
                drawItemList(painter);
                break;

            case 95:
                handleRewardMenu(painter);
                break;

            case 96:
                handleBuildCommand(painter);
                break;

            case 97:
                handleCoinReward(painter);
                break;

            case 99:
                subrender_3(painter);
                break;

            case 100:
                handleMarketMenu(painter);
                break;

            case 101:
                handleToggleMenu(painter);
                break;

            case 102:
                drawSkillMenu(painter);
                break;

            case 103:
                drawFarmStore(painter);
                break;

            case 104:
                handleSelection(painter, canvas.menuMid);
                break;

            case 106:
                // Mode 106 draws the icon wheel, which takes no painter.
                drawMenuWheel();
                break;

            case 107:
            case 110:
                handleRebirthConfirm(painter);
                break;

            case 108:
                renderContribution(painter);
                break;

            case 111:
                // Mode 111 hands both betting widgets (readBetting) to the confirm dialog.
                handleConfirmDialog(painter, canvas.menuMid, canvas.menuBottom);
                break;

            case 112:
                drawConfirm(painter);
                break;

            case 113:
                drawHireList(painter);
                break;

            case 114:
                drawTrainMenu(painter);
                break;

            case 116:
                subrender_20(painter, canvas.activeWidget);
                break;

            case 117:
                drawOpponentSelect(painter);
                break;

            case 200:
                drawSelectionMenu(painter);
                break;

            case 201:
            case 210:
            case 221:
            case 224:
                // The battle modes below delegate to battle, and several mode numbers share one
                // drawing method.
                canvas.battle.drawTargetSelect(painter);
                break;

            case 203:
            case 208:
            case 226:
                canvas.battle.drawHealMenu(painter);
                break;

            case 204:
                canvas.battle.drawCommandMenu(painter);
                break;

            case 206:
            case 223:
                drawOptionGrid(painter, 0, MainLayout.scrollRowHeight, 6, Display.height < 240 ? 3 : 4);
                break;

            case 211:
            case 225:
                canvas.battle.drawPetMenu(painter);
                break;

            case 220:
                drawCommandMenu(painter);
                break;

            case 222:
                canvas.battle.drawItemGridAndClick(painter);
                break;

            // Modes with no case, such as 44, 60 to 62 and 68, draw nothing.
            default:
                break;
        }
    }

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
        if (canvas.playerState.partySlots[slot] != null && canvas.playerState.partySlots[slot].moveStep != 0) {
            // The sprite sits at the cell centre: with a tileWidth of 80, col 1 gives 80 + 40 =
            // 120.
            int cellX = (ScreenLayout3.tileWidth * col) + (ScreenLayout3.tileWidth >> 1);
            int cellY = 40 + (ScreenLayout3.barWidth * row) + (ScreenLayout3.barWidth >> 1);
            if (canvas.playerState.partySlots[slot] != null) {
                canvas.playerState.partySlots[slot].drawOffset(painter, cellX, cellY);
            }
            // Only the hovered seat gets the running counter; the others pass 0, which
            // drawFittedText turns into a fixed shift of 20 px to the right when the label is too
            // wide.
            int hp = (hoverIndex == seatIndex) ? holdCounter : 0;
            // The label is anchored at the bottom of the row, 3 px up, and lifted a further 60 px
            // when cellRows is exactly 360; the width passed equals one tile.
            drawFittedText(painter, canvas.playerState.partySlots[slot].name + "("
                    + (int) canvas.playerState.partySlots[slot].level + "级)",
                    hp, 1, (ScreenLayout3.tileWidth * col) + (ScreenLayout3.tileWidth >> 1),
                    (40 + ((row + 1) * ScreenLayout3.barWidth)) - 3 - ((Display.height == 360) ? 60 : 0),
                    ScreenLayout3.tileWidth, 0, 17);
            // Advancing after every drawn label keeps the hovered seat's scroll moving from frame
            // to frame.
            holdCounter++;
            String teammateText = "\u3010\u96c7\u4f63\u4f19\u4f34\u3011";
            GameScreen.drawOutlinedText(painter, teammateText, cellX, 40 + (ScreenLayout3.barWidth * row) + 20,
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
            if (Display.height <= 220) {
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
     * Centre of equipment slot index (0 to 13) on PortraitLayout's ring: slot 0 sits 360 / 28
     * degrees left of the top, and each next slot 360 / 14 degrees further anticlockwise.
     */
    int slotX(int index) {
        return PortraitLayout.ringX - GameView.sin((2 * index + 1) * 90 / 7) * PortraitLayout.ringRadiusX / 1024;
    }

    int slotY(int index) {
        return PortraitLayout.ringY - GameView.cos((2 * index + 1) * 90 / 7) * PortraitLayout.ringRadiusY / 1024;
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
            sprite = canvas.mapRenderer.player;
        } else {
            int idx = canvas.mapRenderer.findIndex(cellSize, 1);
            sprite = (idx >= 0) ? (PetSprite) canvas.mapRenderer.sprites[idx] : null;
        }

        // Both branches draw the same panel and image 9; the taller layout also adds a heading from
        // imageSet entry 17 above the panel, except in mode 88.
        if (Display.height >= 240) {
            canvas.drawPanel(painter, ScreenSizeMetricsCompact.compactBase, ScreenSizeMetricsCompact.compactHeight,
                    ScreenSizeMetricsCompact.compactRowHeight, ScreenSizeMetricsCompact.compactWidth);
            if (currentMode != 88) {
                painter.drawImageAligned(imageSet.getEntry(17), 15, ScreenSizeMetricsCompact.compactBase - 6, 20);
            }
            painter.drawImageAligned(canvas.spriteSheet.getEntry(9), PortraitLayout.portraitX, PortraitLayout.portraitY, 20);
        } else {
            canvas.drawPanel(painter, ScreenSizeMetricsCompact.compactBase, ScreenSizeMetricsCompact.compactHeight,
                    ScreenSizeMetricsCompact.compactRowHeight, ScreenSizeMetricsCompact.compactWidth);
            painter.drawImageAligned(canvas.spriteSheet.getEntry(9), PortraitLayout.portraitX, PortraitLayout.portraitY, 20);
        }

        // Registers 14 skill touch zones with ids 30736 to 30749, each starting 11 px up and left
        // of its slot point.
        for (int skillIdx = 0; skillIdx < 14; skillIdx++) {
            int cx = slotX(skillIdx);
            int cy = slotY(skillIdx);
            setItem(skillIdx + 30736, cx - 11, cy - 11, CellLayout.cellWidth, CellLayout.cellHeight);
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
                sprite.weaponSprite.drawSprite(painter, PortraitLayout.portraitX + PortraitLayout.spriteOffsetX,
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
        widget.paintContents(painter, GameView.lastAction, GameView.pendingAction);
        // Only action 16 is handled: over the game room it sends the card game back to its play
        // stage (16384); otherwise it cancels this scene.
        switch (widget.actionCode) {
            case 16:
                if (canvas.gameRoomScreen.isVisible()) {
                    canvas.gameRoomScreen.hud.setPendingMode(16384);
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
        int textWidth = GameView.pool.stringWidth(text);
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
            painter.clipRect(0, 0, Display.width, Display.height);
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
        apprenticeTable.readRow(buf, in, seatSlot);
        // The title comes from the resource reader while the team state byte comes from the raw
        // stream; both sources must stay in step with the sender.
        guildTitle = buf.readUtf();
        canvas.playerState.currentLevelFlag = in.readByte();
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
        canvas.playerState.skillSlotsC.readSlots(in);
        canvas.playerState.money = in.readInt();
        canvas.playerState.bankMoney = in.readInt();
    }

    /**
     * Stores the title and sends it in a packet.
     */
    public void setTitle(String title) {
        guildNameInput = title;
        // The name is stored before sending, so guildNameInput holds the last value sent.
        canvas.sendPacket(PacketHandler.buildNamePacket(guildNameInput), 1048650, 65609);
    }

    /**
     * Handles an item action: hides the dialog and opens the matching screen or sends a packet.
     */
    public void onActionChanged(short actionA, short actionB) {
        itemId = actionA;
        actionCode = actionB;
        // A player in a team with a role in it (teamRole, teamId) only gets the dialog hidden for
        // actions 8 and 26; nothing is sent.
        boolean idle = canvas.mapRenderer.player.teamRole != 0 && canvas.playerState.teamId > 0;
        if (idle && (actionB == 8 || actionB == 26)) {
            canvas.mapRenderer.magicFlag.resetScript();
        } else if (actionB >= 5 && actionB != 9 && actionB != 12 &&
                actionB != 14 && actionB != 16 && actionB != 17 && actionB != 15) {
            canvas.mapRenderer.magicFlag.resetScript();
            switch (actionB) {
                case 5: setPendingMode(34); break;
                case 6: canvas.sendPacket(PacketHandler.searchItems(0, 48, 0, 0, 0, 99, 0, "", ""), 1048679, -1); break;
                case 7: canvas.dialogs.showDialog(110, null, 1, 1); break;
                case 8:
                // Actions 8 and 26 send the packet with this screen as the callback target.
                case 26: canvas.sendPacket(BattleScreen.createSkipPacket(itemId), 1048736, this, 0, 0); break;
                case 11: setPendingMode(64); break;
                case 18: setPendingMode(76); break;
                case 20: setPendingMode(95); break;
                case 21: setPendingMode(96); break;
                case 22:
                    // Action 22 depends on the item: only ids 521, 550 and 559 open a popup, and
                    // any other id just closes the dialog.
                    switch (itemId) {
                        case 521: canvas.dialogs.showDialog(264, null, 1, 1); break;
                        case 550: canvas.dialogs.showDialog(317, null, 1, 1); break;
                        case 559: canvas.dialogs.showDialog(329, "\u4e09|70|\u6d17\u9ad3\u4e39|60|8", 1, 1); break;
                    }
                    break;
                case 24: setPendingMode(100); break;
                case 25: setPendingMode(101); break;
            }
        } else {
            // Every action below 5 and the six excluded codes end here as a plain use request for
            // the stored item id.
            canvas.sendPacket(PacketHandler.listRequest(itemId), 1048614, -1);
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
            if (modeIdx < canvas.playerState.partySlots.length) {
                drawSeatInfo(painter, col, row, modeIdx);
                return true;
            }
            return false;
        } else {
            // Occupied seats look up the player's world object by id; if it isn't found, only the
            // label and status are drawn.
            int idx = canvas.mapRenderer.findIndex(slot, 1);
            int cx = (ScreenLayout3.tileWidth * col) + (ScreenLayout3.tileWidth >> 1);
            int cy = 40 + (ScreenLayout3.barWidth * row) + (ScreenLayout3.barWidth >> 1);
            if (idx >= 0 && canvas.mapRenderer.sprites[idx] != null) {
                if (((PetSprite) canvas.mapRenderer.sprites[idx]).hasWeapon()) {
                    ((PetSprite) canvas.mapRenderer.sprites[idx]).weaponSprite.drawSprite(painter, cx, cy, false);
                }
                ((PetSprite) canvas.mapRenderer.sprites[idx]).drawOffset(painter, cx, cy);
            }
            int hp = (hoverIndex == seatIndex) ? holdCounter : 0;
            String info;
            // The local player's own name and level are taken live; other seats read the team
            // table at seatIndex, name from column 4 and level from byte column 3. Seat 0 also
            // gets the leader suffix.
            if (slot == canvas.mapRenderer.player.id) {
                info = canvas.mapRenderer.player.name + ((seatIndex == 0) ? "(队长)" : "") +
                       "(" + canvas.mapRenderer.player.level + "级)";
            } else {
                info = canvas.playerState.skillBag.getString(4, seatIndex) +
                       ((seatIndex == 0) ? "(队长)" : "") +
                       "(" + canvas.playerState.skillBag.getByte((byte) 3, seatIndex) + "级)";
            }
            drawFittedText(painter, info, hp, 1,
                    (ScreenLayout3.tileWidth * col) + (ScreenLayout3.tileWidth >> 1),
                    (40 + ((row + 1) * ScreenLayout3.barWidth)) - 3 - ((Display.height == 360) ? 60 : 0),
                    ScreenLayout3.tileWidth, 0, 17);
            holdCounter++;
            // Status byte column 5 chooses the banner: values 1 and 3 have their own text, and any
            // other positive value draws an empty string.
            byte status = canvas.playerState.skillBag.getByte((byte) 5, seatIndex);
            if (status > 0) {
                String statusText = "";
                if (status == 1) {
                    statusText = "\u3010\u6258\u7ba1\u9000\u51fa\u4e2d\u3011";
                } else if (status == 3) {
                    statusText = "\u3010\u6597\u5730\u4e3b\u4e2d\u3011";
                }
                GameScreen.drawOutlinedText(painter, statusText, cx,
                        40 + (ScreenLayout3.barWidth * row) + 20, 16711680, 1782066, 17);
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
                widget.showCommand(canvas.loadingImage, 29);
                widget.interactive = false;
                widget.relayout();
                widget.originY = 15;
                widget.setHeightSpec(LayoutFromBottom15.LAYOUT_TOP_15);
                break;
            case 4: canvas.sendPacket(new PacketChunk(16644), 1048615, -2); break;
            case 21: canvas.mapRenderer.questIndex = 0; break;
            case 23:
                canvas.farmScreen.changed = false;
                canvas.farmScreen.selectedItem = canvas.playerState.itemAt(canvas.backpackScreen.flag);
                break;
            case 86: case 46: case 88: case 35: case 24:
            // All these grid modes start with the cursor at the top-left cell and no scroll.
            case 65: case 66: case 67: case 74: column = 0; cursorRow = 0; rowOffset = 0; break;
            case 87: case 114: pendingSelect = 0; break;
            case 20: holdCounter = 0; break;
            case 25: canvas.battle.gridTop = 0; canvas.battle.cursorCol = 0; canvas.battle.cursorRow = 0; break;
            case 27: counterA = 0; apprenticeSelection = 0; break;
            case 33: canvas.mapRenderer.magicFlag.scrollPos = 0; canvas.textBox.scrollOffset = 0; break;
            case 34: selectedCopy = 0; break;
            case 79: case 80: case 81: case 38: cooldown = 0; canvas.textBox.scrollOffset = 0; break;
            case 2: scrollX2 = 0; scrollOffset = 0; readConfig(); break;
            case 70: case 223: case 206: refreshMatches(); break;
            case 200: canvas.battle.pendingDelay = 0; canvas.battle.battlers[canvas.battle.ownSide].startTurn(); break;
            case 204: case 222: canvas.battle.cursorRow = 0; canvas.battle.cursorCol = 0; break;
            case 201: case 221: case 210: case 224:
                // Picks the first selectable enemy among units 10 to 19 and clears searchFlag; if
                // none qualifies, targetEnemy and searchFlag keep their earlier values.
                for (int j = 10; j < 20; j++) {
                    if (canvas.battle.canTargetCell(j, canvas.battle.magicFlag)) {
                        canvas.battle.selectedCell = j;
                        canvas.battle.magicFlag = false;
                        break;
                    }
                }
                break;
            case 208: case 225: case 226: case 211:
                // Self-targeting skills aim at the acting unit; otherwise the first selectable
                // unit from 0 to 9 becomes the hero target.
                if (canvas.battle.skipFlag) {
                    canvas.battle.targetIndex = canvas.battle.ownSide;
                    canvas.battle.magicFlag = false;
                } else {
                    for (int j = 0; j < 10; j++) {
                        if (canvas.battle.canTargetCell(j, canvas.battle.magicFlag)) {
                            canvas.battle.targetIndex = j;
                            break;
                        }
                    }
                }
                break;
            case 220:
                canvas.battle.pendingDelay = 0;
                // Starts the turn of the unit five places after activeIndex and shows the command
                // hint for 20.
                canvas.battle.battlers[canvas.battle.ownSide + 5].startTurn();
                commandHintTimer = 20;
                break;
            case 30: case 39: canvas.mapRenderer.magicFlag.selectedRow = 0; canvas.textBox.scrollOffset = 0; break;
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
                invWidget.showCommand(canvas.loadingImage, 18);
                canvas.activeWidget = invWidget;
                invWidget.originY = 10;
                invWidget.setHeightSpec(LayoutFromBottom10.LAYOUT_TOP_10);
                invWidget.resetSelection();
                break;
            case 45:
                Widget purchaseWidget = new Widget(this, canvas);
                purchaseWidget.showCommand(canvas.loadingImage, 19);
                canvas.activeWidget = purchaseWidget;
                // An empty bag slot puts child 12 in style mode 2 with a fixed number, while a
                // filled slot shows its item count.
                if (canvas.playerState.bag.slots[pendingIndex].isEmpty()) {
                    purchaseWidget.itemById(12).getNode().mode = 2;
                    purchaseWidget.itemById(12).writeValue(97, 2);
                } else {
                    purchaseWidget.itemById(12).writeValue(180, canvas.playerState.bag.slots[pendingIndex].level);
                }
                purchaseWidget.originY = 10;
                purchaseWidget.setHeightSpec(LayoutFromBottom10.LAYOUT_TOP_10);
                purchaseWidget.resetSelection();
                break;
            case 47: case 89: rebuildVisibleList(false, 0); break;
            case 49: case 85: case 99: counterB = 0; cursorIndex = 0; break;
            case 50: column = 0; cursorRow = 0; rowOffset = 0; hintCount = 0; break;
            case 51: initQuizOptions(); for (int j = 0; j < optionCount; j++) {
                if (labels[j] != "") { focusIndex = j; break; }
            } break;
            case 96: initDivorceOptions(); focusIndex = 0; break;
            case 53: column = 0; cursorRow = 0; rowOffset = 0; subAction = 0;
                canvas.backpackScreen.initBuffers(); canvas.playerState.resetTrade(); break;
            case 55:
                // Wraps guildName to the screen width less 100 px into the dialog lines and resets
                // the answer cursor and list scroll.
                canvas.mapRenderer.magicFlag.textLines = TextLines.wrapBreaksCjk(guildName, Display.width - 100, 7);
                answerCursor = 0; scrollTarget = 0; canvas.textBox.scrollOffset = 0;
                canvas.mapRenderer.magicFlag.textDone = false;
                break;
            case 63: pendingFlagA = 0; pendingFlagB = 0; break;
            case 64: initWarehouseOptions(); focusIndex = 0; break;
            case 72: initRebirthOptions(); focusIndex = 0; break;
            case 73: focusIndex = 0;
                // Option 0 is skipped when its label is empty; only one step is tried.
                if (labels[focusIndex] == "") focusIndex = 1;
                break;
            case 76: initGuildOptions(); break;
            case 97: initRebirthOptions2(); focusIndex = 0; break;
            case 82:
                menuIndex = 0;
                Widget gambleWidget = new Widget(this, canvas);
                gambleWidget.showPage(canvas.loadingImage, 22, ",39");
                canvas.activeWidget = gambleWidget;
                // The widget is filled for entry 0 first; the lottery number is then zero-padded
                // to two digits, so 7 shows as "07".
                showRecord(menuIndex, gambleWidget);
                gambleWidget.itemById(8).setTextForMode(
                        ((lotteryGame.rowCount < 10) ? "0" : "") + lotteryGame.rowCount);
                break;
            case 90: case 102: canvas.farmScreen.selectedIndex = 0; break;
            case 95: initWeddingOptions(); focusIndex = 0; break;
            case 100: setupDuelOptions(); focusIndex = 0; break;
            case 101: setupCannonOptions(); focusIndex = 0; break;
            case 103: filterBagItems(); break;
            case 105: rebuildVisibleList(true, 0); break;
            case 107: case 110: lastIndex = 0; initOptions(); focusIndex = 0; break;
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
        int cellW = GridLayout.cellStepX;
        int cellH = GridLayout.cellStepY;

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
                setItem(itemIdx + 24592 - rowOffset, cellX, cellY,
                        GridLayout.cellWidth, GridLayout.cellHeight);

                painter.setColor(0);
                painter.fillRect(cellX - 1, cellY - 1,
                        GridLayout.cellWidth + 2, GridLayout.cellHeight + 2);

                painter.setColor(6049341);
                painter.fillRect(cellX, cellY,
                        GridLayout.cellWidth, GridLayout.cellHeight);

                // Slots whose id is 0 or less show only their background.
                if (itemTable.slots[itemIdx].id <= 0) continue;

                this.canvas.drawItemIcon(painter, cellX + GridLayout.iconOffsetX,
                        cellY + GridLayout.iconOffsetY,
                        itemTable.slots[itemIdx].id, itemTable.slots[itemIdx].level);

                // Each mode adds its own overlay: mode 50 uses flagged, mode 86 the bag stall flag
                // byte column 1, and mode 53 dataBuf, all indexed by the logical item index.
                if (currentMode == 50 && flagged[itemIdx] != 0) {
                    this.canvas.drawSelectIcon(painter, cellX, cellY,
                            GridLayout.cellWidth, GridLayout.cellHeight);
                }

                if (currentMode == 86 &&
                        this.canvas.playerState.bag.decoder.getByte((byte) 1, itemIdx) > 0) {
                    this.canvas.drawMarkIcon(painter, cellX - 2, cellY - 2,
                            GridLayout.cellWidth, GridLayout.cellHeight);
                }

                if (currentMode == 53 && dataBuf[itemIdx] != 0) {
                    this.canvas.drawMarkIconAlt(painter, cellX - 2, cellY - 2,
                            GridLayout.cellWidth, GridLayout.cellHeight);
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
            showSelection = (GameView.frameCount % 16 < 8) && inSelection;
        } else if (currentMode == 53) {
            showSelection = (subAction == 0);
        } else {
            showSelection = true;
        }

        if (showSelection) {
            this.canvas.drawCursor(painter, selCellX - 2, selCellY - 2,
                    GridLayout.cellWidth, GridLayout.cellHeight, 15893260);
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
        Widget2.drawShadedBar(painter, Display.width - 10, startY - 10, 10, 2, 16776960, 16753920);
        Widget2.drawShadedBar(painter, Display.width - 10,
                startY + Math.min(totalRows, rows) * cellH + 10, 10, 8,
                16776960, 16753920);

        // --- Scroll buttons ---
        setItem(9, Display.width - 32, startY - 32, 32, 32);
        setItem(15, Display.width - 32, startY + Math.min(totalRows, rows) * cellH, 32, 32);

        // --- Input routing ---
        selLogicalIdx = cursorRow * columns + column + rowOffset;
        boolean canChangeSelection = true;
        // In mode 50, once the cursor has left the grid the keys no longer move it here.
        if (currentMode == 50 && !inSelection) canChangeSelection = false;

        if (canChangeSelection) {
            if (currentMode == 53) {
                switch (GameView.lastAction) {
                    case 9:
                    case 19:
                        if (subAction == 0) {
                            // Moving up from the top visible row scrolls back one row of columns
                            // and clamps the offset at 0 instead of moving the cursor.
                            if (cursorRow == 0) {
                                if (rowOffset > 0) rowOffset -= columns;
                                if (rowOffset < 0) rowOffset = 0;
                            } else {
                                cursorRow = GameView.prevIndex(cursorRow, totalRows, false);
                            }
                        } else { subAction--; }
                        break;
                    case 11:
                    case 21:
                        if (subAction == 0) column = GameView.prevIndex(column, columns, false);
                        break;
                    case 13:
                    case 22:
                        // Right is blocked on the last item, so the cursor can't move onto an
                        // empty cell.
                        if (subAction == 0 && selLogicalIdx < itemCount - 1)
                            column = GameView.nextIndex(column, columns, false);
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
                                cursorRow = GameView.nextIndex(cursorRow, totalRows, false);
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
                switch (GameView.lastAction) {
                    case 9:
                    case 19:
                        if (cursorRow == 0) {
                            if (rowOffset > 0) rowOffset -= columns;
                            if (rowOffset < 0) rowOffset = 0;
                        } else {
                            cursorRow = GameView.prevIndex(cursorRow, totalRows, false);
                        }
                        break;
                    case 11:
                    case 21:
                        column = GameView.prevIndex(column, columns, false);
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
                            cursorRow = GameView.nextIndex(cursorRow, totalRows, false);
                        }
                        if (rowOffset + cursorRow * columns + column >= itemCount)
                            column = 0;
                        break;
                    case 13:
                    case 22:
                        if (selLogicalIdx < itemCount - 1) {
                            column = GameView.nextIndex(column, columns, false);
                        }
                        break;
                }
            }
        }

        // The column count is returned so callers can turn touch ids and cursor positions back
        // into item indexes.
        return columns;
    }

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
    /**
     * With grid set, draws the full frame plus two 54-pixel tabs spaced 56 apart. Otherwise the
     * frame, background, currency line and list start are all pulled up by the 24-pixel tab
     * height. Returns whatever computeSelection returns for the list area.
     */
    public int drawInventory(CanvasPainter g, ItemDataTable q, boolean grid) {
        if (grid) {
            canvas.drawPanel(g, TradeLayout.panelTop, TradeLayout.panelFooterTop, TradeLayout.panelGap, TradeLayout.panelLabelTop);
        } else {
            canvas.drawPanel(g, TradeLayout.panelTop, TradeLayout.panelFooterTop - 24, TradeLayout.panelGap, TradeLayout.panelLabelTop - 24);
        }

        final int top = TradeLayout.panelInset - 24 - 2;
        int x = TradeLayout.panelBase;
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
                g.drawStringInBox(" 背包 仓库", i * 3, 3, x + 27, top + 2, 17);
                ++i;
                x += 56;
            }
        }
        // The header image and tiled background are only drawn on screens at least 240 rows tall.
        if (Display.height >= 240) {
            g.drawImageAligned(imageSet.getEntry(24), 15, TradeLayout.panelTop - 6, 20);
            this.drawTiledBackground(g, 0, Display.width, TradeLayout.panelGap, TradeLayout.panelGap + TradeLayout.panelLabelTop - (grid ? 0 : 24));
        }
        if (currentMode == 50) {
            GameScreen.drawText(g, "【选择拾取的装备】", Display.width - 15, TradeLayout.panelTop - 6, 15893260, 1782066, 24);
        }
        final int starRating2 = canvas.playerState.money;
        final int netWR = canvas.playerState.points;
        // Screens exactly 268 rows tall place the currency line flush with the body bottom; all
        // others add 4 pixels.
        canvas.drawCoinBar(starRating2, netWR, 10, TradeLayout.panelGap + TradeLayout.panelLabelTop + (Display.height == 268 ? 0 : 4) - (grid ? 0 : 24), 2, true);
        int row = TradeLayout.panelInset;
        int rows = TradeLayout.cellStepY;
        if (!grid) {
            // Without tabs the list starts 24 pixels higher, matching the shortened frame.
            row -= 24;
        }
        return this.computeSelection(g, q, 0, row, Display.width, rows * 4);
    }

    /**
     * Adds one entry at position optionCount and always advances it, even for an unknown kind or a
     * blanked label. Each call therefore takes exactly one position, keeping labels and entryKinds
     * aligned. The arrays must be large enough for every call.
     */
    public void appendLabel(int kind, int group, int questId) {
        switch (kind) {
            case 0:
                labels[optionCount] = canvas.mapRenderer.magicFlag.dialogText.get(canvas.mapRenderer.magicFlag.sceneOffsets[group]);
                // -1 marks a title entry in place of a quest state.
                entryKinds[optionCount] = -1;
                break;
            case 1:
            case 2:
            case 3:
                {
                    byte state;
                    String title;
                    // Quests of the current map are found by quest id alone in the map's quests;
                    // quests of other maps are searched by map and id in the active quests.
                    if (group == canvas.mapRenderer.mapId) {
                        int index = canvas.mapRenderer.magicFlag.findQuestIndex(questId);
                        state = canvas.mapRenderer.magicFlag.quests[index].state;
                        title = canvas.mapRenderer.magicFlag.quests[index].title;
                    } else {
                        int index = canvas.mapRenderer.magicFlag.findActiveIndex(group, questId);
                        if (index >= 0) {
                            state = canvas.mapRenderer.magicFlag.activeQuests[index].state;
                            title = canvas.mapRenderer.magicFlag.activeQuests[index].title;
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
        final int sliceWidth = this.imageSet.widthOf(271);
        // Rounds up so a partial last tile is still drawn: with x2 of 240 and a 100-pixel slice,
        // 240 / 100 is 2 and the remainder of 40 adds one, giving 3.
        final int sliceCount = x2 / sliceWidth + ((x2 % sliceWidth > 0) ? 1 : 0);

        g.clipRect(x1, y1, x2, y2 - y1);
        for (int i = 0; i < sliceCount; ++i) {
            g.drawImageAligned(this.imageSet.getEntry(271), x1, y1, 20);
            GameView.drawImageMode1(this.imageSet.getEntry(271), x1, y2, 36);
            x1 += sliceWidth;
        }
        // Restores a full-screen clip so later drawing is not cut to this band.
        g.clipRect(0, 0, Display.width, Display.height);
    }

    /**
     * Draws a strip of six cells: cells 0 to 4 show the values from getSlotValue, and cell 5 shows
     * a fixed image. Each cell's rectangle is registered with its own id so taps can be matched to
     * it.
     */
    public void drawSlotGrid(CanvasPainter g, int x, int y, boolean flag) {
        this.setItem(8, CellLayout.cellStepX * 0 + x, y, CellLayout.cellWidth, CellLayout.cellHeight);
        this.setItem(10, CellLayout.cellStepX * 1 + x, y, CellLayout.cellWidth, CellLayout.cellHeight);
        this.setItem(14, CellLayout.cellStepX * 2 + x, y, CellLayout.cellWidth, CellLayout.cellHeight);
        this.setItem(16, CellLayout.cellStepX * 3 + x, y, CellLayout.cellWidth, CellLayout.cellHeight);
        this.setItem(17, CellLayout.cellStepX * 4 + x, y, CellLayout.cellWidth, CellLayout.cellHeight);
        this.setItem(18, CellLayout.cellStepX * 5 + x, y, CellLayout.cellWidth, CellLayout.cellHeight);
        for (int i = 0; i < 6; ++i) {
            int value;
            if (i < 5) {
                value = this.getSlotValue(i, flag);
            } else {
                value = 0;
            }
            int slotX = CellLayout.cellStepX * i + x;
            g.setColor(0);
            // A black rectangle, offset one pixel and two pixels larger, sits under the inner fill
            // and leaves a border around it.
            g.fillRect(slotX + 1, y + 1, CellLayout.cellWidth + 2, CellLayout.cellHeight + 2);
            g.setColor(6049341);
            g.fillRect(slotX + 2, y + 2, CellLayout.cellWidth, CellLayout.cellHeight);
            if (i < 5) {
                if (value != 0) {
                    // Values above 65535 are item ids drawn through drawItemIcon; smaller values
                    // go through the element icon table.
                    if (value > 65535) {
                        canvas.drawItemIcon(g, slotX + CellLayout.iconOffsetX, y + CellLayout.iconOffsetY, value, 0);
                    } else {
                        final byte icon = GameScreen.guildLevels.getByte((byte) 9, value);
                        // The icon byte's high nibble picks the sheet, offset from image 60, and
                        // the low nibble picks a 16-pixel column; icon 0x23 gives image 62 at x
                        // 48.
                        GameView.drawImageClipped(canvas.tileIcons.getEntry((icon >> 4) + 60), CellLayout.iconOffsetX + slotX, CellLayout.iconOffsetY + y, (icon & 0xF) * 16, 0, 16, 16);
                    }
                }
                // Overlay frames skip 4, so cells 0 to 4 use frames 0, 1, 2, 3 and 5 of image 31,
                // each 4 pixels wide.
                int frame = i >= 4 ? i + 1 : i;
                if (i == 6) {
                    frame = 4;
                }
                GameView.drawImageClipped(this.imageSet.getEntry(31), slotX + 2, y + 2, frame * 4, 0, (frame == 6) ? 5 : 4, 6);
            }
            else if (i == 5) {
                g.drawImageAligned(this.imageSet.getEntry(27), slotX + 2 + CellLayout.iconOffsetX, CellLayout.iconOffsetY + y + 2, 20);
            }
        }
    }

    /**
     * Draws the NPC action screen and acts on the key command. Key 4 opens menu 83, keys 5, 12 and
     * 23 run the action for mapType, and the large codes react to the last dialog choice.
     */
    void drawActionBar(CanvasPainter g, Widget soft) {
        GameView.fillScreen(16048051);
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
        GameScreen.setLeftKey(text, 16751929, 0);
        GameScreen.setRightKey("返回", 16751929, 0);
        switch (GameView.lastAction) {
            case 4:
                canvas.backpackScreen.setPendingMode(83);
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
                            game.sendPacket(pkt, 1048883, this, 55, 0);
                            return;
                        }
                        return;
                    case 9:
                        canvas.sendPacket(GameRoomScreen.buildRoomRequest(fee), 1049080, -1);
                        return;
                    case 11:
                        canvas.sendPacket(MapRenderer.createSkillPacket(canvas.mapRenderer.player.id, true), 1049085, -1);
                        return;
                    case 12:
                        canvas.mapRenderer.requestAction(11, fee);
                        return;
                    case 15:
                        // Type 15 sends nothing; it only schedules mode 56.
                        setPendingMode(56);
                        return;
                    default:
                        return;
                }
            case 50331948:
                canvas.sendPacket(MapRenderer.createFlagPacket(), 1049087, -1);
                return;
            case 84935160:
                // In these dialog-result cases, choice 0 takes the action and any other choice
                // closes the dialog.
                switch (canvas.dialogResult) {
                    case 0:
                        canvas.gameRoomScreen.setPendingMode(2);
                        return;
                    default:
                        canvas.dialogs.dismiss();
                        return;
                }
            case 84935165:
                switch (canvas.dialogResult) {
                    case 0:
                        canvas.mapRenderer.confirmTarget(true);
                        return;
                    case 25:
                        canvas.dialogs.showDialog(300, null, 1, 1);
                        return;
                    default:
                        canvas.dialogs.dismiss();
                        return;
                }
            case 84935167:
                switch (canvas.dialogResult) {
                    case 0:
                        canvas.mapRenderer.confirmTarget(true);
                        return;
                    default:
                        canvas.dialogs.dismiss();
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
            buttonModel.allocate(n);
            extraValue = stream.readShort();
            buttonModel.readRows(data, stream);
            return;
        }
        // An empty reply clears the table and opens dialog 66 if the last stored extraValue was
        // nonzero; extraValue itself is left unchanged.
        buttonModel.allocate(0);
        if (extraValue != 0) {
            canvas.dialogs.showDialog(66, null, 1, 0);
        }
    }

    /**
     * Reply 16845 (a mail read): levelByte, utf the mail's text (the attachment page shows it in
     * menuMid, as readScript builds a notice), then its attachments: the items (u8 n, n x slot,
     * the cells of attachmentMask's bits 0 to 5), s32 copper and s32 gold (bit 6).
     */
    public void readMail(ResourceReader reader, DataInputStream stream) throws IOException {
        levelByte = stream.readByte();
        Widget page = new Widget(this, canvas);
        page.showCommand(canvas.loadingImage, 2);
        page.itemById(0).setTextForMode(reader.readUtf());
        page.originY = 10;
        page.setHeightSpec(LayoutFromBottom10.LAYOUT_TOP_10);
        page.interactive = false;
        canvas.menuMid = page;
        attachmentItems = new ItemDataTable();
        attachmentItems.readSlots(stream);
        attachedCoins = stream.readInt();
        attachedGold = stream.readInt();
    }

    /**
     * Reads a direction byte and two slot indices, then moves one item between the player's bag
     * and bagItems. A positive byte calls swapSlot on bagItems; zero or negative calls it on the
     * bag. In both calls fromIdx is passed beside the bag and toIdx beside bagItems.
     */
    public void applyTransfer(DataInputStream stream) throws IOException {
        boolean toDeposit = stream.readByte() > 0;
        short fromIdx = stream.readShort();
        short toIdx = stream.readShort();
        if (toDeposit) {
            bagItems.swapSlot(toIdx, canvas.playerState.bag, fromIdx);
        } else {
            canvas.playerState.bag.swapSlot(fromIdx, bagItems, toIdx);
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
        textBuffer.delete(0, textBuffer.length());
        for (int i = 0; i < canvas.playerState.bag.count; i++) {
            if (canvas.playerState.bag.slots[i].id > 0 && canvas.playerState.bag.slots[i].id < 1879048192 && ItemDataTable.levelOf(canvas.playerState.bag.slots[i].id) >= min) {
                int type = ItemDataTable.maskHighBits(canvas.playerState.bag.slots[i].id);
                if (includeHidden) {
                    if (type != 1073799168) {
                        textBuffer.append((char) i);
                    }
                } else if (type != 1073795072 && type != 1073799168) {
                    textBuffer.append((char) i);
                }
            }
        }
        column = 0;
        cursorRow = 0;
        rowOffset = 0;
        selectedIndexHolder = 0;
    }

    public void drawSecondaryDefault(CanvasPainter g) {
        drawSubPanel(g, false);
    }

    /**
     * Draws nothing for a negative nameIndex; otherwise the label, the icon at x 58 and the name
     * at x 78 share row y.
     */
    public void drawObtainedItem(CanvasPainter g, int nameIndex, int itemId, int count, int y) {
        if (nameIndex >= 0) {
            g.setColor(16777096);
            g.drawString("获得", 10, y, 20);
            canvas.drawItemIcon(g, 58, y, itemId, count);
            g.drawString(nameIndex >= 0 ? ItemDataTable.names2[nameIndex] : "获得未知物品", 78, y, 20);
        }
    }

    /**
     * Softkey labels are set before paint so this frame already shows them.
     */
    public void handleSelection(CanvasPainter g, Widget soft) {
        GameView.fillScreen(16048051);
        soft.caption = "选择";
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
                    int mag = soft.focusedItem.heightRef;
                    if (mag > 0) {
                        canvas.sendPacket(MapRenderer.createSkillPacket(mag, true), 1049085, -1);
                    }
                }
                break;
            case 16:
                cancel();
                break;
            default:
                break;
        }
        switch (GameView.lastAction) {
            case 84935165:
                switch (canvas.dialogResult) {
                    case 0:
                        if (soft.focusedItem != null) {
                            // targetId must be set before confirmTarget runs; here confirmTarget
                            // is handed false, where drawActionBar passes true.
                            canvas.mapRenderer.targetId = soft.focusedItem.heightRef;
                            canvas.mapRenderer.confirmTarget(false);
                        }
                        return;
                    default:
                        canvas.dialogs.dismiss();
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
        widget.showCommand(canvas.loadingImage, 58);
        canvas.activeWidget = widget;
        widget.itemById(0).setText(npcName);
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
        widget.itemById(1).setText(bs.toString());
        widget.itemById(2).setText(info);
        widget.itemById(3).writeAll(244, 40);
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
            if (stream.readInt() == canvas.mapRenderer.player.id) {
                final short gold = stream.readShort();
                final short hours = stream.readShort();
                canvas.playerState.money = stream.readInt();
                stream.readInt();
                stream.readInt();
                // Each gain is only announced when it is positive.
                if (gold > 0) {
                    canvas.dialogs.showDialog(176, gold + "金币", 1, 0);
                }
                if (hours > 0) {
                    canvas.dialogs.showDialog(177, hours + "小时", 1, 0);
                }
            }
        } else {
            canvas.dialogs.showDialog(228, (String) null, 1, 0);
        }
    }

    public void drawGainDefault(CanvasPainter g) {
        drawSelectPanel(g, false);
    }

    /**
     * Fills the shared Actor2.DEFAULT, so its contents are replaced on every call; count is cut to
     * a byte, so 300 becomes 44.
     */
    public void drawItemGain(CanvasPainter g, int flag, int itemId, int count, int y) {
        if (flag >= 0) {
            g.setColor(16777096);
            Actor2.DEFAULT.setIdAndLevel(itemId, (byte) count);
            g.setColor(16777096);
            g.drawString("获得", 10, y, 20);
            canvas.drawItemName(g, 78, y, Actor2.DEFAULT, 20);
            canvas.drawItemIcon(g, 58, y, Actor2.DEFAULT);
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
        // Mode 12 is the only mode that passes false to readCounters.
        canvas.playerState.readCounters(stream, mode != 12);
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
                canvas.playerState.readSkillUpdate(data, stream, false, false);
                break;
            case 2:
            case 3:
            case 19:
                (containerKind == 3 ? canvas.playerState.skillSlotsC : canvas.playerState.bag).loadSlots(data, stream, true, 3);
                break;
            case 4:
                canvas.playerState.readUnits(data, stream, true);
                break;
            case 10:
                canvas.playerState.bag.readSlots(stream);
                break;
            case 13:
                (containerKind == 3 ? canvas.playerState.skillSlotsC : canvas.playerState.bag).readSlots(stream);
                break;
            case 14:
                // After its single-column rows, mode 14 reads a byte and a string and hands them
                // to setLabels.
                setLabels(stream.readByte(), data.readUtf());
                break;
            case 16:
            case 17:
                canvas.playerState.readUnits(data, stream, false);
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
        final int command = GameView.lastAction;
        // commands from 24592 upward select a bag slot directly
        if (command < canvas.playerState.bag.count + 24592 && command >= 24592) {
            // A tap on the slot already selected becomes a confirm; any other tap moves the
            // cursor. For example, sel 12 with 5 columns gives column 2 and row 2.
            final int sel = command - 24592;
            if (rowOffset + sel == slot) {
                GameView.lastAction = 23;
            } else if (columns != 0) {
                column = sel % columns;
                cursorRow = (sel - column) / columns;
            }
        }

        switch (GameView.lastAction) {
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
                if (canvas.playerState.bag.slots[slot].id > 0) {
                    // A slot whose stall flag is set sends a delist request; an unflagged slot
                    // opens the stall panel in mode 65 for that slot.
                    if (canvas.playerState.bag.decoder.getByte((byte) 1, slot) > 0) {
                        canvas.sendPacket(PacketHandler.packetFlagInt(false, slot), 1049008, -1);
                    } else {
                        canvas.farmScreen.setPendingMode(65);
                        canvas.farmScreen.slotIndex = slot;
                    }
                }
                break;
            case 84935084:
                switch (canvas.dialogResult) {
                    case 0:
                        cancel();
                        break;
                    default:
                        canvas.dialogs.dismiss();
                        break;
                }
                break;
            case 84935088:
                switch (canvas.dialogResult) {
                    case 0:
                        break;
                    default:
                        canvas.dialogs.dismiss();
                        break;
                }
                break;
            default:
                break;
        }

        GameScreen.setLeftKey("摆摊", 16751929, 0);
        // The center label follows the same flag test as confirm and is left off for an empty
        // slot.
        if (canvas.playerState.bag.slots[slot].id > 0) {
            if (canvas.playerState.bag.decoder.getByte((byte) 1, slot) > 0) {
                GameScreen.showBottomTextAt("下架", 16751929, 0);
            } else {
                GameScreen.showBottomTextAt("上架", 16751929, 0);
            }
        }
        GameScreen.setRightKey("返回", 16751929, 0);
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
        canvas.playerState.money = stream.readInt();
        canvas.playerState.points = stream.readInt();
    }

    /**
     * Target-selection grid over the bag with 8 columns. currentMode picks the title, the confirm
     * dialog, the packet and the left label among inlay (47), strengthen (89), unbind (105) and
     * refine (109, 115).
     */
    void drawFarm(CanvasPainter g) {
        canvas.drawPanel(g, GridMetrics.gridBase, GridMetrics.gridCellSize + 60, GridMetrics.gridBase + 30, GridMetrics.gridCellSize);
        drawTiledBackground(g, 0, Display.width, GridMetrics.gridBase + 30, GridMetrics.gridBase + 30 + GridMetrics.gridCellSize);
        drawTextGrid(g, canvas.playerState.bag, GridMetrics.gridGap + 10, 8, 4, true, false);
        switch (currentMode) {
            case 47:
                GameScreen.drawText(g, "【选择镶嵌的目标】", 15, GridMetrics.gridBase, 15893260, 1782066, 20);
                break;
            case 89:
                GameScreen.drawText(g, "【选择强化的目标】", 15, GridMetrics.gridBase, 15893260, 1782066, 20);
                break;
            case 105:
                GameScreen.drawText(g, "【选择解绑的目标】", 15, GridMetrics.gridBase, 15893260, 1782066, 20);
                break;
            case 109:
            case 115:
                GameScreen.drawText(g, "【选择炼化的目标】", 15, GridMetrics.gridBase, 15893260, 1782066, 20);
                break;
            default:
                break;
        }

        switch (GameView.lastAction) {
            case 4:
                // Back opens menu 23 in mode 115 and menu 24 in every other mode.
                if (currentMode == 115) {
                    canvas.backpackScreen.setPendingMode(23);
                } else {
                    canvas.backpackScreen.setPendingMode(24);
                }
                break;
            case 5:
            case 12:
            case 23:
                // The cursor cell is mapped through seed to a bag slot. Row 1, column 3 with no
                // offset is cell 11, and seed.charAt(11) gives the bag index stored there.
                selectedIndexHolder = cursorRow * 8 + column + rowOffset;
                if (selectedIndexHolder >= 0 && selectedIndexHolder < textBuffer.length()) {
                    selectedIndexHolder = textBuffer.charAt(selectedIndexHolder);
                    if (canvas.playerState.bag.slots[selectedIndexHolder].id > 0) {
                        switch (currentMode) {
                            case 47:
                                int socketCount = ItemDataTable.socketCount(canvas.playerState.bag.slots[selectedIndexHolder].timer);
                                // Ten sockets is the limit. Below it, the prompt joins the next
                                // level, the cost step and the rate with '|': socketCount 2 gives
                                // level 3 and expThresholds[3] - expThresholds[2].
                                if (socketCount >= 10) {
                                    canvas.dialogs.showDialog(250, null, 1, 0);
                                } else {
                                    int nextLevel = socketCount + 1;
                                    int successRate = GameScreen.expThresholds[nextLevel] - GameScreen.expThresholds[socketCount];
                                    int rateValue = (int) GameScreen.inlayRateTable[socketCount];
                                    String promptText = nextLevel + "|" + successRate + "|" + rateValue;
                                    canvas.dialogs.showDialog(107, promptText, 1, 1);
                                }
                                break;
                            case 89:
                                // In mode 89 the item at focusIndex2, not the chosen target,
                                // decides between dialogs 288 and 243.
                                if (canvas.playerState.bag.slots[focusIndex2].id == 1882587136) {
                                    canvas.dialogs.showDialog(288, null, 1, 1);
                                } else {
                                    canvas.dialogs.showDialog(243, null, 1, 1);
                                }
                                break;
                            case 105:
                                canvas.dialogs.showDialog(311, null, 1, 1);
                                break;
                            case 109:
                            case 115:
                                canvas.dialogs.showDialog(318, null, 1, 1);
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
                switch (canvas.dialogResult) {
                    case 0:
                        // A stateChanged of zero picks dialog 109; any other value picks 108.
                        if (canvas.playerState.stateChanged == 0) {
                            canvas.dialogs.showDialog(109, null, 1, 0);
                        } else {
                            canvas.dialogs.showDialog(108, null, 1, 0);
                        }
                        break;
                    default:
                        canvas.dialogs.dismiss();
                        break;
                }
                break;
            case 84935095:
                switch (canvas.dialogResult) {
                    case 0:
                        canvas.dialogs.showDialog(244, null, 1, 0);
                        break;
                    default:
                        canvas.dialogs.dismiss();
                        break;
                }
                break;
            case 84935149:
                switch (canvas.dialogResult) {
                    case 0:
                        canvas.dialogs.showDialog(289, null, 1, 0);
                        break;
                    default:
                        canvas.dialogs.dismiss();
                        break;
                }
                break;
            case 84935189:
                switch (canvas.dialogResult) {
                    case 0:
                        canvas.dialogs.showDialog(312, null, 1, 0);
                        break;
                    default:
                        canvas.dialogs.dismiss();
                        break;
                }
                break;
            case 84935208:
                switch (canvas.dialogResult) {
                    case 0:
                    {
                        // Levels are grouped in nines from level 1: y is the group of the current
                        // level and y2 the group after adding stateChanged. Level 8 with
                        // stateChanged 3 gives 7 and 10, which fall in groups 0 and 1, so dialog
                        // 324 opens with 6, twice stateChanged.
                        int y = canvas.playerState.bag.slots[selectedIndexHolder].starLevel() - 1;
                        int y2 = canvas.playerState.stateChanged + y;
                        int x = y % 9;
                        int x2 = y2 % 9;
                        y = (y - x) / 9;
                        y2 = (y2 - x2) / 9;
                        // With stateChanged 0 both groups match and only 321 opens; otherwise
                        // exactly one of 320, 323, 324 and 325 opens.
                        if (canvas.playerState.stateChanged == 0) {
                            canvas.dialogs.showDialog(321, null, 1, 0);
                        }

                        if (y == y2 && canvas.playerState.stateChanged == 1) {
                            canvas.dialogs.showDialog(320, "" + canvas.playerState.stateChanged * 2, 1, 0);
                        }

                        if (y == y2 && canvas.playerState.stateChanged > 1) {
                            canvas.dialogs.showDialog(323, "" + canvas.playerState.stateChanged * 2, 1, 0);
                        }

                        if (y + 1 == y2) {
                            canvas.dialogs.showDialog(324, "" + canvas.playerState.stateChanged * 2, 1, 0);
                        }

                        // The increment makes this test y2 > y + 1, so it covers jumps of two or
                        // more groups without overlapping the test above.
                        if (y2 > ++y) {
                            canvas.dialogs.showDialog(325, "" + canvas.playerState.stateChanged * 2, 1, 0);
                        }
                        break;
                    }
                    default:
                        canvas.dialogs.dismiss();
                        break;
                }
                break;
            default:
                break;
        }

        // The left label is drawn only when this frame did not return early above.
        switch (currentMode) {
            case 47:
                GameScreen.setLeftKey("镶嵌", 16751929, 0);
                break;
            case 89:
                GameScreen.setLeftKey("强化", 16751929, 0);
                break;
            case 105:
                GameScreen.setLeftKey("解绑", 16751929, 0);
                break;
            case 109:
            case 115:
                GameScreen.setLeftKey("炼化", 16751929, 0);
                break;
            default:
                break;
        }

        GameScreen.setRightKey("返回", 16751929, 0);
    }

    /*
     * Runs several grid-based item screens of one Scene: the player grid, a second slot grid, a
     * storage table, a farm text grid and an equipment pickup view. Each draw method runs every frame,
     * reads GameView.lastAction and draws its labels. A tap on the cell already under the cursor is
     * rewritten into action 5 before the action switch, so touch and key input follow the same path.
     * Results leave through setPendingMode, canvas.commands.open with itemIndex, sender commands or
     * packets sent through canvas. The read methods parse server streams into fields, or build Widget
     * dialogs stored in canvas.activeWidget, menuMid and menuBottom. All grid screens share column,
     * cursorRow and rowOffset, so a cell index is always cursorRow * cols + column + rowOffset.
     */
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
            cropData.readSlots(stream);
            canvas.playerState.bagPlacement = canvas.playerState.computeSetMask(cropData);
        }
    }

    /**
     * Stores the chosen index before requesting mode 3, so the next mode can read menuIndex.
     */
    public void openLoginStep(int index) {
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
        int cols = computeSelectionFlag(painter, canvas.playerState.bag, currentMode != 67);
        int idx = cursorRow * cols + column + rowOffset;
        int action = GameView.lastAction;
        // 触摸编号从 24592 开始对应格子
        if (action < canvas.playerState.bag.count + 24592 && action >= 24592) {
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
                if (currentMode == 67) {
                    setPendingMode(66);
                } else if (canvas.playerState.bag.slots[idx].id > 0) {
                    canvas.farmScreen.setPendingMode(5);
                    canvas.farmScreen.itemIndex = idx;
                }
                break;
            case 10:
                if (currentMode == 24) {
                    setPendingMode(65);
                }
                break;
            case 12:
            case 23:
                // On screen 67 a non-empty cell opens command 42 and an empty one sends command
                // 197; other screens open command 5 for non-empty cells only.
                if (currentMode == 67) {
                    if (canvas.playerState.bag.slots[idx].id > 0) {
                        canvas.farmScreen.setPendingMode(42);
                        canvas.farmScreen.itemIndex = idx;
                    } else {
                        canvas.dialogs.showDialog(197, null, 1, 0);
                    }
                } else if (canvas.playerState.bag.slots[idx].id > 0) {
                    canvas.farmScreen.setPendingMode(5);
                    canvas.farmScreen.itemIndex = idx;
                }
                break;
        }
        if (currentMode == 67) {
            // Registers item 23 over a 64x20 box centred on the bottom edge, the same code the
            // 12/23 case handles, so the bottom label works as a button.
            setItem(23, (Display.width >> 1) - 32, Display.height - 20, 64, 20);
            GameScreen.drawText(painter, "\u70b9\u51fb\u83dc\u5355", Display.width >> 1, Display.height - 20, 16751929, 0, 17);
            GameScreen.setLeftKey("\u5207\u6362\u5230\u4ed3\u5e93", 16751929, 0);
        } else {
            GameScreen.setLeftKey("\u83dc\u5355", 16751929, 0);
        }
        GameScreen.setRightKey("\u8fd4\u56de", 16751929, 0);
    }

    /**
     * Reads this player's rank, then resizes rankTable to the row count before reading the rows
     * into it.
     */
    public void readMenu(ResourceReader reader, DataInputStream stream) throws IOException {
        this.selfRank = stream.readInt();
        byte size = stream.readByte();
        this.rankTable.resize(size);
        this.rankTable.readRows(reader, stream);
    }

    /**
     * flagBits comes from stored key 708 (default 0) and also drives isEnabled;
     * PacketRequest.version is 1 exactly when bit 0x200 is clear.
     */
    public void readConfig() {
        flagBits = GameView.readInt(708, 0);
        PacketRequest.version = (flagBits & 0x200) == 0 ? (byte) 1 : (byte) 0;
        GameView.soundLevel = GameView.readInt(4865, 0);
    }

    /**
     * Opens the farm store (mode 103) for one of its actions on the farm: 0 sow (it lists the
     * seeds of the farm's store, skillSlotsE), 5 sell (the crops), 6 use (the tools); category
     * picks the items (filterBagItems), choiceIndex the action.
     */
    public void openFarmStore(int action) {
        this.category = action;
        this.choiceIndex = (byte) action;
        this.setPendingMode(103);
    }

    /**
     * 绘制农场界面
     * 显示农场中作物的种植和管理状态
     * @param painter 画布绘制器
     */
    void drawFarmStore(CanvasPainter painter) {
        // Eight columns, with 3 rows at width 640 and 4 otherwise; the frame height is rows * 24 +
        // 36, e.g. 132 for 4 rows.
        int cols = 8;
        int rows = Display.width == 640 ? 3 : 4;
        this.canvas.drawFrame(painter, GridMetrics.gridBase, GridMetrics.gridHeight, GridMetrics.gridRowSpan, rows * 24 + 36);
        painter.drawImageAligned(this.imageSet.getEntry(24), 15, GridMetrics.gridBase - 6, 20);
        drawTiledBackground(painter, 0, Display.width, GridMetrics.gridRowSpan, GridMetrics.gridRowSpan + 36 + rows * 24);
        drawTextGrid(painter, this.canvas.playerState.skillSlotsE, GridMetrics.gridRowSpan, cols, rows, true, true);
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
            if (value < this.canvas.playerState.skillSlotsE.count && this.canvas.playerState.skillSlotsE.slots[(char) value].id > 0) {
                itemName = this.canvas.playerState.skillSlotsE.slots[(char) value].id;
                itemType = this.canvas.playerState.skillSlotsE.slots[(char) value].level;
            }
            idx = value;
        }
        painter.setColor(0);
        painter.fillRect(0, Display.height - 28, Display.width, 28);
        GameScreen.drawText(painter, "\u519c\u573a\u5e01" + this.canvas.playerState.counters[2], Display.width >> 1, Display.height - 20 - 2, 16751929, 0, 17);
        GameScreen.setRightKey("\u8fd4\u56de", 16751929, 0);

        // The label follows choiceIndex; values 1, 4 and anything above 6 draw no label.
        switch (this.choiceIndex) {
            case 0:
                GameScreen.setLeftKey("\u64ad\u79cd", 16751929, 0);
                break;
            case 2:
                GameScreen.setLeftKey("\u6d47\u6c34", 16751929, 0);
                break;
            case 3:
                GameScreen.setLeftKey("\u9664\u866b", 16751929, 0);
                break;
            case 5:
                GameScreen.setLeftKey("\u552e\u5356", 16751929, 0);
                break;
            case 6:
                GameScreen.setLeftKey("\u4f7f\u7528", 16751929, 0);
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
                            int playerId = this.canvas.mapRenderer.player.id;
                            int mapId = this.canvas.mapRenderer.mapId;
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
                                this.startGold = this.canvas.playerState.counters[2];
                                this.canvas.sendPacket(PacketHandler.createSellPacket(546, idx, itemType), 1049095, -1);
                            }
                            break;
                        case 6:
                            if (itemName > 0) {
                                this.canvas.dialogs.showDialog(303, null, 1, 1);
                            }
                            break;
                    }
                }
                break;
            case 50331951:
                // Items whose id has 0x93 in bits 16 to 23 go through the use packet; all others
                // go through a trade packet whose grid type is bits 16 to 23 of lookupSubEntry.
                if ((0xFF0000 & itemName) == 0x930000) {
                    if (itemName == 1888682057) {
                        this.canvas.playerState.counters[2] += 100;
                    }
                    this.canvas.sendPacket(PacketHandler.createUsePacket((byte) 3, idx, 1), 1048636, -1);
                    break;
                } else {
                    byte gridType = (byte) (ItemDataTable.lookupSubEntry(itemName, 65) >> 16);
                    this.canvas.sendPacket(MapRenderer.createTradePacket(this.canvas.mapRenderer.player.id, gridType, this.canvas.mapRenderer.mapId, idx), 1049099, -1);
                    break;
                }
            // The large codes are replies to earlier requests: phase 0 runs the follow-up step,
            // any other phase clears the pending request.
            case 84934716:
                switch (this.canvas.dialogResult) {
                    case 0:
                        this.canvas.dialogs.toast(this.canvas.farmScreen.confirmTarget);
                        break;
                    default:
                        this.canvas.dialogs.dismiss();
                        break;
                }
                break;
            case 84935168:
                switch (this.canvas.dialogResult) {
                    case 0:
                        this.canvas.mapRenderer.updateQuestPoint(this.canvas.mapRenderer.mapId);
                        this.cancel();
                        break;
                    default:
                        this.canvas.dialogs.dismiss();
                        break;
                }
                break;
            case 84935175:
                switch (this.canvas.dialogResult) {
                    case 0:
                        // Reports the gain as decimal text; a balance of 150 against a startGold
                        // of 100 sends "50".
                        this.canvas.dialogs.showDialog(302, "" + (this.canvas.playerState.counters[2] - this.startGold), 1, 0);
                        break;
                    default:
                        this.canvas.dialogs.dismiss();
                        break;
                }
                break;
            case 84935179:
                switch (this.canvas.dialogResult) {
                    case 0:
                        this.canvas.mapRenderer.updateQuestPoint(this.canvas.mapRenderer.mapId);
                        this.canvas.mapRenderer.placeGoalSprite();
                        this.canvas.dialogs.showDialog(304, null, 1, 0);
                        break;
                    default:
                        this.canvas.dialogs.dismiss();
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
        widget.showCommand(this.canvas.loadingImage, 13);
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
        // The finished widget replaces canvas.activeWidget.
        this.canvas.activeWidget = widget;
    }

    /**
     * A setting is enabled when its bit in flagBits is clear; flagBits 0b101 makes index 1
     * enabled and 0 and 2 not. Java masks the shift to 5 bits, so index 32 tests bit 0.
     */
    public boolean isEnabled(int index) {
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
        // Works like drawMenu but on canvas.playerState.skillSlotsC: confirm opens command 43 for a non-empty
        // slot, and action 8 switches to mode 24.
        int cols = computeSelectionFlag(painter, this.canvas.playerState.skillSlotsC, true);
        int idx = cursorRow * cols + column + rowOffset;
        int action = GameView.lastAction;
        if (action < canvas.playerState.bag.count + 24592 && action >= 24592) {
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
                if (this.canvas.playerState.skillSlotsC.slots[idx].id > 0) {
                    this.canvas.farmScreen.setPendingMode(43);
                    this.canvas.farmScreen.itemIndex = idx;
                }
                break;
            case 8:
                setPendingMode(24);
                break;
        }
        // The menu label is drawn only while the cursor is on an occupied slot.
        if (this.canvas.playerState.skillSlotsC.slots[idx].id > 0) {
            GameScreen.setLeftKey("\u83dc\u5355", 16751929, 0);
        }
        GameScreen.setRightKey("\u8fd4\u56de", 16751929, 0);
    }

    /**
     * Stores the round and pool in shared state and keeps mapType, fee and betStatus. It then
     * builds two widgets: a list (template 8) with one row per bet option, and an amount input
     * (template 11).
     */
    public void readBetting(ResourceReader reader, DataInputStream stream) throws IOException {
        this.canvas.playerState.betRound = stream.readInt();
        this.canvas.playerState.betPool = stream.readInt();
        this.mapType = stream.readByte();
        this.fee = stream.readInt();
        this.betStatus = stream.readByte();
        String teamName = reader.readUtf();
        Widget widget = new Widget(this, this.canvas);
        widget.showCommand(this.canvas.loadingImage, 8);
        widget.itemById(0).setText(teamName);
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
        this.canvas.menuMid = widget;
        Widget betWidget = new Widget(this, this.canvas);
        betWidget.showCommand(this.canvas.loadingImage, 11);
        betWidget.itemById(0).setText(teamName);
        betWidget.itemById(1).setText("\u4e0b\u6ce8\u91d1\u5e01\u6570:");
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
        this.canvas.menuBottom = betWidget;
        // The two panels go to menuMid and menuBottom, and menuIndex is reset to 0.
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
        this.flagged = new byte[this.canvas.playerState.bag.count];
        this.dataBuf = new byte[this.canvas.playerState.bag.count];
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
                if (this.bagItems.slots[idx].id > 0) {
                    this.canvas.farmScreen.setPendingMode(41);
                    this.canvas.farmScreen.itemIndex = idx;
                }
                break;
        }
        setItem(23, (Display.width >> 1) - 32, Display.height - 20, 64, 20);
        GameScreen.drawText(painter, "\u70b9\u51fb\u83dc\u5355", Display.width >> 1, Display.height - 20, 16751929, 0, 17);
        GameScreen.setLeftKey("\u5207\u6362\u5230\u80cc\u5305", 16751929, 0);
        GameScreen.setRightKey("\u8fd4\u56de", 16751929, 0);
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
            if (this.canvas.mapRenderer.sprites[i].kind == 1) {
                this.liveCount++;
            }
        }
        this.hireList.resize(this.liveCount);
        if (this.liveCount > 0) {
            int j = 0;
            for (int i = 1; i < 1024; i++) {
                if (this.canvas.mapRenderer.sprites[i].kind == 1) {
                    // The cast relies on every kind-1 sprite being a PetSprite. Each row stores
                    // name in column 1 and id in column 0, and flags, the seat in the player's
                    // team (0 the leader, -1 none), level and the first value in byte columns 6,
                    // 5, 4 and 2.
                    PetSprite slave = (PetSprite) this.canvas.mapRenderer.sprites[i];
                    if ((slave.flags & 0x40) == 0) {
                        this.hireList.setString(1, j, slave.name);
                        this.hireList.setInt(0, j, slave.id);
                        this.hireList.setByte((byte) 6, j, slave.flags);
                        this.hireList.setByte((byte) 5, j, (byte) (this.canvas.playerState.isTeamMember(slave.id) ? this.canvas.playerState.skillBag.findInt(0, slave.id) : -1));
                        this.hireList.setByte((byte) 4, j, slave.level);
                        this.hireList.setByte((byte) 2, j, (byte) slave.stats[0]);
                        j++;
                    }
                }
            }
            // The second pass appends the sprites with flag 0x40 set after all the others; within
            // each group, rows keep slot order.
            for (int i = 1; i < 1024; i++) {
                if (this.canvas.mapRenderer.sprites[i].kind == 1) {
                    PetSprite slave = (PetSprite) this.canvas.mapRenderer.sprites[i];
                    if ((slave.flags & 0x40) != 0) {
                        this.hireList.setString(1, j, slave.name);
                        this.hireList.setInt(0, j, slave.id);
                        this.hireList.setByte((byte) 6, j, slave.flags);
                        this.hireList.setByte((byte) 5, j, (byte) (this.canvas.playerState.isTeamMember(slave.id) ? this.canvas.playerState.skillBag.findInt(0, slave.id) : -1));
                        this.hireList.setByte((byte) 4, j, slave.level);
                        this.hireList.setByte((byte) 2, j, (byte) slave.stats[0]);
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
        int count = this.canvas.playerState.skillSlotsD.count;
        int cols = computeSelectionFlag(painter, this.canvas.playerState.skillSlotsD, false);
        int rows = this.rowOffset + cursorRow * cols + column;
        int action = GameView.lastAction;
        if (action < this.canvas.playerState.skillSlotsD.count + 24592 && action >= 24592) {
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
                this.canvas.dialogs.showDialog(137, null, 1, 1);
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
                this.canvas.dialogs.showDialog(141, null, 1, 0);
                break;
        }
        // The header sits below the colA and colB offsets plus 30 pixels, and the slot row starts
        // 25 pixels below the header.
        int y = TradeLayout.panelGap + 10 + TradeLayout.panelLabelTop + 20;
        this.canvas.drawPanel(painter, y, 46, y + 20, 26);
        GameScreen.drawText(painter, "\u3010\u9009\u62e9\u62fe\u53d6\u7684\u88c5\u5907\u3011", 15, y, 15893260, 1782066, 20);
        y += 25;
        // Draws cols boxes 20 pixels apart from x = 10. Only slots holding an item with id > 0 get
        // a touch area from 28688 and an icon.
        for (int i = 0; i < cols; i++) {
            int x = 10 + i * 20;
            painter.setColor(0);
            painter.fillRect(x + 1, y + 1, 18, 18);
            painter.setColor(6049341);
            painter.fillRect(x + 2, y + 2, 16, 16);
            if (i < this.canvas.playerState.skillSlotsD.count && this.canvas.playerState.skillSlotsD.slots[i].id > 0) {
                setItem(28688 + i, x, y, 16, 16);
                this.canvas.drawItemIcon(painter, x, y, this.canvas.playerState.skillSlotsD.slots[i].id, this.canvas.playerState.skillSlotsD.slots[i].level);
                this.canvas.drawCursor(painter, x, y, 16, 16, 16711680);
            }
            // The focus border shows in 8 of every 16 frames, and only while focus is on the
            // equipment row.
            if (this.hintCount == i && GameView.frameCount % 16 < 8 && !this.inSelection) {
                this.canvas.drawCursor(painter, x, y, 16, 16, 15893260);
            }
        }
        int x = 10 + this.hintCount * 20;
        // The detail grid for the focused slot is drawn 20 pixels below it, and only in equipment
        // mode.
        if (!this.inSelection) {
            this.canvas.drawItemTip(painter, x, y + 20, this.canvas.playerState.skillSlotsD, this.hintCount, true, false);
        }
        GameScreen.setLeftKey("\u9009\u62e9", 16751929, 0);
        GameScreen.setRightKey("\u63d0\u4ea4", 16751929, 0);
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
                widget.showCommand(this.canvas.loadingImage, price ? 12 : 3);
                Widget2 info = widget.itemById(0);
                info.writeAll(113, 124);
                info.setText(regName);
                // heightRef packs three flags: fee 1, pending 2, signed up 4. Type 2 with the
                // marker text in the name gives 5.
                info.heightRef = (price ? 1 : 0) +
                        (pending ? 2 : 0) +
                        (signedUp ? 4 : 0);
            } else {
                widget.showCommand(this.canvas.loadingImage, price ? 11 : 2);
                Widget2 info = widget.itemById(0);
                info.setText(regName);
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
            // The widget is stored as menuMid only when type2 is positive; otherwise the
            // current panel is left unchanged.
            this.canvas.menuMid = widget;
        }
    }

    /* ========== 数组映射方法 ========== */

    /**
     * 从数组末尾倒数取值并加上偏移
     * 
     * @param position 位置索引
     * @return 对应的值
     */
    /**
     * Reads frameOffsets from the end, counted by indexTable's length. With 14 entries, index 0
     * reads frameOffsets[13], which is 14 or 11, plus MainLayout.extraOffset. The computed position
     * must fall within 0..13.
     */
    public int mapSlot(int position) {
        // Reads the array from its end: position 0 gives the last element plus
        // MainLayout.extraOffset. position must lie between 0 and length - 1.
        return frameOffsets[frameOffsets.length - 1 - position] + MainLayout.extraOffset;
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
        if (act < 34832 + canvas.playerState.units.length && act >= 34832) {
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
                GameScreen.setLeftKey("\u8d2d\u4e70", 16751929, 0);
                GameScreen.showBottomTextAt("\u67e5\u770b\u5c5e\u6027", 16751929, 0);
                break;
            case 91:
            case 93:
                GameScreen.setLeftKey("\u6446\u644a", 16751929, 0);
                // The non-short-circuit | reads both price arrays at selectedIndex, so both arrays
                // must be at least as long as pets; either price above zero counts as listed.
                if (canvas.playerState.slotHits[this.selectedIndex] > 0 | canvas.playerState.slotTotals[this.selectedIndex] > 0)
                    GameScreen.showBottomTextAt("\u4e0b\u67b6", 16751929, 0);
                else
                    GameScreen.showBottomTextAt("\u4e0a\u67b6", 16751929, 0);
                break;
            case 26:
                // Mode 26 sets its keys only for an occupied slot with a positive id, so an empty
                // slot keeps whatever keys were already set.
                if (canvas.playerState.units[this.selectedIndex] != null && canvas.playerState.units[this.selectedIndex].objectId > 0) {
                    GameScreen.setLeftKey("\u83dc\u5355", 16751929, 0);
                    // Bit value 2 of the pet's flags chooses the middle key label here, and it
                    // also chooses the dialog on confirm and in result 84935136.
                    boolean food = (canvas.playerState.units[this.selectedIndex].flags & 2) > 0;
                    if (food)
                        GameScreen.showBottomTextAt("\u6d88\u98df", 16751929, 0);
                    else
                        GameScreen.showBottomTextAt("\u541e\u566c", 16751929, 0);
                }
        }

        PacketChunk out;
        // Dispatches on lastAction after the tap rewrite above, so a second tap lands in case 23.
        switch (GameView.lastAction) {
            case 13:
            case 22:
                this.selectedIndex = (byte) GameView.nextIndex(this.selectedIndex, canvas.playerState.units.length, true);
                break;
            case 12:
            case 23:
                // Confirm does nothing on an empty slot or on a slot whose id is not positive.
                if (canvas.playerState.units[this.selectedIndex] != null && canvas.playerState.units[this.selectedIndex].objectId > 0) {
                    switch (this.currentMode) {
                        case 26:
                            int pLv = canvas.playerState.units[this.selectedIndex].flags & 2;
                            boolean opLv = pLv > 0;
                            // The level splits into a tier, level / 9, and a step within that
                            // tier, level % 9; the switch below turns the step into the percentage
                            // shown.
                            int firstFloor = canvas.playerState.units[this.selectedIndex].width % 9;
                            int floor = canvas.playerState.units[this.selectedIndex].width / 9;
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
                                canvas.dialogs.showDialog(279, (String) null, 1, 1);
                            } else {
                                // The argument joins the percentage and the tier label with '|'.
                                // For level 20 it becomes "70%|" followed by rankLabels[2].
                                canvas.dialogs.showDialog(276, firstFloor + "%" + '|' + this.rankLabels[floor], 1, 1);
                            }
                            break;
                        case 91:
                        case 93:
                            // A listed pet sends packet 1049008 carrying its index. An unlisted
                            // pet that is the battle pet gets dialog 246 instead; any other pet
                            // opens menuScene mode 68.
                            if (canvas.playerState.slotHits[this.selectedIndex] > 0 | canvas.playerState.slotTotals[this.selectedIndex] > 0)
                                canvas.sendPacket(PacketHandler.packetFlagInt(true, this.selectedIndex), 1049008);
                            else if (this.selectedIndex == canvas.playerState.activeIndex)
                                canvas.dialogs.showDialog(246, (String) null, 1, 0);
                            else
                                canvas.farmScreen.setPendingMode(68);
                            break;
                        // Mode 94 opens menuScene mode 69 with shopMode true, while the left key
                        // in mode 26 opens mode 27 with shopMode false; both must be set together
                        // because menuScene reads the flag.
                        case 94:
                            canvas.farmScreen.setPendingMode(69);
                            canvas.farmScreen.shopMode = true;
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
                if (canvas.playerState.units[this.selectedIndex] != null && canvas.playerState.units[this.selectedIndex].objectId > 0) {
                    switch (this.currentMode) {
                        case 94:
                            // Shows the gold price when it is positive and otherwise the copper
                            // price, each followed by its one-character suffix.
                            String gold = canvas.playerState.slotHits[this.selectedIndex] > 0 ? canvas.playerState.slotHits[this.selectedIndex] + "\u91d1" : canvas.playerState.slotTotals[this.selectedIndex] + "\u94dc";
                            canvas.dialogs.showDialog(268, gold, 1, 1);
                            break;
                        case 26:
                            canvas.farmScreen.setPendingMode(27);
                            canvas.farmScreen.shopMode = false;
                            break;
                        case 91:
                        case 93:
                            // In modes 91 and 93 the left key sends packet 1049004 built from byte
                            // 1 and true, whatever the selected pet's price.
                            canvas.sendPacket(PacketHandler.packetByteFlag((byte) 1, true), 1049004, -1);
                    }
                }
                break;
            case 11:
            case 21:
                this.selectedIndex = (byte) GameView.prevIndex(this.selectedIndex, canvas.playerState.units.length, true);
                break;
            case 50331925:
                // A level that is an exact multiple of 9 shows dialog 282. Otherwise menuScene is
                // set to mode 27 and this screen is scheduled for mode 26.
                if (canvas.playerState.units[this.selectedIndex].width % 9 == 0)
                    canvas.dialogs.showDialog(282, (String) null, 1, 0);
                else {
                    canvas.farmScreen.currentMode = 27;
                    canvas.backpackScreen.setPendingMode(26);
                }
                break;
            case 50331927:
                canvas.dialogs.showDialog(280, (String) null, 1, 1);
                break;
            case 50331928:
                // Both sends use the selected pet index (selectedIndex) and tag it with a
                // different character per request.
                canvas.sendPacket(PacketHandler.packetCharInt('i', (int) canvas.backpackScreen.selectedIndex), 1049136, -1);
                break;
            case 50331924:
                canvas.sendPacket(PacketHandler.packetCharInt('p', (int) canvas.backpackScreen.selectedIndex), 1049056, -1);
                break;
            case 84935084:
                // Dialog result 0 leaves this screen; any other choice only closes the dialog.
                switch (canvas.dialogResult) {
                    case 0:
                        this.cancel();
                        break;
                    default:
                        canvas.dialogs.dismiss();
                }
                break;
            case 84935088:
                // Result 0 zeroes both prices of the selected slot locally, without sending a
                // packet.
                switch (canvas.dialogResult) {
                    case 0:
                        for (int i = 0; i < canvas.playerState.units.length; ++i) {
                            canvas.playerState.slotHits[this.selectedIndex] = 0;
                            canvas.playerState.slotTotals[this.selectedIndex] = 0;
                        }
                        break;
                    default:
                        canvas.dialogs.dismiss();
                }
                break;
            case 84934700:
                switch (canvas.dialogResult) {
                    case 0:
                        canvas.dialogs.showDialog(27, (String) null, 1, 0);
                        break;
                    default:
                        canvas.dialogs.dismiss();
                }
                break;
            case 84935216:
                // Result 22 shows dialog 342 both here and in case 84935136 below.
                switch (canvas.dialogResult) {
                    case 0:
                        canvas.dialogs.showDialog(281, (String) null, 1, 0);
                        break;
                    case 22:
                        canvas.dialogs.showDialog(342, (String) null, 1, 0);
                        break;
                    default:
                        canvas.dialogs.dismiss();
                }
                break;
            case 84935136:
                switch (canvas.dialogResult) {
                    case 0:
                        int floor = canvas.playerState.units[this.selectedIndex].width / 9;
                        // Here the tier is counted from the level below an exact multiple of 9.
                        // For example, level 18 gives 18 / 9 = 2, but because 18 % 9 = 0 it is
                        // lowered to 1 before rankLabels is read.
                        boolean opFloor = canvas.playerState.units[this.selectedIndex].width % 9 == 0;
                        int pLv = canvas.playerState.units[this.selectedIndex].flags & 2;
                        boolean plv = pLv > 0;
                        // The flag bit replaces the tier dialog with fixed text.
                        if (plv) {
                            canvas.dialogs.toast("\u541e\u566c\u5931\u8d25\u65e0\u6cd5\u51fa\u6218...");
                        } else {
                            if (opFloor) {
                                --floor;
                            }

                            canvas.dialogs.showDialog(277, "" + this.rankLabels[floor], 1, 0);
                        }
                        break;
                    case 22:
                        canvas.dialogs.showDialog(342, (String) null, 1, 0);
                        break;
                    default:
                        canvas.dialogs.dismiss();
                }
                break;
            case 50331916:
                // Sends the stored itemId together with the selected pet index.
                out = PacketHandler.packet16820(this.itemId, this.selectedIndex);
                canvas.sendPacket(out, 1048620, -1);
                break;
            case 50331990:
                out = this.buildQuery();
                // Sends the query from buildQuery and passes this screen and mode 75 along with the
                // send.
                canvas.sendPacket(out, 1048986, canvas.backpackScreen, 75, 0);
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
                // Only bonus results of kind 3 or 4 carry a container block. readContainers consumes it,
                // and a non-zero return sets active2.
                if (this.hasBonus && (this.resultKind == 3 || this.resultKind == 4))
                    this.active2 = canvas.playerState.readContainers(in, stream) != 0;
            }
        }

    }

    /**
     * Builds the option list of rebirth step lastIndex after reset and puts focusIndex on it: step
     * 0 the races, 1 the portraits and 2 the classes of the race chosen at step 0 (marriageKindB).
     * The method writes indexes 0 to 4, so both arrays must hold at least five entries. Every used
     * id ends up offset by 100, and unused slots stay at -1.
     */
    public void initOptions() {
        this.reset();
        this.entryKinds[0] = -1;
        this.entryKinds[1] = -1;
        this.entryKinds[2] = -1;
        this.entryKinds[3] = -1;
        this.entryKinds[4] = -1;
        this.labels[0] = "\u91cd\u751f\u4e3a";
        this.labels[1] = "\u91cd\u751f\u4e3a";
        this.labels[2] = "\u91cd\u751f\u4e3a";
        this.labels[3] = "\u91cd\u751f\u4e3a";
        // The fifth label gets its prefix only for role type 5, the only case that uses a fifth
        // entry.
        if (canvas.mapRenderer.player.position == 5) {
            this.labels[4] = "\u91cd\u751f\u4e3a";
        }

        switch (this.lastIndex) {
            case 0:
                // Mode 0 lists role ids in the order 3, 1, 2, 4, so each role's preselected
                // position follows that order. For example, role 1 sits at index 1 and role 3 at
                // index 0.
                this.entryKinds[0] = 3;
                this.entryKinds[1] = 1;
                this.entryKinds[2] = 2;
                this.entryKinds[3] = 4;
                this.labels[0] += this.getRaceName(3);
                this.labels[1] += this.getRaceName(1);
                this.labels[2] += this.getRaceName(2);
                this.labels[3] += this.getRaceName(4);
                // Preselect the entry that matches the current role
                switch (canvas.mapRenderer.player.position) {
                    case 1:
                        this.focusIndex = 1;
                        break;
                    case 2:
                        this.focusIndex = 2;
                        break;
                    case 3:
                        this.focusIndex = 0;
                        break;
                    case 4:
                        this.focusIndex = 3;
                        break;
                    case 5:
                        this.focusIndex = 4;
                        break;
                    default:
                        break;
                }
                this.optionCount = 4;
                // Role type 5 adds itself as a fifth entry, which matches focusIndex 4 set
                // above.
                if (canvas.mapRenderer.player.position == 5) {
                    this.entryKinds[4] = 5;
                    this.labels[4] += this.getRaceName(5);
                    this.optionCount = 5;
                }
                break;
            case 1:
                this.focusIndex = 0;
                this.optionCount = 3;
                // Race 3 maps to group 0, race 1 to group 2, and any other race to race - 1, as
                // drawEntryList's portraits do. Each group spans six ids, three per gender. For
                // example, race 2 with gender 1 gives 1*6 + 3 + i, which is 9 to 11 and becomes
                // 109 to 111 after the offset below. Labels keep only their prefix in this mode.
                int group = this.marriageKindB == 3 ? 0 : this.marriageKindB == 1 ? 2 : this.marriageKindB - 1;
                for (int i = 0; i < 3; i++) {
                    this.entryKinds[i] = group * 6 + canvas.mapRenderer.player.sex * 3 + i;
                }
                break;
            case 2:
                this.focusIndex = 0;
                // Mode 2 lists the two classes of the chosen race. An unlisted race leaves both
                // ids at -1, but optionCount is still 2, so the loop below turns them into 99.
                switch (this.marriageKindB) {
                    case 1:
                        this.entryKinds[0] = 2;
                        this.entryKinds[1] = 3;
                        this.labels[0] += this.getClassName(2);
                        this.labels[1] += this.getClassName(3);
                        break;
                    case 2:
                        this.entryKinds[0] = 1;
                        this.entryKinds[1] = 3;
                        this.labels[0] += this.getClassName(1);
                        this.labels[1] += this.getClassName(3);
                        break;
                    case 3:
                        this.entryKinds[0] = 1;
                        this.entryKinds[1] = 2;
                        this.labels[0] += this.getClassName(1);
                        this.labels[1] += this.getClassName(2);
                        break;
                    case 4:
                        this.entryKinds[0] = 4;
                        this.entryKinds[1] = 3;
                        this.labels[0] += this.getClassName(4);
                        this.labels[1] += this.getClassName(3);
                        break;
                    case 5:
                        this.entryKinds[0] = 5;
                        this.entryKinds[1] = 2;
                        this.labels[0] += this.getClassName(5);
                        this.labels[1] += this.getClassName(2);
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
            this.entryKinds[i] += 100;
        }
    }

    /**
     * Draws one page of the friend table starting at counterB and handles paging and selection.
     * cursorIndex is absolute, and counterB is moved just enough to keep the cursor on the page.
     */
    void drawFriendList(CanvasPainter g) {
        canvas.drawPanel(g, 0, Display.height, 24, Display.height - 24);
        GameScreen.drawText(g, "\u597d\u53cb\u5217\u8868", 20, 0, 16751929, 0, 20);
        g.setColor(16777096);
        // Rows start 20 below the 24-pixel header and are 20 pixels tall each.
        int y = 24 + 20;
        int height = 20;
        int rowCount = canvas.playerState.sideTable.rowCount;
        if (rowCount == 0) {
            g.drawString("\u8fd8\u6ca1\u6709\u6dfb\u52a0\u597d\u53cb", 10, y, 20);
        } else {
            int j = this.counterB;

            for (int shown = 0; j < rowCount && shown < ListLayout.pageSize; ++j) {
                // The region id counts visible rows from the top of the page; the tap handler
                // below adds counterB to get the absolute index back.
                this.setItem(34832 + shown, 0, y, Display.width - 30, height);
                // Column 8 above zero marks the friend as online, and column 9 holds the relation
                // mask.
                int status = canvas.playerState.sideTable.getShort((short) 8, j);
                boolean onLine = status > 0;
                byte relationMask = canvas.playerState.sideTable.getByte((byte) 9, j);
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

                g.drawString(canvas.playerState.sideTable.getString(1, j) + tag, 10, y, 20);
                ++shown;
                y += height;
            }

            // Regions 19 and 20 sit at the top and bottom right and reuse the step-up and
            // step-down action codes in the switch below.
            this.setItem(19, Display.width - 30, 40, 30, 30);
            this.setItem(20, Display.width - 30, ListLayout.pageSize * height + 40 - 30, 30, 30);
            // The scroll bar is sized from the offset, the page size and the total row count,
            // across the height of the page.
            canvas.drawScrollBar(g, this.counterB, ListLayout.pageSize, rowCount, Display.width - 8 - 2, 40, 8, ListLayout.pageSize * height);
            Widget2.drawShadedBar(g, PanelLayout.thirdWidth, PanelLayout.bottomY, 10, 4, 16776960, 16753920);
            Widget2.drawShadedBar(g, PanelLayout.rightX, PanelLayout.bottomY, 10, 6, 16776960, 16753920);
            // Regions 11 and 13 reuse the page-back and page-forward action codes.
            this.setItem(11, PanelLayout.leftPad, PanelLayout.bottomPad, 32, 32);
            this.setItem(13, PanelLayout.rightPad, PanelLayout.bottomPad, 32, 32);
            int bottomHeight = 60;
            int bottomY = Display.height - 40 - bottomHeight;
            canvas.drawBottomPanel(g, 0, bottomY, Display.width, bottomHeight);
            g.setColor(16777096);
            canvas.playerState.drawSideEntry(g, bottomY, this.cursorIndex);
        }

        if (rowCount != 0 && (this.cursorIndex >= canvas.playerState.sideTable.rowCount || canvas.playerState.sideTable.getShort((short) 8, this.cursorIndex) > 0))
            GameScreen.setLeftKey("\u83dc\u5355", 16751929, 0);

        GameScreen.setLeftKey("\u83dc\u5355", 16751929, 0);
        GameScreen.setRightKey("\u8fd4\u56de", 16751929, 0);
        canvas.chatScreen.drawMessages(g, MainLayout.tickerY, 3);
        int act = GameView.lastAction;
        if (act < 34832 + canvas.playerState.sideTable.rowCount && act >= 34832) {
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
                canvas.farmScreen.setPendingMode(28);
                break;
            case 11:
            case 21:
                // Pages back by a full page when possible and otherwise goes to 0. For example,
                // with pageRows 8 and counterB 5, the offset becomes 0 and the cursor moves there
                // too.
                if (this.counterB - ListLayout.pageSize >= 0) {
                    this.counterB = this.counterB - ListLayout.pageSize;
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
                if (this.cursorIndex >= this.counterB + ListLayout.pageSize) {
                    ++this.counterB;
                }
                break;
            case 13:
            case 22:
                // Pages forward only if at least one row lies beyond the current page, and places
                // the cursor on the new first row.
                if (this.counterB + ListLayout.pageSize < rowCount) {
                    this.counterB = this.counterB + ListLayout.pageSize;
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
        this.reset();
        this.entryKinds[0] = -1;
        this.entryKinds[1] = -1;
        this.labels[0] = "\u7b7e\u8ba2\u751f\u6b7b\u72b6";
        this.labels[1] = "\u89c4\u5219\u89e3\u8bfb";
        this.optionCount = 2;
    }

    /**
     * Draws a 2 by 3 grid whose cells are numbered row * 3 + col. All six cells get a touch
     * region, but only cells 0 to 4 are filled or accepted as taps. A cell that is occupied opens
     * a menu; otherwise findFreeSlot maps it to a mercenary index for the release and
     * remaining-time actions.
     */
    void drawTeamMembers(CanvasPainter g) {
        canvas.fillPanel(g, 0, 0, Display.width, Display.height);
        g.setColor(0);
        g.drawString("\u961f\u4f0d\u6210\u5458", Display.width >> 1, 10, 17);
        int count = 0;

        int row;
        int col;
        for (row = 0; row < 2; ++row) {
            for (col = 0; col < 3; ++col) {
                int index = row * 3 + col;
                int x = col * ScreenLayout3.tileWidth;
                int y = row * ScreenLayout3.barWidth + 40;
                this.setItem(34832 + index, x, y, ScreenLayout3.tileWidth, ScreenLayout3.barWidth);
                if (row * 3 + col == this.hoverIndex) {
                    // Blinking selection corners
                    int dt = GameView.frameCount % 8 < 3 ? 2 : 0;
                    g.drawImageAligned(this.imageSet.getEntry(197), x, y, 20);
                    GameView.drawImageAt(this.imageSet.getEntry(197), x + ScreenLayout3.tileWidth, y + ScreenLayout3.barWidth, 40, 3);
                    g.drawImageAligned(this.imageSet.getEntry(198), x + ScreenLayout3.tileWidth - dt, y + dt, 24);
                    GameView.drawImageAt(this.imageSet.getEntry(198), x + dt, y + ScreenLayout3.barWidth - dt, 36, 3);
                }

                if (index < 5) {
                    int v = canvas.playerState.skillBag.getIntValue(0, index);
                    // With teamId 0, cell 0 shows the player's own id instead of team row 0.
                    if (canvas.playerState.teamId == 0 && index == 0) {
                        this.drawSeatCell(g, col, row, canvas.mapRenderer.player.id, count);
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
        if (this.hoverIndex < 5 && canvas.playerState.skillBag.getIntValue(0, this.hoverIndex) > 0 || canvas.playerState.partySlots.length == 0) {
            GameScreen.setLeftKey("\u83dc\u5355", 16751929, 0);
        } else {
            // col is reused here to hold the mercenary index from findFreeSlot, and it is
            // bounds-checked before use.
            col = this.findFreeSlot(this.hoverIndex);
            if (col >= 0 && col < canvas.playerState.partySlots.length) {
                GameScreen.setLeftKey("\u89e3\u96c7", 16751929, 0);
                GameScreen.showBottomTextAt("\u5269\u4f59\u65f6\u95f4", 16751929, 0);
            }
        }

        GameScreen.setRightKey("\u8fd4\u56de", 16751929, 0);
        // Remembers the hover index from before input, so the end of the method can reset
        // holdCounter when it changed.
        row = this.hoverIndex;
        switch (GameView.lastAction) {
            case 4:
                this.cancel();
                break;
            case 5:
            case 12:
                if (this.hoverIndex < 5 && canvas.playerState.skillBag.getIntValue(0, this.hoverIndex) > 0) {
                    canvas.farmScreen.setPendingMode(8);
                    break;
                }

                if (canvas.playerState.partySlots.length == 0) {
                    break;
                }

                col = this.findFreeSlot(this.hoverIndex);
                if (col >= 0 && col < canvas.playerState.partySlots.length) {
                    canvas.dialogs.showDialog(365, (String) null, 1, 1);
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
                        canvas.dialogs.showDialog(374, "" + this.scrollX, 1, 0);
                        break;
                    default:
                        canvas.dialogs.dismiss();
                }
                break;
            case 84935219:
                switch (canvas.dialogResult) {
                    case 0:
                        canvas.dialogs.showDialog(366, (String) null, 1, 0);
                        break;
                    default:
                        canvas.dialogs.dismiss();
                }
                break;
            case 23:
                // Action 23 on an occupied cell or with no mercenaries does nothing.
                if (this.hoverIndex < 5 && canvas.playerState.skillBag.getIntValue(0, this.hoverIndex) > 0) {
                    break;
                }

                if (canvas.playerState.partySlots.length == 0) {
                    break;
                }

                col = this.findFreeSlot(this.hoverIndex);
                if (col >= 0 && col < canvas.playerState.partySlots.length) {
                    GameScreen target = this.canvas;
                    int memberId = canvas.playerState.partySlots[col].moveStep;
                    // The packet carries the mercenary id followed by two zero bytes, and is sent
                    // under code 1049149.
                    PacketChunk out = new PacketChunk(16793);
                    out.writeInt(memberId);
                    out.writeByte(0);
                    out.writeByte(0);
                    target.sendPacket(out, 1049149, -1);
                }
                break;
            case 50332013:
                col = this.findFreeSlot(this.hoverIndex);
                // Sends a packet built by createPacket from the mercenary id and 2 under code
                // 1049139.
                this.canvas.sendPacket(this.createPacket(this.canvas.playerState.partySlots[col].moveStep, 2, false), 1049139);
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
        canvas.playerState.rewardPoints = stream.readInt();
        String want = in.readUtf();
        Widget w = new Widget(this, canvas);
        w.showPage(canvas.loadingImage, 45, ",265,218");
        canvas.activeWidget = w;
        w.caption = "\u9009\u62e9";
        w.selectLabel = " ";
        if (this.rewardCount == 0) {
            w.itemById(2).getNode().mode = 2;
        } else {
            w.itemById(2).setTextForMode("\u9886\u53d6\u5956\u52b1(\u6570\u91cf" + this.rewardCount + ")");
        }

        w.itemById(0).writeAll(180, canvas.playerState.rewardPoints);
        w.itemById(4).setTextForMode(want);
        w.originY = 10;
        w.setHeightSpec(LayoutFromBottom10.LAYOUT_TOP_10);
        // Runs after all items and the layout spec are set, so the selection is computed on the
        // finished page.
        w.resetSelection();
    }

    public void setupCannonOptions() {
        this.reset();
        this.entryKinds[0] = -1;
        this.entryKinds[1] = -1;
        this.labels[0] = "\u5360\u636e\u9f99\u864e\u70ae";
        this.labels[1] = "\u89c4\u5219\u89e3\u8bfb";
        this.optionCount = 2;
    }

    /**
     * An index of 0 or less only calls setPendingMode. Otherwise the bag position is cursorRow * 4
     * + column - 4 + rowOffset. For example, row 2, column 1 and offset 8 give 8 + 1 - 4 + 8 = 13.
     * The item, that position and the index are sent under code 1048620 only when the position is
     * below the bag size.
     */
    public void sendAction(int index) {
        if (index <= 0) {
            this.setPendingMode(this.currentMode);
        } else {
            int physicalPos = this.cursorRow * 4 + this.column - 4 + this.rowOffset;
            if (physicalPos < canvas.playerState.bag.count) {
                canvas.sendPacket(PacketHandler.createSellPacket(this.itemId, physicalPos, index), 1048620);
            }
        }

    }

    /*
     * Drives several menu pages of one scene: a hire grid, an opponent grid, guild info, a quiz
     * question, a quiz result and an achievement popup. It also reads the server packets that fill
     * those pages. Each draw method runs once per frame in a fixed order: it registers tap regions
     * with setItem, paints, and then reacts to GameView.lastAction. The read methods parse
     * DataInputStream payloads into RecordTables, Actor arrays or canvas state, and the draw methods
     * later read that data. The partners array, hoverIndex and holdCounter are shared by the readers
     * and by both grid pages; the init*Options methods fill labels and entryKinds after reset().
     */
    /**
     * Builds a popup with one row per earned level in the category. For example, an entry with
     * group 2, sub 3 and count 2 adds two rows with ids 4193 and 4194 (4096 + 96 + level).
     */
    public void selectAchievementCategory(int category) {
        Widget widget = new Widget(canvas.backpackScreen, canvas);
        widget.showCommand(canvas.loadingImage, 35);
        widget.selectLabel = "";
        canvas.activeWidget = widget;
        Element element = widget.rowAt(0);
        int total = 0;
        // each entry packs the group (bits 11+), the sub id (bits 5-10) and the level count (bits 0-4)
        for (int i1 = 0; i1 < canvas.playerState.effectIds.length; ++i1) {
            if (canvas.playerState.effectIds[i1] >> 11 == category) {
                total += canvas.playerState.effectIds[i1] & 0x1F;
            }
        }
        // With no levels, the single template row is turned into a message row, and heightRef -1
        // marks it as carrying no id.
        if (total == 0) {
            element.findById(0).setText("尚未获取此类成就");
            element.findById(0).heightRef = -1;
        } else {
            // The rows are duplicated up front so that exactly total rows exist; the loop below
            // then walks them through next, one per level.
            element.duplicate(total);
            for (int i1 = 0; i1 < canvas.playerState.effectIds.length; ++i1) {
                int group = canvas.playerState.effectIds[i1] >> 11;
                if (group == category) {
                    int sub = canvas.playerState.effectIds[i1] >> 5 & 0x3F;
                    // Row of level 1 for this group and sub in attrTable; level L reads row
                    // base + L - 1.
                    int base = canvas.findOffsetIndex(group, sub, 1);
                    int count = canvas.playerState.effectIds[i1] & 0x1F;
                    for (int level = 1; level <= count; ++level) {
                        int id = (group << 11) + (sub << 5) + level;
                        element.findById(0).setText(canvas.getSubTypeName(id));
                        byte kind = canvas.attrTable.getByte((byte) 1, base + level - 1);
                        int bonus = canvas.attrTable.getShort((short) 2, base + level - 1);
                        byte flag = canvas.attrTable.getByte((byte) 0, base + level - 1);
                        // When flag is 1, kind picks a two-character slice of the fixed name
                        // string, so kind 2 takes characters 4 and 5. Otherwise the name is field
                        // kind of the '|'-separated attribute list; either way the text reads
                        // name+bonus.
                        element.findById(1).setText(new StringBuilder().append(flag == 1
                                ? "体质慧根膂力道行筋骨身法悟性魅力福缘".substring(kind * 2, kind * 2 + 2) : TextLines.splitPartChar(AttributeNames.attributeList, '|', kind))
                                .append("+").append(bonus).toString());
                        // The achievement id is kept in heightRef so that a selection can recover
                        // it.
                        element.findById(0).heightRef = id;
                        element = element.next;
                    }
                }
            }
        }
        widget.originY = 60;
        widget.setHeightSpec(LayoutFromBottom60.LAYOUT_TOP_60);
        widget.resetSelection();
    }

    /**
     * Lays the partners out as a 2x3 grid starting at y 40, and registers each tile as action
     * 34832 + index for tap handling.
     */
    void drawHireList(final CanvasPainter cf1) {
        canvas.fillPanel(cf1, 0, 0, Display.width, Display.height);
        cf1.setColor(0);
        cf1.drawString("可雇佣列表", Display.width >> 1, 10, 17);
        for (int row = 0; row < 2; ++row) {
            for (int col = 0; col < 3; ++col) {
                final int index = row * 3 + col;
                final int x = col * ScreenLayout3.tileWidth;
                final int y = ScreenLayout3.barWidth * row + 40;
                setItem(34832 + index, x, y, ScreenLayout3.tileWidth, ScreenLayout3.barWidth);
                if (row * 3 + col == this.hoverIndex) {
                    int bob;
                    // The corner images shift by 2 pixels on 3 of every 8 frames, giving a simple
                    // bobbing highlight.
                    if (GameView.frameCount % 8 < 3) {
                        bob = 2;
                    } else {
                        bob = 0;
                    }
                    cf1.drawImageAligned(this.imageSet.getEntry(197), x, y, 20);
                    GameView.drawImageAt(this.imageSet.getEntry(197), ScreenLayout3.tileWidth + x, ScreenLayout3.barWidth + y, 40, 3);
                    cf1.drawImageAligned(this.imageSet.getEntry(198), ScreenLayout3.tileWidth + x - bob, y + bob, 24);
                    GameView.drawImageAt(this.imageSet.getEntry(198), x + bob, y + ScreenLayout3.barWidth - bob, 36, 3);
                }
                if (index < this.partners.length) {
                    final int cx = ScreenLayout3.tileWidth * col + (ScreenLayout3.tileWidth >> 1);
                    final int cy = ScreenLayout3.barWidth * row + 40 + (ScreenLayout3.barWidth >> 1);
                    this.partners[index].drawOffset(cf1, cx, cy);
                    final int sel = (this.hoverIndex == index) ? this.holdCounter : 0;
                    // The name sits 3 pixels above the tile's bottom edge and is raised a further
                    // 60 pixels when cellRows is 360.
                    drawFittedText(cf1, this.partners[index].name, sel, 1, ScreenLayout3.tileWidth * col + (ScreenLayout3.tileWidth >> 1), (row + 1) * ScreenLayout3.barWidth + 40 - 3 - (Display.height == 360 ? 60 : 0), ScreenLayout3.tileWidth, 0, 17);
                    ++this.holdCounter;
                }
            }
        }
        // Tapping the already hovered tile becomes action 5 (confirm); tapping another tile only
        // moves the hover. This check accepts tiles 0-4.
        final int clicked = GameView.lastAction;
        if (clicked < 34837 && clicked >= 34832) {
            final int sel = clicked - 34832;
            if (sel == this.hoverIndex) {
                GameView.lastAction = 5;
            } else {
                this.hoverIndex = sel;
            }
        }
        GameScreen.setLeftKey("雇佣", 16751929, 0);
        GameScreen.setRightKey("返回", 16751929, 0);
        // The old index is saved so that any move below resets holdCounter.
        final int before = this.hoverIndex;
        switch (GameView.lastAction) {
            case 4: {
                // The list came from the inn's menu: back ends the talk too, as that menu's does.
                canvas.mapRenderer.magicFlag.resetScript();
                this.cancel();
                break;
            }
            case 11:
            case 21: {
                this.hoverIndex = GameView.prevIndex(this.hoverIndex, 5, false);
                break;
            }
            case 9:
            case 19: {
                // Up only moves from the bottom row; on the top row it does nothing.
                if (this.hoverIndex >= 3) {
                    this.hoverIndex -= 3;
                    break;
                }
                break;
            }
            case 13:
            case 22: {
                this.hoverIndex = GameView.nextIndex(this.hoverIndex, 5, false);
                break;
            }
            case 15:
            case 20: {
                if (this.hoverIndex < 3) {
                    this.hoverIndex += 3;
                    break;
                }
                break;
            }
            case 5: {
                // Confirm opens farmScreen mode 85, but only for top-row tiles that hold a partner.
                if (this.hoverIndex < 3 && this.hoverIndex < this.partners.length) {
                    canvas.farmScreen.setPendingMode(85);
                    break;
                }
                break;
            }
            // In state 0, the hovered partner's name, id and look are taken as the viewed player's
            // before pending mode 29 is set; any other state only dismisses the prompt.
            case 83886093: {
                switch (canvas.dialogResult) {
                    case 0: {
                        this.title = this.partners[this.hoverIndex].name;
                        canvas.farmScreen.targetId = this.partners[this.hoverIndex].moveStep;
                        this.buildingLevel = this.partners[this.hoverIndex].stats[0];
                        this.setPendingMode(29);
                        break;
                    }
                    default: {
                        canvas.dialogs.dismiss();
                        break;
                    }
                }
                break;
            }
        }
        if (before != this.hoverIndex) {
            this.holdCounter = 0;
        }
    }

    /**
     * The payload is a short row count followed by the rows, so allocate must run before read.
     */
    public void readHireChoice(final ResourceReader dc1, final DataInputStream stream) throws IOException {
        final short readShort = stream.readShort();
        this.hireList.allocate(readShort);
        this.hireList.readRows(dc1, stream);
    }

    /**
     * Every entry kind is -1, and optionCount limits the menu to the three labels set here.
     */
    public void initWeddingOptions() {
        this.reset();
        this.labels[0] = "豪华型婚礼";
        this.labels[1] = "普通型婚礼";
        this.labels[2] = "简陋型婚礼";
        this.entryKinds[0] = -1;
        this.entryKinds[1] = -1;
        this.entryKinds[2] = -1;
        this.optionCount = 3;
    }

    /**
     * Uses the same grid as drawHireList but adds a refresh button. With no partners it shows a
     * message instead of tiles, yet it still processes actions.
     */
    void drawOpponentSelect(CanvasPainter cf1) {
        canvas.fillPanel(cf1, 0, 0, Display.width, Display.height);
        cf1.setColor(0);
        cf1.drawString("选择对手", Display.width >> 1, 10, 17);
        if (this.partners.length == 0) {
            cf1.drawString("没有可决斗的目标", Display.width >> 1, Display.height >> 1, 17);
        } else {
            for (int row = 0; row < 2; ++row) {
                for (int col = 0; col < 3; ++col) {
                    final int index = row * 3 + col;
                    final int x = col * ScreenLayout3.tileWidth;
                    final int y = ScreenLayout3.barWidth * row + 40;
                    setItem(34832 + index, x, y, ScreenLayout3.tileWidth, ScreenLayout3.barWidth);
                    if (row * 3 + col == this.hoverIndex) {
                        int bob;
                        if (GameView.frameCount % 8 < 3) {
                            bob = 2;
                        } else {
                            bob = 0;
                        }
                        cf1.drawImageAligned(this.imageSet.getEntry(197), x, y, 20);
                        GameView.drawImageAt(this.imageSet.getEntry(197), ScreenLayout3.tileWidth + x, ScreenLayout3.barWidth + y, 40, 3);
                        cf1.drawImageAligned(this.imageSet.getEntry(198), ScreenLayout3.tileWidth + x - bob, y + bob, 24);
                        GameView.drawImageAt(this.imageSet.getEntry(198), x + bob, y + ScreenLayout3.barWidth - bob, 36, 3);
                    }
                    if (index < this.partners.length) {
                        final int cx = ScreenLayout3.tileWidth * col + (ScreenLayout3.tileWidth >> 1);
                        final int cy = ScreenLayout3.barWidth * row + 40 + (ScreenLayout3.barWidth >> 1);
                        this.partners[index].drawOffset(cf1, cx, cy);
                        final int sel = (this.hoverIndex == index) ? this.holdCounter : 0;
                        drawFittedText(cf1, this.partners[index].name, sel, 1, ScreenLayout3.tileWidth * col + (ScreenLayout3.tileWidth >> 1), (row + 1) * ScreenLayout3.barWidth + 40 - 3 - (Display.height == 360 ? 60 : 0), ScreenLayout3.tileWidth, 0, 17);
                        ++this.holdCounter;
                    }
                }
            }
        }
        final int clicked = GameView.lastAction;
        // The upper bound follows partners.length, so taps on empty tiles are ignored here.
        if (clicked < 34832 + this.partners.length && clicked >= 34832) {
            final int sel = clicked - 34832;
            if (sel == this.hoverIndex) {
                GameView.lastAction = 5;
            } else {
                this.hoverIndex = sel;
            }
        }
        GameScreen.setLeftKey("战斗", 16751929, 0);
        GameScreen.showBottomTextAt("刷新", 16751929, 0);
        GameScreen.setRightKey("返回", 16751929, 0);
        final int before = this.hoverIndex;
        switch (GameView.lastAction) {
            case 4: {
                this.cancel();
                break;
            }
            case 9:
            case 19: {
                if (this.hoverIndex >= 3) {
                    this.hoverIndex -= 3;
                    break;
                }
                break;
            }
            case 11:
            case 21: {
                this.hoverIndex = GameView.prevIndex(this.hoverIndex, 5, false);
                break;
            }
            case 13:
            case 22: {
                this.hoverIndex = GameView.nextIndex(this.hoverIndex, 5, false);
                break;
            }
            case 15:
            case 20: {
                if (this.hoverIndex < 3) {
                    this.hoverIndex += 3;
                    break;
                }
                break;
            }
            case 12:
            case 23: {
                // The prompt text is the short in column 1, row 0 of canvas.activeRecords.
                final short fromItem = canvas.activeRecords.getShort((short) 1, 0);
                canvas.dialogs.showDialog(375, "" + fromItem, 1, 1);
                break;
            }
            case 84935231:
            case 84935232: {
                switch (canvas.dialogResult) {
                    case 0: {
                        break;
                    }
                    default: {
                        canvas.dialogs.dismiss();
                        break;
                    }
                }
                break;
            }
            case 50332023: {
                // -1 is sent in place of a partner id, unlike the confirm branch below, which
                // sends the hovered partner's id (moveStep).
                canvas.sendPacket(this.makeCountMessage(-1), 1049152, -1);
                break;
            }
            case 50332024: {
                canvas.sendPacket(this.makeCountMessage(this.partners[this.hoverIndex].moveStep), 1049151, -1);
                break;
            }
            case 5: {
                // The confirm prompt is shown only for an occupied tile, which keeps the later
                // lookup of partners[hoverIndex] in range.
                if (this.hoverIndex < this.partners.length) {
                    canvas.dialogs.showDialog(376, null, 1, 1);
                    break;
                }
                break;
            }
        }
        if (before != this.hoverIndex) {
            this.holdCounter = 0;
        }
    }

    /**
     * The first byte is read and discarded. Each of the count rows is then a UTF string read
     * through dc1 followed by an int from stream, and that order must match the payload.
     */
    public void readRecordList(final ResourceReader dc1, final DataInputStream stream) throws IOException {
        stream.readByte();
        final byte count = stream.readByte();
        final Widget widget = new Widget(this, canvas);
        widget.showCommand(canvas.loadingImage, 13);
        // An empty list becomes a single non-interactive message row, and the selection is not
        // reset.
        if (count == 0) {
            widget.itemById(0).setText("没有记录");
            widget.interactive = false;
        } else {
            Element element = widget.rowAt(0);
            element.duplicate(count);
            for (int i = 0; i < count; ++i) {
                final String text = dc1.readUtf();
                final int value = stream.readInt();
                element.findById(0).setText(text);
                // The row's int is kept in the second cell's heightRef.
                element.findById(1).heightRef = value;
                element = element.next;
            }
            widget.interactive = true;
            widget.resetSelection();
        }
        widget.originY = 10;
        widget.setHeightSpec(LayoutFromBottom10.LAYOUT_TOP_10);
        canvas.menuMid = widget;
    }

    public void initDivorceOptions() {
        this.reset();
        this.labels[0] = "强行离婚";
        this.labels[1] = "协议离婚";
        this.entryKinds[0] = -1;
        this.entryKinds[1] = -1;
        this.optionCount = 2;
    }

    public void drawGuildInfo(final CanvasPainter cf1) {
        // Centers the 220-pixel panel vertically; for example, cellRows 320 gives a top of 50.
        final int top = Display.height - 220 >> 1;
        cf1.setColor(2372400);
        cf1.fillRect(0, top, Display.width, 220);
        cf1.setColor(14849063);
        cf1.drawRect(0, top, Display.width, 220);
        int y = top + 10;
        GameScreen.drawText(cf1, "帮会人数:", 10, y, 13364188, 14631, 20);
        GameScreen.drawPaddedNumber(cf1, this.imageSet.getEntry(265), 10 + 80, y, canvas.playerState.memberCount, 0, false, 20, 8, 14);
        y += 20;
        GameScreen.drawText(cf1, "帮派资金:", 10, y, 13364188, 14631, 20);
        GameScreen.drawPaddedNumber(cf1, this.imageSet.getEntry(265), 10 + 80, y, canvas.playerState.fund, 0, false, 20, 8, 14);
        y += 20;
        GameScreen.drawText(cf1, "建设 度:", 10, y, 13364188, 14631, 20);
        GameScreen.drawPaddedNumber(cf1, this.imageSet.getEntry(265), 10 + 80, y, canvas.playerState.buildLevels[1], 0, false, 20, 8, 14);
        y += 20;
        GameScreen.drawText(cf1, "人数上限:", 10, y, 13364188, 14631, 20);
        GameScreen.drawPaddedNumber(cf1, this.imageSet.getEntry(265), 10 + 80, y, canvas.playerState.memberLimit, 0, false, 20, 8, 14);
        y += 20;
        GameScreen.drawText(cf1, "帮会等级:", 10, y, 13364188, 14631, 20);
        GameScreen.drawPaddedNumber(cf1, this.imageSet.getEntry(265), 10 + 80, y, canvas.playerState.guildLevel, 0, false, 20, 8, 14);
        y += 20;
        GameScreen.drawText(cf1, new StringBuilder().append("帮会建筑:").append((canvas.playerState.buildings.length == 0) ? "无" : "").toString(),
                10, y, 13364188, 14631, 20);
        y += 20;
        // y advances on every building, so an id outside attributeNames leaves a blank row rather
        // than closing the gap.
        for (int i = 0; i < canvas.playerState.buildings.length; ++i, y += 20) {
            final byte building = canvas.playerState.buildings[i];
            if (building >= 0 && building < attributeNames.length) {
                GameScreen.drawText(cf1, attributeNames[building], 10, y, 13364188, 14631, 20);
            }
        }
        GameScreen.setRightKey("返回", 16751929, 0);
        switch (GameView.lastAction) {
            case 4: {
                // Back cancels when the scene reports itself available; otherwise it closes
                // farmScreen.
                if (this.isActive()) {
                    this.cancel();
                    break;
                }
                canvas.farmScreen.cancel();
                break;
            }
        }
    }

    public void readPartnerState(final ResourceReader dc1, final DataInputStream stream) throws IOException {
        final byte slot = stream.readByte();
        // The byte read first is used as the row count for copyTable before its rows are read.
        this.copyTable.allocate(slot);
        this.copyTable.readRows(dc1, stream);
    }

    /**
     * Makes one label per dataHolder row, using that row's column-2 int as an index into
     * attributeNames; the option count is the number of rows.
     */
    public void initQuizOptions() {
        this.reset();
        int count = 0;
        for (int i = 0; i < this.dataHolder.rowCount; ++i) {
            final int column = this.dataHolder.getIntValue(2, i);
            this.labels[count] = attributeNames[column];
            this.entryKinds[count] = -1;
            ++count;
        }
        this.optionCount = (short) count;
        canvas.textBox.scrollOffset = 0;
    }

    /**
     * The question area takes values[0] + 1 lines, capped at MainLayout.tileCount. For example,
     * values[0] = 3 with a cap of 5 gives 4 lines and rowHeight 100, while values[0] = 1 forces
     * rowHeight 60.
     */
    public void drawQuizPage(final CanvasPainter cf1) {
        int lines;
        if (canvas.mapRenderer.magicFlag.textLines[0] + 1 < MainLayout.tileCount) {
            lines = canvas.mapRenderer.magicFlag.textLines[0] + 1;
        } else {
            lines = MainLayout.tileCount;
        }
        int rowHeight;
        if (canvas.mapRenderer.magicFlag.textLines[0] == 1) {
            rowHeight = 60;
        } else {
            rowHeight = (lines + 1) * 20;
        }
        // The panel is anchored to the bottom of the screen with height rowHeight + 180, and the
        // question text starts 40 pixels into it.
        final int panelY = Display.height - (rowHeight + 180);
        canvas.drawPanel(cf1, panelY, rowHeight + 180, panelY + 40, rowHeight);
        cf1.setColor(16777096);
        int y = panelY + 40;
        canvas.mapRenderer.canvas.textBox.drawText(cf1, this.guildName, y, lines);
        y += rowHeight;
        cf1.setColor(16777096);
        cf1.drawString("请选择答案", Display.width >> 1, y, 17);
        // Grows by one every frame and drives the horizontal scrolling of long answers.
        ++this.scrollTarget;
        y += 20;
        for (int i = 0; i < this.answerTexts.length; ++i, y += 20) {
            setItem(41216 + i, 0, y, Display.width, 20);
            if (i == this.answerCursor) {
                cf1.drawImageAligned(this.imageSet.getEntry(140), 25, y + 10, 10);
                cf1.setColor(15893260);
            } else {
                cf1.setColor(16777096);
            }
            final int textWidth = GameView.pool.stringWidth(this.answerTexts[i]);
            int scroll = 0;
            cf1.clipRect(30, y, Display.width - 30, 22);
            // answers wider than the row scroll horizontally
            if (textWidth > Display.width - 30) {
                // The offset cycles through the overflow width. For example, a 300-pixel answer in
                // a 210-pixel row scrolls 0-89 pixels and then restarts.
                scroll = this.scrollTarget % (textWidth - (Display.width - 30));
            }
            cf1.drawString(this.answerTexts[i], 30 - scroll, y, 20);
            // Restores the full-screen clip, so drawing after this row is not clipped to it.
            cf1.clipRect(0, 0, Display.width, Display.height);
        }
        GameScreen.setLeftKey("选择", 16751929, 0);
        GameScreen.setRightKey("返回", 16751929, 0);
        switch (GameView.lastAction) {
            case 4: {
                this.cancel();
                break;
            }
            case 5:
            case 12:
            case 23: {
                // The chosen answer is sent as a one-bit mask along with fee; cursor 2 sends 4.
                canvas.sendPacket(this.createPacket(this.fee, 1 << this.answerCursor), 1048885, this, 0, 0);
                break;
            }
            case 9:
            case 19: {
                // Up and down wrap around the answer list.
                this.answerCursor = (byte) GameView.prevIndex(this.answerCursor, this.answerTexts.length, true);
                break;
            }
            case 15:
            case 20: {
                this.answerCursor = (byte) GameView.nextIndex(this.answerCursor, this.answerTexts.length, true);
                break;
            }
            default: {
                // A non-negative result is taken as the tapped answer index. Tapping the
                // highlighted answer submits it, and any other answer only moves the cursor.
                int hit = this.maskedValue(41216, 65280, 255);
                if (hit >= 0) {
                    if (this.answerCursor == hit) {
                        canvas.sendPacket(this.createPacket(this.fee, 1 << this.answerCursor), 1048885, this, 0, 0);
                        break;
                    }
                    this.answerCursor = (byte) hit;
                    break;
                }
                break;
            }
        }
    }

    /**
     * The payload order is a 9-unit blob into tagIds, a count byte, count actors each preceded by
     * an int id, and then count rows of partnerTable.
     */
    public void readQuestionList(final ResourceReader dc1, final DataInputStream stream) throws IOException {
        this.tagIds = dc1.readShortArray(9);
        final byte count = stream.readByte();
        this.partners = new PetSprite[count];
        for (int i = 0; i < count; ++i) {
            this.partners[i] = new PetSprite(canvas.mapRenderer, (byte) 15, (short) i, stream.readInt());
            this.partners[i].load(dc1, stream, false, false);
        }
        this.partnerTable = new RecordTable(5201L, 5);
        this.partnerTable.allocate(count);
        this.partnerTable.readRows(dc1, stream);
    }

    public void initWarehouseOptions() {
        this.reset();
        this.labels[0] = "查看帮会仓库";
        this.entryKinds[0] = -1;
        this.optionCount = 1;
    }

    /**
     * Wrong answers are pageIndex2 minus correctAnswers, so 10 and 7 show 3 wrong. resultKind
     * chooses the reward line: experience, one of two currencies by rewardType, or an item or
     * equipment looked up by rewardType, with rawLevel as the amount.
     */
    public void drawQuizResult(final CanvasPainter cf1) {
        final int top = Display.height - 100;
        canvas.drawBottomPanel(cf1, 0, top, Display.width, 100);
        cf1.setColor(16777096);
        int y = top + 10;
        cf1.drawString("答题结束！", Display.width >> 1, y, 17);
        y += 20;
        cf1.drawString("正确" + this.correctAnswers + "错误" + (this.pageIndex2 - this.correctAnswers), Display.width >> 1, y, 17);
        y += 20;
        switch (this.resultKind) {
            case 1: {
                cf1.drawString("获得" + this.rawLevel + "经验!", Display.width >> 1, y, 17);
                break;
            }
            case 2: {
                if (this.rewardType == 0) {
                    cf1.drawString("获得" + this.rawLevel + "金币!", Display.width >> 1, y, 17);
                    break;
                }
                cf1.drawString("获得" + this.rawLevel + "铜!", Display.width >> 1, y, 17);
                break;
            }
            case 3: {
                this.drawObtainedItem(cf1, ItemDataTable.indexOfSubId(this.rewardType), this.rewardType, this.rawLevel, y);
                break;
            }
            case 4: {
                this.drawItemGain(cf1, ItemDataTable.indexOfId(this.rewardType), this.rewardType, this.rawLevel, y);
                break;
            }
        }
        GameScreen.setLeftKey("确定", 16751929, 0);
        switch (GameView.lastAction) {
            case 5:
            case 12:
            case 23: {
                this.cancel();
                break;
            }
        }
    }

    /**
     * Action 3 only stores scrollX. Action 0 seats a partner and reloads the list. Any other
     * action removes that partner from the party, and action 2 also posts a chat notice.
     */
    public void readPartnerChange(final ResourceReader dc1, final DataInputStream stream) throws IOException {
        final int partnerId = stream.readInt();
        final byte action = stream.readByte();
        if (action == 3) {
            this.scrollX = stream.readInt();
        } else if (action == 0) {
            for (int i = 0; i < this.partners.length; ++i) {
                if (this.partners[i].moveStep == partnerId) {
                    // The break leaves only the slot loop, so each match fills just the first
                    // empty slot out of four; if all four are taken, nothing is placed.
                    for (int slot = 0; slot < 4; ++slot) {
                        if (canvas.playerState.partySlots[slot] == null) {
                            canvas.playerState.partySlots[slot] = this.partners[i];
                            break;
                        }
                    }
                }
            }
            // The slot search must finish first, because it looks through the old partners array
            // that is replaced here.
            final byte count = stream.readByte();
            this.partners = new PetSprite[count];
            for (int i = 0; i < count; ++i) {
                this.partners[i] = new PetSprite(canvas.mapRenderer, (byte) 15, (short) i, stream.readInt());
                this.partners[i].load(dc1, stream, false, false);
            }
            (this.partnerTable = new RecordTable(5201L, 5)).allocate(count);
            this.partnerTable.readRows(dc1, stream);
        } else {
            for (int i = 0; i < 4; ++i) {
                if (canvas.playerState.partySlots[i] != null && canvas.playerState.partySlots[i].moveStep == partnerId) {
                    canvas.playerState.partySlots[i] = null;
                }
            }
            if (action == 2) {
                canvas.chatScreen.addMessage(DialogueBox.create(canvas.playerState, (byte) 0, "一名伙伴到期离队"));
            }
        }
    }

    public void initGuildOptions() {
        this.reset();
        this.labels[0] = "查看帮会信息";
        this.labels[1] = "捐献帮会";
        this.optionCount = 2;
        this.entryKinds[0] = -1;
        this.entryKinds[1] = -1;
    }

    /**
     * playerState is always read before the kind-specific fields, so every kind's data follows it
     * in the stream.
     */
    public void readGuildEvent(final ResourceReader dc1, final DataInputStream stream) throws IOException {
        final char kind = (char) stream.readByte();
        canvas.playerState.readFrom(stream);
        switch (kind) {
            case 'E': {
                // Setting bit 0x40 and then subtracting 64 leaves the bit cleared whatever its
                // earlier value.
                canvas.mapRenderer.player.flags |= 0x40;
                canvas.mapRenderer.player.flags -= 64;
                // Each kind that replaces activeRecords uses a new one-row table; 'E' also shows
                // notice 348 with the value, while 'e' only stores it.
                canvas.activeRecords = new RecordTable(3681400410L, 11);
                canvas.activeRecords.allocate(1);
                final int value = stream.readInt();
                canvas.activeRecords.setInt(1, 0, value);
                canvas.dialogs.showDialog(348, "" + value, 1, 0);
                break;
            }
            case 'e': {
                canvas.mapRenderer.player.flags |= 0x40;
                canvas.mapRenderer.player.flags -= 64;
                canvas.activeRecords = new RecordTable(3681400410L, 11);
                canvas.activeRecords.allocate(1);
                canvas.activeRecords.setInt(1, 0, stream.readInt());
                break;
            }
            case 'i': {
                canvas.activeRecords = new RecordTable(3681400410L, 11);
                canvas.activeRecords.allocate(1);
                canvas.activeRecords.readRow(dc1, stream, 0);
                break;
            }
            case 't': {
                canvas.mapRenderer.player.flags |= 0x40;
                break;
            }
        }
    }

    public void initRebirthOptions2() {
        this.reset();
        this.labels[0] = "锻骨重生";
        this.entryKinds[0] = -1;
        this.optionCount = 1;
    }

    /**
     * Everything past the first int is read only when that int is 0; otherwise partners and
     * activeRecords are left unchanged.
     */
    public void readRebirthData(final ResourceReader dc1, final DataInputStream stream) throws IOException {
        if (stream.readInt() == 0) {
            canvas.activeRecords = new RecordTable(18L, 2);
            canvas.activeRecords.allocate(1);
            canvas.activeRecords.readRow(dc1, stream, 0);
            final byte count = stream.readByte();
            this.partners = new PetSprite[count];
            for (int i = 0; i < count; ++i) {
                this.partners[i] = new PetSprite(canvas.mapRenderer, (byte) 15, (short) i, stream.readInt());
                this.partners[i].load(dc1, stream, false, false);
            }
        }
    }

    public void openTitleDialog() {
        // The three kinds are narrowed to bytes, so values outside the byte range wrap.
        canvas.sendPacket(PacketHandler.packetThreeBytes((byte) this.marriageKindA, (byte) this.marriageKindB, (byte) this.marriageKindC), 1049042, canvas.mapRenderer, 0, 0);
    }

    /**
     * anchorX indexes both the guildMemberList row and items.slots. A matching player name gives
     * prompt 62 naming the item, any other name gives prompt 337, and an empty list does nothing.
     */
    public void checkGuildMember() {
        if (this.guildMemberList.rowCount != 0) {
            if (this.guildMemberList.getString(1, this.anchorX).equals(canvas.mapRenderer.player.name)) {
                canvas.dialogs.showDialog(62, ItemDataTable.getItemName(this.items.slots[this.anchorX].index), 1, 1);
            } else {
                canvas.dialogs.showDialog(337, null, 1, 0);
            }
        }
    }

    /*
     * Reads server records into fields and draws two screens that also handle their own input: an item
     * grid of 8 columns with 4 visible rows, and a pet row with a detail panel for the selected pet.
     * The grid keeps its cursor and scroll state in canvas.battle across frames. Each frame it
     * draws first, then applies the touch or key action in GameView.lastAction, so a move shows up on the
     * next frame. reset, initTrainingOptions and initRebirthOptions each call clearLabels, then fill
     * labels and entryKinds at the same indices and set optionCount to the number of filled entries.
     */
    /**
     * Fields must be read in this order: byte mapType, int fee, byte choiceIndex, byte icon flag,
     * then one UTF string from reader. The method only builds the dialog and parks it in
     * canvas.menuMid for mode 48 to show.
     */
    public void readScript(ResourceReader reader, DataInputStream stream) throws IOException {
        mapType = stream.readByte();
        fee = stream.readInt();
        choiceIndex = stream.readByte();
        byte withIcon = stream.readByte();
        String text = reader.readUtf();
        Widget dialog = new Widget(this, canvas);
        // A positive flag selects command layout 3 and sets item 0 with writeAll(113, 124) before
        // its text. Zero or a negative flag selects layout 2, where only the text is set.
        if (withIcon > 0) {
            dialog.showCommand(canvas.loadingImage, 3);
            Widget2 item = dialog.itemById(0);
            item.writeAll(113, 124);
            item.setTextForMode(text);
        } else {
            dialog.showCommand(canvas.loadingImage, 2);
            dialog.itemById(0).setTextForMode(text);
        }
        dialog.originY = 10;
        dialog.setHeightSpec(LayoutFromBottom10.LAYOUT_TOP_10);
        dialog.interactive = false;
        canvas.menuMid = dialog;
    }

    /**
     * Five fixed entries. Kind -1 marks each as a plain option with no class id attached.
     */
    public void buildMenu36() {
        reset();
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
    public void drawSkillGrid(CanvasPainter g) {
        int panelHeight = Display.height - GridMetrics.gridBase;
        canvas.drawPanel(g, GridMetrics.gridBase, panelHeight, GridMetrics.gridRowSpan, GridMetrics.gridCellSize);
        if (currentMode == 204) {
            BinArchive archive = imageSet;
            g.drawImageAligned(archive.getEntry(23), 15, GridMetrics.gridBase - 6, 20);
        } else {
            GameScreen.drawOutlinedText(g, "\u3010\u6280\u80fd\u5217\u8868\u3011", 15, GridMetrics.gridBase - 6, 0xf2830c, 0x1b3132, 20);
        }
        drawTiledBackground(g, 0, Display.width, GridMetrics.gridRowSpan, GridMetrics.gridSpan);
        int gridTop = GridMetrics.gridGap;
        int itemCount = canvas.playerState.itemCount;
        // Rows round up. With 19 items: 19/8 = 2 full rows plus 1 partial gives rowCount 3, and
        // cellTotal 24.
        int partialRow = itemCount % 8 > 0 ? 1 : 0;
        int rowCount = itemCount / 8 + partialRow;
        int cellTotal = rowCount * 8;
        int gridLeft = GridMetrics.gridInset;
        // selectedIndex is absolute, so it includes the scroll offset. selectedItemId is reset to
        // -1 each frame and set again only when the selected cell is drawn with a positive item
        // value. A selected item with a value of 0 or less therefore leaves the id at -1.
        canvas.battle.selectedIndex = canvas.battle.cursorRow * 8 + canvas.battle.cursorCol + canvas.battle.gridTop;
        canvas.battle.targetItemId = -1;
        // 4 visible rows of 8 cells
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 8; col++) {
                // Example: row 1, col 2 with scrollOffset 8 gives item 18.
                int itemIndex = row * 8 + col + canvas.battle.gridTop;
                int cellX = GridMetrics.cellStepX * col + gridLeft;
                int cellY = GridMetrics.cellStepX * row + gridTop;
                g.setColor(0);
                g.fillRect(cellX - 1, cellY - 1, GridMetrics.cellWidth + 2, GridMetrics.cellHeight + 2);
                g.setColor(0x5c4e3d);
                g.fillRect(cellX, cellY, GridMetrics.cellWidth, GridMetrics.cellHeight);
                // Cells past the last item are drawn only as empty framed boxes.
                if (itemIndex < canvas.playerState.itemCount) {
                    short itemId = canvas.playerState.itemIds[itemIndex];
                    int itemValue = canvas.playerState.getSkillLevel(itemId, false);
                    byte iconInfo = GameScreen.guildLevels.getByte((byte) 9, itemId);
                    // The touchable icon is drawn only for positive values. The strip frame and
                    // yellow box below are drawn for every listed item.
                    if (itemValue > 0) {
                        // touch ids from 28688 select a grid cell
                        Scene.current.setItem(itemIndex - canvas.battle.gridTop + 28688, cellX + 2, cellY + 2,
                                GridMetrics.cellWidth, GridMetrics.cellHeight);
                        if (itemIndex == canvas.battle.selectedIndex) {
                            canvas.battle.targetItemId = itemId;
                            canvas.battle.targetItemLevel = itemValue;
                        }
                    }
                    // low nibble: frame in the strip, high nibble: strip image
                    int frame = iconInfo & 0xf;
                    // Example: iconInfo 0x23 draws from image 2 + 60 = 62, source x 3 * 16 = 48,
                    // as a 16x16 clip.
                    GameView.drawImageClipped(canvas.tileIcons.getEntry((iconInfo >> 4) + 60),
                            (GridMetrics.cellStepX - 4 >> 1) + cellX - 8, (GridMetrics.cellStepY - 4 >> 1) + cellY - 8,
                            frame * 16, 0, 16, 16);
                    g.setColor(0xffff00);
                    g.drawRect(GridMetrics.iconOffsetX + cellX, GridMetrics.iconOffsetY + cellY, 16, 16);
                }
            }
        }

        // The cursor uses row and col without scrollOffset, so it stays inside the visible 4x8
        // window.
        int cursorX = canvas.battle.cursorCol * GridMetrics.cellStepX + gridLeft;
        int cursorY = canvas.battle.cursorRow * GridMetrics.cellStepY + gridTop;
        canvas.drawCursor(g, cursorX - 2, cursorY - 2, GridMetrics.cellWidth, GridMetrics.cellHeight, 0xf2830c);
        // Details appear only when the selected index is a real item. Type 204 shows the current
        // slot cell's icon and count. Type 25 shows two player counters and passes 3 instead of 2
        // on displays taller than 240.
        if (canvas.battle.selectedIndex < canvas.playerState.itemCount) {
            if (currentMode == 204) {
                canvas.battle.drawUnitInfo(g, 0, GridMetrics.gridSpan, canvas.battle.battlers[canvas.battle.ownSide].sp,
                        canvas.battle.battlers[canvas.battle.ownSide].hp, 2, true);
            }
            if (currentMode == 25) {
                canvas.battle.drawUnitInfo(g, 0, GridMetrics.gridSpan, canvas.playerState.mp, canvas.playerState.hp, Display.height > 240 ? 3 : 2, true);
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
        if (currentMode == 204) {
            BinArchive archive = imageSet;
            g.drawImageAligned(archive.getEntry(25), 6, bottom - 6, 36);
            g.drawImageAligned(archive.getEntry(21), Display.width - 6, bottom - 6, 40);
            GameScreen.drawSideBar(bottom - 36, 30, true);
        } else {
            GameScreen.setLeftKey("\u6218\u6597\u5feb\u952e", 0xff9d39, 0);
            GameScreen.setRightKey("\u8fd4\u56de", 0xff9d39, 0);
        }
        // A scroll bar appears only when the items overflow the 32 visible cells. Its top and
        // bottom touch regions send ids 9 and 15, which the switch below handles the same way as
        // its up and down cases.
        if (itemCount > 32) {
            int barHeight = CellLayout.cellStepY * 4;
            canvas.drawScrollBar(g, canvas.battle.gridTop, 32, rowCount * 8, Display.width - 8 - 2,
                    GridMetrics.gridGap, 8, barHeight);
            Widget2.drawShadedBar(g, Display.width - 10, GridMetrics.gridGap - 10, 10, 2, 0xffff00, 0xffa500);
            Widget2.drawShadedBar(g, Display.width - 10, GridMetrics.gridGap + barHeight + 10, 10, 8, 0xffff00, 0xffa500);
            setItem(9, Display.width - 32, GridMetrics.gridGap - 32, 32, 32);
            setItem(15, Display.width - 32, GridMetrics.gridGap + barHeight, 32, 32);
        }
        int action = GameView.lastAction;
        // touched is relative to the visible window, matching the id that setItem registered
        // (itemIndex - scrollOffset). Any other touch moves the cursor there. Example: touched 13
        // gives col 5 and row (13 - 5) / 8 = 1.
        if (action < canvas.playerState.itemCount + 28688 && action >= 28688) {
            int touched = action - 28688;
            // touching the selected cell again confirms it
            if (touched == canvas.battle.cursorRow * 8 + canvas.battle.cursorCol) {
                // Action 5 falls to the switch's default case, so the cursor does not move on this
                // frame.
                GameView.lastAction = 5;
            } else {
                canvas.battle.cursorCol = (short) (touched % 8);
                canvas.battle.cursorRow = (short) ((touched - canvas.battle.cursorCol) / 8);
            }
        }
        // Each case pairs a key action with a touch action, and only cursor moves restart
        // the description box (textBox.scrollOffset).
        switch (GameView.lastAction) {
            case 9:
            case 19:
                // At the top visible row, moving up scrolls by one row (8 cells) instead and
                // clamps at 0. On lower rows, prevIndex is bounded by 4 with the flag false,
                // whereas the column moves pass true.
                if (canvas.battle.cursorRow == 0) {
                    if (canvas.battle.gridTop > 0) {
                        canvas.battle.gridTop -= 8;
                    }
                    if (canvas.battle.gridTop < 0) {
                        canvas.battle.gridTop = 0;
                    }
                } else {
                    canvas.battle.cursorRow = (short) GameView.prevIndex(canvas.battle.cursorRow, 4, false);
                }
                canvas.textBox.scrollOffset = 0;
                break;

            case 11:
            case 21:
                canvas.battle.cursorCol = (short) GameView.prevIndex(canvas.battle.cursorCol, 8, true);
                canvas.textBox.scrollOffset = 0;
                break;

            case 13:
            case 22:
                canvas.battle.cursorCol = (short) GameView.nextIndex(canvas.battle.cursorCol, 8, true);
                canvas.textBox.scrollOffset = 0;
                break;

            case 15:
            case 20:
                // At the last visible row, moving down scrolls only while another row remains
                // below the window. With 40 items, cellTotal is 40: the offset goes from 0 to 8,
                // then stops because 8 + 32 is not below 40. With 19 items (cellTotal 24) it never
                // scrolls. Above the last row, nextIndex is bounded by rowCount.
                if (canvas.battle.cursorRow >= 3) {
                    if (canvas.battle.gridTop + 32 < cellTotal) {
                        canvas.battle.gridTop += 8;
                    }
                } else {
                    canvas.battle.cursorRow = (short) GameView.nextIndex(canvas.battle.cursorRow, rowCount, false);
                }
                // If the move lands past the last item, the column snaps to 0. Example: 19 items,
                // scroll 0, row 2, col 5 gives 21, which is 19 or more, so the cursor moves to
                // item 16.
                if (canvas.battle.gridTop + canvas.battle.cursorRow * 8 + canvas.battle.cursorCol >= itemCount) {
                    canvas.battle.cursorCol = 0;
                }
                canvas.textBox.scrollOffset = 0;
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
     * The entry count comes from activeRecords byte (2, 0), and entry i is read from row i + 3.
     * Example: packed 0x1E08 gives cost 30 and 8 hours. A cost of 0 uses the other prefix string.
     */
    public void initTrainingOptions() {
        reset();
        byte count = canvas.activeRecords.getByte((byte) 2, 0);
        for (int i = 0; i < count; i++) {
            // high bits: cost in gold, low byte: hours
            int packed = canvas.activeRecords.getIntValue(i + 3, 0);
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
        canvas.fillPanel(g, 0, 0, Display.width, Display.height);
        int rowTop = ScreenLayout3.innerMargin;
        for (int slot = 0; slot < canvas.playerState.units.length; slot++) {
            int cellX = ScreenLayout3.tileWidth * slot + 0;
            if (Display.height >= 240) {
                g.drawImageAligned(canvas.spriteSheet.getEntry(0), (ScreenLayout3.tileWidth >> 1) + cellX, (ScreenLayout3.barWidth >> 1) + rowTop, 3);
            }
            int blink = 0;
            // During the first 8 frames of every 16, blink is 4. This pulls two of the corner
            // images 4 pixels inward, so the highlight pulses.
            if (GameView.frameCount % 16 < 8) {
                blink = 4;
            }
            setItem(34832 + slot, cellX, rowTop, ScreenLayout3.iconWidth, ScreenLayout3.barWidth);
            if (slot == selectedIndex) {
                BinArchive archive = imageSet;
                g.drawImageAligned(archive.getEntry(197), cellX, rowTop, 20);
                GameView.drawImageAt(archive.getEntry(197), ScreenLayout3.tileWidth + cellX, ScreenLayout3.barWidth + rowTop, 40, 3);
                g.drawImageAligned(archive.getEntry(198), ScreenLayout3.tileWidth + cellX - blink, rowTop + blink, 24);
                GameView.drawImageAt(archive.getEntry(198), cellX + blink, ScreenLayout3.barWidth + rowTop - blink, 36, 3);
            }
            int centerX = cellX + (ScreenLayout3.tileWidth >> 1);
            int centerY = (ScreenLayout3.barWidth >> 1) + rowTop;
            // A null card, or one with index 0 or less, gets only its background, highlight and
            // touch region.
            if (canvas.playerState.units[slot] == null || canvas.playerState.units[slot].objectId <= 0) {
                continue;
            }
            canvas.playerState.units[slot].draw(g, cellX + (ScreenLayout3.tileWidth >> 1), (ScreenLayout3.barWidth >> 1) + rowTop);
            // The price tag is drawn when screenType is not 26 and either the price or the fee is
            // positive. The bitwise OR of the two 0/1 values makes this an either-or test.
            if (currentMode != 26
                    && ((canvas.playerState.slotHits[slot] > 0 ? 1 : 0)
                    | (canvas.playerState.slotTotals[slot] > 0 ? 1 : 0)) != 0) {
                GameScreen.drawOutlinedText(g, "\u3010\u4ef7\u683c\u3011", centerX, centerY - 40, 0xf2830c, 0x1b3132, 17);
                canvas.drawCoinBar(canvas.playerState.slotHits[slot], canvas.playerState.slotTotals[slot], centerX - 32, centerY - 20, 2, true);
            }
            // Flag bit 2 takes precedence: a card with it set never shows the battle label, even
            // when it is the battle slot.
            if (canvas.playerState.units[slot] != null) {
                if ((canvas.playerState.units[slot].flags & 2) > 0) {
                    GameScreen.drawOutlinedText(g, "\u3010\u541e\u566c\u5931\u8d25\u3011", centerX, centerY, 0xf2830c, 0x1b3132, 17);
                } else if (canvas.playerState.activeIndex == slot) {
                    GameScreen.drawOutlinedText(g, "\u3010\u53c2\u6218\u3011", centerX, centerY, 0xf2830c, 0x1b3132, 17);
                }
            }
        }
        int infoY = rowTop + ScreenLayout3.panelInnerWidth;
        // selectedIndex must be a valid index into units, because it is used here without a range
        // check.
        if (canvas.playerState.units[selectedIndex] != null && canvas.playerState.units[selectedIndex].objectId > 0) {
            g.setColor(0xffff88);
            int nameColor;
            String grade;
            // Each grade spans 9 ranks. Example: rank 20 gives 20 / 9 = 2. Ranks 0 to 8 and 81 or
            // above get no suffix and white text. Grades 4 to 8 share one orange.
            switch (canvas.playerState.units[selectedIndex].width / 9) {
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
            if ((canvas.playerState.units[selectedIndex].flags & 1) != 0) {
                grade = grade + "\uff08\u5df2\u7ed1\u5b9a\uff09";
            }
            GameScreen.drawOutlinedText(g, canvas.playerState.units[selectedIndex].name + grade, 10, infoY, nameColor, 0, 20);
            g.setColor(0xffff88);
            infoY += 20;
            // level is 1-based: progress subtracts the threshold at level - 1, and the substring
            // uses it too. The name string has 20 characters, so levels 1 to 10 are valid; level 3
            // takes characters 4 and 5. A span of 0 drops the progress/span part.
            int level = GameScreen.findIndex(GameScreen.levelThresholds, GameScreen.levelCount, canvas.playerState.units[selectedIndex].speed);
            int progress = canvas.playerState.units[selectedIndex].speed - GameScreen.levelThresholds[level - 1];
            int span = GameScreen.deltaAt(GameScreen.levelThresholds, GameScreen.levelCount, level);
            String prefix = canvas.playerState.units[selectedIndex].subKind != 0
                    ? (int) canvas.playerState.units[selectedIndex].subKind + "\u8f6c"
                    : "";
            // each level name is two characters
            g.drawString(prefix + canvas.playerState.units[selectedIndex].kind + "\u7ea7("
                    + "\u964c\u8def\u758f\u79bb\u51b7\u6de1\u719f\u6089\u76f8\u77e5\u4eb2\u5bc6\u81c2\u52a9\u631a\u53cb\u4eb2\u4eba\u5408\u4e00".substring((level - 1) * 2, (level - 1) * 2 + 2)
                    + (span != 0 ? progress + "/" + span : "") + ")", 10, infoY, 20);
            infoY += 20;
            // At level (kind) 100 the experience line is skipped. Below that, the line shows the
            // threshold for the stage minus current experience.
            if (canvas.playerState.units[selectedIndex].kind != 100) {
                g.drawString("\u5347\u7ea7\u9700\u7ecf\u9a8c"
                        + (GameScreen.hpThresholds[canvas.playerState.units[selectedIndex].kind] - canvas.playerState
                                .units[selectedIndex].height), 10, infoY, 20);
                infoY += 20;
            }
            // 12 attributes in two columns
            for (int stat = 0; stat < 12; stat++) {
                int column = stat % 2 != 0 ? MainLayout.labelX : 10;
                GameScreen.drawOutlinedText(g, ItemDataTable.attributeNames[stat], column, infoY, 0xcbebdc, 0x3927, 20);
                BinArchive archive = imageSet;
                BitmapImage digits = archive.getEntry(265);
                int valueX = MainLayout.labelWidth + column + 4 + 24;
                GameScreen.drawPaddedNumber(g, digits, (Display.width == 360 ? 16 : 0) + valueX,
                        infoY, canvas.playerState.units[selectedIndex].times[stat], 0, false, 17, 8, 14);
                infoY = stat % 2 == 1 ? MainLayout.scrollRowHeight + infoY : infoY;
            }

        } else {
            g.setColor(0xffff88);
            g.drawString("\u65e0\u5ba0\u7269", 10, infoY, 20);
        }
        GameScreen.setRightKey("\u8fd4\u56de", 0xff9d39, 0);
    }

    /**
     * A positive flag byte starts a fresh session: the coins are stored as the snapshot,
     * pendingReward is cleared, and goldDelta, the sub-panel rows and a command blob are read.
     * Otherwise the earlier goldDelta is taken off the snapshot and the gain is measured against
     * it, and the coins become the snapshot. Example: snapshot 500, goldDelta 20, coins 530 gives
     * pendingReward 50 and snapshot 530. Before any positive record, goldDelta is 0.
     */
    public void readPetList(ResourceReader reader, DataInputStream stream) throws IOException {
        int coins = stream.readInt();
        if (stream.readByte() > 0) {
            canvas.playerState.coinsSnapshot = coins;
            pendingReward = 0;
            goldDelta = stream.readByte();
            byte rowCount = stream.readByte();
            // The sub-panel is resized to the row count before its rows are read into it.
            subPanel.resize(rowCount);
            subPanel.readRows(reader, stream);
            cachedCommand = null;
            cachedCommand = reader.readBlob();
        } else {
            canvas.playerState.coinsSnapshot -= goldDelta;
            pendingReward = coins - canvas.playerState.coinsSnapshot;
            canvas.playerState.coinsSnapshot = coins;
            lastFlag = stream.readByte();
        }
    }

    /**
     * Walks positions 0 to 4 in a 2x3 order, counting free positions (used value 0 or less) before
     * slot; position 0 (the player) is skipped when teamId is 0. If slot itself is free, that count
     * indexes partySlots. Example: teamId 1, position 0 used, 1 and 2 free, slot 2 gives 1 if
     * partySlots[1] is non-null. A used slot, position 0 without a team, a null partner, or a slot
     * outside 0..4 gives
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
                int used = canvas.playerState.skillBag.getIntValue(0, current);
                if (current == slot) {
                    if (canvas.playerState.teamId == 0 && current == 0) {
                        return -1;
                    }
                    if (used > 0) {
                        return -1;
                    } else {
                        if (freeIndex >= canvas.playerState.partySlots.length) {
                            return -1;
                        } else {
                            return canvas.playerState.partySlots[freeIndex] == null ? -1 : freeIndex;
                        }
                    }
                }
                if (used <= 0 && (canvas.playerState.teamId != 0 || current != 0)) {
                    if (freeIndex >= canvas.playerState.partySlots.length) {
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
        reset();
        entryKinds[0] = -1;
        entryKinds[1] = -1;
        labels[0] = "\u91cd\u751f\u4e3a";
        labels[1] = "\u91cd\u751f\u4e3a";
        switch (canvas.mapRenderer.player.stance) {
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
