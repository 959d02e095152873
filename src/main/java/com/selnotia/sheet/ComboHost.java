/*
 * A ShapeEditor for a ComboEditor control: it builds a ComboEditor.DropButton as its view with a
 * ComboEditor.ButtonHandler for input, and takes hit tests and drawing from the button's mode.
 */
package com.selnotia.sheet;

import com.selnotia.view.ComponentBase;
import com.selnotia.view.InputHandler;
import com.selnotia.view.ViewWrapper;

public class ComboHost extends ShapeEditor {

	public ComboHost(DrawingContainer container, ComponentBase component) {
		super(container, component);
	}

	@Override
	InputHandler createPaint(CellEditor2 hostView) {
		// Casts this.view, so the view must already be a DropButton when this runs.
		return new ComboEditor.ButtonHandler((ComboEditor.DropButton) this.view);
	}

	@Override
	ViewWrapper createGeometry(CellEditor2 hostView) {
		return new ComboEditor.DropButton(this);
	}

	@Override
	public boolean containsPoint(int x, int y) {
		if (!getSession().contains(x, y)) {
			return false;
		}
		ComboEditor.DropButton button = (ComboEditor.DropButton) this.view;
		if (!getSession().contains(x, y))
			return false;
		// Inside the session area the button decides, so in mode 2 only the corner box is a hit.
		return button.isInside(x, y);
	}

	@Override
	public boolean isDrawn() {
		ComboEditor owner = ((ComboEditor.DropButton) view).owner;
		// Drawn only in mode 2, the corner-box mode.
		return ((ComboEditor.ComboModel) owner.getModel()).getMode() == 2;
	}
}
