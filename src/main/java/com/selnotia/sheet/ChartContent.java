package com.selnotia.sheet;

import com.selnotia.chart.BookState;
import com.selnotia.chart.TextData;
import com.selnotia.drawing.ChartTitle;
import com.selnotia.drawing.DrawingContext;
import com.selnotia.drawing.SheetStyles;
import com.selnotia.util.ArrayUtil;
import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable;

/**
 * The content of a chart sheet or an embedded chart: the chart of its sheet object
 * (WorkSheet.getStyles). Its texts are the chart's title (kind 0) and the titles of the axes
 * (kinds 1 to 3 for the category, value and series axis, index 0 or 1 for the axis group). A
 * chart holds no cell formulas of its own, so it has no anchors.
 */
public class ChartContent extends SheetContent
{
    private DrawingContext context;

    public ChartContent(WorkSheet sheet)
    {
        super(sheet);
    }

    private SheetStyles chart()
    {
        return sheet.getStyles();
    }

    @Override
    public Copyable newInstance(CopyInfo copyInfo)
    {
        return new ChartContent(sheet);
    }

    /**
     * The chart's data and settings are copied with the sheet object's styles.
     */
    @Override
    public void copy(Constraint source, CopyInfo copyInfo)
    {
        context = null;
    }

    @Override
    public short getType()
    {
        return 1;
    }

    private ChartTitle titleOf(short kind, int index)
    {
        if (kind == 0)
            return chart().getChart().getTitle();
        if (kind < 1 || kind > 3)
            ArrayUtil.throwBadArgument();
        return chart().getAxis((short) (kind - 1), index).getTitle();
    }

    @Override
    public String getText(short cellType, int mask)
    {
        if (cellType == 0)
            return chart().getTitle().asText();
        return titleOf(cellType, mask).getText();
    }

    @Override
    public void setText(short cellType, int mask, String text)
    {
        if (cellType == 0)
        {
            setTitle(text);
            return;
        }
        ChartTitle title = titleOf(cellType, mask);
        title.setText(text);
        title.setVisible(text != null && text.length() > 0);
        chart().update(BookState.UPDATE_DRAWING);
    }

    @Override
    public void setTitle(String title)
    {
        chart().setTitle(new TextData(title));
    }

    @Override
    public String getName()
    {
        return chart().getTitle().asText();
    }

    @Override
    public CellAnchor getAnchor(int index)
    {
        ArrayUtil.throwBadArgument();
        return null;
    }

    @Override
    public Anchorable getAnchorable(int pass)
    {
        return null;
    }

    @Override
    public int getAnchorCount()
    {
        return 0;
    }

    @Override
    public DrawingContext getDrawingContext()
    {
        if (context == null)
            context = new CacheTable(sheet);
        return context;
    }

    @Override
    public void update()
    {
        chart().update(BookState.UPDATE_DATA);
    }

    @Override
    public void invalidate()
    {
        chart().update(BookState.UPDATE_DRAWING);
    }
}
