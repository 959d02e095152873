package com.selnotia.draw;

/**
 * A pair of int coordinates. row holds the first (x) value and column the second (y) value, as
 * TransformMatrix.transformPoint reads them.
 */
public class CellOffset
{
    public int row;
    public int column;

    public CellOffset()
    {
    }

    public CellOffset(int row, int column)
    {
        this.row = row;
        this.column = column;
    }

    public void set(int row, int column)
    {
        this.row = row;
        this.column = column;
    }

    public void set(CellOffset other)
    {
        this.row = other.row;
        this.column = other.column;
    }

    public boolean matches(int row, int column)
    {
        return this.row == row && this.column == column;
    }
}
