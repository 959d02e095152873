package com.selnotia.util;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * One value of a cell, an array or a formula operand: empty, a number, a text, a boolean or an
 * error. Booleans keep 0 or 1 in number, and errors keep their code (1 #NULL!, 2 #DIV/0!, 3 #VALUE!,
 * 4 #REF!, 5 #NAME?, 6 #NUM!, 7 #N/A) in number as well.
 */
public class MatrixCell implements Copyable2 {
    public static final byte EMPTY = 0;
    public static final byte NUMBER = 1;
    public static final byte TEXT = 2;
    public static final byte BOOLEAN = 3;
    public static final byte ERROR = 4;

    /** Error texts, indexed by error code. */
    public static final String[] ERROR_NAMES = {"", "#NULL!", "#DIV/0!", "#VALUE!", "#REF!", "#NAME?", "#NUM!", "#N/A",
            "#GETTING_DATA"};

    /** Error codes as stored in BIFF records, indexed by error code. */
    private static final byte[] BIFF_ERRORS = {0, 0x00, 0x07, 0x0F, 0x17, 0x1D, 0x24, 0x2A, 0x2B};

    /**
     * Stands for a text cell met where a number is read while text counts as zero; it reads as the
     * number 0.
     */
    public static final MatrixCell TEXT_PLACEHOLDER = new MatrixCell();

    public byte type;
    public double number;
    public TextBuffer text;
    /** The number format of the value where it came from, when it keeps one (a chart's data). */
    private FormatWriter writer;

    public MatrixCell() {
    }

    public MatrixCell(double value) {
        setNumber(value);
    }

    public FormatWriter getWriter() {
        return writer;
    }

    public void setWriter(FormatWriter writer) {
        this.writer = writer;
    }

    /** Sets the number value, as setNumber. */
    public void setValue(double value) {
        setNumber(value);
    }

    public final boolean isEmpty() {
        return type == EMPTY;
    }

    public final boolean isNumber() {
        return type == NUMBER;
    }

    public final boolean isText() {
        return type == TEXT;
    }

    public final boolean isBoolean() {
        return type == BOOLEAN;
    }

    public final boolean isError() {
        return type == ERROR;
    }

    /** A number or a boolean, the values that take part in arithmetic as they are. */
    public final boolean isNumeric() {
        return type == NUMBER || type == BOOLEAN;
    }

    /** A boolean true, or a number other than 0. */
    public final boolean isTrue() {
        return (type == BOOLEAN || type == NUMBER) && number != 0.0;
    }

    public final boolean isNegative() {
        return number < 0.0;
    }

    public final int getType() {
        return type;
    }

    public final void setType(int type) {
        this.type = (byte) type;
    }

    public final double getNumber() {
        return number;
    }

    public final short getErrorCode() {
        return (short) number;
    }

    public final String getErrorText() {
        int code = getErrorCode();
        return code > 0 && code < ERROR_NAMES.length ? ERROR_NAMES[code] : "#N/A";
    }

    /** The code of an error text such as "#N/A", or 0 when the text is no error name. */
    public static int errorCodeOf(String name) {
        for (int code = 1; code < ERROR_NAMES.length; code++) {
            if (ERROR_NAMES[code].equalsIgnoreCase(name)) {
                return code;
            }
        }
        return 0;
    }

    /** The error code for a BIFF error byte. Unknown bytes give #N/A. */
    public static int errorFromBiff(int biff) {
        for (int code = 1; code < BIFF_ERRORS.length; code++) {
            if (BIFF_ERRORS[code] == biff) {
                return code;
            }
        }
        return 7;
    }

    /** The BIFF error byte for an error code. */
    public static int errorToBiff(int code) {
        return code > 0 && code < BIFF_ERRORS.length ? BIFF_ERRORS[code] : 0x2A;
    }

    public void setEmpty() {
        type = EMPTY;
        number = 0.0;
    }

    public void setNumber(double value) {
        type = NUMBER;
        number = value;
    }

    public final void setInt(int value) {
        type = NUMBER;
        number = value;
    }

    /** Makes the value the logical value; the name the model's entries use for setBoolean. */
    public void setLogical(boolean value) {
        setBoolean(value);
    }

    public final void setBoolean(boolean value) {
        type = BOOLEAN;
        number = value ? 1.0 : 0.0;
    }

    public final void setError(int code) {
        type = ERROR;
        number = code;
    }

    public final void setText(String value) {
        allocText(0).appendString(value == null ? "" : value);
    }

    public final void setText(TextBuffer value) {
        if (value != null && value == text) {
            type = TEXT;
            return;
        }
        TextBuffer target = allocText(0);
        if (value != target) {
            target.appendBuffer(value);
        }
    }

    /**
     * Makes this value a text of the given length and returns its buffer, whose first length chars
     * the caller fills.
     */
    public final TextBuffer allocText(int length) {
        if (text == null) {
            text = new TextBuffer();
        }
        type = TEXT;
        text.setLength(length);
        return text;
    }

    /** An empty value becomes the number 0. */
    public final void emptyToZero() {
        if (type == EMPTY) {
            setNumber(0.0);
        }
    }

    /** Copies type, number and text of the source; a null source leaves an empty value. */
    public void assign(MatrixCell source) {
        if (source == null) {
            setEmpty();
            return;
        }
        if (source == this) {
            return;
        }
        if (source.type == TEXT) {
            setText(source.text);
        } else {
            type = source.type;
            number = source.type == EMPTY ? 0.0 : source.number;
        }
    }

    /** True when both hold the same type and value; texts compare case-sensitively. */
    public boolean sameValue(MatrixCell other) {
        if (other == null || other.type != type) {
            return false;
        }
        if (type == TEXT) {
            return text.toString().equals(other.text.toString());
        }
        return type == EMPTY || number == other.number;
    }

    /**
     * The value as a number: numbers and booleans as they are, empty as 0, text parsed. Returns
     * false for errors and for text that holds no number.
     */
    public boolean toNumber(CacheOwner owner) {
        switch (type) {
            case NUMBER:
                return true;
            case BOOLEAN:
            case EMPTY:
                setNumber(type == BOOLEAN ? number : 0.0);
                return true;
            case TEXT:
                if (parseNumber(owner, text, null)) {
                    type = NUMBER;
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * The value as a boolean: numbers other than 0 and booleans true are true, and the texts TRUE
     * and FALSE are read in any case. Anything else gives the default.
     */
    public boolean toBoolean(CacheOwner owner, boolean dflt) {
        switch (type) {
            case NUMBER:
            case BOOLEAN:
                return number != 0.0;
            case TEXT: {
                String s = text.toString().trim();
                if (s.equalsIgnoreCase("TRUE")) {
                    return true;
                }
                if (s.equalsIgnoreCase("FALSE")) {
                    return false;
                }
                return dflt;
            }
            default:
                return dflt;
        }
    }

    /**
     * Reads a number from text: an optional sign, digits with thousands separators, a decimal part,
     * an exponent, a leading currency sign or trailing percent, and a date or time that the date
     * parser knows. On success the cell holds the number (its type becomes a number, as the callers
     * that convert a text in place read it).
     */
    public boolean parseNumber(CacheOwner owner, TextBuffer source, short[] formatOut) {
        String s = source == null ? "" : source.toString().trim();
        Double value = parseNumberText(s);
        if (value == null) {
            value = parseDateText(s);
        }
        if (value == null) {
            return false;
        }
        // the cell becomes the number (the criteria and the pivot's item tests read it as one)
        setNumber(value);
        return true;
    }

    /**
     * Takes the value written in the text: a number, a date or time, TRUE or FALSE, or an error
     * name. False when the text is none of these; the value is then unchanged.
     */
    public boolean parseValue(String s) {
        s = s.trim();
        if (s.isEmpty()) {
            return false;
        }
        Double value = parseNumberText(s);
        if (value == null) {
            value = parseDateText(s);
        }
        if (value != null) {
            setNumber(value);
            return true;
        }
        if (s.equalsIgnoreCase("TRUE") || s.equalsIgnoreCase("FALSE")) {
            setBoolean(s.equalsIgnoreCase("TRUE"));
            return true;
        }
        int error = errorCodeOf(s);
        if (error != 0) {
            setError(error);
            return true;
        }
        return false;
    }

    /** The number written in the text, or null. */
    public static Double parseNumberText(String s) {
        if (s.isEmpty()) {
            return null;
        }
        boolean negative = false;
        boolean percent = false;
        int start = 0;
        int end = s.length();
        if (s.charAt(0) == '(' && s.charAt(end - 1) == ')') {
            negative = true;
            start++;
            end--;
        }
        if (start < end && (s.charAt(start) == '+' || s.charAt(start) == '-')) {
            negative ^= s.charAt(start) == '-';
            start++;
        }
        if (start < end && s.charAt(start) == '$') {
            start++;
        }
        if (start < end && s.charAt(end - 1) == '%') {
            percent = true;
            end--;
        }
        StringBuilder digits = new StringBuilder();
        boolean seenDigit = false;
        boolean seenPoint = false;
        boolean seenExp = false;
        for (int i = start; i < end; i++) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9') {
                digits.append(c);
                seenDigit = true;
            } else if (c == ',' && seenDigit && !seenPoint && !seenExp) {
                // thousands separator
            } else if (c == '.' && !seenPoint && !seenExp) {
                digits.append(c);
                seenPoint = true;
            } else if ((c == 'e' || c == 'E') && seenDigit && !seenExp && i + 1 < end) {
                digits.append('E');
                seenExp = true;
                char n = s.charAt(i + 1);
                if (n == '+' || n == '-') {
                    digits.append(n);
                    i++;
                }
                if (i + 1 >= end) {
                    return null;
                }
            } else {
                return null;
            }
        }
        if (!seenDigit) {
            return null;
        }
        double v;
        try {
            v = Double.parseDouble(digits.toString());
        } catch (NumberFormatException e) {
            return null;
        }
        // a number beyond the range of doubles (1e400) is no number: the entry stays text
        if (Double.isInfinite(v)) {
            return null;
        }
        if (percent) {
            v /= 100.0;
        }
        return negative ? -v : v;
    }

    /**
     * The serial number of a date, a time or both, written as year-month-day, month/day/year or
     * day-month name-year, with an optional h:mm[:ss] [AM|PM] time. Null when the text is none of
     * these.
     */
    public static Double parseDateText(String s) {
        java.util.regex.Matcher m;
        double date = 0.0;
        String rest = s;
        boolean hasDate = false;
        m = java.util.regex.Pattern.compile("^(\\d{4})[-/](\\d{1,2})[-/](\\d{1,2})\\s*(.*)$").matcher(rest);
        if (m.matches()) {
            Double d = serialOf(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
            if (d == null) {
                return null;
            }
            date = d;
            hasDate = true;
            rest = m.group(4);
        } else if ((m = java.util.regex.Pattern.compile("^(\\d{1,2})/(\\d{1,2})/(\\d{2,4})\\s*(.*)$").matcher(rest)).matches()) {
            int y = Integer.parseInt(m.group(3));
            Double d = serialOf(y < 100 ? (y < 30 ? 2000 + y : 1900 + y) : y, Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
            if (d == null) {
                return null;
            }
            date = d;
            hasDate = true;
            rest = m.group(4);
        } else if ((m = java.util.regex.Pattern.compile("^(\\d{1,2})[- ]([A-Za-z]{3,9})[- ](\\d{2,4})\\s*(.*)$").matcher(rest)).matches()) {
            int month = monthOf(m.group(2));
            int y = Integer.parseInt(m.group(3));
            Double d = month == 0 ? null : serialOf(y < 100 ? (y < 30 ? 2000 + y : 1900 + y) : y, month, Integer.parseInt(m.group(1)));
            if (d == null) {
                return null;
            }
            date = d;
            hasDate = true;
            rest = m.group(4);
        }
        if (rest.isEmpty()) {
            return hasDate ? date : null;
        }
        m = java.util.regex.Pattern.compile("^(\\d{1,2}):(\\d{1,2})(?::(\\d{1,2}(?:\\.\\d+)?))?\\s*([AaPp][Mm])?$").matcher(rest);
        if (!m.matches()) {
            return null;
        }
        int h = Integer.parseInt(m.group(1));
        int min = Integer.parseInt(m.group(2));
        double sec = m.group(3) == null ? 0.0 : Double.parseDouble(m.group(3));
        if (m.group(4) != null) {
            if (h > 12) {
                return null;
            }
            boolean pm = Character.toUpperCase(m.group(4).charAt(0)) == 'P';
            h = h % 12 + (pm ? 12 : 0);
        }
        if (min > 59 || sec >= 60.0) {
            return null;
        }
        return date + (h * 3600 + min * 60 + sec) / 86400.0;
    }

    private static final String[] MONTHS = {"jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec"};

    private static int monthOf(String name) {
        String n = name.toLowerCase();
        for (int i = 0; i < MONTHS.length; i++) {
            if (n.startsWith(MONTHS[i])) {
                return i + 1;
            }
        }
        return 0;
    }

    /** The serial of a date in the 1900 date system, or null for an invalid date. */
    private static Double serialOf(int year, int month, int day) {
        if (month < 1 || month > 12 || day < 1 || day > ExcelDate.daysInMonth(month, year) || year < 1900 || year > 9999) {
            return null;
        }
        return (double) serial1900(year, month, day);
    }

    /** Days since 1899-12-30, with the 1900 leap day that the 1900 date system counts. */
    public static int serial1900(int year, int month, int day) {
        if (year == 1900 && month == 2 && day == 29) {
            return 60;
        }
        long days = java.time.LocalDate.of(year, month, day).toEpochDay() - java.time.LocalDate.of(1899, 12, 30).toEpochDay();
        if (days < 61) {
            days--;
        }
        return (int) days;
    }

    /**
     * Writes the value as text in the General format: whole numbers without decimals, others with
     * up to 15 significant digits, very large or small numbers with an exponent.
     */
    /** The value as text into a plain text buffer, as formatText(TextBuffer, CacheOwner) writes it. */
    public void formatText(com.selnotia.core.ArrayFormula out, CacheOwner owner) {
        TextBuffer text = new TextBuffer();
        formatText(text, owner);
        out.append(text.chars, 0, text.count);
    }

    public void formatText(TextBuffer out, CacheOwner owner) {
        out.clear();
        appendTo(out);
    }

    /**
     * Appends the value as text: with its own number format (getWriter) when flags has bit 1 and
     * the value has one, else in the General format.
     */
    public void render(TextBuffer out, int flags) {
        if ((flags & 1) != 0 && getWriter() != null && out instanceof LocaleInfo)
            getWriter().format(new CacheOwner(), this, (LocaleInfo) out);
        else
            appendTo(out);
    }

    /** Appends the value as text in the General format, as formatText writes it. */
    public void appendTo(TextBuffer out) {
        switch (type) {
            case NUMBER:
                out.appendString(formatGeneral(number));
                break;
            case TEXT:
                out.appendBuffer(text);
                break;
            case BOOLEAN:
                out.appendString(number != 0.0 ? "TRUE" : "FALSE");
                break;
            case ERROR:
                out.appendString(getErrorText());
                break;
            default:
                break;
        }
    }

    /** Appends the value as text in the General format, as formatText writes it for the owner. */
    public void appendValue(TextBuffer out, CacheOwner owner) {
        appendTo(out);
    }

    /** A number in the General format. */
    public static String formatGeneral(double v) {
        if (Double.isNaN(v) || Double.isInfinite(v)) {
            return "#NUM!";
        }
        if (v == 0.0) {
            return "0";
        }
        if (v == Math.rint(v) && Math.abs(v) < 1e15) {
            return Long.toString((long) v);
        }
        BigDecimal d = new BigDecimal(v).round(new MathContext(15));
        int exponent = d.precision() - d.scale() - 1;
        if (exponent >= 15 || exponent < -9) {
            BigDecimal mantissa = d.movePointLeft(exponent).stripTrailingZeros();
            String e = Math.abs(exponent) < 10 ? "0" + Math.abs(exponent) : Integer.toString(Math.abs(exponent));
            return mantissa.toPlainString() + "E" + (exponent < 0 ? "-" : "+") + e;
        }
        return d.stripTrailingZeros().toPlainString();
    }

    @Override
    public String toString() {
        TextBuffer tb = new TextBuffer();
        formatText(tb, null);
        return tb.toString();
    }

    // Copyable2

    @Override
    public Copyable2 newInstance(CopyInfo copyInfo) {
        return new MatrixCell();
    }

    @Override
    public void copy(Constraint source, CopyInfo copyInfo) {
        assign((MatrixCell) source);
    }

    @Override
    public Constraint clone(CopyInfo copyInfo) {
        MatrixCell copy = (MatrixCell) newInstance(copyInfo);
        copy.copy(this, copyInfo);
        return copy;
    }

    /**
     * Orders values by type (number, text, boolean, error, with empty first), then by value; texts
     * ignore case.
     */
    @Override
    public int compare(Constraint o) {
        MatrixCell b = (MatrixCell) o;
        if (type != b.type) {
            return type < b.type ? -1 : 1;
        }
        switch (type) {
            case NUMBER:
            case BOOLEAN:
            case ERROR:
                return Double.compare(number, b.number);
            case TEXT:
                return text.toString().compareToIgnoreCase(b.text.toString());
            default:
                return 0;
        }
    }

    @Override
    public int compare(Constraint o, CollateInfo collateInfo) {
        return compare(o);
    }

    @Override
    public boolean equals(Constraint o) {
        return o instanceof MatrixCell && sameValue((MatrixCell) o);
    }

    @Override
    public boolean equals(Constraint o, CopyInfo copyInfo) {
        return equals(o);
    }

    @Override
    public void dispose() {
        setEmpty();
        text = null;
    }

    /** Makes this value empty. */
    public void clear() {
        setEmpty();
    }
}
