package com.selnotia.formula;

/**
 * The standard normal distribution: its density, its cumulative distribution and the inverse of
 * the latter.
 */
final class NormalDistribution {

    private NormalDistribution() {
    }

    static double density(double z) {
        return Math.exp(-0.5 * z * z) / Math.sqrt(2 * Math.PI);
    }

    /** Φ(z), from the complementary error function. */
    static double cdf(double z) {
        return 0.5 * erfc(-z / Math.sqrt(2.0));
    }

    /** erfc(x) with a relative error below 1.2e-7, refined by the series for small x. */
    static double erfc(double x) {
        double z = Math.abs(x);
        if (z < 0.5) {
            // Maclaurin series of erf for small arguments
            double term = x;
            double sum = x;
            double x2 = x * x;
            for (int n = 1; n < 60; n++) {
                term *= -x2 / n;
                double add = term / (2 * n + 1);
                sum += add;
                if (Math.abs(add) < 1e-17) {
                    break;
                }
            }
            return 1.0 - 2.0 / Math.sqrt(Math.PI) * sum;
        }
        // erfc(z) = Q(1/2, z²) for z >= 0
        double q = 1.0 - Gamma.lowerRegularized(0.5, z * z);
        return x >= 0 ? q : 2.0 - q;
    }

    /**
     * Φ⁻¹(p) for 0 < p < 1: Acklam's rational approximation followed by one Halley step.
     */
    static double inverse(double p) {
        double[] a = {-3.969683028665376e+01, 2.209460984245205e+02, -2.759285104469687e+02, 1.383577518672690e+02,
                -3.066479806614716e+01, 2.506628277459239e+00};
        double[] b = {-5.447609879822406e+01, 1.615858368580409e+02, -1.556989798598866e+02, 6.680131188771972e+01,
                -1.328068155288572e+01};
        double[] c = {-7.784894002430293e-03, -3.223964580411365e-01, -2.400758277161838e+00, -2.549732539343734e+00,
                4.374664141464968e+00, 2.938163982698783e+00};
        double[] d = {7.784695709041462e-03, 3.224671290700398e-01, 2.445134137142996e+00, 3.754408661907416e+00};
        double x;
        if (p < 0.02425) {
            double q = Math.sqrt(-2 * Math.log(p));
            x = (((((c[0] * q + c[1]) * q + c[2]) * q + c[3]) * q + c[4]) * q + c[5])
                    / ((((d[0] * q + d[1]) * q + d[2]) * q + d[3]) * q + 1);
        } else if (p <= 1 - 0.02425) {
            double q = p - 0.5;
            double r = q * q;
            x = (((((a[0] * r + a[1]) * r + a[2]) * r + a[3]) * r + a[4]) * r + a[5]) * q
                    / (((((b[0] * r + b[1]) * r + b[2]) * r + b[3]) * r + b[4]) * r + 1);
        } else {
            double q = Math.sqrt(-2 * Math.log(1 - p));
            x = -(((((c[0] * q + c[1]) * q + c[2]) * q + c[3]) * q + c[4]) * q + c[5])
                    / ((((d[0] * q + d[1]) * q + d[2]) * q + d[3]) * q + 1);
        }
        double e = cdf(x) - p;
        double u = e * Math.sqrt(2 * Math.PI) * Math.exp(x * x / 2);
        return x - u / (1 + x * u / 2);
    }
}
