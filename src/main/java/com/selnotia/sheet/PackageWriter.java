package com.selnotia.sheet;

import com.selnotia.biff.WriteContext;
import com.selnotia.biff.XlsWriter;
import com.selnotia.io.DirectoryEntry;
import com.selnotia.io.EntryStream;
import com.selnotia.io.InputSource;
import com.selnotia.io.MemoryStream;
import com.selnotia.io.OutputSink;
import com.selnotia.io.compound.CompoundFiles;

/**
 * Writes a workbook as an XLS file: a compound file whose Workbook stream holds the book's records
 * (XlsWriter), with the document property streams beside it. An open password encrypts the
 * stream; a modify password is kept in the file for the next reader to ask.
 */
public class PackageWriter {
	private final Workbook book;
	private final InputSource target;
	private final WriteSettings settings;
	private final MemoryStream buffer;
	private DirectoryEntry root;

	private PackageWriter(Workbook book, InputSource target, WriteSettings settings) {
		this.book = book;
		this.settings = settings;
		// a compound file is laid out in place: a target that can't seek gets it when closed
		this.buffer = target.isSeekable() ? null : new MemoryStream((OutputSink) target);
		this.target = buffer != null ? buffer : target;
	}

	public static PackageWriter create(Workbook book, InputSource sink, WriteSettings settings) {
		return new PackageWriter(book, sink, settings);
	}

	/** Writes the book; true when something had to be cut to fit the XLS format. */
	public boolean write() throws Exception {
		root = CompoundFiles.createRoot(target, 18);
		EntryStream stream = root.createStream("Workbook", 18);
		WriteSettings.Protection p = settings != null ? settings.getProtection() : null;
		String open = p != null ? p.getOpenPassword() : null;
		String modify = p != null ? p.getModifyPassword() : null;
		WriteContext context = new WriteContext(open != null && open.length() > 0 ? open : null,
				modify != null && modify.length() > 0 ? modify : null);
		boolean truncated = XlsWriter.create(book, root, stream, context).write();
		stream.close();
		return truncated;
	}

	public void close() throws Exception {
		if (root != null)
			root.close();
		root = null;
		if (buffer != null)
			buffer.close();
	}
}
