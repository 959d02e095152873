package com.selnotia.sheet;

import com.selnotia.core.ModelException;
import com.selnotia.drawing.Anchor;
import com.selnotia.shape.AutoShapeType;
import com.selnotia.shape.Shape;

/**
 * Places new drawing objects on the active sheet of an engine (SheetEngine.getDrawingBuilder): an
 * anchor from the corners given in cells, then a shape of a kind at it. The kinds are those of
 * the drawn objects: 0 rectangle, 1 oval, 2 line, 3 text box, COMMENT, and the object kinds of
 * FormControlType.
 */
public interface DrawingBuilder extends com.selnotia.drawing.ObjectBuilder {
	/** A comment box. */
	short COMMENT = 4;

	/** What the builder resolves a target of the view to. */
	interface Resolver {
		Object resolve(Object target);
	}

	Anchor createRect(double x1, double y1, double x2, double y2);

	/** An embedded sheet object (a chart) at the anchor. */
	WorkSheet createPicture(Anchor pos) throws ModelException;

	/** The anchor from column x1, row y1 to column x2, row y2 (fractions lie within the cell). */
	default Anchor createAnchor(double x1, double y1, double x2, double y2) {
		return createRect(x1, y1, x2, y2);
	}

	default Shape createShape(short type, Anchor pos) throws ModelException {
		return create(type, pos);
	}

	default Shape createShape(AutoShapeType type, Anchor pos) throws ModelException {
		return create(type.getType(), pos);
	}

	/** A chart at the anchor, in a sheet object of its own. */
	default WorkSheet createChartSheet(Anchor pos) throws ModelException {
		return createPicture(pos);
	}

	/** A shape resolves to the node of the sheet's list of objects that callers hold it by. */
	default Resolver getResolver() {
		return new Resolver() {
			public Object resolve(Object target) {
				return target instanceof Shape ? ((Shape) target).handle.getObject() : null;
			}
		};
	}
}
