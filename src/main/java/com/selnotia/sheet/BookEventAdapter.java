package com.selnotia.sheet;

import com.selnotia.Sheet;
import com.selnotia.core.ArrayFormula;

/**
 * Receives the events of a book view, its cell editor and its data model (see
 * BookView.BookViewListener). The methods that return a flag or a change get the one proposed and
 * return the one to apply.
 */
public abstract class BookEventAdapter {
    /** A hyperlink to href was clicked; type 0 goes to a sheet or cell. True when handled. */
    public abstract boolean onHyperlink(String href, int type);

    public abstract boolean onSelectionChange(ArrayFormula newSelection, boolean reject);

    public abstract void onScroll(boolean vertical);

    public abstract void onFocusChange();

    public abstract void onEditStateChange();

    public abstract void onClick();

    public abstract boolean onCellChange(ArrayFormula region, boolean reject);

    public abstract void onWindowChange();

    public abstract short onSheetChange(Sheet location, int col, int row, short change, ArrayFormula region, ArrayFormula selection);

    public abstract void onZoom();

    /** Rows or columns were hidden or shown. */
    public abstract void onHide();
}
