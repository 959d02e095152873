package com.selnotia.biff.pivot;

import com.selnotia.chart.ref.AbstractDrawingObject;
import com.selnotia.chart.ref.ChartOptions;
import com.selnotia.chart.ref.OptionSet;
import com.selnotia.chart.ref.PivotFieldRange;
import com.selnotia.chart.ref.SeriesType;
import com.selnotia.util.XlsException;

/**
 * A field of a pivot table as its public API reaches it: a field of the cache laid out on the
 * table, a data field summarizing one (a summary), and the settings of each, which are read,
 * changed and set back.
 */
public interface PivotField {

	String getName();

	/** True when the field may be put in the area. */
	boolean canAddTo(PivotFieldRange area);

	/** True for a data field: the totals of a field, by a function. */
	boolean isSummary();

	/** True for a field whose values are summarized by a data field of the table. */
	boolean isDataField();

	/** The settings of a data field: its function, its name, how it shows its totals. */
	SeriesType getSeriesType();

	void setSeriesType(SeriesType type) throws XlsException;

	/** The settings of a field laid out on the table: its subtotals, its sorting, its items. */
	ChartOptions getChartOptions();

	void setChartOptions(ChartOptions options) throws XlsException;

	/** The settings of the items of a field summarized by a data field. */
	OptionSet getOptionSet();

	void setOptionSet(OptionSet options) throws XlsException;

	/** The field itself, as the table keeps it. */
	AbstractDrawingObject getDrawingObject();

	/** Adds to the field an item whose totals the formula works out from the other items'. */
	void addCalcItem(String name, String formula) throws Exception;
}
