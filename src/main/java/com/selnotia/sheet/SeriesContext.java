package com.selnotia.sheet;

import com.selnotia.util.LiteralArray;

/**
 * The series data a chart is written from: for each series, the formulas its parts (0 name,
 * 1 values, 2 categories, 3 bubble sizes) are read from, or the values given in their place.
 */
public interface SeriesContext {

	/** The formula of one part of a series. */
	interface Dimension {
		/** The formula (a reference, with the sheet's name when withSheet); null for none. */
		String getReference(boolean withSheet);
	}

	/** A series of the chart's data. */
	interface Series {
		Dimension getDimension(int part);

		/** The name of the series as shown. */
		String getName();
	}

	/** Brings the data up to the chart: a series for each series of its plot. */
	void prepare();

	Series getSeries(int index);

	/** True when the part of the series refers to labels of more than one level (rows and columns). */
	boolean isMultiLevel(int series, int part);

	/** The values given in place of a formula for the part of the series; null when it has a formula. */
	LiteralArray getLiteral(int series, int part);

	/**
	 * The kind of values a part of a series holds: "text" (names, text categories) or "numeric"
	 * (values, sizes, number categories).
	 */
	String getValueType(int series, int part);

	/** What values of the chart are written in (its book's shared state). */
	Object getFormatContext();

	/** The title of an axis (type 0 category, 1 value, 2 series) of axis group index; null for none. */
	String getAxisTitle(short type, int index);
}
