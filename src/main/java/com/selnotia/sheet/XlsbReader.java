package com.selnotia.sheet;

import com.selnotia.biff.BookName;
import com.selnotia.biff.CellFormat;
import com.selnotia.biff.CellRange2;
import com.selnotia.biff.CellRecord;
import com.selnotia.biff.Evaluation;
import com.selnotia.biff.FormulaReader;
import com.selnotia.biff.RowNode;
import com.selnotia.biff.SheetData;
import com.selnotia.draw.BorderSet;
import com.selnotia.draw.GraphicsContext;
import com.selnotia.draw.RGBColor;
import com.selnotia.format.ColorRecord;
import com.selnotia.pkg.ZipPackage;
import com.selnotia.util.FormatWriter;
import com.selnotia.util.TextBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads a binary workbook package (XLSB), as AlternateWriter writes it, into the workbook of an
 * engine: the styles (number formats, fonts, fills, borders, cell formats, differential formats, custom table styles, the
 * palette), the shared
 * strings, the protection, sheets and defined names of the workbook part, and each worksheet part with its
 * columns, rows, cells (values, formats, formulas with their last values), protection, merged ranges, conditional formats,
 * data validations and tables.
 */
public class XlsbReader extends XmlReaderBase {
	private Workbook book;
	private FormulaReader formulas;
	private final HashMap<Integer, FormatWriter> numberFormats = new HashMap<Integer, FormatWriter>();
	private final ArrayList<GraphicsContext> fonts = new ArrayList<GraphicsContext>();
	private final ArrayList<CellFormat> fills = new ArrayList<CellFormat>();
	private final ArrayList<BorderSet> borders = new ArrayList<BorderSet>();
	/** The shared strings, each with the runs of its fonts where it has them. */
	private final ArrayList<TextBuffer> strings = new ArrayList<TextBuffer>();

	public XlsbReader(ZipPackage pkg, SheetEngine engine) {
		super(pkg, engine);
	}

	/** The package is a binary workbook: its main part is xl/workbook.bin. */
	public static boolean accepts(ZipPackage pkg) {
		return pkg.hasPart("xl/workbook.bin");
	}

	private BiffReader open(String path) throws IOException {
		InputStream in = pkg.open(path);
		if (in == null)
			return null;
		BiffReader r = new BiffReader(book, null);
		r.setInput(in);
		return r;
	}

	@Override
	public void read() throws IOException {
		book = engine.getWorkbook();
		book.beginLoad();
		formulas = book.getTokenVisitor().createFormulaReader(book, (short) 3);
		BiffReader r = open("xl/styles.bin");
		if (r != null)
			readStyles(r);
		r = open("xl/sharedStrings.bin");
		if (r != null)
			readStrings(r);
		readWorkbook(open("xl/workbook.bin"));
		new WorkbookReader2(pkg, engine).readDocumentProperties();
		// as the other readers end: blank cells dropped when the book reads none (setIgnoreEmptyCellsInParsing)
		book.finishLoad();
	}

	@Override
	public ThemeColorScheme getTheme() {
		return theme;
	}

	private ThemeColorScheme theme;

	@Override
	public TableStyleEntry getDxf(int dxfId) {
		return dxfId >= 0 && dxfId < dxfs.size() ? dxfs.get(dxfId) : null;
	}

	private final ArrayList<TableStyleEntry> dxfs = new ArrayList<TableStyleEntry>();

	@Override
	public com.selnotia.util.NumberFormat getNumFormat(int format) {
		FormatWriter f = numberFormat(format);
		return f instanceof com.selnotia.util.NumberFormat ? (com.selnotia.util.NumberFormat) f : null;
	}

	private FormatWriter numberFormat(int index) {
		FormatWriter f = numberFormats.get(Integer.valueOf(index));
		if (f == null) {
			f = new com.selnotia.util.NumberFormat(index, true);
			numberFormats.put(Integer.valueOf(index), f);
		}
		return f;
	}

	/** A BrtColor. */
	private RGBColor color(BiffReader r) throws IOException {
		int type = r.readUByte() >> 1;
		int index = r.readUByte();
		r.readShort();
		int red = r.readUByte(), green = r.readUByte(), blue = r.readUByte();
		r.readUByte();
		int rgb = red << 16 | green << 8 | blue;
		if (type == 1 && index == ColorRecord.AUTO_INDEX) // the system text colour: automatic
			return new ColorRecord(true);
		if (type == 1 || type == 0 && index != 0)
			return new RGBColor(index, book.getPalette().getColor(index));
		if (type == 2) {
			int slot = book.getPalette().nearestIndex(rgb, 0);
			return book.getPalette().getColor(slot) == rgb ? new RGBColor(slot, rgb) : new RGBColor(rgb | 0x1000000, rgb);
		}
		return new ColorRecord(true);
	}

	// ---- styles

	/**
	 * The style formats and cell formats of the styles part, and each cell format's style. The book keeps
	 * its formats, as the XLSX reader does: a cell format joins them when a cell, row or column names it, under
	 * the book's own style of the file's built-in style (Normal where it is no built-in one).
	 */
	private final ArrayList<CellFormat> styleXfs = new ArrayList<CellFormat>(), cellXfs = new ArrayList<CellFormat>();
	private final ArrayList<Integer> parents = new ArrayList<Integer>();
	private final HashMap<Integer, CellFormat> namedStyles = new HashMap<Integer, CellFormat>();

