package com.selnotia.chart;

/**
 * The selection state of a chart with no window (DefaultViewContext).
 */
class DefaultSheetView extends SheetView
{
    DefaultSheetView(ViewContext context)
    {
        super(context);
    }
}
