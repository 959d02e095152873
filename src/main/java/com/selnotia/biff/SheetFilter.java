package com.selnotia.biff;

/**
 * The auto filter of a sheet as the XLS writer writes it: whether some rows are hidden by it
 * (FILTERMODE), and its records (AUTOFILTERINFO and an AUTOFILTER for each column filtered).
 */
public interface SheetFilter {
	/** Some column of the filter has criteria that hide rows. */
	boolean hasSelection();

	void write(XlsWriter out) throws Exception;
}
