/*
 * Evaluates the compiled token chains of formula cells on an operand stack of preallocated
 * CellRange slots linked by prev and next, so a push only moves stackTop to the next slot and
 * never allocates. calculateAll walks the nextCell chain and hands each cell whose stamp is below
 * currentLevel to runLoop, which runs value tokens through cellHandler and reference tokens
 * through rangeHandler until both are null. When a token reads a formula cell not yet calculated
 * in this pass, checkCell or checkArea call pushCell, which saves the reader in a CallFrame and
 * switches to that precedent; restoreFrame brings the reader back and resumes any interrupted area
 * scan. Cached formulas run in place through pushTemplate and popPending on a second stack of
 * PendingEntry records. The largest depth read from any precedent collects in dependencyDepth and
 * is stored on the cell with its value, and add-in functions reach their arguments and result
 * through this same object, relative to stackTop.
 */
package com.selnotia.formula;

import com.selnotia.AddinFuncContext;
import com.selnotia.Argument;
import com.selnotia.biff.BiffBook;
import com.selnotia.biff.CachedFormula;
import com.selnotia.biff.CellRecord;
import com.selnotia.biff.CellRange2;
import com.selnotia.biff.RowCells;
import com.selnotia.biff.MultiRange;
import com.selnotia.biff.SheetData;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.CalendarSystem;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.CopySource;
import com.selnotia.util.Copyable;
import com.selnotia.util.ExcelDate;
import com.selnotia.util.Matrix;
import com.selnotia.util.MatrixCell;
import com.selnotia.util.StringParser;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Stack based evaluator for compiled formula tokens. Operands live in a
 * doubly linked stack of {@link CellRange} slots; the same object is handed
 * to add-in functions as their {@link AddinFuncContext}.
 */
public class FormulaInterpreter extends EvaluatorBase implements AddinFuncContext {
    /**
     * Returned by the operand getters for a reference to a cell with no record, so a missing cell
     * reads like an empty one.
     */
    public MatrixCell blankValue;
    /**
     * The book of worksheet, set together with it wherever worksheet changes.
     */
    public BiffBook sheetData;
    public SheetData worksheet;
    /**
     * The row and column that relative references are resolved against: the calculated cell's own
     * position, or an array formula's first cell once atArrayAnchor has run.
     */
    public int column;
    public int row;
    public boolean active;
    public int baseRow;
    public int baseColumn;
    /**
     * The stamp of the running pass: a cell whose calc stamp is below it has not been met in this
     * pass. dependencyDepth is raised to it for volatile formulas and changed inputs.
     */
    public int currentLevel;
    /** The error a circular reference reads as while its cell is calculated: #GETTING_DATA. */
    static final int CIRCULAR = 8;
    /** A circular reference was read since the cell calculated at the top level began. */
    boolean circularRead;
    /**
     * Holds the recalc lists, the depth given to blank cells and the generator values of
     * computeFirstValue and computeSecondValue.
     */
    public RecalcState recalcState;
    /**
     * A formula cell whose list index is at least this is calculated on demand through pushCell
     * when read; one below it is only stamped and read with its stored value.
     */
    public short pushThreshold;
    /**
     * The depth given to a cell or cached formula whose depth is 65535, the value evaluateCell
     * leaves behind; it replaces 65535 before evaluation starts.
     */
    public int defaultErrorCode;
    public FormulaCell currentCell;
    /**
     * The next cell calculateAll takes from the chain of nextCell links; restoreFrame moves past
     * it when that cell was just calculated as a precedent.
     */
    public FormulaCell nextCell;
    /**
     * The next value token to run; null ends the value tokens. The operand getters move it on with
     * cellHandler.next, but leave it in place when they suspend for a precedent, so the same token
     * runs again afterwards.
     */
    public FormulaToken cellHandler;
    /**
     * The next reference token, run with evaluateReference while needsRecalc is set; runLoop
     * evaluates the value tokens afterwards only when the depth found has grown.
     */
    public FormulaToken rangeHandler;
    /**
     * The largest depth of any precedent the current cell has read, raised to currentLevel for
     * volatile formulas and changed inputs, and stored on the cell when runLoop finishes it.
     */
    public int dependencyDepth;
    /**
     * Starts as the cell's own changed flag and is set when a precedent read was a changed input,
     * modified or circular; runLoop then marks the cell changed.
     */
    public boolean hasError;
    /**
     * True during a cell's reference pass; while set, pushTemplate and restoreFrame push no values
     * and popPending drops a cached formula's result.
     */
    public boolean needsRecalc;
    /**
     * While true every cell or area a token reads goes through checkCell or checkArea first, so
     * uncalculated precedents are calculated before use; evaluateCell and evaluateFormula turn it
     * off.
     */
    public boolean hasPendingRange;
    /**
     * Set by calculateAll; pushTemplate copies it into hasPendingRange, so a cached formula checks
     * its precedents only during a full calculation.
     */
    public boolean isStarted;
    /**
     * When true calculateAll polls Thread.interrupted before each cell and throws
     * InterruptedException when the flag was set.
     */
    public boolean ctrlDisabled;
    public boolean isSuspended;
    /**
     * The slot holding the top operand; bottomSentinel when the stack is empty.
     */
    public CellRange stackTop;
    FormulaInterpreter parentInterpreter;
    /**
     * The workbook owner's calendar system, fetched once in the constructor.
     */
    CalendarSystem evalContext;
    /**
     * The calculator that made this interpreter; its owner feeds the parsers and new slots, its
     * book initialises the generator.
     */
    public Calculator environment;
    /**
     * The slots in stack order with stackArray[i].index equal to i, so functions address their
     * arguments by index from stackTop.index.
     */
    public CellRange[] stackArray;
    public CellRange[] reserveStack;
    public int stackCapacity;
    /**
     * The two operands tryPair evaluated last.
     */
    CellRange firstOperand;
    CellRange secondOperand;
    short lastError;
    /**
     * Set by collectArea and collectValues when a scan met a missing row or cell or was cut to the
     * stored rows and columns.
     */
    boolean truncated;
    /**
     * Bit 0 set keeps collectNumbers and collectAreaNumbers from counting text and booleans on a
     * worksheet with transitionEval.
     */
    int evalFlags;
    int loopStart;
    int loopEnd;
    int rowCounter;
    int colCounter;
    long scratchLong;
    double scratchR;
    double scratchS;
    double scratchT;
    double scratchU;
    double scratchV;
    /** The values of a SUBTOTAL, for its standard deviations and variances (ops 7, 8, 10, 11). */
    DeviationStat subtotalDeviations;
    ExcelDate numberBuf0;
    ExcelDate numberBuf1;
    ExcelDate numberBuf2;
    ExcelDate numberBuf3;
    ExcelDate numberBuf4;
    ExcelDate numberBuf5;
    Matrix arrayBuf0;
    Matrix arrayBuf1;
    Matrix arrayBuf2;
    Matrix arrayBuf3;
    Matrix arrayBuf4;
    double[] doubleBuf1;
    double[] doubleBuf2;
    double[] doubleBuf3;
    double[] doubleBuf4;
    double[] doubleBuf5;
    int[] intBuf1;
    int[] intBuf2;
    int[] intBuf3;
    int bufferCount;
    MultiRange scratchRanges;
    Matrix arrayBuf5;
    Aggregator rangeCollector1;
    Aggregator rangeCollector2;
    Aggregator rangeCollector3;
    Aggregator rangeCollector4;
    Aggregator rangeCollector5;
    Aggregator rangeCollector6;
    Aggregator rangeCollector7;
    Aggregator rangeCollector8;
    Aggregator rangeCollector9;
    Aggregator rangeCollector10;
    Aggregator rangeCollector11;
    Aggregator rangeCollector12;
    Aggregator rangeCollector13;
    Accumulator numberCollector1;
    Accumulator numberCollector2;
    Accumulator numberCollector3;
    Accumulator numberCollector4;
    Accumulator numberCollector5;
    Accumulator numberCollector6;
    Accumulator numberCollector7;
    Accumulator numberCollector8;
    Accumulator numberCollector9;
    Accumulator numberCollector10;
    Accumulator numberCollector11;
    Accumulator numberCollector12;
    PairAccumulator refCollector1;
    PairAccumulator refCollector2;
    PairAccumulator refCollector3;
    PairAccumulator refCollector4;
    PairAccumulator refCollector5;
    PairAccumulator refCollector6;
    PairAccumulator refCollector7;
    PairAccumulator refCollector8;
    PairAccumulator refCollector9;
    PairAccumulator refCollector10;
    PairAccumulator refCollector11;
    ExcelDate numberBuf6;
    StringParser compareBuffer;
    TextBuffer charBuffer;
    /**
     * Scratch bounds that intersect and range fill from their two operands.
     */
    CellRange2 leftArea;
    CellRange2 rightArea;
    /**
     * Scratch list that union clears and fills on each use.
     */
    MultiRange unionRanges;
    Matrix arrayBuf6;
    /**
     * The stack's bottom, index -1, below slot 0; stackTop returns to it after each top-level
     * cell.
     */
    CellRange bottomSentinel;
    MatrixCell[] valueBuffer;
    private int randomSeed;
    /**
     * Suspended readers, newest first, linked by CallFrame.link; freeFrames keeps finished frames
     * for reuse, so deep chains of precedents stop allocating once warm.
     */
    CallFrame frameStack;
    CallFrame freeFrames;
    /**
     * Cached formulas open for the current cell, newest first; pushCell saves and clears it so a
     * precedent starts with none, and restoreFrame puts it back. freePending recycles entries.
     */
    PendingEntry pendingStack;
    PendingEntry freePending;
    /**
     * The argument count of the add-in call in progress, set by callFunction before the call.
     */
    public int argumentCount;
    /** Totals of the database functions, made on their first use. */
    RangeStatistics frameState;
    /** The count of values SUBTOTAL has taken so far. */
    long timestamp;
    /** The cell iterators and the criteria matcher of the conditional functions. */
    CellIterator symbolTable = new CellIterator();
    CellIterator rangeIter = new CellIterator();
    CriteriaMatcher regionHelper;
    /** The rate the discount functions of FinancialFunction compute from their arguments. */
    double rate;
    /**
     * True while ArrayFunction repeats a token over the elements of its array arguments; the
     * element is arrayRow, arrayColumn.
     */
    boolean hasRangeError;
    int arrayRow;
    int arrayColumn;
    /** The ranges of the operands of AREAS and the database functions. */
    MultiRange operandBuffer = new MultiRange();
    MultiRange workStateA = new MultiRange();
    /** The cell GETPIVOTDATA looks the pivot table up with, and its field and item buffers. */
    CellRange2 cellRef = new CellRange2();
    TextBuffer[] pivotFieldNames;
    CellRange[] pivotFieldItems;
    /** The size of the index buffers of the array functions. */
    int tempCount;
    /** The accumulators of the statistical functions, made on their first use. */
    Accumulator listAccumulator;
    Accumulator modeFunction;
    Accumulator geomeanFunction;
    Accumulator harmeanFunction;
    Accumulator kurtFunction;
    Accumulator skewFunction;
    Accumulator avedevFunction;
    Accumulator devsqFunction;
    Aggregator maxaFunction;
    Aggregator minaFunction;
    Aggregator averageaFunction;
    Aggregator stdevpaFunction;
    Aggregator stdevaFunction;
    Aggregator varpaFunction;
    Aggregator varaFunction;
    PairAccumulator interceptFunction;
    PairAccumulator slopeFunction;
    PairAccumulator forecastFunction;
    PairAccumulator steyxFunction;
    PairAccumulator regressionAccumulator;
    PairAccumulator covarFunction;
    PairAccumulator rsqFunction;
    PairAccumulator sumX2PlusY2;
    PairAccumulator sumX2MinusY2;
    PairAccumulator sumXMinusY2Squared;
    LargeFunction largeFunction;
    LargeFunction smallFunction;
    FrequencyFunction frequencyFunction;

