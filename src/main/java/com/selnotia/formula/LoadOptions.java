package com.selnotia.formula;

import com.selnotia.biff.BiffBook;
import com.selnotia.biff.ResultList;
import com.selnotia.util.Constraint;
import com.selnotia.util.IndexArray;
import com.selnotia.util.IndexEntry;

/**
 * A workbook of the link table: this workbook, another workbook or the add-in functions. It holds
 * the names of the workbook's sheets and the names of it the formulas use, each with the index it
 * has in a file. key identifies the workbook for a recalculation scope.
 */
public class LoadOptions extends IndexEntry {
    public TokenVisitor owner;
    public BiffBook book;
    public Object key;
    public boolean isAddin;
    /** Add-in functions may be loaded as classes by name. */
    public boolean classLoadEnabled;
    /** A class was already tried for an unknown add-in name. */
    public boolean loadAttempted;
    public final IndexArray sheetNames = new IndexArray(LegacyIndexMapping.class);
    public final IndexArray definedNames = new IndexArray(AddinReference.class);
    public final Flags flags = new Flags();
    private String name;
    private boolean hit;
    private ResultList values;

    /** The use of the entry by the formulas being written. */
    public static final class Flags {
        public boolean used;
    }

    public LoadOptions() {
    }

    public LoadOptions(TokenVisitor owner) {
        this.owner = owner;
    }

    public String getName() {
        return name != null ? name : book != null ? book.getName() : null;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** True when the name needs more than 8 bits per character. */
    public boolean isUnicode() {
        String n = getName();
        if (n != null) {
            for (int i = 0; i < n.length(); i++) {
                if (n.charAt(i) > 0xff) {
                    return true;
                }
            }
        }
        return false;
    }

    public LegacyIndexMapping getSheetName(int index) {
        return (LegacyIndexMapping) sheetNames.get(index);
    }

    public LegacyIndexMapping getSheetRef(short index) {
        return getSheetName(index);
    }

    public int getSheetNameCount() {
        return sheetNames.size();
    }

    /** The name of the entry's sheet at index, as a file that names the workbook's sheets writes it. */
    public String sheetNameAt(int index) {
        LegacyIndexMapping m = getSheetName(index);
        return m == null ? null : m.name;
    }

    /** The sheet name that had the given index in the file read. */
    public LegacyIndexMapping legacyMapping(int legacyIndex) {
        for (int i = 0; i < sheetNames.size(); i++) {
            LegacyIndexMapping m = getSheetName(i);
            if (m != null && m.getLegacyNewIndex() == legacyIndex) {
                return m;
            }
        }
        return null;
    }

    /** The position of a sheet name, or -1. */
    public int indexOfSheet(String sheetName) {
        for (int i = 0; i < sheetNames.size(); i++) {
            LegacyIndexMapping m = getSheetName(i);
            if (m != null && m.name != null && m.name.equalsIgnoreCase(sheetName)) {
                return i;
            }
        }
        if (book != null) {
            for (int i = 0; i < book.getSheetCount(); i++) {
                if (book.getSheet(i).getName().equalsIgnoreCase(sheetName)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** Adds a sheet name at the end of the entry's sheets. */
    public void addSheet(String sheetName) {
        LegacyIndexMapping m = new LegacyIndexMapping(owner, sheetName);
        m.setLegacyNewIndex(sheetNames.size());
        sheetNames.add(m);
    }

    /** Numbers the sheet names by their position, which a reference to them uses. */
    public void reindex() {
        for (int i = 0; i < sheetNames.size(); i++) {
            LegacyIndexMapping m = getSheetName(i);
            if (m != null) {
                m.setLegacyNewIndex(i);
            }
        }
    }

    /**
     * The name of this workbook a formula uses, local to the given sheet (-1 for the workbook),
     * added when missing.
     */
    public AddinReference externalName(String definedName, int sheetIndex) {
        for (int i = 0; i < definedNames.size(); i++) {
            AddinReference r = getDefinedName(i);
            if (r != null && r.legacyIndex == sheetIndex && r.className != null
                    && r.className.equalsIgnoreCase(definedName)) {
                return r;
            }
        }
        AddinReference r = new AddinReference(owner);
        r.className = definedName;
        r.legacyIndex = sheetIndex;
        // the names of the add-in entry are the functions called by name, as a file's are read
        if (isAddin)
            r.addin = BaseFunction.getAddin(FuncTable.forLocale(null, null), definedName, null);
        definedNames.add(r);
        return r;
    }

    public AddinReference getDefinedName(int index) {
        return (AddinReference) definedNames.get(index);
    }

    public AddinReference getDefinedName(short index) {
        return getDefinedName((int) index);
    }

    public int getDefinedNameCount() {
        return definedNames.size();
    }

    /** The text of the name at index when the formulas written use it (it is numbered), else null. */
    public String getUsedName(int index) {
        AddinReference r = getDefinedName(index);
        return r != null && r.isLegacyNewIndexDefined() ? r.className : null;
    }

    /** Binds the entry to the workbook whose formulas use it. */
    public void attach(BiffBook owner) {
        if (book == null && name != null && this.owner != null) {
            book = this.owner.books.find(name);
        }
    }

    /** Reads the sheet names again from the workbook, when it is open. */
    void refreshNames() {
        if (book == null) {
            return;
        }
        for (int i = 0; i < book.getSheetCount(); i++) {
            String sheetName = book.getSheet(i).getName();
            if (i < sheetNames.size() && getSheetName(i) != null) {
                getSheetName(i).name = sheetName;
            } else {
                LegacyIndexMapping m = new LegacyIndexMapping(owner, sheetName);
                m.setLegacyNewIndex(i);
                sheetNames.add(m);
            }
        }
    }

    /** True when the sheets first to last of the entry lie in the workbook of the key. */
    public boolean computeHit(short first, short last) {
        return hit && (first < 0 || book == null || last < book.getSheetCount());
    }

    public void setHit(boolean hit) {
        this.hit = hit;
    }

    public boolean isHit() {
        return hit;
    }

    /** Marks the entry hit or not for a scope, with the sheets the scope covers. */
    public void update(boolean hit, ResultList values) {
        this.hit = hit;
        this.values = hit ? values : null;
    }

    /** Lets go of what the last scope gave the entry. */
    public void release() {
        values = null;
    }

    @Override
    public void setUsedIndexFlag() {
        super.setUsedIndexFlag();
        flags.used = true;
    }

    @Override
    public int compare(Constraint other) {
        LoadOptions o = (LoadOptions) other;
        return book == o.book && isAddin == o.isAddin && (getName() == null ? o.getName() == null
                : getName().equalsIgnoreCase(o.getName())) ? 0 : 1;
    }
}
