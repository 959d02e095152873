package com.selnotia.chart.ref;

import com.selnotia.util.TextBuffer;

/**
 * The default names of data items: the title of the item's summary function applied to the name
 * of the field it summarises.
 */
public class NameProvider {

    private NameProvider() {
    }

    /**
     * The default name of a data item summarising the field by the function.
     */
    public static TextBuffer defaultName(FormulaTokenList field, short function) {
        PivotResourceNames names = PivotResourceNames.getInstance(field.getContext());
        String title = names.getString(PivotResourceNames.SUMMARY_TITLES + (function >= 0 && function <= 10 ? function : 0));
        return new TextBuffer(PivotResourceNames.format(title, field.getProperties().toString()));
    }
}
