/*
 * A RowData that can move to another row through next().
 */
package com.selnotia.data;

import com.selnotia.util.XlsException;

import java.sql.SQLException;

public interface RowCursor extends RowData
{
    public abstract boolean next() throws XlsException, SQLException;
}
