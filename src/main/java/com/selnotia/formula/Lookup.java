package com.selnotia.formula;

import com.selnotia.biff.BiffBook;
import com.selnotia.biff.RefFormatter;
import com.selnotia.biff.SheetData;
import com.selnotia.util.Matrix;
import com.selnotia.util.MatrixCell;
import com.selnotia.util.TextBuffer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The lookup and reference functions: VLOOKUP, HLOOKUP, MATCH, LOOKUP, INDEX, OFFSET, INDIRECT and
 * ADDRESS. A table is a reference to the cells of a sheet or an array; whole columns only reach to
 * the last row in use.
 */
final class Lookup {
    private static final MatrixCell EMPTY = new MatrixCell();

    private Lookup() {
    }

    /** Rows and columns of a reference, an array or a single value; null for other operands. */
    static int[] size(CellRange r) {
        if (r.isSingleCell()) {
            return new int[]{1, 1};
        }
        if (r.isArea()) {
            return new int[]{r.getRowCount(), r.getColCount()};
        }
        if (r.isArrayType()) {
            Matrix m = r.getActiveValues();
            return new int[]{m.getRowCount(), m.getColumnCount()};
        }
        if (r.isNumber() || r.isText() || r.isBoolean()) {
            return new int[]{1, 1};
        }
        return null;
    }

    /** The value at a position of a table; a missing cell is empty. */
    static MatrixCell cellAt(CellRange t, int row, int col) {
        MatrixCell cell;
        if (t.isSingleCell() || t.isArea()) {
            cell = t.sheet == null ? null : t.sheet.getCell(t.firstRow + row, t.firstCol + col);
        } else if (t.isArrayType()) {
            cell = t.getActiveValues().get(row, col);
        } else {
            cell = t;
        }
        return cell == null ? EMPTY : cell;
    }

    /** The order of values for lookups: numbers, then texts ignoring case, then booleans. */
    static int compare(MatrixCell a, MatrixCell b) {
        int ta = rank(a);
        int tb = rank(b);
        if (ta != tb) {
            return ta < tb ? -1 : 1;
        }
        if (a.isText()) {
            return a.text.toString().compareToIgnoreCase(b.text.toString());
        }
        return Double.compare(a.number, b.number);
    }

    private static int rank(MatrixCell v) {
        switch (v.type) {
            case MatrixCell.NUMBER:
                return 1;
            case MatrixCell.TEXT:
                return 2;
            case MatrixCell.BOOLEAN:
                return 3;
            case MatrixCell.ERROR:
                return 4;
            default:
                return 0;
        }
    }

    /** Exact match: the same type and value; a text key may use the wildcards * and ?. */
    static boolean matches(MatrixCell key, MatrixCell cell) {
        if (key.type != cell.type) {
            return false;
        }
        if (!key.isText()) {
            return key.number == cell.number;
        }
        String k = key.text.toString();
        String c = cell.text.toString();
        if (k.indexOf('*') < 0 && k.indexOf('?') < 0) {
            return k.equalsIgnoreCase(c);
        }
        return wildcard(k).matcher(c).matches();
    }

