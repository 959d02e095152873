package com.selnotia.sheet;

import com.selnotia.biff.SheetRange;
import com.selnotia.biff.WorksheetTable;

/**
 * The tables of a sheet of the model: the sheet's table list (the one the file readers and
 * writers keep), as the book numbers and finds them.
 */
public class TableList extends com.selnotia.biff.TableList implements TableFieldManager {

	/** Adds the names of the sheet's tables, and the tables by their names, to a book's. */
	public void collectTables(java.util.ArrayList<String> names, java.util.HashMap<String, SheetTable> tables) {
		for (int i = 0; i < getTableCount(); i++) {
			WorksheetTable t = getTable(i);
			if (!(t instanceof SheetTable) || t.getName() == null)
				continue;
			names.add(t.getName());
			tables.put(t.getName(), (SheetTable) t);
		}
	}

	/** A new table of the sheet over range, named name, numbered after the tables there are (in the whole book: a file numbers them so). */
	public SheetTable addTable(String name, CellRange range) {
		int index = getTableCount() + 1;
		Workbook book = range != null && range.getSheet() instanceof SheetModel ? range.getSheet().getBook() : null;
		for (int s = 0; book != null && s < book.getSheetCount(); s++)
			for (int i = 0; i < book.getSheet(s).getTables().getTableCount(); i++)
				index = Math.max(index, book.getSheet(s).getTables().getTable(i).getIndex() + 1);
		return add(new SheetTable(name, range, index));
	}

	public int size() {
		return getTableCount();
	}

	public int getCount() {
		return getTableCount();
	}

	public WorksheetTable get(int index) {
		return getTable(index);
	}

	/** The table whose range holds the cell, or null. */
	public WorksheetTable findTable(int row, int col) {
		for (int i = 0; i < getTableCount(); i++) {
			SheetRange r = getTable(i).getRange();
			if (r != null && r.contains(row, col))
				return getTable(i);
		}
		return null;
	}

	/** The table of that name (case aside), or null. */
	public WorksheetTable findTable(String name) {
		for (int i = 0; i < getTableCount(); i++)
			if (getTable(i).getName() != null && getTable(i).getName().equalsIgnoreCase(name))
				return getTable(i);
		return null;
	}
}
