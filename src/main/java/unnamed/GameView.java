/*
 * Hosts the game on an Android View. A FrameHandler calls runFrame every 35 ms, and at most once
 * per 70 ms runFrame paints the GameScreen into an offscreen bitmap that onDraw then scales onto
 * the view. Touch, key and fling input is folded into shared static fields (downKey, upKey,
 * pendingAction, touch position), and runFrame consumes them once per logic frame, with 268435455
 * meaning "none". Static helpers also give table-based sine and cosine, a fixed-point square root,
 * geometry tests, random numbers, background music control and a 1024-byte save area kept through
 * PreferenceCounter, which loadMemory must fill before use.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import g.Gamelet;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

public final class GameView extends View implements GestureDetector.OnGestureListener, View.OnTouchListener {
    private static Random random;
    /**
     * Copied from downKey once per logic frame in runFrame, and downKey is then cleared, so a
     * press appears here for a single frame.
     */
    public static int lastAction;
    /**
     * Set by key presses and to the item under a touch press; cleared by touches, flings, reset,
     * and after a frame that follows a release.
     */
    public static int pendingAction;
    /**
     * Logic frames since the last key, touch or fling; every kind of input resets it to 0.
     */
    public static int idleFrames;
    public static CanvasPainter graphics;
    public static boolean exitOnBack;
    /**
     * Font set on graphics before every logic frame.
     */
    public static final TextMeasurer pool = new TextMeasurer(16);
    /**
     * Set by key releases and by taps released over an item; runFrame clears it together with
     * pendingAction.
     */
    private static int upKey;
    /**
     * Latest press or released item, waiting for the next logic frame to copy it into lastAction.
     */
    private static int downKey;
    private static boolean exitRequested;
    public static int touchX;
    public static int touchY;
    /**
     * True from a touch press until the end of the next logic frame.
     */
    public static boolean touchPending;
    private Matrix scaleMatrix;
    private static SoundPlayer backgroundSound;
    /**
     * 91 entries for 0..90 degrees, filled by loadTables and folded by sin and cos for other
     * quadrants.
     */
    private static int[] sinTable;
    private static int[] cosTable;
    public static int frameCount;
    /**
     * 0 makes playSound do nothing and stops runFrame from restarting music.
     */
    public static int soundLevel = 100;
    /**
     * Save area addressed by the bit-packed positions of readInt, writeInt, readString and
     * writeString; null until loadMemory runs.
     */
    private static byte[] saveBuffer;
    private static boolean paused;
    /**
     * Indexed by the fling sector 0..8; the first and last entries are equal, so angles just
     * either side of ±π give the same value.
     */
    private static int[] directionMap = new int[]{21, 19, 19, 22, 22, 20, 20, 21, 21};
    /**
     * Set by pause so that, once unpaused, runFrame restarts the kept track; playSound clears it
     * on success.
     */
    private static boolean soundReady;
    private static boolean soundPlaying;
    private float scale;
    /**
     * When set, the next fling only clears it and produces no direction.
     */
    public static boolean flingSuppressed = false;
    private GestureDetector gestureDetector;
    /**
     * Calls back into runFrame and invalidate on the UI thread.
     */
    private FrameHandler frameTimer = new FrameHandler(this);
    private long lastFrameTime = 0L;
    private GameScreen scene;
    /**
     * Offscreen bitmap of Display.width × Display.height; all painting goes here and onDraw only
     * copies it.
     */
    private static BitmapImage backImage;
    private static CanvasPainter imageGraphics;
    private static CanvasPainter viewCanvas;
    /**
     * Set by onScroll or onFling so that the release ending the gesture does not select an item.
     */
    private boolean gestureActive = false;

    public GameView(Context context) {
        super(context);
        setFocusable(true);
        CanvasPainter.initRotations();
        this.scale = Gamelet.computeScale();
        Gamelet.displayInfo = Gamelet.displayInfo + ",ss:" + this.scale;
        this.setKeepScreenOn(true);
        this.scene = new GameScreen();
        // 268435455 is the "no key / no item" value that the rest of the class compares against.
        lastAction = 268435455;
        pendingAction = 268435455;
        upKey = 268435455;
        downKey = 268435455;
        idleFrames = 0;
        exitRequested = false;
        random = new Random(System.currentTimeMillis());
        this.scaleMatrix = new Matrix();
        // The bitmap is drawn at scaleFactor/scale (or 1/scale), the inverse of onTouch
        // multiplying by scale and the touch handlers dividing by scaleFactor; e.g. scale 2 with
        // scaleFactor 1 draws the bitmap at half size and turns raw x 300 into game x 600.
        if (GameConstants.scaleFactor > 1) {
            this.scaleMatrix.setScale((float) GameConstants.scaleFactor / this.scale, (float) GameConstants.scaleFactor / this.scale);
        } else {
            this.scaleMatrix.setScale(1.0F / this.scale, 1.0F / this.scale);
        }

        backImage = BitmapImage.createBlank(Display.width, Display.height);
        imageGraphics = backImage.toPainter();
        this.gestureDetector = new GestureDetector(Gamelet.instance, this);
        this.setOnTouchListener(this);
    }

    public static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    /**
     * E.g. nextIndex(4, 5, true) is 0 and nextIndex(4, 5, false) stays 4; prevIndex mirrors this
     * at 0.
     */
    public static int nextIndex(int index, int count, boolean wrap) {
        int next = index + 1;
        if (next >= count) {
            if (wrap) {
                next = 0;
            } else {
                next = count - 1;
            }
        }

        return next;
    }

    /**
     * Returns floor(sqrt(value × 2^20)), the square root with 10 fractional bits. It extracts one
     * result bit per step from the 32 two-bit groups of the shifted value, top first; e.g. 4 gives
     * 2048 (2.0 × 1024) and 2 gives 1448.
     */
    public static final long isqrt(long value) {
        long root = 0L;
        long bits = value << 20;
        long remainder = 0L;

        for (int i = 0; i < 32; ++i) {
            root <<= 1;
            remainder = (remainder << 2) + (bits >>> 62);
            bits <<= 2;
            long trial = (root << 1) + 1L;
            if (trial <= remainder) {
                remainder -= trial;
                ++root;
            }
        }

        return (int) root;
    }

    public static void requestExit() {
        exitRequested = true;
    }

    /**
     * Only the index part of bitPos (bitPos >> 4) is used, and indexes at or past 1024 are
     * ignored.
     */
    public static void writeByte(byte b, int bitPos) {
        int idx = bitPos >> 4;
        if (idx < 1024) {
            saveBuffer[idx] = b;
        }
    }

    public static void drawImage(BitmapImage img, int x, int y, int anchor) {
        graphics.drawImageRotated(img, x, y, 20, anchor);
    }

    public static void drawImageAt(BitmapImage img, int x, int y, int degrees, int flip) {
        graphics.drawImageRotated(img, x, y, degrees, flip);
    }

    /**
     * Draws the w×h region of img starting at (srcX, srcY) at (destX, destY) by clipping to the
     * destination and offsetting the whole image. It then resets the clip to the full screen, so
     * any earlier clip is lost.
     */
    public static void drawImageClipped(BitmapImage img, int destX, int destY, int srcX, int srcY, int w, int h) {
        graphics.clipRect(destX, destY, w, h);
        graphics.drawImageAligned(img, destX - srcX, destY - srcY, 20);
        graphics.clipRect(0, 0, Display.width, Display.height);
    }

    /**
     * With soundLevel 0 nothing happens, and current music is not stopped either. Otherwise the
     * current track is released first, backgroundSound is replaced only when both load and play
     * succeed, and an exception leaves no music playing.
     */
    public static void playSound(SoundPlayer sp) {
        if (soundLevel != 0) {
            stopSound();
            if (sp != null) {
                try {
                    if (sp.load() && sp.play()) {
                        backgroundSound = sp;
                        soundPlaying = true;
                        soundReady = false;
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Reads 91 unsigned 16-bit sine values for 0..90 degrees, then 90 cosine values. The last
     * cosine slot is set here rather than read, so the stream must supply 181 shorts (362 bytes).
     */
    public static void loadTables(DataInputStream ds) throws IOException {
        sinTable = new int[91];
        cosTable = new int[91];

        int i;
        for (i = 0; i < 91; ++i) {
            sinTable[i] = ds.readUnsignedShort();
        }

        for (i = 0; i < 90; ++i) {
            cosTable[i] = ds.readUnsignedShort();
        }

        cosTable[90] = Integer.MAX_VALUE;
    }

    /**
     * startIdx is the index part of bitPos plus pad. After the copy, the rest of the maxLen-byte
     * field is zero-filled so readString stops there; e.g. "ab" with maxLen 4 fills the field with
     * 'a', 'b', 0, 0. getBytes uses the platform default charset.
     */
    public static void writeString(String s, int bitPos, int pad, int maxLen) {
        // Bytes beyond maxLen, or past the end of the buffer, are dropped.
        int startIdx = (bitPos >> 4) + pad;
        byte[] b = s.getBytes();
        int count = Math.min(startIdx + Math.min(b.length, maxLen), saveBuffer.length);
        int i = startIdx;

        int idx;
        for (idx = 0; i < count; ++idx) {
            saveBuffer[i] = b[idx];
            ++i;
        }

        count = Math.min(startIdx + maxLen, saveBuffer.length);

        for (; i < count; ++i) {
            saveBuffer[i] = 0;
        }

    }

    /**
     * Half-open rectangle: the left and top edges are inside, the right and bottom edges outside.
     */
    public static boolean pointInRect(int px, int py, int rx, int ry, int rw, int rh) {
        return px < rx ? false : py < ry ? false : px >= rx + rw ? false : py < ry + rh;
    }

    /**
     * Edges are inclusive, so rectangles that only touch count as intersecting; e.g. (0,0,10,10)
     * and (10,0,5,5) return true.
     */
    public static boolean rectIntersects(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        return ax + aw < bx ? false : ay + ah < by ? false : bx + bw < ax ? false : by + bh >= ay;
    }

    public static int prevIndex(int index, int count, boolean wrap) {
        int prev = index - 1;
        if (prev < 0) {
            if (wrap) {
                prev = count - 1;
            } else {
                prev = 0;
            }
        }

        return prev;
    }

    /**
     * bitPos packs a base index (bits 4 and up) and a byte width (low 4 bits, 0–15), and size
     * picks the element, so the value goes at base + size × width, least significant byte first.
     * E.g. bitPos (100 << 4) | 2 = 1602 with size 3 writes two bytes at 106 and 107. Bytes at or
     * past index 1024 are skipped.
     */
    public static void writeInt(int value, int bitPos, int size) {
        int byteCount = bitPos & 0xF;
        int idx = (bitPos >> 4) + size * byteCount;
        if (idx < 1024) {
            int i = 0;

            for (int pos = idx; pos < 1024 && i < byteCount; ++i) {
                saveBuffer[pos] = (byte) (value & 0xFF);
                value >>= 8;
                ++pos;
            }
        }

    }

    public static void drawImageAlpha(BitmapImage img, int x, int y, int degrees) {
        graphics.drawImageRotated(img, x, y, degrees, 2);
    }

    /**
     * Uses the same field layout as writeString and stops at the first zero byte or after maxLen
     * bytes; an empty field gives "". Bytes are decoded with the platform default charset.
     */
    public static String readString(int bitPos, int pad, int maxLen) {
        int startIdx = (bitPos >> 4) + pad;
        int endIdx = startIdx + maxLen;
        int i = startIdx;

        int length;
        for (length = 0; i < endIdx && saveBuffer[i] != 0; ++length) {
            ++i;
        }

        return length == 0 ? "" : new String(saveBuffer, startIdx, length);
    }

    public static void fillScreen(int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, Display.width, Display.height);
    }

    public static void drawImageMode1(BitmapImage img, int x, int y, int degrees) {
        graphics.drawImageRotated(img, x, y, degrees, 1);
    }

    /**
     * Maps any angle into 0..359, e.g. -30 to 330 and 725 to 5. The loop is needed because % keeps
     * the sign of a negative operand.
     */
    public static int normalizeAngle(int deg) {
        while (deg < 0) {
            deg += 360;
        }

        deg %= 360;
        return deg;
    }

    /**
     * Inclusive at both ends: randomRange(3, 5) takes the absolute random value mod 3 and adds 3.
     */
    public static int randomRange(int min, int max) {
        return Math.abs(random.nextInt()) % (max - min + 1) + min;
    }

    /**
     * Folds the angle into the first quadrant by sine symmetry, e.g. sin(120) = sinTable[60] and
     * sin(210) = -sinTable[30]. Expects 0..359 as given by normalizeAngle; 360 or more returns 0.
     */
    public static int sin(int angle) {
        int result;
        switch (angle / 90) {
            case 0:
                result = sinTable[angle];
                break;
            case 1:
                result = sinTable[180 - angle];
                break;
            case 2:
                result = -sinTable[angle - 180];
                break;
            case 3:
                result = -sinTable[360 - angle];
                break;
            default:
                result = 0;
        }

        return result;
    }

    /**
     * True only when every bit of mask is set in value; a mask of 0 is always true.
     */
    public static boolean hasBit(int value, int mask) {
        return (value & mask) == mask;
    }

    /**
     * Same folding as sin using cos(a) = sin(90 − a); e.g. cos(120) = -sinTable[30] and cos(300) =
     * sinTable[30].
     */
    public static int cos(int angle) {
        int result;
        switch (angle / 90) {
            case 0:
                result = sinTable[90 - angle];
                break;
            case 1:
                result = -sinTable[angle - 90];
                break;
            case 2:
                result = -sinTable[270 - angle];
                break;
            case 3:
                result = sinTable[angle - 270];
                break;
            default:
                result = 0;
        }

        return result;
    }

    /**
     * Reverses writeInt with the same bitPos/size addressing. Bytes are combined least significant
     * first without sign extension, so a 2-byte field holding 0xFF, 0xFF reads 65535. If the start
     * index is 1024 or more, the result is 0.
     */
    public static int readInt(int bitPos, int size) {
        int result = 0;
        int byteCount = bitPos & 15;
        int idx = (bitPos >> 4) + size * byteCount;
        if (idx >= 1024) {
            result = 0;
        } else {
            for (int i = 0; idx < 1024 && i < byteCount; ++i) {
                result |= (saveBuffer[idx] & 255) << (i << 3);
                ++idx;
            }
        }

        return result;
    }

    /**
     * Clears soundPlaying even when no track exists. Because it also nulls backgroundSound, pause
     * saves the reference beforehand and restores it.
     */
    public static void stopSound() {
        if (backgroundSound != null) {
            try {
                backgroundSound.release();
            } catch (Exception e) {
            }

            backgroundSound = null;
        }

        soundPlaying = false;
    }

    public static int nextRandom() {
        return Math.abs(random.nextInt());
    }

    /**
     * Writes the whole save area as record 1 of the "mmo1_v5" store; failures are ignored.
     */
    public static void saveMemory() {
        try {
            PreferenceCounter ps = PreferenceCounter.open("mmo1_v5");
            if (ps != null) {
                ps.save(1, saveBuffer, 0, saveBuffer.length);
            }
        } catch (Exception e) {
        }

    }

    /**
     * When the store has no records yet, a zeroed 1024-byte area is created and appended so that
     * the store is no longer empty; otherwise record 1 is loaded. If the store cannot be opened,
     * saveBuffer keeps its previous value.
     */
    public static void loadMemory() {
        try {
            PreferenceCounter ps = PreferenceCounter.open("mmo1_v5");
            if (ps != null) {
                if (ps.getCounter() == 0) {
                    saveBuffer = null;
                    saveBuffer = new byte[1024];
                    ps.append(saveBuffer, 0, 1024);
                } else {
                    saveBuffer = null;
                    saveBuffer = ps.load(1);
                }
            }
        } catch (Exception e) {
        }

    }

    /**
     * A press sets both downKey, which the next logic frame moves into lastAction, and
     * pendingAction.
     */
    public void keyPressed(int keyCode) {
        downKey = keyCode;
        pendingAction = keyCode;
        idleFrames = 0;
    }

    /**
     * Coordinates arrive already multiplied by scale; when scaleFactor > 1 and the point lies
     * within the screen, they are divided down to game pixels. A press clears key state, unpauses,
     * and makes pendingAction the item under the finger (findItemAt mode 1) when there is one.
     */
    protected void touchPressed(int x, int y) {
        if (GameConstants.scaleFactor > 1 && x < Display.screenWidth && y < Display.screenHeight) {
            x /= GameConstants.scaleFactor;
            y /= GameConstants.scaleFactor;
        }

        idleFrames = 0;
        touchX = x;
        touchY = y;
        touchPending = true;
        downKey = 268435455;
        pendingAction = 268435455;
        paused = false;
        if (Scene.current != null) {
            int index = Scene.current.findItemAt(x, y, (byte) 1);
            if (index != 268435455) {
                pendingAction = index;
            }
        }

    }

    public void runFrame() {
        // After requestExit, the next tick releases the music and finishes the activity without
        // scheduling another frame.
        if (exitRequested) {
            stopSound();
            Gamelet.instance.finish();
        } else {
            try {
                long now = System.currentTimeMillis();
                // Game logic runs at most once per 70 ms, although the timer fires every 35 ms;
                // tickConnection and the reschedule run on every tick.
                if (now >= this.lastFrameTime + 70L) {
                    this.lastFrameTime = now;
                    // All drawing helpers go through graphics, which is bound to the offscreen
                    // painter here on the first logic frame.
                    if (graphics == null) {
                        graphics = imageGraphics;
                        graphics.setFont(pool);
                    }

                    graphics.clipRect(0, 0, Display.width, Display.height);
                    graphics.setFont(pool);
                    this.scene.updateLayout();
                    // Restarts the track that pause kept, once the game is unpaused; because
                    // playSound clears soundReady, this happens only once.
                    if (!paused && soundLevel != 0 && backgroundSound != null && soundPlaying && soundReady) {
                        playSound(backgroundSound);
                    }

                    // Moving downKey into lastAction and then clearing it means each press, fling
                    // or released item is seen by a single logic frame.
                    lastAction = downKey;
                    downKey = 268435455;
                    ++frameCount;
                    this.scene.paint(graphics);
                    touchPending = false;
                    ++idleFrames;
                    // After a frame has seen a key or tap release, upKey and pendingAction are
                    // both cleared.
                    if (upKey != 268435455) {
                        upKey = 268435455;
                        pendingAction = 268435455;
                    }
                }

                // Runs on every 35 ms tick. An exception anywhere above skips the scheduleFrame
                // call, and runFrame has no other place that posts the next tick.
                this.scene.tickConnection();
                this.frameTimer.scheduleFrame(35L);
            } catch (Exception e) {
            }

        }
    }

    public void keyReleased(int keyCode) {
        upKey = keyCode;
    }

    /**
     * Applies the same scaling as touchPressed and only updates the position.
     */
    protected void touchMoved(int x, int y) {
        if (GameConstants.scaleFactor > 1 && x < Display.screenWidth && y < Display.screenHeight) {
            x /= GameConstants.scaleFactor;
            y /= GameConstants.scaleFactor;
        }

        touchX = x;
        touchY = y;
    }

    public void resume() {
        paused = false;
    }

    protected void touchReleased(int x, int y) {
        // When a scroll or fling was recognised during this touch, the release is swallowed and
        // the flag is reset.
        if (this.gestureActive) {
            upKey = 268435455;
            gestureActive = false;
        } else {
            if (GameConstants.scaleFactor > 1 && x < Display.screenWidth && y < Display.screenHeight) {
                x /= GameConstants.scaleFactor;
                y /= GameConstants.scaleFactor;
            }

            // The item under the finger (findItemAt mode 2) becomes upKey, and also downKey so
            // that the next frame reports it in lastAction.
            if (Scene.current != null) {
                upKey = Scene.current.findItemAt(x, y, (byte) 2);
                if (upKey != 268435455) {
                    downKey = upKey;
                }
            }

        }
    }

    /**
     * stopSound nulls backgroundSound and clears soundPlaying, so both are put back afterwards.
     * With soundReady set, the first logic frame after resume reloads and restarts the same track.
     */
    public void pause() {
        paused = true;
        soundReady = true;
        if (soundPlaying) {
            SoundPlayer sp = backgroundSound;
            stopSound();
            backgroundSound = sp;
            soundPlaying = true;
        }

    }

    public void reset() {
        downKey = 268435455;
        lastAction = 268435455;
        pendingAction = 268435455;
        upKey = 268435455;
        idleFrames = 0;
        // -1 marks that there is no touch position.
        touchX = -1;
        touchY = -1;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    /**
     * Copies the bitmap painted by runFrame onto the view through scaleMatrix; viewCanvas wraps
     * only the first canvas it receives.
     */
    @Override
    public void onDraw(Canvas canvas) {
        if (viewCanvas == null) {
            viewCanvas = new CanvasPainter(canvas);
        }

        canvas.drawBitmap(backImage.getBitmap(), this.scaleMatrix, null);
    }

    @Override
    public boolean onFling(MotionEvent ev1, MotionEvent ev2, float velocityX, float velocityY) {
        this.gestureActive = true;
        if (flingSuppressed) {
            flingSuppressed = false;
        } else {
            String firstText = "E1:" + ev1.getX() + "," + ev1.getY();
            String secondText = "E2:" + ev2.getX() + "," + ev2.getY();
            // atan2 works in screen coordinates, where y grows downward, and returns -π..π. The
            // sector (angle + π) × 4 / π is therefore 0..8, with 8 only at exactly π. E.g. a
            // rightward fling gives angle 0, sector 4 and directionMap[4] = 22; a leftward one
            // gives sector 0 or 8, which both map to 21.
            double angle = Math.atan2((double) (ev2.getY() - ev1.getY()), (double) (ev2.getX() - ev1.getX()));
            int sector = (int) ((angle + 3.141592653589793D) * 4.0D / 3.141592653589793D);
            downKey = directionMap[sector];
            pendingAction = 268435455;
            idleFrames = 0;
        }

        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        this.keyPressed(keyCode);
        // Every key is recorded and consumed; with exitOnBack set, code 4 also stops the game
        // loop.
        if (keyCode == 4 && exitOnBack) {
            Gamelet.stopGameLoop();
        }

        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        this.keyReleased(keyCode);
        return true;
    }

    @Override
    public void onLongPress(MotionEvent event) {
    }

    /**
     * Marks the touch as a gesture so that its release selects nothing; returning false leaves the
     * scroll unconsumed.
     */
    @Override
    public boolean onScroll(MotionEvent ev1, MotionEvent ev2, float distanceX, float distanceY) {
        this.gestureActive = true;
        return false;
    }

    @Override
    public void onShowPress(MotionEvent event) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Raw screen coordinates are scaled before the press, move and release handlers run. The
        // event reaches the gesture detector only afterwards, so a fling recognised on a release
        // sets gestureActive after touchReleased has already handled that release.
        int x = (int) (event.getRawX() * this.scale);
        int y = (int) (event.getRawY() * this.scale);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchPressed(x, y);
                break;
            case MotionEvent.ACTION_UP:
                touchReleased(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                touchMoved(x, y);
                break;
        }
        return this.gestureDetector.onTouchEvent(event);
    }

    /**
     * Claims every event; the real handling happens in onTouch, which Android calls before this
     * method.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }
}
