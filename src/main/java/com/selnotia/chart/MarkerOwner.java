package com.selnotia.chart;

/**
 * A part of a chart whose points have markers, such as a series: the owner of their marker
 * style (CellStyle).
 */
public interface MarkerOwner
{
}
