package com.selnotia.formula;

import com.selnotia.biff.BiffBook;
import com.selnotia.biff.Evaluation;
import com.selnotia.biff.RangeIterator;
import com.selnotia.biff.SheetData;
import com.selnotia.util.CacheOwner;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.TextBuffer;
import com.selnotia.biff.CellRange2;
import com.selnotia.biff.MultiRange;
import com.selnotia.biff.SheetRange;
import com.selnotia.core.Lexer;
import com.selnotia.core.ParseOptions;
import com.selnotia.sheet.FormulaException;

import java.util.ArrayList;

/**
 * The link table of a workbook's formulas: the workbooks their references reach (entries of
 * LoadOptions, this workbook's own first), the sheet ranges of those references (RangeRef), the
 * names of other workbooks and the external workbooks read from a file. The writers number the
 * entries that are used; the reader maps the file's numbers back.
 *
 * As a visitor of the tokens of a formula, it sees their references; rowLimit, firstColumn,
 * lastColumn and inGroup describe the rows a table formula fills, whose own area is not visited.
 */
public class TokenVisitor {
    /** The workbook context whose settings the formulas are read and written with. */
    public CacheOwner context;
    /** The workbook the table belongs to. */
    public BiffBook book;
    /** The calculation that owns this set, flushed after the set changed. */
    public Calculator owner;
    public final NameMatcher helper = new NameMatcher();
    public final NameMatcher nameMatcher = helper;
    public final Books books = new Books();
    public final Books bookResolver = books;
    public final Books workbooks = books;
    /** Lexers for the parser. */
    public final Environment env = new Environment();
    private final ArrayList<Converter> freeConverters = new ArrayList<>();
    private ParseOptions parseOptions;
    /** The sheet the reference last evaluated for the parser lies on, or null. */
    private SheetData resultSheet;
    /** The workbook entries. */
    public final Table<LoadOptions> sheetTable = new Table<>();
    public final Table<LoadOptions> entries = sheetTable;
    /** The sheet ranges of the references. */
    public final Table<RangeRef> rangeTable = new Table<>();
    /** The names of the other workbooks the formulas use. */
    public final Table<AddinReference> names = new Table<>();
    public final Table<AddinReference> externUsage = new Table<>();
    public final Table<AddinReference> addinUsage = new Table<>();
    public final Table<AddinReference> macroUsage = new Table<>();
    public final Table<AddinReference> linkUsage = new Table<>();
    /** The external workbooks read from a file, one each. */
    public final Table<AreaReference> externBooks = new Table<>();
    /** True when a formula refers to a sheet of its own workbook by name. */
    public boolean hasLocalRefs;
    private final ArrayList<BiffBook> volatileBooks = new ArrayList<>();

    // the area a table formula fills, skipped by the visitor
    public int rowLimit;
    public int firstColumn;
    public int lastColumn;
    public boolean inGroup;
    /** The references the visitor has seen. */
    private final ArrayList<FormulaToken> visited = new ArrayList<>();
    private static boolean identity;

    public TokenVisitor() {
    }

    public TokenVisitor(BiffBook book, CacheOwner context) {
        this.book = book;
        this.context = context;
        this.owner = book != null ? book.getCalculator() : null;
        addBook(book);
    }

    /** Compares names of sheets, workbooks and defined names: case does not count. */
    public static final class NameMatcher {
        public boolean equalNames(String a, String b) {
            return a == null ? b == null : a.equalsIgnoreCase(b);
        }

        public boolean namesEqual(String a, String b) {
            return equalNames(a, b);
        }
    }

    /** The workbooks open in the application, found by name. */
    public static final class Books {
        private final ArrayList<BiffBook> open = new ArrayList<>();

        public void register(BiffBook book) {
            if (book != null && !open.contains(book)) {
                open.add(book);
            }
        }

        public BiffBook find(String name) {
            for (BiffBook b : open) {
                if (b.getName() != null && b.getName().equalsIgnoreCase(name)) {
                    return b;
                }
            }
            return null;
        }

        public BiffBook findBook(String name) {
            return find(name);
        }

        public boolean isKnownBook(BiffBook book) {
            return book != null && open.contains(book);
        }

