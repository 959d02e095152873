/*
 * Puts a workbook, its drawing container (the view) and a cell editor behind one set of
 * spreadsheet operations: reading and writing files, editing cells and ranges, page and view
 * settings, sheets, names, hyperlinks, validation and pivot tables. Almost every public method
 * puts its work between refreshState, which locks the container, and releaseState in a finally
 * block, and these calls nest, so each lock taken must be matched by exactly one release.
 * Arguments are mostly checked through RangeCheck before the lock is taken, and runtime failures
 * from the edit state are often rethrown as SheetException. Most calls act on the container's
 * active sheet and selection, while sheet-indexed forms go through getSheetAt or getSheetAt2.
 * Reading clears the book through releaseRange, runs a package reader, records the source and runs
 * the load task; saving flushes and prunes the book's tables before a writer runs.
 */
package com.selnotia.sheet;

import com.selnotia.l.XmlWriter;
import com.selnotia.biff.ValidationRecord;
import com.selnotia.biff.PrintInfo;
import com.selnotia.pivot.PivotTable;
import com.selnotia.Sheet;
import com.selnotia.common.BadArgumentException;
import com.selnotia.common.BookSettings;
import com.selnotia.common.CompileOptions;
import com.selnotia.core.Messages;
import com.selnotia.core.FormatTable;
import com.selnotia.common.NameNotFoundException;
import com.selnotia.common.PrintFailedException;
import com.selnotia.common.RefBuffer;
import com.selnotia.sheet.SheetException;
import com.selnotia.common.SheetRangeException;
import com.selnotia.util.TextBuffer;
import com.selnotia.crypt.EncryptedPackageReader;
import com.selnotia.crypt.EncryptionBase;
import com.selnotia.crypt.EncryptedPackageWriter;
import com.selnotia.encryption.BinaryIo;
import com.selnotia.graphics.Bounds;
import com.selnotia.draw.FillPattern;
import com.selnotia.io.MemoryStream;
import com.selnotia.io.DirectoryEntry;
import com.selnotia.io.EntryStream;
import com.selnotia.io.InputSource;
import com.selnotia.io.OutputSink;
import com.selnotia.io.RandomAccessSource;
import com.selnotia.io.compound.CompoundFiles;
import com.selnotia.pkg.ZipPackage;
import com.selnotia.sheet.cell.Hyperlink;
import com.selnotia.sheet.cell.HyperlinkSet;
import com.selnotia.pivot.PivotAccess;
import com.selnotia.pivot.PivotManager;

import java.awt.Rectangle;
import java.awt.print.PrinterJob;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.print.attribute.PrintRequestAttributeSet;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * The engine keeps no cell data of its own. Its state is the view and editor it is attached to, a
 * reused text buffer and calc cursor, the drawing factory and pivot manager it makes when first
 * needed, and the reader mode flag. The book, the selection and the view settings are all reached
 * through container and editor.
 */
public class SheetEngine {

    /**
     * Set by attach. This is the view that owns the lock, the selection, the active sheet and the
     * book, so nearly every method depends on it being set.
     */
    transient DrawingContainer container;

    /**
     * Its getFormulaBuilder gives the SheetGroupEditor that getEditState returns for edits across
     * the selection; resolve also compares view targets against it.
     */
    transient CellEditor editor;

    /**
     * One buffer shared by all text getters. getTextBuffer clears it on each call, so a result
     * must be turned into a String before the next call reuses it; attach replaces it with a new
     * one.
     */
    transient TextBuffer textBuffer = new TextBuffer();

    /**
     * Cursor shared by both getSheetView forms and repositioned on each call; attach builds it
     * from the container's calc source.
     */
    transient SheetCalc calc;

    /**
     * Made on first use by getDrawingSheetFactory and dropped by clearDrawingFactory, so the next
     * call builds a new one.
     */
    transient DrawingFactory drawingFactory;

    /**
     * Made once, on the first getPivotAccess, and kept for as long as the engine lives.
     */
    private transient PivotManager pivotManager;

    private int savedRow = -1;

    private int savedCol = -1;

    /**
     * Gives a new engine over a fresh default book, just as the no-argument constructor does.
     */
    public static class Factory {
        public static SheetEngine create() {
            return new SheetEngine();
        }
    }

    /**
     * Chooses the XlsxReader mode for readFile and readStream: 2 while true, the default, and 0
     * after setInteractive(false). The simple readers use mode 1 whatever this holds.
     */
    private boolean compatMode = true;

    /**
     * Builds an engine over a new book with no book settings.
     */
    public SheetEngine() {
        this(null);
    }

    public SheetEngine(Workbook wb) {
       this(wb, null);
    }

    /**
     * A null book is replaced by a new WorkbookImpl built from co. A given book must be a
     * WorkbookImpl, since it is cast for the container, or a ClassCastException follows. The view
     * and the editor are created and wired between beginInit and endInit, and the container is
     * given its editor before attach runs.
     */
    public SheetEngine(Workbook wb, BookSettings co) {
        if (wb == null) {
            wb = new WorkbookImpl(co);
        }
        wb.beginInit();
        DrawingContainer container = new DrawingContainer(((WorkbookImpl) wb), null);
        CellEditor cellEditor = new CellEditor(container);
        container.setEditor(cellEditor);
        attach(container, cellEditor);
        wb.endInit();
    }

    /**
     * Wraps an existing view and editor; no book is created, and the container's book is the one
     * used.
     */
    public SheetEngine(DrawingContainer container, CellEditor editor) {
        attach(container, editor);
    }

    /**
     * Binds this engine to the view: the container is told its engine is now this one, and the
     * text buffer and calc cursor are made anew from the container's calc source, so nothing tied
     * to an earlier container is reused. The drawing factory and pivot manager are left as they
     * are.
     */
    public void attach(DrawingContainer container, CellEditor editor) {
        this.container = container;
        this.container.setEngine(this);
        this.editor = editor;
        this.textBuffer = new TextBuffer();
        this.calc = new SheetCalc(container.getCalcSource());
    }

    /**
     * The column is checked before the lock is taken, so a bad index throws without locking; the
     * page break is added to the active sheet.
     */
    public void addColBreak(int col) throws SheetException {
        RangeCheck.checkCol(col);
        try {
            refreshState();
            this.getWorkbookSheet().addColPageBreak(col);
        } finally {
            releaseState();
        }
    }

    /**
     * Adds a drawing object of type objType, anchored by the two corner coordinates, to the active
     * sheet and returns it.
     */
    public ShapeNode addShape(short objType, double objectX1, double objectY1, double objectX2, double objectY2)
            throws SheetException {
        refreshState();
        try {
            return this.getWorkbookSheet().addGRObject(objType, objectX1, objectY1, objectX2, objectY2);
        } finally {
            releaseState();
        }
    }

    /**
     * Object type 7 is what both addImage forms create; this form gives the new object the image
     * bytes directly.
     */
    public ShapeNode addImage(double objectX1, double objectY1, double objectX2, double objectY2, byte[] sourceImageData)
            throws SheetException {
        refreshState();
        try {
            ShapeNode image = this.getWorkbookSheet().addGRObject((short) 7, objectX1, objectY1, objectX2, objectY2);
            image.setImageData(sourceImageData);
            return image;
        } finally {
            releaseState();
        }
    }

    public ShapeNode addImage(double objectX1, double objectY1, double objectX2, double objectY2, String imageFileName)
            throws SheetException {
        refreshState();
        try {
            ShapeNode image = this.getWorkbookSheet().addGRObject((short) 7, objectX1, objectY1, objectX2, objectY2);
            try {
                image.setImageFile(imageFileName);
            } catch (SheetException e) {
                // a file that can't be read leaves no picture without an image behind
                this.getWorkbookSheet().removeGRObject(image);
                throw e;
            }
            return image;
        } finally {
            releaseState();
        }
    }

    /**
     * Works like addColBreak, adding a row page break to the active sheet after the row is
     * checked.
     */
    public void addRowBreak(int row) throws SheetException {
        RangeCheck.checkRow(row);
        try {
            refreshState();
            this.getWorkbookSheet().addRowPageBreak(row);
        } finally {
            releaseState();
        }
    }

    /**
     * The title is set on the view (container), under the lock.
     */
    public void setTitle(String title) throws SheetException {
        try {
            refreshState();
            container.setTitle(title);
        } finally {
            releaseState();
        }
    }

    /**
     * borderStyle may use only its low three bits and must set at least one of them, so values 1
     * to 7 pass, while 0 and 8 throw BadArgumentException. The region edit goes through the edit
     * state with code 6, and runtime failures are rethrown as SheetException.
     */
    public void setBorders(int row1, int col1, int row2, int col2, short borderStyle) throws SheetException {
        RangeCheck.checkRange(row1, col1, row2, col2);
        refreshState();
        try {
            if ((borderStyle & 7) == 0 || (borderStyle & ~7) != 0) {
                throw new BadArgumentException();
            }
            this.getEditState().applyRegionEdit(row1, col1, row2, col2, false, (short) 6, borderStyle, true);
        } catch (RuntimeException rex) {
            throw new SheetException(rex);
        } finally {
            releaseState();
        }
    }

    /**
     * Uses copy flag 7; because 7 & 3 is 3, not 2, the source book is not recalculated before the
     * copy.
     */
    public void copyRangeFromSheetDefault(int sheet, int row1, int col1, int row2, int col2, SheetEngine srcEngine,
                                           int srcSheet, int srcRow1, int srcCol1, int srcRow2, int srcCol2)
            throws SheetException {
        copyRangeFromSheet(sheet, row1, col1, row2, col2, srcEngine, srcSheet, srcRow1, srcCol1, srcRow2, srcCol2,
                (short) 7);
    }

    /**
     * Uses copy flag 7 for a copy between the active sheets of the two engines, so no
     * recalculation of the source book runs first.
     */
    public void copyRangeFromDefault(int row1, int col1, int row2, int col2, SheetEngine srcEngine, int srcRow1,
                                      int srcCol1, int srcRow2, int srcCol2) throws SheetException {
        copyRangeFrom(row1, col1, row2, col2, srcEngine, srcRow1, srcCol1, srcRow2, srcCol2, (short) 7);
    }

    /**
     * Both rectangles are checked inside the try, after the lock is taken, so a bad range still
     * releases the lock. A copy within the same engine goes through the edit state's pasteRange.
     * From another engine, that engine's active sheet is the source, and the source engine stays
     * locked while the copy runs.
     */
    public void copyRangeFrom(int row1, int col1, int row2, int col2, SheetEngine srcEngine, int srcRow1, int srcCol1,
                               int srcRow2, int srcCol2, short copyFlag) throws SheetException {
        refreshState();
        try {
            RangeCheck.checkRange(row1, col1, row2, col2);
            RangeCheck.checkRange(srcRow1, srcCol1, srcRow2, srcCol2);
            RangeRect toRange = new RangeRect(row1, col1, row2, col2);
            RangeRect fromRange = new RangeRect(srcRow1, srcCol1, srcRow2, srcCol2);
            // Within one engine the source engine is not locked a second time; the edit state
            // pastes fromRange onto toRange in the active sheet.
            if (this == srcEngine) {
                this.getEditState().pasteRange(toRange, fromRange, (short) 6, false, copyFlag);
            } else {
                srcEngine.refreshState();
                try {
                    Sheet srcSheet = srcEngine.getWorkbook().getSheet(srcEngine.getSheetNumber());
                    // When the low two bits of copyFlag are 2 (for example 6), a pending
                    // recalculation of the source book runs first, so the copy reads recalculated
                    // results; flags 7 and 3 skip this.
                    if ((copyFlag & 3) == 2) {
                        Workbook workBook = srcSheet.getBook();
                        if (workBook.isRecalcPending()) {
                            workBook.recalc();
                        }
                    }
                    this.getWorkbookSheet().copyRange(toRange, srcSheet, fromRange, null, (short) 15, false, copyFlag,
                            false);
                } finally {
                    srcEngine.releaseState();
                }
            }
        } finally {
            releaseState();
        }
    }

    /**
     * Locks this engine and then the source engine, both before the try, and releases them in the
     * same order; when srcEngine is this, the one container is locked and released twice. Sheets
     * are chosen by index, so neither active sheet matters. This copy passes 6 where copyRangeFrom
     * passes 15.
     */
    public void copyRangeFromSheet(int sheet, int row1, int col1, int row2, int col2, SheetEngine srcEngine,
                                    int srcSheet, int srcRow1, int srcCol1, int srcRow2, int srcCol2,
                                    short copyFlag) throws SheetException {
        refreshState();
        srcEngine.refreshState();
        try {
            Sheet toSheet = this.getSheetAt(sheet);
            Sheet fromSheet = srcEngine.getSheetAt(srcSheet);
            RangeCheck.checkRange(row1, col1, row2, col2);
            RangeCheck.checkRange(srcRow1, srcCol1, srcRow2, srcCol2);
            RangeRect toRange = new RangeRect(row1, col1, row2, col2);
            RangeRect fromRange = new RangeRect(srcRow1, srcCol1, srcRow2, srcCol2);
            if ((copyFlag & 3) == 2) {
                Workbook workBook = fromSheet.getBook();
                if (workBook.isRecalcPending()) {
                    workBook.recalc();
                }
            }
            toSheet.copyRange(toRange, fromSheet, fromRange, null, (short) 6, false, copyFlag, false);
        } finally {
            releaseState();
            srcEngine.releaseState();
        }
    }

    /**
     * Hands rowText to the book's setRowText while the lock is held.
     */
    public void setRowText(String rowText) throws SheetException {
        try {
            refreshState();
            this.getWorkbookBase().setRowText(rowText);
        } finally {
            releaseState();
        }
    }

    /**
     * The range and flags are checked before locking. The edit state's deleteCells then gets the
     * range with flags and flag, and runtime failures are rethrown as SheetException.
     */
    public void setRangeStyleFlags(int row1, int col1, int row2, int col2, short flags, boolean flag)
            throws SheetException {
        RangeCheck.checkRange(row1, col1, row2, col2);
        RangeCheck.checkFlags(flags);
        refreshState();
        try {
            this.getEditState().deleteCells(row1, col1, row2, col2, flags, flag);
        } catch (RuntimeException re) {
            throw new SheetException(re);
        } finally {
            releaseState();
        }
    }

    /**
     * Inserts count sheets into the book at insertAt, after setting the high bit of the book's
     * change flags. Every sheet-structure change in this class sets that bit first.
     */
    public void insertRows(int insertAt, int count) throws SheetException {
        refreshState();
        try {
            // insertAt may be any sheet or the sheet count, which appends; a count below 1 throws
            // SheetRangeException.
            if (insertAt < 0 || insertAt > this.getWorkbookBase().getSheetCount() || count < 1) throw new SheetRangeException();
            this.getWorkbookBase().setChangeFlags(Integer.MIN_VALUE);
            this.getWorkbookBase().insertSheets(insertAt, count);
        } finally {
            releaseState();
        }
    }

    /**
     * Refreshes the view without taking the lock; refreshView does the same while holding it.
     */
    public void refresh() {
        container.refresh();
    }

    /**
     * Runtime failures from the edit state are rethrown as SheetException, so callers deal with
     * one checked type.
     */
    public void resetFilter() throws SheetException {
        refreshState();
        try {
            this.getEditState().resetFilter();
        } catch (RuntimeException re) {
            throw new SheetException(re);
        } finally {
            releaseState();
        }
    }

    /**
     * Like resetFilter, but reapplies the active sheet's filter through the edit state.
     */
    public void reapplyFilter() throws SheetException {
        refreshState();
        try {
            this.getEditState().reapplyFilter();
        } catch (RuntimeException re) {
            throw new SheetException(re);
        } finally {
            releaseState();
        }
    }

    /**
     * Bits 0x30 are masked off before the flag check, so they may be set freely. Flags 1 and 4
     * need editor state 32, and every other value needs state 64; without it the call fails with
     * code 30. The selection must hold exactly one range, or the call fails with code 14, and that
     * range goes to insertCells with the full flags. Example: copyRows passes 3, which needs state
     * 64 and a single selected cell.
     */
    public void setPageSetup(short flags) throws SheetException {
        RangeCheck.checkFlags((short) (flags & ~0x30));
        refreshState();
        int fitSheet = flags != 1 && flags != 4 ? 0 : 1;
        try {
            if (!this.getEditor().hasState(fitSheet != 0 ? 32 : 64)) {
                fail((short) 30);
            } else if (this.getDocRange().getRangeCount() != 1) {
                fail((short) 14);
            } else {
                RangeRef rangeRef = this.getDocRange().getRange(0);
                this.getEditState().insertCells(rangeRef.getRow1(), rangeRef.getCol1(), rangeRef.getRow2(),
                        rangeRef.getCol2(), flags, false);
            }
        } catch (RuntimeException re) {
            throw new SheetException(re);
        } finally {
            releaseState();
        }
    }

    /**
     * Takes no lock. A chart sheet is printed by its chart's printer, and a chart sheet without a
     * chart object fails with code 21. Any other sheet prints through a SheetPrinter over the
     * view, which is the only path that uses pattrs; its PrintFailedException is rethrown as
     * SheetException.
     */
    public void print(boolean showDialog, PrinterJob printJob, PrintRequestAttributeSet pattrs) throws SheetException {
        SheetModel sheet = this.getSheetModel();
        if (sheet.isChartSheet()) {
            ChartObject chartObj = sheet.getChart();
            if (chartObj == null) {
                throw new SheetException((short) 21);
            }
            chartObj.getChart().getPrinter().print(showDialog, printJob);
        } else {
            try {
                new SheetPrinter(container, false, printJob).print(showDialog, pattrs);
            } catch (PrintFailedException ae) {
                throw new SheetException(ae);
            }
        }
    }