    static Pattern wildcard(String key) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < key.length(); i++) {
            char c = key.charAt(i);
            if (c == '~' && i + 1 < key.length()) {
                sb.append(Pattern.quote(String.valueOf(key.charAt(++i))));
            } else if (c == '*') {
                sb.append(".*");
            } else if (c == '?') {
                sb.append('.');
            } else {
                sb.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(sb.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }

    /**
     * The position of the key in a line of count values, or -1. Exact (mode 0), the largest value
     * not above the key in ascending data (1), or the smallest not below it in descending data (-1).
     */
    static int find(MatrixCell key, CellRange t, boolean vertical, int line, int count, int mode) {
        int best = -1;
        // the rows past those the sheet holds are empty: a column (A:A) is searched down to them only
        if (vertical && t.isArea() && t.sheet != null) {
            count = Math.max(0, Math.min(count, t.sheet.getRowLimit() - t.firstRow + 1));
        }
        for (int k = 0; k < count; k++) {
            MatrixCell cell = vertical ? cellAt(t, k, line) : cellAt(t, line, k);
            if (mode == 0) {
                if (matches(key, cell)) {
                    return k;
                }
                continue;
            }
            if (cell.isEmpty() || rank(cell) != rank(key)) {
                continue;
            }
            int cmp = compare(cell, key);
            if (mode > 0) {
                if (cmp <= 0) {
                    best = k;
                } else {
                    break;
                }
            } else {
                if (cmp >= 0) {
                    best = k;
                } else {
                    break;
                }
            }
        }
        return best;
    }

    /** VLOOKUP and HLOOKUP. */
    static void tableLookup(FormulaInterpreter f, CellRange[] a, int i, int n, boolean vertical) {
        CellRange r = a[i];
        CellRange table = a[i + 1];
        r.resolveValue(f);
        if (r.isError()) {
            return;
        }
        if (!a[i + 2].evaluate(f)) {
            r.copyCellFrom(a[i + 2]);
            return;
        }
        int index = (int) a[i + 2].number;
        boolean approximate = true;
        if (n > 3) {
            CellRange mode = a[i + 3];
            mode.resolveValue(f);
            if (mode.isEmpty()) {
                approximate = false;
            } else if (mode.evaluateBool(f)) {
                approximate = mode.number != 0.0;
            } else {
                r.copyCellFrom(mode);
                return;
            }
        }
        int[] size = size(table);
        if (size == null) {
            r.setError(table.isError() ? table.getErrorCode() : 7);
            return;
        }
        int lines = vertical ? size[0] : size[1];
        int width = vertical ? size[1] : size[0];
        if (index < 1) {
            r.setError(3);
            return;
        }
        if (index > width) {
            r.setError(4);
            return;
        }
        MatrixCell key = new MatrixCell();
        key.assign(r);
        int found = find(key, table, vertical, 0, lines, approximate ? 1 : 0);
        if (found < 0) {
            r.setError(7);
            return;
        }
        r.assign(vertical ? cellAt(table, found, index - 1) : cellAt(table, index - 1, found));
        r.emptyToZero();
    }

    /** MATCH(value, array, [type]). */
    static void match(FormulaInterpreter f, CellRange[] a, int i, int n) {
        CellRange r = a[i];
        CellRange array = a[i + 1];
        r.resolveValue(f);
        if (r.isError()) {
            return;
        }
        int mode = 1;
        if (n > 2) {
            if (!a[i + 2].evaluate(f)) {
                r.copyCellFrom(a[i + 2]);
                return;
            }
            mode = (int) Math.signum(a[i + 2].number);
        }
        int[] size = size(array);
        if (size == null || size[0] > 1 && size[1] > 1) {
            r.setError(7);
            return;
        }
        boolean vertical = size[1] == 1;
        MatrixCell key = new MatrixCell();
        key.assign(r);
        int found = find(key, array, vertical, 0, vertical ? size[0] : size[1], mode);
        if (found < 0) {
            r.setError(7);
        } else {
            r.setInt(found + 1);
        }
    }

    /** LOOKUP(value, lookup_vector, [result_vector]) and LOOKUP(value, array). */
    static void lookup(FormulaInterpreter f, CellRange[] a, int i, int n) {
        CellRange r = a[i];
        CellRange search = a[i + 1];
        r.resolveValue(f);
        if (r.isError()) {
            return;
        }
        int[] size = size(search);
        if (size == null) {
            r.setError(7);
            return;
        }
        MatrixCell key = new MatrixCell();
        key.assign(r);
        boolean vertical = size[0] >= size[1];
        int count = vertical ? size[0] : size[1];
        int found = find(key, search, vertical, 0, count, 1);
        if (found < 0) {
            r.setError(7);
            return;
        }
        if (n > 2) {
            CellRange result = a[i + 2];
            int[] rs = size(result);
            if (rs == null) {
                r.setError(7);
                return;
            }
            boolean rv = rs[0] >= rs[1];
            if (found >= (rv ? rs[0] : rs[1])) {
                r.setError(7);
                return;
            }
            r.assign(rv ? cellAt(result, found, 0) : cellAt(result, 0, found));
        } else {
            r.assign(vertical ? cellAt(search, found, size[1] - 1) : cellAt(search, size[0] - 1, found));
        }
        r.emptyToZero();
    }

    /** INDEX(reference or array, row, [column], [area]). */
    static void index(FormulaInterpreter f, CellRange[] a, int i, int n) {
        CellRange r = a[i];
        for (int k = 1; k < n; k++) {
            CellRange arg = a[i + k];
            arg.resolveValue(f);
            if (arg.isEmpty()) {
                arg.setNumber(0.0);
            } else if (!arg.evaluate(f)) {
                r.copyCellFrom(arg);
                return;
            }
        }
        if (r.isMultiRange()) {
            int area = n > 3 ? (int) a[i + 3].number : 1;
            if (area < 1 || area > r.multiRange.size()) {
                r.setError(4);
                return;
            }
            r.setRangeFromDt(r.multiRange.sourceSheet, r.multiRange.get(area - 1));
        }
        int[] size = size(r);
        if (size == null) {
            if (!r.isError()) {
                r.setError(3);
            }
            return;
        }
        int row = n > 1 ? (int) a[i + 1].number : 0;
        int col = n > 2 ? (int) a[i + 2].number : 0;
        if (n == 2 && size[0] == 1) {
            col = row;
            row = 1;
        } else if (n == 2 && size[1] == 1) {
            col = 1;
        }
        if (row < 0 || col < 0 || row > size[0] || col > size[1]) {
            r.setError(4);
            return;
        }
        if (r.isSingleCell() || r.isArea()) {
            SheetData sheet = r.sheet;
            int r1 = row == 0 ? r.firstRow : r.firstRow + row - 1;
            int r2 = row == 0 ? r.lastRow : r1;
            int c1 = col == 0 ? r.firstCol : r.firstCol + col - 1;
            int c2 = col == 0 ? (r.isArea() ? r.lastCol : r.firstCol) : c1;
            if (r1 == r2 && c1 == c2) {
                r.setCellRef(sheet, r1, c1);
            } else {
                r.setRangeRef(sheet, r1, c1, r2, c2);
            }
            return;
        }
        if (r.isArrayType()) {
            Matrix m = r.getActiveValues();
            if (row > 0 && col > 0) {
                r.assign(m.get(row - 1, col - 1));
                return;
            }
            Matrix part = new Matrix();
            int rows = row == 0 ? m.getRowCount() : 1;
            int cols = col == 0 ? m.getColumnCount() : 1;
            part.resize(rows, cols);
            for (int y = 0; y < rows; y++) {
                for (int x = 0; x < cols; x++) {
                    part.get(y, x).assign(m.get(row == 0 ? y : row - 1, col == 0 ? x : col - 1));
                }
            }
            r.getOrCreateValues().copyFrom(part);
        }
    }

    /** OFFSET(reference, rows, columns, [height], [width]). */
    static void offset(FormulaInterpreter f, CellRange[] a, int i, int n) {
        CellRange r = a[i];
        if (!r.isSingleCell() && !r.isArea()) {
            if (!r.isError()) {
                r.setError(3);
            }
            return;
        }
        for (int k = 1; k < n; k++) {
            CellRange arg = a[i + k];
            arg.resolveValue(f);
            if (k >= 3 && arg.isEmpty()) {
                continue;
            }
            if (!arg.evaluate(f)) {
                r.copyCellFrom(arg);
                return;
            }
        }
        int height = n > 3 && !a[i + 3].isEmpty() ? (int) a[i + 3].number : r.getRowCount();
        int width = n > 4 && !a[i + 4].isEmpty() ? (int) a[i + 4].number : r.getColCount();
        if (!r.isArea()) {
            height = n > 3 && !a[i + 3].isEmpty() ? height : 1;
            width = n > 4 && !a[i + 4].isEmpty() ? width : 1;
        }
        int r1 = r.firstRow + (int) a[i + 1].number;
        int c1 = r.firstCol + (int) a[i + 2].number;
        if (height == 0 || width == 0 || r1 < 0 || c1 < 0) {
            r.setError(4);
            return;
        }
        int r2 = r1 + height + (height > 0 ? -1 : 1);
        int c2 = c1 + width + (width > 0 ? -1 : 1);
        if (r2 < 0 || c2 < 0 || Math.max(r1, r2) > 0xfffff || Math.max(c1, c2) > 0x3fff) {
            r.setError(4);
            return;
        }
        if (r1 == r2 && c1 == c2) {
            r.setCellRef(r.sheet, r1, c1);
        } else {
            r.setRangeRef(r.sheet, r1, c1, r2, c2);
        }
    }

    private static final Pattern A1 = Pattern.compile(
            "^(?:(?:'((?:[^']|'')+)'|([^!']+))!)?(\\$?[A-Za-z]{1,3}\\$?\\d+|\\$?[A-Za-z]{1,3}|\\$?\\d+)(?::(\\$?[A-Za-z]{1,3}\\$?\\d+|\\$?[A-Za-z]{1,3}|\\$?\\d+))?$");
    private static final Pattern R1C1 = Pattern.compile(
            "^(?:(?:'((?:[^']|'')+)'|([^!']+))!)?[Rr](\\d+|\\[-?\\d+\\])?[Cc](\\d+|\\[-?\\d+\\])?(?::[Rr](\\d+|\\[-?\\d+\\])?[Cc](\\d+|\\[-?\\d+\\])?)?$");

    /** INDIRECT(text, [a1]): the reference written in the text, in A1 or R1C1 style. */
    static void indirect(FormulaInterpreter f, CellRange[] a, int i, int n) {
        CellRange r = a[i];
        boolean a1 = true;
        if (n > 1) {
            a[i + 1].resolveValue(f);
            if (!a[i + 1].isEmpty()) {
                if (!a[i + 1].evaluateBool(f)) {
                    r.copyCellFrom(a[i + 1]);
                    return;
                }
                a1 = a[i + 1].number != 0.0;
            }
        }
        if (!r.evaluateText(f)) {
            return;
        }
        String text = r.text.toString().trim();
        // a defined name that stands for the cells of one sheet (INDIRECT("Rates")) gives them
        com.selnotia.biff.BookName name = f.sheetData == null ? null : f.sheetData.findName(text, f.worksheet.getSheetNumber());
        FormulaToken t = name != null && name.getFormula() instanceof AddinState ? ((AddinState) name.getFormula()).firstToken : null;
        if ((t instanceof Area3DRef || t instanceof Cell3DRef) && t.next == null && !t.isFirstRowRelative() && !t.isFirstColRelative()
                && !t.isLastRowRelative() && !t.isLastColRelative() && ((RefToken) t).rangeRef.startIndex == ((RefToken) t).rangeRef.endIndex
                && ((RefToken) t).rangeRef.sheet.book == f.sheetData) {
            r.setRangeRef(f.sheetData.getSheet(((RefToken) t).rangeRef.startIndex), t.getFirstRow(), t.getFirstCol(), t.getLastRow(), t.getLastCol());
            return;
        }
        Matcher m = (a1 ? A1 : R1C1).matcher(text);
        if (!m.matches()) {
            r.setError(4);
            return;
        }
        SheetData sheet = f.worksheet;
        String sheetName = m.group(1) != null ? m.group(1).replace("''", "'") : m.group(2);
        if (sheetName != null) {
            BiffBook book = f.sheetData;
            sheet = book == null ? null : book.getSheetByName(sheetName);
            if (sheet == null) {
                r.setError(4);
                return;
            }
        }
        int r1;
        int c1;
        int r2;
        int c2;
        if (a1) {
            int[] p1 = parsePart(m.group(3));
            int[] p2 = m.group(4) == null ? p1 : parsePart(m.group(4));
            if (p1 == null || p2 == null || (p1[0] < 0) != (p2[0] < 0) || (p1[1] < 0) != (p2[1] < 0)
                    || m.group(4) == null && (p1[0] < 0 || p1[1] < 0)) {
                r.setError(4);
                return;
            }
            r1 = p1[0] < 0 ? 0 : p1[0];
            r2 = p2[0] < 0 ? 0xfffff : p2[0];
            c1 = p1[1] < 0 ? 0 : p1[1];
            c2 = p2[1] < 0 ? 0x3fff : p2[1];
        } else {
            // R and C alone, or with [offset], count from the formula's own cell
            r1 = r1c1Part(m.group(3), f.row);
            c1 = r1c1Part(m.group(4), f.column);
            r2 = m.group(5) == null && m.group(6) == null ? r1 : r1c1Part(m.group(5), f.row);
            c2 = m.group(5) == null && m.group(6) == null ? c1 : r1c1Part(m.group(6), f.column);
        }
        if (r1 < 0 || c1 < 0 || r2 < 0 || c2 < 0 || r1 > 0xfffff || r2 > 0xfffff || c1 > 0x3fff || c2 > 0x3fff) {
            r.setError(4);
            return;
        }
        if (r1 == r2 && c1 == c2) {
            r.setCellRef(sheet, r1, c1);
        } else {
            r.setRangeRef(sheet, r1, c1, r2, c2);
        }
    }

    /** A row or column of R1C1 style: n, [offset] from base, or base when not given. */
    private static int r1c1Part(String part, int base) {
        try {
            return part == null ? base : part.startsWith("[") ? base + Integer.parseInt(part.substring(1, part.length() - 1)) : Integer.parseInt(part) - 1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Row and column of a cell, a column or a row in A1 style; -1 for the part not given. */
    private static int[] parsePart(String part) {
        String s = part.replace("$", "").toUpperCase();
        int k = 0;
        int col = 0;
        while (k < s.length() && Character.isLetter(s.charAt(k))) {
            col = col * 26 + (s.charAt(k) - 'A' + 1);
            k++;
        }
        int row = -1;
        if (k < s.length()) {
            try {
                row = Integer.parseInt(s.substring(k)) - 1;
            } catch (NumberFormatException e) {
                return null;
            }
            if (row < 0) {
                return null;
            }
        }
        return new int[]{row, k == 0 ? -1 : col - 1};
    }

    /** ADDRESS(row, column, [abs_num], [a1], [sheet_text]). */
    static void address(FormulaInterpreter f, CellRange[] a, int i, int n) {
        CellRange r = a[i];
        int kind = 1;
        boolean a1 = true;
        for (int k = 0; k < Math.min(n, 3); k++) {
            a[i + k].resolveValue(f);
            if (k == 2 && a[i + k].isEmpty()) {
                continue;
            }
            if (!a[i + k].evaluate(f)) {
                r.copyCellFrom(a[i + k]);
                return;
            }
        }
        if (n > 2 && !a[i + 2].isEmpty()) {
            kind = (int) a[i + 2].number;
        }
        if (n > 3) {
            a[i + 3].resolveValue(f);
            if (!a[i + 3].isEmpty()) {
                if (!a[i + 3].evaluateBool(f)) {
                    r.copyCellFrom(a[i + 3]);
                    return;
                }
                a1 = a[i + 3].number != 0.0;
            }
        }
        String sheet = null;
        if (n > 4) {
            if (!a[i + 4].evaluateText(f)) {
                r.copyCellFrom(a[i + 4]);
                return;
            }
            sheet = a[i + 4].text.toString();
        }
        int row = (int) r.number;
        int col = (int) a[i + 1].number;
        if (row < 1 || col < 1 || kind < 1 || kind > 4) {
            r.setError(3);
            return;
        }
        boolean absRow = kind == 1 || kind == 2;
        boolean absCol = kind == 1 || kind == 3;
        TextBuffer out = new TextBuffer();
        if (sheet != null) {
            boolean quote = !sheet.matches("[A-Za-z_][A-Za-z0-9_.]*");
            out.appendString(quote ? "'" + sheet.replace("'", "''") + "'!" : sheet + "!");
        }
        if (a1) {
            RefFormatter.appendRef(row - 1, col - 1, absRow, absCol, out);
        } else {
            out.appendString(absRow ? "R" + row : "R[" + row + "]");
            out.appendString(absCol ? "C" + col : "C[" + col + "]");
        }
        r.setText(out);
    }
}
