package com.selnotia.sheet;

/**
 * The cell editor's tool that selects cells, rows and columns with the mouse and drags the
 * selection (see CellRangeDragTool).
 */
class RangeHandler extends CellRangeDragTool {
	RangeHandler(CellEditor editor) {
		super(editor);
	}
}
