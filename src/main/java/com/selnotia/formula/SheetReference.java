package com.selnotia.formula;

/**
 * A reference of a formula to a sheet, by the sheet it names (a SheetRef).
 */
public interface SheetReference extends SheetRef {
}
