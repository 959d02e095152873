package com.selnotia.sheet;

/**
 * The cell editor's tool that drags out a range while a formula in another view picks references
 * (see CellRangeDragTool).
 */
class DragHandler extends CellRangeDragTool {
	DragHandler(CellEditor editor) {
		super(editor);
	}
}
