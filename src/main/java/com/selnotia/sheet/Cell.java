package com.selnotia.sheet;

import com.selnotia.biff.CellFormat;
import com.selnotia.biff.CellRecord;
import com.selnotia.biff.Evaluation;
import com.selnotia.biff.SheetData;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable2;
import com.selnotia.format.ParagraphMarks;
import com.selnotia.util.MatrixCell;
import com.selnotia.util.TextBuffer;

/**
 * A cell of a sheet model: its value, its format, and its position. Text may carry paragraph
 * marks (rich text). A formula cell is a FormulaCell, the cell the formula engine calculates;
 * its compiled formula is its evaluation (getCurrent).
 */
public class Cell extends CellRecord implements CellData {

	/**
	 * Makes the cells a sheet stores. The sheet's own factory makes value cells; the calculation
	 * engine hands out one that makes cells fit for formulas.
	 */
	public static class Factory {
		private final boolean formulas;

		public Factory() {
			this(false);
		}

		public Factory(boolean formulas) {
			this.formulas = formulas;
		}

		/**
		 * True when an existing cell can stay: it is the kind this factory makes, and it is a
		 * cell of the formula engine, which can take a formula later.
		 */
		public boolean accepts(Cell cell) {
			return cell.isFormula() == formulas && cell instanceof com.selnotia.formula.FormulaCell;
		}

		/** A cell of the formula engine (FormulaCell): with or without a formula, as this factory makes them. */
		public Cell create(SheetModel sheet, CellFormat format, int row, int col) {
			return com.selnotia.formula.FormulaCell.newCell(sheet, format, row, col, formulas);
		}
	}

	/**
	 * The factory a formula engine hands out (FormulaEvaluator.createPrintSettings): one that
	 * makes value cells, or, for the calculation engine, formula cells.
	 */
	public static class Settings extends Factory {
		public Settings() {
			super(false);
		}

		protected Settings(boolean formulas) {
			super(formulas);
		}
	}

	/** The sheet holding the cell. */
	public SheetModel sheet;
	private int row = -1;
	private int col = -1;
	private ParagraphMarks marks;
	private boolean marked;
	private boolean dirty;
	private int undoIndex;
	private int styleIndex;
	private int refCount;

	public Cell(SheetModel sheet, CellFormat format) {
		super(sheet, format);
		this.sheet = sheet;
	}

	/** A cell made by the formula engine for a sheet, which is always a sheet model. */
	protected Cell(SheetData sheet, CellFormat format) {
		this((SheetModel) sheet, format);
	}

	/** Copy constructor: value, format and flags of src. */
	protected Cell(CellRecord src, CopyInfo info) {
		super(src, info);
		this.sheet = (SheetModel) src.sheet;
		if (src instanceof Cell) {
			Cell c = (Cell) src;
			marks = c.marks;
			styleIndex = c.styleIndex;
		}
	}

	@Override
	public Copyable2 newInstance(CopyInfo info) {
		return new Cell(this, info);
	}

	public SheetModel getSheet() {
		return sheet;
	}

	@Override
	public int getRow() {
		return row;
	}

	@Override
	public int getCol() {
		return col;
	}

	/** Cells keep the position the sheet stores them at, so a sort can move them. */
	@Override
	public void setPosition(int row, int col) {
		this.row = row;
		this.col = col;
	}

	public void setFormat(CellFormat format) {
		this.format = format;
	}

	/** Appends the text of the cell's error value, such as #DIV/0!. */
	public void appendErrorText(com.selnotia.core.ArrayFormula out, Object context) {
		out.append(getErrorText());
	}

	/** The cell's format, under the name the SpreadsheetML reader uses. */
	public CellFormat getStyle() {
		return format;
	}

	public void setStyle(CellFormat format) {
		setFormat(format);
	}

	/** Leaves the cell a blank in its own format, as clearing the contents of a formatted cell does. */
	public void detachStyle() {
		clearContent();
	}

	public void setStyleIndex(int index) {
		styleIndex = index;
	}

