package com.selnotia.rangeops;

import com.selnotia.Sheet;
import com.selnotia.biff.CellRange2;
import com.selnotia.biff.CellRecord;
import com.selnotia.biff.ParsedReference;
import com.selnotia.biff.RangeList;
import com.selnotia.biff.SheetData;
import com.selnotia.biff.SheetLimitException;
import com.selnotia.util.BoundRange;
import com.selnotia.util.CacheOwner;
import com.selnotia.util.CalendarSystem;
import com.selnotia.util.DefaultErrorType;
import com.selnotia.util.MatrixCell;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.XlsException;

/**
 * Holds the database and paste ranges of a filter and copies the
 * matching rows into the paste range.
 */
public class RangeCopier implements IndexInserter {

    /**
     * Scratch range on the paste side of a copy.
     */
    private final CellRange2 sourceRange;

    /**
     * Scratch range on the database side of a copy.
     */
    private final CellRange2 targetRange;

    /**
     * Returned by getTargetCells, while getSourceCells returns targetCells.
     */
    private RangeList sourceCells;

    /**
     * The database range, set from the formula.
     */
    private RangeList targetCells;

    /**
     * The paste range.
     */
    private RangeList pasteCells;

    /**
     * The visitor that applies filter queries.
     */
    private FilterVisitor plan;
    /**
     * Reused filter query.
     */
    private FilterQuery state;

    private String sheetName;
    private String refText;
    private String formulaText;

    private boolean locked;

    /**
     * The number of rows of the last insert.
     */
    private int insertedCount;

    /**
     * Database column for each paste column, or -1.
     */
    private int[] columnMap;

    /**
     * Allocated length of columnMap and rowMap.
     */
    private int columnMapSize;

    /**
     * Length of each run of consecutive mapped columns, kept at the
     * run's first column.
     */
    private int[] rowMap;

    private int startIndex;

    private BoundRange[] boundRanges = null;
    private int version;
    
    /**
     * Set to fill an empty paste header row from the database header.
     */
    private boolean copying;

    /**
     * Constructor.
     */
    public RangeCopier() {

        sheetName = null;
        refText = null;
        formulaText = null;
        state = new FilterQuery();
        targetCells = new RangeList();
        sourceCells = new RangeList();
        pasteCells = new RangeList();
        columnMap = null;
        columnMapSize = 0;
        rowMap = null;
        sourceRange = new CellRange2();
        targetRange = new CellRange2();
        copying = false;
        locked = false;
    }
    
    /**
     * Both ranges need sheets whose books share the same non-null CacheOwner; otherwise
     * DefaultErrorType is thrown. locked is cleared first in either case.
     */
    protected void checkSameBook(FilterQuery fV) throws DefaultErrorType {
    	locked = false;
    	RangeList x = fV.getRangeA();
        RangeList i = fV.getRangeB();
        if ((x.sheet != null) && (i.sheet != null)) {
            CacheOwner iP = x.sheet.book.getContext();
            if ((iP != null) && (iP == i.sheet.book.getContext())) {
                return;
            }
        }
        // The ranges are invalid
        throw new DefaultErrorType(DefaultErrorType.defaultType);
    }

    /**
     * version is saved and restored around the visit, so callers see it unchanged.
     */
    public void applyPlan(FilterQuery fV) throws XlsException {
    	checkSameBook(fV);
    	int cI = version;
    	getTracker().visit(this, fV);
    	version = cI;
    }
    
    public int getVersion() {
    	return version;
    }

    public void setVersion(int v) {
    	version = v;
    }
    
    public int getBoundCount() {
    	if (boundRanges == null) {
    		return 0;
    	}
        return boundRanges.length;
    }

    public BoundRange getBoundRange(int index) {
        return this.boundRanges[index];
    }

	public BoundRange[] getBoundRanges() {
		return boundRanges;
	}

	public void setBoundRanges(BoundRange[] a) {
		this.boundRanges = a;
	}

	private com.selnotia.formula.PatternMatcher[] caches;

	/**
	 * The text pattern of a criterion kept in the given slot (see setVersion), created when the
	 * slot is new.
	 */
	public com.selnotia.formula.PatternMatcher getCache(int index) {
		if (caches == null || caches.length <= index) {
			com.selnotia.formula.PatternMatcher[] grown = new com.selnotia.formula.PatternMatcher[index + 1];
			if (caches != null)
				System.arraycopy(caches, 0, grown, 0, caches.length);
			caches = grown;
		}
		if (caches[index] == null)
			caches[index] = new com.selnotia.formula.PatternMatcher();
		return caches[index];
	}

    protected final RangeList getSourceCells() {
        return targetCells;
    }

    protected final RangeList getTargetCells() {
        return sourceCells;
    }

    protected final int getStartIndex() {
        return startIndex;
    }

