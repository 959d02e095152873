package com.selnotia.chart;

import com.selnotia.draw.RegionSet;
import com.selnotia.print.Tooltip;

/**
 * What the mouse handler of a chart's view asks of the view: to search the selection at the
 * tracker's point, whether a point lies inside the chart, the names of the drag handles and the
 * texts of tool tips.
 */
class SheetController
{
    /**
     * The tool tips shown over the chart while an item is dragged.
     */
    class Tooltips
    {
        private Tooltip shown;

        Tooltip show(String text)
        {
            shown = new Tooltip(text == null ? "" : text);
            return shown;
        }

        Tooltip getShown()
        {
            return shown;
        }
    }

    private final HandleHost host;
    private final Tooltips tooltips = new Tooltips();

    SheetController(HandleHost host)
    {
        this.host = host;
    }

    /**
     * Searches the item at the tracker's anchor and makes it the tracker's candidate; with a
     * region given only the items inside it are taken.
     */
    void updateSelection(RegionSet within, HandleTracker tracker)
    {
        BaseShape found = host.getFrame().itemAt(tracker.anchorRow, tracker.anchorCol);
        if (found != null && within != null && !within.isEmpty())
        {
            boolean inside = false;
            for (int i = 0; i < within.count() && !inside; i++)
                inside = within.get(i).contains(tracker.anchorRow, tracker.anchorCol);
            if (!inside)
                found = null;
        }
        tracker.setPending(found);
    }

    boolean contains(int x, int y)
    {
        return x >= 0 && y >= 0 && x < host.getWidth() && y < host.getHeight();
    }

    String formatMessage(int id, String argument)
    {
        return host.format(id, argument);
    }

    /**
     * The name of a drag handle: 1 to 8 clockwise from the top middle, 0 the body.
     */
    String getHandleName(int handle)
    {
        return ChartMessages.get().lookup(0x40000010 + Math.max(0, Math.min(8, handle)));
    }

    Tooltips getTooltips()
    {
        return tooltips;
    }
}
