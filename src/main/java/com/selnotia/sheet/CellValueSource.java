package com.selnotia.sheet;

/**
 * The values an object of a sheet shows, as text by index (the items of a form control's list).
 */
public interface CellValueSource {

	String getValueText(int index);
}
