package com.selnotia.model;

/**
 * A pair of values along the two axes of the grid: a column (first) and a row (second), or their
 * offsets.
 */
public class CellAxis {
	public int first;
	public int second;
}
