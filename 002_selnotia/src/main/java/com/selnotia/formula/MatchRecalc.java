package com.selnotia.formula;

import com.selnotia.biff.BiffBook;

// marks as hit the entries whose key is the book
public class MatchRecalc extends RecalcScope {
    public MatchRecalc(BiffBook context) {
        super(context);
    }

    // marks the entries, releases them and flushes the owner
    @Override
    protected void finishSet(TokenVisitor h1) {
        // An entry is hit only when its key is this very book, compared by reference. Entries are
        // released only after the loop.
        int q = h1.entries.count();
        while (q-- > 0) {
            LoadOptions l = h1.getEntry(q);
            l.setHit(l.key == context);
        }
        releaseEntries(h1);
        super.finishSet(h1);
    }
}
