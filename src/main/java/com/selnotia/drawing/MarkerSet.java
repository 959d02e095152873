package com.selnotia.drawing;

import java.util.TreeMap;

/**
 * The markers of the series of a chart, one for each series, made when first asked for.
 */
public class MarkerSet
{
    protected final TreeMap<Integer, Marker> markers = new TreeMap<Integer, Marker>();

    /**
     * The marker of one series: automatic until set, its symbol (0 none, 1 square, 2 diamond,
     * 3 triangle, 4 x, 5 star, 6 dot, 7 dash, 8 circle, 9 plus) and size in points.
     */
    public static class Marker extends com.selnotia.shape.FillFormat
    {
        protected boolean automatic = true;
        protected boolean autoFormat = true;
        protected int symbol;
        protected int size = 5;

        public boolean isAutomatic()
        {
            return automatic;
        }

        /** True while the marker keeps the automatic fill and line (none set on it). */
        public boolean isAutoFormat()
        {
            return autoFormat && isDefault();
        }

        public int getSymbol()
        {
            return symbol;
        }

        public int getSize()
        {
            return size;
        }
    }

    protected Marker newMarker()
    {
        return new Marker();
    }

    public Marker getMarker(int series)
    {
        Marker m = markers.get(series);
        if (m == null)
            markers.put(series, m = newMarker());
        return m;
    }

    public boolean isEmpty()
    {
        return markers.isEmpty();
    }
}