	private void readStyles(BiffReader r) throws IOException {
		boolean cellXfs = false, styleXfs = false;
		int id;
		int xf = 0, colors = 0;
		while ((id = r.nextRecord()) != -1) {
			switch (id) {
				case 44: {
					int index = r.readShort() & 0xffff;
					com.selnotia.util.NumberFormat f = new com.selnotia.util.NumberFormat(index, false);
					f.setFormatCode(r.readString());
					f.setLegacyNewIndex(index);
					numberFormats.put(Integer.valueOf(index), f);
					break;
				}
				case 43:
					readFont(r);
					break;
				case 45: {
					CellFormat f = new CellFormat();
					f.borderStyle = (byte) r.readInt();
					f.fillColor = color(r);
					f.borderColor = color(r);
					if (f.borderStyle == 0x28) { // a gradient: its style and variant as XlsxReader takes them from a gradientFill
						boolean path = r.readInt() == 1;
						int angle = (int) Math.round(r.readDouble()) % 360;
						double left = r.readDouble(), right = r.readDouble(), top = r.readDouble(), bottom = r.readDouble();
						f.borderStyle = 51;
						f.gradientName = path ? (left == 0.5 ? 6 : 5) : new int[] { 2, 3, 1, 4 }[angle % 180 / 45];
						f.gradientType = !path ? (angle < 180 ? 1 : 2) : left == 0.5 || left + right + top + bottom == 0 ? 1
								: left == 1 && top == 1 ? 4 : top == 1 ? 3 : 2;
					}
					fills.add(f);
					break;
				}
				case 46: {
					BorderSet b = new BorderSet();
					int flags = r.readUByte();
					b.diagDown = (flags & 1) != 0;
					b.diagUp = (flags & 2) != 0;
					b.topStyle = r.readUByte();
					r.readUByte();
					b.topColor = color(r);
					b.bottomStyle = r.readUByte();
					r.readUByte();
					b.bottomColor = color(r);
					b.leftStyle = r.readUByte();
					r.readUByte();
					b.leftColor = color(r);
					b.rightStyle = r.readUByte();
					r.readUByte();
					b.rightColor = color(r);
					b.diagStyle = r.readUByte();
					r.readUByte();
					b.diagColor = color(r);
					borders.add(b);
					break;
				}
				case 617:
					cellXfs = true;
					break;
				case 618:
					cellXfs = false;
					break;
				case 626:
					styleXfs = true;
					break;
				case 627:
					styleXfs = false;
					break;
				case 47:
					if (cellXfs)
						readXf(r, xf++);
					else if (styleXfs)
						readXf(r, -1);
					break;
				case 507:
					dxfs.add(readDxf(r));
					break;
				case 511: // BrtBeginTableStyle: a custom table style, a pivot table's or not, the count of its parts, its name
					tableStyle = new TableStyle();
					tableStyle.setPivot((r.readShort() & 1) != 0);
					tableStyle.setCount(r.readInt());
					tableStyle.setName(r.readString());
					tableStylePart = 0;
					break;
				case 510: { // BrtTableStyleElement: a part of the style, its stripe and its differential format
					int type = r.readInt();
					r.readInt();
					if (tableStyle != null && tableStylePart < tableStyle.getElementCount() && type < com.selnotia.enums.TableStyleType.values().length)
						tableStyle.setElement(tableStylePart++, com.selnotia.enums.TableStyleType.values()[type].name(), getDxf(r.readInt()), 0);
					break;
				}
				case 512: // BrtEndTableStyle: the style is the book's, by its name
					book.dataMap.put(tableStyle.getName(), tableStyle);
					break;
				case 475: // BrtIndexedColor: the book's colour of the next slot of its palette
					if (colors < 64)
						book.getTable().setColor(colors++, r.readUByte() << 16 | r.readUByte() << 8 | r.readUByte());
					break;
				case 48: {
					// BrtStyle: a built-in style takes the book's format of that style, as XLS numbers it
					int ixf = r.readInt();
					int grbit = r.readShort();
					int builtIn = r.readUByte();
					int slot = (grbit & 1) != 0 && builtIn < 8 ? new int[] { 0, -1, -1, 16, 18, 20, 17, 19 }[builtIn] : -1;
					if (slot >= 0 && slot < book.getXfCount() && book.getCellFormat(slot) != null && book.getCellFormat(slot).isStyleRecord()
							&& ixf < this.styleXfs.size()) {
						book.getCellFormat(slot).copy(this.styleXfs.get(ixf), (com.selnotia.core.BookContext) null);
						namedStyles.put(Integer.valueOf(ixf), book.getCellFormat(slot));
					}
					break;
				}
				default:
					break;
			}
		}
		r.close();
		// the first font is the book's default font, as the XLSX reader takes it
		if (!fonts.isEmpty())
			book.setDefaultFont(fonts.get(0).name, fonts.get(0).size);
		for (int i = 0; i < this.cellXfs.size(); i++) {
			CellFormat style = namedStyles.get(parents.get(i));
			this.cellXfs.get(i).setParent(style != null ? style : book.getCellFormat(0));
		}
	}

	/** A colour as a differential format keeps it: automatic, or an RGB value with its nearest palette slot. */
	private ColorRecord record(RGBColor c) {
		return c instanceof ColorRecord ? (ColorRecord) c : new ColorRecord(c.getRGB(), book.getPalette().nearestIndex(c.getRGB(), 8));
	}

	/**
	 * A BrtDXF (no new border, reserved, then its properties, as AlternateWriter writes them through
	 * StyleProperties) into the parts of a differential format it sets, as XlsxReader's loadDxf reads a dxf: the font's
	 * styles and colour, the fill (a solid one's background colour is its colour), the borders and the number format (by
	 * its code, else by its id).
	 */
	private TableStyleEntry readDxf(BiffReader r) throws IOException {
		TableStyleEntry e = new TableStyleEntry(engine.getActiveSheet());
		r.readShort();
		r.readShort();
		for (int n = r.readShort() & 0xffff; n > 0; n--) {
			// each property read from its type and size on to the end its size gives (the next one's start)
			int start = r.position, type = r.readShort() & 0xffff, end = start + (r.readShort() & 0xffff);
			e.fontSet |= type == 5 || type >= 25 && type <= 29;
			e.fontStyleSet |= type == 25 || type == 28;
			e.borderSet |= type >= 6 && type <= 9;
			if (type == 0) {
				e.setFillSet(true);
				e.setPatternSet(true);
				e.setPattern((byte) r.readUByte());
			} else if (type == 1 || type == 2 && e.getPattern() == 1) {
				e.setFgColorSet(true);
				e.setFgColor(record(color(r)));
			} else if (type == 2) {
				e.setBgColorSet(true);
				e.setBgColor(record(color(r)));
			} else if (type == 5) {
				e.setColorSet(true);
				e.setFontColor(record(color(r)));
			} else if (type >= 6 && type <= 9) {
				ColorRecord c = record(color(r));
				byte style = (byte) r.readShort();
				TableStyleEntry.Borders b = e.getBorderInfo();
				if (type == 6) {
					e.setTopSet(true);
					b.topStyle = style;
					b.topColor = c;
				} else if (type == 7) {
					e.setBottomSet(true);
					b.bottomStyle = style;
					b.bottomColor = c;
				} else if (type == 8) {
					e.setLeftSet(true);
					b.leftStyle = style;
					b.leftColor = c;
				} else {
					e.setRightSet(true);
					b.rightStyle = style;
					b.rightColor = c;
				}
			} else if (type == 25) {
				e.setBoldSet(true);
				e.setBold(r.readShort() >= 700);
			} else if (type == 26) {
				e.setUnderlineSet(true);
				e.setUnderline(r.readShort());
			} else if (type == 28) {
				e.setItalicSet(true);
				e.setItalic(r.readUByte() != 0);
			} else if (type == 29) {
				e.setStrikeSet(true);
				e.setStrike(r.readUByte() != 0);
			} else if (type == 38) { // the number format's code, the book's format of it as XlsxReader takes it
				com.selnotia.core.CellNumberFormat code = new com.selnotia.core.CellNumberFormat(0, false);
				code.setFormatCode(r.readChars(null, 0, r.readShort()).toString());
				e.setNumFmtSet(true);
				e.setNumFmt(book.internFormat(code));
			} else if (type == 41 && e.numFmt == null) { // its id alone: the format of the styles part
				e.setNumFmtSet(true);
				e.setNumFmt(getNumFormat(r.readShort() & 0xffff));
			}
			r.skipBytes(end - r.position);
		}
		return e;
	}

	/** The custom table style being read, and the number of its parts read. */
	private TableStyle tableStyle;
	private int tableStylePart;

