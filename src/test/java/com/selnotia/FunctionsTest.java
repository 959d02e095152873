package com.selnotia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Job 2: the built-in functions, a representative set of each family against known results, through WorkBook. */
class FunctionsTest {

	/**
	 * A1:A5 1 to 5, B1:B5 10 to 50, C1:C5 apple, banana, cherry, date, elder; E1:E5 cash flows on the
	 * dates of F1:F5.
	 */
	private static WorkBook bookWithData() throws Exception {
		WorkBook book = new WorkBook();
		String[] fruit = { "apple", "banana", "cherry", "date", "elder" };
		double[] flows = { -10000, 2750, 4250, 3250, 2750 };
		String[] dates = { "1/1/2008", "3/1/2008", "10/30/2008", "2/15/2009", "4/1/2009" };
		for (int i = 0; i < 5; i++) {
			book.setNumber(i, 0, i + 1);
			book.setNumber(i, 1, (i + 1) * 10);
			book.setText(i, 2, fruit[i]);
			book.setNumber(i, 4, flows[i]);
			book.setEntry(i, 5, dates[i]);
		}
		return book;
	}

	/** Puts each formula of cases into a cell of column H and checks its value: a number to 1e-9, else the text. */
	private static void check(WorkBook book, String[][] cases) throws Exception {
		for (int i = 0; i < cases.length; i++)
			book.setFormula(10 + i, 7, cases[i][0]);
		for (int i = 0; i < cases.length; i++) {
			String expected = cases[i][1];
			if (expected.matches("-?[0-9.]+(E-?[0-9]+)?"))
				assertEquals(Double.parseDouble(expected), book.getNumber(10 + i, 7), 1e-9 * Math.max(1, Math.abs(Double.parseDouble(expected))), cases[i][0]);
			else
				assertEquals(expected, book.getText(10 + i, 7), cases[i][0]);
		}
	}

