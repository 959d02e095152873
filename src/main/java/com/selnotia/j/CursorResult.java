package com.selnotia.j;

/**
 * The cursor a view host chose for a cursor request: an index into its cursor table.
 */
public class CursorResult {
    public final short index;

    public CursorResult(short index) {
        this.index = index;
    }
}
