package com.selnotia.chart.ref;

/**
 * Carries the placement toggle and the bold, italic and underline flags between the options and a
 * token list.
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
        t.setPlacementFlag( placement == ToggleKind.SET );
        t.setBold( bold );
        t.setUnderline( underline );
        t.setItalic( italic );
    }

    protected void loadFrom( FormulaTokenList t )
    {
        placement = t.isPlacementFlag() ? ToggleKind.SET : ToggleKind.NONE;
        bold = t.isBold();
        underline = t.isUnderline();
        italic = t.isItalic();
    }

}
