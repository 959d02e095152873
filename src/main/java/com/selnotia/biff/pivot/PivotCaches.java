package com.selnotia.biff.pivot;

import com.selnotia.biff.BiffRecordWriter;
import com.selnotia.biff.ChartBook;
import com.selnotia.biff.XlsWriter;
import com.selnotia.chart.ref.ArrayValue;
import com.selnotia.chart.ref.CacheField;
import com.selnotia.chart.ref.FormulaValue;
import com.selnotia.draw.support.ValueHolder;
import com.selnotia.io.DirectoryEntry;
import com.selnotia.io.EntryStream;
import com.selnotia.pivot.SheetData;
import com.selnotia.sheet.CellSpan;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The pivot caches of a book as its XLS file keeps them: in the globals, for each cache its stream
 * (SXSTREAMID), its source type (SXVS, a range of a sheet) and its range (DCONREF); in the storage
 * _SX_DB_CUR of the compound file, a stream for each, named by its id in hex, with the cache's
 * header (SXDB, SXDBEX), its fields (SXFDB, SXFDBTYPE) with their items, and its records (SXDBB,
 * with the values of fields without items after it). Caches of a range alone are written.
 */
public class PivotCaches implements ChartBook {
	private final com.selnotia.sheet.Workbook book;
	private final ArrayList<SheetData> caches = new ArrayList<SheetData>();

	public PivotCaches(com.selnotia.sheet.Workbook book) {
		this.book = book;
	}

	public int count() {
		return caches.size();
	}

	/** Numbers the caches the file gets, as the views name them (indexOf). */
	public void flush() {
		caches.clear();
		for (int i = 0; i < book.getPivotCacheCount(); i++) {
			SheetData cache = book.getPivotCache(i);
			if (cache != null && cache.getValueKind() == 0 && cache.getFieldCount() > 0)
				caches.add(cache);
		}
	}

	/** The number of the cache in the file (iCache of SXVIEW), -1 for one it doesn't get. */
	public int indexOf(SheetData cache) {
		return caches.indexOf(cache);
	}

	public void writeRecords(XlsWriter out) throws Exception {
		DirectoryEntry storage = out.getStorage().createStorage("_SX_DB_CUR", 18);
		for (int i = 0; i < caches.size(); i++) {
			SheetData cache = caches.get(i);
			out.beginRecord(213);
			out.writeShort((short) (i + 1));
			out.endRecord();
			out.beginRecord(227);
			out.writeShort((short) 1);
			out.endRecord();
			CellSpan range = cache.getFormatInfo();
			out.beginRecord(81);
			out.writeRow(range.getFirstRow());
			out.writeRow(range.getLastRow());
			out.writeByte((byte) range.getFirstCol());
			out.writeByte((byte) range.getLastCol());
			// a sheet of the book: its name after the character 2
			String sheet = "\u0002" + cache.getTitle();
			out.writeShort((short) sheet.length());
			ValueHolder narrow = new ValueHolder();
			out.prepareString(sheet);
			out.writePreparedText(narrow);
			out.writePadding(Boolean.TRUE.equals(narrow.get()) ? 1 : 2);
			out.endRecord();
			EntryStream stream = storage.createStream(String.format("%04X", i + 1), 18);
			writeCache(cache, i + 1, new BiffRecordWriter(out.getBook(), stream, true, false, null));
			stream.close();
		}
	}

	private static void writeCache(SheetData cache, int id, BiffRecordWriter out) throws Exception {
		cache.removeAll();
		int fields = cache.getSourceFieldCount();
		int records = cache.getUsedValue();
		boolean indexed = false;
		out.beginRecord(198);
		out.writeInt(records);
		out.writeShort((short) id);
		// fSaveData, fEnableRefresh
		out.writeShort((short) ((cache.showFormulasFlag() ? 0x01 : 0) | 0x20));
		out.writeShort((short) 0x1FFF);
		out.writeShort((short) fields);
		out.writeShort((short) fields);
		out.writeShort((short) 0);
		out.writeShort((short) 1);
		out.writeString(cache.getUserName());
		out.endRecord();
		out.beginRecord(290);
		out.writeDouble(cache.getRefreshDate());
		out.writeInt(0);
		out.endRecord();
		for (int f = 0; f < fields; f++) {
			CacheField field = cache.getCellAt(f);
			int items = field.countValues();
			indexed |= items > 0;
			int flags = items > 0 ? 0x0001 | (items < 256 ? 0x0200 : 0) : 0;
			boolean dates = false;
			for (int i = 0; i < items; i++) {
				FormulaValue item = field.getItem(i);
				flags |= item.isNumber() ? 0x0120 : item.isDate() ? 0 : 0x0080;
				dates |= item.isDate();
			}
			out.beginRecord(199);
			out.writeShort((short) (flags | (dates ? 0x0800 : 0x0400)));
			out.writeShort((short) 0);
			out.writeShort((short) 0);
			out.writeShort((short) items);
			out.writeShort((short) 0);
			out.writeShort((short) 0);
			out.writeShort((short) items);
			out.writeString(field.getName());
			out.endRecord();
			out.beginRecord(443);
			out.writeShort((short) 0);
			out.endRecord();
			for (int i = 0; i < items; i++)
				writeValue(field.getItem(i), out);
		}
		for (int r = 0; r < records; r++) {
			if (indexed) {
				out.beginRecord(200);
				for (int f = 0; f < fields; f++) {
					CacheField field = cache.getCellAt(f);
					int index = field.countValues() > 0 ? field.getFixedValue(r).getIndex() : -1;
					if (index >= 0 && field.countValues() < 256)
						out.writeByte((byte) index);
					else if (index >= 0)
						out.writeShort((short) index);
				}
				out.endRecord();
			}
			for (int f = 0; f < fields; f++)
				if (cache.getCellAt(f).countValues() == 0)
					writeValue(cache.getCellAt(f).getFixedValue(r), out);
		}
		out.beginRecord(10);
		out.endRecord();
	}

	/** An item or a value of a record: SXNUM, SXSTRING, SXDTR, SXBOOL, SXERR or SXNIL. */
	private static void writeValue(FormulaValue value, BiffRecordWriter out) throws Exception {
		if (value.isNumber()) {
			out.beginRecord(201);
			out.writeDouble(value.getNumber());
		} else if (value.isString()) {
			out.beginRecord(205);
			out.writeString(value.getString());
		} else if (value.isDate()) {
			Calendar date = value.getDate();
			out.beginRecord(206);
			out.writeShort((short) date.get(Calendar.YEAR));
			out.writeShort((short) (date.get(Calendar.MONTH) + 1));
			out.writeByte((byte) date.get(Calendar.DAY_OF_MONTH));
			out.writeByte((byte) date.get(Calendar.HOUR_OF_DAY));
			out.writeByte((byte) date.get(Calendar.MINUTE));
			out.writeByte((byte) date.get(Calendar.SECOND));
		} else if (value.isBoolean()) {
			out.beginRecord(202);
			out.writeShort((short) (value.getBoolValue() ? 1 : 0));
		} else if (value.isError()) {
			out.beginRecord(203);
			out.writeShort((short) ((ArrayValue) value).getCode());
		} else
			out.beginRecord(207);
		out.endRecord();
	}
}
