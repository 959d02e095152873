package com.selnotia.formula;

import com.selnotia.biff.BiffBook;
import com.selnotia.biff.Evaluation;
import com.selnotia.biff.EvaluationSource;
import com.selnotia.biff.RangeIterator;
import com.selnotia.biff.RecalcTarget;
import com.selnotia.biff.ResultList;
import com.selnotia.util.CopyInfo;

// stages and commits sets of hit cells taken from the working set of a BiffBook
public abstract class RecalcScope implements RecalcTarget {
    /**
     * Snapshots the cell's current evaluation when built, so restore() puts back the value from
     * the time of collection. Records link newest-first.
     */
    protected final class UndoRecord {
        EvaluationSource cell;
        AddinState cached;
        // the next undo record in the list
        UndoRecord next;

        // puts the cached evaluation back into the cell
        public void restore() {
            cell.replaceCurrent(cached);
        }

        /**
         * A record whose cell had no evaluation keeps a null snapshot, which this skips.
         */
        public void markUsed() {
            if (cached != null) {
                cached.setUsed();
            }
        }

        public UndoRecord(EvaluationSource cell, UndoRecord next) {
            this.cell = cell;
            cached = (AddinState) cell.getCurrent();
            this.next = next;
        }
    }

    BiffBook context;
    ResultList values;
    // the working set of the book
    TokenVisitor sourceSet;
    // the committed set
    TokenVisitor workSet;
    // the chain of UndoRecords for the hit cells of workSet
    UndoRecord undoChain;
    // the staged set built by prepareNext()
    TokenVisitor nextSet;
    // the UndoRecord chain for the hit cells of nextSet
    UndoRecord nextUndo;

    protected static class FlagFilter extends CopyInfo {
        private boolean restoring;

        @Override
        public boolean isCollecting() {
            return !restoring;
        }

        @Override
        public boolean isRestoring() {
            return restoring;
        }

        protected FlagFilter(boolean restoring) {
            this.restoring = restoring;
        }
    }

    // creates a scope over all sheets of 'context'
    public static RecalcScope create(BiffBook context) {
        return new MatchRecalc(context);
    }

    // creates a scope over the given values of 'context'
    public static RecalcScope create(BiffBook context, ResultList values) {
        return new MatchValueRecalc(context, values);
    }

    protected RecalcScope(BiffBook context, ResultList values) {
        init(context, values);
    }

    // uses every sheet of the book as the values
    protected RecalcScope(BiffBook context) {
        // Sheets are added from the last index down to 0, so the list holds them in reverse sheet
        // order.
        ResultList values = new ResultList(context.getCapacity());
        int j = context.getSheetCount();
        while (j-- > 0) {
            values.add(context.getSheetAt(j));
        }
        init(context, values);
    }

    private void init(BiffBook workbook, ResultList list) {
        context = workbook;
        values = list;
        sourceSet = workbook.getWorkingSet();
        // The scope keeps the book's own working set and clears it before each copy out of it.
        sourceSet.clear();
        workSet = new TokenVisitor();
        workSet.reset();
        // context and values are assigned above this call, so overridden finishSet methods can
        // already read them while the subclass constructor is still running.
        undoChain = collectHits(workSet, sourceSet);
    }

    // called by collectHits after the set has been copied
    protected void finishSet(TokenVisitor set) {
        set.owner.flush();
    }

    // releases every entry of 'set'
    protected void releaseEntries(TokenVisitor set) {
        int j = set.size();
        while (j-- > 0) {
            set.get(j).release();
        }
    }

    public void onReset() {
    }

    // stages a new set taken from the working set
    public void prepareNext() {
        nextSet = new TokenVisitor();
        nextSet.reset();
        sourceSet.clear();
        nextUndo = collectHits(nextSet, sourceSet);
    }

    // restores the committed set and makes the staged set the committed one
    public void commit() {
        // The old set is restored with its own undo chain before the staged set takes its place.
        // Without prepareNext first, workSet becomes null.
        restoreUndo(sourceSet, workSet, undoChain);
        workSet = nextSet;
        undoChain = nextUndo;
        nextSet = null;
        nextUndo = null;
    }

    // drops the staged set
    public void discardNext() {
        nextSet = null;
        nextUndo = null;
    }

    // stages a set and commits it
    protected void runPass() {
        prepareNext();
        commit();
    }

    public void recalculate() {
        // runPass runs between lock and unlock of the working set's book.
        sourceSet.book.lock();
        runPass();
        sourceSet.book.unlock();
    }

    // copies 'source' into 'target' and returns the chain of UndoRecords for the hit cells of 'source'
    protected UndoRecord collectHits(TokenVisitor target, TokenVisitor source) {
        // A FlagFilter of false makes this copy collecting. restoreUndo copies back with true,
        // which makes it restoring.
        target.copy(source, new FlagFilter(false));
        // finishSet runs on source before the scan below reads its cells.
        finishSet(source);
        UndoRecord hits = null;
        EvaluationSource w;
        Evaluation v;

        RangeIterator s = source.getRangeIterator();
        if (s.start(false)) {
            do {
                w = s.getCurrentSource();
                if (w != null) {
                    v = w.getCurrent();
                    if (v != null && v.isHit()) {
                        // Prepending builds the chain in reverse scan order.
                        hits = new UndoRecord(w, hits);
                    }
                }
            } while (s.advance());
        }
        return hits;
    }

    // copies 'source' into 'target' and restores every record of 'chain'
    protected void restoreUndo(TokenVisitor target, TokenVisitor source, UndoRecord chain) {
        target.copy(source, new FlagFilter(true));
        for (UndoRecord record = chain; record != null; record = record.next) {
            record.restore();
        }
    }

    /**
     * Only 'full' has an effect here. It marks every snapshot of the committed chain as used.
     */
    public void undoIfFlagged(boolean full, boolean pause, boolean change, short target) throws InterruptedException {
        if (full) {
            for (UndoRecord e = undoChain; e != null; e = e.next) {
                e.markUsed();
            }
        }
    }
}
