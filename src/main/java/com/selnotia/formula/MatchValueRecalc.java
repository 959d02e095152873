package com.selnotia.formula;

import com.selnotia.biff.BiffBook;
import com.selnotia.biff.ResultList;

// updates the entries against the book and the given values
public class MatchValueRecalc extends RecalcScope {
    public MatchValueRecalc(BiffBook context, ResultList values) {
        super(context, values);
    }

    // updates the entries, releases them and flushes the owner
    @Override
    protected void finishSet(TokenVisitor set) {
        // Each entry is told whether its key is this very book and gets the value list. Release
        // and flush follow the loop.
        int q = set.entries.count();
        while (q-- > 0) {
            LoadOptions l = set.getEntry(q);
            l.update(l.key == context, values);
        }
        releaseEntries(set);
        super.finishSet(set);
    }
}
