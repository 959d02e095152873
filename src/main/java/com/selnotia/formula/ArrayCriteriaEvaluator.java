/*
 * Builds a formula's text by walking a chain of tokens from firstToken, having each one unparse
 * into this evaluator, then wrapping the accumulated text in parentheses. Before the walk,
 * evaluateCriteria records the criteria reference, column and range context. It also compiles a
 * format pattern and picks three operator characters, all of which stay in public fields for the
 * whole walk. The text ends up in the buffer at results[rowIndex], which is returned.
 */
package com.selnotia.formula;

import com.selnotia.biff.CacheKey;
import com.selnotia.core.CalcContext;
import com.selnotia.util.CalendarSystem;
import com.selnotia.util.Defaults;
import com.selnotia.util.MatrixCell;
import com.selnotia.util.TextBuffer;

// writes the text of a token chain into the result buffers
public class ArrayCriteriaEvaluator extends BaseEvaluator {
    public int rowIndex;
    public TokenVisitor calcSet;
    public char opChar3;
    public char opChar1;
    public char opChar2;
    public CalendarSystem criteriaRef;
    public int colIndex;
    public PatternMatcher pattern;
    public char[] charBuf = new char[1];
    public CacheKey rangeContext;
    public CalcContext calcContext;
    public TextBuffer[] results;
    public MatrixCell emptyValue;

    public void setCalcContext(CalcContext context) {
        calcContext = context;
    }

    public TextBuffer evaluateCriteria(int rowIndex, CalendarSystem criteriaRef, int colIndex, CacheKey rangeContext) {
        this.criteriaRef = criteriaRef;
        this.colIndex = colIndex;
        this.rangeContext = rangeContext;
        // Recompiled on each call against the book of calcSet, and null when the criteria
        // reference has no format pattern.
        pattern = Defaults.isEmpty(criteriaRef.formatPattern) ? null
                : PatternMatcher.compile(calcSet.book, criteriaRef.formatPattern);
        // In both branches charBuf[0] is set to the same character as opChar1.
        if (!Defaults.isEmpty(this.criteriaRef.separators)) {
            opChar1 = charBuf[0] = this.criteriaRef.decimalSep.value;
            opChar2 = this.criteriaRef.groupSep.value;
            opChar3 = this.criteriaRef.listSepChar.value;
        } else {
            charBuf[0] = opChar2 = opChar1 = ',';
            opChar3 = ';';
        }
        this.rowIndex = rowIndex;
        FormulaToken token = firstToken;
        // firstToken must not be null, because the loop unparses a token before it tests for the
        // end of the chain.
        do {
            if (this.rowIndex == 50) {
                this.rowIndex = 50;
            }
            int depth;
            results[this.rowIndex + 1].clear();
            token.unparse(this);
            // wrap the text in one pair of parentheses per level
            depth = token.getParenCount();
            // For a token with a paren count of 2 and text a+b, the buffer becomes ((a+b)).
            while (depth > 0) {
                TextBuffer buf = results[this.rowIndex];
                buf.insertChar('(', 0);
                buf.append(')');
                depth--;
            }
        } while ((token = token.next) != null);
        return results[this.rowIndex];
    }

    public boolean ready = false;
    ArrayCriteriaEvaluator parent;

    ArrayCriteriaEvaluator(TokenVisitor calcHost, TextBuffer[] results) {
        calcSet = calcHost;
        this.results = results;
        emptyValue = new MatrixCell();
        emptyValue.setType(0);
    }
}
