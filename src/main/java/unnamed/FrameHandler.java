/*
 * Drives the frame loop through the Android message queue: scheduleFrame drops any pending message
 * before posting one, so at most one frame waits, and each delivered message runs a frame and then
 * requests a redraw.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

final class FrameHandler extends Handler {
    private GameView view;

    FrameHandler(GameView view) {
        this.view = view;
    }

    public void scheduleFrame(long delayMillis) {
        this.removeMessages(0);
        if (delayMillis <= 0L) {
            this.sendMessage(this.obtainMessage(0));
        } else {
            this.sendMessageDelayed(this.obtainMessage(0), delayMillis);
        }

    }

    @Override
    public void handleMessage(Message message) {
        this.view.runFrame();
        this.view.invalidate();
    }
}
