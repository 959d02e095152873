/*
 * Represents a rectangular cell area on the formula's own sheet. Evaluation resolves each relative
 * end against the current row and column. Bit 0x01 of flags then selects a value-style push or a
 * plain area reference, and evaluateReference makes the same choice between two check calls. Bit
 * 0x02 marks a range that accept may skip. write adjusts the token id by the writer's options
 * before emitting the area.
 */
package com.selnotia.formula;

import com.selnotia.biff.CopyContext;
import com.selnotia.util.TextBuffer;
import com.selnotia.biff.RefFormatter;

public class AreaRef extends FormulaToken
{
   public short firstCol; 
   public short lastCol;
   public int   firstRow;
   public int   lastRow;
   public boolean relFirstRow;
   public boolean relFirstCol;
   public boolean relLastRow;
   public boolean relLastCol;

   // bit 0x01: token is of value class
   // bit 0x02: range is marked
   public byte flags;
   /**
    * Delegates with markedRange false, so tokens built this way never have bit 0x02 set.
    */
   public AreaRef(int firstRow, int firstCol, int lastRow, int lastCol, 
                  boolean relFirstRow, boolean relFirstCol,
                  boolean relLastRow, boolean relLastCol, short token, int xf)
   {
     this(firstRow, firstCol, lastRow, lastCol,
       relFirstRow, relFirstCol, relLastRow, relLastCol, token, xf, false);
   }
   public AreaRef(int firstRow, int firstCol, int lastRow, int lastCol, 
                  boolean relFirstRow, boolean relFirstCol,
                  boolean relLastRow, boolean relLastCol, short token, int xf, boolean markedRange)
   {
     super(token, xf);
     this.firstRow = firstRow;
     this.firstCol = (short) firstCol;
     this.lastRow  = lastRow;
     this.lastCol  = (short) lastCol;
     this.relFirstRow = relFirstRow;
     this.relFirstCol = relFirstCol;
     this.relLastRow  = relLastRow;
     this.relLastCol  = relLastCol;

     // Bit 0x01 comes from the token id and bit 0x02 from the caller. Both start from zero so that
     // nothing stale survives.
     flags = 0;
     if(isValueClass())
     	flags |= 0x01; 
     if(markedRange)
       flags |= 0x02;
   }


   @Override
   public void evaluate(FormulaInterpreter interpreter) 
     throws InterruptedException
   {
     interpreter.cellHandler = next;
     // Uses the same wrapping as the other reference tokens: rows are masked to 20 bits and
     // columns to 14. For example, column 16383 plus current column 2 gives 1.
     if((flags & 0x01) != 0)
       interpreter.pushLocalAreaValue(
        relFirstRow ? (firstRow + interpreter.row) & 0xfffff : firstRow, 
        relFirstCol ? (firstCol + interpreter.column) & 0x3fff : firstCol, 
        relLastRow  ? (lastRow + interpreter.row) & 0xfffff : lastRow, 
        relLastCol  ? (lastCol + interpreter.column) & 0x3fff : lastCol
     );
     else
       interpreter.pushAreaRef(
        relFirstRow ? (firstRow + interpreter.row) & 0xfffff : firstRow, 
        relFirstCol ? (firstCol + interpreter.column) & 0x3fff : firstCol, 
        relLastRow  ? (lastRow + interpreter.row) & 0xfffff : lastRow, 
        relLastCol  ? (lastCol + interpreter.column) & 0x3fff : lastCol
     );
   }

   @Override
   public void evaluateReference(FormulaInterpreter interpreter) 
     throws InterruptedException
   {
     interpreter.rangeHandler = next;
     // A value-class reference is resolved against interpreter.worksheet.
     if((flags & 0x01) != 0)
       interpreter.checkAreaValue(interpreter.worksheet,
        relFirstRow ? (firstRow + interpreter.row) & 0xfffff : firstRow, 
        relFirstCol ? (firstCol + interpreter.column) & 0x3fff : firstCol, 
        relLastRow  ? (lastRow + interpreter.row) & 0xfffff : lastRow, 
        relLastCol  ? (lastCol + interpreter.column) & 0x3fff : lastCol
     );
     else
       interpreter.checkAreaRef(
        relFirstRow ? (firstRow + interpreter.row) & 0xfffff : firstRow, 
        relFirstCol ? (firstCol + interpreter.column) & 0x3fff : firstCol, 
        relLastRow  ? (lastRow + interpreter.row) & 0xfffff : lastRow, 
        relLastCol  ? (lastCol + interpreter.column) & 0x3fff : lastCol
     );
   }

   @Override
	public void accept(TokenVisitor visitor) 
	{
		// The visitor is skipped only when all four conditions hold: the range is marked, it ends
		// on the visitor's last row (rowLimit - 1), its columns lie within the visitor's column
		// bounds, and the visitor is in a group.
		if((flags & 0x02) != 0 
			&& lastRow == visitor.rowLimit-1 
			&& (firstCol >= visitor.firstColumn && lastCol <= visitor.lastColumn)   			 
			&& visitor.inGroup)
		{			 
			// a marked range inside the visitor's columns is not visited
		}
		else
			visitor.visit(this); 
	}  	
   
