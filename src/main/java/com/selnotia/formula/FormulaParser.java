/*
 * Parses formula text by recursive descent and writes the tokens in postfix order through a
 * Converter that the TokenVisitor lends for one parseFormula call. readToken sorts the next piece
 * of text into the token field: numbers, strings, operators, built-in functions, sheet-qualified,
 * cell, table and name references. It leaves the details in side fields such as refRange,
 * sheetRef, nameDef and stringBuffer, and adjustStyle fits the token's operand class to the
 * current argument. parseLevel handles precedence from level 9 down to level 0, where parseOperand
 * emits the operand readToken left behind, and parseFunctionCall walks argument lists.
 * parseFormula resets the per-parse fields from its flags before reading the first token, and
 * finishParse can check and convert the result for callers that ask for a reference or range kind.
 */
package com.selnotia.formula;

import com.selnotia.biff.BiffBook;
import com.selnotia.biff.BookName;
import com.selnotia.biff.CellRange2;
import com.selnotia.biff.CellRecord;
import com.selnotia.biff.MultiRange;
import com.selnotia.biff.SheetData;
import com.selnotia.sheet.ExtParser;
import com.selnotia.sheet.FormulaException;
import com.selnotia.sheet.RelFlags;
import com.selnotia.sheet.TableRefResolver;
import com.selnotia.util.CharClass;
import com.selnotia.core.Delimiter;
import com.selnotia.util.FuncName;
import com.selnotia.core.Lexer;
import com.selnotia.core.ParseOptions;
import com.selnotia.core.TextUtil;
import com.selnotia.util.Matrix;
import com.selnotia.util.MatrixCell;
import com.selnotia.util.TextBuffer;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Recursive-descent parser that turns formula source text into an
 * {@link AddinState}, writing the tokens through an {@link Converter}.
 */
class FormulaParser extends BaseParser {
    /**
     * Current token code, set by readToken and the matchers; 16385 and up are punctuation and
     * operators (16388 an operator held in argSpec, 16393 end of text), lower codes are operands.
     */
    short token;
    /**
     * Nesting of function argument lists; readToken reads the argument separator as such only
     * while depth is non-zero, and a parenthesized sub-expression sets it to 0 until its ')'.
     */
    int depth;
    ParseArg argSpec;     /* current operator */
    BaseFunction func;        /* current function with arguments */
    /**
     * Class of the last parsed operand or result: 32 for references, 64 for values, 96 for array
     * constants; parseFunctionCall checks it for arguments that need a reference.
     */
    int refClass;
    short argType;        /* function's expected value type for triggering array ops */
    /**
     * Only the first code passed to fail is kept; parseFormula clears it at the start of each
     * parse.
     */
    short errorCode;

    /* cross-worksheet reference info, used to generate a 3d ref, 3dArea */
    RangeRef sheetRef;

    /**
     * Sheet indexes of the last sheet prefix, with firstIndex not above secondIndex;
     * parseRefPrefix sets both to -1 for a bracketed link without a sheet and to -2 for a bare
     * workbook match.
     */
    int firstIndex, secondIndex;

    /**
     * Flags of the current parse; the low 11 bits (mask 0x7ff) ask finishParse for a result kind,
     * higher bits switch modes such as legacyMode and absoluteRefs.
     */
    int flags;
    /**
     * Number format index for the result, -1 until the first referenced cell or a function preset
     * supplies one; parseFormula hands it out through p_iStyle.
     */
    short styleIndex;
    boolean autoSheetRef;
    boolean extendedRefs = false;
    boolean absoluteRefs;
    boolean sheetQualified;
    boolean spillAllowed;
    boolean styleFound;
    boolean specialArg;
    boolean legacyMode;
    /**
     * Set only for the flags value -12288; an unterminated string literal then ends at the end of
     * the text instead of failing.
     */
    boolean negated;
    boolean valueContext;
    boolean arrayFlag;
    /**
     * Takes 0, 1 or 2: parseLevel raises a non-zero level to 2 around operator operands, and
     * parseFunctionCall sets 1 for aggregate arguments and restores the old level after each
     * argument.
     */
    int arrayLevel; /* function's matrix mode triggered by aggregate function */
    boolean nameAllowed; /* unknown names may be defined while parsing */

    BookName nameDef;
    AddinReference externalRef;
    TableRef tableRef;
    Lexer lexer;
    CharClass charClass;
    CellRange2 refRange;

    /* text buffer for a sheet prefix */
    TextBuffer nameBuffer;
    TokenVisitor context;
    MatrixCell stringBuffer;
    RelFlags relFlags;
    ParseOptions parseOptions;
    FuncTable funcTable;
    /* these are copies of parseOptions delimiters */
    Delimiter argSep, rowSep, colSep;
    char[] delimChars;     /* precomputed array of characters for delimiters */
    FormulaParser parentParser;

    ExtParser extParser;
    /* resolver of table (structured) references */
    TableRefResolver refResolver;
    Converter emitter;

    /**
     * Case folding is switched on for the lexer; matchCustomDelim folds operator symbols with the
     * same charClass before comparing them with the text.
     */
    FormulaParser(TokenVisitor ctx) {
        context = ctx;
        refRange = new CellRange2();
        lexer = new Lexer(context.env);
        charClass = lexer.charClass;
        lexer.foldCase = true;
        nameBuffer = new TextBuffer();
        stringBuffer = new MatrixCell();
        relFlags = new RelFlags();
    }

    /**
     * a helper for indicating parser errors p_iErrCode - the error code
     */
    void fail(short p_iErrCode) throws FormulaException {
        // The thrown exception carries SYNTAX in every case, so callers read the specific reason
        // from errorCode.
        if (errorCode == 0)
            errorCode = p_iErrCode;

        throw new FormulaException(FormulaException.SYNTAX);
    }

    /**
     * Collects the tables of all sheets of the workbook so that structured
     * references can be resolved.
     */
    void buildSharedRefs() {
        // Runs at the start of every parse, so the resolver reflects the workbook's current
        // tables; it stays null when no sheet has a table, and readToken then does not try table
        // references.
        if (workbook != null) {
            refResolver = null;
            int count = workbook.getSheetCount();
            ArrayList list = new ArrayList<>();
            HashMap map = new HashMap<>();
            for (int i = 0; i < count; i++) {
                TableRefResolver.collect(workbook.getSheet(i), list, map);
            }
            if (list.size() > 0) {
                refResolver = new TableRefResolver(list, map);
            }
        }
    }

    /**
     * Called after the operator's operands were emitted, which gives the postfix order that
     * finishParse walks.
     */
    void emitArgument(ParseArg p_argSpec) {
        emitter.addOperator(p_argSpec.code, baseOffset(), 1);
    }

    // Parser

