package com.selnotia.sheet;

/**
 * The cell editor's tool that sizes a column by its edge in the column headers; it goes before
 * every other tool (see ColumnResizeTool).
 */
class OverflowHandler extends ColumnResizeTool {
	OverflowHandler(CellEditor editor) {
		super(editor);
	}
}
