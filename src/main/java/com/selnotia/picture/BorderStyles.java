/*
 * Named BorderStyle constants, each wrapping a short code; the codes run 0 to 4, then jump to 9
 * and 19.
 */
package com.selnotia.picture;

public interface BorderStyles {
    public static final BorderStyle PLAIN = new BorderStyle((short)0);
    public static final BorderStyle SINGLE = new BorderStyle((short)1);
    public static final BorderStyle DOUBLE = new BorderStyle((short)2);
    public static final BorderStyle TRIPLE = new BorderStyle((short)3);
    public static final BorderStyle THICK = new BorderStyle((short)4);
    public static final BorderStyle SHADOWED = new BorderStyle((short)9);
    public static final BorderStyle DASHED = new BorderStyle((short)19);
}