    /*
     * Parses the formula text. A syntax error throws a FormulaException;
     * the error code is kept in errorCode.
     */
    AddinState parseFormula(Lexer p_lexer, int p_iFlags, short[] p_iStyle, ParseOptions p_parseOptions) throws FormulaException {
        // For -12288 the negation gives 12288 (0x3000), so the parse also runs with bits 0x2000
        // (legacyMode) and 0x1000 (nameAllowed) set.
        int flags = p_iFlags;
        /* special flag value: an unterminated string literal is tolerated */
        if (flags == -12288) {
            flags = -flags;
            negated = true;
        } else
            negated = false;
        this.flags = flags;
        /* get an emitter from cache */
        emitter = context.obtainEmitter();
        // The finally block releases the emitter unless finishParse already did, and reports
        // styleIndex, also when parsing throws.
        try {
            buildSharedRefs();
            styleIndex = -1;
            styleFound = false;
            arrayFlag = (flags & 0x4000) != 0;
            emitter.setArrayFormula(arrayFlag);
            errorCode = 0;
            lexer.reset(p_lexer);
            legacyMode = (flags & 0x2000) != 0;
            autoSheetRef = (flags & 0x10000) != 0;
            absoluteRefs = (flags & 0x200000) != 0; /* default is relative */
            sheetQualified = (flags & 0x100000) != 0;
            /* scalar function is the default */
            argType = (legacyMode) ? (short) 64 : (short) 32;
            nameAllowed = (flags & 0x1000) != 0;

            specialArg = false;
            spillAllowed = (flags & 0x40000) != 0;
            // Outside legacy mode values may become arrays from the start: valueContext is on and
            // arrayLevel begins at 1; legacy mode starts scalar at level 0.
            valueContext = !legacyMode;
            arrayLevel = (legacyMode) ? 0 : 1;
            parseOptions = p_parseOptions;
            // With a list separator configured the locale's delimiters are used; otherwise ','
            // separates arguments and the items of an array row and ';' separates array rows, as
            // in {1,2;3,4}.
            if (!TextUtil.isEmpty(parseOptions.listSeparator)) {
                argSep = parseOptions.argSeparator;
                delimChars = parseOptions.argSeparatorChars;
                rowSep = parseOptions.arrayItemSeparator;
                colSep = parseOptions.arrayRowSeparator;

            } else {
                argSep = rowSep = new Delimiter(context.env, p_parseOptions.locale, ',');
                colSep = new Delimiter(context.env, p_parseOptions.locale, ';');
                delimChars = new char[1];
                delimChars[0] = ',';
            }
            funcTable = FuncTable.forLocale(context.env, p_parseOptions.locale);

            depth = 0;
            // Primes token with the first operand; an empty formula makes readToken return false
            // and is a syntax error.
            if (!readToken((short) 0))
                throw new FormulaException(FormulaException.SYNTAX);

            // Level 9 is the loosest precedence, so this call consumes the whole expression.
            parseLevel(9);

            // Text left after the expression, such as a stray ')', leaves a token other than the
            // end-of-text code and rejects the formula.
            if (token != 16393) {
                throw new FormulaException(FormulaException.SYNTAX);
            }
            if ((flags & 0x8000) != 0) {
                emitter.applyCurrentCell();
            }
            return finishParse();
        } finally {
            // finishParse may already have released the emitter and set it to null; this check
            // keeps it from being released twice.
            if (emitter != null)
                context.releaseEmitter(emitter);
            emitter = null;
            // Written back even when parsing failed, holding -1 when no format was found.
            if (p_iStyle != null)
                p_iStyle[0] = styleIndex;
        }
    }

    /**
     * Given a parsed expression, finishes parsing: if the flags ask for a
     * particular kind of result, the expression is checked and converted.
     */
    private AddinState finishParse() throws FormulaException {
        AddinState tree = emitter.build();

        /* if required, check other params and fail or return a proper type */
        if ((flags & 0x7ff) == 0) {
            // None of the low 11 flag bits set: the tree is returned without any check.
            return tree;

        }

        // The labelled block returns early only for shapes the flags accept; a break or falling
        // out of it leads to the full evaluation below.
        check:
        {
            // Tokens are in postfix order, so references joined by the operator with token id 16
            // read ref, ref, 16, ref, 16 …; the loop accepts only that shape. Flag 0x800 turns
            // this path off.
            if (tree.firstToken.isReference() && (flags & 0x800) == 0) {
                FormulaToken next;
                for (FormulaToken node = tree.firstToken.next; node != null; node = next.next) {
                    if (!node.isReference())
                        break check;
                    next = node.next;
                    if (next == null || next.getTokenId() != 16)
                        break check;
                }
                CellRange result = (CellRange) context.evaluate(tree, currentSheet, baseRow(), baseCol(), false);
                // The evaluated result decides: a reference needs a bit of mask 7, a plain
                // multi-range needs bit 4, and a pending or array result needs a bit of mask 6.
                if (result.isReferenceType()) {
                    if ((flags & 7) != 0)
                        return tree;
                } else if (!result.isPending() && !result.isArrayResult()) {
                    if (result.isMultiRange() && (flags & 4) != 0)
                        return tree;
                } else if ((flags & 6) != 0)
                    return tree;
            } else if (tree.firstToken.next == null && tree.firstToken.isOperand()) {
                // single value
                if (tree.firstToken.isArea()) {
                    // For a lone operand the kind picks the flag: an area needs mask 7, an array
                    // mask 6, a token of class 32 bit 0x10, and text bit 8.
                    if ((flags & 7) != 0)
                        return tree;

                } else if (tree.firstToken.isArray()) {
                    if ((flags & 6) != 0)
                        return tree;

                } else if (tree.firstToken.tokenClass() == 32) {
                    if ((flags & 0x10) != 0) {
                        return tree;
                    }
                } else if (tree.isText() && (flags & 8) != 0)
                    return tree;

            } else if (tree.firstToken.isOperand() && (flags & 4) != 0) {
                // With bit 4, the tree is accepted unevaluated only when every token is an operand
                // and the tokens after the first come in pairs.
                FormulaToken next;
                for (FormulaToken node = tree.firstToken.next; node != null; node = next.next) {
                    if (!node.isOperand())
                        break check;
                    next = node.next;
                    if (next == null || !next.isOperand())
                        break check;
                }
                return tree;
            }
        }
        /* do the check */
        context.releaseEmitter(emitter);
        // Nulled after going back to the cache so parseFormula's finally does not release it
        // again; only the built tree is needed from here on.
        emitter = null;

        // A reference result becomes a range expression over its bounds, a plain multi-range a
        // range-list expression, and a pending or array result a range expression under mask 6;
        // anything else is WRONG_TYPE.
        CellRange expr = (CellRange) context.evaluate(tree, currentSheet, baseRow(), baseCol(), false);
        if (expr.isReferenceType()) {
            if ((flags & 7) != 0) {
                expr.fillRangeBounds(refRange);
                return context.rangeExpression(tree, workbook, refRange);
            }
        } else if (!expr.isPending() && !expr.isArrayResult()) {
            if (expr.isMultiRange() && (flags & 4) != 0) {
                MultiRange rangeList = expr.getMultiRange();
                return context.rangeListExpression(tree, workbook, rangeList);
            }
        } else if ((flags & 6) != 0) {
            expr.fillRangeBounds(refRange);
            return context.rangeExpression(tree, workbook, refRange);
        }
        // else: bad expression
        throw new FormulaException(ErrorCodes.WRONG_TYPE);
    }

    /**
     * reads the token that starts an operand; a closing parenthesis or an
     * argument separator there is an error
     */
    void endArgument() throws FormulaException {
        // Used before a right or prefix operand, so an operator followed directly by ')' or a
        // separator fails with code 1.
        readToken((short) 0);
        if (token == 16386 || token == 16387)
            fail((short) 1);
    }

    /**
     * p_level - the precedence level were reductions are performed on tokens.
     * Each level recurses to the next higher precedence; level 0 parses an
     * operand.
     */
    void parseLevel(int p_level) throws FormulaException {
        /* prefix operator of this level */
        if (token == 16388 && p_level == argSpec.level && argSpec.prefix) {
            // A prefix operator applies to an operand of its own level, so the recursion uses
            // p_level itself, which lets prefixes of the same level stack.
            ParseArg argDumper = argSpec;

            endArgument();

            parseLevel(p_level);
            emitArgument(argDumper);
            // An operator flagged referenceResult leaves a reference (32), any other leaves a
            // value (64).
            refClass = (!argDumper.referenceResult) ? 64 : 32;
        } else {
            int matrixLevel;

            // The tighter-binding lower level is parsed first, so its operators are emitted before
            // an operator of this level that sits beside them.
            if (p_level > 0) {
                parseLevel(p_level - 1);
            } else {
                matrixLevel = arrayLevel; // otherwise scalar mode would spread to extended range ops
                arrayLevel = ((arrayLevel != 0) ? 2 : 0);
                parseOperand();
                arrayLevel = matrixLevel;
            }
            // reduce the operators of this level
            while (token == 16388 && p_level == argSpec.level) {
                // The loop makes operators of one level left-associative: each is emitted right
                // after its right operand, before the next operator of that level is read.
                ParseArg argDumper = argSpec;
                // postfix operator, no right operand
                if (argDumper.postfix) {
                    emitArgument(argDumper);
                    refClass = (!argDumper.referenceResult) ? 64 : 32;

                    // After a postfix operator the parser is again after an operand, where a blank
                    // may imply an operator.
                    readToken((short) 1);
                } else {
                    matrixLevel = arrayLevel; // otherwise scalar mode would spread to extended range ops
                    arrayLevel = ((arrayLevel != 0) ? 2 : 0);
                    endArgument();

                    if (p_level > 0)
                        parseLevel(p_level - 1);
                    else
                        parseOperand();
                    arrayLevel = matrixLevel;
                    emitArgument(argDumper);
                    refClass = (!argDumper.referenceResult) ? 64 : 32;
                }
            }
        }
    }

