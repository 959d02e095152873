package com.selnotia.biff;

/**
 * One condition of a conditional format: its type (1 the value of the cell compared by the
 * operator, 2 a formula that must be true, 3 a colour scale), the operator (1 between to 8 less or
 * equal, as ConditionFormat numbers them), the one or two formulas it compares with, and the cell
 * format the cells take while it holds. Its formulas are kept for the first cell of the ranges it
 * is given (row, col) and read for any other cell relative to it.
 */
public class FormatCondition {

	/** A formula of the condition. */
	public static class Operand {
		public Evaluation expression;

		public Operand(Evaluation expression) {
			this.expression = expression;
		}
	}

	/** The book the condition's formulas are read and written for. */
	public final BiffBook book;
	/** The sheet the formulas refer to unless they name another; the book's first sheet if null. */
	public SheetData sheet;
	private short type;
	private short operator;
	public Operand operand1;
	public Operand operand2;
	/** The place of the condition among those of its sheet; lower ranks are tested first. */
	public int priority;
	/** No condition of lower priority is tested once this one holds. */
	public boolean stopIfTrue;
	private CellFormat cellFormat;
	protected ColorScale colorScale;

	public FormatCondition(BiffBook book) {
		this.book = book;
	}

	public short getType() {
		return type;
	}

	public short getConditionType() {
		return type;
	}

	public void setType(short type) {
		this.type = type;
	}

	public short getOperator() {
		return operator;
	}

	public void setOperator(short operator) {
		this.operator = operator;
	}

	/** The format of the cells while the condition holds; a new, empty one until one is given. */
	public CellFormat getCellFormat() {
		if (cellFormat == null)
			cellFormat = new CellFormat();
		return cellFormat;
	}

	/** The cells take the settings of a format made through the API (RangeStyle) while the condition holds. */
	public void setCellFormat(StyleFormat format) {
		CellFormat xf = new CellFormat();
		format.applyTo(xf);
		// the number format is the book's of its code, numbered as the files number it, as a cell's is
		if (xf.applyNumberFormat && xf.numberFormat != null && book instanceof com.selnotia.sheet.Workbook) {
			com.selnotia.core.CellNumberFormat code = new com.selnotia.core.CellNumberFormat(0, false);
			code.setFormatCode(xf.numberFormat.getFormatString());
			xf.setNumberFormat(((com.selnotia.sheet.Workbook) book).internFormat(code));
		}
		setCellFormat(xf);
	}

	public void setCellFormat(CellFormat format) {
		cellFormat = format;
	}

	/** The colours of a condition of type 3, made with two points when first asked for. */
	public ColorScale getColorScale() {
		if (colorScale == null)
			colorScale = new ColorScale();
		return colorScale;
	}

	/** The colour scale written with the condition (CF12). */
	public ColorScale getStyle() {
		return getColorScale();
	}

	private SheetData formulaSheet() {
		return sheet != null ? sheet : book.getSheet(0);
	}

	private String text(Operand op, int row, int col) {
		if (op == null || !(op.expression instanceof com.selnotia.formula.AddinState))
			return null;
		return book.getTokenVisitor().toText((com.selnotia.formula.AddinState) op.expression, row, col);
	}

	private Operand parse(String text, int row, int col) {
		if (text == null || text.length() == 0)
			return null;
		return new Operand(book.getTokenVisitor().parse(text, formulaSheet(), row, col, 0, null));
	}

	/** The first formula as it reads for the cell at row, col; null when there is none. */
	public String getFormula1(int row, int col) {
		return text(operand1, row, col);
	}

	public void setFormula1(String formula, int row, int col) {
		operand1 = parse(formula, row, col);
	}

	public String getFormula2(int row, int col) {
		return text(operand2, row, col);
	}

	public void setFormula2(String formula, int row, int col) {
		operand2 = parse(formula, row, col);
	}

	/** A copy with the same type, operator, formulas and format. */
	public FormatCondition copy() {
		FormatCondition c = new FormatCondition(book);
		c.sheet = sheet;
		c.type = type;
		c.operator = operator;
		c.operand1 = operand1;
		c.operand2 = operand2;
		c.priority = priority;
		c.stopIfTrue = stopIfTrue;
		c.cellFormat = cellFormat;
		c.colorScale = colorScale;
		return c;
	}
}
