package com.selnotia.pivot;

import com.selnotia.biff.BiffReader;
import com.selnotia.chart.ref.CacheField;
import com.selnotia.chart.ref.ChartSeriesValue;
import com.selnotia.chart.ref.FormulaTokenList;
import com.selnotia.chart.ref.FormulaValue;
import com.selnotia.core.ArrayFormula;
import com.selnotia.core.BookException;
import com.selnotia.io.DirectoryEntry;
import com.selnotia.sheet.CellSpan;
import com.selnotia.sheet.SheetModel;
import com.selnotia.sheet.Workbook;
import com.selnotia.util.TextBuffer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Reads the pivot tables of an XLS (BIFF8) file into the book's pivot model, as PivotCaches and
 * PivotWriter write them and as PivotCacheReader and PivotTableReader read them from XLSX: the
 * caches the globals list (SXSTREAMID, DCONREF: a range of a sheet) from their streams in the
 * storage _SX_DB_CUR, then the views of the sheets (SXVIEW and the records of its fields, axes,
 * page and data fields), which are made live once the whole file is read.
 */
public class BiffPivotReader {
	private final Workbook book;
	private final TextBuffer text = new TextBuffer();
	/** The caches the globals list, in order: their streams, their source ranges (null for another source). */
	private final ArrayList<Integer> streams = new ArrayList<Integer>();
	private final ArrayList<String> sheets = new ArrayList<String>();
	private final ArrayList<CellSpan> ranges = new ArrayList<CellSpan>();
	private final ArrayList<SheetData> caches = new ArrayList<SheetData>();
	private final ArrayList<SheetImpl> views = new ArrayList<SheetImpl>();
	// the view being read, its field being read, the fields read and the fields of its axes
	private SheetImpl view;
	private FormulaTokenList field;
	private int fields;
	private int rowFields;
	private int colFields;

	public BiffPivotReader(Workbook book) {
		this.book = book;
	}

	/** A pivot record of the globals (sheet null) or of a sheet. */
	public void readRecord(int id, BiffReader in, SheetModel sheet) throws IOException, BookException {
		switch (id) {
			case 213: // SXSTREAMID
				streams.add(Integer.valueOf(in.readShort() & 0xffff));
				sheets.add(null);
				ranges.add(null);
				break;
			case 81: { // DCONREF: the range of a sheet of the book (its name after the character 2)
				int row1 = in.readShort() & 0xffff, row2 = in.readShort() & 0xffff;
				int col1 = in.readUnsignedByte(), col2 = in.readUnsignedByte();
				in.readChars(text, in.readShort() & 0xffff, null);
				if (!streams.isEmpty() && text.length() > 0 && text.charAt(0) == 2) {
					sheets.set(sheets.size() - 1, text.toString().substring(1));
					ranges.set(ranges.size() - 1, new CellSpan(row1, col1, row2, col2));
				}
				break;
			}
			case 176:
				readView(in, sheet);
				break;
			case 177:
				readField(in);
				break;
			case 178: // SXVI: an item of the field
				if (field != null) {
					int type = in.readShort(), flags = in.readShort(), index = in.readShort();
					String name = readName(in);
					PivotItem item = field.appendToken(type, type == 0 ? index : -1);
					item.setHidden((flags & 1) != 0);
					item.setShowDetails((flags & 2) == 0);
					item.setFormula((flags & 8) != 0);
					item.setMissing((flags & 16) != 0);
					if (name != null)
						item.setName(name);
				}
				break;
			case 256: // SXVDEX: the settings of the field
				if (field != null) {
					int flags = in.readInt();
					field.setShowAll((flags & 1) != 0);
					field.setDragToRow((flags & 2) != 0);
					field.setDragToCol((flags & 4) != 0);
					field.setDragToPage((flags & 8) != 0);
					field.setDragOff((flags & 0x10) != 0);
					field.setDragToData((flags & 0x20) == 0);
					field.setSortType((flags & 0x200) == 0 ? 0 : (flags & 0x400) != 0 ? 1 : 2);
					field.setOutline((flags & 0x200000) != 0);
					field.setInsertBlankRow((flags & 0x400000) != 0);
					field.setSubtotalTop((flags & 0x800000) != 0);
				}
				break;
			case 180: // SXIVD: the row fields, then the column fields, the data slot as -2
				if (view != null) {
					PivotAxis axis = rowFields > 0 ? view.rowBlock() : view.colBlock();
					int count = rowFields > 0 ? rowFields : colFields;
					rowFields = 0;
					for (int i = 0; i < count; i++) {
						int index = in.readShort();
						axis.add(index == -2 ? view.getDataEntry() : view.getCellAt(index));
					}
				}
				break;
			case 182: // SXPI: the page fields, each after its item shown (0x7FFD all)
				while (view != null && in.available() >= 6) {
					int item = in.readShort();
					FormulaTokenList page = view.getCellAt(in.readShort());
					in.skip(2);
					view.getPageFields().add(page);
					if (item != 0x7FFD)
						page.setItem(item);
				}
				break;
			case 197: // SXDI
				if (view != null) {
					ChartSeriesValue data = view.getDataItems().create(view.getCellAt(in.readShort()));
					data.setSubtotal(in.readShort());
					short showAs = in.readShort();
					int baseField = in.readShort(), baseItem = in.readShort();
					int format = in.readShort() & 0xffff;
					if (format != 0 && in instanceof com.selnotia.biff.XlsReader)
						data.setNumberFormat(((com.selnotia.biff.XlsReader) in).numberFormat(format));
					String name = readName(in);
					if (showAs != 0) {
						data.setShowDataAs(showAs);
						data.setBaseField(baseField);
						data.setBaseItem(baseItem == 0x7FFB ? -1 : baseItem == 0x7FFC ? -2 : baseItem);
					}
					if (name != null)
						data.setName(new ArrayFormula(name));
				}
				break;
			case 241: // SXEX: drill down, the error and empty captions and whether they show
				if (view != null) {
					in.skip(2);
					int error = in.readShort() & 0xffff, missing = in.readShort() & 0xffff;
					in.skip(8);
					int flags = in.readInt();
					in.skip(6);
					view.setShowDrill((flags & 0x20000) != 0);
					view.setShowError((flags & 0x200000) != 0);
					view.setShowMissing((flags & 0x400000) != 0);
					if (error != 0xffff) {
						in.readChars(text, error, null);
						view.setErrorCaption(text.toString());
					}
					if (missing != 0xffff) {
						in.readChars(text, missing, null);
						view.setMissingCaption(text.toString());
					}
				}
				break;
			default:
				break;
		}
	}

