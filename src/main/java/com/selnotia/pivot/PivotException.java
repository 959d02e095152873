package com.selnotia.pivot;

import com.selnotia.core.BookException;

/**
 * A pivot table operation was refused. The code says why.
 */
public class PivotException extends BookException {

    /** The field is not valid for the area. */
    public static final short INVALID_FIELD = 401;
    /** A column area takes no field with more than 8000 items. */
    public static final short TOO_MANY_ITEMS = 402;
    /** The cells cannot be edited inside a pivot table. */
    public static final short CANNOT_EDIT = 403;
    /** The value entered is not valid for the cell. */
    public static final short INVALID_VALUE = 404;
    /** The cell of a pivot table cannot be cleared. */
    public static final short EMPTY_VALUE = 405;
    /** A calculated field would refer to itself. */
    public static final short CIRCULAR = 406;
    /** Another pivot table already covers the target. */
    public static final short TARGET_OCCUPIED = 407;
    /** The pivot table is being edited. */
    public static final short EDITING = 408;
    /** A required argument is null. */
    public static final short NULL_ARGUMENT = 409;
    /** The source range is not valid. */
    public static final short INVALID_RANGE = 410;
    /** A query source has no query. */
    public static final short NO_QUERY = 411;
    /** The layout cannot change while a named item uses the field. */
    public static final short LAYOUT_LOCKED = 412;
    /** The field cannot be placed in the area. */
    public static final short FORBIDDEN = 413;
    /** There is no pivot table to share the source of. */
    public static final short NO_SOURCE = 414;
    /** An index lies outside the list. */
    public static final short INVALID_INDEX = 415;
    /** The field is not a calculated field. */
    public static final short NOT_FORMULA = 416;

    public PivotException(short code) {
        super(code);
    }
}