    /** Saved interpreter state while a cached formula is being evaluated. */
    static class PendingEntry
    {
        /**
         * The cached formula whose tokens are running.
         */
        CachedFormula entry;
        /**
         * Taken from pushTemplate's dereference argument; popPending then resolves the result to a
         * value for a reader in its value pass.
         */
        boolean isCached;
        /**
         * The reader's handlers, flags, depth and sheet, put back by popPending; the depth is
         * merged as a maximum.
         */
        boolean savedPendingRange;
        FormulaToken savedCellHandler;
        FormulaToken savedRangeHandler;
        boolean savedNeedsRecalc;
        int savedDepth;
        SheetData savedSheet;
        PendingEntry next;
    }

    /** Saved interpreter state while a precedent formula cell is calculated first. */
    static class CallFrame
    {
        /**
         * The suspended reader, made currentCell again by restoreFrame.
         */
        FormulaCell cellRef;
        int startRow;
        int startCol;
        /**
         * The reader's dependencyDepth, merged back as a maximum when the precedent is done.
         */
        int depthMark;
        boolean savedHasError;
        boolean savedNeedsRecalc;
        /**
         * The precedent; restoreFrame pushes its stored value when it finished in its reference
         * pass and the reader wanted a value.
         */
        CellRecord cellValue;
        PendingEntry savedPending;
        FormulaToken handler;
        FormulaToken rangeHandler;
        boolean savedPendingRange;
        /**
         * True when the reader pushed a reference to the precedent rather than its value; decides
         * whether restoreFrame drops or keeps the precedent's result.
         */
        boolean dereference;
        /**
         * Where checkArea stopped; restoreFrame resumes the scan at the precedent's own cell with
         * the area's bounds and incomplete flag.
         */
        SheetData resumeSheet;
        int resumeRow;
        int resumeCol;
        int resumeFirstRow;
        int resumeFirstCol;
        int resumeLastRow;
        int resumeLastCol;
        boolean resumeIncomplete;
        /**
         * The sheet a 3D reference's scan reached and its last sheet; restoreFrame goes on through
         * the later sheets.
         */
        int sheetIndex;
        int lastSheetIndex;
        CallFrame link;
    }

    /**
     * True while the current cell belongs to an array formula; the area readers then pick an
     * element by the cell's place in the array.
     */
    public final boolean isInArrayFormula()
    {
        return currentCell != null && currentCell.state.isArrayFormula();
    }

    /**
     * The references of an array formula are read from its first cell: a cell of the array is
     * calculated at that cell, and its place in the array picks its value.
     */
    final void atArrayAnchor()
    {
        if(isInArrayFormula())
        {
            row = currentCell.state.getFirstRow();
            column = currentCell.state.getFirstCol();
        }
    }

    /**
     * topAsNumber converts the top in place or returns null; in the null case the top is left as
     * evaluate left it and stands as the result.
     */
    public final void abs()
    {
        CellRange operand = topAsNumber();
        if(operand != null)
        {
            operand.number = Math.abs(operand.number);
        }
    }

    /**
     * popNumbers drops the right operand, but its slot is still linked as left.next with its
     * number intact, so the sum goes into the left slot, the new top: 2 and 3 leave 5 there.
     */
    public final void add()
    {
        CellRange operand = popNumbers();
        if(operand != null)
        {
            operand.number += operand.next.number;
        }
    }

    /**
     * Evaluates count operands upward from stackTop.index, which callFunction sets to an add-in's
     * first argument; on a failure the first error is spread down to that argument.
     */
    public boolean hasArguments(int count)
    {
        return checkAll(count, stackTop.index);
    }

    /**
     * The right operand's text is appended to the left's in place, so "ab" and "c" leave "abc" in
     * the left slot.
     */
    public final void concat()
    {
        CellRange operand = popTexts();
        if(operand != null)
        {
            operand.text.append(operand.next.text);
        }
    }

    /**
     * Moves stackTop back one slot; the dropped slot keeps its contents until a push reuses it.
     */
    public final void pop()
    {
        stackTop = stackTop.prev;
    }

    /**
     * A zero divisor turns the left slot into error code 2, the code power gives for 0 to a
     * negative power.
     */
    public final void divide()
    {
        CellRange operand = popNumbers();
        if(operand != null)
        {
            CellRange divisor = operand.next;
            if(divisor.number != 0.0)
            {
                operand.number /= divisor.number;
            } else
            {
                operand.setError((short)2);
            }
        }
    }

    /**
     * isOverlapping pops the right operand and dereferences both; compareValues returns 0 for
     * equal values and its boolean replaces the left, which is now the top.
     */
    public final void equal()
    {
        if(isOverlapping())
        {
            stackTop.setBoolean(stackTop.compareValues(stackTop.next, this) == 0);
        } else
        {
            // One operand was an error and the top now holds it. When the other is text, that text
            // is parsed with the workbook's parser and, if parseFrom accepts it, the comparison
            // still runs and its boolean replaces the error; otherwise the error stays as the
            // result.
            CellRange left = stackTop;
            CellRange right = stackTop.next;
            if(left.isError() && right.isText())
            {
                StringParser parser = new StringParser(environment.owner);
                parser.parse(right.text);
                if(right.parseFrom(parser))
                {
                    stackTop.setBoolean(stackTop.compareValues(stackTop.next, this) == 0);
                }
            } else if(right.isError() && left.isText())
            {
                StringParser parser = new StringParser(environment.owner);
                parser.parse(left.text);
                if(left.parseFrom(parser))
                {
                    stackTop.setBoolean(stackTop.compareValues(stackTop.next, this) == 0);
                }
            }
        }
    }

    public final void exp()
    {
        CellRange operand = topAsNumber();
        if(operand != null)
        {
            operand.number = Math.exp(operand.number);
        }
    }

    /**
     * The error isOverlapping put on top stays as the result on a failure; unlike equal, no text
     * is parsed when one side is an error.
     */
    public final void greaterOrEqual()
    {
        if(isOverlapping())
        {
            stackTop.setBoolean(stackTop.compareValues(stackTop.next, this) >= 0);
        }
    }

    /**
     * Pops the right operand and makes both operands numbers, returning the left, now the top, or
     * null on failure. A left operand that does not convert keeps its own state as the result; the
     * right's failure is copied into the left only when the left itself converted.
     */
    public final CellRange popNumbers()
    {
        CellRange right = stackTop;
        if(!right.isNumber() && !right.evaluate(this))
        {
            if((stackTop = right.prev).evaluate(this))
            {
                stackTop.copyCellFrom(right);
            }
            return null;
        }
        CellRange left = stackTop = right.prev;
        if(!left.isNumber() && !left.evaluate(this))
        {
            return null;
        }
        return left;
    }

    /**
     * The same order as popNumbers with text in place of numbers: a left that cannot become text
     * keeps its own failure, otherwise a failing right is copied into it.
     */
    public final CellRange popTexts()
    {
        CellRange right = stackTop;
        if(!right.isText() && !right.evaluateText(this))
        {
            if((stackTop = right.prev).evaluateText(this))
            {
                stackTop.copyCellFrom(right);
            }
            return null;
        }
        CellRange left = stackTop = right.prev;
        if(!left.isText() && !left.evaluateText(this))
        {
            return null;
        }
        return left;
    }

    /**
     * Reads one cell of an area as a value: the cell in the current row of a one-column area, in
     * the current column of a one-row area, or the one cell of a 1x1 area. From B1:B10 a cell in
     * row index 5 reads B6. In an array formula the cell's offset from the array's first cell
     * picks the element: anchored at row 10 and calculating row 12, rows 3 to 8 give row 3 + 2 =
     * 5. A cell outside the area pushes error 7 in an array formula, else error 3.
     */
    public void pushAreaValue(SheetData sheet, int firstRow, int firstCol, int lastRow, int lastCol) throws InterruptedException
    {
        int cellRow = this.row;
        int cellCol = column;
        if(isInArrayFormula())
        {
            cellRow = firstRow != lastRow ? firstRow + (currentCell.row - cellRow) : firstRow;
            cellCol = firstCol != lastCol ? firstCol + (currentCell.col - cellCol) : firstCol;
        } else if(firstCol == lastCol && cellRow >= firstRow && cellRow <= lastRow)
        {
            cellCol = firstCol;
        } else if(firstRow == lastRow && cellCol >= firstCol && cellCol <= lastCol)
        {
            cellRow = firstRow;
        } else if(firstRow == lastRow && firstCol == lastCol)
        {
            cellRow = firstRow;
            cellCol = firstCol;
        }
        if(cellRow >= firstRow && cellRow <= lastRow && cellCol >= firstCol && cellCol <= lastCol)
        {
            pushCellValue(sheet, cellRow, cellCol);
        } else
        {
            (stackTop = stackTop.next).setError(isInArrayFormula() ? 7 : 3);
        }
    }

    /**
     * Picks the same cell as pushAreaValue but only checks it so its precedent is calculated
     * first; a position outside the area checks and pushes nothing.
     */
    public void checkAreaValue(SheetData sheet, int firstRow, int firstCol, int lastRow, int lastCol) throws InterruptedException
    {
        int cellRow = this.row;
        int cellCol = column;
        if(isInArrayFormula())
        {
            cellRow = firstRow != lastRow ? firstRow + (currentCell.row - cellRow) : firstRow;
            cellCol = firstCol != lastCol ? firstCol + (currentCell.col - cellCol) : firstCol;
        } else if(firstCol == lastCol && cellRow >= firstRow && cellRow <= lastRow)
        {
            cellCol = firstCol;
        } else if(firstRow == lastRow && cellCol >= firstCol && cellCol <= lastCol)
        {
            cellRow = firstRow;
        } else if(firstRow == lastRow && firstCol == lastCol)
        {
            cellRow = firstRow;
            cellCol = firstCol;
        }
        if(cellRow >= firstRow && cellRow <= lastRow && cellCol >= firstCol && cellCol <= lastCol)
        {
            checkSheetCell(sheet, cellRow, cellCol);
        }
    }

