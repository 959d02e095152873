package com.selnotia.sheet;

import com.selnotia.format.ColorRecord;

/**
 * One border of the styles part as read: a line style and color for each of its five edges, in
 * the slot order the reader that fills it uses, and the directions of the diagonal.
 */
class BorderEntry {
    final int[] styles = new int[5];
    final ColorRecord[] colors = new ColorRecord[5];
    boolean diagonalUp;
    boolean diagonalDown;
}
