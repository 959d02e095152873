package com.selnotia.sheet;

import com.selnotia.biff.CellFormat;
import com.selnotia.biff.CopyContext;
import com.selnotia.core.ArrayFormula;
import com.selnotia.core.FormulaBuffer;
import com.selnotia.core.FormulaRecord;
import com.selnotia.core.Lexer;
import com.selnotia.core.ParseOptions;
import com.selnotia.core.Sheet2;
import com.selnotia.engine.chart.ChartHandle;
import com.selnotia.formula.FormulaContext;
import com.selnotia.util.MatrixCell;
import com.selnotia.util.TextBuffer;

/**
 * The formula engine of a session as the workbook model uses it: it reads formula text into
 * compiled formulas (parse), writes them back as text (compile), evaluates them, keeps the
 * formulas of the books right while sheets and cells move, and calculates the books. The
 * session's ManagedWorkbook hands its work to the engine it builds (getDelegate); the other
 * methods, named as their callers name them, go to the same engine.
 */
public interface FormulaEvaluator extends CalcEngine {

	/** The engine that does the work: the evaluator itself, or the one a session builds. */
	FormulaEvaluator getDelegate();

	void setEnabled(boolean checkPending);

	void calculate(Workbook book, boolean checkPending, boolean batchMode) throws InterruptedException;

	void beginBatch();

	void endBatch();

	void register(Workbook book);

	SheetResult resolve(CellAnchor pos, SheetImpl area, int col, int row, boolean bothAbsolute);

	SheetResult resolve(CellAnchor pos, SheetImpl sheet, int row, int col, boolean singleRef, boolean textRef);

	SheetResult resolve(String name, SheetImpl context, int row, int col, boolean scope, ParseOptions options);

	SheetResult resolve(CellAnchor pos, SheetImpl area, ExtParser parser);

	void moveCells(Workbook book, int firstTabSrc, int lastTabSrc, int colSrc, int rowSrc, int firstTabDst, int lastTabDst,
			Workbook target, int colOffset, int rowOffset, int leftBound, int rightBound, int topBound, int bottomBound,
			int sheetIndexOffset);

	void addName(DefinedName name);

	void reorderSheets(Workbook book, int order[]);

	void shiftSheets(Workbook book, int first, int last, int delta);

	void copySheets(Workbook source, Workbook target, SheetImpl sheets[]);

	void reset();

	Cell.Settings createPrintSettings();

	Cell createCell(SheetImpl sheet, CellFormat format, int row, int col, CellAnchor formula);

	String getFormatString(int pri, short format);

	FormatResult getFormat(Workbook book, short format, boolean withStat);

	SheetRenderer createRenderer(Workbook book);

	SheetResult getLastResult();

	StyleResult getStyle(Workbook book, short format, boolean withContent);

	void attach(ManagedWorkbook session, Sheet2 context);

	void open(Workbook book);

	void close(Workbook book);

	void flushPending();

	/** What writes the formulas of book into a binary workbook part, in the given mode. */
	default Compressor createCompressor(Workbook book, short mode, boolean keepRaw) {
		return book.getTokenVisitor().createCompressor(book, mode, keepRaw);
	}

	CellAnchor toAnchor(CellSpan span);

	CellAnchor toAnchor(SheetImpl sheet, Workbook book, CellSpan span);

	CellAnchor toAnchor(DefinedName name);

	CellAnchor toAnchor(Workbook book, Workbook target, DefinedName name);

	CellAnchor parse(FormulaRecord record) throws FormulaException;

	CellAnchor parse(FormulaBuffer buffer) throws FormulaException;

	CellAnchor parse(String text, Workbook book, SheetImpl sheet, int row, int col, int flags, short iFuncHints[], ParseOptions options) throws FormulaException;

	CellAnchor parse(Lexer scanner, Workbook book, SheetImpl sheet, int row, int col, int flags, short iFuncHints[], ParseOptions options) throws FormulaException;

	CellAnchor parse(Lexer scanner, Workbook book, SheetImpl sheet, int row, int col, int flags, short iFuncHints[], ParseOptions options, boolean clearMemory) throws FormulaException;

	CellAnchor parse(Lexer scanner, TableRefResolver tables, Workbook book, SheetImpl sheet, int row, int col, int flags, short iFuncHints[], ParseOptions options) throws FormulaException;

	CellAnchor parse(ArrayFormula formula, Workbook book, SheetImpl sheet, int row, int col, int flags, short iFuncHints[], ParseOptions options) throws FormulaException;

	CellAnchor parse(ArrayFormula formula, Workbook book, ExtParser parser, short iFuncHints[], ParseOptions options) throws FormulaException;

	void recalculate(Workbook book, boolean changedOnly, boolean batchMode) throws InterruptedException;

	void invalidateRows(SheetImpl sheet, int first, int last);

	void flushSheets();

	ArrayFormula compile(CellAnchor src, Workbook book, SheetImpl sheet, int row, int col, ParseOptions options);

