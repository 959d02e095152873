package com.selnotia.biff;

import com.selnotia.sheet.RangeArea2;

import java.io.IOException;
import java.util.ArrayList;

/**
 * A data validation rule of a sheet (DV record): the type of value allowed (DataValidation's
 * eAny to eFormula), the operator and one or two formulas the value is compared with, the prompt
 * shown on entering a cell and the error shown for a wrong value, and the ranges it applies to.
 * The formulas are kept for the first cell of the first range.
 */
public class ValidationRecord {
	private final BiffBook book;
	/** The sheet the rule is set on; its formulas are read there. */
	public SheetData sheet;
	private int dataType;
	private int operator;
	private int errorStyle;
	public boolean allowBlank = true;
	public boolean showPrompt = true;
	public boolean showError = true;
	/** No drop-down arrow is shown for a list. */
	public boolean suppressDropDown;
	private String promptTitle, promptText, errorTitle, errorText;
	public Evaluation formula1, formula2;
	private final ArrayList<CellRange2> ranges = new ArrayList<CellRange2>();

	public ValidationRecord(BiffBook book) {
		this.book = book;
	}

	public int getDataType() {
		return dataType;
	}

	public void setDataType(int type) {
		dataType = type;
	}

	public int getOperator() {
		return operator;
	}

	public void setOperator(int operator) {
		this.operator = operator;
	}

	public int getErrorStyle() {
		return errorStyle;
	}

	public void setErrorStyle(int style) {
		errorStyle = style;
	}

	public String getErrorText() {
		return errorText;
	}

	public void setErrorText(String text) {
		errorText = text;
	}

	public String getErrorTitle() {
		return errorTitle;
	}

	public void setErrorTitle(String text) {
		errorTitle = text;
	}

	public String getPromptText() {
		return promptText;
	}

	public void setPromptText(String text) {
		promptText = text;
	}

	public String getPromptTitle() {
		return promptTitle;
	}

	// ---- the names the SpreadsheetML writer reads them by

	public int getType() {
		return getDataType();
	}

	public String getInputTitle() {
		return getPromptTitle();
	}

	public String getInputMessage() {
		return getPromptText();
	}

	public String getErrorMessage() {
		return getErrorText();
	}

	public void setPromptTitle(String text) {
		promptTitle = text;
	}

	private SheetData formulaSheet() {
		return sheet != null ? sheet : book.getSheet(0);
	}

	/** The text of a formula; the items of an explicit list read from a file (split by NUL) split by commas. */
	private String text(Evaluation f, int row, int col) {
		return f instanceof com.selnotia.formula.AddinState
				? book.getTokenVisitor().toText((com.selnotia.formula.AddinState) f, row, col).replace('\0', ',') : null;
	}

	/** The items of an explicit list ("a,b") split by NUL, as XLS and XLSB keep them in a text token; null for another rule. */
	public String getStoredList() {
		String f1 = text(formula1, firstRow(), firstCol());
		return dataType == 3 && f1 != null && f1.startsWith("\"") ? f1.substring(1, f1.length() - 1).replace("\"\"", "\"").replace(',', '\0') : null;
	}

	private Evaluation parse(String text, int row, int col) {
		return text == null || text.length() == 0 ? null
				: book.getTokenVisitor().parse(text, formulaSheet(), row, col, 0, null);
	}

	/** The first formula as it reads for the cell at row, col. */
	public String getFormula1(int row, int col) {
		return text(formula1, row, col);
	}

	public void setFormula1(String text, int row, int col) throws com.selnotia.util.XlsException {
		formula1 = parse(text, row, col);
	}

	public String getFormula2(int row, int col) {
		return text(formula2, row, col);
	}

	public void setFormula2(String text, int row, int col) throws com.selnotia.util.XlsException {
		formula2 = parse(text, row, col);
	}

	/** The row of the rule's first cell, for which its formulas are kept; 0 while it has no cells. */
	public int firstRow() {
		return ranges.isEmpty() ? 0 : ranges.get(0).getFirstRow();
	}