	public int getStyleIndex() {
		return styleIndex;
	}

	// ---- the formula

	/** The compiled formula, or null for a value cell. */
	public CellAnchor getAnchor() {
		return isFormula() ? (CellAnchor) getCurrent() : null;
	}

	/**
	 * Makes the cell a formula cell, or with null a value cell; its value is calculated again.
	 * Only the formula engine's cells (FormulaCell) take a formula.
	 */
	public void setFormula(CellAnchor formula) {
		if (formula != null || getCurrent() != null)
			replaceCurrent((Evaluation) formula);
		if (formula != null)
			flags |= FORMULA | RECALC;
		else
			flags &= ~(FORMULA | RECALC);
	}

	public boolean isArrayFormula() {
		CellAnchor anchor = getAnchor();
		return anchor != null && anchor.isArray();
	}

	/** A cell of a formula entered over several cells. */
	public boolean isArrayMember() {
		return isArrayFormula();
	}

	public boolean isShared() {
		return (flags & SHARED) != 0;
	}

	public boolean needsRecalc() {
		return isFormula() && isRecalc();
	}

	/** Calculates the formula again and keeps the result as the cell's value. */
	public void recalc(boolean full, boolean force) {
		if (!isFormula() || (!force && !isRecalc()))
			return;
		MatrixCell result = sheet.book.getParser().evaluate(getAnchor(), sheet.book, sheet, getRow(), getCol(),
				sheet.book.getOptions().getParseOptions());
		assign(result);
		flags &= ~RECALC;
	}

	// ---- the value

	/** Takes the value; the result tells the edit what changed beside the value (none here). */
	public int setValue(MatrixCell value) {
		assign(value);
		return 0;
	}

	public void getValue(MatrixCell out, Object context) {
		out.assign(this);
	}

	public void setLogical(boolean value) {
		setBoolean(value);
	}

	public boolean isLogical() {
		return isBoolean();
	}

	public void setShortValue(short value) {
		setNumber(value);
	}

	/**
	 * Reads the lexer's text as a number, a date or a time, a logical or an error, as an entry is
	 * read. On success the cell holds the value and formatOut[0], when given, the index of the
	 * number format the text implies (-1 for none).
	 */
	public boolean parseValue(Object parser, Object lexer, short[] formatOut) {
		String source = lexer.toString().trim();
		if (source.isEmpty() || !parseValue(source))
			return false;
		if (formatOut != null && isNumber())
			formatOut[0] = CellRefResult.impliedFormat(source);
		return true;
	}

	public double getNumberValue(Object context) {
		if (isNumber() || isBoolean())
			return number;
		if (isText()) {
			Double d = parseNumberText(text.toString().trim());
			return d == null ? 0.0 : d.doubleValue();
		}
		return 0.0;
	}

	public boolean getBooleanValue(Object context) {
		if (isNumber() || isBoolean())
			return number != 0.0;
		return isText() && "TRUE".equalsIgnoreCase(text.toString().trim());
	}

	/** Holds a value or a formula. */
	public boolean hasContent() {
		return !isEmpty() || isFormula();
	}

	/** A value that is neither a formula nor rich text. */
	public boolean isPlainValue() {
		return !isFormula() && marks == null;
	}

	public void clearValue() {
		setEmpty();
		marks = null;
	}

	/** Empties value and formula; the format stays. */
	public void clearContent() {
		setEmpty();
		marks = null;
		setFormula(null);
	}

	/**
	 * Value, formula and text marks of the source; the format is not taken. A value cell (a paste
	 * of values) takes the value a formula of the source has; a formula cell given its own copy of
	 * the formula (a paste) keeps it, as the formula's tokens are no cell's but their formula's.
	 */
	public void copyContent(Cell source) {
		assign(source);
		if (this instanceof com.selnotia.formula.FormulaCell ? getAnchor() == null : !source.isFormula())
			setFormula(source.getAnchor());
		marks = source.marks;
	}

	/** The attributes of a cell this one replaces: its format (the content is this cell's own). */
	public void copyAttributes(Cell source) {
		format = source.format;
		styleIndex = source.styleIndex;
	}

