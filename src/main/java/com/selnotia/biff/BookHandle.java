package com.selnotia.biff;

/**
 * A handle for a book object.
 */
public class BookHandle extends RecordHandle {
    private Book book;

    /**
     * Construct a book handle with a book record.
     * 
     * @param book the book record.
     */
    public BookHandle(Book book) {
        super(book);
        // The Book is kept as its own type so getBook needs no cast.
        this.book = book;
    }

    /** The chart of the handle when it is a chart of the sheet model (its sheet object). */
    private com.selnotia.sheet.WorkSheet chart;

    /** A handle for a chart of the sheet model: the sheet object that holds it. */
    public BookHandle(com.selnotia.sheet.WorkSheet chart) {
        super(chart);
        this.chart = chart;
        this.book = chart;
    }

    /** The chart, its series read again from their cells. */
    public com.selnotia.sheet.WorkSheet getChart() {
        if (chart == null && book instanceof com.selnotia.sheet.WorkSheet)
            chart = (com.selnotia.sheet.WorkSheet) book;
        if (chart != null)
            chart.refreshData();
        return chart;
    }

    /** Where the object lies on its sheet. */
    public ObjectAnchor getAnchor() {
        return getRangeInfo();
    }

    public Book getBook() {
        return book;
    }

    public Book getBookRef() {
        return book;
    }
}
