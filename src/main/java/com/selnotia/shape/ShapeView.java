package com.selnotia.shape;

import com.selnotia.biff.CopyContext;
import com.selnotia.core.Sheet2;
import com.selnotia.drawing.Book;

import java.util.ArrayList;

/**
 * The drawing layer of a book: its shape sheets, the host they are shown in and the copy context
 * their copies run in. Updates nest; the layer is in an update while the count is above zero.
 */
public class ShapeView
{
    /** The scope of the stamps that mark shapes during a snapshot. */
    public static final int COPY_SCOPE = 1;

    public final ShapeHost host;
    /** The book of the sheet the layer is drawn on, when its host is one. */
    public final com.selnotia.graphics.BookContext context;
    private final Book book;
    private final ArrayList<ShapeSheet> sheets = new ArrayList<ShapeSheet>();
    private final CopyContext copyContext = new CopyContext();
    private int updateDepth;

    public ShapeView(Book book)
    {
        this.book = book;
        this.host = book;
        this.context = book instanceof com.selnotia.graphics.BookContext ? (com.selnotia.graphics.BookContext) book : null;
    }

    public Book getBook()
    {
        return book;
    }

    public CopyContext getCopyContext()
    {
        return copyContext;
    }

    public Sheet2 getSheetModel()
    {
        return host.getSheetData();
    }

    public int getShapeSheetCount()
    {
        return sheets.size();
    }

    public ShapeSheet getShapeSheet(int index)
    {
        return sheets.get(index);
    }

    public ShapeSheet addShapeSheet()
    {
        ShapeSheet sheet = new ShapeSheet(this);
        sheets.add(sheet);
        return sheet;
    }

    public void removeShapeSheet(ShapeSheet sheet)
    {
        sheets.remove(sheet);
    }

    public void beginUpdate()
    {
        updateDepth++;
    }

    /**
     * Ends an update; when the outermost one ends, every sheet's listeners hear of the change.
     */
    public void endUpdate()
    {
        if (updateDepth > 0 && --updateDepth == 0)
            for (ShapeSheet s : sheets)
                s.fireChanged();
    }

    public boolean isUpdating()
    {
        return updateDepth > 0;
    }
}
