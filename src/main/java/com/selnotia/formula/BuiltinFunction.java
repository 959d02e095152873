package com.selnotia.formula;

import com.selnotia.biff.BiffBook;
import com.selnotia.biff.CellFormat;
import com.selnotia.biff.CellRange2;
import com.selnotia.biff.CellRecord;
import com.selnotia.biff.RowCells;
import com.selnotia.biff.RefFormatter;
import com.selnotia.biff.SheetData;
import com.selnotia.biff.pivot.PivotTable;
import com.selnotia.util.ExcelDate;
import com.selnotia.util.Matrix;
import com.selnotia.util.MatrixCell;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.UnicodeRangeSet;
import com.selnotia.util.WidthConverter;

/**
 * built-in internal functions
 */
class BuiltinFunction extends BaseFunction
{
	/**
	 * Selects the branch in both evaluate methods. The same value names different functions in
	 * each, depending on which overload is called.
	 */
	byte kind;

	/** info_type names understood by CELL */
	private static final TextBuffer[] FUNC_CELLINFONAMES = {new TextBuffer("across"), new TextBuffer("address"),
			new TextBuffer("backgroundcolor"), new TextBuffer("bold"), new TextBuffer("bottomborder"),
			new TextBuffer("bottombordercolor"), new TextBuffer("col"), new TextBuffer("color"),
			new TextBuffer("contents"), new TextBuffer("coord"), new TextBuffer("datatype"),
			new TextBuffer("filedate"), new TextBuffer("filename"), new TextBuffer("fontface"),
			new TextBuffer("fontsize"), new TextBuffer("format"), new TextBuffer("formulatype"),
			new TextBuffer("halign"), new TextBuffer("height"), new TextBuffer("italic"),
			new TextBuffer("leftborder"), new TextBuffer("leftbordercolor"),
			new TextBuffer("orientation"), new TextBuffer("parentheses"), new TextBuffer("pattern"),
			new TextBuffer("patterncolor"), new TextBuffer("prefix"), new TextBuffer("protect"),
			new TextBuffer("rightborder"), new TextBuffer("rightbordercolor"),
			new TextBuffer("rotation"), new TextBuffer("row"), new TextBuffer("sheet"),
			new TextBuffer("sheetname"), new TextBuffer("textcolor"), new TextBuffer("topborder"),
			new TextBuffer("topbordercolor"), new TextBuffer("type"), new TextBuffer("underLine"),
			new TextBuffer("valign"), new TextBuffer("width"), new TextBuffer("wrap")};

	/** type_text names understood by INFO */
	private static final TextBuffer[] FUNC_INFOTYPENAMES = {new TextBuffer("author"), new TextBuffer("creation-date"),
			new TextBuffer("editing-time"), new TextBuffer("dbreturncode"),
			new TextBuffer("dbdrivermessage"), new TextBuffer("dbrecordcount"),
			new TextBuffer("directory"), new TextBuffer("last-revision-by"),
			new TextBuffer("last-revision-date"), new TextBuffer("macro-step"),
			new TextBuffer("macro-trace"), new TextBuffer("memavail"), new TextBuffer("memused"),
			new TextBuffer("mode"), new TextBuffer("numfile"), new TextBuffer("origin"),
			new TextBuffer("osreturncode"), new TextBuffer("osversion"), new TextBuffer("recalc"),
			new TextBuffer("release"), new TextBuffer("setup-user-name"),
			new TextBuffer("screen-height"), new TextBuffer("screen-width"),
			new TextBuffer("selection"), new TextBuffer("selection-part"),
			new TextBuffer("selection-type"), new TextBuffer("system"), new TextBuffer("totmem"),
			new TextBuffer("windir"), new TextBuffer("worksheet-number"),
			new TextBuffer("worksheet-size")};

	/** units understood by DATEDIF */
	private static final TextBuffer[] FUNC_DATEINTERVAL = {new TextBuffer("Y"), new TextBuffer("M"),
			new TextBuffer("D"), new TextBuffer("MD"), new TextBuffer("YM"),
			new TextBuffer("YD")};

	/** prefix characters indexed by the cell format's alignment */
	private static final String[] FUNC_PREFIX_CHARS = {"'", "'", "^", "\"", "\\", "'", "^"};

	/** values of the roman digits I, V, X, L, C, D, M */
	private static final short[] romanValues = {1, 5, 10, 50, 100, 500, 1000};

	/** subtracted values per form, each row ends with 0 */
	private static final short[][] romanSubtractives = {{4, 9, 40, 90, 400, 900, 0}, {45, 95, 450, 950, 0}, {49, 99, 490, 990, 0},
			{495, 995, 0}, {499, 999, 0}};

	/** upper limits for which a subtractive symbol applies */
	private static final short[][] romanSubtractiveLimits = {{4, 9, 49, 99, 499, 999}, {49, 99, 499, 999}, {49, 99, 499, 999}, {499, 999},
			{499, 999}};

	/** subtractive symbols per form */
	private static final String[][] romanSubtractiveSymbols = {{"IV", "IX", "XL", "XC", "CD", "CM"}, {"VL", "VC", "LD", "LM"},
			{"IL", "IC", "XD", "XM"}, {"VD", "VM"}, {"ID", "IM"}};

