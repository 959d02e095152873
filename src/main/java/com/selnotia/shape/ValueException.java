package com.selnotia.shape;

/**
 * A value that a shape cannot take.
 */
public class ValueException extends Exception
{
    public ValueException(String message)
    {
        super(message);
    }
}
