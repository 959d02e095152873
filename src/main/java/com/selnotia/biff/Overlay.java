package com.selnotia.biff;

/**
 * What a view draws over a chart besides the chart itself (its selection handles and dragged
 * outlines), as a chart's view context hands it out; a context without a window has none.
 */
public interface Overlay
{
}
