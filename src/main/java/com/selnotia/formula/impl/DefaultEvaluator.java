package com.selnotia.formula.impl;

import com.selnotia.biff.CellFormat;
import com.selnotia.biff.CellRange2;
import com.selnotia.biff.CopyContext;
import com.selnotia.biff.Dependent;
import com.selnotia.biff.Evaluation;
import com.selnotia.biff.SheetData;
import com.selnotia.core.ArrayFormula;
import com.selnotia.core.FormulaBuffer;
import com.selnotia.core.FormulaRecord;
import com.selnotia.core.Lexer;
import com.selnotia.core.ParseOptions;
import com.selnotia.core.Sheet2;
import com.selnotia.engine.chart.ChartHandle;
import com.selnotia.formula.AddinState;
import com.selnotia.formula.AreaReference;
import com.selnotia.formula.FormulaCell;
import com.selnotia.formula.FormulaContext;
import com.selnotia.sheet.Cell;
import com.selnotia.sheet.CellAnchor;
import com.selnotia.sheet.CellSpan;
import com.selnotia.sheet.DefinedName;
import com.selnotia.sheet.ExtParser;
import com.selnotia.sheet.FormatResult;
import com.selnotia.sheet.FormulaEvaluator;
import com.selnotia.sheet.FormulaException;
import com.selnotia.sheet.ManagedWorkbook;
import com.selnotia.sheet.ObjectListener;
import com.selnotia.sheet.SheetCalc;
import com.selnotia.sheet.SheetImpl;
import com.selnotia.sheet.SheetModel;
import com.selnotia.sheet.SheetRenderer;
import com.selnotia.sheet.SheetResult;
import com.selnotia.sheet.StyleResult;
import com.selnotia.sheet.TableRefResolver;
import com.selnotia.sheet.Workbook;
import com.selnotia.util.MatrixCell;
import com.selnotia.util.XlsException;

import java.util.ArrayList;

/**
 * The calculation engine of a session: formula text is read and written through each book's link
 * table (TokenVisitor), formulas are calculated by the book's Calculator, and formula cells are
 * the formula engine's FormulaCells. A book whose values changed is calculated again when the
 * batch that changed it ends, while automatic calculation is on.
 */
public class DefaultEvaluator implements FormulaEvaluator, com.selnotia.core.Listener {
	private ManagedWorkbook session;
	private Sheet2 context;
	private final ArrayList<Workbook> books = new ArrayList<Workbook>();
	private final ArrayList<Workbook> dirty = new ArrayList<Workbook>();
	private boolean enabled = true;
	private int batch;
	private SheetResult lastResult;
	private Workbook lastBook;

	public DefaultEvaluator() {
	}

	public FormulaEvaluator getDelegate() {
		return this;
	}

	public void attach(ManagedWorkbook session, Sheet2 context) {
		this.session = session;
		this.context = context;
		if (context != null)
			context.addListener(this);
	}