	@Test
	void functionsOfEachFamilyGiveKnownResults() throws Exception {
		check(bookWithData(), new String[][] {
				// maths
				{ "SUM(A1:A5,B1:B5,100)", "265" }, { "ROUND(2.345,2)", "2.35" }, { "MOD(-10,3)", "2" },
				{ "SUMPRODUCT(A1:A5,B1:B5)", "550" }, { "GCD(12,18)", "6" }, { "ROMAN(1999)", "MCMXCIX" },
				{ "SUM(A:A)", "15" }, { "SUM(2:3)", "86314" }, { "SUM($2:$3)", "86314" },
				// rounded from the 15 digits a value shows: 1.1*100 up to 110, 4.35*100 down to 435
				{ "ROUNDUP(1.1*100,0)+ROUNDDOWN(4.35*100,0)+INT(4.35*100)", "980" },
				// counts are whole numbers to the last digit, and the probabilities made of them
				{ "COMBIN(60,17)&\" \"&PERMUT(30,10)&\" \"&FACT(17)&\" \"&MULTINOMIAL(10,10)&\" \"&BINOMDIST(3,10,0.3,TRUE)",
						"387221678682300 109027350432000 355687428096000 184756 0.6496107184" },
				{ "NEGBINOMDIST(3,5,0.4)&\" \"&HYPGEOMDIST(1,4,8,20)&\" \"&POISSON(5,5,FALSE)", "0.0774144 0.363261093911249 0.175467369767851" },
				// a ten-digit number of another base whose first digit is half the base is the smallest negative one, given as a number too
				{ "BIN2DEC(1000000000)&\" \"&OCT2DEC(4000000000)&\" \"&HEX2DEC(8000000000)", "-512 -536870912 -549755813888" },
				// statistics
				{ "AVERAGE(A1:A5)", "3" }, { "STDEV(A1:A5)", "1.5811388300841898" }, { "MEDIAN(A1:A4)", "2.5" },
				{ "LARGE(B1:B5,2)", "40" }, { "CORREL(A1:A5,B1:B5)", "1" }, { "PERCENTRANK(A1:A4,3)", "0.666" }, { "NORMSDIST(1)", "0.8413447460685429" },
				// an inverse finds a quantile past its first bound
				{ "GAMMAINV(0.9999999,0.1,1)", "11.590501365452551" },
				// deviations from the mean, to the last digit and for values far from zero
				{ "STDEV(1.1,1.2,1.3)&\" \"&VARP(1000000.1,1000000.2,1000000.3)&\" \"&STDEV(0.1,0.1,0.1)", "0.1 0.00666666667132328 0" },
				{ "ZTEST({1000000.1,1000000.2,1000000.3},1000000)", "0.000266002756557526" },
				{ "KURT(1000000.1,1000000.2,1000000.3,1000000.5,1000000.8)", "0.129870129987943" }, { "SKEW(0.7,0.7,0.7)", "#DIV/0!" },
				{ "AVEDEV(0.1,0.1,0.1)&\" \"&DEVSQ(0.1,0.1,0.1)", "0 0" },
				{ "STDEVA(1.1,1.2,1.3)&\" \"&VARPA(1000000.1,1000000.2,1000000.3)", "0.1 0.00666666667132328" },
				// and the regression's deviations, at dates as well
				{ "COVAR({1.1,1.2,1.3},{2.2,2.4,2.6})&\" \"&FORECAST(45310,{103,101,106,110},{45292,45293,45294,45295})", "0.0133333333333333 147.9" },
				{ "COUNTA(A1:C5)", "15" }, { "INDEX(LINEST(E1:E5,A1:A5,TRUE,TRUE),2,1)", "1574.2723186708622" },
				// financial
				{ "PMT(0.08/12,10,10000)", "-1037.0320893591606" }, { "NPV(0.1,-10000,3000,4200,6800)", "1188.4434123352207" },
				{ "IRR(E1:E5)", "0.11541278310055857" }, { "XIRR(E1:E5,F1:F5)", "0.3733625335188314" },
				{ "XNPV(0.09,E1:E5,F1:F5)", "2086.647602031535" }, { "FV(0.06/12,10,-200,-500,1)", "2581.4033740601185" },
				// a short first coupon pays for the days from the issue, and those to the settlement are accrued
				{ "ODDFPRICE(DATE(2008,11,11),DATE(2021,3,1),DATE(2008,10,15),DATE(2009,3,1),0.0785,0.0625,100,2,1)", "113.59771747407882" },
				{ "ODDFYIELD(DATE(2008,11,11),DATE(2021,3,1),DATE(2008,10,15),DATE(2009,3,1),0.0575,84.5,100,2,0)", "0.07724554159781757" },
				// cumulative interest takes no basis from another formula
				{ "PRICE(39493,43054,0.0575,0.065,100,2,7)", "#NUM!" }, { "CUMIPMT(0.09/12,30*12,125000,13,24,0)", "-11135.2321307508" },
				// lookup
				{ "VLOOKUP(3,A1:C5,3,FALSE)", "cherry" }, { "VLOOKUP(3.5,A1:B5,2,TRUE)", "30" }, { "MATCH(40,B1:B5,0)", "4" },
				{ "INDEX(A1:C5,2,3)", "banana" }, { "SUM(OFFSET(A1,1,0,2,2))", "55" }, { "INDIRECT(\"B\"&2)", "20" },
				{ "HYPERLINK(\"http://example.com\",C1)", "apple" }, { "ROWS(A1:A100)", "100" },
				// LOOKUP takes its vectors as arrays: the last match of a condition, with no array formula
				{ "LOOKUP(2,1/(C1:C5<>\"date\"),B1:B5)", "50" }, { "LOOKUP(2,1/(A1:A5<3),C1:C5)", "banana" },
				// so does INDEX its array: a match of two conditions, with no array formula
				{ "MATCH(1,INDEX((A1:A5>1)*(B1:B5<40),0),0)", "2" }, { "INDEX(B1:B5*2,3)", "60" }, { "SUM(B1:INDEX(B1:B5,2))", "30" },
				// dates
				{ "DATE(2024,3,15)", "45366" }, { "DATE(1900,2,29)", "60" }, { "WEEKDAY(DATE(2024,3,15))", "6" }, { "EDATE(DATE(2024,1,31),1)", "45351" },
				{ "EOMONTH(DATE(2024,3,15),0)", "45382" }, { "DATEDIF(DATE(2020,1,15),DATE(2024,3,15),\"y\")", "4" },
				{ "YEARFRAC(DATE(2024,1,1),DATE(2024,7,1))", "0.5" }, { "DATEDIF(DATE(2023,3,15),DATE(2024,3,14),\"yd\")", "365" },
				// text
				{ "LEFT(C2,3)&MID(C3,2,3)&RIGHT(C4,2)", "banherte" }, { "LEN(C5)", "5" }, { "FIND(\"e\",C5,2)", "4" },
				{ "SEARCH(\"?e\",\"cherry\")", "2" }, { "SUBSTITUTE(\"a-b-c\",\"-\",\"+\",2)", "a-b+c" },
				{ "REPLACE(\"abcdef\",2,3,\"X\")", "aXef" }, { "TEXT(1234.567,\"#,##0.00\")", "1,234.57" },
				{ "PROPER(\"hello world\")", "Hello World" }, { "TEXT(0.5,\"# ?/?\")", " 1/2" }, { "TEXT(C1,\"0.00\")", "apple" }, { "TEXT(A1,\"\")", "" },
				// the IFS family
				{ "SUMIF(A1:A5,\">2\",B1:B5)", "120" }, { "COUNTIF(C1:C5,\"*an*\")", "1" }, { "AVERAGEIF(A1:A5,\"<3\",B1:B5)", "15" },
				{ "SUMIFS(B1:B5,A1:A5,\">1\",A1:A5,\"<5\")", "90" }, { "COUNTIFS(A1:A5,\">1\",B1:B5,\"<50\")", "3" },
				{ "AVERAGEIFS(B1:B5,A1:A5,\">=2\",C1:C5,\"<>date\")", "33.333333333333336" } });
	}

