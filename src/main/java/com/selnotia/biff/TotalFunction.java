package com.selnotia.biff;

/**
 * The functions of the total row of a table column, in the order the API numbers them (as the
 * sheet's AggregateFunction) and under the names a table part gives them, with the SUBTOTAL
 * function number each stands for (ignoring hidden rows); 0 for none.
 */
public enum TotalFunction {
	none(0), average(101), count(103), countNums(102), max(104), min(105), sum(109), stdDev(107), var(110), custom(0);

	private final int code;

	private TotalFunction(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
