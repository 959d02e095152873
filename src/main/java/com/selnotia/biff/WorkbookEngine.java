/*
 * Declares the calculation engine a workbook works through. It covers recalculation control, sheet
 * and range change notices, and the creation of events, cell results, views and layouts. It also
 * offers many ways to build an Evaluation from names, references, ranges or formula text. Workbook
 * implements it itself as a fallback, and otherwise obtains a separate engine on first use,
 * telling it its workbook through onWorkbookChanged. Settings move between engines as LoadOptions,
 * and copySettings is the one method with a default body.
 */
package com.selnotia.biff;

import com.selnotia.formula.CellRef;
import com.selnotia.picture.CellView;
import com.selnotia.chart.SheetInfo;
import com.selnotia.rangeops.FilterVisitor;
import com.selnotia.formula.LoadOptions;
import com.selnotia.util.ArrayValue;
import com.selnotia.util.CacheOwner;
import com.selnotia.util.CalendarSystem;
import com.selnotia.util.DefaultErrorType;
import com.selnotia.util.Matrix;
import com.selnotia.util.MatrixCell;
import com.selnotia.util.StringParser;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.XlsException;

/**
 * Manages a workbook's evaluation state and dependencies.
 */
public interface WorkbookEngine extends ArrayValue { 
    
    /**
     * Interface fields are static and final, so this is computed once, when the interface is
     * initialized, from CopyContext.getDefaultLevel().
     */
    public static final int defaultCalcLevel = CopyContext.getDefaultLevel();
    
    
    //################################
    //# Sheet calculation
    //################################

    public void awaitRecalc(BiffBook sheet, boolean forceTriggered, 
       boolean isResultListener) 
    throws InterruptedException;

    /**
     * Workbook forwards pause and resume to its engine only when that engine is a separate object;
     * otherwise they do nothing.
     */
    public void pauseRecalc();
    
    public void resumeRecalc();
    
    /**
     * Workbook's own version ignores the flag.
     */
    public void setAutoCalc(boolean autoCalc)
    throws InterruptedException;

    //################################
    //# Sheet events
    //################################

    public void onSheetChanged(BiffBook sheet);

    /**
     * These overloads may return null: Workbook's fallback returns null from all four, so callers
     * cannot count on getting a task.
     */
    public CalcTask createEvent(Evaluation source, SheetData address, int width, 
        int height, boolean invalidate);

    public CalcTask createEvent(Evaluation source, SheetData address, 
        int width, int height, boolean invalidate, boolean data);

    /**
     * The only createEvent overload that declares RangeException.
     */
    public CalcTask createEvent(String name, SheetData address, int width, int height, 
        boolean invalidate, CalendarSystem system) 
    throws RangeException;

    public CalcTask createEvent(Evaluation source, SheetData address, CellRef reference);

    public void onRangeChanged(BiffBook sheet, int row1, int col1, int row2, int col2, 
        int inserted, int shift, BiffBook target, int row3, int col3, int row4, int col4, 
        int row5, int col5, int flags);

    public void onEvent(SheetEvent event);

    public void onRowsChanged(BiffBook sheet, int[] rows);

    public void onRangeInvalidated(BiffBook sheet, int row, int col, int count);

    public void onLinkChanged(BiffBook sheet, BiffBook path, SheetData[] links); 

    public void flush();


    //################################    
    //# Formulas
    //################################

    /** Create a formula evaluator. */
    public Evaluation evaluateName(Matrix key)
    throws XlsException;

    //################################    
    //# Formatting
    //################################

    public CellRecord.Builder newResultBuilder();

    /**
     * Workbook's fallback builds the record from address and format alone, ignoring the lengths
     * and the source.
     */
    public CellRecord createResult(SheetData address, CellFormat format,
        int contentLength, int rowCount, Evaluation source);

    public String formatValue(int value, short format);

    public CellView createCellView(BiffBook sheet, short width, boolean invalidate);

    public SheetView createSheetView(BiffBook sheet);

    public CalcTask createPendingTask();

    public SheetInfo createSheetInfo(BiffBook sheet, 
        short numberFormat, boolean data);

