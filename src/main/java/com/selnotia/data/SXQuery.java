/*
 * Builds a row cursor over a JDBC statement and result set, and derives column metadata with a
 * unique name for each column. The public constructor reads the result set's metadata into
 * metaData, then wraps the statement and result set in the inner ResultSet holder, a
 * ResultSetCursor and a CursorWrapper kept in rowSet. iterate and refresh then step that cursor to
 * its end. Repeated column labels are made unique first with a table prefix and then with a
 * numeric suffix, and when isOracle() is true some numeric and date types are adjusted.
 */
package com.selnotia.data;

import com.selnotia.util.XlsException;
import com.selnotia.util.CountingSet;
import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

/**
 * Wraps a JDBC statement and its result set, together with the column meta data.
 */
public class SXQuery {
    /**
     * Read by readMetaData through isOracle(), so it must already be in effect when the metadata
     * is read during construction; setting it later does not change columns that are already
     * built.
     */
    boolean oracle;

    /**
     * Set only by the public constructor; after the no-argument constructor it stays null until
     * assigned elsewhere.
     */
    CursorWrapper rowSet;
    RowMeta metaData;

    /**
     * Leaves rowSet and metaData null, so addRowListener, sharedCopy, iterate and refresh cannot
     * be used until they are assigned.
     */
    SXQuery() {

    }

    /**
     * On SQLException the trace is printed and the exception is passed on.
     */
    public SXQuery(java.sql.Statement statement, java.sql.ResultSet resultSet) throws SQLException {
        try {
            // openRows also fills metaData, so a failure while reading metadata stops construction
            // before rowSet is set.
            rowSet = new CursorWrapper(openRows(statement, resultSet));
        } catch (SQLException e) {
            e.printStackTrace();
            throw e;
        }
    }

    public void addRowListener(RowListener listener) {
        rowSet.addListener(listener);
    }

    public void sharedCopy(Constraint clause, CopyInfo param) {
        // The cast throws ClassCastException when clause is any Constraint other than an SXQuery.
        SXQuery reference = (SXQuery) clause;
        rowSet.copy(reference.rowSet, param);
    }

    /**
     * Iterates over all rows.
     *
     * @throws java.sql.SQLException
     * @throws com.selnotia.util.XlsException
     */
    public void iterate() throws SQLException, XlsException {
        // The loop has no body, so iterating only advances the cursor until next() returns false;
        // any per-row effect comes from CursorWrapper.next().
        while (rowSet.next()) {

        }
    }

    public void refresh() throws XlsException {
        try {
            iterate();
        } catch (SQLException ex) {
            // Wraps the SQL failure in an XlsException with code 76 and keeps the original
            // exception as its cause.
            throw new XlsException((short) 76, ex);
        }
    }

    public RowMeta getMetaData() throws Exception {
        return metaData;
    }

    private RowCursor openRows(java.sql.Statement statement, java.sql.ResultSet resultSet) throws SQLException {
        // Assigns metaData as a side effect, and the same RowMeta instance is handed to the inner
        // holder.
        ResultSet rs = new ResultSet(statement, resultSet, this.metaData = readMetaData(resultSet.getMetaData()));
        return new ResultSetCursor(rs);
    }

    public class ResultSet {
        private Statement statement;
        private java.sql.ResultSet resultSet;
        private final RowMeta metaData;

        public RowMeta getMetaData() {
            return metaData;
        }

        public java.sql.ResultSet getResultSet() {
            return resultSet;
        }

        public Statement getStatement() {
            return statement;
        }

        /**
         * Closes the result set before the statement, and the nested finally blocks still close
         * the statement when closing the result set throws. Both fields become null in every case,
         * so a second call closes nothing; any exception from close is still passed to the caller.
         */
        public void finish() throws SQLException, XlsException {
            try {
                if (resultSet != null)
                    resultSet.close();
            } finally {
                try {
                    if (statement != null)
                        statement.close();
                } finally {
                    resultSet = null;
                    statement = null;
                }
            }
        }

        public ResultSet(Statement statementX,
                         java.sql.ResultSet rS, RowMeta metaData) {
            statement = statementX;
            resultSet = rS;
            this.metaData = metaData;
        }

    }

