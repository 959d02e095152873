package com.selnotia.formula;

import com.selnotia.util.CacheOwner;
import com.selnotia.util.MatrixCell;
import com.selnotia.util.StringParser;

// tests values against the criteria of a cell
class CriteriaMatcher {
    CriteriaValue criteriaValue = new CriteriaValue(null);
    StringParser criteriaParser;
    short opIndex;
    CacheOwner owner;

    // the operators <=, >=, <>, <, = and >, as pairs of less-than (0x3c),
    // equals (0x3d) and greater-than (0x3e)
    static final short[][] operatorPairs = {{60, 61},
            {62, 61},
            {60, 62},
            {60},
            {61},
            {62}};

    CriteriaMatcher(CacheOwner owner) {
        criteriaParser = new StringParser(owner);
        this.owner = owner;
    }

    // reads the operator and the value to compare with from 'cell'
    void setCriteria(CellRange cell) {
        // Index 4 is "=", so numbers, logicals and errors always compare for equality; a text
        // may start with an operator.
        opIndex = 4;
        if (cell.isNumber()) {
            criteriaValue.setNumber(cell.number);
        } else if (!cell.isText()) {
            criteriaValue.assign(cell);
        } else {
            criteriaParser.parse(cell.text);
            short s = 0;
            // Pairs are tried in table order and the first match wins. The two-character operators
            // sit ahead of their one-character prefixes.
            while (s < 6) {
                if (criteriaParser.matchesAny(operatorPairs[s])) {
                    opIndex = s;
                    break;
                }
                s++;
            }
            if (!criteriaValue.parseValue(owner, criteriaParser, null)) {
                // Criteria text that neither parses nor leaves anything to read clears the value,
                // so nothing is compared.
                if (criteriaValue.text == null && criteriaParser.length() == 0) {
                    criteriaValue.clear();
                    return;
                }
                criteriaValue.setText(criteriaParser);
            }
        }
    }

    // true if 'value' meets the criteria
    boolean matches(MatrixCell value, boolean enumerateBlanks) {
        // A blank meets "=" with nothing after it ("" or "=") and "<>" with something ("<>x").
        if (value == null || value.isEmpty()) {
            boolean none = criteriaValue.isEmpty() || criteriaValue.isText() && criteriaValue.text.length() == 0;
            return opIndex == 4 ? none : opIndex == 2 && !none;
        }
        // coerceToNumber may change value.type, so the original type is kept and put back before
        // every return.
        byte t = value.type;
        if (criteriaValue.isNumber()) {
            value.toNumber(owner);
        }
        // Values of a different type match only under "<>" (index 2). With enumerateBlanks, they
        // also need criteria type 1 and original value type 2.
        if (value.type != criteriaValue.type) {
            if (enumerateBlanks) {
                boolean inequality = opIndex == 2 && criteriaValue.type == 1 && t == 2;
                value.type = t;
                return inequality;
            }
            boolean inequality = opIndex == 2;
            value.type = t;
            return inequality;
        }
        int cmp = -criteriaValue.compareCell(value, owner);
        switch (opIndex) {
            case 0:
                enumerateBlanks = cmp <= 0;
                value.type = t;
                return enumerateBlanks;
            case 1:
                enumerateBlanks = cmp >= 0;
                value.type = t;
                return enumerateBlanks;
            case 2:
                enumerateBlanks = cmp != 0;
                value.type = t;
                return enumerateBlanks;
            case 3:
                enumerateBlanks = cmp < 0;
                value.type = t;
                return enumerateBlanks;
            case 4:
                enumerateBlanks = cmp == 0;
                value.type = t;
                return enumerateBlanks;
            default:
                enumerateBlanks = cmp > 0;
                value.type = t;
                return enumerateBlanks;
        }
    }
}
