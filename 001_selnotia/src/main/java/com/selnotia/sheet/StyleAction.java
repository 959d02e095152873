package com.selnotia.sheet;

import com.selnotia.biff.CellFormat;

/**
 * A change of the formats of the cells of a range: for each cell the action reads (readFrom) and
 * changes (applyTo) the properties of its format; a cell whose properties were changed gets a
 * format of the book with the change. On a range of whole rows or columns only the cells the sheet
 * holds are changed; elsewhere every cell of the range is.
 */
abstract class StyleAction {

	protected final SheetModel sheet;
	protected final CellRect range;

	StyleAction(SheetModel sheet, CellRect range) {
		this.sheet = sheet;
		this.range = new CellRect(range);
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
					apply(sheet.getCellWithDefault(r, c, false, true, false));
		}
		sheet.setRangeFlags(range.getFirstRow(), range.getLastRow(), false, false);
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
			f.bold = true;
		}
		cell.format = sheet.book.registerStyle(f);
	}
}
