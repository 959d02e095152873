package com.selnotia.biff;

/**
 * Makes the layout of a sheet (the places of its cells) for an engine that keeps layouts.
 */
public interface LayoutFactory {
	SheetLayout createLayout(SheetData sheet);
}
