package com.selnotia.formula;

import com.selnotia.biff.CopyContext;

/**
 * A direct call of a function that is called by name, such as SUMIFS in files that store it as a
 * built-in function. Such a function takes its arguments with the stack top at the first one.
 */
public class FuncToken extends FormulaToken {
    public BaseFunction function;
    public int argCount;

    public FuncToken(BaseFunction function, int argCount, short token, int position) {
        super(token, position);
        this.function = function;
        this.argCount = argCount;
    }

    @Override
    public void evaluate(FormulaInterpreter interpreter) throws InterruptedException {
        interpreter.cellHandler = next;
        if (function == null) {
            int first = interpreter.stackTop.index - (argCount - 1);
            interpreter.stackTop = interpreter.stackArray[first];
            interpreter.stackTop.setError(5);
            return;
        }
        interpreter.callFunction(function, argCount, interpreter.stackTop.index - (argCount - 1), false);
    }

    @Override
    int getArgCount() {
        return argCount;
    }

    @Override
    public FormulaToken copy(CopyContext copyContext) {
        return new FuncToken(function, argCount, ptgId, position);
    }

    @Override
    public boolean isSame(FormulaToken other) {
        return super.isSame(other) && ((FuncToken) other).function == function && ((FuncToken) other).argCount == argCount;
    }

    @Override
    public int getClassFlags() {
        return function == null ? 0 : function.getFormulaFlags();
    }

    @Override
    public void describe(AddinState state) {
        super.describe(state);
        state.add(function == null ? -1 : function.getFuncNum());
        state.add(argCount);
    }

    @Override
    public void unparse(ArrayCriteriaEvaluator acc) {
        if (function != null) {
            acc.rowIndex = function.unparse(acc, argCount, acc.rowIndex);
        }
    }

    @Override
    public void write(RecordWriter out) {
        out.writeId(ptgId);
        out.writeByte(argCount);
        out.writeShort(function == null ? 255 : function.getFuncNum());
    }
}
