package com.selnotia.solver;

import com.selnotia.util.ValueHolder;

/**
 * Finds a root of a function between lower and upper, where the function takes values of opposite
 * signs, by Brent's method: bisection steps made safe, with secant and inverse quadratic steps where
 * they converge faster. The subclass gives the function.
 */
public abstract class RootFinder {
    protected double lower;
    protected double upper;
    protected double root;
    /** The largest number of steps. */
    protected int maxIterations = 200;
    /** The width of the bracket at which the root counts as found. */
    protected double tolerance = 1e-12;

    /** The value of the function at x into out; false where it has none. */
    protected abstract boolean valueAt(double x, ValueHolder out);

    /** Forgets the last root. */
    public void reset() {
        root = Double.NaN;
    }

    /** Searches the bracket lower..upper; true with the root in root. */
    public boolean findRoot(double guess) {
        ValueHolder h = new ValueHolder();
        double a = lower;
        double b = upper;
        if (!valueAt(a, h)) {
            return false;
        }
        double fa = h.value;
        if (!valueAt(b, h)) {
            return false;
        }
        double fb = h.value;
        if (fa * fb > 0) {
            return false;
        }
        double c = a;
        double fc = fa;
        double d = b - a;
        double e = d;
        for (int i = 0; i < maxIterations; i++) {
            if (fb * fc > 0) {
                c = a;
                fc = fa;
                d = e = b - a;
            }
            if (Math.abs(fc) < Math.abs(fb)) {
                a = b;
                b = c;
                c = a;
                fa = fb;
                fb = fc;
                fc = fa;
            }
            double tol = 2 * Math.ulp(b) + 0.5 * tolerance;
            double m = 0.5 * (c - b);
            if (Math.abs(m) <= tol || fb == 0) {
                root = b;
                return true;
            }
            if (Math.abs(e) >= tol && Math.abs(fa) > Math.abs(fb)) {
                double s = fb / fa;
                double p;
                double q;
                if (a == c) {
                    p = 2 * m * s;
                    q = 1 - s;
                } else {
                    double qq = fa / fc;
                    double r = fb / fc;
                    p = s * (2 * m * qq * (qq - r) - (b - a) * (r - 1));
                    q = (qq - 1) * (r - 1) * (s - 1);
                }
                if (p > 0) {
                    q = -q;
                } else {
                    p = -p;
                }
                if (2 * p < Math.min(3 * m * q - Math.abs(tol * q), Math.abs(e * q))) {
                    e = d;
                    d = p / q;
                } else {
                    d = m;
                    e = m;
                }
            } else {
                d = m;
                e = m;
            }
            a = b;
            fa = fb;
            b += Math.abs(d) > tol ? d : (m > 0 ? tol : -tol);
            if (!valueAt(b, h)) {
                return false;
            }
            fb = h.value;
        }
        return false;
    }
}
