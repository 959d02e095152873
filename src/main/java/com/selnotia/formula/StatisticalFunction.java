/*
 * Evaluates a family of spreadsheet statistical and matrix functions, choosing the computation by
 * the byte variant; the overload that takes argCount and the fixed-argument overload give the same
 * variant numbers different meanings. Arguments sit in consecutive CellRange slots from index i,
 * and the cases computed here write a number, error or matrix back into a slot, mostly the first.
 * Many cases lazily create a helper and cache it on the FormulaInterpreter, so one ListAccumulator
 * serves RANK, MEDIAN, PERCENTRANK, TRIMMEAN, PERCENTILE and QUARTILE. TREND and GROWTH
 * temporarily switch variant and recurse into the LINEST or LOGEST code; MDETERM and MINVERSE
 * share invertMatrix.
 */
package com.selnotia.formula;

import com.selnotia.math.LinearAlgebra;
import com.selnotia.util.Matrix;
import com.selnotia.util.MatrixCell;

/**
 * The function id goes to the BaseFunction constructor; this class adds only the variant that
 * selects a case in either evaluate switch.
 */
public class StatisticalFunction extends BaseFunction {
   /**
    * TREND and GROWTH overwrite this field before their recursive call and restore it afterward,
    * so nothing between those two steps may leave the method early, or the instance keeps
    * computing LINEST or LOGEST.
    */
   byte variant;

   /**
    * Builds one instance per supported function, pairing its id with a variant; the new objects
    * are not assigned to anything here, so any later use of them depends on what the BaseFunction
    * constructor does with them.
    */
   StatisticalFunction() {
      // The two evaluate overloads have separate switches, so a value such as 1 is SLOPE in one
      // and TREND in the other, and 0 is both LINEST and INTERCEPT.
      new StatisticalFunction((short)49, (byte)0).flags = 4128; //LINEST
      new StatisticalFunction((short)311, (byte)0).flags = 4128; //INTERCEPT
      new StatisticalFunction((short)315, (byte)1).flags = 4128; //SLOPE
      new StatisticalFunction((short)309, (byte)2).flags = 4128; //FORECAST
      new StatisticalFunction((short)314, (byte)3).flags = 4128; //STEYX
      new StatisticalFunction((short)307, (byte)4).flags = 4128; //CORREL
      new StatisticalFunction((short)308, (byte)5).flags = 4128; //COVAR
      new StatisticalFunction((short)312, (byte)6).flags = 4128; //PEARSON
      new StatisticalFunction((short)313, (byte)7).flags = 4128; //RSQ
      new StatisticalFunction((short)325, (byte)8).flags = 4128; //LARGE
      new StatisticalFunction((short)326, (byte)9).flags = 4128; //SMALL
      new StatisticalFunction((short)331, (byte)10).flags = 4128; //TRIMMEAN
      new StatisticalFunction((short)328, (byte)11).flags = 4128; //PERCENTILE
      // PERCENTRANK is listed with the fixed-argument functions, but 21 matches only the case in
      // the argCount overload, where 11 to 13 are already MEDIAN, MAXA and MINA.
      new StatisticalFunction((short)329, (byte)21).flags = 4128; //PERCENTRANK
      new StatisticalFunction((short)327, (byte)12).flags = 4128; //QUARTILE
      new StatisticalFunction((short)252, (byte)13).flags = 4128; //FREQUENCY

      new StatisticalFunction((short)50, (byte)1).flags = 4128; //TREND
      new StatisticalFunction((short)51, (byte)2).flags = 4128; //LOGEST
      new StatisticalFunction((short)52, (byte)3).flags = 4128; //GROWTH
      new StatisticalFunction((short)216, (byte)4).flags = 4128; //RANK
      new StatisticalFunction((short)317, (byte)5).flags = 4128; //PROB
      new StatisticalFunction((short)330, (byte)6).flags = 4128; //MODE
      new StatisticalFunction((short)319, (byte)7).flags = 4128; //GEOMEAN
      new StatisticalFunction((short)320, (byte)8).flags = 4128; //HARMEAN
      new StatisticalFunction((short)322, (byte)9).flags = 4128; //KURT
      new StatisticalFunction((short)323, (byte)10).flags = 4128; //SKEW
      new StatisticalFunction((short)227, (byte)11).flags = 4128; //MEDIAN

      // The A-suffixed functions set two fields and so need a local each; their flags value 4144
      // differs from the 4128 given to every other entry, and they alone set argFlags to 16.
      StatisticalFunction maxa = new StatisticalFunction((short)362, (byte)12); //MAXA
      maxa.flags = 4144;
      maxa.argFlags = 16;
      StatisticalFunction mina = new StatisticalFunction((short)363, (byte)13); //MINA
      mina.flags = 4144;
      mina.argFlags = 16;
      new StatisticalFunction((short)269, (byte)14).flags = 4128; //AVEDEV
      new StatisticalFunction((short)318, (byte)15).flags = 4128; //DEVSQ
      StatisticalFunction averagea = new StatisticalFunction((short)361, (byte)16); //AVERAGEA
      averagea.flags = 4144;
      averagea.argFlags = 16;
      StatisticalFunction stdevpa = new StatisticalFunction((short)364, (byte)17); //STDEVPA
      stdevpa.flags = 4144;
      stdevpa.argFlags = 16;
      StatisticalFunction stdeva = new StatisticalFunction((short)366, (byte)18); //STDEVA
      stdeva.flags = 4144;
      stdeva.argFlags = 16;
      StatisticalFunction varpa = new StatisticalFunction((short)365, (byte)19); //VARPA
      varpa.flags = 4144;
      varpa.argFlags = 16;
      StatisticalFunction vara = new StatisticalFunction((short)367, (byte)20); //VARA
      vara.flags = 4144;
      vara.argFlags = 16;

      // The matrix and sum-of-squares functions use variants 14 to 20 of the fixed-argument
      // switch; the last three are numbered in reverse of their listing order.
      new StatisticalFunction((short)83, (byte)14).flags = 4128; //TRANSPOSE
      new StatisticalFunction((short)163, (byte)15).flags = 4128; //MDETERM
      new StatisticalFunction((short)164, (byte)16).flags = 4128; //MINVERSE
      new StatisticalFunction((short)165, (byte)17).flags = 4128; //MMULT
      new StatisticalFunction((short)303, (byte)20).flags = 4128; //SUMXMY2
      new StatisticalFunction((short)304, (byte)19).flags = 4128; //SUMX2MY2
      new StatisticalFunction((short)305, (byte)18).flags = 4128; //SUMX2PY2
   }

   /**
    * Used both by the table above and as a plain constructor; no other state is set here.
    */
   public StatisticalFunction(short functionId, byte variant) {
      super(functionId);
      this.variant = variant;
   }

