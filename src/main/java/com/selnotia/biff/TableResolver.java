package com.selnotia.biff;

import java.util.ArrayList;

/**
 * Finds the cells a reference to a part of a table stands for: the table by its id among the
 * tables of a book's sheets, then its header, data or totals rows and one or all of its columns.
 */
public class TableResolver {
	private final ArrayList<WorksheetTable> tables = new ArrayList<WorksheetTable>();

	public TableResolver(BiffBook book) {
		for (int i = 0; i < book.getSheetCount(); i++) {
			TableList list = book.getSheet(i).getTables();
			for (int j = 0; j < list.getTableCount(); j++)
				tables.add(list.getTable(j));
		}
	}

	/** The table of the id, or null. */
	public WorksheetTable findTable(int id) {
		for (WorksheetTable t : tables)
			if (t.getIndex() == id)
				return t;
		return null;
	}

	/**
	 * The cells of the table that rows and column name: rows 0 the data rows, 1 the whole
	 * table, 2 the header row, 3 the totals row (row is the row of the formula, for a
	 * reference to its own row); column 0 all columns, else the column of that ordinal. An empty
	 * range when the table has no such part.
	 */
	public CellRange2 resolveRange(WorksheetTable table, int rows, int column, int row) {
		CellRange2 area = table.getRange();
		int first = area.getFirstRow(), last = area.getLastRow();
		int dataFirst = table.isShowHeader() ? first + 1 : first;
		int dataLast = last - table.getTotalRowCount();
		switch (rows) {
			case 0:
				first = dataFirst;
				last = dataLast;
				break;
			case 2:
				if (!table.isShowHeader())
					return none();
				last = first;
				break;
			case 3:
				if (table.getTotalRowCount() == 0)
					return none();
				first = dataLast + 1;
				break;
			default:
				break;
		}
		int firstCol = area.getFirstCol(), lastCol = area.getLastCol();
		if (column > 0) {
			if (column > lastCol - firstCol + 1)
				return none();
			firstCol = lastCol = firstCol + column - 1;
		}
		if (first > last)
			return none();
		return new CellRange2(first, firstCol, last, lastCol);
	}

	private static CellRange2 none() {
		return new CellRange2(-1, -1, -1, -1);
	}

	/** Lets go of the tables collected. */
	public void close() {
		tables.clear();
	}
}