    /**
     * The cell rectangle is checked before locking and the sheet span after. A FindResult over the
     * book then searches for toFind with flags, with true and false passed as its last two
     * arguments.
     */
    public FindResult searchAll(int sheet1, int row1, int col1, int sheet2, int row2, int col2,
                             String toFind, int flags) throws SheetException {
        RangeCheck.checkRange(row1, col1, row2, col2);
        refreshState();
        try {
            this.checkRange(sheet1, sheet2);
            return new FindResult(this.getWorkbookImpl(), sheet1, row1, col1, sheet2, row2, col2)
                    .find(toFind, flags, true, false);
        } finally {
            releaseState();
        }
    }

    /**
     * Limits the search to the active sheet between the given corners and goes through searchAll.
     */
    public FindResult searchFirst(int row1, int col1, int row2, int col2, String toFind, int flags)
            throws SheetException {
        // a start below or right of the end (WorkBook's used area; -1 on an empty sheet) has no cell to find
        if (row1 > row2 || col1 > col2)
            return null;
        refreshState();
        try {
            return this.searchAll(this.getSheetNumber(), row1, col1, this.getSheetNumber(), row2, col2, toFind,
                    flags);
        } finally {
            releaseState();
        }
    }

    /**
     * Writes the reference text of the cell address, not the cell's contents, into the shared
     * buffer through RangeCheck.formatCellRef; includeHiddenRC is passed for both of its boolean
     * options.
     */
    public String getDisplayText(int row, int col, boolean includeHiddenRC) throws SheetException {
        RangeCheck.checkCell(row, col);
        refreshState();
        try {
            TextBuffer buffer = this.getTextBuffer();
            RangeCheck.formatCellRef(row, col, includeHiddenRC, includeHiddenRC, buffer);
            return buffer.toString();
        } finally {
            releaseState();
        }
    }

    /**
     * The name is resolved against the active sheet and active cell with the book's compile
     * options. An unknown name throws NameNotFoundException, and a name whose formula gives no
     * range fails with code 7.
     */
    public CellRange getNamedRange(String namedRangeName) throws SheetException {
        refreshState();
        try {
            WorkbookImpl workBook = this.getWorkbookImpl();
            NameFormula namedRangeFormula = workBook.formulaParser.getNameResolver().resolve(namedRangeName,
                    this.getSheetModel(), this.getActiveRow(), this.getActiveCol(), false,
                    workBook.getLocaleSettings().getCompileOptions(536870912));
            if (namedRangeFormula == null) {
                throw new NameNotFoundException();
            }
            CellRange rangeRet = namedRangeFormula.getRange();
            if (rangeRet == null) {
                throw new SheetException((short) 7);
            }
            return rangeRet;
        } finally {
            releaseState();
        }
    }

    /**
     * No argument may be negative, rows are limited to a count of 1073741824 and columns to 32768,
     * and a breach fails with code 7. With both counts zero the panes are unfrozen. Otherwise a
     * zero count keeps the view's current top row or left column and passes 0 as its end. Example:
     * topRow 2, leftCol 1, rowCount 3 and colCount 0 freeze from row 2 to 5, from the view's left
     * column, with column end 0.
     */
    public void setFreezePanes(int topRow, int leftCol, int rowCount, int colCount, boolean clearLater) throws SheetException {
        refreshState();
        try {
            if (topRow < 0 || rowCount < 0 || rowCount > 1073741824 || leftCol < 0 || colCount < 0 || colCount > 32768) {
                fail((short) 7);
            }
            if (rowCount <= 0 && colCount <= 0) {
                container.unfreezePanes();
            } else {
                container.freezePanes(rowCount != 0 ? topRow : this.getViewSettings().getTopRow(),
                        colCount != 0 ? leftCol : this.getViewSettings().getLeftCol(),
                        rowCount != 0 ? rowCount + topRow : 0,
                        colCount != 0 ? colCount + leftCol : 0, clearLater);
            }
        } finally {
            releaseState();
        }
    }

    /**
     * Gives the view's active column even when nothing is selected; getActiveColumn checks for a
     * selection first.
     */
    public int getActiveCol() {
        refreshState();
        try {
            return container.getActiveCol();
        } finally {
            releaseState();
        }
    }

    /**
     * Gives the view's active row without checking the selection; getOutlineCount is the form that
     * checks.
     */
    public int getActiveRow() {
        refreshState();
        try {
            return container.getActiveRow();
        } finally {
            releaseState();
        }
    }

    /**
     * Takes no lock and reads the book straight from the view.
     */
    public Workbook getWorkbook() {
        return container.getWorkbook();
    }

    public SheetEngine asEngine() {
        return this;
    }

    /**
     * Returns the view's display options, which also hold the format table that getRowFromSheet
     * hands out.
     */
    public DisplayOptions getOptions() {
        refreshState();
        try {
            return this.container.getOptions();
        } finally {
            releaseState();
        }
    }

    /**
     * Builds a snapshot of the selection's format from the edit state. A SheetException while
     * building it gives null instead of being thrown.
     */
    public CellFormat getCurrentFormat() {
        try {
            refreshState();
            return new CellFormat(this.getEditState());
        } catch (SheetException ae) {
            return null;
        } finally {
            releaseState();
        }
    }

    /**
     * Reads the book's format over the block, using the active sheet's number for both ends of the
     * sheet span; copyRows gets its header and key-cell formats this way.
     */
    public CellFormat getFormatRange(int row1, int col1, int row2, int col2) throws SheetException {
        refreshState();
        int sheetNumber = getWorkbookSheet().getSheetNumber();
        try {
            return this.getWorkbookBase().getCellFormat(sheetNumber, row1, col1, sheetNumber, row2, col2);
        } finally {
            releaseState();
        }
    }

    /**
     * Throws NoActiveCellException when the selection holds no range, then gives the active
     * column.
     */
    public int getActiveColumn() throws SheetException {
        refreshState();
        try {
            this.checkDocRange();
            return this.getActiveCol();
        } finally {
            releaseState();
        }
    }

    /**
     * Checks the column before locking, then reads its outline level from the active sheet.
     */
    public int getColOutlineLevel(int col) throws SheetException {
        RangeCheck.checkCol(col);
        refreshState();
        try {
            return this.getWorkbookSheet().getColOutlineLevel(col);
        } finally {
            releaseState();
        }
    }

    /**
     * Checks the column before locking, then reads its width from the active sheet.
     */
    public int getColWidth(int col) throws SheetException {
        RangeCheck.checkCol(col);
        refreshState();
        try {
            return this.getWorkbookSheet().getColWidth(col);
        } finally {
            releaseState();
        }
    }

    /**
     * Copies only the first getCount items of the list into an array of exactly that length,
     * leaving out any unused tail of the backing array.
     */
    private RangeRef[] toRangeArray(RangeRect.RangeList rects) {
        int count = rects.getCount();
        RangeRef[] ranges = new RangeRef[count];
        System.arraycopy(rects.getItems(), 0, ranges, 0, count);
        return ranges;
    }

    /**
     * Top of the book's selection info; defineNameAtSelection pairs it with getSelectionLeft.
     */
    public int getSelectionTop() {
        refreshState();
        try {
            return this.getWorkbookBase().getSelectionInfo().top;
        } finally {
            releaseState();
        }
    }

    public int getSelectionLeft() {
        refreshState();
        try {
            return this.getWorkbookBase().getSelectionInfo().left;
        } finally {
            releaseState();
        }
    }

    /**
     * The book turns txt into formula text relative to the active cell.
     */
    public String getFormulaText(String txt) throws SheetException {
        refreshState();
        try {
            return this.getWorkbookBase().getFormulaText(txt, this.getActiveRow(), this.getActiveCol());
        } finally {
            releaseState();
        }
    }

    /**
     * index counts from 1: 1 reads name entry 0, and 0 or any value above the name count throws
     * BadArgumentException. A name owned by a sheet comes back qualified, so Total on Sheet2
     * becomes Sheet2!Total, while a book-level name is returned bare.
     */
    public String getSheetRefName(int index) throws SheetException {
        refreshState();
        try {
            if (index <= 0 || index > this.getWorkbookBase().getNameCount()) {
                throw new BadArgumentException();
            }
            NameEntry entry = this.getWorkbookImpl().getNameEntry(index - 1);
            String sret = entry.getName();
            SheetModel owner = entry.sheet;
            if (owner != null) {
                sret = owner.getName() + "!" + sret;
            }
            return sret;
        } finally {
            releaseState();
        }
    }

    /**
     * Returns the book's name count, the same bound getSheetRefName checks its index against;
     * getRecordCount gives the number of sheets.
     */
    public int getSheetCount() {
        refreshState();
        try {
            return this.getWorkbookBase().getNameCount();
        } finally {
            releaseState();
        }
    }

    /**
     * Returns the builder of the drawing factory cast to DrawingBuilder; a builder of any other
     * class throws ClassCastException.
     */
    public DrawingBuilder getDrawingBuilder() {
        refreshState();
        try {
            return (DrawingBuilder) this.getDrawingSheetFactory().getBuilder();
        } finally {
            releaseState();
        }
    }

    /**
     * First drawing object of the active sheet.
     */
    public ShapeNode getFirstShape() {
        refreshState();
        try {
            return this.getWorkbookSheet().getFirstGRObject();
        } finally {
            releaseState();
        }
    }

    /**
     * Gives the cell's formatted text through formattedTextOf, which checks the address before
     * reading.
     */
    public String getText(int row, int col) throws SheetException {
        refreshState();
        try {
            return this.formattedTextOf(this.getWorkbookSheet(), row, col);
        } finally {
            releaseState();
        }
    }

    /**
     * Returns the cell's formula text through textOf, compiled with the book's locale options.
     */
    public String getFormattedText(int row, int col) throws SheetException {
        refreshState();
        try {
            return this.textOf(this.getWorkbookSheet(), row, col,
                    this.getWorkbook().getLocaleSettings().getCompileOptions(536870912));
        } finally {
            releaseState();
        }
    }

    /**
     * Works like getFormattedText on any sheet; a bad sheet index throws BadArgumentException.
     */
    public String getFormattedTextAt(int sheet, int row, int col) throws SheetException {
        refreshState();
        try {
            return this.textOf(getSheetAt(sheet), row, col,
                    this.getWorkbook().getLocaleSettings().getCompileOptions(536870912));
        } finally {
            releaseState();
        }
    }

    /**
     * Returns the book's row count, read while the lock is held.
     */
    public int getLastRowCount() {
        refreshState();
        try {
            return this.getWorkbookBase().getRowCount();
        } finally {
            releaseState();
        }
    }

    public double getZoomValue() {
        refreshState();
        try {
            return this.getWorkbookBase().getZoom();
        } finally {
            releaseState();
        }
    }

    /**
     * Last column of the active sheet.
     */
    public int getLastCol() {
        refreshState();
        try {
            return this.getWorkbookSheet().getLastCol();
        } finally {
            releaseState();
        }
    }

    /**
     * The row is checked before the lock is taken; the last column of that row comes from the
     * active sheet.
     */
    public int getLastColForRow(int row) throws SheetException {
        RangeCheck.checkRow(row);
        refreshState();
        try {
            return this.getWorkbookSheet().getLastColForRow(row);
        } finally {
            releaseState();
        }
    }

    /**
     * Last row of the active sheet.
     */
    public int getLastRow() {
        refreshState();
        try {
            return this.getWorkbookSheet().getLastRow();
        } finally {
            releaseState();
        }
    }

    /**
     * Locks the view and is paired with releaseState, usually in a finally block. Calls nest
     * (getFormulaText calls getActiveRow, which locks again), so on every path each lock must be
     * balanced by exactly one release.
     */
    public void refreshState() {
        container.lock();
    }

    /**
     * Gives the position of col in the active sheet's column page breaks, through indexOf on the
     * break list.
     */
    public int getRowOutline(int col) throws SheetException {
        RangeCheck.checkCol(col);
        refreshState();
        try {
            return this.getPageSettings().getColBreaks().indexOf(col);
        } finally {
            releaseState();
        }
    }

    /**
     * Gives the position of row in the active sheet's row page breaks, through indexOf on the
     * break list.
     */
    public int getRowFlag(int row) throws SheetException {
        RangeCheck.checkRow(row);
        refreshState();
        try {
            return this.getPageSettings().getRowBreaks().indexOf(row);
        } finally {
            releaseState();
        }
    }

    /**
     * Reads a cell's number on any sheet, with the sheet cast to SheetModel; the cell is checked
     * before locking.
     */
    public double getValueAt(int sheetnumber, int row, int col) throws SheetException {
        RangeCheck.checkCell(row, col);
        refreshState();
        try {
            return ((SheetModel) this.getSheetAt(sheetnumber)).getNumber(row, col, true);
        } finally {
            releaseState();
        }
    }

    /**
     * Reads the number of a cell on the active sheet, passing true to getNumber just as the other
     * number getters do.
     */
    public double getNumber(int row, int col) throws SheetException {
        RangeCheck.checkCell(row, col);
        refreshState();
        try {
            return this.getSheetModel().getNumber(row, col, true);
        } finally {
            releaseState();
        }
    }

    /**
     * Needs a selection; reads the active cell's number on the active sheet.
     */
    public double getActiveNumber() throws SheetException {
        refreshState();
        try {
            this.checkDocRange();
            return this.getSheetModel().getNumber(this.getActiveRow(), this.getActiveCol(), true);
        } finally {
            releaseState();
        }
    }

    /**
     * Returns the number of sheets in the book.
     */
    public int getRecordCount() {
        refreshState();
        try {
            return this.getWorkbookBase().getSheetCount();
        } finally {
            releaseState();
        }
    }

    /**
     * Reads palette entry 8 + styleCode, so styleCode 0 gives entry 8 and 56 gives entry 64.
     */
    public int getStyleIndex(int styleCode) throws SheetException {
        refreshState();
        try {
            return this.getWorkbookImpl().getPalette().getColor(8 + styleCode);
        } finally {
            releaseState();
        }
    }

    /**
     * The book gives the active sheet's caption text using its locale compile options.
     */
    public String getCaption() throws SheetException {
        refreshState();
        try {
            return this.getWorkbookImpl().getCaption(this.getSheetModel(),
                    this.getWorkbook().getLocaleSettings().getCompileOptions(536870912));
        } finally {
            releaseState();
        }
    }

    /**
     * This page-setup getter and the ones that follow it read the active sheet's print info, so
     * switching sheets changes what they report.
     */
    public double getMarginLeft() {
        refreshState();
        try {
            return this.getPageSettings().getMarginLeft();
        } finally {
            releaseState();
        }
    }

    public String getHeaderText() {
        refreshState();
        try {
            return this.getPageSettings().getHeaderCode();
        } finally {
            releaseState();
        }
    }

    public double getMarginRight() {
        refreshState();
        try {
            return this.getPageSettings().getMarginRight();
        } finally {
            releaseState();
        }
    }

    public String getFooterText() {
        refreshState();
        try {
            return this.getPageSettings().getFooterCode();
        } finally {
            releaseState();
        }
    }

    public double getMarginTop() {
        refreshState();
        try {
            return this.getPageSettings().getMarginTop();
        } finally {
            releaseState();
        }
    }

    public double getMarginBottom() {
        refreshState();
        try {
            return this.getPageSettings().getMarginBottom();
        } finally {
            releaseState();
        }
    }

    public int getPaperSize() {
        refreshState();
        try {
            return this.getPageSettings().getPaperSize();
        } finally {
            releaseState();
        }
    }

    public short getScale() {
        refreshState();
        try {
            return this.getPageSettings().getScale();
        } finally {
            releaseState();
        }
    }

    public int getFirstPage() {
        refreshState();
        try {
            return this.getPageSettings().getFirstPage();
        } finally {
            releaseState();
        }
    }

    public int getPageOrder() {
        refreshState();
        try {
            return this.getPageSettings().getPageOrder();
        } finally {
            releaseState();
        }
    }

    public double getHeaderMargin() {
        refreshState();
        try {
            return this.getPageSettings().getHeaderMargin();
        } finally {
            releaseState();
        }
    }

    public double getFooterMargin() {
        refreshState();
        try {
            return this.getPageSettings().getFooterMargin();
        } finally {
            releaseState();
        }
    }

    public int getCopies() {
        refreshState();
        try {
            return this.getPageSettings().getCopies();
        } finally {
            releaseState();
        }
    }

    public int getPageBreakCount() {
        refreshState();
        try {
            return this.getPageSettings().getPageBreakCount();
        } finally {
            releaseState();
        }
    }

    public int getPrintFlags() {
        refreshState();
        try {
            return this.getPageSettings().getPrintFlags();
        } finally {
            releaseState();
        }
    }

    /**
     * Passes index to the active sheet's print info unchecked.
     */
    public void setDifferentFirstPageIndex(int index) throws SheetException {
        refreshState();
        try {
            this.getPageSettings().setDifferentFirstPageIndex(index);
        } finally {
            releaseState();
        }
    }

    /**
     * The book gives the footer code compiled with the locale options; getFooterText returns the
     * print info's stored footer code instead.
     */
    public String getFooterCodeText() throws SheetException {
        refreshState();
        try {
            return this.getWorkbookImpl().getFooterCode(this.getSheetModel(),
                    this.getWorkbook().getLocaleSettings().getCompileOptions(536870912));
        } finally {
            releaseState();
        }
    }

