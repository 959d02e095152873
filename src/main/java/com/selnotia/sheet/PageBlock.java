package com.selnotia.sheet;

/**
 * The pages of one print range: the stretches of columns across and of rows down that its pages
 * take, and their number, every column stretch against every row stretch. The page printer and
 * the sheet printer name the stretches differently; they are the same lists.
 */
public class PageBlock {
	public final RowSink columnPages = new RowSink();
	public final RowSink rows = columnPages;
	public final RowSink rowPages = new RowSink();
	public final RowSink cols = rowPages;
	/** The pages of the range, as the page printer and the sheet printer count them. */
	public int pageCount, area;
}
