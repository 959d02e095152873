package com.selnotia.formula;

import com.selnotia.biff.BookName;
import com.selnotia.biff.CachedFormula;
import com.selnotia.biff.CopyContext;
import com.selnotia.util.TextBuffer;

/**
 * A defined name of the workbook. Its formula is calculated once per calculation pass through its
 * cached formula and the result pushed; a value-class token pushes the value of a reference.
 */
public class NameToken extends FormulaToken {
    public BookName name;

    public NameToken(BookName name, short token, int position) {
        super(token, position);
        this.name = name;
    }

    @Override
    public void evaluate(FormulaInterpreter interpreter) {
        interpreter.cellHandler = next;
        CachedFormula cached = name == null ? null : name.getCachedFormula();
        if (cached == null) {
            interpreter.pushError((short) 5);
            return;
        }
        interpreter.pushTemplate(cached, interpreter.worksheet, isValueClass());
    }

    @Override
    public void evaluateReference(FormulaInterpreter interpreter) {
        interpreter.rangeHandler = next;
        CachedFormula cached = name == null ? null : name.getCachedFormula();
        if (cached != null) {
            interpreter.pushTemplate(cached, interpreter.worksheet, isValueClass());
        }
    }

    @Override
    public FormulaToken copy(CopyContext copyContext) {
        return new NameToken(name, ptgId, position);
    }

    @Override
    public boolean isSame(FormulaToken other) {
        return super.isSame(other) && ((NameToken) other).name == name;
    }

    @Override
    public boolean isReference() {
        return true;
    }

    @Override
    public void unparse(ArrayCriteriaEvaluator acc) {
        TextBuffer out = acc.results[++acc.rowIndex];
        out.clear();
        out.appendString(name == null ? "#NAME?" : name.getName());
    }

    @Override
    public void write(RecordWriter out) {
        out.writeId(ptgId);
        out.writeShort(name == null ? 0 : name.getIndex() + 1);
        out.writeShort(0);
    }

    @Override
    public boolean isOperand() {
        return true;
    }
}
