/*
 * Evaluates a set of spreadsheet functions (base conversions, unit conversion, rounding,
 * working-day and week counts, dated cash-flow sums and rate solving), choosing each by a one-byte
 * opcode. evaluate reads arguments from the interpreter stack: getStackTop gives the first
 * argument and each getParent step gives the next. It writes the result, or an error code, back
 * into that first slot. The base-conversion cases share parseBaseNumber, which reads bases 2, 8 or
 * 16 as signed ten-digit two's-complement values, and formatBaseNumber, which writes them back
 * out. The holiday-aware day counts normalize their holiday lists through checkArrayValues first,
 * and several cases keep collectors and date buffers on the interpreter for reuse.
 */
package com.selnotia.formula;

import com.selnotia.util.ExcelDate;
import com.selnotia.util.CacheOwner;
import com.selnotia.util.Matrix;
import com.selnotia.util.MatrixCell;
import com.selnotia.util.TextBuffer;

/**
 * Function descriptor whose single evaluate method dispatches on opcode; every instance shares the
 * static unit and prefix tables below.
 */
public class AnalysisFunction extends BaseFunction {

	/**
	 * Opcode values matched by the switch in evaluate; the no-argument constructor pairs each one
	 * with a name, flag word and argument-count bounds.
	 */
	private static final byte BIN2DEC_FNC = 0;
	private static final byte BIN2HEX_FNC = 1;
	private static final byte BIN2OCT_FNC = 2;
	private static final byte CONVERT_FNC = 3;
	private static final byte DEC2BIN_FNC = 4;
	private static final byte DEC2HEX_FNC = 5;
	private static final byte DEC2OCT_FNC = 6;
	private static final byte DELTA_FNC = 7;
	private static final byte DOLLARDE_FNC = 8;
	private static final byte DOLLARFR_FNC = 9;
	private static final byte FACTDOUBLE_FNC = 10;
	private static final byte FVSCHEDULE_FNC = 11;
	private static final byte GCD_FNC = 12;
	private static final byte GESTEP_FNC = 13;
	private static final byte HEX2BIN_FNC = 14;
	private static final byte HEX2DEC_FNC = 15;
	private static final byte HEX2OCT_FNC = 16;
	private static final byte LCM_FNC = 17;
	private static final byte MROUND_FNC = 18;
	private static final byte MULTINOMIAL_FNC = 19;
	private static final byte NETWORKDAYS_FNC = 20;
	private static final byte OCT2BIN_FNC = 21;
	private static final byte OCT2DEC_FNC = 22;
	private static final byte OCT2HEX_FNC = 23;
	private static final byte QUOTIENT_FNC = 24;
	private static final byte RANDBETWEEN_FNC = 25;
	private static final byte SERIESSUM_FNC = 26;
	private static final byte SQRTPI_FNC = 27;
	private static final byte WEEKNUM_FNC = 28;
	private static final byte WORKDAY_FNC = 29;
	private static final byte XIRR_FNC = 30;
	private static final byte XNPV_FNC = 31;
	private static final byte ISEVEN_FNC = 32;
	private static final byte ISODD_FNC = 33;
	private static final byte SQLREQUEST_FNC = 34;
	
	/**
	 * Selects the switch case in evaluate; it is set once by the constructor and never changed by
	 * this class.
	 */
	byte opcode;
	
	/**
	 * The min and max given for each opcode match the argument counts that evaluate handles, e.g.
	 * 2..3 for the XIRR opcode, whose case reads a third argument only when nArgs >= 3.
	 */
	public AnalysisFunction(byte code, String name, int flags, int min, int max) {
		super(name, flags, true, 255, min, max, (short) -1);
		opcode = code;
	}
	
	/**
	 * Builds one descriptor per opcode in turn, marks all arguments as references and aggregates,
	 * and then overwrites the flags field with 4128. Only the RANDBETWEEN descriptor is also
	 * flagged to recalculate every time and as non-deterministic.
	 */
	AnalysisFunction() {
		AnalysisFunction func =  new AnalysisFunction(BIN2DEC_FNC, "", 0x40000102, 1, 1); 
		func.setAllRefArgs();
		func.setAllAggregate();
		func.flags = 4128;
		func =  new AnalysisFunction(BIN2HEX_FNC, "", 0x40000103, 1, 2); 
		func.setAllRefArgs();
		func.setAllAggregate();
		func.flags = 4128;
		func =  new AnalysisFunction(BIN2OCT_FNC, "", 0x40000104, 1, 2); 
		func.setAllRefArgs();
		func.setAllAggregate();
		func.flags = 4128;
		func = new AnalysisFunction(CONVERT_FNC, "Convert", 0x40000106, 3, 3);
		func.setAllRefArgs();
		func.setAllAggregate();
		func.flags = 4128;
		func =  new AnalysisFunction(DEC2BIN_FNC, "", 0x40000107, 1, 2); 
		func.setAllRefArgs();
		func.setAllAggregate();
		func.flags = 4128;
		func =  new AnalysisFunction(DEC2HEX_FNC, "", 0x40000108, 1, 2); 
		func.setAllRefArgs();
		func.setAllAggregate();
		func.flags = 4128;
		func =  new AnalysisFunction(DEC2OCT_FNC, "", 0x40000109, 1, 2); 
		func.setAllRefArgs();
		func.setAllAggregate();
		func.flags = 4128;
		func =  new AnalysisFunction(DELTA_FNC, "Delta", 0x4000010a, 1, 2); 
		func.setAllRefArgs();
		func.setAllAggregate();
		func.flags = 4128;
		func =  new AnalysisFunction(DOLLARDE_FNC, "Dollarde", 0x40000132, 2, 2); 
		func.setAllRefArgs();
		func.setAllAggregate();
		func.flags = 4128;
		func =  new AnalysisFunction(DOLLARFR_FNC, "Dollarfr", 0x40000133, 2, 2); 
		func.setAllRefArgs();
		func.setAllAggregate();
		func.flags = 4128;
		func =  new AnalysisFunction(FACTDOUBLE_FNC, "FactDouble", 0x4000014c, 1, 1); 
		func.setAllRefArgs();
		func.setAllAggregate();
		func.flags = 4128;
		func =  new AnalysisFunction(FVSCHEDULE_FNC, "FVSchedule", 0x40000136, 2, 2); 
		func.setAllRefArgs();
		func.setAllAggregate();
		func.flags = 4128;
		func =  new AnalysisFunction(GCD_FNC, "", 0x4000014d, 1, 29); 
		func.setAllRefArgs();
		func.setAllAggregate();
		func.flags = 4128;
		func =  new AnalysisFunction(GESTEP_FNC, "GEStep", 0x4000010d, 1, 2); 
		func.setAllRefArgs();
		func.setAllAggregate();
		func.flags = 4128;
		func =  new AnalysisFunction(HEX2BIN_FNC, "", 0x4000010e, 1, 2); 
		func.setAllRefArgs();
		func.setAllAggregate();
		func.flags = 4128;
		func =  new AnalysisFunction(HEX2DEC_FNC, "", 0x4000010f, 1, 1); 
		func.setAllRefArgs();
		func.setAllAggregate();
		func.flags = 4128;
		func =  new AnalysisFunction(HEX2OCT_FNC, "", 0x40000110, 1, 2); 
		func.setAllRefArgs();
		func.setAllAggregate();
		func.flags = 4128;
		func =  new AnalysisFunction(LCM_FNC, "", 0x4000014e, 1, 29); 
		func.setAllRefArgs();
		func.setAllAggregate();
		func.flags = 4128;
		func =  new AnalysisFunction(MROUND_FNC, "MRound", 0x4000014f, 2, 2); 
		func.setAllRefArgs();
		func.setAllAggregate();
		func.flags = 4128;
		func =  new AnalysisFunction(MULTINOMIAL_FNC, "Multinomial", 0x40000150, 1, 29); 
		func.setAllRefArgs();
		func.setAllAggregate();
		func.flags = 4128;
		func = new AnalysisFunction(NETWORKDAYS_FNC, "NetWorkDays", 0x400000fa, 2, 3);
		func.setAllRefArgs();
		func.setAllAggregate();
		func.flags = 4128;
		func =  new AnalysisFunction(OCT2BIN_FNC, "", 0x40000122, 1, 2); 
		func.setAllRefArgs();
		func.setAllAggregate();
		func.flags = 4128;
		func =  new AnalysisFunction(OCT2DEC_FNC, "", 0x40000123, 1, 1); 
		func.setAllRefArgs();
		func.setAllAggregate();
		func.flags = 4128;
		func =  new AnalysisFunction(OCT2HEX_FNC, "", 0x40000124, 1, 2); 
		func.setAllRefArgs();
		func.setAllAggregate();
		func.flags = 4128;
		func =  new AnalysisFunction(QUOTIENT_FNC, "Quotient", 0x40000151, 2, 2); 
		func.setAllRefArgs();
		func.setAllAggregate();
		func.flags = 4128;
		func =  new AnalysisFunction(RANDBETWEEN_FNC, "Randbetween", 0x40000152, 0, 2); 
		func.m_bAlwaysCalc = true;
		func.nonDeterministic = true;
		func.setAllRefArgs();
		func.setAllAggregate();
		func.flags = 4128;
		func =  new AnalysisFunction(SERIESSUM_FNC, "SeriesSum", 0x40000153, 4, 4); 
		func.setAllRefArgs();
		func.setAllAggregate();
		func.flags = 4128;
		func =  new AnalysisFunction(SQRTPI_FNC, "SqrtPI", 0x40000154, 1, 1); 
		func.setAllRefArgs();
		func.setAllAggregate();
		func.flags = 4128;
		func =  new AnalysisFunction(WEEKNUM_FNC, "", 0x400000fd, 1, 2); 
		func.setAllRefArgs();
		func.setAllAggregate();
		func.flags = 4128;
		func =  new AnalysisFunction(WORKDAY_FNC, "Workday", 0x400000fb, 2, 3); 
		func.setAllRefArgs();
		func.setAllAggregate();
		func.flags = 4128;
		func =  new AnalysisFunction(XIRR_FNC, "Xirr", 0x40000145, 2, 3); 
		func.setAllRefArgs();
		func.setAllAggregate();
		func.flags = 4128;
		func =  new AnalysisFunction(XNPV_FNC, "", 0x40000146, 3, 3); 
		func.setAllRefArgs();
		func.setAllAggregate();
		func.flags = 4128;
		func =  new AnalysisFunction(ISEVEN_FNC, "IsEven", 0x4000014a, 1, 1);
		func.setAllRefArgs();
		func.setAllAggregate();
		func.flags = 4128;
		func =  new AnalysisFunction(ISODD_FNC, "", 0x4000014b, 1, 1); 
		func.setAllRefArgs();
		func.setAllAggregate();
		func.flags = 4128;
		// Unlike the others, this descriptor gets neither setAllRefArgs nor setAllAggregate; its
		// evaluate case only returns error 7.
		func = new AnalysisFunction(SQLREQUEST_FNC, "SQL.Request", 0x40000155, 4, 5);
		func.flags = 4128;
	}
	
