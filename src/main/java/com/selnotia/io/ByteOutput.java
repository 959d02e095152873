package com.selnotia.io;

import java.io.IOException;

/**
 * Where the bytes of a text export go (an OutputSink is one).
 */
public interface ByteOutput {

	void write(byte[] bytes, int offset, int length) throws IOException;
}
