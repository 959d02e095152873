package com.selnotia.sheet;

import com.selnotia.biff.CellFormat;

/**
 * A change of the formats of the cells of a range: for each cell the action reads (readFrom) and
 * changes (applyTo) the properties of its format; a cell whose properties were changed gets a
 * format of the book with the change. On a range of whole rows or columns only the cells the sheet
 * holds are changed; elsewhere every cell of the range is.
 *
 * A range format writes through applyRange instead: for each cell of a block it changes the
 * cell's format as the range format reads it (applyTo, collectFlags on a com.selnotia.j.CellFormat),
 * with row, col, cell and bounds telling where the cell lies; on whole rows or columns the formats
 * of the rows or columns are changed too.
 */
abstract class StyleAction {

	private final SheetModel sheet;
	private final CellRect range;

	/** The cell being changed by applyRange, its row and column, and the block changed. */
	protected int row, col;
	protected Cell cell;
	protected CellRect bounds;
	/** The formats written depend on the place of the cell (the borders of the block's sides). */
	protected boolean bordersActive;

	StyleAction(SheetModel sheet, CellRect range) {
		this.sheet = sheet;
		this.range = new CellRect(range);
	}

	/** An action bound to no range: applyRange gives the sheet and the block. */
	StyleAction() {
		this.sheet = null;
		this.range = null;
	}

	/**
	 * Changes the format of one cell as a range format reads it. This action's own change goes
	 * through readFrom and applyTo on the properties of the format: the number format.
	 */
	public void applyTo(com.selnotia.j.CellFormat dest) {
		ShapeProperties p = new ShapeProperties();
		p.style = dest.numberFormat;
		readFrom(p);
		p.modified = false;
		applyTo(p);
		if (p.modified && p.style instanceof com.selnotia.util.NumberFormat)
			dest.numberFormat = (com.selnotia.util.NumberFormat) p.style;
	}

	/** Marks the groups of settings the action gives a format as the format's own: the number format. */
	public void collectFlags(com.selnotia.j.CellFormat dest) {
		dest.numberFormatSet = true;
	}

	/** Whether applyRange marks the groups the action changes as the changed formats' own (collectFlags). */
	protected boolean marksOwnGroups() {
		return true;
	}

	/** Whether the action changes a cell of the format view; a cell it does not take keeps its format. */
	protected boolean takes(com.selnotia.j.CellFormat view) {
		return true;
	}

	/** Whether applyRange makes the missing cells of a block that is not whole rows or columns. */
	protected boolean fillsCells() {
		return true;
	}

	/**
	 * Changes the formats of the cells of a block of target (row1..row2, col1..col2). On whole
	 * rows or columns the cells the sheet holds and the formats of the rows or columns are
	 * changed; elsewhere every cell of the block, made when missing (fillsCells). With refresh,
	 * the rows are laid out and painted again.
	 */
	protected void applyRange(SheetModel target, int row1, int col1, int row2, int col2, boolean refresh) {
		bounds = new CellRect(row1, col1, row2, col2);
		Workbook book = target.book;
		java.util.IdentityHashMap<CellFormat, CellFormat> done = new java.util.IdentityHashMap<CellFormat, CellFormat>();
		boolean wholeRows = bounds.isWholeRows(), wholeCols = bounds.isWholeColumns();
		if (wholeRows || wholeCols) {
			// where a formatted column crosses the rows (a formatted row the columns) the cell is made, as the spreadsheet
			// makes it, so that it keeps that format under the change (not across a format running on to the last line)
			for (com.selnotia.biff.RowNode n = (wholeRows ? target.colInfos : target.rowInfos).getFirst(); n != null && n.next != null && !(wholeRows && wholeCols); n = n.next)
				for (int i = n.getFirst(); n.getFormat() != null && n.getFormat() != book.getDefaultCellFormat() && i <= n.getLast(); i++)
					for (int j = wholeRows ? row1 : col1; j <= (wholeRows ? row2 : col2); j++)
						target.getCellWithDefault(wholeRows ? j : i, wholeRows ? i : j, false, true, false);
			CellWalker cells = new CellWalker(target, bounds);
			for (boolean more = cells.first(); more; more = cells.next())
				applyCell(book, cells.cell, cells.row, cells.col, done);
			HeaderInfoList list = wholeRows ? target.rowInfos : target.colInfos;
			int first = wholeRows ? row1 : col1, last = wholeRows ? row2 : col2;
			for (int i = first; i <= last;) {
				com.selnotia.biff.RowNode node = list.get(i);
				// The first and the last run alone, so that the sides of the block get their borders.
				int end = i == first || node == null ? i : Math.min(node.getLast(), last - 1);
				if (end < i)
					end = i;
				row = wholeRows ? i : row1 + 1;
				col = wholeRows ? col1 + 1 : i;
				cell = null;
				CellFormat f = node != null && node.getFormat() != null ? node.getFormat() : book.getDefaultCellFormat();
				CellFormat result = changed(book, f);
				if (result != f)
					list.setStyle(i, end, result);
				i = end + 1;
			}
		} else {
			for (int r = row1; r <= row2; r++)
				for (int c = col1; c <= col2; c++) {
					// a cell there keeps its kind (a formula stays); a missing one is made when cells are filled
					Cell held = target.getCell(r, c) == null && fillsCells() ? target.getCellWithDefault(r, c, false, true, false) : target.getCell(r, c);
					if (held != null)
						applyCell(book, held, r, c, done);
				}
		}
		cell = null;
		if (refresh)
			target.setRangeFlags(row1, Math.min(row2, Math.max(target.getRowCount() - 1, row1)), false, true);
		book.setModified(true);
	}

