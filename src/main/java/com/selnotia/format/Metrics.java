package com.selnotia.format;

/**
 * The sizes, in twips, of the columns and rows that an anchor starts and ends in.
 */
public class Metrics {

	public int fromColWidth;
	public int toColWidth;
	public int fromRowHeight;
	public int toRowHeight;
}