    /**
     * Offset for every emitted token; this class returns 0.
     */
    int baseOffset() {
        return 0;
    }

    /**
     * Only the first referenced cell with a known format counts; once styleFound is true later
     * references change nothing.
     */
    void loadCellStyle(SheetData p_sheet) {
        if (p_sheet != null && !styleFound) {
            // Relative parts were stored as offsets by parseCellRef, so the base is added back and
            // wrapped: base row 5 with stored offset 1048574 gives (5 + 1048574) & 0xfffff = 3.
            CellRecord c = p_sheet.getCell(
                    !absoluteRefs && relFlags.isRow1Relative() ? (baseRow() + refRange.getRow1() & 0xfffff) : refRange.getRow1(),
                    !absoluteRefs && relFlags.isCol1Relative() ? (baseCol() + refRange.getCol1() & 0x3fff) : refRange.getCol1());
            if (c != null) {
                // the place of its number format among the book's (added there when a file read it), where the cell
                // entered takes its format from (SheetModel.setFormulaValue); the format's own index is the one a file last numbered it by
                com.selnotia.util.NumberFormat format = c.getFormat().numberFormat;
                com.selnotia.util.ObjectList formats = p_sheet.getBook() instanceof com.selnotia.sheet.Workbook
                        ? ((com.selnotia.sheet.Workbook) p_sheet.getBook()).numberFormats : null;
                // -1 when the cell has no number format or the book is not a Workbook; styleFound
                // then stays false, so a later reference can still supply one.
                styleIndex = (short) (format != null && formats != null ? formats.indexOf(formats.intern(format)) : -1);
                styleFound = styleIndex >= 0;
            }
        }
    }

    /**
     * If function has a style preset, use it.
     */
    void resolveFuncFormat() {
        // Fills styleIndex from the function's preset only while no format is set; presets 18 and
        // 19 are both replaced by the workbook default format's legacy index.
        if (func != null && styleIndex < 0) {
            styleIndex = func.style;

            switch (styleIndex) {
                case 18:
                    styleIndex = (short) workbook.getDefaultFormat().getLegacyNewIndex();
                    break;
                case 19:
                    styleIndex = (short) workbook.getDefaultFormat().getLegacyNewIndex();
                    break;
                default:
                    break;
            }
        }
    }

    /*
     * parse an operand
     */
    void parseOperand() throws FormulaException {
        // Cleared when no operand was consumed, so the current token is left for the caller
        // instead of reading past it.
        boolean nextToken = true;
        int curToken = token;

        // Operand codes below 16385 are mapped through toBaseToken before the switch; punctuation
        // codes are switched on directly.
        if (curToken < 16385)
            curToken = toBaseToken(token);

        check:
        switch (curToken) {
            /* constants, already loaded in stringBuffer */
            case 23:
            case 28:
            case 29:
            case 31:
                // readToken stored the value in stringBuffer when it scanned the constant.
                emitter.addConstant(stringBuffer, baseOffset());
                refClass = 64;
                break;

            /*
             * token starts with function name, so we share the same code path
             */
            case 33:
            case 34:
                // The function's format preset is applied first; for names and add-ins emitNameRef
                // already emitted the name while readToken scanned it.
                resolveFuncFormat();
                parseFunctionCall();
                break;

            /* defined name */
            case 35:
                emitNameRef(false);
                refClass = 32;
                break;

            case 36:
                // Relative flags are off under absoluteRefs, which matches the unshifted
                // coordinates parseCellRef left in refRange then.
                emitter.addRef(refRange.getRow1(), refRange.getCol1(),
                        (!absoluteRefs && relFlags.isRow1Relative()),
                        (!absoluteRefs && relFlags.isCol1Relative()),
                        token, baseOffset());
                refClass = 32;
                loadCellStyle(currentSheet);
                break;

            case 37:
                emitter.addArea(refRange.getRow1(), refRange.getCol1(), refRange.getRow2(), refRange.getCol2(),
                        (!absoluteRefs && relFlags.isRow1Relative()),
                        (!absoluteRefs && relFlags.isCol1Relative()),
                        (!absoluteRefs && relFlags.isRow2Relative()),
                        (!absoluteRefs && relFlags.isCol2Relative()), token, baseOffset());
                refClass = 32;
                loadCellStyle(currentSheet);
                break;

            /* external name or a script function */
            case 57:
                emitNameRef(true);
                refClass = 32;
                break;

            /*
             * cross referenced cell; the style is taken from the referenced sheet
             */
            case 58:
            case 60:
                emitter.addExternRef(sheetRef, refRange.getRow1(), refRange.getCol1(),
                        !absoluteRefs && relFlags.isRow1Relative(),
                        !absoluteRefs && relFlags.isCol1Relative(),
                        token, baseOffset());
                refClass = 32;
                // The cell format is read from the sheet at firstIndex, skipped when the index is
                // negative (-1 or -2 from parseRefPrefix) or beyond the book's sheets.
                if (sheetRef.sheet.book != null && firstIndex >= 0 && firstIndex < sheetRef.sheet.book.getSheetCount()) {
                    loadCellStyle(sheetRef.sheet.book.getSheet(firstIndex));
                }
                break;

            /*
             * cross referenced area. take style from the associated sheet
             */
            case 59:
                emitter.addExternArea(sheetRef, refRange.getRow1(), refRange.getCol1(), refRange.getRow2(), refRange.getCol2(),
                        !absoluteRefs && relFlags.isRow1Relative(),
                        !absoluteRefs && relFlags.isCol1Relative(),
                        !absoluteRefs && relFlags.isRow2Relative(),
                        !absoluteRefs && relFlags.isCol2Relative(),
                        token, baseOffset());
                refClass = 32;
                if (sheetRef.sheet.book != null && firstIndex >= 0 && firstIndex < sheetRef.sheet.book.getSheetCount()) {
                    loadCellStyle(sheetRef.sheet.book.getSheet(firstIndex));
                }
                break;

            case 2176:
                // Emits the token together with the value held by the external parser.
                emitter.addExternalToken(token, extParser.value(), baseOffset());
                refClass = 64;
                break;

            case 2464:
                emitter.addTableRef(tableRef, token, baseOffset());
                refClass = 32;
                break;

            // Nothing is emitted for this code; only the operand class is set to value.
            case 2688:
                refClass = 64;
                break;

            /* structured table reference, like Table1[Column] */
            case 6424: {
                // The four rel values stay 0, so every relative flag passed is false and the area
                // parseSharedRef resolved into refRange is emitted absolute; the table fields are
                // read from refResolver as parseSharedRef left it.
                int relRow1 = 0;
                int relRow2 = 0;
                int relCol1 = 0;
                int relCol2 = 0;
                int tableId = refResolver.tableId;
                int firstColumn = refResolver.firstColumn;
                int lastColumn = refResolver.lastColumn;
                int items = refResolver.items;
                int tableFlags = refResolver.flags;
                emitter.addTableFunction(sheetRef, tableId, firstColumn, lastColumn, items, tableFlags,
                        refRange.getRow1(), refRange.getCol1(), refRange.getRow2(), refRange.getCol2(),
                        !absoluteRefs && relRow1 != 0, !absoluteRefs && relCol1 != 0, !absoluteRefs && relRow2 != 0,
                        !absoluteRefs && relCol2 != 0, (short) 59, baseOffset());
                refClass = 32;
                break;
            }

            /*
             * parenthesized sub-expression
             */
            case 16385: {
                // depth is zeroed inside the parentheses, so a separator there is read as an
                // operator instead of ending a function argument; it is restored after ')'.
                int previousDepth = depth;

                depth = 0;
                readToken((short) 0);
                // Empty parentheses fail with code 1; a missing ')' fails with code 2.
                if (token == 16386) {
                    fail((short) 1);
                }
                parseLevel(9);
                if (token != 16386)
                    fail((short) 2);
                emitter.addParentheses();
                depth = previousDepth;
                break;
            }

            case 16386:
            case 16387:
                // A ')' or separator where an operand was expected emits nothing and leaves the
                // token unchanged for the caller.
                nextToken = false;
                break;

            /* an array constant like {1,2;3,4} */
            case 16392: {
                // Array constants are refused with code 18 while an external parser is active.
                if (extParser != null)
                    fail((short) 18);

                // counts is the number of finished rows, columnCounts the items in the current
                // row, rowCounts the width fixed by the first row. {1,2;3,4}: 1 and 2 fill row 0
                // and ';' fixes width 2; 3 and 4 fill row 1, and '}' checks its width is also 2
                // before emitting.
                int counts = 0, rowCounts = 0, columnCounts = 0;
                Matrix data = (new Matrix());

                for (; ; ) {
                    readToken((short) 0);

                    switch (token) {
                        case 23:
                        case 28:
                        case 29:
                        case 31: {
                            // The matrix grows on demand so the cell at (counts, columnCounts)
                            // exists before it is assigned.
                            if (counts >= data.getRowCount() || columnCounts >= data.getColumnCount()) {
                                data.resize(counts + 1, columnCounts + 1);
                            }
                            data.get(counts, columnCounts).assign(stringBuffer);
                            columnCounts++;
                            lexer.skipSpaces();
                            short c = lexer.next();
                            // rowSep continues the current row; colSep or '}' closes it, and any
                            // other character fails with code 1.
                            if (c != rowSep.code) {
                                if (c != colSep.code && c != '}') {
                                    fail((short) 1);
                                    continue;
                                }
                                if (counts++ == 0)
                                    rowCounts = columnCounts;
                                else if (columnCounts != rowCounts) {
                                    fail((short) 1);
                                }
                                if (c == '}') {
                                    // The array's class starts at 64 and is adapted to the
                                    // enclosing argument by adjustStyle; break check leaves the
                                    // switch so the token after '}' is read below.
                                    emitter.addArray(data, true, adjustStyle(func, (short) 64), baseOffset());
                                    refClass = 96;
                                    break check;
                                }
                                columnCounts = 0;
                            }
                            continue;
                        }
                        // Only numbers, strings, booleans and errors may stand inside braces;
                        // anything else, a nested '{' included, fails with code 1.
                        default:
                            fail((short) 1);
                            return;
                    }
                }
            }

            default:
                fail((short) 1);
                break;
        }
        // After an operand a blank may imply an operator, hence readToken with 1.
        if (nextToken)
            readToken((short) 1);
    }