	/** SXVIEW: a pivot table of the sheet, its place, its cache and its layout. */
	private void readView(BiffReader in, SheetModel sheet) throws IOException {
		int[] v = new int[21];
		for (int i = 0; i < v.length; i++)
			v[i] = in.readShort() & 0xffff;
		int captionLength = in.readShort() & 0xffff;
		in.readChars(text, v[20], null);
		String name = text.toString();
		in.readChars(text, captionLength, null);
		view = null;
		field = null;
		SheetData cache = v[7] < caches.size() ? caches.get(v[7]) : null;
		if (cache == null || sheet == null)
			return;
		view = sheet.createPivotRange();
		view.setCache(cache);
		view.setName(name);
		// Data, the word for data the file is written with when the table names it none
		if (!text.toString().equals("Data"))
			view.setDataCaption(text.toString());
		view.setSourceRange(new CellSpan(v[0], v[2], v[1], v[3]));
		view.setFirstHeaderRow(v[4] - v[0]);
		view.setFirstDataRow(v[5] - v[0]);
		view.setFirstDataCol(v[6] - v[2]);
		view.setDataOnRows(v[9] == 1);
		view.setRowGrandTotals((v[18] & 1) != 0);
		view.setColGrandTotals((v[18] & 2) != 0);
		fields = 0;
		rowFields = v[12];
		colFields = v[13];
		views.add(view);
	}

	/** SXVD: the next field of the view, its axes, subtotals and name. */
	private void readField(BiffReader in) throws IOException {
		field = view != null && fields++ < view.cellCount() ? view.nextField() : null;
		if (field == null)
			return;
		int axis = in.readShort();
		in.skip(2);
		int functions = in.readShort();
		in.skip(2);
		String name = readName(in);
		field.setAxis((short) (axis & 7));
		field.setDataField((axis & 8) != 0);
		// the automatic subtotal first: a function's subtotal makes the subtotals custom
		field.setDefaultSubtotal((functions & 1) != 0);
		field.setSumSubtotal((functions & 2) != 0);
		field.setCountASubtotal((functions & 4) != 0);
		field.setAvgSubtotal((functions & 8) != 0);
		field.setMaxSubtotal((functions & 0x10) != 0);
		field.setMinSubtotal((functions & 0x20) != 0);
		field.setProductSubtotal((functions & 0x40) != 0);
		field.setCountSubtotal((functions & 0x80) != 0);
		field.setStdDevSubtotal((functions & 0x100) != 0);
		field.setStdDevPSubtotal((functions & 0x200) != 0);
		field.setVarSubtotal((functions & 0x400) != 0);
		field.setVarPSubtotal((functions & 0x800) != 0);
		if (name != null)
			field.setName(name);
	}

