/*
 * Holds a constant matrix inside a formula. Evaluation pushes a stack slot of type 9 that points
 * at the matrix. unparse renders the matrix row by row between braces, and write puts the token id
 * in the main stream while the matrix goes to a lazily created secondary writer.
 */
package com.selnotia.formula;

import com.selnotia.biff.CopyContext;
import com.selnotia.util.Matrix;
import com.selnotia.util.MatrixCell;
import com.selnotia.util.TextBuffer;

public class ArrayConstant extends FormulaToken
{
	public Matrix values;  

	/**
	 * With backup, the token keeps its own copy of the matrix; otherwise it shares the caller's
	 * matrix object.
	 */
	public ArrayConstant(Matrix values, boolean backup, short id, int flag)
	{
	  super(id, flag);
	  this.values = values;
	  if(backup)
	  {
	     this.values = new Matrix();
	     this.values.copyFrom(values);
	  }
	}        

    @Override
	public int getClassFlags()
	{
		return super.getClassFlags() | 0x40000;
	}

	@Override
	public void evaluate(FormulaInterpreter interpreter)
	{
	  interpreter.cellHandler = next;
	  // The slot takes the matrix itself as pendingValues, with no copy made.
	  CellRange moved = interpreter.pushSlot();
	  moved.pendingValues = values;
	  moved.type = 9;
	}

   @Override
   public FormulaToken copy(CopyContext copyContext)
   {
      // Passes backup as false, so the copy and the original share one matrix.
      return new ArrayConstant(values, false, getTokenId(), getXf());
   }
 
 
  @Override
  public boolean isSame(FormulaToken base)
  {
  	   if(!super.isSame(base)) 
  		   return false;
  	
  	   ArrayConstant other = (ArrayConstant) base;
  	   
  	   return values.sameAs(other.values);
  }
   
  /** Retrieve information for add-ins */
  @Override
  public void describe(AddinState state)
  {
	super.describe(state);
    state.add(values.getColumnCount() + values.getRowCount());
  }
  
	@Override
	public void unparse(ArrayCriteriaEvaluator acc)
	{	
	  {	
	    // Walks the matrix in row-major order, wrapping text elements in double quotes. opChar2
	    // separates columns and opChar3 separates rows, so a 2x2 matrix renders as {a op2 b op3 c
	    // op2 d}.
	    TextBuffer out = acc.results[++acc.rowIndex];
	    out.setTo('{');
		int colIndex = 0;
		int rowIndex = 0;
	    while (true) 
	    {
	      	MatrixCell element = values.get(rowIndex, colIndex);
			boolean valueNeedQuote = element.isText();
		  	if(valueNeedQuote)
				out.append('"');
			element.appendTo(out);
	        if(valueNeedQuote)
			  out.append('"');			 
			  colIndex++;
        	  if (colIndex >= values.getColumnCount()) 
        	  {
        	     ++rowIndex;
          		 if (rowIndex >= values.getRowCount()) 
	          		break;
  				 out.append(acc.opChar3);
	             colIndex = 0;
        	  }
        	  else
  				out.append(acc.opChar2);
	    }// while
	    out.append('}');
	  }
	}

	@Override
	public void write(RecordWriter out)
	{	
	  short flags = getTokenId();
	  // Id 32 is written as 96; every other id is written unchanged.
	  out.writeId(flags != 32 ? flags : 96);
		
	  // Reserves 14 bytes in the main stream for version 3 and 7 bytes otherwise.
	  if(out.version==3)
	    out.reserve(14);
	  else
	    out.reserve(7);
	  
	  // The secondary writer is created once per writer and reused afterwards. It copies extended
	  // and version so the matrix is encoded to match the main stream.
	  if (out.arrayWriter == null) 
	  {	    
	    out.arrayWriter = new RecordWriter(new byte[128]);
	    out.arrayWriter.extended = out.extended;
	    out.arrayWriter.version = out.version;
	  }
	  
	  RecordWriter cachedWriter = out.arrayWriter;
	  cachedWriter.writeMatrix(values);  
	
	}

    @Override
    public boolean isOperand() {
        return true;
    }

    @Override
    public boolean isArray() {
        return true;
    }
}
