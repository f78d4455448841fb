package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;

public final class GameScreen implements WidgetHost, MessageListener, Callback
{
    public static RecordIndex resources;
    static String[] npcNames;
    public static String[] guildNames;
    public static RecordTable guildLevels;
    /**
     * Shop id of the mall's first category, 热门 (BackpackScreen drawRankMenu, listRequest): the
     * first short of the game-data header (readGameData); the other categories have fixed ids.
     */
    public static short hotRankId;
    public static short headerHeight;
    public static short levelCount;
    public static short expCount;
    public static short mpCount;
    public static short attackCount;
    public static short defenseCount;
    private static String[] guildDescriptions;
    private static short[] guildParams;
    private static short[] guildParamOffsets;
    private static short hpCount;
    public static int[] levelThresholds;
    public static int[] expThresholds;
    public static int[] hpThresholds;
    public static int[] mpThresholds;
    /** Extra percent a bound item's values gain, by quality + 1 (computeScaledValue). */
    public static int[] attackThresholds;
    public static int[] defenseThresholds;
    public static byte[] elementTable;
    public static byte[] elementTableAlt;
    /**
     * Success rate of the next gem by the number already inlaid (BackpackScreen mode 47, dialog
     * 107): expCount + 1 bytes at the end of the game data (readGameData), one per socket count
     * beside the costs of expThresholds.
     */
    public static byte[] inlayRateTable;
    public static SoundPlayer emptyImage;
    static SoundPlayer[] soundsA;
    static SoundPlayer[] soundsB;
    private static int[] colorPalette;
    private static byte colorIndex;
    private static byte savedColorIndex;
    InputDialog inputDialog;
    public PacketHandler playerState;
    public SpriteTable[] sprites;
    short[] valuesA;
    short[] valuesB;
    byte[] flagsArray;
    public ObjectCache eimgCache;
    public ObjectCache esprCache;
    public ObjectCache npcCache;
    public ObjectCache miscCache;
    public RecordTable appearanceTable;
    public byte[] panelBytes;
    byte typeCount;
    byte[] typeIds;
    RecordTable attrTable;
    ModelData[] models;
    private byte[] typeSizes;
    private byte[] subIds;
    private byte[] subCounts;
    private short modelCount;
    private BitmapImage splashImage;
    private int loadStep;
    private Scene[] screenList;
    private int frameCounter;
    private long lastFpsTime;
    private int topPanelIndex;
    private ClientHost clientHost;
    private PacketRequest platform;
    public Scene[] panels;
    public Scene topScreen;
    public Scene activePanel;
    public ConnectionManager net;
    public RecordTable activeRecords;
    public byte dialogResult;

    private Monster monsterFour;
    private Monster monsterFive;
    private Monster monsterSix;
    private BinArchive imageCache;
    private short entryCount;
    private byte[] countBytes;
    private TextLines formatter;


    Monster monsterA;
    Monster[] monsterGrid;
    public MapRenderer mapRenderer;
    public GameClient gameClientScreen;
    public BattleScreen battle;
    public GameRoomScreen gameRoomScreen;
    public ChatWindow chatScreen;
    public BackpackScreen backpackScreen;
    public MessageScreen messageScreen;
    public GameMenuPanel farmScreen;
    public DialogScreen dialogs;
    public BinArchive spriteSheet;
    public BinArchive bigImages;
    public BinArchive smallIcons;
    public BinArchive tileIcons;
    public BinArchive loadingImage;
    public BinIndex indexA;
    public BinIndex indexB;
    public BinIndex indexC;
    public Widget activeWidget;
    public Widget menuMid;
    public Widget menuBottom;
    /** Wrapped-text box of the description and question texts (TextBox). */
    public TextBox textBox = new TextBox();
    int scrollOffset = 0;
    private Actor2 stateA = new Actor2(0,0);
    private Actor2 stateB = new Actor2(0,0);
    private String colorMessage = "混沌通灵至尊通玄无上通天玄天";
    public boolean dirty = false;
    private boolean loading = true;
    private StringBuffer chatBuffer;

    static
    {
        GameScreen.colorPalette = new int[] { 16777096, 16396850, 7602024, 16229654, 5592405, 2119783, 45136, 45296, 7352480, 5541332, 0 };
        GameScreen.colorIndex = 0;
        GameScreen.savedColorIndex = 0;
        final int[] unusedOrder = { 8, 9, 10, 17, 11, 12, 13, 18, 14, 15, 16, 7 };
    }

    public GameScreen()
    {
        Widget2.glyphIds = new int[] { 16396850, 7602024, 16229654, 5592405, 2119783, 45136, 45296, 7352480, 5541332, 16777096 };
        chatBuffer = new StringBuffer();
    }

    public static int drawPaddedNumber(final CanvasPainter g, final BitmapImage img, int x, final int y, final int value, int length, final boolean fillWithZeros, final int anchor, final int charWidth, final int charHeight) {
        String bytes = Long.toString(value);
        final int len = bytes.length();
        if (length > len) {
            bytes = ((fillWithZeros ? "0000000000000000" : "@@@@@@@@@@@@@@@@").substring(0, length - len) + bytes);
        }
        else {
            length = len;
        }
        switch (anchor & 0xD) {
            case 1: {
                x -= charWidth * length >> 1;
                break;
            }
            case 8: {
                x -= charWidth * length;
                break;
            }
        }
        g.clipRect(x, y, charWidth * length, charHeight);
        for (int i = 0; i < length; ++i) {
            // Digit strip image: each digit is one cell further up
            g.drawImageAligned(img, x, y - (bytes.charAt(i) - '0') * charHeight, 20);
            x += charWidth;
        }
        g.clipRect(0, 0, Display.width, Display.height);
        return charWidth * length;
    }

    public static int findIndex(final int[] table, final int count, final int value) {
        int i;
        for (i = 0; table[i] <= value && i < count; ++i) {}
        return i;
    }

    public static void setFirstColor(final int value) {
        final byte zero = 0;
        GameScreen.colorIndex = zero;
        GameScreen.savedColorIndex = zero;
        GameScreen.colorPalette[0] = value;
    }

    public static void drawSideBar(final int y, final int height, final boolean both) {
        Scene.current.setItem(5, 0, y, 60, height);
        if (both) {
            Scene.current.setItem(4, Display.width - 60, y, 60, height);
        }
    }

    public static void drawHighlight(final int y, final boolean both) {
        drawSideBar(y, Display.height - y, both);
    }

    public static void drawHighlightWithBorder(final int y, final boolean both, final boolean center) {
        drawHighlight(y, both);
        if (center) {
            Scene.current.setItem(23, Display.width - 60 >> 1, y, 60, Display.height - y);
        }
    }

    private void drawKeyPad(final CanvasPainter graphics, final TextInput input, final int offsetY, final String firstMode, final String secondMode, final String thirdMode) {
        graphics.setColor(16777215);
        graphics.drawString("删除", KeyPad.sideCenterX, KeyPad.rowTextY + KeyPad.rowHeight + offsetY, 17);
        graphics.drawString(firstMode, KeyPad.sideCenterX, KeyPad.rowTextY + KeyPad.rowHeight * 2 + offsetY, 17);
        graphics.drawString(secondMode, KeyPad.sideCenterX, KeyPad.rowTextY + KeyPad.rowHeight * 3 + offsetY, 17);
        graphics.drawString(thirdMode, KeyPad.sideCenterX, KeyPad.rowTextY + KeyPad.rowHeight * 4 + offsetY, 17);
        if (GameView.touchPending) {
            final int touchX = GameView.touchX;
            if (touchX < KeyPad.sideX) {
                return;
            }
            final int row = (GameView.touchY - offsetY) / KeyPad.rowHeight;
            switch (row) {
                case 0: {
                    GameView.touchPending = false;
                    if (touchX < KeyPad.sideCenterX) {
                        input.handleKey(21);
                        break;
                    }
                    input.handleKey(22);
                    break;
                }
                case 1: {
                    input.handleKey(67);
                    GameView.touchPending = false;
                    break;
                }
                case 2:
                case 3:
                case 4: {
                    GameView.touchPending = false;
                    final String modeLabel = (row == 2) ? firstMode : ((row == 3) ? secondMode : thirdMode);
                    byte inputMode = 0;
                    switch (modeLabel.charAt(0)) {
                        case 42: {
                            inputMode = 8;
                            break;
                        }
                        case 48: {
                            inputMode = 1;
                            break;
                        }
                        case 97: {
                            inputMode = 2;
                            break;
                        }
                        case 65: {
                            inputMode = 4;
                            break;
                        }
                    }
                    if (input.supportsMode(inputMode)) {
                        TextInput.inputMode = inputMode;
                        break;
                    }
                    break;
                }
            }
        }
    }

    public static void drawGlyphText(final CanvasPainter g, String label, int x, final int y, final int align) {
        if (label.length() == 0) {
            return;
        }
        switch (align) {
            case 17: {
                x -= GameView.pool.stringWidth(label) >> 1;
                break;
            }
            case 24: {
                x -= GameView.pool.stringWidth(label);
                break;
            }
        }
        for (int i = 0; i < label.length(); ++i) {
            final char ch = label.charAt(i);
            // Circled digits from U+2460 on switch the palette colour instead of being drawn
            final int colorCode = ch - 9312;
            if (colorCode < 0 || colorCode >= GameScreen.colorPalette.length) {
                g.setColor(GameScreen.colorPalette[GameScreen.colorIndex]);
                g.drawChar(ch, x, y, 20);
                x += GameView.pool.measureChar(ch);
            }
            else if (GameScreen.colorIndex == 0) {
                GameScreen.colorIndex = (byte)(colorCode + 1);
            }
            else {
                GameScreen.colorIndex = 0;
            }
        }
    }

