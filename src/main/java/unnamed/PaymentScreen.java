/*
 * Shows a payment page filled by readParams. Action 15 sends a packet built from this page, shows
 * the pay URL as info text and starts a waiting animation of eight dots. The animation replaces
 * the buttons for up to two minutes, after which the order id becomes the info text. Action 16
 * returns to pending mode 1.
 */
package unnamed;

import java.io.IOException;

public final class PaymentScreen extends OrderPage {
    private boolean paying;
    private String payUrl;
    private long startTime;
    private String orderId;

    public PaymentScreen(MessageScreen screen, short pageId, short parentId, short style, String title) {
        super(screen, pageId, parentId, style, title);
        this.paying = false;
        this.startTime = 0L;
        this.paying = false;
    }

    @Override
    public void draw(CanvasPainter painter) {
        this.panel.paintContents(painter, GameView.lastAction, GameView.pendingAction);
        if (this.paying) {
            long elapsed = System.currentTimeMillis() - this.startTime;
            // dotY starts at the top row and dotX at the right column of a ring of eight dots
            int dotY = this.panel.itemById(2).marginY + this.panel.originY - 20;
            int centerX = Display.width / 2;
            int half = 5 / 2;
            int leftX = centerX - 5 - half - half;
            int middleX = centerX - half;
            int dotX = centerX + half + half;
            int middleY = dotY + 5 + 2;
            int bottomY = half + (dotY + 5 + 5 + half);
            painter.setColor(0);
            painter.fillRect(leftX, dotY, 5, 5);
            painter.fillRect(leftX, middleY, 5, 5);
            painter.fillRect(leftX, bottomY, 5, 5);
            painter.fillRect(middleX, dotY, 5, 5);
            painter.fillRect(middleX, bottomY, 5, 5);
            painter.fillRect(dotX, dotY, 5, 5);
            painter.fillRect(dotX, middleY, 5, 5);
            painter.fillRect(dotX, bottomY, 5, 5);
            // the highlighted dot moves around the ring every 100 ms
            int step = (int)(elapsed / 100L & 7L);
            if (step != 0 && step != 6 && step != 7) {
                if (step == 1 || step == 5) {
                    dotX = middleX;
                }
            } else {
                dotX = leftX;
            }

            if (step != 1 && step != 2 && step != 0) {
                if (step != 3 && step != 7) {
                    dotY = bottomY;
                } else {
                    dotY = middleY;
                }
            }

            painter.setColor(2003199);
            painter.fillRect(dotX, dotY, 5, 5);
            // After 120000 ms the animation stops and the order id replaces the pay URL; the
            // buttons return on the next frame.
            if (elapsed > 120000L) {
                this.paying = false;
                this.setInfoText(this.orderId);
            }
        } else {
            this.panel.setTooltipAt(2, "返回");
            this.panel.setTooltipAt(1, "支付");
            switch(this.panel.actionCode) {
                case 15:
                    this.paying = true;
                    this.startTime = System.currentTimeMillis();
                    this.setInfoText(this.payUrl);
                    this.screen.canvas.sendPacket(MessageScreen.createPacket(0, this), 1048903, -1);
                    break;
                case 16:
                    this.screen.setPendingMode(1);
            }

        }
    }

    @Override
    public void readParams(ResourceReader packet, int part) throws IOException {
        // Part 0 carries six strings, of which the last two are read and dropped; other parts
        // carry one string, also dropped. Every string is read so the packet position stays in
        // step.
        if (part == 0) {
            this.panel.itemById(0).setText(packet.readUtf());
            this.panel.itemById(1).setText(packet.readUtf());
            this.payUrl = packet.readUtf();
            this.orderId = packet.readUtf();
            packet.readUtf();
            packet.readUtf();
        } else {
            packet.readUtf();
        }

    }

    void setInfoText(String text) {
        this.panel.itemById(2).setText(text);
    }
}