    public double getHeaderWidth() {
        refreshState();
        try {
            return this.getPageSettings().getHeaderWidth();
        } finally {
            releaseState();
        }
    }

    /**
     * Checks that there is a selection and returns the active row.
     */
    public int getOutlineCount() throws SheetException {
        refreshState();
        try {
            this.checkDocRange();
            return this.getActiveRow();
        } finally {
            releaseState();
        }
    }

    /**
     * When row lies in the active sheet's dirty span (dirtyRowStart to dirtyRowEnd, both ends
     * included), event 40 is posted to the view before the height is read from the sheet.
     */
    public int getRowHeight(int row) throws SheetException {
        RangeCheck.checkRow(row);
        refreshState();
        try {
            SheetModel model = this.getSheetModel();
            if (row >= model.dirtyRowStart && row <= model.dirtyRowEnd) {
                container.postEvent(container.getViewId(), 40);
            }
            return this.getWorkbookSheet().getRowHeight(row);
        } finally {
            releaseState();
        }
    }

    public int getRowOutlineLevel(int row) throws SheetException {
        RangeCheck.checkRow(row);
        refreshState();
        try {
            return this.getWorkbookSheet().getRowOutlineLevel(row);
        } finally {
            releaseState();
        }
    }

    /**
     * Builds a new calc view over the current selection.
     */
    public SheetCalc getCalcView() {
        return getCalcView(null);
    }

    /**
     * Reuses calcView if one is given, or else makes one on the container's calc source. In either
     * case it is cleared, filled from the selection and the book's calc context, and then loaded
     * by the view.
     */
    public SheetCalc getCalcView(SheetCalc calcView) {
        refreshState();
        try {
            if (calcView == null) {
                calcView = new SheetCalc(this.container.getCalcSource());
            }
            calcView.clear();
            calcView.copy(this.container.getSelection(), this.getWorkbook().getCalcContext());
            this.container.loadView(calcView);
            return calcView;
        } finally {
            releaseState();
        }
    }

    /**
     * index counts from 0 over the selected ranges; any index outside 0 to count minus 1 throws
     * BadArgumentException. The range returned is tied to the active sheet.
     */
    public CellRange getRangeAt(int index) throws SheetException {
        refreshState();
        try {
            Selection selectedRange = this.getDocRange();
            if (index < 0 || index >= selectedRange.getRangeCount()) {
                throw new BadArgumentException();
            }
            return new CellRange(selectedRange.getRange(index), container.getActiveSheet());
        } finally {
            releaseState();
        }
    }

    /**
     * Takes no lock and gives the number of the view's active sheet.
     */
    public int getSheetNumber() {
        return getWorkbookSheet().getSheetNumber();
    }

    /**
     * A bad index throws BadArgumentException from getSheetAt, and the finally block still
     * releases the lock.
     */
    public String getSheetNameAt(int sheet) throws SheetException {
        refreshState();
        try {
            return getSheetAt(sheet).getName();
        } finally {
            releaseState();
        }
    }

    /**
     * Returns the view's settings object, read while the lock is held.
     */
    public ViewSettings getPageInfo() {
        refreshState();
        try {
            return container.getViewSettings();
        } finally {
            releaseState();
        }
    }

    /**
     * Reads the view settings, while getPageHeight reads the display options.
     */
    public short getPageWidth() {
        refreshState();
        try {
            return this.getViewSettings().getPageWidth();
        } finally {
            releaseState();
        }
    }

    /**
     * Reads the display options, while getPageWidth reads the view settings.
     */
    public short getPageHeight() {
        refreshState();
        try {
            return this.getSheetOptions().getPageHeight();
        } finally {
            releaseState();
        }
    }

    public short getPageCount() {
        refreshState();
        try {
            return this.getViewSettings().getPageCount();
        } finally {
            releaseState();
        }
    }

    public DrawingContainer getContainer() {
        return container;
    }

    /** The sheets of the engine's book, by their index: the book. */
    public Workbook getSheets() {
        return getWorkbook();
    }

    /** The view of the engine's book the pivot tools work through. */
    public DrawingContainer getDrawing() {
        return getContainer();
    }

    /**
     * Display text of a cell on the active sheet, with true as the period option; getCellTextRaw
     * lets the caller choose that option.
     */
    public String getCellTextAt(int row, int col) throws SheetException {
        RangeCheck.checkCell(row, col);
        refreshState();
        try {
            TextBuffer buffer = this.getTextBuffer();
            this.getSheetModel().getCellDisplayText(row, col, true, buffer);
            return buffer.toString();
        } finally {
            releaseState();
        }
    }

    /**
     * The cell is checked before locking, and dispPeriod goes to getCellDisplayText as given.
     */
    public String getCellTextRaw(int row, int col, boolean dispPeriod) throws SheetException {
        RangeCheck.checkCell(row, col);
        refreshState();
        try {
            TextBuffer buffer = this.getTextBuffer();
            this.getSheetModel().getCellDisplayText(row, col, dispPeriod, buffer);
            return buffer.toString();
        } finally {
            releaseState();
        }
    }

    /**
     * Like getCellTextAt on any sheet, which is cast to SheetModel.
     */
    public String getCellTextSheet(int sheet, int row, int col) throws SheetException {
        RangeCheck.checkCell(row, col);
        refreshState();
        try {
            TextBuffer buffer = this.getTextBuffer();
            ((SheetModel) this.getSheetAt(sheet)).getCellDisplayText(row, col, true, buffer);
            return buffer.toString();
        } finally {
            releaseState();
        }
    }

    /**
     * The address is not checked here, so getType receives row and col as given.
     */
    public short getTypeAt(int row, int col) throws SheetException {
        refreshState();
        try {
            return this.getWorkbookSheet().getType(row, col);
        } finally {
            releaseState();
        }
    }

    public short getTypeInSheet(int sheet, int row, int col) throws SheetException {
        refreshState();
        try {
            return this.getSheetAt(sheet).getType(row, col);
        } finally {
            releaseState();
        }
    }

    /**
     * Needs a selection and reads the type of the active cell.
     */
    public short getActiveType() throws SheetException {
        refreshState();
        try {
            this.checkDocRange();
            return this.getWorkbookSheet().getType(this.getActiveRow(), this.getActiveCol());
        } finally {
            releaseState();
        }
    }

    public int getStyleCount() {
        refreshState();
        try {
            return this.getViewSettings().getStyleCount();
        } finally {
            releaseState();
        }
    }

    /**
     * resolve uses this to decide whether the drawing builder's resolver applies.
     */
    public boolean isWorkbookEditing() {
        refreshState();
        try {
            return this.getContainer().getWorkbook().isEditing();
        } finally {
            releaseState();
        }
    }

    /**
     * Empties the book and restores its default styles. Every package reader path calls this
     * before reading, so the file read replaces the book instead of merging into it.
     */
    public void releaseRange() throws SheetException, OutOfMemoryError {
        refreshState();
        try {
            this.getWorkbookBase().clear();
            // A reader starts from an empty book with its default formats and one sheet.
            this.getWorkbookBase().initDefaultStyles();
        } finally {
            releaseState();
        }
    }

    /**
     * Inserts cells over the range through the edit state, with borderStyle as the flags; bits
     * 0x30 are masked off only for the check, as in setPageSetup.
     */
    public void setRangeBorder(int row1, int col1, int row2, int col2,
                                short borderStyle) throws SheetException {
        RangeCheck.checkRange(row1, col1, row2, col2);
        RangeCheck.checkFlags((short) (borderStyle & ~0x30));
        refreshState();
        try {
            this.getEditState().insertCells(row1, col1, row2, col2, borderStyle, false);
        } catch (RuntimeException rex) {
            throw new SheetException(rex);
        } finally {
            releaseState();
        }
    }

    /**
     * Gives the book its sheet range from rangeCount and startFrom, then makes sheet rangeCount
     * the active one through setActiveSheet.
     */
    public void setRowRange(int rangeCount, int startFrom) throws SheetException {
        refreshState();
        try {
            this.getWorkbookBase().setChangeFlags(Integer.MIN_VALUE);
            this.getWorkbookBase().setSheetRange(rangeCount, startFrom);
            setActiveSheet(rangeCount);
        } finally {
            releaseState();
        }
    }

    public boolean isOptionEnabled() {
        refreshState();
        try {
            return this.getSheetOptions().isEnabled();
        } finally {
            releaseState();
        }
    }

    public boolean isColHidden(int col) throws SheetException {
        RangeCheck.checkCol(col);
        refreshState();
        try {
            return this.getSheetModel().isColHidden(col);
        } finally {
            releaseState();
        }
    }

    /**
     * Tells whether the active sheet's column header is visible.
     */
    public boolean isStatusVisible() {
        refreshState();
        try {
            return this.getSheetModel().colHeader.visible;
        } finally {
            releaseState();
        }
    }

    /**
     * Tells whether the sheet at index is protected; a bad index throws BadArgumentException.
     */
    public boolean isColProtected(int index) throws BadArgumentException {
        refreshState();
        try {
            return this.getSheetAt(index).isProtected();
        } finally {
            releaseState();
        }
    }

    public boolean isUpdating() {
        refreshState();
        try {
            return this.getWorkbookBase().isUpdating();
        } finally {
            releaseState();
        }
    }

    /**
     * This flag and the similar is... flags below it, up to isHeaderFlag, come from the active
     * sheet's print info.
     */
    public boolean isCalcPending() {
        refreshState();
        try {
            return this.getPageSettings().isCalcPending();
        } finally {
            releaseState();
        }
    }

    public void setUpdating(boolean fUpdate) {
        refreshState();
        try {
            this.getPageSettings().setUpdating(fUpdate);
        } finally {
            releaseState();
        }
    }

    public boolean isRowHeightFixed() {
        refreshState();
        try {
            return this.getPageSettings().isRowHeightFixed();
        } finally {
            releaseState();
        }
    }

    public boolean isVisibleFlag() {
        refreshState();
        try {
            return this.getPageSettings().isVisibleFlag();
        } finally {
            releaseState();
        }
    }

    public boolean isLinked() {
        refreshState();
        try {
            return this.getPageSettings().isLinked();
        } finally {
            releaseState();
        }
    }

    public boolean isCopyPending() {
        refreshState();
        try {
            return this.getPageSettings().isCopyPending();
        } finally {
            releaseState();
        }
    }

    public boolean isSelectedFlag() {
        refreshState();
        try {
            return this.getPageSettings().isSelectedFlag();
        } finally {
            releaseState();
        }
    }

    public boolean isSheetFlag() {
        refreshState();
        try {
            return this.getPageSettings().isSheetFlag();
        } finally {
            releaseState();
        }
    }

    public boolean isDirtyFlag() {
        refreshState();
        try {
            return this.getPageSettings().isDirtyFlag();
        } finally {
            releaseState();
        }
    }

    public boolean isHeaderFlag() {
        refreshState();
        try {
            return this.getPageSettings().isHeaderFlag();
        } finally {
            releaseState();
        }
    }

    /**
     * This and the other view flags (isLocked, isEditable, isSheetReadOnly, isSheetHidden) read
     * the view settings.
     */
    public boolean isAutoRecalc() {
        refreshState();
        try {
            return this.getViewSettings().isAutoRecalc();
        } finally {
            releaseState();
        }
    }

    /**
     * The row is checked before locking, then the active sheet tells whether its height is
     * automatic.
     */
    public boolean isRowAutoHeight(int row) throws SheetException {
        RangeCheck.checkRow(row);
        refreshState();
        try {
            return this.getSheetModel().isRowHeightAutomatic(row);
        } finally {
            releaseState();
        }
    }

    public boolean isRowHidden(int row) throws SheetException {
        RangeCheck.checkRow(row);
        refreshState();
        try {
            return this.getSheetModel().isRowHidden(row);
        } finally {
            releaseState();
        }
    }

    /**
     * Tells whether the active sheet's row header is visible.
     */
    public boolean isRowVisible() {
        refreshState();
        try {
            return this.getSheetModel().rowHeader.visible;
        } finally {
            releaseState();
        }
    }

    public boolean isLocked() {
        refreshState();
        try {
            return this.getViewSettings().isLocked();
        } finally {
            releaseState();
        }
    }

    public boolean isEditable() {
        refreshState();
        try {
            return this.getViewSettings().isEditable();
        } finally {
            releaseState();
        }
    }

    public boolean isSheetReadOnly() {
        refreshState();
        try {
            return this.getViewSettings().isReadOnly();
        } finally {
            releaseState();
        }
    }

    public boolean isSheetHidden() {
        refreshState();
        try {
            return this.getViewSettings().isHidden();
        } finally {
            releaseState();
        }
    }

    /**
     * Fills rect with the bounds the view computes for the coordinates and returns the id the view
     * reports, narrowed to short; a null rect throws NullPointerException.
     */
    public short getRectangle(double left, double top, double right, double bottom, Rectangle rect)
            throws SheetException {
        refreshState();
        try {
            Bounds br = new Bounds();
            short id = (short) container.getObjectBounds(left, top, right, bottom, br);
            rect.setBounds(br.x, br.y, br.getWidth(), br.getHeight());
            return id;
        } finally {
            releaseState();
        }
    }

    /**
     * Works like the coordinate form, but the bounds are those of the cell block.
     */
    public short getRectangle(int row1, int col1, int row2, int col2, Rectangle rect) throws SheetException {
        refreshState();
        try {
            Bounds br = new Bounds();
            short id = (short) container.getRangeBounds(row1, col1, row2, col2, br);
            rect.setBounds(br.x, br.y, br.getWidth(), br.getHeight());
            return id;
        } finally {
            releaseState();
        }
    }

    /**
     * The book's own read of the stream, returning its status code; the XLSX reader path with
     * passwords is readStream(is, password).
     */
    public short readStream(InputStream stream) throws IOException, SheetException {
        refreshState();
        try {
            return this.getWorkbookBase().read(stream);
        } finally {
            releaseState();
        }
    }

    /**
     * Wraps the stream as an InputSource and reads from that source's input, so the book is handed
     * where the data came from.
     */
    public ReadResult readStreamWith(InputStream stream, PasswordOptions rp) throws IOException, SheetException {
        InputSource pd = InputSource.fromStream(stream);
        return readStreamWith(pd.getInput(), pd, rp);
    }

    public ReadResult readStreamWith(InputStream stream, InputSource pd, PasswordOptions rp)
            throws IOException, SheetException {
        refreshState();
        try {
            return ((WorkbookImpl) this.getWorkbookBase()).read(stream, pd, rp);
        } finally {
            releaseState();
        }
    }

    /**
     * Names starting with http:, https: or file: are opened as URLs through readUrlString, and any
     * other name is read as a local path. Example: book.xls is read as a path, file:book.xls as a
     * URL.
     */
    public short readFileName(String filename) throws IOException, SheetException {
        refreshState();
        try {
            return (!filename.startsWith("http:") && !filename.startsWith("https:") && !filename.startsWith("file:"))
                    ? this.getWorkbookBase().readFile(filename) : readUrlString(filename);
        } finally {
            releaseState();
        }
    }

    /**
     * The same prefix test as readFileName, with password options. A BookException passes through
     * unchanged, and any other runtime failure is rethrown as SheetException.
     */
    public ReadResult readFileWith(String filename, PasswordOptions rp)
            throws IOException, SheetException {
        refreshState();
        try {
            return (!filename.startsWith("http:") && !filename.startsWith("https:") && !filename.startsWith("file:"))
                    ? this.getWorkbookBase().readFile(filename, rp) : readUrlString(filename, rp);
        } catch (com.selnotia.core.BookException bex) { // the engine's own (a wrong password) go as they are
            throw bex;
        } catch (RuntimeException rex) {
            throw new SheetException(rex);
        } finally {
            releaseState();
        }
    }

    /**
     * The book reads the whole byte array and returns its status code.
     */
    public short readBytes(byte[] bytes) throws SheetException, IOException {
        refreshState();
        try {
            return this.getWorkbookBase().readBytes(bytes);
        } finally {
            releaseState();
        }
    }

    /**
     * Uses default password options and returns only the status of the read.
     */
    public short readUrlString(String urlName) throws IOException, SheetException {
        return readUrl(new URL(urlName), new PasswordOptions()).getStatus();
    }

    public ReadResult readUrlString(String urlName, PasswordOptions rp)
            throws IOException, SheetException {
        return readUrl(new URL(urlName), rp);
    }

    /**
     * The stream is opened from the URL, which is also recorded as the InputSource of the read.
     */
    public ReadResult readUrl(URL url, PasswordOptions rp)
            throws IOException, SheetException {
        refreshState();
        try {
            return ((WorkbookImpl) this.getWorkbook()).read(url.openStream(), InputSource.fromUrl(url), rp);
        } finally {
            releaseState();
        }
    }

    public void pauseCalc() throws SheetException {
        refreshState();
        try {
            this.getWorkbookBase().pauseCalc();
        } finally {
            releaseState();
        }
    }

    /**
     * Unlocks the view and must follow each refreshState exactly once.
     */
    public void releaseState() {
        container.unlock();
    }

    /**
     * Removes col from the active sheet's column page breaks.
     */
    public void setColOutline(int col) throws SheetException {
        RangeCheck.checkCol(col);
        refreshState();
        try {
            this.getPageSettings().getColBreaks().remove(col);
        } finally {
            releaseState();
        }
    }

    public void removeShape(ShapeNode shape) throws SheetException {
        refreshState();
        try {
            this.getWorkbookSheet().removeGRObject(shape);
        } finally {
            releaseState();
        }
    }

