package com.selnotia.graphics;

import com.selnotia.core.ArrayFormula;
import com.selnotia.core.Sheet2;
import com.selnotia.draw.DirtyRect;
import com.selnotia.draw.LayoutUtil;
import com.selnotia.util.TextBuffer;

import java.awt.Color;

/**
 * The drawing surface of the sheet view, over LayoutUtil: setColor sets the pen and the brush at
 * once, drawRect outlines only, and text is drawn into Session or Bounds rectangles.
 */
public class Canvas extends LayoutUtil
{
    private Sheet2 fonts;
    private short lineStyle = 1;
    private boolean ready = true;

    public Sheet2 getFonts()
    {
        return fonts;
    }

    public void setFonts(Sheet2 fonts)
    {
        this.fonts = fonts;
    }

    public boolean isReady()
    {
        return ready && graphics != null;
    }

    public void setColor(int color)
    {
        setLineColor(color);
        setFillColor(color);
    }

    /**
     * A brush that mixes two palette colors: percent of the first and the rest of the second.
     */
    public void setFillRgb(int percent, int first, int second)
    {
        Color a = toColor(first), b = toColor(second);
        int r = (a.getRed() * percent + b.getRed() * (100 - percent)) / 100;
        int g = (a.getGreen() * percent + b.getGreen() * (100 - percent)) / 100;
        int bl = (a.getBlue() * percent + b.getBlue() * (100 - percent)) / 100;
        setFillColor(0x1000000 | (r << 16) | (g << 8) | bl);
    }

    public short getLineStyle()
    {
        return lineStyle;
    }

    /**
     * 0 hides lines; other styles draw solid lines.
     */
    public void setLineStyle(short style)
    {
        lineStyle = style;
        setPen(style, getPenColor());
    }

    public FillSource getFill()
    {
        return new FillSource(getBrushColor());
    }

    public void setFill(FillSource fill)
    {
        setFillColor(fill.getColor());
    }

    public PenState getPenState()
    {
        return new PenState(getPenColor(), lineStyle, getTextColor());
    }

    public void setPenState(PenState state)
    {
        lineStyle = state.getLineStyle();
        setPen(lineStyle, state.getPenColor());
        setTextColor(state.getTextColor());
    }

    /**
     * Outlines the rectangle with the pen; fillRect fills.
     */
    @Override
    public void drawRect(int x, int y, int width, int height)
    {
        if (hasPen())
        {
            usePen();
            graphics.drawRect(x, y, width, height);
        }
    }

    /**
     * A raised or, when pressed, sunken frame of the given thickness, filled with the brush.
     */
    public void drawFrame(int x, int y, int width, int height, boolean pressed, int thickness)
    {
        if (graphics == null)
            return;
        if (hasBrush())
        {
            useBrush();
            graphics.fillRect(x, y, width, height);
        }
        Color light = toColor(67), dark = toColor(72);
        for (int i = 0; i < thickness; i++)
        {
            graphics.setColor(pressed ? dark : light);
            graphics.drawLine(x + i, y + i, x + width - 1 - i, y + i);
            graphics.drawLine(x + i, y + i, x + i, y + height - 1 - i);
            graphics.setColor(pressed ? light : dark);
            graphics.drawLine(x + i, y + height - 1 - i, x + width - 1 - i, y + height - 1 - i);
            graphics.drawLine(x + width - 1 - i, y + i, x + width - 1 - i, y + height - 1 - i);
        }
    }

    /**
     * A push button face with a raised or sunken border.
     */
    public void drawButton(int x, int y, int width, int height, boolean pressed)
    {
        int brush = getBrushColor();
        setFillColor(2);
        drawFrame(x, y, width, height, pressed, 1);
        setFillColor(brush);
    }

    /**
     * Limits drawing to the rectangle until restore.
     */
    public void clip(Session rect)
    {
        save();
        graphics.clipRect(rect.left, rect.top, rect.width(), rect.height());
    }

    public int substringWidth(TextBuffer text, int start, int length)
    {
        return metrics(font).stringWidth(text.toString().substring(start, start + length));
    }

    public void drawText(TextBuffer text, Session rect, long flags)
    {
        DirtyRect r = new DirtyRect(rect.left, rect.top, rect.right, rect.bottom);
        drawString(text.toString(), font, r, flags, false);
    }

    public void drawText(ArrayFormula text, Bounds rect, long flags)
    {
        DirtyRect r = new DirtyRect(rect.x, rect.y, rect.getRight(), rect.getBottom());
        drawString(text.toString(), font, r, flags, false);
    }

    /**
     * Lays out the text as LayoutUtil.layoutText does; with MEASURE the extent goes into rect.
     */
    public void render(ArrayFormula text, Session rect, DrawOptions options, long flags)
    {
        DirtyRect r = new DirtyRect(rect.left, rect.top, rect.right, rect.bottom);
        layoutText(new TextBuffer(text.toString()), r, options, flags);
        if ((flags & MEASURE) != 0)
            rect.set(r.left, r.top, r.right, r.bottom);
    }
}
