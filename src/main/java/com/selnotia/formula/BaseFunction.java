package com.selnotia.formula;

import com.selnotia.util.CacheOwner;
import com.selnotia.util.MatrixCell;
import com.selnotia.util.TextBuffer;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

/**
 * A worksheet function: its number, name, argument counts and argument classes, and its
 * evaluation. The functions register themselves when created; getFunc finds a built-in function by
 * its BIFF number and getAddin a function called by name, such as the analysis functions.
 *
 * Built-in functions are called by FixedArgFunction and VarArgFunction with their arguments on top
 * of the stack, the last one topmost; the result goes into the slot of the first argument. A
 * function called by name (an add-in) is called with the stack top at its first argument instead.
 */
public class BaseFunction {

    /** The built-in functions by BIFF number; entry 255 calls functions by name. */
    static final BaseFunction[] m_funcs = new BaseFunction[512];

    /** The functions called by name, by upper-case name. */
    private static final HashMap<String, BaseFunction> addins = new HashMap<>();

    /**
     * BIFF number, name, minimum and maximum argument count, result class (V value, R reference, A
     * array), argument classes (the last one repeats; r is a reference that must be given as one)
     * and v for a volatile function.
     */
    private static final String[] TABLE = {
            "0 COUNT 0 30 V R", "1 IF 2 3 R VR", "2 ISNA 1 1 V V", "3 ISERROR 1 1 V V", "4 SUM 0 30 V R",
            "5 AVERAGE 1 30 V R", "6 MIN 1 30 V R", "7 MAX 1 30 V R", "8 ROW 0 1 V R", "9 COLUMN 0 1 V R",
            "10 NA 0 0 V V", "11 NPV 2 30 V VR", "12 STDEV 1 30 V R", "13 DOLLAR 1 2 V V", "14 FIXED 1 3 V V",
            "15 SIN 1 1 V V", "16 COS 1 1 V V", "17 TAN 1 1 V V", "18 ATAN 1 1 V V", "19 PI 0 0 V V",
            "20 SQRT 1 1 V V", "21 EXP 1 1 V V", "22 LN 1 1 V V", "23 LOG10 1 1 V V", "24 ABS 1 1 V V",
            "25 INT 1 1 V V", "26 SIGN 1 1 V V", "27 ROUND 2 2 V V", "28 LOOKUP 2 3 V VA", "29 INDEX 2 4 R AV",
            "30 REPT 2 2 V V", "31 MID 3 3 V V", "32 LEN 1 1 V V", "33 VALUE 1 1 V V", "34 TRUE 0 0 V V",
            "35 FALSE 0 0 V V", "36 AND 1 30 V R", "37 OR 1 30 V R", "38 NOT 1 1 V V", "39 MOD 2 2 V V",
            "40 DCOUNT 3 3 V RRR", "41 DSUM 3 3 V RRR", "42 DAVERAGE 3 3 V RRR", "43 DMIN 3 3 V RRR",
            "44 DMAX 3 3 V RRR", "45 DSTDEV 3 3 V RRR", "46 VAR 1 30 V R", "47 DVAR 3 3 V RRR",
            "48 TEXT 2 2 V V", "49 LINEST 1 4 A RRV", "50 TREND 1 4 A RRRV", "51 LOGEST 1 4 A RRV",
            "52 GROWTH 1 4 A RRRV", "56 PV 3 5 V V", "57 FV 3 5 V V", "58 NPER 3 5 V V", "59 PMT 3 5 V V",
            "60 RATE 3 6 V V", "61 MIRR 3 3 V RV", "62 IRR 1 2 V RV", "63 RAND 0 0 V V v", "64 MATCH 2 3 V VRR",
            "65 DATE 3 3 V V", "66 TIME 3 3 V V", "67 DAY 1 1 V V", "68 MONTH 1 1 V V", "69 YEAR 1 1 V V",
            "70 WEEKDAY 1 2 V V", "71 HOUR 1 1 V V", "72 MINUTE 1 1 V V", "73 SECOND 1 1 V V",
            "74 NOW 0 0 V V v", "75 AREAS 1 1 V r", "76 ROWS 1 1 V R", "77 COLUMNS 1 1 V R",
            "78 OFFSET 3 5 R rV v", "82 SEARCH 2 3 V V", "83 TRANSPOSE 1 1 A A", "86 TYPE 1 1 V V",
            "97 ATAN2 2 2 V V", "98 ASIN 1 1 V V", "99 ACOS 1 1 V V", "100 CHOOSE 2 30 R VR",
            "101 HLOOKUP 3 4 V VRRV", "102 VLOOKUP 3 4 V VRRV", "105 ISREF 1 1 V R", "109 LOG 1 2 V V",
            "111 CHAR 1 1 V V", "112 LOWER 1 1 V V", "113 UPPER 1 1 V V", "114 PROPER 1 1 V V",
            "115 LEFT 1 2 V V", "116 RIGHT 1 2 V V", "117 EXACT 2 2 V V", "118 TRIM 1 1 V V",
            "119 REPLACE 4 4 V V", "120 SUBSTITUTE 3 4 V V", "121 CODE 1 1 V V", "124 FIND 2 3 V V",
            "125 CELL 1 2 V VR v", "126 ISERR 1 1 V V", "127 ISTEXT 1 1 V V", "128 ISNUMBER 1 1 V V",
            "129 ISBLANK 1 1 V V", "130 T 1 1 V R", "131 N 1 1 V R", "140 DATEVALUE 1 1 V V",
            "141 TIMEVALUE 1 1 V V", "142 SLN 3 3 V V", "143 SYD 4 4 V V", "144 DDB 4 5 V V",
            "148 INDIRECT 1 2 R V v", "162 CLEAN 1 1 V V", "163 MDETERM 1 1 V A", "164 MINVERSE 1 1 A A",
            "165 MMULT 2 2 A A", "167 IPMT 4 6 V V", "168 PPMT 4 6 V V", "169 COUNTA 0 30 V R",
            "183 PRODUCT 0 30 V R", "184 FACT 1 1 V V", "189 DPRODUCT 3 3 V RRR", "190 ISNONTEXT 1 1 V V",
            "193 STDEVP 1 30 V R", "194 VARP 1 30 V R", "195 DSTDEVP 3 3 V RRR", "196 DVARP 3 3 V RRR",
            "197 TRUNC 1 2 V V", "198 ISLOGICAL 1 1 V V", "199 DCOUNTA 3 3 V RRR", "204 USDOLLAR 1 2 V V",
            "205 FINDB 2 3 V V", "206 SEARCHB 2 3 V V", "207 REPLACEB 4 4 V V", "208 LEFTB 1 2 V V",
            "209 RIGHTB 1 2 V V", "210 MIDB 3 3 V V", "211 LENB 1 1 V V", "212 ROUNDUP 2 2 V V",
            "213 ROUNDDOWN 2 2 V V", "214 ASC 1 1 V V", "215 DBCS 1 1 V V", "216 RANK 2 3 V VRV",
            "219 ADDRESS 2 5 V V", "220 DAYS360 2 3 V V", "221 TODAY 0 0 V V v", "222 VDB 5 7 V V",
            "227 MEDIAN 1 30 V R", "228 SUMPRODUCT 1 30 V A", "229 SINH 1 1 V V", "230 COSH 1 1 V V",
            "231 TANH 1 1 V V", "232 ASINH 1 1 V V", "233 ACOSH 1 1 V V", "234 ATANH 1 1 V V",
            "235 DGET 3 3 V RRR", "244 INFO 1 1 V V v", "247 DB 4 5 V V", "252 FREQUENCY 2 2 A RR",
            "255 EXTERNAL 1 30 R R", "261 ERROR.TYPE 1 1 V V", "267 REGISTER.ID 2 3 V V",
            "269 AVEDEV 1 30 V R", "270 BETADIST 3 5 V V", "271 GAMMALN 1 1 V V", "272 BETAINV 3 5 V V",
            "273 BINOMDIST 4 4 V V", "274 CHIDIST 2 2 V V", "275 CHIINV 2 2 V V", "276 COMBIN 2 2 V V",
            "277 CONFIDENCE 3 3 V V", "278 CRITBINOM 3 3 V V", "279 EVEN 1 1 V V", "280 EXPONDIST 3 3 V V",
            "281 FDIST 3 3 V V", "282 FINV 3 3 V V", "283 FISHER 1 1 V V", "284 FISHERINV 1 1 V V",
            "285 FLOOR 2 2 V V", "286 GAMMADIST 4 4 V V", "287 GAMMAINV 3 3 V V", "288 CEILING 2 2 V V",
            "289 HYPGEOMDIST 4 4 V V", "290 LOGNORMDIST 3 3 V V", "291 LOGINV 3 3 V V",
            "292 NEGBINOMDIST 3 3 V V", "293 NORMDIST 4 4 V V", "294 NORMSDIST 1 1 V V", "295 NORMINV 3 3 V V",
            "296 NORMSINV 1 1 V V", "297 STANDARDIZE 3 3 V V", "298 ODD 1 1 V V", "299 PERMUT 2 2 V V",
            "300 POISSON 3 3 V V", "301 TDIST 3 3 V V", "302 WEIBULL 4 4 V V", "303 SUMXMY2 2 2 V A",
            "304 SUMX2MY2 2 2 V A", "305 SUMX2PY2 2 2 V A", "306 CHITEST 2 2 V A", "307 CORREL 2 2 V A",
            "308 COVAR 2 2 V A", "309 FORECAST 3 3 V VA", "310 FTEST 2 2 V A", "311 INTERCEPT 2 2 V A",
            "312 PEARSON 2 2 V A", "313 RSQ 2 2 V A", "314 STEYX 2 2 V A", "315 SLOPE 2 2 V A",
            "316 TTEST 4 4 V AAV", "317 PROB 3 4 V AAV", "318 DEVSQ 1 30 V R", "319 GEOMEAN 1 30 V R",
            "320 HARMEAN 1 30 V R", "321 SUMSQ 0 30 V R", "322 KURT 1 30 V R", "323 SKEW 1 30 V R",
            "324 ZTEST 2 3 V RV", "325 LARGE 2 2 V RV", "326 SMALL 2 2 V RV", "327 QUARTILE 2 2 V RV",
            "328 PERCENTILE 2 2 V RV", "329 PERCENTRANK 2 3 V RV", "330 MODE 1 30 V A", "331 TRIMMEAN 2 2 V RV",
            "332 TINV 2 2 V V", "336 CONCATENATE 0 30 V V", "337 POWER 2 2 V V", "342 RADIANS 1 1 V V",
            "343 DEGREES 1 1 V V", "344 SUBTOTAL 2 30 V Vr", "345 SUMIF 2 3 V rVr", "346 COUNTIF 2 2 V rV",
            "347 COUNTBLANK 1 1 V r", "350 ISPMT 4 4 V V", "351 DATEDIF 3 3 V V", "352 DATESTRING 1 1 V V",
            "353 NUMBERSTRING 2 2 V V", "354 ROMAN 1 2 V V", "358 GETPIVOTDATA 2 30 V VRV",
            "359 HYPERLINK 1 2 V V", "360 PHONETIC 1 1 V R", "361 AVERAGEA 1 30 V R", "362 MAXA 1 30 V R",
            "363 MINA 1 30 V R", "364 STDEVPA 1 30 V R", "365 VARPA 1 30 V R", "366 STDEVA 1 30 V R",
            "367 VARA 1 30 V R", "480 IFERROR 2 2 V VV",
    };

