package com.selnotia.formula;

import com.selnotia.biff.CopyContext;
import com.selnotia.util.TextBuffer;

/**
 * An operator: the binary arithmetic, text and comparison operators, the reference operators
 * (range, union, intersection), unary plus and minus and percent. The token id is its BIFF ptg.
 */
public class OperatorToken extends FormulaToken {
    private static final String[] SYMBOLS = {"", "", "", "+", "-", "*", "/", "^", "&", "<", "<=", "=", ">=", ">",
            "<>", " ", ",", ":", "+", "-", "%"};

    public OperatorToken(short ptg, int position) {
        super(ptg, position);
    }

    @Override
    public void evaluate(FormulaInterpreter interpreter) throws InterruptedException {
        interpreter.cellHandler = next;
        switch (ptgId) {
            case TokenBase.eAdd:
                interpreter.add();
                break;
            case TokenBase.eSub:
                interpreter.subtract();
                break;
            case TokenBase.eMul:
                interpreter.multiply();
                break;
            case TokenBase.eDiv:
                interpreter.divide();
                break;
            case TokenBase.ePower:
                interpreter.power();
                break;
            case TokenBase.eConcat:
                interpreter.concat();
                break;
            case TokenBase.eLT:
                interpreter.less();
                break;
            case TokenBase.eLE:
                interpreter.lessOrEqual();
                break;
            case TokenBase.eEQ:
                interpreter.equal();
                break;
            case TokenBase.eGE:
                interpreter.greaterOrEqual();
                break;
            case TokenBase.eGT:
                interpreter.greater();
                break;
            case TokenBase.eNE:
                interpreter.notEqual();
                break;
            case TokenBase.eISect:
                interpreter.intersect();
                break;
            case TokenBase.eUnion:
                interpreter.union();
                break;
            case TokenBase.eRange:
                interpreter.range();
                break;
            case TokenBase.eUMinus:
                interpreter.negate();
                break;
            case TokenBase.ePercent:
                interpreter.percent();
                break;
            default:
                // unary plus leaves its operand as it is
                break;
        }
    }

    @Override
    int getArgCount() {
        return ptgId >= TokenBase.eUPlus ? 1 : 2;
    }

    @Override
    public FormulaToken copy(CopyContext copyContext) {
        return new OperatorToken(ptgId, position);
    }

    @Override
    public void unparse(ArrayCriteriaEvaluator acc) {
        String symbol = ptgId < SYMBOLS.length ? SYMBOLS[ptgId] : "";
        if (ptgId == TokenBase.eUnion) {
            symbol = String.valueOf(acc.opChar1);
        }
        TextBuffer operand = acc.results[acc.rowIndex];
        if (ptgId == TokenBase.eUPlus || ptgId == TokenBase.eUMinus) {
            operand.insertChar(symbol.charAt(0), 0);
        } else if (ptgId == TokenBase.ePercent) {
            operand.append('%');
        } else {
            TextBuffer left = acc.results[--acc.rowIndex];
            left.appendString(symbol);
            left.appendBuffer(operand);
        }
    }

    @Override
    public void write(RecordWriter out) {
        out.writeId(ptgId);
    }
}
