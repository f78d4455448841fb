/*
 * Plays one animation from a ModelData and draws it. setAction picks a row of frameData.shapes and
 * restarts at frame 0, advanceFrame steps the frame within that row, and getFrame turns the frame
 * into a group index of frameData.groups. drawAligned then draws every part of that group from the
 * spriteBank image at imageBase, moving parts and their flip codes by an alignment code from 1 to
 * 7. The static createStream opens a connection chosen by the URL scheme.
 */
package unnamed;

import java.io.IOException;
import java.net.URL;

public class AnimatedSprite {
    int imageBase;
    int action;
    int frame;
    public int offsetX;
    public int offsetY;
    public int speed;
    public byte flipX;
    public byte flipY;
    public int state;
    public byte layer;
    ModelData frameData;
    boolean active;
    BattleScreen resources;
    public boolean paused;

    public AnimatedSprite() {
    }

    public AnimatedSprite(BattleScreen resources) {
        this.active = true;
        this.resources = resources;
        this.paused = false;
    }

    // --- Network --- 
    public static ConnectionHandle createStream(String url) throws IOException {
        int colonIndex = url.indexOf(':');
        if (colonIndex <= 0) {
            throw new IOException("Unknow Protocol");
        }

        String scheme = url.substring(0, colonIndex).toLowerCase();
        if ("socket".equals(scheme)) {
            return new SocketConnection(url);
        }
        if ("sms".equals(scheme)) {
            return new SmsSender(url);
        }

        // Any other scheme goes to java.net.URL, which throws MalformedURLException, an
        // IOException, for a protocol it does not know.
        return new HttpChannel(new URL(url));
    }

    // --- Animation ---
    public boolean advanceFrame() {
        // Returns true when the frame lands on the last one: with 4 frames, 2 becomes 3 and gives
        // true, while 3 wraps to 0 and gives false. With 0 frames it returns before the modulo,
        // which avoids a division by zero, and the frame keeps growing.
        frame++;
        int count = getFrameCount();
        if (count == 0) {
            return false;
        }
        frame %= count;
        return frame == count - 1;
    }

    public int getFrame() {
        if (hasLoop()) {
            // A looping row holds two values per frame, and the group index is the first of each
            // pair, so frame 2 reads index 8.
            return frameData.shapes[action][(frame * 2) + 4];
        }
        int idx = frame + 4;
        // A frame past the end of a row that does not loop falls back to group 0.
        if (idx >= frameData.shapes[action].length) {
            return 0;
        }
        return frameData.shapes[action][idx];
    }

    public int getFrameCount() {
        return frameData.shapes[action][1];
    }

    public boolean hasLoop() {
        return frameData.shapes[action][2] == 1;
    }

    // --- Rendering ---
    public void draw(CanvasPainter painter, int x, int y, boolean refFlip) {
        drawAligned(painter, x, y, refFlip, 0);
    }

    public void drawAligned(CanvasPainter painter, int x, int y, boolean refFlip, int alignment) {
        if (painter == null) {
            throw new NullPointerException();
        }
        if (!this.active) {
            return;
        }

        painter.getClipLeft();
        painter.getClipTop();
        painter.getClipWidth();
        painter.getClipHeight();

        // Column 3 of the action row gives the alignment used when the caller passes 0.
        int effectiveFlip = getDelay();
        if (alignment == 0) {
            alignment = effectiveFlip;
        }

        if (alignment == 0) {
            int f = getFrame();
            // Each group row holds its part count at index 1; the parts start at index 8, four
            // ints each: box index, x offset, y offset and flip.
            for (int i = 0, idx = 8; i < frameData.groups[f][1]; i++, idx += 4) {
                int boxIdx = frameData.groups[f][idx + 0];
                int px = frameData.groups[f][idx + 1] + x;
                int py = frameData.groups[f][idx + 2] + y;
                int flip = frameData.groups[f][idx + 3];

                int bx = frameData.boxes[boxIdx][0];
                int by = frameData.boxes[boxIdx][1];
                int bw = frameData.boxes[boxIdx][2];
                int bh = frameData.boxes[boxIdx][3];

                if (refFlip) {
                    // Stretches only the horizontal offset by the integer Display.width / 128, so
                    // a width of 240 gives 1 and 256 gives 2.
                    px = x + ((px - x) * (Display.width / 128));
                }
                ModelData.draw(painter, resources.spriteBank.getEntry(imageBase), bx, by, bw, bh, flip, px, py, 20);
            }
        } else {
            int f = getFrame();
            for (int i = 0, idx = 8; i < frameData.groups[f][1]; i++, idx += 4) {
                int boxIdx = frameData.groups[f][idx + 0];
                int rawX = frameData.groups[f][idx + 1] + x;
                int rawY = frameData.groups[f][idx + 2] + y;
                int flip = frameData.groups[f][idx + 3];

                int bx = frameData.boxes[boxIdx][0];
                int by = frameData.boxes[boxIdx][1];
                int bw = frameData.boxes[boxIdx][2];
                int bh = frameData.boxes[boxIdx][3];

                int dx = x - rawX;
                int dy = y - rawY;

                int px = rawX;
                int py = rawY;
                // The part's own flip is combined with the alignment through the table, so rotated
                // parts also turn their image.
                int resolvedFlip = ModelData.symmetryTable[flip][alignment];

                // Cases 1 to 3 mirror a part around the anchor, so in case 2 a part at x offset 3
                // with width 10 lands at x - 13. Cases 4 to 7 swap the axes, so bh gives the x
                // extent and bw the y extent.
                switch (alignment) {
                    case 1:
                        py = y - (bh - dy);
                        break;
                    case 2:
                        px = x - (bw - dx);
                        break;
                    case 3:
                        px = x - (bw - dx);
                        py = y - (bh - dy);
                        break;
                    case 4:
                        py = y - dx;
                        px = x - dy;
                        break;
                    case 5:
                        py = y - dx;
                        px = x - (bh - dy);
                        break;
                    case 6:
                        py = y - (bw - dx);
                        px = x - dy;
                        break;
                    case 7:
                        py = y - (bw - dx);
                        px = x - (bh - dy);
                        break;
                }

                if (refFlip) {
                    px = (px - x) * (Display.width / 128) + x;
                }
                ModelData.draw(painter, resources.spriteBank.getEntry(imageBase), bx, by, bw, bh, resolvedFlip, px, py, 20);
            }
        }
    }

    protected void reset() {
    }

    public int getDelay() {
        return frameData.shapes[action][3];
    }

    public void setAction(int animId) {
        // An id out of range is ignored, and the current action and frame stay as they are.
        if (animId < 0 || animId >= frameData.getShapeCount()) {
            return;
        }
        action = animId;
        frame = 0;
    }

    public void setFrame(int frameIdx) {
        // Frames out of range are ignored in the same way.
        if (frameIdx < 0 || frameIdx >= getFrameCount()) {
            return;
        }
        frame = frameIdx;
    }

    public int getFrameCountOf(int actionIdx) {
        return frameData.shapes[actionIdx][1];
    }
}