	/**
	 * The created instances are not kept here. Several codes share a kind value, and flags and
	 * extraFlags are set per code.
	 */
	BuiltinFunction()
	{
		// creates one instance per function code
		new BuiltinFunction((short) 337, (byte) 0).flags = 4128;
		new BuiltinFunction((short) 342, (byte) 1).flags = 4128;
		new BuiltinFunction((short) 343, (byte) 2).flags = 4128;
		new BuiltinFunction((short) 75, (byte) 3).flags = 4128;
		BuiltinFunction pivotData = new BuiltinFunction((short) 358, (byte) 10);
		pivotData.flags = 4144;
		pivotData.argFlags = 16;
		new BuiltinFunction((short) 125, (byte) 5).flags = 4128;
		new BuiltinFunction((short) 347, (byte) 4).flags = 4128;
		new BuiltinFunction((short) 244, (byte) 5).flags = 4128;
		new BuiltinFunction((short) 344, (byte) 0).flags = 4128;
		new BuiltinFunction((short) 354, (byte) 1).flags = 4128;
		BuiltinFunction hyperlink = new BuiltinFunction((short) 359, (byte) 2);
		hyperlink.flags = 4144;
		hyperlink.argFlags = 16;
		new BuiltinFunction((short) 228, (byte) 3).flags = 4128;
		new BuiltinFunction((short) 267, (byte) 4).flags = 4128;
		new BuiltinFunction((short) 351, (byte) 6).flags = 4128;
		new BuiltinFunction((short) 205, (byte) 6).flags = 4128;
		new BuiltinFunction((short) 206, (byte) 7).flags = 4128;
		new BuiltinFunction((short) 207, (byte) 7).flags = 4128;
		new BuiltinFunction((short) 208, (byte) 8).flags = 4128;
		new BuiltinFunction((short) 209, (byte) 9).flags = 4128;
		new BuiltinFunction((short) 210, (byte) 8).flags = 4128;
		new BuiltinFunction((short) 211, (byte) 9).flags = 4128;
		new BuiltinFunction((short) 214, (byte) 10).flags = 4128;
		new BuiltinFunction((short) 215, (byte) 11).flags = 4128;
		// FIND, SEARCH, REPLACE, LEFT, RIGHT, MID and LEN: the same kinds as their byte forms above
		new BuiltinFunction((short) 124, (byte) 6).flags = 4128;
		new BuiltinFunction((short) 82, (byte) 7).flags = 4128;
		new BuiltinFunction((short) 119, (byte) 7).flags = 4128;
		new BuiltinFunction((short) 115, (byte) 8).flags = 4128;
		new BuiltinFunction((short) 116, (byte) 9).flags = 4128;
		new BuiltinFunction((short) 31, (byte) 8).flags = 4128;
		new BuiltinFunction((short) 32, (byte) 9).flags = 4128;
	}

	BuiltinFunction(short nFuncCode, byte nKind)
	{
		super(nFuncCode);
		kind = nKind;
	}

