package com.selnotia.formula;

import java.util.function.DoubleUnaryOperator;

/**
 * The probability distributions of the worksheet functions, their inverses, and the F and t tests.
 * The arguments have been converted to numbers; invalid parameters give error 6.
 */
final class Distributions {

    private Distributions() {
    }

    static void evaluate(int code, CellRange[] a, int i, int n) {
        double[] x = new double[5];
        for (int k = 0; k < n && k < 5; k++) {
            x[k] = a[i + k].number;
        }
        double v;
        switch (code) {
            case 293: // NORMDIST(x, mean, sd, cumulative)
                v = x[2] <= 0 ? Double.NaN : x[3] != 0 ? NormalDistribution.cdf((x[0] - x[1]) / x[2])
                        : NormalDistribution.density((x[0] - x[1]) / x[2]) / x[2];
                break;
            case 294: // NORMSDIST(z)
                v = NormalDistribution.cdf(x[0]);
                break;
            case 295: // NORMINV(p, mean, sd)
                v = x[0] <= 0 || x[0] >= 1 || x[2] <= 0 ? Double.NaN : x[1] + x[2] * NormalDistribution.inverse(x[0]);
                break;
            case 296: // NORMSINV(p)
                v = x[0] <= 0 || x[0] >= 1 ? Double.NaN : NormalDistribution.inverse(x[0]);
                break;
            case 297: // STANDARDIZE(x, mean, sd)
                v = x[2] <= 0 ? Double.NaN : (x[0] - x[1]) / x[2];
                break;
            case 290: // LOGNORMDIST(x, mean, sd)
                v = x[0] <= 0 || x[2] <= 0 ? Double.NaN : NormalDistribution.cdf((Math.log(x[0]) - x[1]) / x[2]);
                break;
            case 291: // LOGINV(p, mean, sd)
                v = x[0] <= 0 || x[0] >= 1 || x[2] <= 0 ? Double.NaN : Math.exp(x[1] + x[2] * NormalDistribution.inverse(x[0]));
                break;
            case 280: // EXPONDIST(x, lambda, cumulative)
                v = x[0] < 0 || x[1] <= 0 ? Double.NaN : x[2] != 0 ? 1 - Math.exp(-x[1] * x[0]) : x[1] * Math.exp(-x[1] * x[0]);
                break;
            case 300: { // POISSON(x, mean, cumulative)
                double k = Math.floor(x[0]);
                if (k < 0 || x[1] < 0) {
                    v = Double.NaN;
                } else if (x[2] != 0) {
                    v = 1 - Gamma.lowerRegularized(k + 1, x[1]);
                } else {
                    v = exactOr(Math.pow(x[1], k) * Math.exp(-x[1]) / permut(k, k), k * Math.log(x[1]) - x[1] - Gamma.logGamma(k + 1));
                }
                break;
            }
            case 273: { // BINOMDIST(k, n, p, cumulative)
                double k = Math.floor(x[0]);
                double trials = Math.floor(x[1]);
                if (k < 0 || k > trials || x[2] < 0 || x[2] > 1) {
                    v = Double.NaN;
                } else if (x[3] != 0) {
                    v = 0;
                    for (int j = 0; j <= k; j++) {
                        v += binomial(j, trials, x[2]);
                    }
                } else {
                    v = binomial(k, trials, x[2]);
                }
                break;
            }
            case 278: { // CRITBINOM(n, p, alpha)
                double trials = Math.floor(x[0]);
                if (trials < 0 || x[1] < 0 || x[1] > 1 || x[2] < 0 || x[2] > 1) {
                    v = Double.NaN;
                    break;
                }
                double sum = 0;
                int k = 0;
                for (; k <= trials; k++) {
                    sum += binomial(k, trials, x[1]);
                    if (sum >= x[2]) {
                        break;
                    }
                }
                v = k;
                break;
            }
            case 292: { // NEGBINOMDIST(failures, successes, p)
                double f = Math.floor(x[0]);
                double s = Math.floor(x[1]);
                v = f < 0 || s < 1 || x[2] <= 0 || x[2] >= 1 ? Double.NaN
                        : exactOr(combin(f + s - 1, f) * Math.pow(x[2], s) * Math.pow(1 - x[2], f),
                                Gamma.logGamma(f + s) - Gamma.logGamma(f + 1) - Gamma.logGamma(s) + s * Math.log(x[2]) + f * Math.log(1 - x[2]));
                break;
            }
            case 289: { // HYPGEOMDIST(sample_s, number_sample, population_s, number_pop)
                double k = Math.floor(x[0]);
                double nn = Math.floor(x[1]);
                double kk = Math.floor(x[2]);
                double nPop = Math.floor(x[3]);
                v = k < 0 || nn <= 0 || kk <= 0 || nPop <= 0 || k > nn || k > kk || nn > nPop || kk > nPop || nn - k > nPop - kk ? Double.NaN
                        : exactOr(combin(kk, k) * combin(nPop - kk, nn - k) / combin(nPop, nn), logCombin(kk, k) + logCombin(nPop - kk, nn - k) - logCombin(nPop, nn));
                break;
            }
            case 302: // WEIBULL(x, alpha, beta, cumulative)
                v = x[0] < 0 || x[1] <= 0 || x[2] <= 0 ? Double.NaN : x[3] != 0 ? 1 - Math.exp(-Math.pow(x[0] / x[2], x[1]))
                        : x[1] / Math.pow(x[2], x[1]) * Math.pow(x[0], x[1] - 1) * Math.exp(-Math.pow(x[0] / x[2], x[1]));
                break;
            case 277: // CONFIDENCE(alpha, sd, size)
                v = x[0] <= 0 || x[0] >= 1 || x[1] <= 0 || x[2] < 1 ? Double.NaN
                        : NormalDistribution.inverse(1 - x[0] / 2) * x[1] / Math.sqrt(Math.floor(x[2]));
                break;
            case 286: // GAMMADIST(x, alpha, beta, cumulative)
                v = x[0] < 0 || x[1] <= 0 || x[2] <= 0 ? Double.NaN : x[3] != 0 ? Gamma.lowerRegularized(x[1], x[0] / x[2])
                        : Math.exp((x[1] - 1) * Math.log(x[0]) - x[0] / x[2] - Gamma.logGamma(x[1]) - x[1] * Math.log(x[2]));
                break;
            case 287: { // GAMMAINV(p, alpha, beta)
                double alpha = x[1];
                double beta = x[2];
                v = x[0] < 0 || x[0] >= 1 || alpha <= 0 || beta <= 0 ? Double.NaN
                        : inverse(p -> Gamma.lowerRegularized(alpha, p / beta), x[0], 0, Math.max(1, alpha * beta * 10));
                break;
            }
            case 270: { // BETADIST(x, alpha, beta, [A], [B])
                double lo = n > 3 ? x[3] : 0;
                double hi = n > 4 ? x[4] : 1;
                v = x[1] <= 0 || x[2] <= 0 || x[0] < lo || x[0] > hi || lo == hi ? Double.NaN
                        : Gamma.betaRegularized((x[0] - lo) / (hi - lo), x[1], x[2]);
                break;
            }
            case 272: { // BETAINV(p, alpha, beta, [A], [B])
                double lo = n > 3 ? x[3] : 0;
                double hi = n > 4 ? x[4] : 1;
                double alpha = x[1];
                double beta = x[2];
                v = x[0] <= 0 || x[0] > 1 || alpha <= 0 || beta <= 0 || lo >= hi ? Double.NaN
                        : lo + (hi - lo) * inverse(p -> Gamma.betaRegularized(p, alpha, beta), x[0], 0, 1);
                break;
            }
            case 274: // CHIDIST(x, df)
                v = x[0] < 0 || x[1] < 1 ? Double.NaN : 1 - Gamma.lowerRegularized(Math.floor(x[1]) / 2, x[0] / 2);
                break;
            case 275: { // CHIINV(p, df)
                double df = Math.floor(x[1]);
                v = x[0] <= 0 || x[0] > 1 || df < 1 ? Double.NaN
                        : inverse(p -> 1 - Gamma.lowerRegularized(df / 2, p / 2), x[0], 0, Math.max(100, df * 10));
                break;
            }
            case 301: { // TDIST(x, df, tails)
                double df = Math.floor(x[1]);
                v = x[0] < 0 || df < 1 || (x[2] != 1 && x[2] != 2) ? Double.NaN : tTail(x[0], df) * x[2];
                break;
            }
            case 332: { // TINV(p, df): two-tailed
                double df = Math.floor(x[1]);
                v = x[0] <= 0 || x[0] > 1 || df < 1 ? Double.NaN : inverse(t -> 2 * tTail(t, df), x[0], 0, 1e6);
                break;
            }
            case 281: { // FDIST(x, df1, df2)
                double d1 = Math.floor(x[1]);
                double d2 = Math.floor(x[2]);
                v = x[0] < 0 || d1 < 1 || d2 < 1 ? Double.NaN : fTail(x[0], d1, d2);
                break;
            }
            case 282: { // FINV(p, df1, df2)
                double d1 = Math.floor(x[1]);
                double d2 = Math.floor(x[2]);
                v = x[0] <= 0 || x[0] > 1 || d1 < 1 || d2 < 1 ? Double.NaN : inverse(f -> fTail(f, d1, d2), x[0], 0, 1e6);
                break;
            }
            default:
                v = Double.NaN;
                break;
        }
        if (Double.isNaN(v) || Double.isInfinite(v)) {
            a[i].setError(6);
        } else {
            a[i].setNumber(v);
        }
    }

