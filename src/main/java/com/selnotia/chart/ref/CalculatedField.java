package com.selnotia.chart.ref;

import com.selnotia.pivot.FormulaCells;
import com.selnotia.pivot.SheetData;

/**
 * A field of a pivot cache whose values are worked out for each record by a formula over the
 * record's other fields.
 */
public class CalculatedField extends CacheField {
    private FormulaCells.Entry formula;

    public CalculatedField(SheetData sheet) {
        super(sheet);
        setFlagE(true);
    }

    public FormulaCells.Entry getFormula() {
        return this.formula;
    }

    public void setFormula(FormulaCells.Entry formula) {
        this.formula = formula;
        if (formula != null)
            formula.setField(this);
    }
}
