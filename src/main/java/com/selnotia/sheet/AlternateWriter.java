package com.selnotia.sheet;

import com.selnotia.biff.BookName;
import com.selnotia.biff.CellFormat;
import com.selnotia.biff.CellRecord;
import com.selnotia.biff.CellRange2;
import com.selnotia.biff.RowCells;
import com.selnotia.biff.RowNode;
import com.selnotia.biff.SheetData;
import com.selnotia.draw.BorderSet;
import com.selnotia.draw.RGBColor;
import com.selnotia.format.FontProperties;
import com.selnotia.pkg.ZipPackage;
import com.selnotia.util.FormatWriter;
import com.selnotia.util.XmlEscaper;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Writes the workbook of an engine as a binary workbook package (XLSB): the workbook part with
 * its protection, sheets and defined names, one worksheet part per sheet (a chartsheet part per chart sheet) with its columns, rows, cells
 * (values, formats and formulas with their last values), protection, merged ranges, conditional formats, data validations and
 * tables (a part each), the shared strings and the styles (with the differential formats, the custom table styles and a
 * changed palette), each as the
 * records BinaryWriter writes, with the package relationships beside them. Cell formats keep their numbers, so cells, rows and columns name them as the book does.
 */
public class AlternateWriter {
	static final String DOC_REL = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/";
	static final String PKG_REL_NS = "http://schemas.openxmlformats.org/package/2006/relationships";

	private final ZipPackage pkg;
	private final SheetEngine engine;
	private final WriterSettings settings = new WriterSettings();
	private BinaryWriter out;

	/** The shared strings: a text, or a rich text (a TextBuffer with its runs) as an entry of its own. */
	private final ArrayList<Object> strings = new ArrayList<Object>();
	private final HashMap<Object, Integer> stringIndex = new HashMap<Object, Integer>();
	private int stringCount;

	public AlternateWriter(ZipPackage pkg, SheetEngine engine) {
		this.pkg = pkg;
		this.engine = engine;
	}

	/** Writes the parts the way older readers take them. */
	public void setCompatible(boolean compatible) {
		settings.setCompatible(compatible);
	}

	// ---- records

	private BinaryWriter open(String path, String contentType) {
		BinaryWriter w = new BinaryWriter(engine.getWorkbook(), settings);
		w.setOutput(pkg.createPart(path, contentType));
		// a record of the binary format is up to 2 MB long (a cell's text up to 32767 characters)
		w.setRecordLimit(0x1fffff);
		return w;
	}

	private void begin(int type) {
		out.setRecordType(type);
	}

	private void end() throws IOException {
		out.flushBuffer();
	}

	private void record(int type) throws IOException {
		begin(type);
		end();
	}

	/** A color as BrtColor: indexed when it is a palette slot (not a color given as RGB), else RGB. */
	private void color(RGBColor c) {
		int index = c != null ? c.getIndex() : 64;
		boolean given = c instanceof com.selnotia.format.ColorRecord && !((com.selnotia.format.ColorRecord) c).isIndexed();
		if (com.selnotia.graphics.Palette.isPaletteIndex(index) && !given) {
			out.writeByte((byte) (1 << 1 | 1));
			out.writeByte((byte) index);
			out.writeShort((short) 0);
			int rgb = engine.getWorkbook().getPalette().getColor(index);
			out.writeByte((byte) (rgb >> 16));
			out.writeByte((byte) (rgb >> 8));
			out.writeByte((byte) rgb);
			out.writeByte((byte) 0xff);
		}
		else {
			out.writeByte((byte) (2 << 1 | 1));
			out.writeByte((byte) 0);
			out.writeShort((short) 0);
			int rgb = c.getRGB();
			out.writeByte((byte) (rgb >> 16));
			out.writeByte((byte) (rgb >> 8));
			out.writeByte((byte) rgb);
			out.writeByte((byte) 0xff);
		}
	}

	/** A formula as CellParsedFormula: the length and tokens, then the data after them. */
	private void formula(com.selnotia.biff.Evaluation f, int row, int col) {
		if (!(f instanceof CellAnchor)) {
			out.writeInt(0);
			out.writeInt(0);
			return;
		}
		int len = out.compressData((CellAnchor) f, row, col, 0);
		out.writeInt(len);
		out.finishPending();
	}

	// ---- the package

	public void write() throws IOException {
		Workbook book = engine.getWorkbook();
		int count = book.getSheetCount();
		// numbers the books and sheet ranges the formulas refer to, as the link table gives them
		book.getFormulaWriter().finish();
		// the pivot tables laid out first (one just read lays itself out when written), so that the formats
		// their cells take are among those numbered below and their cells are written as laid out
		for (int i = 0; i < count; i++)
			for (int j = 0; j < book.getWorksheet(i).getPivotRangeCount(); j++) {
				try {
					book.getWorksheet(i).findPivotRange(j).reindexCells();
				} catch (com.selnotia.core.BookException e) {
					throw new IOException(e);
				}
			}
		Styles styles = stylePart = new Styles(book);
		// the ids the pivot tables name their caches by, as XlsxWriter gives them, and the number formats of the
		// caches' fields under the ids the styles part gives them (a cache dropped leaves its number empty)
		for (int i = 0; i < book.getPivotCacheCount(); i++) {
			com.selnotia.pivot.SheetData cache = book.getPivotCache(i);
			if (cache == null)
				continue;
			if (cache.cachedIndex == null)
				cache.cachedIndex = Integer.valueOf(cache.getCacheId());
			for (int j = 0; j < cache.getFillCount(); j++)
				if (cache.getCellAt(j).getNumberFormat() != null)
					cache.getCellAt(j).getNumberFormat().setLegacyNewIndex(styles.numberFormatId(cache.getCellAt(j).getNumberFormat()));
		}
		for (int i = 0; i < count; i++) {
			SheetImpl sheet = book.getWorksheet(i);
			out = open(sheetPart(sheet, i), "application/vnd.ms-excel." + (sheet.isChartSheet() ? "chartsheet" : "worksheet"));
			sheetNumber = i + 1;
			if (sheet.isChartSheet())
				writeChartSheet(sheet);
			else
				writeSheet(sheet);
		}
		out = open("xl/workbook.bin", "application/vnd.ms-excel.sheet.binary.macroEnabled.main");
		writeWorkbook(book);
		for (int i = 0; i < externalBooks.size(); i++)
			writeExternalLink(externalBooks.get(i), i + 1);
		out = open("xl/sharedStrings.bin", "application/vnd.ms-excel.sharedStrings");
		writeSharedStrings();
		out = open("xl/styles.bin", "application/vnd.ms-excel.styles");
		styles.write();
		out = null;

		StringBuilder rels = new StringBuilder(header()).append("<Relationships xmlns=\"").append(PKG_REL_NS).append("\">");
		for (int i = 0; i < count; i++)
			relationship(rels, "rId" + (i + 1), DOC_REL + (book.getWorksheet(i).isChartSheet() ? "chartsheet" : "worksheet"),
					sheetPart(book.getWorksheet(i), i).substring(3));
		relationship(rels, "rId" + (count + 1), DOC_REL + "styles", "styles.bin");
		relationship(rels, "rId" + (count + 2), DOC_REL + "sharedStrings", "sharedStrings.bin");
		for (int i = 0; i < externalBooks.size(); i++)
			relationship(rels, "rId" + (count + 3 + i), DOC_REL + "externalLink", "externalLinks/externalLink" + (i + 1) + ".bin");
		for (int i = 0; i < book.getPivotCacheCount(); i++) {
			if (book.getPivotCache(i) == null)
				continue;
			relationship(rels, "rIdPC" + (i + 1), DOC_REL + "pivotCacheDefinition", "pivotCache/pivotCacheDefinition" + (i + 1) + ".bin");
			writePivotCache(book.getPivotCache(i), i + 1);
		}
		rels.append("</Relationships>");
		write("xl/_rels/workbook.bin.rels", rels.toString());
		StringBuilder root = new StringBuilder(header()).append("<Relationships xmlns=\"").append(PKG_REL_NS).append("\">");
		relationship(root, "rId1", DOC_REL + "officeDocument", "xl/workbook.bin");
		// the document properties, in the parts an XLSX package keeps them in
		com.selnotia.encryption.BuiltInPropertySet props = book.getBuiltInProperties();
		write("docProps/core.xml", "application/vnd.openxmlformats-package.core-properties+xml", XlsxWriter.coreProperties(props));
		relationship(root, "rId2", "http://schemas.openxmlformats.org/package/2006/relationships/metadata/core-properties", "docProps/core.xml");
		write("docProps/app.xml", "application/vnd.openxmlformats-officedocument.extended-properties+xml", XlsxWriter.appProperties(props));
		relationship(root, "rId3", DOC_REL + "extended-properties", "docProps/app.xml");
		if (book.getCustomProperties().getPropertyCount() > 0) {
			write("docProps/custom.xml", "application/vnd.openxmlformats-officedocument.custom-properties+xml",
					XlsxWriter.customProperties(book.getCustomProperties()));
			relationship(root, "rId4", DOC_REL + "custom-properties", "docProps/custom.xml");
		}
		root.append("</Relationships>");
		write("_rels/.rels", root.toString());
		pkg.addDefault("rels", "application/vnd.openxmlformats-package.relationships+xml");
	}