    static {
        new CoreFunction();
        new BuiltinFunction();
        new StatisticalFunction();
        new StatisticsFunction();
        new AnalysisFunction();
        new FinancialFunction();
        new EuroConvertFunction();
        new SumIfsFunction();
        new CountIfsFunction();
        new AverageIf();
        new AverageIfs();
    }

    /** The BIFF function number; 255 for a function called by name. */
    public short m_eFuncNum;
    /** The name as written in formulas. */
    public String name;
    /** The index in the table of localized add-in names, or -1 when name is used as it is. */
    public int nameIndex = -1;
    /** The add-in index of a function called by name, 0 for a built-in function. */
    public int index;
    public int m_nMinArgs;
    public int maxArgs;
    public boolean varArgs;
    /** The cell style a formula made of this function takes, -1 for none. */
    public short style = -1;
    /** The operand class of the result: 32 reference, 64 value, 96 array. */
    public short resultClass = 64;
    /** 2 for a function whose arguments are parsed with neither array nor value context. */
    public byte callType;
    /** True for a macro command, which formulas of cells cannot call. */
    public boolean commandOnly;
    /** Properties of the function that the writers and the parser read. */
    public int flags;
    /** Further argument properties; 16 for functions that take every value of a reference. */
    public int argFlags;
    /** True for a volatile function, whose formulas are calculated on every recalculation. */
    public boolean m_bAlwaysCalc;
    /** True for a function whose result changes with every evaluation, such as RAND. */
    public boolean nonDeterministic;
    /** The class of each argument, as in TABLE. */
    String argClasses = "V";
    private long refArgs;
    private boolean allRefArgs;
    private boolean allAggregate;
    private final boolean addin;

