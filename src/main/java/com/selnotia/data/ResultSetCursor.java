/*
 * Reads a JDBC result set one position at a time and turns each position into a RowData whose
 * values are typed by the column metadata. next advances the result set and drops the cached row.
 * fetchRow, called directly or through getValue, then reads every column once, picks a typed
 * getter from the column's SQL type code, checks wasNull, and hands each value to the shared
 * RowWriter before taking the finished row. Running out of rows, or a failure while advancing,
 * closes the cursor, which calls finish on the source. After that next returns false and fetchRow
 * returns null. Every JDBC failure is printed and rethrown as XlsException with code 76.
 */
package com.selnotia.data;

import com.selnotia.util.Constraint;
import com.selnotia.util.Copyable2;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.CopyableObject;
import com.selnotia.util.XlsException;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * Adapts a JDBC result set to RowCursor. Each row is built through a RowWriter whose caches are
 * shared across rows.
 */
public class ResultSetCursor extends CopyableObject implements RowCursor
{
    /**
     * The JDBC result set and metadata come from the wrapper, which is kept as source so close can
     * call finish on it. The writer is built from the same metadata, so its per-column caches line
     * up with fetchRow's column indexes.
     */
    public ResultSetCursor(SXQuery.ResultSet resultset)
    {
        currentRow = null;
        closed = false;
        source = resultset;
        this.resultSet = resultset.getResultSet();
        metaData = resultset.getMetaData();
        writer = ValueRow.createWriter(this.metaData);
    }

    /**
     * Both copy hooks throw UnsupportedOperationException, so any copy operation that reaches this
     * cursor fails.
     */
    @Override
    public Copyable2 createCopy(CopyInfo copyinfo)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void copyFrom(Constraint constraint, CopyInfo copyinfo)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Clearing currentRow makes fetchRow read the new position. A JDBC error is printed, the
     * cursor closes and the error is rethrown. When there is no next row, the cursor closes, and that close may
     * itself throw XlsException.
     */
    public boolean next() throws XlsException
    {
        // a closed cursor (its rows read once) has no more rows
        if (closed)
            return false;
        // Starting at false means the finally block also closes the cursor when resultSet.next
        // throws.
        boolean hasRow = false;
        try
        {
            currentRow = null;
            hasRow = resultSet.next();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            throw new XlsException((short)76, exception);
        }
        finally
        {
            // If close throws here, its exception replaces the one raised in the try block, since
            // an exception thrown from a finally block takes precedence.
            if(!hasRow)
                close();
        }
        return hasRow;
    }

    /**
     * Safe to call repeatedly. closed is set before finish(), so a failing finish is not attempted
     * again.
     */
    public void close() throws XlsException
    {
        if(!closed)
            try
            {
                currentRow = null;
                closed = true;
                source.finish();
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
                throw new XlsException((short)76, exception);
            }
    }

    /**
     * JDBC reports this only for the column read immediately before, so every call follows its own
     * getter.
     */
    private boolean wasNull() throws XlsException
    {
        try
        {
            return resultSet.wasNull();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            throw new XlsException((short)76, exception);
        }
    }

    public RowMeta getMetaData()
    {
        return metaData;
    }

    /**
     * Reads the current position once and caches the row. After close, currentRow is null, so null
     * is returned. A column that fails to read fails the row with XlsException.
     */
    public RowData fetchRow() throws XlsException
    {
        if(closed || currentRow != null)
            return currentRow;
        // Columns are read in index order, and each getter is followed directly by its wasNull
        // check before the next column is touched.
        int i = metaData.getColumnCount();
        // Metadata indexes are zero-based. The private getters add 1 for JDBC's one-based columns.
        for(int j = 0; j < i; j++)
            try
            {
                // The type code comes from ColumnMeta.getSqlType through RowMeta, and the cases
                // match the ones ColumnMeta.widthForType lists.
                switch(metaData.getColumnType(j))
                {
                case Types.BIT:
                    // JDBC returns false for an SQL NULL here, so only wasNull tells NULL apart
                    // from a real false. The numeric getters below return 0 for NULL in the same
                    // way.
                    boolean flag = getBoolean(j);
                    if(wasNull())
                        writer.setNull(j);
                    else
                        writer.setBoolean(j, flag);
                    break;

                case Types.DOUBLE:
                // FLOAT is read as a double together with DOUBLE, while REAL below is read as a
                // float.
                case Types.FLOAT:
                    double d = getDouble(j);
                    if(wasNull())
                        writer.setNull(j);
                    else
                        writer.setDouble(j, d);
                    break;

                case Types.REAL:
                    float f = getFloat(j);
                    if(wasNull())
                        writer.setNull(j);
                    else
                        writer.setFloat(j, f);
                    break;

                case Types.LONGVARCHAR:
                    Object obj;
                    // A null object becomes "" here, so wasNull() decides whether to store null.
                    if((obj = getObjectAsString(j)) == null || wasNull())
                        writer.setNull(j);
                    else
                    	writer.setString(j, (String)obj);
                    break;
                    
                case Types.TINYINT:
                // TINYINT shares the short getter with SMALLINT. For example, a TINYINT value 7 is
                // stored through setShort as 7.
                case Types.SMALLINT:
                    short word0 = getShort(j);
                    if(wasNull())
                        writer.setNull(j);
                    else
                        writer.setShort(j, word0);
                    break;

                case Types.BIGINT:
                    long l = getLong(j);
                    if(wasNull())
                        writer.setNull(j);
                    else
                        writer.setLong(j, l);
                    break;

                case Types.NUMERIC:
                case Types.DECIMAL:
                    // An SQL NULL yields a null reference and a true wasNull, so the null never
                    // reaches setDecimal.
                    BigDecimal bigdecimal = getBigDecimal(j);
                    if(wasNull())
                        writer.setNull(j);
                    else
                        writer.setDecimal(j, bigdecimal);
                    break;

                case Types.INTEGER:
                    int k = getInt(j);
                    if(wasNull())
                        writer.setNull(j);
                    else
                        writer.setInt(j, k);
                    break;

                case Types.DATE:
                    Date date;
                    // A null reference is caught before wasNull() is consulted.
                    if((date = getDate(j)) == null || wasNull())
                        writer.setNull(j);
                    else
                        writer.setDate(j, date);
                    break;

                case Types.TIME:
                    Time time;
                    // Same null handling as DATE, with the null reference check coming first.
                    if((time = getTime(j)) == null || wasNull())
                        writer.setNull(j);
                    else
                        writer.setTime(j, time);
                    break;

                case Types.TIMESTAMP:
                    Timestamp timestamp;
                    if((timestamp = getTimestamp(j)) == null || wasNull())
                        writer.setNull(j);
                    else
                        writer.setTimestamp(j, timestamp);
                    break;

                default:
                    // Types without a dedicated case are read as strings.
                    String s;
                    // A null string or a true wasNull stores null, and any other text goes through
                    // the column cache.
                    if((s = getString(j)) == null || wasNull())
                        writer.setNull(j);
                    else
                        writer.setString(j, s);
                    break;
                }
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
                // The first failing column aborts the row. Values already given to the writer for
                // earlier columns stay in its pending row, and currentRow stays null.
                throw new XlsException((short)76, exception);
            }

        // takeRow() resets the writer, so each fetched row is a separate object that later fetches
        // do not overwrite.
        currentRow = writer.takeRow();
        return currentRow;
    }

