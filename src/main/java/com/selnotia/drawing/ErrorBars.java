package com.selnotia.drawing;

/**
 * The error bars of a series as a reader sets them.
 */
public class ErrorBars extends com.selnotia.chart.ErrorBarSettings
{
}