	/** one-argument built-in function */
	@Override
	public void evaluate(FormulaInterpreter f, CellRange[] rangeArray, int index)
	{
		CellRange arg;
		switch (kind)
		{
			case 0:
				f.power();
				break;
			case 1:
				arg = rangeArray[index];
				if (arg.evaluate(f))
					arg.number = toRadians(arg.number);
				break;
			case 2:
				arg = rangeArray[index];
				if (arg.evaluate(f))
					arg.number = toDegrees(arg.number);
				break;
			case 3:
				// number of areas in the reference
				arg = rangeArray[index];
				// A reference with no areas gives error 1. A non-reference gives error 3, but an
				// error already held by arg is kept.
				f.operandBuffer.clear();
				if (arg.fillMultiRange(f.operandBuffer))
				{
					if (f.operandBuffer.getRangeCount() > 0)
						arg.setInt(f.operandBuffer.getRangeCount());
					else
						arg.setError((short) 1);
				} else if (!arg.isError())
					arg.setError((short) 3);
				break;
			case 4:
			{
				// number of cells in the range minus the result of the nested function
				arg = rangeArray[index];
				if (!arg.prepareForEdit())
					break;
				// The cell count is taken before the call, because the call replaces arg with the
				// countAFunction result. The difference is the cells that result did not count.
				double cellCount = arg.getRowCount() * arg.getColCount();
				f.callFunction(f.environment.countAFunction, 1, index, true);
				if (arg.isNumber())
					arg.number = cellCount - arg.number;
				break;
			}
			case 5:
			{
				// INFO(type_text)
				arg = rangeArray[index];
				if (!arg.evaluateText(f)) {
					arg.setError((short) 3);
					break;
				}
				TextBuffer typeText = arg.text;
				int typeIndex;
				// When no name matches, typeIndex ends at 31, the array length, which selects the
				// unknown-type case. Known names without a branch give error 7.
				for (typeIndex = 0; typeIndex < 31; typeIndex++)
					if (FUNC_INFOTYPENAMES[typeIndex].equalsIgnoreCase(typeText))
						break;

				switch (typeIndex)
				{
					case 6:
						// directory
						setSystemProperty(arg, "user.dir");
						break;
					case 16:
						// osreturncode
						arg.setNumber(0.0);
						break;
					case 17:
						// osversion
						setSystemProperty(arg, "os.version");
						break;
					case 18:
						// recalc
						arg.setText(f.sheetData.isAutoRecalc() ? "Automatic" : "Manual");
						break;
					case 19:
						// release
						arg.setText("2.2.8");
						break;
					case 26:
						// system
						setSystemProperty(arg, "os.name");
						break;
					case 31:
						// unknown type
						arg.setError((short) 3);
						break;
					default:
						arg.setError((short) 7);
						break;
				}
				break;
			}
			case 6:
			{
				/* DATEDIF(start_date, end_date, unit) */

				if (!f.tryPair(index))
				{
					f.setErrorFrom(3);
					break;
				}

				CellRange r3 = rangeArray[index + 2];
				if (!r3.evaluateText(f))
				{
					f.setErrorFrom(3);
					break;
				}

				arg = rangeArray[index];
				// Serial numbers are truncated to whole days, so time fractions are ignored. An
				// end before the start is error 6.
				int s1 = (int) arg.number;
				int s2 = (int) rangeArray[index + 1].number;
				TextBuffer unit = r3.text;

				ExcelDate ts1 = f.numberBuf1;
				ExcelDate ts2 = f.numberBuf2;

				// "Y" - complete years in the period
				// "M" - complete months in the period
				// "D" - days in the period
				// "MD" - days between the two dates, disregarding the months and years of dates.
				// "YM" - months in the period, disregarding the years of the dates.
				// "YD" - days between the two dates, disregarding the years of the dates.
				if (!ts1.fillDateFromSerialDefault((double) s1, 0)
						|| !ts2.fillDateFromSerialDefault((double) s2, 0)
						|| s2 < s1)
				{
					arg.setError((short) 6);
					break;
				}
				int uinxdex;
				// An unknown unit leaves uinxdex at 6, the array length.
				for (uinxdex = 0; uinxdex < 6 && !FUNC_DATEINTERVAL[uinxdex].equalsIgnoreCase(unit); uinxdex++){}
				switch (uinxdex)
				{
					case 0:
						// "Y"
						arg.setInt(ts2.year - ts1.year
								- (ts2.month < ts1.month || (ts2.month == ts1.month && ts2.day < ts1.day)
										? 1
										: 0));
						break;
					case 1:
						// "M"
						arg.setInt( 12 * (ts2.year - ts1.year) 
								+ (ts2.month - ts1.month)
								- (ts2.day < ts1.day ? 1 : 0));
						break;
					case 2:
						// "D"
						arg.setInt(s2 - s1);
						break;
					case 3:
						// "MD"
	                    short day1 = ts1.day;
	                    short day2 = ts2.day;
	                    if (day2 >= day1)
	                    	arg.setInt(day2 - day1);
	                    else
	                    {
		                    // Borrows the length of the month before the end month, with January
		                    // wrapping to December. For example, days 20 and 5 with a 30-day
		                    // previous month give 5 + 30 - 20 = 15.
		                    int m = ts2.month - 1;
		                    if (m == 0)
		                    	m = 12;
		                    int d = ExcelDate.daysInMonth(m, ts2.year);
		                    arg.setInt(day2 + d - day1);
	                    }
						break;
					case 4:
						// "YM"
						int mon1 = ts2.month - ts1.month + (ts2.month > ts1.month ? 0 : 12);
						int day  = ts2.day >= ts1.day ? 0 : -1;
						arg.setInt(mon1 + day == 12 ? 0 : (mon1 + day));
						break;
					case 5:
						// "YD"

						// Consider if the period starts from a leap year,
						// if the end date is from non leap years, and the
						// end date is after Feb.
						
						int t1 = ts1.dayOfYear();
						int t2 = ts2.dayOfYear();
						int yearDays;
						// Within one year-cycle, t1 or t2 is moved by one day when exactly one of
						// the two years is a leap year and the end lies after February. The
						// cycle wraps when the end's month and day come before the start's.
						if (ts2.month > ts1.month || ts2.month == ts1.month && ts2.day >= ts1.day)
						{
							if (ExcelDate.isLeapYear(ts1.year) && !ExcelDate.isLeapYear(ts2.year) && ts2.month > 2)
								t1--;

							if (!ExcelDate.isLeapYear(ts1.year) && ExcelDate.isLeapYear(ts2.year) && ts2.month >= 3)
								t2--;
							arg.setInt(t2 - t1);
						} else
						{
							// When the end day-of-year is before the start, the gap wraps around
							// the length of the start year.
							yearDays = 365;
							if (ExcelDate.isLeapYear(ts1.year))
								yearDays = 366;
							arg.setInt(t2 + yearDays - t1);
						}
						break;
					case 6:
						// unknown unit
						arg.setError((short) 6);
						break;
				}
				break;
			}
			case 7:
			{
				/* (text, startNum, numChars, newText) taken from the stack.
				 * Return value: Text is replaced.
				 */
	
				CellRange newText, startn, numchr, strval;
				
				// Arguments come off the stack in reverse order, so the top is the replacement
				// text and the bottom is the text being edited.
				newText = f.getStackTop();
				numchr = f.moveToPrevious();
				startn = f.moveToPrevious();
				strval = f.moveToPrevious();
				
				if (!strval.evaluateText(f) || !startn.checkCharRange(f) || !numchr.checkCharRange(f)
						|| !newText.evaluateText(f))
				{
					f.setErrorFrom(4);
					break;
				} else
				{
					// Evaluations of all parameters went well
					int position = (int) startn.number;
					int numChars = (int) numchr.number;
	
					// Start positions are one-based. A start of 0 would make the buffer offset -1,
					// so it is rejected.
					if (position == 0)
	                {
	                    strval.setError((short) 3);
	                    break;
	                }
					
					strval.text.replace(position - 1, numChars, newText.text);
				}
				break;
			}
			case 8:
			{
				/* (text, startNum, numChars) taken from the stack */
				CellRange numchr = f.getStackTop();
				CellRange startn = f.moveToPrevious();
				CellRange strval = f.moveToPrevious();

				if (strval.evaluateText(f) && startn.checkCharRange(f) && numchr.checkCharRange(f))
				{
					// The start is converted to a zero-based offset, and offsets below 0 are
					// rejected.
					int offset = (int) startn.number - 1;
					int numChars = (int) numchr.number;
					if (offset < 0)
					{
						strval.setError((short) 3);
						break;
					}
					strval.text.mid(offset, numChars);
					break;
				}
				f.setErrorFrom(3);
				break;
			}
			case 9:
			{
				// length of the text
				CellRange src = f.topAsText();
				
				if (src != null)
				{
					src.setInt(src.text.length());
				}
				
				break;
			}
			case 10:
			{
				// character width conversion, mode 1
				CellRange source = f.topAsText();
				if (source == null)
					break;
				
				TextBuffer converted = new TextBuffer();
				WidthConverter converter = new WidthConverter(source.toText(), (short) 1);
				char ch;
				// Conversion ends at the first '\0' returned by nextChar, and that character is
				// not copied.
				while ((ch = converter.nextChar()) != '\0')
					converted.appendChar(ch);
				source.setText(converted);
				
				converter.clear();
				
				break;
			}
			case 11:
			{
				// character width conversion, mode 2
				CellRange src = f.topAsText();
				
				if (src == null)
					break;
				
				TextBuffer converted = new TextBuffer();
				WidthConverter converter = new WidthConverter(src.toText(), (short) 2);
				char ch;
				while ((ch = converter.nextChar()) != '\0')
					converted.appendChar(ch);
				
				src.setText(converted);
				converter.clear();
				
				break;
			}
			default:
				break;
		}
	}
	