   /**
    * Returns a copy of this token.
    */
   @Override
   public FormulaToken copy(CopyContext copyContext)
   {
      // Uses the ten-argument constructor, so the copy's flags hold only the value-class bit and
      // not the marked-range bit.
      return new AreaRef(
         firstRow, firstCol,
         lastRow, lastCol,
         relFirstRow, relFirstCol,
         relLastRow, relLastCol, 
         getTokenId(), getXf());
   }

    @Override
    public boolean isSame(FormulaToken base)
    {
      if (!super.isSame(base)) return false;

      AreaRef other = (AreaRef) base;
      // Compares coordinates and relativity; flags is not compared.
      return firstRow == other.firstRow 
         && firstCol == other.firstCol 
         && lastRow  == other.lastRow
         && lastCol  == other.lastCol
         && relFirstRow == other.relFirstRow
         && relFirstCol == other.relFirstCol
         && relLastRow  == other.relLastRow
         && relLastCol == other.relLastCol;
    }
   

    
   @Override
   public int getFirstRow() { return firstRow; }
   @Override
   public int getLastRow() { return lastRow; }
   @Override
   public int getFirstCol() { return firstCol; }
   @Override
   public int getLastCol() { return lastCol; }
   @Override
   public boolean isFirstColRelative() { return relFirstCol; }
   @Override
   public boolean isLastColRelative() { return relLastCol; }
   @Override
   public boolean isFirstRowRelative() { return relFirstRow; }
   @Override
   public boolean isLastRowRelative() { return relLastRow; }

   @Override
   public boolean isArea()
   {
       return true;
   }
   
   @Override
   void setFirstCol(int col) { this.firstCol = (short) col;}
   @Override
   void setLastCol(int col) { this.lastCol = (short) col; }
   @Override
   void setFirstRow(int r) { this.firstRow = r; }
   @Override
   void setLastRow(int r) { this.lastRow = r; }

   
   @Override
   public boolean isReference() {   return true; }
   
   
   
   @Override
   public void unparse(ArrayCriteriaEvaluator acc) 
   {
     // Advances rowIndex before writing, so each area goes into a fresh result buffer.
     TextBuffer out = acc.results[++acc.rowIndex];
     if (acc.ready) 
     {
       RefFormatter.appendRelRange(
         relFirstRow ? (firstRow + acc.getRow()) & 0xfffff : firstRow, 
         relFirstCol ? (firstCol + acc.getColumn()) & 0x3fff : firstCol, 
         relLastRow  ? (lastRow  + acc.getRow()) & 0xfffff : lastRow, 
         relLastCol  ? (lastCol  + acc.getColumn()) & 0x3fff : lastCol, 
         !relFirstRow, !relFirstCol, !relLastRow, !relLastCol, true, out, acc.getRow(), acc.getColumn()
       );
     }
     else 
     {
       RefFormatter.appendRange(
         relFirstRow ? (firstRow + acc.getRow()) & 0xfffff : firstRow, 
         relFirstCol ? (firstCol + acc.getColumn()) & 0x3fff : firstCol, 
         relLastRow  ? (lastRow  + acc.getRow()) & 0xfffff : lastRow, 
         relLastCol  ? (lastCol  + acc.getColumn()) & 0x3fff : lastCol, 
         !relFirstRow, !relFirstCol, !relLastRow, !relLastCol, true, out
       );
     }
   }
	@Override
	public int getClassFlags()
	{
		// Returns 32 when all ends are relative, 48 when some are, and 16 when none are. Unlike
		// the 3D token, no base class flags are combined in.
		return relFirstRow & relFirstCol & relLastRow & relLastCol
			? 32
			: (relFirstRow | relFirstCol | relLastRow | relLastCol ? 48 : 16);
	}// getClassFlags()
	
    /** Output this token to the Record Stream */
    @Override
    public void write(RecordWriter out)
    {
	  int id = getTokenId();
 	  // When option bit 0x2000 is clear, the id is raised by 8; for example, an id of 37 is
 	  // written as 45.
 	  boolean formulas = (out.options & 0x2000) == 0; 
      if(formulas)
      	id += 8;
      out.writeId(id);

      out.writeArea(firstRow, firstCol, lastRow, lastCol,
            relFirstRow, relFirstCol, relLastRow, relLastCol, -1, (short)0x2B);
    }

   @Override
   public void setTokenId(short token)
   {
     super.setTokenId(token);
     // Sets or clears only bit 0x01; the 0xfe mask leaves the marked-range bit untouched.
     if(isValueClass())
       flags |= 0x01;
     else
       flags &= 0xfe;
   }
  
   /** Retrieve information for add-ins */
   @Override
   public void describe(AddinState state) {
		super.describe(state);
		// Same order as the 3D token: first column, last column, first row, last row.
		state.add(firstCol);
		state.add(lastCol);
		state.add(firstRow);
		state.add(lastRow);
	}

	@Override
	boolean isRangeReference()
	{
		return true; 
	}

    @Override
    public boolean isOperand() {
        return true;
    }
}
