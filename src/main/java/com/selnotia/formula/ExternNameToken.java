package com.selnotia.formula;

import com.selnotia.biff.BookName;
import com.selnotia.biff.CachedFormula;
import com.selnotia.biff.CopyContext;
import com.selnotia.util.TextBuffer;

/**
 * A name reached through the link table: a name of another sheet or workbook, or the name of a
 * function called by name. A function name pushes the function as a data source operand, which the
 * call of function 255 that follows takes as its first argument.
 */
public class ExternNameToken extends RefToken {
    public BookName bookName;
    public AddinReference addinName;

    public ExternNameToken(RangeRef ref, BookName bookName, AddinReference addinName, short token, int position) {
        super(ref, token, position);
        this.bookName = bookName;
        this.addinName = addinName;
    }

    void setClassFlags(short classBits) {
        ptgId = (short) ((ptgId & ~0x60) | (classBits & 0x60));
    }

    @Override
    public void evaluate(FormulaInterpreter interpreter) {
        interpreter.cellHandler = next;
        BaseFunction function = addinName == null ? null : addinName.addin;
        if (function != null) {
            interpreter.pushSlot().setDataSource(function);
            return;
        }
        CachedFormula cached = bookName == null ? null : bookName.getCachedFormula();
        if (cached == null || rangeRef == null || rangeRef.sheet.book == null) {
            interpreter.pushError((short) (addinName != null ? 5 : 4));
            return;
        }
        interpreter.pushTemplate(cached, rangeRef.sheet.book.getSheet(Math.max(rangeRef.startIndex, 0)), isValueClass());
    }

    @Override
    public void evaluateReference(FormulaInterpreter interpreter) {
        interpreter.rangeHandler = next;
    }

    @Override
    public FormulaToken copy(CopyContext copyContext) {
        return new ExternNameToken(copyRange(copyContext), bookName, addinName, ptgId, position);
    }

    @Override
    public boolean isSame(FormulaToken other) {
        if (!super.isSame(other)) {
            return false;
        }
        ExternNameToken o = (ExternNameToken) other;
        return bookName == o.bookName && addinName == o.addinName;
    }

    /** A function name is written bare; a name of another book or sheet gets its prefix. */
    @Override
    public void unparse(ArrayCriteriaEvaluator acc) {
        if (addinName != null && addinName.addin != null) {
            TextBuffer out = acc.results[++acc.rowIndex];
            out.clear();
            // function names are written in capitals, as the file formats and the user read them
            out.appendString(addinName.addin.getName().toUpperCase());
            return;
        }
        super.unparse(acc);
        acc.results[acc.rowIndex].appendString(bookName != null ? bookName.getName() : addinName != null ? addinName.className : "#NAME?");
    }

    /** In XLSB a function newer than BIFF8 has a number of its own: the call names it, not this token. */
    BaseFunction numberedIn(RecordWriter out) {
        BaseFunction function = addinName == null ? null : addinName.addin;
        return out.version == 3 && function != null && function.isNewerThanBiff8() ? function : null;
    }

    @Override
    public void write(RecordWriter out) {
        if (numberedIn(out) != null)
            return;
        super.write(out);
        out.writeShort(addinName != null ? addinName.getLegacyNewIndex() + 1 : bookName != null ? bookName.getIndex() + 1 : 0);
        out.writeShort(0);
    }
}
