package com.selnotia.biff;

import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable2;
import com.selnotia.util.CopyTarget;
import com.selnotia.util.IndexElement;
import com.selnotia.util.IndexArray;

/**
 * An array of 'IXFE' records
 */
public class TokenList extends IndexArray {

    /**
     * Create an empty list bound to the workbook the copy goes to
     */
    @Override
    protected Copyable2 newCopyInstance(CopyInfo t) {
        CopyContext non = (CopyContext)t;
        // The new list is bound to the copy's target book only if this list belongs to the
        // context's book and the context is valid or ready. Otherwise it keeps the same book.
        return new TokenList((non.isValid() || non.isReady()) && book == non.getBook() ? non.getTargetBook() : book);
    }

    /**
     * Restore the current format after a dynamic copy
     */
    @Override
    protected void onCopyAfter(CopyTarget src, CopyInfo init, boolean dynamic) {
        super.onCopyAfter(src, init, dynamic);
        if (dynamic) {
            TokenList list = (TokenList) src;
            // If the source's current format is missing from it, or its position is out of range
            // in the copy, the copy keeps its own current object.
            int p = list.indexOf(list.current);
            if (p < 0 || p >= size()) {
                return;
            }
            current = (CellFormat) get(p);
        }
    }

    CellFormat[] cells;
    CellFormat current = new CellFormat();
    BiffBook book;

    TokenList(BiffBook book) {
        super(CellFormat.class);
        this.book = book;
    }

    @Override
    protected void setElements(Object[] array) {
        super.setElements(array);
        // cells holds the same array handed to the base class, so cellAt reads the elements
        // without a cast.
        this.cells = (CellFormat[]) array;
    }

    final CellFormat getCurrent() {
        return current;
    }

    /**
     * Set an IXFE at the indexed position
     * 
     * @param idx
     *            index
     * @param fmt
     *            IXFE to set
     */
    public void setCell(final int idx, CellFormat fmt) {
        setCellWith(idx, fmt, book.getCopyContext());
    }

    /**
     * Set an IXFE at the indexed position
     * 
     * @param idx
     *            index
     * @param fmt
     *            IXFE to set
     * @param init
     *            copy information
     */
    public void setCellWith(final int idx, CellFormat fmt, CopyInfo init) {
        // Index 15 keeps the current object. fmt's contents are copied into it, and if that copy
        // throws, fmt itself is stored instead.
        if (idx == 15) {
            try {
                current.copy(fmt, init);
                fmt = current;
            } catch (Throwable e) {
            }
        }
        super.set(idx, fmt);
    }

    @Override
    public int indexOfOrAdd(IndexElement elem) {
        // When the list holds exactly 15 entries, elem is first copied into current. A new entry
        // added at index 15 is then the current object.
        if (size() == 15) {
            try {
                // replace the current 15 with the cell format copy
                current.copy((Constraint) elem, book.getCopyContext());
                elem = current;
            } catch (Throwable e) {
            }
        }
        return super.indexOfOrAdd(elem);
    }

    final CellFormat cellAt(int i) {
        return cells[i];
    }

    final CellFormat cellAtMasked(int i) {
        // Any index with bit 0x8000 set reads entry 0. For example, 0x8003 gives entry 0 and 3
        // gives entry 3.
        return cells[((i & 0x8000) == 0) ? i : 0];
    }

    final CellFormat variantWithFlag(CellFormat tk, boolean flag) {
        if (tk.wrapText == flag)
            return tk;
        CellFormat var = tk.wrapVariant;
        // The variant is built once, registered through elementFor and cached on the token. Later
        // calls return the cached one.
        if (var == null) {
            // create the variant manually
            var = (CellFormat) tk.clone(book.getCopyContext());
            var.wrapText = flag;
            // register the variant
            tk.wrapVariant = var = (CellFormat) elementFor(var);
        }
        return var;
    }

    final CellFormat withoutFrozen(CellFormat tk) {
        if (!tk.frozen)
            return tk;
        CellFormat var = tk.unfrozenVariant;
        if (var == null) {
            // create the variant manually
            var = (CellFormat) tk.clone(book.getCopyContext());
            var.frozen = false;
            // register the variant
            tk.unfrozenVariant = var = (CellFormat) elementFor(var);
        }
        return var;
    }

    @Override
    public void removeUnused(int index) {
        super.removeUnused(index);
        // Every remaining entry drops its cached variants, so later requests build and register
        // them again.
        for (int i = size(); i-- > 0;) {
            CellFormat tk = cells[i];
            tk.unfrozenVariant = null;
            tk.wrapVariant = null;
        }
    }

}
