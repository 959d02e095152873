/*
 * Implements EUROCONVERT, converting a number between currencies through the euro using three
 * parallel tables: codes, units per euro and result digits. evaluate reads three to five operands
 * from the interpreter stack and checks their types. It then finds both codes by linear search,
 * divides by the source rate and multiplies by the target rate. The no-argument constructor builds
 * and configures a separate function object that takes three to five arguments.
 */
package com.selnotia.formula;

import com.selnotia.util.TextBuffer;

/**
 * The EUROCONVERT worksheet function.
 */
public class EuroConvertFunction extends BaseFunction {

    byte variant;

    /**
     * Ends with null so the searches in evaluate stop there on an unknown code; entry i pairs with
     * NL_AMOUNTS[i] and NL_DIGITS[i].
     */
    private static final TextBuffer NL_CURRENCIES[] = new TextBuffer[]
            {
                    new TextBuffer("EUR"),
                    new TextBuffer("BEF"),
                    new TextBuffer("LUF"),
                    new TextBuffer("DEM"),
                    new TextBuffer("ESP"),
                    new TextBuffer("FRF"),
                    new TextBuffer("IEP"),
                    new TextBuffer("ITL"),
                    new TextBuffer("NLG"),
                    new TextBuffer("ATS"),
                    new TextBuffer("PTE"),
                    new TextBuffer("FIM"),
                    new TextBuffer("DKK"),
                    new TextBuffer("GRD"),
                    new TextBuffer("SEK"),
                    new TextBuffer("GBP"),
                    null
            };

    /**
     * Units of each currency per euro, with EUR at 1.0. A 0.0 rate makes evaluate answer error 3,
     * so the last four codes are recognized but never converted.
     */
    private static final double NL_AMOUNTS[] = new double[]
            {
                    1.0,
                    40.3399,
                    40.3399,
                    1.95583,
                    166.386,
                    6.55957,
                    0.787564,
                    1936.27,
                    2.20371,
                    13.7603,
                    200.482,
                    5.94573,
                    0.0,
                    0.0,
                    0.0,
                    0.0
            };

    /**
     * Digits passed to DoubleCodec.round for the target currency when the fourth argument is not
     * true, indexed like the currency table.
     */
    private static final int NL_DIGITS[] = new int[]
            {
                    2, 0, 0, 2, 0, 2, 2, 0, 2, 2, 1, 2, 0, 0, 0, 0
            };

    EuroConvertFunction() {
        // Builds the Euroconvert entry with id 0x40000156 and 3 to 5 arguments, calls
        // setAllRefArgs on it and sets its flags; the object is held only in a local.
        BaseFunction euroconv = new EuroConvertFunction(
                (byte) 0, "Euroconvert", 0x40000156, 3, 5);
        euroconv.setAllRefArgs();

        euroconv.flags = 12320;
    }

    public EuroConvertFunction(byte variant, String name,
                               int id, int min, int max) {
        super(name, id, true, 0xFF, min, max, (short) -1);
        this.variant = variant;
    }

    @Override
    public void evaluate(FormulaInterpreter interpreter, int argCount) {
        // The stack top holds the number, and each getParent step reaches the next argument:
        // source code, target code, the boolean, then the precision.
        CellRange c0 = interpreter.getStackTop();
        CellRange c1 = c0.getParent();
        CellRange c2 = c1.getParent();
        // c3 exists only with 4 or 5 arguments, and c4 only with 5.
        CellRange c3 = (argCount < 4) ? null : c2.getParent();
        CellRange c4 = (argCount != 5) ? null : c3.getParent();
        // && stops at the first operand of the wrong type; the optional operands are checked only
        // when present.
        boolean ok =
                c0.evaluate(interpreter) &&
                        c1.evaluateText(interpreter) &&
                        c2.evaluateText(interpreter) &&
                        ((argCount < 4)
                                ||
                                c3.evaluateBool(interpreter)) &&
                        ((argCount == 5) ? c4.checkIntRange(interpreter) : true);
        if (!ok) {
            // The error goes into the top operand, which is also where the result is written.
            c0.setError((short) 3);
            return;
        }
        double value = c0.number;
        TextBuffer src = c1.text;
        TextBuffer target = c2.text;
        boolean rounding = ((c3 != null) && c3.isTrue());
        // Precision defaults to 15 and is clamped to 3..15, so 2.6 rounds to 3 and 20 becomes 15.
        int precision = ((c4 != null) ? ((int) Math.rint(c4.number)) : 15);
        if (precision < 3)
            precision = 3;
        if (precision > 15)
            precision = 15;
        int first = 0;
        int second = 0;
        // An unknown code leaves the index on the final null slot, which the check below turns
        // into error 3.
        while (NL_CURRENCIES[first] != null &&
                !NL_CURRENCIES[first].matches(src)) {
            ++first;
        }
        while (NL_CURRENCIES[second] != null &&
                !NL_CURRENCIES[second].matches(target)) {
            ++second;
        }
        if ((NL_CURRENCIES[first] == null) ||
                (NL_CURRENCIES[second] == null) ||
                ((NL_AMOUNTS[first] == 0.0)) ||
                ((NL_AMOUNTS[second] == 0.0))) {
            c0.setError((short) 3);
        } else {
            double result;
            // The same code on both sides returns the value unrounded, EUR included.
            if (first == second)
                result = value;
            else {
                result = value;
                // Dividing by the source rate gives euros; EUR's rate is 1, so the step is
                // skipped. For example, 100 DEM gives 100/1.95583 ≈ 51.129188 euros.
                if (first != 0)
                    result = result / NL_AMOUNTS[first];
                // Below 15, the euro amount is rounded with that precision before the target rate
                // is applied.
                if (precision < 15)
                    result = com.selnotia.math.DoubleCodec.round(result, precision);
                // 51.129188 euros to FRF gives about 335.3855, which is then rounded with 2 digits
                // unless the fourth argument was true.
                result = result * NL_AMOUNTS[second];
                if (!rounding)
                    result = com.selnotia.math.DoubleCodec.round(result, NL_DIGITS[second]);
            }
            c0.setNumber(result);
        }
    }
}