	private void readFont(BiffReader r) throws IOException {
		GraphicsContext f = new GraphicsContext();
		f.size = r.readShort() & 0xffff;
		int flags = r.readShort();
		f.italic = (flags & 2) != 0;
		f.strikeout = (flags & 8) != 0;
		f.outline = (flags & 0x10) != 0;
		f.shadow = (flags & 0x20) != 0;
		f.bold = (r.readShort() & 0xffff) >= 700;
		int script = r.readShort();
		f.superscript = script == 1;
		f.subscript = script == 2;
		int uls = r.readUByte();
		f.underline = uls != 0;
		f.underlineStyle = uls;
		r.readUByte();
		f.charset = r.readUByte();
		r.readUByte();
		RGBColor c = color(r);
		f.setColor(c instanceof ColorRecord ? (ColorRecord) c : new ColorRecord(c.getIndex()));
		f.setForeground(c);
		r.readUByte();
		f.name = r.readString();
		fonts.add(f);
	}

	/** A BrtXF of the cell formats (a style format's for an index below 0): the inverse of AlternateWriter's. */
	private void readXf(BiffReader r, int index) throws IOException {
		CellFormat f = new CellFormat();
		int parent = r.readShort() & 0xffff;
		int fmt = r.readShort() & 0xffff;
		int font = r.readShort() & 0xffff;
		int fill = r.readShort() & 0xffff;
		int border = r.readShort() & 0xffff;
		int trot = r.readUByte();
		int indent = r.readUByte();
		int flags = r.readShort() & 0xffff;
		int groups = r.readUByte();
		f.border = numberFormat(fmt);
		if (f.border instanceof com.selnotia.util.NumberFormat)
			f.numberFormat = (com.selnotia.util.NumberFormat) f.border;
		f.styleInfo = font < fonts.size() ? fonts.get(font) : fonts.isEmpty() ? null : fonts.get(0);
		if (fill < fills.size()) {
			CellFormat fl = fills.get(fill);
			f.borderStyle = fl.borderStyle;
			f.fillColor = fl.fillColor;
			f.borderColor = fl.borderColor;
			f.gradientName = fl.gradientName;
			f.gradientType = fl.gradientType;
		}
		if (border < borders.size())
			f.extraProps.copyFrom(borders.get(border));
		f.orientation = (short) (trot == 255 ? 91 : trot > 90 ? 90 - trot : trot);
		f.setValueExtra(indent);
		f.setValueType((short) (flags & 7));
		f.fontIndex = (short) (flags >> 3 & 7);
		f.hiddenRow = (flags & 0x40) != 0;
		f.wrapText = f.hiddenRow;
		f.shrinkToFit = (flags & 0x100) != 0;
		f.merged = (flags & 0x200) != 0;
		f.hAlign = (short) (flags >> 10 & 3);
		f.frozen = f.locked = (flags & 0x1000) != 0;
		f.hidden = (flags & 0x2000) != 0;
		f.pivotButton = (flags & 0x4000) != 0;
		f.setQuotePrefix((flags & 0x8000) != 0);
		f.applyNumberFormat = (groups & 1) != 0;
		f.applyFont = (groups & 2) != 0;
		f.applyAlignment = (groups & 4) != 0;
		f.applyBorder = (groups & 8) != 0;
		f.applyFill = (groups & 0x10) != 0;
		f.applyProtection = (groups & 0x20) != 0;
		f.setStyleRecord(index < 0);
		if (index < 0) {
			styleXfs.add(f);
			return;
		}
		f.setLegacyNewIndex(index);
		cellXfs.add(f);
		parents.add(Integer.valueOf(parent));
	}

	private void readStrings(BiffReader r) throws IOException {
		int id;
		while ((id = r.nextRecord()) != -1) {
			if (id == 19) {
				int flags = r.readUByte();
				TextBuffer s = new TextBuffer(r.readString());
				// a rich text's runs (StrRun: first character, font of the styles part)
				for (int k = 0, n = (flags & 1) != 0 ? r.readInt() : 0; k < n; k++) {
					if (s.paragraphs == null)
						s.paragraphs = new com.selnotia.format.ParagraphMarks();
					int start = r.readShort() & 0xffff, font = r.readShort() & 0xffff;
					if (font < fonts.size())
						s.paragraphs.addFont(fonts.get(font), start);
				}
				strings.add(s);
			}
		}
		r.close();
	}

	// ---- the workbook part

	private void readWorkbook(BiffReader r) throws IOException {
		ArrayList<String> names = new ArrayList<String>(), relIds = new ArrayList<String>();
		ArrayList<Integer> states = new ArrayList<Integer>();
		ArrayList<byte[]> nameRecords = new ArrayList<byte[]>();
		int active = 0;
		// the book's protection, set once its sheets are made and read
		int protection = 0;
		int id;
		while ((id = r.nextRecord()) != -1) {
			switch (id) {
				case 153:
					r.readInt();
					r.readInt();
					String code = r.readString();
					if (code.length() > 0)
						book.codeName = code;
					break;
				case 158:
					for (int i = 0; i < 6; i++)
						r.readInt();
					active = r.readInt();
					int shown = r.readUByte();
					book.getWindowInfo().horizontalScroll = shown >> 3 & 1;
					book.getWindowInfo().verticalScroll = shown >> 4 & 1;
					book.getWindowInfo().options = shown >> 5 & 1;
					break;
				case 156:
					states.add(Integer.valueOf(r.readInt()));
					r.readInt();
					relIds.add(r.readString());
					names.add(r.readString());
					break;
				case 39:
					nameRecords.add(r.readBytes(r.available()));
					break;
				case 357: // BrtSupSelf: the book itself
				case 358: // BrtSupSame
					supBooks.add(Integer.valueOf(0));
					supNames.add(new ArrayList<String>());
					break;
				case 355: // BrtSupBookSrc: another book, by the relationship to its external link part
					supLinks.put(Integer.valueOf(supBooks.size()), r.readString());
					supBooks.add(Integer.valueOf(2));
					supNames.add(new ArrayList<String>());
					break;
				case 667: // BrtSupAddin: the add-in functions
					supBooks.add(Integer.valueOf(1));
					supNames.add(new ArrayList<String>());
					break;
				case 361: // BrtPlaceholderName: a function of the add-ins above
					if (!supNames.isEmpty())
						supNames.get(supNames.size() - 1).add(r.readString());
					break;
				case 362: { // BrtExternSheet: the sheet ranges of the books above
					int n = r.readInt();
					for (int i = 0; i < 3 * n; i++)
						externSheets.add(Integer.valueOf(r.readInt()));
					break;
				}
				case 534: { // BrtBookProtection: the password hash, that of revisions, then the structure and the windows locked
					book.windowOptionValue = r.readShort();
					r.readShort();
					int flags = r.readShort();
					protection = ((flags & 1) != 0 ? 0x80000000 : 0) | ((flags & 2) != 0 ? 0x40000000 : 0);
					break;
				}
				case 386: // BrtBeginPivotCacheID: a pivot cache's id and the relationship to its definition
					cacheIds.add(Integer.valueOf(r.readInt()));
					cacheRelIds.add(r.readString());
					break;
				case 157: {
					r.readInt();
					book.autoCalc = r.readInt() != 0;
					book.calcCount = r.readInt();
					book.delta = r.readDouble();
					r.readInt();
					int flags = r.readShort();
					book.iterate = (flags & 4) != 0;
					book.precisionFlag = (flags & 8) == 0;
					book.recalcBeforeSave = (flags & 0x20) != 0;
					// into the book's settings now: a calculation while the sheets are read stores the book's over these
					book.loadCalcSettings();
					break;
				}
				default:
					break;
			}
		}
		r.close();
		engine.setSheetCount(names.size());
		// each sheet's part by its relationship, whose type tells a chart sheet, as the XLSX reader takes it
		java.util.Hashtable rels = DrawingPartWriter.readRelationships(pkg, "/xl/_rels/workbook.bin.rels");
		String[] parts = new String[names.size()];
		for (int i = 0; i < names.size(); i++) {
			SheetModel sheet = book.getSheet(i);
			sheet.setSheetName(names.get(i), false, false);
			((SheetData) sheet).outlineLevel = states.get(i).intValue() & 3;
			com.selnotia.opc.Relationship rel = (com.selnotia.opc.Relationship) rels.get(relIds.get(i));
			parts[i] = rel != null ? joinPath("xl/", rel.getTarget()) : "xl/worksheets/sheet" + (i + 1) + ".bin";
			if (rel != null && rel.getType().endsWith("/chartsheet"))
				sheet.setSheetType((short) 1);
		}
		readLinks(rels);
		readNames(nameRecords);
		readPivotCaches(rels);
		for (int i = 0; i < names.size(); i++) {
			engine.setActiveSheet(i);
			sheetRels = "/" + relsPathOf(parts[i]);
			linkRels = DrawingPartWriter.readRelationships(pkg, sheetRels);
			BiffReader s = open(parts[i]);
			if (s != null) {
				readSheet(s, book.getSheet(i));
				readPivotTables(book.getSheet(i));
			}
		}
		engine.setActiveSheet(active < names.size() ? active : 0);
		if (protection != 0) {
			book.useWindowOptions = true;
			book.setFlags(book.getFlags() | protection);
		}
	}

