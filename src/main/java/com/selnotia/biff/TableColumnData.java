/*
 * Describes one column of a WorksheetTable: its name, its 1-based ordinal, its sheet column, its
 * header label, its formulas and its totals function name. getRange derives the column's cell in
 * the owner's last row from the owner's range and the ordinal. setTotalFunctionIndex stores the
 * name of a TotalFunction chosen by index.
 */
package com.selnotia.biff;

import com.selnotia.TableColumn;

public class TableColumnData implements TableColumn {
	
	/**
	 * 1-based position within the table; WorksheetTable passes columns.size() + 1 when it adds a
	 * column.
	 */
	private int ordinal;		
	private String name;
	private String totalsRowLabel;
	private String columnFormula;
	private String totalsFormula;
	private WorksheetTable owner;
	private String totalFunctionName;
	/**
	 * WorksheetTable passes the range column plus one, so this value is one greater than the
	 * column of the cells.
	 */
	private int sheetColumn;
	private String headerLabel;
	private Evaluation formulaCell;
	public String cachedRange;
	
	public TableColumnData(String name,int ordinal,WorksheetTable owner,int col){
		this.name=name;
		this.ordinal=ordinal;
		this.owner=owner;
		this.sheetColumn=col;
	}
	
	public Evaluation getFormulaCell() {
		return formulaCell;
	}
	public String getHeaderLabel() {
		return headerLabel;
	}
	public void setHeaderLabel(String headerLabel) {
		this.headerLabel = headerLabel;
	}

	public void setFormulaCell(Evaluation formulaCell) {
		this.formulaCell = formulaCell;
	}

	public int getSheetColumn() {
		return sheetColumn;
	}

	public void setSheetColumn(int sheetColumn) {
		this.sheetColumn = sheetColumn;
	}

	
	public int getOrdinal(){
		return ordinal;
	}
	

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTotalsRowLabel() {
		return totalsRowLabel;
	}

	public void setTotalsRowLabel(String totalsRowLabel) {
		this.totalsRowLabel = totalsRowLabel;
	}

	public String getColumnFormula() {
		return columnFormula;
	}

	public void setColumnFormula(String columnFormula) {
		this.columnFormula = columnFormula;
	}
	
	public SheetRange getRange(){
		SheetRange range=owner.getRange();
		// Single cell in the owner's last row; for example a first column of 2 and an ordinal of 3
		// give column 4. Once a totals row has been added, that last row is the totals row.
		SheetRange urange=new SheetRange(range.getLastRow(),range.getFirstCol()+ordinal-1,range.getSheet());
		return urange;
	}
	
	public String getTotalFunctionName() {
		return totalFunctionName;
	}
	
	public void setTotalFunctionIndex(int index){
		// The index must be within TotalFunction.values(), otherwise an
		// ArrayIndexOutOfBoundsException is thrown; the enum constant's toString becomes the
		// stored name.
		this.totalFunctionName=TotalFunction.values()[index].toString();
	}


	public void setTotalFunctionName(String totalFunctionName) {
		this.totalFunctionName = totalFunctionName;
		
		SheetRange range=getRange();
		SheetData sheet=range.getSheet();
		String formula=null;
		if(totalFunctionName!="None"){
			formula="=SUBTOTAL("+totalFunctionName+",[" +name +"])";
		}
	}
	public String getTotalsFormula() {
		return this.totalsFormula;
	}
	
	public void setTotalsFormula(String v) {
		this.totalsFormula=v;
	}
	
	
}
