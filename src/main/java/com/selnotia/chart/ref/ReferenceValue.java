package com.selnotia.chart.ref;

import com.selnotia.util.CacheOwner;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.TextComparator;

import java.util.TreeMap;

/**
 * A text of a pivot cache field.
 */
public class ReferenceValue extends FormulaValue {
    private TextBuffer buffer;

    protected ReferenceValue() {
    }

    public ReferenceValue(TextBuffer buffer) {
        this.buffer = buffer;
    }

    public TextBuffer getBuffer() {
        return buffer;
    }

    @Override
    public Object getValue() {
        return buffer;
    }

    @Override
    public TextBuffer evaluate(CacheOwner owner) {
        return buffer;
    }

    @Override
    protected int kind() {
        return TEXT;
    }

    /**
     * Texts filed by their text as the comparator orders them, ignoring case, so "East" and
     * "EAST" are one key.
     */
    public static class RefMap extends TreeMap<Object, Object> {

        /**
         * The capacity is the size the map reached when it was last dropped; a tree needs no
         * room reserved, so it only documents the expected size.
         */
        public RefMap(final TextComparator comparator, int capacity) {
            super((a, b) -> {
                TextBuffer x = (TextBuffer) a, y = (TextBuffer) b;
                return comparator.compare(x.chars, x.count, y.chars, y.count, true);
            });
        }
    }
}
