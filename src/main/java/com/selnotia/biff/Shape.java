package com.selnotia.biff;

/**
 * A drawn object as a selection of cells sees it: the object and the cells it lies over.
 */
public interface Shape {
	com.selnotia.picture.DrawObject getObject();

	CellRange2 getCells();
}