	/** Changes the format of one cell; cells of one format share the changed format unless it depends on their place or text. */
	private void applyCell(Workbook book, Cell c, int r, int column, java.util.IdentityHashMap<CellFormat, CellFormat> done) {
		row = r;
		col = column;
		cell = c;
		CellFormat f = c.format != null ? c.format : book.getDefaultCellFormat();
		boolean shared = !bordersActive && c.getParagraphMarks() == null;
		CellFormat result = shared ? done.get(f) : null;
		if (result == null) {
			result = changed(book, f);
			if (shared)
				done.put(f, result);
		}
		if (result != c.format)
			c.format = result;
	}

	/** The book's format f becomes: f itself when the action changes nothing. */
	private CellFormat changed(Workbook book, CellFormat f) {
		com.selnotia.j.CellFormat view = com.selnotia.j.CellFormat.of(f, book);
		if (!takes(view))
			return f;
		applyTo(view);
		if (marksOwnGroups())
			collectFlags(view);
		CellFormat copy = f.cloneFor(book.copyInfo());
		view.writeTo(copy, book);
		if (copy.compare(f, book.copyInfo()) == 0)
			return f;
		return book.registerStyle(copy);
	}

	/** Takes what the action needs from the properties of a format. */
	public abstract void readFrom(ShapeProperties format);

	/** Changes the properties of a format; sets modified when it changed them. */
	public abstract void applyTo(ShapeProperties format);

	/** Changes the formats of the range's cells; with undoable the change can be undone. */
	public void execute(boolean undoable) {
		if (range.isEntireRows() || range.isEntireCols()) {
			CellWalker cells = new CellWalker(sheet, range);
			for (boolean more = cells.first(); more; more = cells.next())
				apply(cells.cell);
		} else {
			for (int r = range.getFirstRow(); r <= range.getLastRow(); r++)
				for (int c = range.getFirstCol(); c <= range.getLastCol(); c++)
					apply(sheet.getCell(r, c) != null ? sheet.getCell(r, c) : sheet.getCellWithDefault(r, c, false, true, false));
		}
		sheet.setRangeFlags(range.getFirstRow(), range.getLastRow(), false, true);
		sheet.book.setModified(true);
	}

	private void apply(Cell cell) {
		CellFormat format = cell.format;
		ShapeProperties p = new ShapeProperties();
		p.style = format != null ? format.numberFormat : null;
		readFrom(p);
		p.modified = false;
		applyTo(p);
		if (!p.modified)
			return;
		CellFormat f = format != null ? format.cloneFor(null) : new CellFormat();
		if (p.style instanceof com.selnotia.util.NumberFormat) {
			f.setNumberFormat((com.selnotia.util.NumberFormat) p.style);
			f.applyNumberFormat = true;
		}
		cell.format = sheet.book.registerStyle(f);
	}
}
