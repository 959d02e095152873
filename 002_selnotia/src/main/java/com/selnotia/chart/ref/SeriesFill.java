package com.selnotia.chart.ref;

import com.selnotia.pivot.SheetData;
import com.selnotia.util.CacheOwner;
import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable;
import com.selnotia.util.ExcelDate;
import com.selnotia.util.FormatSpec;
import com.selnotia.util.FormatWriter;
import com.selnotia.util.LocaleInfo;
import com.selnotia.util.MatrixCell;
import com.selnotia.util.NestedArray;
import com.selnotia.util.TextBuffer;

/**
 * Groups the start cell's values into buckets of the unit named by mode. The item list always
 * begins with a start item and ends with an end item, with the buckets between them. Bounds, step
 * and fixed flags come from the end cell's SeriesStore when one is given.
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
    /**
     * Transient scratch objects are rebuilt on construction and are not part of Java
     * serialization.
     */
    private transient ExcelDate fillStart = new ExcelDate();
    private transient ExcelDate fillScratch = new ExcelDate();
    private transient MatrixCell cursor = new MatrixCell((byte) 1, 0.0);
    /**
     * True while applyFill recalculates, so the refresh that recalc triggers does not rebuild the
     * series a second time.
     */
    private boolean suspended = false;
    /**
     * Set when the day-range format was not ready; onReset then rebuilds once it can.
     */
    private boolean needsRecalc = false;
    /**
     * Items in display order: the start item at index 0, the buckets, then the end item at the
     * last index.
     */
    private final NestedArray resultList = new NestedArray(FormulaValue.class);
    /**
     * The per-mode lists cache bucket items, so a non-filling rebuild can reuse them through
     * addDates.
     */
    private final NestedArray dayOfWeekList = new NestedArray(FormulaValue.class);
    private final NestedArray dayList = new NestedArray(FormulaValue.class);
    private final NestedArray dayOfYearList = new NestedArray(FormulaValue.class);
    private final NestedArray monthList = new NestedArray(FormulaValue.class);
    private final NestedArray weekdayList = new NestedArray(FormulaValue.class);
    // Grouping unit: 1 seconds, 2 minutes, 3 hours, 4 days, 5 months, 6 quarters, 7 years.
    private int mode;
    private final SeriesStore parent;

    /**
     * With no end cell, parent stays null, and the getters that read it without a null check must
     * not be called.
     */
    public SeriesFill( CacheField start, CacheField end, int count, int style )
    {
        super(start, end, count, style);
        getStartCell().setFillActive(true);
        if (end != null)
        {
            parent =
                (SeriesStore) end.getFill();
            getStartCell().setHasEnd(true);
        }
        else
        {
            parent = null;
        }
    }

    @Override
    public Copyable cloneFor( CopyInfo copyInfo )
    {
        return new SeriesFill( (CacheField) getStartCell().copy( copyInfo ),
                                     (CacheField) getEndCell().copy( copyInfo ),
                                     valueCount(),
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

    @Override
    protected FormulaValue dateAt( MatrixCell cell, CacheOwner extra )
    {
        // The cell value is truncated to a short before it is used as a bucket offset.
        final short serial = (short) cell.value;
        switch (mode)
        {
        // Seconds, minutes and hours are 0-based, and item 0 is the start item, hence the + 1.
        case 1:
        case 2:
        case 3:
            return nextValueAt( serial + 1 );
        // Month (1 to 12) and quarter (1 to 4) are already 1-based.
        case 5:
        case 6:
            return nextValueAt( serial );
        // Years are counted from the first year of the fill, so the start year lands on item 1.
        case 7:
            return nextValueAt( serial + 1 - fillStart.year );
        }
        // Days and any other mode fall back to decoding the cell's date key.
        return dateForKey( FillItem.toDateKey( extra, cell.value ), cell.value, false );
    }

    @Override
    public double getStep()
    {
        if (parent != null)
        {
            return parent.getStep();
        }
        return super.getStep();
    }

    @Override
    public void setStartValue( double start )
    {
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
    public boolean isStartFixed()
    {
        if (parent != null)
        {
            return parent.isStartFixed();
        }
        return super.isStartFixed();
    }

    @Override
    public void setStartFixed( boolean flag )
    {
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
        if (parent != null)
        {
            return parent.isEndFixed();
        }
        return super.isEndFixed();
    }

    @Override
    public void setEndFixed( boolean flag )
    {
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
     * Reads through parent without a check, so this needs a fill built with an end cell. The same
     * holds for the three date and value getters below.
     */
    @Override
    public double getStartValue()
    {
        return parent.getStartValue();
    }

    public long getStartDate()
    {
        return parent.getStartDate();
    }

    @Override
    public void setEndValue( double end )
    {
    }

    public void setDateTime( int serial, int year, int month, int day, int hour, int minute )
    {
    }

    @Override
    public double getEndValue()
    {
        return parent.getEndValue();
    }

    public long getEndDate()
    {
        return parent.getEndDate();
    }

    @Override
    public void setStepValue( double step )
    {
    }

    public void setDateTimeAt( int serial, int year, int month, int day, int hour, int minute )
    {
    }

    @Override
    protected void checkFill( boolean isFilling )
        throws PropertyKeys
    {
    }

    @Override
    protected void applyFill( boolean isFilling )
        throws PropertyKeys
    {
        buildSeries( isFilling );
        // Suppresses the rebuild in refresh while recalc runs; buildSeries has already produced
        // the items.
        suspended = true;
        getStartCell().recalc();
        suspended = false;
    }

    private void buildSeries( boolean isFilling )
        throws PropertyKeys
    {
        final CacheOwner extra = getStartCell().getSheet().getOwner();
        final FormatSpec fmt = extra.getFormatSpec();
        final FormatWriter formatter = new FormatWriter();
        final LocaleInfo text = new LocaleInfo();
        final LocaleInfo scratch = new LocaleInfo();
        // Previous bounds decide which items count as new: items outside the old range are created
        // with the changed flag set.
        final double prevStart = getStartValue();
        final double prevEnd = getEndValue();
        final long prevStartDate = getStartDate();
        final long prevEndDate = getEndDate();
        // These are only narrowed when a bound is fixed. With no items they keep their initial
        // values.
        double minimum = Double.MAX_VALUE;
        double maximum = Double.MIN_VALUE;
        resultList.clear();
        if (isStartFixed() || isEndFixed())
        { 
            final int count = getStartCell().getItemCount();
            for (int i = 0; i < count; i++)
            {
                final double raw = getStartCell().getItem( i ).getNumber();
                if (raw < minimum)
                {
                    minimum = raw;
                }
                if (raw > maximum)
                {
                    maximum = raw;
                }
            }
        }
        if (isStartFixed())
        {
            setEndValue( Math.floor( minimum ) );
        }
        if (isEndFixed())
        {
            setStepValue( Math.floor( maximum + 1 ) );
        }
        // Reversed bounds undo the fill before the exception, so the caller never sees a
        // half-built series.
        if (getStartValue() > getEndValue())
        {
            rollback();
            throw new PropertyKeys( PropertyKeys.INVALID_BOUNDS );
        }
        if (isFilling)
        {
            beginFill();
        }
        else
        {
            beginUpdate();
        }
        final double newStart = getStartValue();
        final double newEnd = getEndValue();
        final long newStartDate = getStartDate();
        final long newEndDate = getEndDate();
        cursor.setValue( newStart );
        formatter.applyPattern( extra, new TextBuffer( fmt.getPattern( (short) 16 )), null, fmt );
        formatter.format( extra, cursor, text );
        // The start item is marked changed on a full fill or when the start date moved.
        resultList.append(getStartCell().createValue( text, isFilling || prevStartDate != newStartDate ));
        if (mode == 7)
        { 
           // The year sits in bits 48 and up of the packed date.
           final int limit = (int) ( newEndDate >> 48 & 0xFFFF );
            final int first = (int) ( newStartDate >> 48 & 0xFFFF );
            final int oldLimit = (int) ( prevEndDate >> 48 & 0xFFFF );
            final int oldFirst = (int) ( prevStartDate >> 48 & 0xFFFF );
          for (int i = first; i <= limit; i++)
            {
                text.clear();
                text.appendInt( i );
                resultList.append(getStartCell().createValue( text, isFilling || i < oldFirst || i > oldLimit ));
            }
        }
        else if (mode == 4 && getStep() > 1)
        { 
            final FormatWriter scaleFormat = getStartCell().getSheet().getFormats().getFormat( 14 );
            if (scaleFormat.isReady())
            {
                // If the start moved by an amount that is not a multiple of the step, every bucket
                // boundary shifts. Old items no longer line up, so the rebuild becomes a full
                // fill.
                if (!isFilling && ( (int) newStart - (int) prevStart ) % getStep() != 0)
                {
                    isFilling = true;
                    discardUnused();
                }
                // Number of step groups plus the start and end items. For example, start 0, end 10
                // and step 7 give (int)(16 / 7 + 2) = 4.
                final int count = (int) ( ( newEnd + ( getStep() - 1 ) - newStart ) / getStep() + 2 );
               // Above 32500 items the fill is undone and rejected.
               if (count > 32500)
                {
                    rollback();
                    throw new PropertyKeys( PropertyKeys.TOO_MANY_ITEMS );
                }
                reserveValues( count );
                final int limit = (int) newEnd;
                final int first = (int) newStart;
                final int oldLimit = (int) prevEnd;
                final int oldFirst = (int) prevStart;
                // Each label reads "first separator last". For example, start 100, end 110 and
                // step 7 give 100–106 and 107–110; the last group is clamped to newEnd.
                for (int i = first; i <= newEnd; i += getStep())
                {
                    cursor.value = i;
                    scaleFormat.format( extra, cursor, text );
                   final String separator = PivotResourceNames.getInstance( extra ).getString( 0x40000026 );
                    text.appendText( separator );
                    cursor.value = i + ( getStep() - 1 );
                    if (cursor.value > newEnd)
                    {
                        cursor.value = (int) newEnd;
                    }
                    scaleFormat.format( extra, cursor, scratch );
                    text.appendAll( scratch );
                    resultList.append(getStartCell().createValue( text, isFilling || i < oldFirst || i > oldLimit ));
                }
            }
            else
            {
                // The format is not usable yet, so the series is finished as it stands and
                // needsRecalc defers the rebuild to onReset.
                onFinish();
                needsRecalc = true;
            }
        }
        else
        { 
            cursor.setValue( 0 );
            switch (mode)
            {
            case 1:
            case 2:
                if (isFilling || dayOfWeekList.isEmpty())
                {
                   dayOfWeekList.clear();
                    // One label per second or minute, 00 to 59, so that bucket n sits at item n +
                    // 1.
                    for (int i = 0; i < 60; i++)
                    {
                        text.appendText( fmt.symbols.separator );
                        text.appendPadded( i, 2 );
                        addDate( text, dayOfWeekList );
                    }
                }
                else
                {
                   addDates( dayOfWeekList );
                }
                break;
            case 3:
                formatter.applyPattern( extra, new TextBuffer( fmt.getPattern( (short) 12 )), null, fmt );
                // One hour as a fraction of a day; 24 steps cover a whole day.
                double amount = 1.0d / 24.0d;
                cursor.value = 0;
                if (isFilling || dayList.isEmpty())
                {
                   dayList.clear();
                    for (int i = 0; i < 24; i++)
                    {
                        formatter.format( extra, cursor, text );
                        addDate( text, dayList );
                        cursor.value += amount;
                    }
                }
                else
                {
                   addDates( dayList );
                }
                break;
            case 4:
                cursor.setValue( 35065 );
                formatter.applyPattern( extra, new TextBuffer( fmt.getPattern( (short) 13 )), null, fmt );
                if (isFilling || dayOfYearList.isEmpty())
                {
                   dayOfYearList.clear();
                    // 366 consecutive days, matching the leap-year layout of MONTH_STARTS.
                    for (int i = 0; i < 366; i++)
                    {
                        formatter.format( extra, cursor, text );
                        addDate( text, dayOfYearList );
                        cursor.value += 1; 
                    }
                }
                else
                {
                   addDates( dayOfYearList );
                }
                break;
            case 5:
                if (isFilling || monthList.isEmpty())
                {
                   monthList.clear();
                    for (int i = 1; i <= 12; i++)
                    {
                        text.appendText( fmt.getMonthName( i ) );
                        addDate( text, monthList );
                    }
                }
                else
                {
                   addDates( monthList );
                }
                break;
            case 6:
                // Four quarter labels, matching the (month + 2) / 3 lookup in dateForKey.
                if (isFilling || weekdayList.isEmpty())
                {
                   weekdayList.clear();
                    String name = PivotResourceNames.getInstance( extra ).getString( 0x40000014 );
                    text.setText( name );
                    addDate( text, weekdayList );
                    name = PivotResourceNames.getInstance( extra ).getString( 0x40000015 );
                    text.setText( name );
                    addDate( text, weekdayList );
                    name = PivotResourceNames.getInstance( extra ).getString( 0x40000016 );
                    text.setText( name );
                    addDate( text, weekdayList );
                    name = PivotResourceNames.getInstance( extra ).getString( 0x40000017 );
                    text.setText( name );
                    addDate( text, weekdayList );
                }
                else
                {
                   addDates( weekdayList );
                }
                break;
            }
        }
        cursor.setValue( newEnd );
        formatter.applyPattern( extra, new TextBuffer( fmt.getPattern( (short) 17 )), null, fmt );
        formatter.format( extra, cursor, text );
        // The end item is marked changed on a full fill or when the end date moved.
        resultList.append(getStartCell().createValue( text, isFilling || prevEndDate != newEndDate ));
        // A full fill drops all old items, while an update only drops those that were not reused.
        if (isFilling)
        {
            getStartCell().clearItems();
        }
        else
        {
            discardUnused();
        }
    }

    /**
     * New items are flagged as changed and go into both the result list and the mode's cache.
     */
    private void addDate( TextBuffer text, NestedArray list )
    {
        FormulaValue v = getStartCell().createValue( text, true );
        resultList.append( v );
        list.append( v );
    }

    /**
     * Reused cache items are marked as used so that discardUnused keeps them.
     */
    private void addDates( NestedArray list )
    {
        final int count = list.getCount();
        for (int i = 0; i < count; i++)
        {
            final FormulaValue existing = (FormulaValue) list.getItem( i );
            existing.setUsedIndexFlag();
            resultList.append( existing );
        }
    }

    @Override
    protected void onReset()
    {
        if (needsRecalc)
        {
            refresh();
        }
    }

    @Override
    protected void refresh()
    {
        // Bound errors are swallowed here; buildSeries has already rolled back before throwing.
        if (!suspended)
        {
            try
            {
                buildSeries( false );
            }
            catch (PropertyKeys ex)
            {
            }
        }
        final CacheField start = getStartCell();
        if (!start.isAttached())
        {
            // The first fill to attach becomes the parent's next cell. Later fills are chained
            // after the parent's current last cell.
            if (getPreviousCell() == null)
            {
                if (parent.getNextCell() == null)
                {
                    parent.setNextCell( start );
                    setPreviousCell( getEndCell() );
                }
                else
                {
                    setPreviousCell( parent.getLastCell() );
                    parent.getLastCell().getFill().setNextCell( start );
                }
            }
            // The start cell becomes the new tail of the end cell's chain.
            getEndCell().getFill().setLastCell( start );
        }
        fillStart.setSerial( getStartValue(), 0 );
        final int count = start.getSheet().getRecordCount();
        resizeValues( count );
        // Every row is remapped to its bucket, with out-of-range serials clamped to the start or
        // end item.
        for (int i = 0; i < count; i++)
        {
            final FillItem which = (FillItem) previousValueAt( i );
            setValueAt( i, dateForKey( which.getDateKey(), which.getNumber(), true ) );
        }
    }

    private FormulaValue resultAt( int index )
    {
        return (FormulaValue) resultList.getItem( index );
    }

    private FormulaValue dateForKey( long key, double serial, boolean extend )
    {
        // Serials before the start map to item 0, and serials after the end map to the last item.
        if (extend)
        { 
            if (Math.floor( serial ) < Math.floor( getStartValue() ))
            {
                return resultAt( 0 );
            }
            if (Math.floor( serial ) > Math.floor( getEndValue() ))
            {
                return resultAt( valueCount() - 1 );
            }
        }
        // Packed key: bits 0–7 second, 8–15 minute, 16–23 hour, 24–31 day, 32–39 month, 48–62
        // year.
        fillScratch.second = (short) ( key & 0xFFL );
        fillScratch.minute = (short) ( ( key & 0xFF00L ) >> 8 );
        fillScratch.hour24 = (short) ( ( key & 0xFF0000L ) >> 16 );
        fillScratch.day = (short) ( ( key & 0xFF000000L ) >> 24 );
        fillScratch.month = (short) ( ( key & 0xFF00000000L ) >> 32 );
        fillScratch.year = (short) ( ( key & 0x7FFF000000000000L ) >> 48 );
        fillScratch.serial = serial;
        switch (mode)
        {
        case 1:
            return resultAt( fillScratch.second + 1 );
        case 2:
            return resultAt( fillScratch.minute + 1 );
        case 3:
            return resultAt( fillScratch.hour24 + 1 );
        case 4:
           if (getStep() <= 1.0)
            {
                return resultAt( fillScratch.day + MONTH_STARTS[fillScratch.month] );
            }
            // Step buckets are counted from the start serial. For example, start 100, step 7 and
            // serial 108 give 8 / 7 = 1, so the item is 2.
            return resultAt( (int) ( ( Math.floor( fillScratch.serial ) - Math.floor( fillStart.serial ) ) / getStep() ) + 1 );
        case 5:
            return resultAt( fillScratch.month );
        case 6:
            // Months 1–3 give 1, 4–6 give 2, 7–9 give 3 and 10–12 give 4.
            return resultAt( ( fillScratch.month + 2 ) / 3 );
        case 7:
            return resultAt( fillScratch.year + 1 - fillStart.year );
        // Mode 0 and unknown modes have no bucket.
        default:
            return null;
        }
	}

    @Override
    protected void rollback()
    {
        // The chain hangs off the end cell when there is one, otherwise off the start cell.
        final CacheField rowStart = isEndMissing() ? getStartCell() : getEndCell();
        final SheetData parent = rowStart.getSheet();
        rowStart.clearItems();
        for (CacheField node = rowStart.getFill().getNextCell(); node != null; node =
                node.getFill().getNextCell())
        {
            parent.addCellObject( node );
        }
        // Clears all fill state on the head cell, so it no longer acts as a filled series.
        rowStart.setFillActive( false );
        rowStart.setHasLastCell( false );
        rowStart.setFill( (FillBase) null );
    }
}