    /**
     * emits a defined name, or an external name or function when p_function is set
     */
    void emitNameRef(boolean p_function) {
        // Plain names get a NameToken; external names use sheetRef when it holds real sheet
        // indexes, otherwise a span of -2, -2 built on sheetRef's link.
        if (!p_function)
            emitter.addNameToken(new NameToken(nameDef, token, baseOffset()), 1);
        else if (sheetRef != null && (sheetRef.startIndex != -2 || sheetRef.endIndex != -2))
            emitter.addNameToken(new ExternNameToken(sheetRef, nameDef, externalRef, token, baseOffset()), 1);
        else
            emitter.addNameToken(new ExternNameToken(context.refSpec(sheetRef.sheet, -2, -2), nameDef, externalRef, token, baseOffset()), 1);
    }

    // names of functions whose arguments are parsed as references
    boolean isConditionalAggregate(BookName rec) {
        // Names are compared ignoring case; parseFunctionCall consults this only for functions
        // called by name (number 255).
        String name = rec.getName();

        return name.equalsIgnoreCase("AverageIF") || name.equalsIgnoreCase("AVERAGEIFS")
                || name.equalsIgnoreCase("IFERROR") || name.equalsIgnoreCase("COUNTIFS") || name.equalsIgnoreCase("sumifs");
    }

    void parseFunctionCall() throws FormulaException {
        BaseFunction funcInfo = func;

        // Number 255 marks a function called by name: a defined name, add-in or external name,
        // whose count is not checked against the table.
        boolean isName = funcInfo.m_eFuncNum == 255;
        boolean isExtAggregate = funcInfo.m_eFuncNum == 255 && nameDef != null && nameDef.getName() != null && isConditionalAggregate(nameDef);
        short funcID = funcInfo.m_eFuncNum;
        short usedToken = token;
        int actualArgs = 0;
        // Raised so that separators inside the call end arguments; lowered again before returning.
        depth++;
        // argType is saved and restored at the end, so the types of this call's arguments don't
        // leak into the enclosing argument.
        short currentType = argType;

        if (extParser != null && funcInfo.commandOnly) {
            fail((short) 18);
        }
        /* skip to first argument */
        if (!readToken((short) 0) || token != 16385)
            fail((short) 3);
        // The function token must be followed by '(', else code 3; each pass of the loop parses
        // one argument.
        for (; ; ) {
            // Each position gets its own expected type, counted from 1: every argument is a
            // reference for the conditional aggregates called by name, otherwise the function's
            // table decides.
            if (isExtAggregate)
                argType = 32;
            else
                argType = funcInfo.getArgType(actualArgs + 1);
            specialArg = funcInfo.getSpecial(actualArgs + 1);
            // Aggregate arguments restart array evaluation at level 1; other arguments raise a
            // level of 1 to 2. argLevel holds the old level for the restore below.
            int argLevel = arrayLevel;
            if (funcInfo.getAggregate(actualArgs + 1))
                arrayLevel = 1;
            else if (arrayLevel == 1)
                arrayLevel = 2;

            /* this value passes down if arrays are going to be values */
            boolean context = valueContext;
            valueContext = (!legacyMode ||
                    arrayFlag && (valueContext || funcInfo.getAggregate(actualArgs + 1)));

            // callType 2 turns array handling off for every argument of the call.
            if (funcInfo.callType == 2) {
                arrayLevel = 0;
                valueContext = false;
            }
            if (!readToken((short) 0))
                break;
            // ')' right after '(' means no arguments; after a separator it marks an empty last
            // argument, emitted as missing-operand operator 22, so F(1,) has two arguments and F()
            // none.
            if (token == 16386) {
                if (actualArgs != 0) {
                    /* add a missing operand */
                    emitter.addOperator((short) 22, baseOffset(), 1);
                    actualArgs++;
                }
                // Too few arguments leave the loop here; the count check after the loop then fails
                // with code 7.
                if (!isName && actualArgs < funcInfo.m_nMinArgs) {
                    break;
                }
            } else {
                // An argument beyond maxArgs fails with code 2.
                if (!isName && actualArgs == funcInfo.maxArgs)
                    fail((short) 2);

                // A separator right after the previous one is an empty argument, as in F(1,,3),
                // accepted while a further argument may still follow.
                if (token == 16387 && (isName || actualArgs + 1 < funcInfo.maxArgs)) {
                    //missing arg
                    emitter.addOperator((short) 22, baseOffset(), 1);
                } else {
                    parseLevel(9);    /* absolutely any level */
                }
                actualArgs++;

                // Arguments the function needs as references must leave refClass at 32, else code
                // 1.
                if (funcInfo.getNeedsReference(actualArgs)) {
                    if (refClass != 32)
                        fail((short) 1);
                }
            }
            //restore valueContext and arrayLevel before leaving
            valueContext = context;
            arrayLevel = argLevel;
            /*
             * the arguments of IF and CHOOSE are emitted as separate branches
             */
            if (funcID == 1 || funcID == 100) {
                // addIf or addChoose follows the first argument, the condition or index; every
                // later argument ends with addSkip.
                if (actualArgs != 1)
                    emitter.addSkip();
                else if (funcID == 1)
                    emitter.addIf();
                else
                    emitter.addChoose();
            }
            // Anything but a separator ends the list; the closing ')' is checked after the loop.
            if (token != 16387)
                break;
            if (!isName && actualArgs == funcInfo.maxArgs)
                fail((short) 2);
        }
        // Calls by name are not checked against the table's argument counts.
        if (!isName) {
            if (actualArgs < funcInfo.m_nMinArgs) {
                fail((short) 7);
            } else if (actualArgs > funcInfo.maxArgs) {
                fail((short) 2);
            }
        }
        if (token != 16386)
            fail((short) 2);

        // a function newer than BIFF8 (SUMIFS) is called through function 255 by its name emitted before its arguments
        if (funcInfo.isNewerThanBiff8()) {
            isName = true;
            funcID = 255;
        }
        // Variable-count and named calls carry the argument count; a named call counts one more
        // for the name token emitted before its arguments, so a name with 2 arguments is emitted
        // with 3.
        if (isName || funcInfo.m_nMinArgs != funcInfo.maxArgs) {
            if (isName)
                actualArgs++;
            emitter.addVarFunction(funcID, actualArgs, usedToken, baseOffset());
            refClass = funcInfo.getReturnType();
        } else {
            emitter.addFunction((int) funcID, usedToken, baseOffset());
            refClass = funcInfo.getReturnType();
        }

        argType = currentType;
        specialArg = false;

        --depth;
        // Nested calls in the arguments replaced func, so it is set back to this call's function.
        func = funcInfo;
    }

