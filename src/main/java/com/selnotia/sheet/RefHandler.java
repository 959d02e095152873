package com.selnotia.sheet;

/**
 * The cell editor's tool over the references of a formula being edited (see EditorInputState).
 */
class RefHandler extends EditorInputState {
	RefHandler(CellEditor editor) {
		super(editor);
	}
}
