package com.selnotia.sheet;

/**
 * The axis a block of cells is inserted along: whole rows move down, or whole columns move right.
 */
public enum ShiftAxis {
	ROWS,
	COLUMNS
}
