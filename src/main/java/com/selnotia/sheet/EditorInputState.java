/*
 * A pointer state for the cell editor that accepts press, update and release without acting, and
 * on hover reports only whether the drawing allows editing.
 */
package com.selnotia.sheet;

import com.selnotia.view.InputState;

class EditorInputState extends com.selnotia.ui.Handler {

	@Override
	public boolean onPress() {
		return true;
	}

	@Override
	public boolean onHover() {
	    CellEditor editor = (CellEditor) handler;
	    DrawingContainer drawing = (DrawingContainer) getComponent();
		return drawing.editAllowed;
	}

	@Override
	public boolean onUpdate() {
		return true;
	}

	@Override
	public boolean onRelease() {
		return true;
	}

	EditorInputState(CellEditor sheet) {
		super(sheet, (short) 19, true);
	}

}
