package com.selnotia.biff;

import com.selnotia.Sheet;
import com.selnotia.util.Base64Util;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.UnicodeRangeSet;

/**
 * A set of methods for formatting tokens and references like RPN tokens,
 * constant references and names.
 */
public class RefFormatter extends Base64Util {

    /**
     * This class compiles only because Base64Util.Listener declares no abstract methods.
     */
    private static class NullListener implements Base64Util.Listener {
        // used as a default listener
    }

    private static Base64Util.Listener defaultListener = new NullListener();

    /**
     * Format a reference. The column index and row index will be preceded with
     * the $ sign if absolute refs are used.
     * 
     * @param ri
     *            row index
     * @param ci
     *            column index
     * @param ar
     *            indicates whether absolute refs are used
     * @return the reference as a string
     */
    public static String toRefString(int ri, int ci, boolean ar) {
        TextBuffer buf = new TextBuffer();
        // One flag makes both parts absolute. For example, ri=0, ci=2 and ar=true give "$C$1".
        appendRef(ri, ci, ar, ar, buf);
        return buf.toString();
    }

    /**
     * Append a reference to the specified buffer. A partial range can be
     * specified.
     * 
     * @param ri
     *            row index
     * @param ci
     *            column index
     * @param ar
     *            row refs are absolute
     * @param ac
     *            column refs are absolute
     * @param buf
     *            the buffer to use
     */
    public static void appendRef(int ri, int ci, boolean ar, boolean ac,
            TextBuffer buf) {
        // column part first
        if (ac)
            buf.append('$');
        // The column letters come before the row, and each part gets its own '$' when absolute.
        appendColumnLetters(ci, buf);

        if (ar)
            buf.append('$');
        appendIndex(ri, buf);

    }

    /**
     * Append a reference or a part of a reference to the specified buffer. A
     * partial range can be specified.
     * 
     * @param ri
     *            row index
     * @param ci
     *            column index
     * @param ar
     *            row refs are absolute
     * @param ac
     *            column refs are absolute
     * @param or
     *            whether to omit row index
     * @param oc
     *            whether to omit column index
     * @param buf
     *            the buffer to use
     */
    public static void appendRefPart(int ri, int ci, boolean ar, boolean ac,
            boolean or, boolean oc, TextBuffer buf) {
        // column part first
        if (!oc) {
            // An omitted part is skipped together with its '$', so with or set only the column is
            // written.
            if (ac)
                buf.append('$');
            appendColumnLetters(ci, buf);
        }

        if (!or) {
            if (ar)
                buf.append('$');
            appendIndex(ri, buf);
        }
    }

    /**
     * Append a reference or a part of a reference to the specified buffer using
     * relative formatting. A partial range can be specified.
     * 
     * @param sri
     *            row index
     * @param sci
     *            column index
     * @param sar
     *            row refs are absolute
     * @param sac
     *            column refs are absolute
     * @param buf
     *            the buffer to use
     * @param cri
     *            row index the relative offsets are based on
     * @param cci
     *            column index the relative offsets are based on
     */
    public static void appendRelRef(int sri, int sci, boolean sar, boolean sac,
            TextBuffer buf, int cri, int cci) {
        appendRelRange(sri, sci, sri, sci, sar, sac, sar, sac, false, buf, cri,
                cci);
    }

