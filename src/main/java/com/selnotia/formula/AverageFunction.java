package com.selnotia.formula;

/**
 * Two-pass accumulator: the first pass computes the mean of the values,
 * the second pass averages the absolute deviations from that mean.
 */
class AverageFunction
  extends Accumulator
{
  int count;
  double sum;
  boolean averaged;
  double average;
  /** The mean's distance from the first value, which average holds. */
  double offset;

  public void evaluate(FormulaInterpreter interpreter, CellRange[] stack, int base, int spanCount)
  {   
    // averaged is cleared only here. The first pass ends with finish() storing the mean, and the
    // second pass runs only when the first one found no error.
    averaged = false;
    interpreter.collectNumbers(this, spanCount, base);
    if (!stack[base].isError()) 
    {
		interpreter.collectNumbers(this, spanCount, base);
    }
  }

  @Override
  void reset() 
  {
    // After the mean is known, count and average are kept, so the second pass divides by the first
    // pass's count.
    if(!averaged)
    {
      count= 0;
      sum = 0.0d;
      average = 0.0d;
    }
  }

  @Override
  void add(double val) 
  {
    if(averaged)
      // sum of absolute differences from the mean
      sum += Math.abs(val - average - offset);
    else
    {
      // taken from the first value, so that values all alike have it for their mean and values far from
      // zero an exact one (the sum over the count was a unit of the last place off 0.1, 0.1, 0.1, whose
      // AVEDEV was 1.4E-17)
      if (count == 0)
        average = val;
      sum += val - average;
      count++;
    }
  }

  @Override
  void finish(CellRange outputValue)
  {
    // The first call stores the mean without output. For example, values 2, 4 and 9 give a mean of
    // 5 and deviations 3+1+4 = 8, so the result is 8/3. No values gives error code 6.
    if(!averaged && count != 0)
    {
      offset = sum / count;
      averaged = true;
      sum = 0.0d;
    }
    else if (count != 0)
      outputValue.setNumber(sum / count);
    else 
      outputValue.setError((short) 6);
  }
}