	public int firstCol() {
		return ranges.isEmpty() ? 0 : ranges.get(0).getFirstCol();
	}

	/** The formulas, kept for the cell at row, col, are kept for the rule's first cell instead. */
	public void moveFormulas(int row, int col) throws com.selnotia.util.XlsException {
		formula1 = parse(text(formula1, row, col), firstRow(), firstCol());
		formula2 = parse(text(formula2, row, col), firstRow(), firstCol());
	}

	// ---- ranges

	public int getRangeCount() {
		return ranges.size();
	}

	public CellRange2 getRange(int i) {
		return ranges.get(i);
	}

	public void addRange(RangeArea2 range) {
		ranges.add(new CellRange2(range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol()));
	}

	/** Takes the cells of range out of the rule's ranges, keeping the parts around them. */
	public void removeRange(RangeArea2 range) {
		for (int i = ranges.size(); --i >= 0;) {
			CellRange2 r = ranges.get(i);
			if (r.getFirstRow() > range.getLastRow() || r.getLastRow() < range.getFirstRow()
					|| r.getFirstCol() > range.getLastCol() || r.getLastCol() < range.getFirstCol())
				continue;
			ranges.remove(i);
			if (r.getFirstRow() < range.getFirstRow())
				ranges.add(new CellRange2(r.getFirstRow(), r.getFirstCol(), range.getFirstRow() - 1, r.getLastCol()));
			if (r.getLastRow() > range.getLastRow())
				ranges.add(new CellRange2(range.getLastRow() + 1, r.getFirstCol(), r.getLastRow(), r.getLastCol()));
			int top = Math.max(r.getFirstRow(), range.getFirstRow()), bottom = Math.min(r.getLastRow(), range.getLastRow());
			if (r.getFirstCol() < range.getFirstCol())
				ranges.add(new CellRange2(top, r.getFirstCol(), bottom, range.getFirstCol() - 1));
			if (r.getLastCol() > range.getLastCol())
				ranges.add(new CellRange2(top, range.getLastCol() + 1, bottom, r.getLastCol()));
		}
	}

	public boolean contains(int row, int col) {
		for (CellRange2 r : ranges)
			if (r.contains(row, col))
				return true;
		return false;
	}

	// ---- the check of a value

	/**
	 * The rule as a formula for the cell at row, col: true when the value of the cell is allowed
	 * (a blank cell is when blanks are), false when it is not; for a rule of type 7 the rule's own
	 * formula, which may give the text of its message instead. Null for a rule that allows any value.
	 */
	public String getRuleText(int row, int col) {
		String cell = cellName(row, col);
		String f1 = getFormula1(row, col), f2 = getFormula2(row, col);
		String test;
		switch (dataType) {
			case 1:
			case 2:
			case 4:
			case 5:
				test = compare(cell, f1, f2);
				if (test == null)
					return null;
				test = "AND(ISNUMBER(" + cell + ")" + (dataType == 1 ? "," + cell + "=INT(" + cell + ")" : "") + "," + test + ")";
				break;
			case 6:
				test = compare("LEN(" + cell + ")", f1, f2);
				if (test == null)
					return null;
				break;
			case 3:
				if (f1 == null)
					return null;
				if (f1.startsWith("\"")) {
					StringBuilder or = new StringBuilder("OR(");
					String[] items = f1.substring(1, f1.length() - 1).split("[\u0000,]");
					for (int i = 0; i < items.length; i++)
						or.append(i > 0 ? "," : "").append(cell).append("&\"\"=\"").append(items[i].trim()).append('"');
					test = or.append(')').toString();
				} else {
					test = "COUNTIF(" + f1 + "," + cell + ")>0";
				}
				break;
			case 7:
				if (f1 == null)
					return null;
				test = f1;
				break;
			default:
				return null;
		}
		return allowBlank ? "OR(ISBLANK(" + cell + ")," + test + ")" : test;
	}

