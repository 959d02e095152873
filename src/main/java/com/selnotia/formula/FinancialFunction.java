/*
 * Implements the bond, coupon-date, depreciation, discount-security, annuity and month-shift
 * spreadsheet functions in one BaseFunction subclass, where a byte index picks the branch of
 * evaluate that runs. Most branches take the first argument from the interpreter's stack top and
 * reach later arguments through getParent links in call order. They validate those arguments and
 * then overwrite the first argument's cell with a number or with error code 6. Date work goes
 * through the FormulaInterpreter's shared ExcelDate buffers numberBuf0 to numberBuf6. Coupon
 * frequency and basis are parked in loopStart and loopEnd, bond-pricing state in rowCounter,
 * colCounter and scratchS, scratchT and scratchU, and the T-bill third argument in rate. Helpers
 * read and overwrite these fields, so a value left in a buffer only holds until the next helper
 * that writes the same buffer.
 */
package com.selnotia.formula;

import com.selnotia.util.ExcelDate;

public class FinancialFunction extends BaseFunction {
	/**
	 * Set by the constructor and only read here: evaluate switches on it, and a value outside 0 to
	 * 34 reaches the default branch, which computes nothing.
	 */
	byte functionIndex;
	/**
	 * Branch selectors for evaluate, 0 through 34. The no-arg constructor passes the same numbers
	 * as literals, so renumbering a constant means changing the matching literal there as well.
	 */
	private static final byte Accrint = 0;
	private static final byte Accrintm = 1;
	private static final byte Amordegrc = 2;
	private static final byte Amorlinc = 3;
	private static final byte Coupdaybs = 4;
	private static final byte Coupdays = 5;
	private static final byte Coupdaysnc = 6;
	private static final byte Coupncd = 7;
	private static final byte Coupnum = 8;
	private static final byte Couppcd = 9;
	private static final byte Cumipmt = 10;
	private static final byte Cumprinc = 11;
	private static final byte Disc = 12;
	private static final byte Duration = 13;
	private static final byte Effect = 14;
	private static final byte Intrate = 15;
	private static final byte Mduration = 16;
	private static final byte Nominal = 17;
	private static final byte Oddfprice = 18;
	private static final byte Oddfyield = 19;
	private static final byte Oddlprice = 20;
	private static final byte Oddlyield = 21;
	private static final byte Price = 22;
	private static final byte Pricedisc = 23;
	private static final byte Pricemat = 24;
	private static final byte Received = 25;
	private static final byte Tbilleq = 26;
	private static final byte Tbillprice = 27;
	private static final byte Tbillyield = 28;
	private static final byte Yield = 29;
	private static final byte Yielddisc = 30;
	private static final byte Yieldmat = 31;
	private static final byte Edate = 32;
	private static final byte Eomonth = 33;
	private static final byte YearFrac = 34;

	/**
	 * Creates one configured instance per index 0 to 34, giving each its name, token and minimum
	 * and maximum argument counts, then calls setAllRefArgs and setAllAggregate and sets flags to
	 * 4128. The local f is reused, so this body keeps no reference to earlier instances. The
	 * argument limits here must agree with the numArgs tests in evaluate: 7 arguments enables the
	 * basis read in Accrint, and 9 in Oddfprice.
	 */
	FinancialFunction() {
		FinancialFunction f = new FinancialFunction(Accrint, "Accrint", 1073742117, 6, 7);
		f.setAllRefArgs();
		f.setAllAggregate();
		f.flags = 4128;
		f = new FinancialFunction((byte) 1, "Accrintm", 1073742118, 3, 5);
		f.setAllRefArgs();
		f.setAllAggregate();
		f.flags = 4128;
		f = new FinancialFunction((byte) 2, "Amordegrc", 1073742119, 6, 7);
		f.setAllRefArgs();
		f.setAllAggregate();
		f.flags = 4128;
		f = new FinancialFunction((byte) 3, "Amorlinc", 1073742120, 6, 7);
		f.setAllRefArgs();
		f.setAllAggregate();
		f.flags = 4128;
		f = new FinancialFunction((byte) 4, "Coupdaybs", 1073742121, 3, 4);
		f.setAllRefArgs();
		f.setAllAggregate();
		f.flags = 4128;
		f = new FinancialFunction((byte) 5, "Coupdays", 1073742122, 3, 4);
		f.setAllRefArgs();
		f.setAllAggregate();
		f.flags = 4128;
		f = new FinancialFunction((byte) 6, "Coupdaysnc", 1073742123, 3, 4);
		f.setAllRefArgs();
		f.setAllAggregate();
		f.flags = 4128;
		f = new FinancialFunction((byte) 7, "Coupncd", 1073742124, 3, 4);
		f.setAllRefArgs();
		f.setAllAggregate();
		f.flags = 4128;
		f = new FinancialFunction((byte) 8, "Coupnum", 1073742125, 3, 4);
		f.setAllRefArgs();
		f.setAllAggregate();
		f.flags = 4128;
		f = new FinancialFunction((byte) 9, "Couppcd", 1073742126, 3, 4);
		f.setAllRefArgs();
		f.setAllAggregate();
		f.flags = 4128;
		f = new FinancialFunction((byte) 10, "Cumipmt", 1073742127, 6, 6);
		f.setAllRefArgs();
		f.setAllAggregate();
		f.flags = 4128;
		f = new FinancialFunction((byte) 11, "Cumprinc", 1073742128, 6, 6);
		f.setAllRefArgs();
		f.setAllAggregate();
		f.flags = 4128;
		f = new FinancialFunction((byte) 12, "Disc", 1073742129, 4, 5);
		f.setAllRefArgs();
		f.setAllAggregate();
		f.flags = 4128;
		f = new FinancialFunction((byte) 13, "Duration", 1073742132, 5, 6);
		f.setAllRefArgs();
		f.setAllAggregate();
		f.flags = 4128;
		f = new FinancialFunction((byte) 14, "Effect", 1073742133, 2, 2);
		f.setAllRefArgs();
		f.setAllAggregate();
		f.flags = 4128;
		f = new FinancialFunction((byte) 15, "Intrate", 1073742135, 4, 5);
		f.setAllRefArgs();
		f.setAllAggregate();
		f.flags = 4128;
		f = new FinancialFunction((byte) 16, "Mduration", 1073742136, 5, 6);
		f.setAllRefArgs();
		f.setAllAggregate();
		f.flags = 4128;
		f = new FinancialFunction((byte) 17, "Nominal", 1073742137, 2, 2);
		f.setAllRefArgs();
		f.setAllAggregate();
		f.flags = 4128;
		f = new FinancialFunction((byte) 18, "Oddfprice", 1073742138, 8, 9);
		f.setAllRefArgs();
		f.setAllAggregate();
		f.flags = 4128;
		f = new FinancialFunction((byte) 19, "Oddfyield", 1073742139, 8, 9);
		f.setAllRefArgs();
		f.setAllAggregate();
		f.flags = 4128;
		f = new FinancialFunction((byte) 20, "Oddlprice", 1073742140, 7, 8);
		f.setAllRefArgs();
		f.setAllAggregate();
		f.flags = 4128;
		f = new FinancialFunction((byte) 21, "Oddlyield", 1073742141, 7, 8);
		f.setAllRefArgs();
		f.setAllAggregate();
		f.flags = 4128;
		f = new FinancialFunction((byte) 22, "Price", 1073742142, 6, 7);
		f.setAllRefArgs();
		f.setAllAggregate();
		f.flags = 4128;
		f = new FinancialFunction((byte) 23, "Pricedisc", 1073742143, 4, 5);
		f.setAllRefArgs();
		f.setAllAggregate();
		f.flags = 4128;
		f = new FinancialFunction((byte) 24, "Pricemat", 1073742144, 5, 6);
		f.setAllRefArgs();
		f.setAllAggregate();
		f.flags = 4128;
		f = new FinancialFunction((byte) 25, "Received", 1073742145, 4, 5);
		f.setAllRefArgs();
		f.setAllAggregate();
		f.flags = 4128;
		f = new FinancialFunction((byte) 26, "Tbilleq", 1073742146, 3, 3);
		f.setAllRefArgs();
		f.setAllAggregate();
		f.flags = 4128;
		f = new FinancialFunction((byte) 27, "Tbillprice", 1073742147, 3, 3);
		f.setAllRefArgs();
		f.setAllAggregate();
		f.flags = 4128;
		f = new FinancialFunction((byte) 28, "Tbillyield", 1073742148, 3, 3);
		f.setAllRefArgs();
		f.setAllAggregate();
		f.flags = 4128;
		f = new FinancialFunction((byte) 29, "Yield", 1073742151, 6, 7);
		f.setAllRefArgs();
		f.setAllAggregate();
		f.flags = 4128;
		f = new FinancialFunction((byte) 30, "Yielddisc", 1073742152, 4, 5);
		f.setAllRefArgs();
		f.setAllAggregate();
		f.flags = 4128;
		f = new FinancialFunction((byte) 31, "Yieldmat", 1073742153, 5, 6);
		f.setAllRefArgs();
		f.setAllAggregate();
		f.flags = 4128;
		f = new FinancialFunction((byte) 32, "Edate", 1073742072, 2, 2);
		f.setAllRefArgs();
		f.setAllAggregate();
		f.flags = 4128;
		f = new FinancialFunction((byte) 33, "Eomonth", 1073742073, 2, 2);
		f.setAllRefArgs();
		f.setAllAggregate();
		f.flags = 4128;
		f = new FinancialFunction((byte) 34, "YearFrac", 1073742076, 2, 3);
		f.setAllRefArgs();
		f.setAllAggregate();
		f.flags = 4128;
	}

	/**
	 * Hands the name, token and argument limits to BaseFunction together with the fixed values
	 * true, 255 and -1, and stores the index that evaluate dispatches on.
	 */
	public FinancialFunction(byte index, String name, int token, int minArgs, int maxArgs) {
		super(name, token, true, 255, minArgs, maxArgs, (short) -1);
		functionIndex = index;
	}

