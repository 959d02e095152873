package com.selnotia.sheet;

import com.selnotia.picture.PictureObj;

/**
 * The pictures a sheet's legacy drawing parts bring (the images of VML shapes, such as header and
 * footer pictures): each is made on the sheet's overlay drawing, apart from the shapes the sheet
 * shows, with its image and the id its part gives it.
 */
public class ChartBuilder implements PictureList {
	private final SheetModel sheet;
	/** The pictures made, in the order they were read. */
	private final java.util.ArrayList<PictureObj> pictures = new java.util.ArrayList<PictureObj>();

	public ChartBuilder(SheetModel sheet) {
		this.sheet = sheet;
	}

	public int size() {
		return pictures.size();
	}

	public PictureObj get(int index) {
		return pictures.get(index);
	}

	/**
	 * A picture of the image data (a metafile when metafile) named shapeId; index, the place the
	 * part numbers it at, is not needed, pictures keeping the order they are read in.
	 */
	public PictureObj addPicture(String shapeId, byte[] data, int index, boolean metafile) {
		com.selnotia.picture.Drawing overlay = sheet.getSecondaryDrawing();
		PictureObj picture = new PictureObj(overlay, null);
		picture.setData(data);
		picture.setMetafile(metafile);
		picture.setName(shapeId);
		overlay.getObjects().register(picture);
		pictures.add(picture);
		return picture;
	}
}
