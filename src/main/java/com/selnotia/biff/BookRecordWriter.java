package com.selnotia.biff;

/**
 * Writes the substream of a chart into an XLS file: its BOF record (a chart stream), the chart's
 * own records, and EOF. A chart sheet's substream stands on its own; an embedded chart's follows
 * the OBJ record of its shape.
 */
public class BookRecordWriter {
	private final ChartBook chart;
	private final XlsWriter out;
	private final boolean sheet;

	public BookRecordWriter(ChartBook chart, XlsWriter out, boolean sheet) {
		this.chart = chart;
		this.out = out;
		this.sheet = sheet;
	}

	public void write() throws Exception {
		chart.flush();
		if (!sheet)
			out.writeSheetHeader((short) 0x0020, false);
		chart.writeRecords(out);
		if (!sheet) {
			out.beginRecord(10);
			out.endRecord();
		}
	}
}
