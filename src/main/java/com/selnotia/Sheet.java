/*
 * Declares what a worksheet offers: cell values, formulas and text by zero-based row and column,
 * and range copy, clear, sort and fill operations given as first and last row and column. It also
 * covers clipboard edits, outlines, sizes, hyperlinks, protection checks, conditional formats,
 * drawing objects and pivot ranges. Many writers declare XlsException, while most readers declare
 * no checked exception.
 */
package com.selnotia;

import com.selnotia.biff.LockedRangeException;
import com.selnotia.biff.CellRecord;
import com.selnotia.biff.StyleFormat;
import com.selnotia.rangeops.IntCursor;
import com.selnotia.biff.CellFormat;
import com.selnotia.biff.RecordHandle;
import com.selnotia.biff.NamedItem;
import com.selnotia.biff.RowNode;
import com.selnotia.biff.CellRange;
import com.selnotia.biff.SheetRange;
import com.selnotia.biff.PrintInfo;
import com.selnotia.pivot.PivotHandle;
import com.selnotia.biff.HeadlessSheetViewInfo;
import com.selnotia.biff.CellRange2;
import com.selnotia.sheet.RangeRef;
import com.selnotia.biff.NotAllowedException;
import com.selnotia.biff.WorkbookContext;
import com.selnotia.biff.FormatCondition;
import com.selnotia.picture.Drawing;

/**
 * Sheet - sheet interface
 * 
 */
public interface Sheet {
	public void addColPageBreak(int col);

	/**
	 * The rectangle is given as four doubles, and the returned handle is the same type that
	 * getGRObject, getFirstGRObject and removeGRObject use.
	 */
	public RecordHandle addGRObject(short type, double left, double top, double right, double bottom) throws com.selnotia.util.XlsException;

	public void addRowPageBreak(int row);

	/**
	 * A short mode selects what is cleared; clear further down adds undo, users and a force flag.
	 */
	public void clearRange(int firstRow, int firstCol, int lastRow, int lastCol, short mode) throws com.selnotia.util.XlsException;

	/**
	 * Reads values from a two-dimensional double array and writes them into the given rectangle.
	 */
	public void copyDataFromArray(int firstRow, int firstCol, int lastRow, int lastCol, double[][] values) throws com.selnotia.util.XlsException;

	/**
	 * Returns nothing, so the caller supplies dblResult already sized for the rectangle.
	 */
	public void copyDataToArray(int firstRow, int firstCol, int lastRow, int lastCol, double[][] dblResult) throws com.selnotia.util.XlsException;

	/**
	 * The source rectangle is on this sheet and the target rectangle on toSheet, each with its own
	 * corners.
	 */
	public void copyRange(int firstRow, int firstCol, int lastRow, int lastCol, Sheet toSheet, 
		int toFirstRow, int toFirstCol, int toLastRow, int toLastCol, short flags) throws com.selnotia.util.XlsException;


	public void editCopy(int firstRow, int firstCol, int lastRow, int lastCol) throws com.selnotia.util.XlsException;

	public void editCut(int firstRow, int firstCol, int lastRow, int lastCol) throws com.selnotia.util.XlsException;

	/**
	 * editPaste takes a skipBlanks flag, while editPasteSpecial takes a short paste option
	 * instead.
	 */
	public void editPaste(int firstRow, int firstCol, int lastRow, int lastCol,boolean skipBlanks) throws com.selnotia.util.XlsException;

	public void editPasteSpecial(int firstRow, int firstCol, int lastRow, int lastCol, short pasteOption) throws com.selnotia.util.XlsException;

	public SheetRange getActiveRange();

	/**
	 * Looks up by a single cell; isArrayFormula asks about the same cell, and setArrayFormula
	 * writes over a whole rectangle.
	 */
	public SheetRange getArrayFormulaRange(int row, int col);

	public com.selnotia.sheet.Workbook getBook();

	public int getColOutlineLevel(int col);

	public short getColOutlineType(int col);

	public int getColWidth(int col);

	public String getColText(int col);

	/**
	 * Conditional formats are read by a RangeRef array or by one top-left cell, and
	 * setConditionalFormats mirrors both forms without a checked exception.
	 */
	public FormatCondition[] getConditionalFormats(RangeRef[] ranges);

	public FormatCondition[] getConditionalFormats(int firstRow, int firstCol);

	public int getDefaultColWidth();

	public int getDefaultRowHeight();
		  
	public com.selnotia.drawing.DrawingContainer getDrawing();

	public String getEntry(int row, int col);

	/**
	 * Only this cell-name form declares XlsException; the row and column form declares none.
	 */
	public String getEntry(String cellName) throws com.selnotia.util.XlsException;

	public RecordHandle getFirstGRObject();

	public String getFormattedText(int lRow, int lCol) throws com.selnotia.util.XlsException;

	public String getFormula(int row, int col) throws com.selnotia.util.XlsException;

