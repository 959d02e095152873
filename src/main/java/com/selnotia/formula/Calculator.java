package com.selnotia.formula;

import com.selnotia.biff.BiffBook;
import com.selnotia.biff.CellRecord;
import com.selnotia.biff.RowCells;
import com.selnotia.biff.SheetData;
import com.selnotia.util.CacheOwner;

import java.text.Collator;
import java.util.Locale;

/**
 * The calculation of a workbook: it recalculates the formula cells of all its sheets, repeating
 * the pass while circular references have not converged when the book iterates, and evaluates
 * single formulas for a cell. One interpreter does the work.
 */
public class Calculator {
    public BiffBook book;
    /** The workbook's locale and format context. */
    public CacheOwner owner;
    public Collator collator;
    public Locale locale;
    /** COUNTA, which COUNTBLANK subtracts from the size of its range. */
    public BaseFunction countAFunction;
    /** The root finder of XIRR. */
    public XirrSolver scratchT = new XirrSolver();
    private FormulaInterpreter interpreter;
    private int level;

    public Calculator(BiffBook book, CacheOwner owner) {
        this.book = book;
        this.owner = owner != null ? owner : new CacheOwner();
        this.locale = this.owner.getLocale() != null ? this.owner.getLocale() : Locale.getDefault();
        this.collator = Collator.getInstance(locale);
        this.collator.setStrength(Collator.SECONDARY);
        this.countAFunction = BaseFunction.getFunc(169);
    }

    private FormulaInterpreter interpreter() {
        if (interpreter == null) {
            interpreter = new FormulaInterpreter(this);
        }
        return interpreter;
    }

    /**
     * Calculates every formula cell of the book. Each pass starts from values only; a book that
     * iterates repeats the pass until no value changes by more than its maximum change, at most
     * its maximum number of iterations.
     */
    public synchronized void recalculate() throws InterruptedException {
        FormulaInterpreter fi = interpreter();
        RecalcState state = new RecalcState();
        fi.recalcState = state;
        fi.pushThreshold = 1;
        try {
            do {
                state.notConverged = false;
                state.lists[1].first = state.lists[1].last = null;
                state.lists[2].first = state.lists[2].last = null;
                int pass = ++level;
                fi.currentLevel = pass;
                fi.defaultErrorCode = pass;
                state.blankDepth = 0;
                collect(state.lists[1]);
                java.util.ArrayList<FormulaCell> cells = new java.util.ArrayList<>();
                for (FormulaCell c = state.lists[1].first; c != null; c = c.nextCell) {
                    cells.add(c);
                }
                double[] before = new double[cells.size()];
                for (int k = 0; k < before.length; k++) {
                    before[k] = cells.get(k).isNumber() ? cells.get(k).number : Double.NaN;
                }
                fi.nextCell = state.lists[1].first;
                fi.calculateAll();
                fi.nextCell = state.lists[2].first;
                fi.calculateAll();
                state.iterationCount++;
                // An iteration goes on while a value still moves by more than the maximum change.
                for (int k = 0; k < before.length && book.iterate && !state.notConverged; k++) {
                    FormulaCell c = cells.get(k);
                    double after = c.isNumber() ? c.number : Double.NaN;
                    if (Double.isNaN(before[k]) != Double.isNaN(after) || Math.abs(after - before[k]) > book.maxChange) {
                        state.notConverged = true;
                    }
                }
            } while (book.iterate && state.notConverged && state.iterationCount < book.maxIterations);
        } finally {
            fi.clearReferences();
        }
    }

    /** Puts every formula cell of the book into the list, to be calculated fully. */
    private void collect(CellList list) {
        for (int s = 0; s < book.getSheetCount(); s++) {
            SheetData sheet = book.getSheet(s);
            int lastRow = sheet.getLastRow();
            for (int r = 0; r <= lastRow; r++) {
                RowCells row = sheet.getRow(r);
                if (row == null) {
                    continue;
                }
                for (int c = row.getFirstCol(), last = row.getLastCol(); c >= 0 && c <= last; c++) {
                    CellRecord cell = row.getCell(c);
                    // A cell made for a formula that has none yet (its formula is being set) is left out.
                    if (cell instanceof FormulaCell && cell.isFormula() && ((FormulaCell) cell).state != null) {
                        FormulaCell f = (FormulaCell) cell;
                        f.setDepth(65535);
                        f.setCalcStamp(0);
                        list.add(f);
                    }
                }
            }
        }
    }

    /** Calculates one formula cell on its own, with the values its precedents hold. */
    public synchronized void calculate(FormulaCell cell) {
        FormulaInterpreter fi = interpreter();
        fi.recalcState = new RecalcState();
        try {
            fi.evaluateCell(cell);
        } finally {
            fi.clearReferences();
        }
    }

    /**
     * The set of references of the book changed: what the interpreter keeps of the references it
     * last followed is dropped, so that the next calculation reads them afresh.
     */
    public synchronized void flush() {
        if (interpreter != null) {
            interpreter.clearReferences();
        }
    }

    /**
     * The value of a formula for the given cell, as a new operand. With dereference, a reference
     * result is replaced by the value it points to.
     */
    public synchronized CellRange evaluate(AddinState formula, SheetData sheet, int row, int col, boolean dereference) {
        FormulaInterpreter fi = interpreter();
        CellRange result = new CellRange(fi, owner);
        fi.stackTop = fi.bottomSentinel;
        try {
            fi.evaluateFormula(formula, sheet, row, col);
            CellRange top = fi.stackTop;
            if (dereference) {
                top.resolveValue(fi);
            }
            result.copyCellFrom(top);
        } catch (InterruptedException e) {
            result.setError(3);
            Thread.currentThread().interrupt();
        } finally {
            fi.stackTop = fi.bottomSentinel;
        }
        return result;
    }
}
