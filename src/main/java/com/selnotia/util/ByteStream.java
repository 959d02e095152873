package com.selnotia.util;

import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * A growable byte buffer written from its position, big-endian, with the zlib compression and the
 * CRC-32 checksums of chunked file formats.
 */
public class ByteStream {

    private byte[] data;
    private final int increment;
    private int position;
    private int length;

    public ByteStream(int initialSize, int increment) {
        this.data = new byte[Math.max(initialSize, 1)];
        this.increment = Math.max(increment, 1);
    }

    public void reset() {
        position = 0;
        length = 0;
    }

    public int position() {
        return position;
    }

    public void position(int position) {
        this.position = position;
    }

    public void setLength(int length) {
        ensure(length);
        this.length = length;
    }

    private void ensure(int size) {
        if (size > data.length) {
            byte[] grown = new byte[Math.max(size, data.length + increment)];
            System.arraycopy(data, 0, grown, 0, data.length);
            data = grown;
        }
    }

    /** Writes the low count bytes of value, most significant first. */
    public void write(int value, int count) {
        ensure(position + count);
        for (int i = count - 1; i >= 0; i--)
            data[position++] = (byte) (value >>> (i * 8));
        length = Math.max(length, position);
    }

    /** Writes count bytes of source from offset. */
    public void write(ByteStream source, int offset, int count) {
        ensure(position + count);
        System.arraycopy(source.data, offset, data, position, count);
        position += count;
        length = Math.max(length, position);
    }

    /** Compresses the first count bytes with zlib in place; the position ends after them. */
    public void deflate(int count) {
        Deflater deflater = new Deflater();
        deflater.setInput(data, 0, count);
        deflater.finish();
        byte[] out = new byte[count + count / 10 + 64];
        int n = 0;
        while (!deflater.finished()) {
            if (n == out.length) {
                byte[] grown = new byte[out.length * 2];
                System.arraycopy(out, 0, grown, 0, n);
                out = grown;
            }
            n += deflater.deflate(out, n, out.length - n);
        }
        deflater.end();
        ensure(n);
        System.arraycopy(out, 0, data, 0, n);
        position = n;
        length = n;
    }

    /**
     * The CRC-32 of the bytes from offset up to the position; a negative offset counts back from
     * the position.
     */
    public long crc(int offset) {
        int start = offset < 0 ? position + offset : offset;
        CRC32 crc = new CRC32();
        crc.update(data, start, position - start);
        return crc.getValue();
    }

    public byte[] toByteArray() {
        byte[] out = new byte[length];
        System.arraycopy(data, 0, out, 0, length);
        return out;
    }
}
