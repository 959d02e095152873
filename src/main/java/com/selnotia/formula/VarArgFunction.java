/*
 * Wraps a built-in function called with a variable number of arguments that is stored per token.
 * Evaluation, flags and unparsing are delegated to the function object using that count. write
 * emits the id, the argument count and a function number, remapping calls made by name when the
 * writer can number them.
 */
package com.selnotia.formula;

import com.selnotia.biff.CopyContext;

public class VarArgFunction extends FormulaToken
{
  public BaseFunction function;

  public byte argCount;

  public VarArgFunction(BaseFunction f, int argc, short ptg, int xf)
  {
    super(ptg, xf);
    function = f;
    // Stored as a byte; getArgCount masks it back to 0..255, so a count of 200 is held as -56 but
    // read as 200.
    argCount = (byte) argc;
  }


  @Override
  public FormulaToken copy(CopyContext copyContext)
  {
      return new VarArgFunction(function, argCount, getTokenId(), getXf());
  }

  @Override
  public boolean isSame(FormulaToken base)
  {
	   if(!super.isSame(base)) 
		   return false;
	
	   VarArgFunction other = (VarArgFunction) base;
	   
	   return function == other.function
	   		  && this.argCount == other.argCount;
  }
 
  @Override
  public void evaluate(FormulaInterpreter interpreter) 
  	throws InterruptedException 
  {
    // The function runs with the count first, and only then is the next token set as handler.
    function.evaluate(interpreter, getArgCount());
    interpreter.cellHandler = next;
  }
  
  @Override
  int getArgCount() 
  {
    return argCount & 0xFF;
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
    state.add(argCount);
  }
 
  @Override
  public void unparse(ArrayCriteriaEvaluator acc) 
  {
    acc.rowIndex = function.unparse(acc, getArgCount(), acc.rowIndex);
  }
     
  /** Output this token to the Record Stream */
  @Override
  public void write(RecordWriter out)
  {
    short funcNum = function.getFuncNum();
    if (!out.extended) 
    {
	    switch (funcNum) {
	      case 70:
	      	// In non-extended output, function 70 called with more than one argument sets the
	      	// writer's specialFunctionUsed flag.
	      	if (argCount > 1) {
	      		out.specialFunctionUsed = true;
	      	}
	      break;
	      default:
	      	break;
	    }
    }
    // in XLSB a function newer than BIFF8 called by name has a number of its own, and its name is not written
    BaseFunction numbered = funcNum == 255 && out.callStart instanceof ExternNameToken
        ? ((ExternNameToken) out.callStart).numberedIn(out) : null;
    if (numbered != null)
    {
      out.writeId(getTokenId());
      // The name argument is not written, so the count written is one less.
      out.writeByte(argCount - 1);
      out.writeShort(numbered.getFuncNum());
      return;
    }
    // The default layout is id, then the argument count as a byte, then the function number as a
    // short.
    out.writeId(getTokenId());
    out.writeByte(argCount);
    out.writeShort(funcNum);
  }

  @Override
  public String toString() 
  {
    return super.toString();
  }
}
