/*
 * Writes one comment as VML markup of the shape CommentVmlReader reads back: a shapetype, then a
 * v:shape whose style carries the visible flag, with fixed fill, shadow and textbox parts and an
 * x:ClientData block holding the anchor, row and column.
 */
package com.selnotia.sheet;

import com.selnotia.picture.LabelShape;
import com.selnotia.shape.Shape;

import java.io.StringWriter;

public class CommentVmlWriter extends XmlWriterBase {

	@Override
	public void writeShapeType(final StringWriter xml) {
		xml.write("<v:shapetype id=\"_x0000_t202\" coordsize=\"21600,21600\" o:spt=\"202\" path=\"m,l,21600r21600,l21600,xe\" />");
	}

	@Override
	public void writeShape(final StringWriter xml, final Shape shape, final DrawingPartWriter partWriter) {
		final LabelShape commentChartObject = (LabelShape)shape;

		// shape type
		writeShapeType(xml);

		// comment for data cell
		xml.write("<v:shape");
		xml.write(" id=\"_x0000_s0\"");
		xml.write(" type=\"#_x0000_t202\"");

		// Written as "visibility:visible" or "visibility:hidden", the form that
		// CommentVmlReader.setVisibility tests.
		xml.write(" style=\"visibility:" + (commentChartObject.visible ? "visible" : "hidden") + "\"");

		xml.write(" fillColor=\"#ffffe1\"");
		xml.write(" o:insetmode=\"auto\">");

		xml.write("<v:shadow on=\"t\" color=\"black\" obscured=\"t\" />");

		// direction
		xml.write("<v:textbox style=\"mso-direction-alt:auto\">");

		// text
		xml.write("<div style=\"text-align:left\" />");

		xml.write("</v:textbox>");

		this.writeClientData(xml, shape);

		xml.write("</v:shape>");
	}

	/**
	 * The anchor text comes from the inherited formatAnchor. MoveWithCells and SizeWithCells are
	 * always written as True.
	 */
	private void writeClientData(final StringWriter xml, final Shape shape) {
		final LabelShape commentChartObject = (LabelShape)shape;
		final short row = commentChartObject.getRow();
		final short col = commentChartObject.getColumn();
		final String anchor = formatAnchor(shape);
		xml.write("<x:ClientData ObjectType=\"Note\">");
		xml.write("<x:MoveWithCells>True</x:MoveWithCells>");
		xml.write("<x:SizeWithCells>True</x:SizeWithCells>");

		xml.write("<x:Anchor>" + anchor + "</x:Anchor>");

		xml.write("<x:Row>" + row + "</x:Row>");
		xml.write("<x:Column>" + col + "</x:Column>");

		xml.write("</x:ClientData>");
	}
}