    /**
     * Reads the next token into token. p_whiteSpaceUsed is 1 after an operand,
     * where a blank may stand for an operator. Returns false at the end of the
     * text.
     */
    boolean readToken(short p_whiteSpaceUsed) throws FormulaException {
        boolean result = true;
        // The function current before the scan is captured here and passed to adjustStyle at the
        // end.
        BaseFunction funcInfo = func;
        int idx = lexer.pos;

        // a blank after an operand may be an implied operator
        boolean argumentStarted = (p_whiteSpaceUsed == 1 && lexer.skipIf((short) 32));

        // line breaks, as a formula typed over several lines holds them, are blanks too
        lexer.skipWhitespace();
        // Only looked at here; each branch below advances the lexer itself.
        short chr = lexer.peek();

        scan:
        {
            /* numeric constant */
            if (p_whiteSpaceUsed == 0 && lexer.matchNumber(parseOptions.numberFormat)) {
                // Numbers are read only where an operand is expected (p_whiteSpaceUsed 0), so
                // digits after an operand are not taken as a new constant.
                stringBuffer.setNumber(lexer.number);
                token = 31;
            } else if (chr == argSep.code && depth != 0) {
                token = 16387;
                lexer.advance();
            } else if (chr == '{') {
                token = 16392;
                lexer.advance();
            } else if (chr == '(') {
                // After an operand and a blank, '(' implies operator code 15; the lexer is put
                // back just past the blank so the '(' is read again to start the next operand.
                if (argumentStarted) {
                    token = 16388;
                    argSpec = ParseArg.forCode((short) 15);
                    // rewind to make up for the implied operator
                    lexer.pos = idx + 1;
                } else {
                    token = 16385;
                    lexer.advance();
                }

            } else if (chr == ')') {
                token = 16386;
                lexer.advance();
            } else if (chr == '"') {

                // Inside a string a doubled quote yields one quote; reaching the end without a
                // closing quote fails with code 5 unless negated is set, where the text read so
                // far becomes the constant.
                lexer.advance();

                TextBuffer buf = stringBuffer.allocText(0);
                while (true) {
                    short earlier;
                    if ((earlier = lexer.next()) == 0) {
                        if (!negated) {
                            lexer.pos = idx;
                            fail((short) 5);
                        }
                        token = 23;
                        break;
                    } else if (earlier == '"') {
                        /* a doubled quote stands for one quote */
                        if (lexer.peek() != '"') {
                            token = 23;
                            break;
                        }
                        lexer.advance();
                    } else if (buf.count > 255) {
                        lexer.pos = idx;
                        fail((short) 6);
                    }
                    // charAt(-1) is the character just consumed, so a doubled quote appends its
                    // second quote and every other character appends itself.
                    buf.append(lexer.charAt(-1));
                }
            } else {
                // With spillAllowed a '#' may start a value that matchHashValue reads as a number;
                // without a match the lexer returns to the '#' and the text is tried as other
                // tokens, such as an error literal.
                if (spillAllowed && chr == '#') {
                    int pos = lexer.pos++;

                    if (lexer.skipIf((short) 35) && lexer.matchHashValue()) {
                        stringBuffer.setNumber(lexer.number);
                        token = 31;
                        break scan;
                    }
                    lexer.pos = pos;
                }
                if (chr != 0) {
                    // Letters skip the operator scan; other characters try matchCustomDelim first,
                    // which after an operand takes only non-prefix operators and elsewhere only
                    // prefix ones.
                    if (charClass.isLetter(chr) || !matchCustomDelim(p_whiteSpaceUsed)) {
                        if (p_whiteSpaceUsed == 0) {
                            // Matchers are tried in this order: built-in function, sheet-qualified
                            // reference, cell reference, table reference, then defined name or
                            // add-in; the external parser, when set, replaces the sheet, cell and
                            // name matchers. Each one sets token itself.
                            if (matchBuiltinFunc()
                                    || extParser == null && parseSheetQualified()
                                    || extParser == null && parseCellRef(false)
                                    || refResolver != null && parseSharedRef(workbook, null)
                                    || extParser == null && parseNameOrFunc(workbook, null)) {
                                // Last call will have set token as well
                                break scan;
                            }
                            if (extParser != null && extParser.match(lexer)) {
                                token = extParser.tokenType();
                                break scan;
                            }
                            if (matchError(stringBuffer, lexer)) {
                                // a reference on a deleted sheet, as the files write it (#REF!$A$4), is that error
                                if ("#REF!".equals(stringBuffer.getErrorText()))
                                    while (Character.isLetterOrDigit(lexer.charAt(0)) || lexer.charAt(0) == '$' || lexer.charAt(0) == ':')
                                        lexer.advance();
                                token = 28;
                                break scan;
                            }
                        } else if (argumentStarted) {
                            token = 16388;
                            argSpec = ParseArg.forCode((short) 15);
                            // rewind to make up for the implied operator
                            lexer.pos = idx + 1;
                            break scan;
                        }
                        // Unrecognized text rewinds to the token's start and fails with code 1.
                        lexer.pos = idx;
                        fail((short) 1);
                        token = 16393;
                        result = false;
                    }
                } else {
                    // Character 0 is the end of the text: token becomes 16393 and readToken
                    // returns false.
                    token = 16393;
                    result = false;
                }
            }
        }
        // Every token passes through adjustStyle; punctuation and the constants 23, 28, 29 and 31
        // have class bits other than 64 and come back unchanged.
        token = adjustStyle(funcInfo, token);
        return result;
    }

