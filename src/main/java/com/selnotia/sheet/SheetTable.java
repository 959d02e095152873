/*
 * Holds the settings of a table laid over a cell range of one sheet, and writes to that sheet when
 * columns or the totals row change. The constructor makes one column for each range column, named
 * from the text in the range's first row. addCalculatedColumn widens the range by one column and
 * fills it. setTotalRow grows or shrinks the range by one row, and setColumnTotalsFunc writes a
 * subtotal formula into the last row. Each method that changes the range bounds also clears
 * cachedRef. In addCalculatedColumn and setTotalRow a failure is printed and the table state is
 * set back.
 */
package com.selnotia.sheet;

import com.selnotia.Table;
import com.selnotia.TableColumn;
import com.selnotia.enums.TableBuiltInStyles;
import com.selnotia.options.TableOptions;
import com.selnotia.core.BookException;

import java.util.ArrayList;
import java.util.HashMap;

public class SheetTable extends com.selnotia.biff.WorksheetTable implements Table {

	/**
	 * The relationship of the table to its query table part, kept from reading to saving; null
	 * for a table that no query fills.
	 */
	public com.selnotia.opc.Relationship queryTable;
	
	public boolean isHeaderRowVisible() {
		return headerRowVisible;
	}

	public void setHeaderRowVisible(boolean headerRowVisible) {
		this.headerRowVisible = headerRowVisible;
	}

	private String partName = "worksheet";

	public String getPartName() {
		return partName;
	}

	public void setPartName(String partName) {
		this.partName = partName;
	}

