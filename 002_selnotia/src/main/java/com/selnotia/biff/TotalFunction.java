package com.selnotia.biff;

/**
 * The functions of the total row of a table column, in the order files number them, with the
 * SUBTOTAL function number each stands for (ignoring hidden rows); 0 for none.
 */
public enum TotalFunction {
	None(0), Average(101), Count(103), CountNums(102), Max(104), Min(105), StdDev(107), Sum(109), Var(110), Custom(0);

	private final int code;

	private TotalFunction(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
