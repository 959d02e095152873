/*
 * Declares a worksheet table's settings: built-in style, columns, name and display name, index,
 * row stripes, total row count and total row, and it adds calculated columns by name.
 */
package com.selnotia;

import com.selnotia.enums.TableBuiltInStyles;

import java.util.ArrayList;

/**
 * Table - a worksheet table
 */
public interface Table {
	public TableBuiltInStyles getTableBuiltInStyles();
	public void setTableBuiltInStyles(TableBuiltInStyles tableStyle);
    public ArrayList<TableColumn> getColumns();
	public String getName();
	public void setName(String name);
	public String getDisplayName();
	public void setDisplayName(String displayName);

	public int getIndex();
	public void setIndex(int index);

	public boolean isRowStripes();
	public void setRowStripes(boolean rowStripes);

	public int getTotalRowCount();
	public void setTotalRowCount(int totalRowCount);

	public void addCalculatedColumn(String columnName, String formula);
	/**
	 * The column is picked by name and the totals function by an int code.
	 */
	public void setColumnTotalsFunc(String columnName, int totalFunction);

	public void setTotalRow(boolean top, String totalText);
}
