package com.selnotia.sheet;

import com.selnotia.Sheet;
import com.selnotia.Table;
import com.selnotia.biff.CellFormat;
import com.selnotia.core.Messages;
import com.selnotia.formula.Formula;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

/**
 * Represents the Microsoft Excel workbook, contains Excel worksheets.
 *
 * @see Sheet
 */
public class Workbook extends com.selnotia.core.DocumentBase implements BookHandle, BookModel, Runnable {
    private class WorkbookContext extends com.selnotia.util.OwnerMap.Entry implements com.selnotia.graphics.BookContext, com.selnotia.graphics.GraphicsOwner {
        @Override
        protected Object resolve(Object owner) {
            return ((Workbook) owner).context;
        }

        Workbook getWorkbook() {
            return Workbook.this;
        }

        public com.selnotia.graphics.DrawingGroup getDrawingGroup() {
            return Workbook.this.getDrawingGroup();
        }

        public boolean hasDrawings() {
            for (int i = 0; i < Workbook.this.getSheetCount(); i++)
                if (Workbook.this.getSheet(i).getDrawingData() != null)
                    return true;
            return false;
        }

        public com.selnotia.util.Module getModule() {
            return Workbook.this.getModule();
        }

        public com.selnotia.display.WindowInfo getWindowInfo() {
            return Workbook.this.getWindowInfo();
        }

        public DrawingInput createDrawingInput(com.selnotia.graphics.GraphicsSource input) {
            return Workbook.this.createDrawingInput(input);
        }

        @Override
        public void dispose() {
            Workbook.this.dispose();
        }

        private WorkbookContext() {
            super();
        }
    }

    /**
     * A list of views whose null slots are free and get reused. Its add is blocked, so every view
     * must come in through register, which assigns the view's index.
     */
    class NodePool extends com.selnotia.util.TypedList {
        private BookViewImpl[] items;

        /**
         * Shared books keep all views. Otherwise, views no longer in use are released and their
         * slots nulled so register can reuse them.
         */
        void purge() {
            if (Workbook.this.shared)
                return;
            int index = size();
            while (--index >= 0) {
                BookViewImpl view = get(index);
                if (view != null && !view.isInUse()) {
                    view.release();
                    set(index, null);
                }
            }
        }

        @Override
        public int add(Object obj) {
            throw new UnsupportedOperationException();
        }

        /** The hook of the view that has the input focus; null when none has. */
        Hook getCurrent() {
            for (int i = 0; i < size(); i++) {
                BookViewImpl view = get(i);
                if (view != null && view.getHook() instanceof DrawingContainer && ((DrawingContainer) view.getHook()).hasFocus())
                    return view.getHook();
            }
            return null;
        }

        BookViewImpl register(BookViewImpl view) {
            purge();
            int index = size();
            while (--index >= 0) {
                if (get(index) == null) {
                    set(index, view);
                    view.setIndex(index);
                    return view;
                }
            }
            view.setIndex(super.add((Object) view));
            return view;
        }

        /**
         * Keeps a typed reference to the backing array. It is refreshed whenever the list
         * reallocates, so get never reads a stale array.
         */
        @Override
        protected void onArrayChanged(Object[] array) {
            super.onArrayChanged(array);
            items = (BookViewImpl[]) array;
        }

        BookViewImpl get(int index) {
            return (index < size()) ? items[index] : null;
        }

        /**
         * Registers defaultView at construction, so defaultView must be assigned before the pool
         * is created.
         */
        NodePool() {
            super(BookViewImpl.class);
            Workbook.this.defaultView.reset();
            register(Workbook.this.defaultView);
        }
    }

    /**
     * Categories for the profile's built-in number formats, by position.
     */
    static final short[] FORMAT_CATEGORIES = {
        0x00, 0x01, 0x101, 0x201, 0x301, 0x401, 0x501, 0x601,
        0x701, 0x02, 0x102, 0x202, 0x302, 0x05, 0x105, 0x07,
        0x06, 0x106, 0x03, 0x103, 0x203, 0x303, 0x04, 0x104,
        0x204, 0x304, 0x404};

    static final byte[] FONT_STYLES = {
        0, 2, 1, 3, 2};

    Hook[] hooks;
    int hookCount;
    private final Hook noOpHook;
    final BookViewImpl defaultView;
    private boolean shared;
    public FormulaBook formulaBook;
    public BookManager manager;
    com.selnotia.util.Module module;
    public boolean changed;
    boolean savedChanged;
    public final boolean runEvent;
    boolean loading;
    int modCount;
    short hookRefCount;
    LoadInfo loadInfo;
    BookCache cache;
    boolean closed;
    private int idCounter;
    private final WorkbookContext context;
    private final DocumentProperties documentProperties;
    final NodePool views;
    private com.selnotia.display.WindowInfo windowInfo;
    public final com.selnotia.util.ObjectList fonts;
    public final com.selnotia.util.ObjectList numberFormats;
    public final com.selnotia.util.ObjectList formatExtensions;
    public CellFormatList cellFormats;
    final NameList definedNames;
    private SheetImpl.Options sheets;
    com.selnotia.io.FileSource sourceFile;
    private final com.selnotia.util.LazyHolder auxDrawingGroupHolder;
    private final com.selnotia.util.LazyHolder drawingGroupHolder;
    private final com.selnotia.util.LazyHolder reportManagerHolder;
    final com.selnotia.util.ObjectList placeholders;
    boolean protectionEnabled;
    int protectionFlags;
    short passwordHash;
    String fileName;
    com.selnotia.io.FileSource companionFile;
    public double iterationDelta;
    public boolean precisionAsDisplayed;
    public boolean iterationEnabled;
    boolean eventsEnabled;
    boolean vbaProject;
    public int iterationCount;
    boolean date1904;
    boolean backupFile;
    boolean hidePivotFieldList;
    boolean showObjectPlaceholders;
    boolean filterPrivacy;
    boolean refreshAllConnections;
    boolean saveExternalLinkValues;
    boolean checkCompatibility;
    boolean autoCompressPictures;
    Workbook nextLinked;
    Vector usageTrackers;
    int selectedIndex;
    private String description;
    private short saveVersion;
    int batchDepth;
    public Extras.Entry extraEntry;
    public String extraName;
    public String extraValue;
    private String userData;
    private String userTag;

    public Workbook() {
        this(null, false);
    }

    public Workbook(com.selnotia.util.Module module) {
        this(module, false);
    }

    public Workbook(com.selnotia.util.Module module, boolean runEvent) {
        this(null, module, runEvent);
    }

    /**
     * Order matters here. noOpHook must exist before defaultView, and defaultView before the view
     * pool, which registers it. setModule must come before the formula book, because
     * getFormulaEngine reads the manager that onModuleChanged assigns.
     */
    Workbook(DocumentProperties documentSetProperty, com.selnotia.util.Module module, boolean runEvent) {
        hooks = new Hook[2];
        noOpHook = new Hook.Adapter() {
            @Override
            public short cellChanged(Sheet sheet, int row, int col, short oldXf, com.selnotia.util.TextBuilder oldText, com.selnotia.util.TextBuilder newText) {
                return 0;
            }
        };
        defaultView = new BookViewImpl(this, noOpHook);
        shared = false;
        closed = false;
        idCounter = 0;
        context = new WorkbookContext();
        views = new NodePool();
        fonts = new com.selnotia.util.ObjectList(com.selnotia.display.Font.class, 0xff);
        numberFormats = new com.selnotia.util.ObjectList(com.selnotia.util.NumberFormat.class, 0x1ff);
        formatExtensions = new com.selnotia.util.ObjectList(FormatExtension.class, 0xffe);
        definedNames = new NameList(0x3fff);
        sheets = new SheetImpl.Options();
        sourceFile = null;
        // Each lazy holder creates its object on first access and fires change type 16384 at that
        // moment. The has* methods check for an existing object without creating one.
        drawingGroupHolder = new com.selnotia.util.LazyHolder() {
            @Override
            protected com.selnotia.util.Releasable create() {
                com.selnotia.graphics.DrawingGroup group = new com.selnotia.graphics.DrawingGroup(Workbook.this.context);
                Workbook.this.notifyChange(16384);
                return group;
            }
        };
        auxDrawingGroupHolder = new com.selnotia.util.LazyHolder() {
            @Override
            protected com.selnotia.util.Releasable create() {
                com.selnotia.graphics.DrawingGroup group = new com.selnotia.graphics.DrawingGroup(Workbook.this.context);
                Workbook.this.notifyChange(16384);
                return group;
            }
        };
        reportManagerHolder = new com.selnotia.util.LazyHolder() {
            @Override
            protected com.selnotia.util.Releasable create() {
                com.selnotia.sheet.report.ReportManager report = new com.selnotia.sheet.report.ReportManager(Workbook.this);
                Workbook.this.notifyChange(16384);
                return report;
            }
        };
        placeholders = new com.selnotia.util.ObjectList(SheetModel.SheetCopier.class);
        selectedIndex = -1;
        description = null;
        saveVersion = 1;
        batchDepth = 0;
        com.selnotia.util.Environment.init();
        this.runEvent = runEvent;
        fileName = "Workbook";
        cellFormats = new CellFormatList(this);
        this.loadInfo = new LoadInfo(this);
        setModule(module);
        formulaBook = getFormulaEngine().createBookContext(this);
        documentProperties = documentSetProperty != null ? documentSetProperty : new DocumentProperties(this);
    }

    @Override
    protected com.selnotia.util.Copyable createCopy(com.selnotia.util.CopyOptions srcr) {
        return new Workbook(module, srcr.isDetached());
    }

    public DocumentProperties getDocumentProperties() {
        return documentProperties;
    }

    public void recalc() {
        recalc(false);
    }

    public void deleteDefinedName(String sheetName) throws com.selnotia.core.BookException {
        int i = indexOfName(sheetName);
        if (i == -1)
            throwSXException((short) 33);
        deleteDefinedName(i);
    }

    /**
     * Deletes j sheets starting at index i. j must be at least 1, the last index must not exceed
     * 0x7fff, and at least one sheet must remain.
     */
    public void deleteSheets(int i, int j) throws com.selnotia.core.BookException {
        int oldNum = i;
        int newNum = oldNum + j - 1;

        if (oldNum < 0 || newNum > 0x7fff || j < 1 || getSheetCount() - j < 1)
            throwBadArgument();

        // at least one visible sheet must remain
        boolean exists = false;
        // Looks for a visible sheet, meaning hidden state 0, first before the deleted block and
        // then after it. Deleting every visible sheet is refused.
        for (int i2 = 0; i2 < oldNum; i2++)
            if (exists = sheets.sheetAt(i2).getHiddenState() == 0)
                break;

        if (!exists) {
            for (int i3 = oldNum + j; i3 < getSheetCount(); i3++)
                if (exists = sheets.sheetAt(i3).getHiddenState() == 0)
                    break;
        }
        if (!exists)
            throw new com.selnotia.core.BookException((short) 55);

        // Pivot ranges are released and every sheet is prepared for deletion before the formula
        // engine is told that sheets are being removed. Only after that does the list actually
        // shrink.
        for (int i4 = oldNum; i4 <= newNum; i4++) {
            SheetImpl sheet = sheets.sheetAt(i4);
            for (int k = sheet.getPivotRangeCount(); --k >= 0;)
                sheet.getPivotRange(k).release(true);
        }

        for (int i5 = oldNum; i5 <= newNum; i5++)
            sheets.sheetAt(i5).prepareDelete();

        FormulaEngine u = getFormulaEngine();
        u.prepareSheetRemoval();

        // The series of the charts left keep their formulas as text: read into tokens first, they
        // are written back once the sheets are gone (those of a sheet gone, #REF!, are dropped).
        java.util.Map<com.selnotia.biff.Book, com.selnotia.formula.AddinState[]> charts = new java.util.LinkedHashMap<>();
        for (int s = 0; s < getSheetCount(); s++)
            for (com.selnotia.biff.Book chart : s < oldNum || s > newNum ? com.selnotia.biff.BiffBook.chartsOf(getSheet(s)) : java.util.List.<com.selnotia.biff.Book>of())
                charts.put(chart, chart.getSeriesWriter().readRefs());
        sheets.remove(i, j);

        super.shrink();

        // Walks backwards, so removing entry n does not shift names that have not been visited
        // yet. A name scoped to a deleted sheet is dropped when a name with the same text and no
        // sheet scope exists. Otherwise it is kept with no sheet scope and its formula cleared.
        int n = getNameCount();
        for (; --n >= 0;) {
            DefinedName nm = getDefinedName(n);
            SheetImpl sheet = nm.sheet;
            if (sheet != null && indexOf(sheet) < 0) {
                if (findName(nm.getName(), null) != null) {
                    definedNames.remove(n, 1);
                    getFormulaEngine().nameChanged(nm);
                    continue;
                }
                nm.clearFormula();
                nm.sheet = null;
            }
        }

        refreshViews();
        // sheetsShifted receives the original first and last indexes and a negative delta.
        // renumberSheets then rewrites each sheet's index to match its new position.
        u.sheetsShifted(this, oldNum, newNum, -j);
        renumberSheets(256);
        charts.forEach((chart, refs) -> chart.getSeriesWriter().writeRefs(refs));
        fireNamesChanged();
    }

    public void moveSheets(int before, BookView copy) throws com.selnotia.util.SXException {
        BookViewImpl ns = BookViewImpl.of(copy);
        if (ns.getWorkbook() != this)
            throwBadArgument();
        int count = ns.countSelected();
        if (count > 0) {
            SheetImpl[] sheets = new SheetImpl[count];
            int k = 0;
            for (int i = 0; i < getSheetCount(); i++)
                if (ns.isSelected(i))
                    sheets[k++] = this.sheets.sheetAt(i);
            moveSheets(before, sheets);
        }
    }

    /**
     * Works out a permutation for sheet numbers and hands it to reorderSheets. It relies on sheets
     * being in ascending sheet-number order and on each sheet number equalling its current
     * position. For example, with five sheets, sheets 1 and 3 selected and before = 4: both lie
     * below 4, so minSheet drops from 4 to 2. The moved sheets get targets 2 and 3, the others get
     * 0, 1 and 4, and the resulting order is 0, 2, 1, 3, 4.
     */
    private void moveSheets(int before, SheetImpl[] sheets) throws com.selnotia.util.SXException {
        if (before < 0 || before > 0x7fff)
            throwBadArgument();
        int minSheet = Math.min(before, getSheetCount());
        int limit = minSheet;

        // This counts the moved sheets that sit below the insertion point. They leave gaps ahead
        // of it, so the block's final start shifts down by one for each. The early stop is valid
        // only because the array is sorted by sheet number.
        for (int i = 0; i < sheets.length && sheets[i].getSheetNumber() < limit; i++)
            minSheet--;

        int[] index = new int[getSheetCount()];

        for (int i = 0, num = minSheet; i < sheets.length; i++)
            index[sheets[i].getSheetNumber()] = num++ | 0x80000000;

        for (int i = 0, n = 0; i < getSheetCount(); i++) {
            SheetImpl sheet = this.sheets.sheetAt(i);
            if (index[sheet.getSheetNumber()] == 0) {
                // Unmoved sheets fill the targets in order and skip the block of positions
                // reserved for the moved sheets.
                if (n == minSheet)
                    n += sheets.length;
                index[sheet.getSheetNumber()] = n++;
            }
        }

        reorderSheets(index);
    }

    /**
     * Acts only when at least one entry differs from its own position, ignoring the marker bit.
     * The whole reorder sequence then runs exactly once and returns, so an unchanged order fires
     * no notifications.
     */
    private void reorderSheets(int[] index) {
        for (int i = 0; i < index.length; i++)
            if ((index[i] & 0x7fffffff) != i) {
                // The formula engine is prepared before the list changes and told about the new
                // order only after views are refreshed. Reversing these steps would leave formulas
                // pointing at the old sheet positions.
                FormulaEngine u = getFormulaEngine();
                u.prepareSheetRemoval();
                sheets.remap(index);
                super.shrink();
                refreshViews();
                u.sheetsReordered(this, index);
                renumberSheets(768);
                fireNamesChanged();
                return;
            }
    }

    public BookHandle findBook(String userName) {
        return manager.findBook(userName);
    }

    public void markChanged() {
        changed = true;
        notifyContentChanged();
    }

    /**
     * Must run on the module's owner thread, otherwise ConcurrentModificationException is thrown.
     */
    public void cleanup(boolean shared, boolean save) {
        if (!getModule().isOwnerThread())
            throw new ConcurrentModificationException();

        if (shared)
            purgeUnused();
        if (save && manager.calculator != null)
            manager.calculator.compact();
    }

    /**
     * Any failure other than OutOfMemoryError leaves the cache null, so this returns null and the
     * next call tries again.
     */
    public BookCache getCache() {
        if (cache == null)
            try {
                cache = new BookCache(this);
            }
            catch (OutOfMemoryError er) {
                throw er;
            }
            catch (Throwable e2) {
            }
        return cache;
    }

    public BookViewImpl getDefaultView() {
        return defaultView;
    }

    /** The copy info a view saves and restores its selections with. */
    public com.selnotia.util.CopyInfo getLimits() {
        return copyInfo();
    }

    public CellImport createCellImport(int i, int k, int j, int x, int p, int v) throws com.selnotia.core.BookException {
        beginUpdate();
        CellImport cImp = new CellImport(this, i, k, j, x, p, v);
        endUpdate();
        return cImp;
    }

    public String getNameText(String name, int dateTime, int flag) throws com.selnotia.core.BookException {
        return getNameText(name, dateTime, flag, getModule().getParseContext(0x20000000));
    }

    public final com.selnotia.graphics.DrawingGroup getDrawingGroup() {
        return (com.selnotia.graphics.DrawingGroup) drawingGroupHolder.get();
    }

    public final com.selnotia.graphics.DrawingGroup getAuxDrawingGroup() {
        return (com.selnotia.graphics.DrawingGroup) auxDrawingGroupHolder.get();
    }

    public final com.selnotia.sheet.report.ReportManager getReportManager() {
        return (com.selnotia.sheet.report.ReportManager) reportManagerHolder.get();
    }

    public int getIterationCount() {
        return iterationCount;
    }

    public double getIterationDelta() {
        return iterationDelta;
    }

    public long getModificationCount() {
        return modCount;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return getFileName();
    }

    public String getCodeName() {
        return codeName;
    }

    /**
     * With create, the derived file is returned but never stored, so each call derives it again.
     * Any failure yields null.
     */
    public com.selnotia.io.FileSource getCompanionFile(boolean create) {
        if (companionFile == null && create) {
            try {
                com.selnotia.io.FileSource parent = sourceFile.getParent(sourceFile);
                com.selnotia.io.FileSource child = com.selnotia.io.FileSource.of(parent.getBaseName() + ".xls");
                com.selnotia.io.FileSource cfi = sourceFile.resolve(child);
                File ioFile = cfi.toFile();
                if (ioFile != null && ioFile.getPath().endsWith(".xls") && !ioFile.exists()) {
                    String realFileName = ioFile.getPath();
                    String fileName = realFileName.substring(0, realFileName.length() - 8) + ".xls";
                    ioFile = new File(fileName);
                    if (ioFile.exists()) {
                        cfi = com.selnotia.io.FileSource.of(ioFile);
                    }
                }
                return cfi;
            }
            catch (Exception e2) {
                return null;
            }
        }
        return companionFile;
    }

