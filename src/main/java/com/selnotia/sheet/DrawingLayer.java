package com.selnotia.sheet;

import com.selnotia.drawing.Anchor;
import com.selnotia.drawing.DrawingObject;
import com.selnotia.drawing.ObjectContainer;
import com.selnotia.drawing.ObjectFactory;
import com.selnotia.picture.DrawObject;
import com.selnotia.picture.LabelShape;
import com.selnotia.shape.Shape;

/**
 * The drawing of a sheet as a drawing factory adds objects to it: the containers new objects are
 * placed in, and the objects made by a factory or, for the types no factory makes, by the layer:
 * comments and auto shapes.
 */
public class DrawingLayer {
	private final SheetModel sheet;
	private final Drawing drawing;
	private final Containers containers = new Containers();

	public DrawingLayer(SheetModel sheet) {
		this.sheet = sheet;
		this.drawing = sheet.getPrimaryDrawing();
	}

	/** Makes the containers new objects are placed in. */
	public class Containers {
		/** A container in parent (null at the top) at the anchor, in cells. */
		public ObjectContainer create(ObjectContainer parent, Anchor anchor) {
			return new ObjectContainer(parent, toCells(anchor));
		}
	}

	public Containers getContainers() {
		return containers;
	}

	/**
	 * The anchor of a place given in columns and rows (RectAnchor) as the cells it covers; any
	 * other anchor as it is.
	 */
	Anchor toCells(Anchor anchor) {
		if (!(anchor instanceof RectAnchor))
			return anchor;
		RectAnchor rect = (RectAnchor) anchor;
		Bounds bounds = new Bounds();
		bounds.set(rect.getX1(), rect.getY1(), rect.getX2(), rect.getY2());
		return drawing.anchorOf(bounds);
	}

	/**
	 * The object factory makes in container, joined to the sheet's drawing. The kinds no factory
	 * makes are made here: 0 rectangle, 1 oval, 2 line, 3 text box, 4 comment (DrawingBuilder),
	 * and any other number an auto shape of that type.
	 */
	public Shape createShape(ObjectFactory factory, ObjectContainer container) {
		container.setAnchor(toCells(container.getAnchor()));
		DrawingObject object = factory.createObject(container);
		if (object instanceof CellEditor2) {
			CellEditor2 made = (CellEditor2) object;
			made.registerObject();
			drawing.setModified();
			return made;
		}
		short type = factory instanceof DrawingObjectFactory ? ((DrawingObjectFactory) factory).type : 0;
		DrawObject shape;
		if (type == 3 || type == DrawingBuilder.COMMENT) {
			// a text box, or a comment (its text box marked as one, kind 4)
			shape = new LabelShape(drawing, container.getAnchor(), type);
		} else if (type >= 0 && type <= 2) {
			// a rectangle, an oval or a line
			shape = new DrawObject(drawing, container.getAnchor(), Drawing.objectType(type)) {
			};
			shape.kind = type;
		} else {
			// an auto shape of the type
			shape = new DrawObject(drawing, container.getAnchor(), type) {
			};
			shape.type = 30;
			shape.header.type = 30;
		}
		drawing.getObjects().register(shape);
		drawing.getShapes().add(shape);
		drawing.setModified();
		return shape;
	}

	public SheetModel getSheet() {
		return sheet;
	}
}