        /**
         * The open workbook whose name the text at the lexer's position begins with, the longest
         * one, case ignored; the position moves past the name. Null when there is none.
         */
        public BiffBook match(Lexer lexer) {
            BiffBook found = null;
            int length = 0;
            for (BiffBook b : open) {
                String name = b.getName();
                if (name != null && name.length() > length && lexer.pos + name.length() <= lexer.end
                        && new String(lexer.chars, lexer.pos, name.length()).equalsIgnoreCase(name)) {
                    found = b;
                    length = name.length();
                }
            }
            lexer.pos += length;
            return found;
        }
    }

    /** A numbered list of entries, found again by equality, whose used entries get file indexes. */
    public static final class Table<T> {
        private final ArrayList<T> items = new ArrayList<>();

        public int add(T item) {
            items.add(item);
            return items.size() - 1;
        }

        /** The equal entry already held, or the given one, added. */
        public T intern(T item) {
            for (T t : items) {
                if (t.equals(item) || t instanceof com.selnotia.util.Constraint
                        && ((com.selnotia.util.Constraint) t).compare((com.selnotia.util.Constraint) item) == 0) {
                    return t;
                }
            }
            items.add(item);
            return item;
        }

        public T get(int i) {
            return i >= 0 && i < items.size() ? items.get(i) : null;
        }

        public int size() {
            return items.size();
        }

        public int count() {
            return items.size();
        }

        public void reset() {
            items.clear();
        }

        /** Forgets the file indexes of the entries. */
        public void resetIndices() {
            for (T t : items) {
                if (t instanceof com.selnotia.util.IndexEntry) {
                    ((com.selnotia.util.IndexEntry) t).setUnusedIndexFlag();
                }
            }
        }

        /** Numbers the used entries from first on; returns how many were numbered. */
        public int assignIndices(int first) {
            int next = first;
            for (T t : items) {
                if (t instanceof com.selnotia.util.IndexEntry) {
                    com.selnotia.util.IndexEntry e = (com.selnotia.util.IndexEntry) t;
                    if (e.isUsedIndexFlag() || e.isLegacyNewIndexDefined()) {
                        e.setLegacyNewIndex(next++);
                    }
                }
            }
            return next - first;
        }
    }

    // ---- the link table

    /** Adds the entry of a workbook, once. */
    public LoadOptions addBook(BiffBook book) {
        LoadOptions entry = findSheet(book);
        if (entry == null && book != null) {
            entry = new LoadOptions(this);
            entry.book = book;
            entry.key = book;
            entry.setName(book.getName());
            sheetTable.add(entry);
            books.register(book);
        }
        return entry;
    }

    /** The entry of a workbook, or null. */
    public LoadOptions findSheet(BiffBook book) {
        for (int i = 0; i < sheetTable.size(); i++) {
            LoadOptions entry = sheetTable.get(i);
            if (entry.book == book) {
                return entry;
            }
        }
        return null;
    }

    /**
     * The entry of the workbook a formula of the given workbook refers to as its own: that
     * workbook's entry, added when missing.
     */
    public LoadOptions getLocalSheet(BiffBook book, boolean addin, String name, BiffBook owner) {
        if (book == null) {
            LoadOptions entry = new LoadOptions(this);
            entry.isAddin = addin;
            entry.setName(name);
            sheetTable.add(entry);
            return entry;
        }
        return addBook(book);
    }

    public LoadOptions getSheet(int index) {
        return sheetTable.get(index);
    }

    public int getSheetCount() {
        return sheetTable.size();
    }

    public LoadOptions getEntry(int index) {
        return sheetTable.get(index);
    }

    public LoadOptions get(int index) {
        return sheetTable.get(index);
    }

    public int size() {
        return sheetTable.size();
    }

    /** The sheet range of an entry, first and last sheet, held once. */
    public RangeRef getRange(LoadOptions entry, int first, int last) {
        RangeRef ref = findRange(entry, first, last);
        if (ref == null) {
            ref = new RangeRef(entry, first, last);
            rangeTable.add(ref);
        }
        return ref;
    }

    public RangeRef findRange(LoadOptions entry, int first, int last) {
        for (int i = 0; i < rangeTable.size(); i++) {
            RangeRef ref = rangeTable.get(i);
            if (ref.sheet == entry && ref.startIndex == first && ref.endIndex == last) {
                return ref;
            }
        }
        return null;
    }

    /** The position of a sheet range in the table (what getRangeAt takes), -1 for none held. */
    public int indexOfRange(RangeRef ref) {
        for (int i = 0; i < rangeTable.size(); i++) {
            if (rangeTable.get(i) == ref) {
                return i;
            }
        }
        return -1;
    }

    public RangeRef getRangeAt(int index) {
        return rangeTable.get(index);
    }

