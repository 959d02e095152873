package com.selnotia.biff;

import com.selnotia.Sheet;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.XlsException;

/**
 * Asked before cells of a sheet are edited or moved, and told of the edits.
 */
public interface SheetListener {
	/** An edit of the cell at row i, column j; returns the edit mode to go on with. */
	short onEdit(Sheet sheet, int i, int j, short editMode, TextBuffer userEdit, TextBuffer modifiedEdit);

	boolean canEdit(Sheet sheet, int i, int j, int w, int h, boolean desired) throws XlsException;

	boolean canMove(Sheet sheet, int delta, int i, int j, int rows, boolean desired) throws XlsException;

	void clearSelection();

	void setModified(boolean flag);
}
