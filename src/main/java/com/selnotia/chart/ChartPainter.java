package com.selnotia.chart;

import com.selnotia.draw.LayoutUtil;
import com.selnotia.drawing.Chart;
import com.selnotia.drawing.ChartGroup;
import com.selnotia.drawing.Legend;
import com.selnotia.drawing.PlotArea;
import com.selnotia.drawing.ValueScale;
import com.selnotia.graphics.Palette;
import com.selnotia.util.LocaleInfo;
import com.selnotia.util.MatrixCell;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Stroke;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;

/**
 * Paints a chart (a BookState) on a drawing surface: the chart area with its title, the legend
 * where the chart puts it, the plot area with a value axis and its scale, grid lines and a
 * category axis, and the series as the chart type draws them: columns, bars, lines, steps,
 * areas, pie or doughnut slices, scatter points, bubbles or a radar. A combination chart draws
 * its first series as columns and the others as lines. Colors are the palette's automatic
 * series colors.
 */
class ChartPainter
{
    private static final int COLUMN = 0, LINE = 1, AREA = 2, STEP = 3, BAR = 4, COMBINATION = 5, PIE = 6,
            DOUGHNUT = 7, SCATTER = 8, BUBBLE = 9, RADAR = 11, SURFACE = 13;

    private final BookState book;
    private final HostSettings settings;
    private final Palette palette;
    private Graphics2D g;
    private Font font;
    private double[][] values;
    private int seriesCount;
    private int pointCount;
    private boolean stacked;
    private boolean percent;
    private boolean logScale;
    // the value scale: min, max and the step between grid lines
    private double min;
    private double max;
    private double step;

    ChartPainter(BookState book, HostSettings settings)
    {
        this.book = book;
        this.settings = settings;
        this.palette = book.getPalette();
    }

    void paint(LayoutUtil layout, int x, int y, int width, int height)
    {
        g = layout.getGraphics();
        if (g == null || width <= 0 || height <= 0)
            return;
        g = (Graphics2D) g.create();
        try
        {
            // on a printer's device the chart is drawn as at the screen's 96 dots to the inch, scaled up
            double k = com.selnotia.draw.Resolution.of(layout).getDpiY() / 96.0;
            if (k > 1)
            {
                g.scale(k, k);
                x = (int) (x / k);
                y = (int) (y / k);
                width = (int) (width / k);
                height = (int) (height / k);
            }
            g.clipRect(x, y, width, height);
            int zoom = settings.getZoom();
            SheetSettings sheet = book.getSheetSettings();
            font = new Font(sheet.getFontName().asText(), Font.PLAIN,
                    Math.max(6, sheet.getFontSize() * 4 / 3 * zoom / 100));
            g.setFont(font);
            g.setColor(Color.white);
            g.fillRect(x, y, width, height);
            g.setColor(Color.gray);
            g.drawRect(x, y, width - 1, height - 1);
            readData();
            int pad = Math.max(4, font.getSize() / 2);
            int left = x + pad, top = y + pad, right = x + width - pad, bottom = y + height - pad;
            top = paintTitle(left, top, right);
            int[] plot = paintAxisTitles(paintLegend(left, top, right, bottom));
            paintPlot(plot[0], plot[1], plot[2], plot[3]);
        }
        finally
        {
            g.dispose();
        }
    }

    // ---- data

    private void readData()
    {
        seriesCount = book.getSeriesCount();
        pointCount = book.getPointCount();
        values = new double[seriesCount][pointCount];
        for (int s = 0; s < seriesCount; s++)
            for (int p = 0; p < pointCount; p++)
            {
                MatrixCell cell = book.getValue(s, p);
                values[s][p] = cell != null && cell.isNumber() && !Double.isInfinite(cell.getNumber()) ? cell.getNumber() : Double.NaN;
            }
        PlotArea plot = book.getChart().getPlotArea();
        if (plot.getAxisGroup(0).getChartGroupCount() > 0)
        {
            ChartGroup group = plot.getAxisGroup(0).getChartGroup(0);
            stacked = group.isStacked();
            percent = group.isPercentStacked();
        }
        logScale = plot.getAxisGroup(0).getValueAxis().getValueScale().isLogarithmic();
    }