    /**
     * adjusts the operand class of a token (reference, value or array)
     * to the context of the current argument
     */
    short adjustStyle(BaseFunction func, short tt) {
        // Only tokens whose class bits (0x60) equal 64 are adapted: adding 32 gives the array
        // class, subtracting 32 the reference class.
        if ((tt & 0x60) == 64) { // argument where result may be array
            // 65 and 66 are the call tokens set by matchFunctionName, which also set this.func to
            // the function just matched; their change depends on its resultClass and callType.
            boolean preparsed = tt == 65 || tt == 66;

            // In legacy mode without an array formula, an argument wanting a reference turns the
            // token to class 32; a result of exactly 32, from a bare 64, becomes 64 or 96 by
            // arrayLevel instead.
            if (legacyMode && !arrayFlag) {
                if (argType == 96 && (!preparsed || this.func.resultClass == 96))
                    tt += 32; // scalar to matrix value
                else if (argType == 32 && (!preparsed || this.func.resultClass == 32)) {
                    tt -= 32; // value to reference
                    if (tt == 32)
                        tt = (arrayLevel == 0 ? (short) 64 : (short) 96);
                } else if (argType == 64 && !preparsed && arrayLevel == 2)
                    tt += 32; // scalar to matrix value
                else if (tt == 64 && !preparsed && arrayLevel != 0)
                    tt = 96; // inherit scalar to matrix value
            } else if (preparsed && this.func.callType != 2 && ((valueContext) ||
                    argType == 96 && (this.func.resultClass == 96 || this.func.resultClass == 79)) ||
                    !preparsed && (arrayLevel == 2 ||
                            argType == 96 ||
                            tt == 64 && arrayLevel == 1 ||
                            specialArg))
                tt += 32; // scalar to matrix value
            else if (argType == 32 && (!preparsed ||
                    (preparsed && this.func.callType == 2)) &&
                    ((arrayLevel == 0 && tt != 64) || (arrayLevel == 1)))
                tt -= 32; // value to reference
        }
        // Example outside legacy mode: a cell reference scanned as 68, with argType 32, arrayLevel
        // 1 and no special argument, meets none of the array conditions and falls to the last
        // branch, becoming 36.
        return tt;
    }

    /**
     * Takes the first operator in ParseArg order whose symbol matches the upcoming text, so a
     * symbol that starts another only wins when listed first; the operator with code 16 matches
     * the locale's argument separator instead. argSpec ends on the match, or null when none
     * matched.
     */
    boolean matchCustomDelim(short p_uPreceedingWhiteSpace) {
        boolean match = false;
        /*
         * match with an operator symbol; the argument separator is locale dependent
         */
        for (argSpec = ParseArg.first; argSpec != null; ) {
            char[] d = (argSpec.code != 16) ? argSpec.symbol : delimChars;
            int i = 0;

            for (; i != d.length; i++) {
                if (charClass.fold(d[i]) != lexer.peekAt(i))
                    break;
            }
            if (i == d.length && ((p_uPreceedingWhiteSpace != 0) ? !argSpec.prefix : argSpec.prefix)) {
                match = true;
                lexer.skip(i);
                token = 16388;
                break;
            }
            argSpec = argSpec.next;
        }
        return match;
    }

    /**
     * Comparison starts at index 1, the caller having matched the first character. At the name's
     * end, blanks are skipped and a '(' makes a call token, 66 for varArgs functions and 65
     * otherwise, with the lexer left on the '('; without '(' only numbers 34 and 35 become
     * constants.
     */
    boolean matchFunctionName(BaseFunction p_func, FuncName p_name) {
        int j = 1;
        do {
            short p = lexer.peekAt(j);
            if (j == p_name.chars.length) {
                boolean underscore = charClass.isLetterOrDigit(p); // the name continues
                while (lexer.isBlankAt(j))
                    j++;
                if (lexer.peekAt(j) == '(') {
                    func = p_func;
                    token = (p_func.varArgs) ? (short) 66 : (short) 65;
                    lexer.skip(j);
                    return true;
                }
                if (!underscore) {
                    /* TRUE and FALSE without parentheses are boolean constants */
                    if (p_func.m_eFuncNum == 34) {
                        stringBuffer.setBoolean(true);
                        token = 29;
                        lexer.skip(j);
                        return true;
                    }
                    if (p_func.m_eFuncNum == 35) {
                        stringBuffer.setBoolean(false);
                        token = 29;
                        lexer.skip(j);
                        return true;
                    }
                }
                return false;
            }
            if (p_name.chars[j] != p)
                return false;
            j++;
        } while (true);
    }

    /**
     * Relies on names being ordered by first character: entries below the text's first character
     * are skipped, only the run sharing it is tried in order, and the first differing entry ends
     * the search, so the first full match wins.
     */
    boolean matchBuiltinFunc() {
        short uw;

        /* lookup a built-in function name */
        uw = lexer.peek();
        FuncName[] names = funcTable.names;
        BaseFunction[] infos = funcTable.funcs;
        for (int i = 0; i < names.length; i++) {

            if (uw <= names[i].chars[0]) {

                for (; i < names.length; i++) {
                    if (uw != names[i].chars[0])
                        return false;

                    if (matchFunctionName(infos[i], names[i]))
                        return true;
                }
                break;
            }
        }
        return false;
    }

    /**
     * A sheet name counts only when followed by end of text or ':', so Sheet1 does not match the
     * start of Sheet10; a partial match is rewound before the next name is tried.
     */
    private LegacyIndexMapping findCellRange(LoadOptions sheet, Lexer tokens) {
        for (int i = 0; i < sheet.getSheetNameCount(); i++) {
            LegacyIndexMapping range = sheet.getSheetName(i);
            int nestedPos = tokens.pos;
            if (range != null && tokens.matchName(range.name)) {
                switch (tokens.nextChar()) {
                    case 0:
                    case ':':
                        return range;

                    default:
                        tokens.pos = nestedPos;
                        break;
                }
            }
        }
        return null;
    }

    /** Resolves a name, trying linked workbooks for external references. */
    private LoadOptions lookupSheet(String name) {
        LoadOptions sheet = context.workbookRefNamed(name);
        if (sheet != null)
            return sheet;
        Lexer extParts = context.env.lexer(name);
        if (extParts.parseBookIndex()) {
            if (extParts.bookIndex == 0) {
                sheet = context.addWorkbookRef(workbook, false, null, workbook);
                context.env.recycle(extParts);
                return sheet;
            } else {
                sheet = context.workbookRefAt(extParts.bookIndex);
                if (sheet != null) {
                    context.env.recycle(extParts);
                    return sheet;
                }
                context.env.recycle(extParts);
                return context.addWorkbookRef(null, false, name, workbook);
            }
        }
        context.env.recycle(extParts);
        return null;
    }

    /**
     * Returns the link entry of a workbook, creating it with the names of all
     * its sheets if missing.
     */
    private LoadOptions lookupWorkbook(BiffBook wb) {
        // The new entry lists every sheet name so findCellRange can match them; updateLinks runs
        // only when an entry was added.
        LoadOptions bookRef = context.workbookRefFor(wb);

        if (bookRef == null) {
            bookRef = context.addWorkbookRef(wb, false, null, workbook);
            for (int i = 0; i < wb.getSheetCount(); i++) {
                bookRef.addSheet(wb.getSheet(i).getName());
            }
            context.updateLinks();
        }
        return bookRef;
    }

