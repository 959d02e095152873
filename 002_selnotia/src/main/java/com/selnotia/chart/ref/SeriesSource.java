package com.selnotia.chart.ref;

import com.selnotia.util.XlsException;

/**
 * Source of named series and their options; every setter may fail with XlsException.
 */
public interface SeriesSource extends com.selnotia.pivot.PivotOwner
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
   
}
