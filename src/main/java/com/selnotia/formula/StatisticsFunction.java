/*
 * Implements the database functions DAVERAGE through DVARP as one class, with the mode choosing
 * the figure. evaluate takes the database, field and criteria operands and fills the interpreter's
 * operandBuffer and workStateA with their areas. It hands these to a RangeStatistics kept in
 * interpreter.frameState, which is created on first use and reused after. Applying a plan on it
 * accumulates over the selected rows, and the mode then decides which figure is written into the
 * database operand as the result. The no-argument constructor makes one instance for each mode,
 * each with its own function index.
 */
package com.selnotia.formula;

/**
 * Database functions that aggregate the rows of a range matching a criteria range.
 */
class StatisticsFunction extends BaseFunction {

    /**
     * 0 DAVERAGE, 1 DCOUNT, 2 DCOUNTA, 3 DGET, 4 DMAX, 5 DMIN, 6 DPRODUCT, 7 DSTDEV, 8 DSTDEVP, 9
     * DSUM, 10 DVAR, 11 DVARP, as the switch in evaluate reads them.
     */
    byte mode;

    StatisticsFunction() {
        // Each instance pairs a function index with its mode; all get flags 4128 and are held only
        // in locals.
        BaseFunction avgfn = new StatisticsFunction((short) 42, (byte) 0);
        avgfn.flags = 4128;

        BaseFunction count = new StatisticsFunction((short) 40, (byte) 1);
        count.flags = 4128;

        BaseFunction counta = new StatisticsFunction((short) 199, (byte) 2);
        counta.flags = 4128;

        BaseFunction countblank = new StatisticsFunction((short) 235, (byte) 3);
        countblank.flags = 4128;

        BaseFunction max = new StatisticsFunction((short) 44, (byte) 4);
        max.flags = 4128;

        BaseFunction min = new StatisticsFunction((short) 43, (byte) 5);
        min.flags = 4128;

        BaseFunction product = new StatisticsFunction((short) 189, (byte) 6);
        product.flags = 4128;

        BaseFunction stdev = new StatisticsFunction((short) 45, (byte) 7);
        stdev.flags = 4128;

        BaseFunction stdevp = new StatisticsFunction((short) 195, (byte) 8);
        stdevp.flags = 4128;

        BaseFunction sum = new StatisticsFunction((short) 41, (byte) 9);
        sum.flags = 4128;

        BaseFunction var = new StatisticsFunction((short) 47, (byte) 10);
        var.flags = 4128;

        BaseFunction varp = new StatisticsFunction((short) 196, (byte) 11);
        varp.flags = 4128;

    }

    /**
     * Creates a database statistics function.
     *
     * @param anIndex function index.
     * @param _mode   mode.
     */
    StatisticsFunction(short anIndex, byte _mode) {
        super(anIndex);
        mode = _mode;
    }

