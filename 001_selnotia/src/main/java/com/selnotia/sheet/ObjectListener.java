package com.selnotia.sheet;

/** Told when cells change that objects of a sheet (controls, charts) show or are linked to. */
public interface ObjectListener {

	void rangeChanged(SheetModel sheet, int row1, int col1, int row2, int col2);
}
