package com.selnotia.biff;

import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable2;
import com.selnotia.util.NestedArray;

class StringArray extends NestedArray {

    StringArray() {
        super(StringHolder.class);
    }

    @Override
    public Copyable2 newInstance(CopyInfo t) {
        return new StringArray();
    }

    void setString(int idx, String text) {
        try {
            // A non-null text grows the array to idx+1. A null one removes the entry and shrinks
            // the array.
            if (text != null) {
                ensureSize(idx + 1);
                StringHolder sh = (StringHolder) get(idx);
                if (sh == null) {
                    set(idx, sh = new StringHolder());
                }
                sh.setValue(text);
            } else {
                remove(idx, 1);
                shrink();
            }
        } catch (OutOfMemoryError e) {
            shrink(); // release unused memory
        }
    }

    String getString(int idx) {
        StringHolder sh;
        return (sh = (StringHolder) get(idx)) != null ? sh.value : null;
    }

    /**
     * Special copy method for extracting ranges of names
     * 
     * @param fc
     *            first column
     * @param lc
     *            last column
     * @param src
     *            the source array
     * @param fc_
     *            first source index
     * @param lc_
     *            number of source entries repeated over the target
     */
    void copyRange(int fc, int lc, StringArray src, int fc_,
            int lc_) {
        int rows = (lc - fc) + 1;
        int original = src.size();

        // nothing to copy from the source
        if (fc_ >= original) {
            remove(fc, rows);
            return;
        }

        // if the resulting target row size is equals to the
        // desired row size, we check if we can skip the excess cells
        if (rows == lc_) {
            // For example, fc_=2 and lc_=4 over a source of size 4 gives an excess of 1. The last
            // target cell is removed and lc and lc_ drop by one.
            int excess = (fc_ + lc_ - 1) - original;
            if (excess > 0) {
                remove(lc - excess + 1, excess);
                lc -= excess;
                lc_ -= excess;
            }
        }

        // check for backward copy.
        if (this == src && fc < fc_ && lc >= fc_) {
            // in case the source and target are the same
            for (int i = fc; i <= lc; i++) {
                // The source entries repeat over the target by modulo lc_. With fc=0, lc=5, fc_=2
                // and lc_=3 the targets read source 2, 3, 4, 2, 3, 4.
                setString(i, src
                        .getString(fc_ + (i - fc) % lc_));
            }
        } else {
            // elementary copy in reverse mode, we do this
            // in reverse mode to avoid overriding source refs.
            for (int i = lc; i >= fc; i--) {
                // This loop runs from lc down to fc.
                setString(i, src
                        .getString(fc_ + (i - fc) % lc_));
            }
        }

    }

}
