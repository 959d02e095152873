package com.selnotia.sheet;

/**
 * The book as the importers of a file's objects edit it: its undo history, the objects placed
 * on its sheets, and the refresh of its views once they are placed.
 */
public interface BookEditor {

	/** The book's undo history, an action of which the placing of an object is. */
	UndoLog getHistory();

	/** An object placed on a sheet of the book: it joins its sheet's drawing, and the book is changed. */
	void addObject(com.selnotia.shape.Shape shape);

	/** Shows the book anew in its views. */
	void refresh();
}