    /**
     * The same selection as pushAreaValue, read from the current worksheet.
     */
    public final void pushLocalAreaValue(int firstRow, int firstCol, int lastRow, int lastCol) throws InterruptedException
    {
        int cellRow = this.row;
        int cellCol = column;
        if(isInArrayFormula())
        {
            cellRow = firstRow != lastRow ? firstRow + (currentCell.row - cellRow) : firstRow;
            cellCol = firstCol != lastCol ? firstCol + (currentCell.col - cellCol) : firstCol;
        } else if(firstCol == lastCol && cellRow >= firstRow && cellRow <= lastRow)
        {
            cellCol = firstCol;
        } else if(firstRow == lastRow && cellCol >= firstCol && cellCol <= lastCol)
        {
            cellRow = firstRow;
        } else if(firstRow == lastRow && firstCol == lastCol)
        {
            cellRow = firstRow;
            cellCol = firstCol;
        }
        if(cellRow >= firstRow && cellRow <= lastRow && cellCol >= firstCol && cellCol <= lastCol)
        {
            pushCellValue(worksheet, cellRow, cellCol);
        } else
        {
            (stackTop = stackTop.next).setError(isInArrayFormula() ? 7 : 3);
        }
    }

    public final BiffBook getSheetData()
    {
        return sheetData;
    }

    public final int getColumn()
    {
        return column;
    }

    public final CellRange getStackTop()
    {
        return stackTop;
    }

    /**
     * Reads a cell as a number for a token that already has a number on top. A top that does not
     * convert ends the token: cellHandler moves on and null is returned. When checkCell suspends
     * for a precedent, null is returned with cellHandler unchanged, so the token runs again
     * afterwards. Text is converted in the free slot above the top and returned without being
     * pushed; a failed conversion is copied onto the top. Other cells that are not numbers, blanks
     * or booleans put their error code, or 3, on the top.
     */
    public MatrixCell getCellOperand(int rowOffset, boolean rowRelative, int colOffset, boolean colRelative) throws InterruptedException
    {
        if(!stackTop.isNumber() && !stackTop.evaluate(this))
        {
            cellHandler = cellHandler.next;
            return null;
        }
        // row indexes wrap at 2^20 rows, column indexes at 2^14 columns
        CellRecord cell = worksheet.getCell(rowRelative ? rowOffset + this.row & 0xfffff : rowOffset, colRelative ? colOffset + column & 0x3fff : colOffset);
        if(hasPendingRange && !checkCell(cell, true))
        {
            return null;
        }
        cellHandler = cellHandler.next;
        if(cell != null)
        {
            if(!cell.isNumber() && !cell.isEmpty() && !cell.isBoolean())
            {
                if(cell.isText())
                {
                    // Under transitionEval text is not converted; the caller gets TEXT_PLACEHOLDER
                    // and decides.
                    if(worksheet.transitionEval)
                    {
                        return MatrixCell.TEXT_PLACEHOLDER;
                    }
                    CellRange converted = stackTop.next;
                    converted.assign(cell);
                    if(converted.evaluate(this))
                    {
                        return converted;
                    }
                    stackTop.copyCellFrom(converted);
                    return null;
                }
                stackTop.setError(cell.isError() ? cell.getErrorCode() : (short)3);
                return null;
            }
            return cell;
        }
        return blankValue;
    }

    /**
     * Both offsets are relative: from row 0 a row offset of -1 wraps to 1048575, the last of 2^20
     * rows.
     */
    public MatrixCell getRelativeCellOperand(int rowOffset, int colOffset) throws InterruptedException
    {
        if(!stackTop.isNumber() && !stackTop.evaluate(this))
        {
            cellHandler = cellHandler.next;
            return null;
        }
        CellRecord cell = worksheet.getCell(rowOffset + this.row & 0xfffff, colOffset + column & 0x3fff);
        if(hasPendingRange && !checkCell(cell, true))
        {
            return null;
        }
        cellHandler = cellHandler.next;
        if(cell != null)
        {
            if(!cell.isNumber() && !cell.isEmpty() && !cell.isBoolean())
            {
                if(cell.isText())
                {
                    if(worksheet.transitionEval)
                    {
                        return MatrixCell.TEXT_PLACEHOLDER;
                    }
                    CellRange converted = stackTop.next;
                    converted.assign(cell);
                    if(converted.evaluate(this))
                    {
                        return converted;
                    }
                    stackTop.copyCellFrom(converted);
                    return null;
                }
                stackTop.setError(cell.isError() ? cell.getErrorCode() : (short)3);
                return null;
            }
            return cell;
        }
        return blankValue;
    }

    /**
     * Converts the top to a number in place; null means it cannot, and the top is left as evaluate
     * left it.
     */
    public final CellRange topAsNumber()
    {
        CellRange operand = stackTop;
        return !operand.isNumber() && !operand.evaluate(this) ? null : operand;
    }

    /**
     * Returns the top and drops it; the returned slot holds its contents until the next push
     * reuses it.
     */
    public final CellRange popValue()
    {
        CellRange operand = stackTop;
        stackTop = operand.prev;
        return operand;
    }

    public final CellRange moveToPrevious()
    {
        return stackTop = stackTop.prev;
    }

    public final CellRange pushSlot()
    {
        return stackTop = stackTop.next;
    }

    /**
     * Like getCellOperand with no number on top: after the precedent check it pushes a slot of
     * type 1, the type runLoop stores for a number, and returns the cell or a converted value.
     * Failures and error cells land on that new top. A suspension returns null before anything is
     * pushed, with cellHandler unchanged.
     */
    public MatrixCell pushCellOperand(int rowOffset, boolean rowRelative, int colOffset, boolean colRelative) throws InterruptedException
    {
        CellRecord cell = worksheet.getCell(rowRelative ? rowOffset + this.row & 0xfffff : rowOffset, colRelative ? colOffset + column & 0x3fff : colOffset);
        if(hasPendingRange && !checkCell(cell, true))
        {
            return null;
        }
        (stackTop = stackTop.next).type = 1;
        cellHandler = cellHandler.next;
        if(cell != null)
        {
            if(!cell.isNumber() && !cell.isEmpty() && !cell.isBoolean())
            {
                if(cell.isText())
                {
                    if(worksheet.transitionEval)
                    {
                        return MatrixCell.TEXT_PLACEHOLDER;
                    }
                    CellRange converted = stackTop.next;
                    converted.assign(cell);
                    if(converted.evaluate(this))
                    {
                        return converted;
                    }
                    stackTop.copyCellFrom(converted);
                    return null;
                }
                stackTop.setError(cell.isError() ? cell.getErrorCode() : (short)3);
                return null;
            }
            return cell;
        }
        return blankValue;
    }

    /**
     * The relative-only form of pushCellOperand.
     */
    public MatrixCell pushRelativeCellOperand(int rowOffset, int colOffset) throws InterruptedException
    {
        CellRecord cell = worksheet.getCell(rowOffset + this.row & 0xfffff, colOffset + column & 0x3fff);
        if(hasPendingRange && !checkCell(cell, true))
        {
            return null;
        }
        (stackTop = stackTop.next).type = 1;
        cellHandler = cellHandler.next;
        if(cell != null)
        {
            if(!cell.isNumber() && !cell.isEmpty() && !cell.isBoolean())
            {
                if(cell.isText())
                {
                    if(worksheet.transitionEval)
                    {
                        return MatrixCell.TEXT_PLACEHOLDER;
                    }
                    CellRange converted = stackTop.next;
                    converted.assign(cell);
                    if(converted.evaluate(this))
                    {
                        return converted;
                    }
                    stackTop.copyCellFrom(converted);
                    return null;
                }
                stackTop.setError(cell.isError() ? cell.getErrorCode() : (short)3);
                return null;
            }
            return cell;
        }
        return blankValue;
    }

    public final int getRow()
    {
        return row;
    }

    public final CellRange topAsText()
    {
        CellRange operand = stackTop;
        return !operand.isText() && !operand.evaluateText(this) ? null : operand;
    }

    public final void greater()
    {
        if(isOverlapping())
        {
            stackTop.setBoolean(stackTop.compareValues(stackTop.next, this) > 0);
        }
    }

    public final void push()
    {
        stackTop = stackTop.next;
    }

    /**
     * Replaces two references with their overlap: one cell becomes a cell reference, more cells a
     * range. Both must fill range bounds, be the same sheet object and overlap; otherwise the
     * first error of the two goes on top, and with none, error 1 when both were areas and error 3
     * when either was not.
     */
    public final void intersect()
    {
        CellRange right = stackTop;
        CellRange left = stackTop = right.prev;
        boolean bothAreas = left.fillRangeBounds(leftArea) && right.fillRangeBounds(rightArea);
        SheetData sheet;
        if(bothAreas && (sheet = left.sheet) == right.sheet && leftArea.intersect(rightArea))
        {
            if(leftArea.getFirstRow() == leftArea.getLastRow() && leftArea.getFirstCol() == leftArea.getLastCol())
            {
                left.setCellRef(sheet, leftArea.getFirstRow(), leftArea.getFirstCol());
            } else
            {
                left.setRangeFromDt(sheet, leftArea);
            }
        } else
        {
            setErrorFrom(2);
            if(!left.isError())
            {
                left.setError(bothAreas ? 1 : 3);
            }
        }
    }

    public final void lessOrEqual()
    {
        if(isOverlapping())
        {
            stackTop.setBoolean(stackTop.compareValues(stackTop.next, this) <= 0);
        }
    }

    /**
     * Natural logarithm; zero and negative values give error 6, the code sqrt gives a negative
     * number.
     */
    public final void log()
    {
        CellRange operand = topAsNumber();
        if(operand != null)
        {
            if(operand.number > 0.0)
            {
                operand.number = Math.log(operand.number);
            } else
            {
                operand.setError((short)6);
            }
        }
    }

    public final void less()
    {
        if(isOverlapping())
        {
            stackTop.setBoolean(stackTop.compareValues(stackTop.next, this) < 0);
        }
    }

    public final void pushEmpty()
    {
        (stackTop = stackTop.next).setEmpty();
    }

    public final void multiply()
    {
        CellRange operand = popNumbers();
        if(operand != null)
        {
            operand.number *= operand.next.number;
        }
    }

    public final void notEqual()
    {
        if(isOverlapping())
        {
            stackTop.setBoolean(stackTop.compareValues(stackTop.next, this) != 0);
        }
    }

    /**
     * 50 becomes 0.5.
     */
    public final void percent()
    {
        CellRange operand = topAsNumber();
        if(operand != null)
        {
            operand.number /= 100.0;
        }
    }

    /**
     * Pops the exponent and raises the left operand to it; 0^0 gives error 6.
     */
    public final void power()
    {
        CellRange operand = popNumbers();
        if(operand != null)
        {
            try
            {
                double base = operand.number;
                double exponent = operand.next.number;
                if(base == 0.0 && exponent == 0.0)
                {
                    operand.setError((short)6);
                } else if(base == 0.0 && exponent < 0.0)
                {
                    // a division by zero: 0^-1 is 1/0
                    operand.setError((short)2);
                } else if(base < 0.0 && exponent < 1.0 && exponent > 0.0)
                {
                    // a negative base only has a real result for odd integer roots
                    double root = 1.0 / exponent;
                    // The exponent must stand for an odd root within 1e-15 times its degree:
                    // exponent 1/3 gives root 3 and -8 becomes about -2, exponent 0.5 gives even
                    // root 2 and error 6, and 0.4 gives root 2.5, no integer. The cast truncates,
                    // so a root just below an integer such as 2.9999 fails.
                    int rootInt = (int)root;
                    if(Math.abs(root - rootInt) < 1e-15 * rootInt && (rootInt & 1) == 1)
                    {
                        operand.number = -Math.pow(-base, exponent);
                    } else
                    {
                        operand.setError((short)6);
                    }
                } else
                {
                    operand.number = Math.pow(base, exponent);
                }
            }
            catch(ArithmeticException e)
            {
                operand.setError((short)6);
            }
        }
    }

