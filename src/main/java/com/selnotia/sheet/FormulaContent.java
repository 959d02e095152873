package com.selnotia.sheet;

import com.selnotia.biff.FormatApplier;
import com.selnotia.core.ArrayFormula;
import com.selnotia.pivot.SheetData;
import com.selnotia.util.TextBuffer;

/**
 * The source of a pivot cache that is a range of cells: the first row names the fields, and each
 * row below it is a record. Applying it loads the cells of the range into the cache.
 */
public class FormulaContent implements FormatApplier {
    private final SheetModel sheet;
    private final CellRect range;
    private boolean used;
    private DefinedName definedName;

    public FormulaContent(SheetModel sheet, RangeArea2 range) {
        this.sheet = sheet;
        this.range = new CellRect(range);
    }

    public SheetModel getSheet() {
        return this.sheet;
    }

    public CellRect getRange() {
        return this.range;
    }

    /**
     * The defined name the source was given by, written in place of its range; null for a plain
     * range.
     */
    public DefinedName getDefinedName() {
        return this.definedName;
    }

    public void setDefinedName(DefinedName name) {
        this.definedName = name;
    }

    /**
     * Whether the other source reads the same range of the same sheet.
     */
    public boolean matches(FormulaContent other) {
        return other != null && other.sheet == this.sheet && other.range.equals(this.range);
    }

    /**
     * Marks the source as used by the book, so that it is written with it.
     */
    public void setUsed() {
        this.used = true;
    }

    public boolean isUsed() {
        return this.used;
    }

    /**
     * Reads the range into the cache: the field names from its first row, then one record for
     * each row below it. Empty header cells take the name of their column's position, and empty
     * rows at the end of the range are left out.
     */
    public void applyTo(SheetData cache) {
        int row1 = this.range.getFirstRow();
        int col1 = this.range.getFirstCol();
        int col2 = this.range.getLastCol();
        int count = col2 - col1 + 1;
        int lastRow = lastUsedRow();
        ArrayFormula[] names = new ArrayFormula[count];
        TextBuffer text = new TextBuffer();
        for (int i = 0; i < count; i++) {
            Cell cell = this.sheet.getCell(row1, col1 + i);
            text.clear();
            if (cell != null && !cell.isEmpty())
                cell.formatValue(text, this.sheet.getFormatContext());
            names[i] = text.isEmpty() ? new ArrayFormula("Column" + (i + 1)) : new ArrayFormula(text);
        }
        cache.assignNames(names, null);
        for (int row = row1 + 1; row <= lastRow; row++) {
            cache.incrementUsed();
            for (int i = 0; i < count; i++) {
                Cell cell = this.sheet.getCell(row, col1 + i);
                if (cell == null || cell.isEmpty()) {
                    cache.setCellFormat(i);
                } else if (cell.isNumber()) {
                    if (cell.format != null && cell.format.numberFormat != null && cell.format.numberFormat.isDate())
                        cache.setCellNumber(i, cell.number);
                    else
                        cache.setCellDouble(i, cell.number);
                } else if (cell.isBoolean()) {
                    cache.setCellFlag(i, cell.number != 0);
                } else {
                    text.clear();
                    cell.formatValue(text, this.sheet.getFormatContext());
                    cache.setCellText(i, new ArrayFormula(text));
                }
            }
        }
    }

    /**
     * The last row of the range that holds a value, so that a range of whole columns ends at the
     * data.
     */
    private int lastUsedRow() {
        int last = Math.min(this.range.getLastRow(), this.sheet.getLastRow());
        while (last > this.range.getFirstRow()) {
            for (int col = this.range.getFirstCol(); col <= this.range.getLastCol(); col++) {
                Cell cell = this.sheet.getCell(last, col);
                if (cell != null && !cell.isEmpty())
                    return last;
            }
            last--;
        }
        return last;
    }

    /**
     * Forgets what the last load read; the next one reads the cells again.
     */
    public void reset() {
        this.used = false;
    }
}
