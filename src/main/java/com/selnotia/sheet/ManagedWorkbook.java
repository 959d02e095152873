/*
 * Keeps the workbooks of one session and acts as its formula evaluator. The lookup methods search
 * and edit a list of Workbook entries, while most evaluator methods do nothing, return null or
 * throw. Batch and flush calls are forwarded to a delegate evaluator, which getDelegate builds
 * lazily and copyFrom copies from. The nested PrintThread holds one background job: a sheet row
 * range whose flags an executor worker reapplies whenever the session context's lock is free.
 * removeSheet stops that job when its book is removed.
 */
package com.selnotia.sheet;

import com.selnotia.core.ArrayFormula;
import com.selnotia.biff.CopyContext;
import com.selnotia.core.CopyResult;
import com.selnotia.util.CopyTarget;
import com.selnotia.util.Copyable;
import com.selnotia.core.FormulaBuffer;
import com.selnotia.core.FormulaRecord;
import com.selnotia.core.Lexer;
import com.selnotia.core.ParseOptions;
import com.selnotia.core.SessionFactory;
import com.selnotia.core.SessionObject;
import com.selnotia.core.Sheet2;
import com.selnotia.core.TypedList;
import com.selnotia.engine.chart.ChartHandle;
import com.selnotia.formula.FallbackEvaluator;
import com.selnotia.formula.FormulaContext;
import com.selnotia.formula.impl.DefaultEvaluator;

public class ManagedWorkbook extends SessionObject implements FormulaEvaluator{
	
	/**
	 * Holds one background job at a time, and every field is guarded by this object's monitor.
	 * stop sets pending to -1 and enqueue sets it to 0; while the job runs, the worker flips it
	 * between 0 and 1.
	 */
	final class PrintThread implements Runnable {

		public short getState() {
			return state;
		}

		public Workbook getBook() {
			return sheet == null ? null : sheet.book;
		}

		public SheetImpl getSheet() {
			return sheet;
		}

		/**
		 * These are the bounds of the current job's range, kept in a single CellSpan that enqueue
		 * overwrites.
		 */
		public int getFirstRow() {
			return sheetSettings.getFirstRow();
		}

		public int getFirstCol() {
			return sheetSettings.getFirstCol();
		}

		public int getLastRow() {
			return sheetSettings.getLastRow();
		}

		public int getLastCol() {
			return sheetSettings.getLastCol();
		}

		public int getRowOffset() {
			return sheetSettings.getRowOffset();
		}

		public int getColOffset() {
			return sheetSettings.getColOffset();
		}

		public int getPending() {
			return pending;
		}

		protected DrawingContainer getContext() {
			return context;
		}

		/** The view the marked range was copied in, whose drawing goes with a paste; or null. */
		public DrawingContainer getDrawing() {
			return getContext();
		}

		public void setDrawing(DrawingContainer drawing) {
			setContext(drawing);
		}

		protected void setContext(DrawingContainer context) {
			this.context = context;
		}

		public void scheduleRefresh(SheetImpl sheet, int firstRow, int firstCol, int lastRow, int lastCol) {
			// Type 2 marks a refresh and type 1 a redraw; stop calls refreshBook for any non-zero
			// type.
			enqueue((short)2, sheet, firstRow, firstCol, lastRow, lastCol);
		}

		public void scheduleRedraw(SheetImpl sheet, int firstRow, int firstCol, int lastRow, int lastCol) {
			enqueue((short)1, sheet, firstRow, firstCol, lastRow, lastCol);
		}

		/**
		 * Refreshes the book only if a job was active. applyPending runs while sheet is still set,
		 * so the last range gets its flags before the job is cleared. stopped is set and notify
		 * wakes the worker, which ends and gives its thread back to the executor; the next enqueue
		 * submits a new one.
		 */
		public void stop() {
			// enqueue calls stop while already holding this monitor, which works because Java
			// monitors are re-entrant.
			if(pending >= 0) {
				synchronized(PrintThread.this) {
					if(state != 0) {
						refreshBook();
					}
					state = 0;
					pending = -1;
					applyPending();
					sheet = null;
					stopped = true;
					if(running) {
						notify();
					}
				}
			}
		}

