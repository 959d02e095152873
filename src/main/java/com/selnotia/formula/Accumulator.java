package com.selnotia.formula;

/**
 * Takes the numbers of a function's arguments one by one. FormulaInterpreter.collectNumbers resets
 * it, feeds it every number found in the operands (cells, areas, arrays and direct values) and then
 * lets it write its result into the first argument's slot.
 */
abstract class Accumulator {

    abstract void reset();

    abstract void add(double value);

    abstract void finish(CellRange result);
}
