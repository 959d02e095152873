/*
 * Wraps a built-in function whose argument count is fixed, taken from the function's minimum.
 * Evaluation, class and write flags, add-in data and unparsing are all delegated to the function
 * object. write emits the token id and the function number.
 */
package com.selnotia.formula;

import com.selnotia.biff.CopyContext;

public class FixedArgFunction extends FormulaToken
{
  public BaseFunction function;

  @Override
  public FormulaToken copy(CopyContext copyContext)
  {
      return new FixedArgFunction(function, getTokenId(), getXf());
  }
  
  @Override
  public boolean isSame(FormulaToken base)
  {
	   if(!super.isSame(base)) 
		   return false;
	
	   FixedArgFunction other = (FixedArgFunction) base;
	   
	   // Functions are compared by reference.
	   return function == other.function;
  }


  public FixedArgFunction(BaseFunction f, short ptg, int xf)
  {
    super(ptg, xf);
    function = f;
  }

  @Override
  public void evaluate(FormulaInterpreter interpreter) 
  {
	  // The next token is set as handler before the function runs, the reverse of the order in the
	  // variable-argument token.
	  interpreter.cellHandler = next;
    
    function.evaluate(interpreter);
  }
  
  @Override
  int getArgCount() {
    return function.m_nMinArgs;
  }
  
  @Override
  public int getClassFlags()
  {
  	return function.getFormulaFlags();
  }
  
  @Override
  public int getWriteFlags()
  {
	return function.getWriteFlags(); 
  } 
  @Override
  public int getWriteDeleteFlags()
  {
	  return function.getWriteDeleteFlags();
  }  
  
  /** Retrieve information for add-ins */
  @Override
  public void describe(AddinState state) {
	super.describe(state);
    state.add(function.getFuncNum());
  }
  
  @Override
  public void unparse(ArrayCriteriaEvaluator acc) 
  {
    // The function returns the result row index after consuming its arguments, which becomes the
    // evaluator's new position.
    acc.rowIndex = function.unparse(acc, function.m_nMinArgs, acc.rowIndex);
  }
  
  /** Output this token to the Record Stream */
  @Override
  public void write(RecordWriter out)
  {
    out.writeId(getTokenId());
    out.writeShort(function.getFuncNum());
  }

  @Override
  public String toString() 
  {
    	return super.toString();
  }  
}