	/** A name with its length before it, null for the length 0xFFFF. */
	private String readName(BiffReader in) throws IOException {
		int length = in.readShort() & 0xffff;
		if (length == 0xFFFF)
			return null;
		in.readChars(text, length, null);
		return text.toString();
	}

	/**
	 * The caches of the globals of a range, read from their streams in the storage of the file; a
	 * cache whose stream the file lacks is left out, and so are the views of it.
	 */
	public void readCaches(DirectoryEntry storage) throws IOException {
		DirectoryEntry dir = storage != null && storage.hasEntry("_SX_DB_CUR") ? storage.openStorage("_SX_DB_CUR", 16) : null;
		for (int i = 0; i < streams.size(); i++) {
			String stream = String.format("%04X", streams.get(i));
			SheetData cache = null;
			if (dir != null && ranges.get(i) != null && dir.hasEntry(stream)) {
				cache = book.getChartConfig();
				cache.applyFormatted(sheets.get(i), ranges.get(i));
				readCache(cache, new BiffReader(book, dir.openStream(stream, 16)));
			}
			caches.add(cache);
		}
	}

	/** A cache stream: the header (SXDB, SXDBEX), the fields (SXFDB) with their items, the records. */
	private void readCache(SheetData cache, BiffReader in) throws IOException {
		// the fields whose records give the indexes of their items (in one byte or two), and the others
		ArrayList<CacheField> indexed = new ArrayList<CacheField>();
		ArrayList<Boolean> narrow = new ArrayList<Boolean>();
		ArrayList<CacheField> others = new ArrayList<CacheField>();
		CacheField cacheField = null;
		int items = 0;
		int next = 0;
		int id;
		while ((id = in.nextRecord()) != -1 && id != 10) {
			switch (id) {
				case 198: // SXDB
					cache.setRowCount(in.readInt());
					in.skip(2);
					cache.setShowFormulas((in.readShort() & 1) != 0);
					break;
				case 290: // SXDBEX: when the cache was refreshed
					cache.setZoom(in.readDouble());
					break;
				case 199: { // SXFDB
					int flags = in.readShort();
					in.skip(10);
					items = in.readShort() & 0xffff;
					in.readText(text);
					cacheField = cache.addCell(text.toString(), false);
					cache.setColumnCount(cache.getFieldCount());
					if (items > 0) {
						indexed.add(cacheField);
						narrow.add(Boolean.valueOf((flags & 0x200) != 0));
					} else
						others.add(cacheField);
					break;
				}
				case 200: // SXDBB: a record, the items of the fields that have them
					for (int f = 0; f < indexed.size(); f++) {
						int index = narrow.get(f).booleanValue() ? in.readUnsignedByte() : in.readShort() & 0xffff;
						indexed.get(f).lockValue(indexed.get(f).getLoadedValue(index));
					}
					next = 0;
					break;
				case 201:
				case 202:
				case 203:
				case 204:
				case 205:
				case 206:
				case 207:
					if (items > 0) {
						readValue(cacheField, id, in);
						if (--items == 0) {
							cacheField.finishLoad();
							cacheField.refreshFlags();
						}
					} else if (!others.isEmpty()) {
						CacheField f = others.get(next);
						next = (next + 1) % others.size();
						f.lockValue(readValue(f, id, in));
					}
					break;
				default:
					break;
			}
		}
		cache.finishAll();
	}

	/** SXNUM, SXBOOL, SXERR, SXINT, SXSTRING, SXDTR or SXNIL: a value of the field. */
	private FormulaValue readValue(CacheField f, int id, BiffReader in) throws IOException {
		switch (id) {
			case 201:
				return f.numberValue(in.readDouble());
			case 202:
				return f.booleanValue(in.readShort() != 0);
			case 203:
				return f.errorValue(in.readShort());
			case 204:
				return f.numberValue(in.readShort());
			case 205:
				in.readText(text);
				return f.referenceValue(text.toString());
			case 206: {
				int year = in.readShort(), month = in.readShort();
				Calendar date = Calendar.getInstance();
				date.clear();
				date.set(year, month - 1, in.readByte(), in.readByte(), in.readByte(), in.readByte());
				return f.dateValue(date);
			}
			default:
				return f.emptyValue();
		}
	}

	/** Makes the views read live, their sheets and caches being read. */
	public void finish() throws BookException {
		for (SheetImpl table : views)
			table.activate();
	}
}
