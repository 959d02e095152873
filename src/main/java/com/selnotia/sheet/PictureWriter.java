package com.selnotia.sheet;

import com.selnotia.media.PictureData;
import com.selnotia.opc.Relationship;
import com.selnotia.picture.PictureObj;
import com.selnotia.shape.Shape;

import java.io.StringWriter;

/**
 * Writes a picture of a sheet's drawing as DrawingML (20.5.2.25 pic in a twoCellAnchor): its
 * cells and offsets, its name, and the image part it embeds. The image's bytes are written as a
 * part of their own (xl/media/imageN.ext) after the drawing, through the drawing's relationships.
 */
public class PictureWriter extends DrawingXmlWriter {

	/** The relationship type of an image part. */
	public static final String IMAGE_RELATIONSHIP =
			"http://schemas.openxmlformats.org/officeDocument/2006/relationships/image";

	static final String R_NAMESPACE = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";

	@Override
	public void writeShape(StringWriter sw, Shape shape, DrawingPartWriter partWriter) {
		PictureObj picture = (PictureObj) shape;
		String relId = addImage(picture, partWriter);

		sw.write("<xdr:twoCellAnchor editAs=\"" + editAs(picture) + "\">");
		writeAnchor(shape, sw, partWriter);
		sw.write("<xdr:pic>");
		sw.write("<xdr:nvPicPr>");
		writeNonVisualProps(sw, shape, partWriter);
		sw.write("<xdr:cNvPicPr><a:picLocks noChangeAspect=\"1\"/></xdr:cNvPicPr>");
		sw.write("</xdr:nvPicPr>");
		sw.write("<xdr:blipFill>");
		sw.write("<a:blip xmlns:r=\"" + R_NAMESPACE + "\" r:embed=\"" + relId + "\"/>");
		sw.write("<a:stretch><a:fillRect/></a:stretch>");
		sw.write("</xdr:blipFill>");
		sw.write("<xdr:spPr><a:prstGeom prst=\"rect\"><a:avLst/></a:prstGeom></xdr:spPr>");
		sw.write("</xdr:pic>");
		sw.write("<xdr:clientData/>");
		sw.write("</xdr:twoCellAnchor>");
	}

	/**
	 * Gives the picture's image a new part name and a relationship of the drawing (or VML part)
	 * being written, and queues the image to be written; returns the relationship's id.
	 */
	static String addImage(PictureObj picture, DrawingPartWriter partWriter) {
		PictureData data = new PictureData(picture);
		String path = partWriter.registerImage(data.getType());
		String relId = nextRelId(partWriter);
		partWriter.drawingRels.add(relId, new Relationship("/" + path, IMAGE_RELATIONSHIP, relId));
		partWriter.pictureParts.put(relId, picture);
		return relId;
	}

	/** The first id rIdN not yet taken in the drawing's relationships. */
	static String nextRelId(DrawingPartWriter partWriter) {
		int n = partWriter.drawingRels.size() + 1;
		String id = "rId" + n;
		while (partWriter.drawingRels.get(id) != null) {
			id = "rId" + (++n);
		}
		return id;
	}

	/**
	 * How the picture moves and sizes with its cells (editAs): twoCell, oneCell or absolute, as
	 * its anchor says; twoCell when its anchor does not say.
	 */
	static String editAs(Shape shape) {
		Object anchor = shape instanceof com.selnotia.picture.DrawObject
				? ((com.selnotia.picture.DrawObject) shape).getAnchor() : null;
		if (anchor instanceof Anchor && ((Anchor) anchor).getAnchorKind() != null) {
			return ((Anchor) anchor).getAnchorKind().toString();
		}
		return Anchor.TWO_CELL.toString();
	}
}