    /**
     * Append a reference or a part of a reference to the specified buffer using
     * relative formatting. A partial range can be specified.
     * 
     * @param sri
     *            first row index
     * @param sci
     *            first column index
     * @param ri
     *            last row index
     * @param ci
     *            last column index
     * @param sar
     *            start row refs is absolute
     * @param sac
     *            start column refs is absolute
     * @param ar
     *            last row refs is absolute
     * @param ac
     *            last column refs is absolute
     * @param fa
     *            indicate whether to force output of multiple refs
     * @param buf
     *            the buffer to use
     * @param cri
     *            row index the relative offsets are based on
     * @param cci
     *            column index the relative offsets are based on
     */
    public static void appendRelRange(int sri, int sci, int ri, int ci,
            boolean sar, boolean sac, boolean ar, boolean ac, boolean fa,
            TextBuffer buf, int cri, int cci) {
        // detect multi-rows or multi-columns
        boolean mr = (sri == 0)
                && (ri == 1048575 || ri == CellRange2.MAX_ROW);
        // Both the larger and the smaller row and column limits count as open ends here. An open
        // dimension writes no R or C part.
        boolean mc = sci == 0
                && (ci == 16383 || ci == CellRange2.MAX_COL);

        if (mr == false) {
            // we append the rows
            buf.append('R');
            // A relative offset is measured from cri and cci and may be negative. Row 2 seen from
            // row 4 writes "R[-2]", while an absolute row writes its one-based number.
            int rc = sri - cri;
            if (sar) {
                buf.append(sri + 1);
            } else {
                buf.appendText("[" + rc + "]");
            }
        }

        if (mc == false) {
            buf.append('C');
            // we append the columns
            int cc = sci - cci;
            if (sac) {
                buf.append(sci + 1);
            } else {
                buf.appendText("[" + cc + "]");
            }
        }

        // check if we have any other data to add
        if ((mc && ri == sri) || (mr && ci == sci)) {
            return;
        }
        // For example, rows 0..2 and columns 0..1, all absolute, give "R1C1:R3C2".
        if (ri != sri || ci != sci || fa) {

            buf.append(':');

            if (mr == false) {
                // we append the rows
                buf.append('R');
                int rc = ri - cri;
                if (ar) {
                    buf.append(ri + 1);
                } else {
                    buf.appendText("[" + rc + "]");
                }
            }

            if (mc == false) {
                buf.append('C');
                // we append the columns
                int cc = ci - cci;
                if (ac) {
                    buf.append(ci + 1);
                } else {
                    buf.appendText("[" + cc + "]");
                }
            }

        }
    }

    /**
     * Append a reference or a part of a reference to the specified buffer. A
     * partial range can be specified.
     * 
     * @param sri
     *            first row index
     * @param sci
     *            first column index
     * @param ri
     *            last row index
     * @param ci
     *            last column index
     * @param sar
     *            start row refs is absolute
     * @param sac
     *            start column refs is absolute
     * @param ar
     *            last row refs is absolute
     * @param ac
     *            last column refs is absolute
     * @param fa
     *            indicate whether to force output of multiple refs
     * @param buf
     *            the buffer to use
     */
    public static void appendRange(int sri, int sci, int ri, int ci,
            boolean sar, boolean sac, boolean ar, boolean ac, boolean fa,
            TextBuffer buf) {
        // detect multi-rows or multi-columns
        boolean mr = (sri == 0) && (ri == 1048575 || ri == CellRange2.MAX_ROW);
        // Both the sheet's and the larger limits count as open ends, as for appendRelRange. For
        // example, column C over all rows gives "C:C".
        boolean mc = (sci == 0) && (ci == 16383 || ci == CellRange2.MAX_COL);
        appendRefPart(sri, sci, sar, sac, mr, mc, buf);
        if (ri != sri || ci != sci || fa) {
            buf.append(':');
            appendRefPart(ri, ci, ar, ac, mr, mc, buf);
        }
    }

    /**
     * Append a range to the buffer using as prefix the given sheet.
     * 
     * @param sheet
     *            the sheet to use as prefix
     * @param sri
     *            first row index
     * @param sci
     *            first column index
     * @param ri
     *            last row index
     * @param ci
     *            last column index
     * @param sar
     *            start row refs is absolute
     * @param sac
     *            start column refs is absolute
     * @param ar
     *            last row refs is absolute
     * @param ac
     *            last column refs is absolute
     * @param fa
     *            indicate whether to force output of multiple refs
     * @param buf
     *            the buffer to use
     */
    /**
     * The same for a sheet of the engine: its name, quoted when it needs quotes, then "!" and
     * the range.
     */
    public static void appendSheetRange(SheetData sheet, int sri, int sci, int ri,
            int ci, boolean sar, boolean sac, boolean ar, boolean ac,
            boolean fa, TextBuffer buf) {
        String sname = sheet.getName();
        UnicodeRangeSet urs = UnicodeRangeSet.getInstance(sheet.getBook() != null ? sheet.getBook().getOptions() : null);
        boolean quoted = urs.needsQuote(sname);
        if (quoted)
            buf.append('\'');
        buf.appendName(urs, sname, quoted);
        if (quoted)
            buf.append('\'');
        buf.append('!');
        appendRange(sri, sci, ri, ci, sar, sac, ar, ac, fa, buf);
    }