    private String seriesName(int s)
    {
        try
        {
            String name = book.getSheetItem(s).getName().asText();
            return name.length() > 0 ? name : "Series" + (s + 1);
        }
        catch (RuntimeException e)
        {
            return "Series" + (s + 1);
        }
    }

    private Color fill(int index)
    {
        return new Color(palette.getColor(Util.defaultFillColor(index)));
    }

    private Color line(int index)
    {
        return new Color(palette.getColor(Util.defaultLineColor(index)));
    }

    // ---- title and legend

    private int paintTitle(int left, int top, int right)
    {
        Chart chart = book.getChart();
        String title = book.getTitle().asText();
        if (title.length() == 0 && chart.getTitle().isVisible() && chart.getTitle().getText() != null)
            title = chart.getTitle().getText();
        if (title.length() == 0)
            return top;
        Font titleFont = font.deriveFont(Font.BOLD, font.getSize2D() * 1.3f);
        g.setFont(titleFont);
        FontMetrics fm = g.getFontMetrics();
        g.setColor(Color.black);
        g.drawString(title, left + (right - left - fm.stringWidth(title)) / 2, top + fm.getAscent());
        g.setFont(font);
        return top + fm.getHeight() + fm.getDescent();
    }

    private boolean isPieLike(int type)
    {
        return type == PIE || type == DOUGHNUT;
    }

    /**
     * Paints the legend at the side the chart puts it (0 bottom, 1 corner, 2 top, 3 right, 4 left)
     * and gives back the rectangle left for the plot.
     */
    private int[] paintLegend(int left, int top, int right, int bottom)
    {
        Legend legend = book.getChart().getLegend();
        int[] plot = { left, top, right, bottom };
        if (!legend.isVisible())
            return plot;
        int type = book.getChartType();
        boolean pie = isPieLike(type);
        int count = pie ? pointCount : seriesCount;
        if (count == 0)
            return plot;
        String[] names = new String[count];
        for (int i = 0; i < count; i++)
            names[i] = pie ? book.getCategory(i) : seriesName(i);
        FontMetrics fm = g.getFontMetrics();
        int key = fm.getAscent();
        int rowHeight = fm.getHeight();
        int gap = key / 2;
        int position = legend.getPosition();
        boolean horizontal = position == 0 || position == 2;
        int[] widths = new int[count];
        int total = 0, widest = 0;
        for (int i = 0; i < count; i++)
        {
            widths[i] = key + gap + fm.stringWidth(names[i]);
            total += widths[i] + 2 * gap;
            widest = Math.max(widest, widths[i]);
        }
        int lx, ly;
        if (horizontal)
        {
            int w = Math.min(total, right - left);
            lx = left + (right - left - w) / 2;
            ly = position == 2 ? top : bottom - rowHeight;
            if (position == 2)
                plot[1] = top + rowHeight + gap;
            else
                plot[3] = bottom - rowHeight - gap;
        }
        else
        {
            int w = widest + 2 * gap;
            int h = count * rowHeight;
            lx = position == 4 ? left : right - w;
            ly = position == 1 ? top : top + (bottom - top - h) / 2;
            if (position == 4)
                plot[0] = left + w + gap;
            else
                plot[2] = right - w - gap;
        }
        int cx = lx, cy = ly;
        for (int i = 0; i < count; i++)
        {
            Color c = pie || usesFill(type, i) ? fill(i) : line(i);
            g.setColor(c);
            if (pie || usesFill(type, i))
                g.fillRect(cx, cy + (rowHeight - key) / 2, key, key);
            else
            {
                Stroke old = g.getStroke();
                g.setStroke(new BasicStroke(2f));
                g.drawLine(cx, cy + rowHeight / 2, cx + key, cy + rowHeight / 2);
                g.setStroke(old);
            }
            g.setColor(Color.black);
            g.drawString(names[i], cx + key + gap, cy + fm.getAscent());
            if (horizontal)
                cx += widths[i] + 2 * gap;
            else
                cy += rowHeight;
        }
        return plot;
    }

