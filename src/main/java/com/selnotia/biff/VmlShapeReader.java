package com.selnotia.biff;

import com.selnotia.ooxml.PartReader;
import com.selnotia.ooxml.RelEntry;
import com.selnotia.ooxml.XmlUtil;
import com.selnotia.picture.DrawObject;
import com.selnotia.picture.PictureObj;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import org.w3c.dom.Element;

/**
 * VmlReader reads vml pictures from xlsx file.
 */
public class VmlShapeReader {
	protected SheetData sheet;

	/**
	 * Read a vml image shape and add the picture to the sheet.
	 * 
	 * @param pkg
	 * @param v
	 *            vml element
	 * @param sheet
	 * @param relTable
	 */
	public boolean readImage(PartReader pkg, Element v, SheetData sheet,
			Hashtable relTable) {

		String insertCellId = null;
		String imageSrc = null;

		if (XmlUtil.hasAttr(v, "id")) {
			insertCellId = XmlUtil.getAttr(v, "id");
		}

		Element imagedata = XmlUtil.findChild(v, "v:imagedata");
		String id = null;
		if (XmlUtil.hasAttr(imagedata, "o:relid")) {
			id = XmlUtil.getAttr(imagedata, "o:relid");
		}

		if (XmlUtil.hasAttr(imagedata, "o:title")) {
			imageSrc = XmlUtil.getAttr(imagedata, "o:title");
		}

		// The o:relid value must be a key in relTable, because the lookup result is used without a
		// check.
		String imagePath = ((RelEntry) relTable.get(id)).getTarget();
		imagePath = PathUtils.normalize(imagePath);

		byte[] data = null;
		// load image from the package
		try {
			InputStream pin = pkg.getStream(imagePath);
			// If reading fails, the picture is still added with whatever data holds at that point.
			data = new byte[pin.available()];
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			byte[] buffer = new byte[2048];
			int len = -1;
			while ((len = pin.read(buffer)) != -1) {
				bout.write(buffer, 0, len);
			}
			data = bout.toByteArray();

		} catch (Exception e) {
			e.printStackTrace();
		}
		// add picture

		String lowerPath = imagePath.toLowerCase(java.util.Locale.ROOT);
		boolean isWMF = lowerPath.endsWith(".emf") || lowerPath.endsWith(".wmf");
		// The picture is flagged as a metafile only for .emf or .wmf targets, in either case.
		PictureObj image = sheet.getSheetList().addSheet(insertCellId,
				data, -1, isWMF);
		if (imageSrc != null)
			image.setProperty((short) 261, imageSrc);
		return true;
	}

	/**
	 * Register the id of the shape; no object is created.
	 * 
	 * @param e
	 * @param model
	 * @param y
	 * @return always null
	 */
	public DrawObject registerShape(Element e, SheetData model,
			ParseContext y) {
		this.sheet = model;

		String id = XmlUtil.getAttr(e, "id");
		// Only the id is recorded in y.shapes, and the caller gets no object back.
		y.shapes.put(id, "75");
		return null;
	}

}
