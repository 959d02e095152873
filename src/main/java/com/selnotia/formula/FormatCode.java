package com.selnotia.formula;

import com.selnotia.core.Lexer;
import com.selnotia.core.ParseOptions;
import com.selnotia.core.Sheet2;

/**
 * A number format as a file gives it, read from its format code: a number format of the book
 * (util.NumberFormat) that a reader builds before the book keeps it.
 */
public class FormatCode extends com.selnotia.util.NumberFormat {

    public FormatCode(int category, boolean builtIn) {
        super(category, builtIn);
    }

    /** Reads the code the lexer holds; false, and the format unchanged, when it is no format code. */
    public boolean compile(Sheet2 module, Lexer lexer, Object context, ParseOptions options) {
        return setFormatCode(lexer.toString());
    }
}
