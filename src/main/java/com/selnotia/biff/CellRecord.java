package com.selnotia.biff;

import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable2;
import com.selnotia.util.MatrixCell;

/**
 * A cell of a sheet: its value, its format and the state the calculation keeps on it. A formula
 * cell (FormulaCell) adds its position and its evaluation.
 */
public class CellRecord extends MatrixCell {
	/** The cell holds a formula. */
	public static final short FORMULA = 0x2000;
	/** The formula is calculated again when the file is opened. */
	public static final short RECALC = 0x1000;
	/** The cell is used by other cells. */
	public static final short USED = 0x0001;
	/** The formula is one of a block of cells sharing it, written once for the block. */
	public static final short SHARED = 0x0002;
	/** The value changed since the last calculation pass. */
	public static final short MODIFIED = 0x0004;

	public SheetData sheet;
	public CellFormat format;
	public short flags;
	private int stamp;
	private int depth;

	public CellRecord(SheetData sheet, CellFormat format) {
		this.sheet = sheet;
		this.format = format;
	}

	/** Copy constructor: value, format and flags of src. */
	protected CellRecord(CellRecord src, CopyInfo info) {
		this(src.sheet, src.format);
		assign(src);
		flags = src.flags;
	}

	@Override
	public Copyable2 newInstance(CopyInfo info) {
		return new CellRecord(this, info);
	}

	@Override
	public void copy(Constraint source, CopyInfo info) {
		CellRecord src = (CellRecord) source;
		if (info instanceof CopyContext)
			copyFrom(src, (CopyContext) info);
		else {
			assign(src);
			format = src.format;
			flags = src.flags;
		}
	}

	/** Takes value, format and flags from r; the format moves to the target book of the copy. */
	protected void copyFrom(CellRecord r, CopyContext context) {
		assign(r);
		flags = r.flags;
		format = r.format;
		if (context != null && context.isCrossWorkbook() && format != null)
			format = context.getTargetBook().addFormat(format);
	}

	/** Plain cells don't keep their position; the row holding them does. */
	public int getRow() {
		return -1;
	}

	public int getCol() {
		return -1;
	}

	public void setPosition(int row, int col) {
		throw new UnsupportedOperationException("only formula cells keep their position");
	}

	public CellFormat getFormat() {
		return format;
	}

	public void setFormat(CellFormat format) {
		this.format = format;
	}

	/** The cell's formula is one of a block of cells sharing it. */
	public boolean isInShared() {
		return (flags & SHARED) != 0;
	}

	public boolean isFormula() {
		return (flags & FORMULA) != 0;
	}

	public boolean isValueCell() {
		return !isFormula();
	}

	/** The evaluation of a formula cell; a plain cell has none. */
	public Evaluation getCurrent() {
		return null;
	}

	public void replaceCurrent(Evaluation next) {
		throw new UnsupportedOperationException("a plain cell has no formula");
	}

	public boolean isCurrentValid() {
		return getCurrent() != null;
	}

	public boolean isCurrentError() {
		return false;
	}

	public Evaluation getFormula() {
		return getCurrent();
	}

	/** The array formula the cell is part of (an evaluation spanning an area), or null. */
	public Evaluation getMergeArea() {
		Evaluation e = getCurrent();
		return e != null && e.isError() ? e : null;
	}

	/** A formula cell whose formula is there. */
	public boolean hasValueFormula() {
		return isFormula() && getFormula() != null;
	}

	/** 0 for a value, 1 for a formula, 2 and more for formulas of several cells. */
	public int getKind() {
		return isFormula() ? 1 : 0;
	}

	public boolean isComplex() {
		return false;
	}

	public boolean isRecalc() {
		return (flags & RECALC) != 0;
	}

	public boolean isModified() {
		return (flags & MODIFIED) != 0;
	}

	/** With set, marks the cell used or not used by other cells. */
	public void markUsed(boolean used, boolean set) {
		if (!set)
			return;
		if (used)
			flags |= USED;
		else
			flags &= ~USED;
	}

