package com.selnotia.draw;

import com.selnotia.chart.Geometry;
import com.selnotia.graphics.DrawOptions;
import com.selnotia.format.FontProperties;
import com.selnotia.format.ParagraphMarks;
import com.selnotia.graphics.Palette;
import com.selnotia.print.PrinterFactory;
import com.selnotia.util.CacheOwner;
import com.selnotia.util.TextBuffer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

/**
 * A drawing surface over a java.awt.Graphics2D: the screen, an image or a printer page. Colors are
 * palette slots (0 to Palette.getSize() - 1) or 0xRRGGBB values; lengths in twips and points are
 * turned into device pixels by the resolution and the zoom. A pen of -1 or a brush of -1 draws
 * nothing.
 */
public class LayoutUtil implements DrawContext
{
    /** Text flag: measure only; the rectangle is set to the text's extent and nothing is drawn. */
    public static final long MEASURE = 0x8000L;
    /** Text flag: centre the text horizontally. */
    public static final long CENTER = 0x2L;
    /** Text flag: align the text to the right. */
    public static final long RIGHT = 0x4L;
    /** Text flag: centre the text vertically. */
    public static final long VCENTER = 0x20L;
    /** Text flag: align the text to the bottom. */
    public static final long BOTTOM = 0x40L;
    /** Text flag: break lines at the rectangle's width. */
    public static final long WRAP = 0x10L;

    /** The next free surface in a pool of surfaces. */
    public LayoutUtil next;

    protected Graphics2D graphics;
    protected Component component;
    protected PrinterFactory printer;
    protected CacheOwner owner;
    protected boolean isView;
    protected boolean printing;
    protected Palette palette = new Palette();
    final Resolution resolution = new Resolution();
    protected int zoom = 100;
    protected short mode;

    private int penColor = 0;
    private int penStyle = 15;
    private int brushColor = -1;
    private int textColor = 0;
    protected FontProperties font;
    private final ArrayList<Graphics2D> saved = new ArrayList<Graphics2D>();

    /**
     * Binds the surface to a component and its Graphics. isView tells a screen view from an
     * off-screen or printed one.
     */
    public void setup(Component component, Graphics g, PrinterFactory printer, boolean isView, CacheOwner owner)
    {
        this.component = component;
        this.graphics = (Graphics2D) g;
        this.printer = printer;
        this.isView = isView;
        this.owner = owner;
        if (component != null && isView)
        {
            try
            {
                int dpi = component.getToolkit().getScreenResolution();
                resolution.setDpi(dpi, dpi);
            }
            catch (Throwable e)
            {
                resolution.reset();
            }
        }
        if (graphics != null)
        {
            graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        }
    }

    /**
     * Drops the bindings and state of the last use, so the surface can be pooled.
     */
    public void reset()
    {
        graphics = null;
        component = null;
        printer = null;
        owner = null;
        printing = false;
        resolution.reset();
        zoom = 100;
        mode = 0;
        penColor = 0;
        penStyle = 15;
        brushColor = -1;
        textColor = 0;
        font = null;
        palette = new Palette();
        saved.clear();
    }

    public Graphics2D getGraphics()
    {
        return graphics;
    }

    public Palette getPalette()
    {
        return palette;
    }

    public void setPalette(Palette palette)
    {
        this.palette = palette;
    }

    public void setResolution(int dpiX, int dpiY)
    {
        resolution.setDpi(dpiX, dpiY);
    }

    public int getDpi()
    {
        return resolution.getDpiY();
    }

    /**
     * The resolution in dots per inch, for sizes given in twips.
     */
    public int getResolution()
    {
        return resolution.getDpiY();
    }

    public void setZoom(int zoom)
    {
        this.zoom = zoom;
    }

    public int getZoom()
    {
        return zoom;
    }

    public void setPrinting(boolean printing)
    {
        this.printing = printing;
    }

    public boolean isPrinting()
    {
        return printing;
    }

    /**
     * True when lengths are not drawn one to one: a zoom other than 100 or a printed page.
     */
    public boolean isScaled()
    {
        return zoom != 100 || printing;
    }

    public short getMode()
    {
        return mode;
    }

    public void setMode(short mode)
    {
        this.mode = mode;
    }

    /**
     * The owner that fonts made for this surface are cached in.
     */
    public CacheOwner getFontFamily()
    {
        return owner;
    }