	/**
	 * Set to the table name by the constructor.
	 */
	private String displayName;

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	private ArrayList<TableColumn> columns;
	private int index;

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}
	
	private int rowOffset;

	public int getRowOffset() {
		return rowOffset;
	}

	public void setRowOffset(int rowOffset) {
		this.rowOffset = rowOffset;
	}

	/**
	 * The range of the table
	 */
	private CellRange range;

	public CellRange getRange() {
		return range;
	}

	public void setRange(CellRange range) {
		this.range = range;
		// New bounds make the cached reference text stale.
		cachedRef = null;
	}

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	private boolean rowStripes = true;

	public boolean isRowStripes() {
		return rowStripes;
	}

	public void setRowStripes(boolean rowStripes) {
		this.rowStripes = rowStripes;
	}

	/**
	 * Count of totals rows at the range bottom, 0 or 1 through setTotalRow; addCalculatedColumn
	 * leaves these rows without the formula.
	 */
	private int totalRowCount = 0;

	public int getTotalRowCount() {
		return totalRowCount;
	}

	public void setTotalRowCount(int totalRowCount) {
		this.totalRowCount = totalRowCount;
	}

	private boolean showTotals = false;

	public boolean isShowTotals() {
		return showTotals;
	}

	public void setShowTotals(boolean showTotals) {
		this.showTotals = showTotals;
	}


	private TableStyle customStyle;

	public TableStyle getCustomStyle() {
		return customStyle;
	}

	public void setCustomStyle(TableStyle customStyle) {
		this.customStyle = customStyle;
	}

	private SheetModel sheet;

	public SheetModel getSheet() {
		return sheet;
	}

	/**
	 * Reset to null by every method here that changes the range.
	 */
	public String cachedRef;

	public TableOptions tableOptions;

	public SheetTable(String name, CellRange range, int index) {
		this.sheet = range.getSheet();
		this.name = name;
		this.displayName = name;
		this.range = range;
		this.index = index;
		

		// Columns are numbered from 1 and passed col + 1: a range over columns 2..4 gives numbers
		// 1..3 and arguments 3..5.
		int firstRow = range.getFirstRow();
		this.columns = new ArrayList<TableColumn>();
		for (int col = this.range.getFirstCol(), endC = this.range.getLastCol(); col <= endC; col++) {
			String colName = this.sheet.getText(firstRow, col);
			columns.add(new TableColumn2(colName, columns.size() + 1, this,
					col + 1));
		}

	}

	public void addCalculatedColumn(String name, String formula) {
		int lastColumn = range.getLastCol();
		// The new column sits right of the last one: with last column 4 it is passed 4 + 2 = 6,
		// the col + 1 rule for column 5.
		TableColumn2 column = new TableColumn2(name, columns.size() + 1, this,
				lastColumn + 2);
		columns.add(column);
		range.setLastCol(range.getLastCol() + 1);
		cachedRef = null;
		
		
		column.setCalculatedFormula(formula);
		// enter text/formula to cell
		SheetModel sheetModel = range.getSheet();
		try {
			int startRow = range.getFirstRow();
			// Totals rows get no formula: rows 0..10 with one totals row put the header in row 0
			// and the formula in rows 1..9.
			int endRow = range.getLastRow() - totalRowCount;

			int startCol = range.getFirstCol();
			int endCol = range.getLastCol();
			// The header goes in the first row and the formula in every data row below it, not the
			// total row. Exceptions are printed, not rethrown.
			sheetModel.setText(startRow, endCol, name);
			for (int r = startRow + 1; r <= endRow; r++) {
				// formulize the cell
				sheetModel.setFormula(r, endCol, formula);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			// The column and the extra range column are taken back; cells already written stay as
			// they are.
			columns.remove(column);
			range.setLastCol(range.getLastCol() - 1);
			cachedRef = null;
		}

	}


	public void setColumnTotalsFunc(String columnName, int totalsFunction) {
		TableColumn2 tableColumn = null;
		// columnName must match a header, compared ignoring case; with duplicates the last match
		// is used.
		for (int i = 0; i < columns.size(); i++) {
			TableColumn2 tc = (TableColumn2) columns.get(i);
			String colName = tc.getHeaderName();
			if (colName.equalsIgnoreCase(columnName)) {
				tableColumn = tc;
			}
		}
		tableColumn.setTotalsFunc(totalsFunction);

		// totalsFunction is an AggregateFunction ordinal, turned into the code put in the formula.
		int totalsRowFunction = AggregateFunction.values()[totalsFunction].getCode();

		// set the formula on the last row
		CellRange cellRange = this.range;
		int row = cellRange.getLastRow();
		// Positions count from 1, so position 3 in a table starting at column 5 lands on column 7.
		int columnIndex = cellRange.getFirstCol() + tableColumn.getPosition() - 1;
		CellRange newCellRange = new CellRange(row, columnIndex, cellRange.getSheet());

		SheetModel sheetModel = newCellRange.getSheet();

		// The function is stored on the column in any case, but the formula is written only with a
		// totals row and a nonzero ordinal; with code c and column Sales it reads
		// subtotal(c,[Sales]).
		if ( totalsFunction != 0 && totalRowCount > 0) {
			String formula = "subtotal(" + totalsRowFunction + ",[" + columnName
					+ "])";
			int firstRow = newCellRange.getFirstRow();
			try {
				sheetModel.setFormula(firstRow, newCellRange.getFirstCol(), formula);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		
	}

	public void setTotalRow(boolean hasTotals, String labelColumn) {
		SheetModel model = range.getSheet();
		int oldTotalRowCount = totalRowCount;
		boolean oldShowTotals = showTotals;
		int oldLastRow = range.getLastRow();
		try {
			// Asking for the state the table already has changes nothing.
			if (totalRowCount == 0 && hasTotals) {
				// This is set before the column loop, because setColumnTotalsFunc writes formulas
				// only while totalRowCount is above 0.
				totalRowCount = 1;
				range.setLastRow(range.getLastRow() + 1);
				cachedRef = null;
				// the caption goes in the table's first column
				model.setText(range.getLastRow(), range.getFirstCol(), labelColumn);
				// with the functions its columns were given (before the row, or before it was taken off)
				for (TableColumn column : columns) {
					String function = ((TableColumn2) column).getTotalsRowFunction();
					// Columns without a function, or marked custom, get no formula; the others
					// turn the stored name back into its ordinal.
					if (function != null && !function.equals("custom"))
						setColumnTotalsFunc(((TableColumn2) column).getHeaderName(), AggregateFunction.valueOf(function).ordinal());
				}
			} else if (totalRowCount > 0 && !hasTotals) {
				totalRowCount = 0;
				showTotals = false;
				// The whole totals row is cleared across the table's columns before the range
				// shrinks.
				model.clearRange(range.getLastRow(), range.getFirstCol(), range.getLastRow(),
						range.getLastCol(), (short) 7);
				range.setLastRow(range.getLastRow() - 1);
				cachedRef = null;
			}
		} catch (BookException ex) {
			ex.printStackTrace();
			// The count, flag and last row go back to their earlier values; cell changes already
			// made stay.
			totalRowCount = oldTotalRowCount;
			showTotals = oldShowTotals;
			range.setLastRow(oldLastRow);
			cachedRef = null;
		}
	}

	/**
	 * The built-in style of the table.
	 */
	private TableBuiltInStyles builtInStyle;

	public TableBuiltInStyles getTableBuiltInStyles() {
		return builtInStyle;
	}

	public void setTableBuiltInStyles(TableBuiltInStyles style) {
		this.builtInStyle = style;
	}


	public boolean setTableCustomStyle(String tableStyleName) {
		// Custom styles are looked up by name in the book's dataMap.
		HashMap customeStyles = sheet.getBook().dataMap;
		if (!customeStyles.containsKey(tableStyleName))
			return false;
		// A found custom style replaces any built-in style; an unknown name changes nothing and
		// returns false.
		customStyle = (TableStyle) customeStyles.get(tableStyleName);
		builtInStyle = null;
		return true;
	}

	/**
	 * The columns of the table
	 */
	public ArrayList<TableColumn> getColumns() {
		return columns;
	}

	private boolean showFilterButton = true;
	

	/**
	 * False until set, since the constructor does not set it.
	 */
	private boolean headerRowVisible;

}
