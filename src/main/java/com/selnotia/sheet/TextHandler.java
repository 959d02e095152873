package com.selnotia.sheet;

/**
 * The cell editor's tool over the text of an object being edited in place (see EditorInputState).
 */
class TextHandler extends EditorInputState {
	TextHandler(CellEditor editor) {
		super(editor);
	}
}
