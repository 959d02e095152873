package com.selnotia.record;

/**
 * Where a sheet's new drawn objects go: the drawing of the sheet, and the group they join in it.
 */
public interface ShapeSpec {

	com.selnotia.picture.Drawing getDrawing();

	/** The group new objects join: null for the top of the drawing. */
	com.selnotia.picture.ObjectGroup getFlags();
}
