package com.selnotia.sheet;

import com.selnotia.shape.Shape;
import com.selnotia.format.Metrics;

import java.io.StringWriter;

public abstract class XmlWriterBase {

	/**
	 * Writes what the shapes of this kind refer to before the first of them, such as a VML shape
	 * type; writers of kinds that need nothing write nothing.
	 */
	public void writeShapeType(StringWriter out) {
	}

	/**
	 * Write a shape.
	 */
	public abstract void writeShape(StringWriter out, Shape shape,
			DrawingPartWriter writer);

	/**
	 * Inverse of computeAnchor: fractional offsets back to pixels. Example: dx1 = 512 in a
	 * 1440-wide column gives 512 / 1024 * 96 = 48. Output order is fromCol, dx1, fromRow, dy1,
	 * toCol, dx2, toRow, dy2 (as VML's x:Anchor and the readers take it).
	 */
	/** The text of a shape's x:Anchor (as formatAnchor). */
	protected static String buildAnchor(Shape s) {
		return formatAnchor(s);
	}

	public static String formatAnchor(Shape s) {
		ChartAnchor anchor = (ChartAnchor) s.getGeometry();
		int fromCol = anchor.getFromCol();
		int toCol = anchor.getToCol();
		int fromRow = anchor.getFromRow();
		int toRow = anchor.getToRow();
		Metrics metrics = new Metrics();
		((ObjectPainter)s.parent).measureAnchor(anchor, metrics);
		int cl = (int) (anchor.col1Offset / 1024.0 * (int) (metrics.fromColWidth / 1440.0 * 96));
		int rt = (int) (anchor.col2Offset / 1024.0 * (int) (metrics.toColWidth / 1440.0 * 96));
		int col = (int) (anchor.row1Offset / 256.0 * (int) (metrics.fromRowHeight / 1440.0 * 96));
		int row = (int) (anchor.row2Offset / 256.0 * (int) (metrics.toRowHeight / 1440.0 * 96));
		return fromCol + ", " + cl + ", " + fromRow + ", " + col + ", "
				+ toCol + ", " + rt + ", " + toRow + ", " + row;
	}

}