    /**
     * Removes row from the active sheet's row page breaks.
     */
    public void setRowOutline(int row) throws SheetException {
        RangeCheck.checkRow(row);
        refreshState();
        try {
            this.getPageSettings().getRowBreaks().remove(row);
        } finally {
            releaseState();
        }
    }

    /**
     * Replaces matches of searchStr within the area results was built for, for example by
     * searchAll; runtime failures are rethrown as SheetException.
     */
    public boolean runSearch(String searchStr, String replaceStr, int flags, FindResult results)
            throws SheetException {
        refreshState();
        try {
            return results.replace(searchStr, replaceStr, flags);
        } catch (RuntimeException re) {
            throw new SheetException(re);
        } finally {
            releaseState();
        }
    }

    /**
     * Marks the view's book as unmodified.
     */
    public void clearDirty() {
        refreshState();
        try {
            container.clearModified();
        } finally {
            releaseState();
        }
    }

    /**
     * Makes the cell the active cell of the current selection after checking its address.
     */
    public void setFormatAt(int row, int col) throws SheetException {
        refreshState();
        try {
            RangeCheck.checkCell(row, col);
            getDocRange().setActiveCell(row, col);
        } finally {
            releaseState();
        }
    }

    public void setBookFlag(boolean flag) {
        refreshState();
        try {
            this.getWorkbookBase().setBookFlag(flag);
        } finally {
            releaseState();
        }
    }

    /**
     * Applies format to the block of the active sheet; the block is not checked here.
     */
    public void applyFormatRange(CellFormat format, int row1, int col1, int row2,
                                 int col2) throws SheetException {
        refreshState();
        try {
            format.applyToSheet(this.getSheetModel(), row1, col1, row2, col2);
        } finally {
            releaseState();
        }
    }

    /**
     * Applies format through the book over the sheets sheet1 to sheet2 and the block on each.
     */
    public void applyFormatRangeWith(CellFormat format, int sheet1, int row1, int col1,
                                     int sheet2, int row2, int col2)
            throws SheetException {
        refreshState();
        try {
            format.applyToBook(this.getWorkbookBase(), sheet1, row1, col1, sheet2, row2, col2);
        } finally {
            releaseState();
        }
    }

    /** Writes a format RangeStyle edits to the selection: a range format as it is, any other by the groups it sets. */
    public void applyFormat(com.selnotia.biff.StyleFormat format) throws SheetException {
        applyFormat(toCellFormat(format));
    }

    /** Writes a format RangeStyle edits to a block of the active sheet. */
    public void applyFormatRange(com.selnotia.biff.StyleFormat format, int row1, int col1, int row2, int col2)
            throws SheetException {
        applyFormatRange(toCellFormat(format), row1, col1, row2, col2);
    }

    /** The range format of the book that writes f: f itself when it is one. */
    private CellFormat toCellFormat(com.selnotia.biff.StyleFormat f) {
        if (f instanceof CellFormat)
            return (CellFormat) f;
        // Any other StyleFormat is copied into a new format of this book, so the original is not
        // changed.
        CellFormat c = new CellFormat(getWorkbook());
        c.copy(f, new com.selnotia.util.CopyInfo());
        return c;
    }

    /**
     * Applies format to the current selection through the edit state.
     */
    public void applyFormat(CellFormat format) throws SheetException {
        refreshState();
        try {
            format.applyToSelection(this.getEditState());
        } finally {
            releaseState();
        }
    }

    /**
     * Writes name as cell text at the active cell with flag false, then selects the range that was
     * written, through setSheetName.
     */
    public void setFormatSafe(String name) throws SheetException {
        this.setSheetName(name, false);
    }

    /**
     * The columns are checked before locking; flag goes to the edit state's setColumnHidden for
     * col1 to col2.
     */
    public void setCellFlag(int col1, int col2, boolean flag)
            throws SheetException {
        RangeCheck.checkColRange(col1, col2);
        refreshState();
        try {
            this.getEditState().setColumnHidden(col1, col2, flag);
        } finally {
            releaseState();
        }
    }

    /**
     * Calls setCellFlag for the single column col.
     */
    public void setRowFlag(int col, boolean flag) throws SheetException {
        this.setCellFlag(col, col, flag);
    }

    /**
     * The column span and the level with hide are checked before the lock is taken.
     */
    public void setColOutlineLevel(int colStart, int colFinish, int level,
                                 boolean hide) throws SheetException {
        RangeCheck.checkColRange(colStart, colFinish);
        RangeCheck.checkOutlineLevel(level, hide);
        refreshState();
        try {
            this.getWorkbookSheet().setColOutlineLevel(colStart, colFinish, level, hide);
        } finally {
            releaseState();
        }
    }

    public void setPrintFlag(boolean flag) {
        refreshState();
        try {
            this.getSheetModel().setPrintFlag(flag);
        } finally {
            releaseState();
        }
    }

    /**
     * The columns are checked, then the edit state sets col1 to col2 to width.
     */
    public void setRangeLevel(int col1, int col2, int width, boolean flag) throws SheetException {
        RangeCheck.checkColRange(col1, col2);
        refreshState();
        try {
            this.getEditState().setColumnWidth(col1, col2, width, flag);
        } finally {
            releaseState();
        }
    }

    /**
     * Sets the width of one column with flag false.
     */
    public void setRowFlagRange(int col, int width) throws SheetException {
        setRangeLevel(col, col, width, false);
    }

    /**
     * Scrolls the view to the range, passing flag on to scrollToRange.
     */
    public void hideRangeAt(int row1, int col1, int row2, int col2, boolean flag) throws SheetException {
        RangeCheck.checkRange(row1, col1, row2, col2);
        refreshState();
        try {
            container.scrollToRange(row1, col1, row2, col2, flag);
        } finally {
            releaseState();
        }
    }

    /**
     * Needs a selection; the active sheet gives the conditional formats found over all selected
     * ranges.
     */
    public ConditionalFormat[] getConditionalFormats() throws SheetException {
        refreshState();
        try {
            checkDocRange2();
            return getWorkbookSheet().getConditionalFormats(toRangeArray(getDocRange().getRanges()));
        } finally {
            releaseState();
        }
    }

    /**
     * Needs a selection; the formats are set on the active sheet over every selected range.
     */
    public void setConditionalFormats(ConditionalFormat[] formats) throws SheetException {
        refreshState();
        try {
            checkDocRange2();
            SheetModel sheet = getSheetModel();
            RangeRef[] ranges = toRangeArray(getDocRange().getRanges());
            if (0 != 0) {
                sheet.clearConditionalFormats(ranges);
                sheet.addConditionalFormats(formats, ranges);
            } else {
                sheet.setConditionalFormats(formats, ranges);
            }
        } finally {
            releaseState();
        }
    }

    public void defineName(String name, int value) {
        defineName(name, value, 0);
    }

    public void defineName(String name, int value, int extra) {
        refreshState();
        try {
            getWorkbookImpl().defineName(name, value, extra);
        } finally {
            releaseState();
        }
    }

    /**
     * Uses the selection's top as value and its left as extra.
     */
    public void defineNameAtSelection(String name) {
        refreshState();
        try {
            defineName(name, getSelectionTop(), getSelectionLeft());
        } finally {
            releaseState();
        }
    }

    /**
     * formula is read relative to the active sheet and active cell.
     */
    public void defineRangeName(String name, String formula) throws SheetException {
        try {
            refreshState();
            getWorkbookBase().defineRangeName(name, formula, getWorkbookSheet(), getActiveRow(), getActiveCol());
        } finally {
            releaseState();
        }
    }

    public void setSelectionFlag(boolean flag) {
        refreshState();
        try {
            this.getEditState().setSelectionFlag(flag);
        } finally {
            releaseState();
        }
    }

    /**
     * After the sheet's protection changes, the selection is invalidated and the view updated, so
     * the view is redrawn with the new protection state.
     */
    public void setSheetProtection(int sheet, boolean protect, String password, int options) throws SheetException {
        refreshState();
        try {
            getSheetAt(sheet).setProtection(protect, password, options);
            container.getSelection().invalidate();
            container.updateView();
        } finally {
            releaseState();
        }
    }

    /**
     * Places the shared calc cursor at the cell over the current selection and sets the value
     * there.
     */
    public void setCellValue(int row, int col, String value) throws SheetException {
        refreshState();
        try {
            RangeCheck.checkCell(row, col);
            getSheetView(row, col).setValue(value);
        } finally {
            releaseState();
        }
    }

    /**
     * getSheetAt2 runs only for its checks of the sheet index and cell bounds; the cursor is then
     * set up on that single sheet.
     */
    public void setCellValue(int sheet, int row, int col, String value) throws SheetException {
        refreshState();
        try {
            getSheetAt2(sheet, row, col);
            getSheetView2(sheet, row, col).setValue(value);
        } finally {
            releaseState();
        }
    }

    /**
     * Goes through the edit state's setRegionStyle with the book's locale compile options.
     */
    public void setFormula(int row, int col, String formula) throws SheetException {
        RangeCheck.checkCell(row, col);
        refreshState();
        try {
            getEditState().setRegionStyle(row, col, false, formula,
                    getWorkbook().getLocaleSettings().getCompileOptions(536870912));
        } finally {
            releaseState();
        }
    }

    /**
     * For an indexed sheet the formula is set on the SheetModel directly, not through the edit
     * state.
     */
    public void setFormula(int sheet, int row, int col, String formula) throws SheetException {
        RangeCheck.checkCell(row, col);
        refreshState();
        try {
            ((SheetModel) getSheetAt(sheet)).setFormula(row, col, formula,
                    getWorkbook().getLocaleSettings().getCompileOptions(536870912));
        } finally {
            releaseState();
        }
    }

    public void setDocumentName(String name) throws SheetException {
        refreshState();
        try {
            getWorkbookBase().setDocumentName(name);
        } finally {
            releaseState();
        }
    }

    /**
     * Takes no lock and casts the book to WorkbookImpl to compact it.
     */
    public void compactWorkbook() {
        ((WorkbookImpl) getWorkbookBase()).compact();
    }

    public void setIteration(boolean enabled) {
        refreshState();
        try {
            getWorkbookBase().setIteration(enabled);
        } finally {
            releaseState();
        }
    }

    public void setMaxIterations(int count) {
        refreshState();
        try {
            getWorkbookBase().setMaxIterations(count);
        } finally {
            releaseState();
        }
    }

    public void setMaxChange(double change) {
        refreshState();
        try {
            getWorkbookBase().setMaxChange(change);
        } finally {
            releaseState();
        }
    }

    /**
     * The address is checked before locking, and the number goes through the edit state.
     */
    public void setNumber(int row, int col, double value) throws SheetException {
        RangeCheck.checkCell(row, col);
        try {
            refreshState();
            getEditState().setNumber(row, col, value);
        } finally {
            releaseState();
        }
    }

    /**
     * getSheetAt2 checks the sheet index, row 0 to 1073741823 and column 0 to 32767 before the
     * number is set.
     */
    public void setNumber(int sheet, int row, int col, double value) throws SheetException {
        try {
            refreshState();
            getSheetAt2(sheet, row, col).setNumber(row, col, value);
        } finally {
            releaseState();
        }
    }

    /**
     * Needs a selection and writes value to the active cell through the edit state.
     */
    public void setActiveNumber(double value) throws SheetException {
        try {
            refreshState();
            checkDocRange();
            getEditState().setNumber(getActiveRow(), getActiveCol(), value);
        } finally {
            releaseState();
        }
    }

    /**
     * The index goes to the book's deleteSheet after the high bit of the change flags is set.
     */
    public void deleteSheet(int sheet) throws SheetException {
        try {
            refreshState();
            getWorkbookBase().setChangeFlags(Integer.MIN_VALUE);
            getWorkbookBase().deleteSheet(sheet);
        } finally {
            releaseState();
        }
    }

    public void setCaption(String caption) throws SheetException {
        try {
            refreshState();
            getWorkbookImpl().setCaption(getSheetModel(), caption,
                    getWorkbook().getLocaleSettings().getCompileOptions(536870912));
        } finally {
            releaseState();
        }
    }

    /**
     * The setters from here on write the active sheet's print info, mostly passing the value along
     * unchecked.
     */
    public void setMarginLeft(double value) {
        refreshState();
        try {
            getPageSettings().setMarginLeft(value);
        } finally {
            releaseState();
        }
    }

    public void setHeaderText(String text) {
        refreshState();
        try {
            getPageSettings().setHeaderText(text);
        } finally {
            releaseState();
        }
    }

    public void setMarginRight(double value) {
        refreshState();
        try {
            getPageSettings().setMarginRight(value);
        } finally {
            releaseState();
        }
    }

    public void setGridPrinting(boolean flag) {
        refreshState();
        try {
            getPageSettings().setGridPrinting(flag);
        } finally {
            releaseState();
        }
    }

    public void setHeadingPrinting(boolean flag) {
        refreshState();
        try {
            getPageSettings().setHeadingPrinting(flag);
        } finally {
            releaseState();
        }
    }

    public void setFooterText(String text) {
        refreshState();
        try {
            getPageSettings().setFooterText(text);
        } finally {
            releaseState();
        }
    }

    public void setMarginTop(double value) {
        refreshState();
        try {
            getPageSettings().setMarginTop(value);
        } finally {
            releaseState();
        }
    }

    public void setHorizontalCentering(boolean flag) {
        refreshState();
        try {
            getPageSettings().setHorizontalCentering(flag);
        } finally {
            releaseState();
        }
    }

    public void setMarginBottom(double value) {
        refreshState();
        try {
            getPageSettings().setMarginBottom(value);
        } finally {
            releaseState();
        }
    }

    public void setVerticalCentering(boolean flag) {
        refreshState();
        try {
            getPageSettings().setVerticalCentering(flag);
        } finally {
            releaseState();
        }
    }

    public void setMonochrome(boolean flag) {
        refreshState();
        try {
            getPageSettings().setMonochrome(flag);
        } finally {
            releaseState();
        }
    }

    public void setPaperSize(int size) {
        refreshState();
        try {
            getPageSettings().setPaperSize(size);
        } finally {
            releaseState();
        }
    }

    /**
     * Passes scale to the print info unchecked, while setPrintScale limits its value to 10 to 400.
     */
    public void setScale(short scale) throws SheetException {
        refreshState();
        try {
            getPageSettings().setScale(scale);
        } finally {
            releaseState();
        }
    }

    public void setFitPages(int wide, int tall) throws SheetException {
        refreshState();
        try {
            getPageSettings().setFitPages(wide, tall);
        } finally {
            releaseState();
        }
    }

    public void setHeaderMargin(double value) {
        refreshState();
        try {
            getPageSettings().setHeaderMargin(value);
        } finally {
            releaseState();
        }
    }

    public void setDraftQuality(boolean flag) {
        refreshState();
        try {
            getPageSettings().setDraftQuality(flag);
        } finally {
            releaseState();
        }
    }

    /**
     * Accepts 10 to 400, both included; 9 or 401 throw BadArgumentException without taking the
     * lock.
     */
    public void setPrintScale(int scale) throws SheetException {
        if (scale >= 10 && scale <= 400) {
            refreshState();
            try {
                getPageSettings().setPrintScale(scale);
            } finally {
                releaseState();
            }
            return;
        }
        throw new BadArgumentException();
    }

    /**
     * 0 is allowed; only a negative page is rejected, before the lock is taken.
     */
    public void setFirstPage(int page) throws SheetException {
        if (page < 0) {
            throw new BadArgumentException();
        }
        refreshState();
        try {
            getPageSettings().setFirstPage(page);
        } finally {
            releaseState();
        }
    }

    public void setLandscape(boolean flag) {
        refreshState();
        try {
            getPageSettings().setLandscape(flag);
        } finally {
            releaseState();
        }
    }

    /**
     * 0 copies are allowed; only a negative count is rejected, before the lock is taken.
     */
    public void setCopies(int copies) throws SheetException {
        if (copies < 0) {
            throw new BadArgumentException();
        }
        refreshState();
        try {
            getPageSettings().setCopies(copies);
        } finally {
            releaseState();
        }
    }

    /**
     * The book compiles the footer text with the locale options and stores it for the active
     * sheet.
     */
    public void setFooterCodeText(String text) throws SheetException {
        refreshState();
        try {
            getWorkbookImpl().setFooterCode(getSheetModel(), text,
                    getWorkbook().getLocaleSettings().getCompileOptions(536870912));
        } finally {
            releaseState();
        }
    }

    public void setFooterMargin(double value) {
        refreshState();
        try {
            getPageSettings().setFooterMargin(value);
        } finally {
            releaseState();
        }
    }

    public void setFitToPage(boolean flag) {
        refreshState();
        try {
            getPageSettings().setFitToPage(flag);
        } finally {
            releaseState();
        }
    }

    public void setShowFlag(boolean flag) {
        refreshState();
        try {
            getViewSettings().setShowFlag(flag);
        } finally {
            releaseState();
        }
    }

    /**
     * Rows row1 to row2 go with height and both flags to the edit state's setCellStyle;
     * setCellValueBool and setRowLevelFlag are the one-row forms.
     */
    public void setMultiLevel(int row1, int row2, int height, boolean flag, boolean auto) throws SheetException {
        RangeCheck.checkRowRange(row1, row2);
        refreshState();
        try {
            this.getEditState().setCellStyle(row1, row2, height, flag, auto);
        } finally {
            releaseState();
        }
    }

    /**
     * One row gets height, with both flags false.
     */
    public void setCellValueBool(int row, int height) throws SheetException {
        setMultiLevel(row, row, height, false, false);
    }

    /**
     * One row gets height -1, with auto passed on.
     */
    public void setRowLevelFlag(int row, boolean auto) throws SheetException {
        setMultiLevel(row, row, -1, false, auto);
    }