	/**
	 * Range of a ten-digit binary value read as two's complement: -2^9 .. 2^9-1. parseBaseNumber
	 * and the DEC2BIN check both enforce it.
	 */
	static final int BIN_MAX_DEC = 511;
	static final int BIN_MIN_DEC = -512;
	
	/**
	 * Ten octal digits hold 30 bits, so the signed range is -2^29 .. 2^29-1.
	 */
	static final int OCT_MAX_DEC = 536870911;
	static final int OCT_MIN_DEC = -536870912;
	
	/**
	 * Ten hexadecimal digits hold 40 bits, so the signed range is -2^39 .. 2^39-1.
	 */
	static final long HEX_MIN_DEC = -549755813888L;
	static final long HEX_MAX_DEC = 549755813887L;
	
	// legal units	
	private static final TextBuffer[] unitNames = {
		new TextBuffer(""), new TextBuffer(""),
		new TextBuffer(""), new TextBuffer(""), new TextBuffer(""),
		new TextBuffer(""), new TextBuffer(""), new TextBuffer(""),
		new TextBuffer(""), new TextBuffer(""), new TextBuffer(""),
		new TextBuffer(""), new TextBuffer(""), new TextBuffer(""),
		new TextBuffer(""), new TextBuffer("Pica"), new TextBuffer(""),
		new TextBuffer("day"), new TextBuffer(""), new TextBuffer(""),
		new TextBuffer("sec"), new TextBuffer(""), new TextBuffer(""),
		new TextBuffer(""), new TextBuffer(""), new TextBuffer(""),
		new TextBuffer(""), new TextBuffer(""), new TextBuffer(""),
		new TextBuffer(""), new TextBuffer(""), new TextBuffer(""),
		new TextBuffer(""), new TextBuffer(""), new TextBuffer(""),
		new TextBuffer(""), new TextBuffer(""), new TextBuffer(""),
		new TextBuffer(""), new TextBuffer(""), new TextBuffer(""),
		new TextBuffer(""), new TextBuffer(""), new TextBuffer(""),
		new TextBuffer(""), new TextBuffer(""), new TextBuffer(""),
		new TextBuffer("")};

