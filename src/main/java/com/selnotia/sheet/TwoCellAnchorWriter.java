/*
 * Writes a shape as a drawing-XML two-cell anchor: writeShape wraps the shape's stored frame XML
 * in the anchor element, and writeNonVisualProps writes its cNvPr element.
 */
package com.selnotia.sheet;

import com.selnotia.core.ArrayFormula;
import com.selnotia.picture.LabelShape;
import com.selnotia.shape.Shape;

import java.io.StringWriter;

public class TwoCellAnchorWriter extends DrawingXmlWriter {

	@Override
	public void writeShape(StringWriter stringWriter, Shape oldObject, DrawingPartWriter drawingWriter) {
		// A shape that is not a LabelShape makes this cast throw ClassCastException.
		LabelShape chart=(LabelShape)oldObject;
		String frameXml=chart.getFrameXml();
		// With no frame XML, nothing at all is written for this shape.
		if (frameXml!=null) {
			stringWriter.write("<xdr:twoCellAnchor editAs=\"" + PictureWriter.editAs(oldObject) + "\">");
			writeAnchor(oldObject,stringWriter,drawingWriter);
			stringWriter.write(frameXml);
			stringWriter.write("<xdr:clientData/>");
			stringWriter.write("</xdr:twoCellAnchor>");
		}
	}

	@Override
	protected void writeNonVisualProps(StringWriter sw, Shape shape, DrawingPartWriter drawingWriter) {
		ArrayFormula arf=new ArrayFormula();
		// The id comes from the line style's id. The name and descr attributes both carry the
		// shape text.
		String chart_id=String.valueOf(shape.getLineStyle().getId());
		// String.valueOf turns null text into "null"; the result is escaped because it goes into
		// attribute values.
		String pictName=com.selnotia.util.XmlEscaper.escape(String.valueOf(shape.getText()));
		sw.write("<xdr:cNvPr id=\""+chart_id+"\" name=\""+pictName+"\" descr=\""+pictName+"\" />");
	}
}
