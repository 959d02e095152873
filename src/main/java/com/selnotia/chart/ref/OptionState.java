package com.selnotia.chart.ref;

/**
 * Carries the layout of a field between its options and the field: items in outline form
 * (the placement toggle), subtotals at the top, a blank line and a page break after each item.
 */
public class OptionState
    implements ToggleListener
{
    private ToggleKind placement;
    private boolean bold;
    private boolean italic;
    private boolean underline;
    private final ChartOptionsImpl owner;

    OptionState( ChartOptions owner )
    {
        this.owner = (ChartOptionsImpl) owner;
    }

    protected void saveTo( FormulaTokenList t )
    {
        // Only SET writes the flag as true; NONE and null both write false.
        t.setOutline( placement == ToggleKind.SET );
        t.setSubtotalTop( bold );
        t.setInsertBlankRow( underline );
        t.setInsertPageBreak( italic );
    }

    protected void loadFrom( FormulaTokenList t )
    {
        placement = t.isOutline() ? ToggleKind.SET : ToggleKind.NONE;
        bold = t.isSubtotalTop();
        underline = t.isInsertBlankRow();
        italic = t.isInsertPageBreak();
    }

}
