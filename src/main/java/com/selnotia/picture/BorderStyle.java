package com.selnotia.picture;

import com.selnotia.util.CodedObject;

/**
 * A border style of a drawn object, by its code.
 */
public class BorderStyle extends CodedObject
{
    public BorderStyle(short code)
    {
        super(code);
    }
}
