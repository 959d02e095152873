package com.selnotia;

import com.selnotia.biff.Book;
import com.selnotia.chart.ref.HistoryController;
import com.selnotia.chart.ref.PivotRange;
import com.selnotia.chart.ref.QueryController;
import com.selnotia.chart.ref.SheetLocation;
import com.selnotia.chart.ref.SheetRange;
import com.selnotia.data.SXQuery;

/**
 *   <code>BookPivotRangeModel</code> provides a way to update pivot table range in the active sheet of the opened book.
 */
public class BookPivotRangeModel {
	private Book book;
	private HistoryController pivotModel;

	BookPivotRangeModel(Book m_book,HistoryController pivotmodel) {
		this.book = m_book;
		this.pivotModel=pivotmodel;
	}
    
    /**
     * Set the range to be a sheet range.
     * 
     * @param text String    valid range format
     */
    public void setList(String text)throws Exception {
        // The location is modified in place and then passed back through capture so the change is
        // recorded.
        SheetLocation sl = pivotModel.getRange();
		sl.getRange().setText(text);
		pivotModel.capture(sl);
    }
    
    /**
     * Set the range to be a data query.
     * @param data SXQuery data query
     */
    public void setDataQuery(SXQuery data)throws Exception {
        // The range must be a SheetRange whose inner range is a QueryController. Otherwise a
        // ClassCastException is thrown.
        SheetRange sr = (SheetRange)pivotModel.getRange();
        QueryController qc = (QueryController)sr.getRange();
        qc.setQuery(data);
        pivotModel.capture(sr);
    }
    
    /**
     * Set the location of the pivot table.
     * @param sheetIndex int sheet index
     * @param row int start row
     * @param column int start column
     */
    public void setLocation(int sheetIndex,int row,int column) throws Exception{
        SheetLocation sl = pivotModel.getRange();
        // sheetIndex is looked up among the book's sheets.
        sl.setPosition(book.getSheets().getSheet(sheetIndex), row, column);
        pivotModel.capture(sl);
    }
    
    /**
     * Get the current active pivot table range in the active sheet.
     * @return BookPivotRange
     */
    public BookPivotRange getActivePivotRange() {
        PivotRange pr=pivotModel.getCurrent();
        // Returns null when there is no current pivot range.
        if (pr==null) return null;
        return new BookPivotRange(pr);
    }
    
    /**
     * Re-calc the pivot range.
     * @param pivotRange BookPivotRange
     */
    public void refreshRange(BookPivotRange pivotRange){
        try {
            // Any exception from restore is swallowed, so a failed refresh is not reported.
            pivotModel.restore(pivotRange.getPivotRange());
        } catch (Exception e) {
        }
    }
    

}