    /**
     * Pushes a reference to the same area on sheets firstSheet to lastSheet and, when checking,
     * scans each sheet in turn. A scan that suspends for a precedent writes the sheet reached and
     * the last sheet into the new frame, over the zeros checkArea stored, so restoreFrame goes on
     * with the later sheets.
     */
    void push3DRef(BiffBook book, int firstSheet, int firstRow, int firstCol, int lastSheet, int lastRow, int lastCol) throws InterruptedException
    {
        (stackTop = stackTop.next).setSheetRange(book, firstSheet, firstRow, firstCol, lastSheet, lastRow, lastCol);
        if(this.hasPendingRange)
        {
            for(int sheetIndex = firstSheet; sheetIndex <= lastSheet; sheetIndex++)
            {
                if(!checkArea(book.getSheet(sheetIndex), firstRow, firstCol, firstRow, firstCol, lastRow, lastCol, false))
                {
                    frameStack.sheetIndex = sheetIndex;
                    frameStack.lastSheetIndex = lastSheet;
                    return;
                }
            }
        }
    }

    /**
     * The checking half of push3DRef, pushing nothing.
     */
    void check3DRef(BiffBook book, int firstSheet, int firstRow, int firstCol, int lastSheet, int lastRow, int lastCol) throws InterruptedException
    {
        for(int sheetIndex = firstSheet; sheetIndex <= lastSheet; sheetIndex++)
        {
            if(!checkArea(book.getSheet(sheetIndex), firstRow, firstCol, firstRow, firstCol, lastRow, lastCol, false))
            {
                frameStack.sheetIndex = sheetIndex;
                frameStack.lastSheetIndex = lastSheet;
                return;
            }
        }
    }

    /**
     * Pushes a range on the current worksheet and checks its cells; checkArea's result is not used
     * because a suspended scan is finished by restoreFrame.
     */
    void pushAreaRef(int firstRow, int firstCol, int lastRow, int lastCol) throws InterruptedException
    {
        (stackTop = stackTop.next).setRangeRef(worksheet, firstRow, firstCol, lastRow, lastCol);
        if(hasPendingRange)
        {
            checkArea(worksheet, firstRow, firstCol, firstRow, firstCol, lastRow, lastCol, false);
        }
    }

    void checkAreaRef(int firstRow, int firstCol, int lastRow, int lastCol) throws InterruptedException
    {
        checkArea(worksheet, firstRow, firstCol, firstRow, firstCol, lastRow, lastCol, false);
    }

    /**
     * The same on a given sheet.
     */
    void pushSheetAreaRef(SheetData sheet, int firstRow, int firstCol, int lastRow, int lastCol) throws InterruptedException
    {
        (stackTop = stackTop.next).setRangeRef(sheet, firstRow, firstCol, lastRow, lastCol);
        if(hasPendingRange)
        {
            checkArea(sheet, firstRow, firstCol, firstRow, firstCol, lastRow, lastCol, false);
        }
    }

    void checkSheetAreaRef(SheetData sheet, int firstRow, int firstCol, int lastRow, int lastCol) throws InterruptedException
    {
        checkArea(sheet, firstRow, firstCol, firstRow, firstCol, lastRow, lastCol, false);
    }

    /**
     * Makes sure every formula cell of the area is calculated before it is used.
     * Returns false when a precedent cell was pushed; the scan resumes from the
     * saved position once that cell is done.
     */
    boolean checkArea(SheetData sheet, int rowIndex, int colIndex, int firstRow, int firstCol, int lastRow, int lastCol, boolean incomplete) throws InterruptedException
    {
        // lastRow stays the area's own for the resume: a further sheet of a 3D reference may have more rows.
        int endRow = lastRow;
        // Rows past the sheet's stored rows are blank, so the scan stops at the last one and the
        // area counts as incomplete.
        if(endRow >= sheet.getRowCount())
        {
            endRow = sheet.getRowCount() - 1;
            incomplete = true;
        }
        // rowIndex and colIndex start where a suspended scan stopped; after the first row colIndex
        // restarts at firstCol.
        for(; rowIndex <= endRow; rowIndex++)
        {
            RowCells cellRow = sheet.getRow(rowIndex);
            if(cellRow != null)
            {
                int rowLastCol = lastCol;
                // A row stores cells up to getLastCol, so a larger bound becomes getLastCol and
                // the blanks past it make the area incomplete.
                if(rowLastCol >= (cellRow.getLastCol() + 1))
                {
                    rowLastCol = (cellRow.getLastCol() + 1) - 1;
                    incomplete = true;
                }
                for(; colIndex <= rowLastCol; colIndex++)
                {
                    CellRecord cell = cellRow.getCell(colIndex);
                    if(cell != null)
                    {
                        // A stamp below currentLevel means the cell was not met in this pass. An
                        // uncalculated formula cell at or above pushThreshold suspends the scan;
                        // one below is only stamped; a value cell sets hasError and raises the
                        // depth to currentLevel. The stamp sends later readers to the depth
                        // branch.
                        if(cell.getCalcStamp() < currentLevel)
                        {
                            if(!cell.isValueCell())
                            {
                                FormulaCell formulaCell = (FormulaCell)cell;
                                if(formulaCell.getListIndex() >= pushThreshold)
                                {
                                    pushCell(formulaCell, true);
                                    // The new frame records where to resume: at this very cell,
                                    // which carries the current stamp once calculated and passes
                                    // to the depth branch, so no cell is skipped or calculated
                                    // twice. The sheet indexes start at 0 and a 3D reference
                                    // overwrites them.
                                    frameStack.resumeSheet = sheet;
                                    frameStack.resumeRow = rowIndex;
                                    frameStack.resumeCol = colIndex;
                                    frameStack.resumeFirstRow = firstRow;
                                    frameStack.resumeFirstCol = firstCol;
                                    frameStack.resumeLastRow = lastRow;
                                    frameStack.resumeLastCol = lastCol;
                                    frameStack.resumeIncomplete = incomplete;
                                    frameStack.sheetIndex = 0;
                                    frameStack.lastSheetIndex = 0;
                                    return false;
                                }
                            } else
                            {
                                dependencyDepth = currentLevel;
                                hasError = true;
                            }
                            cell.setCalcStamp(currentLevel);
                        } else if(!isCircular(cell) && !cell.isModified())
                        {
                            // An already stamped cell that is neither circular nor modified only
                            // lends its depth; a circular or modified one makes the reader depend
                            // on this pass.
                            if(cell.getDepth() > dependencyDepth)
                            {
                                dependencyDepth = cell.getDepth();
                            }
                        } else
                        {
                            dependencyDepth = currentLevel;
                            hasError = true;
                        }
                    } else
                    {
                        incomplete = true;
                    }
                }
                colIndex = firstCol;
            } else
            {
                incomplete = true;
            }
        }
        // Blanks in the area count as precedents of depth recalcState.blankDepth.
        if(incomplete && recalcState.blankDepth > dependencyDepth)
        {
            dependencyDepth = recalcState.blankDepth;
        }
        return true;
    }

    /**
     * A cell being calculated that is read again is a circular reference. A book that does not
     * iterate does not calculate it from its last value: until it is done it reads as #GETTING_DATA,
     * and a result that follows from that is 0 (the value spreadsheets give a circular reference).
     */
    private boolean isCircular(CellRecord cell)
    {
        if(cell.getCalcStamp() != Integer.MAX_VALUE || this.sheetData.iterate)
        {
            return false;
        }
        cell.setError(CIRCULAR);
        return circularRead = true;
    }

    /**
     * The single-cell form of checkArea's test. It returns false only when the cell was an
     * uncalculated formula cell and pushCell switched to it; the caller must then stop so runLoop
     * calculates the precedent, and dereference goes into the frame for restoreFrame. A missing
     * cell counts as a blank of depth recalcState.blankDepth.
     */
    public boolean checkCell(CellRecord cell, boolean dereference) throws InterruptedException
    {
        if(cell != null)
        {
            if(cell.getCalcStamp() < currentLevel)
            {
                if(!cell.isValueCell())
                {
                    FormulaCell formulaCell = (FormulaCell)cell;
                    if(formulaCell.getListIndex() >= pushThreshold)
                    {
                        pushCell(formulaCell, dereference);
                        return false;
                    }
                } else
                {
                    dependencyDepth = currentLevel;
                    hasError = true;
                }
                cell.setCalcStamp(currentLevel);
            } else if(!isCircular(cell) && !cell.isModified())
            {
                if(cell.getDepth() > dependencyDepth)
                {
                    dependencyDepth = cell.getDepth();
                }
            } else
            {
                dependencyDepth = currentLevel;
                hasError = true;
            }
        } else if(recalcState.blankDepth > dependencyDepth)
        {
            dependencyDepth = recalcState.blankDepth;
        }
        return true;
    }

    /**
     * Absolute offsets are used as given; relative ones are added to the current row or column and
     * wrapped by the row and column masks.
     */
    public void pushReference(int rowOffset, boolean rowRelative, int colOffset, boolean colRelative) throws InterruptedException
    {
        pushSheetReference(worksheet, rowRelative ? rowOffset + row & 0xfffff : rowOffset, colRelative ? colOffset + column & 0x3fff : colOffset);
    }

    /**
     * The reference is pushed before the check; if the check suspends, the frame is marked
     * dereference and restoreFrame drops the value the precedent left above it, so this reference
     * is on top again.
     */
    public void pushSheetReference(SheetData sheet, int cellRow, int cellCol) throws InterruptedException
    {
        pushSlot().setCellRef(sheet, cellRow, cellCol);
        if(hasPendingRange)
        {
            checkCell(sheet.getCell(cellRow, cellCol), true);
        }
    }

    /**
     * Pushes a cell's value after checking it. On a suspension nothing is pushed here: the
     * precedent's own result stays on the stack as the value, or, when the precedent finished in
     * its reference pass, restoreFrame pushes its stored value. A type 2 cell is copied with
     * assign, any other type copies the type and number, and a missing cell pushes empty.
     */
    public void pushCellValue(SheetData sheet, int cellRow, int cellCol) throws InterruptedException
    {
        CellRecord cell = sheet.getCell(cellRow, cellCol);
        if(!hasPendingRange || checkCell(cell, false))
        {
            if(cell != null)
            {
                if(((stackTop = stackTop.next).type = cell.type) != 2)
                {
                    stackTop.number = cell.number;
                } else
                {
                    stackTop.assign(cell);
                }
            } else
            {
                (stackTop = stackTop.next).setEmpty();
            }
        }
    }

    public void checkReference(int rowOffset, boolean rowRelative, int colOffset, boolean colRelative) throws InterruptedException
    {
        checkCell(worksheet.getCell(rowRelative ? rowOffset + row & 0xfffff : rowOffset, colRelative ? colOffset + column & 0x3fff : colOffset), true);
    }

    public void checkSheetCell(SheetData sheet, int cellRow, int cellCol) throws InterruptedException
    {
        checkCell(sheet.getCell(cellRow, cellCol), true);
    }

