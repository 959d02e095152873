/*
 * Builds range-mode queries over its source and target cells. It applies a filter result by hiding
 * the rows of the source's first range that are absent from a list of row indexes.
 */
package com.selnotia.rangeops;

import com.selnotia.biff.CellRange2;
import com.selnotia.biff.RangeException;
import com.selnotia.biff.RangeList;
import com.selnotia.biff.SheetData;
import com.selnotia.util.CacheOwner;
import com.selnotia.util.XlsException;

public class HiddenRowFilter extends RangeCopier
{
    private boolean hideFlag;

    public FilterQuery newPlan(boolean invert, boolean clear)
    {
        FilterQuery q = newQuery();

        q.setRanges(this, getSourceCells(), getTargetCells(), getSourceCells(), invert, clear);

        return q;
    }

    protected void checkSameBook(FilterQuery q) throws RangeException
    {
        // The copying flag is set before the check, so it stays set even when the books differ and
        // the exception is thrown.
        setCopying(true);

        RangeList u = q.getRangeA();
        RangeList v = q.getRangeB();
        CacheOwner o = u.sheet != null ? u.sheet.book.getContext() : null;

        if (u.sheet != null && v.sheet != null && o != null && o == v.sheet.book.getContext())
            return;
        else
            throw new RangeException(RangeException.SHEET_MISMATCH);
    }

    /**
     * idx must hold at least count ascending rows below the range's first row, and that first row
     * is never hidden. For example, with first row 0, last row 10 and idx {2,3,7}, rows 1, 4 to 6
     * and 8 to 10 are hidden.
     */
    public void insertRows(int count, int[] idx) throws XlsException
    {
        SheetData c = getSourceCells().sheet;
        CellRange2 t = getSourceCells().getBoundRange(0);
        int h = t.getFirstRow();
        int id, e;

        for(int i=0; i < count; i++)
        {
            id = idx[i];

            if (id != h+1)
                c.setRowHidden(h+1, id-1, true);

            e = id;

            // Consecutive indexes merge into one run, and i moves to the run's last entry.
            for(int j=i+1; j < count && id+1 == idx[j]; j++)
            {
                id++;
                i = j;
            }

            if (hideFlag)
                c.setRowHidden(e, id, false);
            h = id;
        }

        if (h != t.getLastRow()) c.setRowHidden(h+1, t.getLastRow(), true);

        setInsertedCount(count);
        setCopying(count < t.getRowCount()-1);
    }

 
}
