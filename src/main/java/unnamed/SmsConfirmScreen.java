/*
 * Sends an SMS whose number and text come from the packet. draw uses the parent form with fixed
 * labels, and action 15 moves to pending mode 11 while 16 returns to mode 1. drawSending checks
 * sender.status every frame, starting the send at 0 and moving to modes 12, 14 or 16 for statuses
 * 2, 3 and 4. onShow draws help about the system prompt for sending and offers retry or cancel.
 */
package unnamed;

import java.io.IOException;

public final class SmsConfirmScreen extends OrderPage implements Callback {
    private String smsNumber;
    private String smsContent;

    public SmsConfirmScreen(MessageScreen screen, short pageId, short parentId, short style, String title) {
        super(screen, pageId, parentId, style, title);
    }

    @Override
    public void draw(CanvasPainter painter) {
        this.screen.form.hintText = "确定";
        this.screen.form.tipText = "返回";
        this.screen.form.paintContents(painter, GameView.lastAction, GameView.pendingAction);
        switch(this.screen.form.actionCode) {
            case 15:
                this.screen.setPendingMode(11);
                break;
            case 16:
                this.screen.setPendingMode(1);
        }

    }

    @Override
    public void readParams(ResourceReader packet, int part) throws IOException {
        // Status 0 makes the next drawSending start a new send.
        this.sender.status = 0;
        this.smsNumber = packet.readUtf();
        this.smsContent = packet.readUtf();
    }

    @Override
    public void drawSending(CanvasPainter painter) {
        this.screen.form.paintContents(painter, GameView.lastAction, GameView.pendingAction);
        this.screen.drawColoredText(painter, "发送中...", (byte)1);
        switch(this.sender.status) {
            case 0:
                // The message text has the page's suffix added, and this page is passed as the
                // callback; statuses not listed leave the screen waiting.
                this.sender.sendSms(this.smsNumber, this.smsContent + this.suffix, 1, this);
                break;
            case 2:
                this.screen.setPendingMode(12);
                break;
            case 3:
                this.message = "发送失败";
                this.screen.setPendingMode(14);
                break;
            case 4:
                this.screen.setPendingMode(16);
        }

    }

    @Override
    public void onShow(CanvasPainter painter) {
        painter.setColor(16777215);
        int y = 20;
        painter.drawString("当系统向您确认", 6, y, 20);
        y += 20;
        painter.drawString("是否发送短信时", 6, y, 20);
        y += 20;
        painter.drawString("请选择确定", 6, y, 20);
        y += 20;
        painter.drawString("否则短信无法发出", 6, y, 20);
        y += 20;
        painter.drawString("如果确实选择了确定", 6, y, 20);
        y += 20;
        painter.drawString("您的手机可能不支持", 6, y, 20);
        y += 20;
        painter.drawString("在游戏过程中发送短信", 6, y, 20);
        y += 20;
        painter.drawString("如果曾选择了取消", 6, y, 20);
        // The last line is drawn 20 pixels lower without advancing y.
        painter.drawString("可能需要重新启动游戏", 6, y + 20, 20);
        Scene.showLeftText("重试", 32768);
        Scene.drawTextRight("返回", 32768);
        // Action 4 cancels the message screen; actions 5, 12 and 23 reset the status and retry
        // through mode 11.
        switch(GameView.lastAction) {
            case 4:
                this.screen.canvas.messageScreen.cancel();
                break;
            case 5:
            case 12:
            case 23:
                this.sender.status = 0;
                this.screen.setPendingMode(11);
        }

    }
}
