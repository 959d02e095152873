package com.selnotia.drawing;

/**
 * The entry of one series in a legend: whether it is shown and its text format.
 */
public class LegendEntry
{
    protected boolean shown = true;
    protected TextShape textFrame = new TextShape();

    public boolean isShown()
    {
        return shown;
    }

    public void setVisible(boolean shown)
    {
        this.shown = shown;
    }

    public TextShape getTextFrame()
    {
        return textFrame;
    }

    public TextShape getTextShape()
    {
        return textFrame;
    }

    public boolean hasTextFormat()
    {
        return !textFrame.isDefaultText();
    }
}
