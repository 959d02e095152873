package com.selnotia.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a java.io stream from start to end; it can't seek.
 */
public class StreamSource extends InputSource {
    private final InputStream in;
    private long read;

    public StreamSource(InputStream in) {
        this.in = in;
    }

    public int read(byte[] buf, int off, int len) throws IOException {
        int total = 0;
        while (total < len) {
            int n = in.read(buf, off + total, len - total);
            if (n < 0)
                break;
            total += n;
        }
        if (total == 0 && len > 0)
            return -1;
        read += total;
        return total;
    }

    public boolean isSeekable() {
        return false;
    }

    public long getPosition() {
        return read;
    }

    public void close() throws IOException {
        in.close();
    }
}
