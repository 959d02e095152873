package com.selnotia.chart;

/**
 * A text shown on a chart (its caption, an axis label, a comment's label) and whether it is
 * shown.
 */
public class Caption
{
    private TextData text = new TextData();
    private boolean visible = true;

    public TextData getText()
    {
        return text;
    }

    public void setText(TextData text)
    {
        this.text = text == null ? new TextData() : text;
    }

    public boolean isVisible()
    {
        return visible;
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }
}
