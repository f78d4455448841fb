package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The first screen (layer 0): the title with log in, register, password recovery and network
 * settings, then the game servers of the login answer, then the roles the account has there.
 * Modes: 4 after loading (restores the settings and becomes 2), 2 the title, 5 logged in (stores
 * the account and becomes 6, or lets BackpackScreen download the changed data first; its mode 59
 * comes back with 6), 6 the server list, 7 the role list. BackpackScreen mode 69 is the network
 * choice, and its mode 3 the automatic check it offers. Picking a role asks for the confirmation
 * digits (GameScreen.onMessage type 23), which send Account.createEnterPacket; once the login
 * server has answered with the game server (17058), the game login below brings the role in play
 * and MapRenderer takes over.
 * Requests of this screen, besides Account's (little-endian; S = u16 length + UTF-8):
 * <pre>
 * 16904 register          S account, S password   (answer: 16904, see Account.skipPacket)
 * 16902 recover password  S account               (answer: a status text)
 * 17067 server login      i serverId              (answer: 17067, GameScreen.handleBattleAction)
 * </pre>
 * 17067 on the login server lists the roles of the chosen game server; on the game server (state
 * 16640) it is the login of the role entered, whose one entry is the player. readLogin reads
 * the entries (big-endian): u8 n, n x {s16 role id, then PetSprite.load's short form: utf name,
 * s8 rebirths, s8 level, s8 sex, s8 race, s8 class, s8 look, 5 x s16 looks}.
 * A failed request shows the server's text (DialogScreen's message list) and nothing more is
 * sent.
 */
public final class GameClient extends Scene implements Callback {
    private static final int TITLE = 2;
    private static final int START = 4;
    private static final int LOGGED_IN = 5;
    private static final int SERVERS = 6;
    private static final int ROLES = 7;
    /** Wait text of every request sent here. */
    private static final int WAIT_TEXT = 1048587;
    /** Touch ids of the list rows: ROW_AREA + row on screen. */
    private static final int ROW_AREA = 34832;
    private static final int ROW_HEIGHT = 24;
    private static final int LIST_TOP = 48;
    private static final String[] MENU = {"\u767b\u5f55\u6e38\u620f", "\u6ce8\u518c\u5e10\u53f7", "\u627e\u56de\u5bc6\u7801", "\u7f51\u7edc\u8bbe\u7f6e"};

    public TextLines tips;
    public BinArchive spriteSheet;
    /** Row of the cursor among the visible rows of the list shown. */
    public int selectedIndex;
    /** Entry shown in the first visible row. */
    public int scrollTop;
    /** Roles of the chosen server, kept in mapRenderer.actors[1 .. roleCount]. */
    private int roleCount;
    /** The password typed next belongs to a new account (type 19) rather than a login. */
    private boolean registering;
    private int tipIndex;
    /**
     * Input the title opens on its next frame, or -1: the dialog that hands in a text closes only
     * after its listener returns, so the next field cannot open from inside the callback.
     */
    private int nextInput = -1;
    private String nextPrompt;
    private String nextText;

    public GameClient(GameScreen canvas) {
        super((byte) 0, 0, canvas);
    }

    @Override
    protected int resolveMode(int mode) {
        this.selectedIndex = 0;
        this.scrollTop = 0;
        this.changed = true;
        this.exitOnBack = mode == TITLE || mode == START;
        if (this.tips != null && this.tips.lineCount > 0) {
            this.tipIndex = GameView.randomRange(0, this.tips.lineCount - 1);
        }
        switch (mode) {
            case START:
                this.canvas.backpackScreen.readConfig();
                // Until a network method was chosen (slot 4914), the choice opens first.
                if (GameView.readInt(4914, 0) == 0) {
                    this.openNetworkSettings();
                }
                return TITLE;
            case LOGGED_IN:
                GameView.writeString(Account.instance.accountName, 1, 0, 20);
                GameView.writeString(Account.instance.password, 321, 0, 20);
                GameView.saveMemory();
                if (Account.keyCount > 0) {
                    // The download (scrollX 0 sends its request) switches to SERVERS when done.
                    this.canvas.backpackScreen.scrollX = 0;
                    this.canvas.backpackScreen.setPendingMode(59);
                    return TITLE;
                }
                // Nothing to download: on to the server list as below.
            case SERVERS:
                this.canvas.loadGameData();
                return SERVERS;
            case TITLE:
                // The panels of DialogScreen that send the player here to log in again (modes 10
                // to 12) leave the connection paused; a new login starts it again.
                this.canvas.net.resume();
                return TITLE;
            default:
                return mode;
        }
    }

