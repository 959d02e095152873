package com.selnotia.formula;

/**
 * Codes of the formula errors the parser reports besides a syntax error.
 */
final class ErrorCodes {
    /** The formula is valid but its result is not of the kind the caller asked for. */
    static final short WRONG_TYPE = 52;

    private ErrorCodes() {
    }
}
