package com.selnotia.drawing;

import com.selnotia.core.Sheet2;
import com.selnotia.shape.ShapeSheet;

/**
 * The container a sheet's drawing layer is shown in: the drawing container of the book's drawing
 * (its context, layout, palette and default format), with the layer whose shapes it holds.
 */
public class ShapeContainer extends DefaultDrawingContainer {

	private ShapeSheet layer;

	public ShapeContainer(Book owner, Sheet2 sheet) {
		super(owner, sheet);
	}

	/** Makes layer the shapes the container holds. */
	public void attach(ShapeSheet layer) {
		this.layer = layer;
	}

	public ShapeSheet getLayer() {
		return layer;
	}

	/** Lets go of the layer. */
	public void detach() {
		layer = null;
	}
}
