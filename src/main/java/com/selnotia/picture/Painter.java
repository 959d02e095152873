package com.selnotia.picture;

import com.selnotia.TransformMatrix;
import com.selnotia.device.PrintSurface;
import com.selnotia.draw.DirtyRect;
import com.selnotia.draw.LayoutUtil;
import com.selnotia.draw.Polyline;
import com.selnotia.draw.TransformBase;
import com.selnotia.graphics.Palette;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

/**
 * The surface drawn objects are painted on: LayoutUtil with pens and line styles, paths and a
 * transform. setLineMode and setFillMode choose how the next lines and fills are drawn: mode 0
 * draws nothing, 4 draws with the current color and any other mode with its given color.
 */
public class Painter extends LayoutUtil
{
    /**
     * The settings every painter starts from.
     */
    public static class Settings
    {
        /**
         * The colors of the default scheme.
         */
        public static class ColorScheme
        {
            private final Palette palette = new Palette();

            public Palette getPalette()
            {
                return palette;
            }
        }

        public final ColorScheme colorScheme = new ColorScheme();
    }

    public static final Settings defaults = new Settings();

    /** The device of painters on the screen and on images. */
    public static final PrintSurface SCREEN = () -> new TransformMatrix();

    private final PrintSurface device = SCREEN;
    private final TransformMatrix transform = new TransformMatrix();
    private float lineWidth = 1f;
    private float[] dashes;
    private int alignment;
    private int drawDepth;

    public PrintSurface getDevice()
    {
        return device;
    }

    /**
     * The transform the painter draws through; changing the returned object does not change the
     * painter, setTransform does.
     */
    public TransformBase getTransform()
    {
        TransformMatrix copy = new TransformMatrix();
        copy.setTransform(transform);
        return copy;
    }

    public void setTransform(TransformBase matrix)
    {
        transform.setTransform(matrix);
    }

    protected AffineTransform toAffine()
    {
        double[] p = { 0, 0, 1, 0, 0, 1 };
        transform.transformPoints(p, 0, p, 0, 3);
        return new AffineTransform(p[2] - p[0], p[3] - p[1], p[4] - p[0], p[5] - p[1], p[0], p[1]);
    }

    /**
     * Draws through the painter's transform until endDraw.
     */
    public void beginDraw()
    {
        if (drawDepth++ == 0 && graphics != null)
        {
            save();
            graphics.transform(toAffine());
        }
    }

    public void endDraw()
    {
        if (drawDepth > 0 && --drawDepth == 0)
            restore();
    }

    /**
     * Mode 0 hides lines; mode 4 keeps the current line color; other modes take color.
     */
    public void setLineMode(int mode, int color, int width)
    {
        if (mode == 0)
            clearPen();
        else if (mode != 4)
            setLineColor(color);
        lineWidth = Math.max(1, width) / 4f;
    }

    public void setFillMode(int mode, int color, int style)
    {
        if (mode == 0)
            clearBrush();
        else if (mode != 4)
            setFillColor(color);
    }

    public void resetFill()
    {
        clearBrush();
    }

    public void applyPen(Pen pen)
    {
        if (pen.isVisible())
            setFillColor(0x1000000 | pen.getColor());
        else
            clearBrush();
    }

    public void applyLineSpec(LineSpec spec)
    {
        if (spec.isHidden())
        {
            clearPen();
            return;
        }
        setLineColor(0x1000000 | (spec.getColor().getRGB() & 0xFFFFFF));
        lineWidth = Math.max(1f, (float) ((double) spec.getWeight() * getResolution() * getZoom() / 91440000.0));
        dashes = spec.lineStyle > 1 ? new float[] { 4 * lineWidth, 2 * lineWidth } : null;
    }

    private void useStroke()
    {
        graphics.setStroke(dashes == null ? new BasicStroke(lineWidth) : new BasicStroke(lineWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, dashes, 0f));
    }

    /**
     * Fills the path, placed in bounds, with the brush.
     */
    public void fillPath(ShapeBase path, DirtyRect bounds)
    {
        if (!hasBrush())
            return;
        Graphics2D g = (Graphics2D) graphics.create();
        try
        {
            g.transform(toAffine());
            g.setColor(toColor(getBrushColor()));
            g.fill(path.toShape(bounds));
        }
        finally
        {
            g.dispose();
        }
    }

    /**
     * Outlines the path, placed in bounds, with the pen.
     */
    public void strokePath(ShapeBase path, DirtyRect bounds)
    {
        if (!hasPen())
            return;
        Graphics2D g = (Graphics2D) graphics.create();
        try
        {
            g.transform(toAffine());
            Graphics2D saved = graphics;
            graphics = g;
            useStroke();
            graphics = saved;
            g.setColor(toColor(getPenColor()));
            g.draw(path.toShape(bounds));
        }
        finally
        {
            g.dispose();
        }
    }

    public void drawEllipse(int x, int y, int width, int height)
    {
        drawOval(x, y, width, height);
    }

    public void fillArc(int x, int y, int width, int height, int start, int extent)
    {
        if (hasBrush())
        {
            useBrush();
            graphics.fillArc(x, y, width, height, start, extent);
        }
    }

    public void fillPolyline(Polyline line)
    {
        if (hasBrush())
        {
            useBrush();
            graphics.fillPolygon(line.xs, line.ys, line.count);
        }
        if (hasPen())
        {
            usePen();
            graphics.drawPolygon(line.xs, line.ys, line.count);
        }
    }

    public int getLineHeight()
    {
        return getFontHeight();
    }

    /**
     * The horizontal alignment of the text drawn next: 1 left, 2 centre, 3 right.
     */
    public void applyAlignment(int alignment)
    {
        this.alignment = alignment;
    }

    public int getAlignment()
    {
        return alignment;
    }

    public Color currentLineColor()
    {
        return toColor(getPenColor());
    }
}
