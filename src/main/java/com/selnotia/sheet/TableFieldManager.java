package com.selnotia.sheet;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The tables of a sheet as a book's resolver of structured references (SheetContext) collects
 * them: their names, and the tables by name.
 */
public interface TableFieldManager {

	void collectTables(ArrayList<String> names, HashMap<String, SheetTable> tables);

	/** Adds a table of the sheet over range, as a table part read gives it. */
	SheetTable addTable(String name, CellRange range);
}
