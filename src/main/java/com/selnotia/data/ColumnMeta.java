/*
 * Describes a single result column and derives two values from it when built: a dotted qualified
 * name and a display width picked from the java.sql.Types code. The public constructor stores all
 * parts, rejects an empty label, then computes both derived values. For copying, newInstance
 * builds an empty shell through the protected constructor, and copy fills every field from the
 * source, taking the derived name and width as they are instead of recomputing them. RowMeta
 * passes the label and type code on to readers such as ResultSetCursor.
 */
package com.selnotia.data;

import com.selnotia.util.AbstractArray;
import com.selnotia.util.Constraint;
import com.selnotia.util.Copyable2;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.StringUtil;

import java.sql.Types;

/**
 * Describes one result column: its names, SQL type code, size attributes and a derived display
 * width.
 */
public class ColumnMeta extends AbstractArray
{
    public ColumnMeta(String label, String tableName, String columnName, String alias, String schemaName, String catalogName, int sqlType, long maxLength, int scale, int nullable, int radix)
    {
        this.label = label;
        this.tableName = tableName;
        this.columnName = columnName;
        this.alias = alias;
        this.schemaName = schemaName;
        this.catalogName = catalogName;
        this.sqlType = sqlType;
        this.maxLength = maxLength;
        this.scale = scale;
        this.nullable = nullable;
        this.radix = radix;
        // A column must have a non-empty label, otherwise AssertionError is thrown.
        if(!StringUtil.isNotEmpty(this.label, true))
            throw new AssertionError();
        // Uses the label when there is no table name. Otherwise the name is built from the
        // catalog, schema, table and column parts.
        qualifiedName = StringUtil.isEmpty(this.tableName, true) ? this.label : buildQualifiedName();
        // Width depends on the type code alone, and maxLength and scale play no part. For example
        // Types.INTEGER gives 255, while Types.VARCHAR, which has no case, gives 1024.
        displayWidth = widthForType(this.sqlType);
    }

    /**
     * Each non-empty prefix is added with a trailing dot and the column name closes the string, so
     * missing parts leave no empty segments. For example catalog "c", an empty schema, table "t"
     * and column "x" give "c.t.x".
     */
    private String buildQualifiedName()
    {
        String s = "";
        if(catalogName != null && catalogName.length() > 0)
            s += catalogName + ".";
        if(schemaName != null && schemaName.length() > 0)
            s += schemaName + ".";
        if(tableName != null && tableName.length() > 0)
            s += tableName + ".";
        s += columnName;
        return s.toString();
    }

    @Override
    public Copyable2 newInstance(CopyInfo copyinfo)
    {
        return new ColumnMeta(this, copyinfo);
    }

    /**
     * Fields are filled in afterwards by copy().
     */
    protected ColumnMeta(ColumnMeta columnmeta, CopyInfo copyinfo)
    {
        super(columnmeta, copyinfo);
    }

    @Override
    public void copy(Constraint constraint, CopyInfo copyinfo)
    {
        // The source must be a ColumnMeta. Any other Constraint fails with ClassCastException on
        // this cast.
        ColumnMeta columnmeta = (ColumnMeta)constraint;
        label = columnmeta.label;
        tableName = columnmeta.tableName;
        columnName = columnmeta.columnName;
        alias = columnmeta.alias;
        schemaName = columnmeta.schemaName;
        catalogName = columnmeta.catalogName;
        sqlType = columnmeta.sqlType;
        maxLength = columnmeta.maxLength;
        scale = columnmeta.scale;
        nullable = columnmeta.nullable;
        radix = columnmeta.radix;
        qualifiedName = columnmeta.qualifiedName;
        displayWidth = columnmeta.displayWidth;
        // The superclass copy runs only after all of this class's fields are set.
        super.copy(constraint, copyinfo);
    }

    public String getLabel()
    {
        return label;
    }

    /**
     * RowMeta.getColumnType returns this code, and ResultSetCursor.fetchRow switches on it to pick
     * a getter.
     */
    public int getSqlType()
    {
        return sqlType;
    }

    /**
     * Type codes are java.sql.Types values, the same codes ResultSetCursor switches on. Any
     * unlisted type gets 1024.
     */
    private static int widthForType(int i)
    {
        switch(i)
        {
        // A default label placed first still matches only the codes no other case lists, because
        // label order has no effect in a switch.
        default:
            return 1024;

        case Types.DOUBLE:
        case Types.REAL:
        case Types.FLOAT:
            return 32;

        case Types.BIT:
            return 256;

        case Types.TINYINT:
        case Types.BIGINT:
        case Types.NUMERIC:
        case Types.DECIMAL:
        case Types.INTEGER:
        case Types.SMALLINT:
            return 255;

        case Types.LONGVARCHAR:
            return 2048;

        case Types.DATE:
            return 16384;

        case Types.TIME:
            return 32768;

        case Types.TIMESTAMP:
            return 49152;
        }
    }

    private String label;
    private String tableName;
    private String columnName;
    private String alias;
    private String schemaName;
    private String catalogName;
    private int sqlType;
    private long maxLength;
    private int scale;
    private int nullable;
    /**
     * Holds either the label or the built dotted name. It is set once in the constructor and
     * carried over unchanged by copy.
     */
    private String qualifiedName;
    private int displayWidth;
    private int radix;
}
