/*
 * Loads a workbook from a compound storage file. The constructor rewinds the input and opens the
 * storage, load reads the "Workbook" stream through PackageAccess, and release closes the storage
 * afterwards.
 */
package com.selnotia.sheet;

import com.selnotia.common.LoadContext;
import com.selnotia.io.DirectoryEntry;
import com.selnotia.io.InputSource;
import com.selnotia.storage.compound.CompoundStorage;

import java.io.IOException;

class WorkbookLoader implements LoadContext {
	Workbook workbook;
	final ReadOptions options;
	StyleType type;
	final DirectoryEntry storage;

	public WorkbookLoader(final Workbook workbook, final InputSource stream, final ReadOptions options) throws Exception {
		this.type = StyleType.DEFAULT;
		this.workbook = workbook;
		this.options = options;
		stream.seek(0L);
		this.storage = CompoundStorage.open(stream, 16);
	}

	@Override
	public Object getContext() {
		return (this.options.getContextSource() != null) ? this.options.getContextSource().getValue() : null;
	}

	/**
	 * The workbook is marked not editable during the read. exceptionalExit stays true until
	 * finishLoad returns, so a failure in read or finishLoad turns editing back on, while a
	 * successful load leaves it off. The reader and the stream are closed either way.
	 */
	StyleType load() throws Exception {
		final InputSource stream = this.openStream();
		PackageAccess reader = null;
		boolean exceptionalExit = true;
		try {
			this.workbook.setEditable(false);
			this.workbook.resumeUpdates();
			reader = new PackageAccess(this.workbook, stream, null, false, this.options, this.storage, this.getContext());
			this.type = reader.read();
			this.workbook.finishLoad();
			exceptionalExit = false;
			if (this.workbook.sourceFile == null) {
				this.workbook.sourceFile = this.workbook.getSourceFile();
			}
			return this.type;
		}
		catch (Exception e2) {
			throw e2;
		}
		finally {
			if (reader != null) {
				reader.close();
			}
			stream.close();
			if (exceptionalExit) {
				this.workbook.setEditable(true);
			}
		}
	}

	/**
	 * A missing "Workbook" stream is reported as an IOException. If a "Book" stream exists
	 * instead, the message names that older unsupported format, and errors while probing for it
	 * are ignored.
	 */
	InputSource openStream() throws Exception {
		try {
			this.type = StyleType.DEFAULT;
			return this.storage.openStream("Workbook", 16);
		}
		catch (Exception ex) {
			boolean isExcel95 = false;
			try {
				final InputSource book = this.storage.openStream("Book", 16);
				isExcel95 = (book != null);
				if (book != null) {
					book.close();
				}
			}
			catch (Exception ex2) {}
			if (isExcel95) {
				throw new IOException("unsupport excel95 format");
			}
			throw new IOException("Element(workbook) not found");
		}
	}

	void release() throws Exception {
		this.storage.close();
	}
}