		/**
		 * An active job is stopped first so its range is finished; stopped is cleared again, so a
		 * worker the stop has not yet ended goes on with the new job. running is set under the lock
		 * before execute, so only one worker is ever submitted.
		 */
		private void enqueue(short type, SheetImpl sheet, int firstRow, int firstCol, int lastRow, int lastCol) {
			synchronized(PrintThread.this) {
				if(pending >= 0) {
					stop();
				}
				state = type;
				this.sheet = sheet;
				sheetSettings.setBounds(firstRow, firstCol, lastRow, lastCol);
				pending = 0;
				stopped = false;
				if(!running) {
					running = true;
					ManagedWorkbook.this.getContext().prepareWorker();
					ManagedWorkbook.this.getContext().getExecutor().execute(this);
				}
				// notify wakes a worker blocked in the untimed wait it enters when pending is -1.
				// applyPending then marks the new range at once instead of at the first 125 ms
				// tick.
				notify();
				applyPending();
			}
		}

		/**
		 * The monitor is held throughout, but wait releases it. With a job the worker wakes every
		 * 125 ms; once stop sets stopped, it ends.
		 */
		public void run() {
			
			synchronized(PrintThread.this) {	
				try {
					while(!stopped) {
						// The do-while goes back to waiting after an early or spurious wake-up
						// while there is no job. It leaves only when a job exists or stop has been
						// called.
						do
							if(pending < 0)
								wait();
							else
								wait(125L);
						while(pending < 0 && !stopped);
						if(!stopped)
							if(ManagedWorkbook.this.getContext().tryLock()) {
								try {
									pending ^= 1;
									applyPending();
								} finally {
									ManagedWorkbook.this.getContext().unlock();
								}
							}
					}	
				} catch (InterruptedException interupt) {
				} finally {
					running = false;
				}
			}
		}

		private void applyPending() {
			if(sheet != null) {
				// Only the range's rows are passed, with all three flags false, and the call is
				// wrapped in the book's beginBatch and endBatch.
				sheet.book.beginBatch();
				CellSpan s = sheetSettings;
				sheet.updateRangeFlags(s.getFirstRow(), s.getLastRow(), false, false, false);
				sheet.book.endBatch();
			}
		}

		private void refreshBook() {
			Workbook bb = getBook();
			// Only a book that is still updating is refreshed, one worksheet at a time by index; a
			// null book does nothing.
			if(bb != null && bb.isUpdating()) {
				for(int ii = 0; ii < bb.getSheetCount(); ii++)
					bb.getWorksheet(ii).refresh();

			}
		}

		private short state;
		private SheetImpl sheet;
		private DrawingContainer context;
		private CellSpan sheetSettings;
		private int pending;
		private boolean stopped;
		private boolean running;

		PrintThread() {
			state = 0;
			sheetSettings = new CellSpan();
			pending = 0;
			stopped = false;
			running = false;
		}

	}


	/**
	 * The constructor is private, so instances are made only here; forSession obtains one for a
	 * session through factory.get.
	 */
	private static SessionFactory factory = new SessionFactory() {

		@Override
		protected Object create(Sheet2 context) {
			return new ManagedWorkbook(context);
		}

	};
	Sheet2 session;
	TypedList sheets;
	WorkbookState workbook;
	CloneSource printSettings;
	/**
	 * Volatile so that the unlocked first read in getDelegate sees a fully attached evaluator.
	 */
	volatile FormulaEvaluator delegate;
	PrintThread printThread;

	private ManagedWorkbook(Sheet2 overlay)  {
		printThread = new PrintThread();
		session = overlay;
		// The workbook, printSettings and delegate fields stay null here.
		sheets = new TypedList(Workbook.class);
	}

	@Override
	protected CopyResult createCopy(CopyContext c) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected void copyInto(CopyTarget r, CopyContext c) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected void copyFrom(Copyable src, CopyContext paste, boolean checkPending) {
		// After the base copy, the delegate copies from the source's delegate, which getDelegate
		// creates on the source if it has none. src must be a ManagedWorkbook, and nothing is
		// copied while this object has no delegate.
		super.copyFrom(src, paste, checkPending);
		if(delegate != null)
			delegate.copyFrom(((ManagedWorkbook)src).getDelegate(), paste);
	}

	static ManagedWorkbook forSession(Sheet2 session) {
		return (ManagedWorkbook)factory.get(session);
	}

	public Workbook findSheet(String name) {
		// A lexer made by the session from the name is handed back through releaseLexer once the
		// search ends.
		Lexer scanner = session.createLexer(name);
		Workbook sheet = searchSheet(scanner);
		session.releaseLexer(scanner);
		return sheet;
	}

	public boolean containsSheet(Workbook internal) {
		// Compares references, not names, and scans from the last entry.
		for(int i = sheets.size(); i-- > 0;) {
			Workbook e = getSheet(i);
			if(internal == e)
				return true;
		}

		return false;
	}

