package com.selnotia.sheet;

import com.selnotia.base.Location;
import com.selnotia.drawing.DrawingContext;
import com.selnotia.drawing.DrawingHost;
import com.selnotia.shape.Shape;
import com.selnotia.shape.ShapeView;

/**
 * The drawing of a sheet's objects, as its writers and readers reach them: the objects by index
 * (the shapes a file lists), the parent every object of the sheet is drawn on. A sheet's host
 * makes one for a layer of a view (createContainer); the sheet's own layers are its Drawings.
 */
public class ObjectPainter extends com.selnotia.picture.Drawing implements ShapeContainer {

	private final int index;
	private final Location location;

	public ObjectPainter(ShapeView view, Object nameKey) {
		super(view, nameKey);
		this.index = 0;
		this.location = null;
	}

	/**
	 * The layer index of a view whose objects host numbers and lists: the sheet of host, drawn
	 * through the view of context's container.
	 */
	public ObjectPainter(DrawingHost host, DrawingContext context, int index, Location location) {
		super(context.getContainer().getShapeView(), SheetImpl.fromCallbacks(host));
		this.index = index;
		this.location = location;
		setHost(host);
	}

	/** The layer's place among the layers of its view (0 the sheet's own). */
	public int getIndex() {
		return index;
	}

	public Location getLocation() {
		return location;
	}

	/** The number of the drawing's objects. */
	public int size() {
		return getObjects().size();
	}

	public Shape get(int index) {
		return getObjects().get(index);
	}

	public int getObjectCount() {
		return size();
	}

	public Shape getObject(int index) {
		return get(index);
	}
}
