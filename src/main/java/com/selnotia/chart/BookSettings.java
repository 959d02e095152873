package com.selnotia.chart;

import com.selnotia.util.NestedArray;

/**
 * The settings of a chart as a whole: where the legend stands (one of ChartShape's
 * LegendPlacement codes), its chart kind, its description and whether it is shown, outline
 * depth and length, width, zoom, automatic calculation, and its comments with the one selected.
 */
public class BookSettings
{
    private final BookState book;
    private int legend = 3;
    private int y;
    private short kind;
    private TextData description = new TextData();
    private boolean showDescription;
    private int outlineLength;
    private int outlineLevel;
    private int width;
    private int zoomFactor = 100;
    private boolean zoomed;
    private boolean autoCalc = true;
    private boolean hidden;
    private final NestedArray comments = new NestedArray(Comment.class);
    private Comment selectedComment;
    private boolean plotVisibleOnly = true;
    private short displayBlanksAs;

    BookSettings(BookState book)
    {
        this.book = book;
    }

    public int getLegend()
    {
        return legend;
    }

    public void setLegend(int legend)
    {
        this.legend = legend;
        book.getPlotView().setUpToDate(false);
    }

    public int getY()
    {
        return y;
    }

    public void setY(int y)
    {
        this.y = y;
    }

    public short getKind()
    {
        return kind;
    }

    public void setKind(short kind)
    {
        this.kind = kind;
    }

    public TextData getDescription()
    {
        return description;
    }

    public void setDescription(TextData description)
    {
        this.description = description == null ? new TextData() : description;
    }

    public boolean isShowDescription()
    {
        return showDescription;
    }

    public void setShowDescription(boolean showDescription)
    {
        this.showDescription = showDescription;
    }

    public int getOutlineLength()
    {
        return outlineLength;
    }

    public void setOutlineLength(int outlineLength)
    {
        this.outlineLength = outlineLength;
    }

    public int getOutlineLevel()
    {
        return outlineLevel;
    }

    public void setOutlineLevel(int outlineLevel)
    {
        this.outlineLevel = outlineLevel;
    }

    public int getWidth()
    {
        return width;
    }

    /**
     * With relayout the chart is laid out again at the new width.
     */
    public void setWidth(int width, boolean relayout)
    {
        this.width = width;
        if (relayout)
            book.getPlotView().setUpToDate(false);
    }

    /**
     * The zoom in percent.
     */
    public int getZoomFactor()
    {
        return zoomFactor;
    }

    public void setZoomFactor(int zoomFactor)
    {
        this.zoomFactor = zoomFactor;
    }

    public boolean isZoomed()
    {
        return zoomed;
    }

    public void setZoomed(boolean zoomed)
    {
        this.zoomed = zoomed;
    }

    public boolean isAutoCalc()
    {
        return autoCalc;
    }

    /**
     * Turning automatic calculation on with recalc brings the chart's data up to date at once.
     */
    public void setAutoCalc(boolean autoCalc, boolean recalc)
    {
        this.autoCalc = autoCalc;
        if (autoCalc && recalc)
            book.recalc();
    }

    public boolean isHidden()
    {
        return hidden;
    }

    public void setHidden(boolean hidden)
    {
        this.hidden = hidden;
    }

    public NestedArray getComments()
    {
        return comments;
    }

    public Comment getSelectedComment()
    {
        return selectedComment;
    }

    /**
     * The comment the chart's selection is on, or null.
     */
    void selectComment(Comment comment)
    {
        this.selectedComment = comment;
    }

    /**
     * Whether only the cells shown on the sheet are plotted (hidden rows and columns are not).
     */
    public boolean isPlotVisibleOnly()
    {
        return plotVisibleOnly;
    }

    public void setPlotVisibleOnly(boolean plotVisibleOnly)
    {
        this.plotVisibleOnly = plotVisibleOnly;
    }

    /**
     * How empty cells are plotted: 0 as gaps, 1 as zero, 2 spanned by the line.
     */
    public short getDisplayBlanksAs()
    {
        return displayBlanksAs;
    }

    public void setDisplayBlanksAs(short displayBlanksAs)
    {
        this.displayBlanksAs = displayBlanksAs;
    }
}
