package com.selnotia.biff;

import com.selnotia.draw.FontRecord;
import com.selnotia.encryption.BuiltInPropertySet;
import com.selnotia.encryption.CustomPropertySet;
import com.selnotia.graphics.Palette;
import com.selnotia.util.FormatWriter;

import java.util.ArrayList;

/**
 * A workbook as the binary file formats see it: its sheets, the table of cell formats the cells
 * point into, the parts those formats share, and the colour palette.
 */
public class BiffBook implements BookModel, WorkbookContext, DataSource {
	/** The first cell format that isn't a style: formats 0 to 14 are styles, 15 the default. */
	public static final int DEFAULT_FORMAT = 15;

	private String name;

	/** The copy info for copies made within the book, such as a selection saved and put back (a copy context, as formats compare under one). */
	public com.selnotia.util.CopyInfo copyInfo() {
		CopyContext info = new CopyContext(this, null, this, null, 0);
		info.setFlags(com.selnotia.util.CopyInfo.DEEP | com.selnotia.util.CopyInfo.SAME_CONTEXT);
		return info;
	}
	/** The cell formats (XF), styles first. */
	public final BiffTable<CellFormat> styleTable = new BiffTable<CellFormat>();
	private final ArrayList<CellFormat> formats = styleTable;
	/** The fonts; the fifth is never written, as the file format wants. */
	public final BiffTable<FontRecord> fontTable = new BiffTable<FontRecord>();
	/** The number formats by their index in the file. */
	public final BiffTable<FormatWriter> formatTable = new BiffTable<FormatWriter>();
	public final BiffTable<SheetData> sheetTable;
	/** The other books that formulas refer to. */
	public final BiffTable<External> externalTable = new BiffTable<External>();

	/** Another book the formulas of this one refer to: its path, and the book once it is open. */
	public static class External {
		public final String path;
		/** The open book the references are bound to, or null while they keep their last values. */
		public BiffBook link;

		public External(String path) {
			this.path = path;
		}
	}

	/** Text buffers lent to the writers, so that a file is written without making new ones. */
	public static class Resources {
		private final java.util.ArrayDeque<com.selnotia.util.TextBuffer> free = new java.util.ArrayDeque<com.selnotia.util.TextBuffer>();

		public com.selnotia.util.TextBuffer takeTextBuffer() {
			com.selnotia.util.TextBuffer b = free.poll();
			if (b == null)
				b = new com.selnotia.util.TextBuffer();
			b.clear();
			return b;
		}

		public void releaseTextBuffer(com.selnotia.util.TextBuffer buffer) {
			if (buffer != null)
				free.push(buffer);
		}
	}

	private final Resources resources = new Resources();
	public final WorkbookModel window = new WorkbookModel(this);
	public final BookEncryption encryption = new BookEncryption();
	private BuiltInPropertySet summaryProperties;
	private CustomPropertySet customProperties;
	private String userName = System.getProperty("user.name", "");

