package com.selnotia.sheet;

import com.selnotia.graphics.Palette;
import com.selnotia.picture.ColorRefs;
import com.selnotia.shape.Shape;
import com.selnotia.util.XmlEscaper;

import java.io.StringWriter;

/**
 * Writes a drawn auto shape of a sheet (a line, rectangle or oval, as the API draws them) as a
 * DrawingML shape in a two cell anchor: its preset geometry by its kind, its fill and outline as
 * its properties give them, and its text.
 */
public class AutoShapeWriter extends DrawingXmlWriter {

	/**
	 * The drawn shapes a drawing part writes as presets: a label shape of kind 0 rectangle, 1
	 * oval or 2 line not read from a file (which keeps its XML), or another drawn object of type 1
	 * line, 2 rectangle or 3 oval.
	 */
	static boolean isAutoShape(Shape shape) {
		if (shape instanceof com.selnotia.picture.LabelShape) {
			com.selnotia.picture.LabelShape label = (com.selnotia.picture.LabelShape) shape;
			return label.kind >= 0 && label.kind <= 2 && label.getFrameXml() == null && label.getChartData() == null;
		}
		short type = shape.getShapeType();
		return type == 1 || type == 2 || type == 3;
	}

	/** The preset of a shape: line, ellipse or rect. */
	private static String preset(Shape shape) {
		if (shape instanceof com.selnotia.picture.LabelShape) {
			short kind = ((com.selnotia.picture.LabelShape) shape).kind;
			return kind == 2 ? "line" : kind == 1 ? "ellipse" : "rect";
		}
		short type = shape.getShapeType();
		return type == 1 ? "line" : type == 3 ? "ellipse" : "rect";
	}

	@Override
	public void writeShape(StringWriter sw, Shape shape, DrawingPartWriter partWriter) {
		String preset = preset(shape);
		boolean line = preset.equals("line");
		sw.write("<xdr:twoCellAnchor editAs=\"" + PictureWriter.editAs(shape) + "\">");
		writeAnchor(shape, sw, partWriter);
		sw.write("<xdr:sp macro=\"\" textlink=\"\">");
		sw.write("<xdr:nvSpPr>");
		String name = shape.getName() != null ? shape.getName() : "";
		sw.write("<xdr:cNvPr id=\"" + shape.getLineStyle().getId() + "\" name=\"" + XmlEscaper.escape(name) + "\"/>");
		sw.write("<xdr:cNvSpPr/>");
		sw.write("</xdr:nvSpPr>");
		sw.write("<xdr:spPr>");
		sw.write("<a:prstGeom prst=\"" + preset + "\"><a:avLst/></a:prstGeom>");
		writeFillAndLine(sw, shape, !line);
		sw.write("</xdr:spPr>");
		String text = shape.getText();
		if (text != null && text.length() > 0 && !line) {
			sw.write("<xdr:txBody><a:bodyPr vertOverflow=\"clip\" wrap=\"square\" rtlCol=\"0\" anchor=\"t\"/><a:lstStyle/>");
			for (String paragraph : text.split("\r?\n", -1)) {
				sw.write("<a:p>");
				if (paragraph.length() > 0) {
					sw.write("<a:r><a:rPr lang=\"en-US\" sz=\"1100\"><a:solidFill><a:srgbClr val=\"000000\"/></a:solidFill></a:rPr><a:t>"
							+ XmlEscaper.escape(paragraph) + "</a:t></a:r>");
				}
				sw.write("</a:p>");
			}
			sw.write("</xdr:txBody>");
		}
		sw.write("</xdr:sp>");
		sw.write("<xdr:clientData/>");
		sw.write("</xdr:twoCellAnchor>");
	}

	/**
	 * The fill (white when not set; none where filled is false) and the outline of a shape, as its
	 * properties give them.
	 */
	static void writeFillAndLine(StringWriter sw, Shape shape, boolean filled) {
		if (filled) {
			if (shape.hasProperty(Shape.NO_FILL)) {
				sw.write("<a:noFill/>");
			} else {
				sw.write("<a:solidFill><a:srgbClr val=\"" + hex(rgbOf(Shape.FILL_COLOR, 0xFFFFFF, shape))
						+ "\"/></a:solidFill>");
			}
		}
		if (shape.hasProperty(Shape.NO_LINE)) {
			sw.write("<a:ln><a:noFill/></a:ln>");
		} else {
			int width = shape.getIntProperty(Shape.LINE_WIDTH);
			sw.write("<a:ln w=\"" + (width > 0 ? width : 9525) + "\"><a:solidFill><a:srgbClr val=\""
					+ hex(rgbOf(Shape.LINE_COLOR, 0x000000, shape)) + "\"/></a:solidFill></a:ln>");
		}
	}

	/**
	 * The 0xRRGGBB value of a color property: a palette slot (as drawing properties refer to
	 * them), or a color kept as 0x00BBGGRR; dflt when the shape has no such property.
	 */
	private static int rgbOf(short key, int dflt, Shape shape) {
		if (!shape.getProperties().containsKey(key)) {
			return dflt;
		}
		int value = shape.getIntProperty(key);
		int top = value & 0xff000000;
		if (top == 0x08000000 || top == 0x10000000) {
			return Palette.toRgb(ColorRefs.resolveRef(new Palette(), value, 0)) & 0xFFFFFF;
		}
		return ColorRefs.bgrToRgb(value & 0xffffff) & 0xFFFFFF;
	}

	private static String hex(int rgb) {
		return String.format("%06X", rgb & 0xFFFFFF);
	}
}
