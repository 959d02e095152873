package com.selnotia.j;

import com.selnotia.graphics.Palette;

import java.util.EventObject;

/**
 * Tells the listeners of a palette that the colors of the slots first to last changed.
 */
public class ColorChange extends EventObject {
    private final int first;
    private final int last;

    public ColorChange(Palette source, int first, int last) {
        super(source);
        this.first = first;
        this.last = last;
    }

    public int getFirst() {
        return first;
    }

    public int getLast() {
        return last;
    }
}
