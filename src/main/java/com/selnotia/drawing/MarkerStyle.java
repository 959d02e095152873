package com.selnotia.drawing;

/**
 * The markers of a chart's series as a reader sets them.
 */
public class MarkerStyle extends MarkerSet
{
    /**
     * The marker of one series, with setters.
     */
    public static class Entry extends MarkerSet.Marker
    {
        public void setSize(int size)
        {
            this.size = size;
            this.automatic = false;
        }

        /**
         * Back to the automatic marker of the series.
         */
        public void setAutomatic(boolean automatic)
        {
            this.automatic = automatic;
        }

        public void setSymbol(int symbol)
        {
            this.symbol = symbol;
            this.automatic = false;
        }
    }

    @Override
    protected MarkerSet.Marker newMarker()
    {
        return new Entry();
    }

    public Entry getEntry(int series)
    {
        return (Entry) getMarker(series);
    }
}
