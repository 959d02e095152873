package com.selnotia.biff;

/**
 * A defined name of a workbook: its text, the sheet it is local to (-1 for the whole workbook), its
 * position in the workbook's list and its formula, calculated through a cached formula.
 */
public class BookName {
    private String name;
    private final int sheetIndex;
    private int index;
    /** The formula of the name, null until one is given; set it through setFormula. */
    public Evaluation formula;
    private CachedFormula cached;
    /** Options of the name as its NAME record keeps them. */
    public boolean special;
    public boolean hidden;
    public boolean function;
    public boolean procedure;
    public boolean macro;
    public boolean complex;
    public boolean builtIn;
    public int functionGroup;
    public byte shortcutKey;

    public BookName(String name, int sheetIndex, int index, Evaluation formula) {
        this.name = name;
        this.sheetIndex = sheetIndex;
        this.index = index;
        setFormula(formula);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSheetIndex() {
        return sheetIndex;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public Evaluation getFormula() {
        return formula;
    }

    public void setFormula(Evaluation formula) {
        this.formula = formula;
        cached = formula == null ? null : new CachedFormula(formula);
    }

    /**
     * The name was given a formula by the user, rather than added while a formula using it was
     * read or kept for a built-in purpose; a function of that name is then called as the name.
     */
    public boolean isUserDefined() {
        return getFormula() != null && !builtIn;
    }

    /** The formula with its last value, or null for a name without formula. */
    public CachedFormula getCachedFormula() {
        Evaluation f = getFormula();
        if (f == null)
            return null;
        if (cached == null || cached.getFormula() != f)
            cached = new CachedFormula(f);
        return cached;
    }
}