    /**
     * Paints the titles of the primary axes, the one along the bottom below the plot and the one
     * up the side (turned) left of it (a bar chart's categories run up), and gives back the
     * rectangle left for the plot.
     */
    private int[] paintAxisTitles(int[] plot)
    {
        int type = book.getChartType();
        if (isPieLike(type) || type == RADAR)
            return plot;
        FontMetrics fm = g.getFontMetrics();
        g.setColor(Color.black);
        for (short axis = 0; axis <= 1; axis++)
        {
            String text = book.getAxis(axis, 0).getTitle().getText();
            if (text == null || text.length() == 0)
                continue;
            if ((axis == 0) != (type == BAR))
            {
                g.drawString(text, (plot[0] + plot[2] - fm.stringWidth(text)) / 2, plot[3] - fm.getDescent());
                plot[3] -= fm.getHeight();
            }
            else
            {
                Graphics2D turned = (Graphics2D) g.create();
                turned.translate(plot[0] + fm.getAscent(), (plot[1] + plot[3] + fm.stringWidth(text)) / 2);
                turned.rotate(-Math.PI / 2);
                turned.drawString(text, 0, 0);
                turned.dispose();
                plot[0] += fm.getHeight();
            }
        }
        return plot;
    }

    /**
     * The series drawn with a fill: columns, bars, areas, bubbles; in a combination the first.
     */
    private boolean usesFill(int type, int series)
    {
        switch (type)
        {
            case COLUMN:
            case BAR:
            case AREA:
            case BUBBLE:
            case PIE:
            case DOUGHNUT:
                return true;
            case COMBINATION:
                return series == 0;
            default:
                return false;
        }
    }

    // ---- the plot

    private void paintPlot(int left, int top, int right, int bottom)
    {
        if (right - left < 10 || bottom - top < 10 || seriesCount == 0 || pointCount == 0)
            return;
        int type = book.getChartType();
        switch (type)
        {
            case PIE:
            case DOUGHNUT:
                paintPie(left, top, right, bottom, type == DOUGHNUT);
                return;
            case RADAR:
                paintRadar(left, top, right, bottom);
                return;
            case SCATTER:
            case BUBBLE:
                paintScatter(left, top, right, bottom, type == BUBBLE);
                return;
            default:
                paintCategories(left, top, right, bottom, type);
        }
    }

