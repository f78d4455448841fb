package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * The world screen: the map the player walks, with the other players, the NPCs and the effects
 * on it. It is GameScreen's mapRenderer, screen layer 0. Its modes: 1 the map (keys, flings and
 * taps move the player, confirm or a tap talks to an NPC; confirm away from NPCs or a tap on the
 * player opens the radial menu, the menu key the main menu or, while the player's stall is open
 * or it trains, that state's side menu), 2 the map panel (openPanel), 3 the player's own private
 * map and 4 another player's private map (both shown through hudCamera; the back key returns to
 * the field; confirm on the own one, the farm, opens its actions).
 * Positions are map pixels from the map's first tile; a cell is one 16x16 tile.
 * sprites[0] is the player; every other slot holds a sprite or a free placeholder (phase 0).
 *
 * Byte formats (all big-endian; "utf" is u16 byte length + UTF-8, read with
 * ResourceReader.readUtf; a TextLines table is u16 count + count DataInputStream.readUTF strings).
 *
 * Raw r, section 2 (loadTiles), the map table, map id = position in the table:
 *   u8 primaryKind, u8 secondaryKind, u16 mapCount, then per map
 *   { u8 kind, u8 music (index into GameScreen.soundsA), u8 flags (bit 0: seamless), u16 length,
 *     length bytes: the map (TileMap.load, then readBasicData or, when seamless, readExtendedData) }.
 *   Map: u16 headerFlags, u8 originTileX, u8 originTileY, u8 cols, u8 rows, cols*rows tile ids,
 *   u16 n, n x { u8 col, u8 halfRow, s8 overlayId, s8 overlayTransform } (TileMap.load; col and
 *   halfRow count from the world's origin, so originTileX and 2 * originTileY are taken off).
 *   readBasicData: u8 cols, u8 rows, cols*rows bytes (0 free cell, else blocked), then the map's
 *   scripts (QuestManager.loadScripts: s16 scriptCount, s16 segCount, s16 unitCount,
 *   segCount x { s16 firstScript, s16 x, s16 y (world pixels: originTile * 16 is taken off) },
 *   scriptCount x s8 paramCount,
 *   sum(paramCount + 1) x s16), its dialogue scenes (QuestManager.loadScenes: s8 speakerCount,
 *   s16 sceneCount, s16 lineTotal, sceneCount x s16 firstLine, sceneCount x u8 lineCount,
 *   lineTotal x s8 speaker), then two TextLines: speaker names and dialogue lines.
 *   Segments below unitCount are NPC scripts; the others run when the player steps into the
 *   cell of their x, y.
 *   readExtendedData: the same, then 4 x u16 the maps beyond the top, right, bottom and left edge
 *   (65535: none).
 * Raw r, section 3: TextLines, the map names (mapNames, by map id).
 * Raw r, section 5: TextLines, the area names (areaNames, by area index).
 * Raw r, section 6 (loadAreas): u16 n, n x { u16 mapId, u8 col, u8 row, u8 cols, u8 rows }: the
 *   named areas; stepping into one shows its name.
 * Record 0x7000000A: TextLines, the NPC names (npcTexts, by NPC index).
 * Record 0x7000000B (loadNpcs): u16 n, n x { u16 mapId, s16 x, s16 y, s16 model (index of the
 *   game's npc table, as Monster kind 5), u8 facing (0 or 1), s16 segment (the script run when
 *   the player talks to it, -1: none) }.
 * Record 0x7000000D (loadQuests): what QuestManager.loadQuests reads (s16 count, then per quest
 *   MissionData.loadFromStream, its strings inline), at most 65535 bytes.
 * Record 0x70000011 (loadShops): u16 n, n x { u16 npc, s16 itemId, s16 actionCode }: the service
 *   an NPC without a script opens (BackpackScreen.onActionChanged(itemId, actionCode)).
 *
 * Requests (little-endian bodies, PacketChunk): 16692 getInstance (empty); 16749
 * createTradePacket (s32 owner, u8 kind, u16 mapId, u16 point); 16751 updateQuestPoint
 * (u16 mapId); 16853 requestAction (u8 action, s32 value); 16854 buildItemPacket (u16 mapId,
 * s16 x, s16 y, u8 now); 16856 createUsePacket (s32 value); 16857 createSignupRequest
 * (s32 amount); 16859 sendAction (u8 action, u8 value); 16869 createToggle (u8 flag,
 * s32 value); 16877 createSkillPacket (s32 owner, u8 flag); 16878 createFlagPacket (empty);
 * 16892 BattleScreen.createMoveTargetPacket (s32 x, s32 y: where the player stands or walks to);
 * 16893 BattleScreen.createSelectPacket (s16 id: a tapped player); 16895 teleport (u8 place,
 * s32 value; places 100 to 103 leave a seamless map over its top, right, bottom, left edge).
 *
 * Replies PacketHandler2 hands over (type: payload). "Switch" is u16 mapId, s16 x, s16 y: the
 * player is put on map mapId at x, y. "Player" is s32 id, s16 x, s16 y, then what PetSprite.load
 * reads (utf name, s8 rebirthCount, s8 level, s8 sex, s8 position, s8 stance, s8 look,
 * s16 x 5 looks (slots 1, 2, 4, 3, 5), s16 summonId, s8 growth, s8 flags, s32 actionBits if
 * flags & 2, s32 unused, utf title, s16 redAlert, s16 subtitleId, s32 weapon model,
 * s32 mount, s8 tier, s8 emote). "Point" is u8 index, s16 x, s16 y, u8 frame (the tile-set
 * frame drawn there).
 *   16692 A: Switch (answer to getInstance, or the server moving the player).
 *   16699 B: s32 id, s16 x, s16 y: that player walks to x, y.
 *   16700 C: s32 id: that player leaves the map.
 *   16746 D: Player: a player enters the map (or, with the player's own id, the player's look).
 *   16748 E: s32 id, then PetSprite.load's first part (utf name to the fifth look): a new look.
 *   16749 F: u8 point, u8 frame, utf text (answer to createTradePacket).
 *   16750 G: u8 point, u8 frame, utf text (answer to the sow request 16750).
 *   16751 H: u16 mapId, utf owner, u8 n, n x Point (answer to updateQuestPoint).
 *   16779 I: s32 id, s8 flags (bit 0: in a battle).
 *   16780 J: s32 id, s8 emote.
 *   16848 K: s32 id, utf title, s16 subtitleId.
 *   16849 L: utf text, shown as a banner.
 *   16852 M: s32 id, s16 effect: a one-shot effect (Monster kind 6) on that player.
 *   16853 N: utf text, Switch (answer to requestAction).
 *   16854 O: u16 mapId, s16 x, s16 y, utf name: the goal of a path request (buildItemPacket);
 *            the player walks there when it is on this map, the name shows as a banner.
 *   16856 P: Switch (answer to createUsePacket).
 *   16857 Q: s8 result, utf text (answer to createSignupRequest).
 *   16859 R: utf text, Switch (answer to sendAction).
 *   16868 S: s32 id, utf text: that player says text.
 *   16869 T: s8 campId (answer to createToggle).
 *   16877 U: s32 owner, u16 mapId: the private map of owner (answer to createSkillPacket).
 *   16878 V: u16 mapId: the player's own private map (answer to createFlagPacket).
 *   16892 W: s16 x, s16 y: where the server has the player (answer to the move 16892).
 *   16893 X: s32 id, utf name (answer to createSelectPacket).
 *   16895 Y: Switch (answer to teleport).
 * readMapZ adds the player's position (16892) to every request while PacketHandler2.flags has
 * bit 4, which the map sets while it is shown.
 */
public final class MapRenderer extends Scene {
    static final int SPRITE_COUNT = 1024;
    /** Touch areas: the map ground, the left soft key (also key 82) and one per sprite slot. */
    private static final int TAP_GROUND = 40960;
    private static final int TAP_SPRITE = 40961;
    private static final int KEY_MENU = 82;
    /** The backpack screen's radial quick menu: confirm with no NPC in reach, or a touch on the player. */
    private static final int WHEEL_MODE = 106;
    /** The farm's actions (GameMenuPanel popup 86): confirm on the player's own farm. */
    private static final int FARM_MENU = 86;
    /** The chat: key 18, or a touch on the message ticker (the id of the battle's chat icon). */
    private static final int KEY_CHAT = 18;
    private static final int TAP_CHAT = 0x7810;
    /** Drawn sprite states (TileMap.drawObjects layer mask): every state. */
    private static final int ALL_STATES = 0x7FFF;
    private static final int PLAYER_STATE = 1;
    private static final int PLAYER_KIND = 1;
    /** The service action of an NPC that fights (BackpackScreen.onActionChanged sends 16891). */
    private static final int FIGHT_ACTION = 8;
    /** A talk starts when the player is this close (sum of both axes) to the NPC. */
    private static final int TALK_RANGE = 40;
    private static final int CELL = 16;
    private static final int BANNER_FRAMES = 60;
    private static final int EDGE_PLACE = 100;
    private static final int NO_MAP = 65535;
    /** Image of the map sheet drawn as the goal marker. */
    private static final int GOAL_IMAGE = 184;
    private static final int TELEPORT_EFFECT = 3;
    /** Wait code of the requests that move the player to another map. */
    private static final int WAIT_MAP = 1048929;
    /** Wait code of sendAction; the dungeon list handles its answer. */
    private static final int WAIT_ACTION = 1048630;

    /** The map sheet ('p'), the unit sheet ('u') and the big sheet ('a'). */
    public BinArchive imageSet;
    public BinArchive uiImages;
    public BinArchive fontSet;
    public TextLines mapNames;
    public TextLines areaNames;
    public TextLines npcTexts;

    /** The field map; hudCamera is the private map of modes 3 and 4; tileMap is the one shown. */
    public TileMap camera;
    public TileMap hudCamera;
    public TileMap tileMap;
    public PetSprite player;
    public Actor[] sprites;
    /** The roles of the login screen's role list (GameClient fills it), from index 1. */
    public Actor[] actors;
    /** The map's scripts, NPC talks and quests. */
    public QuestManager magicFlag;

    public int mapId = -1;
    public MapEntry currentMap;
    public int primaryKind;
    public int secondaryKind;
    public int musicIndex;
    /** Cursor of the quest list (QuestManager.handleQuestList). */
    public int questIndex;
    /** Cell of the team leader the player walks to, -1 when none. */
    public int cursorIndex = -1;
    /** Owner of the private map the next confirmTarget(false) shows. */
    public int targetId;
    public int campId;
    /** Milliseconds between the map's position reports while nothing else is sent. */
    public int timeout = 10000;
    /** The player's look changed: the sprite reloads it on the next frame. */
    public boolean ready;
    /** A talk or script the map started holds the player's input. */
    public boolean dirty;
    public boolean inBattle;
    /** After a battle the map shows the map's name once. */
    public boolean showTip;
    /** Other players are drawn (the radial menu's on/off option). */
    public boolean optionEnabled = true;
    /** Players of other phases are drawn when near (PetSprite), mounts of other phases (Monster). */
    public boolean debugMode;
    public boolean showSprites;
    /** Written by the backpack screen when it uses an item (item kind flag and level). */
    public boolean npcLayer;
    public int stepCounter;

    private MapEntry[] maps = new MapEntry[0];
    private byte[] grid;
    private int gridCols;
    private int gridRows;
    private int[] neighbours = new int[] {NO_MAP, NO_MAP, NO_MAP, NO_MAP};
    private int[] areaMaps = new int[0];
    private int[] areaRects = new int[0];
    private int areaIndex = -1;
    private int[] npcMaps = new int[0];
    private short[] npcX;
    private short[] npcY;
    private short[] npcModels;
    private byte[] npcFacing;
    private short[] npcSegments;
    private short[] shopNpcs = new short[0];
    private short[] shopItems;
    private short[] shopActions;
    /** NPC index of each sprite slot, -1 for sprites that are no NPC. */
    private short[] slotNpc = new short[SPRITE_COUNT];
    private String bannerText;
    private int bannerFrames;
    private int lastCell = -1;
    private TileSet renderedTileSet;
    private int sentX = -1;
    private int sentY = -1;
    private long lastReport;
    private int fieldMapId = -1;
    private short fieldX;
    private short fieldY;
    private int privateMapId = -1;
    private String privateOwnerName = "";
    private ActionSprite[] points = new ActionSprite[0];
    private int lastPoint = -1;
    private int goalMapId = -1;
    private short goalX;
    private short goalY;
    private int goalSlot = -1;
    /** Pathing buffers, one entry per cell. */
    private int[] pathFrom = new int[0];
    private int[] pathQueue = new int[0];

    /** One map of the map table. */
    static final class MapEntry {
        public byte kind;
        byte music;
        byte flags;
        byte[] data;
    }

    public MapRenderer(GameScreen canvas) {
        super((byte) 0, 4096, canvas);
        this.camera = new TileMap(this);
        this.hudCamera = new TileMap(this);
        this.tileMap = this.camera;
        this.magicFlag = new QuestManager();
        this.magicFlag.game = this;
        this.sprites = new Actor[SPRITE_COUNT];
        this.player = new PetSprite(this, (byte) PLAYER_STATE, (short) 0, 0);
        // The hero's look comes from the role list, which has no title: none until a 16848 names one.
        this.player.title = "";
        this.player.subtitle = "";
        this.sprites[0] = this.player;
        for (int i = 1; i < SPRITE_COUNT; ++i) {
            this.sprites[i] = new Actor();
        }
        for (int i = 0; i < SPRITE_COUNT; ++i) {
            this.slotNpc[i] = -1;
        }
    }

    // ---- loading -------------------------------------------------------------------------

    public void loadTiles(DataInputStream stream) throws IOException {
        this.primaryKind = stream.readUnsignedByte();
        this.secondaryKind = stream.readUnsignedByte();
        this.maps = new MapEntry[stream.readUnsignedShort()];
        for (int i = 0; i < this.maps.length; ++i) {
            MapEntry map = new MapEntry();
            map.kind = stream.readByte();
            map.music = stream.readByte();
            map.flags = stream.readByte();
            map.data = new byte[stream.readUnsignedShort()];
            stream.readFully(map.data);
            this.maps[i] = map;
        }
    }

    public void loadAreas(DataInputStream stream) throws IOException {
        int count = stream.readUnsignedShort();
        this.areaMaps = new int[count];
        this.areaRects = new int[count * 4];
        for (int i = 0; i < count; ++i) {
            this.areaMaps[i] = stream.readUnsignedShort();
            for (int j = 0; j < 4; ++j) {
                this.areaRects[i * 4 + j] = stream.readUnsignedByte();
            }
        }
    }

    public void loadNpcs(DataInputStream stream) throws IOException {
        int count = stream.readUnsignedShort();
        this.npcMaps = new int[count];
        this.npcX = new short[count];
        this.npcY = new short[count];
        this.npcModels = new short[count];
        this.npcFacing = new byte[count];
        this.npcSegments = new short[count];
        for (int i = 0; i < count; ++i) {
            this.npcMaps[i] = stream.readUnsignedShort();
            this.npcX[i] = stream.readShort();
            this.npcY[i] = stream.readShort();
            this.npcModels[i] = stream.readShort();
            this.npcFacing[i] = stream.readByte();
            this.npcSegments[i] = stream.readShort();
        }
    }

    /**
     * QuestManager reads the quest strings through a ResourceReader, so the record is read
     * through one: its bytes get the 8-byte header of a reply record.
     */
    public void loadQuests(DataInputStream stream) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n = stream.read(buffer); n > 0; n = stream.read(buffer)) {
            bytes.write(buffer, 0, n);
        }
        byte[] body = bytes.toByteArray();
        byte[] record = new byte[8 + body.length];
        record[6] = (byte) (body.length >> 8);
        record[7] = (byte) body.length;
        System.arraycopy(body, 0, record, 8, body.length);
        ResourceReader reader = new ResourceReader(record, 0);
        this.magicFlag.loadQuests(reader.openStream(), reader);
    }

    public void loadShops(DataInputStream stream) throws IOException {
        int count = stream.readUnsignedShort();
        this.shopNpcs = new short[count];
        this.shopItems = new short[count];
        this.shopActions = new short[count];
        for (int i = 0; i < count; ++i) {
            this.shopNpcs[i] = (short) stream.readUnsignedShort();
            this.shopItems[i] = stream.readShort();
            this.shopActions[i] = stream.readShort();
        }
    }

    /** The part of a map after its tiles: the blocked cells, scripts and dialogue. */
    public void readBasicData(DataInputStream stream) throws IOException {
        this.gridCols = stream.readUnsignedByte();
        this.gridRows = stream.readUnsignedByte();
        this.grid = new byte[this.gridCols * this.gridRows];
        stream.readFully(this.grid);
        this.pathFrom = new int[this.grid.length];
        this.pathQueue = new int[this.grid.length];
        this.magicFlag.loadScripts(stream);
        this.magicFlag.loadScenes(stream);
        this.magicFlag.loadNameText(stream);
        this.magicFlag.loadDialogText(stream);
        for (int i = 0; i < 4; ++i) {
            this.neighbours[i] = NO_MAP;
        }
    }

    /** A seamless map: the basic part, then the maps beyond its four edges. */
    public void readExtendedData(DataInputStream stream) throws IOException {
        this.readBasicData(stream);
        for (int i = 0; i < 4; ++i) {
            this.neighbours[i] = stream.readUnsignedShort();
        }
    }

    /** Loads map id of the table into map, with its blocked cells and scripts. */
    private void loadMap(TileMap map, int id) {
        MapEntry entry = this.maps[id];
        this.grid = null;
        this.gridCols = 0;
        this.gridRows = 0;
        if (entry.data.length > 0) {
            try {
                map.load(new DataInputStream(new ByteArrayInputStream(entry.data)), (entry.flags & 1) != 0);
            } catch (IOException e) {
                // A map cut short keeps no blocked cells: the player walks it freely.
                this.grid = null;
            }
        }
        this.renderedTileSet = null;
        this.lastCell = -1;
        this.areaIndex = -1;
    }

    // ---- scene control -------------------------------------------------------------------

    /**
     * Puts the player on map id in phase (the layer of players it sees: 0 normally); the other
     * players, NPCs and points of the old map go.
     */
    public void changeMap(int phase, short id) {
        this.clearSprites();
        this.mapId = id;
        this.currentMap = this.maps[id];
        this.musicIndex = this.currentMap.music;
        this.tileMap = this.camera;
        this.loadMap(this.camera, id);
        this.player.moveStep = phase;
        this.player.tileX = 0;
        for (int i = 0; i < this.npcMaps.length; ++i) {
            if (this.npcMaps[i] == id) {
                short slot = this.findFreeSlot();
                Monster npc = new Monster(this, slot, this.npcModels[i], (byte) 5);
                npc.placeAt(this.npcX[i], this.npcY[i], this.npcFacing[i]);
                this.sprites[slot] = npc;
                this.slotNpc[slot] = (short) i;
            }
        }
    }

    /** Frees every sprite slot but those of the player and its mount. */
    private void clearSprites() {
        for (int i = 1; i < SPRITE_COUNT; ++i) {
            if (this.sprites[i].phase > 0 && this.sprites[i] != this.player.shadowSprite) {
                this.sprites[i].reset();
            }
            this.slotNpc[i] = -1;
        }
        this.points = new ActionSprite[0];
        this.goalSlot = -1;
    }

    /** A switch reply: map id (when it is another) and the player's place on it. */
    private void enterMap(int id, short x, short y) {
        if (this.currentMode == 3 || this.currentMode == 4 || id != this.mapId) {
            this.changeMap(this.player.moveStep, (short) id);
            GameView.playSound(GameScreen.soundsA[this.musicIndex]);
            // The NPC whose service moved the player (travel) is left behind: the talk is over.
            this.dirty = false;
        }
        this.placePlayer(x, y);
        this.setPendingMode(1);
    }

    private void placePlayer(short x, short y) {
        this.player.x = x;
        this.player.y = y;
        this.player.scaleY = x;
        this.player.alpha = y;
        this.player.tileX = 0;
        this.sentX = x;
        this.sentY = y;
        this.renderedTileSet = null;
    }

    /**
     * Puts the player at x, y of map id (-1: this map) at once, with the teleport effect when
     * effect is set.
     */
    public void teleport(int id, boolean effect, short x, short y) {
        if (id >= 0 && id != this.mapId) {
            this.changeMap(this.player.moveStep, (short) id);
        }
        this.placePlayer(x, y);
        if (effect) {
            short slot = this.findFreeSlot();
            Monster flash = new Monster(this, slot, TELEPORT_EFFECT, (byte) 6);
            flash.placeAt(x, y + 4, 0);
            flash.targetIndex = 0;
            this.sprites[slot] = flash;
        }
    }

    /** Asks the server to carry the player to place (with value); it answers with 16895. */
    public void teleport(int place, int value) {
        PacketChunk packet = new PacketChunk(16895);
        packet.writeByte(place);
        packet.writeInt(value);
        this.canvas.sendPacket(packet, WAIT_MAP, -1);
    }

    /** Back on the map after a battle. */
    public void restore() {
        this.player.scaleY = this.player.x;
        this.player.alpha = this.player.y;
        this.player.tileX = 0;
        this.renderedTileSet = null;
        this.setPendingMode(1);
    }

    /** A lost battle: the walk stops and the server is asked where the player is now. */
    public void onDefeat() {
        this.resetTarget();
        this.canvas.send(getInstance(), true);
    }

    /** Called on every battle frame: the map's banner and touch areas go. */
    public void resetHud() {
        this.bannerFrames = 0;
        this.clearItems();
    }

    /**
     * The end of a script or talk: its panel in the backpack screen (talk, quest, NPC menu,
     * reward) closes, input returns to the player, the view to the player.
     */
    public void resetScene() {
        this.dirty = false;
        this.renderedTileSet = null;
        if (this.canvas.backpackScreen.isVisible()) {
            this.canvas.backpackScreen.cancel();
        }
        if (this.currentMode != 1 && this.currentMode != 3 && this.currentMode != 4) {
            this.setPendingMode(1);
        }
    }

    /** A script puts the player into phase. */
    public void setPhase(short phase) {
        this.player.moveStep = phase;
    }

    /** Mode 1 is the map; the map covers the whole screen in every mode. */
    @Override
    protected int resolveMode(int mode) {
        this.changed = true;
        this.exitOnBack = mode == 1;
        return mode;
    }

    public void showBanner(String text) {
        this.bannerText = text;
        this.bannerFrames = BANNER_FRAMES;
    }

    /** The name of map id, "" for an unknown map. */
    public String lookupName(short id) {
        if (this.mapNames == null || id < 0 || id >= this.mapNames.lineCount) {
            return "";
        }
        return this.mapNames.get(id);
    }

    /** A point of a map as the quest texts show it. */
    public String formatRange(short x, short y) {
        return "(" + x + "," + y + ")";
    }

    /** The map can take a trade request: it is shown, free and not in a battle. */
    public boolean isReady() {
        return this.currentMode == 1 && !this.dirty && !this.inBattle;
    }

    /** The team is gone: the player stops following its leader. */
    public void resetTarget() {
        this.cursorIndex = -1;
        this.player.scaleY = this.player.x;
        this.player.alpha = this.player.y;
        this.player.tileX = 0;
    }

    /** Opens the map panel (the main menu's map entry). */
    public void openPanel() {
        this.canvas.backpackScreen.cancel();
        this.setPendingMode(2);
    }

    /** Closes the menu the map's NPC opened in the backpack screen. */
    public void dismissMenu() {
        this.canvas.backpackScreen.cancel();
        if (this.currentMode == 2) {
            this.setPendingMode(1);
        }
    }

    /** Leaves a shop or a private map: back to the field, whose state is asked for again. */
    public void restoreView() {
        this.dirty = false;
        if (this.currentMode == 3 || this.currentMode == 4) {
            this.changeMap(this.player.moveStep, (short) this.fieldMapId);
            this.placePlayer(this.fieldX, this.fieldY);
            this.canvas.send(getInstance(), true);
        }
        this.setPendingMode(1);
    }

    /**
     * Shows the private map the last 16877 or 16878 announced: the player's own (mode 3) or that
     * of targetId (mode 4).
     */
    public void confirmTarget(boolean own) {
        if (this.privateMapId < 0) {
            return;
        }
        if (this.currentMode != 3 && this.currentMode != 4) {
            this.fieldMapId = this.mapId;
            this.fieldX = this.player.x;
            this.fieldY = this.player.y;
        }
        if (own) {
            this.targetId = this.player.id;
        }
        this.clearSprites();
        this.mapId = this.privateMapId;
        this.currentMap = this.maps[this.privateMapId];
        this.tileMap = this.hudCamera;
        this.loadMap(this.hudCamera, this.privateMapId);
        this.placePlayer((short) (CELL * 2 + CELL / 2), (short) (CELL * 2 + CELL / 2));
        this.setPendingMode(own ? 3 : 4);
        this.updateQuestPoint(this.privateMapId);
    }

    /** Asks for the points of map id (quest points, or the plots of a private map). */
    public void updateQuestPoint(int id) {
        PacketChunk packet = new PacketChunk(16751);
        packet.writeShort(id);
        this.canvas.send(packet, true);
    }

    /** Marks the point last changed by the server with the goal marker. */
    public void placeGoalSprite() {
        if (this.lastPoint < 0 || this.lastPoint >= this.points.length || this.points[this.lastPoint] == null) {
            return;
        }
        this.goalX = this.points[this.lastPoint].x;
        this.goalY = this.points[this.lastPoint].y;
        this.goalMapId = this.mapId;
        this.markGoal();
    }

    private void markGoal() {
        if (this.goalSlot < 0 || this.sprites[this.goalSlot].phase == 0) {
            this.goalSlot = this.findFreeSlot();
            ActionSprite marker = new ActionSprite(this, (short) this.goalSlot, GOAL_IMAGE, (byte) 2);
            this.sprites[this.goalSlot] = marker;
        }
        this.sprites[this.goalSlot].x = this.goalX;
        this.sprites[this.goalSlot].y = this.goalY;
    }

    /** Enters a dungeon or activity: action with its value; the answer is 16859. */
    public void sendAction(int action, byte value) {
        PacketChunk packet = new PacketChunk(16859);
        packet.writeByte(action);
        packet.writeByte(value);
        this.canvas.sendPacket(packet, WAIT_ACTION, -1);
    }

    /** An activity request that may move the player; the answer is 16853. */
    public void requestAction(int action, int value) {
        PacketChunk packet = new PacketChunk(16853);
        packet.writeByte(action);
        packet.writeInt(value);
        this.canvas.sendPacket(packet, WAIT_MAP, -1);
    }

    /**
     * Asks the way to a quest goal, x, y on map id (now: the quest screen goes there at once);
     * the server answers with 16854, the goal the player then walks to.
     */
    public PacketChunk buildItemPacket(short id, short x, short y, boolean now) {
        PacketChunk packet = new PacketChunk(16854);
        packet.writeShort(id);
        packet.writeShort(x);
        packet.writeShort(y);
        packet.writeBoolean(now);
        return packet;
    }

    // ---- request builders ----------------------------------------------------------------

    /** Asks for the map the player stands on; the answer is a switch (16692) and its players. */
    public static PacketChunk getInstance() {
        return new PacketChunk(16692);
    }

    /** Asks where owner's private map is (visit set: to go there); the answer is 16877. */
    public static PacketChunk createSkillPacket(int owner, boolean visit) {
        PacketChunk packet = new PacketChunk(16877);
        packet.writeInt(owner);
        packet.writeBoolean(visit);
        return packet;
    }

    /** Opens the player's own private map; the answer is 16878. */
    public static PacketChunk createFlagPacket() {
        return new PacketChunk(16878);
    }

    /** Joins (flag) the camp of the toggle menu; the answer is 16869. */
    public static PacketChunk createToggle(boolean flag, int value) {
        PacketChunk packet = new PacketChunk(16869);
        packet.writeBoolean(flag);
        packet.writeInt(value);
        return packet;
    }

    /** The activity list's transfer entry; the answer is a switch (16856). */
    public static PacketChunk createUsePacket(int value) {
        PacketChunk packet = new PacketChunk(16856);
        packet.writeInt(value);
        return packet;
    }

    /** Signs up for an activity with amount; the answer is 16857. */
    public static PacketChunk createSignupRequest(int amount) {
        PacketChunk packet = new PacketChunk(16857);
        packet.writeInt(amount);
        return packet;
    }

    /** Uses an item of kind on point index of owner's map id; the answer is 16749. */
    public static PacketChunk createTradePacket(int owner, byte kind, int id, int index) {
        PacketChunk packet = new PacketChunk(16749);
        packet.writeInt(owner);
        packet.writeByte(kind);
        packet.writeShort(id);
        packet.writeShort(index);
        return packet;
    }

    /**
     * Appended to every request while PacketHandler2.flags has bit 4: the player's position when
     * it changed since the last report, else null.
     */
    public PacketChunk readMapZ() {
        if (this.player.x == this.sentX && this.player.y == this.sentY) {
            return null;
        }
        return this.positionPacket();
    }

    private PacketChunk positionPacket() {
        this.sentX = this.player.x;
        this.sentY = this.player.y;
        this.lastReport = System.currentTimeMillis();
        return BattleScreen.createMoveTargetPacket(this.player.x, this.player.y);
    }

    // ---- sprites -------------------------------------------------------------------------

    /** A free sprite slot (1 up), -1 when all are taken. */
    public short findFreeSlot() {
        for (short i = 1; i < SPRITE_COUNT; ++i) {
            if (this.sprites[i].phase == 0) {
                this.slotNpc[i] = -1;
                return i;
            }
        }
        return -1;
    }

    /** The slot of the sprite id of kind, -1 when there is none. */
    public int findIndex(int id, int kind) {
        for (int i = 1; i < SPRITE_COUNT; ++i) {
            if (this.sprites[i].phase > 0 && this.sprites[i].id == id && this.sprites[i].kind == kind) {
                return i;
            }
        }
        return -1;
    }

    /** The player id on the map (the player too), null when it is not here. */
    public PetSprite findPet(int id) {
        if (this.player.id == id) {
            return this.player;
        }
        int slot = this.findIndex(id, PLAYER_KIND);
        return slot < 0 ? null : (PetSprite) this.sprites[slot];
    }

    /**
     * Draws the portrait of look (a role's look byte, PetSprite.stats[0], as a chat message carries
     * its sender's) centred on x, y: image 103 + look of the sheet, as the battle screen draws the
     * player's.
     */
    public void drawAvatar(CanvasPainter g, int look, int x, int y) {
        g.drawImageAligned(this.imageSet.getEntry(look + 103), x, y, 3);
    }

    /** Draws action (an image of the map sheet, turned by transform) at x, y. */
    public void drawAction(CanvasPainter g, ActionSprite sprite, int action, int x, int y, int transform) {
        g.drawImageRotated(this.imageSet.getEntry(action), x, y, 33, transform);
    }

    // ---- cells and paths -----------------------------------------------------------------

    /** The cell under map pixel x, y, -1 outside the map. */
    public int cellIndex(short x, short y) {
        return this.cellAt(x, y);
    }

    private int cellAt(int x, int y) {
        if (x < 0 || y < 0 || x >= this.gridCols * CELL || y >= this.gridRows * CELL) {
            return -1;
        }
        return (y / CELL) * this.gridCols + x / CELL;
    }

    /** True when map pixel x, y may not be walked on (outside the map or a blocked cell). */
    public boolean isBlocked(short x, short y) {
        if (this.grid == null) {
            return false;
        }
        int cell = this.cellAt(x, y);
        return cell < 0 || this.grid[cell] != 0;
    }

    /** The cell of x, y when it may be walked on, else -1. */
    public int compareBounds(int x, int y) {
        if (this.isBlocked((short) x, (short) y)) {
            return -1;
        }
        return this.grid == null ? 0 : this.cellAt(x, y);
    }

    /** A wandering monster may not step onto a blocked cell: it is put back. */
    public void wanderStep(Monster monster, short oldX, short oldY) {
        if (this.isBlocked(monster.x, monster.y)) {
            monster.x = oldX;
            monster.y = oldY;
        }
    }

    /**
     * Works out the cells from fromX, fromY to toX, toY (breadth first, four ways). The path goes
     * into the actor: frameIndexes and frameSizes hold the x and y of each stop, tileX the stop
     * count and tileY the next stop. When the goal cannot be reached the path ends at the
     * reachable cell nearest to it, which becomes the actor's goal (scaleY, alpha).
     */
    public void findPath(Actor actor, short fromX, short fromY, short toX, short toY) {
        actor.tileX = 0;
        actor.tileY = 0;
        int start = this.cellAt(fromX, fromY);
        int goal = this.cellAt(toX, toY);
        if (this.grid == null || start < 0 || goal < 0) {
            if (this.grid == null) {
                this.setPath(actor, new short[] {toX}, new short[] {toY});
            } else {
                actor.scaleY = actor.x;
                actor.alpha = actor.y;
            }
            return;
        }
        for (int i = 0; i < this.pathFrom.length; ++i) {
            this.pathFrom[i] = -1;
        }
        this.pathFrom[start] = start;
        this.pathQueue[0] = start;
        int head = 0;
        int tail = 1;
        int best = start;
        int bestDistance = this.cellDistance(start, goal);
        while (head < tail && best != goal) {
            int cell = this.pathQueue[head++];
            int col = cell % this.gridCols;
            for (int dir = 0; dir < 4; ++dir) {
                int next;
                if (dir == 0 && cell >= this.gridCols) {
                    next = cell - this.gridCols;
                } else if (dir == 1 && col < this.gridCols - 1) {
                    next = cell + 1;
                } else if (dir == 2 && cell + this.gridCols < this.grid.length) {
                    next = cell + this.gridCols;
                } else if (dir == 3 && col > 0) {
                    next = cell - 1;
                } else {
                    continue;
                }
                if (this.pathFrom[next] >= 0 || this.grid[next] != 0) {
                    continue;
                }
                this.pathFrom[next] = cell;
                this.pathQueue[tail++] = next;
                int distance = this.cellDistance(next, goal);
                if (distance < bestDistance) {
                    best = next;
                    bestDistance = distance;
                }
            }
        }
        if (best != goal) {
            if (best == start) {
                actor.scaleY = actor.x;
                actor.alpha = actor.y;
                return;
            }
            actor.scaleY = (short) ((best % this.gridCols) * CELL + CELL / 2);
            actor.alpha = (short) ((best / this.gridCols) * CELL + CELL / 2);
        }
        int count = 0;
        for (int cell = best; cell != start; cell = this.pathFrom[cell]) {
            ++count;
        }
        if (count == 0) {
            count = 1;
        }
        short[] xs = new short[count];
        short[] ys = new short[count];
        int i = count - 1;
        for (int cell = best; cell != start; cell = this.pathFrom[cell]) {
            xs[i] = (short) ((cell % this.gridCols) * CELL + CELL / 2);
            ys[i] = (short) ((cell / this.gridCols) * CELL + CELL / 2);
            --i;
        }
        xs[count - 1] = actor.scaleY;
        ys[count - 1] = actor.alpha;
        this.setPath(actor, xs, ys);
    }

    private int cellDistance(int a, int b) {
        return Math.abs(a % this.gridCols - b % this.gridCols) + Math.abs(a / this.gridCols - b / this.gridCols);
    }

    private void setPath(Actor actor, short[] xs, short[] ys) {
        actor.frameIndexes = xs;
        actor.frameSizes = ys;
        actor.tileX = (short) xs.length;
        actor.tileY = 0;
    }

    /**
     * Moves the actor one step (its getRadius pixels, one axis at a time) toward the next stop of
     * its path. Returns false when the path is used up or the step would enter a blocked cell.
     */
    public boolean stepTowardTarget(Actor actor) {
        if (actor.frameIndexes == null || actor.tileY >= actor.tileX) {
            return false;
        }
        int stopX = actor.frameIndexes[actor.tileY];
        int stopY = actor.frameSizes[actor.tileY];
        int speed = actor.getRadius();
        int dx = Math.max(-speed, Math.min(speed, stopX - actor.x));
        int dy = dx != 0 ? 0 : Math.max(-speed, Math.min(speed, stopY - actor.y));
        if (this.isBlocked((short) (actor.x + dx), (short) (actor.y + dy))
                && this.cellAt(actor.x + dx, actor.y + dy) != this.cellAt(actor.x, actor.y)) {
            return false;
        }
        actor.onMove(dx, dy);
        if (actor.x == stopX && actor.y == stopY) {
            ++actor.tileY;
        }
        return true;
    }

    // ---- the player ----------------------------------------------------------------------

    /**
     * One step of the player (0 up, 1 right, 2 down, 3 left). A step into a blocked cell is
     * refused; off the edge of a seamless map the server is asked for the map beyond it.
     */
    boolean stepPlayer(int dir) {
        int dx = dir == 1 ? CELL : (dir == 3 ? -CELL : 0);
        int dy = dir == 2 ? CELL : (dir == 0 ? -CELL : 0);
        short x = (short) (this.player.x + dx);
        short y = (short) (this.player.y + dy);
        if (this.grid != null && this.cellAt(x, y) < 0 && this.neighbours[dir] != NO_MAP) {
            this.teleport(EDGE_PLACE + dir, this.neighbours[dir]);
            return false;
        }
        if (this.isBlocked(x, y)) {
            return false;
        }
        this.player.onMove(dx, dy);
        this.player.scaleY = this.player.x;
        this.player.alpha = this.player.y;
        this.player.tileX = 0;
        this.canvas.send(this.positionPacket(), true);
        return true;
    }

    /** The player walks (with a path) to x, y; the server hears where it goes. */
    void walkTo(short x, short y) {
        this.player.scaleY = x;
        this.player.alpha = y;
        this.player.tileX = 0;
        this.canvas.send(BattleScreen.createMoveTargetPacket(x, y), true);
    }

    /** Talks to the NPC of slot: its script runs, or without one its service opens. */
    private void talkTo(int slot) {
        int npc = this.slotNpc[slot];
        this.dirty = true;
        if (this.npcSegments[npc] >= 0) {
            this.magicFlag.runSegment(this.npcSegments[npc]);
            return;
        }
        for (int i = 0; i < this.shopNpcs.length; ++i) {
            if (this.shopNpcs[i] == npc) {
                short action = this.shopActions[i];
                if (action < 5 || action == 9 || action == 12 || (action >= 14 && action <= 17)) {
                    // These services are asked for with the list request (16819); its answer
                    // (0x5000000 | 1048614) reaches the NPC menu (BackpackScreen mode 40), which
                    // opens the service's screen (the shop: mode 35).
                    this.canvas.backpackScreen.reset();
                    this.canvas.backpackScreen.setPendingMode(40);
                }
                this.canvas.backpackScreen.onActionChanged(this.shopItems[i], action);
                return;
            }
        }
        this.dirty = false;
    }

    /** The service action of NPC npc (loadShops), -1 when it has none. */
    private int serviceOf(int npc) {
        for (int i = 0; i < this.shopNpcs.length; ++i) {
            if (this.shopNpcs[i] == npc) {
                return this.shopActions[i];
            }
        }
        return -1;
    }

    /** The NPC slot nearest the player within talking range, -1 when none. */
    private int npcInReach() {
        int found = -1;
        int nearest = TALK_RANGE + 1;
        for (int i = 1; i < SPRITE_COUNT; ++i) {
            if (this.slotNpc[i] >= 0 && this.sprites[i].phase > 0) {
                int distance = Math.abs(this.sprites[i].x - this.player.x) + Math.abs(this.sprites[i].y - this.player.y);
                if (distance < nearest) {
                    nearest = distance;
                    found = i;
                }
            }
        }
        return found;
    }

    private void handleInput() {
        int key = GameView.lastAction;
        switch (key) {
            case 9:
            case 19:
                this.stepPlayer(0);
                return;
            case 13:
            case 22:
                this.stepPlayer(1);
                return;
            case 15:
            case 20:
                this.stepPlayer(2);
                return;
            case 11:
            case 21:
                this.stepPlayer(3);
                return;
            case 5:
            case 12:
            case 23: {
                int slot = this.npcInReach();
                if (slot >= 0) {
                    this.talkTo(slot);
                } else if (this.currentMode == 3) {
                    // on the player's own farm: its actions
                    this.canvas.farmScreen.setPendingMode(FARM_MENU);
                } else {
                    this.canvas.backpackScreen.setPendingMode(WHEEL_MODE);
                }
                return;
            }
            case 4:
                // back from a private map to the field
                if (this.currentMode == 3 || this.currentMode == 4) {
                    this.restoreView();
                }
                return;
            case KEY_MENU:
                // While the player's stall is open (flag 2) or it trains (flag 0x40) the side menu
                // of that state opens instead of the main menu.
                this.canvas.backpackScreen.setPendingMode((this.player.flags & 2) != 0 ? 87 : (this.player.flags & 0x40) != 0 ? 114 : 77);
                return;
            case KEY_CHAT:
            case TAP_CHAT:
                this.canvas.chatScreen.messageInputEnable = true;
                this.canvas.chatScreen.setPendingMode(1);
                return;
            case TAP_GROUND:
                this.walkTo((short) (GameView.touchX - this.tileMap.x), (short) (GameView.touchY - this.tileMap.y));
                return;
            case 0x5000000 | 10:
                // a quest's finish answered (QuestManager.finishQuest's wait): its reward screen
                this.magicFlag.leaveQuestDialog();
                return;
            case 0x5000000 | 1048679:
                // the consignment's first page answered (an NPC's action 6): its list, as the main
                // menu opens it
                if (this.canvas.dialogResult == 0) {
                    this.canvas.backpackScreen.setPendingMode(37);
                }
                return;
            case 0x3000000 | 264:
                // an NPC's action 22 asked (BackpackScreen.onActionChanged): for item 521 锻骨重生
                // (mode 97), for 550 the rebirth with race, portrait and class (107), for 559 the
                // third rebirth (110)
                this.canvas.backpackScreen.setPendingMode(97);
                return;
            case 0x3000000 | 317:
                this.canvas.backpackScreen.setPendingMode(107);
                return;
            case 0x3000000 | 329:
                this.canvas.backpackScreen.setPendingMode(110);
                return;
            default:
                break;
        }
        if (key > TAP_GROUND && key < TAP_SPRITE + SPRITE_COUNT) {
            int slot = key - TAP_SPRITE;
            Actor sprite = this.sprites[slot];
            if (slot == 0) {
                this.canvas.backpackScreen.setPendingMode(WHEEL_MODE);
            } else if (this.slotNpc[slot] >= 0) {
                if (Math.abs(sprite.x - this.player.x) + Math.abs(sprite.y - this.player.y) <= TALK_RANGE) {
                    this.talkTo(slot);
                } else {
                    this.walkTo(sprite.x, (short) (sprite.y + CELL));
                }
            } else if (sprite.kind == PLAYER_KIND) {
                this.canvas.send(BattleScreen.createSelectPacket(sprite.id), true);
            }
        }
    }

    /** What follows the player's moves: team leader, step triggers, areas, position reports. */
    private void followUp() {
        if (this.cursorIndex >= 0 && this.grid != null && this.player.x == this.player.scaleY
                && this.player.y == this.player.alpha && this.cellAt(this.player.x, this.player.y) != this.cursorIndex) {
            this.walkTo((short) ((this.cursorIndex % this.gridCols) * CELL + CELL / 2),
                    (short) ((this.cursorIndex / this.gridCols) * CELL + CELL / 2));
        }
        int cell = this.cellAt(this.player.x, this.player.y);
        if (cell != this.lastCell) {
            this.lastCell = cell;
            this.enterCell(cell);
        }
        if (System.currentTimeMillis() - this.lastReport >= this.timeout) {
            this.canvas.send(this.positionPacket(), true, true);
        }
    }

    private void enterCell(int cell) {
        if (cell < 0) {
            return;
        }
        int area = -1;
        int col = cell % this.gridCols;
        int row = cell / this.gridCols;
        for (int i = 0; i < this.areaMaps.length; ++i) {
            int[] r = this.areaRects;
            if (this.areaMaps[i] == this.mapId && col >= r[i * 4] && row >= r[i * 4 + 1]
                    && col < r[i * 4] + r[i * 4 + 2] && row < r[i * 4 + 1] + r[i * 4 + 3]) {
                area = i;
            }
        }
        if (area != this.areaIndex) {
            this.areaIndex = area;
            if (area >= 0) {
                this.showBanner(this.areaNames.get(area));
            }
        }
        // Walking into a monster (an NPC whose service is a fight) starts its fight.
        for (int i = 1; i < SPRITE_COUNT && !this.dirty; ++i) {
            if (this.slotNpc[i] >= 0 && this.sprites[i].phase > 0 && this.cellAt(this.sprites[i].x, this.sprites[i].y) == cell
                    && this.serviceOf(this.slotNpc[i]) == FIGHT_ACTION) {
                this.talkTo(i);
                return;
            }
        }
        if (this.dirty || this.magicFlag.segX == null) {
            return;
        }
        for (int i = this.magicFlag.unitCount; i < this.magicFlag.segX.length; ++i) {
            if (this.cellAt(this.magicFlag.segX[i], this.magicFlag.segY[i]) == cell) {
                this.dirty = true;
                this.magicFlag.runSegment(i);
                return;
            }
        }
    }

    // ---- painting ------------------------------------------------------------------------

    @Override
    public void paint(CanvasPainter g) {
        // A battle the server has begun (16887) takes the screen over from the next frame on.
        if (this.canvas.battle.consumeStartFlag()) {
            this.drawBackground(g);
            return;
        }
        PacketHandler2.flags = 4;
        if (this.ready) {
            this.ready = false;
            this.player.loadFromTable();
        }
        // A talk without a script lasts while the screens of the NPC's service are up: once the
        // map is on top again, by OK or by back, it takes the keys again.
        if (this.dirty && !this.magicFlag.running && this.isActive() && !this.canvas.dirty) {
            this.dirty = false;
        }
        if (this.currentMode != 2 && !this.dirty && !this.inBattle) {
            this.handleInput();
            this.showQueuedTexts();
        }
        for (int i = 0; i < SPRITE_COUNT; ++i) {
            if (this.sprites[i].phase > 0) {
                this.sprites[i].update();
            }
        }
        this.followUp();
        this.drawBackground(g);
        this.drawSprites(g);
        this.drawHud(g);
        if (this.currentMode == 2) {
            this.drawPanel(g);
        }
    }

    /**
     * Shows the notices the server queued for the player while other screens were up (16808,
     * DialogScreen.addHistory), once the world is the screen on top and no other screen is about
     * to change; GameScreen.paint shows the status texts of its pushes.
     */
    private void showQueuedTexts() {
        if (this.isActive() && !this.canvas.dirty && this.canvas.dialogs.historyHead > 0) {
            this.canvas.dialogs.paintHud();
        }
    }

    private boolean artReady() {
        return TileMap.graphics != null && this.tileMap.tileSet != null && this.grid != null;
    }

    /** The map around the camera; a plain ground while its art is missing. */
    public void drawBackground(CanvasPainter g) {
        if (!this.artReady()) {
            g.setColor(0x4A6B3A);
            g.fillRect(0, 0, Display.width, Display.height);
            return;
        }
        if (this.renderedTileSet != this.tileMap.tileSet) {
            this.renderedTileSet = this.tileMap.tileSet;
            this.tileMap.computeTileMasks();
            this.tileMap.centerOn(this.player.x, this.player.y);
        }
        // While a script runs it moves the camera itself (QuestManager commands 7 and 8).
        this.tileMap.moveCameraTo(this.player.x, this.player.y, this.dirty ? 0 : 8);
        this.tileMap.draw(g);
    }

    /**
     * The sprites in depth order, and a touch area over each NPC and player on the screen. While
     * the sheets are missing each sprite is a plain box.
     */
    private void drawSprites(CanvasPainter g) {
        int ox = this.tileMap.x;
        int oy = this.tileMap.y;
        this.setItem(TAP_GROUND, 0, 0, Display.width, Display.height - 20);
        if (this.imageSet != null) {
            int mask = this.optionEnabled ? ALL_STATES : ALL_STATES & ~(1 << PLAYER_STATE);
            this.tileMap.drawObjects(g, this.sprites, mask);
            if (!this.optionEnabled) {
                this.player.onDraw(g, ox, oy);
            }
        }
        for (int i = 0; i < SPRITE_COUNT; ++i) {
            Actor sprite = this.sprites[i];
            if (sprite.phase <= 0) {
                continue;
            }
            int x = sprite.x + ox - sprite.width;
            int y = sprite.y + oy - sprite.height;
            int w = sprite.width + sprite.widthScale;
            int h = sprite.height + sprite.heightScale;
            if (!GameView.rectIntersects(0, 0, Display.width, Display.height, x, y, w, h)) {
                continue;
            }
            if (this.imageSet == null) {
                g.setColor(i == 0 ? 0x3060FF : (sprite.kind == PLAYER_KIND ? 0xFFFFFF : 0xFF8040));
                g.fillRect(sprite.x + ox - 6, sprite.y + oy - 24, 12, 24);
            }
            if (i == 0 || this.slotNpc[i] >= 0 || (sprite.kind == PLAYER_KIND && this.optionEnabled)) {
                this.setItem(TAP_SPRITE + i, x, y, w, h);
            }
        }
    }

    private void drawHud(CanvasPainter g) {
        int max = this.canvas.playerState.attrSlots[0];
        if (this.canvas.backpackScreen.isEnabled(1) && max > 0) {
            // 角色血条: a bar of the hp over the player, the one role whose hp the client is told
            // (once an answer has brought it)
            int x = this.player.x + this.tileMap.x - 12;
            int y = this.player.y + this.tileMap.y - 48;
            g.setColor(0x600000);
            g.fillRect(x, y, 24, 4);
            g.setColor(0x30E030);
            g.fillRect(x, y, 24 * Math.min(this.canvas.playerState.hp, max) / max, 4);
        }
        if (this.canvas.backpackScreen.isEnabled(2) && this.gridCols > 0) {
            // 缩略地图: the map's cells as a box in the top right corner, the player a dot on it
            int w = 64;
            int h = w * this.gridRows / this.gridCols;
            int left = Display.width - w - 4;
            g.setColor(0x203020);
            g.fillRect(left, 20, w, h);
            g.setColor(0xFFFF00);
            g.fillRect(left + this.player.x * w / (this.gridCols * CELL) - 1, 20 + this.player.y * h / (this.gridRows * CELL) - 1, 3, 3);
        }
        String title = this.currentMode == 4 ? this.privateOwnerName : this.lookupName((short) this.mapId);
        GameScreen.drawText(g, title, 4, 4, 16777096, 0, 20);
        if (this.showTip && this.currentMode == 1) {
            this.showTip = false;
            this.showBanner(title);
        }
        if (this.bannerFrames > 0) {
            --this.bannerFrames;
            GameScreen.drawText(g, this.bannerText, Display.width >> 1, 40, 16777096, 0, 17);
        }
        if (this.goalMapId == this.mapId && this.goalSlot >= 0) {
            GameScreen.drawText(g, this.formatRange(this.goalX, this.goalY), Display.width - 4, 4, 16777096, 0, 24);
        }
        GameScreen.setLeftKey("菜单", 16751929, 0);
        this.setItem(KEY_MENU, 0, Display.height - 20, 60, 20);
        this.canvas.chatScreen.drawMessages(g, MainLayout.tickerY, 3);
        this.setItem(TAP_CHAT, 0, MainLayout.tickerY, Display.width, 26);
    }

    /** Mode 2: the map's name and areas over the map; back or confirm closes it. */
    private void drawPanel(CanvasPainter g) {
        g.setColor(0);
        g.fillRect(10, 30, Display.width - 20, Display.height - 70);
        int y = 36;
        GameScreen.drawText(g, this.lookupName((short) this.mapId), Display.width >> 1, y, 16777096, 0, 17);
        for (int i = 0; i < this.areaMaps.length; ++i) {
            if (this.areaMaps[i] == this.mapId) {
                y += 20;
                GameScreen.drawText(g, this.areaNames.get(i), 20, y, i == this.areaIndex ? 15893260 : 16777215, 0, 20);
            }
        }
        GameScreen.setRightKey("返回", 16751929, 0);
        this.setItem(4, 0, 0, Display.width, Display.height);
        switch (GameView.lastAction) {
            case 4:
            case 5:
            case 12:
            case 23:
                this.setPendingMode(1);
                break;
            default:
                break;
        }
    }

    // ---- replies -------------------------------------------------------------------------

    private PetSprite playerOf(int id) {
        return this.findPet(id);
    }

    public void readMapA(DataInputStream s) throws IOException {
        int id = s.readUnsignedShort();
        short x = s.readShort();
        short y = s.readShort();
        this.enterMap(id, x, y);
    }

    public void readMapB(DataInputStream s) throws IOException {
        PetSprite sprite = this.playerOf(s.readInt());
        short x = s.readShort();
        short y = s.readShort();
        if (sprite != null && sprite != this.player) {
            sprite.scaleY = x;
            sprite.alpha = y;
            sprite.tileX = 0;
        }
    }

    public void readMapC(DataInputStream s) throws IOException {
        PetSprite sprite = this.playerOf(s.readInt());
        if (sprite != null && sprite != this.player) {
            sprite.reset();
        }
    }

    public void readMapD(ResourceReader r, DataInputStream s) throws IOException {
        int id = s.readInt();
        short x = s.readShort();
        short y = s.readShort();
        PetSprite sprite = this.playerOf(id);
        if (sprite == null) {
            short slot = this.findFreeSlot();
            sprite = new PetSprite(this, (byte) PLAYER_STATE, (short) id, this.player.moveStep);
            sprite.kind = PLAYER_KIND;
            this.sprites[slot] = sprite;
        }
        sprite.load(r, s, true, false);
        if (sprite != this.player) {
            sprite.x = x;
            sprite.y = y;
            sprite.scaleY = x;
            sprite.alpha = y;
            sprite.tileX = 0;
        }
    }

    public void readMapE(ResourceReader r, DataInputStream s) throws IOException {
        PetSprite sprite = this.playerOf(s.readInt());
        if (sprite != null) {
            sprite.load(r, s, false, true);
        }
    }

    public void readMapF(ResourceReader r, DataInputStream s) throws IOException {
        this.readPointChange(r, s);
    }

    public void readMapG(ResourceReader r, DataInputStream s) throws IOException {
        this.readPointChange(r, s);
    }

    private void readPointChange(ResourceReader r, DataInputStream s) throws IOException {
        int index = s.readUnsignedByte();
        int frame = s.readUnsignedByte();
        String text = r.readUtf();
        if (index < this.points.length && this.points[index] != null) {
            this.points[index].moveStep = frame;
        }
        this.lastPoint = index;
        this.showBanner(text);
    }

    public void readMapH(ResourceReader r, DataInputStream s) throws IOException {
        int id = s.readUnsignedShort();
        this.privateOwnerName = r.readUtf();
        int count = s.readUnsignedByte();
        for (int i = 0; i < this.points.length; ++i) {
            if (this.points[i] != null) {
                this.points[i].reset();
            }
        }
        this.points = new ActionSprite[count];
        for (int i = 0; i < count; ++i) {
            int index = s.readUnsignedByte();
            short x = s.readShort();
            short y = s.readShort();
            int frame = s.readUnsignedByte();
            if (index < count && id == this.mapId) {
                short slot = this.findFreeSlot();
                ActionSprite point = new ActionSprite(this, slot, frame, (byte) 3);
                point.x = x;
                point.y = y;
                this.sprites[slot] = point;
                this.points[index] = point;
            }
        }
    }

    public void readMapI(DataInputStream s) throws IOException {
        PetSprite sprite = this.playerOf(s.readInt());
        byte flags = s.readByte();
        if (sprite != null) {
            sprite.flags = flags;
            if (sprite == this.player) {
                this.inBattle = (flags & 1) != 0;
            }
        }
    }

    public void readMapJ(DataInputStream s) throws IOException {
        PetSprite sprite = this.playerOf(s.readInt());
        byte emote = s.readByte();
        if (sprite != null) {
            sprite.emote = emote;
        }
    }

    public void readMapK(ResourceReader r, DataInputStream s) throws IOException {
        PetSprite sprite = this.playerOf(s.readInt());
        String title = r.readUtf();
        short subtitle = s.readShort();
        if (sprite != null) {
            sprite.title = title;
            sprite.subtitle = this.canvas.getSubTypeName(subtitle);
        }
    }

    public void readMapL(ResourceReader r) throws IOException {
        this.showBanner(r.readUtf());
    }

    public void readMapM(DataInputStream s) throws IOException {
        PetSprite sprite = this.playerOf(s.readInt());
        short effect = s.readShort();
        if (sprite != null) {
            short slot = this.findFreeSlot();
            Monster flash = new Monster(this, slot, effect, (byte) 6);
            flash.placeAt(sprite.x, sprite.y + 4, 0);
            flash.targetIndex = (short) (sprite == this.player ? 0 : this.findIndex(sprite.id, PLAYER_KIND));
            this.sprites[slot] = flash;
        }
    }

    public void readMapN(ResourceReader r, DataInputStream s) throws IOException {
        this.showBanner(r.readUtf());
        this.readMapA(s);
    }

    public void readMapO(ResourceReader r, DataInputStream s) throws IOException {
        this.goalMapId = s.readUnsignedShort();
        this.goalX = s.readShort();
        this.goalY = s.readShort();
        this.showBanner(r.readUtf());
        if (this.goalMapId == this.mapId) {
            this.markGoal();
            this.walkTo(this.goalX, this.goalY);
        }
    }

    public void readMapP(DataInputStream s) throws IOException {
        this.readMapA(s);
    }

    public void readMapQ(ResourceReader r, DataInputStream s) throws IOException {
        s.readByte();
        this.showBanner(r.readUtf());
    }

    public void readMapR(ResourceReader r, DataInputStream s) throws IOException {
        this.readMapN(r, s);
    }

    public void readMapS(ResourceReader r, DataInputStream s) throws IOException {
        PetSprite sprite = this.playerOf(s.readInt());
        String text = r.readUtf();
        if (sprite != null) {
            this.showBanner(sprite.name + "：" + text);
        }
    }

    public void readMapT(DataInputStream s) throws IOException {
        this.campId = s.readByte();
    }

    public void readMapU(DataInputStream s) throws IOException {
        this.targetId = s.readInt();
        this.privateMapId = s.readUnsignedShort();
    }

    public void readMapV(DataInputStream s) throws IOException {
        this.privateMapId = s.readUnsignedShort();
    }

    public void readMapW(DataInputStream s) throws IOException {
        short x = s.readShort();
        short y = s.readShort();
        if (x != this.sentX || y != this.sentY) {
            this.teleport(-1, false, x, y);
        }
    }

    public void readMapX(ResourceReader r, DataInputStream s) throws IOException {
        this.targetId = s.readInt();
        this.showBanner(r.readUtf());
    }

    public void readMapY(DataInputStream s) throws IOException {
        int id = s.readUnsignedShort();
        short x = s.readShort();
        short y = s.readShort();
        this.teleport(id, true, x, y);
        this.setPendingMode(1);
    }
}
