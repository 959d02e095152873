package com.selnotia.sheet.pivot;

import com.selnotia.enums.PivotScope;
import com.selnotia.enums.PivotTopNType;

/**
 * The settings binary pivot table records give a conditional format: what it is evaluated over,
 * along which lines a top-N rule ranks, and how many items it takes.
 */
public class TopNSettings {
    public int count;
    public PivotScope scope = PivotScope.selection;
    public PivotTopNType topN = PivotTopNType.none;

    public TopNSettings() {
    }
}
