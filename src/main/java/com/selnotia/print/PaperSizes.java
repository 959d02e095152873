package com.selnotia.print;

/**
 * The paper sizes with codes above PageSetup.PAPER_41, by their width and height in twips, for
 * finding the code of user-defined paper dimensions and the dimensions of a code.
 */
final class PaperSizes {
    private static final int[][] SIZES = {
        { 42, 14173, 20013 },
        { 43, 11339, 8391 },
        { 44, 12960, 15840 },
        { 45, 14400, 15840 },
        { 46, 21600, 15840 },
        { 47, 12472, 12472 },
        { 50, 13356, 17280 },
        { 51, 13356, 21600 },
        { 52, 16834, 25920 },
        { 53, 13380, 18255 },
        { 54, 11916, 15840 },
        { 55, 11906, 16838 },
        { 56, 13356, 17280 },
        { 57, 12869, 20183 },
        { 58, 17291, 27609 },
        { 59, 12240, 18274 },
        { 60, 11906, 18709 },
        { 61, 8391, 11906 },
        { 62, 10318, 14570 },
        { 63, 18255, 25228 },
        { 64, 9865, 13323 },
        { 65, 11395, 15647 },
        { 66, 23811, 33676 },
        { 67, 16838, 23811 },
        { 68, 18255, 25228 },
        { 70, 5953, 8391 },
    };

    private PaperSizes() {
    }

    /** The code of the paper within 10 twips of width by height, or -1. */
    static int lookup(int width, int height) {
        for (int i = 0; i < SIZES.length; i++) {
            if (Math.abs(SIZES[i][1] - width) + Math.abs(SIZES[i][2] - height) <= 10)
                return SIZES[i][0];
        }
        return -1;
    }

    /** The width and height in twips of the paper with code, or null for a code the table lacks. */
    static com.selnotia.draw.Size dimensions(int code) {
        for (int i = 0; i < SIZES.length; i++) {
            if (SIZES[i][0] == code)
                return new com.selnotia.draw.Size(SIZES[i][1], SIZES[i][2]);
        }
        return null;
    }
}
