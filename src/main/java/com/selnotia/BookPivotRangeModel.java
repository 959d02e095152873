package com.selnotia;

import com.selnotia.sheet.SheetEngine;
import com.selnotia.pivot.PivotAccess;
import com.selnotia.pivot.PivotHandle;
import com.selnotia.pivot.PivotTable;
import com.selnotia.pivot.PivotTableRef;
import com.selnotia.pivot.QueryController;
import com.selnotia.data.SXQuery;

/**
 *   <code>BookPivotRangeModel</code> provides a way to update pivot table range in the active sheet of the opened book.
 */
public class BookPivotRangeModel {
	private SheetEngine book;
	private PivotAccess pivotModel;

	BookPivotRangeModel(SheetEngine book,PivotAccess pivotModel) {
		this.book = book;
		this.pivotModel=pivotModel;
	}
    
    /**
     * Set the range to be a sheet range.
     * 
     * @param text String    valid range format
     */
    public void setList(String text)throws Exception {
        // The location is modified in place and then passed back through setTable so the change is
        // recorded.
        PivotTableRef table = pivotModel.getSourceTable();
		table.getLayout().setFormula(text);
		pivotModel.setTable(table);
    }
    
    /**
     * Set the range to be a data query.
     * @param data SXQuery data query
     */
    public void setDataQuery(SXQuery data)throws Exception {
        // The table must be a PivotTable whose layout is a QueryController. Otherwise a
        // ClassCastException is thrown.
        PivotTable table = (PivotTable)pivotModel.getSourceTable();
        QueryController qc = (QueryController)table.getLayout();
        qc.setQuery(data);
        pivotModel.setTable(table);
    }
    
    /**
     * Set the location of the pivot table.
     * @param sheetIndex int sheet index
     * @param row int start row
     * @param column int start column
     */
    public void setLocation(int sheetIndex,int row,int column) throws Exception{
        PivotTableRef table = pivotModel.getSourceTable();
        // sheetIndex is looked up among the book's sheets.
        table.setTarget(book.getSheets().getSheet(sheetIndex), row, column);
        pivotModel.setTable(table);
    }
    
    /**
     * Get the current active pivot table range in the active sheet.
     * @return BookPivotRange
     */
    public BookPivotRange getActivePivotRange() {
        PivotHandle handle=pivotModel.getPivotView();
        // Returns null when there is no current pivot range.
        if (handle==null) return null;
        return new BookPivotRange(handle);
    }
    
    /**
     * Re-calc the pivot range.
     * @param pivotRange BookPivotRange
     */
    public void refreshRange(BookPivotRange pivotRange){
        try {
            // Any exception from restore is passed on as an unchecked exception, so a failed refresh is reported.
            pivotModel.restoreTable(pivotRange.getRange());
        } catch (Exception e) {
            throw new IllegalStateException("Pivot range could not be recalculated", e);
        }
    }
    

}