    /**
     * Workbook.getEngine calls this once on each engine it creates, before storing the engine in
     * its volatile field for other threads to read.
     */
    public void onWorkbookChanged(Workbook workbook, CacheOwner context);

    public void onSheetDeactivated(BiffBook sheet);

    public void onSheetActivated(BiffBook book);

    /**
     * Workbook.removeSheet calls invalidateAll and then recalculate after taking a sheet out.
     */
    public void invalidateAll();


    //################################    
    //# Values    
    //################################

    /** Create a formula evaluator. */
    public Evaluation evaluateExpression(CellRange2 source);

    /** Create a formula evaluator. */
    public Evaluation evaluateAt(SheetData address, BiffBook book, CellRange2 range);

    /** Create a formula evaluator. */
    public Evaluation evaluateEvent(SheetEvent event);

    /** Create a formula evaluator. */
    public Evaluation evaluateRange(BiffBook book, BiffBook sheet, SheetEvent event);

    /**
     * Workbook's fallback throws RangeException with the UNSUPPORTED code here and from
     * evaluateFormula and evaluateFunction, while its other evaluate methods throw
     * UnsupportedOperationException.
     */
    public Evaluation evaluateRef(MatrixCell reference)
    throws RangeException ;


    //################################    
    //# Formulas
    //################################

    public Evaluation evaluateFormula(String formula, BiffBook cursor, SheetData address,
        int width, int height, int embed, short[] errors, CalendarSystem system)
    throws RangeException;

    public Evaluation evaluateFormula(StringParser formula, BiffBook book, SheetData address,
        int width, int height, int embed, short[] errors, CalendarSystem system)
    throws RangeException;

    public Evaluation evaluateFormula(StringParser formula, BiffBook book, 
        SheetData address, int width, int height, int embed, 
            short[] errors, CalendarSystem system, boolean relocate) 
    throws RangeException;

    public Evaluation evaluateFormula(StringParser formula, FormulaCaller caller, 
        BiffBook book, SheetData address, int width, int height, int embed, 
        short[] errors, CalendarSystem system)
    throws RangeException;

    public Evaluation evaluateFunction(TextBuffer formula, BiffBook book, SheetData address,
        int width, int height, int embed, short[] errors, CalendarSystem system)
    throws RangeException;

    public Evaluation evaluateFunction(TextBuffer formula, BiffBook book, CellRef reference, short[] errors, CalendarSystem system)
    throws RangeException;

    public void awaitRecalcAsync(BiffBook sheet, boolean forceTriggered, 
       boolean isResultListener) 
    throws InterruptedException;

    public void onCellPosition(SheetData cell, int oldrow, int oldcol);

    /**
     * Workbook forwards this only to a separate engine, which keeps it from calling itself.
     */
    public void recalculate();

    public TextBuffer createValue(Evaluation source, BiffBook book, 

        SheetData address, int contentLength, int valueOffset, CalendarSystem system);

    public TextBuffer createValue(Evaluation source, BiffBook book, SheetData address,
        int width, int height, CalendarSystem system, int flags, boolean loose);

    public TextBuffer createValue(Evaluation result, BiffBook book, CellRef reference,
        CalendarSystem system);

    /**
     * Declares two checked exception types, so callers must handle both.
     */
    public Dependent createReference(SheetData address, Evaluation source, boolean data, boolean convert) 
      throws DefaultErrorType, CellPropertyKeys;

    public Dependent createReference(BiffBook book, String reference, CellRange2 source);

    public SheetLayout getSheetLayout(BiffBook book);

    public SheetLayout getLayout(BiffBook book, LayoutFactory factory);
    
    public FilterVisitor getCalcInfo();

    public LoadOptions getSettings();

    /**
     * copySettings passes a null book here, so implementations must accept null as the second
     * argument.
     */
    public LoadOptions applySettings(LoadOptions preCode, BiffBook itr);

    /** Takes the settings of another engine (a copied workbook keeps its engine's settings). */
    default void copySettings(WorkbookEngine source, com.selnotia.util.CopyInfo copyInfo) {
        // When source.getSettings() returns null, as Workbook's does, null is passed on.
        applySettings(source.getSettings(), null);
    }

}
