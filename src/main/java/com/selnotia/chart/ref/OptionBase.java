package com.selnotia.chart.ref;

import com.selnotia.util.NumberFormatView;

/**
 * What the options of every part of a pivot table have: the number format its values show with.
 */
public interface OptionBase {

    /**
     * The number format of the part's values, for editing.
     */
    NumberFormatView getNumberFormat();
}
