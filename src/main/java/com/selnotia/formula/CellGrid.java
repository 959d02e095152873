/*
 * Works out which data rows of range A pass the criteria held in range B (or in two single
 * values), and hands their row numbers to an IndexInserter. visit sets the owner's version to 0
 * while fillCells and collectRows run, and restores it in a finally block even when parsing
 * throws. fillCells loads one CriteriaEvaluator per criterion into a grid. In collectRows a data
 * row must match every evaluator in some grid row, so criteria in one grid row combine with AND
 * and grid rows combine with OR. The evaluator grid and the row index array only grow, and they
 * are reused on later visits.
 */
package com.selnotia.formula;

import com.selnotia.biff.CellRange2;
import com.selnotia.biff.CellRecord;
import com.selnotia.biff.ErrorMessages;
import com.selnotia.biff.RangeList;
import com.selnotia.biff.SheetData;
import com.selnotia.rangeops.FilterQuery;
import com.selnotia.rangeops.FilterVisitor;
import com.selnotia.rangeops.IndexInserter;
import com.selnotia.rangeops.RangeCopier;
import com.selnotia.util.AbstractArray;
import com.selnotia.util.CalendarSystem;
import com.selnotia.util.CollateInfo;
import com.selnotia.util.DefaultErrorType;
import com.selnotia.util.MatrixCell;
import com.selnotia.util.SortedList;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.ValueException;
import com.selnotia.util.XlsException;

public class CellGrid extends AbstractArray implements FilterVisitor {
    private CriteriaEvaluator[][] cells;
    private int usedRows;
    private int capacityRows;
    private int capacityCols;
    private int[] rowIndexes;
    private int capacityIndexes;
    private int indexCount;

    @Override
    public void visit(IndexInserter op, FilterQuery bfi) throws XlsException {
        RangeCopier owner = bfi.getOwner();
        int version = owner.getVersion();
        try {
            fillCells(bfi);
            collectRows(bfi);
            op.insertRows(this.indexCount, this.rowIndexes);
        } finally {
            owner.setVersion(version);
        }
    }

    @Override
    public com.selnotia.util.Copyable newInstance(com.selnotia.util.CopyInfo copyInfo) {
        return new CellGrid();
    }

    private boolean isBlank(MatrixCell value) {
        return value == null || value.isEmpty() || (value.isText() && value.text.isEmpty());
    }