    private RowMeta readMetaData(ResultSetMetaData resultSetMetaData) throws SQLException {
        // Stays null when the metadata is null or reports zero columns, so the returned RowMeta
        // then wraps null rather than an empty array.
        ColumnMeta[] columnsData = null;
        CountingSet tableNames = new CountingSet();

        tableNames.setCounting(false);
        int columns = 0;
        if (resultSetMetaData != null) {
            columns = resultSetMetaData.getColumnCount();
        }
        if (columns > 0) {
            CountingSet ns = new CountingSet();
            ns.setCounting(true);
            CountingSet us = new CountingSet();
            us.setCounting(true);
            if (resultSetMetaData != null) {
                String name, tbName;
                columnsData = new ColumnMeta[columns];
                //discover if there is some duplicates in the label..
                for (int i = 0; i < columns; i++) {
                    // Every raw label is counted before any name is built, so ns.count tells how
                    // many columns share a label, even for the first of them.
                    ns.add(resultSetMetaData.getColumnLabel(i + 1));
                }
                for (int i = 0; i < columns; i++) {
                    String columnName = resultSetMetaData.getColumnLabel(i + 1);
                    if (columnName == null || columnName.length() == 0)
                        columnName = String.valueOf(i);
                    tbName = resultSetMetaData.getTableName(i + 1);
                    if ((tbName != null) && (tbName.length() > 0)) {
                        tableNames.add(tbName);
                    }
                    StringBuffer sbuilder = new StringBuffer(columnName);
                    //prefix the label with the table name if necessary
                    name = columnName;
                    // For example, labels ID, NAME and ID from tables A, B and B give A.ID, NAME
                    // and B.ID. If both ID columns come from table A, the prefix does not separate
                    // them, and the suffix step below turns the second one into A.ID1.
                    if ((ns.count(name) > 1) &&
                            (tbName != null) && (tbName.length() > 0)) {
                        sbuilder.insert(0, '.');
                        sbuilder.insert(0, tbName);
                        name = sbuilder.toString();
                    }

                    //finally, if that is still not uniq, append a number at the end
                    int count = us.count(name);
                    us.add(name);
                    if (count > 0) {
                        sbuilder.append(String.valueOf(count));
                        name = sbuilder.toString();
                    }
                    int type = resultSetMetaData.getColumnType(i + 1);
                    int precision = resultSetMetaData.getPrecision(i + 1);
                    int scale = resultSetMetaData.getScale(i + 1);
                    if (isOracle() &&
                            (type == Types.NUMERIC || type == Types.DECIMAL)) {
                        // Oracle NUMERIC or DECIMAL columns with precision 0 or scale -127 become
                        // DOUBLE; in other cases a negative scale is clamped to 0.
                        if (precision == 0 || scale == -127) { //special oracle
                            type = Types.DOUBLE;
                        } else {
                            if (scale < 0)
                                scale = 0;
                        }
                        // Runs for both branches above and keeps precision at least as large as
                        // scale, so precision 2 with scale 5 becomes precision 5.
                        if (scale > precision)
                            precision = scale;
                    }
                    if (isOracle() &&
                            (type == Types.DATE || type == Types.TIME)) {
                        type = Types.TIMESTAMP;
                    }
                    // The arguments are the unique name, the table name, the raw column name and
                    // label, the schema, the catalog, the adjusted type, the display size,
                    // precision and scale.
                    columnsData[i] = new ColumnMeta(name, tbName,
                            resultSetMetaData.getColumnName(i + 1),
                            resultSetMetaData.getColumnLabel(i + 1),
                            resultSetMetaData.getSchemaName(i + 1),
                            resultSetMetaData.getCatalogName(i + 1),
                            type,
                            resultSetMetaData.getColumnDisplaySize(i + 1),
                            precision,
                            scale, -1);
                }
            }
        }

        return new RowMeta(columnsData);
    }

    public void setIsOracle(boolean oracle) {
        this.oracle = oracle;
    }

    public boolean isOracle() {
        return oracle;
    }
}