	/**
	 * Two passes: the first allows only exact matches, the second allows external matches and
	 * runs only if the first found nothing. Closed sheets are skipped, and the first match wins.
	 */
	public Workbook searchSheet(Lexer scanner) {
		int max = sheets.size();
		// max is read once, and the outer loop runs exactly twice: first with allowExternal false,
		// then with it true, after which it breaks.
		for(boolean allowExternal = false; true; allowExternal = true) {
			for(int i = 0; i < max; i++) {
				Workbook sheet = getSheet(i);
				if(!sheet.closed && sheet.matches(scanner, allowExternal))
					return sheet;
			}

			if(allowExternal)
				break;
		}

		return null;
	}

	public Workbook getSheet(int index) {
		return (Workbook)sheets.get(index);
	}

	void addSheet(Workbook sheet) {
		sheets.add(sheet);
	}

	public int getSheetCount() {
		return sheets.size();
	}

	public WorkbookState getWorkbook() {
		return workbook;
	}

	void removeSheet(Workbook sheet) {
		// The print job stops first when its sheet belongs to this book, so the worker no longer
		// touches it. Only the first identical entry is removed, and then the delegate's pending
		// work and sheets are flushed.
		if(printThread.getBook() == sheet)
			printThread.stop();
	
		for(int i = 0; i < sheets.size(); i++)
			if(sheet == getSheet(i)) {
				sheets.remove(i, 1);
				break;
			}

		flushPending();
		flushSheets();
	}

	public final FormulaEvaluator getDelegate() {
		// Double-checked creation: the volatile field is read without a lock. Under a lock on the
		// class, which all instances share, the evaluator is built once, attached to this workbook
		// and session, and only then published. Any Throwable thrown while building
		// DefaultEvaluator switches to FallbackEvaluator.
		FormulaEvaluator d = delegate;
		if(d != null)
			return d;
		synchronized(getClass()) {
			if(delegate == null) {
				try {
					d = new DefaultEvaluator();
				} catch(Throwable ex) {
					d = new FallbackEvaluator();
				}
				d.attach(this, session);
				delegate = d;
			}
			return delegate;
		}
	}

	/**
	 * Evaluator callbacks like this one do nothing here. The resolve, format, style, listener and
	 * compile methods below return null, and every parse method throws FormulaException with
	 * UNSUPPORTED.
	 */
	public void setEnabled(boolean checkPending) {
	}

	public void calculate(Workbook sheet, boolean checkPending, boolean batchMode) throws InterruptedException {
	}

	public void beginBatch() {
		// Forwarded only to a delegate that already exists and is not this object. No delegate is
		// created here, and a delegate that is this object cannot recurse.
		if(delegate != null && delegate != this)
			delegate.beginBatch();
	}

	public void endBatch() {
		if(delegate != null && delegate != this)
			delegate.endBatch();
	}

	public void register(Workbook p) {
	}


	public SheetResult resolve(CellAnchor pos, SheetImpl area, int col, int row, boolean bothAbsolute) {
		return null;
	}

	public SheetResult resolve(CellAnchor pos, SheetImpl filter, int cellRow, int cellCol, boolean singleRef, boolean textRef) {
		return null;
	}

	public SheetResult resolve(String name, SheetImpl context, int codeRow, int codeCol, boolean scope, ParseOptions parseSites) {
		return null;
	}

	public SheetResult resolve(CellAnchor pos, SheetImpl area, ExtParser parser) {
		return null;
	}

	public void moveCells(Workbook p, int firstTabSrc, int lastTabSrc, int colSrc, int rowSrc, int firstTabDst, int lastTabDst, Workbook p1, int colOffset, int rowOffset, 
			int leftBound, int rightBound, int topBound, int bottomBound, int sheetIndexOffset) {
	}

	public void addName(DefinedName p) {
	}

	public void reorderSheets(Workbook p, int order[]) {
	}

	public void shiftSheets(Workbook p, int first, int second, int third) {
	}

	public void copySheets(Workbook p, Workbook p1, SheetImpl sheetList[]) {
	}

	public void reset() {
	}

	public Cell.Settings createPrintSettings() {
		// Returns a new settings object on each call, unlike getPrintSettings, which reuses one
		// instance.
		return new Cell.Settings();
	}

	public Cell createCell(SheetImpl sheet, com.selnotia.biff.CellFormat cell, int color, int transparency, CellAnchor geom) {
		return new Cell(sheet, cell);
	}

	public String getFormatString(int pri, short iFmt) {
		return null;
	}

	public FormatResult getFormat(Workbook bk, short ichCellXF, boolean withStat) {
		return null;
	}

	public SheetRenderer createRenderer(Workbook book) {
		return new SheetRenderer(book);
	}

	public SheetResult getLastResult() {
		return null;
	}

	public StyleResult getStyle(Workbook bk, short iXF, boolean withContent) {
		return null;
	}

