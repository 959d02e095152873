package com.selnotia.sheet;

/**
 * The cell editor's tool on the fill handle of the selection (see RangeSelectTool).
 */
class FillHandler extends RangeSelectTool {
	FillHandler(CellEditor editor) {
		super(editor);
	}
}
