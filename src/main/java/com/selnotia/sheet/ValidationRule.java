package com.selnotia.sheet;

import com.selnotia.biff.ValidationRecord;
import com.selnotia.core.ParseOptions;

/**
 * The data validation of a cell as an entry checks it: the rule of the sheet's validation that
 * holds the cell (SheetData's validations, the ones the engine sets and the files keep), as a
 * formula for the cell that is true for an allowed value, and the message shown for a wrong one.
 * A cell without a validation has no formula.
 */
final class ValidationRule {

	/** The rule for the cell; null when any value is allowed. */
	final CellAnchor formula;
	/** The error text of the validation; null when it has none. */
	final String message;
	private final ValidationRecord record;

	private ValidationRule(ValidationRecord record, int row, int col) {
		this.record = record;
		this.formula = record != null ? record.getRule(row, col) : null;
		this.message = record != null ? record.getErrorText() : null;
	}

	/** The validation of the cell at row, col of the sheet. */
	static ValidationRule of(SheetModel sheet, int row, int col) {
		return new ValidationRule(sheet.getValidation(row, col), row, col);
	}

	/** The text of the rule as the cell at row, col reads it. */
	String getFormulaText(Workbook book, int row, int col, ParseOptions options) {
		return record != null ? record.getRuleText(row, col) : null;
	}
}
