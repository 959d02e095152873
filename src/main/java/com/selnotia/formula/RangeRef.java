/*
 * A reference from a LoadOptions to a first and last sheet index, kept as an index entry. It
 * compares by identity, carries a hit flag, passes used marks on to the sheets it names, and
 * writes its sheet prefix as formula text.
 */
package com.selnotia.formula;

import com.selnotia.util.IndexEntry;

import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable2;

public class RangeRef extends IndexEntry {
    public LoadOptions sheet;
    public short startIndex;
    public short endIndex;

    @Override
    public Copyable2 newInstance(CopyInfo filter) {
        return new RangeRef();
    }

    /**
     * Only equality is reported: 0 for the same LoadOptions object with equal indexes, and 1
     * otherwise, never a negative order.
     */
    @Override
    public int compare(Constraint value) {
        RangeRef operator = (RangeRef) value;
        return (this.sheet != operator.sheet || this.startIndex != operator.startIndex || this.endIndex != operator.endIndex) ? 1 : 0;
    }

    @Override
    public void copy(Constraint operator, CopyInfo filter) {
        RangeRef src = (RangeRef) operator;
        this.sheet = src.sheet;
        this.startIndex = src.startIndex;
        this.endIndex = src.endIndex;
    }

    public void updateHit() {
        setHit(this.sheet.computeHit(this.startIndex, this.endIndex));
    }

    /**
     * A non-negative start marks the start sheet, and also the end sheet when the end is greater.
     * A start of −2 marks the whole LoadOptions; any other negative start only sets its used flag.
     */
    @Override
    public void setUsedIndexFlag() {
        super.setUsedIndexFlag();
        if (this.startIndex >= 0) {
            this.sheet.getSheetRef(this.startIndex).setUsedIndexFlag();
            if (this.endIndex > this.startIndex) {
                this.sheet.getSheetRef(this.endIndex).setUsedIndexFlag();
                return;
            }
            return;
        }
        if (this.startIndex == -2) {
            this.sheet.setUsedIndexFlag();
        } else {
            this.sheet.flags.used = true;
        }
    }

    /**
     * The hit flag is not carried over by copy.
     */
    private boolean hit;

    /** Marks the range as reached by a recalculation scope. */
    public void setHit(boolean hit) {
        this.hit = hit;
    }

    public boolean isHit() {
        return hit;
    }

    /**
     * Writes the sheet prefix of a reference to this range: the workbook in brackets for another
     * workbook, the sheet or first:last sheets, quoted where the names need it, then "!".
     */
    public void appendPrefix(com.selnotia.util.TextBuffer out) {
        // A reference to sheets that were deleted reads #REF!A1, as it evaluates.
        if (startIndex < 0 && sheet.owner != null && sheet.book == sheet.owner.book) {
            out.appendString("#REF!");
            return;
        }
        // Examples: local sheets Data to Q1 give Data:Q1!, an external one gives [Prices]Sheet1!,
        // My Sheet gives 'My Sheet'!, and Q1's gives 'Q1''s'!.
        StringBuilder sb = new StringBuilder();
        boolean local = sheet.owner != null && sheet.book == sheet.owner.book;
        if (!local && sheet.getName() != null) {
            sb.append('[').append(sheet.getName()).append(']');
        }
        String first = sheetName(startIndex);
        String last = sheetName(endIndex);
        if (first != null) {
            sb.append(first);
            if (endIndex != startIndex && last != null) {
                sb.append(':').append(last);
            }
        }
        String text = sb.toString();
        // a name that reads as a cell (B2, R1C1) or a boolean is quoted too
        String literal = "(?i)TRUE|FALSE|[A-Z]{1,3}[0-9]+|R[0-9]*C[0-9]*";
        // Names that are not plain identifiers, or that read as cell references (B2, R1C1) or
        // booleans, are quoted, and any apostrophes inside are doubled.
        boolean quote = !text.matches("[A-Za-z_][A-Za-z0-9_.]*(:[A-Za-z_][A-Za-z0-9_.]*)?|\\[[^\\]]*\\][A-Za-z_][A-Za-z0-9_.]*")
                || first != null && first.matches(literal) || last != null && last.matches(literal);
        out.appendString(quote ? "'" + text.replace("'", "''") + "'!" : text + "!");
    }

    /**
     * Negative indexes give null. The live book's sheet list is preferred, then the stored
     * sheet-name table, and an index outside both gives null.
     */
    private String sheetName(int index) {
        if (index < 0) {
            return null;
        }
        if (sheet.book != null && index < sheet.book.getSheetCount()) {
            return sheet.book.getSheet(index).getName();
        }
        LegacyIndexMapping m = index < sheet.getSheetNameCount() ? sheet.getSheetName(index) : null;
        return m == null ? null : m.name;
    }

    RangeRef() {
    }

    /**
     * Indexes are cut to short without any range check.
     */
    RangeRef(LoadOptions sheet, int startIndex, int endIndex) {
        this.sheet = sheet;
        this.startIndex = (short) startIndex;
        this.endIndex = (short) endIndex;
    }
}