	/** The pivot caches the workbook part lists (BrtBeginPivotCacheID): their ids and relationships, in order. */
	private final ArrayList<Integer> cacheIds = new ArrayList<Integer>();
	private final ArrayList<String> cacheRelIds = new ArrayList<String>();
	/** The book's pivot caches read, by their ids, which the pivot tables name them by. */
	private com.selnotia.pivot.PivotCacheReader2 caches;
	/** The reader the binary pivot readers read through: the book's, with this reader's formats. */
	private WorkbookReader pivotContext;

	/**
	 * The pivot caches of the book, as AlternateWriter writes them and the XLSX reader reads them: each
	 * definition part (with its records part) read by PivotCacheReader2 into a cache of the book, kept
	 * under its id; a cache it cannot read is dropped.
	 */
	private void readPivotCaches(java.util.Hashtable rels) throws IOException {
		pivotContext = new WorkbookReader2(pkg, engine) {
			public TableStyleEntry getDxf(int dxfId) {
				return XlsbReader.this.getDxf(dxfId);
			}

			public com.selnotia.util.NumberFormat getNumberFormat(int format) {
				return XlsbReader.this.getNumFormat(format);
			}
		};
		caches = new com.selnotia.pivot.PivotCacheReader2(book, pivotContext);
		for (int i = 0; i < cacheIds.size(); i++) {
			com.selnotia.opc.Relationship rel = (com.selnotia.opc.Relationship) rels.get(cacheRelIds.get(i));
			if (rel == null)
				continue;
			String part = joinPath("xl/", rel.getTarget());
			com.selnotia.opc.Relationships partRels = new com.selnotia.opc.Relationships();
			// none for a definition saved without its records
			java.util.Hashtable found = DrawingPartWriter.readRelationships(pkg, "/" + relsPathOf(part));
			for (Object o : found != null ? found.values() : new java.util.ArrayList<Object>())
				partRels.add(((com.selnotia.opc.Relationship) o).getId(), (com.selnotia.opc.Relationship) o);
			com.selnotia.pivot.SheetData cache = book.getChartConfig();
			cache.cachedIndex = cacheIds.get(i);
			try {
				if (caches.readPivotCache(cache, partRels, pkg, "/" + part) != null)
					caches.register(cacheIds.get(i).intValue(), cache);
				else
					book.removePivotCache(cache);
			} catch (com.selnotia.core.BookException e) {
				throw new IOException(e);
			}
		}
	}

	/** The pivot tables of the sheet being read, each a part its relationships name, on the caches read. */
	private void readPivotTables(SheetModel model) throws IOException {
		// none for a sheet without relationships
		java.util.Hashtable rels = DrawingPartWriter.readRelationships(pkg, sheetRels);
		for (Object o : rels != null ? rels.values() : new java.util.ArrayList<Object>()) {
			com.selnotia.opc.Relationship rel = (com.selnotia.opc.Relationship) o;
			if (!rel.getType().endsWith("/pivotTable"))
				continue;
			try {
				new com.selnotia.sheet.pivot.PivotTableReader(pivotContext, model, caches).readPivotTable(model.createPivotRange(), pkg,
						"/" + joinPath("xl/worksheets/", rel.getTarget()));
			} catch (com.selnotia.core.BookException e) {
				throw new IOException(e);
			}
		}
	}

	/** The books (0 the book itself, 1 the add-ins, 2 another book) of the link table, in order. */
	private final ArrayList<Integer> supBooks = new ArrayList<Integer>();
	/** The relationship ids of the external link parts of the other books, by their place among the books. */
	private final HashMap<Integer, String> supLinks = new HashMap<Integer, String>();
	/** The names of each of those books (the functions of the add-ins), in order. */
	private final ArrayList<ArrayList<String>> supNames = new ArrayList<ArrayList<String>>();
	/** The entries of BrtExternSheet: book, first sheet and last sheet of each. */
	private final ArrayList<Integer> externSheets = new ArrayList<Integer>();

	/** Binds the link table the formulas' 3-D references point into, once the sheets are made. */
	private void readLinks(java.util.Hashtable rels) throws IOException {
		book.getTokenVisitor().refreshSheets();
		for (int i = 0; i < supBooks.size(); i++) {
			int kind = supBooks.get(i).intValue();
			if (kind == 2) {
				readExternalLink(rels, supLinks.get(Integer.valueOf(i)));
				continue;
			}
			formulas.addExternSheet(kind == 0, kind == 1, kind == 0 ? book.getName() : null, null);
			for (String name : supNames.get(i))
				formulas.addDefinedName(name, false, 0);
		}
		int n = externSheets.size() / 3;
		for (int i = 0; i < n; i++)
			formulas.addReference(n, i, externSheets.get(3 * i).intValue(), externSheets.get(3 * i + 1).intValue(),
					externSheets.get(3 * i + 2).intValue());
	}

	/**
	 * Another book of the link table from its external link part: its path (BrtBeginSupBook names the
	 * relationship to it) and the names of its sheets (BrtSupTabs), as the XLS reader takes a SUPBOOK.
	 */
	private void readExternalLink(java.util.Hashtable rels, String relId) throws IOException {
		com.selnotia.opc.Relationship rel = (com.selnotia.opc.Relationship) rels.get(relId);
		String part = rel != null ? joinPath("xl/", rel.getTarget()) : null;
		BiffReader r = part != null ? open(part) : null;
		String path = "";
		ArrayList<String> names = new ArrayList<String>();
		int id;
		while (r != null && (id = r.nextRecord()) != -1) {
			if (id == 360 && r.readShort() == 0) {
				rel = (com.selnotia.opc.Relationship) DrawingPartWriter.readRelationships(pkg, "/" + relsPathOf(part)).get(r.readString());
				if (rel != null)
					path = rel.getTarget();
			}
			else if (id == 359)
				for (int n = r.readInt(), i = 0; i < n; i++)
					names.add(r.readString());
		}
		if (r != null)
			r.close();
		formulas.addExternSheet(false, false, path, names.toArray(new String[names.size()]));
		book.externalTable.add(new com.selnotia.biff.BiffBook.External(path));
	}

