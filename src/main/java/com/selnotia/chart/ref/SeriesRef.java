package com.selnotia.chart.ref;

/**
 * An item a field resolves by name, such as the calculated item a formula adds to it.
 */
public interface SeriesRef {
}
