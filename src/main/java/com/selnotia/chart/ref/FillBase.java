package com.selnotia.chart.ref;

import com.selnotia.sheet.Workbook;
import com.selnotia.util.AbstractCopyable;
import com.selnotia.util.CacheOwner;
import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.FormatWriter;
import com.selnotia.util.MatrixCell;

/**
 * Base for a fill between a start cell and an optional end cell. Fills chain to one another
 * through previous, next and last cells.
 * <p>
 * A fill is the grouping of a cache field: the start cell is the field that shows the groups, the
 * end cell the field whose values are grouped (none when the field groups its own values). The
 * fill keeps the group items in order and, for each record, the item the record's value falls in.
 */
public abstract class FillBase
    extends AbstractCopyable
{
    private int cursorIndex = -1;
    private final CacheField startCell;
    private final CacheField endCell;
    private CacheField previousCell;
    private CacheField nextCell;
    private CacheField lastCell;
    /**
     * The group items, in order.
     */
    protected final FormulaValue.ValueList items = new FormulaValue.ValueList();
    /**
     * The item each record falls in, by record.
     */
    private FormulaValue[] recordValues = new FormulaValue[0];
    private int recordCount;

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
            otherSeries.previousCell != null ? (CacheField) otherSeries.previousCell.clone( copyInfo )
                                            : null;
        nextCell =
            otherSeries.nextCell != null ? (CacheField) otherSeries.nextCell.clone( copyInfo ) : null;
        lastCell =
            otherSeries.lastCell != null ? (CacheField) otherSeries.lastCell.clone( copyInfo ) : null;
        items.copyFrom( otherSeries.items, copyInfo );
        recordValues = otherSeries.recordValues.clone();
        recordCount = otherSeries.recordCount;
    }

    /**
     * The group item at index.
     */
    protected FormulaValue valueAt( int index )
    {
        return index >= 0 && index < items.size() ? items.itemAt( index ) : null;
    }

    /**
     * The value the record at index has before grouping: the end cell's when there is one, the
     * start cell's own otherwise.
     */
    protected FormulaValue previousValueAt( int index )
    {
        final CacheField source = endCell != null ? endCell : startCell;
        return source.getFixedValue( index );
    }

    /**
     * The number of group items.
     */
    protected int countValues()
    {
        return items.size();
    }

    /**
     * The group item at index, as the bucket lookups of the subclasses read it.
     */
    protected FormulaValue nextValueAt( int index )
    {
        return valueAt( index );
    }

    /**
     * The group item the record at index falls in.
     */
    protected FormulaValue lookupValue( int index )
    {
        return index >= 0 && index < recordCount ? recordValues[index] : null;
    }

    protected int valueCount()
    {
        return items.size();
    }

    /**
     * The group item a value given as a cell falls in.
     */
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
     * The number format the group's items show with: the book's default.
     */
    protected FormatWriter formatFor( Workbook parent )
    {
        return parent.getDefaultNumberFormat();
    }

    // ---- group storage, as the cache field uses it

    /**
     * Starts the fill at a grouping level.
     */
    public void initialize( int level )
    {
        setCursorIndex( level );
        onStart();
    }

    public void addItem( FormulaValue value )
    {
        items.add( value );
        onValueAdded( value );
    }

    public void setItem( FormulaValue value, int index )
    {
        if (index >= items.size())
        {
            items.setSize( index + 1, false );
        }
        items.set( index, value );
    }

    public void insertItem( FormulaValue value, int index )
    {
        items.insertAt( value, index );
        onValueInserted( value, index );
    }

    /**
     * Whether the field the fill groups is still a field of the cache.
     */
    public boolean isIntact()
    {
        return endCell == null || !endCell.isDisposed() && endCell.getSheet() == startCell.getSheet();
    }

    /**
     * Makes room for the items of count records.
     */
    protected void resizeValues( int count )
    {
        if (recordValues.length < count)
        {
            recordValues = java.util.Arrays.copyOf( recordValues, count );
        }
        recordCount = count;
    }

    protected void setValueAt( int index, FormulaValue value )
    {
        if (index >= recordCount)
        {
            resizeValues( index + 1 );
        }
        recordValues[index] = value;
    }

    protected void reserveValues( int count )
    {
        items.reserve( count );
    }

    /**
     * Starts a full build: the old items are dropped.
     */
    protected void beginFill()
    {
        items.clear();
    }

    /**
     * Starts a rebuild that keeps the items still in use: every item counts as unused until it is
     * used again.
     */
    protected void beginUpdate()
    {
        items.flagAllUnused();
    }

    /**
     * Drops the items a rebuild did not use again.
     */
    protected void discardUnused()
    {
        items.removeUnused( 0 );
        items.reindex( 0 );
    }
}