    /**
     * Charts over categories: the value axis runs up (across for bars), the categories along.
     */
    private void paintCategories(int left, int top, int right, int bottom, int type)
    {
        boolean bars = type == BAR;
        boolean stack = stacked && type != SURFACE && type != COMBINATION;
        computeScale(stack, type == COLUMN || type == BAR || type == AREA || type == COMBINATION);
        FontMetrics fm = g.getFontMetrics();
        // room for the axis labels
        int valueLabelWidth = 0;
        for (double v = min; v <= max + step / 2; v = nextTick(v))
            valueLabelWidth = Math.max(valueLabelWidth, fm.stringWidth(label(v)));
        int categoryLabelWidth = 0;
        for (int p = 0; p < pointCount; p++)
            categoryLabelWidth = Math.max(categoryLabelWidth, fm.stringWidth(book.getCategory(p)));
        int gap = fm.getAscent() / 2;
        int pl = left + (bars ? categoryLabelWidth : valueLabelWidth) + gap;
        int pb = bottom - fm.getHeight() - gap;
        int pr = right - gap, pt = top + gap;
        if (pr - pl < 10 || pb - pt < 10)
            return;
        // grid lines and value labels
        g.setColor(Color.black);
        for (double v = min; v <= max + step / 2; v = nextTick(v))
        {
            int pos = bars ? valueToPos(v, pl, pr) : valueToPos(v, pb, pt);
            String text = label(v);
            if (settings.isGridVisible())
            {
                g.setColor(Color.lightGray);
                if (bars)
                    g.drawLine(pos, pt, pos, pb);
                else
                    g.drawLine(pl, pos, pr, pos);
            }
            g.setColor(Color.black);
            if (bars)
                g.drawString(text, pos - fm.stringWidth(text) / 2, pb + gap + fm.getAscent());
            else
                g.drawString(text, pl - gap - fm.stringWidth(text), pos + fm.getAscent() / 2);
        }
        // the axes
        g.setColor(Color.darkGray);
        g.drawLine(pl, pt, pl, pb);
        g.drawLine(pl, pb, pr, pb);
        double slot = (bars ? (pb - pt) : (pr - pl)) / (double) pointCount;
        // category labels, skipping some when they would overlap
        int every = 1;
        if (!bars)
            while (every < pointCount && categoryLabelWidth + gap > slot * every)
                every++;
        for (int p = 0; p < pointCount; p += every)
        {
            String text = book.getCategory(p);
            g.setColor(Color.black);
            if (bars)
            {
                int cy = (int) (pt + slot * (pointCount - p - 0.5));
                g.drawString(text, pl - gap - fm.stringWidth(text), cy + fm.getAscent() / 2);
            }
            else
            {
                int cx = (int) (pl + slot * (p + 0.5));
                g.drawString(text, cx - fm.stringWidth(text) / 2, pb + gap + fm.getAscent());
            }
        }
        double[] base = new double[pointCount];
        // stacked columns and bars stack negative values down from zero apart from the positive ones
        double[] negativeBase = new double[pointCount];
        double[] sums = percentSums();
        int fillSeries = type == COMBINATION ? 1 : seriesCount;
        // filled series first (columns, bars, areas), lines over them
        for (int s = 0; s < seriesCount; s++)
        {
            boolean filled = usesFill(type, s);
            if (!filled)
                continue;
            if (type == AREA)
                paintArea(s, pl, pr, pt, pb, slot, stack, base, sums);
            else
                paintBars(s, bars, pl, pr, pt, pb, slot, stack, base, negativeBase, sums,
                        type == COMBINATION ? 1 : fillSeries);
        }
        for (int s = 0; s < seriesCount; s++)
            if (!usesFill(type, s))
                paintLine(s, pl, pb, pt, slot, type == STEP, stack, base, sums);
    }

    private double[] percentSums()
    {
        double[] sums = new double[pointCount];
        for (int p = 0; p < pointCount; p++)
            for (int s = 0; s < seriesCount; s++)
                if (!Double.isNaN(values[s][p]))
                    sums[p] += Math.abs(values[s][p]);
        return sums;
    }

    private double valueOf(int s, int p, double[] sums)
    {
        double v = values[s][p];
        if (percent && stacked && !Double.isNaN(v))
            v = sums[p] == 0 ? 0 : v * 100 / sums[p];
        return v;
    }

    private void paintBars(int s, boolean bars, int pl, int pr, int pt, int pb, double slot, boolean stack,
            double[] base, double[] negativeBase, double[] sums, int groups)
    {
        double inner = slot * 0.7;
        double width = stack ? inner : inner / groups;
        for (int p = 0; p < pointCount; p++)
        {
            double v = valueOf(s, p, sums);
            if (Double.isNaN(v))
                continue;
            double[] stackBase = v < 0 ? negativeBase : base;
            double from = stack ? stackBase[p] : Math.max(min, Math.min(max, 0));
            double to = stack ? stackBase[p] + v : v;
            if (stack)
                stackBase[p] = to;
            double offset = slot * 0.15 + (stack ? 0 : width * s);
            int a, b, c, d;
            if (bars)
            {
                int y0 = (int) (pt + slot * (pointCount - p - 1) + offset);
                int x0 = valueToPos(from, pl, pr), x1 = valueToPos(to, pl, pr);
                a = Math.min(x0, x1);
                b = y0;
                c = Math.max(1, Math.abs(x1 - x0));
                d = Math.max(1, (int) width);
            }
            else
            {
                int x0 = (int) (pl + slot * p + offset);
                int y0 = valueToPos(from, pb, pt), y1 = valueToPos(to, pb, pt);
                a = x0;
                b = Math.min(y0, y1);
                c = Math.max(1, (int) width);
                d = Math.max(1, Math.abs(y1 - y0));
            }
            g.setColor(fill(s));
            g.fillRect(a, b, c, d);
            g.setColor(Color.darkGray);
            g.drawRect(a, b, c, d);
        }
    }