	/** Everything of the source, its format included. */
	public void copyFrom(Cell source) {
		copyContent(source);
		format = source.format;
		styleIndex = source.styleIndex;
	}

	/** Lets the cell go when its row drops it. */
	public void release() {
		clearContent();
		refCount = 0;
	}

	// ---- text

	/** Appends the value as plain text. */
	public void appendText(TextBuffer out, Object context) {
		appendText((com.selnotia.core.ArrayFormula) out, context);
	}

	public void appendText(com.selnotia.core.TextOutput out, Object context) {
		appendText((com.selnotia.core.ArrayFormula) out, context);
	}

	public void appendText(com.selnotia.core.ArrayFormula out, Object context) {
		TextBuffer t = new TextBuffer();
		formatText(t, null);
		out.appendBuffer(t);
	}

	public void writeValue(com.selnotia.core.ArrayFormula out, Object context) {
		appendText(out, context);
	}

	/** Writes the value as its number format shows it. */
	public void formatValue(TextBuffer out, Object context) {
		out.clear();
		if (format != null && format.numberFormat != null && (isNumber() || isBoolean() || isText())) {
			com.selnotia.util.LocaleInfo text = new com.selnotia.util.LocaleInfo();
			format.numberFormat.format(sheet.book.getContext(), this, text);
			out.appendBuffer(text);
		} else
			appendText(out, context);
	}

	/** True when the cell holds a formula. */
	public boolean hasFormula() {
		return isFormula();
	}

	/**
	 * The runs of fonts of the cell's text as font numbers of the book (a run starts where its
	 * font starts), or null when the text has one font.
	 */
	public com.selnotia.draw.RunList getRuns() {
		if (marks == null)
			return null;
		com.selnotia.draw.RunList runs = new com.selnotia.draw.RunList();
		for (int i = 0; i < marks.getRunCount(); i++)
			runs.add(marks.getRunStart(i), fontNumber(marks.getRunFont(i)));
		return runs;
	}

	/** Gives the text the fonts of runs; null gives it the one font of the cell. */
	public void setRuns(com.selnotia.draw.RunList runs) {
		if (runs == null) {
			marks = null;
			return;
		}
		ParagraphMarks m = new ParagraphMarks();
		for (int i = 0; i < runs.size(); i++)
			m.addFont(sheet.getBook().getFont(runs.getFontIndex(i)), runs.getStart(i));
		marks = m;
	}

	private int fontNumber(com.selnotia.format.FontProperties font) {
		Workbook book = sheet.getBook();
		for (int i = 0; i < book.getFontCount(); i++) {
			if (book.getFont(i) == font || font != null && font.equals(book.getFont(i)))
				return i;
		}
		return format != null ? format.fontIndex : 0;
	}

	/** The cell's text shows in font: the cell takes a format like its own with that font. */
	public void setFont(com.selnotia.display.Font font) {
		int number = fontNumber(font);
		if (format == null || format.fontIndex == number)
			return;
		CopyInfo info = sheet.getBook().copyInfo();
		CellFormat copy = (CellFormat) format.createEmpty(info);
		copy.copyValues(format, info);
		copy.fontIndex = (short) number;
		setFormat(sheet.getBook().addCellFormat(copy));
	}

	public boolean isRichText() {
		return marks != null;
	}

	public ParagraphMarks getParagraphMarks() {
		return marks;
	}

	/** Sets the cell's value to the text of value (the runs of a rich text kept). */
	public void setText(com.selnotia.core.ArrayFormula value) {
		if (value instanceof com.selnotia.util.TextBuffer) {
			setRichText((com.selnotia.util.TextBuffer) value);
			return;
		}
		setText(new com.selnotia.util.TextBuffer(value));
		setMarks(null);
	}

	/** Sets the cell's value to a text with its runs (a shared string of a file). */
	public void setRichText(com.selnotia.util.TextBuffer value) {
		setText(value);
		setMarks(value.paragraphs != null && value.paragraphs.runCount() > 0 ? new ParagraphMarks(value.paragraphs) : null);
	}

