package com.selnotia.io;

import java.io.IOException;

/**
 * A byte sink that can be written at any position.
 */
public interface RandomWriter {
    void write(byte[] buf, int off, int len) throws IOException;

    void seek(long pos) throws IOException;

    long getPosition() throws IOException;
}
