/*
 * Finds the rate at which the dated cash flows have a net present value of zero. solve widens a
 * bracket around the guess until valueAt gives opposite signs at its two ends. It then hands the
 * bracket to findRoot of the inherited root finder, and a failure leaves error code 6.
 */
package com.selnotia.formula;

import com.selnotia.util.Matrix;
import com.selnotia.util.MatrixCell;
import com.selnotia.util.ValueHolder;

// finds the XIRR rate of a series of values and dates
class XirrSolver extends com.selnotia.solver.RootFinder {
    private Matrix xValues;
    private Matrix dates;
    public short errorCode;
    public double rate;
    /**
     * Static, so every instance shares it, and each valueAt call overwrites it.
     */
    private static ValueHolder scratchResult = new ValueHolder();

    public boolean solve(Matrix xValues, Matrix dates, double guess) {
        this.xValues = xValues;
        this.dates = dates;
        reset();
        double step = 0.01d;
        // Doubling stops once step reaches this value, because guess plus step would leave the
        // finite double range.
        double maxEps = Double.MAX_VALUE - Math.abs(guess);
        // widen the bracket around the guess until the values change sign
        while (true) {
            // Kept above -1 so that 1 + rate stays positive for the power, and for a guess of 0
            // the first bracket is -0.01 to 0.01.
            lower = Math.max(guess - step, -0.99999d);
            if (valueAt(lower, scratchResult)) {
                // Saved because the next valueAt call overwrites scratchResult.
                double firstResult = scratchResult.value;
                upper = Math.max(guess + step, -0.99999d);
                if (valueAt(upper, scratchResult) && firstResult * scratchResult.value < 0.0d) {
                    boolean didConverge = findRoot(guess);
                    if (didConverge) {
                        rate = root;
                    } else {
                        errorCode = (short) 6;
                    }
                    return didConverge;
                }
            }
            step *= 2.0d;
            if (step >= maxEps) {
                // An exhausted search starts once more from 0.1, and a second exhaustion fails.
                if (guess == 0.1d) {
                    errorCode = (short) 6;
                    return false;
                }
                guess = 0.1d;
                step = 0.01d;
            }
        }
    }

    // the net present value of the series at 'rate', false if a date precedes the first one
    @Override
    protected boolean valueAt(double rate, ValueHolder out) {
        int xRows = xValues.getRowCount();
        int xCols = xValues.getColumnCount();
        int dateRows = dates.getRowCount();
        int dateCols = dates.getColumnCount();
        int i = 0;
        int xRowIndex = i;
        int m = 0;
        int dateRowIndex = m;
        int k = i;
        int dateColIndex = k;
        MatrixCell[] xCells = xValues.getRow(xRowIndex);
        MatrixCell[] dateCells = dates.getRow(dateRowIndex);
        int jDate = (int) dateCells[0].number;
        double result = 0.0d;
        do {
            double payment = xCells[k].number;
            // Days from the first date: dates 100 and 465 give 365, so the payment is divided by
            // (1 + rate) to the power 1.
            int dur = (int) dateCells[dateColIndex].number - jDate;
            if (dur < 0) {
                return false;
            }
            result += payment / Math.pow(1.0d + rate, ((double) dur) / 365.0d);
            k++;
            // Both matrices are walked row by row in step, so their shapes may differ, and the sum
            // stops when either one runs out.
            if (k >= xCols) {
                k = 0;
                m++;
                if (m >= xRows) {
                    break;
                }
                xCells = xValues.getRow(m);
            }
            dateColIndex++;
            if (dateColIndex >= dateCols) {
                dateColIndex = 0;
                dateRowIndex++;
                if (dateRowIndex >= dateRows) {
                    break;
                }
                dateCells = dates.getRow(dateRowIndex);
            }
        } while (dateColIndex < dateCols);
        out.value = result;
        return true;
    }
}
