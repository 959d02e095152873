package com.selnotia.formula;

import com.selnotia.biff.BiffBook;
import com.selnotia.util.Matrix;
import com.selnotia.util.MatrixCell;
import com.selnotia.util.TextBuffer;

import java.util.ArrayList;
import java.util.IdentityHashMap;

/**
 * The bytes of a BIFF formula: the tokens write themselves into it, and FormulaCompiler reads
 * formulas back from it. Rows and columns take two bytes each in BIFF8, rows four in BIFF12
 * (version 3); the relative flags sit in the two high bits of the column. Array constants go to a
 * second writer, arrayWriter, whose bytes follow the tokens.
 */
public class RecordWriter extends com.selnotia.util.ArrayUtil {
    public byte[] data;
    public int pos;
    /** Option bits of the formula being written or read. */
    public int options;
    /** True for the extended formats, which allow more rows, columns and functions. */
    public boolean extended;
    /** 3 for BIFF12, lower for BIFF8 and older. */
    public int version;
    public RecordWriter arrayWriter;
    /** Set when a function call needs the extended formats to be read back alike. */
    public boolean specialFunctionUsed;
    /** Extra data written after the tokens, such as the array constants. */
    public ExtraBuffer extraBuf;

    // reading state of FormulaCompiler
    protected int rowBase;
    protected int colBase;
    protected int r1;
    protected int c1;
    protected int r2;
    protected int c2;
    protected int r3;
    protected int c3;
    protected int r4;
    protected int c4;
    protected int maxRows = 65535;
    protected int maxCols = 255;
    protected int minRowOffset = -32768;
    protected int minColOffset = -128;
    protected boolean direct;
    protected boolean legacyMode;
    protected boolean keepRaw;
    protected short mode;
    protected BiffBook biffBook;
    protected boolean flagged;

    private final IdentityHashMap<FormulaToken, Integer> tokenStarts = new IdentityHashMap<>();
    private final ArrayList<Object[]> jumps = new ArrayList<>();
    /** The token where each operand on the stack starts, and where the token last marked starts its operands. */
    private final ArrayList<FormulaToken> operands = new ArrayList<>();
    FormulaToken callStart;

    /** Bytes written after the tokens of a formula. */
    public static final class ExtraBuffer {
        public byte[] bytes = new byte[64];
        public int count;

        void write(byte b) {
            if (count == bytes.length) {
                bytes = java.util.Arrays.copyOf(bytes, count * 2);
            }
            bytes[count++] = b;
        }
    }

    public RecordWriter() {
        this(new byte[64]);
    }

    public RecordWriter(byte[] buffer) {
        data = buffer;
    }

    // ---- writing

    private void ensure(int n) {
        if (data == null) {
            data = new byte[Math.max(64, n)];
        } else if (pos + n > data.length) {
            data = java.util.Arrays.copyOf(data, Math.max(data.length * 2, pos + n));
        }
    }

    public void writeByte(int value) {
        ensure(1);
        data[pos++] = (byte) value;
    }

    public void writeShort(int value) {
        ensure(2);
        data[pos++] = (byte) value;
        data[pos++] = (byte) (value >> 8);
    }

    public void writeInt(int value) {
        writeShort(value);
        writeShort(value >> 16);
    }

    public void writeDouble(double value) {
        long bits = Double.doubleToLongBits(value);
        writeInt((int) bits);
        writeInt((int) (bits >> 32));
    }

    public void writeBytes(byte[] bytes, int length) {
        ensure(length);
        System.arraycopy(bytes, 0, data, pos, length);
        pos += length;
    }

    /** Leaves n zero bytes, as the unused part of a token. */
    public void reserve(int n) {
        ensure(n);
        for (int i = 0; i < n; i++) {
            data[pos++] = 0;
        }
    }

    /** The ptg of a token; the extended ptgs of two bytes are written low byte first. */
    public void writeId(int ptg) {
        if (ptg > 0xff) {
            writeShort(ptg);
        } else {
            writeByte(ptg);
        }
    }

    private void writeRow(int row) {
        if (version == 3) {
            writeInt(row);
        } else {
            writeShort(row);
        }
    }

