/*
 * Averages the numbers in an averaging range that sit at the same offsets as the cells of a tested
 * range that meet a criterion, once for a single criterion or once for each element of an array
 * criterion. The stack top is the tested range and also receives the result. Its parent is the
 * criterion, and the criterion's parent is the averaging range, which with two arguments becomes a
 * copy of the tested range.
 */
package com.selnotia.formula;

import com.selnotia.biff.CellRecord;
import com.selnotia.util.Matrix;
import com.selnotia.util.MatrixCell;

public class AverageIf extends BaseFunction {
	byte variant;

	AverageIf() {
		AverageIf d = new AverageIf((byte)0, "AverageIF", 1073742168, 2, 3);
		d.setAllRefArgs();
		d.flags = 12320;
	}

	public AverageIf(byte variant, String name, int id, int minArgs, int maxArgs) {
		super(name, id, true, 483, minArgs, maxArgs, (short)-1);
		this.variant = variant;
	}

	// averages the numbers of rangeRef whose cells in the first range meet the criteria
	@Override
	public void evaluate(FormulaInterpreter evaluator, int argCount) {
		CellRange result = evaluator.getStackTop();
		CellRange criteriaRef = result.getParent();
		CellRange rangeRef = criteriaRef.getParent();
		boolean isArray = criteriaRef.isArrayType();
		if(isArray && criteriaRef.isPending()){
			// When the two matrices are one object, a fresh Matrix is made first so that copyFrom
			// does not copy the values onto themselves.
			if(criteriaRef.pendingValues == criteriaRef.defaultValues || criteriaRef.defaultValues == null){
				criteriaRef.defaultValues = new Matrix();
			}
			criteriaRef.defaultValues.copyFrom(criteriaRef.pendingValues);
		}
		criteriaRef.resolveValue(evaluator);
		boolean criterionIsValue = isArray || criteriaRef.isNumber() || criteriaRef.isBoolean() || criteriaRef.isText();
		if (!criterionIsValue || !result.prepareForEdit() ||
			(argCount >= 3 && (!rangeRef.prepareForEdit() || rangeRef.getFirstRow() + rangeRef.getRowCount() > 1073741824 || 
				rangeRef.getFirstCol() + rangeRef.getColCount() > 32768))) {
			if (!(result.isError())) {
				result.setError((short)3);
			}
			// a criterion that is no value goes on to the loop, which finds nothing for it
			if (criterionIsValue)
				return;
		}else if(argCount < 3){
			rangeRef.copyCellFrom(result);
		}
		int count = 0;
		int row;
		int col;
		MatrixCell target = result;
		for (row = 0; row < (isArray ? criteriaRef.defaultValues.getRowCount() : 1); row++) {
			for (col = 0; col < (isArray ? criteriaRef.defaultValues.getColumnCount() : 1); col++) {
				if (isArray) {
					// Each element is loaded into criteriaRef for matching and also serves as the
					// target that receives its own average.
					criteriaRef.assign(target = criteriaRef.defaultValues.get(row, col));
				} else {
					target = result;
				}
				criteriaRef.resolveValue(evaluator);
				target.setNumber(0.0);
				if (criteriaRef.isNumber() || criteriaRef.isBoolean() || criteriaRef.isText()) {
					evaluator.regionHelper.setCriteria(criteriaRef);
					// The last argument is whether an absent cell (null) meets the criterion.
					evaluator.symbolTable.start(result.sheet, result.getFirstRow(), result.getFirstCol(), result.getLastRow(), result.getLastCol(),
							evaluator.regionHelper.matches(null, evaluator.worksheet.strictCriteria));
					if (evaluator.symbolTable.hasNext()) {
						while (true) {
							if (evaluator.regionHelper.matches(evaluator.symbolTable.cell, evaluator.worksheet.strictCriteria)) {
								// Maps the tested cell to the averaging range by offset: with the
								// tested area starting at row 2, a match at row 5 and the
								// averaging range starting at row 10, this reads row 13.
								CellRecord cell = rangeRef.sheet.getCell(
											rangeRef.getFirstRow() + (evaluator.symbolTable.row - result.getFirstRow()),
											rangeRef.getFirstCol() + (evaluator.symbolTable.col - result.getFirstCol()));
								if (cell != null) {
									if (cell.isNumber()) {
										target.number += cell.number;
										count++;
									} else if (cell.isError()) {
										target.setError(cell.getErrorCode());
										break;
									}
								}
							}
							if (!evaluator.symbolTable.advance()) {
								break;
							}
						}
					}
				}
				// each element of an array criterion has its own average; an error stays
				if (target.isError()) {
				} else if (count != 0) {
					target.number /= (double) count;
				}
				// No matching numbers gives error code 2 (#DIV/0!), as AverageIfs gives it.
				else
					target.setError(2);
				// The count restarts for the next array element.
				count = 0;
			}
		}
		if (isArray) {
			// The result takes the shape of the criterion array and the averages stored in its
			// elements.
			result.resizeArray(criteriaRef.defaultValues.getRowCount(), criteriaRef.defaultValues.getColumnCount());
			result.defaultValues.copyFrom(criteriaRef.defaultValues);
		}
	}
}