    public void pushValue(int rowOffset, boolean rowRelative, int colOffset, boolean colRelative) throws InterruptedException
    {
        pushCellValue(worksheet, rowRelative ? rowOffset + row & 0xfffff : rowOffset, colRelative ? colOffset + column & 0x3fff : colOffset);
    }

    public void pushRelativeValue(int rowOffset, int colOffset) throws InterruptedException
    {
        pushCellValue(worksheet, rowOffset + row & 0xfffff, colOffset + column & 0x3fff);
    }

    /**
     * 16807 times the seed modulo 127773 stays below 2^31, and 127773 * 16807 + 2836 = 2^31 - 1,
     * so no product overflows; a negative step is folded back by adding 2^31 - 1. Multiplying by
     * 1/(2^31 - 1) maps seeds 1 to 2^31 - 2 into (0, 1).
     */
    public final void random()
    {
        // Park-Miller minimal standard generator, computed with Schrage's method
        int quotient = randomSeed / 127773;
        randomSeed = 16807 * (randomSeed - quotient * 127773) - quotient * 2836;
        if(randomSeed < 0)
        {
            randomSeed += Integer.MAX_VALUE;
        }
        (stackTop = stackTop.next).setNumber(4.656612875245797e-10 * randomSeed);
    }

    /**
     * The range operator: the bounding box of two references on the same sheet, so A1:B2 and C4
     * give A1:C4, which is then checked like any area. Another sheet or an operand without range
     * bounds gives the first error of the two, or error 3.
     */
    public final void range() throws InterruptedException
    {
        CellRange right = stackTop;
        CellRange left = stackTop = right.prev;
        if(left.fillRangeBounds(leftArea) && right.fillRangeBounds(rightArea) && left.sheet == right.sheet)
        {
            leftArea.setBounding(leftArea, rightArea);
            left.setRangeFromDt(left.sheet, leftArea);
            if(hasPendingRange)
            {
                checkArea(left.sheet, leftArea.getFirstRow(), leftArea.getFirstCol(), leftArea.getFirstRow(), leftArea.getFirstCol(), leftArea.getLastRow(), leftArea.getLastCol(), false);
            }
        } else
        {
            setErrorFrom(2);
            if(!left.isError())
            {
                left.setError((short)3);
            }
        }
    }

    /**
     * Zero keeps its value, so the sign of 0 is 0; -0.0 equals 0.0 and is skipped too.
     */
    public final void sign()
    {
        CellRange operand = topAsNumber();
        if(operand != null && operand.number != 0.0)
        {
            operand.number = operand.number <= 0.0 ? -1.0 : 1.0;
        }
    }

    /**
     * The 0.0 test also catches -0.0, which is stored back as +0.0.
     */
    public final void sqrt()
    {
        CellRange operand = topAsNumber();
        if(operand != null)
        {
            double value = operand.number;
            if(value > 0.0)
            {
                operand.number = Math.sqrt(value);
            } else if(value == 0.0)
            {
                operand.number = 0.0;
            } else
            {
                operand.setError((short)6);
            }
        }
    }

    public final void subtract()
    {
        CellRange operand = popNumbers();
        if(operand != null)
        {
            operand.number -= operand.next.number;
        }
    }

    public final void negate()
    {
        CellRange operand = topAsNumber();
        if(operand != null)
        {
            operand.number = -operand.number;
        }
    }

    /**
     * Fills unionRanges from the right operand's ranges and stores them as the left slot's value,
     * now the top; when the right yields no ranges the first error of the two, or error 3, is the
     * result.
     */
    public final void union()
    {
        CellRange right = stackTop;
        CellRange left = stackTop = right.prev;
        unionRanges.clear();
        if(right.fillMultiRange(unionRanges))
        {
            left.setMultiValue(unionRanges);
        } else
        {
            setErrorFrom(2);
            if(!left.isError())
            {
                left.setError((short)3);
            }
        }
    }

    /**
     * Computed at most once per pass: firstStamp records the level firstValue belongs to, and the
     * generator is initialised from the book only when the level has moved on.
     */
    double computeFirstValue()
    {
        RecalcState state = this.recalcState;
        if(state.firstStamp != currentLevel)
        {
            state.generator.init(environment.book);
            state.generator.computeFirst();
            state.firstValue = state.generator.value;
            state.firstStamp = currentLevel;
        }
        return state.firstValue;
    }

    /**
     * The second value comes from the same generator after computeFirst, so the first is made
     * current even when only the second is asked for.
     */
    double computeSecondValue()
    {
        RecalcState state = this.recalcState;
        if(state.secondStamp != currentLevel)
        {
            computeFirstValue();
            state.generator.computeSecond();
            state.secondValue = state.generator.value;
            state.secondStamp = currentLevel;
        }
        return state.secondValue;
    }

    /**
     * Tokens push with stackTop.next and no bound checks, so at least 50 free slots must stay
     * above the top; each switch to another formula calls this.
     */
    final void ensureCapacity()
    {
        if(stackTop.index + 50 > stackCapacity)
        {
            growStack();
        }
    }

    /**
     * Grows by half, or to the top's index plus 50 if that is more, so 100 slots become 150. The
     * slot objects are kept, so stackTop and every held slot stay valid; new slots take their
     * position as index and chain after the old last slot, whose next link is set after the loop.
     */
    void growStack()
    {
        int newCapacity = stackCapacity + stackCapacity / 2;
        if(stackTop.index + 50 > newCapacity)
        {
            newCapacity = stackTop.index + 50;
        }
        CellRange[] grown = new CellRange[newCapacity];
        System.arraycopy(stackArray, 0, grown, 0, stackCapacity);
        CellRange previous = grown[stackCapacity - 1];
        for(int slot = stackCapacity; slot < newCapacity; slot++)
        {
            CellRange added = grown[slot] = new CellRange(this, environment.owner);
            added.index = slot;
            if(slot > stackCapacity)
            {
                previous.next = added;
            }
            added.prev = previous;
            previous = added;
        }
        grown[stackCapacity - 1].next = grown[stackCapacity];
        stackArray = grown;
        stackCapacity = newCapacity;
    }

    /**
     * Builds 100 slots chained after a sentinel of index -1, and a separate chain of 100 in
     * reserveStack. The seed comes from the clock, and or-ing in 1 keeps it odd and so never 0,
     * the one seed the generator never leaves; one call to random advances it before first use.
     */
    FormulaInterpreter(Calculator calculator)
    {
        blankValue = new MatrixCell();
        isSuspended = false;
        evalFlags = 0;
        doubleBuf1 = null;
        doubleBuf2 = null;
        doubleBuf3 = null;
        doubleBuf4 = null;
        doubleBuf5 = null;
        intBuf1 = null;
        intBuf2 = null;
        intBuf3 = null;
        bufferCount = 0;
        arrayBuf5 = new Matrix();
        rangeCollector1 = null;
        rangeCollector2 = null;
        rangeCollector3 = null;
        rangeCollector4 = null;
        rangeCollector5 = null;
        rangeCollector6 = null;
        rangeCollector7 = null;
        rangeCollector8 = null;
        rangeCollector9 = null;
        rangeCollector10 = null;
        rangeCollector11 = null;
        rangeCollector12 = null;
        rangeCollector13 = null;
        numberCollector1 = null;
        numberCollector2 = null;
        numberCollector3 = null;
        numberCollector4 = null;
        numberCollector5 = null;
        numberCollector6 = null;
        numberCollector7 = null;
        numberCollector8 = null;
        numberCollector9 = null;
        numberCollector10 = null;
        numberCollector11 = null;
        numberCollector12 = null;
        refCollector1 = null;
        refCollector2 = null;
        refCollector3 = null;
        refCollector4 = null;
        refCollector5 = null;
        refCollector6 = null;
        refCollector7 = null;
        refCollector8 = null;
        refCollector9 = null;
        refCollector10 = null;
        refCollector11 = null;
        environment = calculator;
        evalContext = environment.owner.getCalendarSystem();
        CellRange sentinel = new CellRange(this, calculator.owner);
        bottomSentinel = sentinel;
        stackTop = sentinel;
        CellRange previous = sentinel;
        bottomSentinel.index = -1;
        int size = 100;
        CellRange[] slots = new CellRange[size];
        for(int slot = 0; slot < size; slot++)
        {
            CellRange created = new CellRange(this, calculator.owner);
            previous.next = created;
            slots[slot] = created;
            created.index = slot;
            created.prev = previous;
            previous = created;
        }
        CellRange reservePrevious = new CellRange(this, calculator.owner);
        CellRange[] reserve = new CellRange[size];
        for(int slot = 0; slot < size; slot++)
        {
            CellRange created = new CellRange(this, calculator.owner);
            reservePrevious.next = created;
            reserve[slot] = created;
            created.index = slot;
            created.prev = reservePrevious;
            reservePrevious = created;
        }
        stackArray = slots;
        stackCapacity = slots.length;
        reserveStack = reserve;
        numberBuf6 = new ExcelDate();
        numberBuf0 = new ExcelDate();
        numberBuf1 = new ExcelDate();
        numberBuf2 = new ExcelDate();
        numberBuf3 = new ExcelDate();
        numberBuf4 = new ExcelDate();
        numberBuf5 = new ExcelDate();
        arrayBuf0 = new Matrix();
        arrayBuf1 = new Matrix();
        arrayBuf2 = new Matrix();
        arrayBuf3 = new Matrix();
        arrayBuf4 = new Matrix();
        compareBuffer = new StringParser(environment.owner);
        regionHelper = new CriteriaMatcher(environment.owner);
        charBuffer = new TextBuffer();
        leftArea = new CellRange2();
        rightArea = new CellRange2();
        unionRanges = new MultiRange();
        scratchRanges = new MultiRange();
        arrayBuf6 = new Matrix();
        randomSeed = Math.abs((int)System.currentTimeMillis()) | 1;
        random();
    }

    /**
     * Interpreters are not copied; both Copyable methods throw.
     */
    @Override
    public Copyable newInstance(CopyInfo copyinfo)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void copy(CopySource source, CopyInfo copyinfo)
    {
        throw new UnsupportedOperationException();
    }

    /** Suspends the current cell and starts calculating a precedent cell. */
    final void pushCell(FormulaCell cell, boolean dereference) throws InterruptedException
    {
        if(cell.row == 2523 && cell.col == 3)
        {
            dereference = (!dereference ? 1 : 0) == 0;
        }
        // A frame is taken from freeFrames when one is free.
        CallFrame frame = this.freeFrames;
        if(frame != null)
        {
            this.freeFrames = frame.link;
        } else
        {
            frame = new CallFrame();
        }
        // The reader's position, depth, flags, handlers and open cached formulas are saved;
        // pendingStack is cleared so the precedent's popPending cannot reach the reader's entries.
        frame.cellRef = currentCell;
        frame.startRow = this.row;
        frame.startCol = column;
        frame.depthMark = dependencyDepth;
        frame.savedHasError = hasError;
        frame.cellValue = cell;
        frame.savedPending = pendingStack;
        pendingStack = null;
        frame.handler = cellHandler;
        frame.rangeHandler = rangeHandler;
        frame.savedNeedsRecalc = needsRecalc;
        frame.savedPendingRange = hasPendingRange;
        frame.dereference = dereference;
        frame.link = frameStack;
        frameStack = frame;
        // loadCurrentCell points the handlers at the precedent's first token, and runLoop
        // continues with the precedent in place of the reader.
        currentCell = cell;
        loadCurrentCell();
        // Headroom for the precedent's operands above the reader's.
        ensureCapacity();
    }

