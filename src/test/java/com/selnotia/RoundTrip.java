package com.selnotia;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** A book written in one of the file formats and read back into a new one, for the tests. */
final class RoundTrip {

	private RoundTrip() {
	}

	static WorkBook xls(WorkBook book) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.write(out);
		WorkBook read = new WorkBook();
		read.read(new ByteArrayInputStream(out.toByteArray()));
		return read;
	}

	static WorkBook xlsx(WorkBook book) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.writeXLSX(out);
		WorkBook read = new WorkBook();
		read.readXLSX(new ByteArrayInputStream(out.toByteArray()));
		return read;
	}

	static WorkBook xlsb(WorkBook book) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.writeXLSB(out);
		WorkBook read = new WorkBook();
		read.readXLSB(new ByteArrayInputStream(out.toByteArray()));
		return read;
	}

	static WorkBook xml(WorkBook book) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.writeXML(out);
		WorkBook read = new WorkBook();
		read.readXML(new ByteArrayInputStream(out.toByteArray()));
		return read;
	}

	/** An XLSX (or XLSB) package whose part has the text from replaced by to, as another program may have written it; a binary part's bytes are chars. */
	static byte[] replaced(byte[] pkg, String name, String from, String to) throws Exception {
		String charset = name.endsWith(".bin") ? "ISO-8859-1" : "UTF-8";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(pkg)); ZipOutputStream copy = new ZipOutputStream(out)) {
			for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
				byte[] data = zip.readAllBytes();
				copy.putNextEntry(new ZipEntry(e.getName()));
				copy.write(e.getName().equals(name) ? new String(data, charset).replace(from, to).getBytes(charset) : data);
			}
		}
		return out.toByteArray();
	}

	/** The part named of an XLSX of book whose texts are replaced, from and to in pairs, as another program may have written it, read and written again. */
	static String partWrittenAgain(WorkBook book, String name, String... fromTo) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.writeXLSX(out);
		byte[] pkg = out.toByteArray();
		for (int i = 0; i < fromTo.length; i += 2)
			pkg = replaced(pkg, name, fromTo[i], fromTo[i + 1]);
		WorkBook read = new WorkBook();
		read.readXLSX(new ByteArrayInputStream(pkg));
		out.reset();
		read.writeXLSX(out);
		return part(out.toByteArray(), name);
	}

	/** The text of a part of an XLSX or XLSB package. */
	static String part(byte[] pkg, String name) throws Exception {
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(pkg))) {
			for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry())
				if (e.getName().equals(name))
					return new String(zip.readAllBytes(), "UTF-8");
		}
		return null;
	}
}