    /**
     * The width of the surface in pixels: the component's width, else the clip's.
     */
    public int getWidth()
    {
        if (component != null)
            return component.getWidth();
        Rectangle clip = graphics == null ? null : graphics.getClipBounds();
        return clip == null ? 0 : clip.x + clip.width;
    }

    public int getHeight()
    {
        if (component != null)
            return component.getHeight();
        Rectangle clip = graphics == null ? null : graphics.getClipBounds();
        return clip == null ? 0 : clip.y + clip.height;
    }

    /**
     * Points to horizontal pixels at the current resolution and zoom.
     */
    public int scaleX(int points)
    {
        return (int) Math.round((double) points * resolution.getDpiX() * zoom / 7200.0);
    }

    public int scaleY(int points)
    {
        return (int) Math.round((double) points * resolution.getDpiY() * zoom / 7200.0);
    }

    public int toPixelsX(int twips)
    {
        return (int) Math.round((double) twips * resolution.getDpiX() * zoom / 144000.0);
    }

    public int toPixelsY(int twips)
    {
        return (int) Math.round((double) twips * resolution.getDpiY() * zoom / 144000.0);
    }

    /**
     * The width in pixels of a line of the given weight in twips.
     */
    public float getWidthAt(int twips)
    {
        return (float) ((double) twips * resolution.getDpiX() * zoom / 144000.0);
    }

    /**
     * The font size, in twentieths of a point, whose line is the given number of pixels high.
     */
    public int getFontIndex(int pixels)
    {
        return (int) ((long) pixels * 144000L / ((long) resolution.getDpiY() * zoom));
    }

    /**
     * The size in points of a marker of the given size code: codes run from 2 to 72 points.
     */
    public int markerSize(int size)
    {
        return Math.max(2, Math.min(72, size));
    }

    /**
     * The largest marker, in points, that fits a line of the given weight code: heavier lines
     * allow larger markers.
     */
    public int maxMarkerSize(int weight)
    {
        return Math.max(2, (weight + 1) * 5);
    }

    /**
     * The left edge of an item of width size centred on x; with after set it starts at x.
     */
    public int offsetX(int x, int size, boolean after)
    {
        return after ? x : x - size / 2;
    }

    public int offsetY(int y, int size, boolean after)
    {
        return after ? y : y - size / 2;
    }

    // ---- colors, pen and brush

    /**
     * The color a palette slot or a 0xRRGGBB value stands for.
     */
    public Color toColor(int color)
    {
        int rgb = Palette.isPaletteIndex(color) && palette != null ? palette.getColor(color) : color & 0xFFFFFF;
        return new Color(rgb);
    }

    /**
     * style 0 hides the pen; other styles draw solid lines of one pixel.
     */
    public void setPen(int style, int color)
    {
        penStyle = style;
        penColor = color;
    }

    public void clearPen()
    {
        penColor = -1;
    }

    public void setLineColor(int color)
    {
        penColor = color;
    }

    public void setBrush(int color)
    {
        brushColor = color;
    }

    public void clearBrush()
    {
        brushColor = -1;
    }

    public void setFillColor(int color)
    {
        brushColor = color;
    }

    public void setTextColor(int color)
    {
        textColor = color;
    }

    public int getTextColor()
    {
        return textColor;
    }

    public int getPenColor()
    {
        return penColor;
    }

    public int getBrushColor()
    {
        return brushColor;
    }

    protected boolean hasPen()
    {
        return penColor != -1 && penStyle != 0 && graphics != null;
    }

    protected boolean hasBrush()
    {
        return brushColor != -1 && graphics != null;
    }

    protected void usePen()
    {
        graphics.setColor(toColor(penColor));
        if (!(graphics.getStroke() instanceof BasicStroke))
            graphics.setStroke(new BasicStroke(1f));
    }

    protected void useBrush()
    {
        graphics.setColor(toColor(brushColor));
    }

    // ---- shapes

    /**
     * Fills the rectangle with the brush, then outlines it with the pen.
     */
    public void drawRect(int x, int y, int width, int height)
    {
        fillAndOutline(x, y, width, height);
    }

    private void fillAndOutline(int x, int y, int width, int height)
    {
        if (hasBrush())
        {
            useBrush();
            graphics.fillRect(x, y, width, height);
        }
        if (hasPen())
        {
            usePen();
            graphics.drawRect(x, y, width - 1, height - 1);
        }
    }

    public void drawRect(Geometry g)
    {
        fillAndOutline(g.left, g.top, g.width, g.height);
    }

