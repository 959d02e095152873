package com.selnotia.biff;

import com.selnotia.graphics.Palette;

import java.util.ArrayList;

/**
 * A workbook as the binary file formats see it: its sheets, the table of cell formats the cells
 * point into, the parts those formats share, and the colour palette.
 */
public class BiffBook {
	/** The first cell format that isn't a style: formats 0 to 14 are styles, 15 the default. */
	public static final int DEFAULT_FORMAT = 15;

	private String name;
	private final ArrayList<SheetData> sheets = new ArrayList<SheetData>();
	private final ArrayList<CellFormat> formats = new ArrayList<CellFormat>();
	private final Palette palette = new Palette();
	private CopyContext copyContext;
	private int lockCount;
	/** 1 when formats are changed in place rather than copied. */
	private int mode;

	/** Shared parts of the cell formats. */
	public final ItemTable styles = new ItemTable();
	public final ItemTable borders = new ItemTable();
	public final ItemTable pictures = new ItemTable();

	/** The book has been closed; its sheets go with it. */
	public boolean deleted;

	public BiffBook(String name) {
		this.name = name;
		for (int i = 0; i <= DEFAULT_FORMAT; i++) {
			CellFormat f = new CellFormat();
			f.setLegacyNewIndex(i);
			formats.add(f);
		}
	}

	public String getName() {
		return name;
	}

	// ---- sheets

	public int getSheetCount() {
		return sheets.size();
	}

	public SheetData getSheet(int i) {
		return i >= 0 && i < sheets.size() ? sheets.get(i) : null;
	}

	public SheetData getSheet(short i) {
		return getSheet((int) i);
	}

	public SheetData getSheetAt(int i) {
		return getSheet(i);
	}

	public SheetData getSheetByIndex(int i) {
		return getSheet(i);
	}

	public SheetData getSheetByName(String sheetName) {
		for (SheetData s : sheets)
			if (s.getName().equalsIgnoreCase(sheetName))
				return s;
		return null;
	}

	public int indexOf(SheetData sheet) {
		return sheets.indexOf(sheet);
	}

	public boolean ownsSheet(SheetData sheet) {
		return sheet != null && sheet.book == this;
	}

	public SheetData addSheet(String sheetName) {
		SheetData s = new SheetData(this, sheetName);
		sheets.add(s);
		return s;
	}

	/** Keeps the first count sheets from first on, dropping the others. */
	public void trimSheets(int first, int count) {
		for (int i = sheets.size() - 1; i >= 0; i--)
			if (i < first || i >= first + count)
				sheets.remove(i);
	}

	// ---- cell formats

	/** The number of cell formats. */
	public int getBookSize() {
		return formats.size();
	}

	public CellFormat getFormat(int i) {
		return formats.get(i);
	}

	public CellFormat getDefaultFormat() {
		return formats.get(DEFAULT_FORMAT);
	}

	/** The format of cells with nothing set, which an empty cell needn't keep. */
	public CellFormat getNullIndex() {
		return getDefaultFormat();
	}

	/** The format of the book equal to format; format itself, added and numbered, if none is. */
	public CellFormat addFormat(CellFormat format) {
		for (CellFormat f : formats)
			if (f == format || f.compare(format, getCopyContext()) == 0)
				return f;
		format.setLegacyNewIndex(formats.size());
		formats.add(format);
		return format;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public Palette getPalette() {
		return palette;
	}

	/** The context of copies within this book. */
	public CopyContext getCopyContext() {
		if (copyContext == null)
			copyContext = new CopyContext(this, null, this, null, 0);
		return copyContext;
	}

	// ---- formulas

	/**
	 * Circular references are calculated by iteration: at most maxIterations passes, until no
	 * value changes by more than maxChange.
	 */
	public boolean iterate;
	public int maxIterations = 100;
	public double maxChange = 0.001;
	/** Formula cells tell their listeners when a calculation gives them a value. */
	public boolean notifyChanges;
	private final ArrayList<BookName> names = new ArrayList<BookName>();
	private com.selnotia.formula.Calculator calculator;
	private com.selnotia.formula.TokenVisitor links;

	/** The calculation of the book's formulas, made on first use. */
	public com.selnotia.formula.Calculator getCalculator() {
		if (calculator == null)
			calculator = new com.selnotia.formula.Calculator(this, new com.selnotia.util.CacheOwner());
		return calculator;
	}

	/** The link table of the book's formulas: the workbooks, sheets and names they refer to. */
	public com.selnotia.formula.TokenVisitor getTokenVisitor() {
		if (links == null)
			links = new com.selnotia.formula.TokenVisitor(this, getCalculator().owner);
		return links;
	}

	public com.selnotia.formula.TokenVisitor getWorkingSet() {
		return getTokenVisitor();
	}

	public com.selnotia.formula.TokenVisitor getEvaluationFactory() {
		return getTokenVisitor();
	}

	/** Room for one entry per sheet. */
	public int getCapacity() {
		return sheets.size();
	}

	public SheetData findSheetData(int i) {
		return getSheet(i);
	}

	public int getNameCount() {
		return names.size();
	}

	public BookName getName(int i) {
		return i >= 0 && i < names.size() ? names.get(i) : null;
	}

	/** The name local to the sheet, else the name of the whole workbook; null if none. */
	public BookName findName(String name, int sheetIndex) {
		BookName global = null;
		for (BookName n : names) {
			if (n.getName().equalsIgnoreCase(name)) {
				if (n.getSheetIndex() == sheetIndex && sheetIndex >= 0)
					return n;
				if (n.getSheetIndex() < 0)
					global = n;
			}
		}
		return global;
	}

	/** Defines a name, or gives an existing one of the same scope its new formula. */
	public BookName defineName(String name, int sheetIndex, Evaluation formula) {
		for (BookName n : names) {
			if (n.getName().equalsIgnoreCase(name) && n.getSheetIndex() == sheetIndex) {
				n.setFormula(formula);
				return n;
			}
		}
		BookName n = new BookName(name, sheetIndex, names.size(), formula);
		names.add(n);
		return n;
	}

	public void removeName(BookName name) {
		names.remove(name);
		for (int i = 0; i < names.size(); i++)
			names.get(i).setIndex(i);
	}

	/** Binds an add-in of the given class, run from the given macro sheet when there is one. */
	public AddinInstance loadAddin(String className, SheetData macroSheet) {
		return new AddinInstance(className, macroSheet);
	}

	// ---- batches of changes

	public void lock() {
		lockCount++;
	}

	public void unlock() {
		if (lockCount > 0)
			lockCount--;
	}

	public boolean isLocked() {
		return lockCount > 0;
	}
}
