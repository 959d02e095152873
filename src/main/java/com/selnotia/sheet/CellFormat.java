package com.selnotia.sheet;

import com.selnotia.core.BookException;

/**
 * The format of a range as the engine reads it from cells and writes it to cells: a range format
 * (RangeFormatWriter) bound to the selection of the book's view, to a block of sheets of a book,
 * or to the book alone.
 */
public class CellFormat extends RangeFormatWriter {

    /** The format of the selection of the sheets the editor works on. */
    public CellFormat(SheetGroupEditor editor) throws BookException {
        super(editor);
    }

    /** The format the cells of a block of sheets of workbook have in common. */
    public CellFormat(Workbook workbook, int startSheet, int startRow, int startCol, int endSheet, int endRow,
            int endCol) throws BookException {
        super(workbook, startSheet, startRow, startCol, endSheet, endRow, endCol);
    }

    /** An empty format of the book. */
    public CellFormat(Workbook book) {
        super(book);
    }

    protected CellFormat(CellFormat copyFrom, com.selnotia.biff.CopyContext flags) {
        super(copyFrom, flags);
    }

    @Override
    protected com.selnotia.core.ValueCopy createCopy(com.selnotia.biff.CopyContext c) {
        return new CellFormat(this, c);
    }

    /** Writes the format to a block of cells of sheet. */
    public void applyToSheet(SheetModel sheet, int row1, int col1, int row2, int col2) throws BookException {
        setSheetFormats((com.selnotia.Sheet) sheet, row1, col1, row2, col2);
    }

    /** Writes the format to the same block of cells on the sheets sheet1 to sheet2 of book. */
    public void applyToBook(Workbook book, int sheet1, int row1, int col1, int sheet2, int row2, int col2)
            throws BookException {
        pasteFormatsInto(book, sheet1, row1, col1, sheet2, row2, col2);
    }

    /** No setting counts any more: applied, the format changes only what is set after this. */
    public void clear() {
        resetFormat();
    }

    /** The fill: its pattern (0 none, 1 solid) and, with a pattern, its colour. */
    public void setFill(com.selnotia.draw.FillPattern fill) {
        setPattern((short) fill.getPattern());
        if (fill.getPattern() != 0)
            setPatternFG(new com.selnotia.draw.RGBColor(fill.getColor()));
    }

    public void setBold(boolean bold) {
        setFontBold(bold);
    }

    /** Writes the format to the selection of the sheets the editor works on. */
    public void applyToSelection(SheetGroupEditor editor) throws BookException {
        pasteFromSource(editor);
    }
}