    void calculateAll() throws InterruptedException
    {
        stackTop = bottomSentinel;
        isStarted = true;
        while(this.nextCell != null)
        {
            // Interruption is only polled while ctrlDisabled is set.
            if(ctrlDisabled)
            {
                if(Thread.interrupted())
                {
                    throw new InterruptedException();
                }
            }
            FormulaCell cell = this.nextCell;
            if(cell.row == 12 && cell.col == 8)
            {
                int debug = 0;
                debug++;
            }
            currentCell = cell;
            this.nextCell = cell.nextCell;
            // Cells already calculated in this pass as a precedent are skipped.
            if(cell.getCalcStamp() < currentLevel)
            {
                cell.beginCalc();
                hasError = cell.isChanged();
                dependencyDepth = cell.getDepth();
                this.row = cell.row;
                column = cell.col;
                atArrayAnchor();
                sheetData = (worksheet = cell.sheet).book;
                AddinState formula = cell.state;
                // Without any of the flag bits 0x6001, a cell of depth other than 65535 starts
                // with its reference pass; a depth of 65535 is replaced by defaultErrorCode and
                // the value tokens run with checks on. With a flag bit set the value tokens always
                // run, and a VOLATILE formula depends on every pass.
                if((formula.flags & 0x6001) == 0)
                {
                    if(dependencyDepth != 65535)
                    {
                        needsRecalc = true;
                        (rangeHandler = formula.firstToken).evaluateReference(this);
                    } else
                    {
                        cell.setDepth(dependencyDepth = defaultErrorCode);
                        hasPendingRange = true;
                        (cellHandler = formula.firstToken).evaluate(this);
                    }
                } else
                {
                    if(dependencyDepth == 65535)
                    {
                        cell.setDepth(dependencyDepth = defaultErrorCode);
                    }
                    if((formula.flags & AddinState.VOLATILE) != 0)
                    {
                        dependencyDepth = currentLevel;
                    }
                    hasPendingRange = true;
                    (cellHandler = formula.firstToken).evaluate(this);
                }
                // The first token has run; runLoop finishes the cell and each precedent it
                // suspends for.
                runLoop();
            }
        }
    }

    /**
     * Evaluates one cell outside a pass with checks off, so every reference reads its stored
     * value; an interruption ends the evaluation and is not passed on. Depth 65535 and stamp 0
     * then make the next pass calculate the cell and give it defaultErrorCode as depth.
     */
    void evaluateCell(FormulaCell cell)
    {
        stackTop = bottomSentinel;
        hasPendingRange = false;
        isStarted = false;
        hasError = false;
        ctrlDisabled = false;
        nextCell = null;
        this.currentCell = cell;
        cell.beginCalc();
        row = cell.row;
        column = cell.col;
        atArrayAnchor();
        sheetData = (this.worksheet = cell.sheet).book;
        try
        {
            (cellHandler = cell.state.firstToken).evaluate(this);
            runLoop();
        }
        catch(InterruptedException e)
        {
        }
        cell.setDepth(65535);
        cell.setCalcStamp(0);
    }

    /**
     * Prepares the cell pushCell switched to as calculateAll prepares a cell, but only sets the
     * handlers for runLoop, since a token is running at this point. needsRecalc is set outright;
     * the reader's value was saved in its frame.
     */
    final void loadCurrentCell() throws InterruptedException
    {
        currentCell.beginCalc();
        hasError = currentCell.isChanged();
        dependencyDepth = currentCell.getDepth();
        this.row = currentCell.row;
        column = currentCell.col;
        atArrayAnchor();
        sheetData = (worksheet = currentCell.sheet).book;
        AddinState formula = currentCell.state;
        if((formula.flags & 0x6001) == 0)
        {
            if(dependencyDepth != 65535)
            {
                rangeHandler = formula.firstToken;
                cellHandler = null;
                needsRecalc = true;
            } else
            {
                currentCell.setDepth(dependencyDepth = defaultErrorCode);
                cellHandler = formula.firstToken;
                rangeHandler = null;
                needsRecalc = false;
                hasPendingRange = true;
            }
        } else
        {
            if(dependencyDepth == 65535)
            {
                currentCell.setDepth(dependencyDepth = defaultErrorCode);
            }
            if((formula.flags & AddinState.VOLATILE) != 0)
            {
                dependencyDepth = currentLevel;
            }
            cellHandler = formula.firstToken;
            rangeHandler = null;
            needsRecalc = false;
            hasPendingRange = true;
        }
    }

    /**
     * A cached formula already calculated in this pass is reused: outside a reference pass a copy
     * of its stored value is pushed, and its depth is merged. Otherwise the reader's handlers,
     * flags, depth and sheet go into a PendingEntry and the formula's own tokens run next on the
     * given sheet; popPending brings the reader back.
     */
    final void pushTemplate(CachedFormula template, SheetData sheet, boolean dereference)
    {
        if(template.getCalcStamp() >= currentLevel)
        {
            if(!needsRecalc)
            {
                (stackTop = stackTop.next).copyCellFrom((CellRange)template.value);
            }
            if(template.getDepth() > dependencyDepth)
            {
                dependencyDepth = template.getDepth();
            }
        } else
        {
            PendingEntry entry = this.freePending;
            if(entry != null)
            {
                this.freePending = entry.next;
            } else
            {
                entry = new PendingEntry();
            }
            entry.entry = template;
            entry.isCached = dereference;
            entry.savedCellHandler = cellHandler;
            entry.savedRangeHandler = rangeHandler;
            entry.savedNeedsRecalc = needsRecalc;
            entry.savedPendingRange = hasPendingRange;
            entry.savedDepth = dependencyDepth;
            entry.savedSheet = this.worksheet;
            // The depth starts over from the formula's own, 65535 becoming defaultErrorCode;
            // popPending merges the reader's depth back.
            dependencyDepth = template.getDepth();
            if(dependencyDepth == 65535)
            {
                template.setDepth(dependencyDepth = defaultErrorCode);
            }
            AddinState formula = (AddinState)template.getFormula();
            if((formula.flags & AddinState.VOLATILE) != 0)
            {
                dependencyDepth = currentLevel;
            }
            this.worksheet = sheet;
            sheetData = sheet.book;
            cellHandler = formula.firstToken;
            rangeHandler = null;
            needsRecalc = false;
            hasPendingRange = isStarted;
            entry.next = pendingStack;
            pendingStack = entry;
            ensureCapacity();
        }
    }

    final void restoreFrame() throws InterruptedException
    {
        CallFrame frame = frameStack;
        // The finished precedent may be the next cell in the chain; moving nextCell past it keeps
        // calculateAll from taking it again.
        if(currentCell == nextCell)
        {
            nextCell = currentCell.nextCell;
        }
        // The finished cell moves to list 1 for a depth below 2 and to list 2 otherwise; in the
        // reader's list it is inserted relative to the reader, in the other it is appended.
        recalcState.lists[currentCell.getListIndex()].remove(currentCell);
        byte listIndex = (byte)(dependencyDepth < 2 ? 1 : 2);
        if(listIndex == frame.cellRef.getListIndex())
        {
            recalcState.lists[listIndex].insert(frame.cellRef, currentCell);
        } else
        {
            recalcState.lists[listIndex].add(currentCell);
        }
        frameStack = frame.link;
        cellHandler = frame.handler;
        rangeHandler = frame.rangeHandler;
        pendingStack = frame.savedPending;
        currentCell = frame.cellRef;
        // The reader ends with hasError set when either the precedent or the reader itself had it
        // set.
        if(frame.savedHasError)
        {
            hasError = true;
        }
        // needsRecalc still belongs to the finished precedent here. A precedent that ran its value
        // tokens left its result on top: a reader that pushed a reference drops it, a reader that
        // wanted the value keeps it as its operand. A precedent finished in its reference pass
        // left nothing, so a value reader gets its stored value pushed.
        if(frame.dereference)
        {
            if(!needsRecalc)
            {
                stackTop = stackTop.prev;
            }
        } else if(needsRecalc)
        {
            CellRecord cellValue = frame.cellValue;
            if(((stackTop = stackTop.next).type = cellValue.type) != 2)
            {
                stackTop.number = cellValue.number;
            } else
            {
                stackTop.assign(cellValue);
            }
        }
        needsRecalc = frame.savedNeedsRecalc;
        hasPendingRange = frame.savedPendingRange;
        if(frame.depthMark > dependencyDepth)
        {
            dependencyDepth = frame.depthMark;
        }
        this.row = frame.startRow;
        column = frame.startCol;
        sheetData = (worksheet = currentCell.sheet).book;
        // An area scan the precedent interrupted resumes at the precedent's cell. Each finished
        // sheet of a 3D reference moves on to the next; a scan that suspends again leaves the
        // loop, and the new frame, now frameStack, takes the remaining sheets. For a plain area
        // both indexes are 0, so one finished scan ends the loop.
        if(frame.resumeSheet != null)
        {
            while(checkArea(frame.resumeSheet, frame.resumeRow, frame.resumeCol, frame.resumeFirstRow, frame.resumeFirstCol, frame.resumeLastRow, frame.resumeLastCol, frame.resumeIncomplete) && ++frame.sheetIndex <= frame.lastSheetIndex)
            {
                frame.resumeSheet = frame.resumeSheet.book.getSheet(frame.sheetIndex);
                frame.resumeRow = frame.resumeFirstRow;
                frame.resumeCol = frame.resumeFirstCol;
            }
            if(frame.sheetIndex <= frame.lastSheetIndex)
            {
                frameStack.sheetIndex = frame.sheetIndex;
                frameStack.lastSheetIndex = frame.lastSheetIndex;
            }
            // Cleared so a recycled frame never resumes an old scan.
            frame.resumeSheet = null;
        }
        frame.link = freeFrames;
        freeFrames = frame;
    }

    public void pushError(short code)
    {
        pushSlot().setError(code);
    }

    /**
     * Evaluates a formula as if at the given sheet and cell, outside the cell chain and with
     * checks off, running value tokens and any cached formulas they open until none remain. The
     * result is left on the stack top, and the caller's position, book, handler and flags come
     * back.
     */
    public void evaluateFormula(AddinState formula, SheetData sheet, int cellRow, int cellCol) throws InterruptedException
    {
        ensureCapacity();
        BiffBook savedBook = this.sheetData;
        SheetData savedSheet = this.worksheet;
        int savedRow = this.row;
        int savedColumn = column;
        boolean savedPendingRange = this.hasPendingRange;
        boolean savedStarted = isStarted;
        FormulaToken savedHandler = this.cellHandler;
        this.worksheet = sheet;
        this.sheetData = sheet.book;
        this.row = cellRow;
        column = cellCol;
        needsRecalc = false;
        isStarted = false;
        this.hasPendingRange = false;
        rangeHandler = null;
        (this.cellHandler = formula.firstToken).evaluate(this);
        while(true)
        {
            if(this.cellHandler != null)
            {
                this.cellHandler.evaluate(this);
                continue;
            }
            if(pendingStack == null)
            {
                break;
            }
            popPending();
        }
        this.cellHandler = savedHandler;
        isStarted = savedStarted;
        this.hasPendingRange = savedPendingRange;
        column = savedColumn;
        this.row = savedRow;
        this.worksheet = savedSheet;
        this.sheetData = savedBook;
    }

