/*
 * Evaluates the argument at param and writes from the next one. It then stores base + step ×
 * value, or, for a whole cell, that cell's number cut to int and then to short.
 */
package com.selnotia.formula;

class StepWriter extends MatrixTransposeFunction {
    @Override
    public void writeFrom(FormulaInterpreter engine, CellRange[] args, int param) {
        CellRange value = args[param];
        if (value.evaluate(engine)) {
            super.writeFrom(engine, args, param + 1);
            if (this.cell == null || !this.cell.isWhole()) {
                value.setNumber(this.base + (this.step * value.number));
            } else {
                value.setNumber((short) ((int) this.cell.number));
            }
        }
    }
}
