package com.selnotia.biff;

/**
 * Converts column widths, kept in 1/256 of the width of a character, from the character width of
 * one view's default font to another's.
 */
public class RefConverter {
	private final int fromWidth;
	private final int toWidth;

	/**
	 * A converter for sheet from the view source to the view target; kind and sheetIndex name the
	 * width kind and sheet for the caller, up tells the direction.
	 */
	public RefConverter(int kind, SheetData sheet, SheetView source, SheetView target, boolean up, int sheetIndex) {
		int from = charWidth(sheet, source);
		int to = charWidth(sheet, target);
		fromWidth = up ? to : from;
		toWidth = up ? from : to;
	}

	/** The width of a character of the default font at the view's zoom, in points times 100. */
	private static int charWidth(SheetData sheet, SheetView view) {
		int height = sheet.book != null && !sheet.book.fontTable.isEmpty() ? sheet.book.fontTable.get(0).minIndex : 200;
		return Math.max(1, height * (view != null ? view.getZoom() : 100) / 20);
	}

	public int convert(int width, boolean round) {
		long w = (long) width * fromWidth;
		return (int) (round ? (w + toWidth / 2) / toWidth : w / toWidth);
	}
}
