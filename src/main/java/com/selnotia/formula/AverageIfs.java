/*
 * Averages the numbers of the averaging range at the offsets where the first criteria range meets
 * its criterion and every further range meets its own. The stack top is the averaging range and
 * takes the result. Its parent is the first criteria range, and that range's parent is the first
 * criterion, with later pairs reached by following getParent further. An array as the first
 * criterion gives one average per element, and these are copied into the result's array at the
 * end.
 */
package com.selnotia.formula;

import com.selnotia.biff.CellRecord;
import com.selnotia.util.Matrix;
import com.selnotia.util.MatrixCell;

public class AverageIfs extends BaseFunction {
	byte variant;

	AverageIfs() {
		AverageIfs d = new AverageIfs((byte)0, "AverageIFS", 1073742171, 3, 255);
		d.setAllRefArgs();
		d.flags = 12320;
	}

	public AverageIfs(byte variant, String name, int id, int minArgs, int maxArgs) {
		super(name, id, true, 484, minArgs, maxArgs, (short)-1);
		this.variant = variant;
	}

	// averages the numbers of the first argument whose cells in every criteria range meet their criteria
	@Override
	public void evaluate(FormulaInterpreter evaluator, int argCount) {
		CellRange result = evaluator.getStackTop();
		CellRange rangeRef = result.getParent();
		CellRange criteriaRef = rangeRef.getParent();
		boolean isArray = criteriaRef.isArrayType();
		if(isArray && criteriaRef.isPending()){
			if(criteriaRef.pendingValues == criteriaRef.defaultValues || criteriaRef.defaultValues == null){
				criteriaRef.defaultValues = new Matrix();
			}
			criteriaRef.defaultValues.copyFrom(criteriaRef.pendingValues);
		}
		criteriaRef.resolveValue(evaluator);
		boolean criterionIsValue = isArray || criteriaRef.isNumber() || criteriaRef.isBoolean() || criteriaRef.isText();
		if (!criterionIsValue || !rangeRef.prepareForEdit() ||
			(argCount >= 3 && (!result.prepareForEdit() || result.getFirstRow() + result.getRowCount() > 1073741824 
				|| result.getFirstCol() + result.getColCount() > 32768))) {
			if (!(rangeRef.isError())) {
				rangeRef.setError((short)3);
			}
			// a range that is none gives the result its error; a criterion that is no value goes on
			// to the loop, which finds nothing for it
			if (criterionIsValue) {
				// The result gets the error code that was set on the criteria range.
				if (!result.isError())
					result.setError(rangeRef.getErrorCode());
				return;
			}
		}else if(argCount < 3){
			result.copyCellFrom(rangeRef);
		}
		int count = 0;
		int row;
		int col;
		MatrixCell target = result;
		// A second matcher serves the later pairs, because regionHelper keeps the first criterion
		// for the whole scan.
		CriteriaMatcher matcher = new CriteriaMatcher(evaluator.environment.owner);
		for (row = 0; row < (isArray ? criteriaRef.defaultValues.getRowCount() : 1); row++) {
			for (col = 0; col < (isArray ? criteriaRef.defaultValues.getColumnCount() : 1); col++) {
				if (isArray) {
					criteriaRef.assign(target = criteriaRef.defaultValues.get(row, col));
				} else {
					target = result;
				}
				criteriaRef.resolveValue(evaluator);
				target.setNumber(0.0);
				if (criteriaRef.isNumber() || criteriaRef.isBoolean() || criteriaRef.isText()) {
					evaluator.regionHelper.setCriteria(criteriaRef);
					// The scan walks the first criteria range, and the averaging range is only
					// read at the matching offsets.
					evaluator.symbolTable.start(rangeRef.sheet, rangeRef.getFirstRow(), rangeRef.getFirstCol(), 
								rangeRef.getLastRow(), rangeRef.getLastCol(), evaluator.regionHelper.matches(null, evaluator.worksheet.strictCriteria));
					if (evaluator.symbolTable.hasNext()) {
						cellLoop:
						do {
							if (evaluator.regionHelper.matches(evaluator.symbolTable.cell, evaluator.worksheet.strictCriteria)) {
								int rowOffset = evaluator.symbolTable.row - rangeRef.getFirstRow();
								int colOffset = evaluator.symbolTable.col - rangeRef.getFirstCol();
								// argCount minus 3 counts the arguments after the first pair, so 7
								// arguments leave 4 and two more pairs are checked.
								int pairsLeft = argCount - 3;
								CellRange pairCursor = criteriaRef;
								// every further range and criteria pair must match too
								while (pairsLeft > 1) {
									pairsLeft -= 2;
									CellRange valueRange = pairCursor.getParent();
									CellRange nextCursor = valueRange.getParent();
									pairCursor = nextCursor;
									// Each later criterion is resolved again for every matching
									// cell before the matcher reads it.
									nextCursor.resolveValue(evaluator);
									matcher.setCriteria(nextCursor);
									if (!matcher.matches(valueRange.sheet.getCell(valueRange.getFirstRow() + rowOffset, 
													valueRange.getFirstCol() + colOffset), evaluator.worksheet.strictCriteria)) {
										// A failed pair jumps to the loop's advance, so the cell
										// adds nothing.
										continue cellLoop;
									}
								}
								CellRecord cell = result.sheet.getCell(result.getFirstRow() + rowOffset, 
												result.getFirstCol() + colOffset);
								if (cell != null) {
									if (cell.isNumber()) {
										target.number += cell.number;
										count++;
									} else if (cell.isError()) {
										target.setError(cell.getErrorCode());
										// An error in the averaging range ends the scan for this
										// element and stays as its value.
										break;
									}
								}
							}
						} while (evaluator.symbolTable.advance());
					}
				}
				// each element of an array criterion has its own average; an error stays
				if (target.isError()) {
				} else if (count != 0) {
					// Matches holding 4 and 6 give a sum of 10 and a count of 2, so the average is
					// 5.
					target.number /= (double) count;
				}else{
					target.setError(2);
				}
				count = 0;
			}
		}
		if (isArray) {
			result.resizeArray(criteriaRef.defaultValues.getRowCount(), criteriaRef.defaultValues.getColumnCount());
			result.defaultValues.copyFrom(criteriaRef.defaultValues);
		}
	}
}