	/** multiple-argument built-in function */
	@Override
	public void evaluate(FormulaInterpreter f, CellRange[] rangeArray, int indexStart, int nArgs)
	{
		// position of the first argument counted back from the stack top
		int index = f.stackTop.index - (nArgs - 1);
		
		functions:
		switch (kind)
		{
			case 0:
			{
				/* op followed by the ranges to compute */
				
				CellRange arg1 = rangeArray[indexStart];
				if (!arg1.evaluate(f))
					break;
				
				int op  = (int) arg1.number;
				// 101 to 111 are ops 1 to 11 over the rows that are not hidden (as a table's total row
				// writes them)
				visibleRowsOnly = op > 100;
				if (visibleRowsOnly)
					op -= 100;
				// Only ops 1 to 11 have a branch in storeStatistic.
				if (op < 1 || op > 11)
				{
					// op must be between 1 and 11
					arg1.setError((short) 3);
					break;
				}
	
				// The ranges begin at the operand after op. The result is built there and then
				// copied back into the op slot.
				CellRange firstRange  = arg1.getParent();
				// The cells of the ranges that are SUBTOTALs themselves are left out, so that
				// totals over totals count each value once.
				inSubtotal = true;
				try {
					accumulateStatistics(f, op, nArgs - 1, firstRange);
				} finally {
					inSubtotal = false;
				}
				arg1.copyCellFrom(firstRange);
	
				break;
			}
			case 1:
			{
				/* Roman - convert from arabic to a roman number.
				 * Convert an arabic (0-3999) integer to a roman number of the given form.
				 */
	
				CellRange value  = rangeArray[indexStart];
	
				if (!value.checkIntRange(f))
					break;
				
				int arabic = (int) value.number;
	
				/* Next value is the optional form. */
				int reduc = 0;
				if (nArgs == 2)
				{
					CellRange sub  = rangeArray[indexStart + 1];				
					// A boolean form maps FALSE to form 4 and TRUE to form 0. Numeric forms must
					// be 0 to 4.
					if (sub.isBoolean()) {
						if (sub.number == 0)
							reduc = 4;
					} else {
						if (!sub.evaluate(f)) {
							value.setError((short) 3);
							break;
						}
						reduc = (int) sub.number;
						if (reduc < 0 || reduc > 4) {
							value.setError((short) 3);
							break;
						}
					}
				}
	
				/* Return a range error. */
				if ((arabic < 0) || (arabic > 3999)) {
					value.setError((short) 3);
					break;
				}
	
				/* Roman values never exceed 15 digits. */
				value.allocText(0);
	
				toRoman(arabic, reduc, value.text);
	
				break;
			}
			case 2:
			{
				CellRange value  = rangeArray[indexStart];
				
				if (value.evaluateText(f))
				{
					// While the interpreter is suspended the friendly name is ignored and the link
					// text is the result.
					if (nArgs == 2 && !f.isSuspended) {
						CellRange friendlyName = rangeArray[indexStart + 1];
						if (friendlyName.evaluateText(f)) {
							// A friendly name that is non-empty text and not numeric becomes a
							// text result. Otherwise its number is returned.
							if (!friendlyName.text.equalsText("") && !friendlyName.evaluate(f)) {
								value.setText(friendlyName.text);
								break;
							}
							value.setNumber(friendlyName.number);
							break;
						}
						// An error from the friendly name is passed on; any other failure gives
						// error 3.
						value.setError(friendlyName.isError() ? friendlyName.getErrorCode() : (short) 3);
					}
					break;
				}
				value.setError(value.isError() ? value.getErrorCode() : (short) 3);
				break;
			}
	        case 3:
	        {
	        	/* compute the sum of products */
	        	CellRange box = rangeArray[indexStart];
	        	for (int k = 0; k < nArgs; k++)
	        		if (!rangeArray[indexStart + k].writeToSheet())
	        		{
	        			box.setError((short) 3);
	        			break functions;
	        		}
	        	// Products are multiplied in place into the first argument's matrix, so its
	        	// default values hold the products afterwards and are then summed.
	        	Matrix m1 = box.defaultValues;

	        	int rows1 = m1.getRowCount();
	        	int cols1 = m1.getColumnCount();
	        	// validate sizes and multiply into the first array
	        	for (int k = 1; k < nArgs; k++)
	        	{
	        		Matrix m2 = rangeArray[indexStart + k].defaultValues;
	        		// Every array must have exactly the first array's row and column count, or the
	        		// result is error 3.
	        		if (m2.getRowCount() != rows1 || m2.getColumnCount() != cols1)
	        		{
	        			box.setError((short) 3);
	        			break functions;
	        		}
	        		for (int i = 0; i < rows1; i++)
	        		{
	        			MatrixCell[] cells1 = m1.getRow(i);
	        			MatrixCell[] cells2 = m2.getRow(i);
	        			for (int j = 0; j < cols1; j++)
	        				//    an error is the result; non numeric will be considered as 0
	        				if (cells2[j].isError())
	        					cells1[j].setError(cells2[j].getErrorCode());
	        				else if (cells1[j].isError())
	        					continue;
	        				else if (!cells1[j].isNumber() || !cells2[j].isNumber())
	        					cells1[j].setNumber(0.0);
	        				else
	        					cells1[j].number *= cells2[j].number;
	        		}
	        	}
	        	double sum = 0;
	        	for (int i = 0; i < rows1; i++)
	        	{
	        		MatrixCell[] cells = m1.getRow(i);
	        		for (int j = 0; j < cols1; j++)
	        			if (cells[j].isNumber())
	        				sum += cells[j].number;
	        			else if (cells[j].isError())
	        			{
	        				// The first error cell left in the product matrix becomes the result.
	        				box.setError(cells[j].getErrorCode());
	        				break functions;
	        			}
	        	}
	        	box.setNumber(sum);
	        	break;
	        }
			case 4:
				rangeArray[indexStart].setError((short) 7);
				break;
			case 5:
			{
				// CELL(info_type, reference)
				CellRange arg = rangeArray[indexStart];
				CellRange ref = rangeArray[indexStart + 1];
				if (!arg.evaluateText(f))
					break;
				if (nArgs == 2)
				{
					if (!ref.prepareForEdit())
					{
						arg.copyCellFrom(ref);
						break;
					}
				} else if (f.currentCell != null)
					ref.setCellRef(f.worksheet, f.currentCell.row, f.currentCell.col);
				else
					ref.setCellRef(f.worksheet, f.row, f.column);

				TextBuffer pl = arg.text;
				int po;
				// When no name matches, po ends at 42, the array length, which the unknown case
				// below handles.
				for (po = 0; po < 42; po++)
					if (FUNC_CELLINFONAMES[po].equalsIgnoreCase(pl))
						break;

				int row = ref.getFirstRow();
				int col = ref.getFirstCol();
				SheetData sheetData = ref.getSheet();
				if (sheetData == null) {
					arg.setError((short) 4);
					break;
				}
				BiffBook book = sheetData.book;
                CellRecord rec = sheetData.getCell(row, col);
                CellFormat cf;
                if (rec == null)
                	cf = book.getDefaultFormat();
                else
                	cf = rec.format;
				switch (po)
				{
					case 0:
					case 2:
					case 3:
					case 4:
					case 5:
					case 9:
					case 10:
					case 11:
					case 12:
					case 13:
					case 14:
					case 16:
					case 17:
					case 18:
					case 19:
					case 20:
					case 21:
					case 22:
					case 24:
					case 25:
					case 28:
					case 29:
					case 30:
					case 32:
					case 33:
					case 34:
					case 35:
					case 36:
					case 38:
					case 39:
					case 41:
						// not supported
						arg.setError((short) 7);
						break;
					case 1:
						// address
						pl.clear();
						RefFormatter.appendRef(ref.getFirstRow(), ref.getFirstCol(), true, true, pl);
						break;
					case 6:
						// col
                        arg.setInt(col + 1);
						break;
					case 7:
						// color
						rec = sheetData.getCell(row, col);
                        if (rec == null)
                        	cf = book.getDefaultFormat();
                        else
                        	cf = rec.format;
						arg.setInt(cf.border.isColored() ? 1 : 0);
						break;
					case 8:
						// contents
						sheetData.loadCell(row, col, arg);
						break;
					case 15:
						// format
						arg.setError((short) 7);
						break;
					case 23:
						// parentheses
						rec = sheetData.getCell(row, col);
                        if (rec == null)
                        	cf = book.getDefaultFormat();
                        else
                        	cf = rec.format;
						arg.setInt(cf.border.hasParentheses() ? 1 : 0);
						break;
					case 26:
						// prefix
						if (rec == null || !rec.isText())
							arg.setText("");
						else {
							// The alignment is used directly as an index, so it must lie between 0
							// and 6.
							arg.setText(FUNC_PREFIX_CHARS[cf.getAlignment()]);
						}
						break;
					case 27:
						// protect
						rec = sheetData.getCell(row, col);
                        if (rec == null)
                        	cf = book.getDefaultFormat();
                        else
                        	cf = rec.format;
						arg.setInt(cf.isLocked() ? 1 : 0);
						break;
					case 31:
						// row
                        arg.setInt(row + 1);
						break;
					case 37:
				    	{
				    		// type
                        	String result = "b";
                            // "b" means blank, "l" a text constant and "v" a formula or any other
                            // value.
                            if (rec != null && !rec.isEmpty()) {
                            	if (rec.isFormula() || !rec.isText()) {
                            		result = "v";
                            	} else {
	                            	result = "l";
                            	}
                            }
                        	arg.setText(result);
                        	break;
				    	}
					case 40:
						// width
						int width = sheetData.getColWidth(col);
	                    width = book.isWidthInCharacters() ? (width / 1) : (width / 256);
						arg.setInt(width);
						break;
					case 42:
						// unknown info_type
						arg.setError((short) 3);
						break;
					default:
						break;
				}
				break;
			}
			case 6:
			{
				/* (find_text, within_text, start_num) */
				CellRange destval  = rangeArray[index];
				
				int start = 1;
				if (nArgs == 3)
                {
					if (!rangeArray[index + 2].evaluateOrSetInt(f, 1))
                    {
                        f.propagateError(3, index);
						break;
                    }
					start = (int) rangeArray[index + 2].number;
                }

                if (!f.checkAllPresent(2, index))
                	break;

				TextBuffer matchfor = destval.text;
				TextBuffer matchin = rangeArray[index + 1].text;
				int found = -1; //    not found
				// The one-based start becomes zero-based. A start below 1, or at or past the end
				// of within_text, means not found and error 3; empty within_text never matches.
				if (--start >= 0 && start < matchin.length())
					found = matchin.indexOf(start, matchfor);
				if (found >= 0)
					destval.setInt(found + 1);
				else
                    destval.setError((short) 3);
				break;
			}
			case 7:
			{
				/* (find_text, within_text, start_num) */
				CellRange destval  = rangeArray[index];
				CellRange matchin  = rangeArray[index + 1];
				CellRange startval  = rangeArray[index + 2];
				
				int start = 1;
				if (nArgs == 3)
                {
					if (!startval.evaluateOrSetInt(f, 1))
                    {
                        f.propagateError(3, index);
						break;
                    }
					start = (int) startval.number;
                }

                if (!f.checkAllPresent(2, index))
                	break;

				int found = -1; //    not found
				if (--start >= 0 && start < matchin.text.length())
					found = search(matchin.text.toString(), start, destval.text.toString());
				if (found >= 0)
					destval.setInt(found + 1);
				else
                    destval.setError((short) 3);
				break;
			}
			case 8:
			{
				/* left part of the text, one character by default */
				CellRange arg1  = rangeArray[index];
				// The count defaults to 1 and must be a number from 0 to 65535.
				if (arg1.evaluateText(f) && (nArgs == 1 || rangeArray[index + 1].checkCharRange(f)))
				{
					arg1.text.left(nArgs < 2 ? 1 : (int) rangeArray[index + 1].number);
					break;
				}
				f.propagateError(nArgs, index);
				break;
			}
			case 9:
			{
				/* right part of the text, one character by default */
				CellRange arg1  = rangeArray[index];
				if (arg1.evaluateText(f) && (nArgs == 1 || rangeArray[index + 1].checkCharRange(f)))
				{
					arg1.text.right(nArgs < 2 ? 1 : (int) rangeArray[index + 1].number);
					break;
				}
				f.propagateError(nArgs, index);
				break;
			}
			case 10:
			{
				/* pivot table data lookup */
				CellRange arg1 = rangeArray[indexStart];
				// The two-argument form needs a reference first and uses the text second as the
				// data name.
				if (nArgs == 2 && arg1.isReferenceType())
				{
					// two arguments with a reference first
					CellRange arg2 = rangeArray[indexStart + 1];
					if (arg1.prepareForEdit() && arg2.evaluateText(f))
					{
						// the table on the sheet of the reference, which may be another than the formula's
						SheetData sheetData = arg1.getSheet();
						arg1.fillRangeBounds(f.cellRef);
						PivotTable pivot = sheetData.getPivotTable(f.cellRef);
						if (pivot != null && arg2.isText())
						{
							MatrixCell data = pivot.getData(arg2.text, arg1);
							if (data == null)
							{
								arg1.setError((short) 4);
								break;
							}
							// An empty pivot cell is returned as 0 rather than as blank.
							if (data.isEmpty())
							{
								arg1.setNumber(0.0);
								break;
							}
							arg1.assign(data);
							break;
						}
						arg1.setError((short) 4);
						return;
					}
					f.propagateError(nArgs, index);
					break;
				}
				// Name and item buffers are created once and reused across calls. Only the first
				// pairCount entries are read by getDataByFields.
				if (f.pivotFieldNames == null)
					f.pivotFieldNames = new TextBuffer[30];
				if (f.pivotFieldItems == null)
					f.pivotFieldItems = new CellRange[30];
				CellRange arg2 = rangeArray[indexStart + 1];
				if (arg1.evaluateText(f) && arg2.prepareForEdit())
				{
					SheetData sheetData = arg2.getSheet();
					arg2.fillRangeBounds(f.cellRef);
					PivotTable pivot = sheetData.getPivotTable(f.cellRef);
					int pairCount = (nArgs - 2) / 2;
					TextBuffer dataField = arg1.text;
					// After the data field and the pivot reference, arguments must form whole
					// field/item pairs, at most 14 of them.
					if (pivot != null && pairCount <= 14 && (nArgs & 1) == 0)
					{
						// field / item pairs follow the data field and the pivot reference
						for (int i = 0; i < pairCount; i++)
						{
							CellRange field = rangeArray[indexStart + 2 + 2 * i];
							CellRange item = rangeArray[indexStart + 3 + 2 * i];
							if (!field.evaluateText(f))
							{
								arg1.setError((short) 4);
								return;
							}
							item.resolveValue(f);
							f.pivotFieldNames[i] = field.text;
							f.pivotFieldItems[i] = item;
						}
						MatrixCell data = pivot.getDataByFields(pairCount, dataField, f.pivotFieldNames, f.pivotFieldItems);
						if (data == null)
						{
							arg1.setError((short) 4);
							break;
						}
						if (data.isEmpty())
						{
							arg1.setNumber(0.0);
							break;
						}
						arg1.assign(data);
						break;
					}
					arg1.setError((short) 4);
					break;
				}
				f.propagateError(nArgs, index);
				break;
			}
			default:
				break;
		}
	}

