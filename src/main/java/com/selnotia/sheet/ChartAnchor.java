package com.selnotia.sheet;

import com.selnotia.drawing.Anchor;
import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable;

/**
 * A shape's place on its sheet given by cells: the cell of its top left corner (row1, col1) and
 * of its bottom right corner (row2, col2), each with an offset into the cell (1/1024 of the
 * column's width, 1/256 of the row's height), whether it moves and sizes with the cells, and
 * for a one-cell anchor the shape's extent in EMU. The corners are named the rows and columns
 * "from" and "to", "top"/"left" and "bottom"/"right", or first and last, by the readers of each
 * file format.
 */
public class ChartAnchor extends Anchor implements RangeArea2, ShapeAnchor, com.selnotia.sheet.Anchor
{
    private int row1;
    private int col1;
    private int row2;
    private int col2;
    public short row1Offset;
    public short col1Offset;
    public short row2Offset;
    public short col2Offset;
    /** How the anchor is tied to its cells, as moveWithCells and sizeWithCells say. */
    public com.selnotia.sheet.Anchor.Kind getAnchorKind()
    {
        return moveWithCells ? (sizeWithCells ? TWO_CELL : ONE_CELL) : ABSOLUTE;
    }

    public void setKind(com.selnotia.sheet.Anchor.Kind kind)
    {
        moveWithCells = kind.movesWithCells();
        sizeWithCells = kind.sizesWithCells();
        this.kind = (short) (!moveWithCells ? 2 : sizeWithCells ? 0 : 1);
    }

    public boolean moveWithCells = true;
    public boolean sizeWithCells = true;
    /** For a one-cell anchor: the extent is given (explicitSize) rather than the far corner. */
    public boolean explicitSize;
    /** An absolute anchor: the shape keeps its size whatever the cells do. */
    public boolean fixedSize;
    public long extCx;
    public long extCy;
    private short kind;
    private SheetModel sheet;

    public ChartAnchor()
    {
    }

    /**
     * An anchor whose positions (setPosition, applyExtent) are taken on sheet.
     */
    public ChartAnchor(SheetModel sheet)
    {
        this.sheet = sheet;
    }

    /** The corners as columns and rows: the offsets are 1024ths of a column and 256ths of a row. */
    @Override
    public boolean getCorners(double[] corners)
    {
        corners[0] = col1 + col1Offset / 1024.0;
        corners[1] = row1 + row1Offset / 256.0;
        corners[2] = col2 + col2Offset / 1024.0;
        corners[3] = row2 + row2Offset / 256.0;
        return true;
    }

    @Override
    public boolean setCorners(double x1, double y1, double x2, double y2)
    {
        col1 = (int) Math.floor(x1);
        col1Offset = (short) Math.round((x1 - col1) * 1024);
        row1 = (int) Math.floor(y1);
        row1Offset = (short) Math.round((y1 - row1) * 256);
        col2 = (int) Math.floor(Math.max(x2, x1));
        col2Offset = (short) Math.round((Math.max(x2, x1) - col2) * 1024);
        row2 = (int) Math.floor(Math.max(y2, y1));
        row2Offset = (short) Math.round((Math.max(y2, y1) - row2) * 256);
        return true;
    }

    /** An anchor on sheet at the place data keeps. */
    public ChartAnchor(CellAnchorData data, SheetImpl sheet)
    {
        this.sheet = sheet;
        set(data, sheet);
    }

    /** The anchor takes the place data keeps, on sheet. */
    public void set(CellAnchorData data, SheetImpl sheet)
    {
        this.sheet = sheet;
        row1 = data.row1;
        col1 = data.col1;
        row2 = data.row2;
        col2 = data.col2;
        row1Offset = data.row1Offset;
        col1Offset = data.col1Offset;
        row2Offset = data.row2Offset;
        col2Offset = data.col2Offset;
        moveWithCells = data.moveWithCells;
        sizeWithCells = data.sizeWithCells;
    }

    @Override
    public Copyable newInstance(CopyInfo copyInfo)
    {
        return new ChartAnchor(sheet);
    }

