/*
 * Declares what a series source offers: its root drawing object, lookup of a series by name and
 * group, its option sets, name, type and lock states. The default methods add the pivot API's
 * names for these, and each one forwards to a single abstract method with its arguments and result
 * unchanged.
 */
package com.selnotia.chart.ref;

import com.selnotia.util.XlsException;

/**
 * Source of named series and their options; every setter may fail with XlsException.
 */
public interface SeriesSource extends com.selnotia.pivot.PivotOwner, com.selnotia.sheet.pivot.PivotFieldImpl
{

    public AbstractDrawingObject getRootObject();

    public SeriesRef resolve( String name, String group )
        throws XlsException;

    public boolean accepts( PivotFieldRange range );

    public OptionSet getOptions();

    public ChartOptions getChartOptions();

    public String getName();

    public SeriesType getType();

    public boolean isReadOnly();

    public boolean isLocked();

    public void setOptions( OptionSet value )
        throws XlsException;

    public void setChartOptions( ChartOptions value )
        throws XlsException;

    public void setSeriesType( SeriesType value )
        throws XlsException;

    // ---- the field as the pivot API names its settings

    default boolean canAddTo( PivotFieldRange range )
    {
        // Whether a range can be added is decided entirely by the implementation's accepts.
        return accepts( range );
    }

    default SeriesType getSeriesType()
    {
        return getType();
    }

    default OptionSet getOptionSet()
    {
        return getOptions();
    }

    default void setOptionSet( OptionSet value )
        throws XlsException
    {
        // Any XlsException from setOptions passes through unchanged, since nothing here catches
        // it.
        setOptions( value );
    }

    default AbstractDrawingObject getDrawingObject()
    {
        return getRootObject();
    }
   
}
