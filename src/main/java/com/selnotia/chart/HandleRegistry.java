package com.selnotia.chart;

import com.selnotia.util.NestedArray;

/**
 * The handles of a chart item that has several (the points of a series, the entries of a legend):
 * the item they stand for, the geometry of its target, and its coordinates for the tracker.
 */
class HandleRegistry
{
    final HandleHost context;
    final Geometry geometry;
    private final NestedArray handles = new NestedArray(HandleElement.class);
    private final int row;
    private final int column;
    private final String description;

    HandleRegistry(HandleHost context, Geometry geometry, int row, int column, String description)
    {
        this.context = context;
        this.geometry = geometry;
        this.row = row;
        this.column = column;
        this.description = description;
    }

    int count()
    {
        return handles.size();
    }

    void add(HandleElement element)
    {
        handles.append(element);
    }

    void setCoords(int[] coords)
    {
        coords[0] = row;
        coords[1] = column;
    }

    String getDescription()
    {
        return description;
    }
}
