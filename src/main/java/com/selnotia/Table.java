package com.selnotia;

import com.selnotia.enums.TableBuiltInStyles;

import java.util.ArrayList;

/**
 * Tables come from a sheet's getTables() list, and the examples cast each entry to Table. A
 * table's name and display name are set separately. Only setTableCustomStyle reports success,
 * through its boolean result; the built-in style setter returns nothing. getTotalRowCount counts
 * the header row and the total row along with the data rows. For example, 10 data rows with a
 * header and a total row give 12. Column totals and calculated columns refer to columns by index
 * or by name in brackets. setTotalRow takes the caption shown in the first column of the total
 * row.
 */
public interface Table {
	/**
     * get BuiltInStyles of the table
     */
	TableBuiltInStyles getTableBuiltInStyles();
	
	/**
     * Apply a different build-in table style to the table.
     * <pre class="code"><strong>
     * Table table = null;
     * java.util.ArrayList&lt;Table&gt; sheetTables = sh.getTables();
     * if(sheetTables!=null&&sheetTables.size()&gt;0){
     *     table = (Table)sheetTables.get(0);
     *     table.setTableBuiltInStyles(TableBuiltInStyles.Table_Style_Light2);
     * }
     * </strong></pre>
     */
	void setTableBuiltInStyles(TableBuiltInStyles styles);

	/**
     * Changes the table style of the table to a custom table style
     * <pre class="code"><strong>
     * workBook.selectSheet(1);
     * Sheet sh = workBook.getSheetAt(0);
     * Table table = null;
     * java.util.ArrayList&lt;Table&gt; sheetTables = sh.getTables();
     * if(sheetTables!=null&&sheetTables.size()&gt;0){
     *     table = (Table)sheetTables.get(0);
     *     table.setTableCustomStyle("PivotStyleTest");
     * }
     * </strong></pre>
     * @param styleName required. Name of the custom table style
     */
	boolean setTableCustomStyle(String styleName);             

	/**
     * get the list of columns created in a table
     * <pre class="code"><strong>
     * java.util.ArrayList&lt;Table&gt; sheetTables = sh.getTables();
     * if(sheetTables!=null&&sheetTables.size()&gt;0){
     *     java.util.ArrayList&lt;TableColumn&gt; cols = ((Table)sheetTables.get(0)).getColumns();
     *     if(cols!=null&&cols.size()&gt;0){
     *         //do your job
     *     }
     * }
     * </strong></pre>
     */
	ArrayList<TableColumn> getColumns();
	
	/**
     * get a specific name of the table.
     */
	String getName();

	/**
     * Set the name of the table
     * <pre class="code"><strong>
     * Table table = null;
     * java.util.ArrayList&lt;Table&gt; sheetTables = sh.getTables();
     * if(sheetTables!=null&&sheetTables.size()&gt;0){
     * 	table = (Table)sheetTables.get(0);
     * }
     * if(table!=null)
     *     table.setName("TestTable");
     * </strong></pre>
     */
	void setName(String name);

	/**
     * get the display name
     */
	String getDisplayName();

	/**
     * Set the displayed name of the table.
     * <pre class="code"><strong>
     * Table table = null;
     * java.util.ArrayList&lt;Table&gt; sheetTables = sh.getTables();
     * if(sheetTables!=null&&sheetTables.size()&gt;0){
     *     table = (Table)sheetTables.get(0);
     * }
     * if(table!=null)
     *     table.setDisplayName("TestTable");
     * </strong></pre>
     */
	void setDisplayName(String name);

	/**
     * get index of the the table object.
     */
	int getIndex();

	/**
     * set index of the the table object.
     * @param index int
     */
	void setIndex(int index);

	/**
     * return if the row background is stripped
     */
	boolean isRowStripes();

	/**
     * Set it to true to display the row stripe formatting
     * <pre class="code"><strong>
     * Table table = null;
     * java.util.ArrayList&lt;Table&gt; sheetTables = sh.getTables();
     * if(sheetTables!=null&&sheetTables.size()&gt;0){
     *     table = (Table)sheetTables.get(0);
     * }
     * if(table!=null)
     *     table.setRowStripes(true);
     * </strong></pre>
     * @param b true to display the row stripe formatting
     */
	void setRowStripes(boolean b);
	
	/**
     * The total count of rows includes data rows plus the header plus the total row
     */
	int getTotalRowCount();
	
	/**
     * Set total count of rows
     * @param totalCount count of rows
     */
	void setTotalRowCount(int totalCount);

	/**
     * Add a calculated column
     * <pre class="code"><strong>
     * Table table = null;
     * java.util.ArrayList&lt;Table&gt; sheetTables = sh.getTables();
     * if(sheetTables!=null&&sheetTables.size()&gt;0){
     *     table = (Table)sheetTables.get(0);
     * }
     * if(table!=null)
     *     table.addCalculatedColumn("MyField","[Column1]+[Column2]");
     * </strong></pre>
     * @param fieldName column name
     * @param formula the calculated formula
     */
	void addCalculatedColumn(String fieldName,String formula);
	
	/**
     * Sets the column totals function for a column.	 
     * @param functionName name of the totals function
	 * @param colIndex index of the column
     */
	void setColumnTotalsFunc(String functionName,int colIndex);
	
	/**
     * Add the total row to table
     * <pre class="code"><strong>
     * Table table = null;
     * java.util.ArrayList&lt;Table&gt; sheetTables = sh.getTables();
     * if(sheetTables!=null&&sheetTables.size()&gt;0){
     *     table = (Table)sheetTables.get(0);
     * }
     * if(table!=null){
     *     table.setTotalRow(true,"DataLabel1");     
     * }
     * </strong></pre>
     * @param hasTotalRow true if the row is used to calculate totals 
     * @param captionName the caption name to display in the first column while totalRow is used to calculate totals 
     */
	void setTotalRow(boolean hasTotalRow,String captionName);
}
