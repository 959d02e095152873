package com.selnotia.draw;

import com.selnotia.util.TextBuffer;

/**
 * A block of text with its formatting, as an editor saves and restores it. fitWidth and
 * fitHeight ask a layout to size the frame to the text.
 */
public class TextRun
{
    private final TextBuffer text = new TextBuffer();
    private final FormatRun formatRun = new FormatRun();
    private boolean fitWidth;
    private boolean fitHeight;

    public TextBuffer getText()
    {
        return text;
    }

    public void setText(String value)
    {
        text.setText(value);
    }

    public FormatRun getFormatRun()
    {
        return formatRun;
    }

    public boolean isFitWidth()
    {
        return fitWidth;
    }

    public void setFitWidth(boolean fitWidth)
    {
        this.fitWidth = fitWidth;
    }

    public boolean isFitHeight()
    {
        return fitHeight;
    }

    public void setFitHeight(boolean fitHeight)
    {
        this.fitHeight = fitHeight;
    }
}
