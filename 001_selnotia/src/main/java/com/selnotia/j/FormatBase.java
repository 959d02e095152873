package com.selnotia.j;

import com.selnotia.biff.CopyContext;
import com.selnotia.biff.StyleFormat;

/**
 * The base of the formats the engine reads from ranges of cells and writes to them
 * (RangeFormatWriter): a cell format as the API edits it (StyleFormat), so that the format of a
 * range is what RangeStyle shows.
 */
public abstract class FormatBase extends StyleFormat {

	protected FormatBase() {
	}

	/** A copy of source, made for the copy context. */
	protected FormatBase(FormatBase source, CopyContext context) {
		copy(source, context);
	}
}
