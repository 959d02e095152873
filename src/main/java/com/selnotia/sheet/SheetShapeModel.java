package com.selnotia.sheet;

import com.selnotia.drawing.DrawingContext;
import com.selnotia.ui.ViewHandler;

/**
 * The model of a sheet's shapes in a view of the sheet: the sheet, the drawing context the view
 * draws them in, and the handler of their input the view sets.
 */
public class SheetShapeModel implements com.selnotia.drawing.ShapeModel {
	private final SheetImpl sheet;
	private final DrawingContext context;
	private ViewHandler handler;

	public SheetShapeModel(SheetImpl sheet, DrawingContext context) {
		this.sheet = sheet;
		this.context = context;
	}

	public SheetImpl getSheet() {
		return sheet;
	}

	public DrawingContext getContext() {
		return context;
	}

	public ViewHandler getHandler() {
		return handler;
	}

	public void setHandler(ViewHandler handler) {
		this.handler = handler;
	}
}
