package com.selnotia.pivot;

import com.selnotia.sheet.SheetModel;
import com.selnotia.sheet.pivot.TopNSettings;

/**
 * A conditional format of a pivot table as binary records give it: the sheet it formats and the
 * settings of its rule. The areas it applies to are the table's format blocks that carry it.
 */
public class NumericValue extends TopNSettings {
    private final SheetModel sheet;

    public NumericValue(SheetModel sheet) {
        this.sheet = sheet;
    }

    public SheetModel getSheet() {
        return this.sheet;
    }
}
