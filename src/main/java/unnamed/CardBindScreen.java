/*
 * Runs a card-binding form in which panel item 1 holds the card number, item 2 the password and
 * item 5 a hint line. readParams fills the form from an incoming packet. draw reacts to the
 * panel's action code, checking lengths with validateCardInputs before it switches the screen to
 * pending mode 11. writeExtra supplies both field texts to the outgoing packet. drawSending sends
 * that packet once and then dispatches on the reply's action code or dialog result.
 */
package unnamed;

import java.io.IOException;

public final class CardBindScreen extends OrderPage {
    public CardBindScreen(MessageScreen screen, short pageId, short parentId, short style, String title) {
        super(screen, pageId, parentId, style, title);
    }

    @Override
    public void draw(CanvasPainter painter) {
        this.panel.paintContents(painter, GameView.lastAction, GameView.pendingAction);
        this.panel.setTooltipAt(2, "返回");
        // Action codes 1 and 15 submit after validation, 3 refreshes the hint for the focused
        // field, and 16 returns to pending mode 1; other codes do nothing this frame.
        switch(this.panel.actionCode) {
            case 1:
                // Only the submit item (id 3) goes on with action 1.
                if (this.panel.focusedItem.sizeCode == 3 && this.validateCardInputs()) {
                    this.screen.setPendingMode(11);
                }
                break;
            case 3:
                // readValue(193) is the field's required length, and the same value is checked in
                // validateCardInputs.
                if (this.panel.focusedItem != null) {
                    if (this.panel.focusedItem.sizeCode == 1) {
                        // Action 3 shows the required length for the focused field: item 1 is the
                        // card number, item 2 the password.
                        this.panel.itemById(5).setText("该卡卡号长度为" + this.panel.focusedItem.readValue(193) + "位");
                        if (this.panel.focusedItem.mode == 2) {
                            this.panel.focusedItem.activate();
                        }
                    }

                    if (this.panel.focusedItem.sizeCode == 2) {
                        this.panel.itemById(5).setText("该卡密码长度为" + this.panel.focusedItem.readValue(193) + "位");
                        if (this.panel.focusedItem.mode == 2) {
                            this.panel.focusedItem.activate();
                        }
                    }
                }
                break;
            case 15:
                if (this.validateCardInputs()) {
                    this.screen.setPendingMode(11);
                }
                break;
            case 16:
                this.screen.setPendingMode(1);
        }

    }

    @Override
    public void readParams(ResourceReader packet, int part) throws IOException {
        // Item 4 copies the text of the parent form's item 0, and item 0 takes the packet string
        // at position 1. Focus then starts on the card-number field.
        this.panel.itemById(4).setText(this.screen.form.itemById(0).getText());
        this.panel.itemById(0).setTextAt(packet.readUtf(), 1);
        this.panel.resetSelection();
        this.panel.itemById(1).activate();
    }

    @Override
    public void writeExtra(PacketChunk chunk) {
        // Both fields go as length-prefixed UTF-8 strings, card number first, so the receiver must
        // read them in this order.
        chunk.writeString(this.panel.itemById(1).getText());
        chunk.writeString(this.panel.itemById(2).getText());
    }

    /**
     * A required length of zero or less skips the check. For example, a required length of 16 with
     * the text "1234" fails with the card-number message. The password is checked only after the
     * card number passes, so item 5 shows at most one error. Returns true only when both fields
     * pass.
     */
    boolean validateCardInputs() {
        Widget2 cardField = this.panel.itemById(1);
        boolean valid;
        if (cardField.readValue(193) > 0 && cardField.readValue(193) != cardField.getText().length()) {
            this.panel.itemById(5).setText("卡号长度不正确");
            valid = false;
        } else {
            Widget2 passwordField = this.panel.itemById(2);
            if (passwordField.readValue(193) > 0 && passwordField.readValue(193) != passwordField.getText().length()) {
                this.panel.itemById(5).setText("密码长度不正确");
                valid = false;
            } else {
                valid = true;
            }
        }

        return valid;
    }

    @Override
    public void drawSending(CanvasPainter painter) {
        this.panel.paintContents(painter, GameView.lastAction, GameView.pendingAction);
        // The flag is cleared before sending so later frames do not send again. The packet is
        // built from this page, with writeExtra adding the field texts.
        if (this.panel.waitingResult) {
            this.panel.waitingResult = false;
            this.screen.canvas.sendPacket(MessageScreen.createPacket(0, this), 1048903, this.screen, 12, -1);
        } else {
            // Without a pending send, the last action picks the next mode. Code 50397320 moves to
            // mode 15 and sets waitingResult again, so the next frame sends the request again.
            switch(GameView.lastAction) {
                case 50331648:
                    this.screen.setPendingMode(13);
                    break;
                case 50397320:
                    this.screen.setPendingMode(15);
                    this.panel.waitingResult = true;
                    break;
                case 50397324:
                    this.screen.setPendingMode(13);
                    break;
                case 84934983:
                    // A dialog result of 0 moves to mode 12. Results 65 and 66 open a dialog
                    // showing the network task's errorDetail. Any other result cancels the message
                    // screen.
                    switch(this.screen.canvas.dialogResult) {
                        case 0:
                            this.screen.setPendingMode(12);
                            break;
                        case 65:
                            this.screen.canvas.dialogs.openWithType(65672, this.screen.canvas.net.task.errorDetail, 1, 0);
                            break;
                        case 66:
                            this.screen.canvas.dialogs.openWithType(65676, this.screen.canvas.net.task.errorDetail, 1, 0);
                            break;
                        default:
                            this.screen.canvas.messageScreen.cancel();
                    }
            }
        }

    }
}
