/*
 * A row whose cell values are read by column index, with column metadata.
 */
package com.selnotia.data;

import com.selnotia.util.ArrayValue;
import com.selnotia.util.XlsException;

public interface RowData extends ArrayValue
{
    public abstract CellValue getValue(int i) throws XlsException;

    public abstract RowMeta getMetaData();
}
