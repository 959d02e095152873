package com.selnotia.formula;

/**
 * A sheet as the formulas refer to it: the sheet's SheetRef.
 */
public interface SheetRef extends com.selnotia.sheet.SheetRef {
}
