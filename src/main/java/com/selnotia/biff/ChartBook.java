package com.selnotia.biff;

/**
 * Records of a book that an XLS file keeps in substreams of their own: a chart (of a chart sheet
 * or a chart object), or the pivot caches of the book. count tells how many parts it holds,
 * flush numbers them before a file is written, and writeRecords writes them.
 */
public interface ChartBook {
	int count();

	void flush();

	void writeRecords(XlsWriter out) throws Exception;
}
