package com.selnotia.formula;

/**
 * The formula cells of one list of a calculation, in calculation order, linked through their
 * prevCell and nextCell.
 */
final class CellList {
    FormulaCell first;
    FormulaCell last;
    int count;

    void add(FormulaCell cell) {
        cell.prevCell = last;
        cell.nextCell = null;
        if (last == null) {
            first = cell;
        } else {
            last.nextCell = cell;
        }
        last = cell;
        cell.listIndex = index;
        count++;
    }

    /** Puts cell just before the given cell of this list. */
    void insert(FormulaCell before, FormulaCell cell) {
        if (before == null) {
            add(cell);
            return;
        }
        cell.nextCell = before;
        cell.prevCell = before.prevCell;
        if (before.prevCell == null) {
            first = cell;
        } else {
            before.prevCell.nextCell = cell;
        }
        before.prevCell = cell;
        cell.listIndex = index;
        count++;
    }

    void remove(FormulaCell cell) {
        if (cell.prevCell == null) {
            if (first != cell) {
                return;
            }
            first = cell.nextCell;
        } else {
            cell.prevCell.nextCell = cell.nextCell;
        }
        if (cell.nextCell == null) {
            last = cell.prevCell;
        } else {
            cell.nextCell.prevCell = cell.prevCell;
        }
        cell.prevCell = cell.nextCell = null;
        count--;
    }

    private final byte index;

    CellList(int index) {
        this.index = (byte) index;
    }
}