    /**
     * Passes hidden to the edit state's setRowHidden for rows row1 to row2.
     */
    public void setRowLevelFlagRange(int row1, int row2, boolean hidden) throws SheetException {
        RangeCheck.checkRowRange(row1, row2);
        refreshState();
        try {
            this.getEditState().setRowHidden(row1, row2, hidden);
        } finally {
            releaseState();
        }
    }

    public void setRowLevelFlagAt(int row, boolean hidden) throws SheetException {
        this.setRowLevelFlagRange(row, row, hidden);
    }

    /**
     * copyRows calls this with level 1 for each group and level 2 for the whole block.
     */
    public void setRowOutlineLevel(int row1, int row2, int level, boolean hide)
            throws SheetException {
        RangeCheck.checkRowRange(row1, row2);
        RangeCheck.checkOutlineLevel(level, hide);
        refreshState();
        try {
            this.getWorkbookSheet().setRowOutlineLevel(row1, row2, level, hide);
        } finally {
            releaseState();
        }
    }

    public void setVisibleMode(boolean flag) {
        refreshState();
        try {
            this.getSheetModel().setVisibleMode(flag);
        } finally {
            releaseState();
        }
    }

    /**
     * Selects the range's rectangle with the active cell at its first corner; setPrintArea is what
     * sets the print area.
     */
    public void setPrintRange(CellRange range) throws SheetException {
        refreshState();
        try {
            setRangeBorderFlag(range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2());
        } finally {
            releaseState();
        }
    }

    /**
     * Selects the cells that a name or reference stands for, read with the book's locale options.
     */
    public void setRangeName(String newVal) throws SheetException {
        refreshState();
        try {
            container.selectByName(newVal, this.getWorkbook().getLocaleSettings().getCompileOptions(536870912));
        } finally {
            releaseState();
        }
    }

    /**
     * Selects the rectangle, keeps the active cell at row1, col1, and does not move it; copyRows
     * uses this to aim setPageSetup at one cell.
     */
    public void setRangeBorderFlag(int row1, int col1, int row2, int col2) throws SheetException {
        refreshState();
        try {
            RangeCheck.checkRange(row1, col1, row2, col2);
            setRangeBorderFlag2(row1, col1, row2, col2, row1, col1, true);
        } finally {
            releaseState();
        }
    }

    // ---- what a book view (BookView) asks of its engine

    /** The document the engine edits, as its views address it: the engine. */
    public SheetEngine getDocument() {
        return this;
    }

    /** What a target of the view stands for (see resolve). */
    public Object resolveObject(Object target) {
        return resolve(target);
    }

    /** The header and footer of the active sheet, with the page margins they stand in. */
    public HeaderFooter getHeaderFooter() {
        refreshState();
        try {
            return getSheetModel().headerFooter;
        } finally {
            releaseState();
        }
    }

    /** The book, whose listeners are told of its changes. */
    public Workbook getEventSource() {
        return getWorkbook();
    }

    /** Reads the file (or URL) into the book. */
    public void load(String path) throws SheetException {
        // An IOException from the read is rethrown as SheetException.
        try {
            readFileName(path);
        } catch (IOException e) {
            throw new SheetException(e);
        }
    }

    public short loadBytes(byte[] bytes) throws SheetException, IOException {
        return readBytes(bytes);
    }

    /** The cells a reference ("Sheet1!A1:B2", or a name) stands for, read from the active cell. */
    public CellRange getCellInfo(String cellRef) throws SheetException {
        refreshState();
        try {
            // The reference is parsed relative to the active sheet and active cell, so a bare
            // A1:B2 lands on the active sheet.
            RangeInfo r = getWorkbookBase().parseRange(cellRef, getSheetNumber(), getActiveRow(), getActiveCol(), null);
            return new CellRange(r, r.sheet);
        } finally {
            releaseState();
        }
    }

    /** The number of columns of the active sheet that hold data. */
    public int getColumnCount() {
        // When getLastCol gives -1 the count is 0.
        return getLastCol() + 1;
    }

    /** Holds the book for a batch of changes, until endUpdate. */
    public void beginUpdate() {
        // Takes the lock and keeps it; every beginUpdate needs its own endUpdate, or the view
        // stays locked.
        refreshState();
    }

    public void endUpdate() {
        releaseState();
    }

    /** The number of the sheet at tab position pageIndex. */
    public int getSheet(int pageIndex) throws SheetException {
        refreshState();
        try {
            // checkRange with the same index twice checks that 0 <= pageIndex < sheet count.
            this.checkRange(pageIndex, pageIndex);
            return getWorkbookBase().getSheet(pageIndex).getSheetNumber();
        } finally {
            releaseState();
        }
    }

    public boolean canEdit() {
        return isEditable();
    }

    public void setEditMode(boolean editable) {
        setEditableView(editable);
    }

    /**
     * Puts the size in pixels that the cells row1..row2, col1..col2 of the active sheet take at the
     * view's zoom into rect; gives the number of the sheet measured.
     */
    public short copyRange(int row1, int col1, int row2, int col2, Rectangle rect) throws SheetException {
        // The rectangle is checked before locking; the sheet number returned is that of the active
        // sheet.
        RangeCheck.checkRange(row1, col1, row2, col2);
        refreshState();
        try {
            container.measureRange(row1, col1, row2, col2, rect);
            return (short) getSheetNumber();
        } finally {
            releaseState();
        }
    }

    /** The view follows a change of the editing state: the in-place editor shown or taken away. */
    public void updateEditState() {
        refreshState();
        try {
            container.repaintView();
        } finally {
            releaseState();
        }
    }

    /** The view is laid out and painted again. */
    public void refreshView() {
        refreshState();
        try {
            container.refresh();
        } finally {
            releaseState();
        }
    }

    /** The view is brought up to the state of its book, after changes made through the engine. */
    public void applyChanges() throws SheetException {
        refreshState();
        try {
            container.updateView();
        } finally {
            releaseState();
        }
    }

    /** Selects the one cell, which becomes the active cell. */
    public void selectCell(int row, int col) throws SheetException {
        RangeCheck.checkCell(row, col);
        refreshState();
        try {
            // Selects a one-cell range whose active cell is that same cell; the final false goes
            // to selectRange.
            container.selectRange(row, col, row, col, row, col, row, col, false);
        } finally {
            releaseState();
        }
    }

    /** Selects the sheet of that name ("Sheet1", or "Sheet1!A1" for a place on it). */
    public void selectSheet(String name) throws SheetException {
        // Only the text before the last '!' is kept, and only when that '!' is not the first
        // character: Sheet1!A1 gives Sheet1, while !A1 stays whole. setGroup then splits the
        // result on commas.
        int bang = name.lastIndexOf('!');
        setGroup(bang > 0 ? name.substring(0, bang) : name);
    }

    /** Makes the sheet at that index the active one, as setActiveSheet. */
    public void activateSheet(int sheet) throws SheetException {
        setActiveSheet(sheet);
    }

    public void setActiveSheet(int sheet) throws SheetException {
        refreshState();
        try {
            // A bad index throws BadArgumentException before the view changes.
            container.setActiveSheet(getSheetAt(sheet));
        } finally {
            releaseState();
        }
    }

    /**
     * Renames the sheet at that index after setting the high bit of the change flags.
     */
    public void setSheetSetting(int sheet, String name) throws SheetException {
        refreshState();
        try {
            this.getWorkbookBase().setChangeFlags(Integer.MIN_VALUE);
            this.getSheetAt(sheet).setName(name);
        } finally {
            releaseState();
        }
    }

    public void setLockedView(boolean flag) {
        refreshState();
        try {
            this.getViewSettings().setLockedView(flag);
        } finally {
            releaseState();
        }
    }

    public void setOptionEnabled(boolean flag) {
        refreshState();
        try {
            this.getSheetOptions().setEnabled(flag);
        } finally {
            releaseState();
        }
    }

    public void setEditableView(boolean flag) {
        refreshState();
        try {
            this.getViewSettings().setEditableView(flag);
        } finally {
            releaseState();
        }
    }

    /**
     * color is checked as an index before the lock is taken; setOptionColor and setGridColor check
     * it the same way.
     */
    public void setViewColor(short color) throws SheetException {
        RangeCheck.checkIndex(color);
        refreshState();
        try {
            this.getViewSettings().setViewColor(color);
        } finally {
            releaseState();
        }
    }

    public void setReadOnlyView(boolean flag) {
        refreshState();
        try {
            this.getViewSettings().setReadOnlyView(flag);
        } finally {
            releaseState();
        }
    }

    public void setHiddenView(boolean flag) {
        refreshState();
        try {
            this.getViewSettings().setHiddenView(flag);
        } finally {
            releaseState();
        }
    }

    public void setOptionColor(short color) throws SheetException {
        RangeCheck.checkIndex(color);
        refreshState();
        try {
            this.getSheetOptions().setColor(color);
        } finally {
            releaseState();
        }
    }

    public void setGridColor(short color) throws SheetException {
        RangeCheck.checkIndex(color);
        refreshState();
        try {
            this.getViewSettings().setGridColor(color);
        } finally {
            releaseState();
        }
    }

    public void setProtectedView(boolean flag) {
        refreshState();
        try {
            this.getViewSettings().setProtectedView(flag);
        } finally {
            releaseState();
        }
    }

    /**
     * Writes formulaString into a one-cell range, passing flag and its opposite, and returns that
     * range; setSheetName selects it afterwards.
     */
    public CellRange setCellText(int row, int col, boolean flag, String formulaString) throws SheetException {
        RangeCheck.checkCell(row, col);
        refreshState();
        try {
            SheetModel sheet = this.getSheetModel();
            CellRange rangeToAdd = new CellRange(row, col, sheet);
            sheet.setCellText(formulaString, rangeToAdd, flag, !flag);
            return rangeToAdd;
        } finally {
            releaseState();
        }
    }

    // Text containing line breaks gets wrapping turned on.
    private void setNewlineFormat(int sheet, int row, int col, String text) throws SheetException {
        // Only "\n" triggers wrapping. A format setting wrap alone is written, so the cell's other
        // attributes are kept, and so is a merged range the cell lies in.
        if (text != null && text.indexOf("\n") >= 0) {
            CellFormat fm = new CellFormat(getWorkbookBase());
            fm.setWordWrap(true);
            this.applyFormatRangeWith(fm, sheet, row, col, sheet, row, col);
        }
    }

    /**
     * getSheetAt2 checks the sheet and cell before writing; text with a newline then gets wrapping
     * through setNewlineFormat, which takes the lock again.
     */
    public void setText(int sheet, int row, int col, String text) throws SheetException {
        try {
            refreshState();
            this.getSheetAt2(sheet, row, col).setText(row, col, text);
            setNewlineFormat(sheet, row, col, text);
        } finally {
            releaseState();
        }
    }

    /**
     * Writes through the edit state, then sets wrapping on the active sheet's cell when the text
     * holds a newline.
     */
    public void setTextAt(int row, int col, String text) throws SheetException {
        RangeCheck.checkCell(row, col);
        try {
            refreshState();
            this.getEditState().setText(row, col, text);
            setNewlineFormat(this.getSheetNumber(), row, col, text);
        } finally {
            releaseState();
        }
    }

    /**
     * The address is not checked here; the view clears the cell.
     */
    public void clearCell(int row, int col) throws SheetException {
        try {
            refreshState();
            container.clearCell(row, col);
        } finally {
            releaseState();
        }
    }

    /**
     * Accepts 10 to 400, sets that zoom on the active view, then on each other selected sheet.
     */
    public void setColorIndex(int idx) throws SheetException {
        if (idx < 10 || idx > 400) {
            throw new BadArgumentException();
        }
        try {
            refreshState();
            this.getViewSettings().setZoom(idx);
            SheetGroupEditor editState = this.getEditState();
            Sheet currentSheet = this.getWorkbookSheet();
            // refreshSelection restarts the walk, so nextSelectedSheet visits each selected sheet
            // once; the active sheet is skipped because its zoom was set through the view settings
            // above.
            editState.refreshSelection();
            while (editState.nextSelectedSheet()) {
                if (editState.activeSheet != currentSheet) {
                    editState.activeSheet.getViewSettings(editState.sheetIndex).setZoom(idx);
                }
            }
        } finally {
            releaseState();
        }
    }

    public void setNameRaw(String prop) {
        try {
            refreshState();
            this.getWorkbookBase().setNameRaw(prop);
        } finally {
            releaseState();
        }
    }

    /**
     * getOutlineCount and getActiveColumn each check for a selection and give the active row and
     * column, and moveActiveCell gets those two values.
     */
    public void autoFillCells() throws SheetException {
        try {
            refreshState();
            container.moveActiveCell(this.getOutlineCount(), this.getActiveColumn());
        } finally {
            releaseState();
        }
    }

    /**
     * cols gives the sort keys directly, with no limit on their number.
     */
    public void sortRangeFlag(int row1, int col1, int row2, int col2, boolean isAscending, int[] cols) throws SheetException {
        RangeCheck.checkRange(row1, col1, row2, col2);
        try {
            refreshState();
            this.getWorkbookSheet().sort(row1, col1, row2, col2, isAscending, cols);
        } finally {
            releaseState();
        }
    }

    /**
     * Keys are used up to the first zero: keys (2, 0, 5) give a count of 1, so key 5 is ignored,
     * and a first key of 0 gives a count of 0.
     */
    public void sortRange(int row1, int col1, int row2, int col2, boolean isAscending, int key1, int key2, int key3) throws SheetException {
        RangeCheck.checkRange(row1, col1, row2, col2);
        refreshState();
        try {
            int[] keys = new int[3];
            keys[0] = key1;
            keys[1] = key2;
            keys[2] = key3;
            int colCount;
            for (colCount = 0; colCount < 3; colCount++) {
                if (keys[colCount] == 0) {
                    break;
                }
            }
            this.getSheetModel().sort(row1, col1, row2, col2, isAscending, keys, colCount);
        } finally {
            releaseState();
        }
    }

    /**
     * Unfreezes the panes only when the view settings report a freeze reset.
     */
    public void applyFilterIfEmpty() {
        try {
            refreshState();
            if (this.getViewSettings().isFreezeReset()) {
                container.unfreezePanes();
            }
        } finally {
            releaseState();
        }
    }

    public void setNamedFormat(String filename, short fileFormat) throws IOException, SheetException {
        this.setNamedFormat(filename, new StyleSpec(fileFormat));
    }

    /**
     * The format kind must be one of the codes checkFormat accepts, checked before the lock is
     * taken.
     */
    public void setNamedFormat(String filename, StyleSpec formatCode)
            throws IOException, SheetException {
        checkFormat(formatCode.kind);
        try {
            refreshState();
            this.getWorkbookBase().write(this.getWorkbookSheet(), filename, formatCode);
        } finally {
            releaseState();
        }
    }

    public void writeStream(OutputStream fos, short formatCode)
          throws IOException, SheetException {
        this.writeStream(fos, new StyleSpec(formatCode));
    }

    /**
     * The format kind is checked before locking, then the book writes itself to fos.
     */
    public void writeStream(OutputStream fos, StyleSpec formatCode)
          throws IOException, SheetException {
        checkFormat(formatCode.kind);
        try {
            refreshState();
            this.getWorkbookBase().write(this.getWorkbookSheet(), fos, formatCode);
        } finally {
            releaseState();
        }
    }

    /**
     * Uses format 11, one of the codes checkFormat accepts, although toBytes does not call
     * checkFormat.
     */
    public byte[] toBytes() throws IOException, SheetException {
        return toBytes(new StyleSpec((short) 11));
    }

    public byte[] toBytes(StyleSpec format) throws IOException, SheetException {
        refreshState();
        try {
            return this.getWorkbookBase().toBytes(this.getWorkbookSheet(), format);
        } finally {
            releaseState();
        }
    }

    /**
     * Protects or unprotects the whole book with password and options.
     */
    public void setFlagWithName(boolean protect, String password, int options) throws SheetException {
        refreshState();
        try {
            this.getWorkbookBase().setProtection(protect, password, options);
        } finally {
            releaseState();
        }
    }

    /**
     * Selects the rectangle with the active cell at activeRow, activeCol; with keepActive false
     * the view then moves its active cell there. It takes no lock, so callers hold it.
     */
    void setRangeBorderFlag2(int row1, int col1, int row2, int col2, int activeRow, int activeCol, boolean keepActive) {
        getDocRange().select(row1, col1, row2, col2, activeRow, activeCol, activeRow, activeCol);
        if (!keepActive) {
            container.moveActiveCell(getActiveRow(), getActiveCol());
        }
    }

    /**
     * This and getSheetModel both give the view's active sheet.
     */
    public final SheetModel getWorkbookSheet() {
        return container.getActiveSheet();
    }

    public final SheetModel getSheetModel() {
        return container.getActiveSheet();
    }

    public final CellEditor getEditor() {
        return this.editor;
    }

    public final Selection getDocRange() {
        return container.getSelection();
    }

    /**
     * The editor's formula builder; its nextSelectedSheet walks the selected sheets, as
     * setColorIndex shows.
     */
    public final SheetGroupEditor getEditState() {
        return editor.getFormulaBuilder();
    }

    public final Workbook getWorkbookBase() {
        return container.getWorkbook();
    }

    public final WorkbookImpl getWorkbookImpl() {
        return (WorkbookImpl) container.getWorkbook();
    }

    public final ViewSettings getViewSettings() {
        return container.getViewSettings();
    }

    final DisplayOptions getSheetOptions() {
        return container.getOptions();
    }

