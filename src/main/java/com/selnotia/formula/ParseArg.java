package com.selnotia.formula;

/**
 * An operator of the formula language: its token code, the text it is written with and its
 * precedence level. Level 1 binds tightest (range ':' and intersection ' '), then union ',' (2),
 * negation and unary plus (3, prefix), percent (4, postfix), '^' (5), '*' and '/' (6), '+' and '-'
 * (7), '&amp;' (8) and the comparisons (9). The operators form a list from first, with two-character
 * symbols before the one-character symbols they start with.
 */
final class ParseArg {
    /** The token code the operator is written with. */
    final short code;
    final char[] symbol;
    final int level;
    /** The operator stands before its single operand. */
    final boolean prefix;
    /** The operator stands after its single operand. */
    final boolean postfix;
    /** The result of the operator is a reference. */
    final boolean referenceResult;
    ParseArg next;

    static final ParseArg first;

    private ParseArg(int code, String symbol, int level, boolean prefix, boolean postfix, boolean referenceResult) {
        this.code = (short) code;
        this.symbol = symbol.toCharArray();
        this.level = level;
        this.prefix = prefix;
        this.postfix = postfix;
        this.referenceResult = referenceResult;
    }

    static {
        ParseArg[] all = {
                new ParseArg(TokenBase.eLE, "<=", 9, false, false, false),
                new ParseArg(TokenBase.eGE, ">=", 9, false, false, false),
                new ParseArg(TokenBase.eNE, "<>", 9, false, false, false),
                new ParseArg(TokenBase.eLT, "<", 9, false, false, false),
                new ParseArg(TokenBase.eGT, ">", 9, false, false, false),
                new ParseArg(TokenBase.eEQ, "=", 9, false, false, false),
                new ParseArg(TokenBase.eConcat, "&", 8, false, false, false),
                new ParseArg(TokenBase.eAdd, "+", 7, false, false, false),
                new ParseArg(TokenBase.eSub, "-", 7, false, false, false),
                new ParseArg(TokenBase.eMul, "*", 6, false, false, false),
                new ParseArg(TokenBase.eDiv, "/", 6, false, false, false),
                new ParseArg(TokenBase.ePower, "^", 5, false, false, false),
                new ParseArg(TokenBase.ePercent, "%", 4, false, true, false),
                new ParseArg(TokenBase.eUMinus, "-", 3, true, false, false),
                new ParseArg(TokenBase.eUPlus, "+", 3, true, false, false),
                // the union is written with the locale's argument separator (see matchCustomDelim)
                new ParseArg(TokenBase.eUnion, ",", 2, false, false, true),
                new ParseArg(TokenBase.eRange, ":", 1, false, false, true),
                // the intersection is the blank between two operands (see readToken)
                new ParseArg(TokenBase.eISect, " ", 1, false, false, true),
        };
        for (int i = 0; i + 1 < all.length; i++)
            all[i].next = all[i + 1];
        first = all[0];
    }

    /** The operator of a token code, the binary one where a code has two. */
    static ParseArg forCode(short code) {
        for (ParseArg p = first; p != null; p = p.next) {
            if (p.code == code)
                return p;
        }
        return null;
    }
}
