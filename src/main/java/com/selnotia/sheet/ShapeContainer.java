package com.selnotia.sheet;

/**
 * What holds the drawn objects of a sheet, as the sheet's drawing host makes it (an ObjectPainter):
 * its objects by index.
 */
public interface ShapeContainer {

	int getObjectCount();

	com.selnotia.shape.Shape getObject(int index);
}