    /**
     * Print info of the active sheet.
     */
    public final PrintInfo getPageSettings() {
        return getSheetModel().getPrintInfo();
    }

    /**
     * Throw an exception if we have no active cell.
     */
    void checkDocRange() throws NoActiveCellException {
        if (this.getDocRange().getRangeCount() == 0) {
            throw new NoActiveCellException();
        }
    }

    /**
     * Same test as checkDocRange; used by the calls that work over every selected range.
     */
    void checkDocRange2() throws NoActiveCellException {
        if (this.getDocRange().getRangeCount() == 0) {
            throw new NoActiveCellException();
        }
    }

    /**
     * Valid indexes run from 0 to the sheet count minus 1, so with 3 sheets an index of 3 throws
     * BadArgumentException.
     */
    public Sheet getSheetAt(int sheet) throws BadArgumentException {
        if (sheet >= 0 && sheet < getWorkbookBase().getSheetCount()) {
            return getWorkbookBase().getSheet(sheet);
        }
        throw new BadArgumentException();
    }

    /**
     * Also checks the cell, rows 0 to 1073741823 and columns 0 to 32767, failing with code 7. The
     * sheet index is tested first, so a bad sheet throws BadArgumentException even when the cell
     * is also bad.
     */
    Sheet getSheetAt2(int sheet, int row, int col) throws SheetException {
        if (sheet >= 0 && sheet < getWorkbookBase().getSheetCount()) {
            if (row < 0 || row > 1073741823 || col < 0 || col > 32767) {
                fail((short) 7);
            }
            return getWorkbookBase().getSheet(sheet);
        }
        throw new BadArgumentException();
    }

    /**
     * Passes when 0 <= sheet <= lastSheet < sheet count; with 3 sheets, (0, 2) passes, while (2,
     * 1) or (1, 3) throw SheetRangeException.
     */
    public void checkRange(int sheet, int lastSheet) throws SheetRangeException {
        if (sheet >= 0 && lastSheet < getWorkbookBase().getSheetCount() && sheet <= lastSheet) {
            return;
        }
        throw new SheetRangeException();
    }

    /**
     * Clears the shared buffer before handing it out, so each caller starts from empty text.
     */
    public final TextBuffer getTextBuffer() {
        textBuffer.clear();
        return textBuffer;
    }

    /**
     * Prepares the shared calc over the current selection, with true as its third argument, and
     * moves its cursor to the cell; the returned cursor stays there until the next getSheetView
     * call moves it.
     */
    final CellCursor getSheetView(int row, int col) {
        container.prepareSelection(calc, false, true, false, false);
        calc.resetPosition();
        calc.moveTo(row, col);
        return calc.getCursor();
    }

    final CellCursor getSheetView2(int sheetIdx, int row, int col) {
        return getSheetView(this.getWorkbook().getSheet(sheetIdx), row, col);
    }

    /**
     * Prepares the calc without the selection and limits it to the single given sheet before
     * moving to the cell.
     */
    final CellCursor getSheetView(Sheet sheet, int row, int col) {
        container.prepareSelection(calc, false, false, false, false);
        calc.clearSheets();
        calc.setSheet(SheetModel.of(sheet));
        calc.resetPosition();
        calc.moveTo(row, col);
        return calc.getCursor();
    }

    String formattedTextOf(Sheet ws, int row, int col) throws SheetException {
        RangeCheck.checkCell(row, col);
        return ws.getFormattedText(row, col);
    }

    String textOf(Sheet ws, int row, int col, CompileOptions options) throws SheetException {
        RangeCheck.checkCell(row, col);
        return ((SheetModel) ws).getFormulaText(row, col, options);
    }

    /**
     * Needs a selection; writes text at the active cell and selects the range that was written.
     */
    void setSheetName(String text, boolean flag) throws SheetException {
        refreshState();
        try {
            this.checkDocRange();
            setPrintRange(setCellText(this.getActiveRow(), this.getActiveCol(), flag, text));
        } finally {
            releaseState();
        }
    }

    public static void fail(short exceptionNum) throws SheetException {
        throw new SheetException(exceptionNum);
    }

    /**
     * Accepts exactly the codes 3, 4, 5, 6, 11, 12, 13, 14, 15, 16, 17 and 18; any other code
     * throws BadArgumentException.
     */
    void checkFormat(short formatCode) throws SheetException {
        if (formatCode != 5 && formatCode != 12 && formatCode != 13 && formatCode != 17 && formatCode != 18
                && formatCode != 4 && formatCode != 11 && formatCode != 14 && formatCode != 3 && formatCode != 6
                && formatCode != 15 && formatCode != 16) {
            throw new BadArgumentException();
        }
    }

    public Hyperlink addHyperlink(int sheetPos, int row1, int col1, int row2, int col2, String url, int linkType, String textMark) throws SheetException {
        refreshState();
        try {
            // The link goes to the indexed sheet, cast to SheetModel, with its default settings.
            return ((SheetModel) getSheetAt(sheetPos)).addHyperlinkDefault(row1, col1, row2, col2, url,
                    linkType, textMark);
        } finally {
            releaseState();
        }
    }

    public HyperlinkRecord[] getHyperlinks(int sheet) throws SheetException {
        refreshState();
        try {
            return ((SheetModel) getSheetAt(sheet)).getHyperlinks();
        } finally {
            releaseState();
        }
    }

    /**
     * Gives null, not an empty array, when the sheet has no link set for the block; otherwise each
     * link is turned into a record.
     */
    public HyperlinkRecord[] getHyperlinksIn(int fromRow, int fromCol, int toRow, int toCol) {
        refreshState();
        try {
            HyperlinkSet cr = this.getSheetModel().getHyperlinksIn(fromRow, fromCol, toRow, toCol);
            if (cr == null) {
                return null;
            }
            HyperlinkRecord[] hlinks = new HyperlinkRecord[cr.size()];
            for (int k = 0; k < hlinks.length; k++) {
                hlinks[k] = cr.get(k).toRecord();
            }
            return hlinks;
        } finally {
            releaseState();
        }
    }

    public void addHyperlink(HyperlinkRecord hyperLink) throws SheetException {
        refreshState();
        try {
            Hyperlink cf = Hyperlink.create(this.getWorkbookBase(), hyperLink);
            // The link is added to the owner the created link reports, which need not be the
            // active sheet.
            cf.getOwner().insertHyperlink(cf);
        } finally {
            releaseState();
        }
    }

    public void copyDown() throws SheetException {
        refreshState();
        try {
            // The first row of each selected range is copied into the rest of it.
            this.getEditState().shiftSelectedRanges();
        } finally {
            releaseState();
        }
    }

    public void copyRight() throws SheetException {
        refreshState();
        try {
            // The first column of each selected range is copied into the rest of it.
            this.getEditState().shiftSelectedColumns();
        } finally {
            releaseState();
        }
    }

    public void copySheetAt(int before) throws SheetException {
        refreshState();
        try {
            this.getWorkbookBase().setChangeFlags(Integer.MIN_VALUE);
            // The sheets selected in the view, the active one at least, are copied before the
            // given index.
            this.getWorkbookBase().copySheets(before, container.getBookView());
        } finally {
            releaseState();
        }
    }

    /**
     * Moves the sheets selected in the view so that they stand before index before.
     */
    public void moveSheetTo(int before) throws SheetException {
        refreshState();
        try {
            this.getWorkbookBase().setChangeFlags(Integer.MIN_VALUE);
            this.getWorkbookBase().moveSheets(before, container.getBookView());
        } finally {
            releaseState();
        }
    }

    /**
     * Checks sheet to sheet+count-1: sheet 2 with count 3 covers 2 to 4, while count 0 gives a
     * span that ends before it starts and throws SheetRangeException.
     */
    public void deleteSheets(int sheet, int count) throws SheetException {
        refreshState();
        try {
            this.checkRange(sheet, (sheet + count) - 1);
            this.getWorkbookBase().setChangeFlags(Integer.MIN_VALUE);
            this.getWorkbookBase().deleteSheets(sheet, count);
        } finally {
            releaseState();
        }
    }

    /**
     * Sets the book's sheet count after setting the high bit of the change flags.
     */
    public void setSheetCount(int count) throws SheetException {
        refreshState();
        try {
            this.getWorkbookBase().setChangeFlags(Integer.MIN_VALUE);
            this.getWorkbookBase().setSheetCount(count);
        } finally {
            releaseState();
        }
    }

    /**
     * Makes the engine ready for use: the book gets its first sheet and the view selects it.
     */
    public void initialize() throws SheetException {
        refreshState();
        try {
            Workbook wb = this.getWorkbookBase();
            if (wb.getSheetCount() == 0) {
                wb.setSheetCount(1);
            }
            container.setActiveSheet(wb.getSheet(0));
        } finally {
            releaseState();
        }
    }

    public void dispose() {
        refreshState();
        try {
            // The view is disposed while the lock is held.
            container.dispose();
        } finally {
            releaseState();
        }
    }

    /**
     * Ends an edit in progress in the view and lets the book write its pending changes through.
     */
    public void flush() {
        refreshState();
        try {
            this.getEditor().stopEditing(true);
            this.getWorkbookImpl().flushPending();
        } finally {
            releaseState();
        }
    }

    public SheetImpl getActiveSheet() {
        return container.getActiveSheet();
    }

    /** The book the engine's view shows, as another view is given it to show (BookView.setSource). */
    public BookModel getSheetSource() {
        return container.getWorkbook();
    }

    public com.selnotia.sheet.filter.AutoFilterImpl getAutoFilter() throws SheetException {
        refreshState();
        try {
            this.checkDocRange2();
            RangeRef range = this.getDocRange().getRange(0);
            // The filter covers the first selected range of the active sheet.
            return this.getSheetModel().getFilterManager().createAutoFilter(range.getRow1(), range.getCol1(),
                    range.getRow2(), range.getCol2());
        } finally {
            releaseState();
        }
    }

    public int getRowBreakAfter(int row) {
        refreshState();
        try {
            // The first row page break at or after row, or -1 when there is none.
            return this.getPageSettings().getRowBreaks().nextFrom(row);
        } finally {
            releaseState();
        }
    }

    /**
     * Like getRowBreakAfter, for the column page breaks.
     */
    public int getColBreakAfter(int col) {
        refreshState();
        try {
            return this.getPageSettings().getColBreaks().nextFrom(col);
        } finally {
            releaseState();
        }
    }

    public int getFitHPages() {
        refreshState();
        try {
            return this.getPageSettings().getFitPagesWide();
        } finally {
            releaseState();
        }
    }

    public void setFitHPages(int wide) throws SheetException {
        refreshState();
        try {
            // Keeps the current tall count and changes only the width.
            this.getPageSettings().setFitPages(wide, this.getPageSettings().getFitPagesTall());
        } finally {
            releaseState();
        }
    }

    public int getFitVPages() {
        refreshState();
        try {
            return this.getPageSettings().getFitPagesTall();
        } finally {
            releaseState();
        }
    }

    public void setFitVPages(int tall) throws SheetException {
        refreshState();
        try {
            // Keeps the current wide count and changes only the height.
            this.getPageSettings().setFitPages(this.getPageSettings().getFitPagesWide(), tall);
        } finally {
            releaseState();
        }
    }

    public boolean isScaleFitToPage() {
        refreshState();
        try {
            return this.getPageSettings().isFitToPage();
        } finally {
            releaseState();
        }
    }

    public boolean isAutoPageNumbering() {
        refreshState();
        try {
            return this.getPageSettings().isAutoFirstPage();
        } finally {
            releaseState();
        }
    }

    public void setAutoPageNumbering(boolean flag) {
        refreshState();
        try {
            this.getPageSettings().setAutoFirstPage(flag);
        } finally {
            releaseState();
        }
    }

    public boolean isGridLines() {
        refreshState();
        try {
            return this.getPageSettings().isGridPrinting();
        } finally {
            releaseState();
        }
    }

    public boolean isRowColHeading() {
        refreshState();
        try {
            return this.getPageSettings().isHeadingPrinting();
        } finally {
            releaseState();
        }
    }

    public boolean isHCenter() {
        refreshState();
        try {
            return this.getPageSettings().isHorizontalCentering();
        } finally {
            releaseState();
        }
    }

    public boolean isVCenter() {
        refreshState();
        try {
            return this.getPageSettings().isVerticalCentering();
        } finally {
            releaseState();
        }
    }

    public boolean isLandscape() {
        refreshState();
        try {
            return this.getPageSettings().isLandscape();
        } finally {
            releaseState();
        }
    }

    public boolean isNoColor() {
        refreshState();
        try {
            return this.getPageSettings().isMonochrome();
        } finally {
            releaseState();
        }
    }

    public boolean isLeftToRight() {
        refreshState();
        try {
            // Page order 1 prints across, then down.
            return this.getPageSettings().getPageOrder() == 1;
        } finally {
            releaseState();
        }
    }

    /**
     * true sets page order 1 and false sets 0, the value isLeftToRight tests.
     */
    public void setLeftToRight(boolean flag) {
        refreshState();
        try {
            this.getPageSettings().setPageOrder(flag ? 1 : 0);
        } finally {
            releaseState();
        }
    }

    public void setPaperSize(int width, int height) throws SheetException {
        // Both sizes must be positive.
        if (width <= 0 || height <= 0) {
            throw new BadArgumentException();
        }
        refreshState();
        try {
            this.getPageSettings().setPaperSize(width, height);
        } finally {
            releaseState();
        }
    }

    /**
     * The print area is read with the module's parse context 0x20000000, the same context that
     * setPrintArea, getPrintTitles and setPrintTitles use.
     */
    public String getPrintArea() throws SheetException {
        refreshState();
        try {
            Workbook wb = this.getWorkbookBase();
            return wb.getPrintArea(this.getActiveSheet(), wb.getModule().getParseContext(0x20000000));
        } finally {
            releaseState();
        }
    }

    public void setPrintArea(String area) throws SheetException {
        refreshState();
        try {
            Workbook wb = this.getWorkbookBase();
            wb.setPrintArea(this.getActiveSheet(), area, wb.getModule().getParseContext(0x20000000));
        } finally {
            releaseState();
        }
    }

    public String getPrintTitles() throws SheetException {
        refreshState();
        try {
            Workbook wb = this.getWorkbookBase();
            return wb.getPrintTitles(this.getActiveSheet(), wb.getModule().getParseContext(0x20000000));
        } finally {
            releaseState();
        }
    }

    public void setPrintTitles(String titles) throws SheetException {
        refreshState();
        try {
            Workbook wb = this.getWorkbookBase();
            wb.setPrintTitles(this.getActiveSheet(), titles, wb.getModule().getParseContext(0x20000000));
        } finally {
            releaseState();
        }
    }

    public int getSheetViewType() {
        refreshState();
        try {
            return this.getViewSettings().getViewType();
        } finally {
            releaseState();
        }
    }

    public void setSheetViewType(int viewType) {
        refreshState();
        try {
            // The int is cast to short, so only its low 16 bits reach the view settings.
            this.getViewSettings().setViewType((short) viewType);
        } finally {
            releaseState();
        }
    }

    public short getShowTabs() {
        refreshState();
        try {
            return this.getViewSettings().getShowTabs();
        } finally {
            releaseState();
        }
    }

    public void setShowTabs(short show) throws SheetException {
        // show is checked by RangeCheck.checkShowMode before locking; both scroll bar setters
        // check the same way.
        RangeCheck.checkShowMode(show);
        refreshState();
        try {
            this.getViewSettings().setShowTabs(show);
        } finally {
            releaseState();
        }
    }

    public short getShowHScrollBar() {
        refreshState();
        try {
            return this.getViewSettings().getShowHScrollBar();
        } finally {
            releaseState();
        }
    }

    public void setShowHScrollBar(short show) throws SheetException {
        RangeCheck.checkShowMode(show);
        refreshState();
        try {
            this.getViewSettings().setShowHScrollBar(show);
        } finally {
            releaseState();
        }
    }

    public short getShowVScrollBar() {
        refreshState();
        try {
            return this.getViewSettings().getShowVScrollBar();
        } finally {
            releaseState();
        }
    }

    public void setShowVScrollBar(short show) throws SheetException {
        RangeCheck.checkShowMode(show);
        refreshState();
        try {
            this.getViewSettings().setShowVScrollBar(show);
        } finally {
            releaseState();
        }
    }

    public boolean isShowRowHeader() {
        refreshState();
        try {
            return this.getViewSettings().isShowRowHeader();
        } finally {
            releaseState();
        }
    }

    public void setShowRowHeader(boolean flag) {
        refreshState();
        try {
            this.getViewSettings().setShowRowHeader(flag);
        } finally {
            releaseState();
        }
    }

    public boolean isShowColHeader() {
        refreshState();
        try {
            return this.getViewSettings().isShowColHeader();
        } finally {
            releaseState();
        }
    }

    public void setShowColHeader(boolean flag) {
        refreshState();
        try {
            this.getViewSettings().setShowColHeader(flag);
        } finally {
            releaseState();
        }
    }

    public boolean isShowGridLines() {
        refreshState();
        try {
            return this.getViewSettings().isShowGridLines();
        } finally {
            releaseState();
        }
    }

    public void setShowGridLines(boolean flag) {
        refreshState();
        try {
            this.getViewSettings().setShowGridLines(flag);
        } finally {
            releaseState();
        }
    }

    public boolean isShowZeroValues() {
        refreshState();
        try {
            return this.getViewSettings().isShowZeroValues();
        } finally {
            releaseState();
        }
    }

    public void setShowZeroValues(boolean flag) {
        refreshState();
        try {
            this.getViewSettings().setShowZeroValues(flag);
        } finally {
            releaseState();
        }
    }

