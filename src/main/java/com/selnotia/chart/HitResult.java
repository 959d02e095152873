package com.selnotia.chart;

/**
 * What a point of a chart hits, and the drag it starts there: begin at the first point, dragTo
 * for each later one, finish at the end.
 */
public interface HitResult
{
    void begin(int x, int y);

    void dragTo(int x, int y);

    void finish();

    /**
     * The handle the drag holds: 1 to 8 clockwise from the top middle, 0 for the body.
     */
    int getHandleIndex();

    /**
     * The text of the tooltip at the point, or null.
     */
    String getToolTipText();
}
