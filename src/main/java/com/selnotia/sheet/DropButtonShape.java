package com.selnotia.sheet;

/**
 * The drop button of a combo box as a view's object factory shows it
 * (SheetObjectFactory.createShape): a component of the view's own for the button.
 */
public interface DropButtonShape {

	/** The button shown. */
	ComboEditor.DropButton getButton();
}
