package unnamed;

public class Actor {
    public short tileX;
    public short tileY;
    public short[] frameIndexes;
    public short[] frameSizes;
    private byte particleTick;
    int moveStep;
    byte state;
    public short x;
    public short y;
    public byte kind;
    public short scaleX;
    public short scaleY;
    public short alpha;
    public boolean visible;
    short target;
    protected MapRenderer owner;
    short id;
    boolean dirty;
    byte phase;
    public short height;
    public short heightScale;
    public short width;
    public short widthScale;

    public Actor() {}

    public Actor(MapRenderer owner,short id){
        this.visible = true;
        this.target = -1;
        this.owner = owner;
        this.id = id;
        this.dirty = false;
        this.phase = 0;
        this.height = 16;
        this.heightScale = 16;
        this.width = 16;
        this.widthScale = 16;
    }

    public void update(){

    }

    public void onMove(int delta, int target){}

    protected void burst(int offsetX, int offsetY, int variant, int count) {
        // The tick advances once per burst, so consecutive bursts pick different offsets and
        // sprite columns.
        this.particleTick++;

        // Center origin: anchored at actor's position, offset by half-size.
        int originX = this.x + offsetX - this.width / 2;
        int originY = this.y + offsetY - this.height / 2;

        // Largest offsets from the origin.
        int maxDeltaX = this.widthScale / 2 + this.width / 2;
        // Offsets span from the origin by half the size plus half the scale, e.g. 16 and 16 give
        // 0..15 of 16ths of 16, so 0 to 15 pixels.
        int maxDeltaY = this.height / 2 + this.heightScale / 2;

        for (int i = 0; i < count; i++) {
            // Pseudo-random index.
            int varIdx = this.particleTick + i & 15;

            // Two tables of 16 nibbles giving fixed pseudo-random offsets, scaled by n/16.
            long T1 = 1830136316859001725L;
            long T2 = 1044021013500875430L;

            int dx = ((int)(T2 >> varIdx * 4 & 15L) * maxDeltaX >> 4) + originX;
            int dy = ((int)(T1 >> varIdx * 4 & 15L) * maxDeltaY >> 4) + originY;

            // Sprite column cycles through 5 cells.
            int column = (this.particleTick + this.particleTick + i) % 5;

            drawIcon(dx, dy, variant, column);
        }
    }

    public void onDraw(CanvasPainter c,int x,int y) {}

    protected void onHide(){

    }
    // Draws one 9x9 particle cell centered on (x, y).
    protected void drawIcon(int x, int y, int row, int column) {
        // The row cycles through 3 rows of the particle sheet.
        int y1 = row % 3;
        // Cells are 9 pixels square on image 146, drawn offset by 4 so (x, y) is the center.
        GameView.drawImageClipped(this.owner.imageSet.getEntry(146), x - 4, y - 4, Math.abs(column) * 9, y1 * 9, 9, 9);
    }

    public void reset(){
        this.phase = 0;
        this.state = 0;
        this.dirty = false;
    }

    public int getRadius(){
        return 8;
    }
}
