package com.selnotia.view;

import com.selnotia.graphics.Session;

/**
 * The format of an object of a view (see ObjectFormat): its kind, its flags and where it starts.
 */
public class ViewFormat extends ObjectHandler {
    /** A flag of an object format; instances are compared by identity. */
    public static class Flag {
    }

    /** A kind of object format. */
    public static class Type extends Edge {
    }

    protected final Object owner;
    protected final Flag semantics;
    protected final int topRow;
    protected final int leftColumn;
    protected final Session driver;

    public ViewFormat(Object owner, Type type) {
        this(owner, type, null, 0, 0, null);
    }

    public ViewFormat(Object owner, Type type, Flag semantics, int topRow, int leftColumn, Session driver) {
        super(type);
        this.owner = owner;
        this.semantics = semantics;
        this.topRow = topRow;
        this.leftColumn = leftColumn;
        this.driver = driver;
    }

    public Type getType() {
        return (Type) getEdge();
    }
}
