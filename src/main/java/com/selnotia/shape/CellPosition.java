package com.selnotia.shape;

/**
 * The cell a shape is placed at; 0 for a row or column that is not set.
 */
public class CellPosition
{
    public int row;
    public int col;

    public CellPosition()
    {
    }

    public CellPosition(int row, int col)
    {
        this.row = row;
        this.col = col;
    }
}