    /** For the classes whose constructor creates and registers their functions. */
    protected BaseFunction() {
        addin = false;
    }

    /** A built-in function; its name and arguments come from the function table. */
    protected BaseFunction(short code) {
        addin = false;
        m_eFuncNum = code;
        name = "#FUNC!";
        m_nMinArgs = 0;
        maxArgs = 30;
        String prefix = code + " ";
        for (String row : TABLE) {
            if (row.startsWith(prefix)) {
                String[] parts = row.split(" ");
                name = parts[1];
                m_nMinArgs = Integer.parseInt(parts[2]);
                maxArgs = Integer.parseInt(parts[3]);
                resultClass = classOf(parts[4].charAt(0));
                argClasses = parts[5];
                m_bAlwaysCalc = parts.length > 6;
                break;
            }
        }
        varArgs = m_nMinArgs != maxArgs;
        if (code >= 0 && code < m_funcs.length) {
            m_funcs[code] = this;
        }
    }

    /**
     * A function called by name, such as an analysis or add-in function. An empty name is taken
     * from the table of add-in names by the low bits of the index. A function number other than 255
     * also registers the function as that built-in function, where no other one is registered.
     */
    public BaseFunction(String name, int index, boolean visible, int funcNum, int min, int max, short style) {
        addin = true;
        this.index = index;
        this.m_eFuncNum = (short) funcNum;
        this.m_nMinArgs = min;
        this.maxArgs = max;
        this.varArgs = true;
        this.style = style;
        if (name == null || name.isEmpty()) {
            nameIndex = index & 0xffff;
            name = LocalizedNames.forContext(null).get(nameIndex);
        }
        this.name = name;
        if (visible && name != null && !name.startsWith("#")) {
            addins.put(name.toUpperCase(), this);
        }
        if (funcNum != 255 && funcNum >= 0 && funcNum < m_funcs.length && m_funcs[funcNum] == null) {
            m_funcs[funcNum] = this;
        }
    }

