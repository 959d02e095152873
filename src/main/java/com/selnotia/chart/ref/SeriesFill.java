package com.selnotia.chart.ref;

import com.selnotia.util.CacheOwner;
import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable2;
import com.selnotia.util.MatrixCell;
import com.selnotia.util.TextBuffer;

/**
 * Groups the start cell's values into buckets of the unit named by mode. The item list always
 * begins with a start item and ends with an end item, with the buckets between them. Bounds, step
 * and fixed flags come from the grouping of the end cell when one is given: a field that groups
 * the dates of another by a further unit (years over months) shares its bounds.
 */
public class SeriesFill
    extends AbstractAxis
{
    /**
     * Steps are the powers of two from 1 to 64; MONTH_INDEX maps each of them back to its
     * position.
     */
    protected static final int[] MONTH_STEPS =
        {
        1, 2, 4, 8, 16, 32, 64
        };
    /**
     * Inverse of MONTH_STEPS: index 2^k holds k+1, for example 8 maps to 4. Every other index
     * holds 0, and indices above 64 do not exist.
     */
    private static final int[] MONTH_INDEX =
        {
        0, 1, 2, 0, 3, 0, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0,
        5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        7
        };
    private static final int[] DAY_LIMITS =
        {
        0, 62, 62, 26, 368, 14, 6, 2
        };
    /**
     * Day offset before each month, indexed 1 to 12, with a 29-day February. This gives 366
     * day-of-year slots; for example, March 1 maps to 1 + 60 = 61.
     */
    private static final int[] MONTH_STARTS =
        {
        0, 0, 31, 60, 91, 121, 152, 182, 213, 244, 274, 305, 335
        };
    protected static final int[] ERROR_FLAGS =
        {
        0, 0, 0x40000025, 0x40000026, 0x40000027, 0x40000028, 0x40000029, 0x4000002a
        };
    // Grouping unit: 1 seconds, 2 minutes, 3 hours, 4 days, 5 months, 6 quarters, 7 years.
    private int mode;

    /**
     * With no end cell the fill keeps its own bounds; with one it uses the end cell's grouping.
     */
    public SeriesFill( CacheField start, CacheField end, int count, int recordCount )
    {
        super( start, end, count, recordCount );
    }

    @Override
    public Copyable2 newInstance( CopyInfo copyInfo )
    {
        return new SeriesFill( (CacheField) getStartCell().clone( copyInfo ),
                               getEndCell() != null ? (CacheField) getEndCell().clone( copyInfo ) : null,
                               getLevel(),
                               getStartCell().getSheet().getRecordCount() );
    }

    @Override
    public void copyFrom( Constraint other, CopyInfo copyInfo )
    {
        // The mode is copied before the base state so that both fills agree on the unit.
        mode = ( (SeriesFill) other ).mode;
        super.copyFrom( other, copyInfo );
    }

    protected int getMode()
    {
        return mode;
    }

    protected void setMode( int mode )
    {
        this.mode = mode;
    }

    /**
     * The grouping of the end cell that holds the bounds, or null when the fill holds its own.
     */
    private AbstractAxis parent()
    {
        final FillBase group = getEndCell() != null ? getEndCell().getGroup() : null;
        return group instanceof AbstractAxis && group != this ? (AbstractAxis) group : null;
    }

    @Override
    public double getStep()
    {
        final AbstractAxis parent = parent();
        return parent != null ? parent.getStep() : super.getStep();
    }

    @Override
    public void setStepValue( double step )
    {
        final AbstractAxis parent = parent();
        if (parent != null)
        {
            parent.setStepValue( step );
        }
        else
        {
            super.setStepValue( step );
        }
    }

    @Override
    public double getStartValue()
    {
        final AbstractAxis parent = parent();
        return parent != null ? parent.getStartValue() : super.getStartValue();
    }

    @Override
    public void setStartValue( double start )
    {
        final AbstractAxis parent = parent();
        if (parent != null)
        {
            parent.setStartValue( start );
        }
        else
        {
            super.setStartValue( start );
        }
    }

    @Override
    public double getEndValue()
    {
        final AbstractAxis parent = parent();
        return parent != null ? parent.getEndValue() : super.getEndValue();
    }

    @Override
    public void setEndValue( double end )
    {
        final AbstractAxis parent = parent();
        if (parent != null)
        {
            parent.setEndValue( end );
        }
        else
        {
            super.setEndValue( end );
        }
    }

    @Override
    public boolean isStartFixed()
    {
        final AbstractAxis parent = parent();
        return parent != null ? parent.isStartFixed() : super.isStartFixed();
    }

    @Override
    public void setStartFixed( boolean flag )
    {
        final AbstractAxis parent = parent();
        if (parent != null)
        {
            parent.setStartFixed( flag );
        }
        else
        {
            super.setStartFixed( flag );
        }
    }

    @Override
    public boolean isEndFixed()
    {
        final AbstractAxis parent = parent();
        return parent != null ? parent.isEndFixed() : super.isEndFixed();
    }

    @Override
    public void setEndFixed( boolean flag )
    {
        final AbstractAxis parent = parent();
        if (parent != null)
        {
            parent.setEndFixed( flag );
        }
        else
        {
            super.setEndFixed( flag );
        }
    }

    /**
     * The first date of the ranges as a packed date key.
     */
    public long getStartDate()
    {
        return getStartKey();
    }

    public long getEndDate()
    {
        return getEndKey();
    }

    @Override
    protected FormulaValue dateAt( MatrixCell cell, CacheOwner extra )
    {
        return cell.isNumber() ? valueAt( bucketOf( cell.getNumber(), false ) ) : null;
    }

    @Override
    protected void checkFill( boolean isFilling )
        throws PropertyKeys
    {
        if (isStartFixed() && isEndFixed() && getStartValue() > getEndValue())
        {
            throw new PropertyKeys( PropertyKeys.INVALID_BOUNDS );
        }
        if (mode == 4 && getStep() > 1 && ( getEndValue() - getStartValue() ) / getStep() + 2 > 32500)
        {
            throw new PropertyKeys( PropertyKeys.TOO_MANY_ITEMS );
        }
    }

    @Override
    protected void applyFill( boolean isFilling )
        throws PropertyKeys
    {
        checkFill( isFilling );
        refresh();
    }

    /**
     * Builds the items of the unit between a start item and an end item, after setting the open
     * bounds from the values, and maps every record to its bucket.
     */
    @Override
    protected void refresh()
    {
        final CacheField start = getStartCell();
        final int records = start.getSheet().getRecordCount();
        if (!isStartFixed() || !isEndFixed())
        {
            double min = Double.POSITIVE_INFINITY;
            double max = Double.NEGATIVE_INFINITY;
            for (int r = 0; r < records; r++)
            {
                final FormulaValue v = previousValueAt( r );
                if (v != null && ( v.isNumber() || v.isDate() ))
                {
                    min = Math.min( min, v.getDouble() );
                    max = Math.max( max, v.getDouble() );
                }
            }
            if (min <= max)
            {
                if (!isStartFixed())
                {
                    setStartValue( Math.floor( min ) );
                }
                if (!isEndFixed())
                {
                    setEndValue( max );
                }
            }
        }
        if (getStartValue() > getEndValue())
        {
            return;
        }
        final CacheOwner owner = start.getSheet().getCacheOwner();
        beginFill();
        addItem( new ReferenceValue( new TextBuffer( "<" + boundText( getStartValue(), owner ) ) ) );
        addBuckets( owner );
        addItem( new ReferenceValue( new TextBuffer( ">" + boundText( getEndValue(), owner ) ) ) );
        items.reindex( 0 );
        resizeValues( records );
        // Every row is mapped to its bucket, with out-of-range serials going to the start or end
        // item.
        for (int r = 0; r < records; r++)
        {
            final FormulaValue v = previousValueAt( r );
            setValueAt( r, v != null && ( v.isNumber() || v.isDate() ) ? valueAt( bucketOf( v.getDouble(), true ) ) : null );
        }
    }

    /**
     * The buckets of the unit, in the order bucketOf numbers them from 1.
     */
    private void addBuckets( CacheOwner owner )
    {
        final java.util.Locale locale = owner.getLocale() != null ? owner.getLocale() : java.util.Locale.getDefault();
        switch (mode)
        {
        case 1:
        case 2:
            // One label per second or minute, :00 to :59, so that bucket n sits at item n + 1.
            for (int i = 0; i < 60; i++)
            {
                addItem( new ReferenceValue( new TextBuffer( ":" + ( i < 10 ? "0" : "" ) + i ) ) );
            }
            break;
        case 3:
            for (int i = 0; i < 24; i++)
            {
                addItem( new ReferenceValue( new TextBuffer( java.time.LocalTime.of( i, 0 ).format( java.time.format.DateTimeFormatter.ofPattern( "h a", locale ) ) ) ) );
            }
            break;
        case 4:
            if (getStep() <= 1)
            {
                // 366 days of a leap year, matching MONTH_STARTS.
                final java.time.format.DateTimeFormatter format = java.time.format.DateTimeFormatter.ofPattern( "d-MMM", locale );
                for (java.time.LocalDate day = java.time.LocalDate.of( 2000, 1, 1 ); day.getYear() == 2000; day = day.plusDays( 1 ))
                {
                    addItem( new ReferenceValue( new TextBuffer( day.format( format ) ) ) );
                }
            }
            else
            {
                // Each label reads "first - last"; the last range is clamped to the end.
                for (double from = Math.floor( getStartValue() ); from <= getEndValue(); from += getStep())
                {
                    final double to = Math.min( from + getStep() - 1, Math.floor( getEndValue() ) );
                    addItem( new ReferenceValue( new TextBuffer( boundText( from, owner ) + " - " + boundText( to, owner ) ) ) );
                }
            }
            break;
        case 5:
            for (int i = 1; i <= 12; i++)
            {
                addItem( new ReferenceValue( new TextBuffer( java.time.Month.of( i ).getDisplayName( java.time.format.TextStyle.SHORT, locale ) ) ) );
            }
            break;
        case 6:
            // Four quarter labels, matching the (month + 2) / 3 lookup in bucketOf.
            for (int i = 0; i < 4; i++)
            {
                addItem( new ReferenceValue( new TextBuffer( PivotResourceNames.getInstance( owner ).getString( 0x40000014 + i ) ) ) );
            }
            break;
        case 7:
            final int first = dateOf( getStartValue() ).getYear();
            final int last = dateOf( getEndValue() ).getYear();
            for (int year = first; year <= last; year++)
            {
                addItem( new ReferenceValue( new TextBuffer( Integer.toString( year ) ) ) );
            }
            break;
        default:
            break;
        }
    }

    private static java.time.LocalDateTime dateOf( double serial )
    {
        return java.time.LocalDateTime.of( 1899, 12, 30, 0, 0 ).plusSeconds( Math.round( serial * 86400.0 ) );
    }

    /**
     * The position of the item a serial falls in; with extend, serials before the start map to
     * item 0 and serials after the end to the last item.
     */
    private int bucketOf( double serial, boolean extend )
    {
        if (extend)
        {
            if (Math.floor( serial ) < Math.floor( getStartValue() ))
            {
                return 0;
            }
            if (Math.floor( serial ) > Math.floor( getEndValue() ))
            {
                return valueCount() - 1;
            }
        }
        final java.time.LocalDateTime date = dateOf( serial );
        switch (mode)
        {
        case 1:
            return date.getSecond() + 1;
        case 2:
            return date.getMinute() + 1;
        case 3:
            return date.getHour() + 1;
        case 4:
            if (getStep() <= 1.0)
            {
                return date.getDayOfMonth() + MONTH_STARTS[date.getMonthValue()];
            }
            // Step buckets are counted from the start serial. For example, start 100, step 7 and
            // serial 108 give 8 / 7 = 1, so the item is 2.
            return (int) ( ( Math.floor( serial ) - Math.floor( getStartValue() ) ) / getStep() ) + 1;
        case 5:
            return date.getMonthValue();
        case 6:
            // Months 1-3 give 1, 4-6 give 2, 7-9 give 3 and 10-12 give 4.
            return ( date.getMonthValue() + 2 ) / 3;
        case 7:
            return date.getYear() + 1 - dateOf( getStartValue() ).getYear();
        // Mode 0 and unknown modes have no bucket.
        default:
            return -1;
        }
    }

    @Override
    protected TextBuffer rangeText( double from, double to, CacheOwner owner )
    {
        return new TextBuffer( boundText( from, owner ) + " - " + boundText( to, owner ) );
    }

    /**
     * A date as the labels of the bounds show it.
     */
    @Override
    protected TextBuffer boundText( double value, CacheOwner owner )
    {
        return new TextBuffer( dateOf( value ).toLocalDate().toString() );
    }
}
