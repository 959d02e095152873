package com.selnotia.io;

import java.io.IOException;

/**
 * A byte source that can be read from any position.
 */
public interface RandomReader {
    /** Reads up to len bytes; returns the count read, or -1 at the end. */
    int read(byte[] buf, int off, int len) throws IOException;

    void seek(long pos) throws IOException;

    long getPosition() throws IOException;

    long length() throws IOException;
}