	//
	// Helpers
	//

	/**
	 * Assign a System property to the result's string space.
	 * @param value Result string.
	 * @param propertyName Name of the System property, "os.version", "os.name" or "user.dir"
	 */
	private final static void setSystemProperty(CellRange value, String propertyName)
	{
		// Reading a property can throw, for example under a security manager. Any failure becomes
		// error 0xa.
		try
		{
			String property = System.getProperty(propertyName);
			value.setText(property);
		} catch (Throwable e)
		{
			value.setError((short) 0xa);
		}
	}

	/**
	 * The first position from start at which the pattern matches, ignoring case; ? matches one
	 * character, * any number, and ~ escapes either. -1 when it matches nowhere.
	 */
	private static int search(String within, int start, String pattern)
	{
		StringBuilder regex = new StringBuilder();
		for (int i = 0; i < pattern.length(); i++)
		{
			char c = pattern.charAt(i);
			if (c == '~' && i + 1 < pattern.length())
				regex.append(java.util.regex.Pattern.quote(String.valueOf(pattern.charAt(++i))));
			else if (c == '*')
				regex.append(".*?");
			else if (c == '?')
				regex.append('.');
			else
				regex.append(java.util.regex.Pattern.quote(String.valueOf(c)));
		}
		java.util.regex.Matcher m = java.util.regex.Pattern.compile(regex.toString(),
				java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.UNICODE_CASE | java.util.regex.Pattern.DOTALL).matcher(within);
		return m.find(start) ? m.start() : -1;
	}

