/*
 * Shows a result text read from the packet, also used as the label of tooltip 1, together with the
 * parent form's item 0 text. Action 15 opens the packet's second string through the game shell's
 * openUrl, and action 16 returns to pending mode 1.
 */
package unnamed;

import java.io.IOException;

public final class ResultScreen extends OrderPage {
    private String actionArg;
    private String displayText;

    public ResultScreen(MessageScreen screen, short pageId, short parentId, short style, String title) {
        super(screen, pageId, parentId, style, title);
    }

    @Override
    public void draw(CanvasPainter painter) {
        this.panel.paintContents(painter, GameView.lastAction, GameView.pendingAction);
        this.panel.setTooltipAt(2, "返回");
        this.panel.setTooltipAt(1, this.displayText);
        switch(this.panel.actionCode) {
            case 15:
                g.Gamelet.instance.openUrl(this.actionArg);
                break;
            case 16:
                this.screen.setPendingMode(1);
        }

    }

    @Override
    public void readParams(ResourceReader packet, int part) throws IOException {
        // The first string goes to both item 0 and the tooltip label; the second is kept for
        // openUrl.
        String text = packet.readUtf();
        this.displayText = text;
        this.actionArg = packet.readUtf();
        this.panel.itemById(0).setText(text);
        this.panel.itemById(1).setText(this.screen.form.itemById(0).getText());
    }
}
