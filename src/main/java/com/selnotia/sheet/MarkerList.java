package com.selnotia.sheet;

/**
 * The text marks of a cell (the runs of its rich text), as a paste carries them from one cell
 * to another. The format's ParagraphMarks are the marks.
 */
public interface MarkerList {
}