    /**
     * Parses an optional [workbook] prefix followed by a sheet or a sheet
     * range. Sets firstIndex and secondIndex and returns the workbook link,
     * or null if the text is not such a prefix.
     */
    private LoadOptions parseRefPrefix(Lexer p_lex) {
        // The text is the part before '!': a sheet, a range like Sheet1:Sheet3, or either behind a
        // bracketed book name.
        final short T_COLON = ':';
        LoadOptions bookRef = null;
        int ndxLeft = -1;
        int start = p_lex.pos; /* marks the beginning of a name string */

        /* check out a workbook or sheet reference */
        int workbookEnd = p_lex.indexOf((short) '[');

        boolean needsBang = false;
        // A '[' needs a closing ']'; the text between is first tried as the name of a loaded
        // workbook.
        if (workbookEnd >= 0) {
            p_lex.substring(0, workbookEnd);
            int q;

            if ((q = p_lex.indexOf((short) 93)) < 0) /* terminating ] */
                return null;
            int open = workbookEnd + 1;
            String name = p_lex.substring(open, q - open);
            BiffBook p;

            /* find workbook, else assume it is a sheet name */
            if ((p = context.workbooks.find(name)) != null) {
                bookRef = lookupWorkbook(p);
            }
            // A bracket name that is no loaded workbook is looked up as a link; such a bracket
            // must open the text, and the link may then stand without a sheet.
            if (bookRef == null) {
                /* check out sheet name */
                if ((bookRef = lookupSheet(name)) == null)
                    return null;

                /* the bracket must open the text */
                if (workbookEnd != start)
                    return null;
                needsBang = true;
            }
            p_lex.pos = q + 1;    // advance past ]
        } else {
            bookRef = lookupWorkbook(workbook);
        }

        /* okay, ready to find the first sheet */
        LegacyIndexMapping left = findCellRange(bookRef, p_lex);
        // No sheet matched: a bracketed link alone yields indexes -1; otherwise the whole text may
        // name a loaded workbook, which yields indexes -2.
        if (left == null) {
            if (needsBang) {
                secondIndex = firstIndex = -1;
                return bookRef;
            }
            /* check workbook reference */
            BiffBook p;
            if (p_lex.pos == start && (p = context.workbooks.match(p_lex)) != null) {
                secondIndex = firstIndex = -2;
                return lookupWorkbook(p);
            }
            return null;
        }

        /* right sheet - optional */
        LegacyIndexMapping right = left;

        // Text after the first sheet must be ':' and a second sheet; a bad second sheet rejects
        // the prefix.
        if (!p_lex.atEnd()) {
            if (p_lex.peek() != T_COLON)
                throw new AssertionError();
            p_lex.advance();
            if ((right = findCellRange(bookRef, p_lex)) == null)
                /* found left, bad right */
                return null;
        }

        bookRef.reindex();
        ndxLeft = left.getLegacyNewIndex();
        secondIndex = right.getLegacyNewIndex();

        /* change orientation, if needed */
        if (ndxLeft > secondIndex) {
            // Reversed ranges are normalized: Sheet3:Sheet1 with indexes 2 and 0 gives firstIndex
            // 0 and secondIndex 2.
            int t = ndxLeft;
            ndxLeft = secondIndex;
            secondIndex = t;
        }
        firstIndex = ndxLeft;

        return bookRef;
    }

