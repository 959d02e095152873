package com.selnotia.sheet;

/**
 * An area of a selection as the mouse tools test it: whole rows, whole columns, or cells.
 */
public interface RangeArea extends RangeArea2 {
	boolean isFullRow();

	boolean isFullColumn();
}