    public static void appendSheetRange(Sheet sheet, int sri, int sci, int ri,
            int ci, boolean sar, boolean sac, boolean ar, boolean ac,
            boolean fa, TextBuffer buf) {
        String sname = sheet.getName();
        UnicodeRangeSet urs = UnicodeRangeSet.getInstance(sheet.getBook()
                .getOptions());
        // When the name needs quotes it is wrapped in single quotes, giving the 'name'!A1 form.
        boolean quoted = urs.needsQuote(sname);
        if (quoted) {
            buf.append('\'');
        }
        buf.appendName(urs, sheet.getName(), quoted);
        if (quoted) {
            buf.append('\'');
        }
        buf.append('!');
        appendRange(sri, sci, ri, ci, sar, sac, ar, ac, fa, buf);
    }

    /**
     * Append the one based index of the specified row to the buffer.
     * 
     * @param ri
     *            the row index
     * @param buf
     *            the buffer to append index to
     */
    public static void appendIndex(int ri, TextBuffer buf) {
        // Row indexes are zero based, so 0 is written as "1".
        buf.append(ri + 1);
    }

    /**
     * Append the column letters associated with the specified index to the
     * buffer, using A..Z, AA, AB, and so on.
     * 
     * @param ci
     *            the zero based column index
     * @param buf
     *            the buffer to receive information
     */
    public static void appendColumnLetters(int ci, TextBuffer buf) {
        int idx = buf.length();
        // The lowest letter is appended first, and the higher letters are inserted before it.
        // For example, 0 gives A, 25 gives Z, 26 gives AA, 27 gives AB, 701 gives ZZ and 702 gives
        // AAA.
        buf.append((char) ('A' + ci % 26));
        if ((ci = (ci / 26 - 1)) >= 0) {
            do
                buf.insertAt((char) ('A' + ci % 26), idx);
            while ((ci = (ci / 26) - 1) >= 0);
        }
    }

    /**
     * Check if column index is valid.
     * 
     * @param ci
     *            column index
     * @throws RangeException
     *             if column index is negative or larger than 32767
     */
    public static void checkColumn(int ci) throws RangeException {
        if (ci < 0 || ci > CellRange2.MAX_COL) {
            throw new RangeException(RangeException.ERROR_CODE);
        }
    }

    /**
     * Check if column range is valid.
     * 
     * @param sci
     *            first column index
     * @param ci
     *            last column index
     * @throws RangeException if a column index is out of range or the
     * first is after the last
     */
    public static void checkColumnRange(int sci, int ci)
            throws RangeException {
        if (sci < 0 || ci > CellRange2.MAX_COL || sci > ci) {
            throw new RangeException(RangeException.ERROR_CODE);
        }
    }

    /**
     * Check if is a valid abs mode.
     * 
     * @param mode
     *            absolute mode
     * @throws RangeException if mode is not a value between 0 and 2
     */
    public static void checkAbsMode(short mode) throws RangeException {
        if (mode < 0 || mode > 2) {
            throw new RangeException(RangeException.ERROR_CODE);
        }
    }

    /**
     * Check if offset is a value of [-7,7] when negative offsets are allowed
     * or [0,7] otherwise.
     * 
     * @param offset
     *            offset value to check
     * @param ar
     *            indicates whether negative offsets are allowed
     */
    public static void checkOffset(int offset, boolean ar)
            throws RangeException {
        // With ar set, -7..7 is accepted, otherwise 0..7. For example, -1 passes only with ar.
        if (!(offset <= 7 && offset >= (ar ? -7 : 0))) {
            throw new RangeException(RangeException.ERROR_CODE);
        }
    }

    /**
     * Check if row and column are both valid.
     * 
     * @param ri
     *            row index
     * @param ci
     *            column index
     * @throws RangeException if row index is negative or larger than
     * 1073741823 or column index is negative or larger than 32767
     */
    public static void checkRowAndColumn(int ri, int ci)
            throws RangeException {
        if (ri < 0 || ri > CellRange2.MAX_ROW || ci < 0
                || ci > CellRange2.MAX_COL) {
            throw new RangeException(RangeException.ERROR_CODE);
        }
    }

    /**
     * Check if row is valid. Row is valid if it is 0 to 1073741823.
     * 
     * @param ri
     *            row index
     */
    public static void checkRow(int ri) throws RangeException {
        if (ri < 0 || ri > CellRange2.MAX_ROW) {
            throw new RangeException(RangeException.ERROR_CODE);
        }
    }