    /**
     * Value mode with wildcard off puts value2 in [1][0], making two grid rows joined by OR. With
     * wildcard on, value2 goes in [0][1], joining both values by AND in a single row. cols1 keeps
     * one slot past the last value: no wildcard gives 1 row and 2 columns, or 2 rows and 2 columns
     * with value2; wildcard with value2 gives 1 row and 3 columns. That end column is cleared in
     * every allocated grid row, not just the used ones.
     */
    private void fillCells(FilterQuery bfi) throws ValueException, DefaultErrorType {
        bfi.getOwner().setVersion(0);
        boolean wildcard = bfi.isWildcard();
        RangeList rangeB = bfi.getRangeB();
        MatrixCell value1 = bfi.getValueA();
        MatrixCell value2 = bfi.getValueB();
        if (bfi.isValueMode()) {
            int rows1 = wildcard ? 1 : isBlank(value2) ? 1 : 2;
            int cols1 = (wildcard ? isBlank(value2) ? 1 : 2 : 1) + 1;
            ensureCapacity(bfi, rows1, cols1);
            this.usedRows = rows1;
            for (int i = 0; i < this.cells.length; i++) {
                this.cells[i][cols1 - 1].clear();
            }
            CriteriaEvaluator pattern1 = this.cells[0][0];
            pattern1.clear();
            if (!isBlank(value1)) {
                pattern1.load(rangeB.sheet, value1, (short) bfi.getColumn(), true);
            }
            if (!isBlank(value2)) {
                CriteriaEvaluator pattern2 = wildcard ? this.cells[0][1] : this.cells[1][0];
                pattern2.clear();
                pattern2.load(rangeB.sheet, value2, (short) bfi.getColumn(), true);
                return;
            }
            return;
        }
        // Range mode: the first row of range B holds field headers, so rows = bottom − top counts
        // only the criteria rows. One extra column is reserved so that each grid row has room for
        // its ending slot.
        RangeList rangeA = bfi.getRangeA();
        CellRange2 rb = rangeB.getRange(0);
        CellRange2 ra = rangeA.getRange(0);
        SheetData sB = rangeB.sheet;
        SheetData sA = rangeA.sheet;
        int top = rb.getTop();
        int bottom = rb.getBottom();
        int left = rb.getLeft();
        int right = rb.getRight();
        int rows = bottom - top;
        int cols = (right + 1) - left;
        int tA = ra.getTop();
        int lA = ra.getLeft();
        ensureCapacity(bfi, rows, cols + 1);
        for (int i = top + 1; i <= bottom; i++) {
            int c = 0;
            for (int j = left; j <= right; j++) {
                CellRecord cell = sB.getCell(i, j);
                if (cell != null) {
                    CriteriaEvaluator pattern = this.cells[i - (top + 1)][c];
                    int ii = -1;
                    boolean need = false;
                    CellRecord field = sB.getCell(top, j);
                    // Without isAscending, a header that is not text uses the criteria column j
                    // itself as the field. A text header is looked up among range A's columns. An
                    // unknown field is loaded with no cell only when range A contains range C;
                    // otherwise it throws FIELD_NOT_FOUND.
                    if (!bfi.isAscending()) {
                        if (field == null || !field.isText()) {
                            ii = j;
                        } else {
                            ii = RangeCopier.findColumn(field.text, sA, ra);
                            if (ii == -1) {
                                if (rangeA.contains(bfi.getRangeC())) {
                                    pattern.load(sB, null, (short) j);
                                    c++;
                                    continue;
                                }
                                throw new ValueException(ErrorMessages.FIELD_NOT_FOUND);
                            }
                        }
                        need = true;
                    } else if (field != null && field.isText() && (ii = RangeCopier.findColumn(field.text, sA, ra)) != -1) {
                        if (cell.isFormula() && sA.strict) {
                            need = true;
                        }
                    } else {
                        // With isAscending and no usable header, a non-formula cell on a
                        // non-strict sheet that meets the value test gets a cleared, committed
                        // evaluator. Every other non-formula cell is skipped without taking a
                        // slot.
                        if (!cell.isFormula()) {
                            if (!sA.strict && (cell.hasValue() || ((cell.isNumeric() || cell.isText()) && cell.number == 0) || cell.isWhole())) {
                                pattern.clear();
                                pattern.commit();
                                c++;
                            }
                            continue;
                        }
                        need = true;
                    }
                    // The formula text is rebuilt for the cell's own position in B, then parsed
                    // against sheet A anchored at A's first data row (tA + 1) and left column.
                    if (need && cell.isFormula()) {
                        pattern.clear();
                        CalendarSystem calendar = sA.book.getContext().getCalendarSystem(536870912);
                        TextBuffer rpn = sB.buildText(cell, i, j, calendar);
                        pattern.bindValue(sA.book.getFormulaContext().parse(rpn, sA.book, sA, tA + 1, lA, 12288, null, calendar), (short) ii);
                        c++;
                    } else if (cell.hasValue() || cell.isNumeric() || cell.isText() || cell.isWhole()) {
                        pattern.load(sB, cell, (short) ii);
                        c++;
                    }
                }
            }
            // The slot after the last one filled is cleared to end this grid row. c can reach cols
            // at most, which the extra column keeps in bounds.
            this.cells[i - (top + 1)][c].clear();
        }
        this.usedRows = rows;
    }

