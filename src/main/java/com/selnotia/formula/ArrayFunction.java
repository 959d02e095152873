package com.selnotia.formula;

import com.selnotia.biff.CopyContext;
import com.selnotia.biff.SheetData;
import com.selnotia.util.Matrix;

/**
 * Evaluates the following token once per element when any of its
 * arguments is a multi-cell range or an array, collecting the results
 * into an array.
 */
public class ArrayFunction extends FormulaToken
{
  int argCount;
  /** The arguments (bit 0 the first) that the function takes whole, references it reads itself: they repeat nothing. */
  long whole;

  public ArrayFunction(int count)
  {
    super((short) 0, 0);
    argCount = count;
  }

  public ArrayFunction(int count, long whole)
  {
    this(count);
    this.whole = whole;
  }

  @Override
  public FormulaToken copy(CopyContext copyContext)
  {
	  return new ArrayFunction(argCount, whole);
  }
  
  @Override
  public void evaluate(FormulaInterpreter interpreter) throws InterruptedException
  {
    int loopVar;

    // base is the slot of the first argument; with stackTop at 7 and argCount 3, the arguments sit
    // in slots 5, 6 and 7.
    CellRange[] stackArray = interpreter.stackArray; 
    CellRange[] reserveStack = interpreter.reserveStack;
    final int argCount = this.argCount;
    int top = interpreter.stackTop.index;
    int base = interpreter.stackTop.index - (argCount - 1);
    CellRange argument1 = stackArray[base];
    boolean reproduce = false;

    int rowCount = 1;
    int colCount = 1;
    CellRange arg;
    for (loopVar = 0; loopVar < argCount; loopVar++) 
    {
      // Each argument is snapshotted into reserveStack, because evaluating next overwrites the
      // stack slots.
      arg = reserveStack[loopVar];
      arg.copyCellFrom(stackArray[base + loopVar]);
      if (loopVar < 64 && (whole >> loopVar & 1) != 0)
        continue;
      switch(arg.getType())
      {
      	case 6:
      	{
      	// Only ranges larger than 1x1 trigger repetition. The result grows to the largest row and
      	// column counts of any argument.
      	int prevRows = rowCount;
      	int rows = arg.lastRow - arg.firstRow + 1;
      	int cols = arg.lastCol - arg.firstCol + 1;
      	if (rows > 1 || cols > 1) 
      	{
      		reproduce = true;
      		if(rows > rowCount)
      			rowCount = rows;
      		if(cols > colCount)
      			colCount = cols;
      	}
      	// a full-height range (to the larger or to the sheet's limit) only spans the rows the sheet uses
      	if(rows == 1073741824 || rows == 1048576)
      	{
      		SheetData sheetData = arg.getSheet();
      		if(sheetData!=null)
      		{
      			// rowCount becomes the larger of the sheet's last row + 1 and the rows of the
      			// earlier arguments.
      			rowCount = Math.max(prevRows, sheetData.getLastRow() + 1);
      		}
      	}
      	break;
      	}
      	// Array arguments always trigger repetition, even when they are 1x1.
      	case 9:
      	case 10:
      	{
      		reproduce = true;
      		Matrix values = arg.getActiveValues();
      		int localRowCount = values.getRowCount();
      		int localColCount = values.getColumnCount();
      		if (localRowCount > rowCount)
      			rowCount = localRowCount;
      		if (localColCount > colCount)
      			colCount = localColCount;
      		break;
      	}
      	default:
      		break;
      }// switch(arg.getType())
    }
    if (reproduce) 
    {
      // Extend args and do MxN operation
      boolean saveRangeError = interpreter.hasRangeError;
      // Range errors are forced on and pending ranges off during the element loop; both are
      // restored afterwards.
      interpreter.hasRangeError = true;
      boolean suppressFlag = interpreter.hasPendingRange;
      interpreter.hasPendingRange = false;
      int saveRow = interpreter.arrayRow;
      int saveColumn = interpreter.arrayColumn;
      interpreter.arrayBuf0.resize(rowCount, colCount);
      for (int i = 0; i < rowCount; i++) 
      {
        interpreter.arrayRow = i;
        for (int j = 0; j < colCount; j++) 
        {
          interpreter.arrayColumn = j;
          // The first element uses the stack as it is. Later elements restore all arguments and
          // stackTop first.
          if (i != 0 || j != 0) 
          {
            for (int p = 0; p < argCount; p++) 
            	stackArray[base + p].copyCellFrom(reserveStack[p]);
            interpreter.stackTop = stackArray[top];
          }
          interpreter.cellHandler = next;
          next.evaluate(interpreter);

          argument1.resolveValue(interpreter);
          // Each element's result is read from the first argument slot into arrayBuf0.
          interpreter.arrayBuf0.get(i, j).assign(argument1);
        }
      }
      interpreter.hasPendingRange = suppressFlag;
      interpreter.hasRangeError = saveRangeError;
      interpreter.arrayRow = saveRow;
      interpreter.arrayColumn = saveColumn;
      // The collected array replaces the matrix of the first argument slot, which holds the final
      // result.
      argument1.getOrCreateValues().copyFrom(interpreter.arrayBuf0);
    } 
    else
    {
      interpreter.cellHandler = next;
      next.evaluate(interpreter);
    }
  }

 
  /** Output this token to the Record Stream */
  @Override
  public void write(RecordWriter out)
  {
  }

}
