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

    /**
     * The mean of the y values plus the slope times the distance of x from the mean of the x values
     * (INTERCEPT's checks kept): the intercept plus the slope times x lost the digits they share, so
     * FORECAST at a date came out off in the last digits shown.
     */
    @Override
    void finish(CellRange result) {
        super.finish(result);
        if (result.isNumber()) {
            result.number = sumY / count + spreadXY() / spreadX() * (x - sumX / count);
        }
    }
}
