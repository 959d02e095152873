package com.selnotia.sheet;

/**
 * The cell editor's tool for a press that no other tool takes: a double click edits the cell or
 * the header text under it (see CellDragFillTool); dragging moves nothing unless dragging is on.
 */
class DefaultHandler extends CellDragFillTool {
	DefaultHandler(CellEditor editor, boolean dragEnabled) {
		super(editor, dragEnabled);
		this.dragEnabled = dragEnabled;
	}
}
