package com.selnotia.sheet;

/**
 * Tells whether a region of a sheet holds anything a shift of cells would push off the sheet: a
 * cell (a value or a format), a merged range or a pivot table.
 */
public class OverlapChecker {

	private final SheetModel sheet;
	private final int row1, col1, row2, col2;

	public OverlapChecker(SheetModel sheet, int row1, int col1, int row2, int col2) {
		this.sheet = sheet;
		this.row1 = row1;
		this.col1 = col1;
		this.row2 = row2;
		this.col2 = col2;
	}

	public boolean overlaps() {
		return hasCells() || hasMerges() || hasPivotTables();
	}

	private boolean hasCells() {
		int last = Math.min(row2, sheet.getLastRowIndex());
		for (int r = Math.max(0, row1); r <= last; r++) {
			RowBlock row = sheet.cellStoreFactory.get(r);
			if (row == null)
				continue;
			int end = Math.min(col2, row.getLastCol());
			for (int c = Math.max(0, col1); c <= end; c++)
				if (row.getCell(c) != null)
					return true;
		}
		return false;
	}

	private boolean hasMerges() {
		com.selnotia.util.Collections.RecordIterator it = sheet.mergeIndex.query(null, row1, col1, row2, col2);
		try {
			return it.hasNext();
		} finally {
			it.close();
		}
	}

	private boolean hasPivotTables() {
		for (int i = 0; i < sheet.getPivotRangeCount(); i++) {
			CellRect r = sheet.getPivotRange(i).getLocation();
			if (r != null && r.intersects(row1, col1, row2, col2))
				return true;
		}
		return false;
	}
}