    static double binomial(double k, double n, double p) {
        if (p == 0) {
            return k == 0 ? 1 : 0;
        }
        if (p == 1) {
            return k == n ? 1 : 0;
        }
        return exactOr(combin(n, k) * Math.pow(p, k) * Math.pow(1 - p, n - k), logCombin(n, k) + k * Math.log(p) + (n - k) * Math.log(1 - p));
    }

    /**
     * A probability worked out of whole numbers and powers, as the spreadsheet gives it (0.6496107184 for BINOMDIST(3,10,0.3,TRUE),
     * where the exponential of log gammas was off in the last digits), or from its logarithm where a part leaves a double's range.
     */
    static double exactOr(double value, double log) {
        return value > 0 && value < Double.POSITIVE_INFINITY ? value : Math.exp(log);
    }

    /**
     * The ways to choose k of n, and to order them: products of whole numbers, exact while below 2^53 as the spreadsheet
     * gives them (the exponential of log gammas was off in the last digits, COMBIN(60,17) 387221678682292).
     */
    static double combin(double n, double k) {
        double take = Math.min(k, n - k), value = 1;
        // each step is C(n - take + j, j), a whole number
        for (double j = 1; j <= take && value < Double.POSITIVE_INFINITY; j++) {
            value = value * (n - take + j) / j;
        }
        return value;
    }