    private String getString(int i) throws XlsException
    {
        try
        {
            return resultSet.getString(i + 1);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            throw new XlsException((short)76, exception);
        }
    }

    private boolean getBoolean(int i) throws XlsException
    {
        try
        {
            return resultSet.getBoolean(i + 1);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            throw new XlsException((short)76, exception);
        }
    }

    private short getShort(int i) throws XlsException
    {
        try
        {
            return resultSet.getShort(i + 1);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            throw new XlsException((short)76, exception);
        }
    }

    private int getInt(int i) throws XlsException
    {
        try
        {
            return resultSet.getInt(i + 1);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            throw new XlsException((short)76, exception);
        }
    }

    private long getLong(int i) throws XlsException
    {
        try
        {
            return resultSet.getLong(i + 1);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            throw new XlsException((short)76, exception);
        }
    }

    private BigDecimal getBigDecimal(int i) throws XlsException
    {
        try
        {
            return resultSet.getBigDecimal(i + 1);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            throw new XlsException((short)76, exception);
        }
    }

    private float getFloat(int i) throws XlsException
    {
        try
        {
            return resultSet.getFloat(i + 1);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            throw new XlsException((short)76, exception);
        }
    }

    private double getDouble(int i) throws XlsException
    {
        try
        {
            return resultSet.getDouble(i + 1);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            throw new XlsException((short)76, exception);
        }
    }

    /**
     * Unlike the other getters, the time, date and timestamp readers are protected, so a subclass
     * can override how fetchRow reads those three types.
     */
    protected Time getTime(int i) throws XlsException
    {
        try
        {
            return resultSet.getTime(i + 1);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            throw new XlsException((short)76, exception);
        }
    }

    protected Date getDate(int i) throws XlsException
    {
        try
        {
            return resultSet.getDate(i + 1);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            throw new XlsException((short)76, exception);
        }
    }

    protected Timestamp getTimestamp(int i) throws XlsException
    {
        try
        {
            return resultSet.getTimestamp(i + 1);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            throw new XlsException((short)76, exception);
        }
    }

    private String getObjectAsString(int i) throws XlsException
    {
        try
        {
            Object obj = resultSet.getObject(i + 1);
            if(obj == null)
                return "";
            // Any non-null object is turned into text by its own toString, so the stored text
            // follows the Java type the driver returns for the column.
            return obj.toString();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            throw new XlsException((short)76, exception);
        }
    }

    /**
     * Triggers a fetch when needed. Returns null once the cursor is closed.
     */
    public CellValue getValue(int i) throws XlsException
    {
        RowData rowdata = fetchRow();
        // The index is zero-based and is passed to the row unchanged. ValueRow rejects an index at
        // or past its width.
        return rowdata != null ? rowdata.getValue(i) : null;
    }

    /**
     * Shared by every row of this cursor. Its value caches last across fetches, so equal values in
     * different rows may be one CellValue instance.
     */
    private final ValueRow.RowWriter writer;
    /**
     * Null until the current position is read, and null again after next or close.
     */
    private RowData currentRow;
    /**
     * Once set it stays set, and next then returns false without calling JDBC.
     */
    private boolean closed;
    private final ResultSet resultSet;
    private final RowMeta metaData;
    /**
     * Owner of the JDBC result. close is the only place that calls its finish.
     */
    private final SXQuery.ResultSet source;
}
