package com.selnotia.chart.ref;

import com.selnotia.biff.BiffBook;
import com.selnotia.core.AbstractCopyable;
import com.selnotia.util.CacheOwner;
import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.FormatWriter;
import com.selnotia.util.MatrixCell;

/**
 * Base for a fill between a start cell and an optional end cell. Fills chain to one another
 * through previous, next and last cells.
 */
public abstract class FillBase
    extends AbstractCopyable
{
    private int cursorIndex;
    private final CacheField startCell;
    private final CacheField endCell;
    private CacheField previousCell;
    private CacheField nextCell;
    private CacheField lastCell;

    public FillBase( CacheField start, CacheField end )
    {
        startCell = start;
        endCell = end;
        previousCell = null;
        nextCell = null;
    }

    @Override
    public void copyFrom( Constraint other, CopyInfo copyInfo )
    {
        final FillBase otherSeries = (FillBase) other;
        super.copyFrom( other, copyInfo );
        // Chain links are mapped through copyInfo, so the copy points at the copied nodes; null
        // links stay null.
        previousCell =
            otherSeries.previousCell != null ? (CacheField) otherSeries.previousCell.copy( copyInfo )
                                            : null;
        nextCell =
            otherSeries.nextCell != null ? (CacheField) otherSeries.nextCell.copy( copyInfo ) : null;
        lastCell =
            otherSeries.lastCell != null ? (CacheField) otherSeries.lastCell.copy( copyInfo ) : null;
    }

    protected abstract FormulaValue valueAt( int index );

    protected abstract FormulaValue previousValueAt( int index );

    protected abstract int countValues();

    protected abstract FormulaValue nextValueAt( int index );

    protected abstract FormulaValue lookupValue( int index );

    protected abstract int valueCount();

    protected abstract FormulaValue dateAt( MatrixCell cell, CacheOwner extra );

    protected void onValueAdded( FormulaValue value )
    {
    }

    protected void onValueInserted( FormulaValue value, int index )
    {
    }

    protected void onValueRemoved( FormulaValue value, int index )
    {
    }

    protected CacheField getStartCell()
    {
        return startCell;
    }

    protected CacheField getEndCell()
    {
        return endCell;
    }

    protected CacheField getLastCell()
    {
        return lastCell;
    }

    /**
     * Keeps the start cell's hasLastCell flag in step with whether a last cell is set.
     */
    protected void setLastCell( CacheField value )
    {
        lastCell = value;
        startCell.setHasLastCell( value != null );
    }

    protected int getCursorIndex()
    {
        return cursorIndex;
    }

    protected void setCursorIndex( int value )
    {
        cursorIndex = value;
    }

    /**
     * Without an end cell, the fill owns its own chain and rollback works on the start cell.
     */
    protected boolean isEndMissing()
    {
        return getEndCell() == null;
    }

    protected CacheField getPreviousCell()
    {
        return previousCell;
    }

    protected CacheField getNextCell()
    {
        return nextCell;
    }

    protected void setPreviousCell( CacheField value )
    {
        previousCell = value;
    }

    protected void setNextCell( CacheField value )
    {
        nextCell = value;
    }

    protected abstract void checkFill( boolean isFilling )
        throws PropertyKeys;

    protected abstract void applyFill( boolean isFilling )
        throws PropertyKeys;

    protected void onStart()
    {
    }

    protected void onFinish()
    {
    }

    protected void onReset()
    {
    }

    protected abstract void refresh();

    protected abstract void rollback();

    /**
     * Uses the book's default format unless a subclass overrides this.
     */
    protected FormatWriter formatFor( BiffBook parent )
    {
        return parent.getDefaultFormat();
    }

}