   /**
    * Evaluates the variants that take a variable number of arguments.
    */
   @Override
   public void evaluate(FormulaInterpreter interpreter, CellRange[] cellRanges, int i, int argCount) {
      // Set by the LOGEST and GROWTH labels, which fall through into the LINEST and TREND bodies
      // so one body serves both the linear and the exponential fit.
      boolean logarithmic = false;
      // The label lets deeply nested loops leave the whole switch in one step once a result or
      // error has been written.
      evaluation:
      switch (variant) {

         //LOGEST
         case 2:
            logarithmic = true;
         //LINEST
         case 0: {
            // All four slots are read even when fewer arguments were given; argCount decides which
            // of them are consulted.
            CellRange knownY = cellRanges[i];
            CellRange knownX = cellRanges[i + 1];
            CellRange constArg = cellRanges[i + 2];
            CellRange statsArg = cellRanges[i + 3];
            // Fills knownY.defaultValues, the matrix that is reused below as both the y input and
            // the output area.
            knownY.writeToSheet();
            // An absent const or stats argument passes unevaluated; a present one is accepted when
            // the first evaluateOrSetBool call succeeds or, failing that, the second with other
            // flags. If either check fails nothing is written in this case.
            if ((argCount < 3 || constArg.evaluateOrSetBool(interpreter, true, true) || constArg.evaluateOrSetBool(interpreter, false, false))
                  && (argCount < 4 || statsArg.evaluateOrSetBool(interpreter, true, true) || statsArg.evaluateOrSetBool(interpreter, false, false))) {
               //yArray: 0 -> coefficients; 2 -> y values
               Matrix yArray = knownY.defaultValues;
               // Beyond the existing note, row 1 is used only for the standard errors when
               // statistics are requested, and rows 2 to 4 then hold the statistic pairs.
               int yRows = yArray.getRowCount();
               int yCols = yArray.getColumnCount();
               // Widening to yCols*yRows columns gives row 0 room for every y value on one line.
               yArray.resize(3, yCols * yRows);
               int count;
               // A y range with several rows is flattened into row 0 in row-major order: a 2x2
               // range with a,b over c,d becomes a,b,c,d. A single-row range is already in that
               // form.
               if (yRows > 1) {
                  count = yRows;
                  yArray.resize(3, yCols * count);
                  MatrixCell[] flatRow = yArray.getRow(0);
                  for (int col = 0; col < yCols; col++) {
                     for (int row = 0; row < count; row++) {
                        flatRow[col + row * yCols].assign(yArray.get(row, col));
                     }
                  }
               } else {
                  // count is the number of values along a single line of y; for a multi-row y it
                  // is multiplied by yCols further down.
                  count = yCols;
               }
               // Row 2 receives a copy of every y value because luSolve writes the coefficients
               // into row 0; validation, the LOGEST logarithm and the statistics all read the copy
               // in row 2.
               MatrixCell[] source = yArray.cells[0];
               MatrixCell[] yValues = yArray.cells[2];
               for (int k = yCols * yRows - 1; k >= 0; k--) {
                  yValues[k].assign(source[k]);
               }

               Matrix xArray;
               int xCols;
               // knownX counts as given only when argCount reaches 2 and the range is not empty.
               if (argCount >= 2 && !knownX.isEmpty()) {
                  // A failed write of knownX is reported as error 3 on y, collapsed to a single
                  // cell by setError.
                  if (!knownX.writeToSheet()) {
                     setError(knownY, 3);
                     break;
                  }
                  xArray = knownX.defaultValues;
                  int xRows = xArray.getRowCount();
                  xCols = xArray.getColumnCount();
                  // Shape rules: a matrix y needs as many x cells as y cells, a column y needs as
                  // many x rows, a row y needs as many x columns. A 5x1 y with a 5x2 x passes and
                  // gives two x variables.
                  if (yCols > 1 && yRows > 1 && xCols * xRows != yCols * yRows
                        || yCols == 1 && yRows != xRows
                        || yRows == 1 && yCols != xCols) {
                     setError(knownY, 4);
                     break;
                  }
                  // Flattening applies when y is a matrix and x has several columns, or when y and
                  // x are both single rows; x then becomes one variable, so a 1x4 x turns into a
                  // 4x1 column.
                  if (yCols > 1 && yRows > 1 && xCols > 1
                        || yCols > 1 && yRows == 1 && xRows == 1) {
                     //flatten the x values into a single column
                     xArray.resize(xRows * xCols, 1);
                     for (int row = xRows - 1; row >= 0; row--) {
                        for (int col = xCols - 1; col >= 0; col--) {
                           // Walking backward is needed: the target cell (t,0) has row-major
                           // position t*xCols, never before the current one, so it has already
                           // been read when it is overwritten.
                           xArray.get(col + row * xCols, 0).assign(xArray.get(row, col));
                        }
                     }
                     xCols = 1;
                  }
               } else {
                  //default x values are 1, 2, 3, ...
                  xCols = 1;
                  // The generated column holds count*yCols values numbered upward from 1 with
                  // setInt.
                  xArray = knownX.resizeArray(count * yCols, 1);
                  MatrixCell[][] xCells = xArray.cells;
                  for (int k = count * yCols; k > 0; k--) {
                     xCells[k - 1][0].setInt(k);
                  }
               }
               // For a multi-row y, count becomes the total number of cells, matching the
               // flattened y: a 3x2 y gives 3, then 6.
               if (yRows > 1) {
                  count *= yCols;
               }
               // The constant is fitted when the const argument is absent or its number is exactly
               // 1.0; statistics are returned only when a fourth argument exists and equals 1.0.
               boolean withConstant = argCount < 3 || constArg.number == 1.0;
               boolean withStats = argCount >= 4 && statsArg.number == 1.0;
               if (withConstant) {
                  // A column of ones is appended as the last x variable, so the intercept ends up
                  // as the last coefficient; a fit with 2 variables then has 3 columns.
                  xArray.resize(count, xCols + 1);
                  for (int row = 0; row < count; row++) {
                     xArray.get(row, xCols).setNumber(1.0);
                  }
                  xCols++;
               }
               //a copy of the x values is kept below the work area
               int copyOffset = count + xCols + 2;
               // The rows from copyOffset on are reached through getRow after the matrix is cut
               // back to count rows, so the first, larger resize is what makes them available.
               xArray.resize(copyOffset + count, xCols);
               xArray.resize(count, xCols);
               // Every observation is checked before solving: a non-numeric y or x cell gives
               // error 3, and for LOGEST a y at or below zero gives error 6 before its logarithm
               // replaces it in row 2.
               for (int row = 0; row < count; row++) {
                  MatrixCell yCell = yArray.get(2, row);
                  if (!yCell.isNumeric()) {
                     setError(knownY, 3);
                     break evaluation;
                  }
                  if (logarithmic) {
                     if (yCell.number <= 0.0) {
                        setError(knownY, 6);
                        break evaluation;
                     }
                     yCell.number = Math.log(yCell.number);
                  }
                  MatrixCell[] xRow = xArray.getRow(row);
                  // The copy preserves the x values, including the column of ones, because
                  // luDecompose rewrites rows 0 to count-1; the fitted values for the statistics
                  // are computed from it.
                  MatrixCell[] xCopy = xArray.getRow(row + copyOffset);
                  for (int col = 0; col < xCols; col++) {
                     if (!xRow[col].isNumeric()) {
                        setError(knownY, 3);
                        break evaluation;
                     }
                     xCopy[col].assign(xRow[col]);
                  }
               }
               // A non-zero return from luDecompose is reported as error 6 on y.
               if (LinearAlgebra.luDecompose(xArray) != 0) {
                  setError(knownY, 6);
                  break;
               }
               // Row count holds the values named singular; any whose magnitude is under 1e-12
               // times the largest is set to zero, so with a largest of 4.0 the cutoff is 4e-12.
               // Zeroed entries are skipped in the covariance sum below.
               double maxValue = 0.0;
               MatrixCell[] singular = xArray.getRow(count);
               for (int k = 0; k < xCols; k++) {
                  double abs = Math.abs(singular[k].number);
                  if (abs > maxValue) {
                     maxValue = abs;
                  }
               }
               double threshold = maxValue * 1e-12;
               for (int k = 0; k < xCols; k++) {
                  if (Math.abs(singular[k].number) < threshold) {
                     singular[k].number = 0.0;
                  }
               }
               // After this call row 0 of yArray holds one coefficient per x column, the intercept
               // last when withConstant is set.
               LinearAlgebra.luSolve(xArray, yArray);
               // Without statistics the result is a single row; when no constant was fitted an
               // extra column receives 0 so the intercept position still exists.
               if (!withStats) {
                  if (!withConstant) {
                     xCols++;
                  }
                  yArray.resize(1, xCols);
                  if (!withConstant) {
                     yArray.get(0, xCols - 1).setNumber(0.0);
                  }
                  MatrixCell[] coefficients = yArray.getRow(0);
                  // Reverses all entries except the last, so the x coefficients run from the last
                  // variable to the first while the intercept stays at the end: b1,b2,b3,c becomes
                  // b3,b2,b1,c.
                  int low = 0;
                  for (int high = xCols - 2; low < high; high--, low++) {
                     MatrixCell cell = coefficients[high];
                     coefficients[high] = coefficients[low];
                     coefficients[low] = cell;
                  }
                  // LOGEST fitted ln y, so each coefficient is exponentiated; a forced intercept
                  // of 0 becomes 1.
                  if (logarithmic) {
                     for (int k = 0; k < xCols; k++) {
                        MatrixCell cell = yArray.get(0, k);
                        cell.number = Math.exp(cell.number);
                     }
                  }
                  break;
               }
               // For each observation, the fitted value is rebuilt from the saved x copy and the
               // coefficients, and the sums of y, of y squared and of squared residuals are
               // accumulated.
               double sumYFitted = 0.0;
               double sumFitted = 0.0;
               double sumY = 0.0;
               double sumYSquares = 0.0;
               double sumFittedSquares = 0.0;
               double sumResidualSquares = 0.0;
               MatrixCell[] yRow = yArray.getRow(2);
               MatrixCell[] coefficients = yArray.getRow(0);
               for (int row = 0; row < count; row++) {
                  double fitted = 0.0;
                  double y = yRow[row].number;
                  MatrixCell[] xCopy = xArray.getRow(copyOffset + row);
                  for (int col = 0; col < xCols; col++) {
                     fitted += xCopy[col].number * coefficients[col].number;
                  }
                  sumYFitted += y * fitted;
                  sumY += y;
                  sumYSquares += y * y;
                  sumFitted += fitted;
                  sumFittedSquares += fitted * fitted;
                  double residual = y - fitted;
                  sumResidualSquares += residual * residual;
               }
               // Five rows are needed for the statistics block: coefficients, standard errors,
               // then the pairs in rows 2 to 4.
               yArray.resize(5, xCols);
               int vOffset = count + 1;
               // Builds a symmetric xCols by xCols matrix in the top-left of xArray: entry
               // (row,col) sums v[row][k]*v[col][k]/s[k]^2 over k, with v read from rows count+1
               // on and s from row count; zeroed s entries drop out. Only the lower triangle is
               // computed and then mirrored.
               for (int row = 0; row < xCols; row++) {
                  for (int col = 0; col <= row; col++) {
                     double sum = 0.0;
                     for (int k = 0; k < xCols; k++) {
                        if (singular[k].number != 0.0) {
                           sum += xArray.get(vOffset + row, k).number * xArray.get(vOffset + col, k).number
                                 / (singular[k].number * singular[k].number);
                        }
                     }
                     MatrixCell cell = xArray.get(row, col);
                     xArray.get(col, row).number = sum;
                     cell.number = sum;
                  }
               }
               // With one x column the statistics still need two columns for the pairs in rows 2
               // to 4.
               if (xCols < 2) {
                  yArray.resize(5, 2);
               }
               // The residual degrees of freedom are count - xCols, where xCols includes the
               // column of ones; 10 observations with 2 variables and a constant give 7.
               double standardError = Math.sqrt(sumResidualSquares / (count - xCols));
               yArray.get(2, 1).setNumber(standardError);
               // Each coefficient's standard error is the square root of its diagonal entry times
               // the standard error of the estimate.
               for (int col = 0; col < xCols; col++) {
                  yArray.get(1, col).setNumber(Math.sqrt(xArray.get(col, col).number) * standardError);
               }
               yArray.get(3, 1).setInt(count - xCols);
               // Total sum of squares about the mean: y values 1, 2, 3 give 14 - 36/3 = 2. The
               // regression sum in the next cell is this total minus the residual sum.
               double totalSquares = sumYSquares - sumY * sumY / count;
               yArray.get(4, 0).setNumber(totalSquares - sumResidualSquares);
               yArray.get(4, 1).setNumber(sumResidualSquares);
               // A total of zero makes the ratio NaN or infinite, and r-squared is then taken as
               // 1.
               double rSquared = 1.0 - sumResidualSquares / totalSquares;
               if (Double.isInfinite(rSquared) || Double.isNaN(rSquared)) {
                  rSquared = 1.0;
               }
               yArray.get(2, 0).setNumber(rSquared);
               // F divides r-squared per regression degree of freedom, which excludes the constant
               // column, by the residual share per residual degree of freedom: with count 5 and
               // xCols 2 including a constant, F is r²/1 over (1 - r²)/3. Near r-squared 1 the
               // cell gets error 6.
               if (Math.abs(1.0 - rSquared) > 1e-12) {
                  yArray.get(3, 0).setNumber(rSquared / (xCols - (withConstant ? 1 : 0)) / ((1.0 - rSquared) / (count - xCols)));
               } else {
                  yArray.get(3, 0).setError((short) 6);
               }
               // Without a fitted constant an extra column is added with coefficient 0 and
               // standard error 7; xCols grows only now, so the degrees of freedom above counted
               // the x columns alone.
               if (!withConstant) {
                  xCols++;
                  yArray.resize(5, xCols);
                  yArray.get(0, xCols - 1).setNumber(0.0);
                  yArray.get(1, xCols - 1).setError((short) 7);
               }
               MatrixCell[] values = yArray.getRow(0);
               MatrixCell[] errors = yArray.getRow(1);
               // Coefficients and their standard errors are reversed together so each error stays
               // under its own coefficient.
               int low = 0;
               for (int high = xCols - 2; low < high; high--, low++) {
                  MatrixCell cell = values[high];
                  values[high] = values[low];
                  values[low] = cell;
                  MatrixCell errorCell = errors[high];
                  errors[high] = errors[low];
                  errors[low] = errorCell;
               }
               if (logarithmic) {
                  for (int k = 0; k < xCols; k++) {
                     MatrixCell cell = yArray.get(0, k);
                     cell.number = Math.exp(cell.number);
                  }
               }
               // Rows 2 to 4 hold only two statistics each, so any further columns get error 7.
               for (int col = 2; col < xCols; col++) {
                  yArray.get(2, col).setError((short) 7);
                  yArray.get(3, col).setError((short) 7);
                  yArray.get(4, col).setError((short) 7);
               }
            }
            break;
         }

         //GROWTH
         case 3:
            // GROWTH shares TREND's body, changing only the fit to LOGEST and the prediction to a
            // product of powers.
            logarithmic = true;
         //TREND
         case 1: {
            // Slot i+2 holds the new x values and slot i+3 the const flag; all four slots are read
            // whatever argCount is.
            CellRange knownY = cellRanges[i];
            CellRange knownX = cellRanges[i + 1];
            CellRange newX = cellRanges[i + 2];
            CellRange constArg = cellRanges[i + 3];
            // Without a successful write of y and a usable const argument, nothing further is done
            // in this case.
            if (knownY.writeToSheet() && (argCount < 4 || constArg.evaluateOrSetBool(interpreter, true, true) || constArg.evaluateOrSetBool(interpreter, false, false))) {
               Matrix yArray = knownY.defaultValues;
               int yRows = yArray.getRowCount();
               int yCols = yArray.getColumnCount();
               int xRows = 0;
               int xCols = 0;
               if (argCount >= 2 && !knownX.isEmpty()) {
                  if (!knownX.writeToSheet()) {
                     break;
                  }
                  xRows = knownX.defaultValues.getRowCount();
                  xCols = knownX.defaultValues.getColumnCount();
               }
               Matrix xArray = knownX.defaultValues;
               // The generated x takes y's exact shape, numbered row-major from 1: a 2x3 y gets
               // 1,2,3 over 4,5,6.
               if (xRows == 0) {
                  //default x values are 1, 2, 3, ...
                  xArray = knownX.resizeArray(yRows, yCols);
                  for (int row = 0; row < yRows; row++) {
                     MatrixCell[] cells = xArray.getRow(row);
                     for (int col = 0; col < yCols; col++) {
                        cells[col].setInt(row * yCols + col + 1);
                     }
                  }
                  xRows = yRows;
                  xCols = yCols;
               }
               int newRows = 0;
               int newCols = 0;
               if (argCount >= 3 && !newX.isEmpty()) {
                  if (!newX.writeToSheet()) {
                     break;
                  }
                  newRows = newX.defaultValues.getRowCount();
                  newCols = newX.defaultValues.getColumnCount();
               }
               // With no new x given, the result is the fitted value at each known x.
               if (newRows == 0) {
                  //new x values default to the known x values
                  Matrix copy = newX.resizeArray(xRows, xCols);
                  for (int row = 0; row < xRows; row++) {
                     MatrixCell[] target = copy.getRow(row);
                     MatrixCell[] sourceRow = xArray.getRow(row);
                     for (int col = 0; col < xCols; col++) {
                        target[col].assign(sourceRow[col]);
                     }
                  }
                  newRows = xRows;
                  newCols = xCols;
               }
               Matrix newArray = newX.defaultValues;
               // Shape rules: a row y needs new x with as many rows as x, and x as wide as y; a
               // column y needs new x as wide as x, and x as tall as y; a matrix y needs x with
               // the same number of cells.
               if (yRows == 1 && (newRows != xRows || xCols != yCols)
                     || yCols == 1 && (newCols != xCols || xRows != yRows)
                     || yRows > 1 && yCols > 1 && yCols * yRows != xCols * xRows) {
                  setError(knownY, 4);
                  break;
               }
               // Every new x cell must be numeric, or y gets error 6 and the fit never runs.
               for (int row = 0; row < newRows; row++) {
                  MatrixCell[] cells = newArray.getRow(row);
                  for (int col = 0; col < newCols; col++) {
                     if (!cells[col].isNumeric()) {
                        setError(knownY, 6);
                        break evaluation;
                     }
                  }
               }
               //reuse the third argument as the const flag for LINEST/LOGEST
               newX.defaultValues = null;
               // newArray still refers to the new x matrix, so clearing the slot loses nothing;
               // the slot then carries a boolean in the position LINEST reads as its const
               // argument.
               newX.clear();
               // argCount shifts because LINEST sees the const flag one slot earlier: with 4
               // arguments the flag moves to slot i+2 and 3 are passed; with 3 the new x drops out
               // and 2 are passed. No stats argument is ever passed, so LINEST returns only the
               // coefficient row.
               if (argCount == 4) {
                  newX.setBoolean(constArg.number != 0.0);
                  argCount = 3;
               } else if (argCount == 3) {
                  argCount = 2;
               }
               // The recursive call leaves its coefficients, or an error, in knownY.
               byte savedVariant = this.variant;
               this.variant = (byte) (logarithmic ? 2 : 0);
               evaluate(interpreter, cellRanges, i, argCount);
               this.variant = savedVariant;
               // The fit is used only when y holds no error, neither as a scalar nor in its first
               // cell, where LINEST reports failures through setError.
               if (!knownY.isError() && (!knownY.isArrayType() || !knownY.getActiveValues().get(0, 0).isError())) {
                  // Swapping the matrices moves the coefficients to knownX's slot, so knownY can
                  // be resized for the output while the coefficients stay in a separate matrix.
                  Matrix coefficientMatrix = knownY.defaultValues;
                  knownY.defaultValues = knownX.defaultValues;
                  knownX.defaultValues = coefficientMatrix;
                  // The result follows new x along y's direction: a column y gives newRows by 1, a
                  // row y gives 1 by newCols, a matrix y gives newRows by newCols.
                  int resultRows = yRows != 1 ? newRows : 1;
                  int resultCols = yCols != 1 ? newCols : 1;
                  Matrix result = knownY.resizeArray(resultRows, resultCols);
                  // A matrix y was fitted with one flattened x variable, so only coefficients 0
                  // and 1 are used.
                  boolean singleX = yRows > 1 && yCols > 1;
                  MatrixCell[] coefficients = coefficientMatrix.getRow(0);
                  // last is the intercept index; variable k pairs with coefficient last-(k+1)
                  // because LINEST returned the variables reversed. With two variables last is 2,
                  // x0 uses coefficient 1 and x1 uses coefficient 0.
                  int last = coefficientMatrix.getColumnCount() - 1;
                  for (int row = 0; row < resultRows; row++) {
                     for (int col = 0; col < resultCols; col++) {
                        double sum = 0.0;
                        double value;
                        // GROWTH multiplies the intercept by each coefficient raised to its x
                        // value, using LOGEST's exponentiated coefficients; TREND adds products
                        // instead.
                        if (logarithmic) {
                           double product = 1.0;
                           if (singleX) {
                              value = Math.pow(coefficients[0].number, newArray.get(row, col).number) * coefficients[1].number;
                           } else {
                              // For a column y the variables are the columns of a row of new x;
                              // for a row y they are the rows of a column of new x.
                              if (yCols == 1) {
                                 for (int k = 0; k < last; k++) {
                                    product *= Math.pow(coefficients[last - (k + 1)].number, newArray.get(row, k).number);
                                 }
                              } else {
                                 for (int k = 0; k < last; k++) {
                                    product *= Math.pow(coefficients[last - (k + 1)].number, newArray.get(k, col).number);
                                 }
                              }
                              value = product * coefficients[last].number;
                           }
                        } else if (singleX) {
                           value = coefficients[0].number * newArray.get(row, col).number + coefficients[1].number;
                        } else {
                           if (yCols == 1) {
                              for (int k = 0; k < last; k++) {
                                 sum += coefficients[last - (k + 1)].number * newArray.get(row, k).number;
                              }
                           } else {
                              for (int k = 0; k < last; k++) {
                                 sum += coefficients[last - (k + 1)].number * newArray.get(k, col).number;
                              }
                           }
                           value = sum + coefficients[last].number;
                        }
                        result.get(row, col).setNumber(value);
                     }
                  }
               }
            }
            break;
         }

         //RANK
         case 4: {
            // The interpreter keeps one ListAccumulator, created on first use and shared with the
            // other list-based cases in both overloads.
            if (interpreter.listAccumulator == null) {
               interpreter.listAccumulator = new ListAccumulator();
            }
            CellRange number = cellRanges[i];
            CellRange ref = cellRanges[i + 1];
            CellRange order = cellRanges[i + 2];
            // Order defaults to descending; a third argument with any non-zero value selects
            // ascending, and a failed evaluation marks an argument error.
            boolean ascending = false;
            if (argCount == 3) {
               if (!order.evaluate(interpreter)) {
                  interpreter.markArgumentError(argCount);
                  break;
               }
               ascending = order.number != 0.0;
            }
            // ref is reset before the accumulator collects the reference's numbers into it.
            ref.resetValue();
            // An array or pending number is ranked cell by cell in place; a pending one is first
            // copied into defaultValues, with a new Matrix when the two would be the same object
            // so the copy has a separate target.
            boolean isArray = number.isPending() || number.isArrayResult();
            Matrix numbers = null;
            if (!isArray && !number.evaluate(interpreter)) {
               if (!number.evaluate(interpreter)) {
                  interpreter.markArgumentError(argCount);
                  break;
               }
            } else if (isArray) {
               if (number.isPending()) {
                  if (number.pendingValues == number.defaultValues || number.defaultValues == null) {
                     number.defaultValues = new Matrix();
                  }
                  number.defaultValues.copyFrom(number.pendingValues);
               }
               numbers = number.defaultValues;
               // Every cell of the array must be a number, otherwise error 6 ends the case.
               for (int row = 0; row < numbers.getRowCount(); row++) {
                  for (int col = 0; col < numbers.getColumnCount(); col++) {
                     if (!numbers.get(row, col).isNumber()) {
                        number.setError((short) 6);
                        break evaluation;
                     }
                  }
               }
               number.type = 10;
            } else if (!number.isNumeric()) {
               number.setError((short) 7);
               break;
            }
            ((ListAccumulator) interpreter.listAccumulator).evaluateRange(interpreter, cellRanges, i + 1, 1);
            // The accumulator gathers the reference values into ref's first row; an error there is
            // passed on to number as its code.
            if (ref.isError()) {
               number.setError((short) (int) ref.number);
               break;
            }
            // index is the number of values collected.
            int count = ((ListAccumulator) interpreter.listAccumulator).index;
            if (count > 0) {
               MatrixCell[] sorted = ref.defaultValues.getRow(0);
               // Sorted with !ascending, so with order omitted the flag is true, the reverse of
               // the false that MEDIAN and PERCENTRANK use before their ascending scans.
               sortCells(sorted, count, !ascending);
               int row = 0;
               while (true) {
                  if (isArray && row >= numbers.getRowCount()) {
                     break;
                  }
                  // For a scalar the loop conditions never end the loop; the break after the first
                  // cell does.
                  for (int col = 0; !isArray || col < numbers.getColumnCount(); col++) {
                     MatrixCell cell = isArray ? numbers.get(row, col) : number;
                     double value = cell.number;
                     int position;
                     // The rank is one plus the first position holding an equal value, so ties
                     // share the best rank: descending 5,3,3,1 gives 3 the rank 2. A value missing
                     // from the list gets error 7.
                     for (position = 0; position < count && sorted[position].number != value; position++) {}
                     if (position >= count) {
                        cell.setError((short) 7);
                        if (!isArray) {
                           break evaluation;
                        }
                     } else {
                        cell.setInt(position + 1);
                        if (!isArray) {
                           break evaluation;
                        }
                     }
                  }
                  row++;
               }
               break;
            }
            if (ref.isError()) {
               number.setError((short) (int) ref.number);
               break;
            }
            // No collected values gives error 3 on number.
            number.setError((short) 3);
            break;
         }

         //PROB
         case 5: {
            // Values and probabilities are walked in parallel in row-major order, each with its
            // own shape, so only their cell counts must agree: a 1x4 range pairs with a 2x2 range.
            CellRange range = cellRanges[i];
            CellRange probabilities = cellRanges[i + 1];
            CellRange lowerLimit = cellRanges[i + 2];
            CellRange upperLimit = cellRanges[i + 3];
            if (range.writeToSheet() && probabilities.writeToSheet() && lowerLimit.evaluate(interpreter)
                  && (argCount < 4 || upperLimit.evaluate(interpreter))) {
               Matrix values = range.defaultValues;
               Matrix probs = probabilities.defaultValues;
               int rows = values.getRowCount();
               int probRows = probs.getRowCount();
               int cols = values.getColumnCount();
               int probCols = probs.getColumnCount();
               if (rows * cols != probRows * probCols) {
                  range.setError((short) 7);
                  break;
               }
               double lower = lowerLimit.number;
               // Without an upper limit, only values equal to the lower limit are summed.
               double upper = argCount != 4 ? lowerLimit.number : upperLimit.number;
               int row = 0;
               int col = 0;
               int probRow = 0;
               int probCol = 0;
               double total = 0.0;
               double sum = 0.0;
               while (true) {
                  MatrixCell valueCell = values.get(row, col);
                  MatrixCell probCell = probs.get(probRow, probCol);
                  // A non-numeric cell or a probability outside (0, 1] stops the walk with error
                  // 6.
                  if (!valueCell.isNumeric() || !probCell.isNumeric() || probCell.number <= 0.0 || probCell.number > 1.0) {
                     break;
                  }
                  double probability = probs.get(probRow, probCol).number;
                  total += probability;
                  double value = valueCell.number;
                  // Values 1, 2, 3 with probabilities 0.2, 0.5, 0.3 and limits 2 to 3 give 0.8,
                  // and the total of 1.0 passes the final check.
                  if (value >= lower && value <= upper) {
                     sum += probability;
                  }
                  if (++col >= cols) {
                     col = 0;
                     // Passing the last value cell ends the walk; the total is accepted within
                     // 1e-14 of 1, else error 6.
                     if (++row >= rows) {
                        //the probabilities must add up to 1
                        if (!(total < 0.99999999999999) && !(total > 1.00000000000001)) {
                           range.setNumber(sum);
                           break evaluation;
                        }
                        range.setError((short) 6);
                        break evaluation;
                     }
                  }
                  if (++probCol >= probCols) {
                     probCol = 0;
                     probRow++;
                  }
               }
               range.setError((short) 6);
               break;
            }
            // A failed write or limit evaluation is handed to propagateError with the argument
            // count.
            interpreter.propagateError(argCount, i);
            break;
         }

         //MODE
         case 6: {
            // MODE uses its own ListAccumulator on the interpreter, separate from the shared one.
            if (interpreter.modeFunction == null) {
               interpreter.modeFunction = new ListAccumulator();
            }
            CellRange result = cellRanges[i];
            CellRange sortedRange = cellRanges[i + 1];
            ((ListAccumulator) interpreter.modeFunction).evaluateRange(interpreter, cellRanges, i, argCount);
            if (result.isError()) {
               break;
            }
            // The collected values are copied into the second slot and sorted there, so result
            // keeps them in their original order for the tie-break.
            int count = result.defaultValues.getColumnCount();
            if (count > 0) {
               sortedRange.getOrCreateValues().copyFrom(result.defaultValues);
               MatrixCell[] sorted = sortedRange.defaultValues.getRow(0);
               sortCells(sorted, count, false);
               // Counts runs of equal sorted values; highest starts at 1 so only values that
               // repeat qualify, and modeCount counts how many values reach the longest run.
               int modeCount = 0;
               int run = 0;
               int highest = 1;
               double mode = 0.0;
               for (int k = 0; k < count; k++) {
                  if (k != 0 && sorted[k].number == sorted[k - 1].number) {
                     if (++run == highest) {
                        modeCount++;
                     } else if (run > highest) {
                        highest = run;
                        modeCount = 1;
                        mode = sorted[k].number;
                     }
                  } else {
                     run = 1;
                  }
               }
               if (highest > 1) {
                  if (modeCount == 1) {
                     result.setNumber(mode);
                     break;
                  }
                  //several modes: take the one appearing first in the original order
                  MatrixCell[] original = result.defaultValues.getRow(0);
                  // When several values tie, each tied value's first index in the original order
                  // is looked up and the smallest wins: 2,1,2,1 sorts to 1,1,2,2, both reach a run
                  // of 2, and 2 is returned because it appears at index 0.
                  int first = count - 1;
                  for (int k = 0; k < count; k++) {
                     if (k != 0 && sorted[k].number == mode) {
                        if (++run == highest) {
                           for (int m = 0; m < count; m++) {
                              if (original[m].number == mode) {
                                 if (m < first) {
                                    first = m;
                                 }
                                 break;
                              }
                           }
                        }
                     } else {
                        mode = sorted[k].number;
                        run = 1;
                     }
                  }
                  result.setNumber(result.defaultValues.get(0, first).number);
                  break;
               }
            }
            // No repeated value, or no values at all, gives error 7.
            result.setError((short) 7);
            break;
         }

         //GEOMEAN
         case 7:
            // This and the following aggregate cases share one pattern: the helper is created on
            // first use, cached on the interpreter and handed the same slots and argCount.
            if (interpreter.geomeanFunction == null) {
               interpreter.geomeanFunction = new GeomeanFunction();
            }
            ((GeomeanFunction) interpreter.geomeanFunction).evaluate(interpreter, cellRanges, i, argCount);
            break;

         //HARMEAN
         case 8:
            if (interpreter.harmeanFunction == null) {
               interpreter.harmeanFunction = new HarmeanFunction();
            }
            ((HarmeanFunction) interpreter.harmeanFunction).evaluate(interpreter, cellRanges, i, argCount);
            break;

         //KURT
         case 9:
            if (interpreter.kurtFunction == null) {
               interpreter.kurtFunction = new KurtFunction();
            }
            ((KurtFunction) interpreter.kurtFunction).evaluate(interpreter, cellRanges, i, argCount);
            break;

         //SKEW
         case 10:
            if (interpreter.skewFunction == null) {
               interpreter.skewFunction = new SkewFunction();
            }
            ((SkewFunction) interpreter.skewFunction).evaluate(interpreter, cellRanges, i, argCount);
            break;

         //MEDIAN
         case 11: {
            // The values are collected into result's first row, sorted ascending and read at the
            // middle: 5 values use index 2, while 4 values average indices 1 and 2.
            if (interpreter.listAccumulator == null) {
               interpreter.listAccumulator = new ListAccumulator();
            }
            CellRange result = cellRanges[i];
            ((ListAccumulator) interpreter.listAccumulator).evaluateRange(interpreter, cellRanges, i, argCount);
            if (!result.isError()) {
               int count = result.defaultValues.getColumnCount();
               if (count > 0) {
                  sortCells(result.defaultValues.getRow(0), count, false);
                  if ((count & 1) == 1) {
                     result.setNumber(result.defaultValues.get(0, count / 2).number);
                     break;
                  }
                  int middle = count / 2;
                  result.setNumber((result.defaultValues.get(0, middle).number + result.defaultValues.get(0, middle - 1).number) / 2.0);
                  break;
               }
               // An empty list gives error 6.
               if (!result.isError()) {
                  result.setError((short) 6);
               }
            }
            break;
         }

         //MAXA
         case 12:
            if (interpreter.maxaFunction == null) {
               interpreter.maxaFunction = new MaxaFunction();
            }
            ((MaxaFunction) interpreter.maxaFunction).evaluate(interpreter, cellRanges, i, argCount);
            break;

         //MINA
         case 13:
            if (interpreter.minaFunction == null) {
               interpreter.minaFunction = new MinaFunction();
            }
            ((MinaFunction) interpreter.minaFunction).evaluate(interpreter, cellRanges, i, argCount);
            break;

         //AVEDEV
         case 14:
            if (interpreter.avedevFunction == null) {
               interpreter.avedevFunction = new AverageFunction();
            }
            ((AverageFunction) interpreter.avedevFunction).evaluate(interpreter, cellRanges, i, argCount);
            break;

         //DEVSQ
         case 15:
            if (interpreter.devsqFunction == null) {
               interpreter.devsqFunction = new VarianceAccumulator();
            }
            ((VarianceAccumulator) interpreter.devsqFunction).evaluate(interpreter, cellRanges, i, argCount);
            break;

         //AVERAGEA
         case 16:
            if (interpreter.averageaFunction == null) {
               interpreter.averageaFunction = new AverageaFunction();
            }
            ((AverageaFunction) interpreter.averageaFunction).evaluate(interpreter, cellRanges, i, argCount);
            break;

         //STDEVPA
         case 17:
            if (interpreter.stdevpaFunction == null) {
               interpreter.stdevpaFunction = new PopulationStdDev();
            }
            ((PopulationStdDev) interpreter.stdevpaFunction).evaluate(interpreter, cellRanges, i, argCount);
            break;

         //STDEVA
         case 18:
            if (interpreter.stdevaFunction == null) {
               interpreter.stdevaFunction = new SampleStdDev();
            }
            ((SampleStdDev) interpreter.stdevaFunction).evaluate(interpreter, cellRanges, i, argCount);
            break;

         //VARPA
         case 19:
            if (interpreter.varpaFunction == null) {
               interpreter.varpaFunction = new PopVarianceAccumulator();
            }
            ((PopVarianceAccumulator) interpreter.varpaFunction).evaluate(interpreter, cellRanges, i, argCount);
            break;

         //VARA
         case 20:
            if (interpreter.varaFunction == null) {
               interpreter.varaFunction = new SampleVarianceAccumulator();
            }
            ((SampleVarianceAccumulator) interpreter.varaFunction).evaluate(interpreter, cellRanges, i, argCount);
            break;

         //PERCENTRANK
         case 21: {
            // significance is resolved first so an empty third argument keeps the default of 3
            // digits; one that fails to evaluate gives error 3.
            if (interpreter.listAccumulator == null) {
               interpreter.listAccumulator = new ListAccumulator();
            }
            CellRange result = cellRanges[i];
            CellRange x = cellRanges[i + 1];
            CellRange significance = cellRanges[i + 2];
            int digits = 3;
            if (argCount == 3) {
               significance.resolveValue(interpreter);
               if (!significance.isEmpty()) {
                  if (!significance.evaluate(interpreter)) {
                     result.setError((short) 3);
                     break;
                  }
                  // The digits value is truncated to an int here and range-checked only once a
                  // rank is produced.
                  digits = (int) significance.number;
               }
            }
            result.resetValue();
            // An array or pending x is handled cell by cell as in RANK, with the same copy into a
            // separate defaultValues.
            boolean isArray = x.isPending() || x.isArrayResult();
            if (!isArray && !x.evaluate(interpreter)) {
               result.setError((short) 3);
               break;
            }
            Matrix xValues = null;
            if (isArray) {
               if (x.isPending()) {
                  if (x.pendingValues == x.defaultValues || x.defaultValues == null) {
                     x.defaultValues = new Matrix();
                  }
                  x.defaultValues.copyFrom(x.pendingValues);
               }
               xValues = x.defaultValues;
               for (int row = 0; row < xValues.getRowCount(); row++) {
                  for (int col = 0; col < xValues.getColumnCount(); col++) {
                     if (!xValues.get(row, col).isNumber()) {
                        result.setError((short) 6);
                        break evaluation;
                     }
                  }
               }
            }
            ((ListAccumulator) interpreter.listAccumulator).evaluateRange(interpreter, cellRanges, i, 1);
            // The data from the first argument is now in result's first row; it is sorted
            // ascending next.
            if (result.isError()) {
               break;
            }
            int count = result.defaultValues.getColumnCount();
            if (count > 0) {
               MatrixCell[] sorted = result.defaultValues.getRow(0);
               sortCells(sorted, count, false);
               int row = 0;
               while (!isArray || row < xValues.getRowCount()) {
                  int col = 0;
                  while (true) {
                     if (isArray && col >= xValues.getColumnCount()) {
                        row++;
                        break;
                     }
                     MatrixCell cell = isArray ? xValues.get(row, col) : x;
                     double value = cell.number;
                     int position;
                     // position is the first sorted index whose value is not below value; a value
                     // under the smallest or above the largest data point yields error 7.
                     for (position = 0; position < count && sorted[position].number < value; position++) {}
                     if (position < count && (position != 0 || !(sorted[position].number > value))) {
                        //interpolate between the neighbouring values
                        double rank = position;
                        // Between two data points the rank is interpolated: data 1, 2, 4 and value
                        // 3 give position 2 and rank 2 - (3-4)/(2-4) = 1.5, so the fraction is
                        // 1.5/2 = 0.75.
                        if (sorted[position].number != value) {
                           rank = position - (value - sorted[position].number) / (sorted[position - 1].number - sorted[position].number);
                        }
                        double fraction;
                        // A single data point is reached only when it equals value, and gives
                        // fraction 1.
                        if (count == 1) {
                           fraction = 1.0;
                        } else {
                           fraction = rank / (count - 1);
                        }
                        // Digits at or below 0 give error 6, 309 or above give error 2, and
                        // anything above 15 is cut to 15, so 20 behaves like 15.
                        if (digits <= 0) {
                           result.setError((short) 6);
                           break evaluation;
                        }
                        if (digits >= 309) {
                           result.setError((short) 2);
                           break evaluation;
                        }
                        if (digits > 15) {
                           digits = 15;
                        }
                        // The fraction is cut to its digits, as the spreadsheet gives it: 2/3 at 3
                        // digits is 0.666 (the small addend keeps 0.7 * 1000 from falling to 699).
                        double scale = Math.pow(10.0, digits);
                        double rounded = Math.floor(fraction * scale + 1e-9) / scale;
                        // For arrays each x cell is replaced by its result; after all rows, result
                        // receives a copy of the whole array.
                        if (isArray) {
                           cell.setNumber(rounded);
                           col++;
                           continue;
                        }
                        result.setNumber(rounded);
                        break evaluation;
                     }
                     result.setError((short) 7);
                     break evaluation;
                  }
               }
               result.getOrCreateValues();
               result.defaultValues.copyFrom(xValues);
               break;
            }
            // No data, with no earlier error, gives error 3.
            if (!result.isError()) {
               result.setError((short) 3);
            }
            break;
         }

         default:
            break;
      }
   }

