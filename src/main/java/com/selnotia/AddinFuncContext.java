package com.selnotia;

/**
 * What a user-defined function (AddinFunc) is given to work with: its arguments, and the means to
 * set its result.
 */
public interface AddinFuncContext {
    /** The argument at index, 0 for the first. */
    Argument getArgument(int index);

    int getArgumentCount();

    void setReturnValue(boolean value);

    void setReturnValue(double value);

    /** Sets an error result, by its error code. */
    void setReturnValue(short error);

    void setReturnValue(String value);

    void setReturnValue(StringBuffer value);
}
