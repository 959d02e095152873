package com.selnotia.biff;

/**
 * The part of a sheet the user works in, as a selection moving over a protected sheet keeps to
 * it: its first row and column.
 */
public interface ActiveArea {
	int getRow();

	int getCol();
}