	/** The part of the i-th sheet: a chart sheet's among the chart sheets, any other's among the worksheets. */
	private static String sheetPart(SheetImpl sheet, int i) {
		return "xl/" + (sheet.isChartSheet() ? "chartsheets" : "worksheets") + "/sheet" + (i + 1) + ".bin";
	}

	private static String header() {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n";
	}

	private static void relationship(StringBuilder sb, String id, String type, String target) {
		sb.append("<Relationship Id=\"").append(id).append("\" Type=\"").append(type).append("\" Target=\"")
				.append(XmlEscaper.escape(target)).append("\"/>");
	}

	private void write(String path, String xml) throws IOException {
		OutputStream o = pkg.openPart(path);
		o.write(xml.getBytes("UTF-8"));
	}

	private void write(String path, String contentType, String xml) throws IOException {
		pkg.createPart(path, contentType).write(xml.getBytes("UTF-8"));
	}

	// ---- the workbook part

	/**
	 * The link table the 3-D references of the formulas point into (BrtBeginExternals to
	 * BrtEndExternals), as numbered before the sheets were written: the books (BrtSupSelf for the
	 * book itself, BrtSupAddin for the add-ins, BrtSupBookSrc naming the external link part of
	 * another book) and the sheet ranges of BrtExternSheet.
	 */
	/** The other books of the link table, in the order their external link parts are numbered. */
	private final ArrayList<com.selnotia.formula.LoadOptions> externalBooks = new ArrayList<com.selnotia.formula.LoadOptions>();

	/**
	 * The external link part of another book: BrtBeginSupBook (a book, by the relationship to its
	 * path), BrtSupTabs with the names of its sheets, BrtEndSupBook.
	 */
	private void writeExternalLink(com.selnotia.formula.LoadOptions entry, int n) throws IOException {
		out = open("xl/externalLinks/externalLink" + n + ".bin", "application/vnd.ms-excel.externalLink");
		begin(360);
		out.writeShort((short) 0);
		out.writeUnicodeString("rId1");
		end();
		begin(359);
		out.writeInt(entry.getSheetNameCount());
		for (int i = 0; i < entry.getSheetNameCount(); i++)
			out.writeUnicodeString(entry.sheetNameAt(i));
		end();
		record(588);
		write("xl/externalLinks/_rels/externalLink" + n + ".bin.rels", header() + "<Relationships xmlns=\"" + PKG_REL_NS
				+ "\"><Relationship Id=\"rId1\" Type=\"" + DOC_REL + "externalLinkPath\" Target=\""
				+ XmlEscaper.escape(entry.getName()) + "\" TargetMode=\"External\"/></Relationships>");
	}

	private void writeExternals(Workbook book) throws IOException {
		com.selnotia.formula.TokenVisitor links = book.getTokenVisitor();
		int refs = 0;
		for (int i = 0; i < links.getRangeCount(); i++)
			if (links.getRangeAt(i).isLegacyNewIndexDefined())
				refs++;
		if (refs == 0)
			return;
		record(353);
		for (int i = 0; i < links.getSheetCount(); i++) {
			com.selnotia.formula.LoadOptions entry = links.getSheet(i);
			if (!entry.isLegacyNewIndexDefined())
				continue;
			if (!entry.isAddin && entry.book != book) {
				// another book: its sheets are its own, named in its external link part
				externalBooks.add(entry);
				begin(355);
				out.writeUnicodeString("rId" + (book.getSheetCount() + 2 + externalBooks.size()));
				end();
				continue;
			}
			record(entry.isAddin ? 667 : 357);
			// BrtPlaceholderName: the add-in functions the formulas call, numbered as their tokens number them
			for (int j = 0; entry.isAddin && j < entry.getDefinedNameCount(); j++) {
				if (entry.getUsedName(j) == null)
					continue;
				begin(361);
				out.writeUnicodeString(entry.getUsedName(j));
				end();
			}
		}
		begin(362);
		out.writeInt(refs);
		for (int i = 0; i < links.getRangeCount(); i++) {
			com.selnotia.formula.RangeRef ref = links.getRangeAt(i);
			if (!ref.isLegacyNewIndexDefined())
				continue;
			out.writeInt(ref.sheet.getLegacyNewIndex());
			out.writeInt(ref.startIndex);
			out.writeInt(ref.endIndex);
		}
		end();
		record(354);
	}

	private void writeWorkbook(Workbook book) throws IOException {
		record(131);
		begin(128);
		out.writeBytes(new byte[16], 0, 16);
		out.writeUnicodeString("xl");
		out.writeUnicodeString("");
		out.writeUnicodeString("");
		out.writeUnicodeString("");
		end();
		begin(153);
		out.writeInt(0);
		out.writeInt(0);
		out.writeUnicodeString(book.codeName != null ? book.codeName : "");
		end();
		if (book.getFlags() != 0) { // BrtBookProtection: the password hash, none for revisions, the structure and the windows locked
			begin(534);
			out.writeShort(book.windowOptionValue);
			out.writeShort((short) 0);
			out.writeShort((short) (((book.getFlags() & 0x80000000) != 0 ? 1 : 0) | ((book.getFlags() & 0x40000000) != 0 ? 2 : 0)));
			end();
		}
		record(135);
		begin(158);
		int active = 0;
		SheetImpl activeSheet = engine.getActiveSheet();
		for (int i = 0; i < book.getSheetCount(); i++)
			if (book.getWorksheet(i) == activeSheet)
				active = i;
		out.writeInt(0);
		out.writeInt(0);
		out.writeInt(0);
		out.writeInt(0);
		out.writeInt(600);
		out.writeInt(0);
		out.writeInt(active);
		// the scroll bars and sheet tabs shown (fDisplayHorizontalScroll, fDisplayVerticalScroll, fBotAdornment)
		com.selnotia.display.WindowInfo window = book.getWindowInfo();
		out.writeByte((byte) ((window.horizontalScroll != 0 ? 8 : 0) | (window.verticalScroll != 0 ? 0x10 : 0) | (window.options != 0 ? 0x20 : 0)));
		end();
		record(136);
		record(143);
		for (int i = 0; i < book.getSheetCount(); i++) {
			SheetImpl sheet = book.getWorksheet(i);
			begin(156);
			out.writeInt(((SheetData) sheet).outlineLevel);
			out.writeInt(i + 1);
			out.writeUnicodeString("rId" + (i + 1));
			out.writeUnicodeString(sheet.getName());
			end();
		}
		record(144);
		writeExternals(book);
		for (int i = 0; i < book.getNameCount(); i++) {
			BookName n = book.getName(i);
			// a deleted name, with no formula, keeps its place: formulas name the names by their place
			if (n == null)
				continue;
			begin(39);
			int flags = (n.hidden ? 1 : 0) | (n.function ? 2 : 0) | (n.procedure ? 4 : 0) | (n.macro ? 8 : 0)
					| (n.complex ? 0x10 : 0) | (n.builtIn || isBuiltIn(n.getName()) ? 0x20 : 0) | (n.functionGroup & 0x1ff) << 6;
			out.writeInt(flags);
			out.writeByte(n.shortcutKey);
			out.writeInt(n.getSheetIndex() < 0 ? -1 : n.getSheetIndex());
			out.writeUnicodeString(n.getName());
			formula(n.getFormula(), 0, 0);
			out.writeInt(-1);
			end();
		}
		begin(157);
		out.writeInt(0);
		out.writeInt(book.autoCalc ? 1 : 0);
		out.writeInt(book.calcCount);
		out.writeDouble(book.delta);
		out.writeInt(1);
		out.writeShort((short) (0x2 | (book.iterate ? 0x4 : 0) | (book.precisionFlag ? 0 : 0x8)
				| (book.recalcBeforeSave ? 0x20 : 0)));
		end();
		// BrtBeginPivotCacheIDs: each cache's id and the relationship to its definition (BrtBeginPivotCacheID)
		if (book.getPivotCacheCount() > 0) {
			record(384);
			for (int i = 0; i < book.getPivotCacheCount(); i++) {
				if (book.getPivotCache(i) == null)
					continue;
				begin(386);
				out.writeInt(book.getPivotCache(i).getCacheId());
				out.writeUnicodeString("rIdPC" + (i + 1));
				end();
				record(387);
			}
			record(385);
		}
		record(132);
	}

