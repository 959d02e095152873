package com.selnotia.drawing;

/**
 * The sheet view a chart's drawing view is shown in (WorkSheetView): it rebuilds its drawing when
 * the chart changes, and says whether the chart may be edited.
 */
public interface SheetDrawingHost
{
    void refreshDrawing();

    boolean isReadOnly();
}
