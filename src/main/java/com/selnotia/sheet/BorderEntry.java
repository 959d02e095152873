package com.selnotia.sheet;

import com.selnotia.format.ColorRecord;

/**
 * One border of the styles part as read: a line style and color for each of its five edges, in
 * the slot order the reader that fills it uses, and the directions of the diagonal.
 */
class BorderEntry {
    final int[] styles = new int[5];
    /** An edge without a color element is in the automatic color. */
    final ColorRecord[] colors = { new ColorRecord(true), new ColorRecord(true), new ColorRecord(true), new ColorRecord(true),
            new ColorRecord(true) };
    boolean diagonalUp;
    boolean diagonalDown;
}