	// conversion factors between units of the same class
	// K->C has an additive factor of -273.15
	private static final double[][] conversionFactors = { {1.0, 1.8, 1.0}, {0.555555555555556, 1.0, 0.555555555555556}, {1.0, 1.8, 1.0},
			{1.0, 6.8521779647661e-05, 0.00220462262184878, 6.02213665167516E23, 0.0352739619495804},
			{14593.9, 1.0, 32.1740420809988, 8.78864600808821E27, 514.784673295982},
			{453.59237, 0.0310809564270003, 1.0, 2.7315952362972E26, 16.0},
			{1.6605402e-24, 1.13783169680483e-28, 3.66086448940929e-27, 1.0, 5.85738318305486e-26},
			{28.349523125, 0.00194255977668752, 0.0625, 1.70724702268575E25, 1.0},
			{1.0, 0.000621371192237334, 0.000539956803455724, 39.3700787401575, 3.28083989501312, 1.09361329833771, 1E10, 2834.64566929134}, 
			{1609.344, 1.0, 0.868976241900648, 63360.0, 5280.0, 1760.0, 1.609344E13, 4.56192E06}, 
			{1852.0, 1.15077944802354, 1.0, 72913.3858267717, 6076.1154855643, 2025.37182852143, 1.852E13, 5.24976377952756E06},
			{0.0254, 1.57828282828282e-05, 1.37149028077754e-05, 1.0, 0.0833333333333333, 0.0277777777777778, 2.54E08, 72.0}, 
			{0.3048, 0.000189393939393939, 0.000164578833693305, 12.0, 1.0, 0.333333333333333, 3.048E09, 864.0}, 
			{0.9144, 0.000568181818181818, 0.000493736501079914, 36.0, 3.0, 1.0, 9.144E09, 2592.0},
			{1e-10, 6.21371192237334e-14, 5.39956803455724e-14, 3.93700787401575e-09, 3.28083989501312e-10, 1.09361329833771e-10, 1.0, 2.83464566929134e-07}, 
			{0.000352777777777778, 2.19205948372615e-07, 1.90484761219102e-07, 0.0138888888888888, 0.0011574074074074, 0.000385802469135802, 3.52777777777778E06, 1.0},
			{1.0, 365.25, 8766.0, 525960.0, 3.15576E07}, 
			{0.0027378507871321, 1.0, 24.0, 1440.0, 86400.0}, 
			{0.000114077116130504, 0.0416666666666667, 1.0, 60.0, 3600.0}, 
			{1.90128526884174e-06, 0.000694444444444444, 0.0166666666666667, 1.0, 60.0}, 
			{3.16880878140289e-08, 1.15740740740741e-05, 0.000277777777777778, 0.0166666666666667, 1.0},
			{1.0, 9.86923266716013e-06, 0.0075006168270417}, {101325.0, 1.0, 760.0}, 
			{133.322368421053, 0.00131578947368421, 1.0}, {1.0, 100000.0, 0.224808943099711}, 
			{1e-05, 1.0, 2.24808943099711e-06}, {4.4482216152605, 444822.16152605, 1.0},
			{1.0, 1E07, 0.239005736137667, 0.238845896627496, 6.24150636309403E18, 3.72506121802856e-07, 0.000277777777777778, 23.7303604570562, 0.000947816987913438},
			{1e-07, 1.0, 2.39005736137667e-08, 2.38845896627496e-08, 6.24150636309403E11, 3.72506121802856e-14, 2.77777777777778e-11, 2.37303604570562e-06, 9.47816987913438e-11},
			{4.184, 4.184E07, 1.0, 0.999331231489443, 2.61144626231854E19, 1.55856561362315e-06, 0.00116222222222222, 99.2878281523233, 0.00396566627742982}, 
			{4.1868, 4.1868E07, 1.00066921606119, 1.0, 2.61319388410021E19, 1.5596086307642e-06, 0.001163, 99.354273161603, 0.00396832016499598},
			{1.60217733e-19, 1.60217733e-12, 3.82929572179732e-20, 3.82673480940097e-20, 1.0, 5.96820863638755e-26, 4.45049258333333e-23, 3.80202455570239e-18, 1.51857089102379e-22},
			{2.68451964E06, 2.68451964E13, 641615.592734226, 641186.500429923, 1.67554464149109E25, 1.0, 745.6999, 6.37046187112468E07, 2544.43331917927},
			{3600.0, 3.6E10, 860.420650095602, 859.845227858985, 2.24694229071385E22, 0.00134102203849028, 1.0, 85429.2976454024, 3.41214115648838},
			{0.04214011, 421401.1, 0.0100717280114723, 0.0100649923569313, 2.63017764706482E17, 1.56974489484458e-08, 1.17055861111111e-05, 1.0, 3.99411121305409e-05},
			{1055.056, 1.055056E10, 252.164435946463, 251.995796312219, 6.58513873742053E21, 0.000393014818844834, 0.293071111111111, 25036.8591823799, 1.0},
			{1.0, 745.6999}, {0.00134102203849028, 1.0}, {1.0, 10000.0}, {0.0001, 1.0},
			{1.0, 0.333333333333333, 0.166666666666666, 0.0208333333333333, 0.0104166666666666, 0.00520833333333333, 0.00130208333333333, 0.00492892166666667},
			{3.0, 1.0, 0.5, 0.0625, 0.03125, 0.015625, 0.00390625, 0.014786765},
			{6.0, 2.0, 1.0, 0.125, 0.0625, 0.03125, 0.0078125, 0.02957353},    
			{48.0, 16.0, 8.0, 1.0, 0.5, 0.25, 0.0625, 0.23658824},           
			{96.0, 32.0, 16.0, 2.0, 1.0, 0.5, 0.125, 0.4731765},    
			{192.0, 64.0, 32.0, 4.0, 2.0, 1.0, 0.25, 0.9463529},
			{768.0, 256.0, 128.0, 16.0, 8.0, 4.0, 1.0, 3.785412},    
			{202.884133209664, 67.6280444032214, 33.8140222016107, 4.22675277520134, 2.11337629827348, 1.05668826079573, 0.264172037284185, 1.0}		
	};

	// temperature conversion bias:
	// Fahrenheit = 9/5 Celcius + 32; Kelvin = Celcius + 273.15
    private static final double[][] temperatureOffsets =
    {{0.0, 32.0, 273.15},
    {-17.7777777777778, 0.0, 255.372222222222},
    {-273.15, -459.67, 0.0}};

	// per unit: '0' marks a unit that takes no prefix
	private static final TextBuffer prefixLetters = new TextBuffer("");
	
	// prefix characters, parallel to prefixFactors
	private static final TextBuffer prefixChars = new TextBuffer("");
	
	/**
	 * Sixteen scale factors, from 1E18 down to 1e-18. The CONVERT case multiplies by the factor of
	 * a prefix on the source unit and divides by the factor of a prefix on the target unit.
	 */
	private static final double[] prefixFactors = { 1E18, 1E15, 1E12, 1E09,
			1E06, 1000.0, 100.0, 10.0, 0.1, 0.01, 0.001, 1e-06, 1e-09, 1e-12, 1e-15,
			1e-18 };
	

