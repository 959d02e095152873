package com.selnotia.draw;

/**
 * The underline kinds a chart font can take.
 */
public final class UnderlineStyle
{
    public static final FontFormat.Underline NONE = FontFormat.UNDERLINE_NONE;
    public static final FontFormat.Underline SINGLE = FontFormat.UNDERLINE_SINGLE;

    private UnderlineStyle()
    {
    }
}