    public int getRangeCount() {
        return rangeTable.size();
    }

    /** Marks the sheet range of a workbook as used by the formulas being written. */
    public void markSheetRange(BiffBook book, int first, int last, BiffBook owner) {
        getRange(addBook(book), first, last).setUsedIndexFlag();
        if (book == owner) {
            hasLocalRefs = true;
        }
    }

    /** Starts collecting the entries the formulas of a workbook use. */
    public void beginCollect() {
        visited.clear();
        hasLocalRefs = false;
    }

    /** The sheet names of the entries changed: they are read again from their workbooks. */
    public void refreshSheets() {
        for (int i = 0; i < sheetTable.size(); i++) {
            sheetTable.get(i).refreshNames();
        }
    }

    /** A workbook with volatile formulas, recalculated whenever the others are. */
    public void addVolatileBook(BiffBook book) {
        if (book != null && !volatileBooks.contains(book)) {
            volatileBooks.add(book);
        }
    }

    /** What writes the link table of book into an XLS (BIFF8) file and numbers its entries. */
    public com.selnotia.biff.FormulaWriter createFormulaWriter(BiffBook book) {
        return new FormulaCompiler(this, book, (short) 2, false);
    }

    /** What writes the formulas of book into a binary workbook part (XLSB) in the given mode. */
    public com.selnotia.sheet.Compressor createCompressor(BiffBook book, short mode, boolean keepRaw) {
        return new FormulaCompiler(this, book, mode, keepRaw);
    }

    /** What reads the formulas of an XLS (BIFF8) file into book. */
    public com.selnotia.biff.FormulaReader createFormulaReader(BiffBook book) {
        return createFormulaReader(book, (short) 2);
    }

    /** What reads the formulas of a binary file in the given mode (2 XLS, 3 XLSB) into book. */
    public com.selnotia.biff.FormulaReader createFormulaReader(BiffBook book, short mode) {
        return new FormulaCompiler(this, book, mode, false);
    }

    public Converter createConverter() {
        return new Converter();
    }

    /** Resolves a formula that refers to a range to that range, for the given cell. */
    public CellRange resolveRange(Evaluation formula, SheetData sheet, int row, int col, boolean dereference) {
        return sheet.book.getCalculator().evaluate((AddinState) formula, sheet, row, col, dereference);
    }

    /** The cells of the workbooks of the set, for the recalculation of their hit formulas. */
    public RangeIterator getRangeIterator() {
        return new RangeIterator(book.getSheetCount() > 0 ? book.getSheet(0).workbook : null);
    }

    // ---- reading formulas

    /** Lexers over texts of formulas, used again once recycled. */
    public static final class Environment {
        private final ArrayList<Lexer> free = new ArrayList<>();

        /** A lexer over the text, to be handed back with recycle. */
        public synchronized Lexer lexer(String text) {
            Lexer l = free.isEmpty() ? new Lexer(this) : free.remove(free.size() - 1);
            l.foldCase = false;
            l.setText(text);
            return l;
        }

        /** A lexer over the characters of a buffer. */
        public synchronized Lexer lexerFor(TextBuffer text) {
            Lexer l = free.isEmpty() ? new Lexer(this) : free.remove(free.size() - 1);
            l.foldCase = false;
            l.reset(text);
            return l;
        }

        public synchronized void recycle(Lexer lexer) {
            if (lexer != null && free.size() < 8) {
                free.add(lexer);
            }
        }
    }

    /**
     * Reads the text of a formula for a cell of a sheet, or for a defined name when sheet is null,
     * into a compiled formula; a leading '=' is skipped. flags are those of
     * FormulaParser.parseFormula (0 for a cell formula); style, when given, receives the format of
     * the first reference or function that has one. Invalid text throws FormulaException.
     */
    public AddinState parse(String text, SheetData sheet, int row, int col, int flags, short[] style)
            throws FormulaException {
        return parse(new TextBuffer(text), null, sheet, row, col, flags, style, null);
    }

    /** The same for formula text given as a string. */
    public AddinState parse(String text, BiffBook workbook, SheetData sheet, int row, int col, int flags,
                            short[] style, com.selnotia.util.CalendarSystem calendar) throws FormulaException {
        return parse(new TextBuffer(text), workbook, sheet, row, col, flags, style, calendar);
    }

