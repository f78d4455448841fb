package unnamed;

// Full-screen panel: stall and training side menus, the skill upgrade menu and the ranking menu.
public final class BackpackScreen extends Scene {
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
    int column;
    byte[] dataBuf;
    byte grade;
    ItemDataTable items;
    short actionCode;
    byte mode;
    byte tickCount;
    RecordTable dataHolder;
    int itemId;
    private byte[] flagged;
    private ItemDataTable bagItems;
    private int npcId;
    private int endTime;
    private int cost;
    private int menuIndex;
    private int cursorIndex;
    TextLines cityLayout;
    public int[] prices;
    public short[] offsets;
    PetSprite[] partners;
    short[] tagIds;
    private int lastIndex2;
    private int pendingSelect;
    private byte pendingFlagA;
    private byte pendingFlagB;
    private BitmapImage cachedCommand;
    private int rewardType;
    private byte rawLevel;
    private byte resultKind;
    private boolean hasBonus;
    private RecordTable lotteryGame;
    private byte rewardCount;
    private RecordTable partnerTable;
    private int flags;
    private ItemDataTable cropData;
    private int selfRank;
    private byte mapType;
    private byte choiceIndex;
    private int fee;
    private byte pageIndex2;
    private byte correctAnswers;
    private String guildName;
    private String[] answerTexts;
    private byte goldDelta;
    public BinArchive imageSet;
    int firstVisibleIndex;
    int cursorRow;
    private int scrollX2 = 0;
    private int scrollOffset = 0;
    public int flagBits = 0;
    public short[] levels = new short[9];
    private short selectedIndex2 = 0;
    private int[] sizeOffsets =
      (Display.height == 480 && Display.width == 320 || Display.width == 640)
      ? new int[] {}
      : Display.height < 240
      ? new int[] {}
      : new int[] {};
    private int[] frameOffsets =
      (Display.height == 480 && Display.width == 320 || Display.width == 640)
      ? new int[] {}
      : new int[] {};
    byte flag;
    int lastScreenState;
    int buildingLevel;
    private String[] menuItems;
    boolean pendingRefresh;
    public int coins;
    public int bgColor;
    private int startGold;
    private boolean inSelection;
    private int hintCount;
    public boolean active2;
    boolean initialized;
    private short cooldown;
    private int selectedCopy;
    public byte selectedIndex;
    int[] rankLabels;
    private int gestureState;
    private String guildNameInput;
    private String guildTitle;
    public short apprenticeSelection;
    private int counterA;
    public short lastItemId;
    public short extraValue;
    private short selectedSlot;
    private String npcName;
    int counterB;
    private int spare;
    int pageIndex;
    public int hoverIndex;
    int flipState;
    int holdCounter;
    private int subAction;
    short rowOffset;
    public int menuPage;
    private int focusIndex;
    private int lastIndex;
    private short optionCount;
    private int marriageKindA;
    private int marriageKindB;
    private int marriageKindC;
    private int pendingIndex;
    private short amount;
    public String[] optionTexts;
    private int[] slotCostMax;
    private int[] slotCostMin;
    String dialogText;
    private int pressFrames;
    public int rankType;
    int anchorX;
    private int anchorY;
    private int scrollTarget;
    public String title;
    private byte answerCursor;
    private int pendingReward;
    private byte lastFlag;
    private int subIndex;
    public byte fadeTimer;
    private byte commandHintTimer;
    int counter;
    int focusIndex2;
    private int textCursor;
    private StringBuffer textBuffer;
    private String[] labels;
    private int[] entryKinds;
    RecordTable apprenticeTable;
    RecordTable buttonModel;
    RecordTable rewardTable;
    RecordTable guildMemberList;
    private RecordTable rankTable;
    RecordTable hireList;
    private RecordTable subPanel;
    private RecordTable copyTable;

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
        buttonModel = new RecordTable(new byte[] {});
        rewardTable = new RecordTable(new byte[] {});
        guildMemberList = new RecordTable(308931L, 7);
        rankTable = new RecordTable(new byte[] {});
        hireList = new RecordTable(new byte[] {});
        subPanel = new RecordTable(new byte[] {});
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
        screen.farmScreen.drawFrame(painter,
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
                GameScreen.drawBorderedText(painter,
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
                GameScreen.drawBorderedText(painter,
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
                closeMenu();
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
                        screen.sendPacket(PacketHandler.packetByteFlag((byte) 0,
                            screen.player.bag.hasFreeSlot()),
                            1049003,
                            -1);
                        break;
                    case 1:
                        screen.sendPacket(PacketHandler.packetByteFlag((byte) 2,
                            screen.player.bag.hasFreeSlot()),
                            1049006,
                            -1);
                        break;
                    case 3:
                        screen.sendRequest(PacketHandler.mailRequest(0),
                            1048675,
                            this,
                            28,
                            0);
                        break;
                    case 2:
                        screen.farmScreen.showPanel(66);
                        break;
                    case 4:
                        screen.sendPacket(PacketHandler.petRequest(),
                            1048633,
                            -1);
                        break;
                    case 5:
                        screen.sendRequest(PacketHandler.statusRequest(127),
                            13,
                            this,
                            22,
                            -1);
                        break;
                    case 6:
                        screen.sendRequest(buildRequest(),
                            1048996,
                            this,
                            83,
                            0);
                        break;
                    case 7:
                        screen.sendRequest(buildQuery(),
                            1048986,
                            this,
                            75,
                            0);
                        break;
                    case 8:
                        screen.farmScreen.showPanel(31);
                        break;
                    case 9:
                        screen.farmScreen.showPanel(63);
                        break;
                }
                break;
        }
        switch (GameView.lastAction) {
            case 84934713:
                switch (screen.phase) {
                    case 0:
                        openPage(26);
                        return;
                }
                screen.dialog.reset();
                return;
            case 84935083:
                switch (screen.phase) {
                    case 0:
                        if (screen.player.bag.hasFreeSlot()) {
                            openPage(93);
                            return;
                        }
                        openPage(86);
                        return;
                }
                screen.dialog.reset();
                return;
            case 84935086:
                switch (screen.phase) {
                    case 0:
                        closeMenu();
                        return;
                }
                screen.dialog.reset();
                return;
        }
    }

