package com.selnotia.enums;

/**
 * How a data field of a pivot table shows its totals, in the order of the codes the table keeps
 * (SeriesType.VALUES): as they are, as the difference from or the percentage of a base item's,
 * the percentage difference from it, as a running total along a base field, as the percentage of
 * the row's, the column's or the grand total, or as an index.
 */
public enum ShowDataAs {
	Normal, Difference, Percent, PercentDifference, RunningTotal, PercentOfRow, PercentOfColumn, PercentOfTotal, Index
}
