package com.selnotia.shape;

import com.selnotia.biff.ChartSeriesWriter;
import com.selnotia.sheet.CloneSource;

/**
 * Copies what binds one sheet object to cells (the formulas its chart's series are read from) to
 * another, as the copy of a sheet object over another begins.
 */
public final class RangeCopier
{
    private RangeCopier()
    {
    }

    /** to takes the formulas of from; the rest of the object is copied through cloner after. */
    public static void copyReferences(CloneSource cloner, ChartSeriesWriter from, ChartSeriesWriter to)
    {
        to.copyFormulas(from);
    }
}