   /**
    * Evaluates the variants that take a fixed number of arguments.
    */
   @Override
   public void evaluate(FormulaInterpreter interpreter, CellRange[] cellRanges, int i) {
      // Same labelled-switch pattern as the other overload, with its own numbering of the
      // functions.
      evaluation:
      switch (variant) {

      //INTERCEPT
      case 0:
         // INTERCEPT through SMALL delegate to helpers created on first use and cached on the
         // interpreter.
         if (interpreter.interceptFunction == null) {
            interpreter.interceptFunction = new IntervalEstimateFunction();
         }
         ((IntervalEstimateFunction) interpreter.interceptFunction).evaluate(interpreter, cellRanges, i);
         break;

      //SLOPE
      case 1:
         if (interpreter.slopeFunction == null) {
            interpreter.slopeFunction = new SlopeFunction();
         }
         ((SlopeFunction) interpreter.slopeFunction).evaluate(interpreter, cellRanges, i);
         break;

      //FORECAST
      case 2:
         if (interpreter.forecastFunction == null) {
            interpreter.forecastFunction = new ForecastFunction();
         }
         ((ForecastFunction) interpreter.forecastFunction).evaluate(interpreter, cellRanges, i);
         break;

      //STEYX
      case 3:
         if (interpreter.steyxFunction == null) {
            interpreter.steyxFunction = new SteyxFunction();
         }
         ((SteyxFunction) interpreter.steyxFunction).evaluate(interpreter, cellRanges, i);
         break;

      //CORREL, PEARSON
      case 4:
      case 6:
         // CORREL and PEARSON reach the same RegressionAccumulator call with identical arguments.
         if (interpreter.regressionAccumulator == null) {
            interpreter.regressionAccumulator = new RegressionAccumulator();
         }
         ((RegressionAccumulator) interpreter.regressionAccumulator).evaluate(interpreter, cellRanges, i);
         break;

      //COVAR
      case 5:
         if (interpreter.covarFunction == null) {
            interpreter.covarFunction = new CovarFunction();
         }
         ((CovarFunction) interpreter.covarFunction).evaluate(interpreter, cellRanges, i);
         break;

      //RSQ
      case 7:
         if (interpreter.rsqFunction == null) {
            interpreter.rsqFunction = new RsqFunction();
         }
         ((RsqFunction) interpreter.rsqFunction).evaluate(interpreter, cellRanges, i);
         break;

      //LARGE
      case 8:
         if (interpreter.largeFunction == null) {
            interpreter.largeFunction = new LargeFunction();
         }
         interpreter.largeFunction.evaluate(interpreter, cellRanges, i);
         break;

      //SMALL
      case 9:
         if (interpreter.smallFunction == null) {
            interpreter.smallFunction = new SmallFunction();
         }
         ((SmallFunction) interpreter.smallFunction).evaluate(interpreter, cellRanges, i);
         break;

      //TRIMMEAN
      case 10: {
         if (interpreter.listAccumulator == null) {
            interpreter.listAccumulator = new ListAccumulator();
         }
         // The values are collected into a's first row before the percentage in slot i+1 is
         // evaluated.
         CellRange a = cellRanges[i];
         CellRange k = cellRanges[i + 1];
         ((ListAccumulator) interpreter.listAccumulator).evaluateRange(interpreter, cellRanges, i, 1);
         if (!a.isError()) {
            if (k.evaluate(interpreter)) {
               double percent = k.number;
               int n = a.defaultValues.getColumnCount();
               // The percentage must lie in [0, 1], or error 6 follows.
               if (!(percent < 0.0) && !(percent > 1.0)) {
                  if (n > 0) {
                     sortCells(a.defaultValues.getRow(0), n, false);
                     // Half the percentage is dropped from each end, rounded down: 10 values at
                     // 0.2 drop 1 each end and average the middle 8. At 1.0 with 4 values, 2 are
                     // dropped each end, nothing remains and error 2 follows.
                     int trimmed = (int) (percent / 2.0 * n);
                     int m = n - trimmed;
                     double d = 0.0;
                     MatrixCell[] b = a.defaultValues.getRow(0);
                     for (int j = trimmed; j < m; j++) {
                        d += b[j].number;
                     }
                     int kept = m - trimmed;
                     if (kept <= 0) {
                        a.setError((short) 2);
                        break;
                     }
                     a.setNumber(d / kept);
                     break;
                  }
                  // An empty list gives error 2.
                  a.setError((short) 2);
                  break;
               }
               a.setError((short) 6);
               break;
            }
            // A failed percentage evaluation is handed to propagateError.
            interpreter.propagateError(2, i);
            break;
         }
         if (!a.isError()) {
            a.setError((short) 6);
         }
         break;
      }

      //PERCENTILE
      case 11:
         if (interpreter.listAccumulator == null) {
            interpreter.listAccumulator = new ListAccumulator();
         }
         // interpolatePercentile casts the shared accumulator without checking it, so it must be
         // created first, here and in QUARTILE.
         interpolatePercentile(interpreter, cellRanges, i);
         break;

      //QUARTILE
      case 12: {
         if (interpreter.listAccumulator == null) {
            interpreter.listAccumulator = new ListAccumulator();
         }
         CellRange a = cellRanges[i + 1];
         // The quartile number is evaluated and overwritten in place with the fraction; if
         // LinearAlgebra.scale returns 3, the fraction is 0.75.
         if (a.evaluate(interpreter)) {
            //quartile number to percentile
            a.number = LinearAlgebra.scale(a.number) * 0.25;
            interpolatePercentile(interpreter, cellRanges, i);
            break;
         }
         interpreter.propagateError(2, i);
         break;
      }

      //FREQUENCY
      case 13:
         if (interpreter.frequencyFunction == null) {
            interpreter.frequencyFunction = new FrequencyFunction();
         }
         interpreter.frequencyFunction.evaluate(interpreter, cellRanges, i);
         break;

      //TRANSPOSE
      case 14: {
         // The matrix is relabelled as cols by rows, then cell references are swapped across the
         // diagonal of a larger by larger square, so the (r,c) cell of a 2x3 input ends at (c,r)
         // in the 3x2 result.
         CellRange cr = cellRanges[i];
         if (!cr.writeToSheet()) {
            break;
         }
         Matrix matrix = cr.defaultValues;
         int rows = matrix.getRowCount();
         int cols = matrix.getColumnCount();
         matrix.resize(cols, rows);
         int larger = cols <= rows ? rows : cols;
         int smaller = cols <= rows ? cols : rows;
         for (int row = 0; row < smaller; row++) {
            MatrixCell[] rowCells = matrix.getRow(row);
            for (int col = row + 1; col < larger; col++) {
               MatrixCell cell = rowCells[col];
               MatrixCell[] other = matrix.getRow(col);
               rowCells[col] = other[row];
               other[row] = cell;
            }
         }
         break;
      }

      //MDETERM
      case 15: {
         CellRange cr = cellRanges[i];
         Matrix mx = null;
         if (!cr.writeToSheet()) {
            break;
         }
         int cols = cr.defaultValues.getColumnCount();
         int rows = cr.defaultValues.getRowCount();
         // A non-square matrix gives error 3; here the error goes straight onto cr, whereas
         // MINVERSE uses setError.
         if (rows != cols) {
            cr.setError((short) 3);
            break;
         }
         MatrixCell[] m;
         for (int j = 0; j < rows; j++) {
            m = cr.defaultValues.getRow(j);
            for (int k = 0; k < cols; k++) {
               if (!m[k].isNumeric()) {
                  // An error cell carries its code in number, and that code becomes the
                  // result.
                  if (m[k].isError()) {
                     cr.setError((short) (int) m[k].number);
                     break evaluation;
                  }
                  cr.setError((short) 3);
                  break evaluation;
               }
            }
         }
         // Mode -2 with tolerance 0 returns the determinant, stopping only when a pivot or the
         // pivot product is exactly zero; mx stays null because that mode never uses it.
         cr.setNumber(invertMatrix(interpreter, cr.defaultValues, mx, 0.0, -2));
         break;
      }

      //MINVERSE
      case 16: {
         CellRange mxValue = cellRanges[i];
         Matrix mx = null;
         if (!mxValue.writeToSheet()) {
            break;
         }
         int cols = mxValue.defaultValues.getColumnCount();
         int rows = mxValue.defaultValues.getRowCount();
         if (rows != cols) {
            setError(mxValue, 3);
            break;
         }
         MatrixCell[] m;
         for (int j = 0; j < rows; j++) {
            m = mxValue.defaultValues.getRow(j);
            for (int k = 0; k < cols; k++) {
               if (!m[k].isNumeric()) {
                  if (m[k].isError()) {
                     setError(mxValue, (short) (int) m[k].number);
                     break evaluation;
                  }
                  setError(mxValue, 3);
                  break evaluation;
               }
            }
         }
         // Mode -1 inverts the matrix in place inside defaultValues; a pivot of magnitude up to
         // 1e-307 counts as singular, and a zero result becomes error 6 in a single cell.
         double det = invertMatrix(interpreter, mxValue.defaultValues, mx, 1.0e-307, -1);
         if (det == 0.0) {
            setError(mxValue, 6);
         }
         break;
      }

      //MMULT
      case 17: {
         CellRange a = cellRanges[i];
         CellRange b = cellRanges[i + 1];
         if (a.writeToSheet() && b.writeToSheet()) {
            Matrix matrix1 = a.defaultValues;
            int dtRm1 = matrix1.getRowCount();
            int dtCm1 = matrix1.getColumnCount();

            Matrix m2 = b.defaultValues;
            // The first matrix's column count must equal the second's row count, else error 3 on
            // a.
            if (dtCm1 != m2.getRowCount()) {
               setError(a, 3);
               break;
            }

            int cm2 = m2.getColumnCount();
            // One extra row is reserved and then hidden; it holds the products for the current
            // row, because that row of the first matrix is overwritten with results while its
            // original values are still needed for later columns.
            matrix1.resize(dtRm1 + 1, cm2);
            matrix1.resize(dtRm1, cm2);

            //the extra row holds the products of the current row
            MatrixCell[] tmp = matrix1.getRow(dtRm1);
            for (int k = 0; k < cm2; k++) {
               tmp[k].setNumber(0.0);
            }

            // The whole second matrix is validated before any product: an error cell's code is
            // passed on, any other non-numeric cell gives error 3.
            for (int k = 0; k < dtCm1; k++) {
               MatrixCell[] row2 = m2.getRow(k);
               for (int l = 0; l < cm2; l++) {
                  if (!row2[l].isNumeric()) {
                     if (row2[l].isError()) {
                        setError(a, (short) (int) row2[l].number);
                        break evaluation;
                     }
                     setError(a, 3);
                     break evaluation;
                  }
               }
            }

            // Each row is validated, multiplied into the scratch row and copied back, so a 2x3
            // times 3x2 leaves a 2x2 result in a.
            for (int k = 0; k < dtRm1; k++) {
               MatrixCell[] row1 = matrix1.getRow(k);
               for (int l = 0; l < dtCm1; l++) {
                  if (!row1[l].isNumeric()) {
                     if (row1[l].isError()) {
                        setError(a, (short) (int) row1[l].number);
                        break evaluation;
                     }
                     setError(a, 3);
                     break evaluation;
                  }
               }
               for (int l = 0; l < cm2; l++) {
                  double d = 0.0;
                  for (int k1 = 0; k1 < dtCm1; k1++) {
                     d += row1[k1].number * m2.get(k1, l).number;
                  }
                  tmp[l].number = d;
               }

               for (int l = 0; l < cm2; l++) {
                  row1[l].setNumber(tmp[l].number);
               }
            }
            break;
         }
         // A failed write of either matrix is handed to propagateError.
         interpreter.propagateError(2, i);
         break;
      }

      //SUMX2PY2
      case 18:
         if (interpreter.sumX2PlusY2 == null) {
            interpreter.sumX2PlusY2 = new SumX2PlusY2();
         }
         ((SumX2PlusY2) interpreter.sumX2PlusY2).evaluate(interpreter, cellRanges, i);
         break;

      //SUMX2MY2
      case 19:
         if (interpreter.sumX2MinusY2 == null) {
            interpreter.sumX2MinusY2 = new SumX2MinusY2();
         }
         ((SumX2MinusY2) interpreter.sumX2MinusY2).evaluate(interpreter, cellRanges, i);
         break;

      //SUMXMY2
      case 20:
         if (interpreter.sumXMinusY2Squared == null) {
            interpreter.sumXMinusY2Squared = new SumXMinusY2Squared();
         }
         ((SumXMinusY2Squared) interpreter.sumXMinusY2Squared).evaluate(interpreter, cellRanges, i);
         break;

      default:
         break;
      }
   }