	/** A name of a built-in name's text is that name (the print area and titles set through the book), as XLSX writes it. */
	private static boolean isBuiltIn(String name) {
		for (int kind = 0; DefinedName.builtinName(kind) != null; kind++)
			if (DefinedName.builtinName(kind).equalsIgnoreCase(name))
				return true;
		return false;
	}

	// ---- a worksheet part

	private int stringOf(Object s) {
		stringCount++;
		Integer i = stringIndex.get(s);
		if (i == null) {
			i = Integer.valueOf(strings.size());
			strings.add(s);
			stringIndex.put(s, i);
		}
		return i.intValue();
	}

	/** The start of a cell record: its column and its format. */
	private void cell(int col, CellRecord c) {
		out.writeInt(col);
		int xf = c.format != null ? c.format.getLegacyNewIndex() : com.selnotia.biff.BiffBook.DEFAULT_FORMAT;
		out.writeByte((byte) xf);
		out.writeByte((byte) (xf >> 8));
		out.writeByte((byte) (xf >> 16));
		out.writeByte((byte) 0);
	}

	/**
	 * The sheet's window, as the XLSX writer writes its sheetView: BrtBeginWsView with what it shows
	 * (fDspFmla, fDspGrid, fDspRwCol, fDspZeros, fRightToLeft, fSelected, fDspGuts, fDefaultHdr), the
	 * view type, its top left cell and zoom, BrtPane for frozen or split panes and BrtSel for the selection.
	 */
	private void writeView(SheetImpl sheet) throws IOException {
		SheetView v = sheet.getView((com.selnotia.biff.WorkbookModel) null);
		if (v == null)
			return;
		record(133);
		begin(137);
		out.writeShort((short) ((v.showFormulas ? 2 : 0) | (v.showGridlines ? 4 : 0) | (v.showRowHeaders ? 8 : 0) | (v.showZeros ? 0x10 : 0)
				| (v.rightToLeft ? 0x20 : 0) | (engine.getActiveSheet() == sheet ? 0x40 : 0) | (v.showOutline ? 0x100 : 0) | 0x200));
		out.writeInt(v.getViewMode() == 1 ? 2 : v.getViewMode() == 2 ? 1 : 0);
		out.writeInt(v.firstVisibleRow);
		out.writeInt(v.firstVisibleCol);
		out.writeInt(64);
		out.writeShort((short) (v.zoom > 0 ? v.zoom : 100));
		out.writeShort((short) 0);
		out.writeShort((short) 0);
		out.writeShort(v.pageLayoutZoom > 0 ? v.pageLayoutZoom : 100);
		out.writeInt(0);
		end();
		int pane = v.gridSet && (v.splitRow > 0 || v.splitCol > 0) && v.activePane >= 0 && v.activePane < 4 ? v.activePane : 3;
		if (v.gridSet && (v.splitRow > 0 || v.splitCol > 0)) {
			begin(151);
			// frozen panes are split after the columns and rows the top left pane shows, from the view's top left cell
			out.writeDouble(v.splitCol - (v.frozen && v.splitCol > 0 ? v.firstVisibleCol : 0));
			out.writeDouble(v.splitRow - (v.frozen && v.splitRow > 0 ? v.firstVisibleRow : 0));
			out.writeInt(v.paneTopRow);
			out.writeInt(v.paneLeftCol);
			out.writeInt(v.activePane >= 0 && v.activePane < 4 ? v.activePane : 3);
			out.writeByte((byte) (v.frozen ? 3 : 0));
			end();
		}
		// BrtSel: the active pane's selection, its active cell and range
		com.selnotia.biff.Selection sel = v.selectionAt(pane);
		com.selnotia.biff.CellRange range = sel.getSelectionCount() > 0 ? sel.getActiveRange2() : null;
		begin(152);
		out.writeInt(pane);
		out.writeInt(sel.getActiveRow());
		out.writeInt(sel.getActiveCol());
		out.writeInt(0);
		out.writeInt(range != null ? 1 : 0);
		if (range != null) {
			out.writeInt(range.getFirstRow());
			out.writeInt(range.getLastRow());
			out.writeInt(range.getFirstCol());
			out.writeInt(range.getLastCol());
		}
		end();
		record(138);
		record(134);
	}

	private void writeSheet(SheetImpl sheetImpl) throws IOException {
		SheetData sheet = sheetImpl;
		record(129);
		com.selnotia.biff.PrintInfo printInfo = sheetImpl.getPrintInfo();
		begin(147); // BrtWsProp: the defaults (page breaks and outline symbols shown), sums below and right, fit to pages, tab colour
		out.writeShort((short) (0x0401 | (sheetImpl.isRowOutlineSummaryBeforeDetail() ? 0 : 0x40)
				| (sheetImpl.isColOutlineSummaryBeforeDetail() ? 0 : 0x80) | (printInfo.isFitToPage() ? 0x100 : 0)));
		out.writeByte((byte) 0);
		RGBColor tab = sheet.getTabColor();
		if (tab != null && tab.getValue() != 0)
			color(tab);
		else
			out.writeBytes(new byte[8], 0, 8);
		out.writeInt(-1);
		out.writeInt(-1);
		out.writeUnicodeString("");
		end();
		CellRange2 bounds = new CellRange2();
		sheet.getBounds(bounds);
		begin(148);
		out.writeInt(Math.max(0, bounds.getFirstRow()));
		out.writeInt(Math.max(0, bounds.getLastRow()));
		out.writeInt(Math.max(0, bounds.getFirstCol()));
		out.writeInt(Math.max(0, bounds.getLastCol()));
		end();
		writeView(sheetImpl);
		boolean cols = false;
		for (RowNode n = sheet.columns.first; n != null; n = n.next) {
			if (n.isDefault)
				continue;
			if (!cols) {
				record(390);
				cols = true;
			}
			begin(60);
			out.writeInt(n.getFirst());
			out.writeInt(Math.min(n.getLast(), 16383));
			out.writeInt(n.size);
			out.writeInt(n.format != null ? n.format.getLegacyNewIndex() : 0);
			out.writeShort((short) ((n.hidden ? 1 : 0) | 2 | (n.level & 7) << 8 | (n.collapsed ? 0x1000 : 0)));
			end();
		}
		if (cols)
			record(391);
		record(145);
		int last = Math.max(sheet.getRowCount() - 1, -1);
		// rows without cells but with settings of their own (outline, hidden, height) go on past the last cell
		for (RowNode n = sheet.rows.first; n != null; n = n.next)
			if ((n.level > 0 || n.hidden || !n.isDefault) && n.lastIndex < 1048576)
				last = Math.max(last, n.lastIndex);
		for (int r = 0; r <= last; r++) {
			RowCells row = sheet.getRow(r);
			RowNode info = sheet.rows.getNode(r);
			boolean hasCells = row != null && !row.isEmpty();
			if (!hasCells && info.isDefault)
				continue;
			begin(0);
			out.writeInt(r);
			out.writeInt(info.format != null && !info.isDefault ? info.format.getLegacyNewIndex() : 0);
			out.writeShort((short) info.size);
			out.writeShort((short) ((info.level & 7) << 8 | (info.collapsed ? 0x800 : 0) | (info.hidden ? 0x1000 : 0)
					| (info.autoHeight ? 0 : 0x2000) | (info.format != null && !info.isDefault ? 0x4000 : 0)));
			out.writeByte((byte) 0);
			out.writeInt(0);
			end();
			if (!hasCells)
				continue;
			for (int c = row.getFirstCol(); c <= row.getLastCol(); c++) {
				CellRecord cell = row.getCell(c);
				if (cell != null)
					writeCell(r, c, cell);
			}
		}
		record(146);
		if (sheet.protectedSheet) { // BrtSheetProtection: the password hash, the sheet locked, then what is allowed
			begin(535);
			out.writeShort(sheet.passwordHash);
			out.writeInt(1);
			// a field a kind of change, in the order of the bits of the flags that allow them
			for (int bit = 0; bit < 15; bit++)
				out.writeInt((sheet.protectionFlags & 1 << bit) != 0 ? 1 : 0);
			end();
		}
		writeAutoFilter(sheetImpl);
		int merges = sheet.mergeCount();
		if (merges > 0) {
			begin(177);
			out.writeInt(merges);
			end();
			for (int i = 0; i < merges; i++) {
				CellRange2 m = sheet.getMergeRange(i);
				begin(176);
				out.writeInt(m.getFirstRow());
				out.writeInt(m.getLastRow());
				out.writeInt(m.getFirstCol());
				out.writeInt(m.getLastCol());
				end();
			}
			record(178);
		}
		writeConditionalFormats(sheetImpl);
		writeValidations(sheetImpl);
		writeHyperlinks(sheetImpl);
		writePivotTables(sheetImpl);
		writeTables(sheetImpl);
		writePageSetup(printInfo, false);
		writeDrawings(sheetImpl);
		// BrtBeginListParts: each table's part by the relationship writeTables gave it (BrtListPart)
		int tables = sheetImpl.getTables().getTableCount();
		if (tables > 0) {
			begin(660);
			out.writeInt(tables);
			end();
			for (int j = 0; j < tables; j++) {
				begin(661);
				out.writeUnicodeString("rIdTable" + (j + 1));
				end();
			}
			record(662);
		}
		record(130);
	}

