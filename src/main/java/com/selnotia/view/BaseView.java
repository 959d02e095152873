package com.selnotia.view;

import com.selnotia.core.Replicable;
import com.selnotia.graphics.Canvas;
import com.selnotia.sheet.Workbook;

/**
 * A layer painted over the sheet view of a book, such as the pivot range markers (BookState). The
 * base layer keeps the book and the view mode it was made for; subclasses paint their marks after
 * calling paint.
 */
public abstract class BaseView extends Replicable {
    protected final Workbook book;
    protected final int mode;

    protected BaseView(Workbook book, int mode) {
        this.book = book;
        this.mode = mode;
    }

    /**
     * Paints the layer within x1, y1 to x2, y2 of the view. The base layer sets the canvas up for
     * the book: the fonts the layers write with are made in the book's session, as the cells
     * under it are; the marks are the subclasses'.
     */
    public void paint(Canvas graphics, int x1, int y1, int x2, int y2) {
        com.selnotia.core.Sheet2 ownerSheet = book != null ? book.getOwnerSheet() : null;
        if (ownerSheet != null)
            graphics.setFonts(ownerSheet);
    }
}
