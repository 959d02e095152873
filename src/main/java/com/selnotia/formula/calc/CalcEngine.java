package com.selnotia.formula.calc;

import com.selnotia.biff.BiffBook;
import com.selnotia.biff.CalcTask;
import com.selnotia.biff.CellFormat;
import com.selnotia.biff.CellPropertyKeys;
import com.selnotia.biff.CellRange2;
import com.selnotia.biff.CellRecord;
import com.selnotia.biff.Dependent;
import com.selnotia.biff.Evaluation;
import com.selnotia.biff.FormulaCaller;
import com.selnotia.biff.LayoutFactory;
import com.selnotia.biff.RangeException;
import com.selnotia.biff.SheetData;
import com.selnotia.biff.SheetEvent;
import com.selnotia.biff.SheetLayout;
import com.selnotia.biff.SheetView;
import com.selnotia.biff.Workbook;
import com.selnotia.biff.WorkbookEngine;
import com.selnotia.chart.SheetInfo;
import com.selnotia.formula.AddinState;
import com.selnotia.formula.CellRef;
import com.selnotia.formula.LoadOptions;
import com.selnotia.picture.CellView;
import com.selnotia.rangeops.FilterVisitor;
import com.selnotia.sheet.FormulaException;
import com.selnotia.util.AbstractArray;
import com.selnotia.util.CacheOwner;
import com.selnotia.util.CalendarSystem;
import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable;
import com.selnotia.util.DefaultErrorType;
import com.selnotia.util.LocaleInfo;
import com.selnotia.util.Matrix;
import com.selnotia.util.MatrixCell;
import com.selnotia.util.NumberFormat;
import com.selnotia.util.StringParser;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.XlsException;

import java.util.LinkedHashSet;

/**
 * The calculation engine of a workbook's calculation layer: formulas are read with the token
 * visitor of their book and calculated with its calculator. Changes reported to the engine mark
 * their books for calculation, done at once when the engine calculates automatically and isn't
 * paused, else when flushed or awaited. What the engine doesn't compute itself (cell views, chart
 * sheet infos, references of dependents) the workbook it serves answers.
 */
public class CalcEngine extends AbstractArray implements WorkbookEngine {
	private Workbook workbook;
	private CacheOwner context;
	private boolean autoCalc = true;
	private int pauseCount;
	private LoadOptions settings = new LoadOptions();
	/** The books changed since their last calculation. */
	private final LinkedHashSet<BiffBook> changed = new LinkedHashSet<BiffBook>();

	public CalcEngine() {
	}

	@Override
	public Copyable newInstance(CopyInfo copyInfo) {
		CalcEngine copy = new CalcEngine();
		copy.copy(this, copyInfo);
		return copy;
	}

	/** Takes the settings of another engine: automatic calculation and the load settings. */
	@Override
	public void copy(Constraint source, CopyInfo copyInfo) {
		if (source instanceof CalcEngine && source != this) {
			CalcEngine e = (CalcEngine) source;
			autoCalc = e.autoCalc;
			settings = e.settings;
		}
	}

	public void copySettings(WorkbookEngine source, CopyInfo copyInfo) {
		copy(source, copyInfo);
	}

	// ---- calculation

	public void awaitRecalc(BiffBook sheet, boolean forceTriggered, boolean isResultListener)
			throws InterruptedException {
		if (sheet == null)
			return;
		if (forceTriggered || changed.contains(sheet)) {
			changed.remove(sheet);
			sheet.getCalculator().recalculate();
		}
	}