	/** A range as UncheckedRfX: first and last row, first and last column. */
	private void rfx(com.selnotia.biff.CellRange2 r) {
		out.writeInt(r.getFirstRow());
		out.writeInt(r.getLastRow());
		out.writeInt(r.getFirstCol());
		out.writeInt(r.getLastCol());
	}

	/**
	 * The conditional formats of the sheet, as XlsxWriter writes them: each group of ranges (BrtBeginConditionalFormatting:
	 * the count of its rules, not a pivot table's, its ranges) with its rules of a cell's value or a formula (BrtBeginCFRule:
	 * type, template, the differential format in the styles part, priority, the operator, two reserved fields, stop if true,
	 * the sizes of the formulas, no text, then the formulas as a cell's are written, read for the first cell of the ranges).
	 */
	private void writeConditionalFormats(SheetImpl sheet) throws IOException {
		int priority = 1;
		for (int g = 0; g < sheet.getRangeGroupCount(); g++) {
			RangeGroup group = sheet.getRangeGroup(g);
			ArrayList<ConditionalFormat> rules = new ArrayList<ConditionalFormat>();
			for (int k = 0; k < group.getEntryCount(); k++)
				if (group.getEntry(k).getType() == 1 || group.getEntry(k).getType() == 2)
					rules.add(group.getEntry(k));
			if (rules.isEmpty() || group.getAreaCount() == 0)
				continue;
			begin(461);
			out.writeInt(rules.size());
			out.writeInt(0);
			out.writeInt(group.getAreaCount());
			for (int i = 0; i < group.getAreaCount(); i++)
				rfx(group.getRange(i));
			end();
			CellRect first = group.getRange(0);
			for (ConditionalFormat cf : rules) {
				// the size of each formula as formula() writes it (its tokens' length, tokens, its array constants' length and those)
				com.selnotia.biff.FormatCondition.Operand[] operands = { cf.operand1, cf.operand2 };
				int[] size = new int[2];
				for (int k = 0; k < 2; k++)
					if (operands[k] != null && operands[k].expression instanceof CellAnchor) {
						int cce = out.compressData((CellAnchor) operands[k].expression, first.getRow1(), first.getCol1(), 0);
						size[k] = 4 + out.compressedSize + (out.compressedSize == cce ? 4 : 0);
					}
				begin(463);
				out.writeInt(cf.getType());
				out.writeInt(cf.getType() - 1);
				out.writeInt(stylePart.dxf(cf.getCellFormat()));
				out.writeInt(priority++);
				out.writeInt(cf.getType() == 1 ? cf.getOperator() : 0);
				out.writeInt(0);
				out.writeInt(0);
				out.writeShort((short) (cf.stopIfTrue ? 1 : 0));
				out.writeInt(size[0]);
				out.writeInt(size[1]);
				out.writeInt(0);
				out.writeString(null);
				for (int k = 0; k < 2; k++)
					if (size[k] > 0)
						formula(operands[k].expression, first.getRow1(), first.getCol1());
				end();
				record(464);
			}
			record(462);
		}
	}

	/**
	 * The data validations of the sheet (BrtBeginDVals: the prompts' window, none, and the count of rules): each rule
	 * (BrtDVal) with its options as the XLS record has them, its ranges, its texts and its two formulas, read for the
	 * first cell of its ranges.
	 */
	private void writeValidations(SheetImpl sheet) throws IOException {
		int count = sheet.getValidationCount();
		if (count == 0)
			return;
		begin(573);
		out.writeShort((short) 0);
		out.writeInt(0);
		out.writeInt(0);
		out.writeInt(0);
		out.writeInt(count);
		end();
		for (int i = 0; i < count; i++) {
			com.selnotia.biff.ValidationRecord v = sheet.getValidation(i);
			begin(64);
			out.writeInt(v.getFlags());
			out.writeInt(v.getRangeCount());
			for (int r = 0; r < v.getRangeCount(); r++)
				rfx(v.getRange(r));
			out.writeString(v.getErrorTitle());
			out.writeString(v.getErrorText());
			out.writeString(v.getPromptTitle());
			out.writeString(v.getPromptText());
			int row = v.getRangeCount() > 0 ? v.getRange(0).getFirstRow() : 0, col = v.getRangeCount() > 0 ? v.getRange(0).getFirstCol() : 0;
			formula(v.formula1, row, col);
			formula(v.formula2, row, col);
			end();
		}
		record(574);
	}

	private int tableCount;

	/** The tables of the sheet, each a part of its own (TableWriter's records), named by a relationship of the sheet. */
	private void writeTables(SheetImpl sheet) throws IOException {
		for (int j = 0; j < sheet.getTables().getTableCount(); j++) {
			String part = "xl/tables/table" + (++tableCount) + ".bin";
			try {
				new TableWriter().writeTableRecord(pkg, sheet, (SheetTable) sheet.getTables().getTable(j), part,
						new BinaryWriter(engine.getWorkbook(), settings));
			} catch (com.selnotia.core.BookException e) {
				throw new IOException(e);
			}
			relationship(links, "rIdTable" + (j + 1), DOC_REL + "table", "../tables/table" + tableCount + ".bin");
		}
	}

	/**
	 * The sheet's auto filter (BrtBeginAFilter): its range, then the columns of criteria, each a top ten (BrtTop10Filter)
	 * or its two criteria (BrtCustomFilter: the kind of value, the operator 1 to 6, the value), as the reader reads them.
	 */
	private void writeAutoFilter(SheetImpl sheet) throws IOException {
		com.selnotia.sheet.filter.AutoFilterImpl filter = sheet.getAutoFilter();
		if (filter == null)
			return;
		CellRange2 area = filter.getArea();
		begin(161);
		out.writeInt(area.getFirstRow());
		out.writeInt(area.getLastRow());
		out.writeInt(area.getFirstCol());
		out.writeInt(area.getLastCol());
		end();
		for (int i = 0; i < filter.getColumnCount(); i++) {
			com.selnotia.sheet.filter.FilterColumn column = filter.getColumn(i);
			if (column.isEmpty())
				continue;
			begin(163);
			out.writeInt(i);
			out.writeShort((short) 0);
			end();
			String[] values = {column.getValue1(), column.getValue2()};
			int[] operators = {column.getOperator1(), column.getOperator2()};
			if (column.isTop10()) {
				begin(170);
				out.writeInt((column.isTop() ? 1 : 0) | (column.isPercent() ? 2 : 0));
				out.writeInt(column.getTop10Value());
				out.writeDouble(Double.parseDouble(values[0]));
				end();
			} else {
				begin(172);
				out.writeInt(column.isAnd() ? 1 : 0);
				end();
				for (int j = 0; j < 2; j++) {
					if (operators[j] < 1 || operators[j] > 6)
						continue;
					double number = Double.NaN;
					try {
						number = Double.parseDouble(values[j]);
					} catch (RuntimeException e) {
					}
					begin(174);
					out.writeByte((byte) (values[j] == null ? (operators[j] == 5 ? 0x0E : 0x0C) : Double.isNaN(number) ? 6 : 4));
					out.writeByte((byte) operators[j]);
					if (values[j] == null)
						out.writeDouble(0);
					else if (Double.isNaN(number))
						out.writeUnicodeString(values[j]);
					else
						out.writeDouble(number);
					end();
				}
				record(173);
			}
			record(164);
		}
		record(162);
	}

