/*
 * A row source with no rows: next() always returns false, getValue returns a null cell for any
 * index, and the metadata is whatever was passed in, possibly null. Copying it throws
 * UnsupportedOperationException.
 */
package com.selnotia.data;

import com.selnotia.util.Constraint;
import com.selnotia.util.Copyable2;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.CopyableObject;
import com.selnotia.util.XlsException;

import java.sql.SQLException;

public class EmptyCursor extends CopyableObject implements RowCursor
{
    public EmptyCursor(RowMeta rowmeta)
    {
        metaData = rowmeta;
    }

    public boolean next() throws XlsException, SQLException
    {
        return false;
    }

    @Override
    public void copyFrom(Constraint constraint, CopyInfo copyinfo)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Copyable2 createCopy(CopyInfo copyinfo)
    {
        throw new UnsupportedOperationException();
    }

    public RowMeta getMetaData()
    {
        return metaData;
    }

    public CellValue getValue(int i) throws XlsException
    {
        // There is no range check: every index yields the null cell.
        return CellValue.ofNull();
    }

    private final RowMeta metaData;
}
