package com.selnotia.graphics;

import com.selnotia.picture.PictureList;
import com.selnotia.util.Releasable;

/**
 * What the drawings of a book share: the picture store (the pictures and pattern fills of its
 * shapes). NONE stands for no drawing group where a copy is told which group to take.
 */
public class DrawingGroup implements Releasable
{
    public static final DrawingGroup NONE = new DrawingGroup(null);

    public final PictureList pictures = new PictureList();
    private final BookContext book;

    public DrawingGroup(BookContext book)
    {
        this.book = book;
    }

    public BookContext getBook()
    {
        return book;
    }

    /**
     * True while no picture was stored and no sheet of the book has drawn objects: a file then
     * needs no drawing group.
     */
    public boolean isEmpty()
    {
        return !pictures.hasPictures() && (book == null || !book.hasDrawings());
    }
}
