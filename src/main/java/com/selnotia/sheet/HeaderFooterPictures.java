package com.selnotia.sheet;

import com.selnotia.view.HeaderFooterPicture;

import java.util.HashMap;

/**
 * The pictures of the header and footer sections of a sheet, by the code of their section: LH,
 * CH, RH for the header, LF, CF, RF for the footer.
 */
public class HeaderFooterPictures {
	private final HashMap<String, HeaderFooterPicture> pictures = new HashMap<String, HeaderFooterPicture>();

	public HeaderFooterPicture get(String section) {
		return pictures.get(section);
	}

	public void put(String section, HeaderFooterPicture picture) {
		if (picture == null)
			pictures.remove(section);
		else
			pictures.put(section, picture);
	}
}