	private final static double toDegrees(double in)
	{
		return in * (180d / Math.PI);
	}

	private final static double toRadians(double value)
	{
		return value * (Math.PI / 180);
	}
	
	/**
	 * Appends digits from M down to I, trying subtractive pairs before plain digits. With form 0,
	 * 1999 gives M (999 left), CM (99 left), XC (9 left), IX, that is MCMXCIX.
	 */
	private TextBuffer toRoman(int value, int reduc, TextBuffer textBuffer)
	{
		int i = 6;
		
		while (value > 0)
		{
			short temp = romanValues[i];
			if (value < temp)
			{
				i--;
				continue;
			}
	
			// try the subtractive forms, from the requested one down to the classic one
			for (int z = reduc; z >= 0; z--)
			{
	            for (int k = 0; romanSubtractives[z][k] > 0 && romanSubtractives[z][k] <= value; k++)
	            {
	                if (value >= romanSubtractives[z][k] && value <= romanSubtractiveLimits[z][k]) {
	                    // Take one of the subtractive symbols.
	                    textBuffer.appendString(romanSubtractiveSymbols[z][k]);
	                    value -= romanSubtractives[z][k];
	                    break;
	                }
	            }
				// stop once the value fell below the current digit
	            if (value < temp)
	            	break;
	        }
	
			while (value >= temp)
			{
				textBuffer.appendChar("IVXLCDM".charAt(i));
				value -= temp;
			}
			
			i--;
		}
		return textBuffer;
	}
	