	/**
	 * A chart sheet (its part as [MS-XLSB] CHARTSHEET has it): its properties (BrtCsProp), its view (BrtBeginCsView,
	 * selected when it is the active sheet), its margins, page setup (BrtCsPageSetup) and header and footer, and its
	 * drawing, the chart sheet's drawing the XLSX writer writes (its chart on an absolute anchor).
	 */
	private void writeChartSheet(SheetImpl sheet) throws IOException {
		record(129);
		begin(651); // not published, no tab colour, no code name
		out.writeShort((short) 0);
		out.writeBytes(new byte[8], 0, 8);
		out.writeUnicodeString("");
		end();
		record(139);
		begin(141); // selected, the zoom, the book's view
		out.writeShort((short) (engine.getActiveSheet() == sheet ? 1 : 0));
		out.writeInt(100);
		out.writeInt(0);
		end();
		record(142);
		record(140);
		writePageSetup(sheet.getPrintInfo(), true);
		if (sheet.getChartSheetChart() != null) {
			if (drawings == null)
				drawings = new DrawingPartWriter(new XlsxReader(pkg, engine), engine.getWorkbook());
			String path = drawings.nextDrawingPath();
			try {
				drawings.writeDrawing(pkg, sheet);
			} catch (com.selnotia.core.BookException e) {
				throw new IOException(e);
			}
			begin(550);
			out.writeString("rId1");
			end();
			StringBuilder rels = new StringBuilder(header()).append("<Relationships xmlns=\"").append(PKG_REL_NS).append("\">");
			relationship(rels, "rId1", DOC_REL + "drawing", "../" + path.substring(3));
			write("xl/chartsheets/_rels/sheet" + sheetNumber + ".bin.rels", rels.append("</Relationships>").toString());
		}
		record(130);
	}

	/** The relationships of the sheet's links out of the book, written with those of its drawings. */
	private final StringBuilder links = new StringBuilder();

	/**
	 * The sheet's hyperlinks (BrtHLink), as XLSX keeps them: a link into the book by its location,
	 * any other by a relationship of the sheet to its address (a file by its file URL), with its
	 * tool tip and the text shown.
	 */
	private void writeHyperlinks(SheetImpl sheet) throws IOException {
		for (int i = 0; i < sheet.getHyperlinkCount(); i++) {
			com.selnotia.sheet.cell.Hyperlink link = sheet.getHyperlinkAt(i);
			String address = link.getAddress() != null ? link.getAddress() : "", id = null;
			if (link.getType() != 0) {
				id = "rId" + (i + 4);
				// a path from the root (/tmp/a) gives file:///tmp/a, a drive's (C:\a) file:///C:\a, as in XLSX
				String target = link.getType() == 3 || link.getType() == 5
						? (address.startsWith("/") ? "file://" : "file:///") + address : address;
				links.append("<Relationship Id=\"").append(id).append("\" Type=\"").append(DOC_REL).append("hyperlink\" Target=\"")
						.append(XmlEscaper.escape(target.replace(" ", "%20"))).append("\" TargetMode=\"External\"/>");
			}
			begin(494);
			out.writeInt(link.getRange().getRow1());
			out.writeInt(link.getRange().getRow2());
			out.writeInt(link.getRange().getCol1());
			out.writeInt(link.getRange().getCol2());
			out.writeString(id);
			out.writeUnicodeString(id == null ? (address.startsWith("#") ? address.substring(1) : address) : "");
			out.writeUnicodeString(link.getToolTip() != null ? link.getToolTip() : "");
			out.writeUnicodeString(link.getDisplayText() != null ? link.getDisplayText() : "");
			end();
		}
	}

	private int pivotTableCount;
	/** The styles part, which numbers the number formats the pivot parts name. */
	private Styles stylePart;

	/**
	 * The pivot tables of the sheet, as XlsxWriter writes them: each a part of its own (PivotTableWriter's records)
	 * that names its cache's definition, named by a relationship of the sheet.
	 */
	private void writePivotTables(SheetImpl sheet) throws IOException {
		com.selnotia.pivot.PivotTableWriter writer = new com.selnotia.pivot.PivotTableWriter(null);
		for (int j = 0; j < sheet.getPivotRangeCount(); j++) {
			com.selnotia.pivot.SheetImpl table = sheet.findPivotRange(j);
			if (table.getCache() == null)
				continue;
			// the data fields' number formats under the ids the styles part gives them
			for (int d = 0; d < table.getDataItems().size(); d++) {
				FormatWriter format = table.getDataItems().getDataItem(d).getNumberFormat();
				if (format != null)
					format.setLegacyNewIndex(stylePart.numberFormatId(format));
			}
			// and those of its fields, which their items show in
			for (int f = 0; f < table.getFieldCount(); f++)
				if (table.getCellAt(f).getNumberFormat() != null)
					table.getCellAt(f).getNumberFormat().setLegacyNewIndex(stylePart.numberFormatId(table.getCellAt(f).getNumberFormat()));
			String part = "pivotTable" + (++pivotTableCount) + ".bin";
			try {
				writer.writeBinary(table, open("xl/pivotTables/" + part, "application/vnd.ms-excel.pivotTable"));
			} catch (com.selnotia.pivot.PivotException e) {
				throw new IOException(e);
			}
			write("xl/pivotTables/_rels/" + part + ".rels", header() + "<Relationships xmlns=\"" + PKG_REL_NS + "\">"
					+ "<Relationship Id=\"rId1\" Type=\"" + DOC_REL + "pivotCacheDefinition\" Target=\"../pivotCache/pivotCacheDefinition"
					+ (table.getCache().getIndex() + 1) + ".bin\"/></Relationships>");
			links.append("<Relationship Id=\"rIdPT").append(pivotTableCount).append("\" Type=\"").append(DOC_REL)
					.append("pivotTable\" Target=\"../pivotTables/").append(part).append("\"/>");
		}
	}

	/** A pivot cache's definition part, its records part (the writer makes it) and their relationships. */
	private void writePivotCache(com.selnotia.pivot.SheetData cache, int number) throws IOException {
		String part = "pivotCacheDefinition" + number + ".bin";
		com.selnotia.opc.Relationships rels = new com.selnotia.sheet.pivot.PivotCacheWriter(engine.getWorkbook()).writeBinaryDefinition(cache,
				open("xl/pivotCache/" + part, "application/vnd.ms-excel.pivotCacheDefinition"), new com.selnotia.opc.PartFactory() {
					public OutputStream createStream(String partName, String contentType) throws IOException {
						return pkg.createPart(partName, contentType);
					}
				});
		StringBuilder sb = new StringBuilder(header()).append("<Relationships xmlns=\"").append(PKG_REL_NS).append("\">");
		for (Object r : rels.getRelations().values()) {
			com.selnotia.opc.Relationship rel = (com.selnotia.opc.Relationship) r;
			relationship(sb, rel.getId(), rel.getType(), rel.getTarget());
		}
		write("xl/pivotCache/_rels/" + part + ".rels", sb.append("</Relationships>").toString());
	}

	/** The number of the sheet being written (its part sheetN.bin). */
	private int sheetNumber;
	/** The drawing parts of the package, as an XLSX package keeps them. */
	private DrawingPartWriter drawings;

	/**
	 * The drawn objects of a sheet, in the parts an XLSX package keeps them in: its drawing
	 * (pictures, shapes and charts) and the VML drawing of its form controls, each named by its
	 * relationship (BrtDrawing, BrtLegacyDrawing) in the sheet's relationships.
	 */
	private void writeDrawings(SheetImpl sheet) throws IOException {
		ObjectPainter painter = sheet.getObjectPainter();
		if (painter == null && links.length() == 0)
			return;
		boolean drawing = false, controls = false, comments = false;
		for (int i = 0; painter != null && i < painter.size(); i++) {
			com.selnotia.shape.Shape shape = painter.get(i);
			if (shape == null || shape.isGrouped())
				continue;
			// a comment: its box in the VML drawing, its author and text in the comments part
			if (shape instanceof com.selnotia.picture.LabelShape && shape.groupIndex == 4) {
				comments = controls = true;
				// the fonts of its text's runs, which BrtCommentText names by their numbers in the styles part
				com.selnotia.format.ParagraphMarks runs = ((com.selnotia.picture.LabelShape) shape).hasHyperlink()
						? ((com.selnotia.picture.LabelShape) shape).hyperlink.getTextBody().getRuns() : null;
				for (int k = 0; runs != null && k < runs.count(); k++)
					if (runs.getFont(k) != null)
						runs.getFont(k).setLegacyNewIndex(stylePart.indexOf(stylePart.fonts, runs.getFont(k)));
			}
			if (shape instanceof ComboEditor)
				controls = true;
			else if (shape instanceof com.selnotia.picture.PictureObj || shape instanceof WorkSheet
					|| shape instanceof com.selnotia.picture.LabelShape && shape.groupIndex != 4 || AutoShapeWriter.isAutoShape(shape))
				drawing = true;
		}
		if (!drawing && !controls && links.length() == 0)
			return;
		if (drawings == null)
			drawings = new DrawingPartWriter(new XlsxReader(pkg, engine), engine.getWorkbook());
		StringBuilder rels = new StringBuilder(header()).append("<Relationships xmlns=\"").append(PKG_REL_NS).append("\">").append(links);
		links.setLength(0);
		try {
			if (drawing) {
				String path = drawings.nextDrawingPath();
				drawings.writeDrawingXml(pkg, sheet);
				relationship(rels, "rId1", DOC_REL + "drawing", "../" + path.substring(3));
				begin(550);
				out.writeString("rId1");
				end();
			}
			if (comments) {
				String path = drawings.nextCommentPath(true);
				BinaryWriter w = new BinaryWriter(engine.getWorkbook(), settings);
				// a comment's text in one record, as a cell's (open): cut at 8228 bytes, only its last part was read
				w.setRecordLimit(0x1fffff);
				new CommentsWriter().writeComments(pkg, sheet, path, w);
				relationship(rels, "rId3", DOC_REL + "comments", "../" + path.substring(3));
			}
			if (controls) {
				String path = drawings.nextVmlPath();
				drawings.writeVml(pkg, sheet, path);
				relationship(rels, "rId2", DOC_REL + "vmlDrawing", "../" + path.substring(3));
				begin(551);
				out.writeString("rId2");
				end();
			}
		} catch (com.selnotia.core.BookException e) {
			throw new IOException(e);
		}
		rels.append("</Relationships>");
		write("xl/worksheets/_rels/sheet" + sheetNumber + ".bin.rels", rels.toString());
	}

