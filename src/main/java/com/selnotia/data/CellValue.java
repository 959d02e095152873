/*
 * Holds one spreadsheet-style value in a subclass per type code (null, byte, short, int, long,
 * float, double, boolean, string, date, decimal), created through the static ofX factories or
 * recycled through setX, which overwrite a value in place when its type code already matches.
 * Numeric subclasses share compareValue, which promotes both sides to the higher rank before
 * comparing, while nulls, strings, booleans and dates add their own rules in compareTo2. Text
 * comes from format: numbers go through formatDouble, dates through a shared built-in date format,
 * and a CacheOwner, when given, supplies parsers, number styles and begin/end bracketing. equals
 * and the Constraint compare methods route to compareTo2 or equalsValue.
 */
package com.selnotia.data;

import com.selnotia.numeric.NumberUtil;
import com.selnotia.util.CacheOwner;
import com.selnotia.util.CollateInfo;
import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Defaults;
import com.selnotia.util.ExcelDate;
import com.selnotia.util.FormatWriter;
import com.selnotia.util.LocaleInfo;
import com.selnotia.util.MatrixCell;
import com.selnotia.util.StringParser;
import com.selnotia.util.TextBuffer;

import java.math.BigDecimal;
import java.util.Date;

/**
 *  Optimized class for representing data of any type
 */
public abstract class CellValue implements Constraint {
	
	/**
	 * Byte holder that also backs BooleanValue, which keeps true as 1 and false as 0 in this same
	 * field.
	 */
	protected static class ByteValue extends CellValue {
		private byte value;
		protected ByteValue(byte value) {
			this.value = value;
		}
		public int getType() {
			return 1;
		}
		public final byte byteValue() {
			return value;
		}
		public final int intValue() {
			return value;
		}
		private int compareBytes(CellValue v) {
			byte v1 = byteValue();
			byte v2 = v.byteValue();
			if (v1 == v2) return 0;
			return ((v1 >= v2) ? 1 : -1);
		}
		/**
		 * Two booleans compare as bytes, so false (0) sorts below true (1); every other pair goes
		 * through compareValue, where a boolean argument counts as non-numeric and yields -1.
		 */
		public final int compareTo2(CellValue v2) {
			if (isBoolean() && v2.isBoolean()) {
				return compareBytes(v2);
			}
			return compareValue(v2);
		}
		public int hashCode() {
			return value;
		}
		public String format(CacheOwner o) {
			return CellValue.formatDouble(o, value);
		}
		public Constraint clone(CopyInfo info) {
			return new ByteValue(value);
		}
	}
	
