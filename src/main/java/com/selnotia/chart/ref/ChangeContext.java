package com.selnotia.chart.ref;

import com.selnotia.biff.DataSource;

/**
 * What draws a pivot table's labels into its view: the book as the view lays it out.
 */
public interface ChangeContext {

    DataSource getData();
}
