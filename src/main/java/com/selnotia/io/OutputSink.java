package com.selnotia.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes to a java.io stream, counting the bytes written. It can neither read nor seek. It is
 * the base of what a workbook is written to: memory (MemoryStream) and files (RandomAccessSource)
 * extend it and can read and seek as well.
 */
public class OutputSink extends InputSource implements ByteOutput {
    private OutputStream out;
    private long written;

    protected OutputSink() {
    }

    public OutputSink(OutputStream out) {
        this.out = out;
    }

    public int read(byte[] buf, int off, int len) throws IOException {
        throw new IOException("stream is write-only");
    }

    public void write(byte[] buf, int off, int len) throws IOException {
        out.write(buf, off, len);
        written += len;
    }

    public boolean isSeekable() {
        return false;
    }

    public long getPosition() throws IOException {
        return written;
    }

    public void flush() throws IOException {
        out.flush();
    }

    /** Flushes; the wrapped stream stays open, it belongs to the caller. */
    public void close() throws IOException {
        out.flush();
    }
}
