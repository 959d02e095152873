package com.selnotia.math;

import com.selnotia.util.Matrix;
import com.selnotia.util.MatrixCell;

/**
 * Least squares by Householder QR decomposition, for the regression functions. The observations
 * are the rows of a matrix and the unknowns its columns. The decomposition works in place: R sits
 * above the diagonal, the Householder vectors below and on it, the diagonal of R in the row just
 * after the observations, then one row per unknown for the covariance (below) and the scale of
 * each reflection in the row after those. The matrix must hold those extra rows.
 */
public final class LinearAlgebra {

    private LinearAlgebra() {
    }

    /** Decomposes the rows × columns part; 1 when there are fewer rows than columns, else 0. */
    public static int luDecompose(Matrix a) {
        int m = a.getRowCount();
        int n = a.getColumnCount();
        if (m < n) {
            return 1;
        }
        MatrixCell[][] c = a.cells;
        for (int k = 0; k < n; k++) {
            double norm = 0.0;
            for (int i = k; i < m; i++) {
                norm = Math.hypot(norm, c[i][k].number);
            }
            double diagonal = 0.0;
            double beta = 0.0;
            if (norm != 0.0) {
                if (c[k][k].number < 0) {
                    norm = -norm;
                }
                for (int i = k; i < m; i++) {
                    c[i][k].number /= norm;
                }
                c[k][k].number += 1.0;
                beta = c[k][k].number;
                for (int j = k + 1; j < n; j++) {
                    double s = 0.0;
                    for (int i = k; i < m; i++) {
                        s += c[i][k].number * c[i][j].number;
                    }
                    s = -s / c[k][k].number;
                    for (int i = k; i < m; i++) {
                        c[i][j].number += s * c[i][k].number;
                    }
                }
                diagonal = -norm;
            }
            c[m][k].setNumber(diagonal);
            c[m + n + 1][k].setNumber(beta);
        }
        // rows m+1 to m+n: w = R^-1 times the diagonal d of R, column by column, so that the sum over k
        // of w(i,k) w(j,k) / d(k)^2, which the regression's standard errors take, is (X'X)^-1 = R^-1 R^-T
        for (int k = 0; k < n; k++) {
            for (int i = n - 1; i >= 0; i--) {
                double w = i == k ? 1.0 : 0.0;
                if (i < k && c[m][i].number != 0.0) {
                    for (int j = i + 1; j <= k; j++) {
                        w -= c[i][j].number * c[m + 1 + j][k].number;
                    }
                    w /= c[m][i].number;
                }
                c[m + 1 + i][k].setNumber(w);
            }
        }
        return 0;
    }

    /**
     * Solves for the unknowns with the decomposition of a and the observed values in row 2 of b;
     * the unknowns go to row 0 of b. An unknown whose diagonal of R is 0 is set to 0.
     */
    public static void luSolve(Matrix a, Matrix b) {
        int m = a.getRowCount();
        int n = a.getColumnCount();
        MatrixCell[][] c = a.cells;
        double[] y = new double[m];
        MatrixCell[] values = b.getRow(2);
        for (int i = 0; i < m; i++) {
            y[i] = values[i].number;
        }
        for (int k = 0; k < n; k++) {
            if (c[m + n + 1][k].number == 0.0) {
                continue;
            }
            double s = 0.0;
            for (int i = k; i < m; i++) {
                s += c[i][k].number * y[i];
            }
            s = -s / c[k][k].number;
            for (int i = k; i < m; i++) {
                y[i] += s * c[i][k].number;
            }
        }
        double[] x = new double[n];
        for (int k = n - 1; k >= 0; k--) {
            double d = c[m][k].number;
            if (d == 0.0) {
                x[k] = 0.0;
                continue;
            }
            double s = y[k];
            for (int j = k + 1; j < n; j++) {
                s -= c[k][j].number * x[j];
            }
            x[k] = s / d;
        }
        MatrixCell[] result = b.getRow(0);
        for (int k = 0; k < n; k++) {
            result[k].setNumber(x[k]);
        }
    }

    /** The whole part of a number, toward zero. */
    public static double scale(double value) {
        return value < 0 ? Math.ceil(value) : Math.floor(value);
    }
}