    @Override
    public void copy(Constraint source, CopyInfo copyInfo)
    {
        ChartAnchor other = (ChartAnchor) source;
        row1 = other.row1;
        col1 = other.col1;
        row2 = other.row2;
        col2 = other.col2;
        row1Offset = other.row1Offset;
        col1Offset = other.col1Offset;
        row2Offset = other.row2Offset;
        col2Offset = other.col2Offset;
        moveWithCells = other.moveWithCells;
        sizeWithCells = other.sizeWithCells;
        explicitSize = other.explicitSize;
        fixedSize = other.fixedSize;
        extCx = other.extCx;
        extCy = other.extCy;
        kind = other.kind;
        sheet = other.sheet;
    }

    /**
     * Back to cell A1, no offsets, moving and sizing with the cells.
     */
    public void clear()
    {
        row1 = col1 = row2 = col2 = 0;
        row1Offset = col1Offset = row2Offset = col2Offset = 0;
        moveWithCells = sizeWithCells = true;
        explicitSize = fixedSize = false;
        extCx = extCy = 0;
        kind = 0;
    }

    public boolean isResizable()
    {
        return sizeWithCells && !fixedSize;
    }

    /**
     * The kind of anchor: 0 two cells, 1 one cell with an extent, 2 absolute.
     */
    public short getKind()
    {
        return kind;
    }

    public void setKind(short kind)
    {
        this.kind = kind;
        moveWithCells = kind != 2;
        sizeWithCells = kind == 0;
    }

    public SheetModel getSheet()
    {
        return sheet;
    }

    public void setSheet(SheetModel sheet)
    {
        this.sheet = sheet;
    }

    /**
     * Places the shape between two points of the sheet (in the sheet's position units).
     */
    public void setPosition(int x1, int y1, int x2, int y2)
    {
        sheet.setAnchorPosition(this, x1, y1, x2, y2);
    }

    /**
     * Makes the far corner from the extent (EMU) of a one-cell anchor.
     */
    public void applyExtent(SheetModel sheet)
    {
        if (!explicitSize)
            return;
        SheetModel s = sheet != null ? sheet : this.sheet;
        long left = s.colInfos.getTwips(col1, col1Offset) * 635L;
        long top = s.rowInfos.getTwips(row1, row1Offset) * 635L;
        // the extent is in pixels (9,525 EMUs each), as the readers give it
        s.setAnchorPositionRounded(this, left, top, left + extCx * 9525, top + extCy * 9525);
    }

    // the corners under each reader's names

    public int getRow1()
    {
        return row1;
    }

    public void setRow1(int row)
    {
        row1 = row;
    }

    public int getCol1()
    {
        return col1;
    }

    public void setCol1(int col)
    {
        col1 = col;
    }

    public int getRow2()
    {
        return row2;
    }

    public void setRow2(int row)
    {
        row2 = row;
    }

    public int getCol2()
    {
        return col2;
    }

    public void setCol2(int col)
    {
        col2 = col;
    }

    /** The column of the anchor's top left cell, as getCol1. */
    public int getColumn()
    {
        return getCol1();
    }

    /** The row of the anchor's top left cell, as getRow1. */
    public int getRow()
    {
        return getRow1();
    }

    public int getFirstRow()
    {
        return row1;
    }

    public int getFirstCol()
    {
        return col1;
    }

    public int getLastRow()
    {
        return row2;
    }

    public int getLastCol()
    {
        return col2;
    }

    public int getFromRow()
    {
        return row1;
    }

    public void setFromRow(int row)
    {
        row1 = row;
    }

    public int getFromCol()
    {
        return col1;
    }

    public void setFromCol(int col)
    {
        col1 = col;
    }

    public int getToRow()
    {
        return row2;
    }

    public void setToRow(int row)
    {
        row2 = row;
    }

    public int getToCol()
    {
        return col2;
    }

    public void setToCol(int col)
    {
        col2 = col;
    }

    public void setTopRow(int row)
    {
        row1 = row;
    }

    public void setLeftColumn(int col)
    {
        col1 = col;
    }

    public void setBottomRow(int row)
    {
        row2 = row;
    }

    public void setRightColumn(int col)
    {
        col2 = col;
    }
}
