package com.selnotia.formula;

import com.selnotia.biff.BiffBook;

// marks as hit the entries whose key is the book
public class MatchRecalc extends RecalcScope {
    public MatchRecalc(BiffBook context) {
        super(context);
    }

    // marks the entries, releases them and flushes the owner
    @Override
    protected void finishSet(TokenVisitor set) {
        // An entry is hit only when its key is this very book, compared by reference. Entries are
        // released only after the loop.
        int q = set.entries.count();
        while (q-- > 0) {
            LoadOptions l = set.getEntry(q);
            l.setHit(l.key == context);
        }
        releaseEntries(set);
        super.finishSet(set);
    }
}