	@Test
	void criteriaTakeOperatorsWildcardsAndEveryPairOfTheIfsFamily() throws Exception {
		WorkBook book = bookWithData();
		// function names are shown in capitals, whatever case they were typed in
		book.setFormula(30, 0, "sumifs(B1:B5,A1:A5,\">1\")+edate(1,1)");
		assertEquals("=SUMIFS(B1:B5,A1:A5,\">1\")+EDATE(1,1)", book.getFormula(30, 0));
		check(book, new String[][] { { "COUNTIF(C1:C5,\"<>banana\")", "4" },
				{ "SUMIF(C1:C5,\"?????\",B1:B5)", "60" }, { "COUNTIF(A1:A5,\">=\"&A3)", "3" }, { "SUMIF(A1:A5,3)", "3" },
				{ "SUMIFS(B1:B5,C1:C5,\"*e*\",A1:A5,\">1\",A1:A5,\"<>4\")", "80" },
				{ "COUNTIFS(C1:C5,\"<>apple\",A1:A5,\"<=3\")", "2" }, { "AVERAGEIFS(A1:A5,B1:B5,\">100\")", "#DIV/0!" },
				// AVERAGEIF averages its own range without a third, and no match is #DIV/0!, as for AVERAGEIFS
				{ "AVERAGEIF(A1:A5,\">2\")", "4" }, { "AVERAGEIF(C1:C5,\"zz\",B1:B5)", "#DIV/0!" } });
	}

	@Test
	void blankCellsMeetEmptyAndNotEqualCriteriaOfTheIfsFamily() throws Exception {
		// D is empty; the rows past the sheet's last one are blank as well
		check(bookWithData(), new String[][] { { "COUNTIF(D1:D5,\"\")", "5" }, { "COUNTIF(A1:A100,\"=\")", "95" },
				{ "COUNTIF(C1:D5,\"<>apple\")", "9" }, { "COUNTIF(D1:D5,0)+COUNTIF(D1:D5,\"<3\")", "0" }, { "SUMIF(D1:D5,\"\",A1:A5)", "15" },
				{ "COUNTIFS(A1:A100,\"\",D1:D100,\"\")", "95" }, { "SUMIFS(B1:B5,D1:D5,\"=\",C1:C5,\"<>date\")", "110" },
				{ "AVERAGEIF(D1:D5,\"<>x\",A1:A5)", "3" }, { "AVERAGEIFS(A1:A5,D1:D5,\"\",C1:C5,\"<>apple\")", "3.5" } });
	}

