/*
 * Writes DrawingML fragments for a shape into a StringWriter. writeNonVisualProps writes a cNvPr
 * element whose id comes from the shape's line style and whose name is escaped. writeAnchor writes
 * the shape's anchor as from and to markers. Cell positions come from the shape's ChartAnchor, and
 * the offsets inside those cells come from a Session that the shape's parent fills.
 */
package com.selnotia.sheet;

import java.io.StringWriter;

/**
 * Create the content of drawing.xml file(s)
 * @exclude
 */
public class DrawingXmlWriter extends XmlWriterBase {
	public DrawingXmlWriter() {
	}

	/**
	 * Writes nothing, whatever the shape.
	 */
	@Override
	public void writeShape(StringWriter sw, com.selnotia.shape.Shape shape, DrawingPartWriter partWriter) {
	}

	protected void writeNonVisualProps(StringWriter sw, com.selnotia.shape.Shape shape, DrawingPartWriter partWriter) {
		new com.selnotia.core.ArrayFormula();

		// The id is the id of the shape's line style, not an id held by the shape itself.
		String id = String.valueOf(shape.getLineStyle().getId());
		// The same escaped text fills both name and descr: the object's name (ShapeObj.setName), else
		// its text. A null text is written as the word "null".
		String text = escapeAttribute(shape.getName() != null ? shape.getName() : shape.getText());

		sw.write("<xdr:cNvPr id=\"" + id + "\" name=\"" + text + "\" descr=\"" + text + "\" />");
	}

	protected void writeAnchor(com.selnotia.shape.Shape shape, StringWriter sw, DrawingPartWriter partWriter) {
		// The geometry must be a ChartAnchor; any other kind of geometry fails this cast with a
		// ClassCastException.
		ChartAnchor anchor = (ChartAnchor) shape.getGeometry();
		com.selnotia.graphics.Session ss = new com.selnotia.graphics.Session();
		// The parent fills ss with left, top, right and bottom offsets. writeFrom and writeTo then
		// write these as the column and row offsets next to the anchor's first and last cells.
		shape.parent.getOffsets(anchor, ss);
		this.writeFrom(anchor, ss, sw);
		this.writeTo(anchor, ss, sw);
	}

	private void writeFrom(ChartAnchor anchor, com.selnotia.graphics.Session ss, StringWriter sw) {
		sw.write("<xdr:from>");
		sw.write("<xdr:col>" + anchor.getFirstCol() + "</xdr:col>");
		sw.write("<xdr:colOff>" + ss.left + "</xdr:colOff>");
		sw.write("<xdr:row>" + anchor.getFirstRow() + "</xdr:row>");
		sw.write("<xdr:rowOff>" + ss.top + "</xdr:rowOff>");
		sw.write("</xdr:from>");
	}

	private void writeTo(ChartAnchor anchor, com.selnotia.graphics.Session ss, StringWriter sw) {
		sw.write("<xdr:to>");
		sw.write("<xdr:col>" + anchor.getLastCol() + "</xdr:col>");
		sw.write("<xdr:colOff>" + ss.right + "</xdr:colOff>");
		sw.write("<xdr:row>" + anchor.getLastRow() + "</xdr:row>");
		sw.write("<xdr:rowOff>" + ss.bottom + "</xdr:rowOff>");
		sw.write("</xdr:to>");
	}

	// escapes characters that are not allowed in an XML attribute value; null stays null
	private static String escapeAttribute(String value) {
		// Only &, <, > and the double quote are replaced, because the attributes are written in
		// double quotes; for example a'b<c becomes a'b&lt;c, and the apostrophe passes through
		// unchanged.
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '&':
					sb.append("&amp;");
					break;
				case '<':
					sb.append("&lt;");
					break;
				case '>':
					sb.append("&gt;");
					break;
				case '"':
					sb.append("&quot;");
					break;
				default:
					sb.append(c);
			}
		}
		return sb.toString();
	}

}