    /**
     * The first hook that offers a WindowInfo supplies it, otherwise a new one is made. Either way
     * it is reset once and then cached.
     */
    public com.selnotia.display.WindowInfo getWindowInfo() {
        if (windowInfo == null) {
            int i = 0;
            while (true) {
                if (i == hookCount)
                    windowInfo = new com.selnotia.display.WindowInfo();
                else if ((windowInfo = hooks[i].getWindowInfo()) == null) {
                    i++;
                    continue;
                }
                windowInfo.reset();
                break;
            }
        }
        return windowInfo;
    }

    public LoadInfo getLoadInfo() {
        return loadInfo;
    }

    private RangeInfo resolveRange(RangeRef ref) throws com.selnotia.core.BookException {
        RangeInfo cr = new RangeInfo();
        if (!ref.resolve(cr) || cr.sheet == null || cr.sheet.getBook() != this)
            throwSXException((short) 7);
        return cr;
    }

    public RangeInfo parseRange(String ref, int p, int r, int baseRow, com.selnotia.util.ParseContext pos) throws com.selnotia.core.BookException {
        return resolveRange(manager.getFormulaEngine().parseReference(ref, sheets.sheetAt(p), r, baseRow, false, pos));
    }

    /**
     * Returns null for an index past the end. getWorksheet below does no check at all.
     */
    public SheetImpl getSheet(int sheet) {
        return sheets != null && sheet < sheets.size() ? sheets.sheetAt(sheet) : null;
    }

    public SheetImpl getWorksheet(int sheet) {
        return sheets.sheetAt(sheet);
    }

    public int getSheetCount() {
        return sheets != null ? sheets.size() : 0;
    }

    /** A sheet a file reader adds: a new sheet of the model at the end of the book. */
    @Override
    public com.selnotia.biff.SheetData addSheet(String sheetName) {
        // A sheet the book had before the read (which the reader drops when it is done) gives up
        // a name a sheet of the file takes.
        for (int i = 0; i < getSheetCount(); i++) {
            SheetImpl other = getWorksheet(i);
            if (other.getName() != null && other.getName().equalsIgnoreCase(sheetName)) {
                int n = 1;
                while (findSheetByName("~" + n) != null)
                    n++;
                other.setName("~" + n);
            }
        }
        insertSheetsAt(getSheetCount(), 1);
        SheetImpl sheet = getWorksheet(getSheetCount() - 1);
        sheet.setName(sheetName);
        // Its code name is the file's, read later: the one a new sheet is given could be another sheet's there.
        sheet.setCodeNameRaw("");
        return sheet;
    }

    @Override
    public int indexOf(com.selnotia.biff.SheetData sheet) {
        return sheets.indexOf(sheet);
    }

    /** Keeps the count sheets from first on and deletes the others. */
    @Override
    public void trimSheets(int first, int count) {
        if (first + count < getSheetCount())
            deleteSheets(first + count, getSheetCount() - first - count);
        if (first > 0)
            deleteSheets(0, first);
    }

    public com.selnotia.io.FileSource getSourceFile() {
        return sourceFile;
    }

    public void setSourceFile(com.selnotia.io.FileSource file) {
        this.sourceFile = file;
    }

    public boolean hasDrawingGroup() {
        return drawingGroupHolder.isCreated();
    }

    public boolean hasAuxDrawingGroup() {
        return auxDrawingGroupHolder.isCreated();
    }

    public boolean hasReportManager() {
        return reportManagerHolder.isCreated();
    }

    public void reset() {
        reset(true);
    }

    public boolean isAutoRecalc() {
        return autoRecalc;
    }

    public boolean isIterationEnabled() {
        return iterationEnabled;
    }

    public boolean isPrecisionAsDisplayed() {
        return precisionAsDisplayed;
    }

    public short read(byte[] bytes) throws com.selnotia.core.BookException {
        return read(bytes, new ReadOptions()).getFormat();
    }

    public LoadInfo read(byte[] bytes, ReadOptions tb) throws com.selnotia.core.BookException {
        com.selnotia.io.MemoryStream is = new com.selnotia.io.MemoryStream(bytes);
        try {
            LoadInfo ret = readStream(is, com.selnotia.io.FileSource.of(is), tb.getEncoding());
            is.close();
            return ret;
        }
        catch (Exception ioe) {
            throw new com.selnotia.core.BookException((short) 12, ioe.getMessage(), ioe);
        }
    }

    public short read(InputStream is) throws IOException, com.selnotia.core.BookException {
        return read(is, new ReadOptions()).getFormat();
    }

    public LoadInfo read(InputStream is, ReadOptions tb) throws IOException, com.selnotia.core.BookException {
        com.selnotia.io.FileSource file = com.selnotia.io.FileSource.of(is);
        return read(file.getInputStream(), file, tb);
    }

    public LoadInfo read(InputStream is, com.selnotia.io.FileSource file, ReadOptions tb) throws IOException, com.selnotia.core.BookException {
        file.setPassword(tb.getPassword());
        com.selnotia.io.StreamSource ais = new com.selnotia.io.StreamSource(is);
        LoadInfo ret = read(ais, file, tb.getEncoding());
        try {
            ais.close();
        }
        catch (Exception unused) {
        }
        return ret;
    }

    public short read(String path) throws IOException, com.selnotia.core.BookException {
        return read(path, new ReadOptions()).getFormat();
    }

    public LoadInfo read(String path, ReadOptions tb) throws IOException, com.selnotia.core.BookException {
        try {
            File file = new File(path);
            com.selnotia.io.RandomAccessSource raFile = com.selnotia.io.RandomAccessSource.open(file, "r");
            com.selnotia.io.FileSource source = com.selnotia.io.FileSource.of(new File(file.getAbsolutePath()));
            source.setPassword(tb.getPassword());
            read(raFile, source, tb.getEncoding());
            loadInfo.readOnly = !file.canWrite();
            raFile.close();
        }
        catch (Throwable e) {
            throw e;
        }
        return loadInfo;
    }

    /** Reads a file into the book; returns the code of its format (11 for an XLS file). */
    public short readFile(String path) throws IOException, com.selnotia.core.BookException {
        return read(path);
    }

    /** Reads a file that may be encrypted with the password of options. */
    public ReadResult readFile(String path, PasswordOptions options) throws IOException, com.selnotia.core.BookException {
        return read(path, options);
    }

    public short readBytes(byte[] bytes) throws com.selnotia.core.BookException {
        return read(bytes);
    }

    /** The book written in the format of spec, as the bytes of a file. */
    public byte[] toBytes(Sheet sheet, StyleSpec spec) throws com.selnotia.core.BookException {
        return write(sheet, spec);
    }

    public short load(byte[] bytes) throws IOException, com.selnotia.core.BookException {
        return read(bytes);
    }

