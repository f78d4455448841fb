/*
 * Holds one formation record read from a binary stream: a header (type, slots, level, variant,
 * packed sizes) plus parallel per-part arrays. The stream constructor fills everything in one
 * pass. getWidth and getHeight unpack the sizes byte. isAvailable checks a BattleUnit array,
 * indexed by the stored slot numbers, for units that are moving or have a move pending.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class FormationData {


    public byte type;
    public byte partCount;
    /**
     * Index into the BattleUnit array passed to isAvailable; that unit may be moving but must not
     * have a move pending.
     */
    public byte actorSlot;
    public byte targetSlot;
    public int  level;
    public byte variant;
    // 低4位（packedSizes & 0xF）加 4 即为 getWidth()
    // 高4位（packedSizes >> 4）即为 getHeight()
    private byte packedSizes;
    /**
     * Parallel arrays, each partCount long; partUnits holds BattleUnit indexes that isAvailable
     * requires to be idle.
     */
    public byte[] partTypes;
    public byte[] partUnits;
    public int[]  partValues;
    public byte[] partOffsetX;
    public byte[] partOffsetY;

    public FormationData() {
        type = 0;
        partCount = 0;
    }


    /**
     * The field order here is the stream format: type, actor slot, targetSlot, level (an int), variant,
     * sizes, count, then 8 bytes per part.
     */
    public FormationData(DataInputStream in) throws IOException {
        type        = in.readByte();
        actorSlot   = in.readByte();
        targetSlot  = in.readByte();
        level       = in.readInt();
        variant     = in.readByte();
        packedSizes = in.readByte();
        // partCount is a signed byte, so a stream value above 127 is negative and the allocations
        // below throw NegativeArraySizeException.
        partCount   = in.readByte();

        partTypes   = new byte[partCount];
        partUnits   = new byte[partCount];
        partValues  = new int[partCount];
        partOffsetX = new byte[partCount];
        partOffsetY = new byte[partCount];

        // Parts are interleaved, 8 bytes each: type, unit, a 4-byte value, then the two offsets.
        for (int i = 0; i < partCount; i++) {
            partTypes[i]   = in.readByte();
            partUnits[i]   = in.readByte();
            partValues[i]  = in.readInt();
            partOffsetX[i] = in.readByte();
            partOffsetY[i] = in.readByte();
        }
    }

    public int getWidth() {
        // Ranges from 4 to 19; e.g. packedSizes 0x35 yields 5 + 4 = 9.
        return (packedSizes & 0xF) + 4;
    }

    boolean isAvailable(BattleUnit[] units) {
        // 如果type等于6，检查units数组中所有元素的isMoving()和isMovePending()方法
        if (this.type == 6) {
            // Type 6 requires every unit in the array to be idle, not only the listed parts.
            for (int i = 0; i < units.length; i++) {
                if (units[i].isMoving() || units[i].isMovePending()) {
                    // 如果有任何一个元素的isMoving()或isMovePending()方法返回true，则返回false
                    return false;
                }
            }
        }
        // 如果type不等于6
        else {
            // 如果units数组中leadPart元素的isMovePending()方法返回true，则返回false
            if (units[actorSlot].isMovePending()) {
                return false;
            }
            // 检查partUnits所指元素的isMoving()和isMovePending()方法
            for (int i = 0; i < partUnits.length; i++) {
                if (units[partUnits[i]].isMoving() || units[partUnits[i]].isMovePending()) {
                    // 如果有任何一个元素的isMoving()或isMovePending()方法返回true，则返回false
                    return false;
                }
            }
        }
        // 如果上述条件均未满足，则返回true
        return true;
    }

    public int getHeight() {
        // The 0xFF mask stops sign extension: a stored 0xA2 is the byte -94, and -94 >> 4 would be
        // -6, while 162 >> 4 gives 10.
        return (packedSizes & 0xFF) >> 4;
    }

    public boolean isSpecial() {
        return type == 6 && level > 10;
    }
}
