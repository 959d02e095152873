package com.selnotia.biff.pivot;

import com.selnotia.biff.XlsWriter;
import com.selnotia.chart.ref.PivotFieldRange;
import com.selnotia.chart.ref.SeriesSource;
import com.selnotia.pivot.PivotHandle;
import com.selnotia.sheet.CellRect;

/**
 * Writes the pivot tables of an XLS file: the pivot caches of the book in its globals, and for
 * each pivot table of a sheet its view (SXVIEW), a field record for each field (SXVD) with the
 * axis it lies on, the row and column fields in order (SXIVD), the page fields (SXPI) and the data
 * fields (SXDI).
 */
public class PivotWriter {
	private static final short[] AXES = {1, 2, 4, 8};
	private static final short[] AREAS = {1, 2, 3, 4};

	private final XlsWriter out;

	public PivotWriter(XlsWriter out) {
		this.out = out;
	}

	/** The pivot caches of the book. */
	public void write() throws Exception {
		out.getBook().getChartBook().writeRecords(out);
	}

	/** The view of a pivot table of the sheet being written. */
	public void write(PivotHandle table) throws Exception {
		int fields = table.getFieldCount();
		PivotFieldRange[] areas = new PivotFieldRange[4];
		int[] counts = new int[4];
		for (int a = 0; a < 4; a++) {
			areas[a] = table.getArea(new PivotHandle.Area(AREAS[a]));
			counts[a] = areas[a] != null ? areas[a].getFieldCount() : 0;
		}
		CellRect at = table.getLocation();
		String name = table.getRangeRef() != null ? table.getRangeRef() : "";
		out.beginRecord(176);
		out.writeRow(at.getFirstRow());
		out.writeRow(at.getLastRow());
		out.writeColumn(at.getFirstCol());
		out.writeColumn(at.getLastCol());
		out.writeRow(at.getFirstRow() + 1);
		out.writeRow(at.getFirstRow() + 1 + Math.max(counts[1], 0));
		out.writeColumn(at.getFirstCol() + Math.max(counts[0], 1));
		out.writeShort((short) 0);
		out.writeShort((short) 0);
		out.writeShort((short) 1);
		out.writeShort((short) -1);
		out.writeShort((short) fields);
		out.writeShort((short) counts[0]);
		out.writeShort((short) counts[1]);
		out.writeShort((short) counts[2]);
		out.writeShort((short) counts[3]);
		out.writeShort((short) 0);
		out.writeShort((short) 0);
		out.writeShort((short) 0x000F);
		out.writeShort((short) 1);
		out.writeShort((short) name.length());
		out.writeShort((short) 4);
		out.prepareString(name);
		out.writePreparedText(null);
		out.prepareString("Data");
		out.writePreparedText(null);
		out.endRecord();
		for (int i = 0; i < fields; i++) {
			SeriesSource f = table.getField(i);
			int axis = 0;
			for (int a = 0; a < 4; a++)
				if (indexIn(areas[a], f) >= 0)
					axis |= AXES[a];
			out.beginRecord(177);
			out.writeShort((short) axis);
			out.writeShort((short) 1);
			out.writeShort((short) 1);
			out.writeShort((short) 0);
			String n = f.getName();
			out.writeShort((short) (n == null ? 0xFFFF : n.length()));
			if (n != null) {
				out.prepareString(n);
				out.writePreparedText(null);
			}
			out.endRecord();
		}
		for (int a = 0; a < 2; a++) {
			if (counts[a] == 0)
				continue;
			out.beginRecord(180);
			for (int i = 0; i < counts[a]; i++)
				out.writeShort((short) indexOf(table, areas[a].getField(i)));
			out.endRecord();
		}
		if (counts[2] > 0) {
			out.beginRecord(182);
			for (int i = 0; i < counts[2]; i++) {
				out.writeShort((short) indexOf(table, areas[2].getField(i)));
				out.writeShort((short) 0x7FFD);
				out.writeShort((short) 0);
			}
			out.endRecord();
		}
		for (int i = 0; i < counts[3]; i++) {
			SeriesSource f = areas[3].getField(i);
			out.beginRecord(197);
			out.writeShort((short) indexOf(table, f));
			out.writeShort((short) 0);
			out.writeShort((short) 0);
			out.writeShort((short) 0);
			out.writeShort((short) 0);
			// the number format (ifmt), before the name
			out.writeShort((short) 0);
			String n = f.getName();
			out.writeShort((short) (n == null ? 0xFFFF : n.length()));
			if (n != null) {
				out.prepareString(n);
				out.writePreparedText(null);
			}
			out.endRecord();
		}
	}

	private static int indexIn(PivotFieldRange area, SeriesSource field) throws Exception {
		if (area != null)
			for (int i = 0; i < area.getFieldCount(); i++)
				if (area.getField(i) == field)
					return i;
		return -1;
	}

	private static int indexOf(PivotHandle table, SeriesSource field) throws Exception {
		for (int i = 0; i < table.getFieldCount(); i++)
			if (table.getField(i) == field)
				return i;
		return 0;
	}
}
