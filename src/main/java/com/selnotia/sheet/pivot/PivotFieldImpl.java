package com.selnotia.sheet.pivot;

/**
 * A field of a pivot table as the table hands it out to its API (the field handle each of its
 * fields gives, chart.ref.SeriesSource).
 */
public interface PivotFieldImpl extends com.selnotia.biff.pivot.PivotField {
}