    private static short classOf(char c) {
        switch (Character.toUpperCase(c)) {
            case 'R':
                return 32;
            case 'A':
                return 96;
            default:
                return 64;
        }
    }

    /** The built-in function of the given BIFF number, or null. */
    public static BaseFunction getFunc(int code) {
        return code >= 0 && code < m_funcs.length ? m_funcs[code] : null;
    }

    /** The function called by the given name, or null. */
    public static BaseFunction getAddin(FuncTable table, String name, CacheOwner owner) {
        if (name == null) {
            return null;
        }
        String key = name.toUpperCase();
        if (key.startsWith("_XLFN.")) {
            key = key.substring(6);
        }
        BaseFunction f = addins.get(key);
        if (f == null && table != null) {
            f = table.find(key);
        }
        return f;
    }

    /** Every registered function, the built-in ones first. */
    static BaseFunction[] allFunctions() {
        java.util.ArrayList<BaseFunction> list = new java.util.ArrayList<>();
        for (BaseFunction f : m_funcs) {
            if (f != null && f.m_eFuncNum != 255 && !f.addin) {
                list.add(f);
            }
        }
        list.addAll(addins.values());
        return list.toArray(new BaseFunction[0]);
    }

    /** True for a function called by name, with the stack top at its first argument. */
    public final boolean isAddin() {
        return addin;
    }

    public final short getFuncNum() {
        return m_eFuncNum;
    }

    /**
     * True for a function newer than BIFF8, whose numbers end at 367 (VARA): an XLS file calls it as
     * an add-in, function 255 after its name with the prefix _xlfn. in the link table.
     */
    public final boolean isNewerThanBiff8() {
        return m_eFuncNum > 367;
    }

    public final String getName() {
        return name;
    }

    public final int getFormulaFlags() {
        return flags | (m_bAlwaysCalc ? 1 : 0);
    }