	/**
	 * Dispatches on functionIndex. Each branch reads the top stack cell as the first argument,
	 * walks later arguments with getParent, and writes its result into that first cell. A branch
	 * returns without writing when hasArguments or a checking helper returns false.
	 */
	@Override
	public void evaluate(FormulaInterpreter ip, int numArgs) {
		// set for CUMPRINC, which shares the CUMIPMT code
		int cumulativePrincipal = 0;
		switch (functionIndex) {
			case Accrint: {
				// Only four arguments are passed to hasArguments here. Par, frequency and basis
				// are evaluated below as they are read, which lets an empty par keep the 1000
				// default.
				if (!ip.hasArguments(4))
					break;
				CellRange result = ip.getStackTop();
				int issue = (int) result.getNumber();
				CellRange arg = result.getParent();
				int firstInterest = (int) arg.getNumber();
				arg = arg.getParent();
				int settlement = (int) arg.getNumber();
				// numberBuf1 takes the issue date, numberBuf3 the first interest date and
				// numberBuf2 the settlement date, and issue must come before settlement.
				if (ip.numberBuf1.fillDateFromSerialDefault(issue, 0) && ip.numberBuf3.fillDateFromSerialDefault(firstInterest, 0) && ip.numberBuf2.fillDateFromSerialDefault(settlement, 0) && issue < settlement) {
					arg = arg.getParent();
					double couponRate = arg.getNumber();
					double money = 1000.0D;
					arg = arg.getParent();
					// An empty par keeps 1000. A failed evaluation of par, frequency or basis
					// hands control to setErrorFrom and ends the branch.
					if (!arg.isEmpty())
					{
						if(!arg.evaluate(ip))
						{
							ip.setErrorFrom(numArgs);
							break;
						}
						money = arg.getNumber();
					}
					arg = arg.getParent();
					if(!arg.evaluate(ip))
					{
						ip.setErrorFrom(numArgs);
						break;
					}
					int paymentsPerYear = (int) arg.getNumber();
					int basis = 0;
					if (numArgs == 7) {
						arg = arg.getParent();
						if(!arg.evaluate(ip))
						{
							ip.setErrorFrom(numArgs);
							break;
						}
						basis = (int) arg.getNumber();
					}
					// Requires a positive rate and par, a basis from 0 to 4, and a frequency of 1,
					// 2 or 4.
					if (!(couponRate <= 0.0D) && !(money <= 0.0D) && basis >= 0 && basis <= 4 && (paymentsPerYear == 1 || paymentsPerYear == 2 || paymentsPerYear == 4)) {
						// numberBuf4 is the schedule anchor passed as maturity to the coupon
						// helpers. When the first interest date lies after settlement, it is used
						// directly. Otherwise the anchor takes its month and day one year after
						// the settlement year, and Feb 29 becomes Feb 28 in a non-leap year: a
						// first interest date of 29 Feb 2020 with settlement in 2021 anchors on 28
						// Feb 2022.
						if (ip.numberBuf3.serial > ip.numberBuf2.serial) {
							ip.numberBuf4.fillDateFromSerialDefault((int) ip.numberBuf3.serial, 0);
						} else {
							ip.numberBuf4.year = (short) (ip.numberBuf2.year + 1);
							ip.numberBuf4.month = ip.numberBuf3.month;
							ip.numberBuf4.day = ip.numberBuf3.day;
							if (!ExcelDate.isLeapYear(ip.numberBuf4.year) && ip.numberBuf4.month == 2 && ip.numberBuf4.day == 29) {
								ip.numberBuf4.day = (short) (ip.numberBuf4.day - 1);
							}
							ip.numberBuf4.normalize();
						}
						double fraction = 0.0D;
						// Walks the coupon periods from the issue date, adding for each one the
						// share of the period from the current date to the next coupon.
						// advanceToNextCoupon writes into numberBuf6, and the swap makes that
						// coupon the new numberBuf1. The swap exchanges the FormulaInterpreter's
						// fields themselves, so after the loop the two buffers have traded
						// objects.
						while (ip.numberBuf1.serial < ip.numberBuf2.serial) {
							fraction += (daysToNextCoupon(ip.numberBuf1, ip.numberBuf4, paymentsPerYear, basis, ip.numberBuf0) / daysInCouponPeriod(ip.numberBuf1, ip.numberBuf4, paymentsPerYear, basis, ip.numberBuf0));
							advanceToNextCoupon(ip.numberBuf1, ip.numberBuf4, paymentsPerYear, basis, ip.numberBuf6);
							ExcelDate tmp = ip.numberBuf6;
							ip.numberBuf6 = ip.numberBuf1;
							ip.numberBuf1 = tmp;
						}
						// When the last step went past settlement, the share from settlement to
						// that coupon was counted in excess and is taken off again, which leaves
						// only the part accrued up to settlement.
						if (ip.numberBuf1.serial > ip.numberBuf2.serial) {
							fraction -= (daysToNextCoupon(ip.numberBuf2, ip.numberBuf4, paymentsPerYear, basis, ip.numberBuf0) / daysInCouponPeriod(ip.numberBuf2, ip.numberBuf4, paymentsPerYear, basis, ip.numberBuf0));
						}
						// Accrued interest is par times rate times the periods accrued, divided by
						// frequency. Par 1000, rate 0.1, frequency 2 and 1.5 periods give 1000 ×
						// 0.1 × 1.5 / 2 = 75.
						result.setNumber(money * couponRate * fraction / paymentsPerYear);
						break;
					}
				}
				// Reached by an invalid date, an issue not before settlement, or a failed range
				// test.
				result.setError((short) 6);
				break;
			}
			case Accrintm: {
				if (!ip.hasArguments(3))
					break;
				CellRange result = ip.getStackTop();
				int issue = (int) result.getNumber();
				CellRange arg = result.getParent();
				int settlement = (int) arg.getNumber();
				// The issue date goes to numberBuf1 and settlement to numberBuf2. Par and basis
				// are optional and are read only when numArgs exceeds 3 and 4.
				if (ip.numberBuf1.fillDateFromSerialDefault(issue, 0) && ip.numberBuf2.fillDateFromSerialDefault(settlement, 0) && issue < settlement) {
					arg = arg.getParent();
					double couponRate = arg.getNumber();
					double money = 1000.0D;
					int basis = 0;
					if (numArgs > 3) {
						arg = arg.getParent();
						if (!arg.isEmpty())
						{
							if(!arg.evaluate(ip))
							{
								ip.setErrorFrom(numArgs);
								break;
							}
							money = arg.getNumber();
						}
						if (numArgs > 4) {
							arg = arg.getParent();
							if(!arg.evaluate(ip))
							{
								ip.setErrorFrom(numArgs);
								break;
							}
							basis = (int) arg.getNumber();
						}
					}
					if (couponRate <= 0.0D || money <= 0.0D || basis < 0 || basis > 4) {
						result.setError((short) 6);
						break;
					}
					// Interest accrued to maturity in one piece: par 1000, rate 0.05 and a year
					// fraction of 0.5 give 25.
					result.setNumber(money * couponRate * yearFraction(basis, ip.numberBuf1, ip.numberBuf2, ip.numberBuf0));
					break;
				}
				result.setError((short) 6);
				break;
			}
			case Amordegrc: {
				if (!ip.hasArguments(numArgs))
					break;
				CellRange result = ip.getStackTop();
				double assetCost = result.getNumber();
				CellRange arg = result.getParent();
				int purchased = (int) arg.getNumber();
				arg = arg.getParent();
				int firstPeriod = (int) arg.getNumber();
				arg = arg.getParent();
				double salvageValue = arg.getNumber();
				arg = arg.getParent();
				int period = (int) arg.getNumber();
				arg = arg.getParent();
				double rate = arg.getNumber();
				// The asset life in years implied by the rate: rate 0.25 gives 4.
				double interval = 1.0D / rate;
				// Basis is kept in loopEnd and defaults to 0 when only six arguments are given.
				ip.loopEnd = numArgs != 7 ? 0 : (int) arg.getParent().getNumber();
				// Basis 2 is rejected, and purchase must come before the end of the first period.
				// The life test accepts 1/rate between 3 and 4 inclusive, or at least 5, so rate
				// 0.22 (a life of about 4.55) fails.
				if (ip.numberBuf2.fillDateFromSerialDefault(purchased, 0) && ip.numberBuf4.fillDateFromSerialDefault(firstPeriod, 0) && period >= 0 && !(rate < 0.0D) && !(salvageValue < 0.0D) && !(assetCost <= 0.0D) && ip.loopEnd >= 0 && ip.loopEnd != 2 && ip.loopEnd <= 4 && (!(interval < 3.0D) && !(interval > 4.0D) || !(interval < 5.0D)) && purchased < firstPeriod) {
					// Degressive coefficient from the life: 1.5 up to 4 years, 2.0 above 4 and up
					// to 6 years, 2.5 above 6 years.
					double depreciationCoefficient = interval > 4.0D ? interval > 6.0D ? 2.5D : 2.0D : 1.5D;
					double leftover = 0.0D;
					double yearFraction = yearFraction(ip.loopEnd, ip.numberBuf2, ip.numberBuf4, ip.numberBuf0);
					// Under basis 1 the first-period fraction is recomputed as the actual days
					// from purchase to the end of the first period, over the length of the
					// purchase year.
					if (ip.loopEnd == 1) {
						yearFraction = (firstPeriod - purchased) / (ExcelDate.isLeapYear(ip.numberBuf2.year) ? 366.0D : 365.0D);
					}
					// Truncated life. Periods countPeriods - 1 and countPeriods take half of the
					// remaining value and then all of it, instead of using the rate formula.
					int countPeriods = (int) interval;
					int i = 0;
					double depreciation;
					// assetCost is reduced on every pass, so it holds the remaining book value.
					// Example: cost 2400 with salvage below it, rate 0.15 (life 6.67, coefficient
					// 2.5, countPeriods 6) and first fraction 0.5 give period 0 a charge of 2400 ×
					// 0.15 × 0.5 × 2.5 = 450, leaving 1950.
					while (true) {
						double freeCash = assetCost * rate * (i != 0 ? 1.0D : yearFraction) * depreciationCoefficient;
						if (i == countPeriods - 1)
							freeCash = 0.5D * assetCost;
						else if (i == countPeriods)
							freeCash = assetCost;
						// Each charge is rounded to a whole amount before it is subtracted.
						depreciation = Math.round(freeCash);
						// Once the remaining value is below salvage, the requested period gets 0
						// and the loop stops. The remaining value only ever falls, so any later
						// period also yields 0.
						if (assetCost < salvageValue) {
							depreciation = 0.0D;
							break;
						}
						assetCost -= depreciation;
						// Stops after computing the requested period, and that period's charge is
						// returned.
						if (i == period)
							break;
						i++;
					}
					result.setNumber(depreciation);
					break;
				}
				result.setError((short) 6);
				break;
			}
			case Amorlinc: {
				if (!ip.hasArguments(numArgs))
					break;
				CellRange result = ip.getStackTop();
				double assetCost = result.getNumber();
				CellRange arg = result.getParent();
				int purchased = (int) arg.getNumber();
				arg = arg.getParent();
				int firstPeriod = (int) arg.getNumber();
				arg = arg.getParent();
				double salvageValue = arg.getNumber();
				arg = arg.getParent();
				int period = (int) arg.getNumber();
				arg = arg.getParent();
				double rate = arg.getNumber();
				ip.loopEnd = numArgs != 7 ? 0 : (int) arg.getParent().getNumber();
				// Same checks as Amordegrc, without the life test.
				if (ip.numberBuf2.fillDateFromSerialDefault(purchased, 0) && ip.numberBuf4.fillDateFromSerialDefault(firstPeriod, 0) && period >= 0 && !(rate < 0.0D) && !(salvageValue < 0.0D) && !(assetCost <= 0.0D) && ip.loopEnd >= 0 && ip.loopEnd != 2 && ip.loopEnd <= 4 && purchased < firstPeriod) {
					double leftover = 0.0D;
					double bookValue = assetCost;
					double yearFraction = yearFraction(ip.loopEnd, ip.numberBuf2, ip.numberBuf4, ip.numberBuf0);
					if (ip.loopEnd == 1) {
						yearFraction = (firstPeriod - purchased) / (ExcelDate.isLeapYear(ip.numberBuf2.year) ? 366.0D : 365.0D);
					}
					int i = 0;
					double depreciation;
					// Linear charge: each full period costs assetCost × rate, because assetCost is
					// never reduced and only bookValue falls. With cost 2400, rate 0.15 and first
					// fraction 0.5, period 0 charges 180 and period 1 charges 360, leaving a book
					// value of 1860.
					while (true) {
						depreciation = assetCost * rate * (i != 0 ? 1.0D : yearFraction);
						bookValue -= depreciation;
						// A charge that would cross salvage is cut by the shortfall, so the book
						// value lands exactly at salvage. The next charge then nets to 0, is
						// clamped, and ends the loop.
						if (bookValue < salvageValue)
							depreciation -= salvageValue - bookValue;
						if (depreciation <= 0.0D) {
							depreciation = 0.0D;
							break;
						}
						if (i == period)
							break;
						i++;
					}
					result.setNumber(depreciation);
					break;
				}
				result.setError((short) 6);
				break;
			}
			case Coupdaybs: {
				// checkDateArgs leaves settlement in numberBuf2, maturity in numberBuf4, frequency
				// in loopStart and basis in loopEnd for this branch and the five coupon branches
				// after it, or it returns false.
				if (!checkDateArgs(ip, numArgs))
					break;
				CellRange arg = ip.getStackTop();
				// Days from the previous coupon date to settlement, with numberBuf0 as scratch.
				arg.setNumber(daysSincePrevCoupon(ip.numberBuf2, ip.numberBuf4, ip.loopStart, ip.loopEnd, ip.numberBuf0));
				break;
			}
			case Coupdays: {
				if (!checkDateArgs(ip, numArgs))
					break;
				CellRange arg = ip.getStackTop();
				arg.setNumber(daysInCouponPeriod(ip.numberBuf2, ip.numberBuf4, ip.loopStart, ip.loopEnd, ip.numberBuf0));
				break;
			}
			case Coupdaysnc: {
				if (!checkDateArgs(ip, numArgs))
					break;
				CellRange arg = ip.getStackTop();
				arg.setNumber(daysToNextCoupon(ip.numberBuf2, ip.numberBuf4, ip.loopStart, ip.loopEnd, ip.numberBuf0));
				break;
			}
			case Coupncd: {
				if (!checkDateArgs(ip, numArgs))
					break;
				CellRange arg = ip.getStackTop();
				// The next coupon date is built in numberBuf0, and its serial becomes the result.
				if (advanceToNextCoupon(ip.numberBuf2, ip.numberBuf4, ip.loopStart, ip.loopEnd, ip.numberBuf0)) {
					arg.setNumber(ip.numberBuf0.serial);
				} else {
					arg.setError((short) 6);
				}
				break;
			}
			case Coupnum: {
				if (!checkDateArgs(ip, numArgs))
					break;
				CellRange arg = ip.getStackTop();
				// Whole coupon periods from the previous coupon date to maturity, as couponCount
				// computes them.
				arg.setNumber(couponCount(ip.numberBuf2, ip.numberBuf4, ip.loopStart, ip.loopEnd, ip.numberBuf0));
				break;
			}
			case Couppcd: {
				if (!checkDateArgs(ip, numArgs))
					break;
				CellRange arg = ip.getStackTop();
				// retreatToPrevCoupon leaves the previous coupon date in numberBuf0.
				if (retreatToPrevCoupon(ip.numberBuf2, ip.numberBuf4, ip.loopStart, ip.loopEnd, ip.numberBuf0)) {
					arg.setNumber(ip.numberBuf0.serial);
				} else {
					arg.setError((short) 6);
				}
				break;
			}
			// Falls through with the flag set. Both functions run the same amortization loop and
			// differ only in which part of each payment is summed.
			case Cumprinc:
				cumulativePrincipal = 1;
			case Cumipmt: {
				if (!ip.hasArguments(numArgs))
					break;
				CellRange result = ip.getStackTop();
				double rate = result.getNumber();
				CellRange arg = result.getParent();
				int periods = (int) arg.getNumber();
				arg = arg.getParent();
				double present = arg.getNumber();
				arg = arg.getParent();
				int startPeriod = (int) arg.getNumber();
				arg = arg.getParent();
				int endPeriod = (int) arg.getNumber();
				arg = arg.getParent();
				int payPeriod = (int) arg.getNumber();
				// Requires a positive rate, present value and period count, a type of 0 or 1, and
				// 1 ≤ start ≤ end ≤ periods.
				if (rate <= 0.0D || present <= 0.0D || periods <= 0 || payPeriod != 0 && payPeriod != 1 || startPeriod < 1 || endPeriod < startPeriod || endPeriod > periods) {
					result.setError((short) 6);
					break;
				}
				// The value fillSchedule leaves in result.number is used as the payment for every
				// period, and any error it sets is left in place.
				DayCounter.fillSchedule(result, rate, periods, present, null, (payPeriod == 1));
				if (result.isError())
					break;
				double paymentDue = result.number;
				double cumAmount = 0.0D;
				// Amortizes from period 1 even when summing starts later, because each period's
				// interest depends on the balance left by all earlier periods. Interest is
				// -balance × rate, or zero in period 1 when paid at the start; principal is the
				// payment minus interest, and the balance grows by the principal. A payment of
				// -100 on 1000 at 0.01 gives interest -10, principal -90 and a balance of 910.
				for (int period = 1; period <= endPeriod; period++) {
					double paymentAmount = (payPeriod == 1 && period == 1) ? 0.0D : (-present * rate);
					double payment = paymentDue - paymentAmount;
					present += payment;
					if (period < startPeriod)
						continue;
					// Cumprinc sums principal and Cumipmt sums interest, from start through end
					// inclusive.
					if (cumulativePrincipal != 0) {
						cumAmount += payment;
						continue;
					}
					cumAmount += paymentAmount;
				}
				result.setNumber(cumAmount);
				break;
			}
			case Disc: {
				if (!ip.hasArguments(numArgs))
					break;
				CellRange result = ip.getStackTop();
				int settlement = (int) result.getNumber();
				CellRange arg = result.getParent();
				int maturity = (int) arg.getNumber();
				arg = arg.getParent();
				double price = arg.getNumber();
				arg = arg.getParent();
				double redemption = arg.getNumber();
				int basis = 0;
				if (numArgs == 5) {
					arg = arg.getParent();
					basis = (int) arg.getNumber();
				}
				if (ip.numberBuf2.fillDateFromSerialDefault(settlement, 0) && ip.numberBuf4.fillDateFromSerialDefault(maturity, 0) && !(price <= 0.0D) && !(redemption <= 0.0D) && basis >= 0 && basis <= 4 && settlement < maturity) {
					// Discount rate: (redemption - price) over redemption × year fraction. Price
					// 97, redemption 100 and half a year give 3 / 50 = 0.06.
					result.setNumber((redemption - price) / (redemption * yearFraction(basis, ip.numberBuf2, ip.numberBuf4, ip.numberBuf0)));
					break;
				}
				result.setError((short) 6);
				break;
			}
			// Both functions compute (redemption - price) / (price × year fraction), which differs
			// from Disc only in dividing by price: 97, 100 and half a year give 3 / 48.5 ≈ 0.0619.
			case Intrate:
			case Yielddisc: {
				if (!ip.hasArguments(numArgs))
					break;
				CellRange result = ip.getStackTop();
				int settlement = (int) result.getNumber();
				CellRange arg = result.getParent();
				int maturity = (int) arg.getNumber();
				arg = arg.getParent();
				double price = arg.getNumber();
				arg = arg.getParent();
				double redemption = arg.getNumber();
				int basis = 0;
				if (numArgs == 5) {
					arg = arg.getParent();
					basis = (int) arg.getNumber();
				}
				if (ip.numberBuf2.fillDateFromSerialDefault(settlement, 0) && ip.numberBuf4.fillDateFromSerialDefault(maturity, 0) && !(price <= 0.0D) && !(redemption <= 0.0D) && basis >= 0 && basis <= 4 && settlement < maturity) {
					result.setNumber((redemption - price) / (price * yearFraction(basis, ip.numberBuf2, ip.numberBuf4, ip.numberBuf0)));
					break;
				}
				result.setError((short) 6);
				break;
			}
			case Duration:
			case Mduration: {
				if (!ip.hasArguments(numArgs))
					break;
				CellRange result = ip.getStackTop();
				int settlement = (int) result.getNumber();
				CellRange arg = result.getParent();
				int maturity = (int) arg.getNumber();
				arg = arg.getParent();
				double coupon = arg.getNumber();
				arg = arg.getParent();
				double yieldRate = arg.getNumber();
				arg = arg.getParent();
				// Frequency goes to loopStart and basis to loopEnd, because macaulayDuration and
				// the coupon helpers read them from the FormulaInterpreter.
				ip.loopStart = (int) arg.getNumber();
				ip.loopEnd = 0;
				if (numArgs == 6) {
					arg = arg.getParent();
					ip.loopEnd = (int) arg.getNumber();
				}
				if (ip.numberBuf2.fillDateFromSerialDefault(settlement, 0) && ip.numberBuf4.fillDateFromSerialDefault(maturity, 0) && !(coupon < 0.0D) && !(yieldRate < 0.0D) && (ip.loopStart == 1 || ip.loopStart == 2 || ip.loopStart == 4) && ip.loopEnd >= 0 && ip.loopEnd <= 4 && settlement < maturity) {
					double durationSum = macaulayDuration(ip, coupon, yieldRate);
					// Modified duration divides by one plus the yield per period. A duration of
					// 4.0 years at a yield of 0.08 paid twice a year becomes 4 / 1.04 ≈ 3.846.
					if (functionIndex == Mduration)
						durationSum /= 1.0D + yieldRate / ip.loopStart;
					result.setNumber(durationSum);
					break;
				}
				result.setError((short) 6);
				break;
			}
			case Effect: {
				if (!ip.hasArguments(2))
					break;
				CellRange result = ip.getStackTop();
				double nominalRate = result.getNumber();
				// The compounding count is truncated to an int, so 12.7 counts as 12.
				int n = (int) result.getParent().getNumber();
				if (nominalRate <= 0.0D || n < 1) {
					result.setError((short) 6);
					break;
				}
				// Computes (1 + r/n)^n - 1: 0.12 compounded 12 times gives 1.01^12 - 1 ≈ 0.1268.
				result.setNumber(Math.pow(1.0D + nominalRate / n, n) - 1.0D);
				break;
			}
			case Nominal: {
				if (!ip.hasArguments(2))
					break;
				CellRange result = ip.getStackTop();
				double effectRate = result.getNumber();
				double npery = result.getParent().getNumber();
				// Truncates npery to a whole number only while it is positive and fits a long, so
				// 2.9 becomes 2. Larger or non-positive values go to the range test unchanged.
				if (npery < 9.223372036854776E18D && npery > 0.0D) {
					npery = (long) npery;
				}
				if (effectRate <= 0.0D || npery < 1.0D) {
					result.setError((short) 6);
					break;
				}
				// Inverse of Effect: 0.1268 with 12 periods gives 12 × (1.1268^(1/12) - 1) ≈ 0.12.
				result.setNumber(npery * (Math.pow(effectRate + 1.0D, 1.0D / npery) - 1.0D));
				break;
			}
			case Pricedisc: {
				if (!ip.hasArguments(numArgs))
					break;
				CellRange result = ip.getStackTop();
				int settlement = (int) result.getNumber();
				CellRange arg = result.getParent();
				int maturity = (int) arg.getNumber();
				arg = arg.getParent();
				double rate = arg.getNumber();
				arg = arg.getParent();
				double redemption = arg.getNumber();
				int basis = 0;
				if (numArgs == 5) {
					arg = arg.getParent();
					basis = (int) arg.getNumber();
				}
				if (ip.numberBuf2.fillDateFromSerialDefault(settlement, 0) && ip.numberBuf4.fillDateFromSerialDefault(maturity, 0) && !(rate <= 0.0D) && !(redemption <= 0.0D) && basis >= 0 && basis <= 4 && settlement < maturity) {
					// Redemption less the discount for the holding time: 100 - 0.05 × 100 × 0.5 =
					// 97.5.
					result.setNumber(redemption - rate * redemption * yearFraction(basis, ip.numberBuf2, ip.numberBuf4, ip.numberBuf0));
					break;
				}
				result.setError((short) 6);
				break;
			}
			case Price: {
				if (!ip.hasArguments(numArgs))
					break;
				CellRange result = ip.getStackTop();
				int settlement = (int) result.getNumber();
				CellRange arg = result.getParent();
				int maturity = (int) arg.getNumber();
				arg = arg.getParent();
				double rate = arg.getNumber();
				arg = arg.getParent();
				double yieldRate = arg.getNumber();
				arg = arg.getParent();
				double redemption = arg.getNumber();
				arg = arg.getParent();
				// Frequency in loopStart and basis in loopEnd feed setupCouponState and
				// bondPriceAtRate.
				ip.loopStart = (int) arg.getNumber();
				ip.loopEnd = 0;
				if (numArgs == 7) {
					arg = arg.getParent();
					ip.loopEnd = (int) arg.getNumber();
				}
				if (ip.numberBuf2.fillDateFromSerialDefault(settlement, 0) && ip.numberBuf4.fillDateFromSerialDefault(maturity, 0) && !(rate < 0.0D) && !(yieldRate < 0.0D) && !(redemption <= 0.0D) && (ip.loopStart == 1 || ip.loopStart == 2 || ip.loopStart == 4) && ip.loopEnd >= 0 && ip.loopEnd <= 4 && settlement < maturity) {
					// Mode 0 prepares a regular bond, storing the remaining coupon count and the
					// period fractions on the FormulaInterpreter for the pricing call.
					if (setupCouponState(ip, 0)) {
						result.setNumber(bondPriceAtRate(ip, rate, yieldRate, redemption, 0));
						break;
					}
					result.setError((short) 6);
					break;
				}
				result.setError((short) 6);
				break;
			}
			case Pricemat: {
				if (!ip.hasArguments(numArgs))
					break;
				CellRange result = ip.getStackTop();
				int settlement = (int) result.getNumber();
				CellRange arg = result.getParent();
				int maturity = (int) arg.getNumber();
				arg = arg.getParent();
				int issue = (int) arg.getNumber();
				arg = arg.getParent();
				double rate = arg.getNumber();
				arg = arg.getParent();
				double yieldRate = arg.getNumber();
				int basis = 0;
				if (numArgs == 6) {
					arg = arg.getParent();
					basis = (int) arg.getNumber();
				}
				if (ip.numberBuf2.fillDateFromSerialDefault(settlement, 0) && ip.numberBuf4.fillDateFromSerialDefault(maturity, 0) && ip.numberBuf1.fillDateFromSerialDefault(issue, 0) && !(rate < 0.0D) && !(yieldRate < 0.0D) && basis >= 0 && basis <= 4 && settlement < maturity) {
					double settleToMaturity = yearFraction(basis, ip.numberBuf2, ip.numberBuf4, ip.numberBuf0);
					// Takes 100 plus the interest from issue to maturity, discounts it to
					// settlement by simple interest at the yield, and subtracts the interest
					// accrued from issue to settlement. Issue is not checked against settlement;
					// yearFraction reorders its two dates in place when they arrive reversed.
					result.setNumber((100.0D + yearFraction(basis, ip.numberBuf1, ip.numberBuf4, ip.numberBuf0) * rate * 100.0D) / (1.0D + settleToMaturity * yieldRate) - yearFraction(basis, ip.numberBuf1, ip.numberBuf2, ip.numberBuf0) * rate * 100.0D);
					break;
				}
				result.setError((short) 6);
				break;
			}
			case Received: {
				if (!ip.hasArguments(numArgs))
					break;
				CellRange result = ip.getStackTop();
				int settlement = (int) result.getNumber();
				CellRange arg = result.getParent();
				int maturity = (int) arg.getNumber();
				arg = arg.getParent();
				double investment = arg.getNumber();
				arg = arg.getParent();
				double rate = arg.getNumber();
				int basis = 0;
				if (numArgs == 5) {
					arg = arg.getParent();
					basis = (int) arg.getNumber();
				}
				if (ip.numberBuf2.fillDateFromSerialDefault(settlement, 0) && ip.numberBuf4.fillDateFromSerialDefault(maturity, 0) && !(investment <= 0.0D) && !(rate <= 0.0D) && basis >= 0 && basis <= 4 && settlement < maturity) {
					// Amount received at maturity for a discounted investment: 1000 / (1 - 0.05 ×
					// 0.5) ≈ 1025.64.
					result.setNumber(investment / (1.0D - rate * yearFraction(basis, ip.numberBuf2, ip.numberBuf4, ip.numberBuf0)));
					break;
				}
				result.setError((short) 6);
				break;
			}
			case Tbillprice: {
				// checkSettlementDates stores the third argument in the FormulaInterpreter's rate
				// field. For Tbillprice and Tbilleq that argument is the discount rate; for
				// Tbillyield it is the price.
				if (!checkSettlementDates(ip, ip.numberBuf2, ip.numberBuf4, ip.numberBuf0))
					break;
				CellRange arg = ip.getStackTop();
				// Actual days over a 360-day year: a discount of 0.09 over 180 days gives 100 × (1
				// - 0.045) = 95.5.
				arg.setNumber(100.0D * (1.0D - ip.rate * (ip.numberBuf4.serial - ip.numberBuf2.serial) / 360.0D));
				break;
			}
			case Tbillyield: {
				if (!checkSettlementDates(ip, ip.numberBuf2, ip.numberBuf4, ip.numberBuf0))
					break;
				CellRange arg = ip.getStackTop();
				// checkSettlementDates accepts equal dates, which would mean dividing by zero days
				// here, so this branch rejects them itself.
				if (ip.numberBuf4.serial <= ip.numberBuf2.serial) {
					arg.setError((short) 6);
					break;
				}
				// Gain per 100 over price, scaled to a 360-day year: a price of 98 over 180 days
				// gives 2 / 98 × 2 ≈ 0.0408.
				arg.setNumber((100.0D - ip.rate) / ip.rate * (360.0D / (ip.numberBuf4.serial - ip.numberBuf2.serial)));
				break;
			}
			case Tbilleq: {
				if (!checkSettlementDates(ip, ip.numberBuf2, ip.numberBuf4, ip.numberBuf0))
					break;
				CellRange arg = ip.getStackTop();
				// Bond-equivalent yield: a discount of 0.09 over 180 days gives 32.85 / (360 -
				// 16.2) ≈ 0.0956.
				arg.setNumber(365.0D * ip.rate / (360.0D - ip.rate * (ip.numberBuf4.serial - ip.numberBuf2.serial)));
				break;
			}
			case Yield: {
				if (!ip.hasArguments(numArgs))
					break;
				CellRange result = ip.getStackTop();
				int settlement = (int) result.getNumber();
				CellRange arg = result.getParent();
				int maturity = (int) arg.getNumber();
				arg = arg.getParent();
				double rate = arg.getNumber();
				arg = arg.getParent();
				double settPrice = arg.getNumber();
				arg = arg.getParent();
				double redeemVal = arg.getNumber();
				arg = arg.getParent();
				// Frequency and basis go to loopStart and loopEnd, as in Price.
				ip.loopStart = (int) arg.getNumber();
				ip.loopEnd = 0;
				if (numArgs == 7) {
					arg = arg.getParent();
					ip.loopEnd = (int) arg.getNumber();
				}
				if (ip.numberBuf2.fillDateFromSerialDefault(settlement, 0) && ip.numberBuf4.fillDateFromSerialDefault(maturity, 0) && !(rate < 0.0D) && !(settPrice <= 0.0D) && !(redeemVal <= 0.0D) && (ip.loopStart == 1 || ip.loopStart == 2 || ip.loopStart == 4) && ip.loopEnd >= 0 && ip.loopEnd <= 4 && settlement < maturity) {
					// The price argument is the target that solveYieldRate matches by adjusting
					// the yield.
					if (setupCouponState(ip, 0)) {
						result.setNumber(solveYieldRate(ip, rate, settPrice, redeemVal, 0));
						break;
					}
					result.setError((short) 6);
					break;
				}
				result.setError((short) 6);
				break;
			}
			case Yieldmat: {
				if (!ip.hasArguments(numArgs))
					break;
				CellRange result = ip.getStackTop();
				int settlement = (int) result.getNumber();
				CellRange arg = result.getParent();
				int maturity = (int) arg.getNumber();
				arg = arg.getParent();
				int issue = (int) arg.getNumber();
				arg = arg.getParent();
				double rate = arg.getNumber();
				arg = arg.getParent();
				double yieldPrice = arg.getNumber();
				int basis = 0;
				if (numArgs == 6) {
					arg = arg.getParent();
					basis = (int) arg.getNumber();
				}
				if (ip.numberBuf2.fillDateFromSerialDefault(settlement, 0) && ip.numberBuf4.fillDateFromSerialDefault(maturity, 0) && ip.numberBuf1.fillDateFromSerialDefault(issue, 0) && !(rate < 0.0D) && !(yieldPrice <= 0.0D) && basis >= 0 && basis <= 4 && issue < settlement && settlement < maturity) {
					// daysFromIssueToSettle holds the year fraction from issue to maturity, and
					// daysFromIssueToAccrue the fraction from issue to settlement. Their
					// difference is the span from settlement to maturity.
					double daysFromIssueToSettle = yearFraction(basis, ip.numberBuf1, ip.numberBuf4, ip.numberBuf0);
					double daysFromIssueToAccrue = yearFraction(basis, ip.numberBuf1, ip.numberBuf2, ip.numberBuf0);
					// Example: rate 0.06, fractions 1 and 0.5 and price 100 give (106 / 103 - 1) /
					// 0.5 ≈ 0.0583.
					result.setNumber(1.0D / (daysFromIssueToSettle - daysFromIssueToAccrue) * ((100.0D + daysFromIssueToSettle * rate * 100.0D) / (yieldPrice + daysFromIssueToAccrue * rate * 100.0D) - 1.0D));
					break;
				}
				result.setError((short) 6);
				break;
			}
			case Edate: {
				// addMonthsToDate leaves the shifted date in numberBuf0, or returns false after
				// writing the error or when hasArguments fails.
				if (!addMonthsToDate(ip, ip.numberBuf0))
					break;
				CellRange arg = ip.getStackTop();
				arg.setNumber(ip.numberBuf0.serial);
				break;
			}
			case Eomonth: {
				if (!addMonthsToDate(ip, ip.numberBuf0))
					break;
				// Moves the shifted date to the last day of its month, so 15 Jan 2021 plus one
				// month gives 28 Feb 2021.
				ip.numberBuf0.day = ExcelDate.daysInMonth(ip.numberBuf0.month, ip.numberBuf0.year);
				ip.numberBuf0.normalize();
				CellRange arg = ip.getStackTop();
				arg.setNumber(ip.numberBuf0.serial);
				break;
			}
			case YearFrac: {
				if (!ip.hasArguments(numArgs))
					break;
				CellRange result = ip.getStackTop();
				int settlement = (int) result.getNumber();
				CellRange arg = result.getParent();
				int maturity = (int) arg.getNumber();
				int basis = 0;
				if (numArgs == 3) {
					arg = arg.getParent();
					basis = (int) arg.getNumber();
				}
				if (!ip.numberBuf1.fillDateFromSerialDefault(settlement, 0) || !ip.numberBuf2.fillDateFromSerialDefault(maturity, 0) || basis < 0 || basis > 4) {
					result.setError((short) 6);
					break;
				}
				// Reversed or equal dates swap the FormulaInterpreter's buffer fields, so the
				// earlier date is passed to yearFraction as start.
				if (settlement >= maturity) {
					int tmp1 = settlement;
					int tmp2 = maturity;
					maturity = tmp1;
					settlement = tmp2;
					ExcelDate tmp = ip.numberBuf1;
					ip.numberBuf1 = ip.numberBuf2;
					ip.numberBuf2 = tmp;
				}
				result.setNumber(yearFraction(basis, ip.numberBuf1, ip.numberBuf2, ip.numberBuf0));
				break;
			}
			case Oddfprice: {
				if (!ip.hasArguments(numArgs))
					break;
				CellRange result = ip.getStackTop();
				int settlement = (int) result.getNumber();
				CellRange arg = result.getParent();
				int maturity = (int) arg.getNumber();
				arg = arg.getParent();
				int issue = (int) arg.getNumber();
				arg = arg.getParent();
				int firstCoupon = (int) arg.getNumber();
				arg = arg.getParent();
				double rate = arg.getNumber();
				arg = arg.getParent();
				double yieldRate = arg.getNumber();
				arg = arg.getParent();
				double redemption = arg.getNumber();
				arg = arg.getParent();
				ip.loopStart = (int) arg.getNumber();
				ip.loopEnd = 0;
				if (numArgs == 9) {
					arg = arg.getParent();
					ip.loopEnd = (int) arg.getNumber();
				}
				// Requires issue ≤ settlement < first coupon < maturity. Issue goes to numberBuf1
				// and the first coupon to numberBuf3, where setupCouponState mode 1 reads them.
				if (ip.numberBuf2.fillDateFromSerialDefault(settlement, 0) && ip.numberBuf4.fillDateFromSerialDefault(maturity, 0) && ip.numberBuf1.fillDateFromSerialDefault(issue, 0) && ip.numberBuf3.fillDateFromSerialDefault(firstCoupon, 0) && !(rate < 0.0D) && !(yieldRate < 0.0D) && !(redemption <= 0.0D) && (ip.loopStart == 1 || ip.loopStart == 2 || ip.loopStart == 4) && ip.loopEnd >= 0 && ip.loopEnd <= 4 && issue <= settlement && settlement < firstCoupon && firstCoupon < maturity) {
					// Mode 1 prepares an odd first period, storing coupon counts, the period
					// offset and the first-coupon and accrued fractions on the FormulaInterpreter.
					if (!setupCouponState(ip, 1)) {
						result.setError((short) 6);
						break;
					}
					result.setNumber(bondPriceAtRate(ip, rate, yieldRate, redemption, 1));
					break;
				}
				result.setError((short) 6);
				break;
			}
			case Oddfyield: {
				if (!ip.hasArguments(numArgs))
					break;
				CellRange result = ip.getStackTop();
				int settlement = (int) result.getNumber();
				CellRange arg = result.getParent();
				int maturity = (int) arg.getNumber();
				arg = arg.getParent();
				int issue = (int) arg.getNumber();
				arg = arg.getParent();
				int firstCoupon = (int) arg.getNumber();
				arg = arg.getParent();
				double rate = arg.getNumber();
				arg = arg.getParent();
				double settPrice = arg.getNumber();
				arg = arg.getParent();
				double redeemVal = arg.getNumber();
				arg = arg.getParent();
				ip.loopStart = (int) arg.getNumber();
				ip.loopEnd = 0;
				if (numArgs == 9) {
					arg = arg.getParent();
					ip.loopEnd = (int) arg.getNumber();
				}
				if (ip.numberBuf2.fillDateFromSerialDefault(settlement, 0) && ip.numberBuf4.fillDateFromSerialDefault(maturity, 0) && ip.numberBuf1.fillDateFromSerialDefault(issue, 0) && ip.numberBuf3.fillDateFromSerialDefault(firstCoupon, 0) && !(rate < 0.0D) && !(settPrice <= 0.0D) && !(redeemVal <= 0.0D) && (ip.loopStart == 1 || ip.loopStart == 2 || ip.loopStart == 4) && ip.loopEnd >= 0 && ip.loopEnd <= 4 && issue <= settlement && settlement < firstCoupon && firstCoupon < maturity) {
					if (setupCouponState(ip, 1)) {
						result.setNumber(solveYieldRate(ip, rate, settPrice, redeemVal, 1));
						break;
					}
					result.setError((short) 6);
					break;
				}
				result.setError((short) 6);
				break;
			}
			case Oddlprice: {
				if (!ip.hasArguments(numArgs))
					break;
				CellRange result = ip.getStackTop();
				int settlement = (int) result.getNumber();
				CellRange arg = result.getParent();
				int maturity = (int) arg.getNumber();
				arg = arg.getParent();
				int lastInterest = (int) arg.getNumber();
				arg = arg.getParent();
				double rate = arg.getNumber();
				arg = arg.getParent();
				double yieldRate = arg.getNumber();
				arg = arg.getParent();
				double redemption = arg.getNumber();
				arg = arg.getParent();
				ip.loopStart = (int) arg.getNumber();
				ip.loopEnd = 0;
				if (numArgs == 8) {
					arg = arg.getParent();
					ip.loopEnd = (int) arg.getNumber();
				}
				// The last interest date goes to numberBuf3 and must not be after settlement;
				// oddCouponValue walks the odd last period from that date.
				if (ip.numberBuf2.fillDateFromSerialDefault(settlement, 0) && ip.numberBuf4.fillDateFromSerialDefault(maturity, 0) && ip.numberBuf3.fillDateFromSerialDefault(lastInterest, 0) && !(rate < 0.0D) && !(yieldRate < 0.0D) && !(redemption <= 0.0D) && (ip.loopStart == 1 || ip.loopStart == 2 || ip.loopStart == 4) && ip.loopEnd >= 0 && ip.loopEnd <= 4 && lastInterest <= settlement && settlement < maturity) {
					// Mode 0 computes a price from the yield.
					result.setNumber(oddCouponValue(ip, 0, redemption, rate, yieldRate));
					break;
				}
				result.setError((short) 6);
				break;
			}
			case Oddlyield: {
				if (!ip.hasArguments(numArgs))
					break;
				CellRange result = ip.getStackTop();
				int settlement = (int) result.getNumber();
				CellRange arg = result.getParent();
				int maturity = (int) arg.getNumber();
				arg = arg.getParent();
				int lastInterest = (int) arg.getNumber();
				arg = arg.getParent();
				double rate = arg.getNumber();
				arg = arg.getParent();
				double settPrice = arg.getNumber();
				arg = arg.getParent();
				double redeemVal = arg.getNumber();
				arg = arg.getParent();
				ip.loopStart = (int) arg.getNumber();
				ip.loopEnd = 0;
				if (numArgs == 8) {
					arg = arg.getParent();
					ip.loopEnd = (int) arg.getNumber();
				}
				if (ip.numberBuf2.fillDateFromSerialDefault(settlement, 0) && ip.numberBuf4.fillDateFromSerialDefault(maturity, 0) && ip.numberBuf3.fillDateFromSerialDefault(lastInterest, 0) && !(rate < 0.0D) && !(settPrice <= 0.0D) && !(redeemVal <= 0.0D) && (ip.loopStart == 1 || ip.loopStart == 2 || ip.loopStart == 4) && ip.loopEnd >= 0 && ip.loopEnd <= 4 && lastInterest <= settlement && settlement < maturity) {
					// Mode 1 computes a yield, with the price argument passed in the
					// expectedReturn slot.
					result.setNumber(oddCouponValue(ip, 1, redeemVal, rate, settPrice));
					break;
				}
				result.setError((short) 6);
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Reads settlement, maturity, frequency and the optional basis for the coupon-date functions.
	 * It leaves the dates in numberBuf2 and numberBuf4, the frequency in loopStart and the basis
	 * in loopEnd. Settlement must come before maturity and be at least serial 1. Invalid input
	 * writes error 6 and returns false; a failed hasArguments returns false without writing.
	 */
	private boolean checkDateArgs(FormulaInterpreter ip, int numArgs) {
		if (ip.hasArguments(numArgs)) {
			CellRange result = ip.getStackTop();
			int settlement = (int) result.getNumber();
			CellRange arg = result.getParent();
			int maturity = (int) arg.getNumber();
			arg = arg.getParent();
			ip.loopStart = (int) arg.getNumber();
			ip.loopEnd = 0;
			if (numArgs == 4) {
				arg = arg.getParent();
				ip.loopEnd = (int) arg.getNumber();
			}
			if (ip.numberBuf2.fillDateFromSerialDefault(settlement, 0) && ip.numberBuf4.fillDateFromSerialDefault(maturity, 0) && (ip.loopStart == 1 || ip.loopStart == 2 || ip.loopStart == 4) && ip.loopEnd >= 0 && ip.loopEnd <= 4 && settlement < maturity && !(settlement < 1.0D)) {
				return true;
			}
			result.setError((short) 6);
			return false;
		}
		return false;
	}

	/**
	 * Days from the previous coupon date to settlement. Bases 0 and 4 count with
	 * DayCounter.daysBetween, passing true for basis 4; the other bases subtract actual serials.
	 */
	private static double daysSincePrevCoupon(ExcelDate settle, ExcelDate maturity, int iPayments, int suppliedBasis, ExcelDate tempDate) {
		retreatToPrevCoupon(settle, maturity, iPayments, suppliedBasis, tempDate);
		double daysSinceLastCoupon = 0.0D;
		if (suppliedBasis == 0 || suppliedBasis == 4) {
			short sDay = settle.day;
			daysSinceLastCoupon = DayCounter.daysBetween(tempDate, settle, (suppliedBasis == 4));
			// Under basis 0 with annual coupons, a maturity in February on or after the 28th
			// combined with settlement on the 31st gains one day.
			if (suppliedBasis == 0 && iPayments == 1 && maturity.month == 2 && maturity.day >= 28 && sDay == 31) {
				daysSinceLastCoupon++;
			}
			// A negative count is clamped to 0.
			if (daysSinceLastCoupon < 0.0D) {
				daysSinceLastCoupon = 0.0D;
			}
		} else {
			daysSinceLastCoupon = settle.serial - tempDate.serial;
		}
		return daysSinceLastCoupon;
	}

	/**
	 * Coupon period length in days: 360 / frequency by default (180 for semiannual), 365 /
	 * frequency under basis 3 (182.5). Under basis 1 it is the actual days between the previous
	 * and next coupon dates.
	 */
	private static double daysInCouponPeriod(ExcelDate settle, ExcelDate maturity, int iPayments, int suppliedBasis, ExcelDate tempDate) {
		double daysInPeriod = 360.0D / iPayments;
		if (suppliedBasis == 1) {
			// The next coupon serial is saved before retreatToPrevCoupon overwrites the same
			// scratch date, so these steps must stay in this order.
			advanceToNextCoupon(settle, maturity, iPayments, suppliedBasis, tempDate);
			double sLastDaysCoup = tempDate.serial;
			short sMatDay = tempDate.day;
			retreatToPrevCoupon(settle, maturity, iPayments, suppliedBasis, tempDate);
			daysInPeriod = sLastDaysCoup - tempDate.serial;
		} else if (suppliedBasis == 3) {
			daysInPeriod = 365.0D / iPayments;
		}
		return daysInPeriod;
	}

	/**
	 * Days from settlement to the next coupon. Under bases 0 and 4 it is the period length minus
	 * the days since the previous coupon, which keeps the three counts consistent: a semiannual
	 * period of 180 with 40 days elapsed leaves 140. Other bases use the actual serial days to the
	 * next coupon date.
	 */
	private static double daysToNextCoupon(ExcelDate settle, ExcelDate maturity, int iPayments, int suppliedBasis, ExcelDate tempDate) {
		double daysToNextCoupon = 0.0D;
		if (suppliedBasis == 0 || suppliedBasis == 4) {
			double daysSinceLastCoup = daysSincePrevCoupon(settle, maturity, iPayments, suppliedBasis, tempDate);
			daysToNextCoupon = daysInCouponPeriod(settle, maturity, iPayments, suppliedBasis, tempDate) - daysSinceLastCoup;
		} else {
			advanceToNextCoupon(settle, maturity, iPayments, suppliedBasis, tempDate);
			daysToNextCoupon = tempDate.serial - settle.serial;
		}
		return daysToNextCoupon;
	}

	/**
	 * Builds the next coupon date in tempDate by finding the previous one and adding 12 /
	 * frequency months, carrying into the next year past December. The day then follows maturity's
	 * day, clamped to the month's length. If maturity falls on the last day of its own month, the
	 * day becomes the last day of the new month: a maturity of 31 August, a previous coupon of 28
	 * February and two coupons a year give 31 August. Returns false when a date fails to
	 * normalize.
	 */
	private static boolean advanceToNextCoupon(ExcelDate settle, ExcelDate maturity, int iPayments, int suppliedBasis, ExcelDate tempDate) {
		if (!retreatToPrevCoupon(settle, maturity, iPayments, suppliedBasis, tempDate)) {
			return false;
		}
		tempDate.month = (short) (tempDate.month + (12 / iPayments));
		if (tempDate.month > 12) {
			tempDate.year = (short) (tempDate.year + 1);
			tempDate.month = (short) (tempDate.month - 12);
		}
		if (!tempDate.normalize()) {
			return false;
		}
		short sDays = ExcelDate.daysInMonth(tempDate.month, tempDate.year);
		tempDate.day = maturity.day;
		short sMatDays = ExcelDate.daysInMonth(maturity.month, maturity.year);
		short sTempDays = ExcelDate.daysInMonth(tempDate.month, tempDate.year);
		if (maturity.day == sMatDays || tempDate.day > sTempDays) {
			tempDate.day = sTempDays;
		}
		if (tempDate.day > sTempDays) {
			tempDate.day = sTempDays;
		}
		return tempDate.normalize();
	}

	/**
	 * Counts coupon periods from the previous coupon date to maturity as whole months times
	 * frequency / 12, with integer division. A previous coupon of 15 Jan 2020, a maturity of 15
	 * Jul 2022 and two coupons a year give 30 months and 30 × 2 / 12 = 5.
	 */
	static double couponCount(ExcelDate settle, ExcelDate maturity, int iPayments, int suppliedBasis, ExcelDate tempDate) {
		retreatToPrevCoupon(settle, maturity, iPayments, suppliedBasis, tempDate);
		int iYears = maturity.year - tempDate.year;
		int iMonths = maturity.month - tempDate.month;
		int iTotalMonths = iYears * 12 + iMonths;
		return iTotalMonths * iPayments / 12;
	}

	/**
	 * Finds the latest coupon date on or before settlement, counting back from maturity in steps
	 * of 12 / frequency months, and leaves it in tempDate. It starts at maturity's month and day
	 * in settlement's year, drops a year if that date lies after settlement, and then jumps
	 * forward by the whole number of steps that fit before settlement's month.
	 */
	private static boolean retreatToPrevCoupon(ExcelDate settle, ExcelDate maturity, int iPayments, int suppliedBasis, ExcelDate tempDate) {
		tempDate.year = settle.year;
		tempDate.month = maturity.month;
		tempDate.day = maturity.day;
		if (!tempDate.normalize()) {
			return false;
		}
		if (tempDate.serial > settle.serial) {
			tempDate.year = (short) (tempDate.year - 1);
		}
		// Example: settlement 20 Aug 2021, maturity 15 Nov 2025, four coupons a year. The start,
		// 15 Nov 2021, is after settlement, so it becomes 15 Nov 2020. Nine months separate it
		// from August, giving 9 × 4 / 12 = 3 steps of 3 months and the date 15 Aug 2021, which the
		// loop accepts.
		int iTemp = (settle.month - tempDate.month + 12 * (settle.year - tempDate.year)) * iPayments / 12;
		tempDate.month = (short) (tempDate.month + iTemp * 12 / iPayments);
		if (tempDate.month > 12) {
			tempDate.year = (short) (tempDate.year + 1);
			tempDate.month = (short) (tempDate.month - 12);
		}
		if (!tempDate.normalize()) {
			return false;
		}
		short sEndDays = ExcelDate.daysInMonth(maturity.month, maturity.year);
		// Applies the end-of-month rule, then steps back one period while the candidate lies after
		// settlement. Maturity's day is restored at each step, so a clamp from a short month does
		// not carry over. A candidate in settlement's own month with a later day steps back before
		// it is normalized.
		while (true) {
			short sTempDays = ExcelDate.daysInMonth(tempDate.month, tempDate.year);
			if (maturity.day == sEndDays || tempDate.day > sTempDays)
				tempDate.day = sTempDays;
			if (settle.month == tempDate.month && settle.year == tempDate.year && settle.day < tempDate.day) {
				tempDate.month = (short) (tempDate.month - (12 / iPayments));
				if (tempDate.month < 1) {
					tempDate.year = (short) (tempDate.year - 1);
					tempDate.month = (short) (tempDate.month + 12);
				}
				tempDate.day = maturity.day;
				continue;
			}
			if (tempDate.day > sTempDays) {
				tempDate.day = sTempDays;
			}
			if (!tempDate.normalize()) {
				return false;
			}
			if (!(tempDate.serial > settle.serial)) {
				return tempDate.normalize();
			}
			tempDate.month = (short) (tempDate.month - (12 / iPayments));
			if (tempDate.month <= 0) {
				tempDate.year = (short) (tempDate.year - 1);
				tempDate.month = (short) (tempDate.month + 12);
			}
			tempDate.day = maturity.day;
			if (!tempDate.normalize()) {
				return false;
			}
		}
	}

	/**
	 * Macaulay duration in years for a frequency of loopStart. Coupon flows of 100 × rate /
	 * frequency fall at times i + w, where w is the fraction of the current period left to the
	 * next coupon, and 100 is repaid at the last coupon time. The time-weighted sum of present
	 * values is divided by their total and then by the frequency. One remaining coupon with w = 1
	 * and a zero coupon rate gives 1 / 2 = 0.5 years for semiannual payment.
	 */
	private double macaulayDuration(FormulaInterpreter ip, double couponRate, double expectedReturn) {
		int inNumCoupons = (int) couponCount(ip.numberBuf2, ip.numberBuf4, ip.loopStart, ip.loopEnd, ip.numberBuf0);
		double couponWeight = daysToNextCoupon(ip.numberBuf2, ip.numberBuf4, ip.loopStart, ip.loopEnd, ip.numberBuf0) / daysInCouponPeriod(ip.numberBuf2, ip.numberBuf4, ip.loopStart, ip.loopEnd, ip.numberBuf0);
		// returnOfCapital starts as the present value of the redemption and, after the loop, holds
		// the total of all present values.
		double returnOfCapital = 100.0D / Math.pow(1.0D + expectedReturn / ip.loopStart, inNumCoupons - 1 + couponWeight);
		double durationSum = returnOfCapital * (inNumCoupons - 1 + couponWeight);
		for (int i = 0; i < inNumCoupons; i++) {
			double curWeight = i + couponWeight;
			double interestPayment = 100.0D * couponRate / (ip.loopStart * Math.pow(1.0D + expectedReturn / ip.loopStart, curWeight));
			returnOfCapital += interestPayment;
			durationSum += interestPayment * curWeight;
		}
		return durationSum / returnOfCapital / ip.loopStart;
	}

	/**
	 * Prices the bond when funcType is 0 and yields it otherwise, for a bond whose last period is
	 * odd. Starting from the quasi-coupon date on or before the last interest date in numberBuf3,
	 * it walks quasi-coupon periods to maturity. It sums period fractions into counter for the
	 * whole odd period, daysRightOrigPeriod for the part before settlement and daysLeftOrigPeriod
	 * for the part after.
	 */
	private double oddCouponValue(FormulaInterpreter ip, int funcType, double redemptionValue, double couponRate, double expectedReturn) {
		double counter = 0.0D;
		double daysRightOrigPeriod = 0.0D;
		double daysLeftOrigPeriod = 0.0D;
		retreatToPrevCoupon(ip.numberBuf3, ip.numberBuf4, ip.loopStart, ip.loopEnd, ip.numberBuf5);
		int countFirstPeriods = 0;
		while (ip.numberBuf5.serial < ip.numberBuf4.serial) {
			advanceToNextCoupon(ip.numberBuf5, ip.numberBuf4, ip.loopStart, ip.loopEnd, ip.numberBuf6);
			double daysThisPeriod = daysInCouponPeriod(ip.numberBuf5, ip.numberBuf4, ip.loopStart, ip.loopEnd, ip.numberBuf0);
			if (countFirstPeriods == 0) {
				double temp = daysToNextCoupon(ip.numberBuf3, ip.numberBuf4, ip.loopStart, ip.loopEnd, ip.numberBuf0);
				counter += temp / daysThisPeriod;
				if (ip.numberBuf2.serial > ip.numberBuf6.serial) {
					daysRightOrigPeriod += temp / daysThisPeriod;
				} else {
					double daysLeftLine = daysToNextCoupon(ip.numberBuf2, ip.numberBuf4, ip.loopStart, ip.loopEnd, ip.numberBuf0);
					daysRightOrigPeriod += (temp - daysLeftLine) / daysThisPeriod;
					daysLeftOrigPeriod += daysLeftLine / daysThisPeriod;
				}
			} else {
				double temp = daysToNextCoupon(ip.numberBuf5, ip.numberBuf4, ip.loopStart, ip.loopEnd, ip.numberBuf0);
				counter += temp / daysThisPeriod;
				if (ip.numberBuf2.serial > ip.numberBuf6.serial) {
					daysRightOrigPeriod += temp / daysThisPeriod;
				} else if (ip.numberBuf2.serial <= ip.numberBuf5.serial) {
					daysLeftOrigPeriod += temp / daysThisPeriod;
				} else {
					double daysLeftLine = daysToNextCoupon(ip.numberBuf2, ip.numberBuf4, ip.loopStart, ip.loopEnd, ip.numberBuf0);
					daysRightOrigPeriod += (temp - daysLeftLine) / daysThisPeriod;
					daysLeftOrigPeriod += daysLeftLine / daysThisPeriod;
				}
			}
			// Swapping the FormulaInterpreter's fields moves the next quasi-coupon date into
			// numberBuf5 for the following pass.
			ExcelDate tmp = ip.numberBuf5;
			ip.numberBuf5 = ip.numberBuf6;
			ip.numberBuf6 = tmp;
			countFirstPeriods++;
		}
		double oddResult = 0.0D;
		// Price: redemption plus the odd period's coupon, discounted by simple interest over the
		// fraction after settlement, minus accrued interest. Redemption 100, rate 0.08, two
		// coupons a year, counter 0.5, fractions of 0.25 before and after settlement and a yield
		// of 0.06 give 102 / 1.0075 - 1 ≈ 100.24.
		if (funcType == 0) {
			oddResult = redemptionValue + counter * 100.0D * couponRate / ip.loopStart;
			oddResult /= 1.0D + daysLeftOrigPeriod * expectedReturn / ip.loopStart;
			oddResult -= daysRightOrigPeriod * 100.0D * couponRate / ip.loopStart;
		} else {
			oddResult = redemptionValue + counter * 100.0D * couponRate / ip.loopStart - (expectedReturn + daysRightOrigPeriod * 100.0D * couponRate / ip.loopStart);
			oddResult /= expectedReturn + daysRightOrigPeriod * 100.0D * couponRate / ip.loopStart;
			oddResult *= ip.loopStart / daysLeftOrigPeriod;
		}
		return oddResult;
	}

	/**
	 * Prepares the FormulaInterpreter fields that bondPriceAtRate reads. Mode 0 needs settlement
	 * in numberBuf2 and maturity in numberBuf4. It overwrites numberBuf1 with the previous coupon
	 * date, stores the remaining coupon count in rowCounter, the fraction of the period left to
	 * the next coupon in scratchS, and the elapsed fraction in scratchT. Mode 1 also needs issue
	 * in numberBuf1 and the first coupon in numberBuf3. Returns false only when a coupon date
	 * cannot be built.
	 */
	private boolean setupCouponState(FormulaInterpreter ip, int successIP) {
		if (successIP == 0) {
			if (!retreatToPrevCoupon(ip.numberBuf2, ip.numberBuf4, ip.loopStart, ip.loopEnd, ip.numberBuf1)) {
				return false;
			}
			// Example: a previous coupon of 15 Nov 2020, a maturity of 15 Nov 2025 and two coupons
			// a year give 60 months and 10 coupons.
			ip.rowCounter = (12 * (ip.numberBuf4.year - ip.numberBuf1.year) + (ip.numberBuf4.month - ip.numberBuf1.month)) * ip.loopStart / 12;
			double daysCoupon = daysInCouponPeriod(ip.numberBuf2, ip.numberBuf4, ip.loopStart, ip.loopEnd, ip.numberBuf0);
			ip.scratchS = daysToNextCoupon(ip.numberBuf2, ip.numberBuf4, ip.loopStart, ip.loopEnd, ip.numberBuf0) / daysCoupon;
			ip.scratchT = daysSincePrevCoupon(ip.numberBuf2, ip.numberBuf4, ip.loopStart, ip.loopEnd, ip.numberBuf0) / daysCoupon;
		} else {
			// rowCounter counts quasi-coupon periods from the first coupon through maturity,
			// including the first coupon. colCounter is the number of quasi periods between
			// settlement's next quasi-coupon date and the first coupon, and bondPriceAtRate shifts
			// its discount exponents by it.
			ip.rowCounter = (int) couponCount(ip.numberBuf3, ip.numberBuf4, ip.loopStart, ip.loopEnd, ip.numberBuf5) + 1;
			if (!advanceToNextCoupon(ip.numberBuf2, ip.numberBuf4, ip.loopStart, ip.loopEnd, ip.numberBuf6)) {
				return false;
			}
			ip.colCounter = (int) couponCount(ip.numberBuf6, ip.numberBuf4, ip.loopStart, ip.loopEnd, ip.numberBuf5) + 1 - ip.rowCounter;
			double period = daysInCouponPeriod(ip.numberBuf2, ip.numberBuf4, ip.loopStart, ip.loopEnd, ip.numberBuf0);
			ip.scratchS = daysToNextCoupon(ip.numberBuf2, ip.numberBuf4, ip.loopStart, ip.loopEnd, ip.numberBuf0) / period;
			// A first period no longer than a regular one (issued after the quasi-coupon date before
			// the first coupon): the first coupon pays for the days from the issue (scratchT, of a
			// period), and those from the issue to the settlement are accrued (scratchU).
			ip.scratchT = 1.0D;
			ip.scratchU = 0.0D;
			advanceToNextCoupon(ip.numberBuf1, ip.numberBuf4, ip.loopStart, ip.loopEnd, ip.numberBuf0);
			// Applies only when settlement's next quasi-coupon lies in the first coupon's period
			// and the quasi-coupon after issue is the first coupon itself. Otherwise scratchT
			// stays 1 and scratchU stays 0.
			if (ip.colCounter == 0 && ip.numberBuf0.serial == ip.numberBuf3.serial) {
				ip.scratchT = daysToNextCoupon(ip.numberBuf1, ip.numberBuf4, ip.loopStart, ip.loopEnd, ip.numberBuf0) / period;
				ip.scratchU = ip.scratchT - ip.scratchS;
			}
		}
		return true;
	}

	/**
	 * Finds the yield at which bondPriceAtRate matches the target price passed as expectedReturn.
	 * It starts from the prices at yields 0 and 0.1 and repeatedly interpolates linearly between
	 * two points. It runs at most 100 iterations and stops early once the two prices agree to
	 * within 1e-14 relative to prices[0]. The last guess is returned whether or not that tolerance
	 * was reached.
	 */
	private double solveYieldRate(FormulaInterpreter ip, double couponRate, double expectedReturn, double redemptionValue, int successIP) {
		double points[] = new double[2];
		double prices[] = new double[2];
		double startPrice = bondPriceAtRate(ip, couponRate, 0.0D, redemptionValue, successIP);
		points[0] = 0.0D;
		prices[0] = startPrice;
		points[1] = 0.1D;
		prices[1] = bondPriceAtRate(ip, couponRate, 0.1D, redemptionValue, successIP);
		double returnGuess = 0.0D;
		int numIterations = 100;
		while (numIterations-- > 0) {
			// Example: a price of 110 at yield 0, 95 at 0.1 and a target of 100 give (100 - 110) /
			// (95 - 110) × 0.1 ≈ 0.0667. That lies in the lower 80 percent of the bracket, so it
			// becomes the new upper point.
			returnGuess = points[0] + (expectedReturn - prices[0]) / (prices[1] - prices[0]) * (points[1] - points[0]);
			// A guess past the upper point slides the bracket upward. One in the top 20 percent
			// replaces the lower point, and one elsewhere inside replaces the upper point.
			if (returnGuess > points[1]) {
				prices[0] = prices[1];
				points[0] = points[1];
				points[1] = returnGuess;
				prices[1] = bondPriceAtRate(ip, couponRate, returnGuess, redemptionValue, successIP);
			} else if (returnGuess > points[0] + 0.8D * (points[1] - points[0])) {
				points[0] = returnGuess;
				prices[0] = bondPriceAtRate(ip, couponRate, returnGuess, redemptionValue, successIP);
			} else if (returnGuess > points[0]) {
				points[1] = returnGuess;
				prices[1] = bondPriceAtRate(ip, couponRate, returnGuess, redemptionValue, successIP);
			} else {
				// A guess at or below the lower point collapses the upper point onto it. A
				// non-positive guess becomes 0 and restarts from the cached price at yield 0.
				prices[1] = prices[0];
				points[1] = points[0];
				if (returnGuess <= 0.0D) {
					returnGuess = 0.0D;
					points[0] = 0.0D;
					prices[0] = startPrice;
				} else {
					points[0] = returnGuess;
					prices[0] = bondPriceAtRate(ip, couponRate, returnGuess, redemptionValue, successIP);
				}
			}
			if (!(Math.abs(prices[0] - prices[1]) >= 1.0E-14D * prices[0]))
				break;
		}
		return returnGuess;
	}

	/**
	 * Prices a bond per 100 face at the given yield, using the state setupCouponState stored. Mode
	 * 0 discounts each of rowCounter coupons of 100 × rate / frequency at i + scratchS periods and
	 * the redemption at the last of those times, then subtracts scratchT of a coupon as accrued
	 * interest. One coupon, scratchS 1, scratchT 0, rate 0.06, yield 0.04, two coupons a year and
	 * redemption 100 give 103 / 1.02 ≈ 100.98.
	 */
	private double bondPriceAtRate(FormulaInterpreter ip, double couponRate, double yieldRate, double redemptionRate, int bondType) {
		double bondPrice = 0.0D;
		double couponIncome = couponRate / ip.loopStart;
		double yieldPerPeriod = yieldRate / ip.loopStart;
		if (bondType == 0) {
			for (int i = 0; i < ip.rowCounter; i++) {
				double periodCF = 100.0D * couponIncome / Math.pow(1.0D + yieldPerPeriod, i + ip.scratchS);
				bondPrice += periodCF;
			}
			double n = ip.rowCounter - 1 + ip.scratchS;
			double finalPeriodCF = redemptionRate / Math.pow(1.0D + yieldPerPeriod, n) - 100.0D * couponIncome * ip.scratchT;
			bondPrice += finalPeriodCF;
		} else {
			// Mode 1 scales the first coupon by scratchT, shifts every exponent by colCounter, and
			// subtracts scratchU of a coupon as accrued interest.
			for (int i = 1; i <= ip.rowCounter; i++) {
				bondPrice += 100.0D * couponIncome * (i == 1 ? ip.scratchT : 1.0D) / Math.pow(1.0D + yieldPerPeriod, i - 1 + ip.colCounter + ip.scratchS);
			}
			bondPrice += redemptionRate / Math.pow(1.0D + yieldPerPeriod, ip.rowCounter - 1 + ip.colCounter + ip.scratchS);
			bondPrice -= 100.0D * couponIncome * ip.scratchU;
		}
		return bondPrice;
	}

	/**
	 * Reads the three T-bill arguments, leaving settlement in settle, maturity in maturity and the
	 * third argument in the FormulaInterpreter's rate field. It requires a positive third argument
	 * and a maturity no earlier than settlement and at most one year later, measured with basis 1,
	 * so 366 days inside a leap year still pass. Failure writes error 6; a failed hasArguments
	 * returns false without writing.
	 */
	private boolean checkSettlementDates(FormulaInterpreter ip, ExcelDate settle, ExcelDate maturity, ExcelDate tempDate) {
		if (ip.hasArguments(3)) {
			CellRange result = ip.getStackTop();
			int settlement = (int) result.getNumber();
			CellRange arg = result.getParent();
			int maturityDate = (int) arg.getNumber();
			arg = arg.getParent();
			ip.rate = arg.getNumber();
			if (settle.fillDateFromSerialDefault(settlement, 0) && maturity.fillDateFromSerialDefault(maturityDate, 0) && ip.rate > 0.0D && settlement <= maturityDate && yearFraction(1, settle, maturity, tempDate) <= 1.0D) {
				return true;
			}
			result.setError((short) 6);
		}
		return false;
	}

	/**
	 * Shifts the first argument's date by the second argument's whole months into toDate and
	 * clamps the day to the target month's length: 31 Jan 2021 plus one month gives 28 Feb 2021.
	 * Writes error 6 and returns false for an invalid start date, a shift too far back, a year
	 * past 9999, or a date that fails to normalize.
	 */
	private static boolean addMonthsToDate(FormulaInterpreter ip, ExcelDate toDate) {
		if (!ip.hasArguments(2))
			return false;
		CellRange result = ip.getStackTop();
		int date = (int) result.getNumber();
		int add = (int) result.getParent().getNumber();
		if (!toDate.fillDateFromSerialDefault(date, 0)) {
			result.setError((short) 6);
			return false;
		}
		// A day of 0 from fillDateFromSerialDefault is replaced by the last day of the previous
		// month.
		if (toDate.day == 0) {
			toDate.month = (short) (toDate.month - 1);
			if (toDate.month <= 0) {
				toDate.month = (short) (toDate.month + 12);
				toDate.year = (short) (toDate.year - 1);
			}
			toDate.day = ExcelDate.daysInMonth(toDate.month, toDate.year);
		}
		// sNumber is the target month counted from January of the start year. For example, 15 Mar
		// 2021 minus 5 gives -2, which the loop below turns into October 2020.
		int sNumber = toDate.month + add;
		if (sNumber <= 0) {
			// Rejects a backward shift whose month count reaches the number of months from the
			// start of 1900 to the start date's month.
			if (-sNumber >= (toDate.year - 1900) * 12 + toDate.month) {
				result.setError((short) 6);
				return false;
			}
			toDate.month = (short) sNumber;
		}
		if (sNumber > 0) {
			// Forward shifts carry whole years: month 14 of 2021 becomes February 2022.
			int newYear = toDate.year + (sNumber - 1) / 12;
			toDate.month = (short) ((sNumber - 1) % 12 + 1);
			if (newYear > 9999) {
				result.setError((short) 6);
				return false;
			}
			toDate.year = (short) newYear;
		}
		while (toDate.month < 1) {
			toDate.year = (short) (toDate.year - 1);
			toDate.month = (short) (toDate.month + 12);
		}
		short sDays = ExcelDate.daysInMonth(toDate.month, toDate.year);
		if (toDate.day > sDays)
			toDate.day = sDays;
		if (!toDate.normalize()) {
			result.setError((short) 6);
			return false;
		}
		return true;
	}

	/**
	 * Year fraction between two dates under bases 0 to 4; any other basis takes the default
	 * branch. When start follows end, each buffer is refilled from the other's serial, so the
	 * caller's ExcelDate objects come back in ascending order.
	 */
	static double yearFraction(int basis, ExcelDate start, ExcelDate end, ExcelDate tempDate) {
		if (start.serial > end.serial) {
			double tmp = start.serial;
			start.fillDateFromSerialDefault(end.serial, 0);
			end.fillDateFromSerialDefault(tmp, 0);
		}
		switch (basis) {
			// Basis 1 divides actual days by a year length chosen from the years the span touches:
			// 365 or 366 within one year, and the average length of all years touched across three
			// or more years.
			case 1: {
				double daysInYear = 365.0D;
				double daysBetween = end.serial - start.serial;
				if (start.year == end.year) {
					daysInYear = (ExcelDate.isLeapYear(start.year)) ? 366.0D : 365.0D;
				} else if (start.year + 1 == end.year) {
					if (ExcelDate.isLeapYear(start.year)) {
						if (!(daysBetween <= 365.0D) && (daysBetween != 366.0D || end.month >= 3)) {
							daysInYear = 365.5D;
						} else {
							daysInYear = (start.month < 3) ? 366.0D : 365.0D;
						}
					} else if (ExcelDate.isLeapYear(end.year)) {
						if (!(daysBetween <= 365.0D) && (daysBetween != 366.0D || start.month < 3)) {
							daysInYear = 365.5D;
						} else {
							daysInYear = (end.month > 2 || (end.month == 2 && end.day == 29)) ? 366.0D : 365.0D;
						}
					}
				} else {
					double sumDaysInPeriod = 0.0D;
					double countDaysInPeriod = 0.0D;
					// Example: 1 Jan 2019 to 1 Jan 2022 touches four years, one of them leap,
					// giving 365.25 and 1096 / 365.25 ≈ 3.0007.
					for (int i = start.year; i <= end.year; i++) {
						countDaysInPeriod++;
						if (ExcelDate.isLeapYear(i)) {
							sumDaysInPeriod++;
						}
					}
					daysInYear = 365.0D + sumDaysInPeriod / countDaysInPeriod;
				}
				return daysBetween / daysInYear;
			}
			// Basis 2 is actual days over 360 and basis 3 actual days over 365, both on truncated
			// serials. Basis 4 and the default use DayCounter.daysBetween over 360, passing true
			// for basis 4.
			case 2:
				return ((int) end.serial - (int) start.serial) / 360.0D;
			case 3:
				return ((int) end.serial - (int) start.serial) / 365.0D;
			case 4:
				return DayCounter.daysBetween(start, end, true) / 360.0D;
			default:
				return DayCounter.daysBetween(start, end, false) / 360.0D;
		}
	}
}