    /**
     * Reads the text of a formula for a cell of a sheet of the given workbook, as parse does; the
     * calendar of the caller is not needed, formula text being read in the invariant form.
     */
    public AddinState parse(TextBuffer text, BiffBook workbook, SheetData sheet, int row, int col, int flags,
                            short[] style, com.selnotia.util.CalendarSystem calendar) throws FormulaException {
        FormulaParser parser = new FormulaParser(this);
        parser.setTarget(workbook != null ? workbook : book, sheet, row, col, 0);
        Lexer lexer = env.lexerFor(text);
        try {
            lexer.skipSpaces();
            lexer.skipIf((short) '=');
            return parser.parseFormula(lexer, flags, style, getParseOptions());
        } finally {
            env.recycle(lexer);
        }
    }

    /** The text of a formula, "=" left out, as it reads for the cell at row, col. */
    public String toText(AddinState formula, int row, int col) {
        if (formula == null || formula.firstToken == null) {
            return "";
        }
        int depth = 2;
        for (FormulaToken t = formula.firstToken; t != null; t = t.next) {
            depth++;
        }
        TextBuffer[] results = new TextBuffer[depth];
        for (int i = 0; i < depth; i++) {
            results[i] = new TextBuffer();
        }
        ArrayCriteriaEvaluator writer = new ArrayCriteriaEvaluator(this, results);
        writer.firstToken = formula.firstToken;
        writer.baseRow = row;
        writer.baseColumn = col;
        return writer.evaluateCriteria(-1, textCalendar(), col, null).toString();
    }

    private com.selnotia.util.CalendarSystem textCalendar;

    /** The settings formula text is written with: no locale separators, so ',' between arguments. */
    private synchronized com.selnotia.util.CalendarSystem textCalendar() {
        if (textCalendar == null) {
            textCalendar = new com.selnotia.util.CalendarSystem(getParseOptions().language, java.util.Locale.US);
            textCalendar.separators = null;
        }
        return textCalendar;
    }

    /** A lexer over the text of a formula, to be handed back with env.recycle. */
    public Lexer tokenize(String text) {
        return env.lexer(text);
    }

    /** The options formulas of a use are read with (those of files: the English ones). */
    public ParseOptions getParseOptions(int use) {
        return getParseOptions();
    }

    /** The options formulas are read with: English names and ',' between arguments. */
    public synchronized ParseOptions getParseOptions() {
        if (parseOptions == null) {
            parseOptions = new ParseOptions(env);
        }
        return parseOptions;
    }

    /** A converter for a formula being read, to be handed back with releaseEmitter. */
    public synchronized Converter obtainEmitter() {
        Converter c = freeConverters.isEmpty() ? createConverter() : freeConverters.remove(freeConverters.size() - 1);
        c.begin(false);
        return c;
    }

    public synchronized void releaseEmitter(Converter converter) {
        if (converter != null && freeConverters.size() < 4) {
            freeConverters.add(converter);
        }
    }

    /**
     * The value of a formula read for the given cell, as the parser checks it; a formula of a name
     * (sheet null) is calculated on the first sheet.
     */
    public Object evaluate(AddinState formula, SheetData sheet, int row, int col, boolean dereference) {
        if (sheet == null && book != null && book.getSheetCount() > 0) {
            sheet = book.getSheet(0);
        }
        CellRange result = book.getCalculator().evaluate(formula, sheet, row, col, dereference);
        resultSheet = result.sheet;
        return result;
    }

    /**
     * A formula that refers to the given cells of the sheet of the reference last evaluated: the
     * fixed form of a formula whose value is that reference.
     */
    public AddinState rangeExpression(AddinState formula, BiffBook owner, CellRange2 range) {
        return forSheetArea(resultSheet, owner, range);
    }

    /** A formula that refers to the ranges of the list, joined by the union operator. */
    public AddinState rangeListExpression(AddinState formula, BiffBook owner, MultiRange list) {
        Converter c = obtainEmitter();
        try {
            for (int i = 0; i < list.getRangeCount(); i++) {
                CellRange2 r = list.getRange(i);
                SheetData sheet = r instanceof SheetRange ? ((SheetRange) r).getSheet() : list.getSheet();
                addRange(c, sheet != null ? sheet : resultSheet, r, owner);
                if (i > 0) {
                    c.addOperator(TokenBase.eUnion, 0, 2);
                }
            }
            if (list.getRangeCount() > 1) {
                c.addParentheses();
            }
            return c.build();
        } finally {
            releaseEmitter(c);
        }
    }

