/*
 * Represents a rectangular cell area on one sheet or across a run of sheets. The token reaches the
 * book and the first and last sheet indices through its RangeRef. Evaluation first resolves any
 * relative end against the interpreter's current row and column. It then pushes one of three
 * things: a single-sheet value area, a single-sheet reference, or a multi-sheet 3D reference. The
 * choice depends on whether the two sheet indices match and on readMode. evaluateReference takes
 * the same path but calls the interpreter's check methods instead. unparse renders the resolved
 * area as text into the evaluator's current result buffer.
 */
package com.selnotia.formula;

import com.selnotia.biff.BiffBook;
import com.selnotia.biff.CopyContext;
import com.selnotia.biff.RefFormatter;
import com.selnotia.biff.SheetData;
import com.selnotia.util.TextBuffer;

public class Area3DRef extends RefToken
{
    public short firstCol;             // column index for beginning of area
    public short lastCol;              // column index for end of area
    public int   firstRow;             // row index for beginning of area
    public int   lastRow;              // row index for end of area
    public boolean relFirstCol;        // true if reference to the first column is relative
    public boolean relLastCol;         // true if reference to the last column is relative
    public boolean relFirstRow;        // true if reference to the first row is relative
    public boolean relLastRow;         // true if reference to the last row is relative
    /**
     * Cached from isValueClass(), so it must be recomputed whenever the token id changes; the
     * constructor and setTokenId both do this.
     */
    public boolean readMode;           // true if the token is of value class
   
 
    
    public Area3DRef(RangeRef ref, int firstRow, int firstCol, int lastRow, int lastCol,
	              boolean relFirstRow, boolean relFirstCol, boolean relLastRow, boolean relLastCol, short token, int xf)
    {
      super(ref, token, xf);
      this.firstRow = firstRow;
      this.firstCol = (short) firstCol;
      this.lastRow  = lastRow;
      this.lastCol  = (short) lastCol;
      this.relFirstRow = relFirstRow;
      this.relFirstCol = relFirstCol;
      this.relLastRow  = relLastRow;
      this.relLastCol  = relLastCol;
        
      // Runs after super(...) has stored the token id, because isValueClass() depends on that id.
      readMode = isValueClass();
    }

   
    @Override
    public void evaluate(FormulaInterpreter interpreter) 
    	throws InterruptedException
    {  
      // The next token is set as the handler before any push, so evaluation continues there
      // whichever branch below is taken.
      interpreter.cellHandler = next;
        short firstIndex = rangeRef.startIndex;
        short lastIndex = rangeRef.endIndex;
        BiffBook book = rangeRef.sheet.book;
        // A missing book, token id 0x3D or 0x5D, or a negative sheet index at either end each push
        // error code 4 instead of an area.
        if (book == null || ptgId == 0x3D || ptgId == 0x5D || firstIndex < 0 || lastIndex < 0) 
        {
        		interpreter.pushSlot().setError((short)4);
        } 
        else 
        {
          // A relative coordinate is an offset from the current cell, wrapped to 20 bits for rows
          // and 14 bits for columns. For example, a stored row of 1048575 with interpreter.row 5
          // gives 1048580 & 0xfffff = 4. An absolute coordinate is used as stored.
          int firstRowToVisit  = relFirstRow ? (firstRow + interpreter.row) & 0xfffff : firstRow;
          int firstColToVisit  = relFirstCol ? (firstCol + interpreter.column) & 0x3fff : firstCol;
          int lastRowToVisit = relLastRow  ? (lastRow + interpreter.row) & 0xfffff : lastRow;
          int lastColToVisit = relLastCol  ? (lastCol + interpreter.column) & 0x3fff : lastCol;

          // Equal start and end indices mean a single sheet, which is looked up once and pushed as
          // a value area or a reference depending on readMode.
          if (firstIndex == lastIndex) 
          {
            SheetData linkSheet = book.getSheet(firstIndex);
            if (readMode) {
            	interpreter.pushAreaValue(linkSheet, firstRowToVisit, firstColToVisit, 
            			lastRowToVisit, lastColToVisit);
            } else {
            	interpreter.pushSheetAreaRef(linkSheet,
            			firstRowToVisit, firstColToVisit, lastRowToVisit, lastColToVisit);
            }
          } 
          else 
          {
        	  // Different indices span several sheets; the book and both indices go to the
        	  // interpreter, which handles the span.
        	  interpreter.push3DRef(
        			  book, firstIndex, firstRowToVisit, firstColToVisit, lastIndex, lastRowToVisit, lastColToVisit
        	  );
          }
        }
    }// evaluate()

