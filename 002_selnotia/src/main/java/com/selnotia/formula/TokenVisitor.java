package com.selnotia.formula;

import com.selnotia.biff.BiffBook;
import com.selnotia.biff.Evaluation;
import com.selnotia.biff.RangeIterator;
import com.selnotia.biff.SheetData;
import com.selnotia.util.CacheOwner;
import com.selnotia.util.CopyInfo;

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

    public Converter createConverter() {
        return new Converter();
    }

    /** Resolves a formula that refers to a range to that range, for the given cell. */
    public CellRange resolveRange(Evaluation formula, SheetData sheet, int row, int col, boolean dereference) {
        return (CellRange) sheet.book.getCalculator().evaluate((AddinState) formula, sheet, row, col, dereference);
    }

    /** The cells of the workbooks of the set, for the recalculation of their hit formulas. */
    public RangeIterator getRangeIterator() {
        return new RangeIterator(book.getSheetCount() > 0 ? book.getSheet(0).workbook : null);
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