    public void recalculate() throws com.selnotia.core.BookException {
        try {
            notifySettingsChanged();
            if (manager.calculator != null)
                manager.calculator.recalculate(this, false, true);
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Turning recalculation on triggers an immediate calculation. Turning it off makes the
     * recalc(true) call a no-op.
     */
    public void setAutoRecalc(boolean dateTime) {
        setModified(true);
        autoRecalc = dateTime;
        recalc(true);
    }

    public void setDefinedName(String path, String password, Sheet sheet, int startRow, int endRow) throws com.selnotia.core.BookException {
        setDefinedName(null, (SheetImpl) sheet, startRow, endRow, path, password, getModule().getParseContext(0x20000000));
    }

    public void postMessage(String message) throws com.selnotia.core.BookException {
        getModule().postMessage(message, this);
    }

    public void setIterationEnabled(boolean visible) {
        iterationEnabled = visible;
        notifySettingsChanged();
    }

    /**
     * Non-positive counts are stored as 0.
     */
    public void setIterationCount(int id) {
        iterationCount = id <= 0 ? 0 : id;
        notifySettingsChanged();
    }

    /**
     * Non-positive deltas are stored as 0.
     */
    public void setIterationDelta(double ef) {
        iterationDelta = ef <= 0.0 ? 0.0 : ef;
        notifySettingsChanged();
    }

    /**
     * Shrinks from the end or appends at the end. A count below 1 fails, because deleteSheets
     * keeps at least one sheet.
     */
    public void setSheetCount(int count) throws com.selnotia.core.BookException {
        if (count < getSheetCount())
            deleteSheets(count, getSheetCount() - count);
        else if (count > getSheetCount())
            insertSheets(getSheetCount(), count - getSheetCount());
    }

    boolean isCodeName(String path) {
        return getModule().namesEqual(codeName, path);
    }

    public void setFileName(String path) {
        setFileName(path, true);
    }

    public void setCodeName(String name) throws com.selnotia.core.BookException {
        validateCodeName(name, (SheetImpl) null);
        codeName = name;
    }

    /**
     * The first character must be a letter and the rest letters, digits or '_' (95). The
     * workbook's own code name counts as a duplicate only when validating a sheet's name. Every
     * other sheet's code name is always checked.
     */
    public void validateCodeName(String name, SheetImpl sheet) throws com.selnotia.core.BookException {
        if (name == null)
            throw new InvalidNameException(InvalidNameException.INVALID);
        com.selnotia.util.TextScanner path = getModule().acquireScanner(name);
        try {
            com.selnotia.util.CharClassifier ch = path.classifier;
            if (!isNameStart(ch, path.firstCharType()))
                throw new InvalidNameException(InvalidNameException.INVALID);
            for (int i = 1; i < name.length(); i++) {
                if (!isNameChar(ch, ch.getType(name.charAt(i))))
                    throw new InvalidNameException(InvalidNameException.INVALID);
            }
        }
        finally {
            getModule().releaseScanner(path);
        }

        if (sheet != null && isCodeName(name)) {
            throw new DuplicateNameException(DuplicateNameException.DUPLICATE);
        }

        for (int i = getSheetCount(); --i >= 0;) {
            SheetImpl sh = getWorksheet(i);
            if (sh == sheet)
                continue;
            if (sh.getCodeName() != null)
                if (sh.isCodeName(name))
                    throw new DuplicateNameException(DuplicateNameException.DUPLICATE);
        }
    }

    private static boolean isNameStart(com.selnotia.util.CharClassifier ch, short kind) {
        return ch.isLetter(kind);
    }

    private static boolean isNameChar(com.selnotia.util.CharClassifier ch, short kind) {
        return ch.isLetterOrDigit(kind) || kind == 95;
    }

    public void setCompanionFile(com.selnotia.io.FileSource encrypt) {
        companionFile = encrypt;
    }

    public void setDefaultView(BookViewImpl profile) {
        defaultView.copyFrom(profile);
        setModified(false);
    }

    public byte[] writeBytes(Sheet sheet, WriteOptions option) throws com.selnotia.core.BookException {
        recalc(false);
        com.selnotia.io.MemoryStream os = new com.selnotia.io.MemoryStream();
        try {
            writeSheet(sheet, os, option.getFormat(), option.getSettings(documentProperties));
            byte[] bytes = os.toByteArray();
            os.close();
            return bytes;
        }
        catch (Exception ioe) {
            throw new com.selnotia.core.BookException((short) 19, ioe);
        }
    }

    public boolean write(Sheet sheet, OutputStream os, FileFormat format, WriteSettings ot) throws IOException, com.selnotia.core.BookException {
        com.selnotia.io.OutputSink os1 = new com.selnotia.io.OutputSink(os);
        try {
            boolean ret = write(sheet, os1, format, ot);
            os1.close();
            return ret;
        }
        catch (Exception ioe) {
            throw new com.selnotia.core.BookException((short) 19, ioe);
        }
        finally {
            os1.close();
        }
    }

    public boolean write(Sheet sheet, OutputStream outputStream, WriteOptions option) throws IOException, com.selnotia.core.BookException {
        return write(sheet, outputStream, option.getFormat(), option.getSettings(documentProperties));
    }

    /**
     * Tries the name plus ".$", then appends one more '$' each time, up to five candidates:
     * "a.xls.$" through "a.xls.$$$$$". If all five exist it throws. A path with no parent
     * directory throws at once.
     */
    public static File createTempFile(File file, com.selnotia.util.Module module) throws IOException {
        File tmpFile = null;
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent == null)
            throw new IOException(Messages.of(module).format(1073741828, file.toString()));
        String tempName = file.getName() + ".$";
        for (int k = 0; ; k++) {
            tmpFile = new File(parent, tempName);
            if (!tmpFile.exists())
                break;
            if (k >= 4) {
                throw new IOException(Messages.of(module).format(1073741828, file.toString()));
            }
            tempName = tempName + '$';
        }
        return tmpFile;
    }

    /**
     * When the target already exists, the data is written to a sibling temporary file. A failed
     * write therefore leaves the existing file untouched. Only after success is the original
     * deleted and the temporary file renamed onto it.
     */
    public boolean write(Sheet sheet, String path, WriteOptions option) throws IOException, com.selnotia.core.BookException {
        File user = new File(path);
        File file = user;
        boolean fileExist = user.exists();
        if (fileExist && !user.canWrite())
            throw new IOException(Messages.of(getModule()).format(1073741828, user.toString()));

        if (fileExist) {
            file = createTempFile(user, getModule());
        }

        com.selnotia.io.RandomAccessSource os = com.selnotia.io.RandomAccessSource.open(file, "rw");
        boolean ret = false;
        boolean success = false;
        try {
            ret = write(sheet, os, option.getFormat(), option.getSettings(documentProperties));
            success = true;
            os.close();
        }
        catch (Exception ioe) {
            os.close();
            ioe.printStackTrace();
        }
        if (!success) {
            // keep the existing file when writing the temporary one failed
            file.delete();
            throw new com.selnotia.core.BookException((short) 19);
        }

        // The rename is attempted only when there was no original or the original could be
        // deleted. If the rename fails while both files still exist, the temporary file is removed
        // before the exception is thrown.
        if ((!fileExist || user.delete()) && file.renameTo(user)) {
            return ret;
        }
        else {
            if (user.exists() && file.exists()) {
                try {
                    file.delete();
                }
                catch (Throwable th) {
                }
            }
            throw new com.selnotia.core.BookException((short) 19);
        }
    }

    public byte[] write(Sheet sheet, WriteOptions option) throws com.selnotia.core.BookException {
        return writeBytes(sheet, option);
    }

    /**
     * Works only for contexts created by a Workbook. Any other implementation causes a
     * ClassCastException.
     */
    public static Workbook fromContext(com.selnotia.graphics.BookContext book) {
        return ((WorkbookContext) book).getWorkbook();
    }

    /**
     * Events end up re-enabled only with keepUserSet. The false path never reaches endLoad, so
     * events stay disabled after clear and resetDefaults.
     */
    public void reset(boolean keepUserSet) {
        clear();
        resetDefaults();
        if (keepUserSet) {
            initDefaultStyles();
            refreshAll();
        }
        resetHooks();
    }

    String getNameText(String name, int dataTime, int flag, com.selnotia.util.ParseContext pos) throws com.selnotia.core.BookException {
        DefinedName cnm = findName(name);
        if (cnm == null)
            throwSXException((short) 6);
        return cnm.getText(this, dataTime, flag, pos);
    }

    public String getPrintArea(SheetImpl sheet, com.selnotia.util.ParseContext pos) {
        return getBuiltinNameText(sheet, (short) 6, pos);
    }

    public void setPrintArea(SheetImpl sheet, String text, com.selnotia.util.ParseContext pos) throws com.selnotia.core.BookException {
        text = text != null && text.trim().length() == 0 ? null : text; // an empty text clears the print area
        setDefinedName(sheet, sheet, 0, 0, DefinedName.builtinName(6), text, pos);
    }

    public String getPrintTitles(SheetImpl sheet, com.selnotia.util.ParseContext pos) {
        return getBuiltinNameText(sheet, (short) 7, pos);
    }

    public void setPrintTitles(SheetImpl sheet, String text, com.selnotia.util.ParseContext pos) throws com.selnotia.core.BookException {
        text = text != null && text.trim().length() == 0 ? null : text; // an empty text clears the titles
        setDefinedName(sheet, sheet, 0, 0, DefinedName.builtinName(7), text, pos);
    }

    private String getBuiltinNameText(SheetImpl sheet, short kind, com.selnotia.util.ParseContext pos) {
        DefinedName cnm = resolveName(DefinedName.builtinName(kind), sheet);
        return cnm != null ? cnm.getText(this, 0, 0, pos) : "";
    }

    public void setDefaultFont(String mn, int align) {
        setDefaultFont(mn, align, 0);
    }

    /**
     * Changes font 0 in place and invalidates drawings, since they were laid out with the old
     * font.
     */
    public void setDefaultFont(String mn, int align, int margin) {
        com.selnotia.display.Font style = getFont(0);
        style.setName(mn);
        style.setSize((short) align);
        style.setCharset(margin);
        invalidateDrawings();
        notifyChange(144);
    }

    /** The custom workbook views of a package as read (their XML), written back on save; null for none. */
    private String customViews;

    public String getCustomViews() {
        return customViews;
    }

    public void setCustomViews(String customViews) {
        this.customViews = customViews;
    }

    /**
     * The paths of the parts of a package that the book keeps without reading them (printer
     * settings, controls, images), so that parts written anew take other names.
     */
    private final ArrayList userList = new ArrayList();

    public ArrayList getUserList() {
        return userList;
    }

    /** Targets of the connections and XML maps parts a package named, and its VBA project part. */
    public String connectionsTarget;
    public String xmlMapsTarget;
    public XmlReaderBase.VbaPart vbaPart;

    /** The theme part as read from a package, written back unchanged on save; null for none. */

    private String themeXml;

    public String getThemeXml() {
        return themeXml;
    }

    public void setThemeXml(String themeXml) {
        this.themeXml = themeXml;
    }

    public FormulaEngine getFormulaEngine() {
        return manager.getFormulaEngine();
    }

    /**
     * Scales the locale's default font size by 200 and rounds: a size of 11 gives 2200, and 10.5
     * gives 2100.
     */
    int getDefaultFontHeight() {
        return (int) (200.0 * com.selnotia.util.Environment.getDefaultFontSize(getModule().getLocale()) + 0.5);
    }

    public final BookCopyOptions getCopyOptions() {
        return manager.getCopyOptions();
    }

    public void run() {
    }

    @Override
    public void onModuleChanged(com.selnotia.util.Module m) {
        host = m instanceof com.selnotia.core.Sheet2 ? (com.selnotia.core.Sheet2) m : null;
        session = host != null ? ManagedWorkbook.forSession(host) : null;
        if (m != module && manager != null)
            manager.unregister(this);
        manager = null;
        module = m;
        super.onModuleChanged(m);
        if (m != null) {
            manager = BookManager.of(m);
            manager.register(this);
        }
    }

    /**
     * Releases the book when the last reference is dropped.
     */
    void releaseHook() {
        if (--hookRefCount == 0)
            release();
    }

    /**
     * Disables events first so the defaults below fire no hooks. It appends one sheet, which
     * initDefaultStyles then finds and does not duplicate.
     */
    public void resetDefaults() {
        disableEvents();
        loadInfo = new LoadInfo(this);
        vbaProject = false;
        autoRecalc = true;
        recalcBeforeSave = true;
        iterationEnabled = false;
        iterationCount = 100;
        iterationDelta = 0.001;
        protectionEnabled = false;
        protectionFlags = Integer.MIN_VALUE;
        passwordHash = 0;
        codeName = "ThisWorkbook";
        companionFile = null;
        if (windowInfo != null)
            windowInfo.reset();
        defaultView.reset();
        appendSheet();
        refreshViews();
        refreshAll();
    }

    /**
     * Rewrites each sheet's index to its position, then notifies listeners with the given flag.
     */
    void renumberSheets(int flag) {
        for (int i = 0; i < getSheetCount(); i++) {
            sheets.sheetAt(i).sheetIndex = i;
        }
        notifyChange(4, flag);
        notifyContentChanged();
        setModified(false);
    }

    /**
     * Unlinks every chained book before the sheet list is cleared.
     */
    @Override
    public void clear() {
        disableEvents();
        cellFormats.clear();
        numberFormats.clear();
        formatExtensions.clear();
        placeholders.clear();
        fonts.clear();
        definedNames.clear();
        if (windowInfo != null)
            windowInfo.clear();
        defaultView.clear();
        drawingGroupHolder.clear();
        auxDrawingGroupHolder.clear();
        reportManagerHolder.clear();
        while (nextLinked != null)
            popLinked();
        sheets.clear();
        if (registeredObjects != null)
            registeredObjects.clear();
        super.clear();
        notifyChange(-1);
    }

    /**
     * Creates five default fonts, marks font 4 as reserved, builds the number formats from the
     * module profile and creates the first 21 cell formats. Only slots that are still empty are
     * filled. Ends with endLoad, which re-enables events.
     */
    public void initDefaultStyles() {
        com.selnotia.util.Profile profile = module.getProfile();

        int i;
        com.selnotia.display.Font style;

        disableEvents();

        fonts.ensureSize(5);
        for (i = 0; i < 5; i++) {
            style = getOrCreateFont(i);

            if (style.getName() == null) {
                // Bit 1 and bit 0 of FONT_STYLES[i] supply the two boolean arguments to init.
                // FONT_STYLES holds exactly five entries, one per default font.
                style.init(
                    getDefaultFontHeight(),
                    com.selnotia.util.Environment.getDefaultFontName(getModule().getLocale()),
                    (FONT_STYLES[i] & 0x02) != 0,
                    (FONT_STYLES[i] & 0x01) != 0);
            }

            if (i == 4) {
                style.reserved = true;
            }
        }

        int n = profile.formatCodes.length;

        numberFormats.ensureSize(n);

        com.selnotia.util.TextBuilder ns = new com.selnotia.util.TextBuilder();

        for (i = 0; i < n; i++) {
            ns.setText(profile.formatCodes[i]);
            com.selnotia.util.NumberFormat oldf = getNumberFormat(i);

            // Profile formats past the end of FORMAT_CATEGORIES get category 0.
            short cat = (i >= FORMAT_CATEGORIES.length ? 0 : FORMAT_CATEGORIES[i]);
            boolean bs = profile.builtInFormats[i];
            com.selnotia.util.NumberFormat nf;
            // An existing type-9 format is updated in place. Any other existing format that
            // differs from the built-in one is moved to the end of the list, and the built-in
            // format takes its slot.
            if (oldf != null && oldf.getType() == 9) {
                nf = oldf;
                oldf.category = cat;
                nf.builtIn = bs;
            }
            else {
                nf = new com.selnotia.util.NumberFormat(cat, bs);
            }

            nf.formatId = profile.formatIds[i];
            nf.index = nf.formatId;
            nf.compile(
                module,
                ns,
                null,
                module.getParseContext(0x60000000));

            if (oldf != nf) {
                if (oldf != null) {
                    if (!oldf.equals(nf)) {
                        numberFormats.set(i, nf);
                        numberFormats.add((Object) oldf);
                    }
                }
                else
                    numberFormats.set(i, nf);
            }
        }

        if (getFormatExtensionCount() < 1) {
            formatExtensions.ensureSize(1);
            formatExtensions.set(0, new FormatExtension());
        }

        int formatCount = 21;

        cellFormats.ensureSize(formatCount);

        for (i = 0; i < formatCount; i++) {
            if (cellFormats.getFormat(i) == null) {
                CellFormat nf = new CellFormat();
                // Formats 0 to 15 get the first of the two index-dependent flags and 16 to 20 the
                // second.
                nf.init(
                    getDefaultFont(),
                    getDefaultNumberFormat(),
                    getDefaultFormatExtension(),
                    true,
                    false,
                    true,
                    false,
                    4095,
                    null,
                    (short) 0,
                    0,
                    false,
                    (short) 2,
                    (short) 0,
                    false,
                    (short) 0,
                    i <= 0xf,
                    i >= 0x10,
                    true,
                    true,
                    true,
                    true,
                    0,
                    0,
                    1,
                    false);

                switch (i) {
                    // Falls through on purpose. Format 15 also gets the cleared apply flags of
                    // format 0, besides losing its style record and taking format 0 as parent.
                    case 0xf:
                        nf.setStyleRecord(false);
                        nf.setParent(cellFormats.getFormat(0));
                    case 0x0:
                        nf.applyProtection = false;
                        nf.applyFill = false;
                        nf.applyBorder = false;
                        nf.applyAlignment = false;
                        nf.applyFont = false;
                        break;
                    case 1:
                    case 2:
                        nf.setFont(getFont(1));
                        break;
                    case 3:
                    case 4:
                        nf.setFont(getFont(2));
                        break;
                    case 0x10:
                        nf.setNumberFormat(getNumberFormat(43));
                        break;
                    case 0x11:
                        nf.setNumberFormat(getNumberFormat(41));
                        break;
                    case 0x12:
                        nf.setNumberFormat(getNumberFormat(44));
                        break;
                    case 0x13:
                        nf.setNumberFormat(getNumberFormat(42));
                        break;
                    case 0x14:
                        nf.setNumberFormat(getNumberFormat(9));
                        break;
                    default:
                        break;
                }
                cellFormats.setFormat(i, nf);
            }
        }

        if (getSheetCount() < 1)
            appendSheet();

        for (i = 0; i < getSheetCount(); i++) {
            sheets.sheetAt(i).rowIndex.reset();
            sheets.sheetAt(i).columnIndex.reset();
        }

        refreshViews();
        endLoad();
    }

    private void appendSheet() {
        SheetImpl sheet = createSheet(getSheetCount());
        sheet.initDefaults();
        sheets.add((Object) sheet);
        notifyStructureChanged();
    }

    public CellFormat addCellFormat(CellFormat ce) {
        return cellFormats.intern(ce);
    }

    public com.selnotia.display.Font addFont(com.selnotia.display.Font cf) {
        return (com.selnotia.display.Font) fonts.intern(cf);
    }

    /** The book's font for a mark of a text entered: the font table's equal of font. */
    public com.selnotia.format.FontProperties mapMark(com.selnotia.format.FontProperties font) {
        return resolveFont(font);
    }

    /** The book's font equal to font; font itself, added to the font table, when there is none. */
    public com.selnotia.format.FontProperties resolveFont(com.selnotia.format.FontProperties font) {
        return (com.selnotia.format.FontProperties) fonts.intern(font);
    }

    public com.selnotia.util.NumberFormat addNumberFormat(com.selnotia.util.NumberFormat cf) {
        return (com.selnotia.util.NumberFormat) numberFormats.intern(cf);
    }

    public String getCellName(int row, int column, boolean colL, boolean rowL) {
        com.selnotia.util.TextBuilder name = new com.selnotia.util.TextBuilder(8);
        CellNames.format(row, column, colL, rowL, name);
        return name.toString();
    }

    /**
     * The array doubles when full. Each added hook takes one reference on the book.
     */
    public void addHook(Hook hook) {
        if (hookCount == hooks.length) {
            Hook[] narray = new Hook[hooks.length * 2];
            System.arraycopy(hooks, 0, narray, 0, hookCount);
            hooks = narray;
        }
        hooks[hookCount++] = hook;
        retainHook();
    }

    /**
     * Removes every occurrence of the hook and drops one reference per removed entry. The book
     * releases itself when the count reaches zero.
     */
    public void removeHook(Hook hook) {
        if (manager.activeHook == hook)
            manager.activeHook = null;
        int n = 0;
        for (int i = 0; i < hookCount; i++) {
            if (hooks[i] != hook)
                hooks[n++] = hooks[i];
        }
        while (hookCount > n) {
            hookCount--;
            releaseHook();
        }
    }

    public int getHookCount() {
        return hookCount;
    }

    public Hook getHook(int i) {
        return hooks[i];
    }

    void resetHooks() {
        for (int i = 0; i < hookCount; i++) {
            hooks[i].reset();
        }
    }

    /**
     * Hooks are chained. Each one receives the value the previous hook returned, and the last
     * result is returned.
     */
    short fireCellChange(SheetImpl sheet, int row, int column, short text, com.selnotia.util.TextBuilder newText, com.selnotia.util.TextBuilder oldText) {
        if (areEventsEnabled()) {
            for (int i = 0; i < hookCount; i++) {
                text = hooks[i].cellChanged(sheet, row, column, text, newText, oldText);
            }
        }
        return text;
    }

    /**
     * Nothing reaches hooks while events are disabled. The change tracker is reset only outside a
     * batch and when runEvent is false.
     */
    public void fireChange(int changeType, int flag, int firstSheet, int firstRow, int firstColumn, int lastSheet, int lastRow, int lastColumn) {
        if (areEventsEnabled()) {
            if (batchDepth == 0 && !runEvent)
                manager.changeTracker.reset();
            for (int i = 0; i < hookCount; i++) {
                hooks[i].changed(changeType, flag, firstSheet, firstRow, firstColumn, lastSheet, lastRow, lastColumn);
            }
        }
    }

    public void beginTransaction() {
        if (areEventsEnabled()) {
            savedChanged = changed;
            for (int i = 0; i < hookCount; i++) {
                hooks[i].transactionStarted();
            }
        }
    }

    /**
     * restoreReference puts back the changed flag saved by beginTransaction. Otherwise both flags
     * are cleared and drawings invalidated. In both cases every drawing is updated and every
     * filter reapplied before hooks are told.
     */
    public void endTransaction(boolean restoreReference, boolean calculateClipboard) {
        if (areEventsEnabled()) {
            if (restoreReference)
                changed = savedChanged;
            else {
                savedChanged = false;
                changed = false;
                invalidateDrawings();
            }

            int j = getSheetCount();
            while (--j >= 0) {
                SheetImpl sheet = sheets.sheetAt(j);
                int nDrawing = sheet.getDrawingCount();
                while (--nDrawing >= 0) {
                    sheet.updateDrawing(sheet.getDrawing(nDrawing), calculateClipboard);
                }
                if (sheet.hasFilter()) {
                    sheet.getFilter().reapply();
                }
            }

            for (int i = 0; i < hookCount; i++) {
                hooks[i].transactionEnded(restoreReference);
            }
        }
    }

    void invalidateSheets() {
        for (int i = 0; i < getSheetCount(); i++) {
            sheets.sheetAt(i).invalidateRows(0, 0x3fffffff);
        }
    }

    /**
     * Bit 0x80 invalidates every row of every sheet before listeners run. Bits 0x02 and 0x08 add
     * 0x40 and 0x80 to the flag.
     */
    void dispatchChange(int changeType, int flag, int firstSheet, int firstRow, int firstColumn, int lastSheet, int lastRow, int lastColumn) {
        if ((changeType & 0x0080) != 0) {
            invalidateSheets();
        }
        if ((changeType & 0x02) != 0) {
            flag |= 0x40;
        }
        if ((changeType & 0x08) != 0) {
            flag |= 0x80;
        }
        fireChange(changeType, flag, firstSheet, firstRow, firstColumn, lastSheet, lastRow, lastColumn);
    }

    /**
     * The whole-book range: sheets 0 to 0x7fff, rows 0 to 0x3fffffff and columns 0 to 0x7fff.
     */
    public void notifyChange(int changeType) {
        dispatchChange(changeType, 0x3f, 0, 0, 0, 0x7fff, 0x3fffffff, 0x7fff);
    }

    void notifyChange(int changeType, int flag) {
        dispatchChange(changeType, flag, 0, 0, 0, 0x7fff, 0x3fffffff, 0x7fff);
    }

    void refreshAll() {
        notifyChange(-1, 0xff);
    }

    public void setModified(boolean modified) {
        setModified(modified, 0);
    }

    /**
     * modCount rises on every call, even with false. Only true fires a change notification.
     */
    public void setModified(boolean modified, int changeType) {
        modCount++;
        if (modified)
            notifyChange(changeType);
    }

    public String getShortFileName() {
        com.selnotia.util.TextScanner path = module.acquireScanner(fileName);
        trimToFileName(path);
        // read before the scanner goes back, which empties it
        String name = path.toString();
        module.releaseScanner(path);
        return name;
    }

    /**
     * The book's name as it shows (its file name without the path, "Workbook" until it has one):
     * what a reference from another book names it by, and a page header's &F.
     */
    @Override
    public String getName() {
        return getShortFileName();
    }

    /**
     * Handles nulls on either side. Listeners are notified only when the name actually changes and
     * updateIndex is set.
     */
    void setFileName(String path, boolean updateIndex) {
        if (
            ((fileName == null) ? 1 : 0) !=
            ((path == null) ? 1 : 0) ||
            (path != null && !path.equals(fileName))) {
            if (updateIndex)
                notifyStructureChanged();
            fileName = path;
        }
    }

    /**
     * Moves start just past the last path separator, so "dir/a.xls" becomes "a.xls". Without a
     * separator the text is unchanged.
     */
    static void trimToFileName(com.selnotia.util.TextScanner path) {
        int pos = path.end;
        for (; pos > path.start; pos--)
            if (isPathSeparator(path.charAt(pos - 1)))
                break;
        path.start = pos;
    }

    /**
     * Compares bare file names. When case-sensitive and both carry a directory, whole paths are
     * compared instead. basePath's start is restored, but path is left trimmed.
     */
    public static boolean fileNameMatches(com.selnotia.util.TextScanner path, com.selnotia.util.TextScanner basePath, boolean caseSensitive) {
        boolean result = false;
        if (path.end != 0 && basePath.end != 0) {
            int pathN = basePath.start;
            trimToFileName(path);
            trimToFileName(basePath);
            if (caseSensitive && (basePath.start > pathN && path.start > 0)) {
                basePath.start = pathN;
                path.start = 0;
            }
            result = basePath.contentEquals(path);
            basePath.start = pathN;
        }
        return result;
    }

    /**
     * An empty book file name never matches. The caller's path start is restored afterwards.
     */
    boolean fileNameMatches(com.selnotia.util.TextScanner path, boolean caseSensitive) {
        boolean result = false;
        if (fileName.length() != 0) {
            int pathN = path.start;
            com.selnotia.util.TextScanner bookPath = module.acquireScanner(fileName);
            trimToFileName(path);
            trimToFileName(bookPath);
            if (caseSensitive && (path.start > pathN && bookPath.start > 0)) {
                path.start = pathN;
                bookPath.start = 0;
            }
            result = path.contentEquals(bookPath);
            module.releaseScanner(bookPath);
            path.start = pathN;
        }
        return result;
    }

    public int indexOf(SheetImpl sheet) {
        return sheets.indexOf(sheet);
    }

    public SheetImpl findSheet(String name) {
        for (int i = 0; i < getSheetCount(); i++) {
            SheetImpl sheet = sheets.sheetAt(i);
            if (sheet != null && sheet.hasName(name)) {
                return sheet;
            }
        }
        return null;
    }

    public SheetImpl findSheetByCodeName(String name) {
        for (int i = 0; i < getSheetCount(); i++) {
            SheetImpl sheet = sheets.sheetAt(i);
            if (sheet != null && sheet.isCodeName(name)) {
                return sheet;
            }
        }
        return null;
    }

    /** The sheet of that name, as WorkBook looks sheets up; null when there is none. */
    public SheetImpl findSheetByName(String name) {
        return findSheet(name);
    }

    @Override
    public SheetImpl getSheetAt(int sheet) {
        return getSheet(sheet);
    }

    /** The name as it is seen from sheet: its own name of that text, else the book's. */
    public DefinedName findDefinedName(String name, SheetImpl sheet) {
        return resolveName(name, sheet);
    }

    /**
     * The shared state of the session the book was made in: its format tables, and the options
     * formulas are read with (lookup). Views of the book are made over it.
     */
    public com.selnotia.core.Sheet2 getFormats() {
        return getOwnerSheet();
    }

    public com.selnotia.core.Sheet2 getOwnerSheet() {
        com.selnotia.util.Module m = getModule();
        return m instanceof com.selnotia.core.Sheet2 ? (com.selnotia.core.Sheet2) m : null;
    }

    /** The style sheet the book was made from: its document properties, which make more books like it. */
    public StyleSheet getStyleSheet() {
        return documentProperties;
    }

    public void beginInit() {
        beginBatch();
    }

    public void endInit() {
        endBatch();
    }

    /** The book's views are told that it was reset: what they show is read again. */
    public void resetState() {
        resetHooks();
    }

    /** Gives the book what a view needs to show it: a sheet at least. */
    public void initDefaults() {
        if (getSheetCount() < 1)
            appendSheet();
    }

    /** Sets the book's color at index (0 is the palette's first editable slot, 8, as the engine's getStyleIndex reads it) to red, green and blue (0 to 255 each). */
    public void setPaletteColor(int index, int red, int green, int blue) {
        getPalette().setColor(8 + index, com.selnotia.graphics.Palette.rgb(red, green, blue));
        setModified(true);
    }

    /** The hooks through which the listeners of views are told of the book's changes. */
    private final java.util.Map<BookEventAdapter, Hook> listenerHooks = new java.util.HashMap<BookEventAdapter, Hook>();

    /** The listener is told of each change of a range of the book, with the sheet it starts on. */
    public void addListener(final BookEventAdapter listener) {
        if (listenerHooks.containsKey(listener))
            return;
        Hook hook = new Hook.Adapter() {
            @Override
            public void changed(int changeType, int flag, int firstSheet, int firstRow, int firstCol, int lastSheet, int lastRow, int lastCol) {
                listener.onSheetChange(getSheet(firstSheet), firstCol, firstRow, (short) changeType, null, null);
            }
        };
        listenerHooks.put(listener, hook);
        addHook(hook);
    }

    // ---- pivot caches

    private final java.util.ArrayList<com.selnotia.pivot.SheetData> pivotCaches = new java.util.ArrayList<com.selnotia.pivot.SheetData>();

    /**
     * A new pivot cache of the book, numbered after the caches it has, as a file's caches are
     * read.
     */
    public com.selnotia.pivot.SheetData getChartConfig() {
        com.selnotia.pivot.SheetData cache = new com.selnotia.pivot.SheetData(this);
        addPivotCache(cache);
        return cache;
    }

    /** Makes the cache one of the book's (a cache made for a new table), numbered after the others. */
    public void addPivotCache(com.selnotia.pivot.SheetData cache) {
        if (cache == null || pivotCaches.indexOf(cache) >= 0)
            return;
        cache.setIndex(pivotCaches.size());
        pivotCaches.add(cache);
        // the caches go into the book's XLS files
        if (!hasCharts())
            setChartBook(new com.selnotia.biff.pivot.PivotCaches(this));
    }

    /** The pivot cache numbered index, or null (none, or one dropped). */
    public com.selnotia.pivot.SheetData getPivotCache(int index) {
        return index >= 0 && index < pivotCaches.size() ? pivotCaches.get(index) : null;
    }

    /** One past the highest number a cache of the book has had. */
    public int getPivotCacheCount() {
        return pivotCaches.size();
    }

    /**
     * Drops a cache (one the book couldn't read); the others keep their numbers, so a reader going
     * through the caches by number meets each of them.
     */
    public void removePivotCache(com.selnotia.pivot.SheetData cache) {
        int i = pivotCaches.indexOf(cache);
        if (i >= 0)
            pivotCaches.set(i, null);
    }

    private com.selnotia.core.ObserverList observers;

    /**
     * The observers told of each change of a range of the book (the layers painted over its
     * views); the change type is the event's kind, the first sheet changed its data.
     */
    public com.selnotia.core.ObserverList getListenerList() {
        if (observers == null) {
            observers = new com.selnotia.core.ObserverList();
            addHook(new Hook.Adapter() {
                @Override
                public void changed(int changeType, int flag, int firstSheet, int firstRow, int firstCol, int lastSheet, int lastRow, int lastCol) {
                    observers.fire(new com.selnotia.core.Observer.Event(changeType), getSheet(firstSheet));
                }
            });
        }
        return observers;
    }

    public void removeListener(BookEventAdapter listener) {
        Hook hook = listenerHooks.remove(listener);
        if (hook != null)
            removeHook(hook);
    }

    /**
     * An automatic request is honoured only while autoRecalc is on. Nothing runs while loading or
     * without a calculator, and calculator failures are swallowed.
     */
    public void recalc(boolean auto) {
        if ((!auto || autoRecalc) && manager.calculator != null && !loading) {
            try {
                manager.calculator.calculate(this, false, auto);
            }
            catch (Throwable e) {
            }
        }
    }

    /**
     * The sheet-local name wins over the global one when no global exists or when the local one
     * has a formula. A local name without a formula falls back to the global one.
     */
    public DefinedName resolveName(String name, SheetImpl sheet) {
        int index = indexOfName(name, null);
        DefinedName result = index >= 0 ? getDefinedName(index) : null;
        if (sheet != null) {
            int local = indexOfName(name, sheet);
            if (local >= 0) {
                DefinedName localName = getDefinedName(local);
                if (result == null || localName.formula != null) {
                    result = localName;
                }
            }
        }
        return result;
    }

    public DefinedName findName(String name) {
        int index = indexOfName(name);
        return index == -1 ? null : getDefinedName(index);
    }

    public int indexOfName(String name) {
        // Character 33 is '!'. A "Sheet!Name" string is split only when the prefix names an
        // existing sheet. A leading '!' or an unknown prefix leaves the whole string to be looked
        // up with no sheet scope.
        int indexOf = name.indexOf(33);
        SheetImpl sheet = null;
        if (indexOf > 0 && (sheet = findSheet(name.substring(0, indexOf))) != null) {
            name = name.substring(indexOf + 1);
        }
        return indexOfName(name, sheet);
    }

    public DefinedName findNameLike(String name, SheetImpl sheet) {
        for (int i = 0; i < definedNames.size(); i++) {
            DefinedName nm = (DefinedName) definedNames.get(i);
            if (nm.matchesLoosely(name, sheet)) {
                return nm;
            }
        }
        return null;
    }

    public DefinedName findName(String name, SheetImpl sheet) {
        int index = indexOfName(name, sheet);
        return index == -1 ? null : getDefinedName(index);
    }

    public int indexOfName(String name, SheetImpl sheet) {
        for (int i = 0; i < definedNames.size(); i++) {
            DefinedName nm = (DefinedName) definedNames.get(i);
            if (nm != null && nm.matches(name, sheet)) {
                return i;
            }
        }
        return -1;
    }

    void invalidateDrawings() {
        int j = getSheetCount();
        while (--j >= 0) {
            SheetImpl sheet = sheets.sheetAt(j);
            if (sheet.hasDrawing()) {
                com.selnotia.graphics.DrawingList drawings = sheet.getDrawings();
                for (int i = 0; i < drawings.size(); i++) {
                    drawings.get(i).shape.invalidate();
                }
            }
        }
    }

    private void retainHook() {
        hookRefCount++;
    }

    /**
     * With runEvent set, none of these notifications reach the calculator or manager.
     */
    public void notifySettingsChanged() {
        if (!runEvent && manager.calculator != null)
            manager.calculator.settingsChanged(this);
    }

    void notifyContentChanged() {
        if (!runEvent && manager.calculator != null)
            manager.calculator.contentChanged(this);
    }

    public void notifyStructureChanged() {
        if (!runEvent)
            manager.bookChanged();
    }

    public int getNameCount() {
        return definedNames.size();
    }

    public DefinedName getDefinedName(int i) {
        return (DefinedName) definedNames.get(i);
    }

    public DefinedName getOrCreateDefinedName(int i) {
        DefinedName nm = getDefinedName(i);
        if (nm == null) {
            definedNames.ensureSize(i + 1);
            definedNames.set(i, nm = new DefinedName(this));
        }
        return nm;
    }

    /**
     * Grows the list to include index i. An existing type-9 format gets its category and built-in
     * flag refreshed.
     */
    public com.selnotia.util.NumberFormat getOrCreateNumberFormat(int i, int category, boolean builtIn) {
        com.selnotia.util.NumberFormat format = getNumberFormat(i);
        if (format == null) {
            numberFormats.ensureSize(i + 1);
            numberFormats.set(i, format = new com.selnotia.util.NumberFormat(category, builtIn));
        }
        else if (format.getType() == 9) {
            format.category = category;
            format.builtIn = builtIn;
        }
        return format;
    }

    public FormatExtension getOrCreateFormatExtension(int i) {
        FormatExtension extension = getFormatExtension(i);
        if (extension == null) {
            formatExtensions.ensureSize(i + 1);
            formatExtensions.set(i, extension = new FormatExtension());
        }
        return extension;
    }

    /**
     * Only creates slots beyond the current size and never shrinks.
     */
    public void ensurePlaceholders(int n) {
        int count = placeholders.size();
        placeholders.ensureSize(n);
        while (count < n) {
            placeholders.set(count++, SheetImpl.createSheet(this));
        }
    }

    public SheetModel.SheetCopier getPlaceholder(int i) {
        return (SheetModel.SheetCopier) placeholders.get(i);
    }

    public com.selnotia.display.Font getOrCreateFont(int i) {
        com.selnotia.display.Font font = getFont(i);
        if (font == null) {
            fonts.ensureSize(i + 1);
            fonts.set(i, font = new com.selnotia.display.Font(getModule()));
        }
        return font;
    }

    public int getFontCount() {
        return fonts.size();
    }

    public com.selnotia.util.ObjectList getFonts() {
        return fonts;
    }

    public com.selnotia.display.Font getFont(int i) {
        return (com.selnotia.display.Font) fonts.get(i);
    }

    public int getNumberFormatCount() {
        return numberFormats.size();
    }

    public int getFormatExtensionCount() {
        return formatExtensions.size();
    }

    public com.selnotia.util.NumberFormat getNumberFormat(int i) {
        return (com.selnotia.util.NumberFormat) numberFormats.get(i);
    }

    /** The book's color table, by which the file readers and writers map colors to indexes. */
    public com.selnotia.graphics.Palette getTable() {
        return getPalette();
    }

    public int indexOfNumberFormat(com.selnotia.util.NumberFormat format) {

        return numberFormats.indexOf(format);
    }

    /**
     * The number format of an id of the file formats: the built-in format, or a format read with
     * that id; the default format for an id the book has none for.
     */
    public com.selnotia.util.NumberFormat getFormatAt(int id) {
        for (int i = 0; i < getNumberFormatCount(); i++) {
            com.selnotia.util.NumberFormat f = getNumberFormat(i);
            if (f != null && f.formatId == id)
                return f;
        }
        return getDefaultNumberFormat();
    }

    /** The book's number format with the code of format; format itself, added, when there is none. */
    public com.selnotia.util.NumberFormat internFormat(com.selnotia.util.NumberFormat format) {
        for (int i = 0; i < getNumberFormatCount(); i++) {
            com.selnotia.util.NumberFormat f = getNumberFormat(i);
            if (f != null && f.toString().equals(format.toString()))
                return f;
        }
        return addNumberFormat(format);
    }


    public FormatExtension getFormatExtension(int i) {
        return (FormatExtension) formatExtensions.get(i);
    }

    public int getCellFormatCount() {
        return cellFormats.size();
    }

    public final CellFormat getCellFormat(int i) {
        return cellFormats.getFormat(i);
    }

    public final CellFormat resolveCellFormat(int i) {
        return cellFormats.resolveFormat(i);
    }

    void beginLoad() {
        loading = true;
    }

    /**
     * Clears the loading flag, which lets recalc run again, and turns events back on.
     */
    void endLoad() {
        loading = false;
        eventsEnabled = true;
        if (manager.calculator != null) {
            try {
                manager.calculator.resume(false);
            }
            catch (InterruptedException e) {
            }
        }
    }

    /** A file has been read into the book: loading ends and the book is brought up to date. */
    void finishLoad() {
        if (readOptions.isIgnoreEmptyCells())
            for (int i = 0; i < getSheetCount(); i++)
                getWorksheet(i).dropBlankCells();
        endLoad();
        refreshAll();
    }

    /**
     * Marks the book as changed or not since it was read: a read starts it unchanged, and one that
     * fails leaves it changed, holding part of a file.
     */
    public void setEditable(boolean changed) {
        setModified(changed);
    }

    /**
     * The calculator is suspended only on the transition from enabled to disabled, so repeated
     * calls do not stack suspensions.
     */
    void disableEvents() {
        if (eventsEnabled && manager.calculator != null)
            manager.calculator.suspend();
        eventsEnabled = false;
    }

    public boolean areEventsEnabled() {
        return eventsEnabled;
    }

    @Override
    public String toString() {
        return getFileName();
    }

    protected SheetImpl createSheet(int sheetNumber) {
        return new SheetImpl(this, sheetNumber, runEvent);
    }

    /**
     * When the source recorded an error of its own, that error's cause chain is unwound through
     * ChainedException links and the innermost cause is rethrown in place of the exception caught
     * here. A cause that is neither an Error nor an Exception, including null, is wrapped in
     * UndeclaredThrowableException.
     */
    static LoadInfo readPackage(PackageReader reader) throws Exception {
        try {
            FileFormat format = reader.getFormat();
            Workbook book = reader.workbook;
            book.loadInfo.format = format.getCode();
            String password = reader.source.getPassword();
            Properties properties = reader.source.getProperties();
            // When a password is present, the source's properties are ignored and hasProperties
            // stays unset.
            if (password != null || properties != null) {
                if (password != null) {
                    properties = null;
                }
                if (properties != null) {
                    book.loadInfo.hasProperties = true;
                }
            }
            book.refreshAll();
            return book.loadInfo;
        }
        catch (Exception e) {
            if (reader.source.getError() != null) {
                Throwable cause;
                for (cause = reader.source.getError().getCause(); cause instanceof com.selnotia.util.ChainedException && cause.getCause() != null; cause = cause.getCause()) {
                }
                if (cause instanceof Error) {
                    throw (Error) cause;
                }
                if (cause instanceof Exception) {
                    throw (Exception) cause;
                }
                throw new UndeclaredThrowableException(cause);
            }
            throw e;
        }
    }

    /**
     * Sniffs the first six bytes. A compound-file signature routes the input to the package
     * reader. Anything else is treated as delimited text, which is imported into sheet 0 after the
     * book is reset.
     */
    LoadInfo readStream(com.selnotia.io.InputSource input, com.selnotia.io.FileSource source, TextEncoding encoding) throws Exception {
        LoadInfo previous = this.loadInfo;
        this.loadInfo = new LoadInfo(previous, true);
        this.sourceFile = source;
        if (source != null)
            nameFromSource(source.getValue());
        boolean ownsInput = false;
        byte[] header = new byte[256];
        boolean binary = false;
        int read = input.read(header, 0, 6);
        if (read == 6) {
            PackageReader reader = null;
            if (com.selnotia.io.compound.CompoundFiles.hasSignature(header, 6)) {
                // The package reader needs to seek back to offset 0. A non-seekable input is
                // therefore wrapped in a memory stream that first replays the bytes already read
                // and then continues from the original input.
                if (!input.isSeekable()) {
                    com.selnotia.io.InputSource buffered = new com.selnotia.io.MemoryStream(header, read, input);
                    if (ownsInput) {
                        input.close();
                    }
                    input = buffered;
                    ownsInput = true;
                }
                input.seek(0L);
                reader = new PackageReader(this, input, encoding);
            }
            if (reader != null) {
                LoadInfo result = readPackage(reader);
                reader.close();
                if (ownsInput) {
                    input.close();
                }
                return result;
            }
        }
        // plain text: detect a byte order mark, otherwise reject control characters
        boolean unicode = true;
        // Bytes are signed, so -1, -2 is the UTF-16 little-endian byte order mark FF FE and
        // selects code page 1200. The reverse order, FE FF, selects big-endian code page 1201.
        if (header[0] == -1 && header[1] == -2) {
            TextEncoding base = new TextEncoding();
            this.loadInfo.codepage = 1200;
            encoding = base.withCodepage(1200);
        }
        else if (header[0] == -2 && header[1] == -1) {
            TextEncoding base = new TextEncoding();
            this.loadInfo.codepage = 1201;
            encoding = base.withCodepage(1201);
        }
        else {
            unicode = false;
            // Without a byte order mark, any byte below a space other than tab, LF or CR rejects
            // the input as binary. Only the bytes actually read are checked. An empty input (read
            // = -1) passes the check.
            for (int i = 0; i < read; i++) {
                char ch = (char) (header[i] & 0xff);
                if (ch < ' ') {
                    switch (ch) {
                        case '\t':
                        case '\n':
                        case '\r':
                            break;
                        default:
                            binary = true;
                            break;
                    }
                }
            }
        }
        if (binary) {
            throwSXException((short) 12);
        }
        // The text reader must start at offset 0, so the input is rewound when seekable, or
        // rebuilt from the sniffed header plus the rest of the stream.
        if (input.isSeekable()) {
            input.seek(0L);
        }
        else if (read >= 0) {
            com.selnotia.io.InputSource buffered = new com.selnotia.io.MemoryStream(header, read, input);
            if (ownsInput) {
                input.close();
            }
            input = buffered;
        }
        com.selnotia.io.TextReader textReader = new com.selnotia.io.TextReader();
        // reset(true) runs before the import, so the workbook is emptied and its default styles
        // rebuilt before any text cell is written.
        reset(true);
        textReader.open(input, (short) encoding.getCodepage());
        sheets.sheetAt(0).importText(new CellPosition(0, 0), textReader, false, true);
        textReader.close();
        this.loadInfo.format = unicode ? (short) 15 : (short) 3;
        if (ownsInput) {
            input.close();
        }
        return this.loadInfo;
    }

    /**
     * On success the input stays open and closing it is up to the caller. On any failure it is
     * closed here. Checked exceptions other than IOException and BookException are rethrown as an
     * IOException whose cause is the original exception.
     */
    public LoadInfo read(com.selnotia.io.InputSource input, com.selnotia.io.FileSource file, TextEncoding encoding) throws IOException, com.selnotia.core.BookException {
        boolean success = true;
        try {
            return readStream(input, file, encoding);
        }
        catch (IOException e) {
            success = false;
            throw e;
        }
        catch (com.selnotia.core.BookException e) {
            success = false;
            throw e;
        }
        catch (Error e) {
            success = false;
            throw e;
        }
        catch (RuntimeException e) {
            success = false;
            throw e;
        }
        catch (Exception e) {
            IOException ioe = new IOException(e.getMessage());
            ioe.initCause(e);
            success = false;
            throw ioe;
        }
        finally {
            if (!success && input != null) {
                input.close();
            }
        }
    }

    /**
     * Only OOXML and the four delimited-text formats are accepted. A modify or open password is
     * rejected for a format without protection support. Package formats return the writer's
     * result, while text formats always return false.
     */
    public boolean writeSheet(Sheet sheet, com.selnotia.io.OutputSink sink, FileFormat format, WriteSettings settings) throws Exception {
        if (format != FileFormat.OOXML && format != FileFormat.CSV && format != FileFormat.TAB_SEPARATED && format != FileFormat.UNICODE_CSV && format != FileFormat.UNICODE_TAB_SEPARATED) {
            throw new com.selnotia.core.BookException((short) 45);
        }
        if (settings.getProtection().getModifyPassword() != null && settings.getProtection().getModifyPassword().length() > 0 && !format.supportsProtection()) {
            throw new com.selnotia.core.BookException((short) 65);
        }
        if (settings.getProtection().getOpenPassword() != null && settings.getProtection().getOpenPassword().length() > 0) {
            if (!format.supportsProtection()) {
                throw new com.selnotia.core.BookException((short) 45);
            }
            if (settings.getProtection().getEncryption().isStrong() && (getModule().getEdition() & 0x3ff800) == 430080) {
                throw new com.selnotia.core.BookException((short) 45);
            }
        }
        LoadInfo previous = this.loadInfo;
        this.loadInfo = new LoadInfo(previous, true);
        this.loadInfo.format = format.getCode();
        SheetImpl worksheet = (SheetImpl) sheet;
        boolean result = false;
        // Recalculates before saving when either automatic recalculation or recalc-before-save is
        // on.
        if (isAutoRecalc() || recalcBeforeSave) {
            recalc(false);
        }
        if (format.isPackage()) {
            PackageWriter writer = PackageWriter.create(this, sink, settings);
            try {
                return writer.write();
            }
            finally {
                writer.close();
            }
        }
        if (format != FileFormat.CSV && format != FileFormat.TAB_SEPARATED) {
            if (format == FileFormat.UNICODE_CSV || format == FileFormat.UNICODE_TAB_SEPARATED) {
                // Unicode text exports default to code page 1200 when the settings give 0, and any
                // code page other than 1200 or 1201 is rejected. The export covers rows up to
                // 1073741823 and columns up to 32767.
                int codepage = settings.getCodepage() != 0 ? settings.getCodepage() : 1200;
                if (codepage != 1200 && codepage != 1201) {
                    throw new com.selnotia.core.BookException((short) 2);
                }
                worksheet.exportText(0, 0, 1073741823, 32767, format == FileFormat.UNICODE_TAB_SEPARATED, sink, null, (short) codepage);
            }
        }
        else {
            worksheet.exportText(0, 0, 1073741823, 32767, format == FileFormat.TAB_SEPARATED, sink, null, (short) settings.getCodepage());
        }
        sink.flush();
        return result;
    }

    public boolean write(Sheet sheet, com.selnotia.io.OutputSink sink, FileFormat format, WriteSettings settings) throws IOException, com.selnotia.core.BookException {
        try {
            return writeSheet(sheet, sink, format, settings);
        }
        catch (IOException e) {
            throw e;
        }
        catch (com.selnotia.core.BookException e) {
            throw e;
        }
        catch (Error e) {
            throw e;
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            IOException ioe = new IOException(e.getMessage());
            ioe.initCause(e);
            throw ioe;
        }
    }

    public void setDefinedName(SheetImpl scope, SheetImpl sheet, int row, int col, String name, String text, com.selnotia.util.ParseContext pos) throws com.selnotia.core.BookException {
        setDefinedName(scope, sheet, row, col, name, text, pos, false);
    }

    public void setDefinedName(SheetModel scope, CellAnchor formula, String name, boolean z, boolean global) throws com.selnotia.core.BookException {
        setDefinedName((SheetImpl) scope, (Formula) formula, name, z, global);
    }

    public void setDefinedName(SheetImpl scope, Formula formula, String name, boolean z, boolean global) throws com.selnotia.core.BookException {
        setDefinedName(scope, formula, name, global ? 1024 : 0, z);
    }

    /**
     * Keeps the macro flag of an existing name, and its command flag and value type when it is a
     * macro. The hidden and global bits are not carried over and end up cleared.
     */
    public void setDefinedName(SheetImpl scope, SheetImpl sheet, int row, int col, String name, String text, com.selnotia.util.ParseContext pos, boolean z)
            throws com.selnotia.core.BookException {
        boolean macro = false;
        boolean command = false;
        short valueType = 0;
        DefinedName existing = findName(name, scope);
        if (existing != null) {
            macro = existing.isMacro();
            if (macro) {
                command = existing.isCommand();
                valueType = existing.getValueType();
            }
        }
        setDefinedName(scope, sheet, row, col, name, text, pos, (short) ((short) ((macro ? 512 : 0) | (command ? 256 : 0)) | 0xf & valueType), z);
    }

    /**
     * With the macro bit 0x200 set, the text is normalised by the value type in the low four bits
     * before parsing. Types 3 and 5 must parse as a single value and are reformatted. Type 2 must
     * be a whole integer. Type 4 must be a complete expression or a reference. Type 1 is wrapped
     * in quotes. Type 7 becomes "1" unless it reads 0 or false. Any type outside 1 to 7, or 6, is
     * rejected.
     */
    public void setDefinedName(SheetImpl scope, SheetImpl sheet, int row, int col, String name, String text, com.selnotia.util.ParseContext pos, short flags, boolean z)
            throws com.selnotia.core.BookException {
        short valueType = (short) (flags & 0xf);
        if ((flags & 0x200) != 0) {
            if (text != null) {
                com.selnotia.util.TextScanner scanner = null;
                if (valueType == 3 || valueType == 5) {
                    String value = text.trim();
                    // One pair of surrounding quotes is stripped, so a quoted literal and a bare
                    // literal validate the same way.
                    if (value.startsWith("\"") && value.endsWith("\"")) {
                        value = value.substring(1, value.length() - 1);
                    }
                    scanner = module.acquireScanner(value);
                    if (!scanner.parseValue(pos.base, pos.style) || !scanner.isAtEnd()) {
                        throwSXException((short) 73);
                    }
                    com.selnotia.util.TextBuilder builder = new com.selnotia.util.TextBuilder();
                    module.formatValue(scanner.value, builder, pos.style);
                    text = builder.toString();
                }
                if (valueType == 2) {
                    String value = text.trim();
                    if (value.startsWith("\"") && value.endsWith("\"")) {
                        value = value.substring(1, value.length() - 1);
                    }
                    scanner = module.acquireScanner(value);
                    if (!scanner.parseInteger() || !scanner.isAtEnd()) {
                        throwSXException((short) 73);
                    }
                    text = Integer.toString(scanner.intValue);
                }
                if (valueType == 4) {
                    String value = text.trim();
                    if (value.startsWith("\"") && value.endsWith("\"")) {
                        value = value.substring(1, value.length() - 1);
                    }
                    scanner = module.acquireScanner(value);
                    com.selnotia.util.ExpressionParser parser = new com.selnotia.util.ExpressionParser();
                    if (!parser.parse(module, scanner, null, module.getParseContext(pos.parseFlags, pos.parseOptions))) {
                        com.selnotia.util.TextScanner fallback = module.acquireScanner(text);
                        if (!fallback.parseValue(pos.base, pos.style) || !fallback.isAtEnd() || !com.selnotia.util.ExpressionParser.isReference(fallback.value)) {
                            throwSXException((short) 73);
                        }
                        module.releaseScanner(fallback);
                    }
                    else {
                        if (!parser.isComplete()) {
                            throwSXException((short) 73);
                        }
                        com.selnotia.util.TextBuilder builder = new com.selnotia.util.TextBuilder();
                        module.formatValue(parser.result, builder, pos.style);
                        text = builder.toString();
                    }
                }
                if (valueType == 1) {
                    if (!text.startsWith("\"") || !text.endsWith("\"")) {
                        text = "\"" + text + "\"";
                    }
                }
                else if (valueType == 7) {
                    String value = text.trim();
                    if (value.startsWith("\"") && value.endsWith("\"")) {
                        value = value.substring(1, value.length() - 1);
                    }
                    text = !value.equalsIgnoreCase("0") && !value.equalsIgnoreCase("false") ? "1" : "0";
                }
                else if (valueType < 2 || valueType > 5) {
                    throwSXException((short) 72);
                }
                if (scanner != null) {
                    module.releaseScanner(scanner);
                }
            }
            else {
                text = null;
            }
        }
        Formula formula = null;
        if (text != null) {
            formula = manager.getFormulaEngine().parseFormula(text, this, sheet, row, col, 1085440 | 0x4000, null, pos);
        }
        setDefinedName(scope, formula, name, flags, z);
    }

    /**
     * With no explicit scope, a "Sheet!Name" form picks that sheet as the scope, but only when the
     * prefix names an existing sheet. Otherwise the whole text stays the name.
     */
    private void setDefinedName(SheetImpl scope, Formula formula, String name, int flags, boolean z) throws com.selnotia.core.BookException {
        if (scope == null) {
            com.selnotia.util.TextScanner scanner = module.acquireScanner();
            scanner.setText(name);
            int bang = scanner.indexOf((short) 33);
            module.releaseScanner(scanner);
            if (bang > 0 && (scope = findSheet(name.substring(0, bang))) != null) {
                name = name.substring(bang + 1);
            }
        }
        DefinedName definedName = findName(name, scope);
        Formula previous = null;
        if (definedName == null) {
            definedName = new DefinedName(this);
            definedName.setName(name, true);
            definedName.sheet = scope;
            definedNames.add((Object) definedName);
        }
        else {
            previous = definedName.formula;
        }
        if (formula == null) {
            definedName.formula = null;
        }
        else {
            definedName.setFormula(formula);
        }
        // A sheet-scoped name that receives its first formula can now shadow a global name of the
        // same text. The formula engine is told so that references to the global one are
        // re-resolved.
        if (scope != null) {
            int global = indexOfName(definedName.getName(), null);
            if (global >= 0 && previous == null) {
                getFormulaEngine().nameChanged(getDefinedName(global));
            }
        }
        // The stored flags follow the same bit layout as the callers: 0x200 macro, 0x100 command,
        // the low four bits for the value type, 0x1000 hidden and 0x400 global.
        definedName.macro = (flags & 0x200) != 0;
        definedName.command = (flags & 0x100) != 0;
        definedName.valueType = (short) (flags & 0xf);
        definedName.hidden = (flags & 0x1000) != 0;
        definedName.global = (flags & 0x400) != 0;
        notifyStructureChanged();
        notifyContentChanged();
        // fireNamesChanged runs only when an existing formula was replaced. A brand-new name, or
        // one whose formula is set for the first time, does not trigger it.
        if (previous != null && previous != definedName.formula) {
            fireNamesChanged();
        }
        setModified(true);
    }

    void fireNamesChanged() {
        manager.namesChanged();
    }

    void rebuild() {
        for (int i = 0; i < getSheetCount(); i++) {
            SheetImpl sheet = sheets.sheetAt(i);
            sheet.rowIndex.reset();
            sheet.columnIndex.reset();
        }
        shrink();
        cleanup(true, true);
    }

    void attachFormats() {
        int i = getCellFormatCount();
        while (--i >= 0) {
            getCellFormat(i).attach();
        }
    }

    void detachFormats() {
        int i = getCellFormatCount();
        while (--i >= 0) {
            getCellFormat(i).detach();
        }
    }

    void addUsageTracker(UsageTracker tracker) {
        if (usageTrackers == null) {
            usageTrackers = new Vector<>();
        }
        usageTrackers.addElement(tracker);
    }

    void removeUsageTracker(UsageTracker tracker) {
        usageTrackers.removeElement(tracker);
    }

    /**
     * A file's formula writer numbers what the formulas use: the book first marks what it uses and
     * drops the names nothing uses (markUsed), such as those made for add-in functions read in formulas.
     */
    @Override
    public void collectNames(boolean cells, boolean names, com.selnotia.biff.SheetData sheet, boolean full, boolean objects,
            boolean validations, short mode) throws InterruptedException {
        markUsed(cells, names, (SheetImpl) sheet, full, objects, validations, mode);
        super.collectNames(cells, names, sheet, full, objects, validations, mode);
    }

    /**
     * Names without a formula that are not macros start as unused. Names are compacted only when
     * all sheets are scanned and the book is not shared, and mode 1 also sorts them. finishCompact
     * always runs.
     */
    public void markUsed(boolean updateNames, boolean markFormulas, SheetImpl sheet, boolean allSheets, boolean includeTrackers, boolean includeHidden, short mode)
            throws InterruptedException {
        if (allSheets) {
            if (updateNames) {
                for (int i = 0; i < getNameCount(); i++) {
                    DefinedName nm = getDefinedName(i);
                    if (nm.getFormula() == null && !nm.isMacro()) {
                        nm.setUnusedIndexFlag();
                    }
                    else {
                        nm.setUsedIndexFlag();
                    }
                }
            }
            int q = placeholders.size();
            while (--q >= 0) {
                getPlaceholder(q).getOuter().markUsed(updateNames, markFormulas, includeHidden, mode);
            }
            int j = getSheetCount();
            while (--j >= 0) {
                sheets.sheetAt(j).markUsed(updateNames, markFormulas, includeHidden, mode);
            }
        }
        else if (sheet != null) {
            sheet.markUsed(updateNames, markFormulas, includeHidden, mode);
        }
        if (hasReportManager()) {
            getReportManager().markUsed(updateNames, markFormulas, includeTrackers, includeHidden, mode);
        }
        if (includeTrackers && usageTrackers != null) {
            int size = usageTrackers.size();
            while (--size >= 0) {
                ((UsageTracker) usageTrackers.elementAt(size)).markUsed(updateNames, markFormulas, includeHidden, mode);
            }
        }
        if (sheet == null && updateNames) {
            int n = getNameCount();
            while (--n >= 0) {
                Formula formula = getDefinedName(n).getFormula();
                if (formula != null) {
                    formula.setUsed();
                }
            }
            int e = getFormatExtensionCount();
            while (--e >= 0) {
                Formula formula = getFormatExtension(e).formula;
                if (formula != null) {
                    formula.setUsed();
                }
            }
        }
        if (!shared) {
            if (allSheets) {
                definedNames.compact(0);
            }
            if (mode == 1) {
                definedNames.sort(new com.selnotia.util.NameComparator(module));
            }
        }
        definedNames.finishCompact();
    }

    /**
     * Keeps the first 21 cell formats and first 5 fonts, which initDefaultStyles creates. Parent
     * styles of used formats are marked used before cell formats are compacted. Fonts and number
     * formats are marked from the surviving cell formats only after that compaction, so fonts used
     * only by dropped formats can be removed.
     */
    void purgeUnused() {
        views.purge();
        placeholders.markUnused(0);
        cellFormats.markUnused(21);
        fonts.markUnused(5);
        formatExtensions.markUnused(0);
        if (hasReportManager()) {
            getReportManager().prepareCompact();
        }
        int j = getSheetCount();
        while (--j >= 0) {
            sheets.sheetAt(j).compact();
        }
        int q = placeholders.size();
        while (--q >= 0) {
            SheetModel.SheetCopier placeholder = getPlaceholder(q);
            if (placeholder.isInUse()) {
                placeholder.getOuter().compact();
            }
        }
        for (int i = 0; i < getCellFormatCount(); i++) {
            CellFormat format = getCellFormat(i);
            if (format.hasParentStyle()) {
                while ((format = format.getParent()) != null && format.isUnusedIndexFlag()) {
                    format.setUsed();
                }
            }
        }
        placeholders.compact(0);
        if (cellFormats.hasUnused(21)) {
            cellFormats.compact(21);
        }
        for (int i = 0; i < getCellFormatCount(); i++) {
            CellFormat format = getCellFormat(i);
            format.getFontRef().setUsed();
            format.getNumberFormatRef().setUsed();
        }
        if (fonts.hasUnused(5)) {
            fonts.compact(5);
        }
        formatExtensions.compact(0);
        if (hasReportManager()) {
            getReportManager().compact();
        }
    }

    /**
     * Copies the given view into every other registered view, then applies each sheet's part.
     * Options switch to cross-book mode when the view belongs to another book.
     */
    public void applyView(BookViewImpl view) {
        Workbook source = view.getWorkbook();
        BookCopyOptions options = source != this ? new BookCopyOptions(this, source) : new BookCopyOptions();
        int q = views.size();
        while (--q >= 0) {
            BookViewImpl other = views.get(q);
            if (other != null && other != view) {
                options.begin();
                other.copy(view, options);
                options.end();
            }
        }
        int j = getSheetCount();
        while (--j >= 0) {
            getWorksheet(j).applyView(view.getSheetView(j), options);
        }
    }

    /**
     * With no source drawing group, everything is copied. With NONE, drawings are copied too.
     * Formula book, manager, module, cache and context are mapped to this book's own objects
     * rather than copied. A detached copy marks this book shared permanently.
     */
    @Override
    protected void copyFrom(com.selnotia.util.CopySource src, com.selnotia.util.CopyOptions options, com.selnotia.biff.CopyContext copyContext) {
        if (copyContext.isDone()) {
            return;
        }
        boolean copyAll = options.getSourceDrawingGroup() == null;
        boolean copyDrawings = copyAll || options.getSourceDrawingGroup() == com.selnotia.graphics.DrawingGroup.NONE;
        shared |= options.isDetached();
        Workbook source = (Workbook) src;
        if (!(options instanceof BookCopyOptions)) {
            options = new BookCopyOptions(options);
        }
        ((BookCopyOptions) options).setBooks(this, source);
        com.selnotia.biff.CopyContext.Mapper references = copyContext.getReferenceMapper();
        if (copyAll) {
            references.mapReference(source.formulaBook, formulaBook, options);
            references.mapReference(source.manager, this.manager, options);
            references.mapReference(source.module, module, options);
            references.mapReference(source.cache, cache, options);
            references.mapReference(source.context, context, options);
        }
        copyContext.getMapper(options).mapReference(source.views, views, options);
        com.selnotia.biff.CopyContext.Mapper values = copyContext.getValueMapper();
        if (copyDrawings || copyAll) {
            // A detached copy gets its own window info, otherwise the two books share references.
            if (options.isDetached()) {
                windowInfo = values.copyValue(source.getWindowInfo(), windowInfo, options);
            }
            else {
                values.mapReference(source.getWindowInfo(), getWindowInfo(), options);
            }
        }
        if (copyAll) {
            values.copyValue(source.fonts, fonts, options);
            values.copyValue(source.numberFormats, numberFormats, options);
            values.copyValue(source.formatExtensions, formatExtensions, options);
            values.copyValue(source.cellFormats, cellFormats, options);
            values.copyValue(source.definedNames, definedNames, options);
        }
        if (copyDrawings) {
            values.copyValue(source.drawingGroupHolder, drawingGroupHolder, options);
            values.copyValue(source.auxDrawingGroupHolder, auxDrawingGroupHolder, options);
        }
        if (copyAll) {
            values.copyValue(source.reportManagerHolder, reportManagerHolder, options);
        }
        values.mapReference(source.sheets, sheets, options);
        sourceFile = values.copyValue(source.sourceFile, sourceFile, options);
        if (copyAll) {
            values.copyValue(source.placeholders, placeholders, options);
            protectionEnabled = values.copyValue(source.protectionEnabled, protectionEnabled, options);
            protectionFlags = values.copyValue(source.protectionFlags, protectionFlags, options);
            fileName = values.copyValue(source.fileName, fileName, options);
            codeName = values.copyValue(source.codeName, codeName, options);
            companionFile = values.copyValue(source.companionFile, companionFile, options);
            iterationDelta = values.copyValue(source.iterationDelta, iterationDelta, options);
            autoRecalc = values.copyValue(source.autoRecalc, autoRecalc, options);
            precisionAsDisplayed = values.copyValue(source.precisionAsDisplayed, precisionAsDisplayed, options);
            recalcBeforeSave = values.copyValue(source.recalcBeforeSave, recalcBeforeSave, options);
            iterationEnabled = values.copyValue(source.iterationEnabled, iterationEnabled, options);
            eventsEnabled = values.copyValue(source.eventsEnabled, eventsEnabled, options);
            vbaProject = values.copyValue(source.vbaProject, vbaProject, options);
            iterationCount = values.copyValue(source.iterationCount, iterationCount, options);
            date1904 = values.copyValue(source.date1904, date1904, options);
            backupFile = values.copyValue(source.backupFile, backupFile, options);
            hidePivotFieldList = values.copyValue(source.hidePivotFieldList, hidePivotFieldList, options);
            showObjectPlaceholders = values.copyValue(source.showObjectPlaceholders, showObjectPlaceholders, options);
            filterPrivacy = values.copyValue(source.filterPrivacy, filterPrivacy, options);
            refreshAllConnections = values.copyValue(source.refreshAllConnections, refreshAllConnections, options);
            saveExternalLinkValues = values.copyValue(source.saveExternalLinkValues, saveExternalLinkValues, options);
            checkCompatibility = values.copyValue(source.checkCompatibility, checkCompatibility, options);
            autoCompressPictures = values.copyValue(source.autoCompressPictures, autoCompressPictures, options);
        }
        super.copyFrom(src, options, copyContext);
        copyContext.finish();
        if (copyContext.isChanged()) {
            refreshAll();
            notifyStructureChanged();
        }
    }

    public DrawingInput createDrawingInput(com.selnotia.graphics.GraphicsSource input) {
        return new DrawingInput(input);
    }

    /**
     * The entry stays in the list. The macro and function flags are always cleared, but
     * notifications happen only when a formula existed.
     */
    public void deleteDefinedName(int index) throws com.selnotia.core.BookException {
        DefinedName nm = getDefinedName(index);
        nm.macro = false;
        nm.function = false;
        if (nm.formula != null) {
            nm.clearFormula();
            notifyStructureChanged();
            notifyContentChanged();
            setModified(true);
            if (nm.sheet != null) {
                getFormulaEngine().nameChanged(nm);
            }
            fireNamesChanged();
        }
    }

    public void insertSheets(int i, int count) throws com.selnotia.core.BookException {
        insertSheetsAt(i, count);
    }

    /**
     * first may equal the sheet count, which appends. last must not exceed 32767 and the total
     * must not exceed 32768. Anything else throws ArgumentException.
     */
    public void insertSheetsAt(int i, int count) throws ArgumentException {
        int first = i;
        int last = i + count - 1;
        if (first >= 0 && first <= getSheetCount() && count >= 1 && last <= 32767 && getSheetCount() + count <= 32768) {
            FormulaEngine engine = getFormulaEngine();
            engine.prepareSheetInsertion();
            sheets.insert(i, count);
            for (int k = first; k <= last; k++) {
                SheetImpl sheet = createSheet(k);
                sheets.set(k, sheet);
            }
            // The batch depth stays raised while the new sheets are initialised and renumbered.
            // fireChange skips resetting the change tracker while the depth is non-zero.
            beginBatch();
            for (int k = first; k <= last; k++) {
                getSheet(k).initDefaults();
            }
            refreshViews();
            engine.sheetsShifted(this, first, last, count);
            renumberSheets(512);
            endBatch();
            return;
        }
        throw new ArgumentException(com.selnotia.util.SXException.BAD_ARGUMENT);
    }

    public void copySheets(int before, BookView copy) throws com.selnotia.util.SXException {
        BookViewImpl view = BookViewImpl.of(copy);
        if (view.getWorkbook() != this)
            throwBadArgument();
        if (before < 0 || before > 32767)
            throwBadArgument();
        int min = Math.min(before, getSheetCount());
        SheetImpl[] selected = new SheetImpl[view.getSelectedCount()];
        int k = 0;
        for (int i = 0; i < getSheetCount(); i++) {
            if (view.isSelected(i))
                selected[k++] = getWorksheet(i);
        }
        SheetImpl active = view.getActiveSheet();
        // Each copy is inserted at min + i, so later copies land after earlier ones. Selection and
        // the active sheet move to the copy and the original is deselected. sheet.index is read
        // after the insert, so it already reflects the shift.
        for (int i = 0; i < selected.length; i++) {
            SheetImpl sheet = selected[i];
            int index = min + i;
            copySheet(index, sheet, false);
            view.select(index, true);
            if (sheet == active)
                view.setActiveSheet(index);
            view.select(sheet.sheetIndex, false, false);
        }
        getFormulaEngine().prepareSheetInsertion();
        // Indexed by the source sheet's number and holding its copy, so the formula engine can map
        // references from originals to copies.
        SheetImpl[] copies = new SheetImpl[getSheetCount()];
        for (int i = 0; i < selected.length; i++) {
            copies[selected[i].getSheetNumber()] = getWorksheet(min + i);
        }
        getFormulaEngine().sheetsCopied(this, this, copies);
    }

    /**
     * An existing name gets a numbered suffix. "Data" becomes "Data (2)", "Data (2)" becomes "Data
     * (3)", and "Data(7)" becomes "Data(8)" with no space. Integer.decode also accepts forms like
     * "007" or "0x1", but the round-trip check rejects them, so those names get a fresh " (2)".
     */
    private SheetImpl copySheet(int index, SheetImpl source, boolean z) throws ArgumentException {
        String name = source.getName();
        if (findSheet(name) != null) {
            // derive a free "name (n)" that stays shorter than 32 characters
            String separator = " (";
            String base = name;
            int number = 2;
            if (name.charAt(name.length() - 1) == ')') {
                int lastIndexOf = name.lastIndexOf(40);
                if (lastIndexOf > 0) {
                    String digits = name.substring(lastIndexOf + 1, name.length() - 1);
                    try {
                        int intValue = Integer.decode(digits);
                        if (Integer.toString(intValue).equals(digits)) {
                            if (lastIndexOf > 1 && name.charAt(lastIndexOf - 1) == ' ') {
                                base = name.substring(0, lastIndexOf - 1);
                            }
                            else {
                                base = name.substring(0, lastIndexOf);
                                separator = "(";
                            }
                            number = intValue + 1;
                        }
                    }
                    catch (Throwable e) {
                    }
                }
            }
            found: while (true) {
                String suffix = Integer.toString(number++);
                while (true) {
                    name = base + separator + suffix + ')';
                    // A sheet name must stay below 32 characters. The base is shortened one
                    // character at a time until base, separator and number fit, and the number
                    // keeps rising until the name is free.
                    if (name.length() < 32) {
                        if (findSheet(name) == null) {
                            break found;
                        }
                        break;
                    }
                    base = base.substring(0, base.length() - 1);
                }
            }
        }
        insertSheetsAt(index, 1);
        SheetImpl copy = sheets.sheetAt(index);
        try {
            copy.setName(name);
        }
        catch (Exception e) {
            throw new com.selnotia.util.WrappedException(e);
        }
        copy.copyFrom(source, z);
        // the copy's auto filter (copied with the sheet) stands on its own _FilterDatabase, as apply names it
        if (copy.getAutoFilter() != null)
            copy.setFilterRange(copy.getAutoFilter().getArea());
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i) != null)
                views.get(i).select(index, false, false);
        }
        return copy;
    }

    public boolean hasVbaProject() {
        return vbaProject;
    }

    public void setWindowBounds(int x, int y, int width, int height) {
        getWindowInfo().setBounds(x, y, width, height);
        notifyChange(656);
    }

    /**
     * Shrinks sheets first, then the shared lists, then the base class.
     */
    @Override
    public void shrink() {
        for (int i = 0; i < getSheetCount(); i++) {
            sheets.sheetAt(i).shrink();
        }
        definedNames.shrink();
        placeholders.shrink();
        fonts.shrink();
        numberFormats.shrink();
        formatExtensions.shrink();
        cellFormats.shrink();
        super.shrink();
    }

    /**
     * Unlinks the next book and drops one of its references. Assumes nextLinked is non-null.
     */
    public void popLinked() {
        Workbook linked = nextLinked;
        nextLinked = linked.nextLinked;
        linked.nextLinked = null;
        linked.releaseHook();
    }

    boolean isValid() {
        return true;
    }

    /**
     * Returns the first non-null display offered by a hook, or null.
     */
    public com.selnotia.display.Display getDisplay() {
        com.selnotia.display.Display display = null;
        for (int i = 0; i < hookCount && (display = hooks[i].getDisplay()) == null; i++) {
        }
        return display;
    }

    public CellFormat getDefaultCellFormat() {
        return cellFormats.getDefaultFormat();
    }

    public com.selnotia.display.Font getDefaultFont() {
        return getFont(0);
    }

    public com.selnotia.util.NumberFormat getDefaultNumberFormat() {
        return getNumberFormat(0);
    }

    public FormatExtension getDefaultFormatExtension() {
        return getFormatExtension(0);
    }

    /**
     * Both ends are inclusive and must lie within the current sheets.
     */
    public void checkSheetRange(int min, int max) throws com.selnotia.core.BookException {
        if (min < 0 || max >= getSheetCount() || min > max)
            throwBadArgument();
    }

    /**
     * Appends sheets until the index exists.
     */
    protected SheetImpl getOrCreateSheet(int sheetNumber, com.selnotia.util.SharedStrings sst) {
        while (getSheetCount() <= sheetNumber)
            appendSheet();
        return sheets.sheetAt(sheetNumber);
    }

    int getCharWidth() {
        return com.selnotia.display.DisplayMetrics.of(getModule()).getWidth();
    }

    int getCharHeight() {
        return com.selnotia.display.DisplayMetrics.of(getModule()).getHeight();
    }

    public String getDescription() {
        return description;
    }

    void beginBatch() {
        batchDepth++;
        batchUpdate = true;
    }

    void endBatch() {
        batchDepth--;
        batchUpdate = batchDepth > 0;
    }

    public boolean containsSheet(SheetImpl sheet) {
        int i = getSheetCount();
        while (--i >= 0)
            if (sheets.sheetAt(i) == sheet)
                return true;
        return false;
    }

    public boolean containsName(DefinedName nm) {
        int i = getNameCount();
        while (--i >= 0)
            if (definedNames.get(i) == nm)
                return true;
        return false;
    }

    /**
     * When protection is already on with a non-zero hash, the given password must hash to the same
     * value. Enabling requires the low 30 bits of the flags to be zero. Disabling clears the
     * stored hash.
     */
    public void setProtection(boolean enable, String password, int userObject) throws ProtectionException, ArgumentException {
        short passwordValue = 0;
        if (password != null && password.length() > 0) {
            com.selnotia.util.TextCodec cs = com.selnotia.util.Environment.getCharset(getModule());
            com.selnotia.util.TextBuilder pl = new com.selnotia.util.TextBuilder(password);
            // Buffer for the encoded password, two bytes per character.
            byte[] ta = new byte[password.length() * 2];
            passwordValue = com.selnotia.biff.PasswordHash.hash(ta, cs.encode(ta, pl, 0, pl.length()), false);
        }
        if (protectionEnabled && passwordHash != 0 && passwordHash != passwordValue)
            throw new ProtectionException(ProtectionException.WRONG_PASSWORD);
        if (enable && (userObject & 0x3fffffff) != 0)
            throw new ArgumentException(com.selnotia.util.SXException.BAD_ARGUMENT);
        protectionEnabled = enable;
        if (protectionEnabled) {
            protectionFlags = userObject;
        }
        passwordHash = protectionEnabled ? passwordValue : (short) 0;
        // the same protection under the names the binary writers read
        useWindowOptions = protectionEnabled;
        windowOptionValue = passwordHash;
        setModified(true);
        notifyChange(0x20000);
    }

    /** The book's protection as the binary files keep it: bit 31 the structure, bit 30 the windows (none while it is off). */
    @Override
    public int getFlags() {
        return protectionEnabled ? protectionFlags & 0xc0000000 : 0;
    }

    /** Protects the book as a binary file read gives it (flags as getFlags, the password's hash in windowOptionValue). */
    @Override
    public void setFlags(int flags) {
        super.setFlags(flags);
        protectionEnabled = (flags & 0xc0000000) != 0;
        if (protectionEnabled)
            protectionFlags = flags & 0xc0000000;
        passwordHash = protectionEnabled ? windowOptionValue : (short) 0;
    }

    public boolean isProtected() {
        return protectionEnabled;
    }

    public boolean hasPassword() {
        return protectionEnabled && passwordHash != 0;
    }

    public int getProtectionFlags() {
        return protectionFlags;
    }

    /**
     * Always false while protection is off, whatever flags are stored.
     */
    public boolean isProtected(int userObject) {
        int vbo = 0;
        if (protectionEnabled)
            vbo |= getProtectionFlags();
        return (vbo & userObject) != 0;
    }

    public void checkProtection(int userObject) throws ProtectionException {
        if (isProtected(userObject))
            throw new ProtectionException(ProtectionException.PROTECTED);
    }

    boolean isShared() {
        return shared;
    }

    public BookViewImpl createView(Hook hook) {
        BookViewImpl nImpl = new BookViewImpl(this, hook);
        if (defaultView != null)
            nImpl.copyFrom(defaultView);
        return views.register(nImpl);
    }

    int getViewCount() {
        return views.size();
    }

    BookViewImpl getView(int index) {
        return views.get(index);
    }

    SheetView getSheetView(BookViewImpl xStyle, int type) {
        return getWorksheet(type).getView(xStyle);
    }

    void refreshViews() {
        for (int i = views.size(); --i >= 0;) {
            BookViewImpl node = views.get(i);
            if (node != null)
                node.refresh();
        }
    }

    int nextId() {
        return idCounter++;
    }

    com.selnotia.graphics.GraphicsOwner getGraphicsOwner() {
        return context;
    }

    public com.selnotia.sheet.report.ReportItem getCurrentReportItem() {
        return getReportManager().getCurrentItem();
    }

    public com.selnotia.sheet.report.ReportItem getReportItem(int index) {
        return getReportManager().getItem(index);
    }

    public void setCurrentReportItem(com.selnotia.sheet.report.ReportItem item) {
        getReportManager().setCurrentItem(item);
    }

    /**
     * The first table seen with an index keeps it, and later duplicates get numbers above the
     * highest index. For indexes 1, 3, 3 and 5, the second 3 becomes 6. Numbering starts above 1
     * even when all indexes are lower.
     */
    public void renumberTables() {
        int maxIndex = 1;
        HashMap<Integer, Table> map = new HashMap<>();
        ArrayList<Table> list = new ArrayList<>();
        int count = getSheetCount();
        for (int i = 0; i < count; i++) {
            TableList tables = getWorksheet(i).getTables();
            int tableCount = tables.size();
            for (int k = 0; k < tableCount; k++) {
                Table table = tables.get(k);
                int index = table.getIndex();
                if (!map.containsKey(index)) {
                    map.put(index, table);
                }
                else {
                    list.add(table);
                }
                maxIndex = Math.max(maxIndex, index);
            }
        }
        map.clear();
        // duplicates get indexes above the highest one in use
        for (Table table : list) {
            maxIndex++;
            table.setIndex(maxIndex);
        }
        list.clear();
    }

    public int getReportCount() {
        return hasReportManager() ? getReportManager().getItemCount() : 0;
    }

    public void setUserData(String userData) {
        this.userData = userData;
    }

    public String getUserData() {
        return userData;
    }

    public void setUserTag(String userTag) {
        this.userTag = userTag;
    }

    public String getUserTag() {
        return userTag;
    }

    public char separatorChar = '\0';
    private ArrayList registeredObjects;
    private FileVersion fileVersion;
    private Settings settings;
    public boolean exportMode;

    public ArrayList getRegisteredObjects() {
        if (registeredObjects == null) {
            registeredObjects = new ArrayList<>();
        }
        return registeredObjects;
    }

    public FileVersion getFileVersion() {
        if (fileVersion == null) {
            return fileVersion = new FileVersion();
        }
        return fileVersion;
    }

    public class FileVersion {
        public String rupBuild = "4506";
        public String appName;
        public String lastEdited = "4";
        public String lowestEdited = "4";
        /** The code name the application that saved the file gave the book. */
        public String codeName;

    }

    public Settings getSettings() {
        if (settings == null) {
            return settings = new CalcSettings();
        }
        return settings;
    }

    /** The calculation settings of the book as a package's calcPr gives them. */
    public class CalcSettings extends Settings {
        /** Formulas are calculated on several threads. */
        public boolean concurrentCalc = true;
    }

    public CalcSettings getCalcSettings() {
        return (CalcSettings) getSettings();
    }

    /** The book is calculated before it is saved. */
    public boolean calcOnSave = true;

    public class Settings {
        public int calcId = 114210;
        public boolean iterate = false;
        public int iterateCount = 100;
        public double iterateDelta = 0.001;
        public boolean calcCompleted = true;
        public boolean calcOnSave = true;

        /** The options formulas of the book are read and written with (its language, separators). */
        public com.selnotia.core.ParseOptions getSyntax() {
            return getContext().getParseOptions();
        }
    }

    /** The sheet the book's view shows. */
    public SheetImpl getSheet() {
        return DrawingContainer.forWorkbook(this).getSheet();
    }

    /** The drawing of the sheet the book's view shows, as drawing factories add objects to it. */
    public DrawingLayer getDrawingLayer() {
        return new DrawingLayer(getSheet());
    }

    /** The tables the properties of the book's shapes refer into: positions, pictures, anchors. */
    public final ObjectTable positions = new ObjectTable(), pictures = new ObjectTable(), anchors = new ObjectTable();

    /** The copy context of the book, as the views copy the parts they paint. */
    public com.selnotia.biff.CopyContext getCopyInfo() {
        return getCopyContext();
    }

    /** The book as its objects reach its formula engine (engine.getParser()). */
    public final Workbook engine = this;

    public boolean importMode = false;
    public boolean previewMode = false;
    public boolean serverMode = false;
    private com.selnotia.extension.ExtensionSettings extensionSettings;
    private com.selnotia.extension.ExtensionState extensionState;
    private ArrayList customEntries;

    public com.selnotia.extension.ExtensionSettings getExtensionSettings() {
        if (extensionSettings == null) {
            extensionSettings = new com.selnotia.extension.ExtensionSettings();
        }
        return extensionSettings;
    }

    public com.selnotia.extension.ExtensionState getExtensionState() {
        if (extensionState == null) {
            extensionState = new com.selnotia.extension.ExtensionState();
        }
        return extensionState;
    }

    public ArrayList getCustomEntries() {
        if (customEntries == null) {
            customEntries = new ArrayList<>();
        }
        return customEntries;
    }

    public HashMap<String, DataEntry> dataEntries = new HashMap<>();

    // ---- the book as the file formats and the formula engine see it (BiffBook)

    /** The context of the book, through which formula and value texts are read. */
    public final com.selnotia.core.BookContext parser = new com.selnotia.core.BookContext(this);
    /** The settings numbers and dates in XML files are read with: the book's context. */
    public final com.selnotia.util.CacheOwner xmlContext = parser;
    public final com.selnotia.core.BookContext valueParser = parser;

    /** The context of the book: the locale and parse settings of its module, lexers, number formatting. */
    @Override
    public com.selnotia.core.BookContext getContext() {
        return parser;
    }

    /** The book's context as settings: its parse options (getParseOptions). */
    public com.selnotia.core.BookContext getOptions() {
        return parser;
    }

    public com.selnotia.core.BookContext getStyles() {
        return parser;
    }

    public com.selnotia.core.BookContext getStyleContext() {
        return parser;
    }

    public com.selnotia.core.CalcContext getCalcContext() {
        return getEngine();
    }

    // ---- what the sheets of the book share while they change

    public final ChangeStamp cellStamp = new ChangeStamp();
    public final CalcChain calcChain = new CalcChain(this);
    public final UndoLog undoLog = new UndoLog();
    public final EditState editState = new EditState(this);
    /** The session object of the book's module: its calculation and the clipboard mark all its books share. */
    ManagedWorkbook session;

    /** The range copied (mode 1) or cut (mode 2) is marked in the session while it is on the clipboard. */
    void markClipboard(SheetModel sheet, int row1, int col1, int row2, int col2, int mode) {
        if (session == null || !(sheet instanceof SheetImpl))
            return;
        if (mode == 2)
            session.printThread.scheduleRefresh((SheetImpl) sheet, row1, col1, row2, col2);
        else
            session.printThread.scheduleRedraw((SheetImpl) sheet, row1, col1, row2, col2);
    }

    /** The clipboard of the book is empty: its mark goes. */
    void clearClipboardMark() {
        if (session != null && session.printThread.getBook() == this)
            session.printThread.stop();
    }
    public final FormatPool formatPool = new FormatPool(this);
    public final FormatPool lockedStyles = formatPool;
    /** A batch of changes is open: sheets hold back their notifications. */
    public boolean batchUpdate;
    /** The separator of values in text files (CSV). */
    public char csvSeparator = ',';
    /** The document properties of files are read with them; off, a file is read without. */
    public boolean docPropParsing = true;
    /** New sheets start with their panes frozen. */
    public boolean defaultFrozen;
    private ChangeListener changeListener;
    private boolean recording;
    private boolean autoFormat = true;
    private int suspended;

    public FormatPool getFormatPool() {
        return formatPool;
    }

    public ChangeListener getChangeListener() {
        return changeListener;
    }

    public void setChangeListener(ChangeListener listener) {
        changeListener = listener;
    }

    /** The book changed; with recalc its formulas are calculated again when due. */
    public void setCalcFlag(boolean recalc) {
        changed = true;
        modCount++;
        if (recalc)
            formulasChanged();
    }

    /** Listeners are told of a change of the kind given. */
    public void markFlags(int changeType) {
        notifyChange(changeType);
    }

    /** The book's calculated values are (or are no more) up to date. */
    public void setUpToDate(boolean upToDate) {
        if (!upToDate)
            formulasChanged();
    }

    public void resetCalcState() {
        formulasChanged();
    }

    public void refreshFormulas() {
        formulasChanged();
    }

    /** Cells of sheets firstSheet..lastSheet changed; listeners and views are told. */
    public void fireCellEvent(int event, int flags, int firstSheet, int firstRow, int firstCol, int lastSheet, int lastRow,
            int lastCol) {
        fireChange(event, flags, firstSheet, firstRow, firstCol, lastSheet, lastRow, lastCol);
    }

    /** Everything shown of the book is drawn again. */
    public void invalidateAll() {
        invalidateSheets();
        notifyChange(-1);
    }

    public void invalidate(int changeType) {
        notifyChange(changeType);
    }

    /** Writes through the changes held back: the formulas are calculated when due. */
    public void update() {
        if (manager != null && manager.calculator != null)
            manager.calculator.flushPending();
    }

    /** A change of several steps went wrong: the book is put back as it was told before. */
    public void abortChanges() {
        endTransaction(true, false);
    }

    public void commitChanges() {
        endTransaction(false, false);
    }

    public void cancelEdit() {
        abortChanges();
    }

    /** The cells hold nothing that needs their cell format kept: the book's default format. */
    public CellFormat getUnusedTable() {
        return getDefaultCellFormat();
    }

    // ---- the names the SpreadsheetML reader and writer use

    /** The built-in document properties, made on first use. */
    public com.selnotia.encryption.BuiltInPropertySet getPrintSettings() {
        return getBuiltInProperties();
    }

    public int getDefinedNameCount() {
        return getNameCount();
    }

    public DefinedName getTableAt(int i) {
        return getDefinedName(i);
    }

    /** The book's context: the settings formulas and formats are read and written with. */
    public com.selnotia.core.BookContext getFormatContext() {
        return getContext();
    }

    /** The number format at position i of the book's table. */
    /**
     * The number format at index i as a cell format's: the book's own when it is one, else a
     * copy with the same code and category; null when the book has none there.
     */
    public com.selnotia.core.CellNumberFormat getBoolAt(int i) {
        com.selnotia.util.NumberFormat f = getNumberFormat(i);
        if (f == null || f instanceof com.selnotia.core.CellNumberFormat)
            return (com.selnotia.core.CellNumberFormat) f;
        com.selnotia.core.CellNumberFormat copy = new com.selnotia.core.CellNumberFormat(f.getCategory(), f.isBuiltIn());
        copy.setFormatCode(f.getFormatString());
        copy.formatId = f.formatId;
        return copy;
    }

    public com.selnotia.core.Sheet2 getSheetParser() {
        return getEngine();
    }

    public DefinedName findTable(String name) {
        return findName(name);
    }

    public DefinedName getOrCreateTable(int i) {
        return getOrCreateDefinedName(i);
    }

    /** The built-in document properties, made on first use. */
    public com.selnotia.encryption.BuiltInPropertySet getDocCache() {
        return getBuiltInProperties();
    }

    public CellFormat getStyleAt(int i) {
        return resolveCellFormat(i);
    }

    public void setStandardFont(String name, int size, int charset) {
        setDefaultFont(name, size, charset);
    }

    /** The shared state the book's fonts belong to, as fonts are made for it. */
    public com.selnotia.core.Sheet2 getFontTable() {
        return getOwnerSheet();
    }

    /** The book's font equal to font (a copy of it added when there is none). */
    public com.selnotia.display.Font addFont(com.selnotia.format.FontProperties font) {
        return font instanceof com.selnotia.display.Font ? addFont((com.selnotia.display.Font) font) : registerFont(font);
    }

    /** The book's undo history (its undo log). */
    public UndoLog getHistory() {
        return undoLog;
    }

    /** An object placed on a sheet of the book joins its sheet's drawing; the book is changed. */
    public void addObject(com.selnotia.shape.Shape shape) {
        if (shape instanceof com.selnotia.picture.DrawObject && shape.parent instanceof com.selnotia.picture.Drawing) {
            com.selnotia.picture.Drawing drawing = (com.selnotia.picture.Drawing) shape.parent;
            boolean known = false;
            for (int i = 0; i < drawing.getObjects().size() && !known; i++)
                known = drawing.getObjects().get(i) == shape;
            if (!known)
                drawing.getObjects().register((com.selnotia.picture.DrawObject) shape);
            drawing.setModified();
        }
        setModified(true);
    }

    /** Shows the book anew in its views (its formulas are not calculated again). */
    public void refresh() {
        try {
            refresh(false, true, null, true, false, false, (short) -1);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The shared state formula texts are read in (the book's, as getOwnerSheet). */
    public com.selnotia.core.Sheet2 getParserContext() {
        return getOwnerSheet();
    }

    /** The views show the book anew: its sheets and their structure changed. */
    public void fireChanged() {
        notifyStructureChanged();
    }

    /** The formula engine takes the formulas of the book's sheets anew (as refreshNodes does for the book). */
    public void copyNodes(FormulaEngine engine) {
        if (manager != null && manager.calculator != null)
            manager.calculator.contentChanged(this);
    }

    /** Inserts a sheet at index (a blank one, or one with the settings of template's source) and returns it. */
    public SheetImpl insertSheets(int index, com.selnotia.engine.SheetTemplate template) throws com.selnotia.core.BookException {
        insertSheetsAt(index, 1);
        SheetImpl sheet = getWorksheet(index);
        if (template != null && template.getSource() != null)
            sheet.setDefaultColWidthRaw(template.getSource().getDefaultColWidth());
        return sheet;
    }

    /** The VBA project a package holds (null for none), kept to be written back. */
    public void setVbaProject(XmlReaderBase.VbaPart part) {
        vbaPart = part;
        vbaProject = part != null;
    }

    /** The book's font at index i (as getFont). */
    public com.selnotia.display.Font getFontAt(int i) {
        return getFont(i);
    }

    /** The borders of the book's cell format at index i. */
    public com.selnotia.draw.BorderSet getBorderAt(int i) {
        CellFormat f = getCellFormat(i);
        return f != null ? f.extraProps : null;
    }

    /** Every cell format of the book carries a set of borders. */
    public void ensureBorders() {
        for (int i = 0; i < getCellFormatCount(); i++) {
            CellFormat f = getCellFormat(i);
            if (f != null && f.extraProps == null)
                f.extraProps = new com.selnotia.draw.BorderSet();
        }
    }

    /** The book's font equal to font, shared by all the runs that use it (as registerFont). */
    public com.selnotia.format.FontProperties getSharedFont(com.selnotia.format.FontProperties font) {
        return registerFont(font);
    }

    /** The custom document properties of the book. */
    public com.selnotia.encryption.CustomPropertySet getPageSettings() {
        return getCustomProperties();
    }

    /** Makes sure the book has number formats up to index (as getOrCreateNumberFormat). */
    public com.selnotia.util.NumberFormat addNumberFormat(int index, int category, boolean builtIn) {
        return getOrCreateNumberFormat(index, category, builtIn);
    }

    /** The book's number format equal to format: format itself when the book has none (or none of its kind). */
    public com.selnotia.core.CellNumberFormat addFormat(com.selnotia.core.CellNumberFormat format) {
        com.selnotia.util.NumberFormat f = internFormat(format);
        return f instanceof com.selnotia.core.CellNumberFormat ? (com.selnotia.core.CellNumberFormat) f : format;
    }

    /** A reader stores no cell that has neither a value nor a format of its own. */
    public boolean skipEmptyCells;

    /** The book's cell format equal to format (format itself added when there is none), as internStyle. */
    public CellFormat internFormat(CellFormat format) {
        return internStyle(format);
    }

    /** Where the readers take lexers over formula texts from (the book's shared state). */
    public com.selnotia.core.Sheet2 getLexerPool() {
        return getOwnerSheet();
    }

    /** What compiles and evaluates the book's formulas. */
    public FormulaEvaluator getFormulaEvaluator() {
        return getCalcEngine();
    }

    /** The names of the tables read into the book, in the order they were read. */
    private final java.util.ArrayList<String> tableNames = new java.util.ArrayList<String>();

    public java.util.List<String> getHeaderList() {
        return tableNames;
    }

    /** The validations (anchor items) the cell formats refer to, one of each; the first is none. */
    public final CellAnchorTable anchorTable = new CellAnchorTable();

    public int getAnchorCount() {
        return anchorTable.size();
    }

    public CellAnchorItem getAnchor(int i) {
        return anchorTable.get(i);
    }

    /** The shared state the book's fonts and formats belong to. */
    public com.selnotia.core.Sheet2 getDocument() {
        return getOwnerSheet();
    }

    /** Before a range format reads cells: no format of the book counts as compared yet. */
    public void prepareStyles() {
        for (int i = 0; i < getCellFormatCount(); i++) {
            CellFormat f = getCellFormat(i);
            if (f != null)
                f.clearDirty();
        }
    }

    /** The sheets first to last are sheets of the book, in order; else SheetException. */
    public void checkRange(int first, int last) throws SheetException {
        if (first < 0 || last < first || last >= getSheetCount())
            throw new SheetException(SheetException.OUT_OF_BOUNDS);
    }

    /**
     * The style of this book a format is to be linked to: style itself when it is one of the
     * book's formats, else the book's format equal to it (added when there is none).
     */
    public CellFormat resolveLinkedStyle(CellFormat style) {
        if (style == null)
            return null;
        for (int i = 0; i < getCellFormatCount(); i++)
            if (getCellFormat(i) == style)
                return style;
        return addCellFormat(style.cloneFor(copyInfo()));
    }

    /** Starts a pass of a range format over the fonts: no font is mapped to a new one yet. */
    public void beginFontUpdate() {
        for (int i = 0; i < getFontCount(); i++) {
            com.selnotia.display.Font f = getFont(i);
            if (f != null)
                f.setLegacyNewIndex(-1);
        }
    }

    /** The book's font equal to font (a copy of it added when there is none). */
    public com.selnotia.model.Font internFont(com.selnotia.model.Font font) {
        return registerFont(font);
    }

    /** The index of the book's font equal to font; a copy of it is added when there is none. */
    public int internFontIndex(com.selnotia.format.FontProperties font) {
        for (int i = 0; i < getFontCount(); i++) {
            com.selnotia.display.Font f = getFont(i);
            if (f != null && f.compare(font) == 0)
                return i;
        }
        com.selnotia.display.Font f = registerFont(font);
        for (int i = getFontCount() - 1; i >= 0; i--)
            if (getFont(i) == f)
                return i;
        return 0;
    }

    /** The book's font equal to font; a copy of it, added to the font table, when there is none. */
    public com.selnotia.display.Font registerFont(com.selnotia.format.FontProperties font) {
        com.selnotia.display.Font f = new com.selnotia.display.Font(getModule());
        f.copyFrom(font);
        if (font.getColor() != null)
            f.setForeground(CellFormat.color(font.getColor()));
        return (com.selnotia.display.Font) fonts.intern(f);
    }

    public com.selnotia.util.NumberFormat registerNumberFormat(com.selnotia.util.NumberFormat format) {
        return internFormat(format);
    }

    public int sheetCountValue() {
        return getSheetCount();
    }

    public void resizeSheets(int count) throws com.selnotia.core.BookException {
        setSheetCount(count);
    }

    /** The format cells have when none is set. */
    public CellFormat getNormalStyle() {
        return getDefaultCellFormat();
    }

    public com.selnotia.util.NumberFormat getBuiltInFormat(int id) {
        return getFormatAt(id);
    }

    /** The book's cell format equal to format; format itself, added, when there is none. */
    public CellFormat internStyle(CellFormat format) {
        for (int i = 0; i < getCellFormatCount(); i++)
            if (getCellFormat(i) == format)
                return format;
        return addCellFormat(format);
    }

    public CellFormat registerStyle(CellFormat format) {
        return addCellFormat(format);
    }

    /** Sheet and code names compare as the module compares names. */
    public SheetNames getSheetNames() {
        return new SheetNames(getModule());
    }

    /** The caches of formatted texts are dropped, to free memory. */
    public void releaseCaches() {
        parser.clearCaches();
    }

    // ---- what the cell editor asks of the book

    /** Every formula of the book is due again, as before a full calculation. */
    public void markAllDirty() {
        formulasChanged();
        invalidateSheets();
    }

    /** The name of the book as references from other books write it. */
    public String getBookName() {
        String name = getShortFileName();
        return name != null ? name : getName();
    }

    /** True when the protection of the book locks what flag names (its structure, its windows). */
    public boolean isStructureLocked(int flag) {
        return isProtected(flag);
    }

    /** What finds the formula to offer the cell after the one just edited. */
    public com.selnotia.engine.RefFinder getRefFinder() {
        return new com.selnotia.engine.RefFinder(this);
    }

    /** The reference of a cell as a formula writes it; a part that is not relative gets '$'. */
    public String formatCellRef(int row, int col, boolean relativeRow, boolean relativeCol) {
        com.selnotia.util.TextBuffer ref = new com.selnotia.util.TextBuffer();
        com.selnotia.biff.RefFormatter.appendRef(row, col, !relativeRow, !relativeCol, ref);
        return ref.toString();
    }

    /** The names of the built-in functions. */
    public Functions getFunctionTable() {
        return functions;
    }

    private final Functions functions = new Functions();

    public class Functions {
        /** The name of the built-in function of the number, in the language given. */
        public String getName(int language, short function) {
            com.selnotia.formula.BaseFunction f = com.selnotia.formula.BaseFunction.getFunc(function);
            return f != null ? f.getName() : null;
        }
    }

    /** Moves the sheets selected in view to before the sheet at index. */
    public void moveSelectedSheets(int index, BookView view) throws com.selnotia.core.BookException {
        moveSheets(index, view);
    }

    public void copySelectedSheets(int index, BookView view) throws com.selnotia.core.BookException {
        copySheets(index, view);
    }

    /** The context of the book as the printers read headers and footers in it. */
    public com.selnotia.core.BookContext getSession() {
        return getContext();
    }

    public com.selnotia.core.BookContext getFormatParser() {
        return getContext();
    }

    /** The copy infos fonts are copied with for the runs of headers and footers. */
    public com.selnotia.util.CopyInfo getFontContext() {
        return copyInfo();
    }

    public CloneSource getCloneSource() {
        return new CloneSource(copyInfo());
    }

    /** With enabled, the formulas of the book that are due are calculated now, as before printing. */
    public void setRecalcEnabled(boolean enabled) {
        if (enabled)
            recalc();
    }

    /** The formulas of the book as their text is printed (formulas.getPrinter().print). */
    public final Formulas formulas = new Formulas();

    public class Formulas {
        public Formulas getPrinter() {
            return this;
        }

        /** The engine that calculates the book's formulas. */
        public FormulaEvaluator getEvaluator() {
            return getCalcEngine();
        }

        /** The text of the compiled formula as it reads at col, row of sheet. */
        public com.selnotia.core.ArrayFormula print(CellAnchor formula, Workbook book, SheetImpl sheet, int col, int row,
                com.selnotia.core.ParseOptions options) {
            return getCalcEngine().compile(formula, book, sheet, row, col, options);
        }
    }

    private final java.util.ArrayList<ShapeUpdateListener> updateListeners = new java.util.ArrayList<ShapeUpdateListener>();

    /** Listens for the book being shown anew (refresh), as undo handles and linked shapes do. */
    void addListener(ShapeUpdateListener listener) {
        updateListeners.add(listener);
    }

    void removeListener(ShapeUpdateListener listener) {
        updateListeners.remove(listener);
    }

    /**
     * The book is shown anew after a change: with markDirty its formulas are due again, with
     * views its views are refreshed, and the listeners are told, sheet being the one that
     * changed (-1 for all).
     */
    public void refresh(boolean sizeChanged, boolean fullRefresh, Object source, boolean views, boolean clearHitBoxes,
            boolean markDirty, short sheet) throws InterruptedException {
        if (markDirty)
            formulasChanged();
        if (views)
            refreshViews();
        Object[] listeners = updateListeners.toArray();
        for (int i = 0; i < listeners.length; i++)
            ((ShapeUpdateListener) listeners[i]).update(sizeChanged, fullRefresh, clearHitBoxes, sheet);
    }

    public void suspendUpdates() {
        suspended++;
        beginBatch();
    }

    public void resumeUpdates() {
        if (suspended > 0) {
            suspended--;
            endBatch();
        }
    }

    /** Changes are recorded for the book's listeners (a macro recorder). */
    public boolean isRecording() {
        return recording;
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    /** Numbers typed into a cell give the cell the number format they were typed in. */
    public boolean isAutoFormat() {
        return autoFormat;
    }

    public void setAutoFormat(boolean autoFormat) {
        this.autoFormat = autoFormat;
    }

    private boolean checkArrays = true;

    /** Array formulas are checked when cells of them would be changed alone. */
    public boolean checksArrayFormulas() {
        return checkArrays;
    }

    public void setCheckArrayFormulas(boolean check) {
        checkArrays = check;
    }

    /** The sheet tabs show names, order or visibility anew. */
    public void updateSheetTabs() {
        notifyStructureChanged();
        refreshViews();
    }

    /** The session the book lives in. */
    public com.selnotia.core.Sheet2 getEngine() {
        return (com.selnotia.core.Sheet2) getModule();
    }

    @Override
    public FormulaEngine getFormulaContext() {
        return (FormulaEngine) getTokenVisitor();
    }

    /** The formula engine of the book is its link table. */
    @Override
    protected com.selnotia.formula.TokenVisitor createTokenVisitor() {
        return new FormulaEngine(this);
    }

    /** The calculation engine of the book's module: it reads, writes and calculates formulas. */
    @Override
    public FormulaEvaluator getCalcEngine() {
        return manager.calculator;
    }

    public FormulaEvaluator getParser() {
        return manager.calculator;
    }

    private int itemIds;

    /**
     * The next of the numbers the book gives the pivot cache items it writes, unique in the book.
     */
    public int nextItemId() {
        return itemIds++;
    }

    /**
     * The book is the one the scanner's text names: its short file name, or with allowExternal
     * also its full path.
     */
    public boolean matches(com.selnotia.core.Lexer scanner, boolean allowExternal) {
        String text = scanner.toString();
        String file = getFileName();
        if (file == null)
            return false;
        return text.equalsIgnoreCase(getShortFileName()) || allowExternal && text.equalsIgnoreCase(file);
    }

    /** Formulas of the book wait for a calculation. */
    private boolean recalcNeeded;

    public boolean isDirty() {
        return recalcNeeded;
    }

    /**
     * The book's formulas are to be up to date, as before their values are read: the engine
     * calculates what changed since its last calculation when calculation is automatic.
     */
    public void setRecalcNeeded(boolean needed) {
        recalcNeeded = needed;
        if (needed && !runEvent)
            recalc(true);
    }

    /** Formulas of the book or their inputs changed: they are calculated again, at once when calculation is automatic. */
    public void formulasChanged() {
        recalcNeeded = true;
        if (!runEvent && manager != null && manager.calculator != null && !loading)
            manager.calculator.contentChanged(this);
    }

    /**
     * Puts the calculation settings where the formula engine and the binary file writers read
     * them under their own names (BiffBook's fields): automatic calculation, iteration, its
     * count and maximum change, precision as displayed.
     */
    public void storeCalcSettings() {
        autoCalc = autoRecalc;
        iterate = iterationEnabled;
        maxIterations = calcCount = iterationCount;
        maxChange = delta = iterationDelta;
        precisionFlag = precisionAsDisplayed;
        recalcNeeded = false;
    }

    /** Takes the settings a binary file reader left in BiffBook's fields into the book's. */
    public void loadCalcSettings() {
        autoRecalc = autoCalc;
        iterationEnabled = iterate;
        iterationCount = calcCount;
        iterationDelta = delta;
        precisionAsDisplayed = precisionFlag;
    }

    /** The cell format cells get when none is set. */
    @Override
    public CellFormat getDefaultFormat() {
        return getDefaultCellFormat();
    }

    @Override
    public CellFormat getNullIndex() {
        return getDefaultCellFormat();
    }

    @Override
    public int getXfCount() {
        return getCellFormatCount();
    }

    @Override
    public int getBookSize() {
        return getCellFormatCount();
    }

    /** The window the book is shown in, as the file writers write it. */
    @Override
    public com.selnotia.display.WindowInfo getWorkbookModel() {
        return getWindowInfo();
    }

    // ---- the book's names as the file formats and the formula engine see them (BiffBook)

    @Override
    public DefinedName getName(int i) {
        return i >= 0 && i < getNameCount() ? getDefinedName(i) : null;
    }

    /** The name local to the sheet at sheetIndex, else the name of the whole workbook; null if none. */
    @Override
    public DefinedName findName(String name, int sheetIndex) {
        return resolveName(name, sheetIndex >= 0 && sheetIndex < getSheetCount() ? getWorksheet(sheetIndex) : null);
    }

    public DefinedName findName(String name, SheetModel sheet) {
        return findName(name, (SheetImpl) sheet);
    }

    /** Defines a name, or gives an existing one of the same scope its new formula. */
    @Override
    public DefinedName defineName(String name, int sheetIndex, com.selnotia.biff.Evaluation formula) {
        if (!com.selnotia.biff.BiffBook.isValidName(name))
            throw new com.selnotia.formula.NameDefinitionException(name);
        setDefinedName(sheetIndex >= 0 ? getWorksheet(sheetIndex) : null, (Formula) formula, name, false, false);
        return findName(name, sheetIndex >= 0 ? getWorksheet(sheetIndex) : null);
    }

    @Override
    public void removeName(com.selnotia.biff.BookName name) {
        int i = definedNames.indexOf(name);
        if (i >= 0) {
            definedNames.remove(i, 1);
            definedNames.finishCompact();
            fireNamesChanged();
        }
    }

    // ---- the book as the engine reads and saves it

    /** The session (module) of the book, as its ranges reach it. */
    public com.selnotia.core.Sheet2 host;

    /** Saves keep to what older readers of the format understand. */
    public boolean compatibleSave;

    /** The borders and fills of the book's cell formats, as a styles part lists them; filled by prepareSave. */
    public final com.selnotia.biff.BiffTable<com.selnotia.draw.BorderSet> borderTable = new com.selnotia.biff.BiffTable<com.selnotia.draw.BorderSet>();
    public final com.selnotia.biff.BiffTable<CellFormat> fillTable = new com.selnotia.biff.BiffTable<CellFormat>();
    private com.selnotia.biff.BiffTable<TableStyleEntry> conditionalStyles;

    private com.selnotia.io.FileSource altSource;

    private com.selnotia.drawing.Book drawingBook;
    private Peer shapeView;

    /** The drawing layer of the book, as the holders of its sheets' drawings own them. */
    public static class Peer extends com.selnotia.shape.ShapeView implements com.selnotia.util.LazyHolder.Owner {
        public Peer(com.selnotia.drawing.Book book) {
            super(book);
        }
    }
    private final java.util.HashMap<String, com.selnotia.picture.PictureObj> shapeNames = new java.util.HashMap<String, com.selnotia.picture.PictureObj>();

    /** The book of the drawings of the book's sheets (their context, layout and palette). */
    public com.selnotia.drawing.Book getDrawingBook() {
        if (drawingBook == null)
            drawingBook = new com.selnotia.drawing.Book(host, getPalette());
        return drawingBook;
    }

    /** The drawing layer of the book, in which its sheets' drawings are made. */
    public Peer getShapeView() {
        if (shapeView == null)
            shapeView = new Peer(getDrawingBook());
        return shapeView;
    }

    /** A container for the drawing of a sheet. */
    public com.selnotia.drawing.ShapeContainer newDrawingContainer() {
        return new com.selnotia.drawing.ShapeContainer(getDrawingBook(), host);
    }

    /** A container for the layer drawn over a sheet (its overlay). */
    public com.selnotia.drawing.ShapeContainer newOverlayContainer() {
        return new com.selnotia.drawing.ShapeContainer(getDrawingBook(), host);
    }

    /** The picture of a name: pictures are found by their names across the book. */
    public void registerShapeName(String name, com.selnotia.picture.PictureObj picture) {
        if (name != null)
            shapeNames.put(name.toUpperCase(), picture);
    }

    public com.selnotia.picture.PictureObj findShape(String name) {
        return name != null ? shapeNames.get(name.toUpperCase()) : null;
    }

    /**
     * The format of the cells of a block of sheets (sheet1..sheet2, rows and columns given), as a
     * range format reads and writes it.
     */
    public com.selnotia.sheet.CellFormat getCellFormat(int sheet1, int row1, int col1, int sheet2, int row2, int col2)
            throws com.selnotia.core.BookException {
        return new com.selnotia.sheet.CellFormat(this, sheet1, row1, col1, sheet2, row2, col2);
    }

    /** A compare of drawings leaves out the hidden objects while an auto filter hides rows of some sheet. */
    public boolean getFilterState() {
        for (int i = 0; i < getSheetCount(); i++)
            if (getSheet(i).isFiltering())
                return true;
        return false;
    }

    /** A character that separates the parts of a file path ('/' or '\\'). */
    public static boolean isPathSeparator(char ch) {
        return com.selnotia.util.ArrayUtil.isPathSeparator(ch);
    }

    // ---- what the engine asks of the book

    /** The book's formulas are waiting to be calculated. */
    public boolean isRecalcPending() {
        return recalcNeeded;
    }

    /**
     * Called before a change of the kinds flags names (Integer.MIN_VALUE: the book's structure,
     * its sheets): refused with ProtectionException while the book's protection covers it.
     */
    public void setChangeFlags(int flags) {
        checkProtection(flags);
    }

    /** The place of the book's window (its left and top). */
    public com.selnotia.draw.DirtyRect getSelectionInfo() {
        return getWindowInfo().windowBounds;
    }

    private String rowText;

    /** The text the row headers of the book's views show in place of row numbers; null for the numbers. */
    public void setRowText(String text) {
        rowText = text;
        notifyChange(-1);
    }

    public String getRowText() {
        return rowText;
    }

    /** The number of rows the active sheet holds. */
    public int getRowCount() {
        int s = selectedIndex >= 0 && selectedIndex < getSheetCount() ? selectedIndex : 0;
        return getSheetCount() > 0 ? getSheet(s).getRowCount() : 0;
    }

    /** The zoom of the book's window, 1.0 for 100%. */
    public double getZoom() {
        return getWindowInfo().zoom;
    }

    /** A view of the book edits a cell now. */
    public boolean isEditing() {
        for (int i = 0; i < views.size(); i++) {
            BookViewImpl v = views.get(i);
            if (v != null && v.getHook() instanceof DrawingContainer && ((DrawingContainer) v.getHook()).getEditor() != null
                    && ((DrawingContainer) v.getHook()).getEditor().isEditing())
                return true;
        }
        return false;
    }

    /** Makes sure the book has the sheet at index, adding sheets up to it; from is the first sheet to keep. */
    public void setSheetRange(int index, int from) throws com.selnotia.core.BookException {
        if (getSheetCount() < index + 1)
            setSheetCount(index + 1);
    }

    /** Holds the calculation back until it is resumed. */
    public void pauseCalc() {
        getCalcEngine().suspend();
    }

    /** Marks the book changed (true) or saved (false). */
    public void setBookFlag(boolean changed) {
        setModified(changed);
    }

    /** The name of the book as it shows, without telling the views. */
    public void setNameRaw(String name) {
        fileName = name;
    }

    /** The name of the book as it shows; the views are told. */
    public void setDocumentName(String name) {
        fileName = name;
        notifyChange(-1);
    }

    public void setIteration(boolean enabled) {
        setIterationEnabled(enabled);
    }

    public void setMaxIterations(int count) {
        setIterationCount(count);
    }

    public void setMaxChange(double change) {
        setIterationDelta(change);
    }

    public void deleteSheet(int index) throws com.selnotia.core.BookException {
        deleteSheets(index, 1);
    }

    /** The formula of a defined name as the cell at row, col reads it ("Sheet1!$A$1:$E$19"); null when there is none. */
    public String getFormulaText(String name, int row, int col) {
        DefinedName n = findName(name);
        return n != null ? n.getText(this, row, col, getModule().getParseContext(0x20000000)) : null;
    }

    /** Defines a name of the book for the reference or formula text, read for the cell at row, col of sheet. */
    public void defineRangeName(String name, String formula, Sheet sheet, int row, int col) throws com.selnotia.core.BookException {
        String text = formula != null && formula.startsWith("=") ? formula.substring(1) : formula;
        setDefinedName(null, (SheetImpl) sheet, row, col, name, text, getModule().getParseContext(0x20000000));
    }

    /**
     * Defines a name of the book for the cell at row, col of the active sheet (of the default
     * view), as an absolute reference.
     */
    public void defineName(String name, int row, int col) throws com.selnotia.core.BookException {
        SheetImpl sheet = getDefaultView().getActiveSheet();
        StringBuilder ref = new StringBuilder();
        ref.append('\'').append(sheet.getName().replace("'", "''")).append("'!$");
        StringBuilder letters = new StringBuilder();
        for (int c = col + 1; c > 0; c = (c - 1) / 26)
            letters.insert(0, (char) ('A' + (c - 1) % 26));
        ref.append(letters).append('$').append(row + 1);
        defineRangeName(name, ref.toString(), sheet, row, col);
    }

    /** The sheets of the book copied from other sheets, with the sheets they came from. */
    public final TabList tabList = new TabList();

    /** The locale of the book's module, which its texts (such as the names of new pivot tables) follow. */
    public java.util.Locale getLocaleInfo() {
        return getModule().getLocale();
    }

    /**
     * The formula engine takes the book's content anew (after sheets were copied or read in), and
     * the views show it.
     */
    public void refreshNodes() {
        if (manager != null && manager.calculator != null)
            manager.calculator.contentChanged(this);
        refreshAll();
    }

    /** The drawn objects of the book are hidden (not shown, not written as drawings). */
    public boolean hideDrawings;

    /** The state of the book's window, which the views follow. */
    public com.selnotia.display.WindowInfo getWindowState() {
        return getWindowInfo();
    }

    /** The A1 text of a cell, each part absolute as told ($A$1). */
    public String formatCellReference(short row, short col, boolean absRow, boolean absCol) {
        com.selnotia.util.TextBuffer buf = new com.selnotia.util.TextBuffer();
        FormulaWriter.appendRef(row, col, absRow, absCol, buf);
        return buf.toString();
    }

    /** The key the message table of the book is found by: its module. */
    public Object getRegistryKey() {
        return getModule();
    }

    /** The sheet at index, as the group editor walks the selected sheets. */
    public SheetImpl get(int index) {
        return getWorksheet(index);
    }

    /** The names of the book as the engine finds them by text. */
    public final NameParser formulaParser = new NameParser(this);

    /** The defined name at index, as the engine lists them. */
    public NameEntry getNameEntry(int index) {
        return getDefinedName(index);
    }

    /** The header of the sheet's pages (its code), as the engine shows it. */
    public String getCaption(SheetModel sheet, com.selnotia.util.ParseContext options) {
        return sheet.headerFooter != null ? sheet.headerFooter.getHeaderCode() : sheet.getPrintInfo().header;
    }

    public void setCaption(SheetModel sheet, String text, com.selnotia.util.ParseContext options) {
        if (sheet.headerFooter != null)
            sheet.headerFooter.setHeaderCode(text);
        sheet.getPrintInfo().setHeaderText(text);
    }

    /** The footer of the sheet's pages (its code). */
    public String getFooterCode(SheetModel sheet, com.selnotia.util.ParseContext options) {
        return sheet.headerFooter != null ? sheet.headerFooter.getFooterCode() : sheet.getPrintInfo().footer;
    }

    public void setFooterCode(SheetModel sheet, String text, com.selnotia.util.ParseContext options) {
        if (sheet.headerFooter != null)
            sheet.headerFooter.setFooterCode(text);
        sheet.getPrintInfo().setFooterText(text);
    }

    private final ReadOptions readOptions = new ReadOptions() {
        /** Strings kept in the cells are written in the cells' records, without a shared string table. */
        @Override
        public void setInlineStrings(boolean inline) {
            super.setInlineStrings(inline);
            useSharedStrings = inline;
        }
    };

    /** How the engine reads files into the book. */
    public ReadOptions getReadOptions() {
        return readOptions;
    }

    /** Saves keep the settings of the file the book was read from. */
    public boolean saveOption;

    /** The book's views show grid lines by default. */
    public boolean gridFlag = true;

    /** Reads a file from the stream (its source and its password options given) into the book. */
    public ReadResult read(InputStream stream, com.selnotia.io.InputSource source, PasswordOptions options)
            throws IOException, com.selnotia.core.BookException {
        ReadOptions ro = options != null ? options : readOptions;
        return read(stream, source != null ? com.selnotia.io.FileSource.of(source) : com.selnotia.io.FileSource.of(stream), ro);
    }

    /** Drops what nothing of the book uses any more (formats, fonts, names), before a save. */
    public void compact() {
        purgeUnused();
    }

    private final AutoFiller autoFiller = new AutoFiller();

    /** What fills ranges from their first cells (autoFill). */
    public AutoFiller getAutoFiller() {
        return autoFiller;
    }

    /**
     * What the name already stands for in the names of the book's code (case aside): a defined
     * name in any scope (the book's or a sheet's), or a sheet whose code name it is; else null.
     */
    public Object findScopedName(String name) {
        for (int i = 0; i < getNameCount(); i++) {
            DefinedName n = getDefinedName(i);
            if (n != null && n.getName() != null && n.getName().equalsIgnoreCase(name))
                return n;
        }
        for (int i = 0; i < getSheetCount(); i++) {
            SheetImpl sheet = getWorksheet(i);
            if (sheet != null && name.equalsIgnoreCase(sheet.getCodeName()))
                return sheet;
        }
        return null;
    }

    /**
     * Lets sheet take the code name its macros know it by: a valid name no other sheet has
     * (case aside); else InvalidNameException.
     */
    public void registerCodeName(String name, SheetModel sheet) {
        if (name == null || name.length() == 0)
            return;
        if (!com.selnotia.biff.BiffBook.isValidName(name))
            throw new InvalidNameException(InvalidNameException.INVALID_NAME);
        for (int i = 0; i < getSheetCount(); i++) {
            SheetImpl other = getSheet(i);
            if (other != sheet && name.equalsIgnoreCase(other.getCodeName()))
                throw new InvalidNameException(InvalidNameException.INVALID_NAME);
        }
    }

    /**
     * An entry into the cell at row, col failed its data validation: the views' hooks are asked
     * what to do (cellChanged, given the entry and the message, which they may change). The first
     * non-zero answer counts: 1 rejects with the default message, 2 takes the value without the
     * rule, 3 checks it again, anything else keeps it; 0, also when no hook answers, rejects it.
     */
    public short fireValidationEvent(SheetModel sheet, int row, int col, short kind, com.selnotia.core.ArrayFormula entry,
            com.selnotia.core.ArrayFormula message) {
        com.selnotia.util.TextBuilder e = new com.selnotia.util.TextBuilder();
        e.append(entry);
        com.selnotia.util.TextBuilder m = new com.selnotia.util.TextBuilder();
        m.append(message);
        short action = 0;
        for (int i = 0; i < hookCount && action == 0; i++)
            action = hooks[i].cellChanged(sheet, row, col, kind, e, m);
        entry.clear();
        entry.append(e);
        message.clear();
        message.append(m);
        return action;
    }

    /** The locale settings of the book: its module, which makes the compile options of each use. */
    public com.selnotia.util.Module getLocaleSettings() {
        return getModule();
    }

    /** What the last read or write of a file left: its format, code page, read-only state. */
    public LoadInfo getFileInfo() {
        return loadInfo;
    }

    /** The file the book was read from. */
    public void setSource(com.selnotia.io.InputSource source) {
        sourceFile = source != null ? com.selnotia.io.FileSource.of(source) : null;
        nameFromSource(source);
    }

    /** The book takes the name of the file or URL it is read from; a stream leaves it. */
    private void nameFromSource(Object source) {
        String name = source instanceof File ? ((File) source).getPath()
                : source instanceof com.selnotia.io.RandomAccessSource ? ((com.selnotia.io.RandomAccessSource) source).getFile().getPath()
                : source instanceof com.selnotia.io.StreamSource ? ((com.selnotia.io.StreamSource) source).getUrl() : null;
        if (name != null)
            setFileName(name);
    }

    /** A second source of the book (the package a part was read from), or null. */
    public void setAltSource(com.selnotia.io.InputSource source) {
        altSource = source != null ? com.selnotia.io.FileSource.of(source) : null;
    }

    public com.selnotia.io.FileSource getAltSource() {
        return altSource;
    }

    /** The differential formats of the book's conditional formats; made by prepareSave. */
    public boolean hasConditionalStyles() {
        return conditionalStyles != null;
    }

    public com.selnotia.biff.BiffTable<TableStyleEntry> getConditionalStyles() {
        if (conditionalStyles == null)
            conditionalStyles = new com.selnotia.biff.BiffTable<TableStyleEntry>();
        return conditionalStyles;
    }

    /**
     * Makes the book ready to be written: each sheet's settings go where the file writers read
     * them, and the tables of a styles part (the borders and fills of the cell formats, the
     * differential formats of the conditional formats) are gathered, each once.
     */
    public void prepareSave() {
        for (int i = 0; i < getSheetCount(); i++)
            getSheet(i).storeFileState();
        storeCalcSettings();
        borderTable.clear();
        fillTable.clear();
        for (int i = 0; i < getXfCount(); i++) {
            CellFormat f = getCellFormat(i);
            if (f == null)
                continue;
            boolean known = false;
            for (com.selnotia.draw.BorderSet b : borderTable)
                known |= b.sameAs(f.extraProps);
            if (!known)
                borderTable.add(f.extraProps);
            known = false;
            for (CellFormat g : fillTable)
                known |= g.borderStyle == f.borderStyle && g.fillColor.sameAs(f.fillColor) && g.borderColor.sameAs(f.borderColor);
            if (!known)
                fillTable.add(f);
        }
        conditionalStyles = null;
        for (int i = 0; i < getSheetCount(); i++) {
            SheetImpl sheet = getSheet(i);
            for (int g = 0; g < sheet.getRangeGroupCount(); g++) {
                RangeGroup group = sheet.getRangeGroup(g);
                for (int k = 0; k < group.getEntryCount(); k++) {
                    TableStyleEntry dxf = group.getEntry(k).getFormat();
                    if (dxf != null && !getConditionalStyles().contains(dxf))
                        getConditionalStyles().add(dxf);
                }
            }
        }
    }

    /**
     * Settles the book after a file was read into it: each sheet takes the settings the readers
     * left where they keep them, the calculation settings likewise, and the book is unchanged.
     */
    public void afterLoad() {
        for (int i = 0; i < getSheetCount(); i++)
            getSheet(i).loadFileState();
        loadCalcSettings();
        setModified(false);
    }

    /** The binary writers read each sheet's settings under their own names first. */
    @Override
    public void flushPending() {
        for (int i = 0; i < getSheetCount(); i++)
            getSheet(i).storeFileState();
        super.flushPending();
    }
}