    private void writeColumn(int col, boolean relRow, boolean relCol) {
        int value = version == 3 ? col & 0x3fff : col & 0xff;
        if (relCol) {
            value |= 0x4000;
        }
        if (relRow) {
            value |= 0x8000;
        }
        writeShort(value);
    }

    /**
     * The cell the formula written belongs to: with options 8192 (a cell's formula) the relative
     * parts of its references, held as offsets from that cell, are written as the positions they
     * point to, as cell formulas keep them in a file; other formulas (shared ones) keep offsets.
     */
    public void setBase(int row, int col) {
        rowBase = row;
        colBase = col;
    }

    private int rowOf(int row, boolean relative) {
        return relative && (options & 8192) != 0 ? row + rowBase & (version == 3 ? 0xfffff : 0xffff) : row;
    }

    private int colOf(int col, boolean relative) {
        return relative && (options & 8192) != 0 ? col + colBase & 0x3fff : col;
    }

    /** The cell part of a reference token. */
    public void writeCell(int row, int col, boolean relRow, boolean relCol) {
        writeRow(rowOf(row, relRow));
        writeColumn(colOf(col, relCol), relRow, relCol);
    }

    /**
     * The area part of an area token; a non-negative sheet index is written first for the tokens
     * of other sheets.
     */
    public void writeArea(int firstRow, int firstCol, int lastRow, int lastCol, boolean relFirstRow, boolean relFirstCol,
                          boolean relLastRow, boolean relLastCol, int sheetIndex, short kind) {
        if (sheetIndex >= 0) {
            writeShort(sheetIndex);
        }
        writeRow(rowOf(firstRow, relFirstRow));
        writeRow(rowOf(lastRow, relLastRow));
        writeColumn(colOf(firstCol, relFirstCol), relFirstRow, relFirstCol);
        writeColumn(colOf(lastCol, relLastCol), relLastRow, relLastCol);
    }

    /** A constant: number, integer, text, boolean, error or missing argument. */
    public void writeConstant(short ptg, MatrixCell value) {
        switch (value.type) {
            case MatrixCell.NUMBER:
                if (value.number == Math.rint(value.number) && value.number >= 0 && value.number <= 0xffff) {
                    writeId(TokenBase.eInt);
                    writeShort((int) value.number);
                } else {
                    writeId(TokenBase.eNum);
                    writeDouble(value.number);
                }
                break;
            case MatrixCell.TEXT:
                writeId(TokenBase.eStr);
                writeString(value.text);
                break;
            case MatrixCell.BOOLEAN:
                writeId(TokenBase.eBool);
                writeByte(value.number != 0 ? 1 : 0);
                break;
            case MatrixCell.ERROR:
                writeId(TokenBase.eErr);
                writeByte(MatrixCell.errorToBiff(value.getErrorCode()));
                break;
            default:
                writeId(TokenBase.eMissArg);
                break;
        }
    }

    /** A text of up to 255 characters, with its length and a flag byte for 16-bit characters. */
    public void writeString(TextBuffer text) {
        writeString(text, false);
    }

    /** The same; a text of an array constant has its length in two bytes. */
    public void writeString(TextBuffer text, boolean inArray) {
        if (version == 3) {
            // BIFF12: a two-byte count and the UTF-16 characters
            writeShort(text.length());
            for (int i = 0; i < text.length(); i++) {
                writeShort(text.charAt(i));
            }
            return;
        }
        int length = Math.min(text.length(), 255);
        if (inArray) {
            writeShort(length);
        } else {
            writeByte(length);
        }
        writeByte(1);
        for (int i = 0; i < length; i++) {
            writeShort(text.charAt(i));
        }
    }

    /** The attribute token tAttr, whose type byte follows. */
    public void writeAttribute(short ptg) {
        writeId(TokenBase.eAttr);
    }

    /**
     * A jump of an attribute token to the target token; its distance is filled in when the target
     * is written.
     */
    public void writeJump(FormulaToken target, int offset) {
        Integer start = target == null ? null : tokenStarts.get(target);
        if (start != null) {
            writeShort(start - pos - 2 + offset);
        } else {
            jumps.add(new Object[]{target, pos, offset});
            writeShort(0);
        }
    }