    private void paintArea(int s, int pl, int pr, int pt, int pb, double slot, boolean stack, double[] base,
            double[] sums)
    {
        Path2D.Double path = new Path2D.Double();
        double zero = Math.max(min, Math.min(max, 0));
        for (int p = 0; p < pointCount; p++)
        {
            double v = valueOf(s, p, sums);
            if (Double.isNaN(v))
                v = 0;
            double top = stack ? base[p] + v : v;
            double px = pl + slot * (p + 0.5);
            if (p == 0)
                path.moveTo(px, valueToPos(top, pb, pt));
            else
                path.lineTo(px, valueToPos(top, pb, pt));
        }
        for (int p = pointCount; p-- > 0;)
        {
            double bottomValue = stack ? base[p] : zero;
            path.lineTo(pl + slot * (p + 0.5), valueToPos(bottomValue, pb, pt));
        }
        path.closePath();
        if (stack)
            for (int p = 0; p < pointCount; p++)
            {
                double v = valueOf(s, p, sums);
                base[p] += Double.isNaN(v) ? 0 : v;
            }
        g.setColor(fill(s));
        g.fill(path);
        g.setColor(Color.darkGray);
        g.draw(path);
    }

    private void paintLine(int s, int pl, int pb, int pt, double slot, boolean step, boolean stack, double[] base,
            double[] sums)
    {
        Path2D.Double path = new Path2D.Double();
        boolean started = false;
        double lastY = 0;
        g.setColor(line(s));
        Stroke old = g.getStroke();
        g.setStroke(new BasicStroke(2f));
        int marker = Math.max(3, g.getFontMetrics().getAscent() / 3);
        for (int p = 0; p < pointCount; p++)
        {
            double v = valueOf(s, p, sums);
            if (Double.isNaN(v))
            {
                started = false;
                continue;
            }
            if (stack)
                v = base[p] += v; // a stacked line is drawn over the series before it
            double px = pl + slot * (p + 0.5);
            double py = valueToPos(v, pb, pt);
            if (!started)
                path.moveTo(px, py);
            else if (step)
            {
                path.lineTo(px, lastY);
                path.lineTo(px, py);
            }
            else
                path.lineTo(px, py);
            lastY = py;
            started = true;
            g.fill(new Rectangle2D.Double(px - marker, py - marker, 2 * marker, 2 * marker));
        }
        g.draw(path);
        g.setStroke(old);
    }

    private void paintPie(int left, int top, int right, int bottom, boolean doughnut)
    {
        int size = Math.min(right - left, bottom - top);
        int cx = (left + right) / 2, cy = (top + bottom) / 2;
        double total = 0;
        for (int p = 0; p < pointCount; p++)
            if (!Double.isNaN(values[0][p]))
                total += Math.abs(values[0][p]);
        if (total == 0)
            return;
        int startAngle = 90;
        PlotArea plot = book.getChart().getPlotArea();
        if (plot.getAxisGroup(0).getChartGroupCount() > 0)
            startAngle = 90 - plot.getAxisGroup(0).getChartGroup(0).getFirstSliceAngle();
        double angle = startAngle;
        FontMetrics fm = g.getFontMetrics();
        for (int p = 0; p < pointCount; p++)
        {
            double v = values[0][p];
            if (Double.isNaN(v) || v == 0)
                continue;
            double extent = -360.0 * Math.abs(v) / total;
            Arc2D.Double arc = new Arc2D.Double(cx - size / 2.0, cy - size / 2.0, size, size, angle, extent, Arc2D.PIE);
            g.setColor(fill(p));
            g.fill(arc);
            g.setColor(Color.darkGray);
            g.draw(arc);
            // the share of the slice, at the middle of its arc
            double mid = Math.toRadians(angle + extent / 2);
            double r = doughnut ? size * 0.375 : size * 0.33;
            String text = Math.round(Math.abs(v) * 100 / total) + "%";
            g.setColor(Color.black);
            g.drawString(text, (int) (cx + r * Math.cos(mid)) - fm.stringWidth(text) / 2,
                    (int) (cy - r * Math.sin(mid)) + fm.getAscent() / 2);
            angle += extent;
        }
        if (doughnut)
        {
            int hole = size / 2;
            g.setColor(Color.white);
            g.fill(new Ellipse2D.Double(cx - hole / 2.0, cy - hole / 2.0, hole, hole));
            g.setColor(Color.darkGray);
            g.draw(new Ellipse2D.Double(cx - hole / 2.0, cy - hole / 2.0, hole, hole));
        }
    }

