/*
 * Supplies the sheet's drawing builder and makes shapes for a workbook. createBuilder must run
 * before getBuilder, which otherwise returns null. Both the builder's createShapeFromRef and
 * direct callers end in createShape, which opens an edit on the book's sheet and hands a
 * type-keyed DrawingObjectFactory to the book's drawing layer.
 */
package com.selnotia.sheet;

import com.selnotia.drawing.Anchor;

/**
 * Drawing object factory
 * @exclude
 */
public class DrawingSheetFactory extends com.selnotia.drawing.DrawingFactory {
	public DrawingSheetFactory(com.selnotia.sheet.Workbook book) {
		super(book);
	}

	@Override
	public void createBuilder() {
		this.builder = new DrawingSheetBuilder();
	}

	@Override
	public com.selnotia.drawing.ObjectBuilder getBuilder() {
		return this.builder;
	}

	private DrawingSheetBuilder builder;

	public class DrawingSheetBuilder extends com.selnotia.drawing.DrawingFactory.BuilderBase implements
			DrawingBuilder {

		public WorkSheet createPicture(Anchor pos) throws com.selnotia.core.ModelException {
			return (WorkSheet) this.create(
					FormControlType.WORKSHEET, pos);
		}

		public com.selnotia.shape.Shape createShapeFromRef(ShapeRef ref, Anchor pos)
				throws com.selnotia.core.ModelException {
			// Makes a new container at pos in the book's drawing layer, passing null as its first
			// argument, then builds the shape of the reference's type inside it.
			return DrawingSheetFactory.this.createShape(ref.getType(), DrawingSheetFactory.this.book.getDrawingLayer().getContainers().create(null, pos));
		}

		public Anchor createRect(double x1, double y1, double x2, double y2) {
			RectAnchor pos = new RectAnchor();
			pos.setRect(x1, y1, x2, y2);
			return pos;
		}

		public DrawingSheetBuilder() {
			super();
		}
	}

	public com.selnotia.shape.Shape createShape(short type, com.selnotia.drawing.ObjectContainer bmContainer) throws com.selnotia.core.ModelException {
		this.book.getSheet().beginEdit();

		// DrawingObjectFactory builds an object only for types 20 and 5 and returns null for any
		// other type.
		DrawingObjectFactory factory = new DrawingObjectFactory(DrawingContainer.forWorkbook(this.book), type);
		return (this.book.getDrawingLayer().createShape(factory, bmContainer));
	}

}