    /**
     * Parses a cell or area reference at the current position;
     * p_bCrossRef tells whether a sheet prefix has been parsed.
     */
    boolean parseCellRef(boolean p_bCrossRef) {
        boolean bMatched;
        int rowMask, colMask;
        // Extended references use wider masks, 0x3fffffff rows and 0x7fff columns, against 0xfffff
        // and 0x3fff.
        if (extendedRefs) {
            bMatched = relFlags.parseExtended(lexer, refRange, true, anchor, options);
            rowMask = 0x3fffffff;
            colMask = 0x7fff;
        } else {
            bMatched = relFlags.parse(lexer, refRange, true);
            rowMask = 0xfffff;
            colMask = 0x3fff;
        }

        final int
                row1 = refRange.getRow1(),
                col1 = refRange.getCol1();
        if (bMatched) {
            // With sheetQualified an unprefixed reference becomes a cross-sheet reference to the
            // current sheet.
            if (!p_bCrossRef && sheetQualified && currentSheet != null) {
                int ndxSheet = currentSheet.getSheetNumber();
                firstIndex = secondIndex = ndxSheet;
                sheetRef = context.sheetSpan(workbook, ndxSheet, ndxSheet, workbook);
                p_bCrossRef = true;
            }

            // 68 and 69 are the plain cell and area tokens, 90 and 91 their sheet-qualified forms.
            if (p_bCrossRef) {
                token = 90;
            } else {
                token = 68;
            }
            // Relative parts are stored as offsets from the base cell, wrapped by the mask: row 3
            // seen from base row 5 gives (3 - 5) & 0xfffff = 1048574.
            if (!absoluteRefs) {
                if (relFlags.isRow1Relative()) {
                    refRange.setRow1(row1 - baseRow() & rowMask);
                }
                if (relFlags.isCol1Relative()) {
                    refRange.setCol1(col1 - baseCol() & colMask);
                }
            }
            /* area reference */
            if (relFlags.isArea()) {
                if (p_bCrossRef) {
                    token = 91;
                } else
                    token = 69;
                if (!absoluteRefs) {
                    if (relFlags.isRow2Relative()) {
                        refRange.setRow2(refRange.getRow2() - baseRow() & rowMask);
                    }
                    if (relFlags.isCol2Relative()) {
                        refRange.setCol2(refRange.getCol2() - baseCol() & colMask);
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Collects text up to '!' into nameBuffer; in a quoted name a doubled quote is one quote and
     * the closing quote must be followed by '!'. At end of text, or on a bad quote, the lexer is
     * restored and false returned.
     */
    boolean parseSheetQualified() {
        Lexer chr;
        boolean isQualified = false;
        int pos = lexer.pos;
        boolean startQuote = lexer.skipIf((short) 39);
        short t;
        nameBuffer.clear();
        do {
            t = lexer.next();
            if (startQuote && t == '\'') {
                t = lexer.next();
                if (t == '\'') {
                    nameBuffer.append('\'');
                    continue;
                } else if (t == '!') {
                    startQuote = false;
                } else {
                    break;
                }
            }
            if (!startQuote && t == '!') {
                chr = context.env.lexerFor(nameBuffer);
                LoadOptions sheet = parseRefPrefix(chr);
                if (sheet == null) {
                    // A failed prefix holding '[' with no ']' means the '!' belongs to a bracketed
                    // book name, so scanning goes on.
                    int prior = chr.indexOf((short) 91);
                    int newpos = chr.indexOf((short) 93);
                    if (prior >= 0 && newpos < 0) {
                        context.env.recycle(chr);
                        nameBuffer.append(lexer.charAt(-1));
                        continue;
                    }
                }
                context.env.recycle(chr);
                if (sheet != null) {
                    sheetRef = context.refSpec(sheet, firstIndex, secondIndex);
                    // After the prefix a cell or area reference is tried first, then a name; an
                    // error literal such as #REF! after it becomes token 60.
                    isQualified = parseCellRef(true) || parseNameOrFunc(sheet.book, sheetRef.sheet);
                    if (!isQualified && (isQualified = matchError(stringBuffer, lexer))) {
                        token = 60;
                    }
                }
                break;
            } else if (t != 0) {
                nameBuffer.append(lexer.charAt(-1));
            } else
                break;
        } while (true);
        if (!isQualified)
            lexer.pos = pos;
        return isQualified;
    }

    /**
     * Used when there is no workbook: the name is added to the link's defined names with the sheet
     * number, or -1 for workbook scope, and token 89 marks a name reference.
     */
    private void setExternalRef(String name, LoadOptions wb, SheetData sheet) {
        externalRef = new AddinReference(context);
        externalRef.className = name;
        externalRef.legacyIndex = (sheet != null) ? sheet.getSheetNumber() : -1;
        wb.definedNames.add(externalRef);
        token = 89;
    }

    boolean parseNameOrFunc(BiffBook workbook, LoadOptions refTable) {
        boolean isRef = false;
        int i = 0;

        /* scan an identifier */
        short first = lexer.peek();
        // An identifier starts with a letter, '_' or '\' and goes on with letters, digits, '_',
        // '.', '\' and '?', up to 255 characters.
        if (first == '_'
                || first == '\\'
                || charClass.isLetter(first)) {
            short x;
            do {
                x = lexer.peekAt(++i);
            } while ((charClass.isLetterOrDigit(x) || x == '_' || x == '.' || x == '\\' || x == '?'
                    || charClass.isExtendedLetter(x)) && i < 255);
        }

        if (i != 0) {
            String name = new String(lexer.chars, lexer.pos, i);
            SheetData local_ws = currentSheet;
            // With autoSheetRef an unprefixed name is looked up in the current sheet's scope, as
            // if written with that sheet's prefix.
            if (refTable == null && this.autoSheetRef) {
                int sheetNumber = this.currentSheet.getSheetNumber();
                secondIndex = sheetNumber;
                firstIndex = sheetNumber;
                sheetRef = context.sheetSpan(workbook, sheetNumber, sheetNumber, this.workbook);
                refTable = sheetRef.sheet;
            }
            // Sheet scope needs a single sheet in a loaded book; a sheet range or a link without a
            // book leaves local_ws null, meaning workbook scope.
            if (refTable != null) {
                if (firstIndex >= 0 && firstIndex == secondIndex && refTable.book != null) {
                    local_ws = refTable.book.getSheet(firstIndex);
                } else {
                    local_ws = null;
                }
            }
            // Without a workbook, names are accepted only with nameAllowed and become external
            // names; a following '(' makes a call through function 255, emitted at once.
            if (workbook == null) { /* external name support */
                if (!nameAllowed)
                    return false;
                setExternalRef(name, refTable, local_ws);
                lexer.skip(i);
                lexer.skipSpaces();
                isRef = true;
                if (lexer.peek() == '(') {
                    func = BaseFunction.m_funcs[255];
                    token = 57;
                    nameDef = null;
                    emitNameRef(true);
                    token = 34;
                }
            } else {
                nameDef = workbook.findName(name, local_ws != null ? local_ws.getSheetNumber() : -1);
                // With nameAllowed an unknown name is defined on the fly, scoped to the prefixed
                // sheet when sheetRef holds real indexes; a NameDefinitionException leaves nameDef
                // null, so an unprefixed name is then tried as an add-in.
                if (nameDef == null && nameAllowed) {
                    try {
                        if (sheetRef != null && (sheetRef.startIndex != -2 || sheetRef.endIndex != -2)) {
                            workbook.defineName(name, local_ws != null ? local_ws.getSheetNumber() : -1, null);
                        } else {
                            workbook.defineName(name, -1, null);
                        }
                        nameDef = workbook.findName(name, local_ws != null ? local_ws.getSheetNumber() : -1);
                    } catch (NameDefinitionException excDone) {
                    }
                }
                if (nameDef != null) {
                    lexer.skip(i);
                    if (refTable != null) {
                        BookName rec = nameDef;
                        // With a prefix the token is 89 either way; a name in another book becomes
                        // an external name and nameDef is cleared, in this book externalRef is
                        // cleared.
                        if (refTable.book == this.workbook)
                            externalRef = null;
                        else {
                            externalRef = refTable.externalName(name, local_ws != null ? local_ws.getSheetNumber() : -1);
                            nameDef = null;
                        }
                        // A name without a formula reached through a sheet span is given a span of
                        // -2, -2 on its book.
                        if (rec.getFormula() == null && sheetRef != null && (sheetRef.startIndex != -2 || sheetRef.endIndex != -2)) {
                            sheetRef = context.sheetSpan(refTable.book, -2, -2, this.workbook);
                        }
                        token = 89;
                    } else
                        token = 67;
                    isRef = true;
                    // A following '(' makes the name a call: prefixed names call 255, an add-in in
                    // funcTable is called as an external name unless the workbook name is
                    // user-defined, others call 255 with a NameToken. The name is emitted now and
                    // token 34 leads parseOperand to parseFunctionCall.
                    if (lexer.peek() == '(') {
                        if (refTable != null) {
                            func = BaseFunction.m_funcs[255];
                            emitNameRef(true);
                        } else if ((func = BaseFunction.getAddin(funcTable, name, context.context)) != null &&
                                !nameDef.isUserDefined()) {
                            token = 57;
                            sheetRef = context.refSpec(context.addWorkbookRef(null, true, "", this.workbook), -2, -2);
                            externalRef = sheetRef.sheet.externalName(name, -1);
                            nameDef = null;
                            emitNameRef(true);
                        } else {
                            func = BaseFunction.m_funcs[255];
                            emitNameRef(false);
                        }
                        token = 34;
                    }
                } else if (refTable == null) {
                    // An unknown unprefixed name is tried as an add-in function, which needs '('
                    // after it.
                    lexer.skip(i);
                    lexer.skipSpaces();
                    if (lexer.peek() == '(' && (func = BaseFunction.getAddin(funcTable, name, context.context)) != null) {
                        token = 57;
                        sheetRef = context.refSpec(context.addWorkbookRef(null, true, "", this.workbook), -2, -2);
                        externalRef = sheetRef.sheet.externalName(name, -1);
                        nameDef = null;
                        emitNameRef(true);
                        isRef = true;
                        token = 34;
                    }
                }
            }
        }
        return isRef;
    }

    /**
     * reference can be in the form of Table1[apple], or [apple] inside a table
     */
    boolean parseSharedRef(BiffBook workbook, LoadOptions referenceTable) {
        boolean more = false;

        int base = 1;
        final int pos = lexer.pos;
        int length = 0;
        int i = 0;
        TableRefResolver.Table table = null;

        short ch = lexer.peek();
        // A leading '[' refers into the table at the anchor cell and is taken only when such a
        // table exists.
        if (ch == '[') {
            if (refResolver.hasTableAt(currentSheet, anchor, options)) /* check if can apply table name */ {
                table = refResolver.tableAt(currentSheet, anchor, options);
                lexer.advance();
                i = findBracketEnd(lexer.pos, lexer.pos) - lexer.pos;
            }
        } else {
            if (ch == '_' || ch == '\\' || charClass.isLetter(ch)) {
                short x;
                do {
                    x = lexer.peekAt(++length);
                } while ((charClass.isLetterOrDigit(x) || x == '_' || x == '.' || x == '\\' || x == '?'
                        || charClass.isExtendedLetter(x)) && length < 255);
            }
            if (length != 0) {
                String name = new String(lexer.chars, lexer.pos, length);
                SheetData local_worksheet = currentSheet;
                if (workbook != null) {
                    // A known table name may be followed by a bracketed specifier; i becomes the
                    // length of the text up to the matching ']'.
                    table = refResolver.findTable(name);
                    if (table != null) {
                        lexer.skip(length);
                        more = true;

                        lexer.skipWhitespace();

                        if (lexer.next() == '[') {
                            i = findBracketEnd(lexer.pos, lexer.pos) - lexer.pos;
                        }
                        else lexer.pos -= 2; // the name alone is its data, as "Table1[]"
                    }
                }
            }
        }

        // refResolver turns the specifier text into an area stored in refRange; sheetRef points at
        // the table's own sheet, and skip(i + 1) moves past the closing ']'.
        if (i >= 0 && table != null) {
            SheetData sheet = table.getSheet();

            String tName = new String(lexer.chars, lexer.pos, i);

            Lexer tokens = context.env.lexer(tName);
            CellRange2 pr = refResolver.resolve(table, tokens, anchor, options);

            refRange.set(pr.getRow1(), pr.getCol1(), pr.getRow2(), pr.getCol2());
            more = true;

            int abs = sheet.getSheetNumber();
            sheetRef = context.sheetSpan(this.workbook, abs, abs, this.workbook);
            int flag = 1;

            token = 6424;

            /* next token */
            lexer.skip(i + 1);
        }
        // No table reference: the lexer is restored so the next matcher sees the same text.
        if (!more)
            lexer.pos = pos;
        return more;
    }

    /**
     * returns the position of the ']' closing the first '[' found from sl
     */
    int findBracketEnd(int sl, int el) {
        // Searches from sl for a '[' and from el for a ']'; when a '[' opens before that ']', it
        // recurses past both, so nested pairs move the result out to a later ']'. lexer.pos is
        // restored before returning.
        int pos = lexer.pos;

        lexer.pos = sl;
        int open = lexer.indexOf((short) '[');
        sl = open + 1;

        lexer.pos = el;
        int close = lexer.indexOf((short) ']');
        el = close + 1;
        if (open > 0 && open < close)
            close = findBracketEnd(sl, el);
        lexer.pos = pos;
        return close;
    }
}