	/**
	 * Compute values of the arguments and store the result in the first one.
	 *
	 * Supported operations:
	 *
	 * 1. average
	 * 2. count of numbers
	 * 3. count of all values
	 * 4. maximum
	 * 5. minimum
	 * 6. product
	 * 7. sample std dev = sqrt((n * sumsq(x) - (sum(x))^2)/(n *(n-1)))
	 * 8. population std dev = sqrt((n * sumsq(x) - (sum(x))^2)/n^2)
	 * 9. sum
	 * 10. sample variance = (n * sumsq(x) - (sum(x))^2)/(n*(n-1))
	 * 11. population variance = (n * sumsq(x) - (sum(x))^2)/n^2
	 */
	private void accumulateStatistics(FormulaInterpreter f, int op, int noOfArgs, CellRange args)
	{
		CellRange arg;
		
		arg = args;
	
		// timestamp is used as the count of accumulated values. The minimum and maximum start at
		// the opposite extremes so the first value replaces both.
		f.timestamp = 0L;
		f.scratchR = 0.0D; //    sum
		f.scratchS = 0.0D; //    sum of squares
		f.scratchT = 1.0D; //    product
		f.scratchU = Double.MAX_VALUE; //    minimum value
		f.scratchV = -Double.MAX_VALUE; //    maximum value
		f.subtotalDeviations = new DeviationStat(op == 7 || op == 10, op >= 10);
	
		while (noOfArgs-- > 0)
		{
			if (arg.isSingleCell()) {
				if (arg.sheet == null) {
					args.setError((short) 4);
					return;
				}
				CellRecord str = arg.sheet.getCell(arg.getFirstRow(), arg.getFirstCol());
				if (str != null && !(inSubtotal && isSubtotalCell(str))
						&& !(visibleRowsOnly && arg.sheet.isRowHidden(arg.getFirstRow()))) {
					if (str.isError()) {
						args.setError(str.getErrorCode());
						return;
					} else if (!str.isBlank())
						accumulateValue(f, op, str);
				}
			} else if (arg.isArea()) {
				if (!accumulateSheetRange(f, op, arg.sheet, arg.getFirstRow(),
						arg.getFirstCol(), arg.getLastRow(),
						arg.getLastCol(), args))
					return;
			} else if (arg.isMultiRange()) {
				for (int p1 = 0; p1 < arg.multiRange.getRangeCount(); p1++) {
					CellRange2 cr2 = arg.multiRange.getRange(p1);
					if (!accumulateSheetRange(f, op,
							arg.multiRange.sourceSheet,
							cr2.firstRow(), cr2.firstCol(),
							cr2.lastRow(), cr2.lastCol(), args))
						return;
				}
			} else if (arg.isSheetRange()) {
				args.setError((short) 3);
				return;
			} else if (arg.isArrayType()) {
				Matrix array = arg.getActiveValues();
				int rows = array.getRowCount();
				int cols = array.getColumnCount();
				for (int r = 0; r < rows; r++) {
					MatrixCell[] rowCells = array.getRow(r);
					for (int c = 0; c < cols; c++) {
						MatrixCell item = rowCells[c];
						if (item.isError()) {
							args.assign(item);
							return;
						}
						accumulateValue(f, op, item);
					}
				}
			} else if (arg.isError()) {
				//    Adopt the error from the operand
				args.copyCellFrom(arg);
				return;
			} else {
				//    Number or string
				if (arg.isNumber() || op == 3)
					accumulateValue(f, op, (MatrixCell) arg);
			}
			// Operands are linked through getParent, so this walks the remaining noOfArgs
			// arguments. The first error found ends the walk, with the error kept in args.
			arg = arg.getParent();
		}
		storeStatistic(f, op, args);
	}

