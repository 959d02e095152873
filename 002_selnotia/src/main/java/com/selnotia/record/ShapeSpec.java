package com.selnotia.record;

/**
 * Where a sheet's new drawn objects go: the drawing of the sheet, and the group they join in it.
 */
public interface ShapeSpec {

	com.selnotia.picture.Drawing getDrawing();

	/** The group new objects join: the drawing's top group. */
	com.selnotia.picture.ObjectGroup getFlags();
}
