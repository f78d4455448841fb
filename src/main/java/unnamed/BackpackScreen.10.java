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
package unnamed;

/**
 * Every field below keeps its value between paint calls, so a mode's cursor and scroll position
 * survive from frame to frame until code changes them.
 */
public final class BackpackScreen extends BaseScreen {
    /**
     * Shop grid cursor column in mode 74; with cursorRow it gives the selected cell as cursorRow *
     * cellsPerRow + column.
     */
    int column;
    byte[] dataBuf;
    byte grade;
    ItemDataTable items;
    short actionCode;
    byte mode;
    byte selectedIndex;
    /**
     * Item rows for the mode 74 grid: column 0 is read as a packed long price, 1 as a byte, 2 as
     * the item type int and 3 as a level short.
     */
    RecordTable dataHolder;
    int itemId;
    /**
     * When negative, mode 3 draws the network settings panel before its login step. It is also
     * passed to setSelection on two action codes.
     */
    private int menuIndex;
    TextLines cityLayout;
    public int[] prices;
    public short[] offsets;
    /**
     * Image source for the sound level strip (entry 143) and the shop header and corner images
     * (entries 272 and 184).
     */
    public BinArchive imageSet;
    /**
     * Shop grid cursor row in mode 74, moved by the up/down actions and by touching a cell.
     */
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
    int lastScreenState;
    int anchorX;
    /**
     * Set elsewhere; consumed when a panel is left with action 4. It is cleared before
     * setPendingMode(77), so the follow-up mode is queued only once.
     */
    boolean pendingRefresh;
    public int bgColor;
    public int holdCounter;
    public boolean active2;
    boolean initialized;
    public byte colorPhase;
    int[] rankLabels;
    /**
     * Absolute index of the chosen apprentice row in mode 27, kept as a short.
     */
    public short apprenticeSelection;
    /**
     * Index of the first apprentice row shown in mode 27.
     */
    private int counterA;
    public short extraValue;
    public short lastItemId;
    int buildingLevel;
    public int coins;
    int resultCode;
    int pageIndex;
    short rowOffset;
    /**
     * Picks the detail drawn under the price in mode 74 and where leaving or buying goes. Values
     * above 8 use the cancel-and-open path and add a black bottom bar from 9 on.
     */
    public int menuPage;
    private short amount;
    public String[] contribNames;
    public int rankType;
    int hoverIndex;
    public String title;
    RecordTable apprenticeTable;
    RecordTable buttonModel;