    private void addRange(Converter c, SheetData sheet, CellRange2 r, BiffBook owner) {
        boolean cell = r.getFirstRow() == r.getLastRow() && r.getFirstCol() == r.getLastCol();
        if (sheet != null && sheet.book != null) {
            int index = sheet.getSheetNumber();
            RangeRef ref = sheetSpan(sheet.book, index, index, owner);
            if (cell) {
                c.addExternRef(ref, r.getFirstRow(), r.getFirstCol(), false, false, (short) 0x3a, 0);
            } else {
                c.addExternArea(ref, r.getFirstRow(), r.getFirstCol(), r.getLastRow(), r.getLastCol(), false, false,
                        false, false, (short) 0x3b, 0);
            }
        } else if (cell) {
            c.addRef(r.getFirstRow(), r.getFirstCol(), false, false, (short) 0x24, 0);
        } else {
            c.addArea(r.getFirstRow(), r.getFirstCol(), r.getLastRow(), r.getLastCol(), false, false, false, false,
                    (short) 0x25, 0);
        }
    }

    /**
     * The cells a reference text stands for, read for the cell at row, col of sheet and calculated
     * (dereference replaces a reference result by its value); a text that is no valid reference
     * gives a reference without areas.
     */
    public com.selnotia.biff.ParsedReference parse(String text, SheetData sheet, int row, int col, boolean dereference,
                                                   com.selnotia.util.CalendarSystem calendar) {
        CellRange r;
        try {
            r = (CellRange) evaluate(parse(text, sheet, row, col, 0, null), sheet, row, col, dereference);
        } catch (FormulaException e) {
            return new com.selnotia.biff.ParsedReference(null);
        }
        com.selnotia.biff.RangeResult p = new com.selnotia.biff.RangeResult(referenceSheet(r));
        addAreas(r, p);
        return p;
    }

    /** The sheet of a calculated reference; null when the value is no reference. */
    private static SheetData referenceSheet(CellRange r) {
        if (r.isReferenceType())
            return r.sheet;
        return r.isMultiRange() && r.getMultiRange() != null ? r.getMultiRange().getSheet() : null;
    }

    /** Puts the areas of a calculated reference into p. */
    private static void addAreas(CellRange r, com.selnotia.biff.ParsedReference p) {
        if (r.isSingleCell()) {
            p.add(new CellRange2(r.getFirstRow(), r.getFirstCol(), r.getFirstRow(), r.getFirstCol()));
        } else if (r.isReferenceType()) {
            p.add(new CellRange2(r.getFirstRow(), r.getFirstCol(), r.getLastRow(), r.getLastCol()));
        } else if (r.isMultiRange() && r.getMultiRange() != null) {
            MultiRange list = r.getMultiRange();
            for (int i = 0; i < list.getRangeCount(); i++) {
                p.add(list.getRange(i));
            }
        }
    }

    /**
     * The cells the defined name at index of the sheet's book stands for, calculated for the cell
     * at row, col of sheet; a result without areas when the name is gone or is no reference.
     */
    public com.selnotia.biff.RangeResult resolve(int index, SheetData sheet, int row, int col, boolean dereference) {
        com.selnotia.biff.BookName name = sheet != null && sheet.book != null ? sheet.book.getName(index) : null;
        Evaluation formula = name != null ? name.getFormula() : null;
        if (!(formula instanceof AddinState))
            return new com.selnotia.biff.RangeResult(null);
        CellRange r = (CellRange) evaluate((AddinState) formula, sheet, row, col, dereference);
        com.selnotia.biff.RangeResult p = new com.selnotia.biff.RangeResult(referenceSheet(r));
        addAreas(r, p);
        return p;
    }

    /** A formula that consists of a defined name of the book it is calculated in. */
    public AddinState forExternal(com.selnotia.biff.ExternalRef name) {
        Converter c = obtainEmitter();
        try {
            c.addNameToken(new NameToken(name.getName(), (short) 0x23, 0), 1);
            return c.build();
        } finally {
            releaseEmitter(c);
        }
    }

    /**
     * A formula of the owner workbook that consists of a defined name of book, local to the name's
     * sheet: a name of another book is named with that book.
     */
    public AddinState forExternalSheet(BiffBook owner, BiffBook book, com.selnotia.biff.ExternalRef name) {
        if (book == owner) {
            return forExternal(name);
        }
        Converter c = obtainEmitter();
        try {
            int index = name.sheet != null ? name.sheet.getSheetNumber() : -1;
            c.addNameToken(new ExternNameToken(sheetSpan(book, index, index, owner), name.getName(), null, (short) 0x39, 0), 1);
            return c.build();
        } finally {
            releaseEmitter(c);
        }
    }

