package com.selnotia.formula;

/**
 * FORECAST(x, known_y's, known_x's): the value of the regression line at x. The line is fitted in
 * the known_y's slot and the result copied into the slot of x.
 */
class ForecastFunction extends IntervalEstimateFunction {
    double x;

    @Override
    void evaluate(FormulaInterpreter interpreter, CellRange[] args, int index) {
        CellRange target = args[index];
        if (!target.evaluate(interpreter)) {
            return;
        }
        x = target.number;
        super.evaluate(interpreter, args, index + 1);
        target.copyCellFrom(args[index + 1]);
    }

    /** The intercept, as INTERCEPT finds it, plus the slope times x. */
    @Override
    void finish(CellRange result) {
        super.finish(result);
        if (result.isNumber()) {
            result.number += spreadXY() / spreadX() * x;
        }
    }
}