    @Override
    public void paint(CanvasPainter painter) {
        this.canvas.drawPanel(painter, 0, Display.height, LIST_TOP - 8, Display.height - LIST_TOP + 8);
        switch (this.currentMode) {
            case TITLE:
                this.paintTitle(painter);
                break;
            case SERVERS:
                this.paintServers(painter);
                break;
            case ROLES:
                this.paintRoles(painter);
                break;
            default:
                break;
        }
        if (this.tips != null && this.tips.lineCount > 0) {
            GameScreen.drawText(painter, this.tips.get(this.tipIndex), Display.width >> 1, Display.messageY - 24, 16777096, 2432572, 17);
        }
    }

    private void paintTitle(CanvasPainter painter) {
        if (this.nextInput >= 0) {
            final int type = this.nextInput;
            this.nextInput = -1;
            this.canvas.inputDialog.onRecord(this.nextPrompt, this.nextText, 20, type);
        }
        GameScreen.drawText(painter, "\u5e10\u53f7:" + Account.instance.accountName, Display.width >> 1, 12, 16777096, 2432572, 17);
        this.drawRows(painter, MENU, 0, MENU.length);
        GameScreen.setLeftKey("\u786e\u5b9a", 16777096, 2432572);
        switch (this.moveCursor(MENU.length)) {
            case 0:
                this.registering = false;
                this.canvas.inputDialog.onRecord("\u8f93\u5165\u5e10\u53f7", Account.instance.accountName, 20, 0);
                break;
            case 1:
                this.canvas.inputDialog.onRecord("\u8f93\u5165\u8981\u6ce8\u518c\u7684\u5e10\u53f7", "", 20, 19);
                break;
            case 2:
                this.canvas.inputDialog.onRecord("\u8f93\u5165\u8981\u627e\u56de\u5bc6\u7801\u7684\u5e10\u53f7", Account.instance.accountName, 20, 34);
                break;
            case 3:
                this.openNetworkSettings();
                break;
            default:
                break;
        }
    }

    private void paintServers(CanvasPainter painter) {
        GameScreen.drawText(painter, "\u9009\u62e9\u670d\u52a1\u5668", Display.width >> 1, 12, 16777096, 2432572, 17);
        final int count = PacketRequest.subIds == null ? 0 : PacketRequest.subIds.length;
        final String[] names = new String[count];
        for (int i = 0; i < count; ++i) {
            names[i] = PacketRequest.subNames[i] + (PacketRequest.busyFlags[i] != 0 ? "(\u7e41\u5fd9)" : "");
        }
        this.drawRows(painter, names, this.scrollTop, count);
        GameScreen.setLeftKey("\u786e\u5b9a", 16777096, 2432572);
        GameScreen.setRightKey("\u8fd4\u56de", 16777096, 2432572);
        final int entry = this.moveCursor(count);
        if (entry >= 0) {
            PacketRequest.currentId = PacketRequest.subIds[entry];
            // The servers are listed group after group; the group's id is the zone.
            int group = 0;
            for (int first = PacketRequest.counts[0]; entry >= first; first += PacketRequest.counts[group]) {
                ++group;
            }
            Account.instance.zoneId = PacketRequest.ids[group];
            this.canvas.sendPacket(this.buildServerLogin(), WAIT_TEXT, this, ROLES);
        } else if (GameView.lastAction == 4) {
            this.setPendingMode(TITLE);
        }
    }