	/**
	 * The page setup of a sheet: print options, margins, paper and scaling, header and footer, page breaks. A
	 * chart sheet has no print options and its own page setup record (BrtCsPageSetup): paper, resolution, copies,
	 * first page, then landscape (0x01), no colour (0x04), first page given (0x10), and no printer settings part.
	 */
	private void writePageSetup(com.selnotia.biff.PrintInfo info, boolean chart) throws IOException {
		if (!chart) {
			begin(477);
			out.writeShort((short) ((info.isHorizontalCentering() ? 1 : 0) | (info.isVerticalCentering() ? 2 : 0)
					| (info.isHeadingPrinting() ? 4 : 0) | (info.isGridPrinting() ? 8 : 0)));
			end();
		}
		begin(476);
		out.writeDouble(info.getLeftMargin());
		out.writeDouble(info.getRightMargin());
		out.writeDouble(info.getTopMargin());
		out.writeDouble(info.getBottomMargin());
		out.writeDouble(info.getHeaderMargin());
		out.writeDouble(info.getFooterMargin());
		end();
		if (chart) {
			begin(652);
			out.writeInt(info.getPaperSize());
			out.writeInt(600);
			out.writeInt(600);
			out.writeInt(info.getCopies());
			out.writeShort((short) info.getFirstPage());
			out.writeShort((short) ((info.isLandscape() ? 1 : 0) | (info.isMonochrome() ? 4 : 0) | (info.isAutoFirstPage() ? 0 : 0x10)));
			out.writeString(null);
			end();
		} else {
			begin(478);
			out.writeInt(info.getPaperSize());
			out.writeInt(info.getScale());
			out.writeInt(600);
			out.writeInt(600);
			out.writeInt(info.getCopies());
			out.writeInt(info.getFirstPage());
			out.writeInt(info.getFitPagesWide());
			out.writeInt(info.getFitPagesTall());
			out.writeShort((short) ((info.getPageOrder() == 1 ? 1 : 0) | (info.isLandscape() ? 2 : 0) | (info.isMonochrome() ? 8 : 0)
					| (info.isAutoFirstPage() ? 0 : 0x80)));
			out.writeInt(-1);
			end();
		}
		String header = info.getHeaderCode(), footer = info.getFooterCode();
		begin(479); // the odd pages' header and footer; no even or first page ones
		out.writeShort((short) 0x0c);
		out.writeUnicodeString(header != null ? header : "");
		out.writeUnicodeString(footer != null ? footer : "");
		for (int i = 0; i < 4; i++)
			out.writeInt(-1);
		end();
		record(480);
		writeBreaks(392, info.getRowBreaks(), 16383);
		writeBreaks(394, info.getColBreaks(), 1048575);
	}

	/** Manual page breaks: each at the row (or column) a new page starts at, across the other direction up to max. */
	private void writeBreaks(int type, com.selnotia.biff.PageBreakList breaks, int max) throws IOException {
		if (breaks.size() == 0)
			return;
		begin(type);
		out.writeInt(breaks.size());
		out.writeInt(breaks.size());
		end();
		for (int i = 0; i < breaks.size(); i++) {
			begin(396);
			out.writeInt(breaks.get(i));
			out.writeInt(0);
			out.writeInt(max);
			out.writeInt(1);
			out.writeInt(0);
			end();
		}
		record(type + 1);
	}

	private void writeCell(int r, int c, CellRecord cell) throws IOException {
		if (cell.hasValueFormula()) {
			int type = cell.isNumber() ? 9 : cell.isString() ? 8 : cell.isBoolCell() ? 10 : cell.isErrorCell() ? 11 : 9;
			begin(type);
			cell(c, cell);
			switch (type) {
				case 8:
					out.writeUnicodeString(cell.text != null ? cell.text.toString() : "");
					break;
				case 10:
					out.writeByte((byte) (cell.getBoolValue() ? 1 : 0));
					break;
				case 11:
					out.writeByte((byte) com.selnotia.util.MatrixCell.errorToBiff(cell.getErrorCode()));
					break;
				default:
					out.writeDouble(cell.isNumber() ? cell.number : 0);
					break;
			}
			out.writeShort((short) (cell.isRecalc() ? 1 : 0));
			com.selnotia.biff.Evaluation f = cell.getFormula();
			if (f != null && f.isError()) { // a cell of an array formula: PtgExp, the first cell's column in the extra data
				out.writeInt(5);
				out.writeByte((byte) 1);
				out.writeInt(f.getRow());
				out.writeInt(4);
				out.writeInt(f.getColumn());
			}
			else
				formula(f, r, c);
			end();
			if (f != null && f.isError() && r == f.getRow() && c == f.getColumn()) { // BrtArrFmla: the range's formula
				begin(426);
				out.writeInt(f.getRow());
				out.writeInt(f.getEndRow());
				out.writeInt(f.getColumn());
				out.writeInt(f.getEndColumn());
				out.writeByte((byte) 0);
				formula(f, r, c);
				end();
			}
		}
		else if (cell.isNumber()) {
			begin(5);
			cell(c, cell);
			out.writeDouble(cell.number);
			end();
		}
		else if (cell.isString()) {
			begin(7);
			cell(c, cell);
			String text = cell.text != null ? cell.text.toString() : "";
			com.selnotia.format.ParagraphMarks runs = cell instanceof Cell ? ((Cell) cell).getParagraphMarks() : null;
			out.writeInt(stringOf(runs != null ? new com.selnotia.util.TextBuffer(text, runs) : text));
			end();
		}
		else if (cell.isBoolCell()) {
			begin(4);
			cell(c, cell);
			out.writeByte((byte) (cell.getBoolValue() ? 1 : 0));
			end();
		}
		else if (cell.isErrorCell()) {
			begin(3);
			cell(c, cell);
			out.writeByte((byte) com.selnotia.util.MatrixCell.errorToBiff(cell.getErrorCode()));
			end();
		}
		else {
			begin(1);
			cell(c, cell);
			end();
		}
	}

	private void writeSharedStrings() throws IOException {
		begin(159);
		out.writeInt(stringCount);
		out.writeInt(strings.size());
		end();
		for (Object s : strings) {
			com.selnotia.format.ParagraphMarks runs = s instanceof com.selnotia.util.TextBuffer ? ((com.selnotia.util.TextBuffer) s).paragraphs : null;
			begin(19);
			out.writeByte((byte) (runs != null ? 1 : 0));
			out.writeUnicodeString(s.toString());
			// a rich text's runs (StrRun: first character, font of the styles part), the text before the first in the runs' default font
			int first = runs != null && runs.count() > 0 && runs.getStart(0) > 0 && runs.getFont(-1) != null ? -1 : 0;
			if (runs != null)
				out.writeInt(runs.count() - first);
			for (int k = first; runs != null && k < runs.count(); k++) {
				out.writeUnsignedShort(k < 0 ? 0 : runs.getStart(k));
				out.writeUnsignedShort(stylePart.indexOf(stylePart.fonts, runs.getFont(k)));
			}
			end();
		}
		record(160);
	}

	// ---- the styles part

