package com.selnotia.sheet;

import com.selnotia.pivot.PivotFormat;

/**
 * The differential formats of a book being written: a writer of a part that refers to them, such
 * as a pivot table with formatted areas, asks for the index the styles part gives a format block's
 * style, registering the style when the book has none like it.
 */
public interface StyleRegistry {

    /**
     * The dxfId of the block's style in the styles part.
     */
    int getDxfId(PivotFormat format);
}