    public void fillRect(int x, int y, int width, int height)
    {
        if (hasBrush())
        {
            useBrush();
            graphics.fillRect(x, y, width, height);
        }
    }

    /**
     * Fills each rectangle of the set with the brush, clipped to the given area.
     */
    public void fillRect(RegionSet regions, int x, int y, int width, int height)
    {
        if (!hasBrush())
            return;
        useBrush();
        for (int i = 0; i < regions.count(); i++)
        {
            DirtyRect r = regions.get(i);
            int l = Math.max(r.left, x), t = Math.max(r.top, y);
            int rr = Math.min(r.right, x + width), b = Math.min(r.bottom, y + height);
            if (rr > l && b > t)
                graphics.fillRect(l, t, rr - l, b - t);
        }
    }

    /**
     * Flips the colors of the rectangle, as feedback that a second call takes away.
     */
    public void invertRect(int x, int y, int width, int height)
    {
        if (graphics == null)
            return;
        graphics.setXORMode(Color.white);
        graphics.setColor(Color.black);
        graphics.fillRect(x, y, width, height);
        graphics.setPaintMode();
    }

    public void drawOval(int x, int y, int width, int height)
    {
        if (hasBrush())
        {
            useBrush();
            graphics.fillOval(x, y, width, height);
        }
        if (hasPen())
        {
            usePen();
            graphics.drawOval(x, y, width - 1, height - 1);
        }
    }

    public void drawLine(int x1, int y1, int x2, int y2)
    {
        if (hasPen())
        {
            usePen();
            graphics.drawLine(x1, y1, x2, y2);
        }
    }

    /**
     * Fills the closed polygon with the brush, then outlines it with the pen.
     */
    public void drawPolygon(int[] xs, int[] ys, int count)
    {
        if (hasBrush())
        {
            useBrush();
            graphics.fillPolygon(xs, ys, count);
        }
        if (hasPen())
        {
            usePen();
            graphics.drawPolygon(xs, ys, count);
        }
    }

    public void drawPolygon(Polyline line)
    {
        drawPolygon(line.xs, line.ys, line.count);
    }

    public void fillPolygon(int[] xs, int[] ys, int count)
    {
        if (hasBrush())
        {
            useBrush();
            graphics.fillPolygon(xs, ys, count);
        }
    }

    public void drawPolyline(int[] xs, int[] ys, int count)
    {
        if (hasPen())
        {
            usePen();
            graphics.drawPolyline(xs, ys, count);
        }
    }

    public void translate(int dx, int dy)
    {
        if (graphics != null)
            graphics.translate(dx, dy);
    }

    /**
     * Keeps the current clip and transform until the matching restore.
     */
    public void save()
    {
        if (graphics == null)
            return;
        saved.add(graphics);
        graphics = (Graphics2D) graphics.create();
    }

    public void restore()
    {
        if (!saved.isEmpty())
        {
            graphics.dispose();
            graphics = saved.remove(saved.size() - 1);
        }
    }

    // ---- text

    public void setFont(FontProperties font)
    {
        this.font = font;
    }

    public FontProperties getFont()
    {
        return font;
    }

    /**
     * The AWT font of a font description at this surface's resolution and zoom.
     */
    public Font toAwtFont(FontProperties f)
    {
        String name = "SansSerif";
        int twentieths = 200;
        int style = Font.PLAIN;
        if (f != null)
        {
            if (f.getFontName() != null)
                name = f.getFontName();
            if (f.getSize() > 0)
                twentieths = f.getSize();
            if (f.isBold())
                style |= Font.BOLD;
            if (f.isItalic())
                style |= Font.ITALIC;
        }
        float px = (float) ((double) twentieths * resolution.getDpiY() * zoom / 144000.0);
        return new Font(name, style, 1).deriveFont(Math.max(1f, px));
    }