    static double permut(double n, double k) {
        double value = 1;
        for (double j = 0; j < k && value < Double.POSITIVE_INFINITY; j++) {
            value *= n - j;
        }
        return value;
    }

    static double logCombin(double n, double k) {
        return Gamma.logGamma(n + 1) - Gamma.logGamma(k + 1) - Gamma.logGamma(n - k + 1);
    }

    /** P(T > t) of Student's t distribution, t >= 0. */
    static double tTail(double t, double df) {
        return 0.5 * Gamma.betaRegularized(df / (df + t * t), df / 2, 0.5);
    }

    /** P(F > f) of the F distribution. */
    static double fTail(double f, double d1, double d2) {
        return Gamma.betaRegularized(d2 / (d2 + d1 * f), d2 / 2, d1 / 2);
    }

    /**
     * The argument at which a monotonic function takes the value p, by bisection between lo and
     * hi; the function may rise or fall. hi doubles until the function has passed p there.
     */
    static double inverse(DoubleUnaryOperator function, double p, double lo, double hi) {
        boolean rising = function.applyAsDouble(hi) > function.applyAsDouble(lo);
        while (hi < Double.MAX_VALUE / 2 && (rising ? function.applyAsDouble(hi) < p : function.applyAsDouble(hi) > p))
            hi *= 2;
        for (int k = 0; k < 200; k++) {
            double mid = (lo + hi) / 2;
            double value = function.applyAsDouble(mid);
            if (value < p == rising) {
                lo = mid;
            } else {
                hi = mid;
            }
            if (hi - lo < 1e-14 * Math.max(1, Math.abs(mid))) {
                break;
            }
        }
        return (lo + hi) / 2;
    }

    private static double mean(double[] v) {
        double s = 0;
        for (double d : v) {
            s += d;
        }
        return s / v.length;
    }

    private static double variance(double[] v, double mean) {
        double s = 0;
        for (double d : v) {
            s += (d - mean) * (d - mean);
        }
        return s / (v.length - 1);
    }

    /** FTEST: the two-tailed probability that the variances do not differ. */
    static double fTest(double[] a, double[] b) {
        if (a.length < 2 || b.length < 2) {
            return Double.NaN;
        }
        double va = variance(a, mean(a));
        double vb = variance(b, mean(b));
        if (va == 0 || vb == 0) {
            return Double.NaN;
        }
        double f = va / vb;
        double p = fTail(f, a.length - 1, b.length - 1);
        return 2 * Math.min(p, 1 - p);
    }

    /** TTEST(array1, array2, tails, type): paired (1), equal (2) or unequal (3) variances. */
    static double tTest(double[] a, double[] b, int tails, int type) {
        if (tails != 1 && tails != 2 || type < 1 || type > 3 || a.length < 2 || b.length < 2) {
            return Double.NaN;
        }
        double t;
        double df;
        if (type == 1) {
            if (a.length != b.length) {
                return Double.NaN;
            }
            double[] d = new double[a.length];
            for (int k = 0; k < a.length; k++) {
                d[k] = a[k] - b[k];
            }
            double m = mean(d);
            double v = variance(d, m);
            if (v == 0) {
                return Double.NaN;
            }
            t = m / Math.sqrt(v / d.length);
            df = d.length - 1;
        } else {
            double ma = mean(a);
            double mb = mean(b);
            double va = variance(a, ma);
            double vb = variance(b, mb);
            if (type == 2) {
                df = a.length + b.length - 2;
                double pooled = ((a.length - 1) * va + (b.length - 1) * vb) / df;
                t = (ma - mb) / Math.sqrt(pooled * (1.0 / a.length + 1.0 / b.length));
            } else {
                double sa = va / a.length;
                double sb = vb / b.length;
                t = (ma - mb) / Math.sqrt(sa + sb);
                df = (sa + sb) * (sa + sb) / (sa * sa / (a.length - 1) + sb * sb / (b.length - 1));
            }
        }
        return tails * tTail(Math.abs(t), df);
    }
}
