package com.selnotia.drawing;

/**
 * What shows the drawing of a sheet and takes its callbacks: the sheet's cursor over its cells
 * (SheetImpl hands it out), through which the drawing finds its sheet.
 */
public interface DrawingHost extends com.selnotia.base.SharedCopyable {
	/** Gives a shape of the sheet's drawing its number among the sheet's shapes. */
	void assignId(com.selnotia.shape.Shape shape);

	/** The sheet lists a shape that joined its drawing. */
	void register(com.selnotia.shape.Shape shape);

	/** The sheet lets go of a shape that left its drawing. */
	void unregister(com.selnotia.shape.Shape shape);
}