    protected final int setStartIndex(int cI) {
        startIndex = cI;
        return startIndex;
    }

    /**
     * Stores into refText.
     */
    protected final void setSheetName(String sS) {
        refText = sS;
    }

    /**
     * Stores into sheetName.
     */
    protected final void setRefText(String sS) {
        sheetName = sS;
    }

    protected FilterQuery getState() {
    	return state;
    }

    /** A new filter query, for a plan of its own (the reused one stays this copier's). */
    protected FilterQuery newQuery() {
    	return new FilterQuery();
    }
    
    /**
     * Fills the reused filter query with the ranges.
     */
    public FilterQuery newPlan(boolean pV, boolean aB) {
    	// The one state object is refilled on each call, so a returned query holds only until the
    	// next newPlan.
    	state.setRanges(this, targetCells, sourceCells, pasteCells, pV, aB);
    	return state;
    }

    /**
     * Fills the reused filter query with the criteria.
     */
    public FilterQuery newPlan(MatrixCell mcA, MatrixCell mcB, int lowHi, boolean isContinuous) {
    	state.setValues(this, targetCells, mcA, mcB, lowHi, isContinuous);
    	return state;
    }

    /**
     * Retrieve the filter visitor of the book, created on first use.
     */
    public FilterVisitor getTracker() {
        // Taken from the book of the database sheet, so setFormula must have set targetCells
        // first.
        if (plan == null)
            plan = targetCells.sheet.book.getFormulaEngine().getFilterVisitor();
        return plan;
    }

    protected void setInsertedCount(int iC) {
        insertedCount = iC;
    }

    protected void setCopying(boolean vA) {
        copying = vA;
    }

    /**
     * Set the database range from a reference.
     *
     * @param iS the sheet the reference is parsed on.
     * @param formula The reference.
     */
    public void setFormula(Sheet iS, String formula) throws
        XlsException {
        applyFormula((SheetData)iS, formula, ((SheetData)iS).getBook().getContext().getCalendarSystem(0x20000000));
    }

    /**
     * Set the database range from a reference read on a sheet of the engine.
     */
    public void setFormula(SheetData iS, String formula) throws XlsException {
        applyFormula(iS, formula, iS.getBook().getContext().getCalendarSystem(0x20000000));
    }

    /**
     * Parse the reference into the database range list.
     *
     * @param iS  The sheet the reference is parsed on.
     * @param s   The reference string.
     */
    private void applyFormula(SheetData iS, String s,
        CalendarSystem cal) throws XlsException {
        // A null or zero-length reference leaves the database range without a sheet. A reference
        // with more than one range throws error 14 after targetCells has already been replaced.
        targetCells.sheet = null;
        sheetName = "";
        if ((s != null) && (s.length() != 0)) {
            targetCells = resolveRange(iS, s, cal);
            if (targetCells.getCount() != 1)
                // not a single range
                throw new XlsException((short)14);
            sheetName = s;
        }
    }

    /**
     * Retrieve the CellRanges for a string reference.
     *
     * @param iS   The sheet the reference is parsed on.
     * @param s    A String range reference.
     * @return the range list.
     */
    RangeList resolveRange(SheetData iS, String s,
        CalendarSystem cal) throws XlsException {
        // The reference must yield ranges on a sheet of the same book, or error 7 is thrown.
        ParsedReference loader = iS.book.getFormulaEngine().parse(s,
            iS, 0, 0, false, cal);
        RangeList g = new RangeList();
        if (!loader.getRanges(g) || (g.sheet == null)
            || (g.sheet.getBook() != iS.getBook())) {
            // bad reference
            throw new XlsException((short)7);
        }
        return g;
    }

    /**
     * Returns the column on the first row of the range whose text
     * matches the given text.
     *
     * @param text   The text to look for in the header row.
     * @param iS     The sheet of the range.
     * @param range  The base range for the table.
     * @return The column that contains the text, or -1.
     */
    public static int findColumn(TextBuffer text, SheetData iS,
        CellRange2 range) {
        // Returns the first match from the left, using the book's text comparison; cells that are
        // not text are skipped.
        int rowOne = range.getRow1(), columnOne = range.getCol1(), columnTwo = range.getCol2();
        CellRecord N;
        for (int j = columnOne; j <= columnTwo; ++j) {
            N = iS.getCell(rowOne, j);
            if ((N != null) && N.isText()) {
                if (text.compare(iS.getBook().getContext(), N.text) == 0)
                    return j;
            }
        }
        return -1;
    }

