package com.selnotia.layout;

/**
 * The sizes, in twips, of the columns and rows at the edges of a shape's anchor, which its
 * offsets are measured in.
 */
public class CellExtents
{
    public int leftColumnWidth;
    public int rightColumnWidth;
    public int topRowHeight;
    public int bottomRowHeight;
}
