package com.selnotia.draw;

/**
 * Maps text alignments to the codes of an XLS TXO record: horizontal 1 left, 2 centre, 3 right, 4
 * justify; vertical 1 top, 2 centre, 3 bottom, 4 justify.
 */
public final class TextAlign
{
    private TextAlign()
    {
    }

    /**
     * Alignments 0 (general) and 1 (left) give left, 2 centre, 3 right; 4 and up justify.
     */
    public static int toHorizontalCode(int align)
    {
        switch (align)
        {
        case 2:
            return 2;
        case 3:
            return 3;
        case 0:
        case 1:
            return 1;
        default:
            return 4;
        }
    }

    /**
     * Alignments 0 (top) give 1, 1 (centre) 2, 2 (bottom) 3; 3 and up justify.
     */
    public static int toVerticalCode(int align)
    {
        return align >= 0 && align <= 2 ? align + 1 : 4;
    }
}
