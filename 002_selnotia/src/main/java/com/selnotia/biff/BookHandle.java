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

    public Book getBook() {
        return book;
    }

    public Book getBookRef() {
        return book;
    }
}