	/**
	 * Consumes the nArgs arguments at the top of the interpreter stack and leaves the result in
	 * the first one. Numeric results use setNumber, setInt or setBoolean, and failures use
	 * setError with a short code; the other argument slots are read but not cleared here.
	 */
	@Override
	public void evaluate(FormulaInterpreter fi, int nArgs) {
		// Set to 1 by a case that falls through into a shared sibling (GESTEP into DELTA, DOLLARDE
		// into DOLLARFR) so the shared code can tell which function it is computing.
		int step = 0;
		CellRange target, arg1, arg2;
		// Labelled so that loops deep inside a case can leave the whole switch at once after
		// setting an error.
		evaluation:
		switch (opcode) {
		case BIN2DEC_FNC:
			parseBaseNumber(fi, 2, BIN_MIN_DEC, BIN_MAX_DEC);
			break;
			
		// The second argument, when present, is the number of output digits and must be 1..10.
		// With && binding tighter than ||, the input is parsed whenever that argument evaluates or
		// is absent.
		case BIN2HEX_FNC:
			target = fi.getStackTop();
			arg1 = target.getParent();
			if (nArgs >= 2 && !arg1.evaluate(fi) || !parseBaseNumber(fi, 2, BIN_MIN_DEC, BIN_MAX_DEC)) {
				fi.setErrorFrom(nArgs);
			} else {
				// -1 tells formatBaseNumber to drop leading zeros. Negative values ignore it and
				// always print all ten digits.
				int precision = nArgs == 2? (int)target.getParent().number : -1;
				if (nArgs == 2 && (precision <= 0 || precision > 10)){
					target.setError((short) 6);
				} else {
					formatBaseNumber(target, 16, precision);
				}
			}
			break;
			
		case BIN2OCT_FNC:
			target = fi.getStackTop();
			arg1 = target.getParent();
			if (nArgs >= 2 && !arg1.evaluate(fi) || !parseBaseNumber(fi, 2, BIN_MIN_DEC, BIN_MAX_DEC)) {
				fi.setErrorFrom(nArgs);
			} else {
				int precision = nArgs == 2? (int)target.getParent().number : -1;
				if (nArgs == 2 && (precision <= 0 || precision > 10)){
					target.setError((short) 6);
				} else {
					formatBaseNumber(target, 8, precision);
				}
			}
			break;
			
		// Stack order is number, source unit text, target unit text; both unit strings must
		// evaluate as text, or the error is taken from the arguments.
		case CONVERT_FNC:
			target = fi.getStackTop();
			arg1 = target.getParent();//from units
			arg2 = arg1.getParent();//to units
			if (!target.evaluate(fi) || !arg1.evaluateText(fi) || !arg2.evaluateText(fi))
			{
				fi.setErrorFrom(nArgs);
			} else {
				TextBuffer sFromUnit = arg1.text;
				TextBuffer sToUnit = arg2.text;

				int fromLength = sFromUnit.length();
				int toLength = sToUnit.length();

				// An empty unit name cannot match any unit, so it fails at once with error 7.
				if (fromLength == 0 || toLength == 0) {
					target.setError((short) 7);
				} else {
					double multiplier = 1.0;
					double divisor = 1.0;

					// find fromUnitsIndex and toUnitsIndex
					short fromUnigram = findUnitIndex(sFromUnit);
					short toUnigram = findUnitIndex(sToUnit);

					// try prefixes
					if (fromUnigram == -1 && fromLength > 1) {
						// When the whole name is not a unit, its first character is tried as a
						// scale prefix and the rest is looked up again, so a prefix factor of
						// 1000.0 turns 5 of the base unit into 5000 before the class factor is
						// applied.
						char prefix = sFromUnit.charAt(0);
						int pft = prefixChars.indexOf(0, prefix);
						if (pft >= 0) {
							multiplier = prefixFactors[pft];
							// This shortens the argument's own text buffer in place, so the
							// argument text no longer holds the prefix.
							sFromUnit.keepLast(fromLength - 1);
							fromUnigram = findUnitIndex(sFromUnit);
							// A unit whose entry in prefixLetters is '0' does not accept prefixes,
							// so a prefixed match on it is rejected.
							if (fromUnigram >= 0
									&& prefixLetters.charAt(fromUnigram) == '0')
								fromUnigram = -1;
						}
					}

					if (toUnigram == -1 && toLength > 1) {
						char prefix = sToUnit.charAt(0);
						int pft = prefixChars.indexOf(0, prefix);
						if (pft >= 0) {
							divisor = prefixFactors[pft];
							sToUnit.keepLast(toLength - 1);
							toUnigram = findUnitIndex(sToUnit);
							if (toUnigram >= 0
									&& prefixLetters.charAt(toUnigram) == '0')
								toUnigram = -1;
						}
					}

					// if both unigrams found, and in the same class of units
					if (fromUnigram == -1
							|| toUnigram == -1
							|| toUnigram < ""
									.charAt(fromUnigram)
							|| toUnigram > ""
									.charAt(fromUnigram)) {
						// Reached when either unit is unknown or the target index lies outside the
						// bounds recorded for the source unit's class.
						target.setError((short) 7);
					} else {
						// Turns the target's global unit index into a column within the source
						// unit's conversion row.
						int toIndex = toUnigram - ""
								.charAt(toUnigram);
						// Only unit indexes 0..2 carry an additive offset. For source 0 and column
						// 1 the tables give 100 * 1.8 + 32 = 212.
						double offset = fromUnigram > 2 ? 0
								: temperatureOffsets[fromUnigram][toIndex];
						// The scale factors apply before the offset is added, so a prefix affects
						// only the multiplicative part.
						target.setNumber(target.number
								* conversionFactors[fromUnigram][toIndex]
								* multiplier / divisor + offset);
					}
				}
			}
			break;
			
		// The decimal input must already lie in the signed range of the target base; a valid digit
		// count must be 1..10.
		case DEC2BIN_FNC: {
			target = fi.getStackTop();
			arg1 = target.getParent();
			if (!fi.hasArguments(nArgs))
				break;
			int precision = nArgs == 2 ? (int) arg1.number : -1;
			// The negated comparisons let a value equal to a bound pass; for binary, -512 and 511
			// are accepted and 512 is rejected.
			if (!(target.number < BIN_MIN_DEC) && !(target.number > BIN_MAX_DEC) && (nArgs != 2 || precision > 0 && precision <= 10)) {
				formatBaseNumber(target, 2, precision);
			} else {
				target.setError((short) 6);
			}
		}
			break;
			
		case DEC2HEX_FNC: {
			target = fi.getStackTop();
			arg1 = target.getParent();
			if (!fi.hasArguments(nArgs))
				break;
			int precision = nArgs == 2 ? (int) arg1.number : -1;
			if (!(target.number < HEX_MIN_DEC) && !(target.number > HEX_MAX_DEC) && (nArgs != 2 || precision > 0 && precision <= 10)) {
				formatBaseNumber(target, 16, precision);
			} else {
				target.setError((short) 6);
			}
		}
			break;
			
		case DEC2OCT_FNC: {
			target = fi.getStackTop();
			arg1 = target.getParent();
			if (!fi.hasArguments(nArgs))
				break;
			int precision = nArgs == 2 ? (int) arg1.number : -1;
			if (!(target.number < OCT_MIN_DEC) && !(target.number > OCT_MAX_DEC) && (nArgs != 2 || precision > 0 && precision <= 10)) {
				formatBaseNumber(target, 8, precision);
			} else {
				target.setError((short) 6);
			}
		}
			break;
			
		// GESTEP shares the DELTA code and differs only in the final comparison, selected by step.
		case GESTEP_FNC:
			step = 1;
		// An empty first argument counts as 0, and a missing second argument compares against 0.
		// GESTEP(5) gives 1 because 5 >= 0, while DELTA(5) gives 0 because 5 != 0.
		case DELTA_FNC: {
			target = fi.getStackTop();
			arg1 = target.getParent();
			target.resolveValue(fi);
			if (!target.isNumeric() && !target.isEmpty()) {
				// Non-numeric, non-empty input becomes an error unless it already holds one, so an
				// existing error code is kept.
				if (!target.isError()) target.setError( target.isEmpty() ? 7 : 3 );
			} else {
				double n1 = target.isNumeric() ? target.number : 0.0;
				double n2 = 0;
				if (nArgs == 2) {
					arg1.resolveValue(fi);
					if (!arg1.isNumeric()) {
						// A non-numeric second argument puts an error into the result slot; if
						// that argument is itself an error, its code is copied over instead.
						if (!arg1.isError()) target.setError( arg1.isEmpty() ? 7 : 3 );
						else fi.setErrorFrom(2);
						break;
					}
					n2 = arg1.number;
				}
				// The result is 0 when the test fails and 1 otherwise: for GESTEP the test is n1
				// >= n2, for DELTA it is n1 == n2.
				target.setNumber( (step != 0 ? n1 < n2 : n1 != n2) ? 0.0 : 1.0);
			}
		}
			break;
			
		// DOLLARDE sets step and then runs the DOLLARFR code, which reverses its direction.
		case DOLLARDE_FNC:
			step = 1;
		case DOLLARFR_FNC:
			if (!fi.hasArguments(2)) {
				break;
			} else {
				target = fi.getStackTop();
				double dn = target.number;
				// Truncates toward zero, so the fraction keeps the sign of the input: -1.25 splits
				// into -1 and -0.25.
				dn = dn >= 0 ? Math.floor(dn) : Math.ceil(dn);
				double frac = target.number - dn;
				int mult = (int) target.getParent().number;
				// A fraction denominator of 0 gives error 2; a negative one gives error 6.
				if (mult <= 0) {
					target.setError( mult >= 0 ? 2 : 6 );
				} else {
					int mexp = 0;
					// mexp is the number of decimal digits in mult, since 0.434294481903251 is
					// log10(e). For 16, that is 1 + floor(1.204) = 2; for 1 it stays 0.
					if (mult != 1) {
						mexp = 1 + (int) Math.floor(Math.log(mult)
								* 0.434294481903251);
					}
					double numerator;
					// DOLLARDE(1.02, 16) gives 0.02 * 100 / 16 = 0.125, so 1.125. DOLLARFR(1.125,
					// 16) gives 0.125 * 16 / 100 = 0.02, so 1.02.
					if (step != 0) {
						numerator = frac * Math.pow(10, mexp) / mult;
					} else {
						numerator = frac * mult / Math.pow(10, mexp);
					}
					target.setNumber(dn + numerator);
				}
			}
			break;

		case FACTDOUBLE_FNC: {
			if (!fi.hasArguments(1)) break;
			target = fi.getStackTop();
			// The input is floored and must lie in 0..300 after flooring; 0 and 1 both yield the
			// empty product 1.
			double fact = Math.floor(target.number);
			if (fact > 300 || fact < 0)
				target.setError((short) 6);
			else {
				// Multiplies every second integer downwards, so 7 gives 7 * 5 * 3 = 105 and the
				// loop stops at 1.
				double product = 1;
				while (fact > 1) {
					product *= fact;
					fact -= 2;
				}
				target.setNumber( product );
			}
		}
			break;
		case FVSCHEDULE_FNC: {
			// The collector is created on first use and then kept on the interpreter, so later
			// calls reuse the same instance.
			if (fi.rangeCollector13 == null)
				fi.rangeCollector13 = new ScaleRule();
			target = fi.getStackTop();
			if (target.evaluate(fi)) {
				((ScaleRule) fi.rangeCollector13).factor = target.number;
				int span = target.index;
				// Collects the remaining nArgs - 1 arguments, passing an offset one past the first
				// argument's index.
				fi.collectValues(fi.rangeCollector13, nArgs - 1, 1+span, false);
				// The collected result ends up in the second slot and is copied down into the
				// first, where callers read results.
				target.copyCellFrom(target.getParent());
			}
		}
			break;
		case GCD_FNC: {
			// GCD and LCM use separate cached collectors, told apart by the boolean given at
			// creation.
			if (fi.rangeCollector11 == null)
				fi.rangeCollector11 = new RangeCollector(true);
			int len = fi.getStackTop().index;
			fi.collectValues(fi.rangeCollector11, nArgs, len, false);
		}
			break;

		case HEX2BIN_FNC:
			target = fi.getStackTop();
			arg1 = target.getParent();
			if (nArgs >= 2 && !arg1.evaluate(fi) || !parseBaseNumber(fi, 16, BIN_MIN_DEC, BIN_MAX_DEC)) {
				fi.setErrorFrom(nArgs);
			} else {
				int precision = nArgs == 2? (int)target.getParent().number : -1;
				if (nArgs == 2 && (precision <= 0 || precision > 10)){
					target.setError((short) 6);
				} else {
					formatBaseNumber(target, 2, precision);
				}
			}
			break;
			
		case HEX2DEC_FNC:
			parseBaseNumber(fi, 16, HEX_MIN_DEC, HEX_MAX_DEC);
			break;
			
		case HEX2OCT_FNC:
			target = fi.getStackTop();
			arg1 = target.getParent();
			if (nArgs >= 2 && !arg1.evaluate(fi) || !parseBaseNumber(fi, 16, OCT_MIN_DEC, OCT_MAX_DEC)) {
				fi.setErrorFrom(nArgs);
			} else {
				int precision = nArgs == 2? (int)target.getParent().number : -1;
				if (nArgs == 2 && (precision <= 0 || precision > 10)){
					target.setError((short) 6);
				} else {
					formatBaseNumber(target, 8, precision);
				}
			}
			break;
			
		case LCM_FNC: {
			if (fi.rangeCollector12 == null)
				fi.rangeCollector12 = new RangeCollector(false);
			int lh = fi.getStackTop().index;
			fi.collectValues(fi.rangeCollector12, nArgs, lh, false);
		}
			break;

		case MROUND_FNC: {
			// Both arguments must be usable numbers; otherwise the case leaves whatever
			// hasArguments has put on the stack.
			if (!fi.hasArguments(nArgs))
				break;
			target = fi.getStackTop();
			double range1 = (target.number);
			double range2 = (target.getParent().number);
			// A value and a multiple of opposite signs give error 6, while a zero multiple gives
			// 0.
			if (range1 * range2 < 0)
				target.setError((short) 6);
			else {
				double rangeC = 0;
				if (range2 != 0) {
					rangeC = Math.floor(range1 / range2);
					// Rounds halves up, allowing for a tiny floating error in the remainder ratio.
					// MROUND(10, 3) floors to 3, the ratio 1/3 stays below the limit, and the
					// result is 9; MROUND(-10, -3) likewise gives -9.
					if ((range1 - rangeC * range2) / range2 >= 0.499999999999999)
						rangeC += 1;
					rangeC = range2 * rangeC;
				}
				target.setNumber(rangeC);
			}
		}
			break;
		case MULTINOMIAL_FNC: {
			// Gathers every argument value into the first row of target.defaultValues, creating
			// the accumulator on first use.
			if (fi.numberCollector1 == null)
				fi.numberCollector1 = new ListAccumulator();
			target = fi.getStackTop();
			int lh = target.index;
			((ListAccumulator) fi.numberCollector1).accumulateCell(fi, target,
					lh, nArgs);
			if (target.isError())
				break;
			int size = target.defaultValues.getColumnCount();
			double n = 0, d = 1;
			MatrixCell[] rowData = target.defaultValues.getRow(0);
			// the cells are taken from the last to the first
			while (true) {
				// Running past the first cell means every term was accepted, so the product d is
				// the result.
				if (size-- <= 0) {
					target.setNumber(d);
					break;
				}
				// A cell that cannot become a number passes on its own error code, or error 3 when
				// it held no error.
				if (!rowData[size].toNumber(fi.environment.owner)) {
					target.setError(rowData[size].isError() ? (short) rowData[size].number : (short) 3);
					break;
				}
				// Values are truncated to whole numbers, and only negatives are rejected. For (2,
				// 3, 4) the loop computes C(4,4) * C(7,3) * C(9,2) = 1 * 35 * 36 = 1260.
				long ri = (long) rowData[size].number;
				if (ri < 0) {
					target.setError((short) 6);
					break;
				}
				n += ri;
				// the ways to place these ri among the n so far, in whole numbers (exp of log gammas was off in the last digits)
				d *= Distributions.combin(n, ri);
			}
		}
			break;

		case NETWORKDAYS_FNC: {
			if (!fi.hasArguments(2))
				break;
			target = fi.getStackTop();
			arg1 = target.getParent();
			CellRange holidays = nArgs == 3 ? arg1.getParent() : null;
			// Dates are floored to whole days. Reversed dates are swapped and the count is negated
			// at the end, so the result keeps the order of the arguments.
			double start = Math.floor(target.number);
			double end = Math.floor(arg1.number);
			double sign = 1.0;
			if (start > end) {
				sign = -1.0;
				double swap = start;
				start = end;
				end = swap;
			}
			// Error 6 is the result if either date fails to convert; checkArrayValues replaces it
			// with its own code when the holidays fail.
			short ann = 6;
			// Loads the holiday values into pendingValues, which checkArrayValues and the loop
			// below then read.
			if (nArgs == 3 && !holidays.markPending()) {
				fi.setErrorFrom(nArgs);
				break;
			}
			// numberBuf0 and numberBuf3 receive the start and end dates; numberBuf1 is only
			// scratch space for checking holidays.
			if (fi.numberBuf0.fillDateFromSerialDefault(start, 0) && fi.numberBuf3.fillDateFromSerialDefault(end, 0)
					&& (holidays == null || (ann = checkArrayValues(fi, holidays, fi.numberBuf1)) == 0)) {
				// The integer cast is applied to the day span before dividing, so 14 days give 2
				// full weeks and 10 days. A correction picked from the two weekdays is added as a
				// digit character minus 48.
				int days = (int) (end - start) / 7 * 5 + (""
						.charAt((fi.numberBuf0.weekday - 1) * 7 + (fi.numberBuf3.weekday - 1)) - 48);
				if (holidays != null) {
					Matrix values = holidays.pendingValues;
					int rowCount = values.getRowCount();
					int colCount = values.getColumnCount();
					for (int i = 0; i < rowCount; i++) {
						MatrixCell[] row = values.getRow(i);
						for (int j = 0; j < colCount; j++) {
							double u = row[j].number;
							// Each holiday cell on or between the two dates takes one day off the
							// count; checkArrayValues has already set weekend and repeated
							// holidays to -1.
							if (u <= end && u >= start) {
								days--;
							}
						}
					}
				}
				target.setNumber(sign * days);
				break;
			}
			target.setError( ann );
		}
			break;

		case OCT2BIN_FNC:
			target = fi.getStackTop();
			arg1 = target.getParent();
			if (nArgs >= 2 && !arg1.evaluate(fi) || !parseBaseNumber(fi, 8, BIN_MIN_DEC, BIN_MAX_DEC)) {
				fi.setErrorFrom(nArgs);
			} else {
				int precision = nArgs == 2? (int)target.getParent().number : -1;
				if (nArgs == 2 && (precision <= 0 || precision > 10)){
					target.setError((short) 6);
				} else {
					formatBaseNumber(target, 2, precision);
				}
			}
			break;
			
		case OCT2DEC_FNC:
			parseBaseNumber(fi, 8, OCT_MIN_DEC, OCT_MAX_DEC);
			break;
			
		case OCT2HEX_FNC:
			target = fi.getStackTop();
			arg1 = target.getParent();
			if (nArgs >= 2 && !arg1.evaluate(fi) || !parseBaseNumber(fi, 8, OCT_MIN_DEC, OCT_MAX_DEC)) {
				fi.setErrorFrom(nArgs);
			} else {
				int precision = nArgs == 2? (int)target.getParent().number : -1;
				if (nArgs == 2 && (precision <= 0 || precision > 10)){
					target.setError((short) 6);
				} else {
					formatBaseNumber(target, 16, precision);
				}
			}
			break;
			
		case QUOTIENT_FNC: {
			if (!fi.hasArguments(nArgs))
				break;
			target = fi.getStackTop();
			double dn = (target.number);
			double dt = target.getParent().number;
			// A zero divisor gives error 2 before any division takes place.
			if (dt == 0) {
				target.setError((short) 2);
			} else {
				dn = dn / dt;
				// Truncates toward zero, so QUOTIENT(-7, 2) gives -3.
				target.setNumber( (dn >= 0 ? Math.floor(dn) : Math.ceil(dn)));
			}
		}
			break;
			
		case RANDBETWEEN_FNC:
			if (!fi.hasArguments(nArgs))
				break;
			else {
				target = fi.getStackTop();
				// Only the two-argument form is computed; any other count gives error 7.
				if (nArgs == 2) {
					double range1 = target.number;
					double range2 = target.getParent().number;
					if (range2 < range1)
						target.setError((short) 6);
					else {
						// The bounds are narrowed to whole numbers inside the range, and if none
						// lies between them the upper bound is lifted to the lower one.
						range1 = Math.ceil(range1);
						range2 = Math.floor(range2);
						range2 = range2 < range1 ? range1 : range2;
						// rangeC is one below the lower bound, so scaling the random draw over
						// that span can reach every whole number from range1 to range2.
						double rangeC = range1 - 1;
						fi.random();
						// fi.random() leaves a random value on the stack top, and this value is
						// scaled between range2 and rangeC. The factor just under 1 keeps the
						// ceiling from landing one step past the bound.
						target.setNumber(Math.ceil(range2 + fi.stackTop.number * 0.999999999999999 * (rangeC - range2)));
					}
				} else {
					target.setError((short) 7);
				}
			}
			break;
			
		// Stack order is x, starting power n, power step m, and then the coefficient range.
		case SERIESSUM_FNC: {
			if (!fi.hasArguments(3))
				break;
			target = fi.getStackTop();
			double x = (target.number);
			CellRange t3 = target.getParent();
			double n = t3.number;
			double m = ((t3 = t3.getParent())).number;
			t3 = t3.getParent();
			// The coefficients are taken from the range's pending values in row-major order.
			t3.markPending();
			Matrix rangeValues = t3.pendingValues;
			double sum = 0;
			int k = 0;
			for (int i = 0; i < rangeValues.getRowCount(); i++) {
				MatrixCell[] subValues = rangeValues.getRow(i);
				for (int j = 0; j < rangeValues.getColumnCount(); j++) {
					if (!subValues[j].isNumeric()) {
						target.setError((short) 3);
						break evaluation;
					}
					// Term k is coefficient * x^(n + k*m). With x=2, n=0, m=1 and coefficients 1,
					// 1 this sums 1 + 2 = 3.
					sum += subValues[j].number * Math.pow(x, n + k++ * m);
				}
			}
			target.setNumber( sum );
		}
			break;

		case SQRTPI_FNC: {
			if (!fi.hasArguments(1))
				break;
			target = fi.getStackTop();
			double x = (target.number);
			// Negative input gives error 6; otherwise the result is sqrt(x * pi).
			if (x < 0)
				target.setError((short) 6);
			else
				target.setNumber(Math.sqrt(x * Math.PI));
		}
			break;
			
		case WEEKNUM_FNC: {
			if (!fi.hasArguments(nArgs))
				break;

			target = fi.getStackTop();
			double dt = (Math.floor(target.number));

			// The week-start argument must be 1 or 2; it defaults to 1.
			int weekStart = nArgs == 1 ? 1 : (int) target
					.getParent().number;
			if ((weekStart != 1 && weekStart != 2) || !fi.numberBuf0.fillDateFromSerialDefault(dt, 0)) {
				target.setError((short) 6);
				break;
			}
			// The weekday is read before the buffer is moved to January 1st, since that move
			// overwrites it.
			int dw = fi.numberBuf0.weekday;
			// move to January 1st of the same year
			fi.numberBuf0.month = 1;
			fi.numberBuf0.day = 1;
			fi.numberBuf0.updateSerial();
			// fd is the zero-based day of the year; du counts whole weeks already passed, and dd
			// is the leftover days.
			int fd = (int) (dt - fi.numberBuf0.serial);
			int du = 1 + fd / 7;
			int dd = fd % 7;
			// With week start 2, weekday 1 is treated as 8, so it counts as the last day of its
			// week rather than the first.
			if (weekStart == 2 && dw == 1) {
				dw = 8;
			}
			// dw - dd is the weekday January 1st would have had without wrapping. If it falls
			// before the week start, a week boundary was crossed in the leftover days. For fd = 3
			// and dw = 2 with week start 1, this gives -1, so the week is 1 + 0 + 1 = 2.
			if (dw - dd < (weekStart == 1 ? 1 : 2)) {
				du += 1;
			}
			target.setInt( du );
		}
			break;
			
		case WORKDAY_FNC: {
			if (!fi.hasArguments(2))
				break;
			target = fi.getStackTop();
			arg1 = target.getParent();
			CellRange holidayRange = nArgs == 3 ? arg1.getParent() : null;
			double dt = Math.floor(target.number);
			// The offset is truncated to whole working days, and a zero offset returns the floored
			// start date unchanged.
			int days = (int) arg1.number;
			// Error 6 applies if the start date fails to convert; checkArrayValues supplies the
			// code for holiday failures.
			short ann = 6;
			if (nArgs == 3 && !holidayRange.markPending()) {
				fi.setErrorFrom(nArgs);
				break;
			}
			if (fi.numberBuf0.fillDateFromSerialDefault(dt, 0) && (holidayRange == null || (ann = checkArrayValues(fi, holidayRange, fi.numberBuf3)) == 0)) {
				if (days == 0) {
					target.setNumber(dt);
					break;
				}
				Matrix holidays = null;
				int rowCount = 0;
				int colCount = 0;
				double skipped = 0;
				if (holidayRange != null) {
					holidays = holidayRange.pendingValues;
					rowCount = holidays.getRowCount();
					colCount = holidays.getColumnCount();
					// Every holiday cell is first assumed to fall inside the span, as an upper
					// estimate that later passes refine.
					skipped = rowCount * colCount;
				}
				// previous starts one above skipped so the loop runs at least once. With no
				// holidays, one pass sets previous to 0 and ends the loop.
				double previous = skipped + 1;
				double handle = dt;
				// repeat until the number of holidays inside the span no longer changes
				while (skipped != previous) {
					// The holidays found so far are added to the number of days to move, in the
					// direction of the move.
					int total = (int) (days + (days >= 0 ? skipped : -skipped));
					int weeks = total / 5 * 7;
					// Java's remainder keeps the sign of total, so for a negative move rest is at
					// most 0, and subtracting it moves the table index forward.
					int rest = total % 5;
					int offset;
					// The offset adds a correction to the whole weeks. The correction is read as a
					// digit character at an index made from the start weekday and the remaining
					// days, less 50.
					if (days < 0) {
						offset = weeks - ("".charAt((fi.numberBuf0.weekday - 1) * 5 - rest)
								- 48 - 2);
					} else {
						offset = weeks + ("".charAt((fi.numberBuf0.weekday - 1) * 5 + rest)
								- 48 - 2);
					}
					// Gives the candidate end date for this pass; the holiday count below decides
					// whether another pass is needed.
					handle = dt + offset;
					previous = skipped;
					if (holidays != null) {
						double low = dt;
						double high = handle;
						if (high < low) {
							double top = low;
							low = high;
							high = top;
						}
						// Holidays are counted in the half-open span after the start date up to
						// the end. Cells outside the span are overwritten with -1, so later passes
						// skip them.
						skipped = 0;
						for (int i = 0; i < rowCount; i++) {
							MatrixCell[] holidayRow = holidays.getRow(i);
							for (int j = 0; j < colCount; j++) {
								double u = holidayRow[j].number;
								if (u > low && u <= high) {
									skipped += 1;
								} else if (u != -1.0) {
									holidayRow[j].number = -1.0;
								}
							}
						}
					}
				}
				// The end date must also convert to a valid date, or the result is error 6.
				if (!fi.numberBuf0.fillDateFromSerialDefault(handle, 0)) {
					target.setError((short) 6);
					break;
				}
				target.setNumber(handle);
				break;
			}
			target.setError( ann );
		}
			break;
			
		case XIRR_FNC: {
			target = fi.getStackTop();
			arg1 = target.getParent();
			arg2 = arg1.getParent();
			if (!target.markPending() || !arg1.markPending() || 
					nArgs >= 3 && !arg2.evaluate(fi)) {
				fi.setErrorFrom(nArgs);
				break;
			}
			// Without a third argument the solver starts from a rate of 0.1.
			double guess = nArgs >= 3 ? (arg2.number) : 0.1;
			Matrix values = target.pendingValues;
			Matrix dates = arg1.pendingValues;
			int vc = values.getRowCount();
			int vb = values.getColumnCount();
			int dc = dates.getRowCount();
			int db = dates.getColumnCount();
			// Values and dates may be shaped differently but must hold the same number of cells.
			// The walk below pairs them in row-major order.
			if (vc * vb != dc * db) {
				target.setError((short) 6);
				break;
			}
			int start = 0;
			int valueRow = 0;
			int dateRow = 0;
			int valueCol = 0;
			int dateCol = 0;
			MatrixCell[] valueCells = values.getRow(valueRow);
			MatrixCell[] dateCells = dates.getRow(dateRow);
			CacheOwner owner = fi.environment.owner;
			boolean hasNeg = false;
			boolean hasPos = false;
			for (;;) {
				// Only pairs where both cells hold something take part. A pair with one empty side
				// is skipped, though its non-empty cell must still convert to a number.
				if (!valueCells[valueCol].isEmpty() && !dateCells[dateCol].isEmpty()) {
					if (!valueCells[valueCol].toNumber(owner) || !dateCells[dateCol].toNumber(owner)) {
						target.setError((short) 3);
						break evaluation;
					}
					double val = valueCells[valueCol].number;
					int date = (int) dateCells[dateCol].number;
					// The date at the very first position sets the start; every later date must be
					// valid and not earlier than that start.
					if (!ExcelDate.isValidSerial(date) || (valueRow != 0 || valueCol != 0) && date < start) {
						target.setError((short) 6);
						break evaluation;
					}
					if (valueRow == 0 && valueCol == 0) {
						start = date;
					}
					// The solver runs only if the flows include both signs; all-positive or
					// all-negative input gives error 6.
					if (val > 0) {
						hasPos = true;
					} else if (val < 0) {
						hasNeg = true;
					}
				} else if (!valueCells[valueCol].isEmpty() && !valueCells[valueCol].toNumber(owner)
						|| !dateCells[dateCol].isEmpty() && (!dateCells[dateCol].toNumber(owner) || !ExcelDate.isValidSerial(dateCells[dateCol].number))) {
					target.setError((short) 3);
					break evaluation;
				}
				// Both cursors move one cell per pass and wrap at their own row length. Because
				// the cell counts are equal, they run out together.
				if (++valueCol >= vb) {
					valueCol = 0;
					if (++valueRow >= vc) break;
					valueCells = values.getRow(valueRow);
				}
				if (++dateCol < db) continue;
				dateCol = 0;
				if (++dateRow >= dc) break;
				dateCells = dates.getRow(dateRow);
			}
			if (hasNeg && hasPos) {
				// The solver is given the original value and date matrices, not the checked pairs.
				// On success its rate field holds the result.
				if (!fi.environment.scratchT.solve(values, dates, guess)) {
					target.setError((short) 6);
				} else {
					target.setNumber(fi.environment.scratchT.rate);
				}
			} else {
				target.setError((short) 6);
			}
		}
			break;
			
		case XNPV_FNC: {
			target = fi.getStackTop();
			arg1 = target.getParent();
			arg2 = arg1.getParent();
			// hasArguments(1) makes the rate a number, and the value and date ranges are loaded as
			// pending matrices.
			if (!fi.hasArguments(1) || !arg1.markPending() || !arg2.markPending()) {
				fi.setErrorFrom(nArgs);
				break;
			}
			double rate2 = (target.number);
			Matrix values = arg1.pendingValues;
			Matrix dates = arg2.pendingValues;
			int vc = values.getRowCount();
			int vb = values.getColumnCount();
			int dc = dates.getRowCount();
			int db = dates.getColumnCount();
			if (vc * vb != dc * db) {
				target.setError((short) 6);
				break;
			}
			double xnpv = 0;
			int start = 0;
			int valueRow = 0;
			int dateRow = 0;
			int valueCol = 0;
			int dateCol = 0;
			MatrixCell[] valueCells = values.getRow(valueRow);
			MatrixCell[] dateCells = dates.getRow(dateRow);
			CacheOwner owner = fi.environment.owner;
			for (;;) {
				if (!valueCells[valueCol].toNumber(owner) || !dateCells[dateCol].toNumber(owner)) {
					target.setError((short) 3);
					break evaluation;
				}
				double amount = valueCells[valueCol].number;
				int date = (int) dateCells[dateCol].number;
				// Unlike the XIRR case, every cell must convert, and empty cells are not skipped;
				// a date earlier than the first one gives error 6.
				if (!ExcelDate.isValidSerial(date) || !(valueRow == 0 && valueCol == 0 || date >= start)) {
					target.setError((short) 6);
					break evaluation;
				}
				if (valueRow == 0 && valueCol == 0) {
					start = date;
				}
				// Each amount is discounted by the years since the first date on a 365-day year.
				// At rate 0.1, an amount of 110 dated 365 days after the start adds 110 / 1.1 =
				// 100.
				xnpv += amount / Math.pow(1 + rate2, (date - start) / 365.0);
				// The same lockstep row-major walk as in XIRR, pairing cells of the two ranges by
				// position.
				if (++valueCol >= vb) {
					valueCol = 0;
					if (++valueRow >= vc) break;
					valueCells = values.getRow(valueRow);
				}
				if (++dateCol < db) continue;
				dateCol = 0;
				if (++dateRow >= dc) break;
				dateCells = dates.getRow(dateRow);
			}
			target.setNumber(xnpv);
		}
			break;

		case ISEVEN_FNC: {
			if (!fi.hasArguments(1))
				break;
			target = fi.getStackTop();
			long num = 0;
			// Values beyond 2^53 - 1 keep num at 0, so they read as even; smaller values are
			// truncated first, so 2.5 counts as 2.
			if (Math.abs(target.number) <= 9.007199254740991E15)
				num = (long) target.number;
			// Two's complement keeps the low bit meaningful for negatives: -3 & 1 is 1, so -3 is
			// odd.
			target.setBoolean((num & 1) == 0);
		}
			break;
			
		case ISODD_FNC: {
			if (!fi.hasArguments(1))
				break;
			target = fi.getStackTop();
			long num = 0;
			if (Math.abs(target.number) <= 9.007199254740991E15)
				num = (long) target.number;
			target.setBoolean((num & 1) == 1);
		}
			break;
			
		// This function is not computed; it always yields error 7.
		case SQLREQUEST_FNC:
			fi.getStackTop().setError((short) 7);
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * Normalizes the holiday values: empty cells, weekend days and repeated
	 * dates are set to -1. Returns 0, or the error code.
	 */
	private static short checkArrayValues(FormulaInterpreter fi, CellRange pc,
			ExcelDate buf) {
		// Changes the holiday cells in place, so the caller's counting loops read the normalized
		// values. An early return leaves the cells after the failing one untouched.
		Matrix range = pc.pendingValues;
		int rc = range.getRowCount();
		int cc = range.getColumnCount();
		for (int i = 0; i < rc; i++) {
			MatrixCell[] subRange = range.getRow(i);
			cells:
			for (int j = 0; j < cc; j++) {
				MatrixCell m = subRange[j];
				// Cells of type 0 become -1 and are never matched against other dates.
				if (m.getType() == 0) {
					m.setNumber(-1.0);
				} else {
					// A holiday that cannot become a number stops the check with code 3; an
					// invalid date stops it with code 6.
					if (!m.toNumber(fi.environment.owner)) {
						// cannot operate on that holiday
						return 3;
					}
					// The value is floored before the duplicate check, so two holidays on the same
					// day but at different times count as duplicates.
					m.number = Math.floor(m.number);
					double value = m.number;
					if (!buf.fillDateFromSerialDefault(m.number, 0)) {
						return 6;
					}
					// buf is used only to find the weekday; weekdays 1 and 7 are the ones set to
					// -1 as non-working days.
					if (buf.weekday != 1 && buf.weekday != 7) {
						// test for duplicate among the values already seen
						for (int i1 = 0; i1 <= i; i1++) {
							MatrixCell[] previous = range.getRow(i1);
							// The scan covers all earlier rows in full and, in the current row,
							// only the earlier columns. The first occurrence is kept and later
							// repeats become -1.
							for (int j1 = 0; j1 < cc && (i1 != i || j1 < j); j1++) {
								if (previous[j1].number == value) {
									m.number = -1.0;
									continue cells;
								}
							}
						}
						// A working-day holiday with no earlier duplicate keeps its floored value.
						continue;
					}
					m.number = -1.0;
				}
			}
		}
		return 0;
	}
	
	/**
	 * Parses the stack top in the given base into its signed value, stores it in the same slot and
	 * returns true. On failure it sets an error and returns false. A value whose tenth digit is at
	 * least base/2 is read as two's complement.
	 */
	private static boolean parseBaseNumber(FormulaInterpreter fi, int base, long min, long max) {
		CellRange target = fi.getStackTop();
		double m = 1.0;
		// An empty argument fails with 7 before resolving; a value that only resolves to empty
		// reads as 0 further down.
		if (target.isEmpty()) {
			target.setError((short) 7);
			return false;
		}
		boolean inv = false; // inverted
		target.resolveValue(fi);
		if (target.isNumeric()) {
			if (target.number < 0) {
				target.setError((short) 6);
				return false;
			}
			// A number is read by its decimal digits as digits of the base, so 1010 in base 2
			// means 10. It must be whole and not negative.
			long l = (long) target.number;
			if (target.number != l) {
				target.setError((short) 6);
				return false;
			}
			target.number = 0;
			// The value is negative only when it has ten digits and the top one is at least
			// base/2. In base 2 that means any value from 1000000000 up.
			inv = l >= base/2 *1000000000L;
			int k = 0;
			// Reads at most ten digits; any digits left over cause the error check below to fail.
			while (k < 10 && l > 0) {
				long j = l % 10;
				if (j >= base) {
					target.setError((short) 6);
					return false;
				}
				// The top digit of a negative value has its sign part removed and is complemented.
				// The ones'-complement sum is then negated and reduced by 1: 1111111111 in base 2
				// gives -(0 + 1) = -1, and 1000000000 gives -(511 + 1) = -512.
				if (k == 9 && j >= base/2) {
					j -= base /2;
					j = base/2 - 1 - j;
					target.number += j * m;
					target.number = -(target.number + 1.0);
				} else {
					// Lower digits of a negative value are complemented within the base.
					target.number += inv ? (base-1-j) * m : j * m;
				}
				l /= 10;
				m *= base;
				k++;
			}
			if (l > 0 || target.number < min || target.number > max) {
				target.setError((short) 6);
				return false;
			}
		} else if (target.isText()) {
			TextBuffer text = target.text;
			int k = text.length();
			// Text must hold 1 to 10 digits.
			if (k > 10 || k == 0) {
				target.setError((short) 6);
				return false;
			}
			char ch = text.chars[0];
			// Uppercase digits are matched first. Lowercase is searched from index 10, so only the
			// letters a-f match and the decimal digits are not matched twice.
			int l = "0123456789ABCDEF".indexOf(ch, 0);
			if (l == -1) {
				l = ("0123456789abcdef").indexOf(ch, 10);
			}
			// Only the leading character decides the sign, and only when all ten digits are
			// present.
			inv = k == 10 && l >= base/2;
			double result = 0.0;
			// Digits are read right to left so m is the place value of each one. Any character
			// outside the base gives error 6.
			while (k-- > 0) {
				ch = text.chars[k];
				if ((l = "0123456789ABCDEF".indexOf(ch, 0)) == -1
						&& (l = ("0123456789abcdef").indexOf(ch, 10)) == -1
						|| l >= base) {
					target.setError((short) 6);
					return false;
				}
				// Ten hex F characters give -(0 + 0 + 1) = -1, the same two's-complement rule as
				// for numeric input.
				if (k == 0 && text.length() == 10 && l >= base/2) {
					l -= base/2;
					result = -(result + (base/2 - 1 - l) * m + 1.0);
				} else {
					result += inv ? (base-1-l) * m : l * m;
				}
				m *= base;
			}
			// The result must lie in the caller's range, so "200" in hex passes HEX2DEC but fails
			// the binary bounds used by HEX2BIN.
			if (result < min || result > max) {
				target.setError((short) 6);
				return false;
			}
			target.setNumber(result);
		} else if (target.isEmpty()) {
			target.setNumber(0);
		} else if (target.isError()) {
			// An input that is already an error keeps its code and only reports failure.
			return false;
		} else {
			target.setError((short) 3);
			return false;
		}
		return true;
	}
	
	
	/**
	 * Writes the integer part of target.number as text in the given base, into a buffer taken from
	 * the target. Negative values are printed as ten-digit two's complement.
	 */
	private static void formatBaseNumber(CellRange target, int base, int precision) {
		long l = (long) target.number;
		boolean inv = false;
		// l becomes the ones' complement magnitude, so -1 maps to 0, and the loop then complements
		// each digit. -1 in hex prints as ten F characters.
		if (l < 0) {
			inv = true;
			precision = 10;
			l = -(l + 1);
		}
		// Without a precision, a ten-character buffer is filled from the right and trimmed
		// afterwards.
		int pc = precision <= 0 ? 10 : precision;
		TextBuffer newText = target.allocText(pc);
		int curR = pc;
		newText.setLength(pc);
		// digits are written from the right end of the buffer
		while (curR > 0 && (precision > 0 || l > 0 || curR == 10)) {
			// Keeps writing while a fixed precision wants padding zeros or digits remain. The curR
			// == 10 test makes zero still print one digit.
			curR--;
			int r = (int) (l % base);
			// Negative values store each digit as its complement within the base.
			r = inv ? base - 1 - r + (precision == 0 ? base : 0) : r;
			newText.chars[curR] = ("0123456789ABCDEF").charAt(r);
			l /= base;
		}
		// Digits left over mean the value needs more characters than the precision allows: 10 in
		// base 2 with precision 3 writes 010 and then fails with error 6.
		if (l > 0) {
			target.setError((short) 6);
		}
		// Without a precision, only the digits written are kept; 10 in base 2 fills four positions
		// and keeps "1010".
		if (precision == -1 && curR > 0) {
			newText.keepLast(10 - curR);
		}
	}
	
	/**
	 * looks for a given units text in the unitNames array; -1 if not found
	 */
	private static short findUnitIndex(TextBuffer unit) {
		// Scans all 48 entries from the top down, so when several names are equal the highest
		// index is returned.
		for (short k = 47; k >= 0; k--)
			if (unit.equalsText(unitNames[k]))
				return k;
		return -1;
	}
}
