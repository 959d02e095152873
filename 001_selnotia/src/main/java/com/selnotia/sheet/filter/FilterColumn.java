package com.selnotia.sheet.filter;

import com.selnotia.rangeops.AutoFilter;

/**
 * A column of an auto filter as the SpreadsheetML writer reads it: the filter of the column (its
 * criteria, or a top ten), under the names of the file's AutoFilterColumn element.
 */
public class FilterColumn {

	private final AutoFilter filter;
	private final int index;

	public FilterColumn(AutoFilter filter, int index) {
		this.filter = filter;
		this.index = index;
	}

	/** The column's position in the filter's range, from 0. */
	public int getIndex() {
		return index;
	}

	public boolean isEmpty() {
		return filter.isEmptyFilter();
	}

	/** The column shows no drop-down, so it filters nothing. */
	public boolean isDisabled() {
		return filter.isHidden();
	}

	/** The column keeps the top (or bottom) values, a number or a percent of them. */
	public boolean isTop10() {
		return filter.isCriteriaSet();
	}

	public boolean isTop() {
		return filter.isWildcardFlag();
	}

	public boolean isPercent() {
		return filter.isMatchAllFlag();
	}

	public int getTop10Value() {
		return filter.getMask();
	}

	/** The column keeps the blank cells. */
	public boolean isBlanks() {
		return filter.isEmptyCriteria();
	}

	public int getOperator1() {
		return filter.getOperator1();
	}

	public int getOperator2() {
		return filter.getOperator2();
	}

	public String getValue1() {
		return filter.getCriteria1Text();
	}

	public String getValue2() {
		return filter.getCriteria2Text();
	}

	/** Both criteria must hold, not either. */
	public boolean isAnd() {
		return filter.isAnd();
	}
}
