package com.selnotia.chart;

/**
 * The line of a series or of one of its points: its title, the text it shows, and its style.
 * The text shown is written through its editor.
 */
public class Polyline
{
    /**
     * Writes the text a line shows.
     */
    public class Editor
    {
        /**
         * updateVolatile marks the text changed, so that it is stored with the chart.
         */
        public void setText(String text, boolean updateVolatile)
        {
            display.setText(text);
            display.setModified(updateVolatile);
        }
    }

    private TextData title = new TextData();
    private final TextData display = new TextData();
    private final Editor editor = new Editor();
    private short style;

    public TextData getTitle()
    {
        return title;
    }

    public void setTitle(TextData title)
    {
        this.title = title == null ? new TextData() : title;
    }

    public TextData getDisplay()
    {
        return display;
    }

    public Editor getEditor()
    {
        return editor;
    }

    public short getStyle()
    {
        return style;
    }

    public void setStyle(short style)
    {
        this.style = style;
    }
}