	public void awaitRecalcAsync(final BiffBook sheet, final boolean forceTriggered, final boolean isResultListener)
			throws InterruptedException {
		if (context == null) {
			awaitRecalc(sheet, forceTriggered, isResultListener);
			return;
		}
		context.getExecutor().execute(new Runnable() {
			public void run() {
				try {
					awaitRecalc(sheet, forceTriggered, isResultListener);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		});
	}

	public void pauseRecalc() {
		pauseCount++;
	}

	public void resumeRecalc() {
		if (pauseCount > 0 && --pauseCount == 0 && autoCalc)
			flush();
	}

	public void setAutoCalc(boolean autoCalc) {
		this.autoCalc = autoCalc;
		if (autoCalc && pauseCount == 0)
			flush();
	}

	/** Calculates the books changed since their last calculation. */
	public void flush() {
		BiffBook[] books = changed.toArray(new BiffBook[changed.size()]);
		for (BiffBook b : books) {
			changed.remove(b);
			try {
				b.getCalculator().recalculate();
			} catch (InterruptedException e) {
				changed.add(b);
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	public void recalculate() {
		if (workbook != null)
			for (int i = 0; i < workbook.getSheetCount(); i++)
				changed.add(workbook.getSheetAt(i));
		flush();
	}

	public void invalidateAll() {
		if (workbook != null) {
			for (int i = 0; i < workbook.getSheetCount(); i++)
				changed.add(workbook.getSheetAt(i));
			if (workbook.getCache() != null)
				workbook.getCache().clear();
		}
		changedNow();
	}

	/** A book changed: it is calculated now when the engine calculates by itself. */
	private void changed(BiffBook book) {
		if (book != null)
			changed.add(book);
		changedNow();
	}

	private void changedNow() {
		if (autoCalc && pauseCount == 0)
			flush();
	}

	// ---- events

	public void onSheetChanged(BiffBook sheet) {
		changed(sheet);
	}

	public void onRangeChanged(BiffBook sheet, int row1, int col1, int row2, int col2, int inserted, int shift,
			BiffBook target, int row3, int col3, int row4, int col4, int row5, int col5, int flags) {
		if (target != null && target != sheet)
			changed.add(target);
		changed(sheet);
	}

	public void onEvent(SheetEvent event) {
		changed(event.getBook());
	}

	public void onRowsChanged(BiffBook sheet, int[] rows) {
		changed(sheet);
	}

	public void onRangeInvalidated(BiffBook sheet, int row, int col, int count) {
		changed(sheet);
	}

	public void onLinkChanged(BiffBook sheet, BiffBook path, SheetData[] links) {
		if (path != null)
			changed.add(path);
		changed(sheet);
	}

	public void onCellPosition(SheetData cell, int oldrow, int oldcol) {
		changed(cell != null ? cell.book : null);
	}

	public void onWorkbookChanged(Workbook workbook, CacheOwner context) {
		this.workbook = workbook;
		this.context = context;
	}

	public void onSheetActivated(BiffBook book) {
		if (changed.contains(book) && pauseCount == 0)
			flush();
	}

	public void onSheetDeactivated(BiffBook sheet) {
		changed.remove(sheet);
	}

	// ---- tasks

	/** A task calculating formula source for the cell at row, col of address. */
	private CalcTask task(final Evaluation source, final SheetData address, final int row, final int col) {
		return new CalcTask() {
			public void run() {
				if (source instanceof AddinState && address != null)
					address.book.getTokenVisitor().evaluate((AddinState) source, address, row, col, false);
			}
		};
	}

	public CalcTask createEvent(Evaluation source, SheetData address, int width, int height, boolean invalidate) {
		if (invalidate && address != null)
			changed.add(address.book);
		return task(source, address, width, height);
	}

	public CalcTask createEvent(Evaluation source, SheetData address, int width, int height, boolean invalidate,
			boolean data) {
		return createEvent(source, address, width, height, invalidate);
	}

	public CalcTask createEvent(String name, SheetData address, int width, int height, boolean invalidate,
			CalendarSystem system) throws RangeException {
		return createEvent(evaluateFormula(name, address.book, address, width, height, 0, null, system), address, width,
				height, invalidate);
	}

	public CalcTask createEvent(Evaluation source, SheetData address, CellRef reference) {
		return task(source, address, reference.row, reference.col);
	}

	public CalcTask createPendingTask() {
		return new CalcTask() {
			public void run() {
				flush();
			}
		};
	}

	// ---- formulas

	public Evaluation evaluateName(Matrix key) throws XlsException {
		return workbook.evaluateName(key);
	}

	public Evaluation evaluateFormula(String formula, BiffBook cursor, SheetData address, int width, int height,
			int embed, short[] errors, CalendarSystem system) throws RangeException {
		BiffBook book = cursor != null ? cursor : address.book;
		try {
			return book.getTokenVisitor().parse(formula, address, width, height, embed, errors);
		} catch (FormulaException e) {
			throw new RangeException(e);
		}
	}

	public Evaluation evaluateFormula(StringParser formula, BiffBook book, SheetData address, int width, int height,
			int embed, short[] errors, CalendarSystem system) throws RangeException {
		return evaluateFormula(formula.toString(), book, address, width, height, embed, errors, system);
	}

	public Evaluation evaluateFormula(StringParser formula, BiffBook book, SheetData address, int width, int height,
			int embed, short[] errors, CalendarSystem system, boolean relocate) throws RangeException {
		return evaluateFormula(formula.toString(), book, address, width, height, embed, errors, system);
	}

	public Evaluation evaluateFormula(StringParser formula, FormulaCaller caller, BiffBook book, SheetData address,
			int width, int height, int embed, short[] errors, CalendarSystem system) throws RangeException {
		return evaluateFormula(formula.toString(), book, address, width, height, embed, errors, system);
	}

	public Evaluation evaluateFunction(TextBuffer formula, BiffBook book, SheetData address, int width, int height,
			int embed, short[] errors, CalendarSystem system) throws RangeException {
		BiffBook b = book != null ? book : address.book;
		try {
			return b.getTokenVisitor().parse(formula, b, address, width, height, embed, errors, system);
		} catch (FormulaException e) {
			throw new RangeException(e);
		}
	}

	public Evaluation evaluateFunction(TextBuffer formula, BiffBook book, CellRef reference, short[] errors,
			CalendarSystem system) throws RangeException {
		SheetData sheet = book.getSheetCount() > 0 ? book.getSheet(0) : null;
		return evaluateFunction(formula, book, sheet, reference.row, reference.col, 0, errors, system);
	}

	// ---- ranges as formulas

	public Evaluation evaluateExpression(CellRange2 source) {
		BiffBook book = workbook != null && workbook.getSheetCount() > 0 ? workbook.getSheetAt(0) : null;
		return book != null ? book.getTokenVisitor().forArea(source) : null;
	}

	public Evaluation evaluateAt(SheetData address, BiffBook book, CellRange2 range) {
		return book.getTokenVisitor().forSheetArea(address, book, range);
	}

	public Evaluation evaluateEvent(SheetEvent event) {
		return event.getBook().getTokenVisitor().forExternal(event);
	}

	public Evaluation evaluateRange(BiffBook book, BiffBook sheet, SheetEvent event) {
		return book.getTokenVisitor().forExternalSheet(book, sheet, event);
	}

	public Evaluation evaluateRef(MatrixCell reference) throws RangeException {
		return workbook.evaluateRef(reference);
	}

	// ---- text of formulas and values

	private TextBuffer text(Evaluation source, BiffBook book, int row, int col) {
		TextBuffer out = new TextBuffer();
		if (source instanceof AddinState)
			out.append(book.getTokenVisitor().toText((AddinState) source, row, col));
		return out;
	}

	public TextBuffer createValue(Evaluation source, BiffBook book, SheetData address, int contentLength,
			int valueOffset, CalendarSystem system) {
		return text(source, book, contentLength, valueOffset);
	}

	public TextBuffer createValue(Evaluation source, BiffBook book, SheetData address, int width, int height,
			CalendarSystem system, int flags, boolean loose) {
		return text(source, book, width, height);
	}

	public TextBuffer createValue(Evaluation result, BiffBook book, CellRef reference, CalendarSystem system) {
		return text(result, book, reference.row, reference.col);
	}

	/** A number written with the built-in number format of the given index. */
	public String formatValue(int value, short format) {
		NumberFormat f = new NumberFormat(format, true);
		MatrixCell cell = new MatrixCell();
		cell.setNumber(value);
		LocaleInfo out = new LocaleInfo();
		f.format(context != null ? context : new CacheOwner(), cell, out);
		return out.toString();
	}

	// ---- results, views and layouts

	public CellRecord.Builder newResultBuilder() {
		return new CellRecord.Builder();
	}

	public CellRecord createResult(SheetData address, CellFormat format, int contentLength, int rowCount,
			Evaluation source) {
		return newResultBuilder().build(address, format);
	}

	public CellView createCellView(BiffBook sheet, short width, boolean invalidate) {
		return workbook.createCellView(sheet, width, invalidate);
	}

	public SheetView createSheetView(BiffBook sheet) {
		return new SheetView(sheet);
	}

	public SheetInfo createSheetInfo(BiffBook sheet, short numberFormat, boolean data) {
		return workbook.createSheetInfo(sheet, numberFormat, data);
	}

	public Dependent createReference(SheetData address, Evaluation source, boolean data, boolean convert)
			throws DefaultErrorType, CellPropertyKeys {
		return workbook.createReference(address, source, data, convert);
	}

	public Dependent createReference(BiffBook book, String reference, CellRange2 source) {
		return workbook.createReference(book, reference, source);
	}

	public SheetLayout getSheetLayout(BiffBook book) {
		return book.getSheetCount() > 0 ? book.getSheetLayout(0) : null;
	}

	public SheetLayout getLayout(BiffBook book, LayoutFactory factory) {
		return book.getSheetCount() > 0 ? factory.createLayout(book.getSheet(0)) : null;
	}

	public FilterVisitor getCalcInfo() {
		BiffBook book = workbook != null && workbook.getSheetCount() > 0 ? workbook.getSheetAt(0) : null;
		return book != null ? book.getTokenVisitor().getFilterVisitor() : null;
	}

	public LoadOptions getSettings() {
		return settings;
	}

	/** Takes new load settings; returns the ones they replace. */
	public LoadOptions applySettings(LoadOptions preCode, BiffBook itr) {
		LoadOptions old = settings;
		if (preCode != null)
			settings = preCode;
		return old;
	}
}
