package com.selnotia.formula;

import com.selnotia.biff.CopyContext;
import com.selnotia.util.MatrixCell;

/**
 * A constant of the formula: a number, a text, a boolean, an error, or the empty value of a
 * missing argument. Evaluating it pushes a copy of the value.
 */
public class ConstantToken extends FormulaToken {
    public final MatrixCell value;

    public ConstantToken(MatrixCell value, int position) {
        super(tokenIdOf(value), position);
        this.value = new MatrixCell();
        this.value.assign(value);
    }

    private static short tokenIdOf(MatrixCell value) {
        switch (value.type) {
            case MatrixCell.NUMBER:
                return TokenBase.eNum;
            case MatrixCell.TEXT:
                return TokenBase.eStr;
            case MatrixCell.BOOLEAN:
                return TokenBase.eBool;
            case MatrixCell.ERROR:
                return TokenBase.eErr;
            default:
                return TokenBase.eMissArg;
        }
    }

    @Override
    public void evaluate(FormulaInterpreter interpreter) {
        interpreter.cellHandler = next;
        interpreter.pushSlot().assign(value);
    }

    @Override
    public FormulaToken copy(CopyContext copyContext) {
        return new ConstantToken(value, position);
    }

    @Override
    public boolean isSame(FormulaToken other) {
        return super.isSame(other) && value.sameValue(((ConstantToken) other).value);
    }

    /** Texts are quoted, with inner quotes doubled; numbers and booleans use the General format. */
    @Override
    public void unparse(ArrayCriteriaEvaluator acc) {
        com.selnotia.util.TextBuffer out = acc.results[++acc.rowIndex];
        out.clear();
        if (value.isText()) {
            out.append('"');
            String text = value.text.toString();
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                out.append(c);
                if (c == '"') {
                    out.append('"');
                }
            }
            out.append('"');
        } else if (value.isNumber()) {
            out.appendString(MatrixCell.formatGeneral(value.number));
        } else if (!value.isEmpty()) {
            value.formatText(out, null);
        }
    }

    @Override
    public void write(RecordWriter out) {
        out.writeConstant(ptgId, value);
    }

    @Override
    public boolean isOperand() {
        return true;
    }
}
