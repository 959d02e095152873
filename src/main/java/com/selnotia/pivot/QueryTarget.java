package com.selnotia.pivot;

import com.selnotia.util.CodedObject;
import com.selnotia.Sheet;
import com.selnotia.data.SXQuery;
import com.selnotia.core.BookException;
import com.selnotia.sheet.CellAnchor;

/** This interface defines the source data of a pivot table.
 * Either a range of cells, a formula naming a range, or a database query
 * can be used to define the source data.
 */
public interface QueryTarget {

    /**
     * Changes a pivot table query tree to a specified database query.
     * @param query to apply.
     * @throws BookException on error.
     */
    void setQuery(SXQuery query) throws BookException;

    /**
     * Changes a pivot table query tree to a specified range of Excel data.
     * @param sheet containing the range or null if undefined.
     * @param row0 first row of the range
     * @param col0 first column of the range
     * @param row2 last row of the range
     * @param col2 last column of the range
     * @throws BookException on error.
     */
    void setRange(Sheet sheet, int row0, int col0, int row2, int col2) throws BookException;

    /**
     * Changes a pivot table query tree to a specified range anchor.
     * @param anchor that defines the range.
     * @throws BookException on error.
     */
    void setRangeRef(CellAnchor anchor) throws BookException;

    /**
     * Changes a pivot table query tree to the range given by a formula.
     * @param formula to parse into a range anchor.
     * @throws BookException on error.
     */
    void setFormula(String formula) throws BookException;

    /** Kind of data source of a pivot table.
     */
    public final class Mode extends CodedObject {

        /**
         * Source is a cell range. This is the starting mode, and setRange, setRangeRef and
         * setFormula all end in it.
         */
        public static final Mode RANGE = new Mode();
        /**
         * Source is a database query, set through setQuery. checkMode rejects this mode while the
         * query is still null.
         */
        public static final Mode QUERY = new Mode();

        /**
         * Shares the data source of an existing pivot record.
         */
        public static final Mode EXISTING = new Mode();

    }
}