    /**
     * Copies the given database rows into the paste range.
     *
     * @param count the number of rows to insert.
     * @param rows  an array of row indices.
     * @throws XlsException an exception.
     */
    public void insertRows(int count, int[] rows) throws XlsException {
        // The local targetRange is the database range; this.targetRange is the scratch range used
        // for each copy.
        CellRange2 targetRange = targetCells.getRange(0);
        SheetData iS = targetCells.sheet;
        CacheOwner m = (iS == null) ? null : iS.getBook().getContext();
        int rowOne  = targetRange.getRow1(),
            columnOne = targetRange.getCol1(),
            columnTwo = targetRange.getCol2();
        CellRange2 range = pasteCells.getRange(0);
        SheetData B = pasteCells.sheet;
        if ((iS == null) || (B == null)
            || (iS.getBook().getContext() == null)
        || (m != B.book.getContext())) {
           // bad range
           throw new DefaultErrorType(DefaultErrorType.defaultType);
        }
        
        int rC = range.getRow1(), rT = range.getRow2(),
            columnOneP = range.getCol1(), columnTwoP = range.getCol2();
        // Example: database columns 2..5 pasted at column 0 give columnTwoP = 3.
        if (range.isWholeRows()) // for whole row pastes, set the new columnTwoP to match
            // the range of the original copy
            columnTwoP = columnOneP + (columnTwo - columnOne);
        int columnWidth = (columnTwoP + 1) - columnOneP;
        // 1073741823 is 2^30 - 1, so any number of rows may follow the header.
        if (rC == rT) // special case - one paste row -- use max possible rows
            rT = 1073741823;
        int i, j, iF, l;
        CellRecord N;
        //
        // Fill an empty paste header row from the database header row.
        //
        if (copying) {
           // The header is filled only when every paste header cell is null.
           boolean pV = true;
           for (j = columnOneP; j <= columnTwoP; ++j) {
              N = B.getCell(rC, j);
              if (N != null) {
                  pV = false;
                  break;
              }
           }
           if (pV) { // header row is empty
              sourceRange.set(rC, columnOneP, rC, columnTwoP);
              this.targetRange.set(rowOne, columnOne, rowOne, columnTwo);
              B.copyRange(sourceRange, iS, this.targetRange, null, (short)0,
                 false, (short)6, false);
           }
        }
        //
        // Delete all values and formulas beneath the header row.
        //
        B.clear(rC + 1, columnOneP, rT, columnTwoP, false, (short)0,
           (short)7, false);
        //
        // Map each paste column to its database column.
        //
        if (columnWidth > columnMapSize) {
           columnMap = new int[columnWidth];
           rowMap = new int[columnWidth];
           columnMapSize = columnWidth;
        }
        j = columnOneP;
        for (i = 0; j <= columnTwoP; ++j, ++i) {
           N = B.getCell(rC, j);
           if ((N != null) && N.isText()) {
              // A paste header with no matching database header maps to -1.
              columnMap[i] = findColumn(N.text, iS, targetRange);
           } else
              columnMap[i] = -1;
        }
        //
        // Group consecutive mapped columns into runs; the first column of a
        // run holds its length, all other columns hold 0.
        //
        for (i = iF = j = 0; j < columnWidth; ++j) {
           if (j == i) { // first column in a new run
              if (columnMap[j] == -1) // no matching column
                 rowMap[i] = 0;
              else
                 rowMap[i] = 1;
           } // column continues the current run
            else if ((columnMap[j] >= 0) && (columnMap[j - 1] >= 0) && (columnMap[j] == (columnMap[j - 1] + 1))) {
              ++rowMap[i];
              rowMap[j] = 0;
           } else if (columnMap[j] == -1) {
              ++i;
              for (; i <= j; ++i) { // clear up to this column
                 rowMap[i] = 0;
                 columnMap[i] = -1;
              }
           } else {
              ++i;
              for (; i < j; ++i) { // clear up to this column
                 rowMap[i] = 0;
                 columnMap[i] = -1;
              }
              rowMap[i] = 1;
           }
        }
        //
        // Copy the runs of each row, last row first.
        //
        iF = rC + count;
        j = count;
        if (iF > rT) { // range too large
           j -= (iF - rT);
           iF = rT;
        }
        while (j-- > 0) {
           // Columns are walked right to left; l is the paste column for index i, and each run is
           // copied in one call.
           for (i = columnWidth, l = columnTwoP; i-- > 0; --l) {
              if (rowMap[i] > 0) {
                 sourceRange.set(iF, l,
                               iF, l + rowMap[i] - 1);
                 this.targetRange.set(rows[j], columnMap[i],
                                       rows[j],
                                       columnMap[i] + rowMap[i] - 1);
                 B.copyRange(sourceRange, iS,
                    this.targetRange, null,
                    (short)0, false, (short)6, false);
              }
           }
           --iF;
        }
        if (iF > rT) // rows too high
           throw new SheetLimitException(SheetLimitException.ROWS_EXCEEDED);
        //
        // This is a successful operation so update the insertion count
        //
        insertedCount = count;

    }


}