    /** File format features the function needs; every function here can be written. */
    public int getWriteFlags() {
        return 0;
    }

    /** File format features without which the function cannot be written; none. */
    public int getWriteDeleteFlags() {
        return 0;
    }

    /** Makes every argument a reference argument. */
    public final void setAllRefArgs() {
        allRefArgs = true;
    }

    /** Makes every argument take whole ranges and arrays. */
    public final void setAllAggregate() {
        allAggregate = true;
    }

    /** Makes the argument of the given 1-based number a reference argument. */
    public final void setRefArg(int argNo) {
        if (argNo >= 0 && argNo < 64) {
            refArgs |= 1L << argNo;
        }
    }

    private char argClass(int argNo) {
        String classes = argClasses;
        int i = Math.min(argNo, classes.length()) - 1;
        return i < 0 ? 'V' : classes.charAt(i);
    }

    /** The operand class the 1-based argument is parsed in: 32, 64 or 96. */
    public short getArgType(int argNo) {
        if (allRefArgs || argNo < 64 && (refArgs & 1L << argNo) != 0) {
            return 32;
        }
        return classOf(argClass(argNo));
    }

    /** True for an argument that takes an array. */
    public boolean getSpecial(int argNo) {
        return argClass(argNo) == 'A';
    }

    /** True for an argument that takes a whole range or array rather than one value. */
    public boolean getAggregate(int argNo) {
        char c = Character.toUpperCase(argClass(argNo));
        return allAggregate || c == 'R' || c == 'A';
    }

    /** True for an argument that must be given as a reference. */
    public boolean getNeedsReference(int argNo) {
        return argClass(argNo) == 'r';
    }

    public short getReturnType() {
        return resultClass;
    }

    /** Fixed argument count: the arguments are the m_nMinArgs topmost operands. */
    public void evaluate(FormulaInterpreter interpreter) {
        int first = interpreter.stackTop.index - (m_nMinArgs - 1);
        evaluate(interpreter, interpreter.stackArray, first);
        interpreter.stackTop = interpreter.stackArray[first];
    }

    /** Variable argument count: the arguments are the nArgs topmost operands. */
    public void evaluate(FormulaInterpreter interpreter, int nArgs) {
        int first = interpreter.stackTop.index - (nArgs - 1);
        evaluate(interpreter, interpreter.stackArray, first, nArgs);
        interpreter.stackTop = interpreter.stackArray[first];
    }

    /** A function with a fixed argument count; the arguments start at args[first]. */
    public void evaluate(FormulaInterpreter interpreter, CellRange[] args, int first) {
        evaluate(interpreter, args, first, m_nMinArgs);
    }

    /**
     * A function with nArgs arguments starting at args[first]; the stack top is the last one. A
     * function the engine does not know gives error 5 (#NAME?).
     */
    public void evaluate(FormulaInterpreter interpreter, CellRange[] args, int first, int nArgs) {
        args[first].setError(5);
    }

    /**
     * Writes the call into the unparser's result stack, whose top nArgs entries hold the argument
     * texts. A call by name has the name as its first argument. Returns the new top.
     */
    public int unparse(ArrayCriteriaEvaluator acc, int nArgs, int top) {
        int first = top - nArgs + 1;
        TextBuffer out;
        if (m_eFuncNum == 255 && nArgs > 0) {
            out = acc.results[first];
            out.append('(');
            for (int i = first + 1; i <= top; i++) {
                if (i > first + 1) {
                    out.append(acc.opChar1);
                }
                out.appendBuffer(acc.results[i]);
            }
        } else {
            out = new TextBuffer(name.toUpperCase());
            out.append('(');
            for (int i = first; i <= top; i++) {
                if (i > first) {
                    out.append(acc.opChar1);
                }
                out.appendBuffer(acc.results[i]);
            }
            acc.results[first].clear();
            acc.results[first].appendBuffer(out);
            out = acc.results[first];
        }
        out.append(')');
        return first;
    }

    /** Sorts the numbers of the first count cells, ascending or descending. */
    static void sortCells(MatrixCell[] cells, int count, boolean descending) {
        Comparator<MatrixCell> order = (a, b) -> Double.compare(a.number, b.number);
        Arrays.sort(cells, 0, count, descending ? order.reversed() : order);
    }

    @Override
    public String toString() {
        return name;
    }
}