    public static void drawText(final CanvasPainter g, final String label, final int x, final int y, final int color, final int shadow, final int anchor) {
        g.setColor(shadow);
        g.drawString(label, x - 1, y, anchor);
        g.drawString(label, x + 1, y, anchor);
        g.drawString(label, x, y - 1, anchor);
        g.drawString(label, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(label, x, y, anchor);
    }

    public static void readGameData(final DataInputStream din) throws IOException {
        din.readByte();
        din.readByte();
        GameScreen.hotRankId = din.readShort();
        GameScreen.headerHeight = din.readShort();
        hpCount = (short)din.readUnsignedByte();
        GameScreen.hpThresholds = new int[GameScreen.hpCount + 4];
        for (int i = 0; i <= GameScreen.hpCount; ++i) {
            GameScreen.hpThresholds[i] = din.readInt();
        }
        GameScreen.levelCount = (short)din.readUnsignedByte();
        GameScreen.levelThresholds = new int[GameScreen.levelCount + 4];
        for (int i = 0; i <= GameScreen.levelCount; ++i) {
            GameScreen.levelThresholds[i] = din.readInt();
        }
        GameScreen.expCount = (short)din.readUnsignedByte();
        GameScreen.expThresholds = new int[GameScreen.expCount + 4];
        for (int i = 0; i <= GameScreen.expCount; ++i) {
            GameScreen.expThresholds[i] = din.readInt();
        }
        GameScreen.mpCount = (short)din.readUnsignedByte();
        GameScreen.mpThresholds = new int[GameScreen.mpCount + 4];
        for (int i = 0; i <= GameScreen.mpCount; ++i) {
            GameScreen.mpThresholds[i] = din.readInt();
        }
        GameScreen.attackCount = (short)din.readUnsignedByte();
        GameScreen.attackThresholds = new int[GameScreen.attackCount + 4];
        for (int i = 0; i <= GameScreen.attackCount; ++i) {
            GameScreen.attackThresholds[i] = din.readInt();
        }
        GameScreen.defenseCount = (short)din.readUnsignedByte();
        GameScreen.defenseThresholds = new int[GameScreen.defenseCount + 4];
        for (int i = 0; i <= GameScreen.defenseCount; ++i) {
            GameScreen.defenseThresholds[i] = din.readInt();
        }
        GameScreen.elementTable = new byte[16];
        GameScreen.elementTableAlt = new byte[16];
        for (int i = 0; i < 16; ++i) {
            GameScreen.elementTable[i] = din.readByte();
            GameScreen.elementTableAlt[i] = din.readByte();
        }
        GameScreen.inlayRateTable = new byte[GameScreen.expCount + 1];
        din.readFully(GameScreen.inlayRateTable);
    }

    public static void setLeftKey(final String label, final int color, final int shadow) {
        GameView.graphics.setColor(shadow);
        GameView.graphics.drawString(label, Display.messageX + 1, Display.messageY - 0, 20);
        GameView.graphics.drawString(label, Display.messageX - 1, Display.messageY - 0, 20);
        GameView.graphics.drawString(label, Display.messageX, Display.messageY + 1 - 0, 20);
        GameView.graphics.drawString(label, Display.messageX, Display.messageY - 1 - 0, 20);
        Scene.showLeftText(label, color);
    }

    public static int deltaAt(final int[] array, final int arrayLength, final int index) {
        if (index < arrayLength && index != 0) {
            return array[index] - array[index - 1];
        }
        return 0;
    }

    public static void drawPanelFrame(final CanvasPainter graphics, final int x, final int y, final int w, final int h) {
        graphics.setColor(15966756);
        graphics.drawRoundRect(x, y, w, h, 4, 4);
        graphics.drawRoundRect(x + 1, y + 1, w - 2, h - 2, 4, 4);
    }

    public static void drawShadowLabel(final CanvasPainter g, final String label, final int x, final int y, final int color, final int shadow, final int align) {
        g.setColor(shadow);
        g.drawString(label, x + 1, y - 0, align);
        g.drawString(label, x - 1, y - 0, align);
        g.drawString(label, x, y + 1 - 0, align);
        g.drawString(label, x, y - 1 - 0, align);
        g.setColor(color);
        g.drawString(label, x, y - 0, align);
    }

    public static void setRightKey(final String label, final int color, final int shadow) {
        GameView.graphics.setColor(shadow);
        GameView.graphics.drawString(label, Display.width + 1 - Display.messageX, Display.messageY - 0, 24);
        GameView.graphics.drawString(label, Display.width - 1 - Display.messageX, Display.messageY - 0, 24);
        GameView.graphics.drawString(label, Display.width - Display.messageX, Display.messageY + 1 - 0, 24);
        GameView.graphics.drawString(label, Display.width - Display.messageX, Display.messageY - 1 - 0, 24);
        Scene.drawTextRight(label, color);
    }

    public static String skillDescription(final int index, final int level) {
        final int safeLevel = level <= 0 ? 1 : level;
        final byte paramCount = guildLevels.getByte((byte)12, index);
        final int offset = (safeLevel - 1) * paramCount + GameScreen.guildParamOffsets[index];
        final short[] params = new short[paramCount];
        for (int i = 0; i < paramCount; ++i) {
            params[i] = GameScreen.guildParams[offset + i];
        }
        return TextLines.format(GameScreen.guildDescriptions[index], params);
    }

    public static void drawProgressFrame(final CanvasPainter g, final int x, final int y, final int width, final int height) {
        g.setColor(6257531);
        g.fillRoundRect(x, y, width, height, 2, 2);
        g.setColor(9757183);
        g.fillRoundRect(x + 1, (height >> 1) + y - 3, width - 2, 6, 4, 4);
        g.setColor(0);
        g.drawRoundRect(x, y, width, height, 2, 2);
    }

    public static void drawOutlinedText(final CanvasPainter g, final String label, final int x, final int y, final int color, final int shadow, final int align) {
        g.setColor(shadow);
        g.drawString(label, x + 1, y - 0, align);
        g.drawString(label, x - 1, y - 0, align);
        g.drawString(label, x, y + 1 - 0, align);
        g.drawString(label, x, y + 2 - 0, align);
        g.drawString(label, x, y + 3 - 0, align);
        g.drawString(label, x, y - 1 - 0, align);
        g.setColor(color);
        g.drawString(label, x, y - 0, align);
    }

    public static void showBottomTextAt(final String label, final int color, final int shadow) {
        GameView.graphics.setColor(shadow);
        final int centerX = Display.width >> 1;
        GameView.graphics.drawString(label, centerX + 1, Display.messageY - 0, 17);
        GameView.graphics.drawString(label, centerX - 1, Display.messageY - 0, 17);
        GameView.graphics.drawString(label, centerX, Display.messageY - 1 - 0, 17);
        GameView.graphics.drawString(label, centerX, Display.messageY + 1 - 0, 17);
        Scene.showCenterText(label, color);
    }

    public static void resetBattleState()
    {
        GameScreen.savedColorIndex = GameScreen.colorIndex;
    }

    public static void releaseFocus()
    {
        GameScreen.colorIndex = GameScreen.savedColorIndex;
    }

    public int measurePrice(final int first, final int second) {
        final String firstText = "" + first;
        final String secondText = "" + second;
        final int firstIconWidth = this.spriteSheet.widthOf(218);
        int width = firstText.length() * 8 + firstIconWidth;
        final int secondIconWidth = this.spriteSheet.widthOf(200);
        final int secondWidth = secondText.length() * 8 + secondIconWidth;
        if (first == 0) {
            width = secondWidth;
        }
        else if (second != 0) {
            width += secondWidth;
        }
        return width;
    }

    public int findOffsetIndex(final int typeId, final int subId, final int level) {
        int subIndex = 0;
        for (int i = 0; i < this.typeCount && this.typeIds[i] != typeId; ++i) {
            subIndex += this.typeSizes[i];
        }
        int offset = 0;
        for (int i = 0; i < subIndex; ++i) {
            offset += this.subCounts[i];
        }
        for (; subIndex < this.subIds.length; ++subIndex) {
            if (this.subIds[subIndex] == subId) {
                return offset + level - 1;
            }
            offset += this.subCounts[subIndex];
        }
        return -1;
    }

    public int computeScaledValue(final int value, final int element, final int level, final boolean bonus, final int star, final int extra) {
        return element < 11 && element >= 0
                ? (int) ((long) ((GameScreen.elementTableAlt[element] + 100 + extra) * value) * ((bonus ? GameScreen.attackThresholds[level + 1] : 0) + (level * 20 + 100))
                * (star <= 0 ? 100L : (star - 1) * 2 + 100) / 1000000L) : value;
    }

    public int measurePanelHeight(final int id, final boolean hasPrice, final boolean hasContribution, final boolean hasGems, final boolean comparing, final boolean special, final boolean hasStars) {
        int height;
        if (id < 0) {
            height = 0;
        }
        else {
            int rows;
            int extraRows;
            if (comparing) {
                rows = (this.chatBuffer.length() - 6) / 3 + 1 + (hasPrice ? 1 : 0) + (hasGems ? 1 : 0) + (hasStars ? 1 : 0);
                extraRows = 2;
            }
            else {
                rows = ItemDataTable.entryCounts[id] + 1 + (hasPrice ? 1 : 0) + (hasContribution ? 1 : 0) + (hasGems ? 1 : 0) + 2;
                if (hasStars) {
                    extraRows = 1;
                }
                else {
                    extraRows = 0;
                }
            }
            height = (extraRows + rows + 1 + (special ? 1 : 0)) * 20 + 8;
        }
        return height;
    }

    public int ratioOf(final long total, final long part, final int size) {
        int result = 0;
        if (total != 0L) {
            result = (int)(size * part / total);
        }
        return result;
    }

    public int drawAttributeRows(final CanvasPainter graphics, final int id, final int x, final int y) {
        int rowY;
        if (id < 0) {
            rowY = 0;
        }
        else {
            final PetSprite player = this.mapRenderer.player;
            final byte races = ItemDataTable.typeCodes[id];
            graphics.setColor(((races >> 1 & 0x1) > 0) ? 16777096 : ((player.position == 1) ? 16711680 : 8947848));
            graphics.drawString("人", x, y, 20);
            graphics.setColor(((races >> 2 & 0x1) > 0) ? 16777096 : ((player.position == 2) ? 16711680 : 8947848));
            graphics.drawString("猴", x + 16, y, 20);
            graphics.setColor(((races >> 3 & 0x1) > 0) ? 16777096 : ((player.position == 3) ? 16711680 : 8947848));
            graphics.drawString("龙", x + 32, y, 20);
            graphics.setColor(((races >> 4 & 0x1) > 0) ? 16777096 : ((player.position == 4) ? 16711680 : 8947848));
            graphics.drawString("鬼", x + 48, y, 20);
            graphics.setColor(((races >> 5 & 0x1) > 0) ? 16777096 : ((player.position == 5) ? 16711680 : 8947848));
            graphics.drawString("仙", x + 64, y, 20);
            graphics.setColor((player.level >= ItemDataTable.levels[id]) ? 16777096 : 8947848);
            graphics.drawString((int)ItemDataTable.levels[id] + "级", x + 80, y, 20);
            rowY = y + 20;
            final byte professions = ItemDataTable.subtypeCodes[id];
            graphics.setColor(((professions >> 1 & 0x1) > 0) ? 16777096 : ((player.stance == 1) ? 16711680 : 8947848));
            graphics.drawString("战", x, rowY, 20);
            graphics.setColor(((professions >> 2 & 0x1) > 0) ? 16777096 : ((player.stance == 2) ? 16711680 : 8947848));
            graphics.drawString("法", x + 16, rowY, 20);
            graphics.setColor(((professions >> 3 & 0x1) > 0) ? 16777096 : ((player.stance == 3) ? 16711680 : 8947848));
            graphics.drawString("阴", x + 32, rowY, 20);
            graphics.setColor(((professions >> 4 & 0x1) > 0) ? 16777096 : ((player.stance == 4) ? 16711680 : 8947848));
            graphics.drawString("罗", x + 48, rowY, 20);
            graphics.setColor(((professions >> 5 & 0x1) > 0) ? 16777096 : ((player.stance == 5) ? 16711680 : 8947848));
            graphics.drawString("符", x + 64, rowY, 20);
            final byte genders = ItemDataTable.rarityCodes[id];
            graphics.setColor(((1 << player.sex & genders) > 0) ? 16777096 : 16711680);
            graphics.drawString(((genders == 3) ? "" : ((genders == 1) ? "男装" : "女装")), x + 80, rowY, 20);
            rowY += 20;
        }
        return rowY;
    }

    public int drawBuffRow(final CanvasPainter g, final int x, final int y, final int newId, final int newLevel, final int newExtra, final int oldId, final int oldLevel, final boolean newBonus, final boolean oldBonus, final int newStar, final int oldStar, final int oldExtra) {
        int nextY = y + 20;
        int newQuality;
        int newElement;
        short newValue;
        byte param;
        byte type;
        if (newId > 0 && newId < ItemDataTable.paramTypes.length) {
            type = ItemDataTable.paramTypes[newId];
            param = ItemDataTable.paramValues[newId];
            newValue = ItemDataTable.paramAmounts[newId];
            final int quality = ItemDataTable.highNibble(newLevel);
            newElement = ItemDataTable.lowNibble(newLevel);
            newQuality = (quality == 0 ? 1 : quality) - 1;
        }
        else {
            type = 0;
            param = 0;
            newValue = 0;
            newQuality = 0;
            newElement = 0;
        }
        int oldElement;
        short oldValue;
        int oldQuality;
        if (oldId > 0 && oldId < ItemDataTable.paramTypes.length) {
            if (newId <= 0) {
                type = ItemDataTable.paramTypes[oldId];
                param = ItemDataTable.paramValues[oldId];
            }
            oldValue = ItemDataTable.paramAmounts[oldId];
            final int quality = ItemDataTable.highNibble(oldLevel);
            oldElement = ItemDataTable.lowNibble(oldLevel);
            oldQuality = (quality == 0 ? 1 : quality) - 1;
        }
        else {
            oldValue = 0;
            oldQuality = 0;
            oldElement = 0;
        }
        switch (type) {
            case 0: {
                final int newScaled = this.computeScaledValue(newValue, newElement, newQuality, newBonus, newStar, newExtra);
                final int oldScaled = this.computeScaledValue(oldValue, oldElement, oldQuality, oldBonus, oldStar, oldExtra);
                drawShadowLabel(g, ItemDataTable.qualityChars.substring(param * 2, param * 2 + 2), x, y, 13364188, 14631, 20);
                this.drawBar(g, x + Layout.iconOffsetX, y + Layout.numberOffsetY, oldScaled, newScaled, 0, false, 20, 8, 14);
                break;
            }
            case 1: {
                final int newScaled = this.computeScaledValue(newValue, newElement, newQuality, newBonus, newStar, newExtra);
                final int oldScaled = this.computeScaledValue(oldValue, oldElement, oldQuality, oldBonus, oldStar, oldExtra);
                drawShadowLabel(g, ItemDataTable.attributeNames[param], x, y, 13364188, 14631, 20);
                this.drawBar(g, ItemDataTable.attributeNames[param].length() * 16 + x + 2, y + Layout.numberOffsetY, oldScaled, newScaled, 0, false, 20, 8, 14);
                break;
            }
            case 2:
                drawShadowLabel(g, "角色基础" + ItemDataTable.attributeNames[param] + "+" + oldValue + "->" + newValue + "%", x, y, 13364188, 14631, 20);
                break;
            case 9:
            case 10:
            case 11:
                drawShadowLabel(g, "解除状态", x, y, 13364188, 14631, 20);
                if (param == 5) {
                    drawShadowLabel(g, "封魔", x + 64, y, 13364188, 14631, 20);
                }
                if (param == 84) {
                    drawShadowLabel(g, "睡眠", x + 64, y, 13364188, 14631, 20);
                }
                if (param == 98) {
                    drawShadowLabel(g, "中毒", x + 64, y, 13364188, 14631, 20);
                }
                if (param == 85) {
                    drawShadowLabel(g, "定身", x + 64, y, 13364188, 14631, 20);
                }
                break;
            case 12:
                drawShadowLabel(g, (int) newValue + "%免疫晕眩", x, y, 13364188, 14631, 20);
                break;
            case 13: {
                final String element = "" + ItemDataTable.elementNames.charAt(GameScreen.elementTable[param]);
                drawShadowLabel(g, element + "抵抗" + oldValue + "%->" + newValue + "%", x, y, 13364188, 14631, 20);
                break;
            }
            case 14:
                break;
            case 15:
                break;
            case 16:
            case 18:
                break;
            case 20:
                break;
            case 21:
                drawShadowLabel(g, "孵化宠物" + GameScreen.npcNames[param], x, y, 13364188, 14631, 20);
                break;
            case 22:
                drawShadowLabel(g, "学会" + GameScreen.guildNames[param], x, y, 13364188, 14631, 20);
                break;
            case 23:
                break;
            case 24:
                break;
            case 25:
                break;
            case 29: {
                drawShadowLabel(g, "速度", x, y, 13364188, 14631, 20);
                this.drawBar(g, x + 48 + 2, y + Layout.numberOffsetY, oldValue, newValue, 0, false, 20, 8, 14);
                break;
            }
            case 30:
                drawShadowLabel(g, "可切*键切遇敌", x, y, 13364188, 14631, 20);
                nextY += 20;
                drawShadowLabel(g, "速度+" + (newBonus ? newValue * 2 : (int) newValue), x, y + 20, 13364188, 14631, 20);
                break;
            case 73:
                drawShadowLabel(g, "有效期截止" + (int) param + "月" + (int) newValue + "日", x, y, 13364188, 14631, 20);
                break;
            case 74:
                drawShadowLabel(g, "变身为" + GameScreen.npcNames[param] + "持续" + (int) newValue + "小时", x, y, 13364188, 14631, 20);
                break;
            default:
                break;
        }
        return nextY;
    }

    public int drawBar(final CanvasPainter graphics, final int x, final int y, final int before, final int after, final int length, final boolean fillWithZeros, final int anchor, final int charWidth, final int charHeight) {
        final int width = drawPaddedNumber(graphics, this.spriteSheet.getEntry(265), x, y, before, length, fillWithZeros, anchor, charWidth, charHeight);
        graphics.drawImageAligned(this.spriteSheet.getEntry(270), x + width + 1, y + 2, 20);
        int nextX = x + (width + 12);
        if (before > after) {
            nextX = drawPaddedNumber(graphics, this.spriteSheet.getEntry(267), nextX, y, after, length, fillWithZeros, anchor, charWidth, charHeight) + nextX;
        }
        if (before == after) {
            nextX = drawPaddedNumber(graphics, this.spriteSheet.getEntry(265), nextX, y, after, length, fillWithZeros, anchor, charWidth, charHeight) + nextX;
        }
        return before < after ? drawPaddedNumber(graphics, this.spriteSheet.getEntry(266), nextX, y, after, length, fillWithZeros, anchor, charWidth, charHeight) + nextX : nextX;
    }

    public int drawSlotBar(final CanvasPainter graphics, final int x, int y, final int id, final int level, final boolean bonus, final boolean highlight, final int star, final int extra) {
        if (id < 0) {
            y = -1;
        }
        else {
            final short start = ItemDataTable.startOffsets[id];
            int row = 0;
            while (row < ItemDataTable.entryCounts[id]) {
                this.drawSlotRow(graphics, x, y, false, start + row, level, bonus, highlight, star, extra);
                ++row;
                y += 20;
            }
        }
        return y;
    }

    public int drawSlotRow(final CanvasPainter graphics, final int x, final int y, final boolean consumable, final int index, final int level, final boolean bonus, final boolean highlight, final int star, final int extra) {
        int quality = 0;
        int nextY = y + 20;
        int color;
        byte param;
        int value;
        byte type;
        int element;
        int shadow;
        if (!consumable) {
            type = ItemDataTable.paramTypes[index];
            param = ItemDataTable.paramValues[index];
            final short rawValue = ItemDataTable.paramAmounts[index];
            final byte requiredQuality = ItemDataTable.paramLevels[index];
            quality = ItemDataTable.highNibble(level);
            if (quality == 0) {
                quality = 1;
            }
            element = ItemDataTable.lowNibble(level);
            if (quality < requiredQuality && requiredQuality != 6) {
                return nextY;
            }
            if (requiredQuality == 6) {
                color = !highlight ? 10066329 : 16756308;
                value = rawValue;
                shadow = !highlight ? 0 : 1782066;
            }
            else {
                color = 13364188;
                value = rawValue;
                shadow = 14631;
            }
        }
        else {
            type = ItemDataTable.keys2[index];
            param = ItemDataTable.valueHigh[index];
            final short rawValue = ItemDataTable.valueLow[index];
            color = 13364188;
            shadow = 14631;
            element = 0;
            value = rawValue;
        }
        int qualityIndex = quality - 1;
        if (qualityIndex < 0) {
            qualityIndex = 0;
        }
        switch (type) {
            case 0: {
                final int scaled = this.computeScaledValue(value, element, qualityIndex, bonus, star, extra);
                drawShadowLabel(graphics, ItemDataTable.qualityChars.substring(param * 2, param * 2 + 2), x, y, color, shadow, 20);
                drawPaddedNumber(graphics, this.spriteSheet.getEntry(265), x + Layout.iconOffsetX, y + Layout.numberOffsetY, scaled, 0, false, 20, 8, 14);
                break;
            }
            case 1: {
                final int scaled = this.computeScaledValue(value, element, qualityIndex, bonus, star, extra);
                drawShadowLabel(graphics, ItemDataTable.attributeNames[param], x, y, color, shadow, 20);
                drawPaddedNumber(graphics, this.spriteSheet.getEntry(265), ItemDataTable.attributeNames[param].length() * 16 + x + 2, y + Layout.numberOffsetY, scaled, 0, false, 20, 8, 14);
                break;
            }
            case 2:
                drawShadowLabel(graphics, "角色基础" + ItemDataTable.attributeNames[param] + "+" + value + "%", x, y, color, shadow, 20);
                break;
            case 3: {
                drawShadowLabel(graphics, ItemDataTable.attributeNames[0], x, y, color, 14631, 20);
                drawPaddedNumber(graphics, this.spriteSheet.getEntry(265), ItemDataTable.attributeNames[0].length() * 16 + x + 2, y + Layout.numberOffsetY, value, 0, false, 20, 8, 14);
                break;
            }
            case 4: {
                drawShadowLabel(graphics, ItemDataTable.attributeNames[1], x, y, color, 14631, 20);
                drawPaddedNumber(graphics, this.spriteSheet.getEntry(265), ItemDataTable.attributeNames[1].length() * 16 + x + 2, y + Layout.numberOffsetY, value, 0, false, 20, 8, 14);
                break;
            }
            case 5:
                drawShadowLabel(graphics, value + "血量复活", x, y, color, shadow, 20);
                break;
            case 6:
                drawShadowLabel(graphics, "回复" + value + "%生命", x, y, color, shadow, 20);
                break;
            case 7:
                drawShadowLabel(graphics, "回复" + value + "%灵力", x, y, color, shadow, 20);
                break;
            case 8:
                drawShadowLabel(graphics, value + "%血量复活", x, y, color, shadow, 20);
                break;
            case 9:
                drawShadowLabel(graphics, "解除状态", x, y, color, 14631, 20);
                if (param == 5) {
                    drawShadowLabel(graphics, "封魔", x + 64, y, color, shadow, 20);
                }
                if (param == 84) {
                    drawShadowLabel(graphics, "睡眠", x + 64, y, color, shadow, 20);
                }
                if (param == 98) {
                    drawShadowLabel(graphics, "中毒", x + 64, y, color, shadow, 20);
                }
                if (param == 85) {
                    drawShadowLabel(graphics, "定身", x + 64, y, color, shadow, 20);
                }
                break;
            case 10:
            case 11:
                break;
            case 12:
                drawShadowLabel(graphics, value + "%免疫晕眩", x, y, color, shadow, 20);
                break;
            case 13: {
                final String elementName = "" + ItemDataTable.elementNames.charAt(GameScreen.elementTable[param]);
                drawShadowLabel(graphics, elementName + "抵抗" + value + "%", x, y, color, shadow, 20);
                break;
            }
            case 14:
                break;
            case 15:
                break;
            case 16:
            case 17:
            case 18:
            case 19: {
                // Low five bits hold the amount, the upper bits the time unit
                final int unit = param >> 5;
                final String duration = (param & 0x1f) + "小时 天 周 月 年".substring(unit * 2, unit * 2 + 2);
                drawShadowLabel(graphics, TextLines.replaceIndexed(ItemDataTable.formatTemplates[type], new String[] { "" + value, duration }), x, y, color, shadow, 20);
                break;
            }
            case 20:
                break;
            case 21:
                drawShadowLabel(graphics, "孵化宠物" + GameScreen.npcNames[param], x, y, color, shadow, 20);
                break;
            case 22:
                drawShadowLabel(graphics, "学会" + GameScreen.guildNames[param], x, y, color, shadow, 20);
                break;
            case 23:
                break;
            case 24:
                break;
            case 25:
                break;
            case 26:
                drawShadowLabel(graphics, value + "格包", x, y, color, shadow, 20);
                break;
            case 27:
                drawShadowLabel(graphics, (int) param + "级镶嵌宝石", x, y, color, shadow, 20);
                break;
            case 29:
                drawShadowLabel(graphics, "移动速度" + value, x, y, color, shadow, 20);
                break;
            case 30:
                drawShadowLabel(graphics, "可按*键切遇敌", x, y, color, shadow, 20);
                nextY += 20;
                drawShadowLabel(graphics, "速度+" + (bonus ? value * 2 : value), x, y + 20, color, shadow, 20);
                break;
            case 33:
                drawShadowLabel(graphics, "罪恶值减少" + value, x, y, color, shadow, 20);
                break;
            case 34: {
                final int unit = param >> 5;
                final String duration = (param & 0x1f) + "小时 天 周 月 年".substring(unit * 2, unit * 2 + 2);
                drawShadowLabel(graphics, duration + "内无法被PK", x, y, color, shadow, 20);
                break;
            }
            case 35:
                drawShadowLabel(graphics, "随机获取" + value + "级天器或以上装备", x, y, color, shadow, 20);
                break;
            case 37: {
                final int unit = param >> 5;
                final String duration = (param & 0x1f) + "小时 天 周 月 年".substring(unit * 2, unit * 2 + 2);
                drawShadowLabel(graphics, duration + "战斗后满血", x, y, color, shadow, 20);
                break;
            }
            case 38: {
                final int unit = param >> 5;
                final String duration = (param & 0x1f) + "小时 天 周 月 年".substring(unit * 2, unit * 2 + 2);
                drawShadowLabel(graphics, duration + "战斗后满蓝", x, y, color, shadow, 20);
                break;
            }
            case 43:
                drawShadowLabel(graphics, "帮贡增加" + value, x, y, color, shadow, 20);
                break;
            case 44:
                drawShadowLabel(graphics, "帮会建设度" + value, x, y, color, shadow, 20);
                break;
            case 45:
                drawShadowLabel(graphics, "当前宠物亲密" + value, x, y, color, shadow, 20);
                break;
            case 47:
                if (param == 0) {
                    drawShadowLabel(graphics, "增加角色经验:" + value, x, y, color, shadow, 20);
                }
                if (param == 1) {
                    drawShadowLabel(graphics, "角色经验+" + value + "*等级的平方", x, y, color, shadow, 20);
                }
                break;
            case 48: {
                String part = "";
                switch (param) {
                    case 0:
                        part = "装备";
                        break;
                    case 1:
                        part = "武器";
                        break;
                    case 2:
                        part = "饰品";
                        break;
                    default:
                        break;
                }
                if (value == 0) {
                    drawShadowLabel(graphics, "去除装备的强化石", x, y, color, shadow, 20);
                    break;
                }
                drawShadowLabel(graphics, "强化" + value + "级及以上" + part, x, y, color, shadow, 20);
                break;
            }
            case 49:
                drawShadowLabel(graphics, this.backpackScreen.contribNames[param] + "贡献+" + value, x, y, color, shadow, 20);
                break;
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59: {
                final int statIndex = type - 50;
                final int unit = param >> 5;
                final String duration = (param & 0x1f) + "小时 天 周 月 年".substring(unit * 2, unit * 2 + 2);
                drawShadowLabel(graphics, duration + ItemDataTable.attributeNames[statIndex] + "+" + value, x, y, color, shadow, 20);
                break;
            }
            case 60:
                drawShadowLabel(graphics, "职业:" + this.backpackScreen.getClassName(param), x, y, color, shadow, 20);
                break;
            case 61:
                drawShadowLabel(graphics, "成熟时间:" + value + "小时", x, y, color, shadow, 20);
                break;
            case 62:
                if (param == 74) {
                    drawShadowLabel(graphics, "产出加经验的人参果！", x, y, color, shadow, 20);
                    break;
                }
                drawShadowLabel(graphics, "生产出对应果实", x, y, color, shadow, 20);
                break;
            case 63:
                drawShadowLabel(graphics, "收获经验:" + value + "X数量", x, y, color, shadow, 20);
                break;
            case 65:
                switch (param) {
                    case 0:
                        drawShadowLabel(graphics, "提高作物" + value + "健康度", x, y, color, shadow, 20);
                        break;
                    case 1:
                        drawShadowLabel(graphics, "当前作物自动浇水(消耗)", x, y, color, shadow, 20);
                        break;
                    case 2:
                        drawShadowLabel(graphics, "当前作物自动除草(消耗)", x, y, color, shadow, 20);
                        break;
                    case 3:
                        drawShadowLabel(graphics, "减少生长时间" + value + "小时", x, y, color, shadow, 20);
                        break;
                    case 4:
                        drawShadowLabel(graphics, "当前作物自动杀虫(消耗)", x, y, color, shadow, 20);
                        break;
                    default:
                        break;
                }
                break;
            case 66: {
                final int unit = param >> 5;
                final String duration = (param & 0x1f) + "小时 天 周 月 年".substring(unit * 2, unit * 2 + 2);
                drawShadowLabel(graphics, duration + "斗地主积分双倍", x, y, color, shadow, 20);
                break;
            }
            case 67: {
                final int unit = param >> 5;
                final String duration = (param & 0x1f) + "小时 天 周 月 年".substring(unit * 2, unit * 2 + 2);
                if (value == 0) {
                    drawShadowLabel(graphics, duration + "斗地主记牌", x, y, color, shadow, 20);
                }
                if (value == 1) {
                    drawShadowLabel(graphics, duration + "斗地主得好牌", x, y, color, shadow, 20);
                }
                break;
            }
            case 68:
                drawShadowLabel(graphics, "斗地主积分清0", x, y, color, shadow, 20);
                break;
            case 69: {
                final int unit = param >> 5;
                final String duration = (param & 0x1f) + "小时 天 周 月 年".substring(unit * 2, unit * 2 + 2);
                drawShadowLabel(graphics, "农场经验双倍,持续" + duration, x, y, color, shadow, 20);
                break;
            }
            case 70: {
                final int unit = param >> 5;
                final String duration = (param & 0x1f) + "小时 天 周 月 年".substring(unit * 2, unit * 2 + 2);
                drawShadowLabel(graphics, value + "%抓住偷菜者,持续" + duration, x, y, color, shadow, 20);
                break;
            }
            case 71:
                drawShadowLabel(graphics, "兑换" + value + "农场币", x, y, color, shadow, 20);
                break;
            case 73:
                drawShadowLabel(graphics, "有效期截止" + (int) param + "月" + value + "日", x, y, color, shadow, 20);
                break;
            case 74:
                drawShadowLabel(graphics, "变身为" + GameScreen.npcNames[param & 0xff] + "持续" + value + "小时", x, y, color, shadow, 20);
                break;
            case 75:
                drawShadowLabel(graphics, (value == 0 ? "新手" : value * 10 + "级") + "大礼包!", x, y, color, shadow, 20);
                break;
            default:
                break;
        }
        return nextY;
    }

    public int drawLabelRow(final CanvasPainter graphics, final boolean bound, final int gems, final int x, final int y) {
        if (bound) {
            graphics.setColor(16766720);
            graphics.drawString("已绑定", x, y, 20);
        }
        else {
            graphics.setColor(16711680);
            graphics.drawString("未绑定", x, y, 20);
        }
        int iconX = x + 48;
        for (int i = 0; i < 4; ++i) {
            // One gem id per byte
            final int gemId = gems >>> i * 8 & 0xFF;
            if (gemId != 0) {
                final short gemIndex = ItemDataTable.indexOfSubId(gemId + 3538944 + 1879048192);
                if (gemIndex >= 0) {
                    final short icon = ItemDataTable.extraShorts2[gemIndex];
                    GameView.drawImageClipped(this.tileIcons.getEntry((icon >> 4) + 46), iconX, y, (icon & 0xF) * 16, 0, 16, 16);
                    iconX += 20;
                }
            }
        }
        return y + 20;
    }

    @Override
    public void onDone()
    {
        GameView.lastAction = 268435455;
    }

    public void drawCoinBar(final int firstAmount, final int secondAmount, int x, final int y, final int mode, final boolean alignLeft)
    {
        final String firstText = "" + firstAmount;
        final String secondText = "" + secondAmount;
        final int firstWidth = this.spriteSheet.widthOf(218) + firstText.length() * 8;
        final int secondIconWidth = this.spriteSheet.widthOf(200);
        final int secondWidth = secondText.length() * 8 + secondIconWidth;
        switch ((firstAmount == 0) ? 0 : ((secondAmount == 0) ? 1 : mode)) {
            case 0: {
                if (!alignLeft) {
                    x -= secondWidth;
                }
                GameView.graphics.drawImageAligned(this.spriteSheet.getEntry(200), x, y, 20);
                final int numberX = x + this.spriteSheet.current.getWidth();
                drawPaddedNumber(GameView.graphics, this.spriteSheet.getEntry(265), numberX, y, secondAmount, 0, false, 20, 8, 14);
                break;
            }
            case 1: {
                if (!alignLeft) {
                    x -= firstWidth;
                }
                GameView.graphics.drawImageAligned(this.spriteSheet.getEntry(218), x, y, 20);
                final int numberX = x + this.spriteSheet.current.getWidth();
                drawPaddedNumber(GameView.graphics, this.spriteSheet.getEntry(265), numberX, y, firstAmount, 0, false, 20, 8, 14);
                break;
            }
            case 2: {
                if (!alignLeft) {
                    x = x - secondWidth - firstWidth;
                }
                GameView.graphics.drawImageAligned(this.spriteSheet.getEntry(218), x, y, 20);
                final int firstNumberX = x + this.spriteSheet.current.getWidth();
                drawPaddedNumber(GameView.graphics, this.spriteSheet.getEntry(265), firstNumberX, y, firstAmount, 0, false, 36, 8, 14);
                final int secondIconX = firstText.length() * 8 + firstNumberX;
                GameView.graphics.drawImageAligned(this.spriteSheet.getEntry(200), secondIconX, y, 20);
                final int secondNumberX = secondIconX + this.spriteSheet.current.getWidth();
                drawPaddedNumber(GameView.graphics, this.spriteSheet.getEntry(265), secondNumberX, y, secondAmount, 0, false, 20, 8, 14);
                break;
            }
            default:
                break;
        }
    }

    protected void waitForReply(final int action, final Scene screen, final int value, final int extra)
    {
        this.dialogs.openWithParent(action, screen, value, extra);
    }

    @Override
    public void onMessage(final int type, final String text)
    {
        GameView.lastAction = 268435455;
        switch (type)
        {
            case 0:
                this.gameClientScreen.submitAccount(text);
                break;
            case 1:
                this.gameClientScreen.submitPassword(text);
                break;
            case 2:
                this.gameClientScreen.submitConfirm(text);
                break;
            case 3:
                this.chatScreen.sendText(text);
                break;
            case 4:
                this.backpackScreen.setTitle(text);
                break;
            case 5:
                this.backpackScreen.inputText = text;
                break;
            case 6:
            case 7:
            case 8:
                this.farmScreen.inputs[type - 6] = text;
                break;
            case 9:
                this.farmScreen.inputs[2] = text;
                break;
            case 12:
                this.farmScreen.searchName = text;
                if (!this.farmScreen.searchName.equals(""))
                {
                    this.dialogs.showDialog(124, this.farmScreen.searchName, 1, 1);
                }
                break;
            case 13:
                this.send(this.chatScreen.buildPacket(text, this.farmScreen.partnerId, this.farmScreen.partnerName), true);
                this.farmScreen.refresh();
                break;
            case 14:
                this.send(this.chatScreen.buildPacket(text, this.backpackScreen.hireList.getIntValue(0, this.backpackScreen.pageIndex - 1), this.backpackScreen.hireList.getString(1, this.backpackScreen.pageIndex - 1)), true);
                this.farmScreen.refresh();
                break;
            case 18:
                this.send(this.chatScreen.buildPacket(text, this.scrollOffset, this.backpackScreen.apprenticeTable.getString(7, this.backpackScreen.apprenticeSelection)), true);
                this.farmScreen.refresh();
                break;
            case 19:
                this.gameClientScreen.submitRegistration(text);
                break;
            case 20:
                this.farmScreen.note = text;
                this.dialogs.showDialog(315, text, 1, 1);
                break;
            case 21:
                if (text.equals("654321"))
                {
                    this.sendPacket(PacketHandler.packet16673(this.farmScreen.partnerId), 121);
                    break;
                }
                this.dialogs.showDialog(18, null, 1, 0);
                break;
            case 22:
                if (text.equals("654321"))
                {
                    this.sendPacket(this.playerState.packet16660(0, this.farmScreen.targetId, 0), 1048723, 65683);
                    break;
                }
                this.dialogs.showDialog(18, null, 1, 0);
                break;
            case 23:
                if (text.equals("654321"))
                {
                    PacketHandler2.flags = 0;
                    this.sendPacket(Account.instance.createEnterPacket(PacketRequest.currentId, this.mapRenderer.actors[this.gameClientScreen.selectedIndex + 1 + this.gameClientScreen.scrollTop].id), 1048772);
                    break;
                }
                this.dialogs.showDialog(18, null, 1, 0);
                break;
            case 24:
                Messenger.send("12114", "天地游 4 " + text, 1, this.gameClientScreen);
                break;
            case 25:
                if (text.equals("654321"))
                {
                    final short selected = this.backpackScreen.apprenticeSelection;
                    if (selected < this.backpackScreen.apprenticeTable.rowCount)
                    {
                        this.sendPacket(PacketHandler.packet16774(this.backpackScreen.apprenticeTable.getIntValue(0, selected), this.backpackScreen.apprenticeTable.getString(7, selected), 30), 1048663);
                    }
                    break;
                }
                this.dialogs.showDialog(18, null, 1, 0);
                break;
            case 27:
                this.chatScreen.sendText(text);
                break;
            case 28:
                this.send(PacketHandler.packet16669());
                break;
            case 34:
                this.gameClientScreen.submitRecovery(text);
                break;
            case 35:
                if (text.equals("654321"))
                {
                    this.sendPacket(PacketHandler.packet16775(), 1048644, 65605);
                    break;
                }
                this.dialogs.showDialog(18, null, 1, 0);
                break;
            case 50:
                this.activeWidget.itemById(8).setText(text);
                break;
            case 999999:
                if (NumberInput.active != null && text != null)
                {
                    int number = 0;
                    for (int i = 0; i < text.length(); ++i)
                    {
                        final char ch = text.charAt(i);
                        if (ch >= '0' && ch <= '9')
                        {
                            number = number * 10 + (ch - '0');
                        }
                    }
                    NumberInput.active.writeValue(244, GameView.clamp(number, NumberInput.active.readValue(116), NumberInput.active.readValue(180)));
                }
                break;
            default:
                break;
        }
    }

    public void drawItemIcon(final int icon, final boolean consumable, final int x, final int y)
    {
        // Negative icon ids come from the item image cache (eimg)
        GameView.drawImageClipped(icon >= 0 ? this.tileIcons.getEntry((consumable ? 46 : 17) + (icon >> 4)) : this.eimgCache.get((-icon >> 4) + (consumable ? 12288 : 28672), ObjectCache.defaultImage), x, y,
                (Math.abs(icon) & 0xF) * 16, 0, 16, 16);
    }

    protected void drawOverlay(final CanvasPainter graphics)
    {
        if (!ObjectCache.requested)
        {
            this.send(this.buildCacheRequest(), true);
            ObjectCache.requested = true;
        }
        Widget.dragRange = 0;
        if (Widget.lastBox != null)
        {
            this.drawKeyboard(graphics, Widget.lastBox.getNode().owner, Widget.lastBox);
        }
    }

    public void drawSlot(final CanvasPainter graphics, final int x, final int y)
    {
        graphics.setColor(8943715);
        graphics.fillRect(x, y, CellLayout.cellWidth, CellLayout.cellHeight);
        graphics.setColor(0);
        graphics.fillRect(x + 1, y + 1, CellLayout.cellWidth - 2, CellLayout.cellHeight - 2);
        graphics.setColor(6049341);
        graphics.fillRect(x + 2, y + 2, CellLayout.cellWidth - 4, CellLayout.cellHeight - 4);
    }

    public void drawArrow(final CanvasPainter graphics, final int x, final int y, final int size, final int direction)
    {
        int shadowY;
        int shadowX;
        switch (direction) {
            case 2:
                shadowY = y - 1;
                shadowX = x;
                break;
            case 4:
                shadowY = y;
                shadowX = x - 1;
                break;
            case 6:
                shadowY = y;
                shadowX = x + 1;
                break;
            case 8:
                shadowY = y + 1;
                shadowX = x;
                break;
            default:
                shadowY = y;
                shadowX = x;
                break;
        }
        Widget2.drawShadedBar(graphics, shadowX, shadowY, size + 2, direction, 0, 0);
        Widget2.drawShadedBar(graphics, x, y, size, direction, 16777215, 16744272);
    }

    public void drawCursor(final CanvasPainter graphics, final int x, final int y, final int width, final int height, final int color)
    {
        if (GameView.frameCount % 8 <= 6) {
            graphics.setColor(color);
            graphics.drawRect(x + 1, y + 1, width + 2, height + 2);
            graphics.drawRect(x + 2, y + 2, width, height);
        }
    }

    public void drawScrollBar(final CanvasPainter graphics, final int position, final int count, final int x, final int y, final int width, final int height)
    {
        if (count != 0 && width >= 4) {
            final int thumbY = GameView.clamp((position == count - 1 ? count : position) * height / count, 3, height - 9);
            graphics.setColor(1712170);
            graphics.drawRect(x, y, width - 1, height - 1);
            graphics.drawRect(x, y, width - 1, 3);
            graphics.drawRect(x, y + height - 3, width - 1, 3);
            graphics.fillRect(x, y + thumbY, width, 6);
            graphics.setColor(16766215);
            graphics.strokeLine(x + 1, y + 1, x + width - 2, y + 1);
            graphics.strokeLine(x + 1, y + height - 2, x + width - 2, y + height - 2);
            graphics.fillRect(x + 1, y + thumbY + 1, width - 2, 4);
            graphics.setColor(16749056);
            graphics.strokeLine(x + 1, y + 2, x + width - 2, y + 2);
            graphics.strokeLine(x + 1, y + height - 3, x + width - 2, y + height - 3);
            graphics.fillRect(x + 1, thumbY + y + 2, width - 2, 2);
        }
    }

    public void drawScrollBar(final CanvasPainter graphics, final int first, final int visible, final int total, final int x, final int y, final int width, final int height)
    {
        if (total != 0) {
            final int thumbY = first * height / total;
            int thumbHeight = visible * height / total;
            if (thumbHeight > height) {
                thumbHeight = height;
            }
            if (thumbY + thumbHeight > height) {
                thumbHeight = height - thumbY;
            }
            if (thumbHeight < 4) {
                thumbHeight = 4;
            }
            graphics.setColor(1712170);
            graphics.drawRect(x, y, width - 1, height - 1);
            graphics.drawRect(x, y, width - 1, 3);
            graphics.drawRect(x, y + height - 3, width - 1, 3);
            graphics.fillRect(x, y + thumbY, width, thumbHeight);
            graphics.setColor(16766215);
            graphics.strokeLine(x + 1, y + 1, x + width - 2, y + 1);
            graphics.strokeLine(x + 1, y + height - 2, x + width - 2, y + height - 2);
            graphics.fillRect(x + 1, y + thumbY + 1, width - 2, thumbHeight - 2);
            graphics.setColor(16749056);
            graphics.strokeLine(x + 1, y + 2, x + width - 2, y + 2);
            graphics.strokeLine(x + 1, y + height - 3, x + width - 2, y + height - 3);
            graphics.fillRect(x + 1, thumbY + y + 2, width - 2, thumbHeight - 4);
        }
    }

    public void drawScrollBar(final CanvasPainter graphics, final int first, final int visible, final int total, final int x, final int y, final int width, final int height, final int areaId)
    {
        if (total != 0) {
            final int thumbY = first * height / total;
            int thumbHeight = visible * height / total;
            if (thumbHeight > height) {
                thumbHeight = height;
            }
            if (thumbY + thumbHeight > height) {
                thumbHeight = height - thumbY;
            }
            if (thumbHeight < 4) {
                thumbHeight = 4;
            }
            graphics.setColor(1712170);
            graphics.drawRect(x, y, width - 1, height - 1);
            graphics.drawRect(x, y, width - 1, 3);
            graphics.drawRect(x, y + height - 3, width - 1, 3);
            Scene.current.setItem(areaId, x, y, width, height);
            graphics.fillRect(x, y + thumbY, width, thumbHeight);
            graphics.setColor(16766215);
            graphics.strokeLine(x + 1, y + 1, x + width - 2, y + 1);
            graphics.strokeLine(x + 1, y + height - 2, x + width - 2, y + height - 2);
            graphics.fillRect(x + 1, y + thumbY + 1, width - 2, thumbHeight - 2);
            graphics.setColor(16749056);
            graphics.strokeLine(x + 1, y + 2, x + width - 2, y + 2);
            graphics.strokeLine(x + 1, y + height - 3, x + width - 2, y + height - 3);
            graphics.fillRect(x + 1, y + thumbY + 2, width - 2, thumbHeight - 4);
        }
    }

    public void drawStatusBars(final CanvasPainter graphics, final int x, final int y, final int hp, final int mp, final int maxHp, final int maxMp, final boolean showNumbers, final boolean showExp)
    {
        if (!showExp) {
            graphics.clipRect(x, y, 68, 14);
        }
        graphics.drawImageAligned(this.spriteSheet.getEntry(156), x, y, 20);
        graphics.clipRect(0, 0, Display.width, Display.height);
        this.drawHorizontalBar(graphics, x + 12, y + 3, 43, 3, maxHp, hp, 0);
        if (showNumbers) {
            drawPaddedNumber(graphics, this.spriteSheet.getEntry(54), x + 12 + 10, y + 3 - 2, hp, 0, false, 20, 5, 7);
        }
        this.drawHorizontalBar(graphics, x + 18, y + 9, 43, 3, maxMp, mp, 0);
        if (showNumbers) {
            drawPaddedNumber(graphics, this.spriteSheet.getEntry(54), x + 18 + 14, y + 9 - 2, mp, 0, false, 20, 5, 7);
        }
        if (showExp) {
            this.drawHorizontalBar(graphics, x + 21, y + 15, 43, 3, this.mapRenderer.player.level != 100 ? GameScreen.hpThresholds[this.mapRenderer.player.level] : 2000000000, this.playerState.experience, 0);
        }
        if (this.mapRenderer.isActive()) {
            final int right = Display.width;
            int iconY = 84;
            for (int i = 0; i < this.playerState.equipBag.rowCount; i++) {
                final byte buffType = this.playerState.equipBag.getByte((byte) 0, i);
                final int buffLevel = this.playerState.equipBag.getIntValue(1, i);
                switch (buffType) {
                    case 1:
                        if (buffLevel == 100) {
                            graphics.drawImageAligned(this.spriteSheet.getEntry(46), right, iconY, 24);
                            iconY += 18;
                        }
                        break;
                    case 3:
                        graphics.drawImageAligned(this.spriteSheet.getEntry(50), right, iconY, 24);
                        iconY += 18;
                        break;
                    case 4:
                        if (buffLevel == 100) {
                            graphics.drawImageAligned(this.spriteSheet.getEntry(45), right, iconY, 24);
                            iconY += 18;
                        }
                        break;
                    case 5:
                        graphics.drawImageAligned(this.spriteSheet.getEntry(49), right, iconY, 24);
                        iconY += 18;
                        break;
                    case 7:
                        graphics.drawImageAligned(this.spriteSheet.getEntry(48), right, iconY, 24);
                        iconY += 18;
                        break;
                    case 8:
                        graphics.drawImageAligned(this.spriteSheet.getEntry(47), right, iconY, 24);
                        iconY += 18;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public void drawButton(final CanvasPainter graphics, final int x, final int y, final int width, final int height, final boolean selected)
    {
        if (selected) {
            graphics.setColor(9242369);
        } else {
            graphics.setColor(0);
        }
        graphics.fillRect(x, y, width, height);
        graphics.setColor(0);
        graphics.drawRect(x, y, width - 1, height - 1);
        if (selected) {
            graphics.setColor(16760832);
        } else {
            graphics.setColor(8016169);
        }
        graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
    }

    public void drawItemIcon(final CanvasPainter graphics, final int x, final int y, final Actor2 stack)
    {
        final byte count = stack.level;
        final short id = stack.tableIndex;
        if (id >= 0) {
            if (stack.isSpecial()) {
                this.drawItemIcon(ItemDataTable.extraShorts2[id], true, x, y);
                if (count > 0) {
                    drawPaddedNumber(graphics, this.spriteSheet.getEntry(55), x + 2, y + 2, count, 0, false, 20, 4, 5);
                }
            } else {
                this.drawItemIcon(ItemDataTable.extraShorts[id], false, x, y);
            }
        }
    }

    public void drawItemName(final CanvasPainter graphics, final int x, final int y, final Actor2 stack, final int anchor)
    {
        int shadow = 3355158;
        if (stack.tableIndex >= 0) {
            int quality = stack.getSubType();
            if (quality == 0) {
                quality = 1;
            }
            final int enhance = stack.getHighNibble();
            final String enhanceText = enhance != 0 ? "  +" + enhance : "";
            final String qualityTag = this.getQualityTag(quality);
            int color;
            switch (quality) {
                case 2:
                    shadow = 2432572;
                    color = 7602024;
                    break;
                case 3:
                    shadow = 1782066;
                    color = 16645946;
                    break;
                case 4:
                    color = 12345343;
                    break;
                case 5:
                    shadow = 1782066;
                    color = 16756308;
                    break;
                case 6:
                case 7:
                    shadow = 1782066;
                    color = 16756308;
                    break;
                default:
                    color = 16777215;
                    break;
            }
            drawShadowLabel(graphics, ItemDataTable.names[stack.tableIndex] + qualityTag + enhanceText, x, y, color, shadow, anchor);
        }
    }

    public void drawConsumableTip(final CanvasPainter graphics, final int x, final int y, final Actor2 stack, final long price, final int requirement)
    {
        final int left = GameView.clamp(x, 0, Display.width - MainLayout.tileWidth - 10);
        final int firstAmount = ItemDataTable.extractField(price, 0);
        final int secondAmount = ItemDataTable.extractField(price, 1);
        int priceRows;
        if (firstAmount == 0 && secondAmount == 0) {
            priceRows = 0;
        } else {
            priceRows = 1;
        }
        final int unitPrice = ItemDataTable.extractField(price, 5);
        final int priceKind = ItemDataTable.extractField(price, 4);
        int unitRows;
        if (priceKind == 0) {
            unitRows = 0;
        } else {
            unitRows = 1;
        }
        int requirementRows;
        if (requirement == 0) {
            requirementRows = 0;
        } else {
            requirementRows = 1;
        }
        final byte target = ItemDataTable.auxBytes[stack.tableIndex];
        final int height = (ItemDataTable.entryCounts2[stack.tableIndex] + 1 + priceRows + 1 + (target == 14 ? 1 : 0) + unitRows + requirementRows) * 20 + 20;
        final int top = GameView.clamp(y < 0 ? -y - height : y, 0, Display.height - height - 20);
        this.drawTipBackground(graphics, left, top, MainLayout.tileWidth, height);
        final int textX = left + 10;
        int textY = top + 10;
        final short effectStart = ItemDataTable.startOffsets2[stack.tableIndex];
        graphics.setColor(16777096);
        if (stack.level == 1) {
            graphics.drawString(ItemDataTable.names2[stack.tableIndex], textX, textY, 20);
        } else {
            graphics.drawString(ItemDataTable.names2[stack.tableIndex] + "X" + (int) stack.level, textX, textY, 20);
        }
        textY += 20;
        if ((stack.id & 0xf00000) == 1048576) {
            if ((stack.id & 0xff0000) != 1310720 && (stack.id & 0xff0000) != 1245184) {
                graphics.drawString("任务物品", textX, textY, 20);
            } else {
                graphics.drawString("财宝可出售", textX, textY, 20);
            }
        } else if (ItemDataTable.extraBytes[stack.tableIndex] > 0) {
            graphics.setColor(this.mapRenderer.player.level >= ItemDataTable.extraBytes[stack.tableIndex] ? 16777096 : 8947848);
            graphics.drawString((int) ItemDataTable.extraBytes[stack.tableIndex] + "级", textX, textY, 20);
        }
        int rowY = textY + 20;
        if (priceRows != 0) {
            this.drawCoinBar(firstAmount, secondAmount, textX, rowY, firstAmount == 0 ? 0 : secondAmount == 0 ? 1 : 2, true);
            rowY += 20;
        }
        if (unitRows != 0) {
            if (priceKind == 2) {
                graphics.drawString("单价:农场币" + unitPrice, textX, rowY, 20);
            } else {
                graphics.drawString("帮贡:" + unitPrice, textX, rowY, 20);
            }
            rowY += 20;
        }
        if (requirementRows != 0) {
            if (this.backpackScreen.mode > 64) {
                if (this.backpackScreen.mode == 65) {
                    graphics.setColor(16777096);
                    graphics.drawString("需斗地主等级" + this.gameRoomScreen.tileGlyphs.substring(requirement * 2, requirement * 2 + 2), textX, rowY, 20);
                    rowY += 20;
                }
                if (this.backpackScreen.mode == 80) {
                    graphics.setColor(16777096);
                    graphics.drawString(new StringBuilder().append("需农场等级").append(requirement).append("级").toString(), textX, rowY, 20);
                    rowY += 20;
                }
            } else {
                graphics.drawString(new StringBuilder().append("要求贡献度").append(requirement).append("级").toString(), textX, rowY, 20);
                rowY += 20;
            }
        }
        if (target == 14) {
            graphics.setColor(16777096);
            graphics.drawString("作用范围全体", textX, rowY, 20);
            rowY += 20;
        }
        for (int i = 0; i < ItemDataTable.entryCounts2[stack.tableIndex]; i++) {
            final int effectIndex = effectStart + i;
            if (ItemDataTable.describeEffect(effectIndex, stack) != null) {
                this.drawSlotRow(graphics, textX, rowY, true, effectIndex, 1, false, false, 0, 0);
                rowY += 20;
            }
        }
    }

    public void drawItemTip(final CanvasPainter graphics, final int x, final int y, final Actor2 stack, final long price, final int requirement, final boolean comparing, final boolean highlight)
    {
        if (!stack.isEmpty()) {
            if (stack.isSpecial()) {
                this.drawConsumableTip(graphics, x, y, stack, price, requirement);
            } else {
                final int gems = stack.timer;
                final int shownGems = this.backpackScreen.mode == 67 ? 0 : gems;
                if (this.backpackScreen.showGems && shownGems > 0) {
                    this.drawGemTip(graphics, x, y, stack, false);
                } else {
                    this.drawEquipTip(graphics, x, y, stack, price, comparing, highlight, requirement);
                }
            }
        }
    }

    public void drawEquipTip(final CanvasPainter graphics, final int x, final int y, final Actor2 stack, final long price, final boolean comparing, final boolean highlight, final int requirement)
    {
        if (comparing) {
            this.farmScreen.select(stack);
        }
        final short id = stack.tableIndex;
        if (id >= 0) {
            int width;
            if (comparing) {
                width = 168;
            } else {
                width = MainLayout.tileWidth;
            }
            final int firstAmount = ItemDataTable.extractField(price, 0);
            final int secondAmount = ItemDataTable.extractField(price, 1);
            final int left = GameView.clamp(x, 0, Display.width - width - 10);
            int priceRows;
            if (firstAmount == 0 && secondAmount == 0) {
                priceRows = 0;
            } else {
                priceRows = 1;
            }
            final int unitPrice = ItemDataTable.extractField(price, 5);
            final int priceKind = ItemDataTable.extractField(price, 4);
            int unitRows;
            if (priceKind == 0) {
                unitRows = 0;
            } else {
                unitRows = 1;
            }
            final int requirementRows = requirement == 0 ? 0 : 1;
            final int gemRows = stack.timer == 0 ? 0 : 1;
            final int starRows = stack.starLevel() == 0 ? 0 : 1;
            int height = this.measurePanelHeight(id, priceRows == 1, unitRows == 1, gemRows == 1, comparing, (stack.id & 0x7000f000) == 1073795072, starRows == 1);
            if (requirementRows != 0) {
                height += 20;
            }
            final int top = GameView.clamp(y < 0 ? -y - height : y, 0, Display.height - height - 20);
            this.drawTipFrame(graphics, left, top, width, height, 2372400);
            final int textX = left + 10;
            final int titleY = top + 4;
            graphics.setColor(16777096);
            this.drawItemName(graphics, textX, titleY, stack, 20);
            int rowY = titleY + 20;
            if (stack.starLevel() > 1 || stack.tier != 0) {
                this.drawEnhanceLevel(graphics, textX, rowY, stack.starLevel(), stack.tier);
                rowY += 20;
            }
            if (this.backpackScreen.mode == 65) {
                graphics.setColor(16777096);
                graphics.drawString("需斗地主等级" + this.gameRoomScreen.tileGlyphs.substring(requirement * 2, requirement * 2 + 2), textX, rowY, 20);
                rowY += 20;
            }
            if (this.backpackScreen.mode == 80) {
                graphics.setColor(16777096);
                graphics.drawString(new StringBuilder().append("需农场等级").append(requirement).append("级").toString(), textX, rowY, 20);
                rowY += 20;
            }
            final int attributesEnd = this.drawAttributeRows(graphics, id, textX, rowY);
            final boolean bound = stack.isBound();
            int infoY = this.drawLabelRow(graphics, bound, stack.timer, textX, attributesEnd);
            if (priceRows != 0) {
                this.drawCoinBar(firstAmount, secondAmount, textX, infoY, firstAmount == 0 ? 0 : secondAmount == 0 ? 1 : 2, true);
                infoY += 20;
            }
            if (unitRows != 0) {
                if (priceKind == 2) {
                    graphics.drawString(new StringBuilder().append("单价:农场币").append(unitPrice).toString(), textX, infoY, 20);
                } else {
                    graphics.drawString(new StringBuilder().append("帮贡:").append(unitPrice).toString(), textX, infoY, 20);
                }
                infoY += 20;
            }
            int effectsEnd;
            if (comparing) {
                final int inventoryIndex = this.playerState.getSlotIndex(stack.id);
                final byte otherCount = inventoryIndex >= 0 ? this.playerState.skillSlotsA.slots[inventoryIndex].level : (byte) 0;
                effectsEnd = this.drawComparisonRows(graphics, textX, infoY, id, stack.level, otherCount);
            } else {
                effectsEnd = this.drawSlotBar(graphics, textX, infoY, id, stack.level, bound, highlight, stack.starLevel(), stack.tier);
            }
            if (stack.timer != 0 && effectsEnd >= 0) {
                Scene.current.setItem(7, textX, effectsEnd, width, 20);
                drawShadowLabel(graphics, "点击查看强化信息", textX, effectsEnd, 13364188, 14631, 20);
            }
            switch (GameView.lastAction) {
                case 7:
                    this.backpackScreen.showGems = !this.backpackScreen.showGems;
                    break;
                case 16:
                    this.backpackScreen.showGems = !this.backpackScreen.showGems;
                    break;
                default:
                    break;
            }
        }
    }

    public void drawGemTip(final CanvasPainter graphics, final int x, final int y, final Actor2 stack, final boolean comparing)
    {
        if (stack.tableIndex >= 0) {
            int width;
            if (comparing) {
                width = 168;
            } else {
                width = MainLayout.tileWidth;
            }
            final int requestedTop = y < 0 ? -y - 120 : y;
            final int left = GameView.clamp(x, 0, Display.width - width - 10);
            final int top = GameView.clamp(requestedTop, 0, Display.height - 120 - 20);
            this.drawTipBackground(graphics, left, top, width, 120);
            final int textX = left + 10;
            graphics.setColor(16777096);
            int rowY = top + 10;
            for (int i = 0; i < 4; i++) {
                final int gemId = stack.timer >>> i * 8 & 0xff;
                if (gemId != 0) {
                    final short gemIndex = ItemDataTable.indexOfSubId(gemId + 3538944 + 1879048192);
                    if (gemIndex >= 0) {
                        final short icon = ItemDataTable.extraShorts2[gemIndex];
                        GameView.drawImageClipped(this.tileIcons.getEntry((icon >> 4) + 46), textX, rowY, (icon & 0xf) * 16, 0, 16, 16);
                        this.drawSlotRow(graphics, textX + 20, rowY, true, ItemDataTable.startOffsets2[gemIndex], 0, false, false, 0, 0);
                        rowY += 20;
                    }
                }
            }
            if (stack.timer != 0 && rowY >= 0) {
                Scene.current.setItem(7, textX, rowY, width, 20);
                drawShadowLabel(graphics, "点击返回装备信息", textX, rowY, 13364188, 14631, 20);
            }
            switch (GameView.lastAction) {
                case 7:
                    this.backpackScreen.showGems = !this.backpackScreen.showGems;
                    break;
                default:
                    break;
            }
        }
    }

    public void drawItemTip(final CanvasPainter graphics, final int x, final int y, final ItemDataTable inventory, final int index, final boolean comparing, final boolean highlight)
    {
        this.drawItemTip(graphics, x, y, inventory.slots[index], 0L, 0, comparing, highlight);
    }

    @Override
    public void paintWidget(final CanvasPainter graphics, final Widget menuWidget)
    {
        switch (menuWidget.style)
        {
            case 3:
                graphics.setColor(0);
                graphics.fillRect(0, Display.height - menuWidget.bottomGap, Display.width, menuWidget.bottomGap);
                break;
            default:
                break;
        }
    }

    @Override
    public void paintWidgetAt(final CanvasPainter graphics, final Widget menuWidget, final int offsetX, final int offsetY)
    {
        if (menuWidget.scrollMode <= 0)
        {
            return;
        }
        switch (menuWidget.horizontalAlign)
        {
            case -1:
                menuWidget.contentWidth = 0;
                break;
            case 0:
            {
                final int left = menuWidget.innerWidth + offsetX - menuWidget.contentWidth;
                final int centerX = left + 9;
                final int bottom = offsetY + menuWidget.innerHeight;
                if (menuWidget.scrollOffset != 0)
                {
                    graphics.setColor(0);
                    graphics.fillRect(left, offsetY, 19, 19);
                    Widget2.drawShadedBar(graphics, centerX, offsetY + 8 - 1, 5, 2, 16777215, 16711680);
                    menuWidget.owner.setItem(19, left, offsetY, 19, 19);
                }
                if (menuWidget.innerHeight - menuWidget.scrollOffset < menuWidget.contentHeight)
                {
                    graphics.setColor(0);
                    graphics.fillRect(left, bottom - 19, 19, 19);
                    Widget2.drawShadedBar(graphics, centerX, bottom - 8, 5, 8, 16777215, 16711680);
                    menuWidget.owner.setItem(20, left, bottom - 19, 19, 19);
                }
                break;
            }
            case 1:
                if (menuWidget.contentHeight - menuWidget.innerHeight > 0)
                {
                    this.drawScrollBar(graphics, -menuWidget.scrollOffset, menuWidget.contentHeight - menuWidget.innerHeight, offsetX + menuWidget.innerWidth, offsetY, 6, menuWidget.innerHeight);
                    menuWidget.owner.setItem(1543503872, menuWidget.innerWidth + offsetX - 20, offsetY, 40, menuWidget.innerHeight);
                }
                break;
            default:
                break;
        }
    }

    public void drawKeyboard(final CanvasPainter graphics, final Widget menuWidget, final TextInput input)
    {
        int top;
        // Keyboard goes to the bottom unless the edited field is in the lower half
        if (input.marginY + menuWidget.originY + menuWidget.scrollOffset < Display.height / 2) {
            top = Display.height - KeyPad.keysHeight - menuWidget.bottomGap;
        }
        else {
            top = 0;
        }
        Widget.dragOrigin = top;
        Widget.dragRange = KeyPad.keysHeight;
        final int baseY = top + 0;
        graphics.setColor(0);
        graphics.fillRect(0, baseY, KeyPad.panelWidth, KeyPad.keysHeight);
        graphics.setColor(3355443);
        for (int i = 0; i < 5; ++i) {
            graphics.fillRect(0, KeyPad.rowHeight * i + baseY, KeyPad.panelWidth, KeyPad.rowHeight >> 1);
        }
        Widget2.drawShadedBar(graphics, KeyPad.leftArrowX, KeyPad.arrowY + baseY, 8, 4, 16777215, 16777215);
        Widget2.drawShadedBar(graphics, KeyPad.rightArrowX, KeyPad.arrowY + baseY, 8, 6, 16777215, 16777215);
        int cellWidth = 0;
        int columns = 0;
        int touchRow;
        if (GameView.touchPending && GameView.touchX < KeyPad.sideX && GameView.touchY >= baseY) {
            touchRow = (GameView.touchY - baseY) / KeyPad.rowHeight;
            if (touchRow >= 0 && touchRow < 5) {
                GameView.touchPending = false;
            }
            else {
                touchRow = -1;
            }
        }
        else {
            touchRow = -1;
        }
        int touchColumn;
        switch (TextInput.inputMode) {
            case 1: {
                this.drawKeyPad(graphics, input, baseY, "*#@", "abc", "ABC");
                cellWidth = KeyPad.keyWidth * 2;
                columns = 3;
                int key = 49;
                for (int row = 0; row < 3; ++row) {
                    int column = 0;
                    while (column < 3) {
                        graphics.setColor(16777215);
                        graphics.drawChar((char)key, KeyPad.digitX + KeyPad.digitWidth * column, KeyPad.rowTextY + baseY + KeyPad.rowHeight * row, 17);
                        column++;
                        key++;
                    }
                }
                graphics.setColor(16777215);
                graphics.drawChar('0', KeyPad.digitX + KeyPad.digitWidth, KeyPad.rowTextY + baseY + KeyPad.rowHeight * 3, 17);
                if (touchRow >= 0) {
                    touchColumn = (GameView.touchX - 0) / KeyPad.digitWidth;
                    if (touchColumn < 3) {
                        final int keyIndex = touchRow * 3 + touchColumn;
                        if (keyIndex < 9) {
                            input.insertChar(keyIndex + 49);
                        }
                        if (keyIndex == 10) {
                            input.insertChar(48);
                        }
                    }
                    break;
                }
                touchColumn = -1;
                break;
            }
            case 2: {
                this.drawKeyPad(graphics, input, baseY, "012", "ABC", "*#@");
                cellWidth = KeyPad.keyWidth;
                columns = 6;
                int key = 97;
                for (int row = 0; row < 5; ++row) {
                    for (int column = 0; column < 6 & key <= 122; column++, key++) {
                        graphics.setColor(16777215);
                        graphics.drawChar((char)key, KeyPad.letterX + KeyPad.keyWidth * column, KeyPad.rowTextY + baseY + KeyPad.rowHeight * row, 17);
                    }
                }
                if (touchRow >= 0) {
                    touchColumn = (GameView.touchX - 0) / KeyPad.keyWidth;
                    if (touchColumn < 6) {
                        int keyIndex = touchRow * 6 + touchColumn;
                        if (keyIndex < 26) {
                            keyIndex += 97;
                            input.insertChar(keyIndex);
                        }
                    }
                    break;
                }
                touchColumn = -1;
                break;
            }
            case 4: {
                this.drawKeyPad(graphics, input, baseY, "012", "abc", "*#@");
                cellWidth = KeyPad.keyWidth;
                columns = 6;
                int key = 65;
                for (int row = 0; row < 5; ++row) {
                    for (int column = 0; column < 6 & key <= 90; column++, key++) {
                        graphics.setColor(16777215);
                        graphics.drawChar((char)key, KeyPad.letterX + KeyPad.keyWidth * column, KeyPad.rowTextY + baseY + KeyPad.rowHeight * row, 17);
                    }
                }
                if (touchRow >= 0) {
                    touchColumn = (GameView.touchX - 0) / KeyPad.keyWidth;
                    if (touchColumn < 6) {
                        int keyIndex = touchRow * 6 + touchColumn;
                        if (keyIndex < 26) {
                            keyIndex += 65;
                            input.insertChar(keyIndex);
                        }
                    }
                    break;
                }
                touchColumn = -1;
                break;
            }
            case 8: {
                this.drawKeyPad(graphics, input, baseY, "012", "abc", "ABC");
                cellWidth = KeyPad.symbolWidth;
                columns = 7;
                int key = 0;
                for (int row = 0; row < 5; ++row) {
                    for (int column = 0; column < 7 & key < 34; column++, key++) {
                        graphics.setColor(16777215);
                        graphics.drawChar("@./:&=?#*-_%+!()[]{}<>$\\\"';,|~`^            ".charAt(key), KeyPad.symbolX + KeyPad.symbolWidth * column,
                                KeyPad.rowTextY + baseY + KeyPad.rowHeight * row, 17);
                    }
                }
                if (touchRow >= 0) {
                    touchColumn = (GameView.touchX - 0) / KeyPad.symbolWidth;
                    if (touchColumn < 7) {
                        final int keyIndex = touchRow * 7 + touchColumn;
                        if (keyIndex < 34) {
                            input.insertChar("@./:&=?#*-_%+!()[]{}<>$\\\"';,|~`^            ".charAt(keyIndex));
                        }
                    }
                    break;
                }
                touchColumn = -1;
                break;
            }
            default: {
                touchColumn = -1;
                break;
            }
        }
        if (touchRow >= 0) {
            graphics.setColor(13882323);
            graphics.fillRect(touchColumn * cellWidth + 0, KeyPad.rowHeight * touchRow + baseY, cellWidth, KeyPad.rowHeight >> 1);
        }
        graphics.setColor(1118481);
        for (int i = 1; i < columns; ++i) {
            graphics.strokeLine(cellWidth * i + 0, baseY, cellWidth * i + 0, KeyPad.keysHeight + baseY - 1);
        }
        graphics.drawRect(0, baseY, KeyPad.panelWidth - 1, KeyPad.keysHeight - 1);
        graphics.strokeLine(KeyPad.sideX, baseY, KeyPad.sideX, KeyPad.keysHeight + baseY);
        for (int i = 1; i < 5; ++i) {
            graphics.strokeLine(0, KeyPad.rowHeight * i + baseY, KeyPad.sideX + KeyPad.sideWidth, KeyPad.rowHeight * i + baseY);
        }
        graphics.strokeLine(KeyPad.sideCenterX, baseY, KeyPad.sideCenterX, KeyPad.rowHeight + baseY);
    }

    @Override
    public void onLayout(final Widget menuWidget)
    {
        switch (menuWidget.style)
        {
            case 0:
                menuWidget.bottomGap = LayoutBase.LAYOUT_BASE;
                break;
            case 1:
                menuWidget.bottomGap = 18;
                break;
            case 2:
                menuWidget.bottomGap = LayoutBase.LAYOUT_CENTER;
                break;
            case 3:
                menuWidget.bottomGap = LayoutBase.LAYOUT_SIZE;
                break;
            default:
                break;
        }
        if (menuWidget.scrollMode > 0)
        {
            switch (menuWidget.horizontalAlign)
            {
                case -1:
                    menuWidget.contentWidth = 0;
                    break;
                case 0:
                    menuWidget.contentWidth = 20;
                    break;
                case 1:
                    menuWidget.contentWidth = 20;
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onFieldChanged(final Widget menuWidget, final int position, final String text)
    {
        if (text == null)
        {
            return;
        }
        if (text.length() == 0)
        {
            return;
        }
        switch (menuWidget.style)
        {
            case 0:
            case 2:
                switch (position)
                {
                    case 1:
                        setLeftKey(text, 16751929, 0);
                        break;
                    case 2:
                        setRightKey(text, 16751929, 0);
                        break;
                    case 3:
                        showBottomTextAt(text, 16751929, 0);
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                switch (position)
                {
                    case 1:
                        Scene.showLeftText(text, 16777215);
                        break;
                    case 2:
                        Scene.drawTextRight(text, 16777215);
                        break;
                    case 3:
                        Scene.showCenterText(text, 16777215);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    void readCacheUpdates(final ResourceReader reader, final DataInputStream stream) throws IOException {
        while (true) {
            final byte count = stream.readByte();
            if (count <= 0) {
                return;
            }
            switch (stream.readInt()) {
                case 536870912: {
                    this.eimgCache.read(reader, stream, count);
                    continue;
                }
                case 805306368: {
                    this.miscCache.read(reader, stream, count);
                    continue;
                }
                case 1073741824: {
                    this.esprCache.read(reader, stream, count);
                    continue;
                }
                case 1342177280: {
                    this.npcCache.read(reader, stream, count);
                    continue;
                }
                default:
                    break;
            }
            return;
        }
    }

    public void send(final PacketChunk packet)
    {
        this.send(packet, false, false);
    }

    public void sendPacket(final PacketChunk packet, final int action)
    {
        this.sendPacket(packet, action, null, -2, 0);
    }

    public void sendPacket(final PacketChunk packet, final int action, final int extra)
    {
        this.sendPacket(packet, action, null, -2, extra);
    }

    public void sendPacket(final PacketChunk packet, final int action, final Scene baseScreen, final int value)
    {
        this.sendPacket(packet, action, baseScreen, value, 0);
    }

    public void sendPacket(final PacketChunk packet, final int action, final Scene baseScreen, final int value, final int extra)
    {
        if (this.net.activeRequest == null)
        {
            this.platform = (PacketRequest)this.clientHost.pollRequest();
            this.net.activeRequest = this.platform;
        }
        this.dialogResult = -1;
        this.platform.setPendingChunk(packet);
        packet.sequence = ConnectionManager.nextSequence();
        this.waitForReply(action, baseScreen, value, extra);
    }

    public void send(final PacketChunk packet, final boolean urgent)
    {
        this.send(packet, urgent, false);
    }

    public void send(final PacketChunk packet, final boolean urgent, final boolean skipDuplicate)
    {
        if (this.net.activeRequest == null)
        {
            this.platform = (PacketRequest)this.clientHost.pollRequest();
            this.net.activeRequest = this.platform;
        }
        if (skipDuplicate && this.platform.hasChunk(packet.type))
        {
            return;
        }
        this.platform.appendChunk(packet, urgent);
    }

    public boolean sameAttribute(final int type, final int param, final int otherType, final int otherParam)
    {
        return type > 2 && type != 22 && type != 13 ? type == otherType : type == otherType && otherParam == param;
    }

    boolean isSameComparison(final Actor2 first, final Actor2 second)
    {
        if (Actor2.sameState(first, this.stateA) && Actor2.sameState(second, this.stateB))
        {
            return true;
        }
        this.stateA.copyFrom(first);
        this.stateB.copyFrom(second);
        return false;
    }

    public int touchIndex(final int areaId, final int count)
    {
        final int areaHeight = Scene.current.areaHeight(areaId);
        final int areaTop = Scene.current.areaTop(areaId);
        final int touchY = GameView.touchY;
        int index = 0;
        if (areaHeight != 0 && count != 0)
        {
            index = (touchY - areaTop) * count / areaHeight;
            if (index >= count)
            {
                index = count - 1;
            }
        }
        return index;
    }

    public String getTypeName(final int typeId)
    {
        for (int i = 0; i < this.typeCount; ++i)
        {
            if (this.typeIds[i] == typeId)
            {
                return this.formatter.get(i);
            }
        }
        return "";
    }

    protected void applyPendingAction()
    {
        if (this.dialogs.hintColor != 268435455)
        {
            GameView.lastAction = this.dialogs.hintColor;
            this.dialogs.hintColor = 268435455;
        }
    }

    public void openEditor(final int type, final String defaultValue)
    {
        this.inputDialog.onRecord("输入聊天内容", defaultValue, 40, type);
        if (type == 3 || type == 14 || type == 15 || type == 13 || type == 18 || type == 27)
        {
            this.clearInput();
        }
    }

    /**
     * Fills the comparison buffer: six header chars (bound flags, star levels, infusions)
     * followed by triples of (kind, effect of the first item, effect of the second item).
     */
    public void buildComparison(final Actor2 first, final Actor2 second)
    {
        if (this.isSameComparison(first, second))
        {
            return;
        }
        this.clearComparison();
        final char firstBound = (char)(first.isBound() ? 1 : 0);
        final char secondBound = (char)(second.isBound() ? 1 : 0);
        this.chatBuffer.append(firstBound);
        this.chatBuffer.append(secondBound);
        this.chatBuffer.append((char)first.starLevel());
        this.chatBuffer.append((char)second.starLevel());
        this.chatBuffer.append((char)first.tier);
        this.chatBuffer.append((char)second.tier);
        short firstStart = 0;
        byte firstCount = 0;
        if (first.tableIndex >= 0)
        {
            firstStart = ItemDataTable.startOffsets[first.tableIndex];
            firstCount = ItemDataTable.entryCounts[first.tableIndex];
        }
        int firstQuality = ItemDataTable.highNibble(first.level);
        if (firstQuality == 0)
        {
            firstQuality = 1;
        }
        short secondStart = 0;
        byte secondCount = 0;
        if (second.tableIndex >= 0)
        {
            secondStart = ItemDataTable.startOffsets[second.tableIndex];
            secondCount = ItemDataTable.entryCounts[second.tableIndex];
        }
        int secondQuality = ItemDataTable.highNibble(second.level);
        if (secondQuality == 0)
        {
            secondQuality = 1;
        }
        for (int i = 0; i < firstCount; ++i)
        {
            final int firstIndex = firstStart + i;
            if (firstQuality >= ItemDataTable.paramLevels[firstIndex])
            {
                final byte type = ItemDataTable.paramTypes[firstIndex];
                final byte param = ItemDataTable.paramValues[firstIndex];
                boolean matched = false;
                int j = 0;
                while (j < secondCount)
                {
                    final int secondIndex = secondStart + j;
                    if (secondQuality >= ItemDataTable.paramLevels[secondIndex] && sameAttribute(type, param, ItemDataTable.paramTypes[secondIndex], ItemDataTable.paramValues[secondIndex]))
                    {
                        matched = true;
                        this.chatBuffer.append('\0');
                        this.chatBuffer.append((char)firstIndex);
                        this.chatBuffer.append((char)secondIndex);
                        break;
                    }
                    else
                    {
                        ++j;
                    }
                }
                if (!matched)
                {
                    this.chatBuffer.append('\u0004');
                    this.chatBuffer.append((char)firstIndex);
                    this.chatBuffer.append('\0');
                }
            }
        }
        for (int i = 0; i < secondCount; ++i)
        {
            final int secondIndex = secondStart + i;
            if (secondQuality >= ItemDataTable.paramLevels[secondIndex])
            {
                final byte type = ItemDataTable.paramTypes[secondIndex];
                final byte param = ItemDataTable.paramValues[secondIndex];
                boolean matched = false;
                int k = 0;
                while (k < firstCount)
                {
                    final int firstIndex = firstStart + k;
                    if (firstQuality >= ItemDataTable.paramLevels[firstIndex] && sameAttribute(ItemDataTable.paramTypes[firstIndex], ItemDataTable.paramValues[firstIndex], type, param))
                    {
                        matched = true;
                        break;
                    }
                    ++k;
                }
                if (!matched)
                {
                    this.chatBuffer.append('\u0003');
                    this.chatBuffer.append('\0');
                    this.chatBuffer.append((char)secondIndex);
                }
            }
        }
    }

    public void paint(final CanvasPainter graphics)
    {
        if (this.loading)
        {
            try {
                this.updateLoading();
            }
            catch (Exception ex) {
            }
            return;
        }
        ++this.frameCounter;
        // Every 300 frames compare the average frame time against the target
        if (this.frameCounter > 300)
        {
            final long time = Calendar.getInstance().getTime().getTime();
            if (70L - (time - this.lastFpsTime) / this.frameCounter >= 10L)
            {
                this.markSlow();
            }
            this.lastFpsTime = time;
            this.frameCounter = 0;
        }
        this.applyPendingAction();
        int lastAction = GameView.lastAction;
        if (this.handleBattleKeys())
        {
            lastAction = 268435455;
        }
        GameView.lastAction = 268435455;
        for (int i = 0; i <= this.activePanel.layerIndex; ++i)
        {
            if (this.panels[i].visible)
            {
                this.panels[i].onTop = (i >= this.topPanelIndex);
                if (this.panels[i].focused)
                {
                    GameView.lastAction = lastAction;
                }
                if (this.panels[i].onTop || this.panels[i].alwaysDraw)
                {
                    Scene.current = this.panels[i];
                    this.panels[i].paint(graphics);
                    this.panels[i].pressedArea = 0;
                }
                GameView.lastAction = 268435455;
            }
        }
        GameView.lastAction = lastAction;
        GameView.exitOnBack = this.activePanel.exitOnBack;
        // The status texts the server pushed (DialogScreen.addHistoryText: the words beside a
        // refusal) show over any screen once no dialog is up and no screen is about to change.
        if (!this.dirty && !this.dialogs.isActive())
        {
            this.dialogs.showError();
        }
        this.drawOverlay(graphics);
    }

    public void drawTipFrame(final CanvasPainter graphics, final int x, final int y, final int width, final int height, final int color)
    {
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(14849063);
        graphics.drawRect(x, y, width, height);
    }

    public void drawHorizontalBar(final CanvasPainter graphics, final int x, final int y, final int width, final int height, final int max, final int current, final int color)
    {
        if (max > 0 && current >= 0)
        {
            final int filled = this.ratioOf((long) max, (long) current, width);
            graphics.setColor(color);
            graphics.fillRect(x + filled, y, width - filled, height);
        }
    }

    public void handleBattleAction(final ResourceReader reader, final DataInputStream dataInputStream) throws IOException
    {
        this.gameClientScreen.readLogin(reader, dataInputStream);
        ConnectionManager.serverTime = dataInputStream.readInt();
        final byte mode = dataInputStream.readByte();
        this.battle.autoFight = (mode == 1);
        GameRoomScreen.sessionOpen = (mode == 2);
        this.playerState.itemCount = dataInputStream.readInt();
        if (this.playerState.itemCount > 0)
        {
            this.playerState.readItems(reader, dataInputStream);
        }
    }

    /**
     * Draws one row per entry of the comparison buffer built by buildComparison.
     *
     * @return the y-coordinate below the last row, or -1 for a negative id
     */
    public int drawComparisonRows(final CanvasPainter g, final int x, int y, final int id, final int newLevel, final int oldLevel) {
        if (id < 0) {
            y = -1;
        }
        else {
            final int rows = (chatBuffer.length() - 6) / 3;
            final boolean newBound = chatBuffer.charAt(0) == '\u0001';
            final boolean oldBound = chatBuffer.charAt(1) == '\u0001';
            final char newStar = chatBuffer.charAt(2);
            final char oldStar = chatBuffer.charAt(3);
            final char newInfusion = chatBuffer.charAt(4);
            final char oldInfusion = chatBuffer.charAt(5);
            int row = 0;
            while (row < rows) {
                chatBuffer.charAt(row * 3 + 6);
                this.drawBuffRow(g, x, y, chatBuffer.charAt(row * 3 + 6 + 1), newLevel, newInfusion, chatBuffer.charAt(row * 3 + 6 + 2), oldLevel, newBound, oldBound, newStar,
                        oldStar, oldInfusion);
                row++;
                y += 20;
            }
        }
        return y;
    }

    /**
     * Returns the name of a sub type; the key packs type id, sub id and a variant index.
     */
    public String getSubTypeName(int buffType) {
        String name = "";
        if (buffType > 0) {
            final int bandLevel = buffType >> 11;
            final int slot      = buffType >> 5 & 63;
            int skipped = 0;
            for (int cat = 0; cat < typeCount; cat++) {
                if (typeIds[cat] == bandLevel) break;
                skipped += typeSizes[cat];
            }
            result:
            {
                for (int idx = skipped; idx < subIds.length; idx++) {
                    if (subIds[idx] != slot) continue;
                    if (subCounts[idx] <= 1) {
                        name = TextLines.splitPartChar(formatter.get(idx + typeCount), '|', 0);
                    } else {
                        name = TextLines.splitPartChar(formatter.get(idx + typeCount), '|', buffType & 31);
                    }
                    break result;
                }
                name = Integer.toString(buffType, 16);
            }
        }
        return name;
    }

    public void finishLoading()
    {
        this.loading = false;
        this.gameClientScreen.setPendingMode(4);
    }

    public void drawProgressFrame(final CanvasPainter graphics, final int x, final int y, final int width, final int height, final int max, final int current, final int color)
    {
        if (max > 0 && current >= 0)
        {
            final int empty = height - this.ratioOf((long) max, (long) current, height);
            graphics.setColor(color);
            graphics.fillRect(x, y, width, empty);
        }
    }

    public String getQualityTag(final int id) {
        String tag = "";
        switch (id) {
            case 2: {
                tag = "(地器)";
                break;
            }
            case 3: {
                tag = "(天器)";
                break;
            }
            case 4: {
                tag = "(仙器)";
                break;
            }
            case 5: {
                tag = "(神器)";
                break;
            }
            case 6:
            case 7: {
                tag = "(神器)";
                break;
            }
        }
        return tag;
    }

    public void markSlow()
    {
        final Account account = Account.instance;
        account.frameMode = -Math.abs(account.frameMode);
    }

    public void drawPanel(final CanvasPainter graphics, final int titleY, final int titleHeight, final int bottomY, final int bottomHeight)
    {
        this.drawFrame(graphics, 0, titleY, Display.width, titleHeight);
        graphics.drawImageAligned(this.spriteSheet.getEntry(300), Display.width >> 1, titleY + 4, 17);
        this.drawBottomPanel(graphics, 0, bottomY, Display.width, bottomHeight);
    }

    @Override
    public void drawBackground(final CanvasPainter graphics, final int mode, final int x, final int y, final int width, final int height) {
        switch (mode) {
            case 1: {
                this.fillPanel(graphics, x, y, width, height);
                break;
            }
            case 2: {
                this.farmScreen.drawBackground(graphics, 0, 0, Display.width, Display.height);
                break;
            }
            case 3: {
                this.fillPanel(graphics, 0, 0, Display.width, Display.height);
                break;
            }
        }
    }

    public void openEmptyChatInput(final int type)
    {
        this.inputDialog.onRecord("输入聊天内容", "", 40, type);
    }

    public void drawFrame(final CanvasPainter graphics, final int x, final int y, final int width, final int height)
    {
        graphics.setColor(5654634);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(0);
        graphics.drawRect(x, y, width - 1, height - 1);
        graphics.setColor(8880573);
        graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
    }

    @Override
    public BinArchive getEntry(final int kind) {
        final BinArchive imageSource;
        if      (kind == 98)  { imageSource = this.smallIcons;  }
        else if (kind == 100) { imageSource = this.bigImages;   }
        else if (kind == 105) { imageSource = this.tileIcons;   }
        else if (kind == 112) { imageSource = this.spriteSheet; }
        else if (kind == 117) { imageSource = this.imageCache;  }
        else                  { imageSource = null;             }

        return imageSource;
    }

    public void drawBottomPanel(final CanvasPainter graphics, final int x, final int y, final int width, final int height)
    {
        if (height == 0)
        {
            return;
        }
        graphics.setColor(5465698);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(3747097);
        graphics.drawRect(x, y, width, height);
    }

    public void clearInput()
    {
        this.inputDialog.setText("");
    }

    public void fillPanel(final CanvasPainter graphics, final int x, final int y, final int width, final int height)
    {
        if (height == 0)
        {
            return;
        }
        graphics.setColor(16048051);
        graphics.fillRect(x, y, width, height);
    }

    public void loadResources() throws IOException
    {
        GameView.loadMemory();
        Account.instance = new Account();
        Account.instance.sessionKey = GameView.nextRandom();
        Account.instance.frameMode = GameView.nextRandom();
        Account.instance.accountName = GameView.readString(1, 0, 20);
        Account.instance.password = GameView.readString(321, 0, 20);
        Account.init();
        this.inputDialog = new InputDialog(this);
        NumberInput.dialog = this.inputDialog;
        this.loadingImage = new BinArchive('j', 0, 0);
        this.loadingImage.complete();
        this.mapRenderer = new MapRenderer(this);
        this.gameClientScreen = new GameClient(this);
        this.chatScreen = new ChatWindow(this);
        this.backpackScreen = new BackpackScreen(this);
        this.messageScreen = new MessageScreen(this);
        this.farmScreen = new GameMenuPanel(this);
        this.gameRoomScreen = new GameRoomScreen(this);
        this.dialogs = new DialogScreen(this);
        this.battle = new BattleScreen(this);
        Scene.current = this.gameClientScreen;
        this.panels = new Scene[5];
        this.panels[0] = this.gameClientScreen;
        this.panels[1] = this.backpackScreen;
        this.panels[2] = this.chatScreen;
        this.panels[3] = this.farmScreen;
        this.panels[4] = this.dialogs;
        this.screenList = new Scene[10];
        int count = 0;
        this.screenList[count++] = this.mapRenderer;
        this.screenList[count++] = this.gameClientScreen;
        this.screenList[count++] = this.battle;
        this.screenList[count++] = this.gameRoomScreen;
        this.screenList[count++] = this.gameRoomScreen.hud;
        this.screenList[count++] = this.backpackScreen;
        this.screenList[count++] = this.messageScreen;
        this.screenList[count++] = this.chatScreen;
        this.screenList[count] = this.farmScreen;
        this.screenList[count + 1] = this.dialogs;
        GameScreen.resources = new RecordIndex();
        if (320870588 > GameView.readInt(4964, 0))
        {
            GameScreen.resources.removeRange(268435456, 1610612735);
            GameView.writeInt(320870588, 4964, 0);
            GameView.saveMemory();
        }
        final BinArchive data = new BinArchive('r', 0, 0);
        GameView.loadTables(data.nextStream());
        this.mapRenderer.loadTiles(data.nextStream());
        this.mapRenderer.mapNames = new TextLines(data.nextStream());
        final DataInputStream glyphStream = data.nextStream();
        TileMap.animFrames = new short[256];
        for (int i = 0; i < 256; ++i)
        {
            TileMap.animFrames[i] = glyphStream.readShort();
        }
        TileMap.tileSheet = BitmapImage.createBlank(Layout.gridWidth, Layout.gridHeight);
        TileMap.graphics = TileMap.tileSheet.toPainter();
        this.mapRenderer.areaNames = new TextLines(data.nextStream());
        this.mapRenderer.loadAreas(data.nextStream());
        final DataInputStream panelStream = data.nextStream();
        this.appearanceTable = new RecordTable(new byte[] { 1, 1, 1, 3, 3, 3, 3, 3, 1, 1 });
        final byte panelCount = panelStream.readByte();
        this.appearanceTable.allocate(panelCount);
        this.appearanceTable.readRows(null, panelStream);
        this.countBytes = new byte[panelCount * 12];
        this.panelBytes = new byte[panelCount * 12];
        panelStream.readFully(this.countBytes);
        panelStream.readFully(this.panelBytes);
        this.dialogs.texts = new TextLines(data.nextStream());
        this.gameClientScreen.tips = new TextLines(data.nextStream());
        data.complete();
        this.spriteSheet = new BinArchive('p', ScreenWidths.screenWidths, 308, 48);
        this.spriteSheet.complete();
        this.mapRenderer.imageSet = this.spriteSheet;
        this.gameClientScreen.spriteSheet = this.spriteSheet;
        this.backpackScreen.imageSet = this.spriteSheet;
        this.farmScreen.images = this.spriteSheet;
        this.battle.iconBank = this.spriteSheet;
        this.smallIcons = new BinArchive('b', ScreenWidths.screenWidths, 14, 14);
        this.imageCache = new BinArchive('u', 90, 90);
        this.imageCache.complete();
        this.mapRenderer.uiImages = this.imageCache;
        this.battle.spriteBank = this.imageCache;
        this.tileIcons = new BinArchive('i', 67, 67);
        this.tileIcons.complete();
        this.bigImages = new BinArchive('a', 848, 848);
        this.bigImages.complete();
        this.mapRenderer.fontSet = this.bigImages;
        this.battle.frameBank = this.bigImages;
        final BinArchive modelSource = new BinArchive('s', 0, 0);
        this.modelCount = 100;
        this.models = new ModelData[this.modelCount];
        for (int i = 0; i < this.modelCount; ++i)
        {
            this.models[i] = new ModelData();
            this.models[i].load(modelSource.nextStream());
        }
        modelSource.complete();
    }

    public void drawSelectIcon(final CanvasPainter graphics, final int x, final int y, final int width, final int height)
    {
        graphics.drawImageAligned(this.spriteSheet.getEntry(36), (width >> 1) + x + 2, (height >> 1) + y + 2, 3);
    }

    public void createObjects() throws IOException
    {
        this.gameRoomScreen.imageSource = new BinArchive('m', ScreenWidths.screenWidths, 71, 71);
        this.backpackScreen.readConfig();
        GameScreen.emptyImage = new SoundPlayer(0);
        GameScreen.soundsA = new SoundPlayer[4];
        GameScreen.soundsB = new SoundPlayer[3];
        for (int i = 0; i < GameScreen.soundsA.length; ++i)
        {
            GameScreen.soundsA[i] = new SoundPlayer(i + 1);
        }
        for (int j = 0; j < GameScreen.soundsB.length; ++j)
        {
            GameScreen.soundsB[j] = new SoundPlayer(GameScreen.soundsA.length + 1 + j);
        }
        this.clientHost = new PacketHandler2(this);
        this.net = new ConnectionManager(this.clientHost);
        this.playerState = new PacketHandler(this);
        try
        {
            this.eimgCache = new ObjectCache(536873493, new BinIndex("eimg", 10), false);
            this.esprCache = new ObjectCache(1073744405, new BinIndex("espr", 0), false);
            this.npcCache = new ObjectCache(1342182421, new BinIndex("npcimg", 20), false);
        }
        catch (Exception ex) {}
        this.miscCache = new ObjectCache(805331989, false);
        this.monsterA = new Monster(this.mapRenderer, (short)(-1), 0, (byte)12);
        this.monsterFour = new Monster(this.mapRenderer, (short)(-1), 6, (byte)6);
        this.monsterFour.setDirection(4);
        this.monsterFive = new Monster(this.mapRenderer, (short)(-1), 7, (byte)6);
        this.monsterFive.setDirection(5);
        this.monsterSix = new Monster(this.mapRenderer, (short)(-1), 8, (byte)6);
        this.monsterSix.setDirection(6);
        this.monsterGrid = new Monster[40];
        for (int i = 0; i < 4; ++i)
        {
            for (int j = 0; j < 10; ++j)
            {
                this.monsterGrid[i * 10 + j] = new Monster(this.mapRenderer, (short)(-1), i + 9, (byte)6);
            }
        }
    }

    public void drawMarkIcon(final CanvasPainter graphics, final int x, final int y, final int width, final int height)
    {
        graphics.drawImageAligned(this.spriteSheet.getEntry(38), (width >> 1) + x + 2, (height >> 1) + y + 2, 3);
    }

    public void drawMarkIconAlt(final CanvasPainter graphics, final int x, final int y, final int width, final int height)
    {
        graphics.drawImageAligned(this.spriteSheet.getEntry(38), (width >> 1) + x + 2, (height >> 1) + y + 2, 3);
    }

    protected boolean handleBattleKeys()
    {
        if (this.battle.isActive())
        {
            switch (GameView.lastAction)
            {
                case 7:
                    if (this.battle.autoFight)
                    {
                        this.send(this.battle.createAutoPacket(false), false, true);
                    }
                    break;
                case 18:
                case 0x7810:
                    this.chatScreen.messageInputEnable = true;
                    this.chatScreen.setPendingMode(1);
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    public void loadGameData()
    {
        if (!Account.dataPending)
        {
            return;
        }
        try
        {
            final TextLines npcTexts = new TextLines(GameScreen.resources.open(1879048193, 0));
            final DataInputStream npcStream = GameScreen.resources.open(1879048195, 0);
            final int npcCount = npcStream.readUnsignedShort();
            this.entryCount = (short)(npcStream.readUnsignedShort() + 1);
            this.valuesA = new short[this.entryCount];
            this.valuesB = new short[this.entryCount];
            this.flagsArray = new byte[this.entryCount];
            GameScreen.npcNames = new String[this.entryCount];
            for (int i = 0; i < npcCount; ++i)
            {
                final int npcId = npcStream.readUnsignedShort();
                this.valuesB[npcId] = npcStream.readShort();
                this.valuesA[npcId] = npcStream.readShort();
                this.flagsArray[npcId] = npcStream.readByte();
                GameScreen.npcNames[npcId] = npcTexts.get(i);
            }
            npcTexts.close();
            GameScreen.readGameData(GameScreen.resources.open(1879048194, 0));
            final TextLines equipTexts = new TextLines(GameScreen.resources.open(1879048196, 0));
            ItemDataTable.loadItems(GameScreen.resources.open(1879048197, 0), equipTexts);
            equipTexts.close();
            final TextLines consumableTexts = new TextLines(GameScreen.resources.open(1879048198, 0));
            ItemDataTable.loadSubItems(GameScreen.resources.open(1879048199, 0), consumableTexts);
            consumableTexts.close();
            this.mapRenderer.npcTexts = new TextLines(GameScreen.resources.open(1879048202, 0));
            this.mapRenderer.loadNpcs(GameScreen.resources.open(1879048203, 0));
            this.backpackScreen.cityLayout = new TextLines(GameScreen.resources.open(1879048204, 0));
            final TextLines buildingTexts = new TextLines(GameScreen.resources.open(1879048210, 0));
            this.backpackScreen.attributeNames = new String[buildingTexts.lineCount];
            for (int i = 0; i < buildingTexts.lineCount; ++i)
            {
                this.backpackScreen.attributeNames[i] = buildingTexts.get(i);
            }
            buildingTexts.close();
            this.mapRenderer.loadQuests(GameScreen.resources.open(1879048205, 0));
            final TextLines guildTexts = new TextLines(GameScreen.resources.open(1879048206, 0));
            final DataInputStream guildStream = GameScreen.resources.open(1879048207, 0);
            GameScreen.guildLevels = new RecordTable(new byte[] { 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 });
            final int guildCount = guildStream.readUnsignedShort();
            GameScreen.guildNames = new String[guildCount];
            GameScreen.guildDescriptions = new String[guildCount];
            GameScreen.guildParamOffsets = new short[guildCount];
            GameScreen.guildLevels.allocate(guildCount);
            short paramTotal = 0;
            for (int j = 0; j < guildCount; ++j)
            {
                GameScreen.guildNames[j] = guildTexts.get(j << 1);
                GameScreen.guildDescriptions[j] = guildTexts.get((j << 1) + 1);
                GameScreen.guildParamOffsets[j] = paramTotal;
                GameScreen.guildLevels.readRow(null, guildStream, j);
                paramTotal += GameScreen.guildLevels.getByte((byte)1, j) * GameScreen.guildLevels.getByte((byte)12, j);
            }
            GameScreen.guildParams = new short[paramTotal];
            for (int k = 0; k < paramTotal; ++k)
            {
                GameScreen.guildParams[k] = guildStream.readShort();
            }
            guildTexts.close();
            ItemDataTable.formatter = new TextLines(GameScreen.resources.open(1879048201, 0));
            final DataInputStream typeStream = GameScreen.resources.open(1879048200, 0);
            this.typeCount = typeStream.readByte();
            this.typeIds = new byte[this.typeCount];
            this.typeSizes = new byte[this.typeCount];
            int subTotal = 0;
            for (int i = 0; i < this.typeCount; ++i)
            {
                this.typeIds[i] = typeStream.readByte();
                this.typeSizes[i] = typeStream.readByte();
                subTotal += this.typeSizes[i];
            }
            this.subIds = new byte[subTotal];
            this.subCounts = new byte[subTotal];
            int attrTotal = 0;
            for (int i = 0; i < subTotal; ++i)
            {
                this.subIds[i] = typeStream.readByte();
                this.subCounts[i] = typeStream.readByte();
                attrTotal += this.subCounts[i];
            }
            this.attrTable = new RecordTable(137L, 3);
            this.attrTable.allocate(attrTotal);
            this.attrTable.readRows(null, typeStream);
            this.formatter = new TextLines(typeStream);
            final DataInputStream spriteStream = GameScreen.resources.open(1879048208, 0);
            this.sprites = new SpriteTable[20];
            for (int i = 0; i < 20; ++i)
            {
                this.sprites[i] = new SpriteTable(spriteStream, this);
            }
            this.mapRenderer.loadShops(GameScreen.resources.open(1879048209, 0));
        }
        catch (Exception ex) {
        }
        Account.dataPending = false;
    }

    public void drawSlotItem(final CanvasPainter graphics, final int x, final int y, final int key, final int count)
    {
        this.drawItemIcon(graphics, x, y, key, count);
    }

    public PacketChunk buildCacheRequest()
    {
        if (this.net.currentState == 16640)
        {
            if (this.eimgCache.usedCount > 0 || this.esprCache.usedCount > 0 || this.npcCache.usedCount > 0 || this.miscCache.usedCount > 0)
            {
                final PacketChunk packet = new PacketChunk(16850);
                this.eimgCache.appendRequests(packet);
                this.esprCache.appendRequests(packet);
                this.npcCache.appendRequests(packet);
                this.miscCache.appendRequests(packet);
                packet.writeInt(0);
                packet.timeoutSeconds = 60;
                return packet;
            }
        }
        return null;
    }

    /**
     * Draws a 16x16 item icon with a highlight border; consumable keys lie above 1879048192
     * and also get their count drawn.
     */
    public void drawItemIcon(final CanvasPainter g, final int x, final int y, final int key, final int count)
    {
        if (key > 1879048192) {
            final short consumableIndex = ItemDataTable.indexOfSubId(key);
            if (consumableIndex < 0) return;

            final short icon = ItemDataTable.extraShorts2[consumableIndex];
            GameView.drawImageClipped(
                this.tileIcons.getEntry((icon >> 4) + 46),
                x, y,
                (icon & 15) * 16, 0, 16, 16
            );
            if (count > 0) {
                drawPaddedNumber(g, this.spriteSheet.getEntry(55),
                    x + 2, y + 2, count,
                    0, false, 20, 4, 5
                );
            }
        } else {
            final short equipIndex = ItemDataTable.indexOfId(key);
            if (equipIndex < 0) return;

            final short icon = ItemDataTable.extraShorts[equipIndex];
            GameView.drawImageClipped(
                this.tileIcons.getEntry((icon >> 4) + 17),
                x, y,
                (icon & 15) * 16, 0, 16, 16
            );
        }
        g.setColor(16776960);
        g.drawRect(x - 1, y - 1, 17, 17);
    }

    public void clearComparison()
    {
        this.chatBuffer.delete(0, this.chatBuffer.length());
    }

    public void drawTipBackground(final CanvasPainter graphics, final int x, final int y, final int width, final int height)
    {
        graphics.setColor(2372400);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(14849063);
        graphics.drawRect(x, y, width, height);
        GameView.drawImageClipped(this.spriteSheet.getEntry(269), (width >> 1) + x - 14, y, 0, 65, 29, 13);
    }

    /**
     * Draws the enhancement stage title and step; every stage spans nine levels and has its own colours.
     */
    public void drawEnhanceLevel(final CanvasPainter g, final int x, final int y, final int level, final int space) {
        int textColor  = 1782066;
        int labelColor = 16777215;

        if (level > 1) {
            final int offset = level - 1;
            final int subIndex = offset % 9;
            final int band = (offset - subIndex) / 9;
            if (band > 4) return;

            switch (band) {
                case 0:  textColor = 3355158;                         break;
                case 1:  textColor = 2432572;  labelColor = 7602024; break;
                case 2:  labelColor = 16645946;                      break;
                case 3:  textColor = 3355158;  labelColor = 12345343; break;
                case 4:  labelColor = 16756308;                      break;
                default: textColor = 3355158;                         break;
            }
            final String bandTitle = this.colorMessage.substring(band * 2, band * 2 + 2);
            drawShadowLabel(g,
              bandTitle + (subIndex + 1) + "阶",
              x, y, labelColor, textColor, 20
            );
        } else {
            textColor = 3355158;
        }

        if (space != 0) {
            drawShadowLabel(g, "灌注" + space + "级", x + 64, y, labelColor, textColor, 20);
        }
    }

    public boolean isClosing()
    {
        return this.gameRoomScreen.isActive();
    }

    public void tickConnection()
    {
        if (!this.loading)
        {
            this.net.poll();
        }
    }

    protected void updateLoading() throws IOException
    {
        if (this.splashImage == null)
        {
            BinArchive source;
            try
            {
                source = new BinArchive("l" + Display.width / 100 * (Display.height / 100), 0, 0);
            }
            catch (Exception ex)
            {
                source = new BinArchive("l1", 0, 0);
            }
            this.splashImage = source.readNext();
            source.complete();
        }
        GameView.fillScreen(16777215);
        GameView.graphics.drawImageAligned(this.splashImage, Display.width >> 1, Display.height >> 1, 3);
        if (this.loadStep == 1)
        {
            this.loadResources();
            this.createObjects();
        }
        ++this.loadStep;
        if (this.loadStep > 20)
        {
            this.finishLoading();
            this.splashImage = null;
        }
    }

    public void updateLayout()
    {
        if (this.loading || !this.dirty)
        {
            return;
        }
        this.dirty = false;
        boolean layoutChanged = false;
        for (int i = 0; i < this.screenList.length; ++i)
        {
            final boolean updated = this.screenList[i].update();
            layoutChanged |= updated;
            if (updated)
            {
                this.panels[this.screenList[i].layerIndex] = this.screenList[i];
                if (this.screenList[i].layerIndex == 0)
                {
                    this.topScreen = this.screenList[i];
                }
            }
            else if (layoutChanged)
            {
                this.screenList[i].visible = false;
            }
        }
        if (!layoutChanged)
        {
            return;
        }
        this.topPanelIndex = 0;
        for (int j = 0; j < 5; ++j)
        {
            this.panels[j].focused = false;
            if (this.panels[j].pinned)
            {
                this.panels[j].visible = true;
            }
            if (this.panels[j].visible && this.panels[j].changed)
            {
                this.topPanelIndex = j;
            }
        }

        for (int k = 4; k >= 0; --k)
        {
            if (this.panels[k].visible)
            {
                this.activePanel = this.panels[k];
                break;
            }
        }
        this.activePanel.focused = true;
    }

    public void resetPanels()
    {
        for (int i = 0; i < 5; ++i)
        {
            this.panels[i].reset();
        }
    }
}