    // Side menu while training: experience, end training and the same shared entries as the main menu.
    private void drawTrainMenu(CanvasPainter painter) {
        int top = Display.height - 240;
        screen.farmScreen.drawFrame(painter,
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
                GameScreen.drawBorderedText(painter,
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
                GameScreen.drawBorderedText(painter,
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
                closeMenu();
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
                        screen.send(newCharPacket('i',
                            0),
                            1049141);
                        break;
                    case 1:
                        screen.dialog.show(347,
                            null,
                            1,
                            1);
                        break;
                    case 3:
                        screen.sendRequest(PacketHandler.mailRequest(0),
                            1048675,
                            this,
                            28,
                            0);
                        break;
                    case 2:
                        screen.farmScreen.showPanel(66);
                        break;
                    case 4:
                        screen.sendPacket(PacketHandler.petRequest(),
                            1048633,
                            -1);
                        break;
                    case 5:
                        screen.sendRequest(PacketHandler.statusRequest(127),
                            13,
                            this,
                            22,
                            -1);
                        break;
                    case 6:
                        screen.sendRequest(buildRequest(),
                            1048996,
                            this,
                            83,
                            0);
                        break;
                    case 7:
                        screen.sendRequest(buildQuery(),
                            1048986,
                            this,
                            75,
                            0);
                        break;
                    case 8:
                        screen.farmScreen.showPanel(31);
                        break;
                    case 9:
                        screen.farmScreen.showPanel(63);
                        break;
                }
                break;
        }
        switch (GameView.lastAction) {
            case 50331995:
                screen.send(newCharPacket('e',
                    0),
                    1049142);
                return;
            case 50331996:
                closeMenu();
                return;
            case 84934713:
                switch (screen.phase) {
                    case 0:
                        openPage(26);
                        return;
                }
                screen.dialog.reset();
                return;
            case 84935083:
                switch (screen.phase) {
                    case 0:
                        if (screen.player.bag.hasFreeSlot()) {
                            openPage(93);
                            return;
                        }
                        openPage(86);
                        return;
                }
                screen.dialog.reset();
                return;
            case 84935086:
                switch (screen.phase) {
                    case 0:
                        closeMenu();
                        return;
                }
                screen.dialog.reset();
                return;
            case 84935221:
                switch (screen.phase) {
                    case 0:
                        int value = screen.records.getIntValue(1,
                            0);
                        short extra = screen.records.getShort((short) 0,
                            0);
                        screen.dialog.show(346,
                            value + "|" + extra,
                            1,
                            0);
                        return;
                }
                screen.dialog.reset();
                return;
            case 84935222:
                switch (screen.phase) {
                    case 0:
                        int value = screen.records.getIntValue(1,
                            0);
                        screen.dialog.show(348,
                            "" + value,
                            1,
                            0);
                        return;
                }
                screen.dialog.reset();
                return;
        }
    }

    // Choice between upgrading character skills and pet skills.
    private void drawSkillMenu(CanvasPainter painter) {
        int menuY = Display.height - ((Offsets.rowHeight * 2) + 4 + 36) + 10;
        switch (screen.farmScreen.drawChoiceMenu(painter,
            "\u63d0\u5347\u4eba\u7269\u6280\u80fd\u63d0\u5347\u5ba0\u7269\u6280\u80fd",
            6,
            2,
            0,
            menuY)) {
            case -2:
                openPage(90);
                break;
            case 0:
                itemId = 510;
                screen.sendPacket(PacketHandler.listRequest(510),
                    1048614,
                    -1);
                break;
            case 1:
                itemId = 534;
                screen.sendPacket(PacketHandler.listRequest(534),
                    1048614,
                    -1);
                break;
        }
        switch (GameView.lastAction) {
            case 84934694:
                switch (screen.phase) {
                    case 0:
                        switch (this.actionCode) {
                            case 15:
                                this.firstVisibleIndex = 0;
                                openPage(80);
                                return;
                            case 17:
                                openPage(81);
                                return;
                            default:
                                openPage(74);
                                return;
                        }
                }
                screen.dialog.reset();
                return;
        }
    }

    public static PacketChunk buildQuery() {
        return new PacketChunk(16648);
    }

    // Ranking category menu; each entry requests its ranking list.
    private void drawRankMenu(CanvasPainter painter) {
        int menuY = Display.height - ((Offsets.rowHeight * 9) + 4 + 36) + 10;
        switch (screen.farmScreen.drawChoiceMenu(painter,
            "\u70ed\u95e8\u6392\u884c\u795e\u5175\u5229\u5668\u8d85\u7ea7\u5ba0\u7269\u70ab\u76ee\u5750\u9a91\u7075\u4e39\u5999\u836f\u7cbe\u70bc\u6280\u80fd\u7ed3\u5a5a\u751f\u5b50\u4e03\u5341\u4e8c\u53d8\u6597\u795e\u6cd5\u5b9d",
            4,
            9,
            0,
            menuY)) {
            case -2:
                closeMenu();
                break;
            case 0:
                this.menuPage = 0;
                itemId = GameScreen.hotRankId;
                screen.sendPacket(PacketHandler.listRequest(GameScreen.hotRankId),
                    1048614,
                    -1);
                break;
            case 1:
                this.menuPage = 1;
                itemId = 535;
                screen.sendPacket(PacketHandler.listRequest(535),
                    1048614,
                    -1);
                break;
            case 2:
                this.menuPage = 2;
                itemId = 508;
                screen.sendPacket(PacketHandler.listRequest(508),
                    1048614,
                    -1);
                break;
            case 3:
                this.menuPage = 3;
                itemId = 509;
                screen.sendPacket(PacketHandler.listRequest(509),
                    1048614,
                    -1);
                break;
            case 4:
                this.menuPage = 4;
                itemId = 522;
                screen.sendPacket(PacketHandler.listRequest(522),
                    1048614,
                    -1);
                break;
            case 5:
                this.menuPage = 5;
                openPage(102);
                break;
            case 6:
                this.menuPage = 6;
                itemId = 511;
                screen.sendPacket(PacketHandler.listRequest(511),
                    1048614,
                    -1);
                break;
            case 7:
                this.menuPage = 7;
                itemId = 556;
                screen.sendPacket(PacketHandler.listRequest(556),
                    1048614,
                    -1);
                break;
            case 8:
                this.menuPage = 8;
                itemId = 545;
                screen.sendPacket(PacketHandler.listRequest(545),
                    1048614,
                    -1);
                break;
        }
        switch (GameView.lastAction) {
            case 84934694:
                switch (screen.phase) {
                    case 0:
                        switch (this.actionCode) {
                            case 15:
                                this.firstVisibleIndex = 0;
                                openPage(80);
                                return;
                            default:
                                openPage(74);
                                return;
                        }
                }
                screen.dialog.reset();
                return;
        }
    }
}
