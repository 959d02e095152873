package com.selnotia.sheet;

/**
 * One area of a selection.
 */
public class CellArea extends CellRect implements RangeArea {

	public CellArea(RangeArea2 range) {
		super(range);
	}
}
