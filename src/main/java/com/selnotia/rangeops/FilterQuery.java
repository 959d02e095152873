/*
 * Holds the parameters of one filter run in one of two forms. setValues fills value mode: one
 * range list is assigned to all three range slots, plus two cell values, a column and a flag.
 * setRanges fills range mode: three separate range lists and two flags. Getters expose the fields,
 * and newInstance with copy duplicate a query field by field.
 */
package com.selnotia.rangeops;

import com.selnotia.biff.RangeList;
import com.selnotia.util.AbstractArray;
import com.selnotia.util.MatrixCell;

public class FilterQuery extends AbstractArray
{
    private boolean ascending;
    private boolean caseSensitive;
    private boolean wildcardMode;
    private int columnIndex;
    private RangeCopier owner;
    private RangeList rangeA = new RangeList();
    private RangeList rangeB = new RangeList();
    private RangeList rangeC = new RangeList();
    private MatrixCell valueA = new MatrixCell();
    private MatrixCell valueB = new MatrixCell();
    private boolean valueMode;

    FilterQuery()
    {
    }

    /**
     * Value mode clears ascending and caseSensitive, so commit returns false and flags from an
     * earlier setRanges call do not carry over.
     */
    protected void setValues(RangeCopier s, RangeList u, MatrixCell a, MatrixCell b, int col, boolean flag)
    {
        valueMode = true;
        rangeA.assign(u);
        rangeB.assign(u);
        rangeC.assign(u);
        valueA.assign(a);
        valueB.assign(b);
        columnIndex = col;
        wildcardMode = flag;
        ascending = false;
        caseSensitive = false;
        owner = s;
    }

    /**
     * Range mode leaves valueA, valueB, columnIndex and wildcardMode as an earlier setValues call
     * set them, so only valueMode tells which fields are current.
     */
    protected void setRanges(RangeCopier s, RangeList u, RangeList v, RangeList w, boolean asc, boolean cs)
    {
        valueMode = false;
        rangeA.assign(u);
        rangeB.assign(v);
        rangeC.assign(w);
        ascending = asc;
        caseSensitive = cs;
        owner = s;
    }

    public final boolean isAscending()
    {
        return ascending;
    }

    public final boolean isCaseSensitive()
    {
        return caseSensitive;
    }

    public final boolean isWildcard()
    {
        return wildcardMode;
    }

    public final int getColumn()
    {
        return columnIndex;
    }

    public final RangeCopier getOwner()
    {
        return owner;
    }

    public final RangeList getRangeA()
    {
        return rangeA;
    }

    public final RangeList getRangeB()
    {
        return rangeB;
    }

    public final RangeList getRangeC()
    {
        return rangeC;
    }

    public final MatrixCell getValueA()
    {
        return valueA;
    }

    public final MatrixCell getValueB()
    {
        return valueB;
    }

    /**
     * Only unique records are kept: a row equal to one kept before is dropped (the second flag of
     * setRanges).
     */
    public final boolean commit()
    {
        return !valueMode && caseSensitive;
    }

    public final boolean isValueMode()
    {
        return valueMode;
    }

    public com.selnotia.util.Copyable newInstance(com.selnotia.util.CopyInfo copyInfo)
    {
        return new FilterQuery();
    }

    public void copy(com.selnotia.util.Constraint source, com.selnotia.util.CopyInfo copyInfo)
    {
        FilterQuery q = (FilterQuery)source;
        ascending = q.ascending;
        caseSensitive = q.caseSensitive;
        wildcardMode = q.wildcardMode;
        columnIndex = q.columnIndex;
        // The owner is shared by reference. The ranges and values are assigned into this query's
        // own objects.
        owner = q.owner;
        rangeA.assign(q.rangeA);
        rangeB.assign(q.rangeB);
        rangeC.assign(q.rangeC);
        valueA.assign(q.valueA);
        valueB.assign(q.valueB);
        valueMode = q.valueMode;
    }
}
