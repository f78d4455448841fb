/*
 * Base for the pages that MessageScreen.readPage builds: it stores the page position, width and
 * title, owns a Widget panel tied to the screen, and supplies default painting for the sending,
 * accepted, message and failed modes. Subclasses must implement readParams and may add packet
 * fields through writeExtra or override onShow and draw. The default draw requests mode 11 at
 * once, the sending view.
 */
package unnamed;

import java.io.IOException;

public abstract class OrderPage
{
    protected MessageScreen screen;
    protected Widget panel;
    protected String title;
    protected short y;
    protected short x;
    protected short width;
    /**
     * Text that drawMessage shows in colour index 4; no code here sets it, so a subclass must.
     */
    protected String message;
    /**
     * Sends the page's SMS; its status tells how the send went.
     */
    protected Messenger sender = new Messenger();
    /**
     * Text appended to the SMS content the server gives; empty unless a page sets it.
     */
    protected String suffix = "";
    
    public OrderPage(final MessageScreen screen, final short x, final short y, final short width, final String title) {
        this.x = x;
        this.y = y;
        this.panel = new Widget(screen, screen.canvas);
        this.width = width;
        this.screen = screen;
        this.title = title;
    }
    
    /**
     * Called with 0 right after the panel loads a new page, and with the stream's trailing value
     * when an update for this page arrives.
     */
    public abstract void readParams(final ResourceReader reader, final int param) throws IOException;
    
    /**
     * Adds nothing by default, so createPacket then ends with the fields every page writes.
     */
    public void writeExtra(final PacketChunk packet) {
    }
    
    public void drawSending(final CanvasPainter graphics) {
        this.screen.drawColoredText(graphics, "\u53d1\u9001\u4e2d...", (byte)1);
    }
    
    public void onShow(final CanvasPainter graphics) {
    }
    
    public void drawAccepted(final CanvasPainter graphics) {
        graphics.setColor(0);
        graphics.drawString("\u60a8\u7684\u8ba2\u5355\u7cfb\u7edf\u5df2\u7ecf\u53d7\u7406", 6, 40, 20);
        // The three lines sit 20 pixels apart, starting at y 40.
        final int n = 40 + 20;
        graphics.drawString("\u8bf7\u5148\u8fd4\u56de\u7ee7\u7eed\u6e38\u620f", 6, n, 20);
        graphics.drawString("\u7b49\u5019\u90ae\u4ef6\u901a\u77e5", 6, n + 20, 20);
        this.screen.drawColoredText(graphics, "\u53d1\u9001\u6210\u529f", (byte)3);
        Scene.drawTextRight("\u8fd4\u56de", 0);
        Scene.drawTextRight("\u8fd4\u56de", 32768);
        // The same four last actions close the payment screen on the accepted, message and failed
        // pages, so a change here should be made in all three.
        switch (GameView.lastAction) {
            case 4:
            case 5:
            case 12:
            case 23: {
                this.screen.canvas.messageScreen.cancel();
                break;
            }
        }
    }
    
    public void drawMessage(final CanvasPainter graphics) {
        this.screen.drawColoredText(graphics, this.message, (byte)4);
        Scene.drawTextRight("\u8fd4\u56de", 32768);
        switch (GameView.lastAction) {
            case 4:
            case 5:
            case 12:
            case 23: {
                this.screen.canvas.messageScreen.cancel();
                break;
            }
        }
    }
    
    public void drawFailed(final CanvasPainter graphics) {
        this.screen.drawColoredText(graphics, "\u53d1\u9001\u5931\u8d25", (byte)4);
        Scene.drawTextRight("\u8fd4\u56de", 32768);
        switch (GameView.lastAction) {
            case 4:
            case 5:
            case 12:
            case 23: {
                this.screen.canvas.messageScreen.cancel();
                break;
            }
        }
    }
    
    /**
     * Mode 15 paints this step, and it requests mode 11 straight away, so a page that keeps this
     * default moves on to the sending bar.
     */
    public void draw(final CanvasPainter graphics) {
        this.screen.setPendingMode(11);
    }
}
