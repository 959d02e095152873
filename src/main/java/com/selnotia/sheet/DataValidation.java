package com.selnotia.sheet;

/**
 * A data validation rule of a sheet of the model as the file readers build it: the sheet's
 * validation record (see biff.ValidationRecord) under the names of the readers, with the codes of
 * the rule's type, operator and error style.
 */
public class DataValidation extends com.selnotia.biff.ValidationRecord {

	/** The type of value allowed. */
	public static final int ANY = 0, WHOLE = 1, DECIMAL = 2, LIST = 3, DATE = 4, TIME = 5, TEXT_LENGTH = 6, CUSTOM = 7;

	/** How the value is compared with the formulas. */
	public static final int BETWEEN = 0, NOT_BETWEEN = 1, EQUAL = 2, NOT_EQUAL = 3, GREATER_THAN = 4, LESS_THAN = 5,
			GREATER_OR_EQUAL = 6, LESS_OR_EQUAL = 7;

	/** What a wrong value meets: a refusal, a warning or a note. */
	public static final int STOP = 0, WARNING = 1, INFORMATION = 2;

	/** A rule of the sheet; its formulas are read in the sheet. */
	public DataValidation(SheetModel sheet) {
		super(sheet.book);
		this.sheet = sheet;
	}

	public void setType(int type) {
		setDataType(type);
	}

	/** The text of the error shown for a wrong value. */
	public void setError(String text) {
		setErrorText(text);
	}

	/** The text of the prompt shown on entering a cell of the rule. */
	public void setPrompt(String text) {
		setPromptText(text);
	}

	/** The ranges the rule applies to. */
	public void setRange(RangeList ranges) {
		for (int i = 0; i < ranges.size(); i++)
			addRange(ranges.get(i));
	}

	public void setRanges(RangeList ranges) {
		setRange(ranges);
	}

	public void setPromptMessage(String text) {
		setPromptText(text);
	}

	public void setErrorMessage(String text) {
		setErrorText(text);
	}
}
