package com.selnotia.display;

import com.selnotia.format.FontProperties;

/**
 * A font of a workbook's font table, by its number: face, height in twentieths of a point and
 * style. Font 4 is reserved, as the file formats want it.
 */
public class Font extends com.selnotia.model.Font {
	/** The font is kept in its slot but never used by a format. */
	public boolean reserved;

	public Font(com.selnotia.util.Module module) {
		super(module instanceof com.selnotia.core.Sheet2 ? (com.selnotia.core.Sheet2) module : null);
	}

	/** Sets height, face, weight and slant of a new font. */
	public void init(int height, String name, boolean bold, boolean italic) {
		set(height, name, bold, italic);
	}

	public String getName() {
		return name;
	}

	public void setCharset(int charset) {
		this.charset = charset;
	}
}