    public void setShowOutlines(boolean flag) {
        refreshState();
        try {
            this.getViewSettings().setShowOutlines(flag);
        } finally {
            releaseState();
        }
    }

    public boolean isRightToLeft() {
        refreshState();
        try {
            return this.getViewSettings().isRightToLeft();
        } finally {
            releaseState();
        }
    }

    public void setRightToLeft(boolean flag) {
        refreshState();
        try {
            this.getViewSettings().setRightToLeft(flag);
        } finally {
            releaseState();
        }
    }

    /**
     * Returns the zoom held in the view settings.
     */
    public int getViewScale() {
        refreshState();
        try {
            return this.getViewSettings().getZoom();
        } finally {
            releaseState();
        }
    }

    public void unfreezePanes() {
        refreshState();
        try {
            container.unfreezePanes();
        } finally {
            releaseState();
        }
    }

    public boolean isRowSummaryAbove() {
        refreshState();
        try {
            return this.getSheetModel().isRowOutlineSummaryBeforeDetail();
        } finally {
            releaseState();
        }
    }

    public void setRowSummaryAbove(boolean flag) {
        refreshState();
        try {
            // The sheet keeps whether the summary comes after the detail.
            this.getSheetModel().setRowOutlineSummary(!flag);
        } finally {
            releaseState();
        }
    }

    public boolean isColSummaryLeft() {
        refreshState();
        try {
            return this.getSheetModel().isColOutlineSummaryBeforeDetail();
        } finally {
            releaseState();
        }
    }

    /**
     * Stored inverted, just as setRowSummaryAbove stores its value.
     */
    public void setColSummaryLeft(boolean flag) {
        refreshState();
        try {
            this.getSheetModel().setColOutlineSummary(!flag);
        } finally {
            releaseState();
        }
    }

    /**
     * The block is checked before locking; the sheet sets column widths over it, passing auto on.
     */
    public void setColAutoSize(int row1, int col1, int row2, int col2, boolean auto) throws SheetException {
        RangeCheck.checkRange(row1, col1, row2, col2);
        refreshState();
        try {
            this.getSheetModel().setColWidthAuto(row1, col1, row2, col2, auto);
        } finally {
            releaseState();
        }
    }

    public void setProtectionEnabled(boolean flag) {
        refreshState();
        try {
            this.getEditState().setProtectionEnabled(flag);
        } finally {
            releaseState();
        }
    }

    public ValidationRecord getValidationAt(int row, int col) {
        refreshState();
        try {
            // a cell without a rule takes any value: a new rule of type any, given to no cell
            ValidationRecord rule = this.getSheetModel().getValidation(row, col);
            return rule != null ? rule : newDataValidation();
        } finally {
            releaseState();
        }
    }

    /**
     * A new rule bound to the book that applies to no cell until it is set.
     */
    public ValidationRecord newDataValidation() {
        return new ValidationRecord(this.getWorkbookBase());
    }

    public void setDataValidation(ValidationRecord validation) throws SheetException {
        refreshState();
        try {
            this.checkDocRange2();
            // The rule is given to every selected range of the active sheet.
            this.getSheetModel().setValidation(validation, toRangeArray(this.getDocRange().getRanges()));
        } finally {
            releaseState();
        }
    }

    /**
     * Applies to the one cell as a CellRect instead of to the selection.
     */
    public void setDataValidationForCell(int row, int col, ValidationRecord validation) throws SheetException {
        RangeCheck.checkCell(row, col);
        refreshState();
        try {
            this.getSheetModel().setValidation(validation, new RangeRef[] {new CellRect(row, col)});
        } finally {
            releaseState();
        }
    }

    /**
     * Walks from the last link back to the first and removes only the first match it finds, so
     * with two matching links the later one goes; with no match nothing changes.
     */
    public void removeHyperlink(com.selnotia.biff.NamedItem record) throws SheetException {
        refreshState();
        try {
            SheetModel sheet = this.getSheetModel();
            // The stored link with the record's range and address is the one removed.
            for (int i = sheet.getHyperlinkCount() - 1; i >= 0; i--) {
                Hyperlink link = sheet.getHyperlinkAt(i);
                if (link.matches(record)) {
                    sheet.removeHyperlink(link);
                    return;
                }
            }
        } finally {
            releaseState();
        }
    }

    public void removeDefinedName(String name) throws SheetException {
        refreshState();
        try {
            this.getWorkbookBase().deleteDefinedName(name);
        } finally {
            releaseState();
        }
    }

    public boolean isIterationEnabled() {
        refreshState();
        try {
            return this.getWorkbookBase().isIterationEnabled();
        } finally {
            releaseState();
        }
    }

    public int getIterationMax() {
        refreshState();
        try {
            return this.getWorkbookBase().getIterationCount();
        } finally {
            releaseState();
        }
    }

    public double getIterationMaxChange() {
        refreshState();
        try {
            return this.getWorkbookBase().getIterationDelta();
        } finally {
            releaseState();
        }
    }

    public void setAutoRecalc(boolean flag) {
        refreshState();
        try {
            this.getWorkbookBase().setAutoRecalc(flag);
        } finally {
            releaseState();
        }
    }

    /**
     * Recalculates the whole book while the lock is held.
     */
    public void recalc() throws SheetException {
        refreshState();
        try {
            this.getWorkbookBase().recalculate();
        } finally {
            releaseState();
        }
    }

    public boolean isCalcOnSave() {
        refreshState();
        try {
            return this.getWorkbookBase().recalcBeforeSave;
        } finally {
            releaseState();
        }
    }

    public void setCalcOnSave(boolean flag) {
        refreshState();
        try {
            this.getWorkbookBase().recalcBeforeSave = flag;
        } finally {
            releaseState();
        }
    }

    public void setDefaultFontName(String name) {
        refreshState();
        try {
            Workbook wb = this.getWorkbookBase();
            // Only the name changes; the default font keeps its size.
            wb.setDefaultFont(name, wb.getFont(0).getSize());
        } finally {
            releaseState();
        }
    }

    public void setGroup(String sheetNames) throws SheetException {
        refreshState();
        try {
            // The named sheets, separated by commas, become the selected group; the first one is
            // active.
            container.selectSheets(sheetNames.split(","));
        } finally {
            releaseState();
        }
    }

    public void quitGroup() throws SheetException {
        refreshState();
        try {
            // Only the active sheet stays selected.
            container.setActiveSheet(this.getWorkbookSheet());
        } finally {
            releaseState();
        }
    }

    /**
     * The same start and end go to the editor and to the selection's text.
     */
    public void setTextSelection(int start, int end) throws SheetException {
        refreshState();
        try {
            this.getEditor().setTextSelection(start, end);
            this.getDocRange().selectText(start, end);
        } finally {
            releaseState();
        }
    }

    public void setCSVString(String text) throws SheetException {
        refreshState();
        try {
            // The text is read into the active sheet from its top-left cell; the book's CSV
            // separator decides the field delimiter.
            this.getSheetModel().readFromString(text, new CellRect(0, 0), false, true);
        } finally {
            releaseState();
        }
    }

    /**
     * The separator is swapped for a tab only while reading and restored in finally, so later CSV
     * reads see the original one. keepFormats goes negated as the third argument and as given as
     * the fourth.
     */
    public void setTabbedText(int row, int col, boolean keepFormats, String text) throws SheetException {
        RangeCheck.checkCell(row, col);
        refreshState();
        Workbook wb = this.getWorkbookBase();
        char separator = wb.csvSeparator;
        try {
            // Tab separated text starting at row, col; with keepFormats the cells keep their
            // formats.
            wb.csvSeparator = '\t';
            this.getSheetModel().readFromString(text, new CellRect(row, col), !keepFormats, keepFormats);
        } finally {
            wb.csvSeparator = separator;
            releaseState();
        }
    }

    /**
     * This setter and the next two change how later reads parse a book, and they take no lock.
     */
    public void setStaxMode(boolean flag) {
        this.getWorkbookImpl().getReadOptions().setStaxMode(flag);
    }

    public void setInlineCellText(boolean flag) {
        this.getWorkbookImpl().getReadOptions().setInlineStrings(flag);
    }

    public void setIgnoreEmptyCells(boolean flag) {
        this.getWorkbookImpl().getReadOptions().setIgnoreEmptyCells(flag);
    }

    public void clearDrawingFactory() {
        drawingFactory = null;
    }

    /**
     * Built from the container's drawing context on first use and reused until clearDrawingFactory
     * drops it.
     */
    public DrawingFactory getDrawingSheetFactory() {
        if (drawingFactory == null) {
            drawingFactory = new DrawingFactory(this.getContainer().getDrawingContext());
        }
        return drawingFactory;
    }

    /**
     * The editor resolves to this engine. Other targets go to the drawing builder's resolver, but
     * only while the book is editing; otherwise the result is null.
     */
    public Object resolve(Object target) {
        Object result = null;
        if (target == editor) {
            result = this;
        } else if (isWorkbookEditing()) {
            result = this.getDrawingBuilder().getResolver().resolve(target);
        }
        return result;
    }

    public PivotAccess getPivotAccess() {
        refreshState();
        try {
            if (pivotManager == null) {
                pivotManager = new PivotManager(this);
            }
            // The manager is made once per engine and its session is returned while the lock is
            // held.
            return pivotManager.getSession();
        } finally {
            releaseState();
        }
    }

    /**
     * Passes prop along with the display options' format table.
     */
    public void setRowHeightIndex(int prop) throws BadArgumentException {
        refreshState();
        try {
            this.getWorkbookImpl().setRowHeightIndex(prop, getRowFromSheet());
        } finally {
            releaseState();
        }
    }

    public void setColHeightIndex(int prop) throws BadArgumentException {
        refreshState();
        try {
            this.getWorkbookImpl().setColHeightIndex(prop, getRowFromSheet());
        } finally {
            releaseState();
        }
    }

    /**
     * Returns the display options' format table.
     */
    public FormatTable getRowFromSheet() {
        return this.getOptions().getFormatTable();
    }

    /**
     * Needs a selection; the table is added over every selected range of the active sheet.
     */
    public void setPivotTable(PivotTable piv) throws SheetException {
        refreshState();
        try {
            this.checkDocRange2();
            this.getSheetModel().addPivotTable(piv, toRangeArray(this.getDocRange().getRanges()));
        } finally {
            releaseState();
        }
    }

    /**
     * Takes no lock; places the table at the given cell of the active sheet.
     */
    public void setPivotTableAt(int rowPos, int colPos, PivotTable piv) throws SheetException {
        getSheetModel().addPivotTable(piv, rowPos, colPos);
    }

    public PivotTable newPivotTable() {
        return new PivotTable(this.getSheetModel());
    }

    public PivotTable getPivotTableAt(int rowPos, int colPos) {
        return this.getSheetModel().getPivotTable(rowPos, colPos);
    }

    public void setInteractive(boolean interactive) {
        // compatMode picks reader mode 2 while true and 0 while false.
        this.compatMode = interactive;
    }

    public void setSaveFlagA(boolean flag) {
        // When set, saveFile, writeTo and writeToAlt switch their writers to compatible mode.
        getWorkbookImpl().compatibleSave = flag;
    }

    public void setSaveFlagB(boolean flag) {
        getWorkbookImpl().saveOption = flag;
    }

    public void readFile(String fileName) throws IOException, ParserConfigurationException, SAXException,
            SheetException {
        // the book's lock is held while the package is read, as readStream holds it
        refreshState();
        try {
            readPackageFile(fileName);
        } finally {
            releaseState();
        }
    }

    /**
     * The file is opened once to test for encryption and closed again, and an encrypted file goes
     * to readEncrypted with no password. Otherwise the book is cleared, the package is read in the
     * engine's reader mode and closed even on failure, the path is recorded as source, the
     * alternate source is cleared, and afterLoad and the load task run.
     */
    private void readPackageFile(String fileName) throws IOException, ParserConfigurationException, SAXException,
            SheetException {
        RandomAccessSource pofs = RandomAccessSource.open(new File(fileName), "r");
        boolean encrypted = CompoundFiles.isEncrypted(pofs);
        pofs.close();
        if (encrypted) {
            readEncrypted(fileName, (String) null);
            return;
        }
        ZipPackage rs = new ZipPackage(fileName);
        try {
            this.releaseRange();
            XlsxReader.create(rs, this, this.compatMode ? 2 : 0).read();
        } finally {
            rs.close();
        }
        WorkbookImpl wb = this.getWorkbookImpl();
        wb.setSource(InputSource.fromPath(fileName));
        wb.setAltSource((InputSource) null);
        wb.afterLoad();
        // The load task with 5 and false runs after afterLoad, the call that every package read
        // path ends with.
        wb.getCalcEngine().loadTask(wb, (short) 5, false).execute();
    }

    public void readFileSimple(String fileName) throws IOException, ParserConfigurationException, SAXException, SheetException {
        refreshState();
        try {
            readPackageFileSimple(fileName);
        } finally {
            releaseState();
        }
    }

    /**
     * Reads with reader mode 1 and no encryption test; otherwise the same steps as
     * readPackageFile.
     */
    private void readPackageFileSimple(String fileName) throws IOException, ParserConfigurationException, SAXException, SheetException {
        ZipPackage rs = new ZipPackage(fileName);
        try {
            this.releaseRange();
            XlsxReader.create(rs, this, 1).read();
        } finally {
            rs.close();
        }
        WorkbookImpl wb = this.getWorkbookImpl();
        wb.setSource(InputSource.fromPath(fileName));
        wb.setAltSource((InputSource) null);
        wb.afterLoad();
        wb.getCalcEngine().loadTask(wb, (short) 5, false).execute();
    }

    public void readInput(InputStream is) throws IOException, ParserConfigurationException, SAXException,
            SheetException {
        // No password and no forced test: the stream is decrypted only when isEncryptedStream
        // detects encryption.
        this.readStream(is, null, false);
    }

    public void readXmlStream(InputStream is) throws IOException, ParserConfigurationException, SAXException,
            SheetException {
        // the book's lock, as reading XLSX holds it: each formula read calculated the whole book again
        refreshState();
        try {
            WorkbookImpl wb = this.getWorkbookImpl();
            // Clears the book, parses the XML spreadsheet, then runs afterLoad and the load task;
            // no source is recorded.
            this.releaseRange();
            new SpreadsheetXmlReader(wb).read(is);
            wb.afterLoad();
            wb.getCalcEngine().loadTask(wb, (short) 5, false).execute();
        } finally {
            releaseState();
        }
    }

    public void readInputSimple(InputStream is) throws IOException, ParserConfigurationException, SAXException, SheetException {
        refreshState();
        try {
            readPackageSimple(is);
        } finally {
            releaseState();
        }
    }

    /**
     * Uses mode 1 with no encryption test; pd is marked buffered before it is recorded as the
     * book's source.
     */
    private void readPackageSimple(InputStream is) throws IOException, ParserConfigurationException, SAXException, SheetException {
        InputSource pd = InputSource.fromStream(is);
        ZipPackage rs = new ZipPackage(pd.getInput());
        this.releaseRange();
        XlsxReader.create(rs, this, 1).read();
        rs.close();
        WorkbookImpl wb = this.getWorkbookImpl();
        pd.setBuffered(true);
        wb.setSource(pd);
        wb.setAltSource((InputSource) null);
        wb.afterLoad();
        wb.getCalcEngine().loadTask(wb, (short) 5, false).execute();
    }

    /**
     * The whole stream is loaded into memory and opened as a compound file, and the EncryptionInfo
     * version picks the decryptor. A wrong password throws PasswordException before the book is
     * cleared; otherwise the decrypted package is read by readInputSimple, which takes the lock.
     */
    public void readEncryptedStream(InputStream inputFile, String password) throws IOException, ParserConfigurationException, SAXException,
            SheetException {
        MemoryStream pfs = new MemoryStream(inputFile);
        DirectoryEntry rootDir = CompoundFiles.openRoot(pfs, 16);
        // Version Excel2007 gets an EncryptionBase and Excel2010 (version value 0x40004) gets an
        // EncryptedPackageReader.
        EncryptionBase encryptionBase = readVersion(rootDir) == EncryptedPackageReader.ExcelVersion.Excel2007 ?
                new EncryptionBase() : new EncryptedPackageReader();
        encryptionBase.load(rootDir);
        if (password == null) {
            // Excel's default password for workbooks without a user password
            password = "VelvetSweatshop";
        }
        if (!encryptionBase.verifyPassword(password)) {
            throw new PasswordException(Messages.WRONG_PASSWORD);
        }
        ByteArrayOutputStream decryptedFile = encryptionBase.decrypt();
        this.readInputSimple(new ByteArrayInputStream(decryptedFile.toByteArray()));
        encryptionBase = null;
        decryptedFile = null;
        rootDir.close();
        pfs.close();
    }

    /**
     * The decrypted bytes go through readInput, so the reader mode follows compatMode; the file is
     * closed in finally.
     */
    public void readEncrypted(String fileName, String password) throws IOException, ParserConfigurationException, SAXException,
            SheetException {
        RandomAccessSource pofs = RandomAccessSource.open(new File(fileName), "r");
        try {
            DirectoryEntry rootDir = CompoundFiles.openRoot(pofs, 16);
            EncryptionBase encryptionBase = readVersion(rootDir) == EncryptedPackageReader.ExcelVersion.Excel2007 ?
                    new EncryptionBase() : new EncryptedPackageReader();
            encryptionBase.load(rootDir);
            if (password == null) {
                password = "VelvetSweatshop";
            }
            if (!encryptionBase.verifyPassword(password)) {
                throw new PasswordException(Messages.WRONG_PASSWORD);
            }
            ByteArrayOutputStream decryptedFile = encryptionBase.decrypt();
            readInput(new ByteArrayInputStream(decryptedFile.toByteArray()));
            if (rootDir != null) {
                rootDir.close();
            }
        } finally {
            if (pofs != null) {
                pofs.close();
            }
        }
    }