    @Override
    public void accept(TokenVisitor visitor)
    {
    	visitor.visit(this);
    }  
    
    @Override
    public FormulaToken copy(CopyContext copyContext)
    {
      // Coordinates and relativity flags are carried over, while the range reference comes from
      // copyRange. readMode is recomputed by the constructor from the copied token id.
      return new Area3DRef(copyRange(copyContext), 
  		this.firstRow, this.firstCol, this.lastRow, this.lastCol,
  		this.relFirstRow, this.relFirstCol, this.relLastRow, this.relLastCol, getTokenId(), getXf());
    }

    
   
    @Override
    public boolean isSame(FormulaToken obj)
    {
      if (!super.isSame(obj)) return false;
      
      // Compares the four coordinates and four relativity flags; readMode is left out because it
      // follows from the token id.
      Area3DRef other = (Area3DRef) obj;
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
	public int getClassFlags()
	{
		// Adds 0x80 when all four ends are relative, 0xC0 when some are, and 0x40 when none are,
		// on top of the base class flags. For example, relative rows with absolute columns give
		// 0xC0.
		return super.getClassFlags() | 
			(relFirstRow & relFirstCol & relLastRow & relLastCol
			?  0x80
			: (relFirstRow | relFirstCol | relLastRow | relLastCol  
				? 0xC0
				: 0x40
				));		
	}   // getClassFlags()

   /** Retrieve information for add-ins */
   @Override
   public void describe(AddinState state) {
		super.describe(state);
		// Adds columns before rows: first column, last column, first row, last row.
		state.add(firstCol);
		state.add(lastCol);
		state.add(firstRow);
		state.add(lastRow);
	}
    
    @Override
    public void evaluateReference(FormulaInterpreter interpreter) 
    throws InterruptedException
	{
	    // Mirrors evaluate, but the 0x3D and 0x5D token ids are not checked here. A missing book
	    // or a negative index leaves nothing to check.
	    interpreter.rangeHandler = next;
	    short firstIndex = rangeRef.startIndex;
	    short lastIndex = rangeRef.endIndex;
	    BiffBook book = rangeRef.sheet.book;
	    if (book == null || firstIndex < 0 || lastIndex < 0) 
	    {
	      // nothing to push
	    } 
	    else 
	    {
	      int firstRowToVisit  = relFirstRow ? (firstRow + interpreter.row) & 0xfffff : firstRow;
	      int firstColToVisit  = relFirstCol ? (firstCol + interpreter.column) & 0x3fff : firstCol;
	      int lastRowToVisit = relLastRow  ? (lastRow + interpreter.row) & 0xfffff : lastRow;
	      int lastColToVisit = relLastCol  ? (lastCol + interpreter.column) & 0x3fff : lastCol;

	      if (firstIndex == lastIndex) 
	      {
	        SheetData linkSheet = book.getSheet(firstIndex);
	        if (readMode) {
	          interpreter.checkAreaValue(linkSheet, firstRowToVisit, firstColToVisit, lastRowToVisit, lastColToVisit);
	        } else {
	          interpreter.checkSheetAreaRef(linkSheet, firstRowToVisit, firstColToVisit, lastRowToVisit, lastColToVisit);
	        }
	      } 
	      else 
	      {
            interpreter.check3DRef(
       			book, firstIndex, firstRowToVisit, firstColToVisit, lastIndex, lastRowToVisit, lastColToVisit
       		);
	      }
	    }
	  }

    @Override
    public void setTokenId(short token)
    {
      super.setTokenId(token);
      // Keeps readMode in step with the new id, so evaluate and evaluateReference pick the
      // matching push or check call.
      readMode = isValueClass();
    }

   @Override
   void setRangeRef(RangeRef rf) { this.rangeRef = rf; }
   
   @Override
   void setFirstCol(int col) { this.firstCol = (short) col;}
   @Override
   void setLastCol(int col) { this.lastCol = (short) col; }
   @Override
   void setFirstRow(int r) { this.firstRow = r; }
   @Override
   void setLastRow(int r) { this.lastRow = r; }
    

    /** Output this token to the Record Stream */
    @Override
    public void write(RecordWriter out)
    {
    	super.write(out);
      	// Writes the four coordinates and four relativity flags, passing -3 when the writer is
      	// extended and -15 otherwise, along with 0x3D.
      	out.writeArea(firstRow, firstCol, lastRow, lastCol,
      		relFirstRow, relFirstCol, relLastRow, relLastCol, 
      		out.extended ? -3 : -15, 
      		(short) 0x3D);
    }

 	@Override
 	BiffBook getBook(){ return rangeRef.sheet.book; } 
 	@Override
 	RangeRef getRangeRef(){return  rangeRef;}
	@Override
	boolean isRangeReference(){return true; }
 
	
	@Override
	public boolean isFirstColRelative() { return relFirstCol; }
	@Override
	public boolean isLastColRelative() { return relLastCol; }
	@Override
	public boolean isFirstRowRelative() { return relFirstRow; }
	@Override
	public boolean isLastRowRelative() { return relLastRow; }	
	@Override
	public int getFirstRow() { return firstRow; }
	@Override
	public int getLastRow() { return lastRow; }
	@Override
	public int getFirstCol() { return firstCol; }
	@Override
	public int getLastCol() { return lastCol; }
		    	
	@Override
	public boolean isReference() {   return true; }
	@Override
	public boolean isArea()
	{
	  return true; 
	}
	
	    
    @Override
    public void unparse(ArrayCriteriaEvaluator acc)
    {    	
      super.unparse(acc);
	        
      // Relative ends resolve against the evaluator's row and column, not the interpreter's.
      int firstRowToVisit  = relFirstRow ? (firstRow + acc.getRow()) & 0xfffff : firstRow;
      int firstColToVisit  = relFirstCol ? (firstCol + acc.getColumn()) & 0x3fff : firstCol;
      int lastRowToVisit = relLastRow  ? (lastRow + acc.getRow()) & 0xfffff : lastRow;
      int lastColToVisit = relLastCol  ? (lastCol + acc.getColumn()) & 0x3fff : lastCol;

      {
    	// Writes into the buffer at the current rowIndex without advancing it, after super.unparse
    	// has run.
    	TextBuffer out = acc.results[ acc.rowIndex ];
        // When the evaluator is ready, appendRelRange also receives the base row and column;
        // otherwise the resolved area is written with appendRange. In both calls, each absolute
        // marker is the negation of the matching relative flag.
        if (acc.ready) {
          RefFormatter.appendRelRange(
            firstRowToVisit, firstColToVisit, lastRowToVisit, lastColToVisit,
            !relFirstRow, !relFirstCol, !relLastRow, !relLastCol, true, out, acc.getRow(), acc.getColumn()
          );
        } else {
          RefFormatter.appendRange(
            firstRowToVisit, firstColToVisit, lastRowToVisit, lastColToVisit,
            !relFirstRow, !relFirstCol, !relLastRow, !relLastCol, true, out
          );
        }
      }
    }

}