    /**
     * Scatter and bubble charts: x comes from the series' X values (else the categories) when they
     * are numbers, else from their position; bubbles are sized by their sizes (else the value)
     * against the largest.
     */
    private void paintScatter(int left, int top, int right, int bottom, boolean bubbles)
    {
        double[][] xs = new double[seriesCount][pointCount];
        double xmin = Double.MAX_VALUE, xmax = -Double.MAX_VALUE;
        for (int s = 0; s < seriesCount; s++)
            for (int p = 0; p < pointCount; p++)
            {
                String[] own = book.getSheetItem(s).getXValues();
                try
                {
                    xs[s][p] = Double.parseDouble(own != null && p < own.length ? own[p] : book.getCategory(p));
                }
                catch (NumberFormatException e)
                {
                    xs[s][p] = p + 1;
                }
                xmin = Math.min(xmin, xs[s][p]);
                xmax = Math.max(xmax, xs[s][p]);
            }
        computeScale(false, false);
        double ymin = min, ymax = max, ystep = step;
        double[] xScale = niceScale(xmin, xmax, xmin > 0 ? 0 : xmin);
        FontMetrics fm = g.getFontMetrics();
        int gap = fm.getAscent() / 2;
        int labelWidth = 0;
        for (double v = ymin; v <= ymax + ystep / 2; v = nextTick(v))
            labelWidth = Math.max(labelWidth, fm.stringWidth(label(v)));
        int pl = left + labelWidth + gap, pb = bottom - fm.getHeight() - gap, pr = right - gap, pt = top + gap;
        if (pr - pl < 10 || pb - pt < 10)
            return;
        for (double v = ymin; v <= ymax + ystep / 2; v = nextTick(v))
        {
            int y = valueToPos(v, pb, pt);
            if (settings.isGridVisible())
            {
                g.setColor(Color.lightGray);
                g.drawLine(pl, y, pr, y);
            }
            g.setColor(Color.black);
            g.drawString(label(v), pl - gap - fm.stringWidth(label(v)), y + fm.getAscent() / 2);
        }
        for (double v = xScale[0]; v <= xScale[1] + xScale[2] / 2; v += xScale[2])
        {
            int x = scale(v, xScale[0], xScale[1], pl, pr);
            g.setColor(Color.black);
            g.drawString(label(v), x - fm.stringWidth(label(v)) / 2, pb + gap + fm.getAscent());
        }
        g.setColor(Color.darkGray);
        g.drawLine(pl, pt, pl, pb);
        g.drawLine(pl, pb, pr, pb);
        double biggest = 0;
        double[][] sizes = new double[seriesCount][pointCount];
        for (int s = 0; s < seriesCount; s++)
            for (int p = 0; p < pointCount; p++)
            {
                String[] own = book.getSheetItem(s).getSizes();
                try
                {
                    sizes[s][p] = own != null && p < own.length ? Double.parseDouble(own[p]) : values[s][p];
                }
                catch (NumberFormatException e)
                {
                    sizes[s][p] = Double.NaN;
                }
                if (!Double.isNaN(sizes[s][p]))
                    biggest = Math.max(biggest, Math.abs(sizes[s][p]));
            }
        int marker = Math.max(3, fm.getAscent() / 3);
        int maxRadius = Math.max(marker, Math.min(pr - pl, pb - pt) / 10);
        for (int s = 0; s < seriesCount; s++)
            for (int p = 0; p < pointCount; p++)
            {
                double v = values[s][p];
                if (Double.isNaN(v))
                    continue;
                int x = scale(xs[s][p], xScale[0], xScale[1], pl, pr);
                int y = valueToPos(v, pb, pt);
                int r = bubbles && biggest > 0 && !Double.isNaN(sizes[s][p]) ? (int) Math.max(marker, maxRadius * Math.sqrt(Math.abs(sizes[s][p]) / biggest)) : marker;
                g.setColor(bubbles ? fill(s) : line(s));
                g.fill(new Ellipse2D.Double(x - r, y - r, 2 * r, 2 * r));
                g.setColor(Color.darkGray);
                g.draw(new Ellipse2D.Double(x - r, y - r, 2 * r, 2 * r));
            }
    }

