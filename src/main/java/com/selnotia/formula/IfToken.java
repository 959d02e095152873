package com.selnotia.formula;

import com.selnotia.biff.CopyContext;

/**
 * IF: takes the condition from the stack and runs the value branch, which follows this token, or
 * the alternative branch at elseToken. A condition that is no boolean and no number leaves its
 * error as the result and skips both branches. The value branch ends with a SkipToken to
 * endToken.
 */
public class IfToken extends ControlToken {
    public FormulaToken elseToken;

    @Override
    public FormulaToken copy(CopyContext copyContext) {
        IfToken token = new IfToken();
        token.endToken = endToken;
        token.elseToken = elseToken;
        return token;
    }

    @Override
    public void evaluate(FormulaInterpreter interpreter) {
        CellRange condition = interpreter.popValue();
        if (condition.evaluateBool(interpreter)) {
            interpreter.cellHandler = condition.number != 0.0 ? next : elseToken;
            if (interpreter.cellHandler != null) {
                return;
            }
            // IF without a value for FALSE gives FALSE
            condition.setBoolean(false);
            interpreter.push();
            interpreter.cellHandler = endToken;
            return;
        }
        if (!condition.isError()) {
            condition.setError(3);
        }
        interpreter.push();
        interpreter.cellHandler = endToken;
    }

    @Override
    public void replaceToken(FormulaToken base, FormulaToken newBase) {
        super.replaceToken(base, newBase);
        if (elseToken == base) {
            elseToken = newBase;
        }
    }

    /** The text is written by the IF function token at the end of the expression. */
    @Override
    public void unparse(ArrayCriteriaEvaluator acc) {
    }

    @Override
    public void write(RecordWriter out) {
        out.writeAttribute(getTokenId());
        out.writeByte(2);
        out.writeJump(elseToken, 0);
    }
}