	@Test
	void ifsFamilyGivesEachElementOfAnArrayCriterionItsOwnResult() throws Exception {
		WorkBook book = bookWithData();
		book.setNumber(0, 3, 1);
		book.setFormula(1, 3, "NA()");
		check(book, new String[][] { { "INDEX(SUMIFS(B1:B5,C1:C5,{\"apple\",\"date\"}),1,2)", "40" },
				{ "SUM(SUMIFS(B1:B5,C1:C5,{\"apple\",\"date\"}))", "50" }, { "INDEX(COUNTIFS(C1:C5,{\"apple\",\"zz\"}),1,1)", "1" },
				{ "INDEX(AVERAGEIFS(B1:B5,A1:A5,{\">3\",\"<3\"}),1,1)", "45" }, { "INDEX(AVERAGEIF(A1:A5,{\">3\",\"<3\"},B1:B5),1,2)", "15" },
				// an error met after a number is the average's result
				{ "AVERAGEIF(A1:A2,\">0\",D1:D2)", "#N/A" }, { "AVERAGEIFS(D1:D2,A1:A2,\">0\")", "#N/A" } });
	}

	@Test
	void listFunctionsTakeValuesArraysAndRangesAlike() throws Exception {
		check(bookWithData(), new String[][] { { "MEDIAN(1,3,2,4)", "2.5" }, { "MEDIAN(7,A1:A5)", "3.5" }, { "MEDIAN(C1:C5)", "#NUM!" }, { "MODE(1,2,2,3)", "2" },
				{ "LARGE({1,5,3},1)", "5" }, { "PERCENTILE({1,2,3,4},0.5)", "2.5" },
				{ "IRR({-70000,12000,15000,18000,21000,26000})", "0.08663094803653162" }, { "SUMPRODUCT(A1:A3,{1;2;3})", "14" },
				// SUMPRODUCT's arguments are arrays: what is worked out of them repeats over each element
				{ "SUMPRODUCT((A1:A5>2)*B1:B5)", "120" }, { "SUMPRODUCT(--(C1:C5=\"date\"))", "1" },
				// an error in any of SUMPRODUCT's arrays is its result
				{ "SUMPRODUCT(A1:A3,1/(A1:A3-2))", "#DIV/0!" }, { "SUMPRODUCT(1/(A1:A3-2),A1:A3)", "#DIV/0!" },
				// a value argument repeats over an array, the range COUNTIF reads goes to it whole
				{ "SUM(COUNTIF(C1:C5,{\"apple\",\"date\"}))", "2" } });
	}

	@Test
	void subtotalOfVisibleRowsFollowsRowsHiddenAndShown() throws Exception {
		WorkBook book = bookWithData();
		book.setFormula(5, 0, "SUBTOTAL(9,A1:A2)");
		book.setFormula(6, 0, "SUBTOTAL(109,A1:A5)");
		book.setRowHidden(1, true);
		assertEquals(13, book.getNumber(6, 0));
		// single cells as well: a hidden row and a subtotal are left out
		check(book, new String[][] { { "SUBTOTAL(109,A1,A2,A6)", "1" } });
		book.setRowHidden(1, false);
		assertEquals(15, book.getNumber(6, 0));
		// its standard deviation from the deviations from the mean, as STDEV's
		for (int i = 0; i < 3; i++)
			book.setNumber(10 + i, 0, 1.1 + i / 10.0);
		book.setFormula(13, 0, "SUBTOTAL(7,A11:A13)");
		assertEquals("0.1", book.getText(13, 0));
	}

