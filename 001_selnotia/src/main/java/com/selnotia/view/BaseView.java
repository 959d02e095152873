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
     * Paints the layer within x1, y1 to x2, y2 of the view. The base layer has no marks of its
     * own; the cells under it are painted by the sheet view.
     */
    public void paint(Canvas graphics, int x1, int y1, int x2, int y2) {
    }
}
