package com.selnotia.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a java.io stream from start to end; it can't seek.
 */
public class StreamSource extends InputSource {
    private InputStream in;
    private java.net.URL url;
    private long read;

    public StreamSource(InputStream in) {
        this.in = in;
    }

    /** The document at url, opened when first read. */
    public StreamSource(java.net.URL url) {
        this.url = url;
    }

    /** The URL the document is read from, or null for a stream. */
    public String getUrl() {
        return url != null ? url.toString() : null;
    }

    private InputStream input() throws IOException {
        if (in == null)
            in = url.openStream();
        return in;
    }

    public int read(byte[] buf, int off, int len) throws IOException {
        int total = 0;
        while (total < len) {
            int n = input().read(buf, off + total, len - total);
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
        if (in != null)
            in.close();
    }
}
