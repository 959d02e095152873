package com.selnotia.biff.pivot;

import com.selnotia.biff.ChartBook;
import com.selnotia.biff.XlsWriter;
import com.selnotia.chart.ref.ChartSeriesValue;
import com.selnotia.chart.ref.FormulaTokenList;
import com.selnotia.pivot.PivotAxis;
import com.selnotia.pivot.PivotHandle;
import com.selnotia.pivot.PivotItem;
import com.selnotia.pivot.SheetImpl;
import com.selnotia.sheet.CellRect;

import java.util.ArrayList;

/**
 * Writes the pivot tables of an XLS file: the pivot caches of the book in its globals, and for
 * each pivot table of a sheet its view (SXVIEW), a field record for each field (SXVD) with the
 * axis it lies on, its items (SXVI) and settings (SXVDEX), the row and column fields in order
 * (SXIVD), the page fields (SXPI), the data fields (SXDI) and the view's settings (SXEX).
 */
public class PivotWriter {
	private final XlsWriter out;

	public PivotWriter(XlsWriter out) {
		this.out = out;
	}

	/** The pivot caches of the book. */
	public void write() throws Exception {
		out.getBook().getChartBook().writeRecords(out);
	}

	/**
	 * The view of a pivot table of the sheet being written, over the fields of its cache's source;
	 * none for a table whose cache the file doesn't keep.
	 */
	public void write(PivotHandle handle) throws Exception {
		SheetImpl table = SheetImpl.fromHandle(handle);
		ChartBook caches = out.getBook().getChartBook();
		int cache = caches instanceof PivotCaches ? ((PivotCaches) caches).indexOf(table.getCache()) : -1;
		if (cache < 0)
			return;
		table.reindexCells();
		int fields = table.getCache().getSourceFieldCount();
		int[] rows = indexes(table.rowBlock(), fields);
		int[] cols = indexes(table.colBlock(), fields);
		ArrayList<FormulaTokenList> pages = new ArrayList<FormulaTokenList>();
		for (int i = 0; i < table.getPageFields().size(); i++)
			if (((FormulaTokenList) table.getPageFields().componentAt(i)).getFieldIndex() < fields)
				pages.add((FormulaTokenList) table.getPageFields().componentAt(i));
		ArrayList<ChartSeriesValue> data = new ArrayList<ChartSeriesValue>();
		for (int i = 0; i < table.getDataItems().size(); i++)
			if (table.getDataItems().getDataItem(i).getFieldIndex() < fields)
				data.add(table.getDataItems().getDataItem(i));
		CellRect at = handle.getLocation();
		String name = table.getName() != null ? table.getName().toString() : "";
		String caption = table.getDataCaptionText() != null ? table.getDataCaptionText() : "Data";
		out.beginRecord(176);
		out.writeRow(at.getFirstRow());
		out.writeRow(at.getLastRow());
		out.writeColumn(at.getFirstCol());
		out.writeColumn(at.getLastCol());
		out.writeRow(at.getFirstRow() + table.getFirstHeaderRow());
		out.writeRow(at.getFirstRow() + table.getFirstDataRow());
		out.writeColumn(at.getFirstCol() + Math.max(table.getFirstDataCol(), 0));
		out.writeShort((short) cache);
		out.writeShort((short) 0);
		out.writeShort((short) (table.isDataOnRows() ? 1 : 2));
		out.writeShort((short) -1);
		out.writeShort((short) fields);
		out.writeShort((short) rows.length);
		out.writeShort((short) cols.length);
		out.writeShort((short) pages.size());
		out.writeShort((short) data.size());
		out.writeShort((short) 0);
		out.writeShort((short) 0);
		out.writeShort((short) (0x000C | (table.isRowGrandTotals() ? 1 : 0) | (table.isColGrandTotals() ? 2 : 0)));
		out.writeShort((short) 1);
		out.writeShort((short) name.length());
		out.writeShort((short) caption.length());
		out.prepareString(name);
		out.writePreparedText(null);
		out.prepareString(caption);
		out.writePreparedText(null);
		out.endRecord();
		for (int i = 0; i < fields; i++) {
			FormulaTokenList f = table.getField(i);
			f.prepare();
			boolean[] subtotals = {f.isDefaultSubtotal(), f.isSumSubtotal(), f.isCountASubtotal(), f.isAvgSubtotal(),
					f.isMaxSubtotal(), f.isMinSubtotal(), f.isProductSubtotal(), f.isCountSubtotal(), f.isStdDevSubtotal(),
					f.isStdDevPSubtotal(), f.isVarSubtotal(), f.isVarPSubtotal()};
			int functions = 0;
			for (int k = 0; k < subtotals.length; k++)
				functions |= subtotals[k] ? 1 << k : 0;
			out.beginRecord(177);
			out.writeShort((short) (f.getAxis() & 7 | (f.isDataField() ? 8 : 0)));
			out.writeShort((short) Integer.bitCount(functions));
			out.writeShort((short) functions);
			out.writeShort((short) f.getTokenListSize());
			writeName(f.getName());
			out.endRecord();
			for (int k = 0; k < f.getTokenListSize(); k++) {
				PivotItem item = f.getTokenAtIndex(k);
				out.beginRecord(178);
				out.writeShort((short) item.getItemType());
				out.writeShort((short) ((item.isHidden() ? 1 : 0) | (item.isShowDetails() ? 0 : 2) | (item.isFormula() ? 8 : 0)
						| (item.isMissing() ? 16 : 0)));
				out.writeShort((short) item.getIndex());
				writeName(item.getCustomName());
				out.endRecord();
			}
			int sort = f.getSortType();
			out.beginRecord(256);
			out.writeInt((f.isShowAll() ? 1 : 0) | (f.isDragToRow() ? 2 : 0) | (f.isDragToCol() ? 4 : 0) | (f.isDragToPage() ? 8 : 0)
					| (f.isDragOff() ? 0x10 : 0) | (f.isDragToData() ? 0 : 0x20) | (sort != 0 ? 0x200 : 0) | (sort == 1 ? 0x400 : 0)
					| (f.isOutline() ? 0x200000 : 0) | (f.isInsertBlankRow() ? 0x400000 : 0) | (f.isSubtotalTop() ? 0x800000 : 0));
			out.writeShort((short) -1);
			out.writeShort((short) -1);
			out.writeShort((short) 0);
			out.writeShort((short) -1);
			out.writePadding(8);
			out.endRecord();
		}
		for (int[] axis : new int[][] {rows, cols}) {
			if (axis.length == 0)
				continue;
			out.beginRecord(180);
			for (int i = 0; i < axis.length; i++)
				out.writeShort((short) axis[i]);
			out.endRecord();
		}
		if (pages.size() > 0) {
			out.beginRecord(182);
			for (FormulaTokenList f : pages) {
				out.writeShort((short) (f.getItemIndex() >= 0 ? f.getItemIndex() : 0x7FFD));
				out.writeShort((short) f.getFieldIndex());
				out.writeShort((short) 0);
			}
			out.endRecord();
		}
		for (ChartSeriesValue d : data) {
			out.beginRecord(197);
			out.writeShort((short) d.getFieldIndex());
			out.writeShort(d.getSubtotal());
			out.writeShort((short) d.getShowDataAs());
			out.writeShort((short) Math.max(d.getBaseField(), 0));
			// the previous and the next item as the file names them
			out.writeShort((short) (d.getBaseItem() == -1 ? 0x7FFB : d.getBaseItem() == -2 ? 0x7FFC : d.getBaseItem()));
			// the number format (ifmt) as the file numbers it (its cells have it), before the name
			out.writeShort((short) (d.getNumberFormat() != null ? out.getBook().addFormat(d.getNumberFormat()).index : 0));
			writeName(d.getDisplayName().toString());
			out.endRecord();
		}
		// SXEX: no formats, selections or tag; the error and empty captions; the page fields' rows and
		// columns; wizard, drill down (as the table allows it), field dialog, preserve formatting, the
		// error and the empty captions shown (as the table shows them); the captions' text
		String error = table.getErrorCaption(), missing = table.getMissingCaption();
		out.beginRecord(241);
		out.writeShort((short) 0);
		out.writeShort((short) (error != null ? error.length() : -1));
		out.writeShort((short) (missing != null ? missing.length() : -1));
		out.writeShort((short) -1);
		out.writeShort((short) 0);
		out.writeShort((short) table.getRowPageCount());
		out.writeShort((short) table.getColPageCount());
		out.writeInt(0x000D0000 | (table.isShowDrill() ? 0x20000 : 0) | (table.isShowError() ? 0x200000 : 0)
				| (table.isShowMissing() ? 0x400000 : 0));
		out.writeShort((short) -1);
		out.writeShort((short) -1);
		out.writeShort((short) -1);
		for (String text : new String[] {error, missing})
			if (text != null) {
				out.prepareString(text);
				out.writePreparedText(null);
			}
		out.endRecord();
	}

	/** A name with its length, 0xFFFF for none. */
	private void writeName(String name) throws Exception {
		out.writeShort((short) (name == null ? 0xFFFF : name.length()));
		if (name != null) {
			out.prepareString(name);
			out.writePreparedText(null);
		}
	}

	/** The fields of a row or column axis among the first count, the data slot as -2. */
	private static int[] indexes(PivotAxis axis, int count) {
		ArrayList<Integer> found = new ArrayList<Integer>();
		for (int i = 0; i < axis.getCount(); i++)
			if (axis.getField(i).getFieldIndex() < count)
				found.add(Integer.valueOf(axis.getField(i).getFieldIndex()));
		int[] indexes = new int[found.size()];
		for (int i = 0; i < indexes.length; i++)
			indexes[i] = found.get(i).intValue();
		return indexes;
	}
}
