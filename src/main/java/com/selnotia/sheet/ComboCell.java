/*
 * A ComboHost whose editor is a ComboCellEditor: getTable and getCellView reach the table through
 * that editor, and the view it builds is a ComboCellEditor.DropButton with a
 * ComboCellEditor.ButtonHandler for its input.
 */
package com.selnotia.sheet;

import com.selnotia.view.ComponentBase;
import com.selnotia.view.InputHandler;
import com.selnotia.view.ViewWrapper;

public class ComboCell extends ComboHost {

	public ComboCell(DrawingContainer container, ComponentBase component) {
		super(container, component);
	}

	public com.selnotia.Table getTable() {
		return getCellView().getTable();
	}

	public ComboCellEditor getCellView() {
		return (ComboCellEditor) getEditor();
	}

	@Override
	InputHandler createPaint(CellEditor2 hostView) {
		return new ComboCellEditor.ButtonHandler((ComboCellEditor.DropButton) this.view);
	}

	@Override
	ViewWrapper createGeometry(CellEditor2 hostView) {
		return new ComboCellEditor.DropButton(this);
	}
}
