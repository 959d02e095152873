package com.selnotia.formula;

import com.selnotia.util.CacheOwner;
import com.selnotia.util.MatrixCell;

/**
 * Takes every value of a function's arguments, not only numbers. FormulaInterpreter.collectValues
 * resets it, hands it the values of cells and arrays through accumulate(CacheOwner, MatrixCell), the
 * direct operands through accumulate(FormulaInterpreter, CellRange), and then lets it write its result
 * into the first argument's slot.
 */
abstract class Aggregator {

    abstract void reset();

    /**
     * A direct operand, that is a value typed into the formula or computed by it. By default it is
     * taken like a cell value.
     */
    void accumulate(FormulaInterpreter interpreter, CellRange operand) {
        accumulate(interpreter.environment.owner, operand);
    }

    abstract void accumulate(CacheOwner owner, MatrixCell value);

    abstract void finish(CellRange result);
}