	/** A SUBTOTAL is being computed: cells holding a SUBTOTAL themselves are left out. */
	private boolean inSubtotal;

	/** The cell holds a formula that uses SUBTOTAL (function 344). */
	private static boolean isSubtotalCell(CellRecord cell) {
		if (!(cell instanceof FormulaCell) || ((FormulaCell) cell).state == null)
			return false;
		for (FormulaToken t = ((FormulaCell) cell).state.firstToken; t != null; t = t.next) {
			BaseFunction fn = t instanceof FuncToken ? ((FuncToken) t).function
					: t instanceof VarArgFunction ? ((VarArgFunction) t).function : null;
			if (fn != null && fn.getFuncNum() == 344)
				return true;
		}
		return false;
	}

	/** The SUBTOTAL being computed leaves out hidden rows (its op is 101 to 111). */
	private boolean visibleRowsOnly;

	private boolean accumulateSheetRange(FormulaInterpreter f, int op,
			SheetData src, int r1, int c1, int r2, int c2, CellRange value)
	{
		//   Accumulates values from a single worksheet range
	
		if (src == null)
		{
			value.setError((short) 4);
			return false;
		}
		// Both the row and the column ends are clamped to the data present, so a whole-column
		// range only visits stored cells; missing rows are skipped.
		if (r2 > src.getMaxRow())
			r2 = src.getMaxRow();
	
		RowCells cells;
		for (int row = r1; row <= r2; row++)
		{
			if (visibleRowsOnly && src.isRowHidden(row))
				continue;
			cells = src.getCellRow(row);
			if (cells != null)
			{
				int lastCol = c2;
				if (lastCol > cells.getLastCol())
					lastCol = cells.getLastCol();
				for (int col = c1; col <= lastCol; col++) {
					CellRecord str = cells.getCell(col);
					if (str != null && !(inSubtotal && isSubtotalCell(str))) {
						if (str.isError()) {
							value.setError(str.getErrorCode());
							return false;
						} else if (!str.isBlank())
							accumulateValue(f, op, str);
					}
				}
			}
		}
		return true;
	}

	private void accumulateValue(FormulaInterpreter f, int op, MatrixCell value)
	{
		double statvalue;
		if (value.isNumber())
			statvalue = value.number;
		else
		{
			// other values only count for op 3, or for ops 9 and 6 when booleans are included
			if (op != 3 && (!f.worksheet.includeBooleans || op != 9 && op != 6))
				return;
			if (value.isBoolean())
				statvalue = value.number == 0.0 ? 0.0 : 1.0;
			else
				statvalue = 0.0;
		}
	
		f.timestamp++;
		f.subtotalDeviations.add(statvalue);
		f.scratchR += statvalue;
		f.scratchS += statvalue * statvalue; //    adds to sum of squares
		f.scratchT *= statvalue; //    product
		//    Remember minimum and maximum values
		if (statvalue < f.scratchU)
			f.scratchU = statvalue;
		if (statvalue > f.scratchV)
			f.scratchV = statvalue;
	}

	private void storeStatistic(FormulaInterpreter f, int op, CellRange dest)
	{
		switch (op)
		{
			case 1:
				//    Avg
				if (f.timestamp <= 0)
					dest.setError((short) 2);
				else
					dest.setNumber(f.scratchR / f.timestamp);
				break;
			case 2:
			case 3:
				dest.setNumber(f.timestamp);
				break;
			case 4:
				// With nothing counted the starting extremes and product are never returned; the
				// result is 0 instead.
				dest.setNumber(f.timestamp > 0 ? f.scratchV : 0.0);
				break;
			case 5:
				dest.setNumber(f.timestamp > 0 ? f.scratchU : 0.0);
				break;
			case 6:
				dest.setNumber(f.timestamp > 0 ? f.scratchT : 0.0);
				break;
			// Sample figures need at least two values and population figures at least one, taken
			// from the deviations from the mean as STDEV, STDEVP, VAR and VARP take them (the running
			// sums of squares lost the last digits: SUBTOTAL(7) of 1.1, 1.2, 1.3 was 0.100000000000005)
			case 7:
			case 8:
			case 10:
			case 11:
				f.subtotalDeviations.finish(dest);
				break;
			case 9:
				//    SUM
				dest.setNumber(f.scratchR);
				break;
			default:
				break;
		}
	}

}
