package com.selnotia.sheet;

import com.selnotia.chart.BookState;
import com.selnotia.chart.TextData;
import com.selnotia.util.ArrayUtil;
import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable;
import com.selnotia.util.MatrixCell;

import java.util.HashSet;

/**
 * The content of a sheet object (WorkSheet) that holds the data sheet of its chart (type 0): the
 * names of the series, the categories as the names of its rows, and the values of one series at
 * a time (setIndex), with the object's name and the chart's title. Changes are drawn when saved.
 */
public class WorksheetContent extends ChartContent
{
    private String name;
    private int index;
    private final HashSet<String> flags = new HashSet<String>();

    public WorksheetContent(WorkSheet sheet)
    {
        super(sheet);
    }

    private BookState data()
    {
        return sheet.getStyles();
    }

    @Override
    public Copyable newInstance(CopyInfo copyInfo)
    {
        return new WorksheetContent(sheet);
    }

    @Override
    public void copy(Constraint source, CopyInfo copyInfo)
    {
        super.copy(source, copyInfo);
        if (source instanceof WorksheetContent)
        {
            WorksheetContent other = (WorksheetContent) source;
            name = other.name;
            index = other.index;
            flags.clear();
            flags.addAll(other.flags);
        }
    }

    @Override
    public short getType()
    {
        return 0;
    }

    /** The name of the sheet object. */
    @Override
    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /** The chart's title. */
    public String getTitle(boolean formatted)
    {
        return data().getTitle().asText();
    }

    public boolean isProtected()
    {
        return data().isProtected();
    }

    /** Reads the series' formulas again, then draws the chart with its data. */
    @Override
    public void update()
    {
        sheet.refreshData();
        super.update();
    }

    // ---- the data sheet

    /** The series whose values getStringAt, getValueAt and their setters read and write. */
    public void setIndex(int i)
    {
        if (i < 0 || i >= data().getSeriesCount())
            ArrayUtil.throwBadArgument();
        index = i;
    }

    public String getNameAt(int i)
    {
        return data().getSheetItem(i).getName().asText();
    }

    public void setNameAt(int i, String name)
    {
        data().getSheetItem(i).setName(new TextData(name));
        data().update(BookState.UPDATE_DRAWING);
    }

    /** The category of point i, the name of its row. */
    public String getRowName(int i)
    {
        return data().getCategory(i);
    }

    /** The category of point i takes text. */
    public void setTextAt(int i, String text)
    {
        if (i < 0)
            ArrayUtil.throwBadArgument();
        String[] labels = new String[Math.max(i + 1, data().getPointCount())];
        for (int p = 0; p < labels.length; p++)
            labels[p] = data().getCategory(p);
        labels[i] = text;
        data().setCategories(labels);
    }

    /** Point r of the series, as the chart shows it. */
    public String getStringAt(int r)
    {
        return data().formatValue(data().getValue(index, r), null, data().getLocale()).toString();
    }

    /** Point r of the series, its value as it is kept. */
    public String getValueAt(int r)
    {
        MatrixCell cell = data().getValue(index, r);
        return cell == null ? "" : cell.toString();
    }

    public void setStringAt(int i, String text)
    {
        data().getCellEntry(index, i).getCell().setText(text);
    }

    /** Point i of the series takes a value: the number text reads as, else the text. */
    public void setValueAt(int i, String text)
    {
        MatrixCell cell = data().getCellEntry(index, i).getCell();
        Double number = MatrixCell.parseNumberText(text);
        if (number != null)
            cell.setNumber(number.doubleValue());
        else
            cell.setText(text);
    }

    /** Marks (or unmarks) a field of the data sheet by its code. */
    public void setFlag(String code, boolean has)
    {
        if (has)
            flags.add(code);
        else
            flags.remove(code);
    }

    public boolean hasFlag(String code)
    {
        return flags.contains(code);
    }

    /**
     * The data sheet as text: a line of the series' names, then a line a category with the values
     * of every series, tab separated.
     */
    public String getStringValue()
    {
        BookState d = data();
        StringBuilder out = new StringBuilder();
        for (int s = 0; s < d.getSeriesCount(); s++)
            out.append('\t').append(d.getSheetItem(s).getName().asText());
        for (int p = 0; p < d.getPointCount(); p++)
        {
            out.append('\n').append(d.getCategory(p));
            for (int s = 0; s < d.getSeriesCount(); s++)
            {
                MatrixCell cell = d.getValue(s, p);
                out.append('\t').append(cell == null ? "" : cell.toString());
            }
        }
        return out.toString();
    }

    /** Draws the chart with the data as it now is. */
    public void save()
    {
        data().update(BookState.UPDATE_DATA);
    }
}
