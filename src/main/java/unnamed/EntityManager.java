/*
 * Static helpers: encode writes each character as an uppercase letter for its high bits and a
 * lowercase letter for its low nibble, decodeInt reads that form back as a little-endian integer,
 * and crc32 computes a table-driven CRC-32 whose table is filled on the first call.
 */
package unnamed;

public final class EntityManager {
    private static int[] crcTable = new int[256];
    private static boolean crcTableReady = false;

    /**
     * startPos and bytes count whole bytes. Reading starts at the last letter pair, so the first
     * pair ends up least significant; e.g. "Bc" at 0 with 1 byte gives (1 << 4) + 2 = 18.
     */
    public static int decodeInt(String s, int startPos, int bytes) {
        int result = 0;
        startPos = startPos * 2 + bytes * 2 - 2;

        for (int i = 0; i < bytes; ++i) {
            result = (result << 8) + (((s.charAt(startPos) - 65 << 4) + s.charAt(startPos + 1)) - 97);
            startPos -= 2;
        }

        return result;
    }

    public static int crc32(byte[] data, int start, int len) {
        int end = start + len;
        if (!crcTableReady) {
            for (int i = 0; i < 256; ++i) {
                int crc = i;

                for (int bit = 0; bit < 8; ++bit) {
                    if ((crc & 1) > 0) {
                        crc = crc >>> 1 ^ -306674912;
                    } else {
                        crc >>>= 1;
                    }
                }

                crcTable[i] = crc;
            }

            crcTableReady = true;
        }

        int crc = -1;

        for (int i = start; i < end; ++i) {
            crc = crc >>> 8 ^ crcTable[(data[i] ^ crc) & 255];
        }

        return ~crc;
    }

    /**
     * For example 'z' (122) becomes 'A'+7 and 'a'+10, giving "Hk".
     */
    public static String encode(String s) {
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < s.length(); ++i) {
            sb.append((char) ((s.charAt(i) >> 4) + 'A'));
            sb.append((char) ((s.charAt(i) & 15) + 'a'));
        }

        return sb.toString();
    }
}
