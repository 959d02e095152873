package com.selnotia.drawing;

import com.selnotia.core.ModelException;
import com.selnotia.shape.Shape;
import com.selnotia.sheet.Workbook;

/**
 * Makes the drawing objects of a book: a subclass says how a shape of a kind is made in a
 * container, and which builder hands out objects placed at anchors.
 */
public abstract class DrawingFactory
{
    protected final Workbook book;

    protected DrawingFactory(Workbook book)
    {
        this.book = book;
    }

    public Workbook getBook()
    {
        return book;
    }

    /** Makes the builder getBuilder gives. */
    public abstract void createBuilder();

    public abstract ObjectBuilder getBuilder();

    /** Makes a shape of the kind in the container. */
    public abstract Shape createShape(short type, ObjectContainer container) throws ModelException;

    /**
     * A builder that places each object it makes in a container of its own, standing on the
     * sheet at the anchor given.
     */
    public class BuilderBase implements ObjectBuilder
    {
        public BuilderBase()
        {
        }

        public Shape create(short type, Anchor pos) throws ModelException
        {
            return createShape(type, new ObjectContainer(null, pos));
        }
    }
}
