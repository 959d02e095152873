package com.selnotia.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The bytes of a text export written to a stream.
 */
public class ByteOutput {

	private final OutputStream out;

	public ByteOutput(OutputStream out) {
		this.out = out;
	}

	public void write(byte[] bytes, int offset, int length) throws IOException {
		out.write(bytes, offset, length);
	}

	public void flush() throws IOException {
		out.flush();
	}
}