	private static int u32(byte[] b, int p) {
		return (b[p] & 0xff) | (b[p + 1] & 0xff) << 8 | (b[p + 2] & 0xff) << 16 | (b[p + 3] & 0xff) << 24;
	}

	/** The BrtName records: all names are defined first, so that formulas can refer to any. */
	private void readNames(ArrayList<byte[]> records) {
		BookName[] defined = new BookName[records.size()];
		int[] at = new int[records.size()];
		for (int i = 0; i < records.size(); i++) {
			byte[] b = records.get(i);
			int flags = u32(b, 0);
			int itab = u32(b, 5);
			int len = u32(b, 9);
			StringBuilder n = new StringBuilder();
			for (int k = 0; k < len; k++)
				n.append((char) ((b[13 + 2 * k] & 0xff) | (b[14 + 2 * k] & 0xff) << 8));
			BookName name = book.defineName(n.toString(), itab, null);
			name.hidden = (flags & 1) != 0;
			name.function = (flags & 2) != 0;
			name.procedure = (flags & 4) != 0;
			name.macro = (flags & 8) != 0;
			name.complex = (flags & 0x10) != 0;
			name.builtIn = (flags & 0x20) != 0;
			name.functionGroup = flags >> 6 & 0x1ff;
			name.shortcutKey = b[4];
			defined[i] = name;
			at[i] = 13 + 2 * len;
		}
		for (int i = 0; i < defined.length; i++) {
			byte[] b = records.get(i);
			int cce = u32(b, at[i]);
			if (cce > 0)
				defined[i].setFormula(formulas.compileTokens(b, at[i] + 4, cce, b.length - at[i] - 4, null, 0, 0, 0x4000 | 0x2000));
		}
	}

	// ---- a worksheet part

	private CellFormat format(int ixfe) {
		if (ixfe >= 0 && ixfe < cellXfs.size())
			cellXfs.set(ixfe, book.internStyle(cellXfs.get(ixfe)));
		return ixfe >= 0 && ixfe < cellXfs.size() ? cellXfs.get(ixfe) : book.getDefaultFormat();
	}

