package com.selnotia.formula;

import com.selnotia.biff.CellRecord;

/**
 * Writes the values of a function's arguments, one argument after another from a given one on,
 * each by its own writer of a chain: a writer evaluates its argument, has the writers after it
 * write the later ones, and then writes its own. A writer may map its value linearly, to base plus
 * step times the value, or write the whole number of a cell in its place.
 */
abstract class MatrixTransposeFunction {
    /** A cell whose number, when it is whole, is written instead of the argument. */
    CellRecord cell;
    double base;
    double step = 1;
    /** The writer of the next argument; null after the last one. */
    MatrixTransposeFunction next;

    /** Writes args[param] and the arguments after it, through the chain from next on. */
    public void writeFrom(FormulaInterpreter engine, CellRange[] args, int param) {
        if (next != null && param < args.length) {
            next.writeFrom(engine, args, param);
        }
    }
}