    private void paintRadar(int left, int top, int right, int bottom)
    {
        computeScale(false, true);
        FontMetrics fm = g.getFontMetrics();
        int margin = fm.getHeight() + fm.stringWidth("0000") / 2;
        int radius = Math.max(5, Math.min(right - left, bottom - top) / 2 - margin);
        int cx = (left + right) / 2, cy = (top + bottom) / 2;
        // the web: one ring a scale step, one spoke a category
        for (double v = min + step; v <= max + step / 2; v += step)
        {
            double r = radius * (v - min) / (max - min);
            g.setColor(Color.lightGray);
            g.draw(spokePolygon(cx, cy, r));
        }
        for (int p = 0; p < pointCount; p++)
        {
            double a = angleOf(p);
            int x = (int) (cx + radius * Math.cos(a)), y = (int) (cy - radius * Math.sin(a));
            g.setColor(Color.gray);
            g.drawLine(cx, cy, x, y);
            String text = book.getCategory(p);
            g.setColor(Color.black);
            int tx = (int) (cx + (radius + fm.getAscent()) * Math.cos(a)) - fm.stringWidth(text) / 2;
            int ty = (int) (cy - (radius + fm.getAscent()) * Math.sin(a)) + fm.getAscent() / 2;
            g.drawString(text, tx, ty);
        }
        Stroke old = g.getStroke();
        g.setStroke(new BasicStroke(2f));
        for (int s = 0; s < seriesCount; s++)
        {
            Polygon poly = new Polygon();
            for (int p = 0; p < pointCount; p++)
            {
                double v = Double.isNaN(values[s][p]) ? min : values[s][p];
                double r = radius * (v - min) / (max - min);
                poly.addPoint((int) (cx + r * Math.cos(angleOf(p))), (int) (cy - r * Math.sin(angleOf(p))));
            }
            g.setColor(line(s));
            g.drawPolygon(poly);
        }
        g.setStroke(old);
    }

    private double angleOf(int point)
    {
        return Math.PI / 2 - 2 * Math.PI * point / pointCount;
    }

    private Polygon spokePolygon(int cx, int cy, double r)
    {
        Polygon poly = new Polygon();
        for (int p = 0; p < pointCount; p++)
            poly.addPoint((int) (cx + r * Math.cos(angleOf(p))), (int) (cy - r * Math.sin(angleOf(p))));
        return poly;
    }

    // ---- the value scale

