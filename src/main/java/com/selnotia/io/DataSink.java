package com.selnotia.io;

import java.io.IOException;

/**
 * Where written bytes go; values are little-endian.
 */
public interface DataSink {
    void write(byte[] buf, int off, int len) throws IOException;

    /** The number of bytes written so far, or the write position of a seekable sink. */
    long position() throws IOException;

    void close() throws IOException;

    default void write(byte[] buf) throws IOException {
        write(buf, 0, buf.length);
    }

    default void write(short value) throws IOException {
        write(new byte[] { (byte) value, (byte) (value >> 8) }, 0, 2);
    }
}
