/*
 * Holds a sheet's pictures in insertion order. addSheet builds one from a title and bytes,
 * addExistingSheet appends a given picture, and findSheet or getSheet read them back.
 */
package com.selnotia.biff;

import com.selnotia.picture.DrawObject;
import com.selnotia.picture.PictureObj;

import java.util.ArrayList;

public class SheetList {
	SheetData book;
	ArrayList sheets = new ArrayList<>();

	public SheetList(SheetData book) {
		this.book = book;
	}

	public int getCount() {
		return sheets.size();
	}

	public PictureObj addSheet(String name, byte[] buffer, int type, boolean isMetafile) {
		PictureObj sheet = new PictureObj(book.getSheetContext(), new ShapeProperties());
		sheet.setTitle(name);

		sheet.setBytes(buffer);
		if (isMetafile) {
			sheet.setFlag(true);
		}

		sheets.add(sheet);

		return sheet;
	}

	public DrawObject addExistingSheet(String name, PictureObj picture) {
		sheets.add(picture);

		return picture;
	}

	public PictureObj findSheet(String name) {

		int count = sheets.size();
		for (int i = 0; i < count; i++) {
			PictureObj pict = (PictureObj) sheets.get(i);
			// Titles match ignoring case. The first match in insertion order wins, and null is
			// returned when none matches.
			if (pict.getTitle().equalsIgnoreCase(name))
				return pict;
		}

		return null;

	}

	public PictureObj getSheet(int index) {

		return (PictureObj) sheets.get(index);

	}
}
