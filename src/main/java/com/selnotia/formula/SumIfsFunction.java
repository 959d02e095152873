package com.selnotia.formula;

import com.selnotia.biff.CellRecord;
import com.selnotia.util.Matrix;
import com.selnotia.util.MatrixCell;

/**
 * Stack order is arg1 (sum range), arg2 (first criteria range)
 * and arg3 (first criterion), followed by further range and criterion pairs; arg1 takes the result.
 */
public class SumIfsFunction extends BaseFunction {
    byte variant;

    SumIfsFunction() {
        SumIfsFunction instance = new SumIfsFunction((byte) 0, "SumIFS", 1073742169, 3, 255);
        instance.setAllRefArgs();
        instance.flags = 0x3020;
    }

    public SumIfsFunction(byte variant, String name, int id, int minArgs, int maxArgs) {
        super(name, id, true, 482, minArgs, maxArgs, (short) -1);
        this.variant = variant;
    }

    @Override
    public void evaluate(FormulaInterpreter calcEngine, int numArgs) {
        CellRange arg1 = calcEngine.getStackTop();
        CellRange arg2 = arg1.getParent();
        CellRange arg3 = arg2.getParent();

        boolean arrayResult = arg3.isArrayType();

        if (arrayResult) {
            if (arg3.isPending()) {
                // Gives defaultValues its own matrix before the copy, so that per-element results
                // never write into pendingValues.
                if (arg3.pendingValues == arg3.defaultValues || arg3.defaultValues == null) {
                    arg3.defaultValues = new Matrix();
                }
                arg3.defaultValues.copyFrom(arg3.pendingValues);
            }

        }

        arg3.resolveValue(calcEngine);
        boolean criterionIsValue = arrayResult || arg3.isNumber() || arg3.isText() || arg3.isBoolean();

        // Error 3 applies when a range cannot be prepared, or when the sum range ends past
        // 1073741824 rows or 32768 columns.
        if (!criterionIsValue
                || !arg2.prepareForEdit()
                || numArgs >= 3
                && (!arg1.prepareForEdit()
                || (arg1.getFirstRow() + arg1.getRowCount()) > 1073741824
                || (arg1.getFirstCol() + arg1.getColCount()) > 32768)) {
            // An existing error is kept. A criterion that is no value goes on to the loop, which
            // sums nothing for it.
            if (criterionIsValue) {
                if (!arg1.isError()) {
                    arg1.setError((short) 3);
                }
                return;
            }
        } else {
            if (numArgs < 3) {
                // With fewer than three arguments, the criteria range doubles as the sum range.
                arg1.copyCellFrom(arg2);
            }
        }

        // condition
        CriteriaMatcher matcher = new CriteriaMatcher(calcEngine.environment.owner);

        // An array criterion gives one sum per element, while a scalar criterion runs once.
        for (int r = 0; r < (arrayResult ? arg3.defaultValues.getRowCount() : 1); r++) // for each row
        {
            for (int c = 0; c < (arrayResult ? arg3.defaultValues.getColumnCount() : 1); c++) // for each column
            {
                // result accumulation cell
                MatrixCell resultCell = arg1;
                if (arrayResult) {
                    resultCell = arg3.defaultValues.get(r, c);
                    // Each element in turn becomes arg3's value, so the matching below uses that
                    // element.
                    arg3.assign(resultCell);
                }
                arg3.resolveValue(calcEngine);

                // reset the accumulation cell
                resultCell.setNumber(0.0);

                // only number, text or boolean criteria are matched
                if (!arg3.isNumber() && !arg3.isText() && !arg3.isBoolean()) {
                    continue;
                }

                calcEngine.regionHelper.setCriteria(arg3);
                calcEngine.symbolTable.start(arg2.sheet, arg2.getFirstRow(), arg2.getFirstCol(), arg2.getLastRow(), arg2.getLastCol(),
                        calcEngine.regionHelper.matches(null, calcEngine.worksheet.strictCriteria));
                if (calcEngine.symbolTable.hasNext()) {
                    do {
                        // Walks every cell of the first criteria range. The offset of a matching
                        // cell selects the same relative cell in every other range.
                        if (!calcEngine.regionHelper.matches(calcEngine.symbolTable.cell, calcEngine.worksheet.strictCriteria)) {
                            continue;
                        }
                        int offsetRow = calcEngine.symbolTable.row - arg2.getFirstRow();
                        int offsetCol = calcEngine.symbolTable.col - arg2.getFirstCol();

                        // remaining criteria pairs
                        int numCriteria = numArgs - 3;
                        // the range of the next pair follows the first criterion
                        CellRange crit = arg3.getParent();

                        criteriaMatch:
                        {
                            while (numCriteria > 1) {
                                numCriteria -= 2;

                                // criteria range expression
                                CellRange critArg1 = crit;
                                crit = critArg1.getParent();

                                // criteria expression (constant)
                                CellRange critArg2 = crit;
                                crit = critArg2.getParent();

                                // resolve
                                critArg2.resolveValue(calcEngine);
                                matcher.setCriteria(critArg2);

                                // try to match cell in current criteria range
                                // with matching row offset
                                if (!matcher.matches(critArg1.sheet
                                        .getCell(critArg1.getFirstRow() + offsetRow,
                                                critArg1.getFirstCol() + offsetCol), calcEngine.worksheet.strictCriteria)) {
                                    // One failing pair skips this cell, and later pairs are not
                                    // checked.
                                    break criteriaMatch;
                                }
                            }

                            // current cell matches all ranges
                            // add to sum, an error value ends the scan
                            {
                                CellRecord resultRec = arg1.sheet
                                        .getCell(arg1.getFirstRow() + offsetRow,
                                                arg1.getFirstCol() + offsetCol);
                                if (resultRec == null) {
                                    // Missing, text and boolean cells add nothing.
                                    continue;
                                }
                                if (resultRec.isNumber()) {
                                    resultCell.number += resultRec.number;
                                } else if (resultRec.isError()) {
                                    resultCell.setError(resultRec.getErrorCode());
                                    // This leaves the scan loop, so the error becomes this
                                    // element's result.
                                    break;
                                }
                                continue;
                            }
                        } // end criteria matching
                    }
                    while (calcEngine.symbolTable.advance());
                }
            }
        }
        if (arrayResult) {
            // Array results are copied into arg1, the function's result, sized like the criterion array.
            arg1.resizeArray(arg3.defaultValues.getRowCount(), arg3.defaultValues.getColumnCount());
            arg1.defaultValues.copyFrom(arg3.defaultValues);
        }
    }
}
