package com.selnotia.chart.ref;

import com.selnotia.util.CopyInfo;

/**
 * What the selections of a pivot table's formats belong to: the table, or its cache for the
 * selections it keeps. A copy of a selection belongs to the copy of its owner.
 */
public interface renderer {

    /**
     * The copy of the owner that the copy operation makes.
     */
    Object duplicate(CopyInfo info);
}
