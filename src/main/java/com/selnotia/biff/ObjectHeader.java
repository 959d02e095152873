package com.selnotia.biff;

/**
 * The common part of a drawing object's OBJ record: its object type and id, whether it is
 * locked, printed, an object of the user interface, and filled and outlined automatically, and
 * where its record was written.
 */
public class ObjectHeader extends RowHeader
{
    public short type;
    public int id;
    public boolean locked = true;
    public boolean uiObject;
    public boolean autoFill = true;
    public boolean autoLine = true;
    public long offset;
    private boolean printable = true;

    public boolean isPrintable()
    {
        return printable;
    }

    public void setPrintable(boolean printable)
    {
        this.printable = printable;
    }

    /** The form control the object is, or null for a plain drawn object. */
    public ControlObj control;
    private byte[] macroData;
    private Evaluation macroFormula;

    /** The macro the object runs when clicked (the formula data of its record), or null. */
    public byte[] getMacroData()
    {
        return macroData;
    }

    public Evaluation getMacroFormula()
    {
        return macroFormula;
    }

    /** The macro the object runs: its formula and the bytes its record keeps besides. */
    public void setMacro(Evaluation formula, byte[] data)
    {
        macroFormula = formula;
        macroData = data;
    }

    public int getObjectId()
    {
        return id;
    }
}