	/** The rule (getRuleText) compiled for the cell at row, col; null when any value is allowed. */
	public com.selnotia.formula.AddinState getRule(int row, int col) {
		String text = getRuleText(row, col);
		return text == null ? null : book.getTokenVisitor().parse(text, formulaSheet(), row, col, 0, null);
	}

	private String compare(String value, String f1, String f2) {
		if (f1 == null)
			return null;
		switch (operator) {
			case 0:
				return f2 == null ? null : "AND(" + value + ">=" + f1 + "," + value + "<=" + f2 + ")";
			case 1:
				return f2 == null ? null : "OR(" + value + "<" + f1 + "," + value + ">" + f2 + ")";
			case 2:
				return value + "=" + f1;
			case 3:
				return value + "<>" + f1;
			case 4:
				return value + ">" + f1;
			case 5:
				return value + "<" + f1;
			case 6:
				return value + ">=" + f1;
			case 7:
				return value + "<=" + f1;
			default:
				return null;
		}
	}

	/** The A1 name of a cell, relative. */
	private static String cellName(int row, int col) {
		StringBuilder letters = new StringBuilder();
		for (int c = col + 1; c > 0; c = (c - 1) / 26)
			letters.insert(0, (char) ('A' + (c - 1) % 26));
		return letters.append(row + 1).toString();
	}

	// ---- the record

	/** A list validation whose items are given in its formula (a text of items split by NUL), not by cells. */
	public boolean explicitList;

	/** The options word of the DV record. */
	public int getFlags() {
		return (dataType & 0x0f) | (errorStyle & 7) << 4 | (explicitList || getStoredList() != null ? 0x80 : 0) | (allowBlank ? 0x100 : 0) | (suppressDropDown ? 0x200 : 0)
				| (showPrompt ? 0x40000 : 0) | (showError ? 0x80000 : 0) | (operator & 0x0f) << 20;
	}

	public void setFlags(int flags) {
		dataType = flags & 0x0f;
		errorStyle = flags >> 4 & 7;
		explicitList = (flags & 0x80) != 0;
		allowBlank = (flags & 0x100) != 0;
		suppressDropDown = (flags & 0x200) != 0;
		showPrompt = (flags & 0x40000) != 0;
		showError = (flags & 0x80000) != 0;
		operator = flags >> 20 & 0x0f;
	}

	private static void writeText(XlsWriter out, String s) throws IOException {
		// an empty text is written as one NUL character
		out.writeString(s == null || s.length() == 0 ? "\0" : s);
	}

	/** Writes the DV record: options, the four texts, the two formulas and the ranges. */
	public void writeTo(XlsWriter out) throws Exception {
		out.beginRecord(446);
		out.writeInt(getFlags());
		writeText(out, promptTitle);
		writeText(out, errorTitle);
		writeText(out, promptText);
		writeText(out, errorText);
		String list = getStoredList();
		for (Evaluation f : new Evaluation[] {formula1, formula2}) {
			if (f == formula1 && list != null) {
				// an explicit list: a text token (tStr) of UTF-16 characters
				out.writeShort((short) (3 + 2 * list.length()));
				out.writeShort((short) 0);
				out.writeByte((byte) 0x17);
				out.writeByte((byte) list.length());
				out.writeByte((byte) 1);
				for (char c : list.toCharArray())
					out.writeShort((short) c);
				continue;
			}
			// relative references as offsets from the first range's top left cell (ptgRefN, ptgAreaN)
			out.writeShort((short) out.compileFormula(f, 0, 0, 0));
			out.writeShort((short) 0);
			out.finishFormulaBody();
		}
		out.writeShort((short) ranges.size());
		for (CellRange2 r : ranges) {
			out.writeRow(r.getFirstRow());
			out.writeRow(r.getLastRow());
			out.writeColumn(r.getFirstCol());
			out.writeColumn(r.getLastCol());
		}
		out.endRecord();
	}
}