	public void attach(ManagedWorkbook p, Sheet2 g) {
	}

	public void open(Workbook p) {
	}

	public void close(Workbook p) {
	}

	public void flushPending() {
		// Uses the same guard as beginBatch, so removeSheet can call it before any delegate
		// exists.
		if(delegate != null && delegate != this)
			delegate.flushPending();
	}

	public CellAnchor toAnchor(CellSpan span) {
		// Anchors cannot be built here; each toAnchor overload throws
		// UnsupportedOperationException.
		throw new UnsupportedOperationException();
	}

	public CellAnchor toAnchor(SheetImpl sheet, Workbook book, CellSpan span) {
		throw new UnsupportedOperationException();
	}

	public CellAnchor toAnchor(DefinedName p) {
		throw new UnsupportedOperationException();
	}

	public CellAnchor toAnchor(Workbook p, Workbook bk1, DefinedName p1) {
		throw new UnsupportedOperationException();
	}

	public CellAnchor parse(FormulaRecord record) throws FormulaException {
		throw new FormulaException(FormulaException.UNSUPPORTED);
	}

	public CellAnchor parse(FormulaBuffer buffer) throws FormulaException {
		throw new FormulaException(FormulaException.UNSUPPORTED);
	}

	public CellAnchor parse(String parser, Workbook book, SheetImpl sheet, int iHint, int row, int col, short iFuncHints[], ParseOptions options) throws FormulaException {
		throw new FormulaException(FormulaException.UNSUPPORTED);
	}

	public CellAnchor parse(Lexer scanner, Workbook book, SheetImpl sheet, int iHint, int row, int col, short iFuncHints[], ParseOptions options) throws FormulaException {
		throw new FormulaException(FormulaException.UNSUPPORTED);
	}

	public CellAnchor parse(Lexer scanner, Workbook book, SheetImpl sheet, int iHint, int row, int col, short iFuncHints[], ParseOptions options, boolean clearMemory) throws FormulaException {
		throw new FormulaException(FormulaException.UNSUPPORTED);
	}


	public CellAnchor parse(Lexer scanner, TableRefResolver tables, Workbook book, SheetImpl sheet, int iHint, int row, int col, short iFuncHints[], ParseOptions options) throws FormulaException {
		throw new FormulaException(FormulaException.UNSUPPORTED);
	}

	public CellAnchor parse(ArrayFormula formula, Workbook book, SheetImpl sheet, int iHint, int row, int col, short iFuncHints[], ParseOptions options) throws FormulaException {
		throw new FormulaException(FormulaException.UNSUPPORTED);
	}

	public CellAnchor parse(ArrayFormula formula, Workbook book, ExtParser parser, short iFuncHints[], ParseOptions options) throws FormulaException {
		throw new FormulaException(FormulaException.UNSUPPORTED);
	}

	public void recalculate(Workbook p, boolean c, boolean batchMode) throws InterruptedException {}

	public void invalidateRows(SheetImpl sh, int f, int l) {
	}

	public void flushSheets() {
		if(delegate != null && delegate != this)
			delegate.flushSheets();
	}

	public ArrayFormula compile(CellAnchor src, Workbook book, SheetImpl sheet, int row, int col, ParseOptions options) {
		return null;
	}

	public ArrayFormula compile(CellAnchor src, Workbook book, SheetImpl sheet, int row, int col, ParseOptions options, int origFirstRow, boolean before) {
		return null;
	}

	public ArrayFormula compile(CellAnchor src, Workbook book, ExtParser parser, ParseOptions options) {
		return null;
	}

	public RangeEdit createEdit(SheetImpl filter, CellAnchor pos, boolean singleRef, boolean textRef) {
		throw new UnsupportedOperationException();
	}

	public RangeEdit createEdit(Workbook book, String spec, CellSpan area) {
		throw new UnsupportedOperationException();
	}

	public ObjectListener getListener(Workbook sheet) {
		return null;
	}	
	
	public ObjectListener getListener(Workbook sheet, SheetCalc sheetCalc) {
		return null;
	}

	public ChartHandle getChartHandle() {
		return null;
	}

	public Sheet2  getContext() {
		return session;
	}

	public final CloneSource getPrintSettings() {
		// Created on the first call and cleared on every later one, so each caller gets the same
		// instance with the previous contents removed.
		if (printSettings == null) {
			printSettings = new CloneSource();
		} else {
			printSettings.clear();
		}
		return printSettings;
	}

	public FormulaContext getFormulaContext() {
		return null;
	}

	public FormulaContext getFormulaContext(FormulaContext formula, Workbook book) {
		return null;
	}

}
