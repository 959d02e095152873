package com.selnotia.sheet;

/**
 * A pane of the formula bar as a view's object factory makes it (SheetObjectFactory.createCellObject).
 */
public abstract class EditorObject extends EditPane {

	protected EditorObject(Object model, com.selnotia.view.ComponentBase controller) {
		super(model, controller);
	}
}
