package com.selnotia.formula;

/**
 * A token that steers the evaluation: it chooses the token that runs next instead of always going
 * on with next. endToken is the token after the whole controlled expression.
 */
public abstract class ControlToken extends FormulaToken {
    /** The state of a control token that evaluates its condition as one value. */
    public static final short INITIAL_STATE = 0;

    public FormulaToken endToken;

    protected ControlToken() {
        super(TokenBase.eAttr, 0);
    }

    @Override
    public void replaceToken(FormulaToken base, FormulaToken newBase) {
        super.replaceToken(base, newBase);
        if (endToken == base) {
            endToken = newBase;
        }
    }
}
