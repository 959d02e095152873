package com.selnotia.biff.pivot;

import com.selnotia.chart.ref.SeriesFormat;

/**
 * The functions a data field of a pivot table summarizes its values with, by their codes: sum,
 * count, average, maximum, minimum, product, count of numbers, standard deviation and variance
 * (of a sample, then of the population).
 */
public final class SummaryCalcs {

	/** The functions, VALUES[code] being the one with that code. */
	public static final SeriesFormat.Axis[] VALUES = SeriesFormat.Axis.VALUES;

	private SummaryCalcs() {
	}
}
