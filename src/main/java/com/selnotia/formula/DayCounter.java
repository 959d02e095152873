package com.selnotia.formula;

import com.selnotia.util.ExcelDate;

/**
 * Day counts and payment schedules of the financial functions.
 */
final class DayCounter {

    private DayCounter() {
    }

    /** Days from start to end on a 360-day year, the US (NASD) or the European way. */
    static double daysBetween(ExcelDate start, ExcelDate end, boolean european) {
        return DateMath.days360((int) start.serial, (int) end.serial, european);
    }

    /**
     * The payment per period of an annuity over periods at rate for the present value, due at the
     * beginning of each period when begin is set; stored as the number of result. An annuity that
     * has none leaves error 6 in result.
     */
    static void fillSchedule(CellRange result, double rate, int periods, double present, double[] future, boolean begin) {
        double payment = Finance.pmt(rate, periods, present, future == null ? 0.0 : future[0], begin);
        if (Double.isNaN(payment) || Double.isInfinite(payment)) {
            result.setError(6);
        } else {
            result.setNumber(payment);
        }
    }
}
