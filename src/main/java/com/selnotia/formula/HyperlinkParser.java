package com.selnotia.formula;

import com.selnotia.core.RefParser;

/**
 * Reads the target of a hyperlink into a book: a cell or range reference such as A1 or $B$2:C5;
 * parse throws for a target that is not one, so the link is taken for a link out of the book.
 */
public class HyperlinkParser {

    private final RefParser refs = new RefParser();

    /** The range of the target; IllegalArgumentException when the target is no reference. */
    public com.selnotia.sheet.CellSpan parse(String target) {
        com.selnotia.sheet.CellSpan range = target != null ? refs.parseRange(target) : null;
        if (range == null) {
            throw new IllegalArgumentException(target);
        }
        return range;
    }
}