	ArrayFormula compile(CellAnchor src, Workbook book, SheetImpl sheet, int row, int col, ParseOptions options, int origFirstRow, boolean before);

	ArrayFormula compile(CellAnchor src, Workbook book, ExtParser parser, ParseOptions options);

	com.selnotia.biff.Dependent createEdit(SheetImpl sheet, CellAnchor pos, boolean singleRef, boolean textRef);

	com.selnotia.biff.Dependent createEdit(Workbook book, String spec, CellSpan area);

	ObjectListener getListener(Workbook book);

	ObjectListener getListener(Workbook book, SheetCalc sheetCalc);

	/** The listener for the objects of book with an assignment name, as the undo handles ask. */
	default ObjectListener listenObjects(Workbook book) {
		return getListener(book);
	}

	/** The listener for the combo boxes of book, whose ranges format gives. */
	default ObjectListener listenCombos(Workbook book, SheetCalc format) {
		return getListener(book, format);
	}

	ChartHandle getChartHandle();

	Sheet2 getContext();

	FormulaContext getFormulaContext();

	FormulaContext getFormulaContext(FormulaContext formula, Workbook book);

	// ---- the same work under the names the model's callers give it; the engine does it

	/**
	 * A block of cells of sheet moved by rowDelta, colDelta (rows or columns inserted or deleted,
	 * cells moved): the formulas of the book follow, with adjust their references too.
	 */
	default void shiftCells(Workbook book, SheetModel sheet, int row1, int col1, int row2, int col2, int rowDelta,
			int colDelta, boolean adjust) {
		com.selnotia.formula.RefShifter.shift(book, sheet, row1, col1, row2, col2, rowDelta, colDelta, adjust);
		contentChanged(book);
	}

	/** Takes over the state of another session's engine in a copy of the session. */
	default void copyFrom(FormulaEvaluator source, CopyContext context) {
		if (getDelegate() != this)
			getDelegate().copyFrom(source.getDelegate(), context);
	}

	/** Reads formula text for a cell of a sheet model; flags as parse takes them. */
	default CellAnchor parse(Lexer scanner, Workbook book, SheetModel sheet, int row, int col, int flags, short iFuncHints[], ParseOptions options) throws FormulaException {
		return parse(scanner, book, (SheetImpl) sheet, row, col, flags, iFuncHints, options);
	}

	default CellAnchor parse(String text, Workbook book, SheetModel sheet, int row, int col, int flags, short iFuncHints[], ParseOptions options) throws FormulaException {
		return parse(text, book, (SheetImpl) sheet, row, col, flags, iFuncHints, options);
	}

	default ArrayFormula formulaToString(com.selnotia.biff.Evaluation formula, Workbook book, SheetImpl sheet, int row, int col, ParseOptions options) {
		return compile((CellAnchor) formula, book, sheet, row, col, options);
	}

	/** The text of a formula for the cell at row, col, as the SpreadsheetML writer writes it. */
	default ArrayFormula formulaToText(CellAnchor formula, Workbook book, SheetImpl sheet, int row, int col, ParseOptions options, int origFirstRow, boolean before) {
		return compile(formula, book, sheet, row, col, options, origFirstRow, before);
	}

	default ArrayFormula formulaToText(com.selnotia.biff.Evaluation formula, Workbook book, SheetImpl sheet, int row, int col, ParseOptions options, int origFirstRow, boolean before) {
		return compile((CellAnchor) formula, book, sheet, row, col, options, origFirstRow, before);
	}

	/** As parse, with the cell given before the flags, as the SpreadsheetML reader reads formulas. */
	default CellAnchor evaluate(Lexer scanner, Workbook book, SheetModel sheet, int row, int col, int flags, short iFuncHints[], ParseOptions options, boolean clearMemory) throws FormulaException {
		return parse(scanner, book, (SheetImpl) sheet, row, col, flags, iFuncHints, options, clearMemory);
	}

	/** Another book the formulas of book refer to, added to its table of external books. */
	default ExternalBook addExternalBook(Workbook book, short type, boolean keep) {
		return new ExternalBook(book);
	}

	/**
	 * Compiles the formula lexer reads for the cell at row, col of sheet, the tables of context
	 * known (the book's tables, which parse resolves through the book).
	 */
	default CellAnchor compile(Lexer scanner, SheetContext context, Workbook book, SheetModel sheet, int row, int col, int flags, short iFuncHints[], ParseOptions options) throws FormulaException {
		return compile(scanner, book, sheet, row, col, flags, iFuncHints, options);
	}

	/**
	 * Parses the formula lexer reads for the cell at row, col of sheet, its structured references
	 * resolved through the tables the resolver knows (the book's tables, which parse resolves).
	 */
	default CellAnchor parseWithTables(Lexer scanner, TableRefResolver tables, Workbook book, SheetImpl sheet, int row,
			int col, int flags, short iFuncHints[], ParseOptions options) throws FormulaException {
		return parse(scanner, tables, book, sheet, row, col, flags, iFuncHints, options);
	}

