/*
 * A control token that selects one of several branch tokens from an index popped off the stack. In
 * the initial state, the index selects a branch directly. An index outside 1..choices.length sets
 * error 3 and jumps to endToken. In any other state, every element of the top slot's matrix is
 * read as an index, and the chosen branches are marked in branchSet. Empty slots are pushed for
 * the unselected leading branches, and control goes to the first selected branch with top.helper
 * set to this token.
 */
package com.selnotia.formula;

import com.selnotia.biff.CopyContext;
import com.selnotia.util.Matrix;
import com.selnotia.util.MatrixCell;
import com.selnotia.util.TextBuffer;

public class ChooseFunction extends ControlToken
{
  public FormulaToken[] choices;
  short state;
  
  @Override
  public FormulaToken copy(CopyContext copyContext)
  {
	  // Builds a new array but shares the branch tokens themselves; endToken and state are copied
	  // as they are.
	  ChooseFunction cf = new ChooseFunction();
	  cf.endToken = endToken;
	  int len = choices.length;
	  cf.choices = new FormulaToken[len];
	  for(int i=0;i<len;i++)
	  {
		  cf.choices[i] = choices[i];
	  }
	  cf.state = state;
	  
	  return cf;
  }

  @Override
  public void evaluate(FormulaInterpreter interpreter)
    throws InterruptedException
  {
    if (state != ControlToken.INITIAL_STATE) 
    {
      CellRange top = interpreter.stackTop;
      top.writeToSheet();

      Matrix values = top.defaultValues;

      // mark every branch selected by an element of the index array
      TextBuffer branchSet = top.branchSet;
      if(branchSet == null)
         branchSet = top.branchSet = new TextBuffer();
      // Branches are numbered from 1, so one extra bit is cleared to cover index choices.length.
      branchSet.clearBits(choices.length+1);

      int row = values.getRowCount();
      rows:
      while (true) 
      {
        if (row-- > 0)
        {
          MatrixCell[] matrixCell = values.getRow(row);
          int col = values.getColumnCount();

          while (true) 
          {
            if (col-- <= 0)
              continue rows;
            MatrixCell element = matrixCell[col];
            // A non-numeric element becomes the slot's value, and the loop is abandoned. An
            // out-of-range element sets error 3 instead. Both cases then continue in the
            // single-value path below.
            if (!element.toNumber(interpreter.environment.owner)) 
            {
              top.assign(element);
              break rows;
            }
            int branch = (int) element.number;
            if (branch <= 0 || branch > choices.length) 
              break;
            branchSet.setBit(branch, true); 
          }// while (true)
          top.setError((short) 3);
          break;
        }

        // Process the resulting expressions
        int branch;
        // Pushes one empty slot for each unselected branch before the first selected one. For
        // example, with bits 2 and 3 set, one slot is pushed and control goes to choices[1].
        for (branch = 1; !branchSet.getBit(branch); branch++) 
          interpreter.pushSlot().setEmpty();
      
        top.helper = this;
        interpreter.cellHandler = choices[branch - 1];
        return;
      } // while (true)
    }

    CellRange value = interpreter.popValue();
    // A valid index of 2 with three choices jumps to choices[1]. An index of 0 or 4 sets error 3,
    // as does any index when evaluate returns false, and control jumps to endToken.
    if (value.evaluate(interpreter)) 
    {
      int index = (int) value.number;
      if (index > 0 && index <= choices.length) {
        interpreter.cellHandler = choices[index - 1];
        return;
      }
      value.setError((short) 3);
    }
    interpreter.cellHandler = endToken;
    interpreter.push();
  }

  @Override
  public void replaceToken(FormulaToken base, FormulaToken newBase)
  {
    super.replaceToken(base, newBase);
    
    if(choices != null)
    {
      for (int i=choices.length; i-- > 0;) 
      {
        if (choices[i] == base)
          choices[i] = newBase;
      }
    }
  }

  /** Output this token to the Record Stream */
  @Override
  public void write(RecordWriter out)
  {
    out.writeAttribute(getTokenId());
    out.writeByte(4);
    int len = choices.length;
    out.writeShort(len);

    // Each jump's offset grows by 2 per entry, and the end jump comes last. For example, two
    // choices give offsets 2 and 4, then 6 for endToken.
    for (int i=0; i<len; i++)
      out.writeJump(choices[i], (i+1)*2);
    out.writeJump(endToken, (len+1)*2);
  }
}
