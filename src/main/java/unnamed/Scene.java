package unnamed;

import java.util.Arrays;

/**
 * Base class of every screen. GameScreen keeps one screen per layer (layerIndex 0 to 4) in its
 * panels and paints the visible ones from layer 0 up each frame, with current set to the screen
 * being painted; after the frame current is the top screen, which GameView asks for the touch
 * area under a tap.
 * A screen changes mode with setPendingMode: the mode waits until GameScreen.updateLayout calls
 * update(), which passes it through the resolveMode hook of the subclass. Mode 0 closes the
 * screen.
 * While painting, a screen registers its touch areas with setItem; the areas of one frame
 * replace those of the frame before.
 */
public abstract class Scene {
    /** No mode change is pending. */
    private static final int NO_MODE = -1;
    /** Returned by findItemAt when no area lies under the point. */
    private static final int NO_ITEM = 268435455;

    /** The screen being painted; after a frame the top one, which receives the touches. */
    public static Scene current;

    public GameScreen canvas;
    /** Slot of this screen in GameScreen.panels. */
    public byte layerIndex;
    /** Mode the screen is in; 0 when it is closed. */
    public int currentMode;
    private int pendingMode = NO_MODE;
    public boolean visible;
    /** Set by GameScreen on the top visible screen, the only one that sees the key of a frame. */
    public boolean focused;
    /** Set by GameScreen each frame when no opaque screen lies above this one. */
    public boolean onTop;
    /** Painted even when an opaque screen lies above it. */
    public boolean alwaysDraw;
    /** Kept visible by every layout update. */
    public boolean pinned;
    /**
     * The current mode covers the screens below, so GameScreen stops painting them. Cleared on
     * every mode change; resolveMode sets it for the modes that cover the whole screen.
     */
    public boolean changed;
    /** Touch phase of the last findItemAt (1 press, 2 release); GameScreen clears it after paint. */
    public int pressedArea;
    /** While this is the top screen, the back key opens the quit dialog (GameView.exitOnBack). */
    public boolean exitOnBack;
    /** Counters free for each screen's own use. */
    public int scrollX;
    public int scrollY;

    /** Touch areas, five ints each: id, x, y, width, height. */
    private int[] items = new int[5 * 32];
    private int itemCount;
    /** GameView.frameCount of the frame the areas were registered in. */
    private int itemFrame = -1;

    /**
     * The spec argument is the screen's fixed code; nothing in the client decodes it.
     */
    protected Scene(byte layerIndex, int spec, GameScreen canvas) {
        this.layerIndex = layerIndex;
        this.canvas = canvas;
    }

    /** Draws the screen and handles the key or touch of the frame in its current mode. */
    public abstract void paint(CanvasPainter graphics);

    /**
     * Called when a pending mode is applied; a subclass resets the state the mode needs and
     * returns the mode to enter. currentMode still holds the mode being left.
     */
    protected int resolveMode(int mode) {
        return mode;
    }

    /** Enters mode on the next layout update; the last call before it wins. */
    public void setPendingMode(int mode) {
        this.pendingMode = mode;
        this.canvas.dirty = true;
    }

    /** Applies a pending mode; returns false when none was pending. */
    public boolean update() {
        if (this.pendingMode == NO_MODE) {
            return false;
        }
        final int next = this.pendingMode;
        this.pendingMode = NO_MODE;
        this.changed = false;
        this.currentMode = this.resolveMode(next);
        this.visible = this.currentMode != 0;
        return true;
    }

    /** Leaves the screen: mode 0 closes it on the next layout update. */
    public void cancel() {
        this.setPendingMode(0);
    }

    /** True while this is the top visible screen. */
    public boolean isActive() {
        return this.canvas.activePanel == this;
    }

    public boolean isVisible() {
        return this.visible;
    }

    /** Called by GameScreen.resetPanels; screens with state to drop override it. */
    public void reset() {
    }

    /**
     * Registers the touch area id; an area of the same id registered in this frame gets the new
     * bounds. The first area of a new frame drops those of the frame before.
     */
    public void setItem(int id, int x, int y, int width, int height) {
        if (this.itemFrame != GameView.frameCount) {
            this.clearItems();
            this.itemFrame = GameView.frameCount;
        }
        int i = 0;
        while (i < this.itemCount && this.items[i * 5] != id) {
            ++i;
        }
        if (i == this.itemCount) {
            if (this.items.length == i * 5) {
                this.items = Arrays.copyOf(this.items, i * 10);
            }
            ++this.itemCount;
        }
        this.items[i * 5] = id;
        this.items[i * 5 + 1] = x;
        this.items[i * 5 + 2] = y;
        this.items[i * 5 + 3] = width;
        this.items[i * 5 + 4] = height;
    }

    public void clearItems() {
        this.itemCount = 0;
    }

    /**
     * Returns the id of the area of the last painted frame under (x, y), the last registered one
     * when several overlap, or 268435455; phase (1 press, 2 release) is kept in pressedArea.
     */
    public int findItemAt(int x, int y, byte phase) {
        this.pressedArea = phase;
        if (this.itemFrame != GameView.frameCount) {
            return NO_ITEM;
        }
        for (int i = this.itemCount - 1; i >= 0; --i) {
            final int left = this.items[i * 5 + 1];
            final int top = this.items[i * 5 + 2];
            if (x >= left && y >= top && x <= left + this.items[i * 5 + 3] && y <= top + this.items[i * 5 + 4]) {
                return this.items[i * 5];
            }
        }
        return NO_ITEM;
    }

    private int itemIndex(int id) {
        for (int i = 0; i < this.itemCount; ++i) {
            if (this.items[i * 5] == id) {
                return i;
            }
        }
        return -1;
    }

    /** Top of the area id, 0 when it is not registered. */
    public int areaTop(int id) {
        final int i = this.itemIndex(id);
        return i < 0 ? 0 : this.items[i * 5 + 2];
    }

    /** Height of the area id, 0 when it is not registered. */
    public int areaHeight(int id) {
        final int i = this.itemIndex(id);
        return i < 0 ? 0 : this.items[i * 5 + 4];
    }

    /**
     * Decodes the key of this frame when it is an area id of the family base: returns
     * GameView.lastAction & valueMask when (lastAction & mask) == base, else -1.
     */
    public int maskedValue(int base, int mask, int valueMask) {
        if ((GameView.lastAction & mask) == base) {
            return GameView.lastAction & valueMask;
        }
        return -1;
    }

    /** Draws the left soft-key label. */
    public static void showLeftText(String text, int color) {
        GameView.graphics.setColor(color);
        GameView.graphics.drawString(text, Display.messageX, Display.messageY, 20);
    }

    /** Draws the right soft-key label. */
    public static void drawTextRight(String text, int color) {
        GameView.graphics.setColor(color);
        GameView.graphics.drawString(text, Display.width - Display.messageX, Display.messageY, 24);
    }

    /** Draws the centre soft-key label. */
    public static void showCenterText(String text, int color) {
        GameView.graphics.setColor(color);
        GameView.graphics.drawString(text, Display.width >> 1, Display.messageY, 17);
    }
}