    // Draws the screen for the current mode and handles the action picked on it.
    @Override
    public void paint(CanvasPainter painter) {
        // Each case either runs a panel inline or delegates. Unknown modes fall to the default and
        // draw nothing.
        switch (this.currentMode) {
            case 1:
                // Mode 1 draws the network settings with GameClient.returnButton as its flag,
                // while mode 69 below passes true and mode 3 passes false.
                drawNetworkSettings(painter, GameClient.returnButton);
                break;

            case 2:
                {
                    // Each 4-bit nibble of SETTING_ICONS is the id of the setting shown in one row.
                    long SETTING_ICONS;
                    int MAX_SETTINGS;
                    // The two tables hold different row orders. With the player view not ready,
                    // one fewer row is reachable, 12 instead of 13.
                    if (!GameClient.playerView.isReady()) {
                        SETTING_ICONS = 213410320235424L;
                        MAX_SETTINGS = 13 - 1;
                    } else {
                        SETTING_ICONS = 3414638424505248L;
                        MAX_SETTINGS = 13;
                    }

                    // The main view is rendered first so that the settings panel drawn afterwards
                    // sits on top of it.
                    GameClient.mainView.render(painter, 0, 0, Display.width, Display.height);

                    // The highlight frame follows the chosen row's position inside the window. For
                    // example, scrollX2 = 5 and scrollOffset = 3 put it 2 * 22 = 44 pixels below
                    // the first row.
                    GameScreen.drawPanelFrame(
                            painter, 0, Offsets.panelTop + 40 - 2 + (scrollX2 - this.scrollOffset) * 22, Display.width, 22);

                    // Ten touch areas are always registered, ids 34832 to 34841, on a 22-pixel
                    // pitch starting 40 pixels below panelTop, whatever the number of settings.
                    for (int row = 0; row < 10; row++) {
                        setItem(34832 + row,
                                0, row * 22 + (Offsets.panelTop + 40), Display.width, 22);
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
                                        GameClient.messenger.sendRequest(241, null, 1, 1);
                                        break;
                                    case 10:
                                        {
                                            // Settings 10, 11 and 12 flip their bit and send the
                                            // new state right away as a byte, 1 when the bit is
                                            // now set and 0 otherwise. The first argument to
                                            // packetDivModByte is 3, 2 or 4 to match the setting.
                                            flagBits ^= 1 << settingId;
                                            int enabled = (1 << settingId & flagBits) != 0 ? 1 : 0;
                                            GameClient.sendPacket(PacketHandler.packetDivModByte(3, (byte) enabled), 1048677, 0);
                                            break;
                                        }
                                    case 11:
                                        {
                                            flagBits ^= 1 << settingId;
                                            int enabled = (1 << settingId & flagBits) != 0 ? 1 : 0;
                                            GameClient.sendPacket(PacketHandler.packetDivModByte(2, (byte) enabled), 1048677, 0);
                                            break;
                                        }
                                    case 12:
                                        {
                                            flagBits ^= 1 << settingId;
                                            int enabled = (1 << settingId & flagBits) != 0 ? 1 : 0;
                                            GameClient.sendPacket(PacketHandler.packetDivModByte(4, (byte) enabled), 1048677, 0);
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
                                            GameClient.sendPacket(PacketHandler.packetDivModByte(3, (byte) enabled), 1048677, 0);
                                            break;
                                        }
                                    case 11:
                                        {
                                            flagBits ^= 1 << settingId;
                                            int enabled = (1 << settingId & flagBits) != 0 ? 1 : 0;
                                            GameClient.sendPacket(PacketHandler.packetDivModByte(2, (byte) enabled), 1048677, 0);
                                            break;
                                        }
                                    case 12:
                                        {
                                            flagBits ^= 1 << settingId;
                                            int enabled = (1 << settingId & flagBits) != 0 ? 1 : 0;
                                            GameClient.sendPacket(PacketHandler.packetDivModByte(4, (byte) enabled), 1048677, 0);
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
                            // This action clears cached state by setting a resource mask and
                            // clearing account levels, then sends request 242.
                            GameScreen.resources.setMask(268435456, 1610612735);
                            Account.clearLevels();
                            GameClient.messenger.sendRequest(242, null, 1, 0);

                            break;

                        default:
                            break;
                    }

                    // i is the running y position. It starts at the title, then steps to the first
                    // row by 20 or 40 pixels depending on whether the screen is under 240 pixels
                    // tall.
                    int i = Offsets.panelTop;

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
                    GameClient.drawList(painter,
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
                            GameScreen.drawStyledText(painter,
                                    "\u6e38\u620f\u58f0\u97f3\u89d2\u8272\u8840\u6761\u7f29\u7565\u5730\u56fe\u89d2\u8272\u540d\u5b57\u602a\u7269\u540d\u79f0\u5e2e\u4f1a\u540d\u79f0\u4e16\u754c\u804a\u5929\u5730\u56fe\u804a\u5929\u5e2e\u4f1a\u804a\u5929\u6e05\u9664\u7f13\u5b58\u4ea4\u6613\u8bf7\u6c42\u5165\u961f\u7533\u8bf7\u5207\u78cb\u7533\u8bf7"
                                            .substring(settingId * 4, settingId * 4 + 4), Display.width >> 2,
                                    i, 15893260, 1782066, 17);
                        } else {
                            GameScreen.drawStyledText(painter,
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
                                GameScreen.drawStyledText(painter,
                                        "\u5f00",
                                        (Display.width >> 2) * 3, i, 255, 16777096, 17);
                            } else {
                                GameScreen.drawStyledText(painter,
                                        "\u5173",
                                        (Display.width >> 2) * 3, i, 16711680, 0, 17);
                            }
                        } else {
                            GameScreen.drawStyledText(painter,
                                    "\u70b9\u51fb\u6e05\u9664",
                                    (Display.width >> 2) * 3, i, 32768, 16777096, 17);
                        }

                        drawn++;
                        index++;
                        i += rowHeight;
                    }

                    GameScreen.showTip("\u8fd4\u56de", 16751929, 0);
                    break;
                }

            case 3:
                // Mode 3 draws the network settings only while menuIndex is negative.
                if (menuIndex < 0) {
                    drawNetworkSettings(painter, false);
                }

                // The login step runs once. It picks Platform.loginMode from scrollX, writes 0 to
                // slot 4914 and saves, then sends the request packet. Setting scrollY to 1 stops
                // it from running again, and the break skips action handling on that frame.
                if (scrollY == 0) {
                    if (scrollX == 0) {
                        Platform.loginMode = 1;
                    } else {
                        Platform.loginMode = 0;
                    }

                    GameView.writeInt(0, 4914, 0);
                    GameView.saveMemory();
                    GameClient.sendPacket(Account.buildRequestPacket(), 1048587, -2);
                    scrollY = 1;

                    break;
                }

                switch (GameView.lastAction) {

                    case 50331653:
                    case 50331664:
                        GameClient.playerView.setSelection(false, menuIndex);
                        break;

                    case 84934667:
                        // When actionState is 0 the display switches to the chosen login mode and
                        // request 16 is sent. In every other state it goes to mode 0 with request
                        // 5.
                        if (GameClient.actionState == 0) {
                            setDisplayMode(Platform.loginMode);
                            GameClient.messenger.sendRequest(16, null, 1, 0);
                            break;
                        }
                        setDisplayMode((byte) 0);
                        GameClient.messenger.sendRequest(5, null, 1, 0);

                        break;

                    case 84935150:
                        // If Account.keyCount is positive, city menu 59 opens. Otherwise the
                        // player view switches to 6 and everything is refreshed.
                        if (Account.keyCount > 0) {
                            GameClient.cityMap.openMenu(59);
                            break;
                        }
                        GameClient.playerView.switchTo(6);
                        GameClient.refreshAll();

                        break;

                    default:
                        break;
                }

                break;

            case 4:
                switch (GameView.lastAction) {

                    case 84934695:
                        GameClient.playerView.switchTo(2);
                        break;

                    default:
                        break;
                }

                break;

            case 20:
                drawMode20(painter);
                break;

            case 21:
                GameClient.sceneView.renderPanel.drawPanelOne(painter);
                break;

            case 22:
                drawMode22(painter, true);
                break;

            case 23:
                drawMode23(painter, true);
                break;

            case 24:
            case 67:
                drawMode24(painter);
                break;

            case 25:
                {
                    drawMode25(painter);
                    int touched = GameView.lastAction;
                    // Plot cells use touch ids 28688 + index, bounded by shopView.itemCount. A
                    // touch on the selected plot becomes confirm action 5; any other touch moves
                    // the cursor on an 8-wide grid.
                    if (touched < GameClient.shopView.itemCount + 28688 && touched >= 28688) {
                        int plot = touched - 28688;
                        if (plot == GameClient.farmView.selectedPlot) {
                            GameView.lastAction = 5;
                        } else {
                            GameClient.farmView.cursorX = (short) (plot % 8);
                            // The row is found by removing the column and dividing by 8. For
                            // example, plot 19 gives cursorX 3 and cursorY 2.
                            GameClient.farmView.cursorY = (short) ((plot - GameClient.farmView.cursorX) / 8);
                        }
                    }
                    // plotType stays -1 when the selected plot is past the item count, so none of
                    // the type checks below match. Otherwise it keeps bits 12 to 14 of the
                    // selected crop's short.
                    int plotType = -1;
                    if (GameClient.farmView.selectedPlot < GameClient.shopView.itemCount) {
                        plotType = GameScreen.guildLevels.getShort((short) 0,
                                GameClient.farmView.selectedCrop) & 0x7000;

                        // Only the type whose masked value is 24576 gets the extra warning prompt,
                        // and only that type answers action 23 below.
                        if (plotType == 24576) {
                            GameScreen.showWarning("\u524d\u7f6e", 16751929, 0);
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
                            if (GameClient.farmView.selectedPlot < GameClient.shopView.itemCount) {
                                // Masked types 4096, 8192 and 12288 open screen 45. Any other type
                                // in range sends request 186 instead.
                                if (plotType != 8192 && plotType != 12288 && plotType != 4096) {
                                    GameClient.messenger.sendRequest(186, null, 1, 0);
                                } else {
                                    GameClient.mainView.openScreen(45);
                                }
                            }

                            break;

                        case 23:
                            if (GameClient.farmView.selectedPlot < GameClient.shopView.itemCount && plotType == 24576) {
                                GameClient.messenger.sendRequest(326, null, 1, 1);
                            }

                            break;

                        case 50331974:
                            // Sends the selected crop as a byte inside the packet built with code
                            // 150.
                            GameClient.sendPacket(PacketHandler.packetDivModByte(150,
                                            (byte) GameClient.farmView.selectedCrop), 1049131,
                                    -1);
                            break;

                        case 84935211:
                            // This branch answers a dialog result. State 0 sends request 327, and
                            // any other state drops the pending request.
                            switch (GameClient.actionState) {

                                case 0:
                                    GameClient.messenger.sendRequest(327, null, 1, 0);
                                    break;

                                default:
                                    GameClient.messenger.clearPending();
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
                drawMode26(painter);
                break;

            case 27:
                {
                    drawMode27(painter);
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
                            GameClient.mainView.openScreen(6);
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
                            // Pages back by Offsets.pageStep and selects the new top row. If a
                            // full page back would go below 0 the list goes to 0 instead. For
                            // example, pageStep 5 and counterA 3 give 0.
                            if (counterA - Offsets.pageStep >= 0) {
                                apprenticeSelection = (short) (counterA -= Offsets.pageStep);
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
                            if (counterA + Offsets.pageStep < apprenticeTable.rowCount) {
                                apprenticeSelection = (short) (counterA += Offsets.pageStep);
                            }

                            break;

                        case 15:
                        case 20:
                            apprenticeSelection = (short) GameView.nextIndex(apprenticeSelection, apprenticeTable.rowCount, false);
                            // The window is pageStep rows tall, so passing its last row scrolls it
                            // down by one.
                            if (apprenticeSelection >= counterA + Offsets.pageStep) {
                                counterA++;
                            }

                            break;

                        case 23:
                            // Sends an empty packet with mainView and 81 passed along with it.
                            GameClient.sendPacket(PacketHandler.packetEmptyM(), 217, GameClient.mainView, 81, 0);

                            break;

                        default:
                            break;
                    }
                    // A held key keeps scrolling the list after a few repeats.
                    if (GameView.keyRepeatCount > 3) {
                        // These repeat the single-step up and down branches so that holding a key
                        // keeps the window rules the same.
                        switch (GameView.heldAction) {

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
                                if (apprenticeSelection >= counterA + Offsets.pageStep) {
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
                drawMode28(painter);
                break;

            case 29:
                drawMode29(painter, GameClient.menuButton);
                break;

            case 30:
                GameClient.sceneView.renderPanel.drawPanelTwo(painter);
                break;

            case 31:
                drawMode31(painter);
                break;

            case 32:
                GameClient.sceneView.renderPanel.drawStrip(painter);
                break;

            case 33:
                GameClient.sceneView.renderPanel.drawGrid(painter);
                break;

            case 34:
                drawMode34(painter);
                break;

            case 35:
            case 88:
                drawMode35(painter);
                break;

            case 36:
                drawMode36(painter);
                break;

            case 37:
                drawMode37(painter);
                break;

            case 38:
            case 79:
            case 80:
            case 81:
                drawMode38(painter);
                break;

            case 39:
                GameClient.sceneView.renderPanel.drawRail(painter);
                break;

            case 40:
                drawMode40(painter);
                break;

            case 41:
                drawMode41(painter);
                break;

            case 42:
                drawMode42(painter);
                break;

            case 43:
                drawMode43(painter, GameClient.returnButton);
                break;

            case 45:
                drawMode45(painter, GameClient.returnButton);
                break;

            case 46:
                drawMode46(painter);
                break;

            case 47:
            case 89:
            case 105:
            case 109:
            case 115:
                drawMode47(painter);
                break;

            case 48:
                drawMode48(painter, GameClient.menuButton);
                break;

            case 49:
                drawMode49(painter);
                break;

            case 50:
                drawMode50(painter);
                break;

            case 51:
                drawMode51(painter);
                break;

            case 52:
                drawMode52(painter);
                break;

            case 53:
                drawMode53(painter);
                break;

            case 54:
                drawMode54(painter);
                break;

            case 55:
                drawMode55(painter);
                break;

            case 56:
                drawMode56(painter);
                break;

            case 57:
                drawMode57(painter);
                break;

            case 58:
                drawMode58(painter, GameClient.menuButton);
                break;

            // Mode 59 calls update() and draws nothing itself.
            case 59:
                update();
                break;

            case 63:
                drawMode63(painter);
                break;

            case 64:
                drawMode64(painter);
                break;

            case 65:
                drawMode65(painter);
                break;

            case 66:
                drawMode66(painter);
                break;

            case 69:
                drawNetworkSettings(painter, true);
                break;

            case 70:
                // Modes 70, 206 and 223 share the option grid: 6 columns, with 3 rows on screens
                // under 240 pixels tall and 4 otherwise.
                drawOptionGrid(painter, 0, Offsets.rowHeight, 6, Display.height < 240 ? 3 : 4);
                break;

            case 71:
                drawMode71(painter, true);
                break;

            case 72:
                drawMode72(painter);
                break;

            case 73:
                drawMode73(painter);
                break;

            case 74:
                {
                    // Mode 74 is the item shop. It draws a grid of dataHolder rows, shows the
                    // chosen item's name and price, and turns actions into buy requests.
                    GameClient.drawBackdrop(painter, ScreenSizeMetrics.leftPad, ScreenSizeMetrics.bottomEdge, ScreenSizeMetrics.topPad, ScreenSizeMetrics.rightEdge);
                    int top = ScreenSizeMetrics.topPad;
                    // On screens taller than 220 pixels, a heading, a filled panel and a tiled
                    // background are drawn, and the grid moves down by 18.
                    if (Display.height > 220) {
                        GameScreen.drawStyledText(painter, "\u3010\u5546\u57ce\u3011", 15, 0, 15893260, 1782066, 20);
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
                        // Screens taller than 268 pixels get a corner image and text. When the
                        // width is exactly 320 they are pulled 20 pixels in from the right and up.
                        painter.drawImageAligned(imageSet.getEntry(184), Display.width - (Display.width == 320 ? 20 : 0),
                                ScreenSizeMetrics.leftPad + ScreenSizeMetrics.bottomEdge + 8 - (Display.width == 320 ? 20 : 0), 40);
                        painter.drawString(GameClient.textTable.getText(9015, GameClient.strings.getString(10)), Display.width - (Display.width == 320 ? 20 : 0),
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

                            GameClient.drawCell(painter, cellX, cellY);
                            int cellIndex = ScreenSizeMetrics.cellsPerRow * row + col;
                            // Every cell slot is drawn, but only slots backed by a row get touch
                            // id 28688 + index. Rows with a type of 0 or less show no item.
                            if (cellIndex < dataHolder.rowCount) {
                                setItem(cellIndex + 28688,
                                        cellX, cellY, ScreenSizeMetrics.cellWidth, ScreenSizeMetrics.cellHeight);
                                int itemType = dataHolder.getIntValue(2, cellIndex);
                                short itemLevel = dataHolder.getShort((short) 3, cellIndex);
                                if (itemType > 0) {
                                    GameClient.drawItemCount(painter,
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

                    GameClient.drawCellFrame(painter, cursorX, cursorY, ScreenSizeMetrics.cellWidth - 4,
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
                        // Fields 0, 1 and 5 and the row's byte column are stored on mainView so
                        // the price drawing reads them.
                        long packedPrice = dataHolder.getLong(0L, selected);
                        GameClient.mainView.moneyText = ItemDataTable.extractField(packedPrice, 0);
                        GameClient.mainView.moneyIcon = ItemDataTable.extractField(packedPrice, 1);
                        GameClient.mainView.systemInitDone = ItemDataTable.extractField(packedPrice, 5);
                        GameClient.mainView.blockScreen = dataHolder.getByte((byte) 1, selected);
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
                                painter.drawString("\u519c\u573a\u5e01" + GameClient.mainView.systemInitDone, 58, priceY, 20);
                            } else {
                                GameClient.drawCoinAmount(GameClient.mainView.moneyText,
                                        GameClient.mainView.moneyIcon, 58, priceY, 2, true);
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
                                    GameClient.playerView.drawLabel(painter, ItemDataTable.formatter.getLine(lineIndex), priceY + 20, 2);
                                    break;

                                case 1:
                                    GameClient.playerView.drawLabel(painter, ItemDataTable.formatter.getLine(lineIndex), priceY + 20, 2);
                                    break;

                                case 2:
                                    GameClient.drawPlant(painter, cursorX, cursorY + 16 + 4, Actor2.DEFAULT, packedPrice, 0, false, false);
                                    break;

                                case 3:
                                case 7:
                                case 9:
                                case 10:
                                case 11:
                                case 12:
                                    GameClient.drawPlant(painter, cursorX, cursorY + 16 + 4, Actor2.DEFAULT, packedPrice, GameClient.mainView.blockScreen, false, false);
                                    break;

                                case 4:
                                    GameClient.playerView.drawLabel(painter, ItemDataTable.formatter.getLine(lineIndex), priceY + 20, 2);
                                    break;

                                case 5:
                                    break;

                                case 6:
                                    GameClient.playerView.drawLabel(painter, ItemDataTable.formatter.getLine(lineIndex), priceY + 20, 2);
                                    break;

                                case 8:
                                    GameClient.playerView.drawLabel(painter, ItemDataTable.formatter.getLine(lineIndex), priceY + 20, 2);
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
                            GameScreen.drawStyledText(painter, "\u519c\u573a\u5e01" + GameClient.shopView.coinLabels[2], 10, ScreenSizeMetrics.coinRowY,
                                    16751929, 0, 20);
                        } else {
                            GameClient.drawCoinAmount(GameClient.shopView.coinIcon, GameClient.shopView.coinIconAlt,
                                    10, ScreenSizeMetrics.coinRowY, 2, true);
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
                    GameScreen.showNotice("\u8d2d\u4e70", 16751929, 0);
                    if (buyAnyAmount) {
                        GameScreen.showWarning("\u4e70\u4efb\u610f", 16751929, 0);
                    }
                    GameScreen.showTip("\u8fd4\u56de", 16751929, 0);
                    switch (GameView.lastAction) {

                        case 4:
                            // Pages above 8 close this mode and open screen 76, while lower pages
                            // queue mode 90. Either way mode is reset to 0.
                            if (menuPage > 8) {
                                cancel();
                                GameClient.mainView.openScreen(76);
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
                                    GameClient.messenger.sendRequest(305,
                                            itemName + "|" + ItemDataTable.extractField(packedPrice, 5), 1, 1);
                                } else {
                                    GameClient.messenger.sendRequest(26,
                                            itemName + "|" + ItemDataTable.extractField(packedPrice, 0), 1, 1);
                                }
                            }

                            break;

                        case 9:
                        case 19:
                            // Each cursor move clears playerView.pendingState before moving within
                            // the grid bounds, so a move never leaves that state set.
                            GameClient.playerView.pendingState = 0;
                            cursorRow = GameView.prevIndex(cursorRow, ScreenSizeMetrics.cellRowsNeeded, false);
                            break;

                        case 11:
                        case 21:
                            GameClient.playerView.pendingState = 0;
                            column = GameView.prevIndex(column, ScreenSizeMetrics.cellsPerRow, false);
                            break;

                        case 13:
                        case 22:
                            GameClient.playerView.pendingState = 0;
                            column = GameView.nextIndex(column, ScreenSizeMetrics.cellsPerRow, false);
                            break;

                        case 15:
                        case 20:
                            GameClient.playerView.pendingState = 0;
                            cursorRow = GameView.nextIndex(cursorRow, ScreenSizeMetrics.cellRowsNeeded, false);
                            break;

                        case 23:
                            // Only buy-any-amount items respond. The chosen row goes into
                            // mainView.viewIndex, then screen 79 opens for pages above 8 or screen
                            // 17 otherwise.
                            if (buyAnyAmount) {
                                GameClient.mainView.viewIndex = selected;
                                if (menuPage > 8) {
                                    GameClient.mainView.openScreen(79);
                                } else {
                                    GameClient.mainView.openScreen(17);
                                }
                            }

                            break;

                        case 50331673:
                            // Sends the shop request with this screen and 75 passed along, and
                            // mode 75 below draws through drawMode23.
                            GameClient.sendPacket(buildShopRequest(), 1048986, this, 75, 0);
                            break;

                        case 50331674:
                        case 50331953:
                            {
                                // Buy-any-amount types send level 1. Others take the level from
                                // column 3 of the city map's data at the same row index.
                                int level = dataHolder.getIntValue(2, selected) > 1879048192 ? 1
                                        : GameClient.cityMap.cityData.getUnsignedShort((short) 3, selected);
                                GameClient.sendPacket(PacketHandler.packetIntsFlag(GameClient.cityMap.cityCode,
                                        GameClient.cityMap.cityData.getIntValue(2, selected), level,
                                        false), 1048620, -1);
                                break;
                            }

                        case 84934700:
                            // A dialog result here sends request 27 in state 0 and request 25 in
                            // state 21. Any other state drops the pending request.
                            switch (GameClient.actionState) {

                                case 0:
                                    GameClient.messenger.sendRequest(27, null, 1, 0);
                                    break;

                                case 21:
                                    GameClient.messenger.sendRequest(25, null, 1, 0);
                                    break;

                                default:
                                    GameClient.messenger.clearPending();
                                    break;
                            }

                            break;

                        default:
                            break;
                    }

                    break;
                }

            case 75:
                // Mode 75 reuses the mode 23 drawing, passing GameClient.returnButton where mode
                // 23 passes true.
                drawMode23(painter, GameClient.returnButton);
                break;

            case 76:
                drawMode76(painter);
                break;

            case 77:
                drawMode77(painter);
                break;

            case 78:
                drawMode78(painter);
                break;

            case 82:
                drawMode82(painter, GameClient.returnButton);
                break;

            case 83:
                drawMode83(painter, GameClient.returnButton);
                break;

            case 84:
                // Mode 84 only fills the background with one color.
                GameView.fillBackground(16048051);
                break;

            case 85:
                drawMode85(painter);
                break;

            case 86:
                drawMode86(painter);
                break;

            case 87:
                drawMode87(painter);
                break;

            case 90:
                drawMode90(painter);
                break;

            case 92:
                drawMode92(painter);
                break;

            case 95:
                drawMode95(painter);
                break;

            case 96:
                drawMode96(painter);
                break;

            case 97:
                drawMode97(painter);
                break;

            case 99:
                drawMode99(painter);
                break;

            case 100:
                drawMode100(painter);
                break;

            case 101:
                drawMode101(painter);
                break;

            case 102:
                drawMode102(painter);
                break;

            case 103:
                drawMode103(painter);
                break;

            case 104:
                drawMode104(painter, GameClient.menuButton);
                break;

            case 106:
                // Mode 106 runs an update step that takes no painter.
                updateMode106();
                break;

            case 107:
            case 110:
                drawMode107(painter);
                break;

            case 108:
                drawMode108(painter);
                break;

            case 111:
                // Mode 111 hands both the menu and cancel buttons to the confirm dialog.
                handleConfirmDialog(painter, GameClient.menuButton, GameClient.cancelButton);
                break;

            case 112:
                drawMode112(painter);
                break;

            case 113:
                drawMode113(painter);
                break;

            case 114:
                drawMode114(painter);
                break;

            case 116:
                drawMode116(painter, GameClient.returnButton);
                break;

            case 117:
                drawMode117(painter);
                break;

            case 200:
                drawMode200(painter);
                break;

            case 201:
            case 210:
            case 221:
            case 224:
                // The farm modes below delegate to farmView, and several mode numbers share one
                // drawing method.
                GameClient.farmView.drawPlots(painter);
                break;

            case 203:
            case 208:
            case 226:
                GameClient.farmView.drawSoil(painter);
                break;

            case 204:
                GameClient.farmView.drawHarvest(painter);
                break;

            case 206:
            case 223:
                drawOptionGrid(painter, 0, Offsets.rowHeight, 6, Display.height < 240 ? 3 : 4);
                break;

            case 211:
            case 225:
                GameClient.farmView.drawCrops(painter);
                break;

            case 220:
                drawMode220(painter);
                break;

            case 222:
                GameClient.farmView.drawFarmMenu(painter);
                break;

            // Modes with no case, such as 44, 60 to 62 and 68, draw nothing.
            default:
                break;
        }
    }
}