	/** As parse, with the cell given before the flags. */
	default CellAnchor compile(Lexer scanner, Workbook book, SheetModel sheet, int row, int col, int flags, short iFuncHints[], ParseOptions options) throws FormulaException {
		return parse(scanner, book, (SheetImpl) sheet, row, col, flags, iFuncHints, options);
	}

	/** The text of a formula as the cell at row, col shows it. */
	default ArrayFormula format(CellAnchor formula, Workbook book, SheetModel sheet, int row, int col, ParseOptions options) {
		return compile(formula, book, (SheetImpl) sheet, row, col, options);
	}

	default String formatFormula(CellAnchor formula, Workbook book, SheetModel sheet, int row, int col, com.selnotia.util.ParseContext context) {
		ArrayFormula text = compile(formula, book, (SheetImpl) sheet, row, col, context != null ? context.parseOptions : null);
		return text != null ? text.toString() : "";
	}

	/** The value of a formula for the cell at row, col of a sheet. */
	default MatrixCell evaluate(CellAnchor formula, Workbook book, SheetModel sheet, int row, int col, ParseOptions options) {
		return resolve(formula, (SheetImpl) sheet, row, col, false, false);
	}

	/** Evaluates a formula for a cell; its result is this engine's last result (isText, isTrue, writeResult). */
	default FormulaEvaluator createEvaluator(CellAnchor formula, SheetModel sheet, int row, int col, boolean dereference) {
		resolve(formula, (SheetImpl) sheet, row, col, !dereference, false);
		return this;
	}

	/** Evaluates the link formula of a cell (a hyperlink); its result is the engine's last result. */
	default FormulaEvaluator createLinkEvaluator(CellAnchor formula, SheetModel sheet, int row, int col, boolean singleRef, boolean textRef) {
		resolve(formula, (SheetImpl) sheet, row, col, singleRef, textRef);
		return this;
	}

	default boolean isText() {
		SheetResult r = getLastResult();
		return r != null && r.isText();
	}

	default boolean isTrue() {
		SheetResult r = getLastResult();
		return r != null && r.isTrue();
	}

	/** A step the engine runs on a book as a whole: after it was read, before it is saved. */
	final class BookTask implements Runnable {
		private final Runnable step;

		BookTask(Runnable step) {
			this.step = step;
		}

		public void run() {
			step.run();
		}

		public void execute() {
			run();
		}
	}

	/**
	 * What runs after a file was read into book: its formulas are to be calculated, now when the
	 * book calculates automatically (or force).
	 */
	default BookTask loadTask(final Workbook book, short kind, final boolean force) {
		return new BookTask(new Runnable() {
			public void run() {
				book.formulasChanged();
				if (force || book.isAutoRecalc())
					book.recalc();
			}
		});
	}

	/** What runs before book is saved: pending formulas are calculated, so the file keeps their values. */
	default BookTask saveTask(final Workbook book, short kind, final boolean force) {
		return new BookTask(new Runnable() {
			public void run() {
				if (force || book.isRecalcPending())
					book.recalc();
			}
		});
	}

	/**
	 * A formula an add-in compiles from an entry the formula parser did not take as a formula;
	 * null, since the engine has no add-in that compiles plain entries.
	 */
	default CellAnchor compileTokens(CellRefResult.Tokens tokens) {
		return null;
	}

	default void writeResult(com.selnotia.core.ArrayFormula out) {
		SheetResult r = getLastResult();
		if (r != null)
			r.writeResult(out);
	}

	/** A cell fit for a formula, made for the sheet model. */
	default Cell createFormulaCell(SheetModel sheet, CellFormat format, int row, int col, CellAnchor formula) {
		return createCell((SheetImpl) sheet, format, row, col, formula);
	}

	/** The factory of the cells that take formulas. */
	default Cell.Factory getCellFactory() {
		return createPrintSettings();
	}

	/** The formulas of the target refer to its own sheets where they referred to the copied ones. */
	default void remapSheets(Workbook source, Workbook target, SheetImpl sheets[]) {
		copySheets(source, target, sheets);
	}

	/** A value changed: the formulas depending on the cell are calculated again when due. */
	default void rangeChanged(SheetModel sheet, int row, int col) {
		invalidateRows((SheetImpl) sheet, row, row);
	}

	/** Writes through the changes held back. */
	default void update() {
		flushPending();
	}

	default void compact() {
		flushSheets();
	}

	default void contentChanged(Workbook book) {
		if (getDelegate() != this)
			getDelegate().contentChanged(book);
	}

	default void settingsChanged(Workbook book) {
		if (getDelegate() != this)
			getDelegate().settingsChanged(book);
	}

	default void suspend() {
		beginBatch();
	}

	default void resume(boolean recalc) throws InterruptedException {
		endBatch();
	}
}
