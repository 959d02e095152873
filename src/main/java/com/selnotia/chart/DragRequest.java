package com.selnotia.chart;

import com.selnotia.view.LayoutRequest;

/**
 * A request to lay out a chart while one of its items is dragged.
 */
class DragRequest extends LayoutRequest
{
    /** The layout policy of a drag: the chart keeps its size. */
    static final LayoutRequest.Policy DEFAULT = new LayoutRequest.Policy();

    DragRequest(MouseDragHandler handler, LayoutRequest.Role role)
    {
        super(handler, role);
    }
}
