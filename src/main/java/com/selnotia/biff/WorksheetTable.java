/*
 * Models a table on a sheet: a range whose first row holds the column names, a list of
 * TableColumnData built from that row, and flags for header, stripes, filter and totals.
 * addCalculatedColumn and setTotalRow write sheet cells and also grow or shrink the shared
 * SheetRange in place. setColumnTotalsFunc writes a subtotal formula into the last row, so it only
 * writes once setTotalRow has added a totals row.
 */
package com.selnotia.biff;

import com.selnotia.Table;
import com.selnotia.TableColumn;
import com.selnotia.enums.TableBuiltInStyles;
import com.selnotia.sheet.TableStyle;
import com.selnotia.util.XlsException;

import java.util.ArrayList;

public class WorksheetTable implements Table {	
	private int index;
	private boolean autoFilter;
	private SheetData sheet;
	private String tableType = "worksheet";
	private String name;
	private String displayName;
	private boolean showHeader = true;
	private boolean rowStripes = true;
	/**
	 * setTotalRow keeps this at 0 or 1; setTotalRowCount can store any value.
	 */
	private int totalRowCount = 0;
	private boolean showTotals = false;
	private TableBuiltInStyles builtInStyle;
	
	private ArrayList<TableColumn> columns;
	
	
	private int startRow;	
	/**
	 * Held by reference and changed in place by addCalculatedColumn and setTotalRow; only setRange
	 * clears cachedRange.
	 */
	private SheetRange range;
	public String cachedRange;

	public TableStyle tableStyle;
	/** A table of the sheet model (SheetTable), which keeps its name, range and columns itself. */
	protected WorksheetTable() {
	}

	public WorksheetTable(String tableName,SheetRange range,int index){
		this.sheet=range.getSheet();
		this.name=tableName;
		this.displayName=tableName;
		this.range=range;
		this.index=index;
		// Each column takes the header text in the first row as its name; for example range
		// columns 3 to 5 give ordinals 1, 2 and 3 with sheet columns 4, 5 and 6.
		int start=range.getFirstRow();
		columns=new ArrayList<TableColumn>();
		int start2=range.getFirstCol();
		int end2=range.getLastCol();
		for(int i=start2;i<=end2;i++){
			String nm=this.sheet.getText(start,i);
			columns.add(new TableColumnData(nm,columns.size()+1,this,i+1));
		}
	}
	