	/**
	 * Drawing objects are found either by index or by name.
	 */
	public RecordHandle getGRObject(int objectIndex);

	public RecordHandle getGRObject(String name);

	public int getHeaderHeight();

	public int getHeaderWidth();

	public short getHiddenState();

	public String getHyperlinkText(int lRow, int lCol) throws com.selnotia.util.XlsException;

	public String getHyperlinkToolTipText(int lRow, int lCol) throws com.selnotia.util.XlsException;

	public int getHyperlinkType(int lRow, int lCol) throws com.selnotia.util.XlsException;

	/**
	 * Two families: getLastRow and getLastCol, and the getLastData variants, each with a per-row
	 * column form.
	 */
	public int getLastCol();

	public int getLastColForRow(int row);

	public int getLastDataCol();

	public int getLastDataColForRow(int row);

	public int getLastDataRow();

	public int getLastRow();

	public boolean getLogical(int row, int col) throws com.selnotia.util.XlsException;

	/**
	 * The two booleans limit the suggested name to a single segment and decide whether spaces may
	 * appear.
	 */
	public String getNextAvailableSheetName(boolean singleSegmentOnly, boolean allowSpace);


	/**
	 * Unlike getLogical, this declares no checked exception.
	 */
	public double getNumber(int row, int col);

	public int getProtectionFlags();

	public String getRowText(int row);

	public String getName();

	public String getCodeName();

	public int getRowOutlineLevel(int row);

	public short getRowOutlineType(int row);

	public int getRowHeight(int row);

	public int getSheetNumber();

	public short getSheetType();

	/**
	 * Returns a boolean for the given flags, whereas checkAllowed throws NotAllowedException
	 * instead.
	 */
	public boolean isAllowed(int flags);

	public boolean isArrayFormula(int row, int col);

	public boolean isDefaultRowHeightAutomatic();

	public boolean isColHidden(int col);


	public boolean isRowHeightAutomatic(int row);

	/**
	 * Gets whether the row for a row object is visible
	 * @param row the row numnber, the first row is 0.
	 * @return whether the row for a row object is visible.
	 */
	public boolean isRowHidden(int row);

	/**
	 * Gets the text of the cell, the text is the option
	 * formatted text of the cell from getFormattedText API.
	 * @param row the row numnber, the first row is 0.
	 * @param col the col numnber, the first row is 0.
	 * @return the text of the cell.
	 * @see #getFormattedText(int, int)
	 * @see #getNumber(int, int)
	 * @see #getFormula(int, int)
	 * @see #getSheetType()
	 */
	public String getText(int row, int col);

	public String getTopLeftText();

	public short getType(int row, int col);

	public boolean hasDrawing();

	public boolean isChartSheet() ;

	public boolean isEnableProtection();

	public boolean isProtected();

	public boolean isHyperlink(int row, int col);

	public boolean isLotusEvaluation();

	public boolean isPasswordProtected() ;

	public void removeGRObject(RecordHandle record) throws com.selnotia.util.XlsException;

	public void setArrayFormula(int firstRow, int firstCol, int lastRow, int lastCol, String formula) throws com.selnotia.util.XlsException;

	/**
	 * Sets one level over a column span, and setColOutlineCollapsed then changes a single column.
	 */
	public void setColOutlineLevel(int firstCol, int lastCol, int level, boolean dayCollapsed) throws com.selnotia.util.XlsException;
	public void setColOutlineCollapsed(int col, boolean collapsed) throws com.selnotia.util.XlsException;


	/**
	 * Works on a whole rectangle rather than a column span, with autofit passed as given.
	 */
	public void setColWidthAuto(int firstRow, int firstCol, int lastRow, int lastCol, boolean autofit) throws com.selnotia.util.XlsException;

	public void setConditionalFormats(FormatCondition[] fc, RangeRef[] ranges);

	public void setConditionalFormats(FormatCondition[] fc, int firstRow, int firstCol);

	public void setColText(int col, String text) throws com.selnotia.util.XlsException;

	public void setEnableProtection(boolean enable);

	/**
	 * Of the three protection setters, only the two that take a password declare XlsException, and
	 * only setProtection also takes int flags.
	 */
	public void setEnableProtection(boolean enable, String passWord) throws com.selnotia.util.XlsException;

	public void setProtection(boolean enable, String passWord, int flags)throws com.selnotia.util.XlsException ;

	public void setEntry(int row, int col, String dataType) throws com.selnotia.util.XlsException;

	public void setEntry(String cellName, String dataType) throws com.selnotia.util.XlsException;

	public void setFormula(int row, int col, String formula) throws com.selnotia.util.XlsException;

	public void setHiddenState(short state) throws com.selnotia.util.XlsException;

	public void setLogical(int row, int col, boolean Value) throws com.selnotia.util.XlsException;

	public void setLotusEvaluation(boolean eval);

	public void setNumber(int row, int col, double Value) throws com.selnotia.util.XlsException;

