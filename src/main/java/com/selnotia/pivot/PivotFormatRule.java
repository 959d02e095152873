package com.selnotia.pivot;

import com.selnotia.enums.PivotScope;
import com.selnotia.enums.PivotTopNType;

/**
 * The rule of a conditional format of a pivot table: its priority among the sheet's conditional
 * formats, what it is evaluated over (the selected cells, the data or a field) and along which
 * lines a top-N rule ranks.
 */
public class PivotFormatRule {
    public int priority;
    public PivotScope scope = PivotScope.selection;
    public PivotTopNType type = PivotTopNType.none;

    public PivotFormatRule() {
    }
}
