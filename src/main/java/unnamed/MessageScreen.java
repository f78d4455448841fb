/*
 * Runs a scene that lists options and hands the chosen flow to an OrderPage. readState fills a
 * record table from the stream and builds one list item per row, paint runs a state machine keyed
 * on the current mode, and readPage creates the page subtype named by the stream. In mode 1 the
 * player picks a row, whose code goes to the server while the scene moves to mode 2 and shows that
 * row's detail text; back returns to mode 1. Modes 11 to 16 clear the screen and delegate painting
 * to the current page. The static helpers build outgoing packets.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class MessageScreen extends Scene
{
    protected Widget form;
    private OrderPage page;
    /**
     * Rows loaded by readState: column 0 holds the code sent on selection, column 1 the list label
     * and column 2 the detail text.
     */
    private RecordTable script;
    private Widget optionForm;
    /**
     * Indexed by drawColoredText's colorIndex, so valid indexes are 0 to 4.
     */
    private static int[] colors;
    
    public MessageScreen(final GameScreen screen) {
        super((byte)1, 45056, screen);
        this.script = new RecordTable(new byte[] { 2, 0, 0 });
    }
    
    /**
     * Writes the page position, width and title, then i as one byte, then whatever the page
     * subclass adds in writeExtra; this write order fixes the packet layout.
     */
    public static PacketChunk createPacket(final int i, final OrderPage orderPage) {
        final PacketChunk packetChunk = new PacketChunk(16655);
        packetChunk.writeShort(orderPage.x);
        packetChunk.writeShort(orderPage.y);
        packetChunk.writeShort(orderPage.width);
        packetChunk.writeString(orderPage.title);
        packetChunk.writeByte(i);
        orderPage.writeExtra(packetChunk);
        return packetChunk;
    }
    
    /**
     * Writes first, second and the account key as one byte each after the type.
     */
    public static PacketChunk createHeader(final int type, final int first, final int second) {
        final PacketChunk packetChunk = new PacketChunk(type);
        packetChunk.writeByte(first);
        packetChunk.writeByte(second);
        packetChunk.writeByte(Account.readKey());
        return packetChunk;
    }
    
    @Override
    public void paint(final CanvasPainter graphics) {
        // Each of modes 11 to 16 clears the screen and calls one OrderPage step, so readPage must
        // have set page before any of them is entered.
        switch (this.currentMode) {
            case 11: {
                this.flushScreen();
                this.page.drawSending(graphics);
                break;
            }
            case 12: {
                this.flushScreen();
                this.page.drawAccepted(graphics);
                break;
            }
            case 13: {
                this.flushScreen();
                this.page.drawFailed(graphics);
                break;
            }
            case 14: {
                this.flushScreen();
                this.page.drawMessage(graphics);
                break;
            }
            case 16: {
                this.flushScreen();
                this.page.onShow(graphics);
                break;
            }
            case 15: {
                this.flushScreen();
                this.page.draw(graphics);
                break;
            }
            case 1: {
                this.optionForm.paintContents(graphics, GameView.lastAction, GameView.pendingAction);
                // The form is moved to sit on the display bottom after it paints, so the new
                // origin shows on the next frame.
                this.optionForm.originY = Display.height - this.optionForm.prefHeight - this.optionForm.bottomGap;
                this.optionForm.setTooltipAt(2, "\u8fd4\u56de");
                // With no rows the list holds only a notice, and the same four last actions that
                // close the order pages leave this scene.
                if (this.script.rowCount == 0) {
                    switch (GameView.lastAction) {
                        case 4:
                        case 5:
                        case 12:
                        case 23: {
                            this.canvas.messageScreen.cancel();
                            break;
                        }
                    }
                    break;
                }
                // Action 16 leaves the scene; actions 1 and 15 act on the pending item.
                switch (this.optionForm.actionCode) {
                    case 16: {
                        this.canvas.messageScreen.cancel();
                        break;
                    }
                    case 1:
                    case 15: {
                        if (this.script.rowCount <= 0) {
                            this.canvas.messageScreen.cancel();
                            break;
                        }
                        // The selected node's index serves as the row number into script, which
                        // relies on readState having made one node per row in row order.
                        final short row = this.optionForm.pendingItem.getNode().index;
                        this.form = new Widget(this, this.canvas);
                        this.form.showCommand(this.canvas.loadingImage, 38);
                        this.form.itemById(0).setText(this.script.getString(2, row));
                        // Mode 2 is requested before the send, so the detail form paints while the
                        // request for the row's code is pending.
                        this.setPendingMode(2);
                        final GameScreen canvas = this.canvas;
                        final short code = this.script.getShort((short)0, row);
                        final PacketChunk packetChunk = new PacketChunk(16653);
                        packetChunk.writeShort(code);
                        packetChunk.writeByte(Account.readKey());
                        canvas.sendPacket(packetChunk, 0, this, 15);
                        break;
                    }
                }
                break;
            }
            case 2: {
                this.form.tipText = "\u8fd4\u56de";
                this.form.paintContents(graphics, GameView.lastAction, GameView.pendingAction);
                // Back in the detail form returns to the option list without sending anything.
                switch (this.form.actionCode) {
                    case 16: {
                        this.setPendingMode(1);
                        break;
                    }
                }
                break;
            }
        }
    }
    
    @Override
    protected int resolveMode(final int mode) {
        return mode;
    }
    
    /**
     * Fills a bar 22 pixels high across the full width at contentHeight, then draws the text at
     * half the display width in the colour colorIndex picks.
     */
    public void drawColoredText(final CanvasPainter graphics, final String text, final byte colorIndex) {
        final int contentHeight = UiConstants.contentHeight;
        graphics.setColor(4209457);
        graphics.fillRect(0, contentHeight, Display.width, 22);
        graphics.setColor(MessageScreen.colors[colorIndex]);
        graphics.drawString(text, Display.width >> 1, contentHeight + 1, 17);
    }
    
    /**
     * The count byte sizes the table before its rows are read, and the same count later drives the
     * list building. With zero rows the form instead shows a single fixed notice and is made
     * non-interactive.
     */
    public void readState(final ResourceReader reader, final DataInputStream dataInputStream) throws IOException {
        final byte count = dataInputStream.readByte();
        this.script.allocate(count);
        this.script.readRows(reader, dataInputStream);
        this.optionForm = new Widget(this, this.canvas);
        this.optionForm.showCommand(this.canvas.loadingImage, 50);
        if (this.script.rowCount > 0) {
            this.optionForm.caption = "\u9009\u62e9";
            this.optionForm.selectLabel = "";
            Element next = this.optionForm.itemById(0).getNode();
            // Copies the template item so the list has one node per row, then walks the copies
            // through next, setting each label from column 1.
            next.duplicate(count);
            for (int i = 0; i < count; ++i) {
                next.findById(0).setTextAt(this.script.getString(1, i), -1);
                next = next.next;
            }
            this.optionForm.resetSelection();
        }
        else {
            this.optionForm.caption = "";
            this.optionForm.selectLabel = "";
            this.optionForm.itemById(0).setTextAt("\u5145\u503c\u529f\u80fd\u6682\u65f6\u5173\u95ed", -1);
            this.optionForm.interactive = false;
        }
    }
    
    public void flushScreen() {
        GameView.fillScreen(16048051);
    }
    
    public void readPage(final ResourceReader reader, final DataInputStream dataInputStream) throws IOException {
        if (reader.hasText()) {
            // header fields are skipped; only the trailing value goes to the current page
            dataInputStream.readShort();
            dataInputStream.readShort();
            dataInputStream.readUnsignedShort();
            dataInputStream.readShort();
            final int value = dataInputStream.readUnsignedByte();
            // An update that arrives with no current page is read and discarded.
            if (this.page != null) {
                this.page.readParams(reader, value);
            }
            return;
        }
        // Cleared first, so an unknown page type leaves page null after the header has been
        // consumed.
        this.page = null;
        final String title = reader.readUtf();
        final short x = dataInputStream.readShort();
        final short y = dataInputStream.readShort();
        // Read only to keep the stream aligned with the fields that follow.
        dataInputStream.readUnsignedShort();
        final short width = dataInputStream.readShort();
        final byte pageType = dataInputStream.readByte();
        // Example: type 3 builds a PaymentScreen, and its panel is then loaded with -3.
        switch (pageType) {
            case 5: {
                this.page = new ResultScreen(this, x, y, width, title);
                break;
            }
            case 3: {
                this.page = new PaymentScreen(this, x, y, width, title);
                break;
            }
            case 1: {
                this.page = new SmsConfirmScreen(this, x, y, width, title);
                break;
            }
            case 2: {
                this.page = new CardBindScreen(this, x, y, width, title);
                break;
            }
            default: {
                return;
            }
        }
        // The panel reads the rest of the page from the stream using the negated type; readParams
        // then runs with 0, unlike the trailing value it gets on an update.
        this.page.panel.load(dataInputStream, -pageType);
        this.page.readParams(reader, 0);
    }
    
    static {
        MessageScreen.colors = new int[] { 16777215, 65535, 16753920, 65280, 16711680 };
    }
}
