package com.selnotia.enums;

/**
 * What a conditional format of a pivot table applies to, in file order: the selected cells, the
 * data of the area, or the field.
 */
public enum PivotScope {
    selection, data, field
}
