/*
 * Runs a card-table screen for a server-driven game. It paints the connecting, room-select,
 * waiting and playing views picked by currentMode, builds the outgoing request packets, and parses
 * server messages into per-seat state. Hands are 64-entry count tables indexed by the low six bits
 * of a tile byte. expandCounts and expandCountsFiltered turn those tables into tile lists, and
 * copyCounts adds dealt tiles to them. readGameSetup creates seats and mySeat, which the
 * seat-based readers then index, so it has to run first. Tile drawing uses one static surface set
 * by setSurface, so setSeatLayout must run before drawTile or drawTileRow.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class GameRoomScreen extends Scene
{
    /**
     * Turn-state helper that holds the mode, cursor, timer and animations. The constructor points
     * its game field back at this screen.
     */
    public CardGameScreen hud;
    /**
     * Room rows read by readSeatConfig. renderRoomSelect reads column 0 as a short room id, column
     * 1 as a byte, columns 2 and 3 as shorts, and column 4 as the row's display string.
     */
    private RecordTable roomList;
    /**
     * Set by readGameSetup. In drawSeat, zero shows only the flags amount of the local seat's coin
     * bar, and any other value shows only the count amount.
     */
    private byte viewFlag;
    /**
     * Only the value 1 has behaviour in renderPlaying, readActionUpdate, readGameSetup and
     * resetRound. Any other mode draws nothing while playing and ignores played-tile updates.
     */
    public int gameMode;
    /**
     * Tile list in display order, filled by readWinnerData from a 64-entry count table.
     */
    public byte[] lastPlayed;
    /**
     * Per-tile marks indexed by tile value 0..63. drawHand lifts every hand tile whose mark is
     * positive while it is the local player's turn in hud mode 16384. readPlayedCards clears the
     * marks once the local play is confirmed.
     */
    public byte[] tileCounts = new byte[64];
    /**
     * The three cards read in readSeatUpdate. They are added to the count and the hand of the seat
     * that becomes current.
     */
    public byte[] extraCards = new byte[3];
    /**
     * Seat index whose turn it is, or -1 for none. renderPlaying blinks that seat's frame and
     * draws the timer beside it.
     */
    public int focusSeat;
    /**
     * Last positive bid received. readGameSetup and resetRound reset it to 0 in game mode 1.
     */
    public byte lastBid;
    /**
     * Seat index that holds the marker image, or -1 before any seat takes it.
     */
    public byte currentSeat;
    /**
     * Number read by readSeatConfig. One more than this many scores follow it in the stream.
     */
    private byte pageCount;
    private int[] pageScores;
    /**
     * Cleared whenever buildReadyRequest builds its packet.
     */
    public static boolean sessionOpen = false;
    /**
     * Null until readRoomInfo runs. drawOptionList and the option views in paint and renderWaiting
     * draw nothing while it is null.
     */
    private String[] optionLabels;
    /**
     * Row index into roomList. Up and down keys move it with wrap-around.
     */
    private int selectedRoom;
    /**
     * readRoomInfo first creates this with the account's label, sprite limit and coin amounts.
     * readGameSetup then replaces it with the entry of seats for the local seat. Its type is
     * compared with seat indices to tell whether the local player is focused or is the seat being
     * drawn.
     */
    public Packet mySeat;
    public BinArchive imageSource;
    /**
     * Indexed by the seat number the server sends. Each entry's id is the seat's position relative
     * to the local seat, and it selects the seatX/seatY slot and the played-row placement.
     */
    public Packet[] seats;
    public int eventCount;
    public String[] chatLines;
    /**
     * Tile sheet and cell size are static so the static drawTile and drawTileRow can reach them.
     * Every call to setSurface changes them for all later drawing.
     */
    private static BitmapImage surface;
    private static int cellWidth;
    private static int cellHeight;
    public static int cellStep;
    /**
     * Screen x for each relative seat position 0..2, where 0 is the local player. The values are
     * fixed from Display.width when the object is built.
     */
    public short[] seatX = {
        (short)(Display.width == 360 ? 20 : 4), (short)(Display.width == 360 ? 20 : 4), (short)(Display.width == 320 ? 260 : Display.width == 360 ? 290 : Display.width <= 176 ? 118 : 181)
    };
    /**
     * Screen y for each relative seat position. Slot 0 depends on the display height, and on the
     * width when the height matches neither listed value.
     */
    public short[] seatY = {
        (short)(Display.height == 240 ? 130 : Display.height == 268 ? 130 : Display.width <= 176 ? 120 : 160), 16, 16
    };
    /**
     * Counts 0..9 and advances once per three-seat frame. Its parity drives the blink of the
     * focused seat.
     */
    private int animFrame = 0;
    /**
     * Two characters per rank. drawSeatGlyph takes characters rank*2 and rank*2+1, so rank 0 shows
     * the two leading spaces, and a rank must stay below half the string length.
     */
    public String tileGlyphs = "  贫农中农富农地主财主县令知府巡抚侍郎尚书丞相帝王";
    /**
     * Cycles 0..2 in drawSeatMarkers and selects which pair of palette entries is drawn.
     */
    private int dealerRotation = 0;
    /**
     * Seat count shown on the waiting screen, taken from the negated count that readGameSetup
     * receives before a game starts.
     */
    private byte waitingCount = (byte)0;
    /**
     * Although named as colours, drawSeatMarkers uses each entry as a packed position: the low 16
     * bits are x and the bits above are y. There are six entries, one pair for each of the three
     * rotations, and the table is picked once from the display size.
     */
    private static int[] colorPalette = Display.height == 320 ? new int[]{
        10747982, 13369376, 4784205, 1572895, 5308568, 1638593
    } : (Display.height == 220 ? new int[]{
        7209010, 8978451, 3342386, 1376275, 3342447, 1376398
    } : (Display.height != 208 && Display.width == 208 ? new int[]{
        7340093, 8847384, 3276861, 917528, 3276929, 917673
    } : new int[]{
        6750258, 8126483, 3342386, 1376275, 3342447, 1376398
    }));
    /**
     * Display order of tile values. When it is null, tiles are shown in ascending value order.
     */
    public byte[] filterBytes;

    public GameRoomScreen(GameScreen screen)
    {
        super((byte)0, 1114112, screen);
        // The hud is created first and linked back so that it can reach this screen's seats and
        // modes.
        this.hud = new CardGameScreen(screen);
        this.hud.game = this;
        this.roomList = new RecordTable(new byte[]{
            2, 1, 2, 2, 0
        });
    }

    /**
     * Two-byte body: the value, then 1 or 0 for the flag. The waiting screen sends value 1 and the
     * room-select exit sends value 0, both with the flag false.
     */
    public static PacketChunk buildToggleRequest(int value, boolean enabled)
    {
        PacketChunk packet = new PacketChunk(16718);
        packet.writeByte(value);
        packet.writeByte(enabled ? 1 : 0);
        return packet;
    }

    private void drawSeatGlyph(CanvasPainter painter, int seat, int x, int y)
    {
        // The seat's x field is used here as a rank into tileGlyphs, not as a position.
        short rank = this.seats[seat].x;
        GameScreen.drawText(painter, this.tileGlyphs.substring(rank * 2, rank * 2 + 2), x, y, 16777215, 0, 20);
    }

    /**
     * Replaces the shared sheet and cell metrics. drawHand swaps layouts in the middle of a draw
     * and restores the large layout afterwards.
     */
    public static void setSurface(BitmapImage image, int width, int height, int step)
    {
        GameRoomScreen.surface = image;
        GameRoomScreen.cellWidth = width;
        GameRoomScreen.cellHeight = height;
        GameRoomScreen.cellStep = step;
    }

    /**
     * Draws tiles left to right and wraps to the next row when the width runs out. The width of a
     * full row is n*step - step + cellWidth. For example, 5 tiles with step 12 and cellWidth 20
     * need 68, clamped to maxWidth. With no tiles nothing is drawn.
     */
    public static void drawTileRow(byte[] tiles, int x, int y, int step, int maxWidth, int anchor)
    {
        if(step == 0)
            step = GameRoomScreen.cellStep;

        int rowWidth = (tiles.length * step - step) + GameRoomScreen.cellWidth;
        if(rowWidth > maxWidth)
            rowWidth = maxWidth;

        // Only bits 1, 4 and 8 of the anchor matter. Value 1 centres the row on x, 8 right-aligns
        // it to x, and 4 or no bit keeps x as the left edge.
        switch(anchor & 13)
        {
        case 1:
            x -= rowWidth >> 1;
            break;
        case 4:
            break;
        case 8:
            x -= rowWidth;
            break;
        default:
            break;
        }

        int tileX = x;
        for(int i = 0; i < tiles.length; ++i)
        {
            drawTile(tiles[i], tileX, y);
            tileX += step;
            // The check runs after x advances. With step 12 and maxWidth 60 it fires when tileX -
            // x reaches 60, so each row holds five tiles at offsets 0 to 48 before y drops by one
            // cell height.
            if(tileX - x > maxWidth - step)
            {
                y += GameRoomScreen.cellHeight;
                tileX = x;
            }
        }

    }

    // turns a table of 64 per-tile counts into the list of tile values
    public static byte[] expandCounts(byte[] counts)
    {
        // Requires at least 64 entries. Negative counts add nothing here, and the inner loop below
        // skips them too, so the array size matches what is filled. For example, counts[3]=2 and
        // counts[17]=1 give {3, 3, 17}.
        int total = 0;
        for(int i = 0; i < 64; ++i)
            if(counts[i] > 0)
                total += counts[i];

        byte[] tiles = new byte[total];
        int index = 0;
        for(int tile = 0; tile < 64; ++tile)
        {
            for(int i = 0; i < counts[tile]; ++i)
            {
                tiles[index] = (byte)tile;
                ++index;
            }
        }

        return tiles;
    }

    /**
     * With an order list, tiles are emitted in that list's order, with each entry masked to six
     * bits. Tiles missing from the list are omitted. A value listed twice is emitted twice, and
     * both the sizing pass and the fill pass count it twice, so they stay consistent.
     */
    public static byte[] expandCountsFiltered(byte[] counts, byte[] order)
    {
        byte[] tiles;
        if(order == null)
        {
            tiles = expandCounts(counts);
        } else
        {
            int total = 0;
            for(int i = 0; i < order.length; ++i)
                if(counts[order[i] & 63] > 0)
                    total += counts[order[i] & 63];

            tiles = new byte[total];
            int index = 0;
            for(int i = 0; i < order.length; ++i)
            {
                byte tile = (byte)(order[i] & 63);
                for(int j = 0; j < counts[tile]; ++j)
                {
                    tiles[index] = tile;
                    ++index;
                }
            }
        }

        return tiles;
    }

    /**
     * Returns a fresh 64-entry table, so the caller's counts are unchanged. Each added tile is
     * masked to six bits and bumps its entry by one. The first 64 entries of counts must exist.
     */
    public static byte[] copyCounts(byte[] counts, byte[] added)
    {
        int i = 0;
        byte[] result = new byte[64];
        System.arraycopy(counts, 0, result, 0, 64);

        for(; i < added.length; ++i)
            result[added[i] & 63]++;

        return result;
    }

    public static PacketChunk buildReadyRequest()
    {
        // Building the packet also has the side effect of clearing the shared sessionOpen flag.
        GameRoomScreen.sessionOpen = false;
        return new PacketChunk(16731);
    }

    public static PacketChunk buildCallRequest(int value)
    {
        PacketChunk packet = new PacketChunk(16716);
        packet.writeByte(value);
        return packet;
    }

    /**
     * Room id sent as a short, and the packet is marked with buffered set to false.
     */
    public static PacketChunk buildSitRequest(int roomId)
    {
        PacketChunk packet = new PacketChunk(16715);
        packet.writeShort(roomId);
        packet.buffered = false;
        return packet;
    }

    public static PacketChunk buildRoomRequest(int value)
    {
        PacketChunk packet = new PacketChunk(16732);
        packet.writeByte(value);
        // A zero int always follows the one-byte value.
        packet.writeInt(0);
        return packet;
    }

    public static PacketChunk buildLeaveRequest(int value)
    {
        PacketChunk packet = new PacketChunk(16706);
        // Writes the same action code that readActionUpdate matches in its first case, followed by
        // the value byte.
        packet.writeShort(12545);
        packet.writeByte(value);
        return packet;
    }

    @Override
    public void paint(CanvasPainter painter)
    {
        // Retry is reset to 5 on every frame. The connecting and room-select modes then override
        // it to -1 in the same pass.
        canvas.net.retrySeconds = 5;
        switch(this.currentMode)
        {
        case 1:
            canvas.net.retrySeconds = -1;
            PacketHandler2.flags = 0;
            this.renderConnecting(painter);
            break;
        case 2:
            canvas.net.retrySeconds = -1;
            PacketHandler2.flags = 0;
            this.renderRoomSelect(painter);
            break;
        case 3:
            this.renderWaiting(painter);
            break;
        case 5:
            PacketHandler2.flags = 128;
            this.renderPlaying(painter);
            break;
        case 6:
            if(this.optionLabels != null)
            {
                // Panel height is 20 per label plus 60, with a minimum of 72. Zero labels give 60,
                // raised to 72. Two labels give 100, which is drawn flush with the bottom of the
                // screen.
                int height = this.optionLabels.length * 20 + 40 + 20;
                if(height <= 72)
                    height = 72;

                this.drawOptionList(painter, Display.height - height, height);
                Scene.drawTextRight("返回", 16777215);
                // Action 4 in this option view goes back to room selection.
                switch(GameView.lastAction)
                {
                case 4:
                    this.setPendingMode(2);
                    break;
                default:
                    break;
                }
            }
            break;
        default:
            break;
        }

    }

    /**
     * Image 4 is stacked three times on even frames and twice on odd frames, 3 px apart and going
     * upward. Each three-frame cycle then draws one palette point in phases 1 and 2, and advances
     * the rotation in phase 0.
     */
    public void drawSeatMarkers(CanvasPainter painter, int frame)
    {
        for(int i = 0; i < ((frame & 1) == 0 ? 3 : 2); ++i)
            painter.drawImageAligned(this.imageSource.getEntry(4), Display.width >> 1, ScreenLayout.inputWidth - i * 3, 17);

        int phase = frame % 3;
        int rotation = this.dealerRotation;
        if(phase > 0 && phase <= 2)
        {
            // Two entries per rotation. For example, rotation 2 in phase 2 gives index 2*2+1 = 5,
            // the last entry. The rotation is read before the phase-0 increment below, so the new
            // rotation first shows on the next cycle.
            int index = (rotation << 1) + (phase - 1);
            painter.drawImageAligned(this.imageSource.getEntry(4), GameRoomScreen.colorPalette[index] & '\uffff', GameRoomScreen.colorPalette[index] >> 16, 20);
        }

        if(phase == 0)
        {
            ++this.dealerRotation;
            this.dealerRotation %= 3;
        }

    }

    /**
     * mySeat is set whenever optionLabels is, because readRoomInfo creates it before filling the
     * labels, so the coin bar below can read it.
     */
    public void drawOptionList(CanvasPainter painter, int y, int height)
    {
        if(this.optionLabels != null)
        {
            canvas.drawBottomPanel(painter, 0, y, Display.width, height);
            // On screens at least 200 wide, the local player's sprite is drawn at the panel's
            // left, taken at entry stats[0] + 103 of the sprite sheet.
            if(Display.width >= 200)
                painter.drawImageAligned(canvas.spriteSheet.getEntry(canvas.mapRenderer.player.stats[0] + 103), 10, y + 4, 20);

            for(int i = 0; i < this.optionLabels.length; i++)
            {
                painter.setColor(16777215);
                painter.drawString(this.optionLabels[i], ScreenLayout.sideMargin, y, 20);
                y += 20;
            }

            // The coin bar sits one label step below the last label.
            canvas.drawCoinBar(this.mySeat.flags, this.mySeat.count, ScreenLayout.optionValueX, y, 2, true);
        }
    }

    /**
     * Draws a fixed 28 px tall frame and does nothing when visible is zero or less. Two white
     * rectangles form a cross so that the 9 px corners stay open. Edges are drawn in black with an
     * inner line in a second colour, and each corner is a 9x9 quadrant of the 18x18 image entry 8.
     */
    public void drawFrame(CanvasPainter painter, int x, int y, int width, int visible)
    {
        if(visible > 0)
        {
            painter.setColor(16777215);
            painter.fillRect(x, y + 9, width, 28 - 18);
            painter.fillRect(x + 9, y, width - 18, 28);
            painter.setColor(0);
            painter.strokeLine(x, y + 8, x, y + 28 - 8);
            painter.strokeLine(x + width - 1, y + 8, x + width - 1, y + 28 - 8);
            painter.strokeLine(x + 8, y, x + width - 8, y);
            painter.strokeLine(x + 8, y + 28 - 1, x + width - 8, y + 28 - 1);
            painter.setColor(9226751);
            painter.strokeLine(x + 1, y + 8, x + 1, y + 28 - 8);
            painter.strokeLine(x + width - 2, y + 8, x + width - 2, y + 28 - 8);
            painter.strokeLine(x + 8, y + 1, x + width - 8, y + 1);
            painter.strokeLine(x + 8, y + 28 - 2, x + width - 8, y + 28 - 2);
            GameView.drawImageClipped(this.imageSource.getEntry(8), x, y, 0, 0, 9, 9);
            GameView.drawImageClipped(this.imageSource.getEntry(8), x, y + 28 - 9, 0, 9, 9, 9);
            GameView.drawImageClipped(this.imageSource.getEntry(8), x + width - 9, y, 9, 0, 9, 9);
            GameView.drawImageClipped(this.imageSource.getEntry(8), x + width - 9, y + 28 - 9, 9, 9, 9, 9);
        }
    }

    public void drawSeat(CanvasPainter painter, boolean active, int x, int y, int color, int seat)
    {
        // On large screens the seat gets a 52x52 portrait box inset 3 px, using image 64 when
        // active and 63 otherwise.
        if(ScreenLayout.largeScreen)
            painter.drawImageAligned(this.imageSource.getEntry(active ? 64 : 63), x, y, 20);

        if(ScreenLayout.largeScreen)
        {
            painter.setColor(color);
            painter.fillRect(x + 3, y + 3, 52, 52);
            // Seats on the left half anchor the label at its left edge with 20. Seats on the right
            // half anchor it with 24 at the box's right edge.
            if(x < Display.width >> 1)
            {
                GameScreen.drawText(painter, this.seats[seat].label, x, y + 52 + 3, 16777215, 0, 20);
                if(Display.width == 360)
                    this.drawSeatGlyph(painter, seat, x + 6, y + 52 - 20 - 3);
                else
                    this.drawSeatGlyph(painter, seat, x + 6, y + 52 - 20 - 3);
            } else
            {
                GameScreen.drawText(painter, this.seats[seat].label, x + 52 + 3, y + 52 + 3, 16777215, 0, 24);
                if(Display.width == 360)
                    this.drawSeatGlyph(painter, seat, x + 6, y + 52 - 20);
                else
                    this.drawSeatGlyph(painter, seat, x + 6, y + 52 - 20 - 3);
            }
        } else
        {
            GameScreen.drawText(painter, this.seats[seat].label, x, y, 16777215, 0, 20);
            this.drawSeatGlyph(painter, seat, x, y + 20);
        }

        // Only the local seat gets the coin bar at the bottom centre. viewFlag decides which of
        // the two amounts is zeroed out.
        if(seat == this.mySeat.type)
        {
            int flags = this.seats[seat].flags;
            int count = this.seats[seat].count;
            if(this.viewFlag == 0)
                count = 0;
            else
                flags = 0;

            canvas.drawCoinBar(flags, count, (Display.width >> 1) - 60, Display.height - 20, 2, true);
        }
    }

    /**
     * Reads a full table snapshot in a fixed stream order: room rows, game setup, the local hand
     * table (which must have 64 entries), the display order, then for each seat its card count and
     * played tiles, then the current seat and one seat update. The per-seat loop needs seats,
     * which readGameSetup creates only when its count is positive.
     */
    public void readInit(ResourceReader reader, DataInputStream stream) throws IOException
    {
        this.hud.mode = -1;
        this.readSeatConfig(reader, stream);
        this.readGameSetup(reader, stream);
        this.mySeat.data = checkCounts(reader.readByteArray());
        this.filterBytes = reader.readByteArray();
        for(int i = 0; i < this.seats.length; ++i)
        {
            this.seats[i].position = stream.readByte();
            this.seats[i].extra = reader.readByteArray();
        }

        this.currentSeat = stream.readByte();
        this.readSeatUpdate(stream);
    }

    /**
     * The focus seat and a code are always read. Only code 13057 carries more data. Whatever the
     * code, it is passed on to the hud as its next mode.
     */
    public void readSeatUpdate(DataInputStream stream) throws IOException
    {
        this.focusSeat = stream.readByte();
        short code = stream.readShort();
        switch(code)
        {
        case 13057:
            // The focus seat is checked before it becomes currentSeat, because it is then used as
            // an index into seats.
            this.checkSeat(this.focusSeat);
            this.currentSeat = (byte)this.focusSeat;
            this.lastBid = stream.readByte();
            this.extraCards[0] = stream.readByte();
            this.extraCards[1] = stream.readByte();
            this.extraCards[2] = stream.readByte();
            // The current seat gains three cards in both its count and its count table.
            this.seats[this.currentSeat].position += this.extraCards.length;
            this.seats[this.currentSeat].data = copyCounts(this.seats[this.currentSeat].data, this.extraCards);
            this.hud.mode = 1;
            break;
        default:
            break;
        }
        this.hud.setPendingMode(code);
    }

    /**
     * Both layouts share tileStep and differ only in the sheet entry (6 or 5) and the cell size.
     */
    public void setSeatLayout(boolean large)
    {
        if(large)
            setSurface(this.imageSource.getEntry(6), ScreenLayout.tileWidth, ScreenLayout.tileHeight, ScreenLayout.tileStep);
        else
            setSurface(this.imageSource.getEntry(5), ScreenLayout.smallTileWidth, ScreenLayout.smallTileHeight, ScreenLayout.tileStep);

    }

    @Override
    protected int resolveMode(int mode)
    {
        return mode;
    }

    /**
     * Throws IOException, so a bad seat number aborts the whole message read instead of indexing
     * out of range.
     */
    private int checkSeat(int seat) throws IOException
    {
        if(this.seats == null || seat < 0 || seat >= this.seats.length)
            throw new IOException("seat " + seat);

        return seat;
    }

    /**
     * Rejects negative counts before they are used as array sizes.
     */
    private static int checkCount(int count) throws IOException
    {
        if(count < 0)
            throw new IOException("count " + count);

        return count;
    }

    /**
     * Every count table is later indexed from 0 to 63, so shorter or missing arrays are rejected
     * here.
     */
    private static byte[] checkCounts(byte[] counts) throws IOException
    {
        if(counts == null || counts.length < 64)
            throw new IOException("tile counts");

        return counts;
    }

    /**
     * The packet carries the tiles in the order given. Only the locally shown copy in mySeat.extra
     * is re-sorted by filterBytes. For example, tiles {5,3,5} with order {3,5} give {3,5,5}. Tiles
     * absent from the order are left out, and the unused tail of sorted stays 0.
     */
    public PacketChunk buildSubmitPacket(byte[] tiles)
    {
        Packet seat = this.mySeat;
        byte[] order = this.filterBytes;
        byte[] sorted;
        if(order == null)
        {
            sorted = tiles;
        } else
        {
            sorted = new byte[tiles.length];
            int count = 0;
            // Stops scanning the order once the sorted array is full.
            for(int i = 0; i < order.length && count < tiles.length; ++i)
            {
                for(int j = 0; j < tiles.length; ++j)
                    if(tiles[j] == order[i])
                    {
                        sorted[count] = order[i];
                        ++count;
                    }

            }
        }

        seat.extra = sorted;
        PacketChunk packet = new PacketChunk(16706);
        // Same code that readActionUpdate and readPlayedCards match for a play.
        packet.writeShort(16384);
        packet.writeBytes(tiles, 0, tiles.length);
        return packet;
    }

    public void renderPlaying(CanvasPainter painter)
    {
        switch(this.gameMode)
        {
        case 1:
            canvas.net.retrySeconds = 5;
            painter.setColor(0);
            painter.fillRect(0, 0, Display.width, Display.height);
            // Seats are laid out only for a three-seat table. Each seat is placed by its relative
            // id, not by its server index.
            switch(this.seats.length)
            {
            case 3:
                for(int i = 0; i < this.seats.length; ++i)
                {
                    int seatId = this.seats[i].id;
                    short x = this.seatX[seatId];
                    short y = this.seatY[seatId];
                    // The frame colour changes only on the focused seat and only on even animFrame
                    // values, which makes it blink.
                    this.drawSeat(painter, this.currentSeat == i, x - 3, y - 3, this.animFrame % 2 == 0 && this.focusSeat == i ? 13918326 : 16773120, i);
                    int iconY = this.seatY[seatId] - 16;
                    int iconX;
                    // Bits 1, 2 and 4 of cursor each add a 16 px icon in a row above the seat. Bit
                    // 2's icon is raised 3 px.
                    if((this.seats[i].cursor & 1) != 0)
                    {
                        painter.drawImageAligned(this.imageSource.getEntry(3), x, iconY, 20);
                        iconX = x + 16;
                    } else
                    {
                        iconX = x;
                    }

                    if((this.seats[i].cursor & 2) != 0)
                    {
                        painter.drawImageAligned(this.imageSource.getEntry(2), iconX, iconY - 3, 20);
                        iconX += 16;
                    }

                    if((this.seats[i].cursor & 4) != 0)
                        painter.drawImageAligned(this.imageSource.getEntry(1), iconX, iconY, 20);

                    // The timer sits right of left-half seats and left of right-half seats, with a
                    // wider gap on screens taller than 220.
                    if(this.focusSeat == i)
                        if(Display.height <= 220)
                            this.hud.drawTimerIcon(painter, x < Display.width >> 1 ? 52 : x - 10 - 10, y);
                        else
                            this.hud.drawTimerIcon(painter, x < Display.width >> 1 ? 62 : x - 10 - 20, y);

                    int countX;
                    if(ScreenLayout.largeScreen)
                        if(x > Display.width >> 1)
                            countX = x - 41;
                        else
                            countX = x + 52 + 4;
                    else
                        countX = x;

                    int countY;
                    if(ScreenLayout.largeScreen)
                        countY = y + 52 - 14;
                    else
                        countY = y + 40;

                    // Other seats get a two-digit card-count badge. The local seat shows its full
                    // hand instead.
                    if(this.mySeat.type != i)
                    {
                        painter.drawImageAligned(this.imageSource.getEntry(7), countX, countY, 20);
                        GameScreen.drawPaddedNumber(painter, this.imageSource.getEntry(62), countX + ScreenLayout.countOffsetX, countY + 2, this.seats[i].position, 2, false, 20, 7, 10);
                    }

                    if(ScreenLayout.largeScreen)
                    {
                        // Clips the portrait to the 52x52 box and restores the full-screen clip
                        // right after. Relative seat 2 is drawn without alpha.
                        painter.clipRect(x, y, 52, 52);
                        if(seatId != 2)
                            GameView.drawImageAlpha(canvas.spriteSheet.getEntry(this.seats[i].limit + 103), x, y, 20);
                        else
                            painter.drawImageAligned(canvas.spriteSheet.getEntry(this.seats[i].limit + 103), x, y, 20);

                        painter.clipRect(0, 0, Display.width, Display.height);
                    }

                    if(this.currentSeat == i)
                        if(ScreenLayout.largeScreen)
                            GameView.drawImageClipped(this.imageSource.getEntry(58), x + 52 - 24, y + 52 - 20 - 6, 0, 0, 24, 27);
                        else
                            GameView.drawImageClipped(this.imageSource.getEntry(58), x + 52 - 24, y + 20, 0, 0, 24, 27);
                }

                // animFrame runs from 0 to 9 and then wraps.
                ++this.animFrame;
                if(this.animFrame > 9)
                    this.animFrame = 0;
                break;
            default:
                break;
            }

            this.hud.drawTopBar(painter);
            switch(this.seats.length)
            {
            case 3:
                // Loads the large tile sheet, since drawTileRow draws through the shared static
                // surface.
                this.setSeatLayout(true);
                for(int i = 0; i < 3; i++)
                {
                    byte[] played = this.seats[i].extra;
                    int seatId = this.seats[i].id;
                    // Relative seat 0's played row starts at x 100 and spans up to 8 tile widths.
                    // Seat 1 is at the left and seat 2 at bottomY, each spanning 6 widths. Seat 2
                    // uses anchor 24.
                    if(seatId == 0)
                        drawTileRow(played, 100, ScreenLayout.ownPlayedY, GameRoomScreen.cellStep, ScreenLayout.tileWidth * 8, 20);
                    else if(seatId == 1)
                        drawTileRow(played, 16, ScreenLayout.leftPlayedY, GameRoomScreen.cellStep, ScreenLayout.tileWidth * 6, 20);
                    else
                        drawTileRow(played, ScreenLayout.bottomY, ScreenLayout.rightPlayedY, GameRoomScreen.cellStep, ScreenLayout.tileWidth * 6, 24);
                }
                break;
            default:
                break;
            }

            // The local hand is rebuilt from the count table on every frame, in filterBytes order.
            byte[] hand = expandCountsFiltered(this.mySeat.data, this.filterBytes);
            this.setSeatLayout(true);
            this.drawHand(hand, ScreenLayout.handMarginX, ScreenLayout.handY, GameRoomScreen.cellStep, Display.width - ScreenLayout.handMarginX * 2, 20);
            canvas.chatScreen.drawMessages(painter, MainLayout.cardBottom, 3);
            break;
        default:
            break;
        }
    }

    public void readRoomState(ResourceReader reader, DataInputStream stream) throws IOException
    {
        // Only subtype 0 carries room rows. Other subtypes read nothing further.
        switch(stream.readByte())
        {
        case 0:
            this.readSeatConfig(reader, stream);
            break;
        default:
            break;
        }
    }

    public void readRoundEnd(DataInputStream stream) throws IOException
    {
        this.eventCount = 0;
        this.focusSeat = stream.readByte();
        // One byte follows that this screen does not use.
        stream.readByte();

        // Every seat's played tiles are emptied, so no played rows are drawn until the next play.
        for(int i = 0; i < this.seats.length; ++i)
            this.seats[i].extra = new byte[0];

    }

    /**
     * Works like drawTileRow but also handles selection. hud.cursor must index into tiles when the
     * hand is raised. Hit areas use id 830720 plus the tile's index.
     */
    public void drawHand(byte[] tiles, int x, int y, int step, int maxWidth, int anchor)
    {
        int raised;
        // The hand is raised only in hud mode 16384 while the local seat holds the turn.
        if(this.hud.currentMode == 16384 && this.isFocusedSeat())
            raised = 1;
        else
            raised = 0;

        if(step == 0)
            step = GameRoomScreen.cellStep;

        int rowWidth = tiles.length * step - step + GameRoomScreen.cellWidth;
        if(rowWidth > maxWidth)
            rowWidth = maxWidth;

        switch(anchor & 13)
        {
        case 1:
            x -= rowWidth >> 1;
            break;
        case 4:
            break;
        case 8:
            x -= rowWidth;
            break;
        default:
            break;
        }

        int cursorY = 0;
        int cursorX = 0;
        int markerY = 0;
        int markerX = 0;
        int tileX = x;
        for(int i = 0; i < tiles.length; ++i)
        {
            int tileY;
            // Marked tiles lift 15 px while raised.
            if(this.tileCounts[tiles[i]] > 0 && raised != 0)
                tileY = y - 15;
            else
                tileY = y;

            if(i != this.hud.cursor)
            {
                if(tiles.length > 0)
                {
                    this.hud.setItem(830720 + i, tileX, tileY, GameRoomScreen.cellWidth, GameRoomScreen.cellHeight);
                    drawTile(tiles[i], tileX, tileY);
                }
            } else
            {
                // A raised cursor tile is skipped here and redrawn after the loop at the small
                // size.
                if(raised == 0)
                {
                    this.hud.setItem(830720 + i, tileX, tileY, GameRoomScreen.cellWidth, GameRoomScreen.cellHeight);
                    drawTile(tiles[this.hud.cursor], tileX, tileY);
                }

                // Centres the small tile over the cursor slot. With tileWidth 30 and
                // smallTileWidth 20, the offset is (30-20)>>1 = 5. The subtraction binds before
                // the shift. The y offset is also computed from widths.
                cursorX = (ScreenLayout.tileWidth - ScreenLayout.smallTileWidth >> 1) + tileX;
                cursorY = ScreenLayout.tileWidth + tileY - ScreenLayout.smallTileWidth;
                markerX = tileX - 4 + (GameRoomScreen.cellWidth >> 1);
                markerY = GameRoomScreen.cellHeight + y + 2;
            }

            tileX += step;
            if(tileX - x > maxWidth - step)
            {
                // Rows here step by rowSpacing rather than by cell height.
                y = ScreenLayout.rowSpacing + y;
                tileX = x;
            }
        }

        if(raised != 0)
        {
            // Swaps to the small sheet only for the cursor tile, then restores the large sheet
            // that the rest of the frame expects.
            this.setSeatLayout(false);
            if(tiles.length > 0)
                drawTile(tiles[this.hud.cursor], cursorX, cursorY);

            this.hud.setItem(830720 + this.hud.cursor, cursorX, cursorY, GameRoomScreen.cellWidth, GameRoomScreen.cellHeight);
            this.setSeatLayout(true);
            // The marker sits 2 px higher for 3 of every 8 frames, which makes it bob.
            int bob = GameView.frameCount % 8 < 3 ? 2 : 0;
            this.hud.drawSeatIcon(markerX, markerY - bob, 2);
        }

    }

    public void renderConnecting(CanvasPainter painter)
    {
        canvas.drawPanel(painter, 0, Display.height, 40, Display.height - 40);
        painter.setColor(16777215);
        painter.drawString("登录中...", Display.width >> 1, 20, 17);
        // This action cancels. With no request pending it returns to room select, otherwise it
        // only aborts the pending request.
        switch(GameView.lastAction)
        {
        case 84934860:
            if(canvas.net.activeRequest == null)
            {
                this.setPendingMode(2);
                break;
            }
            canvas.net.abortCurrent();
            break;
        default:
            break;
        }
    }

    public void readChatLines(ResourceReader reader, DataInputStream stream) throws IOException
    {
        // A negative count is rejected before the array is sized. After reading, the hud moves to
        // mode 61440.
        byte count = stream.readByte();
        checkCount(count);
        this.chatLines = new String[count];

        for(int i = 0; i < count; ++i)
            this.chatLines[i] = reader.readUtf();

        this.hud.setPendingMode(61440);
    }

    public void renderWaiting(CanvasPainter painter)
    {
        canvas.drawPanel(painter, 0, Display.height, 40, Display.height - 40);
        painter.setColor(16777215);
        painter.drawString("等待游戏对手", Display.width >> 1, 20, 17);
        // The second line sits 25 px lower on screens up to 240 tall and 40 px lower otherwise.
        int offset = Display.height <= 240 ? 45 - 20 : 40;

        painter.drawString("牌桌已有" + (int)this.waitingCount + "人", Display.width >> 1, 20 + offset, 17);
        if(this.optionLabels != null)
        {
            int height = this.optionLabels.length * 20 + 40 + 20;
            if(height <= 72)
                height = 72;

            this.drawOptionList(painter, Display.height - height, height);
        }

        Scene.drawTextRight("离开", 16777215);
        if(GameView.lastAction == 4)
            canvas.sendPacket(GameRoomScreen.buildToggleRequest(1, false), 1048794, this, 2, 0);

        // readGameSetup puts the hud in mode 4096 when a game starts, and that switches this
        // screen straight to playing.
        if(this.hud.currentMode == 4096)
            this.currentMode = 5;

    }

    public void readRoomInfo(ResourceReader reader, DataInputStream stream) throws IOException
    {
        this.mySeat = new Packet(0);
        this.mySeat.label = reader.readUtf();
        this.mySeat.limit = (short)stream.readByte();
        this.mySeat.flags = stream.readInt();
        this.mySeat.count = stream.readInt();
        // The labels are cleared before the count check, so if that check throws, drawOptionList
        // finds null and draws nothing.
        this.optionLabels = null;
        byte count = stream.readByte();
        checkCount(count);
        this.optionLabels = new String[count];

        for(int i = 0; i < count; ++i)
            this.optionLabels[i] = reader.readUtf();

    }

    public void renderRoomSelect(CanvasPainter painter)
    {
        canvas.drawPanel(painter, 0, Display.height, 40, Display.height - 40);
        painter.setColor(16777215);
        painter.drawString("选择游戏场所", Display.width >> 1, 20, 17);
        int y = 60;

        for(int row = 0; row < this.roomList.rowCount; ++row)
        {
            this.setItem(41216 + row, 0, y, Display.width, 40);
            int color;
            if(row == this.selectedRoom)
            {
                painter.setColor(0);
                painter.fillRect(0, y, Display.width, 40);
                color = 15893260;
            } else
            {
                color = 16777096;
            }

            GameScreen.drawText(painter, this.roomList.getString(4, row), 10, y, color, 1782066, 20);
            byte currency = this.roomList.getByte((byte)1, row);
            short chips = this.roomList.getShort((short)2, row);
            short threshold = this.roomList.getShort((short)3, row);
            // Currency 0 passes the amounts as the first coin-bar value with mode 1. Any other
            // currency passes them as the second value with mode 0.
            if(currency == 0)
            {
                canvas.drawCoinBar(chips, 0, Display.width - 10, y, 1, false);
                GameScreen.drawText(painter, "筹码:", Display.width >> 1, y, color, 1782066, 20);
                y += 20;
                canvas.drawCoinBar(threshold, 0, Display.width - 10, y, 1, false);
                GameScreen.drawText(painter, "门槛:", Display.width >> 1, y, color, 1782066, 20);
            } else
            {
                canvas.drawCoinBar(0, chips, Display.width - 10, y, 0, false);
                GameScreen.drawText(painter, "筹码:", Display.width >> 1, y, color, 1782066, 20);
                y += 20;
                canvas.drawCoinBar(0, threshold, Display.width - 10, y, 0, false);
                GameScreen.drawText(painter, "门槛:", Display.width >> 1, y, color, 1782066, 20);
            }

            y += 20;
        }

        switch(GameView.lastAction)
        {
        case 4:
            canvas.sendPacket(GameRoomScreen.buildToggleRequest(0, false), 114, -1);
            break;
        case 5:
            // Sends the selected row's column-0 id as the room to sit in, continuing with mode 3.
            canvas.sendPacket(GameRoomScreen.buildSitRequest(this.roomList.getShort((short)0, this.selectedRoom)), 1048782, this, 3);
            break;
        case 9:
        case 19:
            // prevIndex and nextIndex are called with wrap set, so selection moves around the
            // list.
            this.selectedRoom = GameView.prevIndex(this.selectedRoom, this.roomList.rowCount, true);
            break;
        case 12:
        case 23:
            canvas.sendPacket(this.buildZoneRequest(Account.instance.zoneId), 1048796, this, 6);
            break;
        case 15:
        case 20:
            this.selectedRoom = GameView.nextIndex(this.selectedRoom, this.roomList.rowCount, true);
            break;
        // Cancel: with no request pending it sets the map renderer's mode to 1, otherwise it only
        // aborts the pending request.
        case 83886194:
            if(canvas.net.activeRequest == null)
            {
                canvas.mapRenderer.setPendingMode(1);
                break;
            }
            canvas.net.abortCurrent();
            break;
        default:
            {
                // A pointer hit on a row first selects it, and a second hit on the already
                // selected row sends the sit request.
                int hit = this.maskedValue(41216, 65280, 255);
                if(hit >= 0)
                {
                    if(hit == this.selectedRoom)
                    {
                        canvas.sendPacket(GameRoomScreen.buildSitRequest(this.roomList.getShort((short)0, this.selectedRoom)), 1048782, this, 3);
                        break;
                    }
                    this.selectedRoom = hit;
                }
                break;
            }
        }

        GameScreen.setLeftKey("进入", 16170857, 9062144);
        GameScreen.setRightKey("退出", 16170857, 9062144);
        GameScreen.showBottomTextAt("查看状态", 16170857, 9062144);
    }

    /**
     * With rows, pageCount+1 scores are read and the rows replace roomList. checkCount rejects a
     * pageCount below -1. Without rows, pageCount becomes 1 with a single zero score and roomList
     * is kept.
     */
    public void readSeatConfig(ResourceReader reader, DataInputStream stream) throws IOException
    {
        byte rows = stream.readByte();
        if(rows > 0)
        {
            this.pageCount = stream.readByte();
            checkCount(this.pageCount + 1);
            this.pageScores = new int[this.pageCount + 1];

            for(int i = 0; i <= this.pageCount; ++i)
                this.pageScores[i] = stream.readInt();

            this.roomList.allocate(rows);
            this.roomList.readRows(reader, stream);
        } else
        {
            this.pageCount = 1;
            this.pageScores = new int[this.pageCount];
        }

    }

    public void readWinnerData(ResourceReader reader, DataInputStream stream) throws IOException
    {
        // Only subtype 0 carries a table. It must have 64 entries and is expanded in display
        // order.
        switch(stream.readUnsignedByte())
        {
        case 0:
            this.lastPlayed = expandCountsFiltered(checkCounts(reader.readByteArray()), this.filterBytes);
            break;
        default:
            break;
        }

    }

    public PacketChunk buildZoneRequest(int zoneId)
    {
        PacketChunk packet = new PacketChunk(16714);
        packet.writeInt(zoneId);
        return packet;
    }

    public void readActionUpdate(ResourceReader reader, DataInputStream stream) throws IOException
    {
        // Code and seat are read for every action.
        short code = stream.readShort();
        byte seat = stream.readByte();
        switch(code)
        {
        case 12545:
            {
                byte bid = stream.readByte();
                this.hud.timer = 0;
                // A bid of zero or less keeps the previous bid but still moves the turn to this
                // seat.
                if(bid > 0)
                    this.lastBid = bid;

                this.currentSeat = seat;
                this.hud.seatIndex = 0;
                break;
            }
        case 16384:
            switch(this.gameMode)
            {
            case 1:
                this.checkSeat(seat);
                this.eventCount++;
                this.hud.timer = 0;
                // The move type and played tiles replace the seat's previous ones, and its card
                // count drops by the number of tiles played.
                this.seats[seat].moveType = stream.readByte();
                this.seats[seat].extra = reader.readByteArray();
                this.seats[seat].position -= this.seats[seat].extra.length;
                this.updateSeatStatus(seat);
                // A positive trailing byte means the round ended. readRoundEnd then reads the rest
                // and empties every seat's played tiles, including the ones just stored.
                if((stream.readByte() > 0 ? 1 : 0) != 0)
                    this.readRoundEnd(stream);

                return;
            default:
                return;
            }
        default:
            break;
        }

    }

    public void readPlayedCards(ResourceReader reader, DataInputStream stream) throws IOException
    {
        // Focus clears before the mode check, so it is cleared even when nothing else is read.
        this.focusSeat = -1;
        switch(this.hud.currentMode)
        {
        case 16384:
            {
                this.eventCount++;
                this.mySeat.moveType = stream.readByte();
                this.mySeat.extra = reader.readByteArray();
                Packet seat = this.mySeat;
                byte[] counts = this.mySeat.data;
                byte[] played = this.mySeat.extra;
                byte[] remaining = new byte[64];
                // Removes the played tiles from a copy of the local table, stopping each entry at
                // zero, so the hand never shows negative counts.
                System.arraycopy(counts, 0, remaining, 0, 64);

                for(int i = 0; i < played.length; ++i)
                {
                    byte tile = (byte)(played[i] & 63);
                    remaining[tile]--;
                    if(remaining[tile] < 0)
                        remaining[tile] = 0;
                }

                seat.data = remaining;
                this.updateSeatStatus(this.mySeat.type);
                this.clearTileCounts();
                break;
            }
        default:
            break;
        }

    }

    public PacketChunk buildStateRequest()
    {
        PacketChunk packet = new PacketChunk(16719);
        // Sends the hud mode as a short and its finished flag as one byte.
        packet.writeShort(this.hud.currentMode);
        packet.writeByte(this.hud.finished ? 1 : 0);
        return packet;
    }

    public void readHandUpdate(ResourceReader reader, DataInputStream stream) throws IOException
    {
        byte seat = stream.readByte();
        this.checkSeat(seat);
        int added = stream.readUnsignedByte();
        // A zero byte is followed by the exact tiles, which join both the count and the table. A
        // nonzero byte only raises the count by that number. For example, 3 adds 3 cards without
        // touching the table.
        if(added == 0)
        {
            byte[] cards = reader.readByteArray();
            this.seats[seat].position += cards.length;
            this.seats[seat].data = copyCounts(this.seats[seat].data, cards);
        } else
        {
            Packet target = this.seats[seat];
            target.position = added + target.position;
        }

    }

    public void readGameSetup(ResourceReader reader, DataInputStream stream) throws IOException
    {
        byte count = stream.readByte();

        // A count of zero or less means no game has started. Its magnitude is the number of seated
        // players, and seats stays as it was.
        if(count <= 0)
        {
            this.waitingCount = (byte)Math.abs(count);
            return;
        }

        // From here a game is starting: the screen goes to playing and the hud to mode 4096, which
        // renderWaiting also checks.
        this.setPendingMode(5);
        this.hud.setPendingMode(4096);
        this.gameMode = stream.readByte();
        this.viewFlag = stream.readByte();
        stream.readInt();
        this.seats = new Packet[count];
        byte ownSeat = stream.readByte();
        // ownSeat is checked once seats exists, since checkSeat tests against its length.
        this.checkSeat(ownSeat);

        // Entries are stored at the seat number the stream names, not in loop order, so every slot
        // is filled only if each seat is named once. For example, with 3 seats and ownSeat 1,
        // seats 0, 1 and 2 get ids 2, 0 and 1.
        for(int i = 0; i < count; ++i)
        {
            byte seat = stream.readByte();
            this.checkSeat(seat);
            this.seats[seat] = new Packet(seat);
            this.seats[seat].reset();
            this.seats[seat].x = stream.readShort();
            stream.readInt();
            this.seats[seat].width = stream.readShort();
            this.seats[seat].height = stream.readShort();
            this.seats[seat].flags = stream.readInt();
            this.seats[seat].count = stream.readInt();
            this.seats[seat].limit = (short)(stream.readByte() & 255);
            this.seats[seat].cursor = stream.readInt();
            this.seats[seat].label = reader.readUtf();
            // position relative to the local player's seat
            this.seats[seat].id = (seat - ownSeat + this.seats.length) % this.seats.length;
        }

        this.mySeat = this.seats[ownSeat];
        this.focusSeat = -1;
        switch(this.gameMode)
        {
        case 1:
            this.lastBid = 0;
            this.currentSeat = -1;
            break;
        default:
            break;
        }
    }

    boolean isFocusedSeat()
    {
        // True when the focus seat index equals the local seat's type.
        return this.focusSeat == this.mySeat.type;
    }

    public void clearTileCounts()
    {
        for(int i = 0; i < this.tileCounts.length; ++i)
            this.tileCounts[i] = 0;

    }

    /**
     * Maps a seat's last move type to a hud animation. Some types also test the low four bits of a
     * played tile. Unlisted types, and types whose tile test fails, start no animation.
     */
    public void updateSeatStatus(int seat)
    {
        switch(this.seats[seat].moveType)
        {
        case 0:
            this.hud.setAnimation(8);
            this.hud.playerIndex = seat;
            break;
        case 1:
            // Only a first tile whole-byte equal to 15 or 14 triggers animation 2, and an empty
            // play triggers nothing.
            if(this.seats[seat].extra.length == 0 || this.seats[seat].extra[0] != 15 && this.seats[seat].extra[0] != 14)
                break;

            this.hud.setAnimation(2);
            break;
        case 2:
            if(this.seats[seat].extra.length > 0 && (this.seats[seat].extra[0] & 15) == 2)
                this.hud.setAnimation(3);

            break;
        case 3:
        case 4:
        case 5:
            {
                // Needs at least three tiles. Animation 4 plays when the third tile's low nibble
                // is 1, 2, or above 10.
                if(this.seats[seat].extra.length <= 2)
                    break;

                int rank = this.seats[seat].extra[2] & 15;
                if(rank <= 10 && rank != 2 && rank != 1)
                    break;

                this.hud.setAnimation(4);
                break;
            }
        case 6:
        case 7:
            this.hud.setAnimation(5);
            break;
        case 8:
        case 9:
        case 10:
            this.hud.setAnimation(7);
            break;
        case 11:
        case 12:
            this.hud.setAnimation(6);
            break;
        case 13:
            this.hud.setAnimation(1);
            break;
        case 14:
            this.hud.setAnimation(0);
            break;
        default:
            break;
        }

    }

    public void readPlayResult(ResourceReader reader, DataInputStream stream) throws IOException
    {
        // Replaces the local table (which must have 64 entries) and the display order, then reads
        // one count byte per seat in index order.
        this.hud.setPendingMode(12288);
        this.mySeat.data = checkCounts(reader.readByteArray());
        this.filterBytes = reader.readByteArray();

        for(int i = 0; i < this.seats.length; ++i)
            this.seats[i].position = stream.readByte();

    }

    public void resetRound()
    {
        // The hud goes to mode 8192 and every seat is reset. In game mode 1 the bid and current
        // seat also return to their no-turn values.
        this.hud.setPendingMode(8192);
        this.focusSeat = -1;

        for(int i = 0; i < this.seats.length; ++i)
            this.seats[i].reset();

        this.eventCount = 0;
        switch(this.gameMode)
        {
        case 1:
            this.lastBid = 0;
            this.currentSeat = -1;
            break;
        default:
            break;
        }
    }

    public void readScores(ResourceReader reader, DataInputStream stream) throws IOException
    {
        // Lines are read first. Then one block per seat follows, with the seat number given inside
        // each block rather than by loop order.
        this.hud.setPendingMode(24576);
        byte count = stream.readByte();
        checkCount(count);
        this.chatLines = new String[count];

        for(int i = 0; i < count; ++i)
            this.chatLines[i] = reader.readUtf();

        for(int i = 0; i < this.seats.length; ++i)
        {
            byte seat = stream.readByte();
            this.checkSeat(seat);
            this.seats[seat].score = stream.readInt();
            this.seats[seat].flagsBonus = stream.readInt();
            this.seats[seat].countBonus = stream.readInt();
            // Every seat's totals are raised by that seat's own bonuses, just read above.
            this.seats[seat].flags += this.seats[seat].flagsBonus;
            this.seats[seat].count += this.seats[seat].countBonus;
        }

    }

    /**
     * The high nibble picks the sheet column and the low nibble picks the row, starting at 1. For
     * example, tile 0x23 draws column 2 at y = 3*h - h = 2h. A low nibble of 15 always draws the
     * cell at column 1, row 13.
     */
    public static void drawTile(byte tile, int x, int y)
    {
        if((tile & 15) == 15)
        {
            GameView.drawImageClipped(GameRoomScreen.surface, x, y, GameRoomScreen.cellWidth * 1, GameRoomScreen.cellHeight * 14 - GameRoomScreen.cellHeight, GameRoomScreen.cellWidth, GameRoomScreen.cellHeight);
        } else
        {
            GameView.drawImageClipped(GameRoomScreen.surface, x, y, (tile >> 4) * GameRoomScreen.cellWidth, (tile & 15) * GameRoomScreen.cellHeight - GameRoomScreen.cellHeight, GameRoomScreen.cellWidth, GameRoomScreen.cellHeight);
        }

    }
}