    /**
     * Check if range is valid. Range is valid if all values are in range and
     * start value is less or equal than end value
     * 
     * @param stri
     *            start row index
     * @param stci
     *            start column index
     * @param endri
     *            end row index
     * @param endci
     *            end column index
     * @throws RangeException if any value is invalid
     */
    public static void checkRange(int stri, int stci, int endri, int endci)
            throws RangeException {
        if (stri < 0 || endri > CellRange2.MAX_ROW || stci < 0
                || endci > CellRange2.MAX_COL || stri > endri
                || stci > endci) {
            throw new RangeException(RangeException.ERROR_CODE);
        }
    }

    /**
     * Check if row interval is valid. Interval is valid if start value is less
     * or equal than end value and both are from 0 up to 1073741823.
     * 
     * @param stri
     *            start row index
     * @param endri
     *            end row index
     * @throws RangeException if values are invalid
     */
    public static void checkRowRange(int stri, int endri)
            throws RangeException {
        if (stri < 0 || endri > CellRange2.MAX_ROW || stri > endri) {
            throw new RangeException(RangeException.ERROR_CODE);
        }
    }

    /**
     * Check type of reference.
     * 
     * @param type
     *            type of reference
     * @throws RangeException if type is not a value between 1 and 4
     */
    public static void checkFlag(short type) throws RangeException {
        if (type < 1 || type > 4) {
            throw new RangeException(RangeException.ERROR_CODE);
        }
    }

    /**
     * Compares two objects applying null-safe rules.
     * 
     * @param a
     *            operand #1
     * @param b
     *            operand #2
     * @return true if the recievers are equal to the specified object
     */
    public static Object equalsNullSafe(com.selnotia.util.SharedRef ref, com.selnotia.util.CopyInfo info) {
        // What stands for ref in the target of a copy; ref itself when the copy maps it to nothing.
        if (ref == null || !(info instanceof CopyContext))
            return ref;
        Object mapped = ((CopyContext) info).getReferenceMapper().getMapped(ref);
        return mapped != null ? mapped : ref;
    }

    /** A copy of an array for a copy operation: of the same type, its copyable elements copied too. */
    public static Object[] copyArray(Object[] array, com.selnotia.util.CopyInfo info) {
        if (array == null)
            return null;
        Object[] copy = array.clone();
        for (int i = 0; i < copy.length; i++)
            if (copy[i] instanceof com.selnotia.util.Constraint)
                copy[i] = ((com.selnotia.util.Constraint) copy[i]).clone(info);
        return copy;
    }

    /** A copy of an array of colors, each color copied. */
    public static com.selnotia.draw.RGBColor[] copyColors(com.selnotia.draw.RGBColor[] colors) {
        if (colors == null)
            return null;
        com.selnotia.draw.RGBColor[] copy = new com.selnotia.draw.RGBColor[colors.length];
        for (int i = 0; i < colors.length; i++)
            copy[i] = colors[i] != null ? new com.selnotia.draw.RGBColor(colors[i]) : null;
        return copy;
    }

    public static Object equalsNullSafe(com.selnotia.util.Copyable ref, com.selnotia.util.CopyInfo info) {
        // What stands for a copied object in the target of a copy; ref itself when the copy maps it to nothing.
        if (ref == null || !(info instanceof CopyContext))
            return ref;
        Object mapped = ((CopyContext) info).getReferenceMapper().getMapped(ref);
        return mapped != null ? mapped : ref;
    }

    public static boolean equalsNullSafe(Object a, Object b) {
        // Two nulls are equal, while a null and a non-null value are never equal.
        return (a != null) ? b != null && a.equals(b) : b == null;
    }

    /**
     * Compute the hash code of the object, returns 0 for a null instance.
     * 
     * @param o the object to hash
     * @return the object's hash code
     */
    public static int hashOf(Object o) {
        return o != null ? o.hashCode() : 0;
    }

    /**
     * Return a string based on the object's toString method. The result is null
     * if the object is null.
     * 
     * @param value
     *            the instance to use
     * 
     * @return the string value
     */
    public static String toStringOrNull(Object value) {
        return (value != null ? value.toString() : null);
    }

}
