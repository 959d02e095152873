package com.selnotia.sheet;

import com.selnotia.biff.BookName;
import com.selnotia.biff.Evaluation;
import com.selnotia.formula.Formula;

/**
 * A defined name of a workbook: its text, the sheet it is local to (null for the whole workbook)
 * and its formula. It is the book's name as the file writers see it too (BookName), which keeps
 * its options (hidden, function, macro...).
 */
public class DefinedName extends NameEntry {

	/** The built-in names by their code, as the file formats number them. */
	private static final String[] BUILT_IN = {"Consolidate_Area", "Auto_Open", "Auto_Close", "Extract",
			"Database", "Criteria", "Print_Area", "Print_Titles", "Recorder", "Data_Form", "Auto_Activate",
			"Auto_Deactivate", "Sheet_Title", "_FilterDatabase"};

	final Workbook book;
	public Formula formula;
	/** The name runs a command macro rather than a function macro. */
	public boolean command;
	/** The type of value a macro name takes (1 text, 2 integer, 3 number, 4 expression, 5 date, 7 logical). */
	public short valueType;
	/** The name is global although defined with a sheet. */
	public boolean global;
	private boolean used = true;

	public DefinedName(Workbook book) {
		super(null, -1, 0, null);
		this.book = book;
	}

	/** Its place in the book's list of names, by which formulas written to a file refer to it. */
	@Override
	public int getIndex() {
		int i = book != null ? book.definedNames.indexOf(this) : -1;
		return i >= 0 ? i : super.getIndex();
	}

	/** The book the name belongs to. */
	public Workbook getBook() {
		return book;
	}

	/** The text of a built-in name by its code: 6 is the print area, 7 the print titles. */
	public static String builtinName(int kind) {
		return kind >= 0 && kind < BUILT_IN.length ? BUILT_IN[kind] : null;
	}

	public static String getBuiltInName(int kind) {
		return builtinName(kind);
	}

	/** The sheet the name is local to, by its position; -1 for a name of the whole workbook. */
	@Override
	public int getSheetIndex() {
		return sheet != null ? sheet.getSheetNumber() : -1;
	}

	@Override
	public Formula getFormula() {
		return formula;
	}

	@Override
	public void setFormula(Evaluation formula) {
		this.formula = (Formula) formula;
	}

	/** The name's formula, as the formula engine compiles it. */
	public void setFormula(CellAnchor formula) {
		this.formula = (Formula) formula;
	}

	public void setFormula(Formula formula) {
		this.formula = formula;
	}

	/** Takes the formula text as the name's formula, compiled in the book. */
	public void setValue(Formula formula) {
		this.formula = formula;
	}

	/** The compiled formula a reader read for the name. */
	public void setValue(CellAnchor formula) {
		setValue((Formula) formula);
	}

	public void clearFormula() {
		formula = null;
	}

	/** Renames; with check the text must be a valid name. */
	public void setName(String name, boolean check) {
		if (check && !com.selnotia.biff.BiffBook.isValidName(name) && builtIndex(name) < 0)
			throw new InvalidNameException(InvalidNameException.INVALID);
		setName(name);
	}

	private static int builtIndex(String name) {
		for (int i = 0; i < BUILT_IN.length; i++)
			if (BUILT_IN[i].equalsIgnoreCase(name))
				return i;
		return -1;
	}

	/** The name is this name, in the given scope; names compare without case. */
	public boolean matches(String name, SheetImpl scope) {
		return scope == sheet && getName() != null && getName().equalsIgnoreCase(name);
	}

	/** The name is this name in the scope, or a name of the whole workbook when the scope has none. */
	public boolean matchesLoosely(String name, SheetImpl scope) {
		return getName() != null && getName().equalsIgnoreCase(name) && (sheet == null || sheet == scope);
	}

	public boolean isMacro() {
		return macro;
	}

	public boolean isCommand() {
		return command;
	}

	public short getValueType() {
		return valueType;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public void setFunction(boolean function) {
		this.function = function;
	}

	public void setFunctionGroupId(int group) {
		this.functionGroup = group;
	}

	public void setVbProcedure(boolean procedure) {
		this.procedure = procedure;
	}

	/** The text of the formula as a cell at row, col of the given book would show it. */
	public String getText(Workbook book, int row, int col, com.selnotia.util.ParseContext context) {
		if (formula == null)
			return "";
		return book.getCalcEngine().formatFormula(formula, book, sheet, row, col, context);
	}

	/** The text of the formula as read at row, col of book with the options, to be read again elsewhere. */
	public String resolve(Workbook book, int row, int col, com.selnotia.core.ParseOptions options) {
		return getText(book, row, col, new com.selnotia.util.ParseContext(0, options));
	}

	public String getFormulaText(Workbook book, int row, int col, com.selnotia.util.ParseContext context) {
		return getText(book, row, col, context);
	}

	/**
	 * The cells the name refers to into list, as read from sheet (the sheet of a name of the
	 * whole book's references to the sheet it is used from); nothing for a name that refers to no
	 * cells.
	 */
	public void getRanges(SheetModel sheet, RangeList list) {
		list.clear();
		if (!(formula instanceof com.selnotia.formula.AddinState))
			return;
		Object r = book.getTokenVisitor().evaluate((com.selnotia.formula.AddinState) formula, sheet, 0, 0, false);
		if (!(r instanceof com.selnotia.formula.CellRange))
			return;
		com.selnotia.formula.CellRange range = (com.selnotia.formula.CellRange) r;
		if (range.multiRange != null && range.multiRange.getRangeCount() > 0) {
			for (int i = 0; i < range.multiRange.getRangeCount(); i++)
				list.add(new CellRect(range.multiRange.getRange(i)));
		} else if (!range.isError()) {
			list.add(new CellRect(range.firstRow, range.firstCol, range.lastRow, range.lastCol));
		}
	}

	public boolean isUsed() {
		return used;
	}

	public void setUsedIndexFlag() {
		used = true;
	}

	public void setUnusedIndexFlag() {
		used = false;
	}
}