    public void readStream(InputStream is, String password) throws IOException, ParserConfigurationException, SAXException,
            SheetException {
        // checkEncryption false means the stream is decrypted only when it is detected as
        // encrypted.
        this.readStream(is, password, false);
    }

    private void readStream(InputStream is, String password, boolean checkEncryption) throws IOException, ParserConfigurationException, SAXException,
            SheetException {
        // The book's lock, as the engine's calls hold it: the background tasks the reader starts
        // (the auto filter's) wait until the book is read.
        refreshState();
        try {
            readPackage(is, password, checkEncryption);
        } finally {
            releaseState();
        }
    }

    /**
     * pd.getInput() must be a ByteArrayInputStream, or the cast throws ClassCastException. When
     * checkEncryption is set or encryption is detected, the compound file is opened from the bytes
     * and the password checked (a null password is replaced by the default). The decrypted package
     * then replaces both pd and bis, so the book records the decrypted source.
     */
    private void readPackage(InputStream is, String password, boolean checkEncryption) throws IOException, ParserConfigurationException, SAXException,
            SheetException {
        InputSource pd = InputSource.fromStream(is);
        ByteArrayInputStream bis = (ByteArrayInputStream) pd.getInput();
        EntryStream stream = pd.getEntryStream();

        // check if the file is encrypted
        if (checkEncryption || CompoundFiles.isEncryptedStream(stream)) {
            // rootDir is closed in finally, even when the password check throws.
            DirectoryEntry rootDir = null;
            try {
                rootDir = CompoundFiles.openRoot(new MemoryStream(bis), 16);
                EncryptionBase encryptionBase = readVersion(rootDir) == EncryptedPackageReader.ExcelVersion.Excel2007 ?
                        new EncryptionBase() : new EncryptedPackageReader();
                encryptionBase.load(rootDir);
                if (password == null) {
                    password = "VelvetSweatshop";
                }
                if (!encryptionBase.verifyPassword(password)) {
                    throw new PasswordException(Messages.WRONG_PASSWORD);
                }
                ByteArrayOutputStream decryptedFile = encryptionBase.decrypt();
                pd = InputSource.fromStream(new ByteArrayInputStream(decryptedFile.toByteArray()));
                bis = (ByteArrayInputStream) pd.getInput();
            } finally {
                if (rootDir != null) {
                    rootDir.close();
                }
            }
        }

        // From here the plain or decrypted package is read the same way as in readPackageFile.
        ZipPackage rs = new ZipPackage(bis);
        this.releaseRange();
        XlsxReader.create(rs, this, this.compatMode ? 2 : 0).read();
        rs.close();
        WorkbookImpl wb = this.getWorkbookImpl();
        wb.setSource(pd);
        wb.setAltSource((InputSource) null);
        wb.afterLoad();
        wb.getCalcEngine().loadTask(wb, (short) 5, false).execute();
    }

    private EncryptedPackageReader.ExcelVersion readVersion(DirectoryEntry rootDir) throws IOException {
        EntryStream dis = rootDir.openStream("EncryptionInfo", 16);
        // Reads the first 32-bit integer of the EncryptionInfo stream; any value other than
        // 0x40004 is taken as Excel2007.
        int version = BinaryIo.readInt32(dis, new byte[4]);
        dis.close();
        if (version == 0x40004) {
            //version 4.4 - excel 2010
            return EncryptedPackageReader.ExcelVersion.Excel2010;
        }
        return EncryptedPackageReader.ExcelVersion.Excel2007;
    }

    /**
     * Format 15 is set for the write and 11 only once the package is finished, so a failure leaves
     * it at 15. The book is flushed and its tables pruned before the save task and the writer run.
     * An existing target is not written in place: the package goes to a temporary file, the target
     * is deleted and the temporary renamed, and failure fails with code 19.
     */
    public void saveFile(String fileName) throws IOException, ParserConfigurationException, SAXException,
            SheetException {
        refreshState();
        try {
            WorkbookImpl wb = this.getWorkbookImpl();
            wb.getFileInfo().format = 15;
            wb.prepareSave();
            // flushPending runs before the prunes, so the tables are pruned against the book with
            // its pending changes written.
            wb.flushPending();
            wb.styleTable.prune();
            wb.fontTable.prune();
            wb.formatTable.prune();
            wb.borderTable.prune();
            wb.fillTable.prune();
            if (wb.hasConditionalStyles())
                wb.getConditionalStyles().prune();
            wb.getCalcEngine().saveTask(wb, (short) 5, false).run();
            File oFile = new File(fileName);
            boolean existed = oFile.exists();
            // An existing file that cannot be written is rejected before anything is written, with
            // catalog message 1073741828 naming the file.
            if (oFile.exists() && (!oFile.canWrite())) {
                throw new IOException(MessageCatalog.get(wb.getLocaleSettings()).format(1073741828, oFile.toString()));
            }
            // A new file gets the package written into the target itself, with no temporary file.
            File tempFile = oFile;
            if (existed) {
                tempFile = WorkbookImpl.createTempFile(oFile, wb.getLocaleSettings());
            }
            FileOutputStream fout = new FileOutputStream(tempFile);
            boolean written = false;
            try {
                ZipPackage ws = new ZipPackage(fout);
                XlsxWriter wR = new XlsxWriter(ws, this);
                if (wb.compatibleSave) {
                    wR.setCompatible(true);
                }
                wR.write();
                ws.finish();
                wb.getFileInfo().format = 11;
                written = true;
            } finally {
                try {
                    fout.close();
                } finally {
                    // A failed write deletes only a temporary file, so an existing target is left
                    // untouched.
                    if (!written && existed) {
                        tempFile.delete();
                    }
                }
            }
            // The old target is deleted only when it existed; because || short-circuits, a failed
            // delete skips the rename and goes straight to the error.
            if ((existed && !oFile.delete()) || !tempFile.renameTo(oFile)) {
                if (oFile.exists() && tempFile.exists()) {
                    try {
                        tempFile.delete();
                    } catch (Throwable neglect) {
                        // ignored, the failure is reported below
                    }
                }
                throw new SheetException((short) 19);
            }
        } finally {
            releaseState();
        }
    }

    /**
     * Same preparation as saveFile, but the zip package is written straight to out, with format 15
     * during the write and 11 after it.
     */
    public void writeTo(OutputStream out) throws IOException, ParserConfigurationException, SAXException,
            SheetException {
        refreshState();
        try {
            WorkbookImpl wb = this.getWorkbookImpl();
            wb.getFileInfo().format = 15;
            wb.prepareSave();
            wb.flushPending();
            wb.styleTable.prune();
            wb.fontTable.prune();
            wb.formatTable.prune();
            wb.borderTable.prune();
            wb.fillTable.prune();
            if (wb.hasConditionalStyles())
                wb.getConditionalStyles().prune();
            wb.getCalcEngine().saveTask(wb, (short) 5, false).run();
            ZipPackage ws = new ZipPackage(out);
            XlsxWriter wR = new XlsxWriter(ws, this);
            if (wb.compatibleSave) {
                wR.setCompatible(true);
            }
            wR.write();
            ws.finish();
            wb.getFileInfo().format = 11;
        } finally {
            releaseState();
        }
    }

    public void writeToSimple(OutputStream out) throws IOException, ParserConfigurationException, SAXException,
            SheetException {
        refreshState();
        try {
            writeSimple(out);
        } finally {
            releaseState();
        }
    }

    private void writeSimple(OutputStream out) throws IOException, ParserConfigurationException, SAXException,
            SheetException {
        // Like writeTo, this path holds the engine lock (writeToSimple), but it leaves the file-info format
        // unchanged. It emits the workbook through XmlWriter instead of a zip package.
        WorkbookImpl wb = this.getWorkbookImpl();
        wb.prepareSave();
        wb.flushPending();
        wb.styleTable.prune();
        wb.fontTable.prune();
        wb.formatTable.prune();
        wb.borderTable.prune();
        wb.fillTable.prune();
        if (wb.hasConditionalStyles())
            wb.getConditionalStyles().prune();
        wb.getCalcEngine().saveTask(wb, (short) 5, false).run();
        XmlWriter xff = new XmlWriter(wb);
        xff.writeDocument(out);
    }

    /**
     * writeTo, which takes the lock, produces the plain package in memory; it is then encrypted
     * with password into a new compound file, and the directory and file are closed in finally.
     */
    public void writeEncrypted(String filename, String password) throws IOException, ParserConfigurationException, SAXException,
            SheetException {
        RandomAccessSource pofs = RandomAccessSource.open(filename, "rw");
        try {
            DirectoryEntry rootDir = CompoundFiles.createRoot(pofs, 18);
            try {
                EncryptedPackageWriter encryptionWriter = new EncryptedPackageWriter();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                this.writeTo(baos);
                MemoryStream pfs = new MemoryStream(baos.toByteArray());
                encryptionWriter.encryptPackage(pfs, password, rootDir);
                pfs.close();
            } finally {
                rootDir.close();
            }
        } finally {
            pofs.close();
        }
    }

    /**
     * Works like writeEncrypted, but the compound file goes to outputStream through an OutputSink;
     * the closes run after encryption finishes.
     */
    public void writeEncryptedStream(OutputStream outputStream, String password) throws IOException, ParserConfigurationException, SAXException,
            SheetException {
        OutputSink pfos = new OutputSink(outputStream);
        MemoryStream pfs = new MemoryStream(pfos);
        DirectoryEntry rootDir = CompoundFiles.createRoot(pfs, 18);
        EncryptedPackageWriter encryptionWriter = new EncryptedPackageWriter();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        this.writeTo(baos);
        encryptionWriter.encryptPackage(new MemoryStream(baos.toByteArray()), password, rootDir);
        rootDir.close();
        pfs.close();
        pfos.close();
    }

    /**
     * Same steps as writeTo, but an AlternateWriter writes the package.
     */
    public void writeToAlt(OutputStream out) throws IOException, ParserConfigurationException, SAXException,
            SheetException {
        refreshState();
        try {
            WorkbookImpl wb = this.getWorkbookImpl();
            wb.getFileInfo().format = 15;
            wb.prepareSave();
            wb.flushPending();
            wb.styleTable.prune();
            wb.fontTable.prune();
            wb.formatTable.prune();
            wb.borderTable.prune();
            wb.fillTable.prune();
            if (wb.hasConditionalStyles())
                wb.getConditionalStyles().prune();
            wb.getCalcEngine().saveTask(wb, (short) 5, false).run();
            ZipPackage ws = new ZipPackage(out);
            AlternateWriter wR = new AlternateWriter(ws, this);
            if (wb.compatibleSave) {
                wR.setCompatible(true);
            }
            wR.write();
            ws.finish();
            wb.getFileInfo().format = 11;
        } finally {
            releaseState();
        }
    }

    /**
     * Inserts a subtotal row after each group of equal values in the key column
     * and a grand total row at the end, summing the given column offsets.
     */
    public void copyRows(int startKeyRow, int startKeyCol, int endKeyRow, int endKeyCol, int key, int[] colCount) throws SheetException {
        // Example: keys A, A, B, B in rows 1 to 4 give A Total at row 3, then B Total at row 6,
        // since the first insert moved the B rows to 4 and 5, and the grand total at 4 + 2 + 1 =
        // 7. Detail rows are outlined at level 1 per group and at level 2 overall.
        RangeCheck.checkRange(startKeyRow, startKeyCol, endKeyRow, endKeyCol);
        refreshState();
        try {
            int rowdiff = endKeyRow - startKeyRow + 1;
            int groupStart = startKeyRow;
            String prevValue = null;
            int grandTotalDiff = 0;
            // headerFormat is read across the first row of the block and cleared, while c2 is the
            // format of the first key cell, since grandTotalDiff is still 0 here.
            CellFormat headerFormat = this.getFormatRange(startKeyRow, startKeyCol, startKeyRow, endKeyCol);
            headerFormat.clear();
            CellFormat c2 = this.getFormatRange(startKeyRow + grandTotalDiff, startKeyCol + key,
                    startKeyRow + grandTotalDiff, startKeyCol + key);

            // j runs through rowdiff inclusive, so the loop also reads the row just past the
            // range, where the last group is closed whatever that row holds. Rows already
            // passed are offset by grandTotalDiff, which grows by one for each subtotal written.
            for (int j = 0; j <= rowdiff; j++) {
                int newRow = startKeyRow + j + grandTotalDiff;
                String curVal = this.getWorkbookSheet().getText(newRow, startKeyCol + key);
                // The comparison ignores case, so east and East share a group. A blank key cell
                // (null) closes no group and becomes prevValue, so the next row cannot close one
                // either and joins the following group.
                if (prevValue != null && (j == rowdiff || curVal != null && !curVal.equalsIgnoreCase(prevValue))) {
                    this.setRangeBorderFlag(newRow, startKeyCol + key, newRow, startKeyCol + key);
                    // setPageSetup(3) inserts at the one-cell selection; the offsets assume each
                    // insert moves the later rows down by one, which grandTotalDiff tracks.
                    this.setPageSetup((short) 3);
                    // Rows groupStart to newRow-1 are the group's detail rows, outlined at level 1
                    // with hide set.
                    this.setRowOutlineLevel(groupStart, newRow - 1, 1, true);
                    this.setTextAt(newRow, startKeyCol + key, prevValue + " Total");
                    headerFormat.setFill(new FillPattern(0));
                    this.applyFormatRange(headerFormat, newRow, startKeyCol, newRow, endKeyCol);
                    c2.setBold(true);
                    this.applyFormatRange(c2, newRow, startKeyCol, newRow, endKeyCol);
                    for (int i = 0; i < colCount.length; i++) {
                        int totalCol = colCount[i];
                        RefBuffer rng = new RefBuffer();
                        RangeCheck.formatRangeRef(groupStart, startKeyCol + totalCol, newRow - 1, startKeyCol + totalCol,
                                true, true, true, true, true, rng);
                        // Function 9 of SUBTOTAL sums; the reference covers the group's detail
                        // rows in that column, so for rows 1 to 2 it sums those two cells.
                        this.setFormula(newRow, startKeyCol + totalCol, "SUBTOTAL(9," + rng.toString() + ")");
                    }
                    groupStart = newRow + 1;
                    grandTotalDiff++;
                }
                prevValue = curVal;
            }

            int grandTotalRow = endKeyRow + grandTotalDiff + 1;
            this.setRangeBorderFlag(grandTotalRow, startKeyCol + key, grandTotalRow, startKeyCol + key);
            this.setPageSetup((short) 3);
            // Level 2 covers every row above the grand total, the group total rows included.
            this.setRowOutlineLevel(startKeyRow, grandTotalRow - 1, 2, true);
            this.setTextAt(grandTotalRow, startKeyCol + key, "Grand Total");
            headerFormat.setFill(new FillPattern(0));
            this.applyFormatRange(headerFormat, grandTotalRow, startKeyCol, grandTotalRow, endKeyCol);
            c2.setBold(true);
            this.applyFormatRange(c2, grandTotalRow, startKeyCol, grandTotalRow, endKeyCol);
            for (int k = 0; k < colCount.length; k++) {
                int totalCol = colCount[k];
                RefBuffer rng = new RefBuffer();
                RangeCheck.formatRangeRef(startKeyRow, startKeyCol + totalCol, grandTotalRow - 1, startKeyCol + totalCol,
                        true, true, true, true, true, rng);
                this.setFormula(grandTotalRow, startKeyCol + totalCol, "SUBTOTAL(9," + rng.toString() + ")");
            }
        } finally {
            releaseState();
        }
    }

    /**
     * Takes no lock; zoom mode wins over fit mode when both are set.
     */
    public int getSubtotalMode() {
        if (this.getViewSettings().isZoomMode()) {
            return 1;
        }
        if (this.getViewSettings().isFitMode()) {
            return 2;
        }
        return 0;
    }

    /**
     * 0 sets fit mode and a zoom of 100 with false flags, 1 turns zoom mode on at 100, and 2 turns
     * fit mode on; any other value changes nothing.
     */
    public void setPrintMode(int subtotalMode) {
        if (subtotalMode == 0) {
            this.getViewSettings().setFitMode(true, false);
            this.getViewSettings().setZoomMode((short) 100, false);
        } else if (subtotalMode == 1) {
            this.getViewSettings().setZoomMode((short) 100, true);
        } else if (subtotalMode == 2) {
            this.getViewSettings().setFitMode(true, true);
        }
    }

    /**
     * A missing cell returns at once with no recalculation. Otherwise the cell is cleared, the
     * calc chain invalidated and the whole book recalculated.
     */
    public void clearCellAt(int row, int col) {
        refreshState();
        try {
            CellData cb = this.getSheetModel().getCell(row, col);
            if (cb == null) {
                return;
            }
            cb.clear();
            this.getWorkbookImpl().calcChain.invalidate();
            this.getWorkbookImpl().recalculate();
        } finally {
            releaseState();
        }
    }

    /**
     * Reads the book's gridFlag without the lock, as setGridFlag writes it.
     */
    public boolean isGridFlag() {
       return getWorkbookImpl().gridFlag;
    }

    public void setGridFlag(boolean gridFlag) {
        getWorkbookImpl().gridFlag = gridFlag;
    }
}