    protected FontMetrics metrics(FontProperties f)
    {
        Font awt = toAwtFont(f);
        if (graphics != null)
            return graphics.getFontMetrics(awt);
        return new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).getGraphics().getFontMetrics(awt);
    }

    public int getLeading()
    {
        return metrics(font).getLeading();
    }

    public int getFontHeight()
    {
        return metrics(font).getHeight();
    }

    public int stringWidth(TextBuffer text)
    {
        return metrics(font).stringWidth(text.toString());
    }

    /**
     * Lays out the text in rect with the given options. With MEASURE in flags nothing is drawn
     * and rect's right and bottom are set to the text's extent; otherwise the text is drawn inside
     * rect, aligned by the options and the flags.
     */
    public void layoutText(TextBuffer text, DirtyRect rect, DrawOptions options, long flags)
    {
        FontProperties f = options != null && options.getFont() != null ? options.getFont() : font;
        long align = flags;
        if (options != null)
        {
            if (options.getAlignment() == 2)
                align |= CENTER;
            else if (options.getAlignment() == 3)
                align |= RIGHT;
            if (options.getVerticalAlignment() == 1)
                align |= VCENTER;
            else if (options.getVerticalAlignment() == 2)
                align |= BOTTOM;
        }
        boolean rotated = options != null && options.getOrientation() == 3;
        drawString(text == null ? "" : text.toString(), f, rect, align, rotated);
    }

    /**
     * Measures an edited text: frame's right and bottom are set to the extent of the text laid out
     * from frame's origin, broken at frame's width unless the run asks to fit its width.
     */
    public void layout(TextRun run, DirtyRect frame, long flags)
    {
        FormatRun format = run.getFormatRun();
        FontProperties f = format.getRunCount() > 0 ? format.getRunContext(0) : font;
        long wrap = run.isFitWidth() ? 0 : WRAP;
        drawString(run.getText().toString(), f, frame, MEASURE | wrap, false);
    }

    /**
     * The size, in twentieths of a point, of the font at begin in a formatted text; 10 point where
     * the text has no font runs.
     */
    public static int getFontSize(TextBuffer text, int length, int begin)
    {
        ParagraphMarks marks = text == null ? null : text.getParagraphs();
        if (marks == null || marks.count() == 0)
            return FontProperties.DEFAULT_SIZE;
        int run = marks.runAt(begin);
        FontProperties f = marks.getFont(run < 0 ? 0 : run);
        return f == null ? FontProperties.DEFAULT_SIZE : f.getSize();
    }

    /**
     * Draws or measures lines of text; see layoutText.
     */
    protected void drawString(String text, FontProperties f, DirtyRect rect, long flags, boolean rotated)
    {
        FontMetrics fm = metrics(f);
        int boxWidth = rotated ? rect.getHeight() : rect.getWidth();
        String[] lines = breakLines(text, fm, (flags & WRAP) != 0 ? boxWidth : Integer.MAX_VALUE);
        int width = 0;
        for (String line : lines)
            width = Math.max(width, fm.stringWidth(line));
        int height = lines.length * fm.getHeight();
        if ((flags & MEASURE) != 0)
        {
            if (rotated)
                rect.set(rect.left, rect.top, rect.left + height, rect.top + width);
            else
                rect.set(rect.left, rect.top, rect.left + width, rect.top + height);
            return;
        }
        if (graphics == null)
            return;
        Graphics2D g = (Graphics2D) graphics.create();
        try
        {
            g.setFont(toAwtFont(f));
            g.setColor(toColor(textColor));
            g.clipRect(rect.left, rect.top, rect.getWidth(), rect.getHeight());
            int boxHeight = rotated ? rect.getWidth() : rect.getHeight();
            if (rotated)
            {
                g.translate(rect.left, rect.bottom);
                g.rotate(-Math.PI / 2);
            }
            else
                g.translate(rect.left, rect.top);
            int y = 0;
            if ((flags & VCENTER) != 0)
                y = (boxHeight - height) / 2;
            else if ((flags & BOTTOM) != 0)
                y = boxHeight - height;
            for (String line : lines)
            {
                int w = fm.stringWidth(line);
                int x = (flags & CENTER) != 0 ? (boxWidth - w) / 2 : (flags & RIGHT) != 0 ? boxWidth - w : 0;
                g.drawString(line, x, y + fm.getAscent());
                y += fm.getHeight();
            }
        }
        finally
        {
            g.dispose();
        }
    }

    private static String[] breakLines(String text, FontMetrics fm, int width)
    {
        ArrayList<String> out = new ArrayList<String>();
        for (String para : text.split("\r\n|\r|\n", -1))
        {
            if (width == Integer.MAX_VALUE || fm.stringWidth(para) <= width)
            {
                out.add(para);
                continue;
            }
            StringBuilder line = new StringBuilder();
            for (String word : para.split("(?<= )"))
            {
                if (line.length() > 0 && fm.stringWidth(line + word) > width)
                {
                    out.add(line.toString());
                    line.setLength(0);
                }
                line.append(word);
            }
            out.add(line.toString());
        }
        return out.toArray(new String[out.size()]);
    }
}