	/**
	 * The row counterpart of setColOutlineLevel, taking the same arguments.
	 */
	public void setRowOutlineLevel(int firstRow, int lastRow, int level, boolean dayCollapsed) throws com.selnotia.util.XlsException;
	public void setRowOutlineCollapsed(int row, boolean collapsed) throws com.selnotia.util.XlsException;

	public void setRowText(int row, String text) throws com.selnotia.util.XlsException;

	public void setName(String name) throws com.selnotia.util.XlsException;

	public void setCodeName(String codeName) throws com.selnotia.util.XlsException;

	public void setSheetType(short type);

    /**
     * Sets the text of the cell, the text is the option
     * formatted text of the cell from getFormattedText API.
     * @param row the row numnber, the first row is 0.
     * @param col the col numnber, the first row is 0.
     * @param text the text tring.
     * @see #getFormattedText(int, int)
     * @see #getFormula(int, int)
     * @see #getEntry(int, int)
     * @see #getNumber(int, int)
     */
	public void setText(int row, int col, String text) throws com.selnotia.util.XlsException;
    /**
     * Sets the top left cell text string.
     */
	public void setTopLeftText(String text);


	public void setHeadlessSheetViewInfo(HeadlessSheetViewInfo hsvi);

	/**
	 * Takes a rectangle, a horizontal flag and an int array of orders.
	 */
	public void sort(int firstRow, int firstCol, int lastRow, int lastCol, boolean horizontal, int[] orders) throws com.selnotia.util.XlsException;

	public CellRange getRange(int firstRow, int firstCol, int lastRow, int lastCol);

	public IntCursor getAutoFilter();

	public boolean hasAutoFilter();

	public boolean isFiltering();

	public void showAllData() throws com.selnotia.util.XlsException;

	public int getPivotRangeCount();

	public PivotHandle getPivotRange(int nIndex);

	/**
	 * Only the destination's top-left cell is given; there is no destination last row or column.
	 */
	public void autoFill(int firstRow, int firstCol, int lastRow, int lastCol, int destFirstRow, int destFirstCol, int flags) throws com.selnotia.util.XlsException;

	/**
	 * Declares NotAllowedException and LockedRangeException instead of XlsException, so callers
	 * catch those two types.
	 */
	public void checkLocked(int firstRow, int firstCol, int lastRow, int lastCol, short flags) throws NotAllowedException, LockedRangeException;

	public void checkAllowed(int flags) throws NotAllowedException;

	public void clear(int firstRow, int firstCol, int lastRow, int lastCol, boolean allowUndo, short options, short users, boolean force) throws com.selnotia.util.XlsException;

	/**
	 * This form passes both sheets and both ranges as RangeRef values, along with doDel,
	 * cellSources and extra.
	 */
	public void copyRange(RangeRef fromRange,Sheet fromSheet,
            RangeRef toRange,Sheet toSheet,
            short flags, boolean doDel,
            short cellSources, boolean extra) throws com.selnotia.util.XlsException;

	public CellRecord getCell(int row, int col);

	public RowNode getColInfo(int col);

	public RowNode getRowInfo(int row);

	/**
	 * One form reuses a CellRecord the caller already holds, and the other takes only the
	 * coordinates.
	 */
	public CellFormat getTmpFormat(CellRecord cell, int row, int col, int style);

	public CellFormat getTmpFormat(int row, int col, int style);

	public PrintInfo getPrintInfo();

	public int getRowCount();

	public NamedItem[] getHyperlinks() ;

	public void setSizingInfo(int row, int col, int height);

	/**
	 * Returns the merged range for one cell, and hasMergedCells answers for the whole sheet.
	 */
	public CellRange2 getMergedCell(int row, int col) ;

	public void setColWidth(int firstCol, int lastCol, int width, boolean setDef) throws com.selnotia.util.XlsException;

	public void setColHidden(int firstCol, int lastCol, boolean hide) throws com.selnotia.util.XlsException;

	/**
	 * Returns a StyleFormat, the type a RangeStyle wraps, for a rectangle or for a RangeRef.
	 */
	public StyleFormat
	  	getCellFormat(int firstRow, int firstCol, int lastRow, int lastCol) throws com.selnotia.util.XlsException;

	public StyleFormat
	  	getCellFormat(RangeRef range) throws com.selnotia.util.XlsException;

	public boolean canEditPaste();

	public boolean canEditPasteSpecial();

	public void cancelClipboard();

	/**
	 * Takes a CellRange2, returns a boolean, and may throw LockedRangeException.
	 */
	public boolean adjustPasteRange(CellRange2 range) throws LockedRangeException;

	public boolean  isCellLocked(int row, int col);

	public boolean hasMergedCells();

	public boolean isMatrixScriptInstance();

	public void setIsMatrixScriptInstance(boolean v);

	public boolean isRowOutlineSummaryBeforeDetail();

	public boolean isColOutlineSummaryBeforeDetail();
}
