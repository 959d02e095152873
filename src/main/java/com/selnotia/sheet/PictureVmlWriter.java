package com.selnotia.sheet;

import com.selnotia.picture.PictureObj;
import com.selnotia.shape.Shape;

import java.io.StringWriter;

/**
 * Writes a picture as a VML shape (the pictures of page headers and footers, in the legacy
 * drawing a sheet's headerFooter refers to): shape type 75 and a v:shape whose v:imagedata
 * refers, through the VML part's relationships, to the image part. The shape's id is the
 * picture's name, which for a header picture says its place (LH, CH, RH, LF, CF, RF).
 */
public class PictureVmlWriter extends XmlWriterBase {

	/** Alt text of a picture, as the picture's text properties keep it. */
	static final short ALT_TEXT = 0x0105;

	@Override
	public void writeShapeType(StringWriter out) {
		out.write("<v:shapetype id=\"_x0000_t75\" coordsize=\"21600,21600\" o:spt=\"75\""
				+ " o:preferrelative=\"t\" path=\"m@4@5l@4@11@9@11@9@5xe\" filled=\"f\" stroked=\"f\">");
		out.write("<v:stroke joinstyle=\"miter\"/>");
		out.write("<v:formulas>");
		String[] eqns = { "if lineDrawn pixelLineWidth 0", "sum @0 1 0", "sum 0 0 @1", "prod @2 1 2",
				"prod @3 21600 pixelWidth", "prod @3 21600 pixelHeight", "sum @0 0 1", "prod @6 1 2",
				"prod @7 21600 pixelWidth", "sum @8 21600 0", "prod @7 21600 pixelHeight",
				"sum @10 21600 0" };
		for (String eqn : eqns) {
			out.write("<v:f eqn=\"" + eqn + "\"/>");
		}
		out.write("</v:formulas>");
		out.write("<v:path o:extrusionok=\"f\" gradientshapeok=\"t\" o:connecttype=\"rect\"/>");
		out.write("<o:lock v:ext=\"edit\" aspectratio=\"t\"/>");
		out.write("</v:shapetype>");
	}

	@Override
	public void writeShape(StringWriter out, Shape shape, DrawingPartWriter writer) {
		PictureObj picture = (PictureObj) shape;
		String relId = PictureWriter.addImage(picture, writer);
		double[] size = sizeInPoints(picture.getData());
		String name = picture.getName() != null ? picture.getName() : "_x0000_s" + (1025 + writer.vmlIndex);
		out.write("<v:shape id=\"" + escape(name) + "\" o:spid=\"_x0000_s" + (1025 + writer.drawingRels.size())
				+ "\" type=\"#_x0000_t75\" style=\"position:absolute;margin-left:0;margin-top:0;width:"
				+ format(size[0]) + "pt;height:" + format(size[1]) + "pt;z-index:1\">");
		String title = picture.getProperty(ALT_TEXT);
		out.write("<v:imagedata o:relid=\"" + relId + "\" o:title=\"" + escape(title != null ? title : "")
				+ "\"/>");
		out.write("<o:lock v:ext=\"edit\" rotation=\"t\"/>");
		out.write("</v:shape>");
	}

	/**
	 * The width and height of an image in points (three quarters of its pixels), or 100 by 75
	 * points when its bytes are no image ImageIO reads (metafiles).
	 */
	static double[] sizeInPoints(byte[] data) {
		if (data != null) {
			try {
				java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(data));
				if (image != null) {
					return new double[] { image.getWidth() * 0.75, image.getHeight() * 0.75 };
				}
			} catch (java.io.IOException | RuntimeException e) {
				// not an image ImageIO reads
			}
		}
		return new double[] { 100, 75 };
	}

	private static String format(double points) {
		return points == Math.rint(points) ? String.valueOf((long) points) : String.valueOf(points);
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