	/** Marks the cell as one of a block sharing its formula. */
	public void markIdle() {
		flags |= SHARED;
	}

	/** True for a cell of a block sharing its formula (see markIdle). */
	public boolean isStringResult() {
		return (flags & SHARED) != 0;
	}

	public int getCalcStamp() {
		return stamp;
	}

	public void setCalcStamp(int stamp) {
		this.stamp = stamp;
	}

	public void setStamp(int stamp) {
		this.stamp = stamp;
	}

	/** How many formulas lie between this cell and the values it depends on. */
	public int getDepth() {
		return depth;
	}

	public void setDepth(int depth) {
		this.depth = depth;
	}

	public boolean isString() {
		return isText();
	}

	public boolean isBoolCell() {
		return isBoolean();
	}

	public boolean isErrorCell() {
		return isError();
	}

	public boolean isBoolType() {
		return isBoolean();
	}

	public boolean isNumberType() {
		return isNumber();
	}

	public boolean hasError() {
		return isError();
	}

	public short getError() {
		return getErrorCode();
	}

	public boolean getBoolValue() {
		return number != 0;
	}

	public double getNumberValue() {
		return number;
	}

	public boolean hasValue() {
		return !isEmpty();
	}

	/** The cell holds a value. */
	public boolean isFilled() {
		return !isEmpty();
	}

	public boolean isBlank() {
		return isEmpty();
	}

	/** A number without fraction. */
	public boolean isWhole() {
		return isNumber() && number == Math.rint(number) && !Double.isInfinite(number);
	}

	/**
	 * True when the number fits the 30-bit RK encoding, as an integer or as the high 30 bits of the
	 * double, either as it is or multiplied by 100; the RK value goes to rk[0].
	 */
	public boolean isArrayFirst(int[] rk) {
		if (!isNumber())
			return false;
		for (int scaled = 0; scaled < 2; scaled++) {
			double v = scaled == 0 ? number : number * 100;
			if (v == Math.rint(v) && v >= -(1 << 29) && v < (1 << 29)) {
				double back = scaled == 0 ? v : v / 100;
				if (back == number) {
					rk[0] = ((int) v << 2) | 2 | scaled;
					return true;
				}
			}
			long bits = Double.doubleToLongBits(v);
			if ((bits & 0x3ffffffffL) == 0) {
				double back = Double.longBitsToDouble(bits & 0xfffffffc00000000L);
				if (scaled == 1)
					back /= 100;
				if (back == number) {
					rk[0] = (int) (bits >>> 32) & 0xfffffffc | scaled;
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Writes the 8-byte result of a formula cell: a number as a double, else a type byte (0
	 * text, 1 boolean, 2 error, 3 empty text) with the value in byte 2 and 0xFFFF in bytes 6-7.
	 */
	public void writeTo(byte[] buf, int pos) {
		if (isNumber()) {
			long bits = Double.doubleToLongBits(number);
			for (int i = 0; i < 8; i++)
				buf[pos + i] = (byte) (bits >> (8 * i));
			return;
		}
		for (int i = 0; i < 8; i++)
			buf[pos + i] = 0;
		if (isText())
			buf[pos] = (byte) (text == null || text.length() == 0 ? 3 : 0);
		else if (isBoolean()) {
			buf[pos] = 1;
			buf[pos + 2] = (byte) (number != 0 ? 1 : 0);
		}
		else if (isError()) {
			buf[pos] = 2;
			buf[pos + 2] = (byte) errorToBiff(getErrorCode());
		}
		else
			buf[pos] = 3;
		buf[pos + 6] = (byte) 0xff;
		buf[pos + 7] = (byte) 0xff;
	}

	/** Makes cells of one sheet and format. */
	public static class Builder {
		public CellRecord build(SheetData sheet, CellFormat format) {
			return new CellRecord(sheet, format);
		}
	}
}
