package com.selnotia.chart;

/**
 * The font of a chart's text and whether its sheet is shown.
 */
public class SheetSettings
{
    private TextData fontName = new TextData("Arial");
    private short fontSize = 10;
    private boolean sheetVisible = true;

    public TextData getFontName()
    {
        return fontName;
    }

    public void setFontName(TextData fontName)
    {
        this.fontName = fontName == null ? new TextData("Arial") : fontName;
    }

    /**
     * The size in points.
     */
    public short getFontSize()
    {
        return fontSize;
    }

    public void setFontSize(short fontSize)
    {
        this.fontSize = fontSize;
    }

    public boolean isSheetVisible()
    {
        return sheetVisible;
    }

    public void setSheetVisible(boolean sheetVisible)
    {
        this.sheetVisible = sheetVisible;
    }
}
