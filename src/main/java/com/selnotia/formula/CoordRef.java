package com.selnotia.formula;

import com.selnotia.biff.CopyContext;

/**
 * Token that sets the interpreter's current cell. Relative references evaluated after it resolve
 * against firstRow and firstCol.
 */
public class CoordRef extends FormulaToken
{
    public short firstCol;             //column index for beginning of area
    public short lastCol;              //column index for end of area
    public int   firstRow;             //row index for beginning of area
    public int   lastRow;              //row index for end of area
  
    /**
     * Create a coordinate token.
     */
    public CoordRef()
    {
        super((short) 1, 0);
    }
    
    @Override
    public FormulaToken copy(CopyContext copyContext)
    {
    	CoordRef cr = new CoordRef();
    	cr.firstRow = firstRow;
    	cr.firstCol = firstCol;
    	cr.lastRow = lastRow;
    	cr.lastCol = lastCol;
		
		return cr;
    }
    
    @Override
    public boolean isSame(FormulaToken other)
    {
      // When identity comparison is enabled, two coordinate tokens match only if they are the same
      // object.
      if (TokenVisitor.compareByIdentity()) 
        return this == other;

      if (!super.isSame(other)) return false;

      CoordRef p = (CoordRef) other;
      return firstRow == p.firstRow 
        && firstCol == p.firstCol 
        && lastRow  == p.lastRow
        && lastCol  == p.lastCol;
    }
    
    /**
     * Execute this token.  Sets the interpreter's current row and column.
     */
    @Override
    public void evaluate(FormulaInterpreter interpreter) 
    {
    	interpreter.cellHandler = next;
    	// Only the first row and column are used; lastRow and lastCol do not affect evaluation.
    	interpreter.row = firstRow;
    	interpreter.column = firstCol;
    }


	@Override
	public void accept(TokenVisitor visitor)
	{
		visitor.visit(this);
	}  
	
	@Override
	public int getClassFlags()
	{
		// Always 8, regardless of the stored coordinates.
		return 8;
	}

    
    /**
     * Execute this token.  Sets the interpreter's current row and column.
     */
    @Override
    public void evaluateReference(FormulaInterpreter interpreter) 
    {
    	interpreter.rangeHandler = next;
    	interpreter.row = firstRow;
    	interpreter.column = firstCol;
    }

    /**
     * Always true, so the token does not depend on the copy context.
     */
    @Override
    public boolean isCopyIndependent(CopyContext copyContext) 
    {
		return true;	
    }  

  @Override
  public void unparse(ArrayCriteriaEvaluator acc)
  {
		// Sets the base cell for later text output without taking a result slot.
		acc.baseRow = firstRow;
		acc.baseColumn = firstCol;
  }
    
    /** Output this token to the Record Stream */
    @Override
    public void write(RecordWriter out)
    {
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
    void setFirstCol(int col) { this.firstCol = (short) col;}
    @Override
    void setLastCol(int col) { this.lastCol = (short) col; }
    @Override
    void setFirstRow(int r) { this.firstRow = r; }
    @Override
    void setLastRow(int r) { this.lastRow = r; }
   
    

    @Override
    public boolean isOperand() {
        return true;
    }
}