    /**
     * Grows the grid but never shrinks it. New rows get max(cols, old column capacity) columns;
     * the old rows are widened afterwards, which is why capacityRows is only updated at the end.
     * For example, going from 2×3 to 4×5 creates rows 2 and 3 with 5 columns, then widens rows 0
     * and 1 from 3 to 5. An evaluator's cached or plain type is fixed by isAscending when it is
     * created, and reused slots keep that type.
     */
    private void ensureCapacity(FilterQuery bfi, int rows, int cols) {
        int preferredCols = Math.max(cols, this.capacityCols);
        if (rows > this.capacityRows) {
            CriteriaEvaluator[][] newCells = new CriteriaEvaluator[rows][];
            if (this.capacityRows > 0) {
                System.arraycopy(this.cells, 0, newCells, 0, this.capacityRows);
            }
            for (int i = this.capacityRows; i < rows; i++) {
                CriteriaEvaluator[] row = new CriteriaEvaluator[preferredCols];
                newCells[i] = row;
                for (int j = 0; j < preferredCols; j++) {
                    if (bfi.isAscending()) {
                        row[j] = new CachedCriteriaEvaluator(bfi.getOwner(), bfi.getRangeA().sheet.book.getOwner());
                    } else {
                        row[j] = new CriteriaEvaluator(bfi.getOwner(), bfi.getRangeA().sheet.book.getOwner());
                    }
                }
            }
            this.cells = newCells;
        }
        if (cols > this.capacityCols) {
            for (int i2 = 0; i2 < this.capacityRows; i2++) {
                CriteriaEvaluator[] row2 = new CriteriaEvaluator[cols];
                if (this.capacityCols > 0) {
                    System.arraycopy(this.cells[i2], 0, row2, 0, this.capacityCols);
                }
                for (int j2 = this.capacityCols; j2 < cols; j2++) {
                    if (bfi.isAscending()) {
                        row2[j2] = new CachedCriteriaEvaluator(bfi.getOwner(), bfi.getRangeA().sheet.book.getOwner());
                    } else {
                        row2[j2] = new CriteriaEvaluator(bfi.getOwner(), bfi.getRangeA().sheet.book.getOwner());
                    }
                }
                this.cells[i2] = row2;
            }
            this.capacityCols = cols;
        }
        if (rows > this.capacityRows) {
            this.capacityRows = rows;
        }
    }

    /**
     * Scans each data row of range A and records it at the first grid row whose evaluators all
     * match, checking each row until an evaluator reports state −1. With usedRows at 0, no row
     * passes. rowIndexes is reallocated only when it needs to grow, so only its first indexCount
     * entries are valid.
     */
    private void collectRows(FilterQuery bfi) {
        CellRange2 rb = bfi.getRangeA().getRange(0);
        SheetData sB = bfi.getRangeA().sheet;
        int top = rb.getTop();
        int bottom = rb.getBottom();
        int left = rb.getLeft();
        int right = rb.getRight();
        int rows = bottom - top;
        SortedList exclusive = null;
        this.indexCount = 0;
        if (rows > this.capacityIndexes) {
            this.rowIndexes = new int[rows];
            this.capacityIndexes = rows;
        }
        // When commit() is true, rows whose values across left..right equal those of an earlier
        // row are dropped. If rows 5 and 8 hold the same values, only 5 is recorded.
        if (bfi.commit()) {
            exclusive = new SortedList(RowRangeComparator.class);
            exclusive.configure(true, false, new CollateInfo(sB.book.getOwner()));
        }
        for (int i = top + 1; i <= bottom; i++) {
            boolean passed = false;
            int j = 0;
            while (!passed && j < this.usedRows) {
                passed = true;
                CriteriaEvaluator[] row = this.cells[j];
                for (int index = 0; passed && row[index].getState() != -1; index++) {
                    passed = row[index].matches(i, left, sB);
                }
                if (!passed) {
                    j++;
                    continue;
                }
                boolean add = true;
                if (exclusive != null) {
                    RowRangeComparator rrc = new RowRangeComparator(sB, i, left, right);
                    if (exclusive.indexOf(rrc) == -1) {
                        exclusive.add(rrc);
                    } else {
                        add = false;
                    }
                }
                if (add) {
                    this.rowIndexes[this.indexCount++] = i;
                }
                break;
            }
        }
    }
}