    void runLoop() throws InterruptedException
    {
        while(true)
        {
            if(currentCell.row == 37 && currentCell.col == 15 && worksheet.getName().equals("ERP_OUT_ASSEMBLYWORKACTIVIT_SUB"))
            {
                int debug = 0;
                debug++;
            }
            // Value tokens run first.
            while(cellHandler != null)
            {
                cellHandler.evaluate(this);
            }
            // Then reference tokens; a precedent switched to may bring value tokens, which start
            // the loop over.
            if(rangeHandler != null)
            {
                do
                {
                    rangeHandler.evaluateReference(this);
                } while(rangeHandler != null);
                if(cellHandler != null)
                {
                    continue;
                }
            }
            // The chain is done and no cached formula is open, so the current cell is finished.
            if(pendingStack == null)
            {
                CellRange result = stackTop;
                if(needsRecalc)
                {
                    // After a reference pass: when a precedent's depth is above the depth stored
                    // on the cell, the formula is evaluated for its value with checks off;
                    // otherwise the stored value stands and the cell is only stamped.
                    if(dependencyDepth > currentCell.getDepth())
                    {
                        hasPendingRange = false;
                        needsRecalc = false;
                        (cellHandler = currentCell.state.firstToken).evaluate(this);
                        continue;
                    }
                    if(hasError)
                    {
                        currentCell.markChanged();
                    }
                    currentCell.setCalcStamp(currentLevel);
                    currentCell.endCalc();
                    if(frameStack == null)
                    {
                        needsRecalc = false;
                        return;
                    }
                    restoreFrame();
                    continue;
                }
                // The top is dereferenced to a value; an empty result becomes 0, and so does a
                // result built on a circular read.
                result.resolveValue(this);
                if(result.isEmpty())
                {
                    result.emptyToZero();
                }
                if(circularRead && result.isError() && result.getErrorCode() == CIRCULAR)
                {
                    result.setNumber(0);
                }
                // Only number results reach the listener, and only when the book asks for change
                // notices.
                if(result.isNumber())
                {
                    if(this.sheetData.notifyChanges)
                    {
                        currentCell.getListener().valueChanged(currentCell, result);
                    }
                    if(hasError)
                    {
                        currentCell.markChanged();
                        // iterative calculation: stop converging once the change exceeds the limit
                        if(this.sheetData.iterate && !recalcState.notConverged)
                        {
                            // With maxChange 0.001, a stored 10 and a new 10.5 differ by 0.5 and
                            // mark the pass not converged while iterations remain; a stored value
                            // that is not a number always does.
                            if(currentCell.isNumber())
                            {
                                double change = result.number - currentCell.number;
                                if((change < 0.0 ? -change : change) > this.sheetData.maxChange && recalcState.iterationCount < this.sheetData.maxIterations)
                                {
                                    recalcState.notConverged = true;
                                }
                            } else
                            {
                                recalcState.notConverged = true;
                            }
                        }
                    }
                    currentCell.type = 1;
                    currentCell.number = result.number;
                } else
                {
                    if(hasError)
                    {
                        currentCell.markChanged();
                    }
                    currentCell.setValue(result);
                }
                // The depth found and the pass stamp go on the cell with its value.
                currentCell.setDepth(dependencyDepth);
                currentCell.setCalcStamp(currentLevel);
                currentCell.endCalc();
                if(frameStack == null)
                {
                    // A top-level cell whose depth reached 2 moves from the shallow list to the
                    // deep list; the stack and circularRead are reset for the next cell.
                    if(currentCell.getListIndex() == 1 && dependencyDepth >= 2)
                    {
                        recalcState.shallowCells.remove(currentCell);
                        recalcState.deepCells.add(currentCell);
                    }
                    stackTop = bottomSentinel;
                    circularRead = false;
                    return;
                }
                // A precedent is done; its reader continues.
                restoreFrame();
                continue;
            }
            // A cached formula's tokens are done; its reader continues.
            popPending();
        }
    }

