package com.selnotia.sheet;

import com.selnotia.biff.XlsReader;
import com.selnotia.encryption.Container2;
import com.selnotia.io.DirectoryEntry;
import com.selnotia.io.EntryStream;
import com.selnotia.io.InputSource;

/**
 * Reads the Workbook stream of an XLS file into a workbook (XlsReader), and the document
 * properties from the summary information streams beside it. The book is emptied first, so that
 * it holds the file's sheets, formats and names alone.
 */
class PackageAccess {
	private final Workbook workbook;
	private final InputSource stream;
	private final ReadOptions options;
	private final DirectoryEntry storage;

	/**
	 * A reader of stream (the Workbook stream of storage) into workbook. The caller passes no
	 * other reader to continue and false for merging, as a whole file is read into an empty book;
	 * context is where the file came from.
	 */
	PackageAccess(Workbook workbook, InputSource stream, Object parent, boolean merge, ReadOptions options,
			DirectoryEntry storage, Object context) {
		this.workbook = workbook;
		this.stream = stream;
		this.options = options;
		this.storage = storage;
	}

	StyleType read() throws Exception {
		workbook.reset(true);
		workbook.beginLoad();
		new XlsReader(workbook, stream, options.getPassword(), storage).read();
		workbook.afterLoad();
		readProperties();
		return StyleType.OOXML;
	}

	/** The built-in and custom document properties, when the file has them. */
	private void readProperties() throws Exception {
		if (!workbook.docPropParsing)
			return;
		for (String name : new String[] {"\u0005SummaryInformation", "\u0005DocumentSummaryInformation"}) {
			if (!storage.hasEntry(name))
				continue;
			EntryStream s = storage.openStream(name, 16);
			try {
				Container2 c = new Container2(s);
				workbook.getBuiltInProperties().load(c);
				workbook.getCustomProperties().load(c);
			} finally {
				s.close();
			}
		}
	}

	void close() {
	}
}
