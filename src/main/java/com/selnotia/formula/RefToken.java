package com.selnotia.formula;

import com.selnotia.biff.BiffBook;
import com.selnotia.biff.CopyContext;
import com.selnotia.util.TextBuffer;

/**
 * A reference qualified by sheets: rangeRef gives the book and the first and last sheet. The
 * subclasses add the cells.
 */
public abstract class RefToken extends FormulaToken {
    public RangeRef rangeRef;

    protected RefToken(RangeRef rangeRef, short token, int position) {
        super(token, position);
        this.rangeRef = rangeRef;
    }

    BiffBook getBook() {
        return rangeRef.sheet.book;
    }

    RangeRef getRangeRef() {
        return rangeRef;
    }

    void setRangeRef(RangeRef rangeRef) {
        this.rangeRef = rangeRef;
    }

    /** The sheet range for a copy of the token; a copy into another book links to that book. */
    RangeRef copyRange(CopyContext copyContext) {
        if (copyContext == null || rangeRef.sheet.book != copyContext.getSourceBook()) {
            return rangeRef;
        }
        BiffBook target = copyContext.getTargetBook();
        if (copyContext.isSheetCopy()) {
            // a sheet copy: a reference to the copied sheet points at the copy (which holds its source's number while copied)
            int from = copyContext.getSourceSheet().getSheetNumber(), to = target.indexOf(copyContext.getTargetSheet());
            if (rangeRef.startIndex == from && rangeRef.endIndex == from && to >= 0) {
                return target.getTokenVisitor().sheetSpan(target, to, to, target);
            }
        }
        return copyContext.isCrossWorkbook() ? target.getTokenVisitor().sheetSpan(rangeRef.sheet.book, rangeRef.startIndex, rangeRef.endIndex, target) : rangeRef;
    }

    @Override
    public boolean isReference() {
        return true;
    }

    @Override
    public boolean isCopyIndependent(CopyContext copyContext) {
        return false;
    }

    @Override
    public boolean isSame(FormulaToken other) {
        if (!super.isSame(other)) {
            return false;
        }
        RangeRef o = ((RefToken) other).rangeRef;
        return rangeRef == o || rangeRef != null && rangeRef.compare(o) == 0;
    }

    /** Bit 0x100 marks a reference to other sheets. */
    @Override
    public int getClassFlags() {
        return 0x100;
    }

    @Override
    public void describe(AddinState state) {
        super.describe(state);
        state.add(rangeRef.startIndex);
        state.add(rangeRef.endIndex);
    }

    /** Takes a new slot and writes the sheet prefix, such as Sheet1! or 'My sheet'!, into it. */
    @Override
    public void unparse(ArrayCriteriaEvaluator acc) {
        TextBuffer out = acc.results[++acc.rowIndex];
        out.clear();
        rangeRef.appendPrefix(out);
    }

    /** Writes the token id and the index of the sheet range in the link table. */
    @Override
    public void write(RecordWriter out) {
        out.writeId(ptgId);
        out.writeShort(rangeRef.getLegacyNewIndex());
    }

    @Override
    public boolean isOperand() {
        return true;
    }
}
