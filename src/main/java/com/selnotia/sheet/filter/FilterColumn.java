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
		return filter.isIgnoreCaseFlag();
	}

	public boolean isPercent() {
		return filter.isMatchAllFlag();
	}

	public int getTop10Value() {
		return filter.getMask();
	}

	/** The column keeps the blank cells. */
	public boolean isBlanks() {
		return !filter.isEmptyCriteria() && filter.getOperator1() == 2 && filter.getCriteria1Text() == null;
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

	/**
	 * Two criteria of the column, each an operator (1 to 6: "<", "=", "<=", ">", "<>", ">=") and a
	 * value; and says whether both must hold.
	 */
	public void setCustomFilter(int operator1, int operator2, String value1, String value2, boolean and) {
		filter.setCriteriaOps(operator1, operator2, value1, value2, and);
	}

	/** The column keeps the cells equal to value1 or value2 (null for none). */
	public void setFilterValues(String value1, String value2) {
		filter.setCriteria(value1, value2);
	}

	/** The column keeps the top (top) or bottom values, number of them or that percent (percent). */
	public void setTop10(String number, boolean top, boolean percent, int position) {
		filter.setNumericCriteria(number, top, percent, position);
	}

	/** Both criteria must hold, not either. */
	public boolean isAnd() {
		return filter.isAnd();
	}
}
