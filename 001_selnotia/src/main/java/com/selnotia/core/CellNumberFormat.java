package com.selnotia.core;

import com.selnotia.util.NumberFormat;

/**
 * The number format of a cell format.
 */
public class CellNumberFormat extends NumberFormat {

	public CellNumberFormat(int category, boolean builtIn) {
		super(category, builtIn);
	}
}
