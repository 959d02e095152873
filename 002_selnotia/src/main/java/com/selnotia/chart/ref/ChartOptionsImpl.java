package com.selnotia.chart.ref;

import com.selnotia.pivot.SheetData;
import com.selnotia.core.AbstractCopyable;
import com.selnotia.util.CacheOwner;
import com.selnotia.util.FormatWriter;
import com.selnotia.core.PropertyHolder;
import com.selnotia.core.SheetProperties;
import com.selnotia.util.TextBuffer;
import com.selnotia.core.Validatable;
import com.selnotia.util.XlsException;

import java.util.Arrays;

import com.selnotia.pivot.SheetImpl;
import com.selnotia.chart.SheetInfo;
/**
 * Options read from a token list by loadFrom and written back by saveTo. All checks run before
 * saveTo writes anything.
 */
public class ChartOptionsImpl
    extends AbstractCopyable
    implements ChartOptions, Validatable
{

    private final CacheOwner book;
    private final SheetNameEntry.SheetNameList sheetNames = new SheetNameEntry.SheetNameList();
    private final ChartSeriesValue.SeriesList formatList = new ChartSeriesValue.SeriesList();
    private final AbstractDrawingObject.DrawingList formatCache = new AbstractDrawingObject.DrawingList();
    private final OptionState view = new OptionState( this );
    private final TextBuffer tempRef = new TextBuffer();
    private String name;
    private boolean[] flags;
    private Emphasis emphasis;
    private boolean locked;
    private boolean[] hidden;
    private boolean hasRanges;
    private boolean visible;
    private int zoom;
    private ChartSeriesValue pageSetup;
    private Placement placementMode;
    private ChartSeriesValue backup;
    private SheetProperties sheetProps;

    ChartOptionsImpl( CacheOwner book )
    {
        this.book = book;
        // Eleven flags, matching the 11-step loops in loadFrom and saveTo.
        this.flags = new boolean[11];
    }

    public CacheOwner getBook()
    {
        return book;
    }

    private void checkRange( AbstractDrawingObject t )
        throws ErrorCodes
    {
        // Another object in the same sheet buffer with this name is rejected; finding the object
        // itself is allowed.
        final AbstractDrawingObject obj = t.getSheetBuffer().findObject( tempRef.setText( name ) );
        if (obj != null && obj != t)
        {
            throw new ErrorCodes( ErrorCodes.ERROR_TWO );
        }
    }

    public void setName( String name )
        throws InvalidNameException
    {
        // Null and empty names are refused, and the old name is kept.
        if (name == null || name.length() == 0)
        {
            throw new InvalidNameException( InvalidNameException.EMPTY_NAME );
        }
        this.name = name;
    }

    public int commit()
    {
        return sheetNames.getCount();
    }

    private void checkFlags( SheetImpl parent )
        throws InvalidRangeException
    {
        // Flags are refused once the sheet has entries.
        if (parent.getBookSheet().getEntryCount() > 0)
        {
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
            names[i] = sheetNames.entryAt( i ).getName().toString();
        }
        return names;
    }

    public boolean isSet( int id )
    {
        // The hidden array stores the inverse of the flag and is null until loadFrom has run.
        return !hidden[id];
    }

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

    public PropertyHolder getProperties()
    {
        return sheetProps;
    }

    protected void loadFrom( FormulaTokenList t )
    {
        SheetImpl parent = t.getSheetBuffer();
        name = t.getName().toString();
        emphasis = t.getSubtotalMode();
        // Flags are read only in CUSTOM mode; in other modes they keep their current values.
        if (emphasis == Emphasis.CUSTOM)
        {
            int i = 11;
            while (--i >= 0)
            {
                flags[i] = t.setFlagInt( i );
            }
        }
        locked = t.isResizable();
        // Hidden states are kept for the token entries after the subtotal entries are excluded.
        int len = t.getTokenListSize() - t.getSubtotalCount();
        hidden = new boolean[len];
        sheetNames.clear();
        for (int i = 0; i < len; i++)
        {
            SheetNameEntry ent = t.getTokenAtIndex( i );
            sheetNames.append( ent );
            boolean h = ent.isHidden();
            hidden[i] = h;
        }
        formatList.clear();
        formatCache.clear();
        formatCache.append( t );
        SheetInfo sheet = parent.getSheetInfo();
        final int count = sheet.getSeriesCount();
        for (int i = 0; i < count; i++)
        {
            ChartSeriesValue cell = sheet.getSeries( i );
            formatList.append( cell );
            formatCache.append( cell );
        }
        // Ranges count as enabled only when at least one series exists.
        hasRanges = t.isRangesEnabled() && count > 0;
        visible = t.isVisible();
        zoom = t.getSubtotalLimit();
        pageSetup = t.getRecalcOwner();
        // Not sorted gives AUTO, sorted ascending gives ASCEND, and sorted descending gives
        // DESCEND. saveTo writes the same two flags back.
        if (!t.isVisibleFlag())
        {
            placementMode = Placement.AUTO;
        }
        else if (t.isExtendedFlag())
        {
            placementMode = Placement.ASCEND;
        }
        else
        {
            placementMode = Placement.DESCEND;
        }
        backup = t.getAlternateOwner();
        sheetProps = new SheetProperties( this );
        sheetProps.setFormat( (FormatWriter) t.getTextFormat().clone( null ) );
        view.loadFrom( t );
    }

    protected void saveTo( FormulaTokenList t )
        throws XlsException
    {
        final SheetImpl parent = t.getSheetBuffer();
        // While ranges are on, or a backup is set with ASCEND or DESCEND placement, no bound and
        // active entry may still use this storage.
        if (hasRanges ||
            ( ( placementMode == Placement.ASCEND || placementMode == Placement.DESCEND ) && backup != null ))
        {
            final SheetData sheet = parent.getBookSheet();
            for (int i = 0; i < sheet.getEntryCount(); i++)
            {
                RefArray.Entries refs = (RefArray.Entries) sheet.getEntry( i ).getRefs();
                int count = refs.getCount();
                for (int j = 0; j < count; j++)
                {
                    RefEntry range = refs.entryAt( j );
                    if (range.getStorage() == t.getBifStorage() && !range.isRemoved() &&
                        range.isBound() && range.isActive())
                    {
                        throw new PropertyKeys( PropertyKeys.RANGE_IN_USE );
                    }
                }
            }
        }
        checkRange( (AbstractDrawingObject) t );
        checkFlags( parent );
        TextBuffer oldName = t.getName();
        TextBuffer newName = new TextBuffer( name );
        int result =
            parent.getCollator().compare( oldName.chars, oldName.count, newName.chars,
                newName.count, true );
        // The name is rewritten only when the collator reports a difference.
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
            i = 11;
            while (--i >= 0)
            {
                t.setSubtotalFlag( i, false );
            }
        }
        t.setSubtotalMode( emphasis );
        t.prepareUpdate();
        t.updateLayout();
        t.setResizable( locked );
        int len = t.getTokenListSize() - t.getSubtotalCount();
        for (i = 0; i < len; i++)
        {
            SheetNameEntry ent = t.getTokenAtIndex( i );
            // Only entries whose hidden state changed are written.
            if (ent.isHidden() != hidden[i])
            {
                ent.setHidden( hidden[i] );
            }
        }
        t.setRangesEnabled( hasRanges );
        t.setVisible( visible );
        t.setSubtotalFlags( zoom );
        t.setRecalcOwner( pageSetup );
        t.setVisibleFlag( placementMode == Placement.ASCEND || placementMode == Placement.DESCEND );
        t.setExtendedFlag( placementMode != Placement.DESCEND );
        t.setAlternateOwner( backup );
        t.setTextFormat( parent.getFormatTable().indexOf( sheetProps.getFormat() ) );
        view.saveTo( t );
    }

}
