package com.selnotia.formula;

import com.selnotia.util.CacheOwner;
import com.selnotia.util.MatrixCell;
import com.selnotia.util.StringParser;

/**
 * The comparand of a criterion, such as the 10 of "&gt;10" or the text of "apple": a number, a
 * date, a boolean, an error or a text, compared with the values of cells.
 */
class CriteriaValue extends MatrixCell {
    final CriteriaEvaluator owner;

    CriteriaValue(CriteriaEvaluator owner) {
        this.owner = owner;
    }

    /**
     * Reads the rest of the parser's text as a number, a date or time, a boolean or an error. False
     * when it is none of these; the value is then unchanged.
     */
    boolean parseValue(Object settings, StringParser parser, short[] formatOut) {
        return parseValue(parser.toString());
    }

    /** The rest of the parser's text, as a text comparand. */
    void setText(StringParser parser) {
        setText(parser.toString());
    }

    void setValue(CellRange value) {
        assign(value);
    }

    /**
     * Compares this comparand with a cell value of the same type: negative when the comparand is
     * smaller. Texts ignore case, and a text comparand with the wildcards * and ? compares equal to
     * every text it matches.
     */
    int compareCell(MatrixCell cell, CacheOwner context) {
        // a text "=" of the auto filter (the only one compared with a value of another type) takes
        // a number as it is written, so the value 7 of a filter's list matches the cell 7
        if (isText() && (cell.isText() || cell.isNumber())) {
            String k = text.toString();
            com.selnotia.util.TextBuffer shown = new com.selnotia.util.TextBuffer();
            cell.formatText(shown, context);
            String c = shown.toString();
            if ((k.indexOf('*') >= 0 || k.indexOf('?') >= 0) && Lookup.wildcard(k).matcher(c).matches()) {
                return 0;
            }
            return k.compareToIgnoreCase(c);
        }
        return Double.compare(number, cell.number);
    }
}
