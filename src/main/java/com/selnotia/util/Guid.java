package com.selnotia.util;

import java.util.Arrays;
import java.util.UUID;

/**
 * A 16-byte globally unique identifier, held in the byte order files store it in: the first
 * three groups little-endian, the last eight bytes as written.
 */
public class Guid {
    public final byte[] bytes;

    /** The null guid, all zero. */
    public Guid() {
        bytes = new byte[16];
    }

    public Guid(byte[] data) {
        this(data, 0);
    }

    public Guid(byte[] data, int offset) {
        bytes = Arrays.copyOfRange(data, offset, offset + 16);
    }

    /** Parses the text form, such as "F29F85E0-4FF9-1068-AB91-08002B27B3D9", braces allowed. */
    public Guid(String text) {
        String hex = text.replace("{", "").replace("}", "").replace("-", "");
        if (hex.length() != 32)
            throw new IllegalArgumentException(text);
        bytes = new byte[16];
        byte[] plain = new byte[16];
        for (int i = 0; i < 16; i++)
            plain[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        int[] order = { 3, 2, 1, 0, 5, 4, 7, 6, 8, 9, 10, 11, 12, 13, 14, 15 };
        for (int i = 0; i < 16; i++)
            bytes[i] = plain[order[i]];
    }

    /** A new random guid. */
    public static Guid create() {
        UUID u = UUID.randomUUID();
        byte[] b = new byte[16];
        long hi = u.getMostSignificantBits(), lo = u.getLeastSignificantBits();
        for (int i = 0; i < 8; i++) {
            b[i] = (byte) (hi >>> (56 - 8 * i));
            b[8 + i] = (byte) (lo >>> (56 - 8 * i));
        }
        return new Guid(b);
    }

    public byte[] toByteArray() {
        return bytes.clone();
    }

    public boolean matches(Guid other) {
        return other != null && Arrays.equals(bytes, other.bytes);
    }

    /** Sets every byte to zero. */
    public void clear() {
        Arrays.fill(bytes, (byte) 0);
    }

    /** Takes the bytes of other. */
    public void set(Guid other) {
        System.arraycopy(other.bytes, 0, bytes, 0, Math.min(bytes.length, other.bytes.length));
    }
}
