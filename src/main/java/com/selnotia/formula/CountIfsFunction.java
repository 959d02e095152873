/*
 * Counts the cells of the first range that meet its criterion while the cells at the same offsets
 * in every further range meet theirs. Arguments form a chain through getParent: range, criterion,
 * range, criterion. An array criterion gets one count per element, kept in a matrix that is copied
 * onto the first range at the end; otherwise the count lands in the stack top.
 */
package com.selnotia.formula;

import com.selnotia.util.Matrix;
import com.selnotia.util.MatrixCell;

/**
 * Calculates the number of cells in specified ranges that meet multiple
 * criteria
 * 
 * 
 */
public class CountIfsFunction extends BaseFunction {
	byte variant;

	CountIfsFunction() {
		CountIfsFunction countIfs = new CountIfsFunction((byte) 0, "CountIFS",
				1073742170, 2, 255);
		countIfs.setAllRefArgs();
		countIfs.flags = 12320;
	}

	public CountIfsFunction(byte variant, String name, int id, int minArgs,
			int maxArgs) {
		super(name, id, true, 481, minArgs, maxArgs, (short) -1);
		this.variant = variant;
	}

	@Override
	public void evaluate(FormulaInterpreter fi, int argCount) {
		CellRange top = fi.getStackTop();
		CellRange ref = top;
		CellRange ptr1 = top.getParent();
		CellRange ptr2 = ptr1;
		CellRange ptr = ptr2;
		boolean isMultiple = ptr.isArrayType();
		// A pending array criterion is copied into a separate defaultValues matrix. The matrix is
		// allocated anew when it is missing or is the pending matrix itself, because the loop
		// below writes counts into its elements.
		if ((isMultiple) && (ptr.isPending())) {
			if ((ptr.pendingValues == ptr.defaultValues)
					|| (ptr.defaultValues == null)) {
				ptr.defaultValues = new Matrix();
			}
			ptr.defaultValues.copyFrom(ptr.pendingValues);
		}
		ptr.resolveValue(fi);
		boolean criterionIsValue = isMultiple || ptr.isNumber() || ptr.isText() || ptr.isBoolean();
		if (criterionIsValue
				&& (ref.prepareForEdit())
				&& (((argCount < 3) || ((top.prepareForEdit())
						&& (top.getFirstRow() + top.getRowCount() <= 1073741824) && (top
						.getFirstCol() + top.getColCount() <= 32768))))) {
			if (argCount < 3)
				top.copyCellFrom(ref);
		} else if (criterionIsValue) {
			// An existing error on the first range is kept rather than overwritten. A criterion
			// that is no value goes on to the loop, which counts nothing for it.
			if (!ref.isError())
				ref.setError((short) 3);
			return;
		}
		int count = 0;
		MatrixCell cell = top;
		CriteriaMatcher matcher = new CriteriaMatcher(fi.environment.owner);
		// Runs once for a single criterion. For an array criterion it runs once per element, and
		// each element is first assigned into ptr.
		for (int row = 0; row < (isMultiple ? ptr.defaultValues.getRowCount() : 1); ++row) {
			for (int col = 0; col < (isMultiple ? ptr.defaultValues.getColumnCount()
					: 1); ++col) {
				if (isMultiple) {
					cell = ptr.defaultValues.get(row, col);
					ptr.assign(cell);
				} else {
					cell = top;
				}

				ptr.resolveValue(fi);
				// Each result starts at zero, so a criterion that is no number, text or boolean
				// leaves zero.
				cell.setNumber(0.0D);
				if ((!ptr.isNumber()) && (!ptr.isText())
						&& (!ptr.isBoolean())) {
					continue;
				}
				fi.regionHelper.setCriteria(ptr);
				fi.rangeIter.start(ref.sheet, ref.getFirstRow(),
						ref.getFirstCol(), ref.getLastRow(), ref.getLastCol(),
						fi.regionHelper.matches(null, fi.worksheet.strictCriteria));
				// the places past the sheet's last row count when every criterion meets a blank
				CellRange next = ptr1;
				// With argCount 4, remaining starts at 2, so one further criterion is tested
				// against a blank before remaining drops to 0. If it fails, the places past the
				// sheet are not counted.
				for (int remaining = argCount - 2; remaining > 1 && fi.rangeIter.beyond > 0; remaining -= 2) {
					next = next.getParent().getParent();
					next.resolveValue(fi);
					matcher.setCriteria(next);
					if (!matcher.matches(null, fi.worksheet.strictCriteria))
						fi.rangeIter.beyond = 0;
				}
				count += fi.rangeIter.beyond;
				if (fi.rangeIter.hasNext()) {
					matchLoop: do {
						if (!fi.regionHelper.matches(fi.rangeIter.cell,
								fi.worksheet.strictCriteria)) {
							// Inside a do-while, continue jumps to the advance condition, so the
							// scan still moves on to the next cell.
							continue;
						}
						// These offsets within the first range locate the matching cell in each
						// further range, read from that range's own sheet.
						int row0 = fi.rangeIter.row - ref.getFirstRow();
						int col0 = fi.rangeIter.col - ref.getFirstCol();
						int remaining = argCount - 2;
						CellRange tmp = ptr1;
						// every further range/criteria pair must match at the same offset
						while (remaining > 1) {
							remaining -= 2;
							CellRange rangeArg = tmp.getParent();
							CellRange critArg = rangeArg.getParent();
							tmp = critArg;
							critArg.resolveValue(fi);
							matcher.setCriteria(critArg);
							if (!matcher.matches(
									rangeArg.sheet.getCell(
											rangeArg.getFirstRow() + row0,
											rangeArg.getFirstCol() + col0),
									fi.worksheet.strictCriteria)) {
								continue matchLoop;
							}
						}
						++count;
					} while (fi.rangeIter.advance());
				}
				// each element of an array criterion has its own count
				if (count != 0)
					cell.setNumber(count);
				count = 0;
			}
		}
		// The first range is resized to the criterion's shape so that it carries one count per
		// element.
		if (isMultiple) {
			ref.resizeArray(ptr.defaultValues.getRowCount(),
					ptr.defaultValues.getColumnCount());
			ref.defaultValues.copyFrom(ptr.defaultValues);
		}
	}
}
