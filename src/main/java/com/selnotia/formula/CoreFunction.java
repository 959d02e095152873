package com.selnotia.formula;

import com.selnotia.biff.SheetData;
import com.selnotia.util.CacheOwner;
import com.selnotia.util.Matrix;
import com.selnotia.util.MatrixCell;
import com.selnotia.util.TextBuffer;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * The core worksheet functions: mathematics, logic, information, text, dates and times, lookups,
 * the basic statistics and distributions, the annuity and depreciation functions, SUMIF and
 * COUNTIF, and the call of functions by name (number 255). The other function classes add the
 * rest. Each function reads its arguments from args[first] on and leaves its result in
 * args[first].
 */
final class CoreFunction extends BaseFunction {

    /** The function numbers implemented here. */
    private static final int[] CODES = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23,
            24, 25, 26, 27, 28, 29, 30, 33, 34, 35, 36, 37, 38, 39, 46, 48, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68,
            69, 70, 71, 72, 73, 74, 76, 77, 78, 86, 97, 98, 99, 100, 101, 102, 105, 109, 111, 112, 113, 114, 117, 118, 120,
            121, 126, 127, 128, 129, 130, 131, 140, 141, 142, 143, 144, 148, 162, 167, 168, 169, 183, 184, 190, 193, 194, 197,
            198, 204, 212, 213, 219, 220, 221, 222, 229, 230, 231, 232, 233, 234, 247, 255, 261, 270, 271, 272, 273, 274,
            275, 276, 277, 278, 279, 280, 281, 282, 283, 284, 285, 286, 287, 288, 289, 290, 291, 292, 293, 294, 295, 296,
            297, 298, 299, 300, 301, 302, 306, 310, 316, 321, 324, 332, 336, 345, 346, 350};

    /** Registers the core functions; the function classes created after it replace their own numbers. */
    CoreFunction() {
        for (int code : CODES) {
            new CoreFunction((short) code);
        }
        new CoreFunction("IfError", 0x400001e0, 480, 2, 2).flags = 4128;
    }

    CoreFunction(short code) {
        super(code);
        flags = 4128;
    }

    /** IFERROR: its two values are single values, arrays in an array formula (no aggregate's whole ranges). */
    CoreFunction(String name, int index, int funcNum, int min, int max) {
        super(name, index, true, funcNum, min, max, (short) -1);
    }

    /** A call by name comes with the stack top at the first argument. */
    @Override
    public void evaluate(FormulaInterpreter f, int nArgs) {
        // IF and CHOOSE: the branch their control tokens ran left its value as the only operand
        if (m_eFuncNum == 1 || m_eFuncNum == 100)
            return;
        if (!isAddin()) {
            super.evaluate(f, nArgs);
            return;
        }
        int first = f.stackTop.index;
        f.stackTop = f.stackArray[first + nArgs - 1];
        evaluate(f, f.stackArray, first, nArgs);
        f.stackTop = f.stackArray[first];
    }

    @Override
    public void evaluate(FormulaInterpreter f, CellRange[] a, int i, int n) {
        CellRange r = a[i];
        switch (m_eFuncNum) {
            // IF and CHOOSE: their control tokens have left the chosen value as the only operand.
            // An array formula's IF is called with its values (FuncToken): the one its condition picks.
            case 1:
                if (r.evaluateBool(f)) {
                    if (r.number != 0.0) {
                        r.copyCellFrom(a[i + 1]);
                    } else if (n > 2) {
                        r.copyCellFrom(a[i + 2]);
                    } else {
                        r.setBoolean(false);
                    }
                }
                break;
            case 100:
                break;
            case 255:
                callByName(f, a, i, n);
                break;
            case 480:
                r.resolveValue(f);
                if (r.isError()) {
                    r.copyCellFrom(a[i + 1]);
                    r.resolveValue(f);
                }
                break;

            // ---- statistics
            case 0: {
                if (f.rangeCollector1 == null) {
                    f.rangeCollector1 = new CountMatchingAccumulator();
                }
                f.collectValues(f.rangeCollector1, n, i, true);
                if (n == 0) {
                    r.setInt(0);
                }
                break;
            }
            case 169: {
                if (f.rangeCollector2 == null) {
                    f.rangeCollector2 = new CountNonBlankAccumulator();
                }
                f.collectValues(f.rangeCollector2, n, i, true);
                if (n == 0) {
                    r.setInt(0);
                }
                break;
            }
            case 4:
                collect(f, new SimpleAccumulator(0), n, i);
                break;
            case 5:
                if (f.numberCollector3 == null) {
                    f.numberCollector3 = new AverageAccumulator();
                }
                f.collectNumbers(f.numberCollector3, n, i);
                break;
            case 6:
                collect(f, new SimpleAccumulator(1), n, i);
                break;
            case 7:
                collect(f, new SimpleAccumulator(2), n, i);
                break;
            case 183:
                collect(f, new SimpleAccumulator(3), n, i);
                break;
            case 12:
                if (f.numberCollector4 == null) {
                    f.numberCollector4 = new DeviationStat(true, false);
                }
                f.collectNumbers(f.numberCollector4, n, i);
                break;
            case 46:
                if (f.numberCollector5 == null) {
                    f.numberCollector5 = new DeviationStat(true, true);
                }
                f.collectNumbers(f.numberCollector5, n, i);
                break;
            case 193:
                if (f.numberCollector6 == null) {
                    f.numberCollector6 = new DeviationStat(false, false);
                }
                f.collectNumbers(f.numberCollector6, n, i);
                break;
            case 194:
                if (f.numberCollector7 == null) {
                    f.numberCollector7 = new DeviationStat(false, true);
                }
                f.collectNumbers(f.numberCollector7, n, i);
                break;
            case 321:
                if (f.numberCollector8 == null) {
                    f.numberCollector8 = new SumSquares();
                }
                f.collectNumbers(f.numberCollector8, n, i);
                if (n == 0) {
                    r.setInt(0);
                }
                break;
            case 324: {
                if (!numbers(f, a, i + 1, n - 1)) {
                    f.propagateError(n, i);
                    break;
                }
                if (f.numberCollector9 == null) {
                    f.numberCollector9 = new ZTestAccumulator();
                }
                ZTestAccumulator z = (ZTestAccumulator) f.numberCollector9;
                z.hypothesizedMean = a[i + 1].number;
                z.sampleMode = n > 2;
                z.stdDev = n > 2 ? a[i + 2].number : 0.0;
                f.collectNumbers(z, 1, i);
                break;
            }
            case 306: {
                ChiSquareAccumulator chi = new ChiSquareAccumulator();
                chi.evaluate(f, a, i);
                if (r.isError()) {
                    break;
                }
                if (chi.flag != 0) {
                    r.setError(chi.flag);
                    break;
                }
                Matrix m = r.defaultValues;
                int rows = m.getRowCount();
                int cols = m.getColumnCount();
                int df = rows > 1 && cols > 1 ? (rows - 1) * (cols - 1) : Math.max(rows, cols) - 1;
                if (df < 1) {
                    r.setError(7);
                } else {
                    r.setNumber(1.0 - Gamma.lowerRegularized(df / 2.0, chi.chiSquare / 2.0));
                }
                break;
            }
            case 310:
            case 316:
                twoSampleTest(f, a, i, n);
                break;

            // ---- logic and information
            case 34:
                r.setBoolean(true);
                break;
            case 35:
                r.setBoolean(false);
                break;
            case 36:
            case 37: {
                LogicalAccumulator logic = new LogicalAccumulator();
                logic.and = m_eFuncNum == 36;
                f.collectValues(logic, n, i, false);
                break;
            }
            case 38:
                if (r.evaluateBool(f)) {
                    r.setBoolean(r.number == 0.0);
                }
                break;
            case 2:
            case 3:
            case 126:
            case 127:
            case 128:
            case 190:
            case 198: {
                r.resolveValue(f);
                boolean result;
                switch (m_eFuncNum) {
                    case 2:
                        result = r.isError() && r.getErrorCode() == 7;
                        break;
                    case 3:
                        result = r.isError();
                        break;
                    case 126:
                        result = r.isError() && r.getErrorCode() != 7;
                        break;
                    case 127:
                        result = r.isText();
                        break;
                    case 128:
                        result = r.isNumber();
                        break;
                    case 190:
                        result = !r.isText();
                        break;
                    default:
                        result = r.isBoolean();
                        break;
                }
                r.setBoolean(result);
                break;
            }
            case 129:
                r.resolveValue(f);
                r.setBoolean(r.isEmpty());
                break;
            case 105:
                r.setBoolean(r.isSingleCell() || r.isArea() || r.isMultiRange() || r.isSheetRange());
                break;
            case 10:
                r.setError(7);
                break;
            case 86: {
                int type;
                if (r.isArrayType() || r.isArea() && (r.getRowCount() > 1 || r.getColCount() > 1)) {
                    type = 64;
                } else {
                    r.resolveValue(f);
                    type = r.isText() ? 2 : r.isBoolean() ? 4 : r.isError() ? 16 : 1;
                }
                r.setInt(type);
                break;
            }
            case 261:
                r.resolveValue(f);
                if (r.isError()) {
                    r.setInt(r.getErrorCode());
                } else {
                    r.setError(7);
                }
                break;
            case 131:
                r.resolveValue(f);
                if (r.isBoolean()) {
                    r.setNumber(r.number != 0.0 ? 1.0 : 0.0);
                } else if (!r.isNumber() && !r.isError()) {
                    r.setNumber(0.0);
                }
                break;
            case 130:
                r.resolveValue(f);
                if (!r.isText() && !r.isError()) {
                    r.setText("");
                }
                break;

            // ---- mathematics
            case 15:
            case 16:
            case 17:
            case 18:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 98:
            case 99:
            case 184:
            case 229:
            case 230:
            case 231:
            case 232:
            case 233:
            case 234:
            case 279:
            case 298:
            case 283:
            case 284:
            case 271:
                if (r.evaluate(f)) {
                    unary(r);
                }
                break;
            case 19:
                r.setNumber(Math.PI);
                break;
            case 63:
                f.random();
                break;
            case 27:
            case 212:
            case 213:
            case 197: {
                if (!numbers(f, a, i, n)) {
                    f.propagateError(n, i);
                    break;
                }
                int digits = n > 1 ? (int) a[i + 1].number : 0;
                RoundingMode mode = m_eFuncNum == 27 ? RoundingMode.HALF_UP : m_eFuncNum == 212 ? RoundingMode.UP : RoundingMode.DOWN;
                r.setNumber(round(r.number, digits, mode));
                break;
            }
            case 39: {
                if (!f.checkAll(2, i)) {
                    break;
                }
                double d = a[i + 1].number;
                if (d == 0.0) {
                    r.setError(2);
                } else {
                    r.setNumber(r.number - d * Math.floor(r.number / d));
                }
                break;
            }
            case 97: {
                if (!f.checkAll(2, i)) {
                    break;
                }
                double x = r.number;
                double y = a[i + 1].number;
                if (x == 0.0 && y == 0.0) {
                    r.setError(2);
                } else {
                    r.setNumber(Math.atan2(y, x));
                }
                break;
            }
            case 109: {
                if (!numbers(f, a, i, n)) {
                    f.propagateError(n, i);
                    break;
                }
                double base = n > 1 ? a[i + 1].number : 10.0;
                if (r.number <= 0.0 || base <= 0.0) {
                    r.setError(6);
                } else if (base == 1.0) {
                    r.setError(2);
                } else {
                    r.setNumber(Math.log(r.number) / Math.log(base));
                }
                break;
            }
            case 285:
            case 288: {
                if (!f.checkAll(2, i)) {
                    break;
                }
                double x = r.number;
                double s = a[i + 1].number;
                if (s == 0.0) {
                    if (m_eFuncNum == 288 || x == 0.0) {
                        r.setNumber(0.0);
                    } else {
                        r.setError(2);
                    }
                } else if (x > 0 && s < 0) {
                    r.setError(6);
                } else {
                    double q = x / s;
                    double k = m_eFuncNum == 288 ? Math.ceil(q - 1e-12) : Math.floor(q + 1e-12);
                    r.setNumber(k * s);
                }
                break;
            }
            case 276:
            case 299: {
                if (!f.checkAll(2, i)) {
                    break;
                }
                double nn = Math.floor(r.number);
                double k = Math.floor(a[i + 1].number);
                if (nn < 0 || k < 0 || k > nn) {
                    r.setError(6);
                } else {
                    r.setNumber(m_eFuncNum == 276 ? Distributions.combin(nn, k) : Distributions.permut(nn, k));
                }
                break;
            }

            // ---- text
            case 336: {
                TextBuffer out = new TextBuffer();
                for (int k = 0; k < n; k++) {
                    if (!a[i + k].evaluateText(f)) {
                        f.propagateError(n, i);
                        return;
                    }
                    out.appendBuffer(a[i + k].text);
                }
                r.setText(out);
                break;
            }
            case 112:
            case 113:
            case 114:
            case 118:
            case 162:
                if (r.evaluateText(f)) {
                    r.setText(transform(r.text.toString()));
                }
                break;
            case 30: {
                if (!r.evaluateText(f) || !a[i + 1].evaluate(f)) {
                    f.propagateError(2, i);
                    break;
                }
                int times = (int) a[i + 1].number;
                String text = r.text.toString();
                if (times < 0 || (long) times * text.length() > 32767) {
                    r.setError(3);
                    break;
                }
                StringBuilder sb = new StringBuilder();
                for (int k = 0; k < times; k++) {
                    sb.append(text);
                }
                r.setText(sb.toString());
                break;
            }
            case 117:
                if (f.checkAllPresent(2, i)) {
                    r.setBoolean(r.text.toString().equals(a[i + 1].text.toString()));
                }
                break;
            case 120: {
                if (!f.checkAllPresent(3, i) || n > 3 && !a[i + 3].evaluate(f)) {
                    f.propagateError(n, i);
                    break;
                }
                String text = r.text.toString();
                String from = a[i + 1].text.toString();
                String to = a[i + 2].text.toString();
                if (from.isEmpty()) {
                    break;
                }
                if (n > 3) {
                    int instance = (int) a[i + 3].number;
                    if (instance < 1) {
                        r.setError(3);
                        break;
                    }
                    int at = -1;
                    for (int k = 0; k < instance; k++) {
                        at = text.indexOf(from, at + 1);
                        if (at < 0) {
                            break;
                        }
                    }
                    if (at >= 0) {
                        r.setText(text.substring(0, at) + to + text.substring(at + from.length()));
                    }
                } else {
                    r.setText(text.replace(from, to));
                }
                break;
            }
            case 121:
                if (r.evaluateText(f)) {
                    if (r.text.length() == 0) {
                        r.setError(3);
                    } else {
                        r.setInt(r.text.charAt(0));
                    }
                }
                break;
            case 111:
                if (r.evaluate(f)) {
                    int code = (int) r.number;
                    if (code < 1 || code > 255) {
                        r.setError(3);
                    } else {
                        r.setText(String.valueOf((char) code));
                    }
                }
                break;
            case 33:
                r.resolveValue(f);
                if (r.isText()) {
                    Double value = MatrixCell.parseNumberText(r.text.toString().trim());
                    if (value == null) {
                        value = MatrixCell.parseDateText(r.text.toString().trim());
                    }
                    if (value == null) {
                        r.setError(3);
                    } else {
                        r.setNumber(value);
                    }
                } else if (r.isEmpty()) {
                    r.setNumber(0.0);
                } else if (!r.isNumber() && !r.isError()) {
                    r.setError(3);
                }
                break;
            case 48: {
                // the text a cell of that number format shows; text that is no number goes through its text section
                r.resolveValue(f);
                String text = r.isText() ? r.text.toString() : null;
                if (!r.evaluate(f) && text == null || !a[i + 1].evaluateText(f)) {
                    f.propagateError(2, i);
                    break;
                }
                if (!r.isNumber()) {
                    r.setText(text);
                }
                // an empty format shows nothing
                if (a[i + 1].text.length() == 0) {
                    r.setText("");
                    break;
                }
                com.selnotia.util.NumberFormat format = new com.selnotia.util.NumberFormat(0, false);
                if (!format.setFormatCode(a[i + 1].text.toString())) {
                    r.setError(3);
                    break;
                }
                com.selnotia.util.LocaleInfo out = new com.selnotia.util.LocaleInfo();
                format.format(f.environment.owner, r, out);
                r.setText(out.toString());
                break;
            }
            case 13:
            case 204:
            case 14: {
                if (!numbers(f, a, i, Math.min(n, 2)) || n > 2 && !a[i + 2].evaluateBool(f)) {
                    f.propagateError(n, i);
                    break;
                }
                int digits = n > 1 ? (int) a[i + 1].number : 2;
                double value = round(r.number, digits, RoundingMode.HALF_UP);
                boolean grouping = m_eFuncNum != 14 || n < 3 || a[i + 2].number == 0.0;
                String pattern = (grouping ? "#,##0" : "0") + (digits > 0 ? "." + "0".repeat(Math.min(digits, 30)) : "");
                String text = NumberText.format(Math.abs(value), pattern);
                if (m_eFuncNum == 14) {
                    r.setText((value < 0 ? "-" : "") + text);
                } else {
                    r.setText(value < 0 ? "($" + text + ")" : "$" + text);
                }
                break;
            }

            // ---- dates and times
            case 65: {
                if (!f.checkAll(3, i)) {
                    break;
                }
                int year = (int) r.number;
                if (year < 1900) {
                    year += 1900;
                }
                double serial = DateMath.serial(year, (int) a[i + 1].number, (int) a[i + 2].number);
                if (serial < 0 || year > 9999) {
                    r.setError(6);
                } else {
                    r.setNumber(serial);
                }
                break;
            }
            case 66: {
                if (!f.checkAll(3, i)) {
                    break;
                }
                double t = ((long) r.number * 3600 + (long) a[i + 1].number * 60 + (long) a[i + 2].number) / 86400.0;
                if (t < 0) {
                    r.setError(6);
                } else {
                    r.setNumber(t - Math.floor(t));
                }
                break;
            }
            case 67:
            case 68:
            case 69:
                if (r.evaluate(f)) {
                    if (r.number < 0) {
                        r.setError(6);
                        break;
                    }
                    int[] ymd = DateMath.ymd((int) Math.floor(r.number));
                    r.setInt(ymd[m_eFuncNum == 69 ? 0 : m_eFuncNum == 68 ? 1 : 2]);
                }
                break;
            case 70: {
                if (!numbers(f, a, i, n)) {
                    f.propagateError(n, i);
                    break;
                }
                int type = n > 1 ? (int) a[i + 1].number : 1;
                int day = DateMath.weekday((int) Math.floor(r.number));
                if (r.number < 0) {
                    r.setError(6);
                } else if (type == 1) {
                    r.setInt(day + 1);
                } else if (type == 2) {
                    r.setInt(day == 0 ? 7 : day);
                } else if (type == 3) {
                    r.setInt(day == 0 ? 6 : day - 1);
                } else {
                    r.setError(6);
                }
                break;
            }
            case 71:
            case 72:
            case 73:
                if (r.evaluate(f)) {
                    if (r.number < 0) {
                        r.setError(6);
                        break;
                    }
                    long seconds = Math.round((r.number - Math.floor(r.number)) * 86400.0) % 86400;
                    r.setInt((int) (m_eFuncNum == 71 ? seconds / 3600 : m_eFuncNum == 72 ? seconds / 60 % 60 : seconds % 60));
                }
                break;
            case 74:
            case 221: {
                java.time.LocalDateTime now = java.time.LocalDateTime.now();
                double serial = DateMath.serial(now.getYear(), now.getMonthValue(), now.getDayOfMonth());
                if (m_eFuncNum == 74) {
                    serial += now.toLocalTime().toSecondOfDay() / 86400.0;
                }
                r.setNumber(serial);
                break;
            }
            case 140:
            case 141:
                if (r.evaluateText(f)) {
                    Double value = MatrixCell.parseDateText(r.text.toString().trim());
                    if (value == null) {
                        r.setError(3);
                    } else {
                        r.setNumber(m_eFuncNum == 140 ? Math.floor(value) : value - Math.floor(value));
                    }
                }
                break;
            case 220: {
                if (!f.checkAll(2, i) || n > 2 && !a[i + 2].evaluateBool(f)) {
                    f.propagateError(n, i);
                    break;
                }
                r.setInt(DateMath.days360((int) r.number, (int) a[i + 1].number, n > 2 && a[i + 2].number != 0.0));
                break;
            }

            // ---- lookup and reference
            case 8:
            case 9:
                if (n == 0) {
                    r.setInt((m_eFuncNum == 8 ? f.row : f.column) + 1);
                } else if (r.isSingleCell() || r.isArea()) {
                    int rows = r.getRowCount();
                    int cols = r.getColCount();
                    int base = m_eFuncNum == 8 ? r.firstRow : r.firstCol;
                    int count = m_eFuncNum == 8 ? (r.isArea() ? rows : 1) : (r.isArea() ? cols : 1);
                    if (count > 1 && f.isInArrayFormula()) {
                        Matrix m = r.resizeArray(m_eFuncNum == 8 ? count : 1, m_eFuncNum == 8 ? 1 : count);
                        for (int k = 0; k < count; k++) {
                            m.get(m_eFuncNum == 8 ? k : 0, m_eFuncNum == 8 ? 0 : k).setInt(base + k + 1);
                        }
                    } else {
                        r.setInt(base + 1);
                    }
                } else if (!r.isError()) {
                    r.setError(3);
                }
                break;
            case 76:
            case 77: {
                int[] size = Lookup.size(r);
                if (size == null) {
                    if (!r.isError()) {
                        r.setError(3);
                    }
                } else {
                    r.setInt(m_eFuncNum == 76 ? size[0] : size[1]);
                }
                break;
            }
            case 101:
            case 102:
                Lookup.tableLookup(f, a, i, n, m_eFuncNum == 102);
                break;
            case 64:
                Lookup.match(f, a, i, n);
                break;
            case 28:
                Lookup.lookup(f, a, i, n);
                break;
            case 29:
                Lookup.index(f, a, i, n);
                break;
            case 78:
                Lookup.offset(f, a, i, n);
                break;
            case 148:
                Lookup.indirect(f, a, i, n);
                break;
            case 219:
                Lookup.address(f, a, i, n);
                break;

            // ---- SUMIF and COUNTIF
            case 345:
            case 346:
                conditional(f, a, i, n);
                break;

            // ---- finance
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
            case 167:
            case 168:
            case 350:
            case 142:
            case 143:
            case 144:
            case 247:
            case 222:
                if (!numbers(f, a, i, n)) {
                    f.propagateError(n, i);
                    break;
                }
                Finance.evaluate(m_eFuncNum, a, i, n);
                break;
            case 11: {
                if (!r.evaluate(f)) {
                    f.propagateError(n, i);
                    break;
                }
                NpvAccumulator npv = new NpvAccumulator();
                npv.rate = r.number;
                f.collectNumbers(npv, n - 1, i + 1);
                r.copyCellFrom(a[i + 1]);
                break;
            }
            case 62:
            case 61: {
                if (!numbers(f, a, i + 1, n - 1)) {
                    f.propagateError(n, i);
                    break;
                }
                double guess = m_eFuncNum == 62 && n > 1 ? a[i + 1].number : 0.1;
                double financeRate = m_eFuncNum == 61 ? a[i + 1].number : 0.0;
                double reinvestRate = m_eFuncNum == 61 ? a[i + 2].number : 0.0;
                if (f.listAccumulator == null) {
                    f.listAccumulator = new ListAccumulator();
                }
                ((ListAccumulator) f.listAccumulator).evaluateRange(f, a, i, 1);
                if (r.isError()) {
                    break;
                }
                int count = ((ListAccumulator) f.listAccumulator).index;
                double[] values = new double[count];
                MatrixCell[] cells = count > 0 ? r.defaultValues.getRow(0) : new MatrixCell[0];
                for (int k = 0; k < count; k++) {
                    values[k] = cells[k].number;
                }
                double result = m_eFuncNum == 62 ? Finance.irr(values, guess) : Finance.mirr(values, financeRate, reinvestRate);
                if (Double.isNaN(result)) {
                    r.setError(m_eFuncNum == 62 ? 6 : 2);
                } else {
                    r.setNumber(result);
                }
                break;
            }

            // ---- distributions
            default:
                if (!numbers(f, a, i, n)) {
                    f.propagateError(n, i);
                    break;
                }
                Distributions.evaluate(m_eFuncNum, a, i, n);
                break;
        }
    }

    /** Converts the n arguments from args[i] on to numbers; false with the error in place. */
    private static boolean numbers(FormulaInterpreter f, CellRange[] a, int i, int n) {
        for (int k = 0; k < n; k++) {
            if (!a[i + k].evaluate(f)) {
                return false;
            }
        }
        return true;
    }

    private static void collect(FormulaInterpreter f, Accumulator accumulator, int n, int i) {
        f.collectNumbers(accumulator, n, i);
        if (n == 0) {
            accumulator.reset();
            accumulator.finish(f.stackArray[i]);
        }
    }

    /** The one-argument functions. */
    private void unary(CellRange r) {
        double x = r.number;
        double v;
        switch (m_eFuncNum) {
            case 15:
                v = Math.sin(x);
                break;
            case 16:
                v = Math.cos(x);
                break;
            case 17:
                v = Math.tan(x);
                break;
            case 18:
                v = Math.atan(x);
                break;
            case 20:
                v = x < 0 ? Double.NaN : Math.sqrt(x);
                break;
            case 21:
                v = Math.exp(x);
                break;
            case 22:
                v = x <= 0 ? Double.NaN : Math.log(x);
                break;
            case 23:
                v = x <= 0 ? Double.NaN : Math.log10(x);
                break;
            case 24:
                v = Math.abs(x);
                break;
            case 25:
                // as ROUNDDOWN and FLOOR: INT(4.35*100) is 435
                v = round(x, 0, RoundingMode.FLOOR);
                break;
            case 26:
                v = Math.signum(x);
                break;
            case 98:
                v = x < -1 || x > 1 ? Double.NaN : Math.asin(x);
                break;
            case 99:
                v = x < -1 || x > 1 ? Double.NaN : Math.acos(x);
                break;
            case 184:
                v = x < 0 ? Double.NaN : Distributions.permut(Math.floor(x), Math.floor(x));
                break;
            case 229:
                v = Math.sinh(x);
                break;
            case 230:
                v = Math.cosh(x);
                break;
            case 231:
                v = Math.tanh(x);
                break;
            case 232:
                v = Math.log(x + Math.sqrt(x * x + 1));
                break;
            case 233:
                v = x < 1 ? Double.NaN : Math.log(x + Math.sqrt(x * x - 1));
                break;
            case 234:
                v = x <= -1 || x >= 1 ? Double.NaN : 0.5 * Math.log((1 + x) / (1 - x));
                break;
            case 279:
                v = x >= 0 ? 2 * Math.ceil(x / 2) : -2 * Math.ceil(-x / 2);
                break;
            case 298: {
                double m = Math.ceil(Math.abs(x));
                if (m % 2 == 0) {
                    m += 1;
                }
                v = x >= 0 ? m : -m;
                break;
            }
            case 283:
                v = x <= -1 || x >= 1 ? Double.NaN : 0.5 * Math.log((1 + x) / (1 - x));
                break;
            case 284:
                v = Math.tanh(x);
                break;
            default:
                v = x <= 0 ? Double.NaN : Gamma.logGamma(x);
                break;
        }
        if (Double.isNaN(v) || Double.isInfinite(v)) {
            r.setError(6);
        } else {
            r.setNumber(v);
        }
    }

    /** Rounds to the given number of decimals, negative for tens, hundreds and so on. */
    static double round(double value, int digits, RoundingMode mode) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return value;
        }
        // from the 15 significant digits the spreadsheet keeps and shows: ROUNDUP(1.1*100,0) is 110, ROUNDDOWN(4.35*100,0) 435
        // and ROUNDUP(1.1-1,1) 0.1, as CEILING and FLOOR give them (110.00000000000001 was taken as written out, to 17 digits)
        BigDecimal d = new BigDecimal(value, new java.math.MathContext(15));
        return d.setScale(Math.max(-308, Math.min(digits, 308)), mode).doubleValue();
    }

    /** LOWER, UPPER, PROPER, TRIM and CLEAN. */
    private String transform(String text) {
        switch (m_eFuncNum) {
            case 112:
                return text.toLowerCase();
            case 113:
                return text.toUpperCase();
            case 114: {
                StringBuilder sb = new StringBuilder(text.length());
                boolean start = true;
                for (int k = 0; k < text.length(); k++) {
                    char c = text.charAt(k);
                    sb.append(start ? Character.toUpperCase(c) : Character.toLowerCase(c));
                    start = !Character.isLetter(c);
                }
                return sb.toString();
            }
            case 118:
                return text.trim().replaceAll(" {2,}", " ");
            default: {
                StringBuilder sb = new StringBuilder(text.length());
                for (int k = 0; k < text.length(); k++) {
                    if (text.charAt(k) >= 32) {
                        sb.append(text.charAt(k));
                    }
                }
                return sb.toString();
            }
        }
    }

    /**
     * The function named by the first operand, a data source pushed by its name token, is called
     * on the other operands; its result goes into the first slot.
     */
    private static void callByName(FormulaInterpreter f, CellRange[] a, int i, int n) {
        CellRange name = a[i];
        if (!name.isDataSource() || name.dataSource == null) {
            if (!name.isError()) {
                name.setError(5);
            }
            return;
        }
        f.callFunction(name.dataSource, n - 1, i + 1, false);
        name.copyCellFrom(a[i + 1]);
    }

    /** FTEST and TTEST, from the two samples' counts, means and variances. */
    private static void twoSampleTest(FormulaInterpreter f, CellRange[] a, int i, int n) {
        CellRange r = a[i];
        double[][] samples = new double[2][];
        for (int k = 0; k < 2; k++) {
            if (f.listAccumulator == null) {
                f.listAccumulator = new ListAccumulator();
            }
            ListAccumulator list = (ListAccumulator) f.listAccumulator;
            list.evaluateRange(f, a, i + k, 1);
            if (a[i + k].isError()) {
                r.copyCellFrom(a[i + k]);
                return;
            }
            samples[k] = new double[list.index];
            MatrixCell[] cells = list.index > 0 ? a[i + k].defaultValues.getRow(0) : new MatrixCell[0];
            for (int j = 0; j < list.index; j++) {
                samples[k][j] = cells[j].number;
            }
        }
        if (n > 2 && !numbers(f, a, i + 2, n - 2)) {
            f.propagateError(n, i);
            return;
        }
        double result = n > 2 ? Distributions.tTest(samples[0], samples[1], (int) a[i + 2].number, (int) a[i + 3].number)
                : Distributions.fTest(samples[0], samples[1]);
        if (Double.isNaN(result)) {
            r.setError(samples[0].length < 2 || samples[1].length < 2 ? 2 : 6);
        } else {
            r.setNumber(result);
        }
    }

    /** SUMIF and COUNTIF: the cells of the first range that meet the criterion. */
    private void conditional(FormulaInterpreter f, CellRange[] a, int i, int n) {
        CellRange range = a[i];
        CellRange criterion = a[i + 1];
        boolean sum = m_eFuncNum == 345;
        CellRange sumRange = sum && n > 2 ? a[i + 2] : range;
        if (!range.prepareForEdit() || sumRange != range && !sumRange.prepareForEdit()) {
            if (!range.isError()) {
                range.setError(3);
            }
            return;
        }
        criterion.resolveValue(f);
        if (criterion.isError()) {
            range.copyCellFrom(criterion);
            return;
        }
        if (f.regionHelper == null) {
            f.regionHelper = new CriteriaMatcher(f.environment.owner);
        }
        CriteriaMatcher matcher = f.regionHelper;
        matcher.setCriteria(criterion);
        SheetData sheet = range.sheet;
        int lastRow = Math.min(range.lastRow, sheet.getLastRow());
        double total = 0.0;
        int count = 0;
        for (int row = range.firstRow; row <= lastRow; row++) {
            for (int col = range.firstCol; col <= range.lastCol; col++) {
                MatrixCell cell = sheet.getCell(row, col);
                if (!matcher.matches(cell, sheet.strictCriteria)) {
                    continue;
                }
                count++;
                if (sum) {
                    MatrixCell value = sumRange.sheet.getCell(sumRange.firstRow + row - range.firstRow, sumRange.firstCol + col - range.firstCol);
                    if (value != null && value.isNumber()) {
                        total += value.number;
                    } else if (value != null && value.isError()) {
                        range.setError(value.getErrorCode());
                        return;
                    }
                }
            }
        }
        if (sum) {
            range.setNumber(total);
        } else {
            // the rows past the sheet's last one are blank
            range.setNumber(count + (matcher.matches(null, sheet.strictCriteria) ? (double) (range.lastRow - Math.max(lastRow, range.firstRow - 1)) * (range.lastCol - range.firstCol + 1) : 0));
        }
    }

    // ---- accumulators of the core functions

    /** SUM, PRODUCT, MIN and MAX over the numbers; MIN and MAX of no number are 0. */
    static final class SimpleAccumulator extends Accumulator {
        final int kind;
        double value;
        int count;

        SimpleAccumulator(int kind) {
            this.kind = kind;
        }

        @Override
        void reset() {
            count = 0;
            value = kind == 3 ? 1.0 : kind == 1 ? Double.MAX_VALUE : kind == 2 ? -Double.MAX_VALUE : 0.0;
        }

        @Override
        void add(double x) {
            count++;
            switch (kind) {
                case 1:
                    value = Math.min(value, x);
                    break;
                case 2:
                    value = Math.max(value, x);
                    break;
                case 3:
                    value *= x;
                    break;
                default:
                    value += x;
                    break;
            }
        }

        @Override
        void finish(CellRange result) {
            if (!result.isError()) {
                result.setNumber(count == 0 ? 0.0 : value);
            }
        }
    }

    /** NPV: the values discounted by the rate, in the order given. */
    static final class NpvAccumulator extends Accumulator {
        double rate;
        double sum;
        int period;

        @Override
        void reset() {
            sum = 0.0;
            period = 0;
        }

        @Override
        void add(double value) {
            period++;
            sum += value / Math.pow(1 + rate, period);
        }

        @Override
        void finish(CellRange result) {
            if (!result.isError()) {
                if (rate == -1) {
                    result.setError(2);
                } else {
                    result.setNumber(sum);
                }
            }
        }
    }

    /**
     * AND and OR over booleans and numbers; texts in cells are skipped, a direct text is an error,
     * and no value at all is error 3.
     */
    static final class LogicalAccumulator extends Aggregator {
        boolean and;
        boolean result;
        int count;
        int error;

        @Override
        void reset() {
            result = and;
            count = 0;
            error = 0;
        }

        private void take(boolean value) {
            count++;
            result = and ? result && value : result || value;
        }

        @Override
        void accumulate(FormulaInterpreter interpreter, CellRange operand) {
            if (operand.evaluateBool(interpreter)) {
                take(operand.number != 0.0);
            } else if (error == 0) {
                error = operand.isError() ? operand.getErrorCode() : 3;
            }
        }

        @Override
        void accumulate(CacheOwner owner, MatrixCell value) {
            if (value.isNumber() || value.isBoolean()) {
                take(value.number != 0.0);
            }
        }

        @Override
        void finish(CellRange target) {
            if (target.isError()) {
                return;
            }
            if (error != 0) {
                target.setError(error);
            } else if (count == 0) {
                target.setError(3);
            } else {
                target.setBoolean(result);
            }
        }
    }
}