   /**
    * Collapses the range to a 1x1 array holding the error, the form used by the array-returning
    * cases; cases with scalar results call CellRange.setError directly.
    */
   private static void setError(CellRange cr, int code) {
      cr.resizeArray(1, 1).get(0, 0).setError(code);
   }

   /**
    * Computes a percentile of the values in cellRanges[i] by linear interpolation;
    * the percentile may be a single value or an array.
    */
   private static void interpolatePercentile(FormulaInterpreter interpreter,
                                             CellRange[] cellRanges, int i) {
      CellRange data = cellRanges[i];
      // data is reset before its numbers are collected into its first row.
      data.resetValue();
      CellRange kArg = cellRanges[i + 1];
      // Array or pending k values are validated cell by cell: a number outside [0, 1] gives error
      // 6, and a non-number cell's own number becomes the error code.
      boolean kIsArray = kArg.isPending() || kArg.isArrayResult();
      Matrix kValues = null;
      if (!kIsArray && !kArg.evaluate(interpreter)) {
         interpreter.propagateError(2, i);
         return;
      }
      if (kIsArray) {
         if (kArg.isPending()) {
            if (kArg.pendingValues == kArg.defaultValues || kArg.defaultValues == null) {
               kArg.defaultValues = new Matrix();
            }
            kArg.defaultValues.copyFrom(kArg.pendingValues);
         }

         kValues = kArg.defaultValues;
         for (int j = 0; j < kValues.getRowCount(); j++) {
            for (int col = 0; col < kValues.getColumnCount(); col++) {
               MatrixCell a = kValues.get(j, col);
               if (a.isNumber()) {
                  if (a.number < 0.0 || a.number > 1.0) {
                     data.setError((short) 6);
                     return;
                  }
               } else {
                  data.setError((short) (int) a.number);
                  return;
               }
            }
         }
      } else if (kArg.number < 0.0 || kArg.number > 1.0) {
         data.setError((short) 6);
         return;
      }
      ((ListAccumulator) interpreter.listAccumulator).evaluateRange(interpreter, cellRanges, i, 1);
      if (data.isError()) {
         return;
      }

      int n = data.defaultValues.getColumnCount();
      if (n > 0) {
         MatrixCell[] m1 = data.defaultValues.getRow(0);
         sortCells(m1, n, false);
         for (int j = 0; !kIsArray || j < kValues.getRowCount(); j++) {
            for (int col = 0; !kIsArray || col < kValues.getColumnCount(); col++) {
               MatrixCell k = kIsArray ? kValues.get(j, col) : kArg;

               // Position k*(n-1) in the ascending list splits into index and fraction: n 5 and k
               // 0.3 give 1.2, so the result is m1[1] plus 0.2 of the gap to m1[2]. For k 1 the
               // fraction is 0, so m1[index+1] past the end is never read.
               double position = k.number * (n - 1);
               int index = (int) position;
               double sigma = position - index;
               // A scalar k returns at once; an array has each result written over its k cell and
               // is then copied into data.
               if (!kIsArray) {
                  data.setNumber(m1[index].number + (sigma <= 0.0 ? 0.0 : sigma * (m1[index + 1].number - m1[index].number)));
                  return;
               }
               k.setNumber(m1[index].number + (sigma <= 0.0 ? 0.0 : sigma * (m1[index + 1].number - m1[index].number)));
            }
         }
         data.getOrCreateValues();
         data.defaultValues.copyFrom(kValues);
         return;
      }
      // No data gives error 6.
      data.setError((short) 6);
   }

