package com.selnotia.draw;


import java.util.ArrayList;

/**
 * The formatting of an edited text: its alignments, its length and the font context of each run.
 * A run starts at its position and lasts until the next run's start.
 */
public class FormatRun
{
    private final ArrayList<Integer> starts = new ArrayList<Integer>();
    private final ArrayList<GraphicsContext> contexts = new ArrayList<GraphicsContext>();
    private int horizontalAlignment;
    private int verticalAlignment;
    private int length;
    private Format format;

    public int getRunCount()
    {
        return starts.size();
    }

    public int getRunStart(int index)
    {
        return starts.get(index);
    }

    public GraphicsContext getRunContext(int index)
    {
        return contexts.get(index);
    }

    public int getHorizontalAlignment()
    {
        return horizontalAlignment;
    }

    public int getVerticalAlignment()
    {
        return verticalAlignment;
    }

    public void setVerticalAlignment(int verticalAlignment)
    {
        this.verticalAlignment = verticalAlignment;
    }

    public int getLength()
    {
        return length;
    }

    public void setLength(int length)
    {
        this.length = length;
    }

    public Format getFormat()
    {
        return format;
    }

    public void setFormat(Format format)
    {
        this.format = format;
    }
}