    private void paintRoles(CanvasPainter painter) {
        GameScreen.drawText(painter, "\u9009\u62e9\u89d2\u8272", Display.width >> 1, 12, 16777096, 2432572, 17);
        final BackpackScreen names = this.canvas.backpackScreen;
        final String[] rows = new String[this.roleCount];
        for (int i = 0; i < this.roleCount; ++i) {
            final PetSprite role = (PetSprite) this.canvas.mapRenderer.actors[i + 1];
            rows[i] = role.name + " " + role.level + "\u7ea7 " + names.getRaceName(role.position) + names.getClassName(role.stance) + names.getGenderName(role.sex);
        }
        if (this.roleCount == 0) {
            GameScreen.drawText(painter, "\u6ca1\u6709\u89d2\u8272", Display.width >> 1, LIST_TOP, 16777096, 2432572, 17);
        } else {
            final PetSprite selected = (PetSprite) this.canvas.mapRenderer.actors[this.selectedIndex + 1 + this.scrollTop];
            painter.drawImageAligned(this.spriteSheet.getEntry(selected.stats[0] + 103), Display.width - 4, LIST_TOP, 24);
        }
        this.drawRows(painter, rows, this.scrollTop, this.roleCount);
        GameScreen.setLeftKey("\u8fdb\u5165", 16777096, 2432572);
        GameScreen.setRightKey("\u8fd4\u56de", 16777096, 2432572);
        switch (GameView.lastAction) {
            case 84934852:
                // 0x5000000 | 1048772: the login server has sent the game server (17058) and the
                // connection is in state 16640; the game login brings the role in play.
                this.canvas.sendPacket(this.buildServerLogin(), WAIT_TEXT, this, 0);
                break;
            case 4:
                this.setPendingMode(SERVERS);
                break;
            default:
                if (this.moveCursor(this.roleCount) >= 0) {
                    // GameScreen.onMessage type 23 checks the digits and sends createEnterPacket.
                    this.canvas.inputDialog.onRecord("\u8bf7\u8f93654321", "", 8, 23);
                }
                break;
        }
    }

    /**
     * Draws the visible rows of entries from first on, with the cursor on selectedIndex, and
     * registers their touch areas.
     */
    private void drawRows(CanvasPainter painter, String[] entries, int first, int count) {
        final int visible = this.visibleRows();
        for (int row = 0; row < visible && first + row < count; ++row) {
            final int y = LIST_TOP + row * ROW_HEIGHT;
            this.setItem(ROW_AREA + row, 0, y, Display.width, ROW_HEIGHT);
            if (row == this.selectedIndex) {
                this.canvas.drawCursor(painter, 8, y, Display.width - 20, ROW_HEIGHT - 4, 16751929);
            }
            GameScreen.drawText(painter, entries[first + row], 16, y + 4, row == this.selectedIndex ? 16751929 : 16777096, 2432572, 20);
        }
        this.setItem(5, 0, Display.messageY, Display.width / 3, 20);
        this.setItem(4, Display.width - Display.width / 3, Display.messageY, Display.width / 3, 20);
    }

    private int visibleRows() {
        return (Display.messageY - 24 - LIST_TOP) / ROW_HEIGHT;
    }

    /**
     * Moves the cursor over count entries with the keys of this frame; returns the entry confirmed
     * (a confirm key, or a tap on the row of the cursor), or -1.
     */
    private int moveCursor(int count) {
        final int entry = this.scrollTop + this.selectedIndex;
        switch (GameView.lastAction) {
            case 9:
            case 19:
                if (this.selectedIndex > 0) {
                    --this.selectedIndex;
                } else if (this.scrollTop > 0) {
                    --this.scrollTop;
                }
                return -1;
            case 15:
            case 20:
                if (entry + 1 < count) {
                    if (this.selectedIndex + 1 < this.visibleRows()) {
                        ++this.selectedIndex;
                    } else {
                        ++this.scrollTop;
                    }
                }
                return -1;
            case 5:
            case 12:
            case 23:
                return entry < count ? entry : -1;
            default:
                final int row = this.maskedValue(ROW_AREA, -16, 15);
                if (row < 0) {
                    return -1;
                }
                if (row == this.selectedIndex) {
                    return entry;
                }
                this.selectedIndex = row;
                return -1;
        }
    }