	/**
	 * The last hold on the session's state is about to be given up (a call of the engine ends): the
	 * books it changed are calculated, once, where calculation is automatic.
	 */
	public void release() {
		if (batch != 0 || !enabled)
			return;
		for (Workbook book : new ArrayList<Workbook>(dirty)) {
			if (!book.isAutoRecalc())
				continue;
			try {
				recalculate(book, true, false);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	public Sheet2 getContext() {
		return context;
	}

	// ---- the books calculated

	public void register(Workbook book) {
		if (!books.contains(book))
			books.add(book);
		lastBook = book;
	}

	public void open(Workbook book) {
		register(book);
	}

	public void close(Workbook book) {
		books.remove(book);
		dirty.remove(book);
		if (lastBook == book)
			lastBook = books.isEmpty() ? null : books.get(books.size() - 1);
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void beginBatch() {
		batch++;
	}

	/** The last batch ended: the books changed meanwhile are calculated, when calculation is automatic. */
	public void endBatch() {
		if (batch > 0 && --batch == 0)
			release();
	}

	public void contentChanged(Workbook book) {
		if (!dirty.contains(book))
			dirty.add(book);
		// while a call holds the session's state, the book is calculated when the call lets go
		if (batch == 0 && enabled && book.isAutoRecalc() && (context == null || !context.isCurrentThread()))
			flushSheets();
	}

	public void settingsChanged(Workbook book) {
		contentChanged(book);
	}

	public void invalidateRows(SheetImpl sheet, int first, int last) {
		contentChanged(sheet.getBook());
	}

	/** Calculates the books whose values changed. */
	public void flushSheets() {
		while (!dirty.isEmpty()) {
			Workbook book = dirty.remove(0);
			try {
				recalculate(book, true, false);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	public void flushPending() {
		if (batch == 0)
			flushSheets();
	}

	public void reset() {
		lastResult = null;
		dirty.clear();
	}

	/**
	 * Calculates the book when its values changed since the last calculation; a request that is
	 * neither automatic (batchMode: the book asks before its values are read) nor for pending
	 * changes only calculates it in any case.
	 */
	public void calculate(Workbook book, boolean checkPending, boolean batchMode) throws InterruptedException {
		if (dirty.contains(book) || !checkPending && !batchMode)
			recalculate(book, false, batchMode);
	}

	/**
	 * Calculates every formula cell of the book, iterating circular references as the book's
	 * settings say.
	 */
	public void recalculate(Workbook book, boolean changedOnly, boolean batchMode) throws InterruptedException {
		dirty.remove(book);
		book.storeCalcSettings();
		book.getCalculator().recalculate();
	}

	// ---- reading and writing formulas

	private static Workbook bookOf(Workbook book, SheetData sheet) {
		return book != null ? book : sheet != null ? (Workbook) sheet.book : null;
	}

	public CellAnchor parse(String text, Workbook book, SheetImpl sheet, int row, int col, int flags, short[] style,
			ParseOptions options) throws FormulaException {
		Workbook b = bookOf(book, sheet);
		lastBook = b;
		return b.getTokenVisitor().parse(text, sheet, row, col, flags, style);
	}

	public CellAnchor parse(Lexer scanner, Workbook book, SheetImpl sheet, int row, int col, int flags, short[] style,
			ParseOptions options) throws FormulaException {
		return parse(scanner.toString(), book, sheet, row, col, flags, style, options);
	}

	public CellAnchor parse(Lexer scanner, Workbook book, SheetImpl sheet, int row, int col, int flags, short[] style,
			ParseOptions options, boolean clearMemory) throws FormulaException {
		return parse(scanner.toString(), book, sheet, row, col, flags, style, options);
	}

	public CellAnchor parse(Lexer scanner, TableRefResolver tables, Workbook book, SheetImpl sheet, int row, int col,
			int flags, short[] style, ParseOptions options) throws FormulaException {
		return parse(scanner.toString(), book, sheet, row, col, flags, style, options);
	}

	public CellAnchor parse(ArrayFormula formula, Workbook book, SheetImpl sheet, int row, int col, int flags,
			short[] style, ParseOptions options) throws FormulaException {
		return parse(formula.toString(), book, sheet, row, col, flags, style, options);
	}

	public CellAnchor parse(ArrayFormula formula, Workbook book, ExtParser parser, short[] style, ParseOptions options)
			throws FormulaException {
		return parse(formula.toString(), book, null, 0, 0, 0, style, options);
	}

	/** A formula that is the value of the record: a number, a logical, an error or a text. */
	public CellAnchor parse(FormulaRecord record) throws FormulaException {
		return parse(constant(record), lastBook, null, 0, 0, 0, null, null);
	}

	/** A formula that is the array of values of the buffer. */
	public CellAnchor parse(FormulaBuffer buffer) throws FormulaException {
		StringBuilder text = new StringBuilder("{");
		for (int r = 0; r < buffer.getRowCount(); r++) {
			if (r > 0)
				text.append(';');
			for (int c = 0; c < buffer.getColumnCount(); c++) {
				if (c > 0)
					text.append(',');
				text.append(constant(buffer.get(r, c)));
			}
		}
		return parse(text.append('}').toString(), lastBook, null, 0, 0, 0, null, null);
	}

	private static String constant(MatrixCell v) {
		if (v == null || v.isEmpty())
			return "0";
		if (v.isNumber())
			return v.number == Math.rint(v.number) && Math.abs(v.number) < 1e15 ? Long.toString((long) v.number)
					: Double.toString(v.number);
		if (v.isBoolean())
			return v.number != 0 ? "TRUE" : "FALSE";
		if (v.isError())
			return MatrixCell.ERROR_NAMES[v.getErrorCode()];
		return "\"" + v.text.toString().replace("\"", "\"\"") + "\"";
	}

	public ArrayFormula compile(CellAnchor src, Workbook book, SheetImpl sheet, int row, int col, ParseOptions options) {
		Workbook b = bookOf(book, sheet);
		// The cells of an array formula share its formula, read at its first cell.
		if (src != null && src.isArray())
			return new ArrayFormula(b.getTokenVisitor().toText((AddinState) src, src.getFirstRow(), src.getFirstCol()));
		return new ArrayFormula(b.getTokenVisitor().toText((AddinState) src, row, col));
	}

	public ArrayFormula compile(CellAnchor src, Workbook book, SheetImpl sheet, int row, int col, ParseOptions options,
			int origFirstRow, boolean before) {
		return compile(src, book, sheet, row, col, options);
	}

	public ArrayFormula compile(CellAnchor src, Workbook book, ExtParser parser, ParseOptions options) {
		return compile(src, book, null, 0, 0, options);
	}

	// ---- evaluating formulas on their own

	public SheetResult resolve(CellAnchor pos, SheetImpl sheet, int row, int col, boolean singleRef, boolean textRef) {
		Workbook book = sheet != null ? sheet.getBook() : lastBook;
		MatrixCell value = book.getCalculator().evaluate((AddinState) pos, sheet, row, col, !singleRef);
		lastResult = new SheetResult(value);
		return lastResult;
	}

	public SheetResult resolve(CellAnchor pos, SheetImpl area, int col, int row, boolean bothAbsolute) {
		return resolve(pos, area, row, col, false, false);
	}

	public SheetResult resolve(String name, SheetImpl sheet, int row, int col, boolean scope, ParseOptions options) {
		try {
			return resolve(parse(name, null, sheet, row, col, 0, null, options), sheet, row, col, false, false);
		} catch (FormulaException e) {
			lastResult = new SheetResult();
			lastResult.setError((short) 5);
			return lastResult;
		}
	}

	public SheetResult resolve(CellAnchor pos, SheetImpl area, ExtParser parser) {
		return resolve(pos, area, 0, 0, false, false);
	}

	public SheetResult getLastResult() {
		return lastResult;
	}

	// ---- references

	/** A formula referring to the cells of the span, on the sheet it is calculated on. */
	public CellAnchor toAnchor(CellSpan span) {
		return lastBook.getTokenVisitor().forArea(span);
	}

	public CellAnchor toAnchor(SheetImpl sheet, Workbook book, CellSpan span) {
		return book.getTokenVisitor().forSheetArea(sheet, book, span);
	}

	public CellAnchor toAnchor(DefinedName name) {
		return name.getFormula();
	}

	/** The formula of a name of one book, as a formula of target. */
	public CellAnchor toAnchor(Workbook book, Workbook target, DefinedName name) {
		if (book == target || name.getFormula() == null)
			return name.getFormula();
		String text = compile(name.getFormula(), book, name.sheet, 0, 0, null).toString();
		try {
			return parse(text, target, null, 0, 0, 0, null, null);
		} catch (FormulaException e) {
			return null;
		}
	}

	/** A reference the engine keeps up to date for a control, a chart or a pivot source. */
	public Dependent createEdit(SheetImpl sheet, CellAnchor pos, boolean singleRef, boolean textRef) {
		try {
			return new AreaReference(sheet.getBook().getTokenVisitor(), sheet, (Evaluation) pos, singleRef, textRef);
		} catch (com.selnotia.biff.CellPropertyKeys e) {
			return null;
		}
	}

	public Dependent createEdit(Workbook book, String spec, CellSpan area) {
		return new AreaReference(book.getTokenVisitor(), area.getFirstRow(), area.getFirstCol(), area.getLastRow(),
				area.getLastCol(), false);
	}

	// ---- sheets and names as the book changes

	public void addName(DefinedName name) {
		if (name.getBook() != null)
			contentChanged(name.getBook());
	}

	public void moveCells(Workbook book, int firstTabSrc, int lastTabSrc, int colSrc, int rowSrc, int firstTabDst,
			int lastTabDst, Workbook target, int colOffset, int rowOffset, int leftBound, int rightBound, int topBound,
			int bottomBound, int sheetIndexOffset) {
		contentChanged(book);
		if (target != null && target != book)
			contentChanged(target);
	}

	public void reorderSheets(Workbook book, int[] order) {
		book.getTokenVisitor().refreshSheets();
		contentChanged(book);
	}

	public void shiftSheets(Workbook book, int first, int last, int delta) {
		book.getTokenVisitor().refreshSheets();
		contentChanged(book);
	}

	public void copySheets(Workbook source, Workbook target, SheetImpl[] sheets) {
		target.getTokenVisitor().refreshSheets();
		contentChanged(target);
	}

	// ---- cells and formats

	public Cell.Settings createPrintSettings() {
		return new FormulaCell.Factory();
	}

	public Cell createCell(SheetImpl sheet, CellFormat format, int row, int col, CellAnchor formula) {
		Cell cell = createPrintSettings().create(sheet, format, row, col);
		cell.setFormula(formula);
		return cell;
	}

	public String getFormatString(int pri, short format) {
		return com.selnotia.util.BuiltinFormat.formatCode(format);
	}

	public FormatResult getFormat(Workbook book, short format, boolean withStat) {
		return new FormatResult(book, book.getCellFormat(format));
	}

	public StyleResult getStyle(Workbook book, short format, boolean withContent) {
		return new StyleResult(book, book.getCellFormat(format), withContent);
	}

	public SheetRenderer createRenderer(Workbook book) {
		return new SheetRenderer(book);
	}

	/** Tells the sheet to show the changed cells again, for the objects that show them. */
	public ObjectListener getListener(Workbook book) {
		return (sheet, row1, col1, row2, col2) -> sheet.setRangeFlags(row1, row2, false, true);
	}

	public ObjectListener getListener(Workbook book, SheetCalc sheetCalc) {
		return getListener(book);
	}

	/** Runs the criteria filters of the book's ranges. */
	public ChartHandle getChartHandle() {
		com.selnotia.rangeops.FilterVisitor filter = lastBook.getTokenVisitor().getFilterVisitor();
		return (inserter, query) -> filter.visit(inserter, query);
	}

	public FormulaContext getFormulaContext() {
		return new FormulaContext(lastBook);
	}

	public FormulaContext getFormulaContext(FormulaContext formula, Workbook book) {
		return formula != null && formula.book == book ? formula : new FormulaContext(book);
	}

	/** Takes the calculation mode of another session's engine. */
	public void copyFrom(FormulaEvaluator source, CopyContext context) {
		if (source instanceof DefaultEvaluator)
			enabled = ((DefaultEvaluator) source).enabled;
	}
}
