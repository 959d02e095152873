package com.selnotia.encryption;

/**
 * Little-endian conversions between numbers and bytes.
 */
public class ByteUtils {
    private ByteUtils() {
    }

    public static byte[] toBytes(int value) {
        return new byte[] { (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24) };
    }

    public static byte[] toBytes(long value) {
        byte[] b = new byte[8];
        for (int i = 0; i < 8; i++)
            b[i] = (byte) (value >> (8 * i));
        return b;
    }

    public static int toInt32(byte[] b, int off) {
        return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | (b[off + 3] & 0xff) << 24;
    }

    public static long readLong(byte[] b, int off) {
        return (toInt32(b, off) & 0xffffffffL) | (long) toInt32(b, off + 4) << 32;
    }

    public static double getDouble(byte[] b, int off) {
        return Double.longBitsToDouble(readLong(b, off));
    }

    public static void putDouble(double value, byte[] b, int off) {
        long bits = Double.doubleToLongBits(value);
        for (int i = 0; i < 8; i++)
            b[off + i] = (byte) (bits >> (8 * i));
    }
}
