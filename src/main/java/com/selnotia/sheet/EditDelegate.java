package com.selnotia.sheet;

import com.selnotia.draw.Rect;
import com.selnotia.graphics.Session;

/**
 * The in-place editor of the text of objects as the cell editor hands it its edits: the
 * selection given as a Rect.
 */
public class EditDelegate extends InPlaceEditor {

	EditDelegate(CellEditor editor) {
		super(editor);
	}

	public void updateSelection(Rect selection) {
		updateSelection(new Session(selection.left, selection.top, selection.right, selection.bottom));
	}

	public void startEditing(EditTarget target, Rect selection) {
		start(target, new Session(selection.left, selection.top, selection.right, selection.bottom));
	}
}
