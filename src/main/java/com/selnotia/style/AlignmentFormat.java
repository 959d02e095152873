package com.selnotia.style;

/**
 * The alignment part of a differential format.
 */
public class AlignmentFormat {
    public Short horizontal;
    public Boolean wrap;
    public Short vertical;
    public Short rotation;
    public Short absoluteIndent;
    public Boolean shrinkToFit;
    public Boolean mergeCells;
    public Short readingOrder;
    public Short relativeIndent;
}