	/** The fonts, fills, borders and number formats of the book's cell formats, numbered. */
	private class Styles {
		final Workbook book;
		final ArrayList<FontProperties> fonts = new ArrayList<FontProperties>();
		final ArrayList<CellFormat> fills = new ArrayList<CellFormat>();
		final ArrayList<BorderSet> borders = new ArrayList<BorderSet>();
		final ArrayList<FormatWriter> formats = new ArrayList<FormatWriter>();
		final int[] font, fill, border;
		/** Each style format's number among the style formats (cellStyleXfs), as the cell formats name their parents. */
		final int[] styleXf;
		final ArrayList<Integer> styles = new ArrayList<Integer>();
		final java.util.IdentityHashMap<CellFormat, Integer> styleOf = new java.util.IdentityHashMap<CellFormat, Integer>();

		Styles(Workbook book) {
			this.book = book;
			int n = book.getXfCount();
			font = new int[n];
			fill = new int[n];
			border = new int[n];
			styleXf = new int[n];
			CellFormat dflt = book.getDefaultFormat();
			FontProperties defaultFont = dflt != null && dflt.styleInfo != null ? dflt.styleInfo : new com.selnotia.draw.GraphicsContext();
			for (int i = 0; i < n; i++) {
				CellFormat f = book.getCellFormat(i);
				if (f == null)
					f = dflt;
				if (f == null)
					continue;
				f.setLegacyNewIndex(i);
				if (f.isStyleRecord()) {
					styleXf[i] = styles.size();
					styleOf.put(f, Integer.valueOf(styleXf[i]));
					styles.add(Integer.valueOf(i));
				}
				FontProperties fp = f.styleInfo != null ? f.styleInfo : defaultFont;
				font[i] = indexOf(fonts, fp);
				fill[i] = -1;
				for (int k = 0; k < fills.size() && fill[i] < 0; k++) {
					CellFormat o = fills.get(k);
					if (o.borderStyle == f.borderStyle && o.fillColor.sameAs(f.fillColor) && o.borderColor.sameAs(f.borderColor)
							&& o.gradientName == f.gradientName && o.gradientType == f.gradientType)
						fill[i] = k;
				}
				if (fill[i] < 0) {
					fill[i] = fills.size();
					fills.add(f);
				}
				border[i] = indexOf(borders, f.extraProps);
				FormatWriter nf = f.numberFormat != null ? f.numberFormat : f.border;
				if (nf != null)
					numberFormatId(nf);
			}
		}

		/** The next id of a format the file doesn't build in. */
		private int next = 164;

		/** The id of a number format in the styles part, which writes it among its own when it is no built-in one. */
		int numberFormatId(FormatWriter nf) {
			if (!nf.isBuiltIn() && !formats.contains(nf)) {
				if (nf.index < 164)
					nf.index = next;
				next = Math.max(next, nf.index + 1);
				formats.add(nf);
			}
			return nf.index;
		}

		/** The differential formats of the conditional formats, in the order they are named. */
		final ArrayList<CellFormat> dxfs = new ArrayList<CellFormat>();

		/** The position of a condition's differential format; its number format joins those of the styles part. */
		int dxf(CellFormat f) {
			FormatWriter nf = f.numberFormat != null ? f.numberFormat : f.border;
			if (f.applyNumberFormat && nf != null)
				numberFormatId(nf);
			dxfs.add(f);
			return dxfs.size() - 1;
		}

		/**
		 * A differential format as the properties of a BrtDXF (StyleProperties writes them): the parts of it that apply,
		 * as the flags of the format say, as XlsxWriter's dxf writes them: the font's styles and colour, the fill (a solid
		 * one's colour as the background, as the readers take it), the borders drawn and the number format (its code and id).
		 */
		private com.selnotia.style.StyleProperties properties(CellFormat f) {
			com.selnotia.style.StyleProperties p = new com.selnotia.style.StyleProperties();
			if (f.applyFont && f.styleInfo != null) {
				com.selnotia.draw.GraphicsContext font = f.styleInfo;
				p.putValue(com.selnotia.style.StyleProperty.FONT_BOLD, Boolean.valueOf(font.bold), Boolean.FALSE);
				p.putValue(com.selnotia.style.StyleProperty.FONT_ITALIC, Boolean.valueOf(font.italic), Boolean.FALSE);
				p.putValue(com.selnotia.style.StyleProperty.FONT_STRIKETHROUGH, Boolean.valueOf(font.strikeout), Boolean.FALSE);
				p.putValue(com.selnotia.style.StyleProperty.FONT_UNDERLINE, font.underline ? Integer.valueOf(Math.max(1, font.underlineStyle)) : null, null);
				RGBColor fg = font.getForeground();
				if (fg != null && (fg.getValue() != 0 || fg.getRGB() != 0))
					p.putValue(com.selnotia.style.StyleProperty.FONT_COLOR, given(fg), null);
			}
			if (f.applyFill) {
				int pattern = f.borderStyle & 0xff;
				p.putValue(com.selnotia.style.StyleProperty.FILL_PATTERN, Integer.valueOf(pattern), null);
				p.putValue(pattern > 1 ? com.selnotia.style.StyleProperty.FILL_FOREGROUND_COLOR : com.selnotia.style.StyleProperty.FILL_BACKGROUND_COLOR,
						given(f.fillColor), null);
				if (pattern > 1)
					p.putValue(com.selnotia.style.StyleProperty.FILL_BACKGROUND_COLOR, given(f.borderColor), null);
			}
			if (f.applyBorder) {
				BorderSet b = f.extraProps;
				p.putValue(com.selnotia.style.StyleProperty.BORDER_TOP, side(b.topStyle, b.topColor), null);
				p.putValue(com.selnotia.style.StyleProperty.BORDER_BOTTOM, side(b.bottomStyle, b.bottomColor), null);
				p.putValue(com.selnotia.style.StyleProperty.BORDER_LEFT, side(b.leftStyle, b.leftColor), null);
				p.putValue(com.selnotia.style.StyleProperty.BORDER_RIGHT, side(b.rightStyle, b.rightColor), null);
			}
			FormatWriter nf = f.numberFormat != null ? f.numberFormat : f.border;
			if (f.applyNumberFormat && nf != null) {
				p.putValue(com.selnotia.style.StyleProperty.NUMBER_FORMAT, nf.toString(), null);
				p.putValue(com.selnotia.style.StyleProperty.NUMBER_NUMFORMATINDEX, Short.valueOf((short) nf.index), null);
			}
			return p;
		}

		/** A side of a border drawn, with its colour (black where it has none). */
		private com.selnotia.style.BorderEdge side(int style, RGBColor c) {
			return style == 0 ? null : com.selnotia.style.BorderEdge.create(Integer.valueOf(style), c != null ? given(c) : com.selnotia.style.BorderEdge.EMPTY_COLOR);
		}

		/** A colour of a differential format by its RGB value, as XlsxWriter writes it (not by a slot of the palette); automatic stays so. */
		private RGBColor given(RGBColor c) {
			return c == null || c.getValue() == com.selnotia.format.ColorRecord.AUTO_INDEX ? c : new RGBColor(-1, c.getRGB());
		}

		private <T> int indexOf(ArrayList<T> list, T item) {
			int i = list.indexOf(item);
			if (i < 0) {
				i = list.size();
				list.add(item);
			}
			return i;
		}

