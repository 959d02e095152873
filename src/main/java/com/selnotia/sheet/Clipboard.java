package com.selnotia.sheet;

/** The book's clipboard of cells: what was copied or cut, where from. */
public class Clipboard {

	/**
	 * The cells on the clipboard: a rectangle of a sheet, and how they got there (mode 0 empty, 1
	 * copied, 2 cut).
	 */
	public static class Content extends CellRect {
		private int mode;
		private SheetModel sheet;
		/** The book whose session marks the range while it is on the clipboard, or null. */
		Workbook owner;

		public int getMode() {
			return mode;
		}

		public SheetModel getSheet() {
			return sheet;
		}

		public void setCopied(SheetModel sheet, int row1, int col1, int row2, int col2) {
			set(sheet, row1, col1, row2, col2, 1);
		}

		public void setCut(SheetModel sheet, int row1, int col1, int row2, int col2) {
			set(sheet, row1, col1, row2, col2, 2);
		}

		private void set(SheetModel sheet, int row1, int col1, int row2, int col2, int mode) {
			this.sheet = sheet;
			this.mode = mode;
			set(row1, col1, row2, col2);
			if (owner != null)
				owner.markClipboard(sheet, row1, col1, row2, col2, mode);
		}

		public void clear() {
			mode = 0;
			sheet = null;
			set(0, 0, -1, -1);
			if (owner != null)
				owner.clearClipboardMark();
		}
	}
}
