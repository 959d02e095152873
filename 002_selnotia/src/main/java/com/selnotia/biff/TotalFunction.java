package com.selnotia.biff;

/**
 * The functions of the total row of a table column, in the order files number them.
 */
public enum TotalFunction {
	None, Average, Count, CountNums, Max, Min, StdDev, Sum, Var, Custom
}
