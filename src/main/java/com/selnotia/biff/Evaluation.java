/*
 * Declares an evaluation tied to a block of cells. It reports its row and column bounds and its
 * status flags, runs against a WorkbookEngine over given bounds, and can be bound to a
 * CopyContext.
 */
package com.selnotia.biff;

import com.selnotia.util.IndexElement;

/**
 * Evaluates a worksheet cell or other expression.
 */
public interface Evaluation extends IndexElement { 

    Evaluation withState(CopyContext calcstate);

    boolean isCalculated();

    boolean isError();
    
    boolean isVolatile();
    
    void evaluate(WorkbookEngine engine, int endrow, int firstcol, 
                  int lastrow, int lastcol);
    
    int getRow();
    
    int getEndRow();
    
    int getColumn();
    
    int getEndColumn();

    void setUsed();

    boolean matches(CellRange2 range);

    SheetEvent getEvent();

    SheetData getCell();

    boolean isHit();
}
