package com.selnotia.chart;

import com.selnotia.util.MatrixCell;

/**
 * A cell of a chart's data: its formula as written, its value (the initial result until the
 * formula is calculated), its number format and style, and whether it is locked or shows its
 * formula.
 */
public class CellEntry
{
    private final MatrixCell cell = new MatrixCell();
    private TextData formula = new TextData();
    private int format;
    private short style;
    private boolean locked = true;
    private boolean showFormula;
    private boolean dirty;

    public MatrixCell getCell()
    {
        return cell;
    }

    public TextData getFormula()
    {
        return formula;
    }

    public void setFormula(TextData formula)
    {
        this.formula = formula == null ? new TextData() : formula;
        dirty = true;
    }

    public double getInitialResult()
    {
        return cell.isNumber() ? cell.getNumber() : 0.0;
    }

    /**
     * setDirty marks the cell for calculation; a value given as the result (asResult) replaces
     * the value shown.
     */
    public void setInitialResult(double value, boolean setDirty, boolean asResult)
    {
        if (asResult || cell.isEmpty())
            cell.setNumber(value);
        dirty = setDirty;
    }

    public boolean isDirty()
    {
        return dirty;
    }

    public int getFormat()
    {
        return format;
    }

    public void setFormat(int format)
    {
        this.format = format;
    }

    public short getStyle()
    {
        return style;
    }

    public void setStyle(short style)
    {
        this.style = style;
    }

    public boolean isLocked()
    {
        return locked;
    }

    public void setLocked(boolean locked)
    {
        this.locked = locked;
    }

    public boolean isShowFormula()
    {
        return showFormula;
    }

    public void setShowFormula(boolean showFormula)
    {
        this.showFormula = showFormula;
    }
}
