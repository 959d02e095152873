/*
 * Holds an editable copy of one pivot field's settings. loadFrom reads the name, subtotal mode and
 * flags, the items with their hidden states, the sort placement, the number format and the layout
 * from a FormulaTokenList. The ChartOptions getters and setters then change only this object.
 * saveTo runs its checks and then writes everything back to the token list. hidden and sheetProps
 * are created only by loadFrom, so it must run before isSet, setFlag, getNumberFormat or saveTo.
 */
package com.selnotia.chart.ref;

import com.selnotia.pivot.FormulaCells;
import com.selnotia.pivot.FormulaPart;
import com.selnotia.pivot.PivotItem;
import com.selnotia.pivot.SheetData;
import com.selnotia.util.AbstractCopyable;
import com.selnotia.util.CacheOwner;
import com.selnotia.util.NumberFormatEdit;
import com.selnotia.util.NumberFormatView;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.XlsException;
import com.selnotia.sheet.InvalidNameException;
import com.selnotia.sheet.pivot.ItemSet;

import java.util.Arrays;

import com.selnotia.pivot.SheetImpl;
public class ChartOptionsImpl
    extends AbstractCopyable
    implements ChartOptions
{

    private final CacheOwner book;
    /**
     * The field's items in token order, without subtotal tokens; commit returns its size, and
     * getNames reads captions from it.
     */
    private final java.util.ArrayList<PivotItem> sheetNames = new java.util.ArrayList<PivotItem>();
    private final ChartSeriesValue.SeriesList formatList = new ChartSeriesValue.SeriesList();
    /**
     * Rebuilt by each loadFrom: the token list itself first, then the same data items as
     * formatList.
     */
    private final AbstractDrawingObject.DrawingList formatCache = new AbstractDrawingObject.DrawingList();
    /**
     * Shares the load and save calls, carrying the outline, subtotal-top, blank-row and page-break
     * settings.
     */
    private final OptionState view = new OptionState( this );
    /**
     * A reusable buffer, so checkRange can look up the pending name without building a new buffer
     * each time.
     */
    private final TextBuffer tempRef = new TextBuffer();
    private String name;
    /**
     * Eleven subtotal-function flags, indexes 0 to 10, matching the loops that count down from 11.
     */
    private boolean[] flags;
    private Emphasis emphasis;
    private boolean locked;
    /**
     * One entry per item, aligned with sheetNames; true means hidden, so isSet and setFlag invert
     * it.
     */
    private boolean[] hidden;
    /**
     * True only when the token list has auto-show on and the parent has at least one data item.
     */
    private boolean hasRanges;
    private boolean visible;
    private int zoom;
    private ChartSeriesValue pageSetup;
    private Placement placementMode;
    /**
     * When this is non-null and the items are sorted, saveTo runs the calculated-item check.
     */
    private ChartSeriesValue backup;
    private NumberFormatEdit sheetProps;

    /**
     * Flags start as eleven false entries; all other state stays null or zero until loadFrom.
     */
    ChartOptionsImpl( CacheOwner book )
    {
        this.book = book;
        this.flags = new boolean[11];
    }

    public CacheOwner getBook()
    {
        return book;
    }

    /**
     * Looks up this object's pending name among the objects of t's owner. Finding t itself passes;
     * finding any other object throws ERROR_TWO.
     */
    private void checkRange( AbstractDrawingObject t )
        throws ErrorCodes
    {
        tempRef.setText( name );
        final AbstractDrawingObject obj = t.getOwner().findObject( tempRef );
        if (obj != null && obj != t)
        {
            throw new ErrorCodes( ErrorCodes.ERROR_TWO );
        }
    }

    /**
     * Only null and empty names are refused here; a name another object already uses is caught at
     * saveTo.
     */
    public void setName( String name )
        throws InvalidNameException
    {
        if (name == null || name.length() == 0)
        {
            throw new InvalidNameException( InvalidNameException.EMPTY_NAME );
        }
        this.name = name;
    }

    /**
     * The number of items read by the last loadFrom, which also sizes the array of getNames.
     */
    public int commit()
    {
        return sheetNames.size();
    }

    private void checkFlags( SheetImpl parent )
        throws InvalidRangeException
    {
        // Custom subtotals are refused once the cache has calculated items.
        if (parent.getCache() != null && parent.getCache().rowCount() > 0)
        {
            // Any single set flag throws, so a null cache or one with no rows skips the scan
            // entirely.
            for (int i = 0; i < this.flags.length; i++)
            {
                if (this.flags[i])
                {
                    throw new InvalidRangeException( InvalidRangeException.FLAGS_NOT_ALLOWED );
                }
            }
        }
    }

    public Emphasis getEmphasis()
    {
        return emphasis;
    }

    /**
     * CUSTOM leaves the flags as they are, so switching AUTOMATIC then CUSTOM finds them all
     * cleared.
     */
    public void setEmphasis( Emphasis value )
    {
        emphasis = value;
        // AUTOMATIC and NONE carry no flags, so all flags are cleared.
        if (value == Emphasis.AUTOMATIC || value == Emphasis.NONE)
        {
            Arrays.fill( flags, false );
        }
    }

    public String[] getNames()
    {
        final String[] names = new String[commit()];
        for (int i = 0; i < names.length; i++)
        {
            names[i] = sheetNames.get( i ).getCaption().toString();
        }
        return names;
    }

    /**
     * True means the item is shown; id must be below commit(), or the array access throws.
     */
    public boolean isSet( int id )
    {
        return !hidden[id];
    }

    /**
     * Changes only this object; saveTo writes the state to the item, and only when it differs.
     */
    public void setFlag( int id, boolean value )
    {
        hidden[id] = !value;
    }

    public Placement getPlacement()
    {
        return placementMode;
    }

    public void setPlacement( Placement value )
    {
        placementMode = value;
    }

    /**
     * The number format of the field's items, for editing.
     */
    public NumberFormatView getNumberFormat()
    {
        return sheetProps;
    }

    protected void loadFrom( FormulaTokenList t )
    {
        SheetImpl parent = t.getOwner();
        name = t.getProperties().toString();
        emphasis = t.getSubtotalMode();
        // Flags are read only in CUSTOM mode; in other modes they keep their current values.
        if (emphasis == Emphasis.CUSTOM)
        {
            // Counts down from 10 to 0, reading all eleven flags.
            int i = 11;
            while (--i >= 0)
            {
                flags[i] = t.isSubtotalEnabled( i );
            }
        }
        locked = t.isResizable();
        // The token list holds the items followed by the subtotal tokens; for example, 8 tokens
        // with 2 subtotals give 6 items.
        int len = t.getTokenListSize() - t.getSubtotalCount();
        hidden = new boolean[len];
        sheetNames.clear();
        for (int i = 0; i < len; i++)
        {
            PivotItem ent = t.getTokenAtIndex( i );
            sheetNames.add( ent );
            boolean h = ent.isHidden();
            hidden[i] = h;
        }
        formatList.clear();
        formatCache.clear();
        formatCache.append( t );
        ItemSet sheet = parent.getDataItems();
        final int count = sheet.size();
        for (int i = 0; i < count; i++)
        {
            ChartSeriesValue cell = sheet.getDataItem( i );
            formatList.append( cell );
            formatCache.append( cell );
        }
        hasRanges = t.isAutoShow() && count > 0;
        visible = t.isShowTopItems();
        zoom = t.getSubtotalLimit();
        pageSetup = t.getRecalcOwner();
        // Not sorted gives AUTO, sorted ascending gives ASCEND, and sorted descending gives
        // DESCEND. saveTo writes the same two flags back.
        if (!t.isVisibleFlag())
        {
            placementMode = Placement.AUTO;
        }
        else if (t.isVisibleFlag2())
        {
            placementMode = Placement.ASCEND;
        }
        else
        {
            placementMode = Placement.DESCEND;
        }
        backup = t.getAlternateOwner();
        // A fresh editor on each load, holding the token's own format record or, when it has none,
        // default data.
        sheetProps = new NumberFormatEdit( this );
        sheetProps.setRecord( t.getNumberFormat() != null ? t.getNumberFormat() : t.createDefaultData() );
        view.loadFrom( t );
    }

    /**
     * Every check, from the calculated-item scan through checkRange and checkFlags, runs before
     * the first write. A refused save therefore leaves t unchanged.
     */
    protected void saveTo( FormulaTokenList t )
        throws XlsException
    {
        final SheetImpl parent = t.getOwner();
        // While the top items are shown, or the items are sorted by a data item, no calculated
        // field or item of the cache may name this field.
        if (hasRanges ||
            ( ( placementMode == Placement.ASCEND || placementMode == Placement.DESCEND ) && backup != null ))
        {
            final SheetData sheet = parent.getCache();
            for (int i = 0; sheet != null && i < sheet.rowCount(); i++)
            {
                FormulaCells.Result item = sheet.getCalculatedRow( i );
                // A missing calculated row counts as having no parts.
                FormulaPart[] parts = item != null ? item.getParts() : new FormulaPart[0];
                for (int j = 0; j < parts.length; j++)
                {
                    // The field is compared by identity with t's storage.
                    if (parts[j].getField() == t.getBifStorage())
                    {
                        throw new PropertyKeys( PropertyKeys.RANGE_IN_USE );
                    }
                }
            }
        }
        checkRange( (AbstractDrawingObject) t );
        checkFlags( parent );
        TextBuffer oldName = t.getProperties();
        TextBuffer newName = new TextBuffer( name );
        // t is renamed only when compareWith reports a difference, so an unchanged name is not
        // rewritten.
        int result = oldName.compareWith( parent.getCacheOwner(), newName, true );
        if (result != 0)
        {
            t.setName( new TextBuffer( name ) );
        }
        int i;
        if (emphasis == Emphasis.CUSTOM)
        {
            boolean any = false;
            i = 11;
            while (--i >= 0)
            {
                boolean value = flags[i];
                t.setSubtotalFlag( i, flags[i] );
                if (value)
                {
                    any = true;
                }
            }
            // CUSTOM mode with no flag set is saved as NONE, and this object switches to NONE as
            // well.
            if (!any)
            {
                emphasis = Emphasis.NONE;
            }
        }
        else
        {
            // Outside CUSTOM all eleven flags are written as false, whatever the array holds.
            i = 11;
            while (--i >= 0)
            {
                t.setSubtotalFlag( i, false );
            }
        }
        // Writes the mode after any CUSTOM-to-NONE switch above.
        t.setSubtotalMode( emphasis );
        t.clearSnapshot();
        parent.markAllDirty();
        t.setResizable( locked );
        // Recomputed from t, so hidden must have at least this many entries, which holds while t's
        // item count is unchanged since loadFrom.
        int len = t.getTokenListSize() - t.getSubtotalCount();
        for (i = 0; i < len; i++)
        {
            PivotItem ent = t.getTokenAtIndex( i );
            if (ent.isHidden() != hidden[i])
            {
                ent.setHidden( hidden[i] );
            }
        }
        t.setAutoShow( hasRanges );
        t.setShowTopItems( visible );
        t.setSubtotalLimit( zoom );
        t.setRecalcOwner( pageSetup );
        // Two flags encode the placement. AUTO gives false and true, ASCEND true and true, DESCEND
        // true and false. MANUAL gives false and true, which loadFrom reads back as AUTO.
        t.setAutoSort( placementMode == Placement.ASCEND || placementMode == Placement.DESCEND );
        t.setSortAscending( placementMode != Placement.DESCEND );
        t.setAlternateOwner( backup );
        // The format record is registered with the book, and the value addNumberFormat returns is
        // what t stores.
        t.setNumberFormat( parent.getBook().addNumberFormat( sheetProps.getRecord() ) );
        view.saveTo( t );
    }

}