	/** Sets the rich text runs of the cell's text (null for plain text). */
	public void setParagraphMarks(ParagraphMarks marks) {
		setMarks(marks);
	}

	public void setMarks(ParagraphMarks marks) {
		this.marks = marks;
	}

	public ParagraphMarks getMarkers() {
		return marks;
	}

	public void setMarkers(ParagraphMarks marks, CloneSource source) {
		this.marks = marks;
	}

	/** The marks a paste carries from another cell. */
	public void setMarkers(MarkerList marks, CloneSource source) {
		this.marks = (ParagraphMarks) marks;
	}

	// ---- order

	/**
	 * Sort order of two values: numbers, then texts, then booleans, then errors; empty values go
	 * last. Texts compare without case when ignoreCase is set.
	 */
	public int compareTo(Object options, Cell other, boolean ascending, boolean ignoreCase) {
		int r1 = rank(), r2 = other.rank();
		if (r1 != r2)
			return r1 < r2 ? -1 : 1;
		switch (type) {
			case NUMBER:
			case BOOLEAN:
			case ERROR:
				return Double.compare(number, other.number);
			case TEXT: {
				String a = text.toString(), b = other.text.toString();
				return ignoreCase ? a.compareToIgnoreCase(b) : a.compareTo(b);
			}
			default:
				return 0;
		}
	}

	/**
	 * The comparison in passes: pass 0 orders by the kind of value only, pass 1 by value, pass 2
	 * by value with case.
	 */
	public int compareAtLevel(int level, Object options, Cell other, boolean ascending, boolean ignoreCase) {
		if (level == 0) {
			int r1 = rank(), r2 = other.rank();
			return r1 == r2 ? 0 : (r1 < r2 ? -1 : 1);
		}
		return compareTo(options, other, ascending, level == 1 ? true : false);
	}

	private int rank() {
		switch (type) {
			case NUMBER:
				return 0;
			case TEXT:
				return 1;
			case BOOLEAN:
				return 2;
			case ERROR:
				return 3;
			default:
				return 4;
		}
	}

	// ---- state

	public boolean isMarked() {
		return marked;
	}

	public void setMarked(boolean marked) {
		this.marked = marked;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	public boolean isDirty() {
		return dirty;
	}

	/** Marks the value changed since the last calculation, as the formula engine reads it. */
	public void setChanged(boolean changed) {
		if (changed)
			flags |= MODIFIED;
		else
			flags &= ~MODIFIED;
	}

	public void setUndoIndex(int index) {
		undoIndex = index;
	}

	public int getUndoIndex() {
		return undoIndex;
	}

	public int getStamp() {
		return getCalcStamp();
	}

	/** How many formulas read this cell. */
	public int getRefCount() {
		return refCount;
	}

	public void addRef() {
		refCount++;
	}

	public void removeRef() {
		if (refCount > 0)
			refCount--;
	}

	public boolean hasDependents() {
		return refCount > 0;
	}

	/** The value as a number: a number or logical as it is, a text read as a number, else 0. */
	public double getCellNumber(Object context) {
		if (isNumber() || isBoolean())
			return getNumber();
		if (isText()) {
			Double d = MatrixCell.parseNumberText(String.valueOf(text).trim());
			return d != null ? d.doubleValue() : 0;
		}
		return 0;
	}

	/** Marks what the cell uses as in use before a save drops the rest: its format, its formula. */
	public void markUsed(boolean format, boolean formula) {
		if (format && this.format != null)
			this.format.setUsedIndexFlag();
		if (formula && getAnchor() instanceof com.selnotia.formula.AddinState)
			((com.selnotia.formula.AddinState) getAnchor()).setUsed();
	}

	/** Empties the cell: its value, formula and text marks; the format stays. */
	/** The cell's text wraps within its width (its format says so). */
	public boolean isWrapped() {
		return format != null && format.wrapText;
	}

	public void clear() {
		clearContent();
	}
}
