/*
 * Accumulates counts, sums, extremes, a product and deviations over selected rows of a source
 * range for the database functions. setValues and setXValues fill the source and target ranges,
 * and setup supplies the interpreter, the result operand and the field. insertRows then receives a
 * row count and row indices and does the accumulation; without setup it acts as the plain copier.
 * The field picks one source column by 1-based number or by header text, and each row's cell in it
 * is classed as number, boolean, text or error. The figures stay in fields for the caller to read
 * afterwards.
 */
package com.selnotia.formula;

import com.selnotia.biff.CellRecord;

/**
 * Collect standard statistics such as mean, stdev, count.
 */
public class RangeStatistics extends com.selnotia.rangeops.RangeCopier {
    FormulaInterpreter owner = null;

    double count;

    /**
     * Counts numbers, plus booleans and text when the worksheet's includeHidden is set.
     */
    double numericCount;

    /**
     * Counts every number, boolean, text and error cell met.
     */
    double cellCount;

    double max;

    double min;

    double sum;

    /**
     * Holds numbers only, while sum also adds booleans as 1 or 0.
     */
    double sumNumeric;

    double sumOfSquares;

    /** The numbers, for DSTDEV, DSTDEVP, DVAR and DVARP's deviations from their mean. */
    DeviationStat deviations = new DeviationStat(true, false);

    double product;

    /**
     * Number of rows given to the last insertRows; DGET checks it for exactly one.
     */
    double argCount;

    /**
     * Copy of the first selected row's cell, or cleared when that cell is absent.
     */
    com.selnotia.util.MatrixCell cells = new com.selnotia.util.MatrixCell();

    FormulaInterpreter evaluator;

    CellRange result;

    CellRange argument;

    /**
     * Creates a new RangeStatistics.
     */
    public RangeStatistics() {
    }

    RangeStatistics(FormulaInterpreter invoker) {
        this();
        owner = invoker;
    }

    void setup(FormulaInterpreter eval, CellRange database, CellRange field) {
        evaluator = eval;
        result = database;
        argument = field;

    }

    /**
     * Accumulates the statistics over the given rows of the source range.
     *
     * @param rowCount Number of rows.
     * @param rows     Row indices.
     */
    @Override
    public void insertRows(int rowCount, int rows[]) throws com.selnotia.util.XlsException {
        // Without setup there is no evaluator, and the call goes to the copier's own insertRows.
        if (evaluator == null) {
            super.insertRows(rowCount, rows);
            return;
        }
        argCount = rowCount;

        // The result and all figures are reset before any check, so an early error return leaves
        // zeroed counters. max and min start at opposite extremes, so the first value replaces
        // both.
        result.setNumber(0.0);
        count = 0;
        numericCount = 0;
        cellCount = 0;
        max = -Double.MAX_VALUE;
        min = +Double.MAX_VALUE;
        sum = 0;
        sumNumeric = 0;
        sumOfSquares = 0;
        deviations.reset();
        product = 1;

        com.selnotia.biff.CellRange2 src = getSourceCells().getRange(0);
        com.selnotia.biff.SheetData sheet = getSourceCells().sheet;
        int origStart = src.getFirstColumn();
        int origEnd = src.getLast();
        // Column count of the source area; for example, columns 2..5 give 4.
        int context = origEnd - origStart + 1;

        // With no field, every selected row counts as numeric and as a cell, and no cell is read.
        if (argument == null) {
            numericCount = rowCount;
            cellCount = rowCount;
            return;
        } else if (argument.isNumber()) {
            int idx = (int) argument.number;
            // Field numbers are 1-based: with columns 2..5, field 1 is column 2 and field 4 is
            // column 5, while 0 or 5 gives error 3.
            if ((idx < 1) || (idx > context)) {
                result.setError((short) 3);
                return;
            }
            setStartIndex(idx + origStart - 1);
        } else if (argument.isText()) {
            // Error 3 when the header text finds no column.
            if (setStartIndex(findColumn(argument.text, sheet, src)) == -1) {
                result.setError((short) 3);
                return;
            }
        } else {
            result.setError((short) 3);
            return;
        }

        int destColumn = getStartIndex();
        for (int idx = 0; idx < rowCount; idx++) {
            int sourceRow = rows[idx];
            CellRecord cr = sheet.getCell(sourceRow, destColumn);
            if (cr != null) {
                // Only the first selected row's cell is kept, whatever its type.
                if (idx == 0)
                    cells.assign(cr);
                if (cr.isNumber()) {
                    double value = cr.number;
                    ++count;
                    ++numericCount;
                    ++cellCount;
                    if (value > max)
                        max = value;
                    if (value < min)
                        min = value;
                    sum += value;
                    sumNumeric += value;
                    sumOfSquares += (value * value);
                    deviations.add(value);
                    product *= value;
                } else if (cr.isBoolean()) {
                    ++cellCount;
                    // Booleans count as 1 or 0 for sum, product and the extremes, but not for
                    // sumNumeric, count or the deviations.
                    double value = (cr.toBoolean(evaluator.environment.owner, false)) ? 1d : 0d;
                    if (value > max)
                        max = value;
                    if (value < min)
                        min = value;
                    if (evaluator.worksheet.includeHidden)
                        ++numericCount;
                    sum += value;
                    product *= value;
                } else if (cr.isText()) {
                    ++cellCount;
                    // Text is taken as 0 for the extremes and zeroes the product, but adds nothing
                    // to the sums.
                    double value = 0d;
                    if (value > max)
                        max = value;
                    if (value < min)
                        min = value;
                    if (evaluator.worksheet.includeHidden)
                        ++numericCount;
                    product = 0;
                } else if (cr.isError()) {
                    ++cellCount;
                    // The first error code met is kept; later ones don't replace it.
                    if (!result.isError())
                        result.setError(cr.getErrorCode());
                }
            } else {
                if (idx == 0)
                    cells.clear();
            }
        }
    }

    /**
     * Sets the target range.
     */
    public void setXValues(com.selnotia.biff.ValueSource t) {
        setSheetName("");
        getTargetCells().fill(t);
    }

    /**
     * Sets the source range.
     */
    public void setValues(com.selnotia.biff.ValueSource t) {
        setRefText("");
        getSourceCells().fill(t);
    }
}
