package unnamed;

/**
 * Packet buffer holding a type, a state, a read position and a raw byte
 * staging area.
 */
public final class Packet {

    public int state;

    public int size;

    public int position;

    public int limit;

    public byte[] data;

    public byte[] extra;

    public int cursor = 0;

    public int count;

    public int flags;

    public short x;

    public short y;

    public int type;

    public int id;

    public int offset;

    public short width;

    public short height;

    public String label;

    /**
     * Kind of the seat's last move, read with the tiles it played; 0 is a pass, and
     * GameRoomScreen.updateSeatStatus picks the animation from it.
     */
    public byte moveType;

    /**
     * Score, gold and copper won (negative: lost) in the last round, from the round's score list.
     */
    public int score;

    public int flagsBonus;

    public int countBonus;

    public Packet(int type) {
        this.type = type;
        this.state = 0;
    }

    public void reset() {
        this.position = 0;
        // Each reset drops the old buffers and gives a new 64-byte data array and an empty extra
        // array.
        this.data = new byte[64];
        this.extra = new byte[0];
        this.state = 0;
    }
}
