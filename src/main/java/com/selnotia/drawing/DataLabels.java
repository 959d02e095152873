package com.selnotia.drawing;

/**
 * Data labels as a reader sets them.
 */
public class DataLabels extends DataLabel
{
    public void addContent(short flag)
    {
        options.flags |= flag;
    }

    public void hide()
    {
        options.flags = 0;
    }

    public void setPosition(short position)
    {
        options.position = position;
    }

    public void setSeparator(String separator)
    {
        options.separator = separator;
    }
}
