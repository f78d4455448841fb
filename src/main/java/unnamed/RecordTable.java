/*
 * Holds a typed table in memory: each column is a String, byte, short, int or long. Values of each
 * type live in one flat row-major array, so a cell sits at typeCount * row + slot. The byte[]
 * constructor gives every column its slot within its type, and the long constructor first unpacks
 * those types at 3 bits per column. allocate or resize then set the row count, and readRows or
 * readRow fill cells from a stream in column order. Typed getters, setters and searches address
 * cells by table column number, and each assumes the column has its type.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class RecordTable {
    // 分别存储每种数据类型值的数组（按行展开）
    private byte[]   byteColumns;
    private short[]  shortColumns;
    private int[]    intColumns;
    private long[]   longColumns;
    private String[] stringColumns;

    // 分别存储每种数据类型的列数
    private byte byteCount  = 0;
    private byte shortCount = 0;
    private byte intCount   = 0;
    private byte longCount  = 0;
    private byte stringCount= 0;

    // 每一列数据的类型：0=String, 1=byte, 2=short, 3=int, 4=long
    private byte[] columnTypes;

    // columnIndex[i] 表示第 i 列在其类型对应数组中的列序号。
    // 例如列类型为 [2,1,2,1]（short, byte, short, byte）时，columnIndex = [0,0,1,1]。
    private byte[] columnIndex;
    private int    columnCount;
    /**
     * Number of rows the arrays are sized for; readRows reads exactly this many rows.
     */
    public  int    rowCount;

    /**
     * 构造函数
     */
    RecordTable() {
    }

    public RecordTable(long columnFormat, int columnCount) {
        // A long holds at most 21 three-bit fields, so this form describes up to 21 columns.
        this(splitLowBits(columnFormat, columnCount));
    }

    public RecordTable(byte[] columnTypes) {

        this.columnTypes = columnTypes;
        columnIndex = new byte[columnTypes.length];

        this.columnCount = this.columnTypes.length;

        // 遍历列数据的数据类型，记住每一类数据的列数。
        for (int col = 0; col < columnCount; col++) {
            // A type outside 0 to 4 gets no slot, and the read methods skip it.
            switch (this.columnTypes[col]) {
                case 0: // String
                    this.columnIndex[col] = stringCount;
                    stringCount++;
                    break;

                case 1: // byte
                    this.columnIndex[col] = byteCount;
                    byteCount++;
                    break;

                case 2: // short
                    this.columnIndex[col] = shortCount;
                    shortCount++;
                    break;

                case 3: // int
                    this.columnIndex[col] = intCount;
                    intCount++;
                    break;

                case 4: // long
                    this.columnIndex[col] = longCount;
                    longCount++;
                    break;
            }
        }
        // A new table has no rows; resize copies its rows from these arrays.
        allocate(0);
    }

    /**
     * 将num从低位起每3位拆分为一个元素，得到长度为len的字节数组
     *
     * @param num
     *            待拆分的值
     * @param len
     *            拆分长度
     * @return 字节数组
     */
    private static byte[] splitLowBits(long num, int len) {
        byte[] ret = new byte[len];
        // Column 0 takes the lowest 3 bits; e.g. 200 = 0b011_001_000 gives 0, 1, 3, meaning
        // String, byte, int.
        for (int i = 0; i < len; i++) {
            ret[i] = (byte) (num & 0x7);
            num >>= 3;
        }
        return ret;
    }

    /**
     * 获取指定(rowIndex)行,(columnIndex)列的值
     * @param columnIndex
     *            列索引
     * @param rowIndex
     *            行索引
     * @return 该位置的值
     */
    public byte getByte(byte columnIndex, int rowIndex) {
        // The column number is mapped to its slot first; e.g. with types [2,1,2,1], column 3 in
        // row 3 is byteColumns[2 * 3 + 1], index 7.
        return byteColumns[byteCount * rowIndex + this.columnIndex[columnIndex]];
    }

    public long getLong(long columnIndex, int rowIndex) {
        // The column number is cast to int before the slot lookup.
        return longColumns[longCount * rowIndex + this.columnIndex[(int) columnIndex]];
    }

    public String getString(int columnIndex, int rowIndex) {
        return stringColumns[stringCount * rowIndex + this.columnIndex[columnIndex]];
    }

    public short getShort(short columnIndex, int rowIndex) {
        return shortColumns[shortCount * rowIndex + this.columnIndex[columnIndex]];
    }

    /**
     * 为指定的col列表示的字段设置值 , 如果出界或者无此字段，抛出异常
     * @param columnIndex
     *            数据index
     * @param rowIndex
     *            数据index
     * @param value
     *            新数据
     */
    public void setByte(byte columnIndex, int rowIndex, byte value) {
        byteColumns[byteCount * rowIndex + this.columnIndex[columnIndex]] = value;
    }

    public void setByteValue(byte columnIndex, int rowIndex, int value) {
        // Keeps only the low 8 bits, e.g. 300 is stored as 44.
        byteColumns[byteCount * rowIndex + this.columnIndex[columnIndex]] = (byte) value;
    }
    // 分配存储空间
    public void allocate(int rowCount) {
        // Every type that has columns gets a fresh zeroed array (null for strings), discarding
        // earlier values.
        this.rowCount = rowCount;
        if (this.byteCount > 0) // 初始化存储 byte 型数据
        {
            this.byteColumns = new byte[this.byteCount * rowCount];
        }
        if (this.shortCount > 0) //  初始化存储 short 型数据
        {
            this.shortColumns = new short[this.shortCount * rowCount];
        }
        if (this.intCount > 0) //  初始化存储 int 型数据
        {
            this.intColumns = new int[this.intCount * rowCount];
        }
        if (this.longCount > 0) //  初始化存储 long 型数据
        {
            this.longColumns = new long[this.longCount * rowCount];
        }
        if (this.stringCount > 0) //  初始化存储 String 型数据
        {
            this.stringColumns = new String[this.stringCount * rowCount];
        }
    }

    public void setInt(int columnIndex, int rowIndex, int value) {
        intColumns[intCount * rowIndex + this.columnIndex[columnIndex]] = value;
    }

    public void setString(int columnIndex, int rowIndex, String value) {
        this.stringColumns[stringCount * rowIndex + this.columnIndex[columnIndex]] = value;
    }


    public void readRows(ResourceReader dram, DataInputStream in) throws IOException {
        // Rows are read whole, columns in declared order; strings come through the ResourceReader
        // and all other types from the DataInputStream.
        for (int i = 0; i < this.rowCount; i++) // 遍历记录数
        {
            for (int col = 0; col < this.columnCount; col++) // 遍历字段数
            {
                switch (this.columnTypes[col]) // 根据字段类型分别使用readXXX方法读取数据并存到相应的数组中
                {
                    case 0: // String
                        this.stringColumns[stringCount * i + this.columnIndex[col]] = dram.readUtf();
                        break;

                    case 1: // byte
                        this.byteColumns[byteCount * i + this.columnIndex[col]] = in.readByte();
                        break;

                    case 2: // short
                        this.shortColumns[shortCount * i + this.columnIndex[col]] = in.readShort();
                        break;

                    case 3: // int
                        this.intColumns[intCount * i + this.columnIndex[col]] = in.readInt();
                        break;

                    case 4: // long
                        this.longColumns[longCount * i + this.columnIndex[col]] = in.readLong();
                        break;
                }
            }
        }
    }

    /**
     * Overwrites one existing row; rowIndex must be below rowCount, which this method does not
     * change.
     */
    public void readRow(ResourceReader dram, DataInputStream in, int rowIndex) throws IOException {
        for (int col = 0; col < columnCount; col++) // 遍历字段数
        {
            switch (columnTypes[col]) // 根据字段类型分别使用readXXX方法读取数据并存到相应的数组中
            {
                case 0: // String
                    stringColumns[stringCount * rowIndex + columnIndex[col]] = dram.readUtf();
                    break;

                case 1: // byte
                    byteColumns[byteCount * rowIndex + columnIndex[col]] = in.readByte();
                    break;

                case 2: // short
                    shortColumns[shortCount * rowIndex + columnIndex[col]] = in.readShort();
                    break;

                case 3: // int
                    intColumns[intCount * rowIndex + columnIndex[col]] = in.readInt();
                    break;

                case 4: // long
                    longColumns[longCount * rowIndex + columnIndex[col]] = in.readLong();
                    break;
            }
        }
    }

    public void decrementShort(short columnIndex, int rowIndex, int amount) {
        // The compound assignment narrows back to short, so it wraps: -32768 minus 1 becomes
        // 32767.
        shortColumns[shortCount * rowIndex + this.columnIndex[columnIndex]] -= amount;
    }

    public void setShort(short columnIndex, int rowIndex, short value) {
        shortColumns[shortCount * rowIndex + this.columnIndex[columnIndex]] = value;
    }

    public int getUnsignedByte(byte columnIndex, int rowIndex) {
        // Masks off sign extension, so a stored -1 reads as 255.
        return byteColumns[byteCount * rowIndex + this.columnIndex[columnIndex]] & 0xFF;
    }

    public int getIntValue(int columnIndex, int rowIndex) {
        return intColumns[intCount * rowIndex + this.columnIndex[columnIndex]];
    }

    public int getUnsignedShort(short columnIndex, int rowIndex) {
        // A stored -1 reads as 65535.
        return 65535 & shortColumns[shortCount * rowIndex + this.columnIndex[columnIndex]];
    }

    public void resize(int newRowCount) {
        // Keeps the first min(old, new) rows: e.g. 5 to 3 copies three rows, while 3 to 5 leaves
        // rows 3 and 4 zeroed or null. The arrays must already exist, which allocate ensures for
        // the constructors that take column types.
        int minRowCount = Math.min(rowCount, newRowCount);
        if (byteCount > 0) {
            byte[] oldByteData = byteColumns;
            byteColumns = new byte[byteCount * newRowCount];
            System.arraycopy(oldByteData, 0, byteColumns, 0, byteCount * minRowCount);
        }

        if (shortCount > 0) {
            short[] oldShortOut = shortColumns;
            shortColumns = new short[shortCount * newRowCount];
            System.arraycopy(oldShortOut, 0, shortColumns, 0, shortCount * minRowCount);
        }

        if (intCount > 0) {
            int[] oldIntData = intColumns;
            intColumns = new int[intCount * newRowCount];
            System.arraycopy(oldIntData, 0, intColumns, 0, intCount * minRowCount);
        }

        if (longCount > 0) {
            long[] oldLongData = longColumns;
            longColumns = new long[longCount * newRowCount];
            System.arraycopy(oldLongData, 0, longColumns, 0, longCount * minRowCount);
        }

        if (stringCount > 0) {
            String[] oldStringOut = stringColumns;
            stringColumns = new String[stringCount * newRowCount];
            System.arraycopy(oldStringOut, 0, stringColumns, 0, minRowCount * stringCount);
        }

        rowCount = newRowCount;
    }

    public int findByte(byte columnIndex, int searchValue) {
        for (int i = 0; i < rowCount; i++) {
            // The stored byte is sign-extended before the comparison, so a search for 200 never
            // matches; returns the first matching row or -1.
            if (searchValue == byteColumns[byteCount * i + this.columnIndex[columnIndex]]) {
                return i;
            }
        }
        return -1;
    }

    public int findInt(int columnIndex, int searchValue) {
        for (int i = 0; i < rowCount; i++) {
            // Returns the first matching row, or -1 when none matches or rowCount is 0.
            if (searchValue == intColumns[intCount * i + this.columnIndex[columnIndex]]) {
                return i;
            }
        }
        return -1;
    }
    public void reset(int columnIndex) {
        for (int i = 0; i < rowCount; i++) {
            // Zeroes one int column in every row; other columns are untouched.
            intColumns[intCount * i + this.columnIndex[columnIndex]] = 0;
        }
    }

}