    void openNetworkSettings() {
        // Mode 69's automatic check runs mode 3, which sends once while scrollY is 0 and tries
        // the first method while scrollX is 0.
        this.canvas.backpackScreen.scrollX = 0;
        this.canvas.backpackScreen.scrollY = 0;
        this.canvas.backpackScreen.setPendingMode(69);
    }

    private PacketChunk buildServerLogin() {
        final PacketChunk packet = new PacketChunk(17067);
        packet.writeInt(PacketRequest.currentId);
        return packet;
    }

    /** Text input type 0: the account to log in with; the password comes next. */
    public void submitAccount(String text) {
        Account.instance.accountName = text;
        this.askNext("\u8f93\u5165\u5bc6\u7801", Account.instance.password, 1);
    }

    private void askNext(String prompt, String text, int type) {
        this.nextPrompt = prompt;
        this.nextText = text;
        this.nextInput = type;
    }

    /** Text input type 19: the account to register; its password comes next. */
    public void submitRegistration(String text) {
        this.registering = true;
        Account.instance.accountName = text;
        this.askNext("\u8f93\u5165\u5bc6\u7801", "", 1);
    }

    /** Text input type 1: logs in, or asks to repeat a new account's password. */
    public void submitPassword(String text) {
        Account.instance.password = text;
        if (this.registering) {
            this.askNext("\u518d\u6b21\u8f93\u5165\u5bc6\u7801", "", 2);
            return;
        }
        // The keys pending are those of this login's answer (16976).
        Account.keyCount = 0;
        this.canvas.sendPacket(Account.buildRequestPacket(), WAIT_TEXT, this, LOGGED_IN);
    }

    /** Text input type 2: registers the new account when both passwords match. */
    public void submitConfirm(String text) {
        this.registering = false;
        if (!text.equals(Account.instance.password)) {
            this.canvas.dialogs.toast("\u4e24\u6b21\u8f93\u5165\u7684\u5bc6\u7801\u4e0d\u4e00\u81f4");
            return;
        }
        final PacketChunk packet = new PacketChunk(16904);
        packet.writeString(Account.instance.accountName);
        packet.writeString(Account.instance.password);
        this.canvas.sendPacket(packet, WAIT_TEXT, this, TITLE);
    }

    /** Text input type 34: asks the server to recover the account's password. */
    public void submitRecovery(String text) {
        Account.instance.accountName = text;
        final PacketChunk packet = new PacketChunk(16902);
        packet.writeString(text);
        this.canvas.sendPacket(packet, WAIT_TEXT, this, TITLE);
    }

    /**
     * Reads the role entries of a login answer (layout in the class comment): on the login server
     * the role list, on the game server the player, after which the world takes over.
     */
    public void readLogin(ResourceReader reader, DataInputStream stream) throws IOException {
        final MapRenderer map = this.canvas.mapRenderer;
        final boolean inGame = this.canvas.net.currentState == 16640;
        final int count = stream.readUnsignedByte();
        if (!inGame) {
            this.roleCount = count;
            map.actors = new Actor[count + 1];
        }
        for (int i = 0; i < count; ++i) {
            final short id = stream.readShort();
            final PetSprite role;
            if (inGame) {
                role = map.player;
                role.id = id;
            } else {
                role = new PetSprite(map, (byte) 14, id, 0);
                map.actors[i + 1] = role;
            }
            role.load(reader, stream, false, true);
        }
        if (inGame) {
            map.setPendingMode(1);
        }
    }
}
