package com.selnotia.chart;

import com.selnotia.print.PageSetup;
import com.selnotia.util.Copyable;
import com.selnotia.util.CopyInfo;

/**
 * The page setup of a printed chart; a change lays out the chart's pages again.
 */
public class PageHandle extends PageSetup
{
    private final HandleHost host;
    private PageSettings settings = new PageSettings();

    public PageHandle(HandleHost host)
    {
        this.host = host;
        reset(host.getBook().getOwner().getCalendarSystem());
    }

    @Override
    public Copyable newInstance(CopyInfo copyInfo)
    {
        PageHandle copy = new PageHandle(host);
        copy.settings.setFitToPage(settings.isFitToPage());
        return copy;
    }

    public PageSettings getSettings()
    {
        return settings;
    }

    public void setSettings(PageSettings settings)
    {
        this.settings = settings;
    }

    @Override
    public void notifyChanged()
    {
        host.setValid(false);
    }
}
