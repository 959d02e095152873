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