	public void addCalculatedColumn(String colName,String formula){
		int end2=range.getLastCol();
		// The new column becomes range column end2 + 1, so end2 + 2 follows the same plus-one
		// convention the constructor uses.
		TableColumnData col=new TableColumnData(colName,columns.size()+1,this,end2+2);
		columns.add(col);
		range.setLastCol(range.getLastCol()+1);
		// The header label holds the formula text, not the column name.
		col.setHeaderLabel(formula);
		SheetData sheet=range.getSheet();
		try {
			int start=range.getFirstRow();
			int end=range.getLastRow();
			int start2=range.getFirstCol();
			int end2b=range.getLastCol();
			// The name goes in the header cell and the same formula goes in every row below it. If
			// anything fails, the column is removed and the range shrunk back, but cells that were
			// already written stay as they are.
			sheet.setText(start,end2b,colName);
			for(int i=start+1;i<=end;i++){
				sheet.setFormula(i,end2b,formula);
			}
		} catch (Exception e) {
			columns.remove(col);
			range.setLastCol(range.getLastCol()-1);
			e.printStackTrace();
		} 
	}
	
	
	public void setColumnTotalsFunc(String colName,int func){
		TableColumnData tcd=null;
		// Names are matched without regard to case and the last match wins; when no column
		// matches, tcd stays null and the next line throws a NullPointerException.
		for(int i=0;i<columns.size();i++){
			TableColumnData tc=(TableColumnData)columns.get(i);
			if(tc.getName().equalsIgnoreCase(colName)){
				tcd=tc;
			}
		}
		tcd.setTotalFunctionIndex(func);
		TotalFunction f=TotalFunction.values()[func];
		int code = f.getCode();
		SheetRange range=this.range;
		// The cell in the last row under this column; for example a first column of 2 and an
		// ordinal of 3 give column 4.
		SheetRange col=new SheetRange(range.getLastRow(),range.getFirstCol()+tcd.getOrdinal()-1,range.getSheet());
		SheetData sheet=col.getSheet();
		// The function name is already stored, but with func 0 or no totals row no formula is
		// written.
		if(func==0 || totalRowCount<=0) return;
		String formula="subtotal("+code+",[" +colName +"])";
		try {
			sheet.setFormula(col.getFirstRow(),col.getFirstCol(), formula);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void setTotalRow(boolean show,String colName){
		SheetData sheet=range.getSheet();
		try {
			// Showing writes "Total" in the first column of the row below the range and extends
			// the range by one row. Hiding clears that last row and shrinks the range. A repeated
			// call with the same flag does nothing.
			if(totalRowCount==0&& show){
				sheet.setText(range.getLastRow()+1, range.getFirstCol(), "Total");
				totalRowCount=1;
				range.setLastRow(range.getLastRow()+1);
			}else if(totalRowCount>0 && !show){
				sheet.clearRange(range.getLastRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol(), (short) 7);
				totalRowCount=0;
				range.setLastRow(range.getLastRow()-1);
			}
		} catch (XlsException e) {
			e.printStackTrace();
		}
	}

	public TableBuiltInStyles getTableBuiltInStyles() {
		return builtInStyle;
	}

	public void setTableBuiltInStyles(TableBuiltInStyles builtInStyle) {
		this.builtInStyle = builtInStyle;
	}

	/** The first row of the range is the header row of the columns. */
	/**
	 * The table takes the custom table style of that name from its book; false when the book has
	 * none of that name.
	 */
	public boolean setTableCustomStyle(String styleName) {
		// The style is looked up by name in the book's dataMap; on a miss the current tableStyle
		// is kept.
		TableStyle style = sheet.book.dataMap.get(styleName);
		if (style == null)
			return false;
		tableStyle = style;
		return true;
	}

	public boolean isShowHeader() {
		return showHeader;
	}

	/**
	 * Returns the table's own list, so changes made by a caller change the table.
	 */
	public ArrayList<TableColumn> getColumns() {
		return columns;
	}
	
	public boolean isAutoFilter() {
		return autoFilter;
	}

	public void setAutoFilter(boolean autoFilter) {
		this.autoFilter = autoFilter;
	}

	
	public String getTableType() {
		return tableType;
	}

	public void setTableType(String v) {
		this.tableType = v;
	}

	public String getDisplayName() {
		return displayName;
	}
	public void setDisplayName(String name) {
		this.displayName=name;
	}
	public int getIndex() {
		return index;
	}
	public void setIndex(int v) {
		this.index=v;
	}

	public int getStartRow() {
		return startRow;
	}

	public void setStartRow(int startRow) {
		this.startRow = startRow;
	}

	public SheetRange getRange() {
		return range;
	}

	public void setRange(SheetRange range) {
		this.range = range;
		cachedRange=null;
	}

	public String getName() {
		return name;
	}


	public void setName(String name) {
		this.name = name;
	}

	public boolean isRowStripes() {
		return rowStripes;
	}

	public void setRowStripes(boolean rowStripes) {
		this.rowStripes = rowStripes;
	}
	public int getTotalRowCount() {
		return totalRowCount;
	}

	public void setTotalRowCount(int v) {
		this.totalRowCount = v;
	}

	
	public boolean isShowTotals() {
		return showTotals;
	}
	public void setShowTotals(boolean v) {
		this.showTotals = v;
	}
	public SheetData getSheet() {
		return sheet;
	}

}
