package com.selnotia.formula;

import com.selnotia.biff.CopyContext;

/**
 * Ends a branch of IF or CHOOSE: the evaluation goes on at endToken, past the other branches.
 */
public class SkipToken extends ControlToken {

    @Override
    public FormulaToken copy(CopyContext copyContext) {
        SkipToken token = new SkipToken();
        token.endToken = endToken;
        return token;
    }

    @Override
    public void evaluate(FormulaInterpreter interpreter) {
        interpreter.cellHandler = endToken;
    }

    /** A skip has no text. */
    @Override
    public void unparse(ArrayCriteriaEvaluator acc) {
    }

    @Override
    public void write(RecordWriter out) {
        out.writeAttribute(getTokenId());
        out.writeByte(8);
        out.writeJump(endToken, 0);
    }
}
