/*
 * Tests, sets or clears one bit of a byte, where bit 0 is the lowest.
 */
package zip.util;

public class BitUtil {

    public static boolean isBitSet(byte b, int bit) {
        return ((b & (1L << bit)) != 0);
    }

    public static byte setBit(byte b, int bit) {
        return (byte) (b | (1 << bit));
    }

    public static byte clearBit(byte b, int bit) {
        return (byte) (b & ~(1 << bit));
    }
}