		void write() throws IOException {
			// the book's custom table styles, with the differential format of each part they format (-1 for none)
			ArrayList<TableStyle> tableStyles = new ArrayList<TableStyle>();
			ArrayList<int[]> tableDxfs = new ArrayList<int[]>();
			for (Object o : book.dataMap.values()) {
				if (!(o instanceof TableStyle))
					continue;
				TableStyle style = (TableStyle) o;
				int[] ids = new int[style.getElementCount()];
				for (int i = 0; i < ids.length; i++) {
					TableStyleEntry entry = style.getFormat(i);
					ids[i] = -1;
					if (style.getTypeName(i) == null || entry == null)
						continue;
					// the differential format as a condition's cell format takes it, as XlsxWriter writes it
					ConditionalFormat parts = new ConditionalFormat(entry.sheet);
					parts.setFormat(entry);
					ids[i] = dxf(parts.getCellFormat());
				}
				tableStyles.add(style);
				tableDxfs.add(ids);
			}
			record(278);
			begin(615);
			out.writeInt(formats.size());
			end();
			for (FormatWriter f : formats) {
				begin(44);
				out.writeShort((short) f.index);
				out.writeUnicodeString(f.formatString != null ? f.formatString.toString() : "General");
				end();
			}
			record(616);
			begin(611);
			out.writeInt(fonts.size());
			end();
			for (FontProperties f : fonts)
				writeFont(f);
			record(612);
			begin(603);
			out.writeInt(fills.size());
			end();
			for (CellFormat f : fills) {
				begin(45);
				// a gradient (pattern 51) is fls 0x28 with its type, angle, edges and two stops, as XlsxWriter writes its gradientFill
				boolean gradient = (f.borderStyle & 0xff) == 51, path = gradient && (f.gradientName == 5 || f.gradientName == 6);
				int degree = f.gradientName == 1 ? 90 : f.gradientName == 3 ? 45 : f.gradientName == 4 ? 135 : 0;
				out.writeInt(gradient ? 0x28 : f.borderStyle);
				color(f.fillColor);
				color(f.borderColor);
				out.writeInt(path ? 1 : 0);
				out.writeDouble(gradient && !path ? degree + (f.gradientType == 2 ? 180 : 0) : 0);
				for (int k = 0; k < 4; k++)
					out.writeDouble(path ? (f.gradientName == 6 ? 0.5 : 1.0) : 0);
				out.writeInt(gradient ? 2 : 0);
				if (gradient) {
					color(f.fillColor);
					out.writeDouble(0);
					color(f.borderColor);
					out.writeDouble(1);
				}
				end();
			}
			record(604);
			begin(613);
			out.writeInt(borders.size());
			end();
			for (BorderSet b : borders) {
				begin(46);
				out.writeByte((byte) ((b.diagDown ? 1 : 0) | (b.diagUp ? 2 : 0)));
				edge(b.topStyle, b.topColor);
				edge(b.bottomStyle, b.bottomColor);
				edge(b.leftStyle, b.leftColor);
				edge(b.rightStyle, b.rightColor);
				edge(b.diagStyle, b.diagColor);
				end();
			}
			record(614);
			// the style formats, then every format of the book as a cell format (cells name them by the book's
			// numbers), a style's own under itself, the others under their style (Normal where they name none)
			if (styles.isEmpty()) // a book with no style format: its first format stands for Normal, as before
				styles.add(Integer.valueOf(0));
			begin(626);
			out.writeInt(styles.size());
			end();
			for (Integer i : styles)
				writeXf(i.intValue(), book.getCellFormat(i.intValue()), 0xffff);
			record(627);
			begin(617);
			out.writeInt(book.getXfCount());
			end();
			for (int i = 0; i < book.getXfCount(); i++) {
				CellFormat f = book.getCellFormat(i) != null ? book.getCellFormat(i) : book.getDefaultFormat();
				CellFormat parent = f.isStyleRecord() ? f : f.getParent();
				writeXf(i, f, styleOf.containsKey(parent) ? styleOf.get(parent).intValue() : 0);
			}
			record(618);
			// the built-in styles the book keeps at the formats XLS names them by (BrtStyle: ixf, fBuiltIn, iStyBuiltIn, iLevel)
			int[] builtIn = { 0, 0, 16, 3, 17, 6, 18, 4, 19, 7, 20, 5 };
			String[] names = { "Normal", "Comma", "Comma [0]", "Currency", "Currency [0]", "Percent" };
			int named = 0;
			for (int k = 0; k < builtIn.length; k += 2)
				if (builtIn[k] < book.getXfCount() && book.getCellFormat(builtIn[k]) != null && book.getCellFormat(builtIn[k]).isStyleRecord())
					named++;
			begin(619);
			out.writeInt(named);
			end();
			for (int k = 0; k < builtIn.length; k += 2) {
				if (builtIn[k] >= book.getXfCount() || book.getCellFormat(builtIn[k]) == null || !book.getCellFormat(builtIn[k]).isStyleRecord())
					continue;
				begin(48);
				out.writeInt(styleXf[builtIn[k]]);
				out.writeShort((short) 1);
				out.writeByte((byte) builtIn[k + 1]);
				out.writeByte((byte) 0xff);
				out.writeUnicodeString(names[k / 2]);
				end();
			}
			record(620);
			// BrtBeginDXFs: the differential formats (BrtDXF: no new border, then XFProps: reserved, the properties)
			begin(505);
			out.writeInt(dxfs.size());
			end();
			for (CellFormat f : dxfs) {
				begin(507);
				out.writeShort((short) 0);
				out.writeShort((short) 0);
				properties(f).writeRecords(out);
				end();
			}
			record(506);
			// BrtBeginTableStyles: the count and the default styles, then each style (BrtBeginTableStyle: a pivot table's
			// and a table's, the count of its parts, its name) with its parts (BrtTableStyleElement: the part, its stripe, its dxf)
			if (!tableStyles.isEmpty()) {
				begin(508);
				out.writeInt(tableStyles.size());
				out.writeUnicodeString("TableStyleMedium2");
				out.writeUnicodeString("PivotStyleLight16");
				end();
				for (int s = 0; s < tableStyles.size(); s++) {
					TableStyle style = tableStyles.get(s);
					int[] ids = tableDxfs.get(s);
					int parts = 0;
					for (int id : ids)
						parts += id >= 0 ? 1 : 0;
					begin(511);
					out.writeShort((short) ((style.isPivot() ? 1 : 0) | 2));
					out.writeInt(parts);
					out.writeUnicodeString(style.getName());
					end();
					for (int i = 0; i < ids.length; i++) {
						if (ids[i] < 0)
							continue;
						begin(510);
						out.writeInt(com.selnotia.enums.TableStyleType.valueOf(style.getTypeName(i)).ordinal());
						out.writeInt(1);
						out.writeInt(ids[i]);
						end();
					}
					record(512);
				}
				record(509);
			}
			// the book's colours where it changed its palette (BrtBeginColorPalette, BrtBeginIndexedColors): red, green, blue of each
			com.selnotia.graphics.Palette palette = book.getPalette();
			if (palette.isModified()) {
				record(473);
				record(565);
				for (int i = 0; i < 64; i++) {
					begin(475);
					int rgb = palette.getColor(i);
					out.writeByte((byte) (rgb >> 16));
					out.writeByte((byte) (rgb >> 8));
					out.writeByte((byte) rgb);
					out.writeByte((byte) 0xff);
					end();
				}
				record(566);
				record(474);
			}
			record(279);
		}

		private void edge(int style, RGBColor c) {
			out.writeByte((byte) style);
			out.writeByte((byte) 0);
			color(c);
		}

		private void writeFont(FontProperties f) throws IOException {
			begin(43);
			out.writeShort((short) f.size);
			out.writeShort((short) ((f.italic ? 2 : 0) | (f.strikeout ? 8 : 0) | (f.outline ? 0x10 : 0) | (f.shadow ? 0x20 : 0)));
			out.writeShort((short) (f.bold ? 700 : 400));
			out.writeShort((short) (f.superscript ? 1 : f.subscript ? 2 : 0));
			out.writeByte((byte) (!f.underline ? 0 : Math.max(1, f.underlineStyle)));
			out.writeByte((byte) 0);
			out.writeByte((byte) f.charset);
			out.writeByte((byte) 0);
			int icv = f.getColor() != null ? f.getColor().getIndex()
					: f instanceof com.selnotia.draw.GraphicsContext && ((com.selnotia.draw.GraphicsContext) f).getForeground() != null
							? ((com.selnotia.draw.GraphicsContext) f).getForeground().getIndex() : 0;
			color(f.getColor() != null ? f.getColor() : new RGBColor(icv, book.getPalette().getColor(icv)));
			out.writeByte((byte) 0);
			out.writeUnicodeString(f.name != null ? f.name : FontProperties.DEFAULT_NAME);
			end();
		}

		/** An XF: the inverse of what XlsbReader reads (the groups as CellFormat.mergeFrom reads them). */
		private void writeXf(int i, CellFormat f, int parent) throws IOException {
			begin(47);
			out.writeShort((short) parent);
			FormatWriter nf = f.numberFormat != null ? f.numberFormat : f.border;
			out.writeShort((short) (nf != null ? nf.index : 0));
			out.writeShort((short) font[i]);
			out.writeShort((short) fill[i]);
			out.writeShort((short) border[i]);
			int kind = f.orientation == 91 ? 255 : f.orientation < 0 ? 90 - f.orientation : f.orientation;
			out.writeByte((byte) kind);
			out.writeByte((byte) f.getValueExtra());
			out.writeShort((short) ((f.getValueType() & 7) | (f.fontIndex & 7) << 3 | (f.hiddenRow || f.wrapText ? 0x40 : 0)
					| (f.shrinkToFit ? 0x100 : 0) | (f.merged ? 0x200 : 0) | (f.hAlign & 3) << 10 | (f.isLocked() ? 0x1000 : 0) | (f.hidden ? 0x2000 : 0)
					| (f.pivotButton ? 0x4000 : 0) | (f.isQuotePrefix() ? 0x8000 : 0)));
			out.writeByte((byte) ((f.applyNumberFormat ? 1 : 0) | (f.applyFont ? 2 : 0) | (f.applyAlignment ? 4 : 0) | (f.applyBorder ? 8 : 0)
					| (f.applyFill ? 0x10 : 0) | (f.applyProtection ? 0x20 : 0)));
			out.writeByte((byte) 0);
			end();
		}
	}
}
