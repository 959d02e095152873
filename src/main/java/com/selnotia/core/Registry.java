package com.selnotia.core;

import com.selnotia.h.Environment;

/**
 * Named objects shared by the users of one book (Sheet2.getRegistry), or by all views (the
 * registry of AbstractSwingView).
 */
public class Registry implements Environment {
    private final Sheet2 owner;

    public Registry() {
        this(null);
    }

    private Registry(Sheet2 owner) {
        this.owner = owner;
    }

    public static Registry create(Sheet2 owner) {
        return new Registry(owner);
    }

    public Sheet2 getOwner() {
        return owner;
    }
}