	private void readSheet(BiffReader r, SheetModel model) throws IOException {
		SheetData sheet = model;
		arrays.clear();
		int row = 0;
		int id;
		while ((id = r.nextRecord()) != -1) {
			switch (id) {
				case 60: {
					int first = r.readInt(), last = r.readInt();
					int width = r.readInt();
					int ixfe = r.readInt();
					int flags = r.readShort();
					if (last >= 16383)
						last = SheetData.MAX_COL;
					for (RowNode n = sheet.columns.isolate(first, last); n != null && n.getFirst() <= last; n = n.next) {
						n.size = width;
						n.format = format(ixfe);
						n.hidden = (flags & 1) != 0;
						n.level = flags >> 8 & 7;
						n.collapsed = (flags & 0x1000) != 0;
						n.isDefault = false;
					}
					sheet.columns.merge();
					break;
				}
				case 137: { // BrtBeginWsView: what the window shows, the view type, its top left cell and zoom
					int flags = r.readShort();
					int type = r.readInt();
					int top = r.readInt(), left = r.readInt();
					r.readInt();
					int zoom = r.readShort();
					r.readShort();
					r.readShort();
					int layoutZoom = r.readShort();
					SheetView v = model.getDefaultView();
					v.setViewOptions((flags & 2) != 0, (flags & 4) != 0, (flags & 8) != 0, false, (flags & 0x10) != 0, true, (flags & 0x20) != 0,
							(flags & 0x100) != 0, false, (flags & 0x40) != 0, top, left, null);
					if (zoom > 0)
						v.setZoomScale((short) zoom, null);
					if (type == 1)
						v.setPageBreakView(true, true);
					else if (type == 2 || layoutZoom > 0 && layoutZoom != 100)
						v.setLayoutZoom((short) layoutZoom, type == 2);
					break;
				}
				case 151: { // BrtPane: the splits, the bottom right pane's top left cell, the active pane, frozen
					double xSplit = r.readDouble(), ySplit = r.readDouble();
					int top = r.readInt(), left = r.readInt(), active = r.readInt();
					boolean frozen = (r.readUByte() & 1) != 0;
					SheetView v = model.getDefaultView();
					// a frozen pane's split counts the columns and rows shown from the view's top left cell
					v.setPane(frozen, frozen, (int) xSplit + (frozen && xSplit > 0 ? v.firstVisibleCol : 0),
							(int) ySplit + (frozen && ySplit > 0 ? v.firstVisibleRow : 0), top, left, active);
					break;
				}
				case 152: { // BrtSel: a pane's selection, its active cell and ranges
					com.selnotia.biff.Selection sel = model.getDefaultView().selectionAt(r.readInt());
					int activeRow = r.readInt(), activeCol = r.readInt();
					r.readInt();
					sel.clear();
					for (int i = r.readInt(); i > 0; i--) {
						int r1 = r.readInt(), r2 = r.readInt();
						sel.selectBounds(r1, r.readInt(), r2, r.readInt());
					}
					sel.setActiveCell(activeRow, activeCol);
					break;
				}
				case 0: {
					row = r.readInt();
					int ixfe = r.readInt();
					int height = r.readShort() & 0xffff;
					int flags = r.readShort() & 0xffff;
					RowNode n = sheet.rows.isolate(row, row);
					n.size = height;
					n.level = flags >> 8 & 7;
					n.collapsed = (flags & 0x800) != 0;
					n.hidden = (flags & 0x1000) != 0;
					n.autoHeight = (flags & 0x2000) == 0;
					if ((flags & 0x4000) != 0)
						n.format = format(ixfe);
					n.isDefault = false;
					if (n.level > sheet.rows.maxLevel)
						sheet.rows.maxLevel = n.level;
					sheet.rows.merge();
					break;
				}
				case 1:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
					readCell(r, id, sheet, row);
					break;
				case 535: { // BrtSheetProtection: the password hash, the sheet locked, then a field a kind of change allowed
					sheet.passwordHash = r.readShort();
					sheet.protectedSheet = r.readInt() != 0;
					// the kinds in the order of the bits of the flags that allow them
					int flags = 0;
					for (int bit = 0; bit < 15; bit++)
						if (r.readInt() != 0)
							flags |= 1 << bit;
					sheet.protectionFlags = flags;
					break;
				}
				case 161: { // BrtBeginAFilter: the range of the sheet's auto filter, put on the sheet; its columns follow
					int r1 = r.readInt(), r2 = r.readInt(), c1 = r.readInt(), c2 = r.readInt();
					filter = model.getFilterManager().getAutoFilter();
					filter.setArea(r1, c1, r2, c2);
					filter.apply();
					break;
				}
				case 163: // BrtBeginFilterColumn: the column by its place in the range
					filterColumn = filter.getCell(r.readInt());
					break;
				case 170: { // BrtTop10Filter: top (bit 0) or bottom, percent (bit 1), how many, the value they begin at
					int flags = r.readInt(), count = r.readInt();
					filterColumn.setNumericCriteria(String.valueOf(r.readDouble()), (flags & 1) != 0, (flags & 2) != 0, count);
					break;
				}
				case 172: // BrtBeginCustomFilters: both criteria must hold, or either
					filterAnd = r.readInt() != 0;
					filterOps = new int[2];
					filterValues = new String[2];
					filterCount = 0;
					break;
				case 174: { // BrtCustomFilter: the kind of value (4 a number, 6 a text, 12 and 14 the blanks, non-blanks), the operator, the value
					int vts = r.readUByte();
					filterOps[filterCount] = r.readUByte();
					double number = vts == 4 ? r.readDouble() : 0;
					filterValues[filterCount++] = vts == 6 ? r.readString()
							: vts == 4 ? (number == (long) number ? String.valueOf((long) number) : String.valueOf(number)) : null;
					break;
				}
				case 173: // BrtEndCustomFilters
					filterColumn.setCriteriaOps(filterOps[0], filterOps[1], filterValues[0], filterValues[1], filterAnd);
					break;
				case 162: // BrtEndAFilter: the rows the criteria don't match are hidden again (putting the filter on showed them)
					filter.reapply();
					break;
				case 176: {
					int r1 = r.readInt(), r2 = r.readInt(), c1 = r.readInt(), c2 = r.readInt();
					sheet.addMerge(new CellRange2(r1, c1, r2, c2));
					break;
				}
				case 426:
					readArrayFormula(r, sheet);
					break;
				case 461: { // BrtBeginConditionalFormatting: the count of rules, a pivot table's or not, the ranges
					r.readInt();
					r.readInt();
					cfRanges = r.readRanges();
					cfRules.clear();
					break;
				}
				case 463:
					readConditionRule(r, model);
					break;
				case 462: { // BrtEndConditionalFormatting: the rules by priority, a group of their own on the ranges
					ConditionalFormat[] rules = cfRules.toArray(new ConditionalFormat[cfRules.size()]);
					java.util.Arrays.sort(rules, (a, b) -> Integer.compare(a.priority, b.priority));
					model.applyConditionalFormats(rules, cfRanges.toArray(new CellRect[cfRanges.size()]));
					break;
				}
				case 64:
					readValidation(r, model);
					break;
				case 661: { // BrtListPart: a table, by the relationship to its part
					Object rel = DrawingPartWriter.readRelationships(pkg, sheetRels).get(r.readString());
					if (rel instanceof com.selnotia.opc.Relationship)
						readTable(open(joinPath("xl/worksheets/", ((com.selnotia.opc.Relationship) rel).getTarget())), model);
					break;
				}
				case 550: // BrtDrawing, BrtLegacyDrawing: the drawing parts of the sheet, as XLSX has them
				case 551: {
					Object rel = DrawingPartWriter.readRelationships(pkg, sheetRels).get(r.readString());
					if (rel instanceof com.selnotia.opc.Relationship && id == 550)
						DrawingLoader.load(pkg, model, ((com.selnotia.opc.Relationship) rel).getTarget());
					else if (rel instanceof com.selnotia.opc.Relationship)
						DrawingLoader.load(pkg, model, ((com.selnotia.opc.Relationship) rel).getTarget(), true);
					if (id == 551)
						readComments(model);
					break;
				}
				case 494: { // BrtHLink: the cells, the relationship of a link out of the book, the location in it, tool tip and text shown
					int r1 = r.readInt(), r2 = r.readInt(), c1 = r.readInt(), c2 = r.readInt();
					// a sheet whose links all stay in the book has no relationships part
					String relId = r.readString();
					Object rel = linkRels != null ? linkRels.get(relId) : null;
					String location = r.readString(), tip = r.readString(), display = r.readString(), address = location;
					int type = 0;
					if (rel instanceof com.selnotia.opc.Relationship) {
						// the kind of link by its target, as XLSX gives it
						// the place in the file or page, which the spreadsheet keeps apart from it, after a # (as XlsxReader reads it)
						address = ((com.selnotia.opc.Relationship) rel).getTarget() + (location.length() > 0 ? "#" + location : "");
						type = address.startsWith("file:///") ? 3 : !address.startsWith("mailto:") && address.indexOf("://") < 0 ? 4 : 1;
						address = (type == 3 ? address.substring(8) : address).replace("%20", " ");
						// a drive's or a share's path follows the third slash (file:///C:/a), one from the root keeps it (file:///tmp/a)
						address = type != 3 || address.indexOf(':') == 1 || address.startsWith("\\") ? address : "/" + address;
						// a share's path (\\server\share) is a network link
						type = type == 3 && address.startsWith("\\\\") ? 5 : type;
					}
					com.selnotia.sheet.cell.Hyperlink link = model.addHyperlink(r1, c1, r2, c2, address, type,
							tip.length() > 0 ? tip : null, false, false);
					link.setDisplayText(display.length() > 0 ? display : null);
					break;
				}
				case 147: { // BrtWsProp: the outlines' sums below and right, fit to pages, the tab's colour (automatic: none)
					int flags = r.readShort();
					model.getPrintInfo().setFitToPage((flags & 0x100) != 0);
					model.setRowOutlineSummary((flags & 0x40) != 0);
					model.setColOutlineSummary((flags & 0x80) != 0);
					r.readUByte();
					RGBColor tab = color(r);
					if (!(tab instanceof ColorRecord))
						sheet.setTabColor(tab);
					break;
				}
				case 392: // BrtBeginRwBrk, BrtBeginColBrk: the breaks that follow
				case 394:
					breaks = id == 392 ? model.getPrintInfo().getRowBreaks() : model.getPrintInfo().getColBreaks();
					break;
				case 396:
					breaks.add(r.readInt());
					break;
				case 476:
				case 477:
				case 478:
				case 479:
				case 652: // BrtCsPageSetup: a chart sheet's
					readPageSetup(r, id, model.getPrintInfo());
					break;
				default:
					break;
			}
		}
		r.close();
	}

	private com.selnotia.biff.PageBreakList breaks;

	/** The ranges and the rules read so far of the conditional format being read. */
	private ArrayList<CellRect> cfRanges = new ArrayList<CellRect>();
	private final ArrayList<ConditionalFormat> cfRules = new ArrayList<ConditionalFormat>();

	/**
	 * A BrtBeginCFRule, as AlternateWriter writes it: its type, template, differential format, priority, operator, reserved
	 * fields, stop if true, the sizes of its formulas, a text, then the formulas (each as a cell's: the length of its tokens,
	 * the tokens, the length of their array constants and those) for the first cell of the ranges.
	 */
	private void readConditionRule(BiffReader r, SheetModel model) throws IOException {
		ConditionalFormat c = new ConditionalFormat(model);
		c.setType((short) r.readInt());
		r.readInt();
		c.setFormat(getDxf(r.readInt()));
		c.priority = r.readInt();
		int operator = r.readInt();
		if (c.getType() == 1)
			c.setOperator((short) operator);
		r.readInt();
		r.readInt();
		c.stopIfTrue = (r.readShort() & 1) != 0;
		int size1 = r.readInt(), size2 = r.readInt();
		r.readInt();
		r.readString();
		byte[] b = r.readBytes(r.available());
		int row = cfRanges.isEmpty() ? 0 : cfRanges.get(0).getFirstRow(), col = cfRanges.isEmpty() ? 0 : cfRanges.get(0).getFirstCol();
		if (size1 > 0)
			c.operand1 = new com.selnotia.biff.FormatCondition.Operand(formulas.compileTokens(b, 4, u32(b, 0), b.length - 4, model, row, col, 0x2000));
		if (size2 > 0)
			c.operand2 = new com.selnotia.biff.FormatCondition.Operand(formulas.compileTokens(b, size1 + 4, u32(b, size1), b.length - size1 - 4, model,
					row, col, 0x2000));
		cfRules.add(c);
	}

