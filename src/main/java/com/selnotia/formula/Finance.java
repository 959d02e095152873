package com.selnotia.formula;

/**
 * The annuity functions (PV, FV, NPER, PMT, RATE, IPMT, PPMT, ISPMT), the depreciation functions
 * (SLN, SYD, DDB, DB, VDB), IRR and MIRR. The arguments have been converted to numbers.
 */
final class Finance {

    private Finance() {
    }

    static void evaluate(int code, CellRange[] a, int i, int n) {
        CellRange r = a[i];
        double[] x = new double[7];
        for (int k = 0; k < n && k < 7; k++) {
            x[k] = a[i + k].number;
        }
        double v;
        switch (code) {
            case 56: // PV(rate, nper, pmt, [fv], [type])
                v = pv(x[0], x[1], x[2], x[3], x[4] != 0);
                break;
            case 57: // FV(rate, nper, pmt, [pv], [type])
                v = fv(x[0], x[1], x[2], x[3], x[4] != 0);
                break;
            case 58: // NPER(rate, pmt, pv, [fv], [type])
                v = nper(x[0], x[1], x[2], x[3], x[4] != 0);
                break;
            case 59: // PMT(rate, nper, pv, [fv], [type])
                v = pmt(x[0], x[1], x[2], x[3], x[4] != 0);
                break;
            case 60: // RATE(nper, pmt, pv, [fv], [type], [guess])
                v = rate(x[0], x[1], x[2], x[3], x[4] != 0, n > 5 ? x[5] : 0.1);
                break;
            case 167: // IPMT(rate, per, nper, pv, [fv], [type])
                v = ipmt(x[0], x[1], x[2], x[3], x[4], x[5] != 0);
                break;
            case 168: // PPMT(rate, per, nper, pv, [fv], [type])
                v = x[1] < 1 || x[1] > x[2] ? Double.NaN : pmt(x[0], x[2], x[3], x[4], x[5] != 0) - ipmt(x[0], x[1], x[2], x[3], x[4], x[5] != 0);
                break;
            case 350: // ISPMT(rate, per, nper, pv)
                v = x[2] == 0 ? Double.NaN : x[3] * x[0] * (x[1] / x[2] - 1);
                break;
            case 142: // SLN(cost, salvage, life)
                v = x[2] == 0 ? Double.POSITIVE_INFINITY : (x[0] - x[1]) / x[2];
                break;
            case 143: // SYD(cost, salvage, life, per)
                v = x[2] <= 0 || x[3] <= 0 || x[3] > x[2] ? Double.NaN : (x[0] - x[1]) * (x[2] - x[3] + 1) * 2 / (x[2] * (x[2] + 1));
                break;
            case 144: // DDB(cost, salvage, life, period, [factor])
                v = ddb(x[0], x[1], x[2], x[3], n > 4 ? x[4] : 2.0);
                break;
            case 247: // DB(cost, salvage, life, period, [month])
                v = db(x[0], x[1], x[2], x[3], n > 4 ? x[4] : 12.0);
                break;
            default: // VDB(cost, salvage, life, start, end, [factor], [no_switch])
                v = vdb(x[0], x[1], x[2], x[3], x[4], n > 5 ? x[5] : 2.0, n > 6 && x[6] != 0);
                break;
        }
        if (Double.isInfinite(v)) {
            r.setError(2);
        } else if (Double.isNaN(v)) {
            r.setError(6);
        } else {
            r.setNumber(v);
        }
    }

    static double fv(double rate, double nper, double pmt, double pv, boolean begin) {
        if (rate == 0) {
            return -(pv + pmt * nper);
        }
        double f = Math.pow(1 + rate, nper);
        return -(pv * f + pmt * (1 + rate * (begin ? 1 : 0)) * (f - 1) / rate);
    }

    static double pv(double rate, double nper, double pmt, double fv, boolean begin) {
        if (rate == 0) {
            return -(fv + pmt * nper);
        }
        double f = Math.pow(1 + rate, nper);
        return -(fv + pmt * (1 + rate * (begin ? 1 : 0)) * (f - 1) / rate) / f;
    }

    static double pmt(double rate, double nper, double pv, double fv, boolean begin) {
        if (nper == 0) {
            return Double.NaN;
        }
        if (rate == 0) {
            return -(pv + fv) / nper;
        }
        double f = Math.pow(1 + rate, nper);
        return -(pv * f + fv) * rate / ((1 + rate * (begin ? 1 : 0)) * (f - 1));
    }

    static double nper(double rate, double pmt, double pv, double fv, boolean begin) {
        if (rate == 0) {
            return pmt == 0 ? Double.NaN : -(pv + fv) / pmt;
        }
        double p = pmt * (1 + rate * (begin ? 1 : 0)) / rate;
        double num = p - fv;
        double den = pv + p;
        if (den == 0 || num / den <= 0) {
            return Double.NaN;
        }
        return Math.log(num / den) / Math.log(1 + rate);
    }