	@Test
	void anArrayFormulaOverWholeColumnsOfTwoSheetsTakesTheRowsOfTheLonger() throws Exception {
		WorkBook book = bookWithData();
		book.setNumSheets(2);
		book.setNumber(1, 0, 0, 100);
		book.setArrayFormula(10, 7, 10, 7, "SUM(A:A+Sheet2!A:A)");
		assertEquals(115, book.getNumber(10, 7));
	}

	@Test
	void indirectTakesTheNameOfARangeAndRelativeR1C1() throws Exception {
		WorkBook book = bookWithData();
		book.setDefinedName("Tens", "Sheet1!$B$1:$B$5");
		book.setDefinedName("Third", "Sheet1!$C$3");
		book.setText(0, 3, "Tens");
		// and R1C1 references counted from its own cell (the fourth case stands in H14)
		check(book, new String[][] { { "SUM(INDIRECT(D1))", "150" }, { "INDIRECT(\"third\")", "cherry" }, { "INDIRECT(\"Nothing\")", "#REF!" },
				{ "INDIRECT(\"R[-13]C[-6]\",FALSE)", "10" }, { "SUM(INDIRECT(\"R1C1:R[-10]C1\",FALSE))", "15" } });
	}

	@Test
	void databaseFunctionsTakeTheirFieldByHeadingOrByNumber() throws Exception {
		WorkBook book = new WorkBook();
		String[] rows = { "Tree,Height,Profit", "Apple,18,1.1", "Pear,12,96", "Apple,14,1.3", "Tree", "Apple" };
		for (int r = 0; r < rows.length; r++) {
			String[] cells = rows[r].split(",");
			for (int c = 0; c < cells.length; c++)
				book.setEntry(r + 2, c + 1, cells[c]);
		}
		// a standard deviation from the deviations from the mean, as STDEV's
		check(book, new String[][] { { "DSUM(B3:D6,\"Profit\",B7:B8)", "2.4" }, { "DMAX(B3:D6,2,B7:B8)", "18" },
				{ "DSTDEV(B3:D6,3,B7:B8)&\" \"", "0.141421356237309 " } });
	}

	@Test
	void branchesUnionsAndErrorsFollowTheRules() throws Exception {
		check(bookWithData(), new String[][] { { "IF(A1>1,\"big\")", "FALSE" }, { "1+IF(FALSE,1)", "1" }, { "IF(TRUE,\"x\",1/0)", "x" },
				{ "CHOOSE(2,A1,A2,A3)", "2" }, { "0.1+0.2=0.3", "TRUE" }, { "SUM((A1:A2,B1:B2))", "33" }, { "A1:A5 A2:C2", "2" }, { "A1:A2 B1:B2", "#NULL!" },
				{ "AREAS((A1,B1,C1))", "3" }, { "IFERROR(1/0,\"none\")", "none" },
				// a function newer than BIFF8, called by its name, takes the name off the stack with its arguments
				{ "1+IFERROR(1/0,COUNTIFS(A1:A5,\">3\"))", "3" }, { "VLOOKUP(9,A1:B5,2,FALSE)", "#N/A" },
				{ "SQRT(-1)", "#NUM!" }, { "0^-1", "#DIV/0!" }, { "POWER(0,-2)", "#DIV/0!" }, { "\"abc\"+1", "#VALUE!" }, { "FIND(\"z\",C1)", "#VALUE!" }, { "SUM(A1,NA())", "#N/A" } });
	}

	/** CELL("prefix") of text gives the mark of its horizontal alignment, whatever its fill. */
	@Test
	void cellPrefixFollowsTheHorizontalAlignment() throws Exception {
		WorkBook book = new WorkBook();
		short[] align = { RangeStyle.HorizontalAlignmentCenter, RangeStyle.HorizontalAlignmentRight };
		for (int r = 0; r < 2; r++) {
			book.setText(r, 0, "text");
			RangeStyle s = book.getRangeStyle(r, 0, r, 0);
			s.setHorizontalAlignment(align[r]);
			s.setPattern(RangeStyle.PatternSolid);
			book.setRangeStyle(s, r, 0, r, 0);
		}
		check(book, new String[][] { { "CELL(\"prefix\",A1)", "^" }, { "CELL(\"prefix\",A2)", "\"" } });
	}
}