	/**
	 * A BrtDVal: its options as the XLS record has them, its ranges, its error title and text, its prompt title and text,
	 * then its two formulas (each the length of its tokens, the tokens, the length of their array constants and those),
	 * read for the first cell of its ranges.
	 */
	private void readValidation(BiffReader r, SheetModel model) throws IOException {
		DataValidation v = new DataValidation(model);
		v.setFlags(r.readInt());
		for (CellRect range : r.readRanges())
			v.addRange(range);
		String[] texts = { r.readString(), r.readString(), r.readString(), r.readString() };
		for (int i = 0; i < 4; i++)
			texts[i] = texts[i].length() > 0 ? texts[i] : null;
		v.setErrorTitle(texts[0]);
		v.setErrorText(texts[1]);
		v.setPromptTitle(texts[2]);
		v.setPromptText(texts[3]);
		byte[] b = r.readBytes(r.available());
		int row = v.getRangeCount() > 0 ? v.getRange(0).getFirstRow() : 0, col = v.getRangeCount() > 0 ? v.getRange(0).getFirstCol() : 0;
		for (int at = 0, i = 0; i < 2; i++) {
			int cce = u32(b, at);
			Evaluation f = cce > 0 ? formulas.compileTokens(b, at + 4, cce, b.length - at - 4, model, row, col, 0x2000) : null;
			if (i == 0)
				v.formula1 = f;
			else
				v.formula2 = f;
			at += 8 + cce + u32(b, at + 4 + cce);
		}
		model.addDataValidation(v);
	}

	/**
	 * A table part, as TableWriter.writeTableRecord writes it, into a table of the sheet, as XlsxReader reads a table part:
	 * its range, id, names and total row (BrtBeginList), its columns by position (BrtBeginListCol: id, the function of the
	 * total row, its name and the total row's label) and its style with its stripes (BrtTableStyleClient).
	 */
	private void readTable(BiffReader r, SheetModel model) throws IOException {
		SheetTable table = null;
		int column = 0;
		for (int id; r != null && (id = r.nextRecord()) != -1;) {
			if (id == 343) {
				int r1 = r.readInt(), r2 = r.readInt(), c1 = r.readInt(), c2 = r.readInt();
				r.readInt();
				int index = r.readInt();
				r.readInt();
				int totals = r.readInt(), flags = r.readInt();
				for (int i = 0; i < 7; i++)
					r.readInt();
				String name = r.readString(), display = r.readString();
				table = model.getPivotFields().addTable(name.length() > 0 ? name : display, new CellRange(r1, c1, r2, c2, model));
				book.getHeaderList().add(table.getName());
				table.setIndex(index);
				table.setDisplayName(display);
				table.setTotalRowCount(totals);
				table.setShowTotals((flags & 1) != 0 && totals == 0);
				table.setRowOffset((flags & 8) != 0 ? 1 : 0);
			} else if (id == 347 && table != null && column < table.getColumns().size()) {
				TableColumn2 c = (TableColumn2) table.getColumns().get(column++);
				c.setId(r.readInt());
				int function = r.readInt();
				if (function > 0 && function < com.selnotia.biff.TotalFunction.values().length)
					c.setTotalsRowFunction(com.selnotia.biff.TotalFunction.values()[function].toString());
				for (int i = 0; i < 4; i++)
					r.readInt();
				r.readString();
				String name = r.readString(), label = r.readString();
				if (name.length() > 0)
					c.setName(name);
				c.setTotalsRowLabel(label.length() > 0 ? label : null);
			} else if (id == 513 && table != null) {
				int flags = r.readShort();
				String style = r.readString();
				if (com.selnotia.enums.TableBuiltInStyles.contains(style))
					table.setTableBuiltInStyles(com.selnotia.enums.TableBuiltInStyles.valueOf(style));
				else
					table.setTableCustomStyle(style);
				table.setRowStripes((flags & 4) != 0);
				table.setHeaderRowVisible((flags & 8) != 0);
			}
		}
		if (r != null)
			r.close();
	}

	/** The auto filter being read, its column, and the criteria of the column read so far. */
	private com.selnotia.sheet.filter.AutoFilterImpl filter;
	private com.selnotia.rangeops.AutoFilter filterColumn;
	private int[] filterOps;
	private String[] filterValues;
	private int filterCount;
	private boolean filterAnd;

	/** The print options, margins, page setup and header and footer of a sheet. */
	private void readPageSetup(BiffReader r, int id, com.selnotia.biff.PrintInfo info) throws IOException {
		if (id == 477) {
			int flags = r.readShort();
			info.setHorizontalCentering((flags & 1) != 0);
			info.setVerticalCentering((flags & 2) != 0);
			info.setHeadingPrinting((flags & 4) != 0);
			info.setGridPrinting((flags & 8) != 0);
		} else if (id == 476) {
			info.setMarginLeft(r.readDouble());
			info.setMarginRight(r.readDouble());
			info.setMarginTop(r.readDouble());
			info.setMarginBottom(r.readDouble());
			info.setHeaderMargin(r.readDouble());
			info.setFooterMargin(r.readDouble());
		} else if (id == 478) {
			int paper = r.readInt(), scale = r.readInt();
			r.readInt();
			r.readInt();
			int copies = r.readInt(), first = r.readInt(), wide = r.readInt(), tall = r.readInt();
			int flags = r.readShort();
			// the scale is kept beside fitting to pages (BrtWsProp, read before this)
			boolean fit = info.isFitToPage();
			if (paper >= 1 && paper <= com.selnotia.print.PageSetup.PAPER_MAX)
				info.setPaperSize(paper);
			if (scale >= 10 && scale <= 400)
				info.setPrintScale(scale);
			info.setCopies(Math.max(1, copies));
			info.setFitPages(wide, tall);
			info.setFitToPage(fit);
			info.setPageOrder((flags & 1) != 0 ? 1 : 0);
			info.setLandscape((flags & 2) != 0);
			info.setMonochrome((flags & 8) != 0);
			info.setFirstPage(first);
			info.setAutoFirstPage((flags & 0x80) == 0);
		} else if (id == 652) { // paper, resolution, copies, first page, then landscape (0x01), no colour (0x04), first page given (0x10)
			int paper = r.readInt();
			r.readInt();
			r.readInt();
			int copies = r.readInt(), first = r.readShort(), flags = r.readShort();
			if (paper >= 1 && paper <= com.selnotia.print.PageSetup.PAPER_MAX)
				info.setPaperSize(paper);
			info.setCopies(Math.max(1, copies));
			info.setLandscape((flags & 1) != 0);
			info.setMonochrome((flags & 4) != 0);
			info.setFirstPage(first);
			info.setAutoFirstPage((flags & 0x10) == 0);
		} else {
			r.readShort();
			info.setHeaderText(r.readString());
			info.setFooterText(r.readString());
		}
	}