    /**
     * Sets min, max and step from the data (sums for stacked series, 0 to 100 for percent),
     * taking the bounds the value axis fixes; withZero keeps 0 on the scale.
     */
    private void computeScale(boolean stack, boolean withZero)
    {
        double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE;
        if (stack && percent)
        {
            // negative values stack down from 0, each as its share of the point's total
            double[] sums = percentSums();
            lo = 0;
            hi = 100;
            for (int p = 0; p < pointCount; p++)
            {
                double neg = 0;
                for (int s = 0; s < seriesCount; s++)
                    if (values[s][p] < 0 && sums[p] > 0)
                        neg += values[s][p] * 100 / sums[p];
                lo = Math.min(lo, neg);
            }
        }
        else
            for (int p = 0; p < pointCount; p++)
            {
                double pos = 0, neg = 0;
                for (int s = 0; s < seriesCount; s++)
                {
                    double v = values[s][p];
                    if (Double.isNaN(v))
                        continue;
                    if (stack)
                    {
                        if (v >= 0)
                            pos += v;
                        else
                            neg += v;
                    }
                    else
                    {
                        lo = Math.min(lo, v);
                        hi = Math.max(hi, v);
                    }
                }
                if (stack)
                {
                    lo = Math.min(lo, neg);
                    hi = Math.max(hi, pos);
                }
            }
        if (lo == Double.MAX_VALUE || Double.isInfinite(lo) || Double.isInfinite(hi))
        {
            lo = 0;
            hi = 1;
        }
        logScale = logScale && lo > 0;
        double[] s = niceScale(lo, hi, withZero && !logScale ? 0 : lo);
        min = s[0];
        max = s[1];
        step = s[2];
        ValueScale axis = book.getChart().getPlotArea().getAxisGroup(0).getValueAxis().getValueScale();
        if (!axis.isAutoMin())
            min = axis.getMin();
        if (!axis.isAutoMax())
            max = axis.getMax();
        if (!axis.isAutoMajorUnit() && axis.getMajorUnit() > 0)
            step = axis.getMajorUnit();
        if (max <= min)
            max = min + step;
        if (logScale)
        {
            // a fixed minimum of 0 or less has no place on a log scale
            if (axis.isAutoMin() || min <= 0)
                min = Math.pow(10, Math.floor(Math.log10(lo)));
            if (axis.isAutoMax())
                max = Math.pow(10, Math.ceil(Math.log10(hi)));
            if (max <= min)
                max = min * 10;
        }
    }

    /**
     * A scale over lo to hi (and include) with a round step, about five steps: min, max, step.
     */
    private static double[] niceScale(double lo, double hi, double include)
    {
        lo = Math.min(lo, include);
        hi = Math.max(hi, include);
        if (hi == lo)
        {
            hi = lo + 1;
            if (lo != 0)
                lo = lo > 0 ? 0 : lo - 1;
        }
        double raw = (hi - lo) / 5;
        double mag = Math.pow(10, Math.floor(Math.log10(raw)));
        double norm = raw / mag;
        double step = (norm <= 1 ? 1 : norm <= 2 ? 2 : norm <= 5 ? 5 : 10) * mag;
        return new double[] { Math.floor(lo / step) * step, Math.ceil(hi / step) * step, step };
    }

    /**
     * The value of the grid line after v: a step further, or ten times v on a log scale.
     */
    private double nextTick(double v)
    {
        return logScale ? v * 10 : v + step;
    }

    private int valueToPos(double v, int from, int to)
    {
        if (logScale)
        {
            if (v <= 0)
                return from;
            return (int) Math.round(from + (to - from) * (Math.log10(v) - Math.log10(min)) / (Math.log10(max) - Math.log10(min)));
        }
        return scale(v, min, max, from, to);
    }

    private static int scale(double v, double lo, double hi, int from, int to)
    {
        if (hi == lo)
            return from;
        return (int) Math.round(from + (to - from) * (Math.max(lo, Math.min(hi, v)) - lo) / (hi - lo));
    }

    private String label(double v)
    {
        if (logScale)
            v = Math.abs(v);
        if (Math.abs(v) < step * 1e-9)
            v = 0;
        MatrixCell cell = new MatrixCell(v);
        LocaleInfo out = new LocaleInfo();
        book.formatValue(cell, null, out);
        String text = out.toString();
        return percent && stacked ? text + "%" : text;
    }
}
