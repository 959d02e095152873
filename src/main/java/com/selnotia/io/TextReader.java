package com.selnotia.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * The characters of a text file (CSV or tab separated), read whole from its input in its code
 * page and then given one at a time; a byte order mark of UTF-16 or UTF-8 decides the code page
 * itself.
 */
public class TextReader extends com.selnotia.util.CharReader {

	public TextReader() {
	}

	/** Reads the whole input in the code page (1200 UTF-16LE, 1201 UTF-16BE, 65001 UTF-8, else its Windows code page). */
	public void open(InputSource input, short codepage) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = input.read(buf, 0, buf.length)) > 0)
			bytes.write(buf, 0, n);
		byte[] b = bytes.toByteArray();
		int skip = 0;
		String charset;
		if (b.length >= 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xfe) {
			charset = "UTF-16LE";
			skip = 2;
		} else if (b.length >= 2 && (b[0] & 0xff) == 0xfe && (b[1] & 0xff) == 0xff) {
			charset = "UTF-16BE";
			skip = 2;
		} else if (b.length >= 3 && (b[0] & 0xff) == 0xef && (b[1] & 0xff) == 0xbb && (b[2] & 0xff) == 0xbf) {
			charset = "UTF-8";
			skip = 3;
		} else {
			charset = com.selnotia.core.TextSupport.getEncoder(codepage).getCharset().name();
		}
		setText(new String(b, skip, b.length - skip, charset));
	}
}
