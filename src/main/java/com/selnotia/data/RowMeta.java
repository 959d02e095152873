/*
 * Holds column metadata as a ColumnMeta array indexed from zero. The copy constructor leaves the
 * array unset; copyFrom then fills it with a copy of the source's array.
 */
package com.selnotia.data;

import com.selnotia.util.Base64Util;
import com.selnotia.util.Constraint;
import com.selnotia.util.Copyable2;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.CopyableObject;

public class RowMeta extends CopyableObject
{
    protected RowMeta(RowMeta rowmeta, CopyInfo copyinfo)
    {
        super(rowmeta, copyinfo);
    }

    protected RowMeta()
    {
        this(null);
    }

    public RowMeta(ColumnMeta acolumnmeta[])
    {
        columns = acolumnmeta;
    }

    @Override
    public Copyable2 createCopy(CopyInfo copyinfo)
    {
        return new RowMeta(this, copyinfo);
    }

    @Override
    public void copyFrom(Constraint constraint, CopyInfo copyinfo)
    {
        columns = Base64Util.copyArray(((RowMeta)constraint).columns, copyinfo);
        super.copyFrom(constraint, copyinfo);
    }

    public int getColumnCount()
    {
        // A null array, as left by the no-argument constructor, counts as zero columns.
        return columns != null ? columns.length : 0;
    }

    public String getColumnLabel(int i)
    {
        // There is no range check: an index outside the array throws, and so does any index when
        // the array is null.
        return columns[i].getLabel();
    }

    public int getColumnType(int i)
    {
        return columns[i].getSqlType();
    }

    ColumnMeta columns[];
}