	// ---- settings of the file
	public String codeName = "ThisWorkbook";
	public boolean autoCalc = true;
	public int calcCount = 100;
	public double delta = 0.001;
	public boolean recalcBeforeSave = true;
	/** Calculation uses the values as displayed. */
	public boolean precisionFlag;
	/** The book is protected: bit 30 the windows, bit 31 the structure. */
	private int flags;
	public boolean useWindowOptions;
	public short windowOptionValue;
	/** Texts are written in LABEL records instead of the shared string table. */
	public boolean useSharedStrings;
	public boolean hasFilterRecord;
	/** Column widths are converted to the character units of another default font. */
	public boolean convertRefs;
	/** Set to stop a write under way. */
	public volatile boolean abortWrite;
	public int country = 1;
	public int systemCountry = 1;
	private final Palette palette = new Palette();
	private CopyContext copyContext;
	private int lockCount;
	private final com.selnotia.util.CacheOwner context = new com.selnotia.util.CacheOwner();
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
		sheetTable = new BiffTable<SheetData>();
		sheets = sheetTable;
		styleTable.setDefaultIndex(DEFAULT_FORMAT);
		for (int i = 0; i <= DEFAULT_FORMAT; i++) {
			CellFormat f = new CellFormat();
			f.setLegacyNewIndex(i);
			formats.add(f);
		}
		for (int i = 0; i < 5; i++)
			fontTable.add(new FontRecord());
	}

	private final ArrayList<SheetData> sheets;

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
		for (int i = 0; i < getSheetCount(); i++)
			if (getSheet(i).getName().equalsIgnoreCase(sheetName))
				return getSheet(i);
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

	public CellFormat getCellFormat(int i) {
		return formats.get(i);
	}

	public int getXfCount() {
		return formats.size();
	}

	/** The number format of an index, or null. */
	public FormatWriter getFormat(int index) {
		for (FormatWriter f : formatTable)
			if (f != null && f.index == index)
				return f;
		return null;
	}

	public int getFormatCount() {
		return formatTable.size();
	}

	/** Gives the number formats their indexes in the file. */
	public void flushNames() {
		formatTable.flush();
	}

	/** Gives the sheets their indexes in the file. */
	public void flushPending() {
		sheetTable.flush();
		// the formulas of the charts' series are read before a file's link table is made from them
		for (int i = 0; i < getSheetCount(); i++)
			for (Book chart : chartsOf(getSheet(i)))
				chart.readLinks();
	}

	/** The charts of a sheet: a chart sheet's, and those drawn on it. */
	public static java.util.List<Book> chartsOf(SheetData s) {
		java.util.ArrayList<Book> charts = new java.util.ArrayList<Book>();
		ChartBook own = s.getChart() instanceof com.selnotia.sheet.ChartObject
				? ((com.selnotia.sheet.ChartObject) s.getChart()).getChartSheet() : s.getChart();
		if (own instanceof Book)
			charts.add((Book) own);
		com.selnotia.sheet.ObjectPainter shapes = s instanceof com.selnotia.sheet.SheetModel
				&& ((com.selnotia.sheet.SheetModel) s).hasDrawing() ? ((com.selnotia.sheet.SheetModel) s).getObjectPainter() : null;
		for (int k = 0; shapes != null && k < shapes.size(); k++)
			if (shapes.get(k) instanceof Book && !charts.contains(shapes.get(k)))
				charts.add((Book) shapes.get(k));
		return charts;
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public WorkbookModel getWorkbookModel() {
		return window;
	}

	/** Who saves the file, as its WRITEACCESS record says. */
	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public boolean hasDocumentProperties() {
		return summaryProperties != null || customProperties != null && customProperties.getPropertyCount() > 0;
	}

	public BuiltInPropertySet getSummaryProperties() {
		return summaryProperties;
	}

	public void setSummaryProperties(BuiltInPropertySet properties) {
		summaryProperties = properties;
	}

	/** The user-defined properties; a set is made on first use. */
	public CustomPropertySet getCustomProperties() {
		if (customProperties == null)
			customProperties = new CustomPropertySet();
		return customProperties;
	}

	/** The context of the book: its locale, calendar and caches. */
	public com.selnotia.util.CacheOwner getContext() {
		return context;
	}

	/** The settings the book's texts are read and written with. */
	public com.selnotia.util.CacheOwner getOptions() {
		return context;
	}

	/** The context of the book, as the operations on its cells name it. */
	public com.selnotia.util.CacheOwner getOwner() {
		return context;
	}

	/** The formula engine of the book: it reads references and filters ranges with criteria. */
	public com.selnotia.formula.TokenVisitor getFormulaEngine() {
		return getTokenVisitor();
	}

	/** What reads the text of formulas into compiled formulas. */
	public com.selnotia.formula.TokenVisitor getFormulaParser() {
		return getTokenVisitor();
	}

	/** What reads and writes the text of the book's formulas. */
	public com.selnotia.formula.TokenVisitor getFormulaContext() {
		return getTokenVisitor();
	}

	/** The context number formats are parsed and written in. */
	public com.selnotia.util.CacheOwner getFormatManager() {
		return context;
	}

	/** The context number formats are written in, as the style properties name it. */
	public com.selnotia.util.CacheOwner getFormatSettings() {
		return context;
	}

	/** The number format of the book equal to format; format itself, added, if none is. */
	public FormatWriter addFormat(FormatWriter format) {
		for (FormatWriter f : formatTable)
			if (f != null && f.formatString != null && format.formatString != null
					&& f.formatString.toString().equals(format.formatString.toString()))
				return f;
		if (format.index <= 0)
			format.index = Math.max(164, maxFormatIndex() + 1);
		formatTable.add(format);
		return format;
	}

	private int maxFormatIndex() {
		int max = 0;
		for (FormatWriter f : formatTable)
			if (f != null)
				max = Math.max(max, f.index);
		return max;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	/** The fonts made for formats of the book, one of each. */
	private final java.util.HashMap<com.selnotia.format.FontProperties, com.selnotia.draw.GraphicsContext> fonts =
			new java.util.HashMap<com.selnotia.format.FontProperties, com.selnotia.draw.GraphicsContext>();

	/** The book's default font (its first font), which the fonts of formats start from. */
	public com.selnotia.draw.GraphicsContext getBaseContext() {
		com.selnotia.draw.GraphicsContext base = new com.selnotia.draw.GraphicsContext();
		if (!fontTable.isEmpty()) {
			base.name = fontTable.get(0).name;
			base.size = fontTable.get(0).minIndex;
		}
		return base;
	}

	/** The book's font equal to font: font itself the first time it is asked for. */
	public com.selnotia.draw.GraphicsContext intern(com.selnotia.draw.GraphicsContext font) {
		com.selnotia.draw.GraphicsContext known = fonts.get(font);
		if (known != null)
			return known;
		fonts.put(font, font);
		return font;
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
	/** Formulas are calculated again whenever a value changes. */
	public boolean autoRecalc = true;
	/** Column widths are kept in characters rather than in 1/256 of a character. */
	public boolean widthInCharacters;

	public boolean isAutoRecalc() {
		return autoRecalc;
	}

	public boolean isWidthInCharacters() {
		return widthInCharacters;
	}

	/** Formula cells tell their listeners when a calculation gives them a value. */
	public boolean notifyChanges;
	/** The defined names, numbered by their position when a file is written. */
	public final BiffTable<BookName> nameTable = new BiffTable<BookName>();
	private final ArrayList<BookName> names = nameTable;
	private com.selnotia.formula.Calculator calculator;
	private com.selnotia.formula.TokenVisitor links;

	/** The calculation of the book's formulas, made on first use. */
	public com.selnotia.formula.Calculator getCalculator() {
		if (calculator == null)
			calculator = new com.selnotia.formula.Calculator(this, getContext());
		return calculator;
	}

	/** The link table of the book's formulas: the workbooks, sheets and names they refer to. */
	public com.selnotia.formula.TokenVisitor getTokenVisitor() {
		if (links == null)
			links = createTokenVisitor();
		return links;
	}

	/** Makes the link table of the book; a workbook model makes its formula engine. */
	protected com.selnotia.formula.TokenVisitor createTokenVisitor() {
		return new com.selnotia.formula.TokenVisitor(this, getCalculator().owner);
	}

	public com.selnotia.formula.TokenVisitor getWorkingSet() {
		return getTokenVisitor();
	}

	public com.selnotia.formula.TokenVisitor getEvaluationFactory() {
		return getTokenVisitor();
	}

	/** Room for one entry per sheet. */
	public int getCapacity() {
		return getSheetCount();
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

	/**
	 * Defines a name, or gives an existing one of the same scope its new formula. A text that is
	 * not a valid name throws NameDefinitionException.
	 */
	public BookName defineName(String name, int sheetIndex, Evaluation formula) {
		if (!isValidName(name))
			throw new com.selnotia.formula.NameDefinitionException(name);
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

	/**
	 * A valid defined name: a letter, '_' or '\\' first, then letters, digits, '_', '.', '\\' or
	 * '?', at most 255 characters, and not a cell reference such as "AB12" or "R1C1" nor "R" or "C".
	 */
	public static boolean isValidName(String name) {
		if (name == null || name.isEmpty() || name.length() > 255)
			return false;
		char c0 = name.charAt(0);
		if (!Character.isLetter(c0) && c0 != '_' && c0 != '\\')
			return false;
		for (int i = 1; i < name.length(); i++) {
			char c = name.charAt(i);
			if (!Character.isLetterOrDigit(c) && c != '_' && c != '.' && c != '\\' && c != '?')
				return false;
		}
		String u = name.toUpperCase();
		return !u.equals("R") && !u.equals("C") && !u.matches("[A-Z]{1,3}[0-9]+") && !u.matches("R[0-9]*C[0-9]*");
	}

	/**
	 * The defined name a reference names by its text: the one local to the sheet, else the one of
	 * the whole book; null if there is none.
	 */
	public ExternalRef findExternal(String name, SheetData sheet) {
		BookName n = findName(name, sheet != null ? sheet.getSheetNumber() : -1);
		return n != null ? getExternal(n.getIndex()) : null;
	}

	/** The defined name at index in the book's list, as a reference names it; null if none. */
	public ExternalRef getExternal(int index) {
		BookName n = getName(index);
		if (n == null)
			return null;
		return new ExternalRef(this, n.getSheetIndex() >= 0 ? getSheetAt(n.getSheetIndex()) : null, index);
	}

	/** The reference names a defined name of this book that is still there. */
	public boolean ownsExternal(ExternalRef name) {
		return name != null && name.getBook() == this && name.getName() != null;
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

	/** The custom table styles of the book by their names. */
	public final java.util.HashMap<String, com.selnotia.sheet.TableStyle> dataMap = new java.util.HashMap<String, com.selnotia.sheet.TableStyle>();

	private ChartBook pivotCaches;

	/** The book has pivot caches, which its XLS file writes in its globals. */
	public boolean hasCharts() {
		return pivotCaches != null;
	}

	/** The pivot caches of the book, or null. */
	public ChartBook getChartBook() {
		return pivotCaches;
	}

	public void setChartBook(ChartBook caches) {
		pivotCaches = caches;
	}

	private com.selnotia.graphics.DrawingGroup drawingGroup;
	private DrawingGroup bookExtension;

	/** The pictures and drawing settings the drawings of the sheets share, or null. */
	public com.selnotia.graphics.DrawingGroup getDrawingGroup() {
		return drawingGroup;
	}

	public void setDrawingGroup(com.selnotia.graphics.DrawingGroup group) {
		drawingGroup = group;
	}

	public boolean hasDrawingGroup() {
		return getDrawingGroup() != null;
	}

	/** The drawing data of the book's future record, kept as it was read. */
	public DrawingGroup getBookExtension() {
		return bookExtension;
	}

	public void setBookExtension(DrawingGroup extension) {
		bookExtension = extension;
	}

	public boolean hasBookExtension() {
		return bookExtension != null;
	}

	/** The sheet shown in the book's window, whose protection says what is allowed. */
	public SheetData getPermissions() {
		return getSheet(getWorkbookModel().getSelectedTab());
	}

	/** The places of the cells of the sheet at sheetIndex. */
	public SheetLayout getSheetLayout(int sheetIndex) {
		return new SheetLayout(getSheet(sheetIndex));
	}

	public Resources getResources() {
		return resources;
	}

	public int getExternCount() {
		return externalTable.size();
	}

	public External getExtern(int i) {
		return externalTable.get(i);
	}

	/** The engine that calculates the formulas of the book. */
	public Object getCalcEngine() {
		return getCalculator();
	}

	/**
	 * What writes the link table of the book into a binary file (SUPBOOK, EXTERNNAME, EXTERNSHEET)
	 * and numbers the entries the formulas refer to.
	 */
	public FormulaWriter getFormulaWriter() {
		return getTokenVisitor().createFormulaWriter(this);
	}

	/** What turns the formulas of a binary file into the book's formulas while it is read. */
	public FormulaReader getFormulaReader() {
		return getTokenVisitor().createFormulaReader(this);
	}

	/**
	 * Marks the entries of the link table that formulas use, so that they are numbered for a
	 * file: the formulas of the cells of sheet (of all sheets for null) with cells, and those of
	 * the defined names with names. full numbers the sheets and names of the whole book. The other
	 * flags and the mode are those of the formula writer, which reads no more than these.
	 */
	public void collectNames(boolean cells, boolean names, SheetData sheet, boolean full, boolean objects,
			boolean validations, short mode) throws InterruptedException {
		if (cells) {
			for (int i = 0; i < getSheetCount(); i++) {
				SheetData s = getSheet(i);
				if (sheet != null && s != sheet)
					continue;
				for (int r = 0; r < s.getRowCount(); r++) {
					RowCells row = s.getRow(r);
					if (row == null || row.isEmpty())
						continue;
					for (int c = row.getFirstCol(); c >= 0 && c <= row.getLastCol(); c++) {
						CellRecord cell = row.getCell(c);
						if (cell != null && cell.hasValueFormula())
							markUsed(cell.getFormula());
					}
				}
				// the cells the sheet's charts are drawn from
				for (Book chart : chartsOf(s))
					for (Evaluation f : chart.getLinks())
						markUsed(f);
				// the cells its validations list (a list on another sheet)
				for (int k = 0; k < s.getValidationCount(); k++) {
					markUsed(s.getValidation(k).formula1);
					markUsed(s.getValidation(k).formula2);
				}
				// and those its form controls are linked to and list
				for (com.selnotia.picture.DrawObject o = s.getDrawingData() != null ? s.getDrawingData().getObjects().first() : null; o != null; o = o.next())
					if (o.getShape().header != null && o.getShape().header.control != null) {
						markUsed(o.getShape().header.control.getData().getLinkFormula());
						markUsed(o.getShape().header.control.getData().getRangeFormula());
					}
				// and those of its conditional formats (an add-in function, ISEVEN, a name of the link table)
				for (int k = 0; k < s.getConditionalFormatCount(); k++) {
					ConditionalFormat cf = s.getConditionalFormat(k);
					for (int j = 0; j < cf.getConditionCount(); j++) {
						FormatCondition cond = cf.getCondition(j);
						if (cond.operand1 != null)
							markUsed(cond.operand1.expression);
						if (cond.operand2 != null)
							markUsed(cond.operand2.expression);
					}
				}
			}
		}
		if (names || full)
			for (int i = 0; i < getNameCount(); i++)
				markUsed(getName(i).getFormula());
	}

	/** Marks the sheets, names and external names a formula refers to as used. */
	private static void markUsed(Evaluation formula) {
		if (!(formula instanceof com.selnotia.formula.AddinState))
			return;
		for (com.selnotia.formula.FormulaToken t = ((com.selnotia.formula.AddinState) formula).firstToken; t != null; t = t.next) {
			if (t instanceof com.selnotia.formula.RefToken && ((com.selnotia.formula.RefToken) t).rangeRef != null)
				((com.selnotia.formula.RefToken) t).rangeRef.setUsedIndexFlag();
		}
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

	/** Changes between beginUpdate and endUpdate are shown together. */
	public void beginUpdate() {
		lock();
	}

	public void endUpdate() {
		unlock();
	}

	private boolean loading;

	/** The book is read from a file while set; its rows are complete once it is cleared. */
	public void setLoaded(boolean loaded) {
		loading = !loaded;
	}

	public boolean isLoaded() {
		return !loading;
	}

	/**
	 * Whether name names the book: collapsed asks for the name as it is written, else the case
	 * of the letters doesn't count.
	 */
	public boolean matchesName(com.selnotia.util.StringParser name, boolean collapsed) {
		if (name == null || this.name == null)
			return false;
		String text = name.toString();
		return collapsed ? this.name.equals(text) : this.name.equalsIgnoreCase(text);
	}

	/** Ends a batch of changes that failed half-way: the batch lock is let go of. */
	void endBatch() {
		unlock();
	}

	private final java.util.HashMap<Integer, FormatCache> formatCaches = new java.util.HashMap<Integer, FormatCache>();

	/** The format being edited of the drawn objects of the drawing with the given key. */
	public FormatCache getFormatCache(int key) {
		FormatCache cache = formatCaches.get(key);
		if (cache == null)
			formatCaches.put(key, cache = new FormatCache());
		return cache;
	}

	private com.selnotia.core.Sheet2 session;

	/**
	 * The shared state of the session the book is made in, with its format tables; a book of the
	 * model gives its module's.
	 */
	public com.selnotia.core.Sheet2 getFormats() {
		if (session == null)
			session = new com.selnotia.core.Sheet2();
		return session;
	}

	/** Gets the book ready for records to be made of it: its formats numbered by their place. */
	public void prepare() {
		for (int i = 0; i < formats.size(); i++)
			formats.get(i).setLegacyNewIndex(i);
	}

	// ---- range operations on formats

	/** The formats the running range operation has made, flushed at the start of each pass. */
	public final IndexTable indexTable = new IndexTable();

	/**
	 * Whether cells keep the text their number format gives their value, so that a new number
	 * format must write it again. The text of a cell is made when it is shown, so none is kept.
	 */
	public boolean isBorderSharing() {
		return false;
	}

	/** The number format of cells with none of their own: General, or the default format's. */
	public com.selnotia.util.NumberFormat getDefaultStyle() {
		CellFormat f = formats.isEmpty() ? null : getDefaultFormat();
		return f != null && f.numberFormat != null ? f.numberFormat : new com.selnotia.util.NumberFormat(0, true);
	}

	/** Calculates the formulas of the book again, with its calculator (the model overrides it with its engine). */
	public void recalc() {
		try {
			getCalculator().recalculate();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Calculates every formula again, after a change that may alter many results. */
	public void recalcAll() {
		recalc();
	}

	private final java.util.ArrayList<java.util.function.IntConsumer> eventListeners = new java.util.ArrayList<java.util.function.IntConsumer>();

	/** Listens to the book's events (see notifyError). */
	public void addEventListener(java.util.function.IntConsumer listener) {
		if (!eventListeners.contains(listener))
			eventListeners.add(listener);
	}

	public void removeEventListener(java.util.function.IntConsumer listener) {
		eventListeners.remove(listener);
	}

	/** Tells the listeners of an event by its code (144: the formats of a selection changed). */
	public void notifyError(int code) {
		for (java.util.function.IntConsumer l : new java.util.ArrayList<java.util.function.IntConsumer>(eventListeners))
			l.accept(code);
	}
}