    static double ipmt(double rate, double per, double nper, double pv, double fv, boolean begin) {
        if (per < 1 || per > nper) {
            return Double.NaN;
        }
        double payment = pmt(rate, nper, pv, fv, begin);
        if (begin && per == 1) {
            return 0.0;
        }
        double balance = fv(rate, begin ? per - 2 : per - 1, payment, pv, begin);
        if (begin) {
            balance -= payment;
        }
        return balance * rate;
    }

    /** The rate by Newton's method on the annuity equation. */
    static double rate(double nper, double pmt, double pv, double fv, boolean begin, double guess) {
        double r = guess;
        for (int k = 0; k < 100; k++) {
            double y;
            double dy;
            if (Math.abs(r) < 1e-10) {
                y = pv + pmt * nper + fv;
                dy = pv * nper + pmt * nper * (nper - 1) / 2 + (begin ? pmt * nper : 0);
            } else {
                double f = Math.pow(1 + r, nper);
                double t = begin ? 1 + r : 1;
                y = pv * f + pmt * t * (f - 1) / r + fv;
                double df = nper * Math.pow(1 + r, nper - 1);
                dy = pv * df + pmt * t * (df * r - (f - 1)) / (r * r) + (begin ? pmt * (f - 1) / r : 0);
            }
            if (dy == 0) {
                return Double.NaN;
            }
            double next = r - y / dy;
            if (Math.abs(next - r) < 1e-10) {
                return next;
            }
            r = next;
            if (r <= -1) {
                return Double.NaN;
            }
        }
        return Double.NaN;
    }

    static double ddb(double cost, double salvage, double life, double period, double factor) {
        if (life <= 0 || period <= 0 || period > life || factor <= 0 || cost < 0 || salvage < 0) {
            return Double.NaN;
        }
        double value = cost;
        double depreciation = 0;
        for (int p = 1; p <= (int) Math.ceil(period); p++) {
            depreciation = Math.min(value * factor / life, Math.max(0, value - salvage));
            value -= depreciation;
        }
        return depreciation;
    }

    static double db(double cost, double salvage, double life, double period, double month) {
        if (life <= 0 || period <= 0 || month < 1 || month > 12 || period > life + 1 || cost < 0 || salvage < 0) {
            return Double.NaN;
        }
        if (cost == 0) {
            return 0.0;
        }
        double rate = CoreFunction.round(1 - Math.pow(salvage / cost, 1 / life), 3, java.math.RoundingMode.HALF_UP);
        double total = cost * rate * month / 12;
        if ((int) period == 1) {
            return total;
        }
        double depreciation = 0;
        for (int p = 2; p <= (int) period; p++) {
            depreciation = p == (int) life + 1 ? (cost - total) * rate * (12 - month) / 12 : (cost - total) * rate;
            total += depreciation;
        }
        return depreciation;
    }

    static double vdb(double cost, double salvage, double life, double start, double end, double factor, boolean noSwitch) {
        if (start < 0 || end < start || end > life || cost < 0 || salvage < 0 || factor <= 0) {
            return Double.NaN;
        }
        double value = cost;
        double total = 0;
        int periods = (int) Math.ceil(end);
        for (int p = 0; p < periods; p++) {
            double ddb = value * factor / life;
            double sl = (value - salvage) / (life - p);
            double depreciation = !noSwitch && sl > ddb ? sl : ddb;
            depreciation = Math.max(0, Math.min(depreciation, value - salvage));
            double from = Math.max(start, p);
            double to = Math.min(end, p + 1);
            if (to > from) {
                total += depreciation * (to - from);
            }
            value -= depreciation;
        }
        return total;
    }

    /** IRR by Newton's method from the guess; NaN when it does not converge. */
    static double irr(double[] values, double guess) {
        boolean positive = false;
        boolean negative = false;
        for (double v : values) {
            positive |= v > 0;
            negative |= v < 0;
        }
        if (!positive || !negative) {
            return Double.NaN;
        }
        double r = guess;
        for (int k = 0; k < 100; k++) {
            double npv = 0;
            double d = 0;
            for (int t = 0; t < values.length; t++) {
                double f = Math.pow(1 + r, t);
                npv += values[t] / f;
                d -= t * values[t] / (f * (1 + r));
            }
            if (d == 0) {
                return Double.NaN;
            }
            double next = r - npv / d;
            if (Math.abs(next - r) < 1e-10) {
                return next;
            }
            r = next;
            if (r <= -1) {
                return Double.NaN;
            }
        }
        return Double.NaN;
    }

    /** MIRR: negative values financed at one rate, positive ones reinvested at the other. */
    static double mirr(double[] values, double financeRate, double reinvestRate) {
        int n = values.length;
        double pvNegative = 0;
        double fvPositive = 0;
        for (int t = 0; t < n; t++) {
            if (values[t] < 0) {
                pvNegative += values[t] / Math.pow(1 + financeRate, t);
            } else {
                fvPositive += values[t] * Math.pow(1 + reinvestRate, n - 1 - t);
            }
        }
        if (pvNegative == 0 || fvPositive == 0 || n < 2) {
            return Double.NaN;
        }
        return Math.pow(-fvPositive / pvNegative, 1.0 / (n - 1)) - 1;
    }
}
