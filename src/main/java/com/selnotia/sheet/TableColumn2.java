package com.selnotia.sheet;

import com.selnotia.biff.TableColumnData;
import com.selnotia.core.ArrayFormula;

/**
 * A column of a table of the model (SheetTable): the column the file readers and writers keep
 * (TableColumnData), with what the XLSX and XLSB table parts say of it besides (its id, its unique
 * name, the field of a query table it shows) and the compiled formula of a calculated column.
 */
public class TableColumn2 extends TableColumnData {

	private int id;
	private String uniqueName;
	private String displayName;
	private String queryTableFieldId;
	private CellAnchor formulaTokens;

	/** The column at position (1 for the first) of table, on sheet column sheetColumn (1-based). */
	public TableColumn2(String name, int position, SheetTable table, int sheetColumn) {
		super(name, position, table, sheetColumn);
		this.id = position;
	}

	/** The header text of the column. */
	public String getHeaderName() {
		return getName();
	}

	/** The place of the column in the table, 1 for the first. */
	public int getPosition() {
		return getOrdinal();
	}

	/** The id the table part gives the column. */
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUniqueName() {
		return uniqueName;
	}

	public void setUniqueName(String uniqueName) {
		this.uniqueName = uniqueName;
	}

	public String getDisplayName() {
		return displayName != null ? displayName : getName();
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/** The field of the query table the column shows, or null. */
	public String getQueryTableFieldId() {
		return queryTableFieldId;
	}

	public void setQueryTableFieldId(String id) {
		this.queryTableFieldId = id;
	}

	/** The function of the total row cell of the column (sum, average, ...), by its name. */
	public String getTotalsRowFunction() {
		return getTotalFunctionName();
	}

	public void setTotalsRowFunction(String function) {
		setTotalFunctionName(function);
	}

	/** The function of the total row by its index among the total functions (0 none). */
	public void setTotalsFunc(int index) {
		setTotalFunctionIndex(index);
	}

	/** The formula every data cell of a calculated column holds. */
	public String getCalculatedColumnFormula() {
		return getColumnFormula();
	}

	public void setCalculatedFormula(String formula) {
		setColumnFormula(formula);
	}

	/** The formula the table part gives the column, as its text. */
	public void setFormula(String formula) {
		setColumnFormula(formula);
	}

	/** The column's formula compiled, as the binary table part keeps it; null without one. */
	/** The column's formula compiled for the table's first cell. */
	public CellAnchor getExpression() {
		return formulaTokens;
	}

	public void setFormulaTokens(CellAnchor tokens) {
		this.formulaTokens = tokens;
	}

	/** The child elements of the column a table part holds beyond its formulas (its xmlColumnPr), as XML; or null. */
	public String childElements;
}
