package com.selnotia.chart;

import com.selnotia.util.ResourceTable;

/**
 * The message table of charts: default titles, the names of chart items and handles, and the
 * texts of tool tips. A message may hold "%1", which format replaces with its argument.
 */
public class ChartMessages extends ResourceTable
{
    private static final int FIRST_ID = 1073741824;

    private static final String[] messages = { "", "", "", "", "", "", "", "", "", "", "", "", "" };

    private static final ChartMessages shared = new ChartMessages();

    public ChartMessages()
    {
        super(computeDefaultFlags());
    }

    public static ChartMessages get()
    {
        return shared;
    }

    @Override
    public String lookup(int id)
    {
        int i = findIndex(id, FIRST_ID);
        return i >= 0 && i < messages.length ? messages[i] : null;
    }

    /** The message id (as lookup). */
    public String getString(int id)
    {
        return lookup(id);
    }

    public String format(int id, String argument)
    {
        String text = lookup(id);
        return text == null ? null : text.replace("%1", argument == null ? "" : argument);
    }
}