   /**
    * Gauss-Jordan elimination with full pivoting.
    * n == -2: determinant only; n == -1: inverts q in place;
    * n == 0: solves the augmented matrix q into cm; n == 1: solves into the first row of q.
    * @return the determinant, or 0 when the matrix is singular or has the wrong shape
    */
   private static double invertMatrix(FormulaInterpreter interpreter, Matrix q,
                                      Matrix cm, double tolerance, int n) {
      // Modes 0 and 1 need an augmented size by size+1 matrix, the others a square one; a wrong
      // shape returns 0, which MINVERSE reports as singular.
      int size = q.getRowCount();
      int cols = q.getColumnCount();
      if (n >= 0 && cols != size + 1
          || n < 0 && cols != size)
         return 0.0;
      // The index buffers live on the interpreter and are shared across calls. They only grow, so
      // they may be longer than size.
      if (size > interpreter.tempCount) {
         interpreter.intBuf1 = new int[size];
         interpreter.intBuf2 = new int[size];
         interpreter.intBuf3 = new int[size];
         interpreter.tempCount = size;
      }

      // cm is touched only in mode 0, so callers of the other modes may pass null.
      if (n == 0)
         cm.resize(1, size);

      MatrixCell m[][] = q.cells;
      // d accumulates the product of the pivots and becomes the determinant once its sign is
      // fixed.
      double d = 1.0D;
      boolean flag = false;
      for (int j = 0; j < size; j++) {
         double d1 = 0.0D;
         //pick the largest element outside the rows and columns already used as pivots
         for (int row = 0; row < size; row++) {
            candidates:
            for (int col = 0; col < size; col++) {
               // Candidates in rows or columns already used as pivots, listed in intBuf1 and
               // intBuf2 up to j, are skipped.
               if (j != 0) {
                  for (int used1 = 0; used1 < j; used1++)
                     for (int used2 = 0; used2 < j; used2++)
                        if (row == interpreter.intBuf1[used1] || col == interpreter.intBuf2[used2])
                           continue candidates;
               }
               // If every candidate is zero, d1 stays 0 and the method returns below before the
               // unset buffer entries at j are read.
               if (Math.abs(m[row][col].number) > Math.abs(d1)) {
                  d1 = m[row][col].number;
                  interpreter.intBuf1[j] = row;
                  interpreter.intBuf2[j] = col;
               }
            }
         }
         d *= d1;
         // A pivot at or below tolerance, or a product that has become 0, ends with 0.
         if (Math.abs(d1) <= tolerance || d == 0.0D)
            return 0.0D;
         int l = interpreter.intBuf1[j];
         int pivotCol = interpreter.intBuf2[j];
         // In-place Gauss-Jordan: the pivot row is divided by the pivot and its pivot cell set to
         // 1/d1; every other row loses d2 times the pivot row while its pivot-column cell becomes
         // -d2/d1, building the inverse in the same storage.
         for (int k = 0; k < cols; k++)
            m[l][k].number /= d1;
         m[l][pivotCol].number = 1.0D / d1;
         for (int k = 0; k < size; k++) {
            double d2 = m[k][pivotCol].number;
            if (k != l) {
               m[k][pivotCol].number = -d2 / d1;
               for (int col = 0; col < cols; col++) {
                  if (col != pivotCol)
                     m[k][col].number -= d2 * m[l][col].number;
               }
            }
         }
      }

      for (int l = 0; l < size; l++) {
         // intBuf3 maps each pivot row to its pivot column; in modes 0 and 1 the solution for
         // variable intBuf2[l] is read from the last column of row intBuf1[l].
         interpreter.intBuf3[interpreter.intBuf1[l]] = interpreter.intBuf2[l];
         if (n == 0)
            cm.get(0, interpreter.intBuf2[l]).number = m[interpreter.intBuf1[l]][cols - 1].number;
         else if (n == 1)
            m[0][interpreter.intBuf2[l]].number = m[interpreter.intBuf1[l]][cols - 1].number;
      }

      //the parity of the pivot permutation gives the sign of the determinant
      for (int l3 = 0; l3 < size - 1; l3++) {
         // A bubble sort of intBuf3 toggles flag on each swap. For [[0,2],[3,0]] the pivots are 3
         // at (1,0) and 2 at (0,1), intBuf3 is 1,0, and one swap turns the product 6 into -6.
         for (int j3 = l3 + 1; j3 < size; j3++)
            if (interpreter.intBuf3[j3] < interpreter.intBuf3[l3]) {
               int l1 = interpreter.intBuf3[j3];
               interpreter.intBuf3[j3] = interpreter.intBuf3[l3];
               interpreter.intBuf3[l3] = l1;
               flag = !flag;
            }
      }

      int parity = flag ? 1 : 0;
      if (parity % 2 == 1)
         d = -d;

      //undo the pivot permutation, using an extra column as buffer
      if (n == 0 || n == -1) {
         // The pivot permutation is undone by using an extra column (index size) as a buffer. For n == 0
         // that column is the augmented one, which is why its values were copied into cm before
         // this point. For n == -2 this step is skipped, so MDETERM's matrix keeps the permuted
         // elimination result.
         q.resize(size, size + 1);
         for (int k2 = 0; k2 < size; k2++) {
            for (int i4 = 0; i4 < size; i4++) {
               // This loop moves rows back into place one column at a time. The next loop then
               // moves columns back one row at a time.
               m[interpreter.intBuf2[i4]][size].number = m[interpreter.intBuf1[i4]][k2].number;
            }
            for (int i4 = 0; i4 < size; i4++) {
               m[i4][k2].number = m[i4][size].number;
            }
         }

         for (int k2 = 0; k2 < size; k2++) {
            for (int i4 = 0; i4 < size; i4++) {
               m[interpreter.intBuf1[i4]][size].number = m[k2][interpreter.intBuf2[i4]].number;
            }

            for (int i4 = 0; i4 < size; i4++) {
               m[k2][i4].number = m[i4][size].number;
            }
         }

         // The buffer column is dropped, leaving the size by size result.
         q.resize(size, size);
      }
      return d;
   }
}
