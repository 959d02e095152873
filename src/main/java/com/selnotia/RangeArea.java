package com.selnotia;

import com.selnotia.biff.RefFormatter;
import com.selnotia.util.TextBuffer;

/**
 * Plain holder with no checks: row1 may exceed row2 and col1 may exceed col2, and indexes are not
 * bounded.
 */
public class RangeArea
{
    private int sheet;//工作表索引

    private int row1;//首个单元格的行
    private int col1;//首个单元格的列
    private int row2;//最后单元格的行
    private int col2;//最后单元格的列

    RangeArea(int sheet, int row1, int col1, int row2, int col2)
    {
        this.sheet = sheet;
        this.row1 = row1;
        this.col1 = col1;
        this.row2 = row2;
        this.col2 = col2;
    }
    /**
     * Leaves sheet at 0.
     */
    public RangeArea(int row1, int col1, int row2, int col2)
    {
        this.row1 = row1;
        this.col1 = col1;
        this.row2 = row2;
        this.col2 = col2;
    }
    /**
     *  Returns sheet index.
     */
	public int getSheet()
	{
		return sheet;
	}

    /**
     * Sets sheet index.
     */
    public void setSheet(int sheet)
	{
		this.sheet = sheet;
	}

    /**
     * Returns the row of the first cell in the range.
     */
	public int getRow1()
	{
		return row1;
	}

    /**
     * Sets the row of the first cell in the range.
     */
	public void setRow1(int row1)
	{
		this.row1 = row1;
	}

    /**
     * Returns the column of the first cell in the range.
     */
	public int getCol1()
	{
		return col1;
	}

    /**
     * Sets the column of the first cell in the range.
     */
	public void setCol1(int col1)
	{
		this.col1 = col1;
	}

    /**
     * Returns the row of the last cell in the range.
     */
	public int getRow2()
	{
		return row2;
	}

    /**
     * Sets the row of the last cell in the range.
     */
	public void setRow2(int row2)
	{
		this.row2 = row2;
	}

    /**
     * Returns the column of the last cell in the range.
     */
	public int getCol2()
	{
		return col2;
	}

    /**
     * Sets the column of the last cell in the range.
     */
	public void setCol2(int col2)
	{
		this.col2 = col2;
	}

    /**
     * Returns string representation of the range.
     */
    @Override
    public String toString()
    {
        TextBuffer buffer = new TextBuffer();
        // The sheet index is not part of the returned text.
        RefFormatter.appendRange(row1, col1, row2, col2, false, false, false, false, false, buffer);
        return buffer.toString();
    }
}
