package com.selnotia.formula;

import com.selnotia.biff.BiffBook;
import com.selnotia.biff.CellRange2;
import com.selnotia.biff.SheetData;
import com.selnotia.core.Lexer;
import com.selnotia.util.MatrixCell;

/**
 * What a formula parser reads a formula for: the workbook, the sheet and the cell (anchor) the
 * formula belongs to, and the options it is read with. Relative references are stored as offsets
 * from the anchor cell.
 */
abstract class BaseParser {
    /** The workbook whose names, sheets and tables the formula may use. */
    BiffBook workbook;
    /** The sheet of the formula; null for a formula of a defined name. */
    SheetData currentSheet;
    /** The cell of the formula; null reads relative references from A1. */
    CellRange2 anchor;
    /** Options of the caller, handed to reference and table parsing. */
    int options;

    /** Sets what the next formula is read for. */
    void setTarget(BiffBook workbook, SheetData sheet, int row, int col, int options) {
        this.workbook = workbook;
        this.currentSheet = sheet;
        if (anchor == null)
            anchor = new CellRange2();
        anchor.setBounds(row, col, row, col);
        this.options = options;
    }

    /** The row of the cell relative references are read from. */
    int baseRow() {
        return anchor != null ? anchor.getFirstRow() : 0;
    }

    /** The column of the cell relative references are read from. */
    int baseCol() {
        return anchor != null ? anchor.getFirstCol() : 0;
    }

    /** The token with its operand class bits set to the reference class, as the parser dispatches it. */
    short toBaseToken(short token) {
        return TokenBase.normalizeOperand(token);
    }

    /**
     * Reads an error constant such as "#DIV/0!" or "#N/A" at the lexer's position into value and
     * moves past it; false, with the position unchanged, when there is none.
     */
    boolean matchError(MatrixCell value, Lexer lexer) {
        int pos = lexer.pos;
        if (lexer.charAt(0) != '#')
            return false;
        lexer.advance();
        if (lexer.matchHashValue()) {
            value.setError((int) lexer.number);
            return true;
        }
        lexer.pos = pos;
        return false;
    }
}