    /**
     * Reads three consecutive operands starting at offset: the data range, the field argument
     * and the criteria range.
     */
    @Override
    public void evaluate(FormulaInterpreter interpreter, CellRange[] args, int offset) {
        // One RangeStatistics serves every database function evaluated on this interpreter, so
        // each call sets its ranges and inputs again before use.
        if (interpreter.frameState == null) {
            interpreter.frameState = new RangeStatistics(interpreter);
        }

        CellRange database = args[offset];
        CellRange field = args[offset + 1];
        CellRange criteria = args[offset + 2];
        CellRange result;

        // The data range and the criteria range must each be a single area; otherwise database gets
        // error 4 and nothing is aggregated.
        interpreter.operandBuffer.clear();
        interpreter.workStateA.clear();
        if (!database.fillMultiRange(interpreter.operandBuffer)
                || !criteria.fillMultiRange(interpreter.workStateA)
                || interpreter.operandBuffer.getRangeCount() != 1
                || interpreter.workStateA.getRangeCount() != 1) {
            database.setError((short) 4);
            return;
        }

        field.resolveValue(interpreter);
        // The field must not be an error. An empty field is accepted only for DCOUNT and DCOUNTA;
        // any other field must be a number or evaluate to text, or the result is error 3.
        if (field.isError()
                || !(((mode == 2) || (mode == 1)) && field.isEmpty())
                && !field.isNumber() && !field.evaluateText(interpreter)) {
            database.setError((short) 3);
            return;
        }

        // null tells insertRows to count the selected rows instead of reading a column.
        if (field.isEmpty())
            field = null;

        result = database;
        // The data area becomes the source and the criteria area the target.
        interpreter.frameState.setValues(interpreter.operandBuffer);
        interpreter.frameState.setXValues(interpreter.workStateA);
        // The version is saved and restored after the plan, on failure too, so this evaluation
        // leaves frameState's version unchanged.
        int epoch = interpreter.frameState.getVersion();
        try {
            interpreter.frameState.setup(interpreter, database, field);
            interpreter.frameState.applyPlan(interpreter.frameState.newPlan(true, false));
            interpreter.frameState.setVersion(epoch);
        } catch (com.selnotia.util.XlsException e) {
            result.setError((short) 3);
            interpreter.frameState.setVersion(epoch);
            return;
        }
        // An error set during accumulation, such as a bad field or an error cell, stays the
        // result, except for DCOUNT and DCOUNTA, which still write their count.
        if (!result.isError() || (mode == 2) || (mode == 1))
            switch (mode) {
                case 0: // DAVERAGE
                    // With includeHidden, booleans and text enter the divisor and booleans the
                    // sum, so cells 4, TRUE and "x" give 5/3; otherwise only the 4 counts, giving
                    // 4/1. With nothing counted the result is error 2.
                    if (interpreter.worksheet.includeHidden
                            ? interpreter.frameState.cellCount > 0
                            : interpreter.frameState.numericCount > 0)
                        result.setNumber(interpreter.worksheet.includeHidden
                                ? interpreter.frameState.sum / interpreter.frameState.cellCount
                                : interpreter.frameState.sumNumeric / interpreter.frameState.numericCount);
                    else result.setError((short) 2);
                    break;

                case 1: // DCOUNT
                    result.setNumber(interpreter.frameState.numericCount);
                    break;

                case 2: // DCOUNTA
                    result.setNumber(interpreter.frameState.cellCount);
                    break;

                case 3: // DGET
                    // A value is returned only for exactly one selected row with a present cell;
                    // more than one counted cell gives error 6, and anything else gives error 3.
                    if (interpreter.frameState.argCount == 1 && !interpreter.frameState.cells.isEmpty()) {
                        result.assign(interpreter.frameState.cells);
                    } else if (interpreter.frameState.cellCount > 1)
                        result.setError((short) 6);
                    else
                        result.setError((short) 3);
                    break;

                case 4: // DMAX
                    // With no counted cells the result is 0, not the starting extreme of
                    // ±Double.MAX_VALUE.
                    result.setNumber((interpreter.frameState.cellCount <= 0)
                            ? 0
                            : interpreter.frameState.max);
                    break;

                case 5: // DMIN
                    result.setNumber((interpreter.frameState.cellCount <= 0)
                            ? 0
                            : interpreter.frameState.min);
                    break;

                case 6: // DPRODUCT
                    // With no counted cells the result is 0, not the starting product of 1.
                    result.setNumber((interpreter.frameState.cellCount <= 0)
                            ? 0
                            : interpreter.frameState.product);
                    break;

                case 9: // DSUM
                    result.setNumber((interpreter.worksheet.includeHidden)
                            ? interpreter.frameState.sum
                            : interpreter.frameState.sumNumeric);
                    break;

                case 7: // DSTDEV
                case 8: // DSTDEVP
                case 10: // DVAR
                case 11: // DVARP
                    // Sample figures need two numbers, population figures one. They come from the
                    // deviations from the mean, as STDEV's: (n*sumSq - sum^2) / (n*(n-1)) lost the
                    // last digits (DSTDEV of 1.1, 1.2 and 1.3 was 0.100000000000005).
                    interpreter.frameState.deviations.degreesOfFreedom = mode == 7 || mode == 10 ? 1 : 0;
                    interpreter.frameState.deviations.takeRoot = mode >= 10;
                    interpreter.frameState.deviations.finish(result);
                    break;

                default:
                    break;
            }
    }
}
