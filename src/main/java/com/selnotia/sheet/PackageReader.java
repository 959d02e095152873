package com.selnotia.sheet;

import com.selnotia.io.FileSource;
import com.selnotia.io.InputSource;

/**
 * Reads a compound file into a workbook: an XLS file, whose Workbook stream WorkbookLoader reads.
 * The file is read when its format is first asked for; a failure is kept on the source, with the
 * error as its cause, for the workbook to report.
 */
public class PackageReader {
	final Workbook workbook;
	/** Where the file comes from, with the password that opens it. */
	final FileSource source;
	private final WorkbookLoader loader;
	private FileFormat format;

	PackageReader(Workbook workbook, InputSource input, TextEncoding encoding) throws Exception {
		this.workbook = workbook;
		FileSource file = workbook.getSourceFile();
		this.source = file != null ? file : FileSource.of(input);
		ReadOptions options = new ReadOptions(source.getPassword());
		options.setEncoding(encoding);
		options.setContextSource(source);
		this.loader = new WorkbookLoader(workbook, input, options);
	}

	/** The format of the file, which is read now if it hasn't been yet. */
	public FileFormat getFormat() throws Exception {
		if (format == null) {
			try {
				format = loader.load();
			}
			catch (Exception e) {
				source.setError(new Exception(e.getMessage(), e));
				throw e;
			}
		}
		return format;
	}

	public void close() throws Exception {
		loader.release();
	}
}