    /**
     * Linear search of the open cached formulas, newest first.
     */
    boolean hasPending(CachedFormula template)
    {
        for(PendingEntry entry = this.pendingStack; entry != null; entry = entry.next)
        {
            if(entry.entry == template)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores the finished result into the template's value slot, with its depth cut to a char,
     * when the slot exists and no change was seen. The reader's handlers, flags and sheet then
     * come back and its saved depth is merged as a maximum.
     */
    void popPending()
    {
        PendingEntry entry = this.pendingStack;
        CachedFormula template = entry.entry;
        this.pendingStack = entry.next;
        if(template.value != null && !hasError)
        {
            ((CellRange)template.value).copyCellFrom(stackTop);
            template.setDepth((char)dependencyDepth);
            template.setState(0);
        }
        cellHandler = entry.savedCellHandler;
        hasPendingRange = entry.savedPendingRange;
        rangeHandler = entry.savedRangeHandler;
        needsRecalc = entry.savedNeedsRecalc;
        if(entry.savedDepth > dependencyDepth)
        {
            dependencyDepth = entry.savedDepth;
        }
        sheetData = (worksheet = entry.savedSheet).book;
        // A reader in its value pass keeps the result on top, dereferenced when the entry was made
        // with dereference set; a reader in its reference pass drops it.
        if(!needsRecalc)
        {
            if(entry.isCached)
            {
                stackTop.resolveValue(this);
            }
        } else
        {
            stackTop = stackTop.prev;
        }
        entry.next = freePending;
        freePending = entry;
    }

    /** Pops the top operand and dereferences both operands; true when neither is an error. */
    boolean isOverlapping()
    {
        CellRange right = stackTop;
        stackTop.resolveValue(this);
        (stackTop = stackTop.prev).resolveValue(this);
        // An error on the left stays as the result; an error on the right is copied down to the
        // left, now the top.
        if(!stackTop.isError())
        {
            if(!right.isError())
            {
                return true;
            }
            stackTop.copyCellFrom(right);
        }
        return false;
    }

    /**
     * Evaluates the operands at index and index + 1 into firstOperand and secondOperand. When the
     * second fails its state is copied into the first, the slot a result goes to; a failing first
     * stays as it is.
     */
    boolean tryPair(int index)
    {
        if((firstOperand = stackArray[index]).evaluate(this))
        {
            if((secondOperand = stackArray[index + 1]).evaluate(this))
            {
                return true;
            }
            firstOperand.copyCellFrom(secondOperand);
        }
        return false;
    }

    /**
     * Evaluates count consecutive operands from start; at the first failure the errors are spread
     * down so the operand at start holds the first error, and false is returned.
     */
    boolean checkAll(int count, int start)
    {
        for(int offset = 0; offset < count; offset++)
        {
            if(!stackArray[start + offset].evaluate(this))
            {
                propagateError(count, start);
                return false;
            }
        }
        return true;
    }

    /**
     * The text form of checkAll.
     */
    boolean checkAllPresent(int count, int start)
    {
        for(int offset = 0; offset < count; offset++)
        {
            if(!stackArray[start + offset].evaluateText(this))
            {
                propagateError(count, start);
                return false;
            }
        }
        return true;
    }

    /**
     * Looks at count slots upward from the top, the top and the popped operands above it, and
     * copies the first error found onto the top; with none the top is unchanged. After a binary
     * operator count 2 covers the left and then the right.
     */
    void setErrorFrom(int count)
    {
        CellRange operand = stackTop;
        while(true)
        {
            if(operand.isError())
            {
                stackTop.setError(operand.getErrorCode());
                return;
            }
            if(--count <= 0)
            {
                break;
            }
            operand = operand.next;
        }
    }

    /**
     * As setErrorFrom, with code as the fallback when no operand held an error.
     */
    void setErrorOnFirst(int count, short code)
    {
        setErrorFrom(count);
        if(!stackTop.isError())
        {
            stackTop.setError(code);
        }
    }

    /**
     * Walks from the last operand down to start; once an error is met its code is written into
     * every earlier slot until an earlier error takes over. Operands 1, #A, 3, #B end as #A, #A,
     * #B, #B, so the slot at start holds the first error.
     */
    void propagateError(int count, int start)
    {
        short code = 0;
        while(count-- > 0)
        {
            CellRange operand = stackArray[start + count];
            if(operand.isError())
            {
                code = operand.getErrorCode();
            }
            if(code != 0)
            {
                operand.setError(code);
            }
        }
    }

    /**
     * Feeds each stored cell of one area to collector. Rows past the sheet's row limit and columns
     * past a row's last stored column are cut off; these cuts and missing rows or cells set
     * truncated.
     */
    boolean collectArea(Aggregator collector, SheetData sheet, int firstRow, int firstCol, int lastRow, int lastCol, int resultIndex, boolean includeErrors)
    {
        if(sheet == null)
        {
            stackArray[resultIndex].setError((short)4);
            return false;
        }
        // An error cell ends the scan unless includeErrors is set: its code goes on the slot at
        // resultIndex and false is returned. A null sheet gives error 4 there.
        if(lastRow > sheet.getRowLimit())
        {
            lastRow = sheet.getRowLimit();
            truncated = true;
        }
        for(int rowIndex = firstRow; rowIndex <= lastRow; rowIndex++)
        {
            RowCells cellRow = sheet.getRow(rowIndex);
            if(cellRow != null)
            {
                int rowLastCol = lastCol;
                if(rowLastCol > cellRow.getLastCol())
                {
                    rowLastCol = cellRow.getLastCol();
                    truncated = true;
                }
                for(int colIndex = firstCol; colIndex <= rowLastCol; colIndex++)
                {
                    CellRecord cell = cellRow.getCell(colIndex);
                    if(cell != null)
                    {
                        if(cell.isError() && !includeErrors)
                        {
                            stackArray[resultIndex].setError(cell.getErrorCode());
                            return false;
                        }
                        collector.accumulate(environment.owner, cell);
                    } else
                    {
                        truncated = true;
                    }
                }
            } else
            {
                truncated = true;
            }
        }
        return true;
    }

    /**
     * Collects each operand from start to start + count - 1: single cells, areas, each area of a
     * multi-range, each sheet of a 3D range, the elements of a pending or array result, and plain
     * values. Without includeErrors the first error stops the call after being spread down to
     * start; with it errors are accumulated like other values. The collector's result goes to the
     * slot at start.
     */
    void collectValues(Aggregator collector, int count, int start, boolean includeErrors)
    {
        truncated = false;
        collector.reset();
nextOperand:
        for(int offset = 0; offset < count; offset++)
        {
            CellRange operand = stackArray[start + offset];
            if(operand.isSingleCell())
            {
                if(operand.sheet == null)
                {
                    operand.setError((short)4);
                    propagateError(count, start);
                    return;
                }
                CellRecord cell = operand.sheet.getCell(operand.getFirstRow(), operand.getFirstCol());
                if(cell != null)
                {
                    if(cell.isError() && !includeErrors)
                    {
                        operand.setError(cell.getErrorCode());
                        propagateError(count, start);
                        return;
                    }
                    collector.accumulate(environment.owner, cell);
                } else
                {
                    truncated = true;
                }
            } else if(operand.isArea())
            {
                if(!collectArea(collector, operand.sheet, operand.getFirstRow(), operand.getFirstCol(), operand.getLastRow(), operand.getLastCol(), start, includeErrors))
                {
                    propagateError(count, start);
                    return;
                }
            } else
            {
                if(operand.isMultiRange())
                {
                    for(int rangeIndex = 0; rangeIndex < operand.multiRange.size(); rangeIndex++)
                    {
                        CellRange2 area = operand.multiRange.get(rangeIndex);
                        if(!collectArea(collector, operand.multiRange.sourceSheet, area.getFirstRow(), area.getFirstCol(), area.getLastRow(), area.getLastCol(), start, includeErrors))
                        {
                            propagateError(count, start);
                            return;
                        }
                    }
                    continue nextOperand;
                }
                if(operand.isSheetRange())
                {
                    for(int sheetIndex = operand.firstSheet; sheetIndex <= operand.lastSheet; sheetIndex++)
                    {
                        if(!collectArea(collector, operand.table.getSheet(sheetIndex), operand.firstRow, operand.firstCol, operand.lastRow, operand.lastCol, start, includeErrors))
                        {
                            propagateError(count, start);
                            return;
                        }
                    }
                    continue nextOperand;
                }
                if(operand.isPending() || operand.isArrayResult())
                {
                    // A pending result is read from pendingValues, an array result from
                    // defaultValues.
                    Matrix matrix = operand.isPending() ? operand.pendingValues : operand.defaultValues;
                    int rowCount = matrix.getRowCount();
                    int colCount = matrix.getColumnCount();
                    for(int rowIndex = 0; rowIndex < rowCount; rowIndex++)
                    {
                        MatrixCell[] values = matrix.getRow(rowIndex);
                        for(int colIndex = 0; colIndex < colCount; colIndex++)
                        {
                            MatrixCell value = values[colIndex];
                            if(!includeErrors && value.isError())
                            {
                                operand.assign(value);
                                propagateError(count, start);
                                return;
                            }
                            collector.accumulate(environment.owner, value);
                        }
                    }
                    continue nextOperand;
                }
                if(operand.isError() && !includeErrors)
                {
                    propagateError(count, start);
                    return;
                }
                // A plain value is accumulated with this interpreter in place of the workbook
                // owner.
                collector.accumulate(this, operand);
            }
        }
        collector.finish(stackArray[start]);
    }

    /**
     * The number-only form of collectArea: numbers are added, error cells stop the scan, missing
     * cells are skipped, and the clipping sets no truncated flag.
     */
    boolean collectAreaNumbers(Accumulator collector, SheetData sheet, int firstRow, int firstCol, int lastRow, int lastCol, int resultIndex)
    {
        if(sheet == null)
        {
            stackArray[resultIndex].setError((short)4);
            return false;
        }
        if(lastRow > sheet.getRowLimit())
        {
            lastRow = sheet.getRowLimit();
        }
        for(int rowIndex = firstRow; rowIndex <= lastRow; rowIndex++)
        {
            RowCells cellRow = sheet.getRow(rowIndex);
            if(cellRow != null)
            {
                int rowLastCol = lastCol;
                if(rowLastCol > cellRow.getLastCol())
                {
                    rowLastCol = cellRow.getLastCol();
                }
                for(int colIndex = firstCol; colIndex <= rowLastCol; colIndex++)
                {
                    CellRecord cell = cellRow.getCell(colIndex);
                    if(cell != null)
                    {
                        if(cell.isNumber())
                        {
                            collector.add(cell.number);
                        } else
                        {
                            if(cell.isError())
                            {
                                stackArray[resultIndex].setError(cell.getErrorCode());
                                return false;
                            }
                            // Other cells count only when the current worksheet has transitionEval
                            // and evalFlags bit 0 is clear: text as 0, anything else as 1 when its
                            // number is non-zero and 0 otherwise.
                            if(worksheet.transitionEval && (evalFlags & 1) == 0)
                            {
                                if(cell.isText())
                                {
                                    collector.add(0.0);
                                } else
                                {
                                    collector.add(cell.number == 0.0 ? 0.0 : 1.0);
                                }
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Adds the numbers of count operands from start, with the cell rules of collectAreaNumbers for
     * references. Array elements that are neither numbers nor errors are skipped. The result goes
     * to the slot at start.
     */
    void collectNumbers(Accumulator collector, int count, int start)
    {
        collector.reset();
nextOperand:
        for(int offset = 0; offset < count; offset++)
        {
            CellRange operand = stackArray[start + offset];
            if(operand.isSingleCell())
            {
                if(operand.sheet == null)
                {
                    operand.setError((short)4);
                    propagateError(count, start);
                    return;
                }
                CellRecord cell = operand.sheet.getCell(operand.getFirstRow(), operand.getFirstCol());
                if(cell != null)
                {
                    if(cell.isNumber())
                    {
                        collector.add(cell.number);
                    } else
                    {
                        if(cell.isError())
                        {
                            operand.setError(cell.getErrorCode());
                            propagateError(count, start);
                            return;
                        }
                        if(worksheet.transitionEval && (evalFlags & 1) == 0)
                        {
                            if(cell.isText())
                            {
                                collector.add(0.0);
                            } else
                            {
                                collector.add(cell.number == 0.0 ? 0.0 : 1.0);
                            }
                        }
                    }
                }
            } else if(operand.isArea())
            {
                if(!collectAreaNumbers(collector, operand.sheet, operand.getFirstRow(), operand.getFirstCol(), operand.getLastRow(), operand.getLastCol(), start))
                {
                    propagateError(count, start);
                    return;
                }
            } else
            {
                if(operand.isMultiRange())
                {
                    for(int rangeIndex = 0; rangeIndex < operand.multiRange.size(); rangeIndex++)
                    {
                        CellRange2 area = operand.multiRange.get(rangeIndex);
                        if(!collectAreaNumbers(collector, operand.multiRange.sourceSheet, area.getFirstRow(), area.getFirstCol(), area.getLastRow(), area.getLastCol(), start))
                        {
                            propagateError(count, start);
                            return;
                        }
                    }
                    continue nextOperand;
                }
                if(operand.isNumber())
                {
                    collector.add(operand.number);
                } else
                {
                    if(operand.isSheetRange())
                    {
                        for(int sheetIndex = operand.firstSheet; sheetIndex <= operand.lastSheet; sheetIndex++)
                        {
                            if(!collectAreaNumbers(collector, operand.table.getSheet(sheetIndex), operand.firstRow, operand.firstCol, operand.lastRow, operand.lastCol, start))
                            {
                                propagateError(count, start);
                                return;
                            }
                        }
                        continue nextOperand;
                    }
                    if(operand.isPending() || operand.isArrayResult())
                    {
                        Matrix matrix = operand.isPending() ? operand.pendingValues : operand.defaultValues;
                        int rowCount = matrix.getRowCount();
                        int colCount = matrix.getColumnCount();
                        for(int rowIndex = 0; rowIndex < rowCount; rowIndex++)
                        {
                            MatrixCell[] values = matrix.getRow(rowIndex);
                            for(int colIndex = 0; colIndex < colCount; colIndex++)
                            {
                                MatrixCell value = values[colIndex];
                                if(value.isNumber())
                                {
                                    collector.add(value.number);
                                } else if(value.isError())
                                {
                                    operand.setError(value.getErrorCode());
                                    propagateError(count, start);
                                    return;
                                }
                            }
                        }
                        continue nextOperand;
                    }
                    // A literal that is not a number must evaluate to one; otherwise it keeps its
                    // error, or gets error 3, and the call stops.
                    if(!operand.evaluate(this))
                    {
                        if(!operand.isError())
                        {
                            operand.setError((short)3);
                        }
                        propagateError(count, start);
                        return;
                    }
                    collector.add(operand.number);
                }
            }
        }
        collector.finish(stackArray[start]);
    }

    /**
     * Arguments are counted from stackTop, which callFunction sets to an add-in's first argument,
     * so index 0 is that argument.
     */
    public Argument getArgument(int index)
    {
        return new Argument(stackArray[stackTop.index + index]);
    }

    public int getArgumentCount()
    {
        return argumentCount;
    }

    /**
     * Results overwrite stackTop, the first argument's slot, which callFunction leaves as the
     * result of the call.
     */
    public void setReturnValue(boolean value)
    {
        stackTop.setBoolean(value);
    }

    public void setReturnValue(double d)
    {
        stackTop.setNumber(d);
    }

    public void setReturnValue(short err)
    {
        stackTop.setError(err);
    }

    public void setReturnValue(String value)
    {
        stackTop.allocText(value.length()).setText(value);
    }

    /**
     * The characters are copied into a text buffer allocText sizes for length.
     */
    public void setReturnValue(StringBuffer stringbuffer)
    {
        int length = stringbuffer.length();
        stringbuffer.getChars(0, length, stackTop.allocText(length).chars, 0);
    }

    /**
     * Calls a function on nArgs operands from stackArray[first] on and leaves its result there. A
     * function called by name gets the stack top at its first argument, a built-in function at its
     * last. With keepTop the stack top is put back afterwards, for a call inside another function.
     */
    void callFunction(BaseFunction function, int nArgs, int first, boolean keepTop)
    {
        // With first 4 and three arguments a built-in function sees stackTop at slot 6 and an
        // add-in at slot 4; afterwards the top is slot 4, or the saved top with keepTop.
        CellRange savedTop = stackTop;
        if(function.isAddin())
        {
            stackTop = stackArray[first];
            argumentCount = nArgs;
            function.evaluate(this, nArgs);
        } else
        {
            stackTop = stackArray[first + nArgs - 1];
            if(function.varArgs)
            {
                function.evaluate(this, stackArray, first, nArgs);
            } else
            {
                function.evaluate(this, stackArray, first);
            }
        }
        stackTop = keepTop ? savedTop : stackArray[first];
    }

    /**
     * The count topmost operands are the arguments of a failed call: the first error among them
     * goes down to the first argument.
     */
    void markArgumentError(int count)
    {
        // With stackTop.index 7 and count 3 the arguments are slots 5 to 7.
        propagateError(count, stackTop.index - (count - 1));
    }

    /**
     * Drops the references to the book, cells, handlers and recalc state, and empties the text
     * buffer and caches.
     */
    void clearReferences()
    {
        sheetData = null;
        worksheet = null;
        nextCell = null;
        currentCell = null;
        rangeHandler = null;
        cellHandler = null;
        recalcState = null;
        charBuffer.clear();
        clearCaches();
    }

    private int cacheVersion = -1;
    private HashMap nameCache = new HashMap<>();
    private ArrayList pendingList = new ArrayList<>();
    private ArrayList historyList = new ArrayList<>();
    private int[] tokenBuffer = new int[25];

    /**
     * Each collection is emptied only when its field is not null; cacheVersion and tokenBuffer are
     * left as they are.
     */
    public void clearCaches()
    {
        if(historyList != null)
        {
            historyList.clear();
        }
        if(pendingList != null)
        {
            pendingList.clear();
        }
        if(nameCache != null)
        {
            nameCache.clear();
        }
    }
}
