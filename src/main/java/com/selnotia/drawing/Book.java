package com.selnotia.drawing;

import com.selnotia.core.Sheet2;
import com.selnotia.graphics.Palette;
import com.selnotia.shape.ShapeHost;
import com.selnotia.shape.ShapeState;
import com.selnotia.sheet.ShapeRecalcListener;
import com.selnotia.util.NumberFormat;
import com.selnotia.util.TextBuffer;

/**
 * The book a drawing container belongs to, as the drawing layer sees it: a chart with the sheet
 * it is calculated on and the palette its colors are indices into. It hosts the shapes drawn on
 * the chart.
 */
public class Book extends Chart implements ShapeHost
{
    private final Sheet2 sheet;
    private final Palette palette;

    public Book(Sheet2 sheet, Palette palette)
    {
        this.sheet = sheet;
        this.palette = palette != null ? palette : new Palette();
    }

    /**
     * A number format of a sheet's book, made from its code.
     */
    public static NumberFormat getFormat(String code, Sheet2 sheet)
    {
        NumberFormat format = new NumberFormat(0, true);
        format.applyPattern(sheet, new TextBuffer(code), null, null);
        return format;
    }

    public Sheet2 getSheetData()
    {
        return sheet;
    }

    public Palette getSettingsData()
    {
        return palette;
    }

    /**
     * A shape state of a chart is recalculated with the book it belongs to.
     */
    public ShapeRecalcListener resolveState(ShapeState state)
    {
        return new ShapeRecalcListener(state);
    }

    @Override
    public com.selnotia.util.Copyable newInstance(com.selnotia.util.CopyInfo copyInfo)
    {
        return new Book(sheet, palette);
    }
}
