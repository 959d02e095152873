package com.selnotia.model;

/**
 * The sizes, in twips, of the columns and rows an anchor starts and ends in (its left and right
 * columns, its top and bottom rows), as a drawing measures them.
 */
public class PageMetrics {
	public long leftColWidth;
	public long rightColWidth;
	public long topRowHeight;
	public long bottomRowHeight;
}
