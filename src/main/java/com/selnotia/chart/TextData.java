package com.selnotia.chart;

/**
 * A text of a chart part (a title, a name, a formula as written), and whether it was changed
 * since it was last stored.
 */
public class TextData
{
    private String text;
    private boolean modified;

    public TextData()
    {
        this("");
    }

    public TextData(String text)
    {
        this.text = text == null ? "" : text;
    }

    public String asText()
    {
        return text;
    }

    public void setText(String text)
    {
        if (!this.text.equals(text))
        {
            this.text = text == null ? "" : text;
            modified = true;
        }
    }

    public boolean isEmpty()
    {
        return text.length() == 0;
    }

    public boolean isModified()
    {
        return modified;
    }

    public void setModified(boolean modified)
    {
        this.modified = modified;
    }

    @Override
    public String toString()
    {
        return text;
    }
}