	protected static class ShortValue extends CellValue {
		private short value;
		protected ShortValue(short value) {
			this.value = value;
		}
		public int getType() {
			return 2;
		}
		public final short shortValue() {
			return value;
		}
		public final int intValue() {
			return value;
		}
		public final int compareTo2(CellValue v2) {
			return compareValue(v2);
		}
		public int hashCode() {
			return value;
		}
		public final String format(CacheOwner o) {
			return CellValue.formatDouble(o, value);
		}
		public Constraint clone(CopyInfo info) {
			return new ShortValue(value);
		}
	}
	
	
	protected static class IntValue extends CellValue {
		private int value;
		protected IntValue(int value) {
			this.value = value;
		}
		public int getType() {
			return 3;
		}
		public final int intValue() {
			return value;
		}
		public final int compareTo2(CellValue v2) {
			return compareValue(v2);
		}
		public int hashCode() {
			return value;
		}
		public final String format(CacheOwner o) {
			return CellValue.formatDouble(o, value);
		}
		public Constraint clone(CopyInfo info) {
			return new IntValue(value);
		}
	}
	
	
	protected static class LongValue extends CellValue {
		/**
		 * Protected so DateValue can keep its epoch milliseconds in this field.
		 */
		protected long value;
		protected LongValue(long value) {
			this.value = value;
		}
		public int getType() {
			return 4;
		}
		public final int intValue() {
			return (int) value;
		}
		public final long longValue() {
			return value;
		}
		public double doubleValue() {
			return value;
		}
		public final float floatValue() {
			return (float) value;
		}
		public int hashCode() {
			// Values that fit in an int hash to themselves, matching IntValue, so 5L hashes to 5;
			// 5000000000L folds its high and low 32 bits together instead.
			if (value == (int) value) return (int) value;
			return (int) (value ^ (value >>> 32));
		}
		public final int compareTo2(CellValue v2) {
			// Two dates compare by raw milliseconds; a date against a number falls to compareValue
			// at rank 4 and is still compared by milliseconds, not by serial day.
			if (isDate() && v2.isDate()) {
				return compareLongs(v2);
			}
			return compareValue(v2);
		}
		private int compareLongs(CellValue v) {
			long v1 = longValue();
			long v2 = v.longValue();
			if (v1 == v2) return 0;
			return ((v1 >= v2) ? 1 : -1);
		}
		public String format(CacheOwner o) {
			return CellValue.formatDouble(o, value);
		}
		public Constraint clone(CopyInfo info) {
			return new LongValue(value);
		}
	}
	
	
	protected static class FloatValue extends CellValue {
		private float value;
		protected FloatValue(float value) {
			this.value = value;
		}
		public int getType() {
			return 5;
		}
		public final int intValue() {
			return NumberUtil.toInt(value);
		}
		public final long longValue() {
			return NumberUtil.toLong(value);
		}
		public final float floatValue() {
			return value;
		}
		public final double doubleValue() {
			return value;
		}
		public final boolean booleanValue() {
			return (value != 0);
		}
		public int hashCode() {
			// Whole values hash like IntValue (5.0f gives 5); fractional values, and NaN since
			// (int) NaN is 0, use the raw float bits.
			if (value == (int) value) return (int) value;
			return Float.floatToIntBits(value);
		}
		public final int compareTo2(CellValue v2) {
			return compareValue(v2);
		}
		public final String format(CacheOwner o) {
			return CellValue.formatDouble(o, value);
		}
		public Constraint clone(CopyInfo info) {
			return new FloatValue(value);
		}
	}
	
	
	protected static class DoubleValue extends CellValue {
		private double value;
		protected DoubleValue(double value) {
			this.value = value;
		}
		public int getType() {
			return 6;
		}
		public final int intValue() {
			return NumberUtil.toInt(value);
		}
		public final long longValue() {
			return NumberUtil.toLong(value);
		}
		public final float floatValue() {
			return (float) value;
		}
		public final double doubleValue() {
			return value;
		}
		public final boolean booleanValue() {
			return (value != 0);
		}
		public int hashCode() {
			// Whole values hash like IntValue, so ofDouble(5.0) and ofInt(5) both hash to 5; other
			// values fold the 64-bit pattern into 32 bits.
			if (value == (int) value) return (int) value;
			long bits = Double.doubleToLongBits(value);
			return (int) (bits ^ (bits >>> 32));
		}
		public final int compareTo2(CellValue v2) {
			return compareValue(v2);
		}
		public final String format(CacheOwner o) {
			return CellValue.formatDouble(o, value);
		}
		public Constraint clone(CopyInfo info) {
			return new DoubleValue(value);
		}
	}
	
	
	protected static class NullValue extends CellValue {
		public final int getType() {
			return 0;
		}
		public final int intValue() {
			return 0;
		}
		public int hashCode() {
			return 0;
		}
		public final int compareTo2(CellValue cv2) {
			// Equal to itself or any other null; below every non-null value.
			return ((this != cv2) && !cv2.isNull()) ? -1 : 0;
		}
		public final String format(CacheOwner o) {
			return "null";
		}
		public Constraint clone(CopyInfo info) {
			// Returns a fresh instance rather than the shared one; comparisons test isNull, so it
			// still equals ofNull().
			return new NullValue();
		}
	}
	
	
	protected static class DecimalValue extends CellValue {
		private BigDecimal decimal;
		protected DecimalValue(BigDecimal decimal) {
			this.decimal = decimal;
		}
		public int getType() {
			return 10;
		}
		public int intValue() {
			return decimal.intValue();
		}
		public long longValue() {
			return decimal.longValue();
		}
		public boolean booleanValue() {
			// compareTo ignores scale, so 0.00 is false just as 0 is.
			return (decimal.compareTo(new BigDecimal("0")) != 0);
		}
		public float floatValue() {
			return decimal.floatValue();
		}
		public double doubleValue() {
			return decimal.doubleValue();
		}
		public BigDecimal decimalValue() {
			return decimal;
		}
		public int hashCode() {
			// Zero always hashes to 0 and other values drop trailing zeros first, so 1.0 and 1.00,
			// which compareTo treats as equal, hash alike.
			return (decimal.signum() == 0) ? 0 : decimal.stripTrailingZeros().hashCode();
		}
		public int compareTo2(CellValue v2) {
			return compareValue(v2);
		}
		public String format(CacheOwner o) {
			// BigDecimal.toString can use exponent notation, e.g. "1E+3", unlike the formatDouble
			// path.
			return decimal.toString();
		}
		public Constraint clone(CopyInfo info) {
			return new DecimalValue(decimal);
		}
	}
	
	
	/**
	 * Rank 1 makes a boolean promote like a byte in compareValue, so true against ofInt(1)
	 * compares 1 with 1.
	 */
	protected static class BooleanValue extends ByteValue {
		protected BooleanValue(boolean value) {
			super((byte) (value ? 1 : 0));
		}
		public final int getType() {
			return 7;
		}
		public final int getRank() {
			return 1;
		}
		public final String format(CacheOwner o) {
			return Boolean.toString(booleanValue());
		}
		public Constraint clone(CopyInfo info) {
			return new BooleanValue(booleanValue());
		}
	}
	
	
	protected static class DateValue extends LongValue {
		/**
		 * These buffers are static and shared by every DateValue, so format holds the numberBuf
		 * lock while it uses them.
		 */
		private static MatrixCell numberBuf = new MatrixCell();
		private static FormatWriter formatter = new FormatWriter();
		private static LocaleInfo outBuf = new LocaleInfo();
		/**
		 * Serial day number derived from the stored milliseconds.
		 */
		public final double asDouble() {
			return ExcelDate.fromMillis(value);
		}
		public final double doubleValue() {
			// Overridden so doubleValue yields the serial while longValue still yields
			// milliseconds.
			return asDouble();
		}
		protected DateValue(long value) {
			super(value);
		}
		public final int getType() {
			return 9;
		}
		public final int getRank() {
			return 4;
		}
		public final String format(CacheOwner o) {
			// Without an owner the text comes from Date.toLocaleString in the JVM default locale.
			if (o == null) {
				return new Date(longValue()).toLocaleString();
			}
			// Every return path below calls o.end() to close this bracket.
			o.begin();
			String rc;
			StringParser fp;
			double serial = ExcelDate.fromMillis(longValue());
			// Clears all three shared buffers before use, since earlier calls leave their contents
			// behind.
			synchronized (numberBuf) {
				numberBuf.clear();
				formatter.clear();
				outBuf.clear();
				numberBuf.setNumber(serial);
				/* built-in format 14 for whole days, 22 when there is a time part */
				fp = o.getParser(
					o.getFormats().builtInFormats[(byte)((serial - (int) serial) <= 0.0 ? 14 : 22)]);
				// When the format cannot be prepared the parser is released, the bracket closed
				// and null returned instead of text.
				if (!formatter.prepare(o, fp,
					null, Defaults.getStyle(o, 1610612736))) {
					if (fp != null) o.releaseParser(fp);
					o.end();
					return null;
				}
				formatter.write(o, numberBuf, outBuf);
				rc = outBuf.toString();
			}
			// The parser and bracket are released after the lock is dropped; only the shared
			// buffers need it.
			if (fp != null) o.releaseParser(fp);
			o.end();
			return rc;
		}
		public Constraint clone(CopyInfo info) {
			return new DateValue(longValue());
		}
		protected DateValue(Date v) {
			super(v.getTime());
		}
	}
	
	
	protected static class StringValue extends CellValue {
		private TextBuffer text;
		protected StringValue(TextBuffer text) {
			this.text = text;
		}
		public final long evalLong(CacheOwner o) {
			// Needs a non-null owner: the parsed serial is turned into milliseconds using the
			// owner's options.
			return ExcelDate.toMillis(evalDouble(o), o.getOptions());
		}
		public double evalDouble(CacheOwner o) {
			// Text is first tried as a date/time, then as a plain number, with 0.0 when both fail.
			return parseNumber(o, format(o));
		}
		public final int getType() {
			return 8;
		}
		public final int intValue() {
			// Throws NumberFormatException for text that is not an int, e.g. "2.5" or "abc".
			return Integer.parseInt(format(null));
		}
		public final long longValue() {
			return Long.parseLong(format(null));
		}
		public final float floatValue() {
			return (float) doubleValue();
		}
		public final double doubleValue() {
			try {
				// Non-numeric text yields NaN here rather than an exception.
				return Double.parseDouble(format(null));
			}
			catch (NumberFormatException e) {
				return Double.NaN;
			}
		}
		public final boolean booleanValue() {
			// True only for "true" in any letter case; every other text is false.
			return Boolean.valueOf(format(null)).booleanValue();
		}
		protected final boolean equalsValue(CellValue cv2) {
			if (cv2 == this) return true;
			// A non-string argument is compared through its formatted text, so text "5" against
			// ofInt(5) compares "5" with "5" and is equal.
			TextBuffer t2 = cv2.asText(null);
			return (text.compareRange(0, text.length(),
				t2, 0, t2.length()) == 0);
		}
		public int hashCode() {
			return text.hashCode();
		}
		public final int compareTo2(CellValue v2) {
			if (v2 == this) return 0;
			// Beyond nulls, ordering is plain lexicographic on the formatted text, so "10" sorts
			// before "9".
			if (v2.isNull()) return 1;
			String s1 = format(null);
			String s2 = v2.format(null);
			return s1.compareTo(s2);
		}
		public final String format(CacheOwner o) {
			return text.toString();
		}
		public final TextBuffer asText(CacheOwner o) {
			// Returns the internal buffer itself, so a caller that edits it changes this value.
			return text;
		}
		public final TextBuffer formatInto(CacheOwner o, TextBuffer tb) {
			// With no target the internal buffer is handed out; otherwise its contents are copied
			// into tb.
			if (tb == null) return text;
			else
			tb.copyFrom(text);
			return tb;
		}
		public Constraint clone(CopyInfo info) {
			// Wraps a new TextBuffer object rather than reusing this one's buffer.
			return new StringValue(new TextBuffer(text));
		}
	}
	
	
	/**
	 * Shared null returned by ofNull and by ofDate/ofDecimal on null input.
	 */
	private final static NullValue nullInstance = new NullValue();
	/**
	 * Shared by every ofString call with null or empty text, so it must never be changed in place.
	 */
	private final static CellValue emptyString = new StringValue(new TextBuffer(""));
	/* Parses a date/time text into its serial number, else as a plain number (0.0 if neither) */
	private static double parseNumber(CacheOwner o, String s) {
		// Needs a non-null owner; the begin/end bracket and parser release always run, even when
		// both parses fail, e.g. "abc" gives 0.0.
		o.begin();
		double n;
		StringParser fp = o.getParser(s);
		ExcelDate d = new ExcelDate();
		if (d.parse(o, fp, null)) {
			d.updateSerial();
			n = d.serial;
		}
		else {
			try {
				n = Double.valueOf(s);
			}
			catch (NumberFormatException e) {
				n = 0.0;
			}
		}
		if (fp != null) o.releaseParser(fp);
		o.end();
		return n;
	}
	public final static CellValue ofNull() {
		return nullInstance;
	}
	public static CellValue ofShort(short value) {
		return new ShortValue(value);
	}
	public static CellValue ofInt(int value) {
		return new IntValue(value);
	}
	public static CellValue ofLong(long value) {
		return new LongValue(value);
	}
	public static CellValue ofFloat(float value) {
		return new FloatValue(value);
	}
	public static CellValue ofDouble(double value) {
		return new DoubleValue(value);
	}
	public static CellValue ofBoolean(boolean value) {
		return new BooleanValue(value);
	}
	public static CellValue ofString(String s) {
		// Null and "" both map to the shared emptyString instance.
		if (s == null || s.length() == 0) return emptyString;
		else {
			return new StringValue(new TextBuffer(s));
		}
	}
	public static CellValue ofDate(Date d) {
		if (d == null) return nullInstance;
		else
		return new DateValue(d);
	}
	public static CellValue ofDecimal(BigDecimal d) {
		if (d == null) return nullInstance;
		else
		return new DecimalValue(d);
	}
	public static CellValue setShort(CellValue v, short value) {
		// Each setX reuses v only when its type code matches exactly, overwriting the value seen
		// by every holder of v; otherwise a new value is built.
		if ((v != null) && (v.getType() == 2)) {
			((ShortValue) v).value = value;
			return v;
		}
		return ofShort(value);
	}
	public static CellValue setInt(CellValue v, int value) {
		if ((v != null) && (v.getType() == 3)) {
			((IntValue) v).value = value;
			return v;
		}
		return ofInt(value);
	}
	public static CellValue setLong(CellValue v, long value) {
		// A DateValue has type 9, not 4, so setLong never turns a date into a plain long in place.
		if ((v != null) && (v.getType() == 4)) {
			((LongValue) v).value = value;
			return v;
		}
		return ofLong(value);
	}
	public static CellValue setDecimal(CellValue v, BigDecimal value) {
		if ((v != null) && (v.getType() == 10)) {
			((DecimalValue) v).decimal = value;
			return v;
		}
		return ofDecimal(value);
	}
	public static CellValue setFloat(CellValue v, float value) {
		if ((v != null) && (v.getType() == 5)) {
			((FloatValue) v).value = value;
			return v;
		}
		return ofFloat(value);
	}
	public static CellValue setDouble(CellValue v, double value) {
		if ((v != null) && (v.getType() == 6)) {
			((DoubleValue) v).value = value;
			return v;
		}
		return ofDouble(value);
	}
	public static CellValue setBoolean(CellValue v, boolean value) {
		if ((v != null) && (v.getType() == 7)) {
			((ByteValue) v).value = (byte) (value ? 1 : 0);
			return v;
		}
		return ofBoolean(value);
	}
	public static CellValue setString(CellValue v, String value) {
		// emptyString is shared, so it is excluded and replaced by a new value rather than edited.
		if ((v != null) && (v != emptyString) && (v.getType() == 8)) {
			((StringValue) v).text.setText(value);
			return v;
		}
		return ofString(value);
	}
	public static CellValue setDate(CellValue v, Date value) {
		// A null date falls through to ofDate, which returns the shared null value.
		if ((v != null) && (value != null) && (v.getType() == 9)) {
			((DateValue) v).value = value.getTime();
			return v;
		}
		return ofDate(value);
	}
	static String formatDouble(CacheOwner o, double v) {
		// Whole numbers print without a decimal point via the narrowest fitting type: 3.0 gives
		// "3" and -40000.0 gives "-40000"; NaN and infinities have a NaN remainder and skip this
		// block.
		if (Math.IEEEremainder(v, 1.0) == 0.0) {
			// The upper bounds are exclusive, so 127.0 fails this test and is printed by the short
			// branch, with the same text.
			if (v >= Byte.MIN_VALUE && v < Byte.MAX_VALUE) return Byte.toString((byte) v);
			if (v >= Short.MIN_VALUE && v < Short.MAX_VALUE)
				return Short.toString((short) v);
			if (v >= Integer.MIN_VALUE && v < Integer.MAX_VALUE) return Integer.toString((int) v);
			if (v >= Long.MIN_VALUE && v < Long.MAX_VALUE) return Long.toString((long) v);
		}
		// Fractions, and whole values past the long range such as 1e20, reach here: with no owner
		// Double.toString gives "2.5" or "1.0E20", else the owner's number style applies.
		if (o == null) return Double.toString(v);
		TextBuffer buf = new TextBuffer();
		o.formatNumber(v, buf, o.getOptions().numberStyle);
		return buf.toString();
	}
	/**
	 * Returns the type code: 0 null, 1 byte, 2 short, 3 int, 4 long, 5 float,
	 * 6 double, 7 boolean, 8 string, 9 date, 10 decimal
	 */
	public abstract int getType();
	/** Rank defines promotion to larger type */
	public int getRank() {
		// Promotion order used by compareValue; BooleanValue and DateValue override it to compare
		// as byte and long.
		return getType();
	}
	/** Returns int value - should always be handled by sub-classes */
	public abstract int intValue();
	public byte byteValue() {
		return (byte) intValue();
	}
	public short shortValue() {
		return (short) intValue();
	}
	public long longValue() {
		return ((long) intValue());
	}
	public float floatValue() {
		return ((float) intValue());
	}
	public double doubleValue() {
		return ((double) intValue());
	}
	public boolean booleanValue() {
		return (intValue() != 0);
	}
	public BigDecimal decimalValue() {
		// new BigDecimal(double) keeps the exact binary value, so 0.1 becomes
		// 0.1000000000000000055511151231257827...
		return new BigDecimal(doubleValue());
	}
	/**
	 *  Convert to String -- may depend on cell format
	 */
	public abstract String format(CacheOwner o);
	public double evalDouble(CacheOwner o) {
		return asDouble();
	}
	public long evalLong(CacheOwner o) {
		return longValue();
	}
	public TextBuffer formatInto(CacheOwner o, TextBuffer tb) {
		if (tb == null) tb = new TextBuffer();
		tb.setText(format(o));
		return tb;
	}
	public TextBuffer asText(CacheOwner o) {
		return formatInto(o, null);
	}
	public final String getString() {
		return format(null);
	}
	public final boolean isNumeric() {
		int t = getType();
		// Booleans (7), strings (8) and dates (9) are not numeric.
		return (t >= 1 && t <= 6) || (t == 10);
	}
	public final boolean isNumericValue() {
		return isNumeric();
	}
	public final boolean isNull() {
		return getType() == 0;
	}
	public final boolean isBoolean() {
		return getType() == 7;
	}
	public final boolean isString() {
		return getType() == 8;
	}
	public final boolean isDate() {
		return getType() == 9;
	}
	protected final int compareValue(CellValue v2) {
		// Promotes both sides to the higher rank so neither is truncated: ShortValue 300 against a
		// byte compares as shorts, where (byte) 300 would be 44; IntValue 3 against DoubleValue
		// 2.5 compares 3.0 with 2.5 and returns 1.
		if (v2 == this) return 0;
		/* Null value is always lower */
		if (v2.isNull()) return 1;
		// Strings, booleans and dates as the argument sort above this number.
		if (!v2.isNumeric()) return -1;
		int maxRank = Math.max(getRank(), v2.getRank());
		
		switch (maxRank) {
			case 1: {
				byte v1 = byteValue(), v2a;
				v2a = v2.byteValue();
				if (v1 == v2a) return 0;
				return ((v1 >= v2a) ? 1 : -1);
			}
			
			case 2: {
				short v1 = shortValue(), v2a;
				v2a = v2.shortValue();
				if (v1 == v2a) return 0;
				return ((v1 >= v2a) ? 1 : -1);
			}
			
			case 3: {
				int v1 = intValue(), v2a;
				v2a = v2.intValue();
				if (v1 == v2a) return 0;
				return ((v1 >= v2a) ? 1 : -1);
			}
			
			case 4: {
				long v1 = longValue(), v2a;
				v2a = v2.longValue();
				if (v1 == v2a) return 0;
				return ((v1 >= v2a) ? 1 : -1);
			}
			
			case 5: {
				float v1 = floatValue(), v2a;
				v2a = v2.floatValue();
				// A NaN on either side fails both tests and yields 1.
				if (v1 < v2a) return -1;
				return (v1 <= v2a ? 0 : 1);
			}
			
			case 6: {
				double v1 = doubleValue(), v2a;
				v2a = v2.doubleValue();
				if (v1 < v2a) return -1;
				return (v1 <= v2a ? 0 : 1);
			}
			
			case 10: {
				BigDecimal v1 = decimalValue(), v2a;
				v2a = v2.decimalValue();
				int c = v1.compareTo(v2a);
				// Collapses compareTo's sign to exactly -1, 0 or 1.
				return (c >= 0 ? (c <= 0 ? 0 : 1) : -1);
			}
			
			default: {
				// Ranks outside the listed cases sort this value above the argument.
				return 1;
			}
		}
	}
	/* Compare two CellValues -- returning +1, 0, -1 */
	public abstract int compareTo2(CellValue o2);
	/** Compares with a value of any type. */
	public final int compareAny(CellValue v2) {
		if (v2 == this) return 0;
		else if (v2 instanceof CellValue) {
			return compareTo2(v2);
		}
		else if (v2.isNumericValue()) {
			double v1 = doubleValue();
			double v2a = v2.doubleValue();
			if (v1 < v2a) return -1;
			return (v1 <= v2a ? 0 : 1);
		}
		else if (v2.isString()) {
			return getString().compareTo(v2.getString());
		}
		else if (v2.isBoolean()) {
			boolean v1 = booleanValue();
			return (v1 == v2.booleanValue()) ? 0 : (v1 ? 1 : -1);
		}
		else if (v2.isDate()) {
			long v1 = evalLong(null);
			long v2a = v2.evalLong(null);
			if (v1 < v2a) return -1;
			return (v1 <= v2a ? 0 : 1);
		}
		else {
			return 1;
		}
	}
	/** Numeric value; dates return their serial day number */
	public double asDouble() {
		return doubleValue();
	}
	protected boolean equalsValue(CellValue v2) {
		// Default equality is a zero compareTo2; StringValue replaces it with a text comparison.
		return compareTo2(v2) == 0;
	}
	private boolean equalsAny(CellValue v2) {
		return (v2 instanceof CellValue) ?
			equalsValue(v2) :
			compareAny(v2) == 0;
	}
	public boolean equals(Object v) {
		// Any object that is not a CellValue, including null, is unequal.
		return (v instanceof CellValue) ?
			equalsValue((CellValue) v) :
			false
			;
	}
	public int compare(Constraint v) {
		// Both compare overloads cast to CellValue and ignore collation info.
		return compareTo2((CellValue) v);
	}
	public int compare(Constraint v, CollateInfo info) {
		return compareTo2((CellValue) v);
	}
	public boolean equals(Constraint v) {
		return equalsAny((CellValue) v);
	}
	public boolean equals(Constraint v, CopyInfo info) {
		return equalsAny((CellValue) v);
	}
	public boolean isEmpty() {
		// No CellValue counts as empty, not even the null or empty-string values.
		return false;
	}
	public void dispose() {
	}
}
