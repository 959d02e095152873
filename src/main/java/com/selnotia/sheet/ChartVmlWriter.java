package com.selnotia.sheet;

/**
 * Writes the note of a cell comment (a label shape of group 4) as a VML text box shape, as
 * CommentVmlWriter writes it.
 */
public class ChartVmlWriter extends CommentVmlWriter {
}