    /** Marks the position where the given token starts and fills in the jumps to it. */
    public void writeTokenRef(FormulaToken token) {
        if (token == null) {
            return;
        }
        tokenStarts.put(token, pos);
        callStart = Converter.pushOperand(operands, token);
        for (int i = jumps.size() - 1; i >= 0; i--) {
            Object[] jump = jumps.get(i);
            if (jump[0] == token) {
                int at = (Integer) jump[1];
                int distance = pos - at - 2 + (Integer) jump[2];
                data[at] = (byte) distance;
                data[at + 1] = (byte) (distance >> 8);
                jumps.remove(i);
            }
        }
    }

    /** The values of an array constant: columns and rows less one, then each value. */
    public void writeMatrix(Matrix values) {
        int rows = values.getRowCount();
        int cols = values.getColumnCount();
        // BIFF12 (version 3) counts rows and columns in four bytes each and numbers the types 0, 1, 2 and 4,
        // a boolean in one byte, an error in four
        boolean b12 = version == 3;
        if (b12) {
            writeInt(rows);
            writeInt(cols);
        } else {
            writeByte(cols - 1);
            writeShort(rows - 1);
        }
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                MatrixCell cell = values.get(r, c);
                switch (cell.type) {
                    case MatrixCell.NUMBER:
                        writeByte(b12 ? 0 : 1);
                        writeDouble(cell.number);
                        break;
                    case MatrixCell.TEXT:
                        writeByte(b12 ? 1 : 2);
                        writeString(cell.text, true);
                        break;
                    case MatrixCell.BOOLEAN:
                        writeByte(b12 ? 2 : 4);
                        writeByte(cell.number != 0 ? 1 : 0);
                        reserve(b12 ? 0 : 7);
                        break;
                    case MatrixCell.ERROR:
                        writeByte(b12 ? 4 : 16);
                        writeByte(MatrixCell.errorToBiff(cell.getErrorCode()));
                        reserve(b12 ? 3 : 7);
                        break;
                    default:
                        writeByte(0);
                        reserve(8);
                        break;
                }
            }
        }
    }

    // ---- reading

    public int readByte() {
        return data[pos++] & 0xff;
    }

    public int readShort() {
        int value = (data[pos] & 0xff) | (data[pos + 1] << 8);
        pos += 2;
        return (short) value;
    }

    public int readShortAt(int offset) {
        return (short) ((data[pos + offset] & 0xff) | (data[pos + offset + 1] << 8));
    }

    public int readUnsignedShortAt(int offset) {
        return (data[pos + offset] & 0xff) | (data[pos + offset + 1] & 0xff) << 8;
    }

    /** An unsigned two-byte value, such as a function number. */
    public long readUnsigned() {
        int value = readUnsignedShortAt(0);
        pos += 2;
        return value;
    }

    public int readInt() {
        int value = (data[pos] & 0xff) | (data[pos + 1] & 0xff) << 8 | (data[pos + 2] & 0xff) << 16 | (data[pos + 3] & 0xff) << 24;
        pos += 4;
        return value;
    }

    public double readDouble() {
        long low = readInt() & 0xffffffffL;
        long high = readInt() & 0xffffffffL;
        return Double.longBitsToDouble(high << 32 | low);
    }

    public void skip(int n) {
        pos += n;
    }

    /** A two-byte index at the given offset from the current position. */
    public int readIndex(int offset) {
        return readUnsignedShortAt(offset);
    }

    /** The ptg of the next token; the extended tokens 0x18 and 0x19 take a second byte. */
    public short readOpcode() {
        int ptg = readByte();
        if (ptg == TokenBase.eExtend || ptg == TokenBase.eAttr && version == 3) {
            ptg |= readByte() << 8;
        }
        return (short) ptg;
    }

    /** The kind of a token: its ptg with the operand class taken away, reference class kept. */
    public short readOpcodeKind(short ptg) {
        if (ptg >= 0x20 && ptg < 0x80) {
            return (short) (ptg & 0x1f | 0x20);
        }
        return ptg;
    }

    /** The bytes of the operand of a token of the given kind. */
    public int operandSize(short kind) {
        if (kind >= 0 && kind < TokenBase.tokenSizes.length && TokenBase.tokenSizes[kind] > 0) {
            int size = TokenBase.tokenSizes[kind];
            return version == 3 && kind >= 0x24 ? size + (kind == 0x24 || kind == 0x2c ? 2 : 4) : size;
        }
        return 0;
    }

    /**
     * Reads the reference at the given offset into r1, c1 (and r2, c2 for an area), with the
     * relative flags in r3, c3 (r4, c4). Relative parts of shared formulas (relative set) are
     * offsets from the base cell and are resolved against it. Returns the bytes read after the
     * offset.
     */
    public int readIndexAt(int offset, boolean area, boolean relative) {
        int at = pos + offset;
        boolean wide = version == 3 || mode == 3;
        int rowSize = wide ? 4 : 2;
        int firstRow = readRowAt(at, wide);
        int lastRow = area ? readRowAt(at + rowSize, wide) : firstRow;
        int colAt = at + (area ? 2 * rowSize : rowSize);
        int col1 = (data[colAt] & 0xff) | (data[colAt + 1] & 0xff) << 8;
        int col2 = area ? (data[colAt + 2] & 0xff) | (data[colAt + 3] & 0xff) << 8 : col1;
        r3 = (col1 & 0x8000) != 0 ? 1 : 0;
        c3 = (col1 & 0x4000) != 0 ? 1 : 0;
        r4 = (col2 & 0x8000) != 0 ? 1 : 0;
        c4 = (col2 & 0x4000) != 0 ? 1 : 0;
        int colMask = wide ? 0x3fff : 0xff;
        r1 = firstRow;
        c1 = col1 & colMask;
        r2 = lastRow;
        c2 = col2 & colMask;
        // an area over all of BIFF8's rows (or columns) is a whole column (row) of the book, as A:A ($1:$2) is held
        if (area && !wide && firstRow == 0 && lastRow == 0xffff && (!relative || r3 + r4 == 0)) {
            r2 = 1048575;
            r3 = r4 = 0;
        }
        if (area && !wide && c1 == 0 && c2 == 0xff && (!relative || c3 + c4 == 0)) {
            c2 = 16383;
            c3 = c4 = 0;
        }
        if (relative) {
            if (r3 != 0) {
                r1 = wide ? r1 : (short) r1;
            }
            if (c3 != 0) {
                c1 = wide ? c1 << 18 >> 18 : (byte) c1;
            }
            if (r4 != 0) {
                r2 = wide ? r2 : (short) r2;
            }
            if (c4 != 0) {
                c2 = wide ? c2 << 18 >> 18 : (byte) c2;
            }
        } else {
            // absolute positions read from the file become offsets for the relative parts; those of
            // a name (read at A1, 0x2000) wrap in BIFF8's 65536 rows and 256 columns, so that IV is
            // the column before the cell using the name and row 65536 the row above
            int rowWrap = 0xfffff;
            boolean wrap = !wide && (options & 0x2000) != 0 && rowBase == 0 && colBase == 0;
            if (r3 != 0) {
                r1 = ((wrap ? (short) r1 : r1) - rowBase) & 0xfffff & rowWrap;
            }
            if (c3 != 0) {
                c1 = ((wrap ? (byte) c1 : c1) - colBase) & 0x3fff;
            }
            if (r4 != 0) {
                r2 = ((wrap ? (short) r2 : r2) - rowBase) & 0xfffff & rowWrap;
            }
            if (c4 != 0) {
                c2 = ((wrap ? (byte) c2 : c2) - colBase) & 0x3fff;
            }
        }
        return (area ? 2 * rowSize + 4 : rowSize + 2) + offset;
    }

    private int readRowAt(int at, boolean wide) {
        int value = (data[at] & 0xff) | (data[at + 1] & 0xff) << 8;
        if (wide) {
            value |= (data[at + 2] & 0xff) << 16 | (data[at + 3] & 0xff) << 24;
        }
        return value;
    }

    /** A text of a tStr token or an array constant: length, flags and 8- or 16-bit characters. */
    public void readStringInto(TextBuffer out, boolean inArray) {
        int length = version == 3 || mode == 3 || inArray ? readShort() & 0xffff : readByte();
        boolean wide = !(version == 3 || mode == 3) && (readByte() & 1) != 0 || version == 3 || mode == 3;
        out.clear();
        for (int i = 0; i < length; i++) {
            out.append((char) (wide ? readShort() & 0xffff : readByte()));
        }
    }

    public static boolean isPathSeparator(char c) {
        return c == '/' || c == '\\';
    }
}
