package com.selnotia.util;

/**
 * A two-dimensional array of values, as held by array constants and array results of formulas. The
 * storage only grows: cells outside the current size are kept, so a matrix can be resized in place
 * and its old cells read afterwards.
 */
public class Matrix {
    /** The cells, row by row; rows may be longer than the column count. */
    public MatrixCell[][] cells = new MatrixCell[0][];
    private int rowCount;
    private int colCount;

    public final int getRowCount() {
        return rowCount;
    }

    public final int getColumnCount() {
        return colCount;
    }

    public final MatrixCell get(int row, int col) {
        return cells[row][col];
    }

    public final MatrixCell[] getRow(int row) {
        return cells[row];
    }

    /** The number of cells held in the given row, used or not. */
    public final int sizeAt(int row) {
        return row < cells.length && cells[row] != null ? cells[row].length : 0;
    }

    public final boolean isTwoDimensional() {
        return rowCount > 1 && colCount > 1;
    }

    /**
     * Sets the size, adding empty cells where the storage is too small. Cells beyond the new size
     * are kept.
     */
    public void resize(int rows, int cols) {
        if (rows > cells.length) {
            MatrixCell[][] grown = new MatrixCell[rows][];
            System.arraycopy(cells, 0, grown, 0, cells.length);
            cells = grown;
        }
        for (int r = 0; r < rows; r++) {
            MatrixCell[] row = cells[r];
            int have = row == null ? 0 : row.length;
            if (have < cols) {
                MatrixCell[] grown = new MatrixCell[cols];
                if (row != null) {
                    System.arraycopy(row, 0, grown, 0, have);
                }
                for (int c = have; c < cols; c++) {
                    grown[c] = new MatrixCell();
                }
                cells[r] = grown;
            }
        }
        rowCount = rows;
        colCount = cols;
    }

    /** Sets the size within the storage already held. */
    public void setSize(int rows, int cols) {
        if (rows > cells.length || rows > 0 && sizeAt(rows - 1) < cols) {
            resize(rows, cols);
        }
        rowCount = rows;
        colCount = cols;
    }

    /** Takes the size and the values of the source. */
    public void copyFrom(Matrix source) {
        if (source == this) {
            return;
        }
        int rows = source.rowCount;
        int cols = source.colCount;
        resize(rows, cols);
        for (int r = 0; r < rows; r++) {
            MatrixCell[] to = cells[r];
            MatrixCell[] from = source.cells[r];
            for (int c = 0; c < cols; c++) {
                to[c].assign(from[c]);
            }
        }
    }

    /** True for the same size and equal values. */
    public boolean sameAs(Matrix other) {
        if (other == null || other.rowCount != rowCount || other.colCount != colCount) {
            return false;
        }
        for (int r = 0; r < rowCount; r++) {
            for (int c = 0; c < colCount; c++) {
                if (!cells[r][c].sameValue(other.cells[r][c])) {
                    return false;
                }
            }
        }
        return true;
    }
}