    /** The criteria filter of the workbook's ranges (advanced filter). */
    public com.selnotia.rangeops.FilterVisitor getFilterVisitor() {
        return new CellGrid();
    }

    /** A formula that refers to the given cells of the sheet it is calculated on. */
    public AddinState forArea(CellRange2 area) {
        return forSheetArea(null, book, area);
    }

    /** A formula that refers to the given cells of a sheet, for a formula of the owner workbook. */
    public AddinState forSheetArea(SheetData sheet, BiffBook owner, CellRange2 area) {
        Converter c = obtainEmitter();
        try {
            addRange(c, sheet, area, owner);
            return c.build();
        } finally {
            releaseEmitter(c);
        }
    }

    /** The entry of a workbook that is not open, or of the add-ins, by its name; null if none. */
    public LoadOptions workbookRefNamed(String name) {
        for (int i = 0; i < sheetTable.size(); i++) {
            LoadOptions e = sheetTable.get(i);
            if (e.book == null && nameMatcher.equalNames(e.getName(), name)) {
                return e;
            }
        }
        return null;
    }

    /**
     * The entry of a workbook, added when missing: an open workbook by itself, any other by its
     * name (addin for the entry of the add-in functions).
     */
    public LoadOptions addWorkbookRef(BiffBook book, boolean addin, String name, BiffBook owner) {
        if (book == null) {
            for (int i = 0; i < sheetTable.size(); i++) {
                LoadOptions e = sheetTable.get(i);
                if (e.book == null && e.isAddin == addin && nameMatcher.equalNames(e.getName(), name)) {
                    return e;
                }
            }
        }
        return getLocalSheet(book, addin, name, owner);
    }

    /** The entry written as "[index]" in a formula; 0 is the workbook's own. */
    public LoadOptions workbookRefAt(int index) {
        return sheetTable.get(index);
    }

    /** The entry of an open workbook with its sheet names read again, or null. */
    public LoadOptions workbookRefFor(BiffBook book) {
        LoadOptions e = findSheet(book);
        if (e != null) {
            e.refreshNames();
        }
        return e;
    }

    /** The entries changed: their sheet names are read again from the open workbooks. */
    public void updateLinks() {
        refreshSheets();
    }

    /** The sheets first to last of an entry; -1 none, -2 the workbook itself. */
    public RangeRef refSpec(LoadOptions entry, int first, int last) {
        return getRange(entry, first, last);
    }

    /** The sheets first to last of a workbook, for a formula of the owner workbook. */
    public RangeRef sheetSpan(BiffBook book, int first, int last, BiffBook owner) {
        LoadOptions entry = book == null ? findSheet(owner) : addBook(book);
        // the sheets are given by their numbers: the entry names the book's sheets in their order
        if (entry != null)
            entry.refreshNames();
        return getRange(entry, first, last);
    }

    // ---- the working set of a recalculation scope

    /** Empties the set. */
    public void clear() {
        sheetTable.reset();
        rangeTable.reset();
    }

    /** Empties the set and its name lists. */
    public void reset() {
        clear();
        names.reset();
        volatileBooks.clear();
    }

    /**
     * Takes the entries of another set; a collecting copy keeps the entries, a restoring one puts
     * the other set's hit marks back.
     */
    public void copy(TokenVisitor other, CopyInfo filter) {
        if (other == this) {
            return;
        }
        book = other.book;
        owner = other.owner;
        context = other.context;
        sheetTable.reset();
        for (int i = 0; i < other.sheetTable.size(); i++) {
            sheetTable.add(other.sheetTable.get(i));
        }
        rangeTable.reset();
        for (int i = 0; i < other.rangeTable.size(); i++) {
            rangeTable.add(other.rangeTable.get(i));
        }
    }

    // ---- visiting the references of a formula

    public static boolean compareByIdentity() {
        return identity;
    }

    public void visit(FormulaToken reference) {
        visited.add(reference);
    }

    public void visit(AreaRef reference) {
        visited.add(reference);
    }

    public void visit(Area3DRef reference) {
        visited.add(reference);
    }

    public void visit(CoordRef reference) {
        visited.add(reference);
    }

    /** The references seen since beginCollect. */
    public java.util.List<FormulaToken> getVisited() {
        return visited;
    }
}