	/** The relationships part of the sheet being read. */
	private String sheetRels;
	/** Its relationships, read once for the sheet's links (null where it has none). */
	private java.util.Hashtable linkRels;

	/**
	 * The comments part of a sheet (its authors, then each comment's cell, author and text) into
	 * the comments its VML drawing made on the sheet.
	 */
	private void readComments(SheetModel model) throws IOException {
		for (Object o : DrawingPartWriter.readRelationships(pkg, sheetRels).values()) {
			com.selnotia.opc.Relationship rel = (com.selnotia.opc.Relationship) o;
			BiffReader r = rel.getType().endsWith("/comments") ? open(XmlReaderBase.joinPath("xl/worksheets/", rel.getTarget())) : null;
			ArrayList<String> authors = new ArrayList<String>();
			com.selnotia.picture.LabelShape comment = null;
			for (int id; r != null && (id = r.nextRecord()) != -1;) {
				if (id == 632)
					authors.add(r.readString());
				else if (id == 635) {
					int author = r.readInt(), row = r.readInt();
					r.readInt();
					int col = r.readInt();
					comment = null;
					for (int i = 0; i < model.getObjectPainter().size(); i++) {
						com.selnotia.shape.Shape shape = model.getObjectPainter().get(i);
						if (shape instanceof com.selnotia.picture.LabelShape && shape.groupIndex == 4
								&& ((com.selnotia.picture.LabelShape) shape).getRow() == row
								&& ((com.selnotia.picture.LabelShape) shape).getColumn() == col)
							comment = (com.selnotia.picture.LabelShape) shape;
					}
					if (comment != null && author >= 0 && author < authors.size())
						comment.setAuthor(authors.get(author));
				}
				else if (id == 637 && comment != null) {
					int flags = r.readUByte();
					comment.setText(r.readString());
					// its runs (StrRun: first character, font of the styles part), as a shared string's
					com.selnotia.format.ParagraphMarks runs = new com.selnotia.format.ParagraphMarks();
					for (int k = 0, n = (flags & 1) != 0 ? r.readInt() : 0; k < n; k++) {
						int start = r.readShort() & 0xffff, font = r.readShort() & 0xffff;
						if (font < fonts.size())
							runs.addFont(fonts.get(font), start);
					}
					if (runs.count() > 0)
						comment.textFrame.getTextBody().setParagraphMarks(runs);
				}
			}
			if (r != null)
				r.close();
		}
	}

	/** The array formulas of the sheet read so far. */
	private final ArrayList<Evaluation> arrays = new ArrayList<Evaluation>();
	/** The first cell of an array formula, waiting for its BrtArrFmla: row, column, format, value, type and flags. */
	private Object[] arrayCell;

	private Evaluation arrayAt(int row, int col) {
		for (Evaluation f : arrays)
			if (row >= f.getRow() && row <= f.getEndRow() && col >= f.getColumn() && col <= f.getEndColumn())
				return f;
		return null;
	}

	/** A BrtArrFmla: the formula of a range, given after the record of its first cell. */
	private void readArrayFormula(BiffReader r, SheetData sheet) throws IOException {
		int r1 = r.readInt(), r2 = r.readInt(), c1 = r.readInt(), c2 = r.readInt();
		r.readUByte();
		int cce = r.readInt();
		byte[] rest = r.readBytes(r.available());
		Evaluation f = formulas.compileTokens(rest, 0, cce, rest.length, sheet, r1, c1, 0x4000 | 0x2000);
		if (f instanceof com.selnotia.formula.AddinState)
			((com.selnotia.formula.AddinState) f).setBounds(null, r1, c1, r2, c2);
		arrays.add(f);
		Object[] w = arrayCell;
		arrayCell = null;
		if (w != null && ((Integer) w[0]).intValue() == r1 && ((Integer) w[1]).intValue() == c1) {
			int kind = ((Integer) w[5]).intValue();
			setFormulaCell(sheet, r1, c1, f, (CellFormat) w[2], kind >> 8, (TextBuffer) w[3], ((Double) w[4]).doubleValue(),
					kind & 0xff, ((Integer) w[6]).intValue());
		}
	}

	/** A formula cell with its last value: text (id 8), a number (9), a boolean (10) or an error. */
	private void setFormulaCell(SheetData sheet, int row, int col, Evaluation f, CellFormat fmt, int id, TextBuffer text,
			double number, int flag, int grbit) {
		CellRecord cell = sheet.setFormula(row, col, f, fmt);
		if (cell == null)
			return;
		if (id == 8)
			cell.setText(text);
		else if (id == 9)
			cell.setNumber(number);
		else if (id == 10)
			cell.setBoolean(flag != 0);
		else
			cell.setError(com.selnotia.util.MatrixCell.errorFromBiff(flag));
		if ((grbit & 1) != 0)
			cell.flags |= CellRecord.RECALC;
	}

	private void readCell(BiffReader r, int id, SheetData sheet, int row) throws IOException {
		int col = r.readInt();
		int style = r.readUByte() | r.readUByte() << 8 | r.readUByte() << 16;
		r.readUByte();
		CellFormat fmt = format(style);
		if (id >= 8) {
			TextBuffer text = null;
			double number = 0;
			int flag = 0;
			switch (id) {
				case 8:
					text = new TextBuffer(r.readString());
					break;
				case 9:
					number = r.readDouble();
					break;
				default:
					flag = r.readUByte();
					break;
			}
			int grbit = r.readShort();
			int cce = r.readInt();
			byte[] rest = r.readBytes(r.available());
			Evaluation f;
			if (cce == 5 && rest[0] == 1) { // PtgExp: a cell of an array formula
				f = arrayAt(row, col);
				if (f == null) { // its first cell: the BrtArrFmla of the range follows
					arrayCell = new Object[] {Integer.valueOf(row), Integer.valueOf(col), fmt, text, Double.valueOf(number),
							Integer.valueOf(id << 8 | flag), Integer.valueOf(grbit)};
					return;
				}
			}
			else
				f = formulas.compileTokens(rest, 0, cce, rest.length, sheet, row, col, 0x2000);
			setFormulaCell(sheet, row, col, f, fmt, id, text, number, flag, grbit);
			return;
		}
		CellRecord cell = sheet.createCell(row, col);
		cell.format = fmt;
		switch (id) {
			case 3:
				cell.setError(com.selnotia.util.MatrixCell.errorFromBiff(r.readUByte()));
				break;
			case 4:
				cell.setBoolean(r.readUByte() != 0);
				break;
			case 5:
				cell.setNumber(r.readDouble());
				break;
			case 6:
				cell.setText(new TextBuffer(r.readString()));
				break;
			case 7: {
				int isst = r.readInt();
				TextBuffer text = isst >= 0 && isst < strings.size() ? strings.get(isst) : new TextBuffer("");
				cell.setText(text);
				if (cell instanceof Cell) // the runs of a rich text, which the sheet's cell keeps beside its text
					((Cell) cell).setMarks(text.paragraphs);
				break;
			}
			default:
				break;
		}
	}
}
