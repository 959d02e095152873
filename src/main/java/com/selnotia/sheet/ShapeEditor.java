package com.selnotia.sheet;

import com.selnotia.view.ComponentBase;

/**
 * Editor for a control shape.
 */
public class ShapeEditor extends com.selnotia.drawing.ObjectEditor implements FormControlType {
	/**
	 * geometry is released after the base release. It is set only by attach().
	 */
	@Override
	public void release() {
		super.release();
		if (this.geometry != null) {
			this.geometry.dispose();
		}

	}

	/**
	 * Utility method for subclasses
	 * @return bean properties
	 */
	public com.selnotia.drawing.DrawingObject.Properties getStateView() {
		// props must be a DrawingObject.Properties, or the cast throws ClassCastException.
		return (com.selnotia.drawing.DrawingObject.Properties) this.props;
	}

	/**
	 * Convenience for subclasses
	 * @return bean properties factory
	 */
	public SheetObjectFactory getObjectFactory() {
		return (SheetObjectFactory) this.getStateView().getFactory();
	}

	/**
	 * Utility method for subclasses
	 * @param model bean model
	 * @return paint element
	 */
	com.selnotia.view.PaintElement createPaint(CellEditor2 model) {
		// Every type falls to the default case here, so the result is always null.
		switch (model.type) {
			default:
				return null;
		}
	}

	/**
	 * Utility method for subclasses
	 * @param model bean model
	 * @return geometry element
	 */
	com.selnotia.view.ViewWrapper createGeometry(CellEditor2 model) {
		// Every type falls to the default case here, so the result is always null.
		switch (model.type) {
			default:
				return null;

		}
	}

	/**
	 * ShapeEditor constructor
	 *
	 * @param container Drawingobject container
	 * @param state bean properties
	 */
	public ShapeEditor(DrawingContainer container, ComponentBase state) {
		this.container = container;
		this.bookView = container;
		this.props = state;
	}

	/** An editor in the sheet view of the book view owner. */
	public ShapeEditor(BookView owner, ComponentBase state) {
		this(owner instanceof BookViewImpl && ((BookViewImpl) owner).getHook() instanceof DrawingContainer
				? (DrawingContainer) ((BookViewImpl) owner).getHook() : null, state);
	}

	/**
	 * Compute whether the specified device point (xPos, yPos) lies within
	 * the area of this editor.
	 *
	 * @param xPos
	 *            device x
	 * @param yPos
	 *            device y
	 * @return true, if the specified point is within this editor
	 */
	@Override
	public boolean containsPoint(int xPos, int yPos) {
		// The point is mapped into model coordinates only when the transform is not the identity.
		if (!this.getTransform().isIdentity()) {
			com.selnotia.graphics.Point pt = toModelPoint(xPos, yPos);
			xPos = pt.x;
			yPos = pt.y;
		}

		if (getBounds().contains(xPos, yPos)) {
			// The hit area is tested relative to the bounds' top-left corner. With bounds left 10
			// and top 20, the point (15, 25) is tested as (5, 5).
			if (getHitArea().contains(xPos - getBounds().left, yPos - getBounds().top, true)) {
				return true;
			}
		}

		return false;
	}

	@Override
	public void attach(com.selnotia.shape.Shape component, boolean ignoreEvents,
	                   com.selnotia.drawing.EventSet eventSet, com.selnotia.drawing.Transformer transformer) {
		super.attach(component, ignoreEvents, eventSet, transformer);
		// component must be a ControlShape. geometry and paint are derived from it only after the
		// base attach.
		this.model = (CellEditor2) component;
		this.geometry = this.createGeometry(this.model);
		// the geometry is the widget the editor shows its object by (ObjectEditor's view)
		this.view = this.geometry;
		this.paint = this.createPaint(this.model);
		this.viewObject = this.createView(this.model);
		this.createHandler(this.model);

		if (this.paint != null) {
			this.paint.setColor(this.getOwner().view.getStyle().getColor());
		}
	}


	@Override
	public com.selnotia.view.PaintElement getPaint() {
		return this.paint;
	}

	@Override
	public com.selnotia.view.ViewWrapper getGeometry() {
		return this.geometry;
	}

	/** The surface of the view the editor is shown in, which paint jobs of its parts go to. */
	public com.selnotia.view.Renderer.Canvas getCanvas() {
		return container.getRenderCanvas();
	}

	/** The size of the editor on the view, in pixels. */
	public com.selnotia.graphics.Bounds getSize() {
		com.selnotia.graphics.Bounds size = new com.selnotia.graphics.Bounds();
		size.set(0, 0, getBounds().width(), getBounds().height());
		return size;
	}

	/** The view of the object the editor shows: its geometry. */
	com.selnotia.view.ViewWrapper createView(CellEditor2 model) {
		return this.geometry;
	}

	/** The handler of the input of the object's view; the view of a control handles its own. */
	com.selnotia.ui.ViewHandler createHandler(CellEditor2 model) {
		return null;
	}

	/** The view the editor is shown in. */
	public DrawingContainer getParent() {
		return container;
	}

	/** The sheet view the editor's object is drawn in (its look: palette and color). */
	public DrawingContainer getOwner() {
		return container;
	}

	// ------------------------------------------------------------------------
	// Instance fields
	// ------------------------------------------------------------------------
	public DrawingContainer container;
	/** The sheet view the editor is in, as the chart sheet views name it. */
	public DrawingContainer bookView;
	public ComponentBase props;
	public CellEditor2 model;
	public com.selnotia.view.ViewWrapper geometry;
	public com.selnotia.view.PaintElement paint;

}
