package com.selnotia.chart;

import com.selnotia.draw.FontFormat;
import com.selnotia.draw.RGBColor;
import com.selnotia.drawing.DataLabel;
import com.selnotia.drawing.MarkerStyle;
import com.selnotia.drawing.TextShape;
import com.selnotia.enums.FillPreset;
import com.selnotia.enums.FillType;
import com.selnotia.enums.GradientFillBuilder;
import com.selnotia.format.ColorRecord;
import com.selnotia.format.FontProperties;
import com.selnotia.paint.Fill;
import com.selnotia.picture.GradientSettings;
import com.selnotia.picture.ShapeFillFormat;
import com.selnotia.shape.FillFormat;
import com.selnotia.util.ArrayUtil;

import java.awt.Color;

/**
 * The format of one part of a chart (the chart area, the plot, a title, the legend, an axis,
 * gridlines, a series, a point or its data label) as the chart API reads and sets it. It writes
 * into the part's own format in the chart model: its fill and line, its text (font, number
 * format, rotation), its data labels and its marker, whichever the part has.
 */
public class ChartFormatData
{
    /** Data label types by their single value: none, value, percent, category, both, size. */
    private static final short[] LABEL_FLAGS = { 0, 4, 8, 2, 10, 16 };

    /**
     * The fill of the part: automatic, none, solid, a pattern or a gradient.
     */
    public class FillView
    {
        private Fill fill()
        {
            return format.getFillProps();
        }

        public boolean isAuto()
        {
            return fill().isEmpty();
        }

        public void setAuto(boolean auto)
        {
            if (auto)
                fill().reset();
            else if (fill().isEmpty())
                fill().setColor(fill().getForeColor().getColor());
            changed();
        }

        public RGBColor getForeColor()
        {
            int rgb = fill().getForeColor().getColor();
            return new RGBColor(rgb, rgb);
        }

        public void setForeColor(RGBColor color)
        {
            fill().setForeColor(color.getPixel());
            changed();
        }

        public RGBColor getBackColor()
        {
            int rgb = fill().getBackColor().getColor();
            return new RGBColor(rgb, rgb);
        }

        public void setBackColor(RGBColor color)
        {
            fill().setBackColor(color.getPixel());
            changed();
        }

        public boolean isVisible()
        {
            return !fill().isNoFill();
        }

        public void setVisible(boolean visible)
        {
            if (!visible)
                fill().setNoFill();
            else if (fill().isNoFill())
                fill().setColor(fill().getForeColor().getColor());
            changed();
        }

        /**
         * The opacity, from 0 (clear) to 1.
         */
        public double getAlpha()
        {
            return fill().getOpacity();
        }

        public void setAlpha(double alpha)
        {
            fill().setTransparency((float) (1 - alpha));
            changed();
        }

        public boolean isSolid()
        {
            return fill().isSolid();
        }

        public void setSolid()
        {
            fill().setColor(fill().getForeColor().getColor());
            changed();
        }

        /**
         * A two-color gradient from the fore to the back color, in a shading style and variant.
         */
        public void setGradient(GradientSettings.Shape shape, short variant)
        {
            GradientFillBuilder builder = new GradientFillBuilder();
            builder.setFillType(FillType.Gradient);
            builder.setGradientStyle(ShapeFillFormat.toGradientStyle(shape));
            builder.setShadingVariant(ShapeFillFormat.toShadingVariant(Math.max(0, variant - 1) * 90));
            builder.setStartColor(new Color(fill().getForeColor().getColor()));
            builder.setEndColor(new Color(fill().getBackColor().getColor()));
            fill().setPreset(new FillPreset(builder.buildGradient()));
            changed();
        }
    }

    /**
     * The font of the part's text.
     */
    public class FontView
    {
        private FontProperties font()
        {
            return text.getDefaultFont();
        }

        public String getName()
        {
            return font().getFontName();
        }

        public void setName(String name)
        {
            font().setName(name);
            changed();
        }

        /**
         * The size in points.
         */
        public int getSize()
        {
            return font().getSize() / 20;
        }

        public void setSize(int points)
        {
            font().setSize((short) (points * 20));
            changed();
        }

        public boolean isItalic()
        {
            return font().isItalic();
        }

        public void setItalic(boolean italic)
        {
            font().setItalic(italic);
            changed();
        }

        public boolean isBold()
        {
            return font().isBold();
        }

        public void setBold(boolean bold)
        {
            font().setBold(bold);
            changed();
        }

        public FontFormat.Underline getUnderline()
        {
            return font().isUnderline() ? FontFormat.UNDERLINE_SINGLE : FontFormat.UNDERLINE_NONE;
        }

        public void setUnderline(FontFormat.Underline underline)
        {
            font().underline = underline.getCode() != 0;
            font().underlineStyle = underline.getCode();
            changed();
        }

        public RGBColor getColor()
        {
            ColorRecord c = font().getColor();
            int rgb = c == null ? 0 : c.getRgb();
            return new RGBColor(rgb, rgb);
        }

        public void setColor(RGBColor color)
        {
            font().setColor(new ColorRecord(color.getPixel(), -1));
            text.applyFont(font()); // a color of its own: no longer automatic
            changed();
        }

        public boolean isAutoScale()
        {
            return autoScale;
        }

        public void setAutoScale(boolean autoScale)
        {
            ChartFormatData.this.autoScale = autoScale;
        }
    }

    /**
     * The number format of the values the part shows: linked to the source cells, or a code.
     */
    public class NumberFormatView
    {
        public boolean isLinkedToSource()
        {
            return text.sourceLinked;
        }

        public void setLinkedToSource(boolean linked)
        {
            text.setSourceLinked(linked);
            changed();
        }

        public String getFormat()
        {
            return text.formatCode;
        }

        /** The part's number format, as a reader gives it (its code and the format the writers write). */
        public void setFormat(String code)
        {
            com.selnotia.util.FormatWriter format = null;
            if (code != null)
            {
                format = new com.selnotia.util.FormatWriter();
                format.applyPattern(null, new com.selnotia.util.TextBuffer(code), null, null);
            }
            text.setNumberFormat(format);
            text.setSourceLinked(code == null);
            changed();
        }
    }

    private final BookState book;
    private final FillFormat format;
    private final TextShape text;
    private final DataLabel label;
    private final MarkerStyle.Entry marker;
    private final LineFormat line;
    private final RGBColor markerForeground = new RGBColor(0, 0);
    private final RGBColor markerBackground = new RGBColor(0xFFFFFF, 0xFFFFFF);
    private RGBColor patternForeground = new RGBColor(0, 0);
    private boolean autoScale = true;
    private short orientation;

    /**
     * The format of a part: its fill and line; its text, data labels and marker where it has
     * them (else null).
     */
    public ChartFormatData(BookState book, FillFormat format, TextShape text, DataLabel label, MarkerStyle.Entry marker)
    {
        this.book = book;
        this.format = format;
        this.text = text != null ? text : new TextShape();
        this.label = label;
        this.marker = marker;
        this.line = new LineFormat(format.getLineFormat());
    }

    /**
     * The part this format writes into takes the settings of source, the format of another part
     * (a format of this same part has nothing to take): fill, line and shadow, font and text
     * rotation, data labels and marker where both parts have them.
     */
    public void copyFrom(ChartFormatData source)
    {
        if (source == null || source == this || source.format == format)
            return;
        if (format.getFillProps() != null && source.format.getFillProps() != null)
            format.getFillProps().copyFrom(source.format.getFillProps());
        if (format.getLineFormat() != null && source.format.getLineFormat() != null)
            format.getLineFormat().copyFrom(source.format.getLineFormat());
        format.setShadow(source.format.hasShadow());
        if (source.text.getDefaultFont() != null)
            text.applyFont(source.text.getDefaultFont());
        text.getTextFormat().setRotation(source.text.getTextFormat().getRotation());
        text.setSourceLinked(source.text.sourceLinked);
        orientation = source.orientation;
        copyLabelsFrom(source);
        if (marker != null && source.marker != null)
        {
            marker.setSize(source.marker.getSize());
            marker.setSymbol(source.marker.getSymbol());
            marker.setAutomatic(source.marker.isAutomatic()); // after the setters, which clear it
            marker.getFillProps().copyFrom(source.marker.getFillProps());
            marker.getLineFormat().copyFrom(source.marker.getLineFormat());
        }
        patternForeground = source.patternForeground;
        autoScale = source.autoScale;
        changed();
    }

    /** The data labels of the part take those of source. */
    public void copyLabelsFrom(ChartFormatData source)
    {
        if (label == null || source == null || source.label == null || source.label == label)
            return;
        DataLabel.LabelOptions to = label.getOptions(), from = source.label.getOptions();
        to.flags = from.flags;
        to.separator = from.separator;
        to.setPosition(from.getPosition());
        to.setAutoText(from.isAutoText());
        changed();
    }

    private void changed()
    {
        book.update(BookState.UPDATE_DRAWING);
    }

    private DataLabel.LabelOptions labels()
    {
        if (label == null)
            ArrayUtil.throwInvalidObjectType();
        return label.getOptions();
    }

    // ---- data labels

    public short getDataLabelPosition()
    {
        return label == null ? 0 : label.getOptions().getPosition();
    }

    public void setDataLabelPosition(short position)
    {
        if (position < 0 || position > 9)
            ArrayUtil.throwBadArgument();
        labels().setPosition(position);
        changed();
    }

    public String getDataLabelSeparator()
    {
        return label == null ? null : label.getOptions().separator;
    }

    public void setDataLabelSeparator(String separator)
    {
        labels().separator = separator;
        changed();
    }

    /**
     * The one type the labels show (0 none, 1 value, 2 percent, 3 category, 4 category and
     * percent, 5 bubble size); 0 when they show another mix.
     */
    public short getDataLabelType()
    {
        int flags = getDataLabelTypes();
        for (short i = 0; i < LABEL_FLAGS.length; i++)
            if (LABEL_FLAGS[i] == flags)
                return i;
        return 0;
    }

    public void setDataLabelType(short type)
    {
        if (type < 0 || type >= LABEL_FLAGS.length)
            ArrayUtil.throwBadArgument();
        setDataLabelTypes(LABEL_FLAGS[type]);
    }

    /**
     * What the labels show as flags: 1 series name, 2 category, 4 value, 8 percent, 16 size.
     */
    public int getDataLabelTypes()
    {
        return label == null ? 0 : label.getOptions().flags;
    }

    public void setDataLabelTypes(int types)
    {
        if ((types & ~0x1F) != 0)
            ArrayUtil.throwBadArgument();
        labels().flags = (short) types;
        changed();
    }

    // ---- markers

    private MarkerStyle.Entry marker()
    {
        if (marker == null)
            ArrayUtil.throwInvalidObjectType();
        return marker;
    }

    /** The marker's fill; white while it has none of its own. */
    public RGBColor getMarkerBackground()
    {
        if (marker == null || marker.getFillProps().isEmpty())
            return markerBackground;
        int rgb = marker.getFillProps().getForeColor().getColor();
        return new RGBColor(rgb, rgb);
    }

    public void setMarkerBackground(RGBColor color)
    {
        marker().getFillProps().setColor(color.getPixel());
        marker().setAutomatic(false);
        changed();
    }

    /** The marker's line; black while it has none of its own. */
    public RGBColor getMarkerForeground()
    {
        if (marker == null || marker.getLineFormat().isAutomatic())
            return markerForeground;
        return new LineFormat(marker.getLineFormat()).getColor();
    }

    public void setMarkerForeground(RGBColor color)
    {
        new LineFormat(marker().getLineFormat()).setColor(color);
        marker().setAutomatic(false);
        changed();
    }

    public int getMarkerSize()
    {
        return marker == null ? 0 : marker.getSize();
    }

    public void setMarkerSize(int size)
    {
        if (!Util.isValidMarkerSize(size))
            ArrayUtil.throwBadArgument();
        marker().setSize(size);
        changed();
    }

    public short getMarkerStyle()
    {
        return marker == null ? 0 : (short) marker.getSymbol();
    }

    public void setMarkerStyle(short style)
    {
        if (style < 0 || style > 11)
            ArrayUtil.throwBadArgument();
        marker().setSymbol(style);
        changed();
    }

    public boolean isMarkerAuto()
    {
        return marker == null || marker.isAutomatic();
    }

    public void setMarkerAuto(boolean auto)
    {
        marker().setAutomatic(auto);
        changed();
    }

    // ---- fill, line and text

    public FillView getFill()
    {
        return new FillView();
    }

    public LineFormat getLine()
    {
        return line;
    }

    public FontView getFont()
    {
        return new FontView();
    }

    public NumberFormatView getNumberFormat()
    {
        return new NumberFormatView();
    }

    public TextShape.TextFormat getTextProperties()
    {
        return text.getTextFormat();
    }

    public boolean isFillShadow()
    {
        return format.hasShadow();
    }

    public void setFillShadow(boolean shadow)
    {
        format.setShadow(shadow);
        changed();
    }

    public boolean isValueFormatLinkedToDataSource()
    {
        return text.sourceLinked;
    }

    public void setValueFormatLinkedToDataSource(boolean linked)
    {
        text.setSourceLinked(linked);
        changed();
    }

    /**
     * A pattern fill (1 to 18) in the pattern foreground over the fill's back color.
     */
    public void setPattern(short pattern)
    {
        if (pattern < 0 || pattern > 18)
            ArrayUtil.throwBadArgument();
        Fill fill = format.getFillProps();
        fill.setPattern(pattern, patternForeground.getPixel(), fill.getBackColor().getColor());
        changed();
    }

    public RGBColor getPatternForeground()
    {
        return patternForeground;
    }

    public void setPatternForeground(RGBColor color)
    {
        patternForeground = color;
        Fill fill = format.getFillProps();
        if (fill.isPattern())
            fill.setPattern(fill.getPattern(), color.getPixel(), fill.getBackColor().getColor());
        changed();
    }

    public void setFontSizeInPoints(double points)
    {
        text.getDefaultFont().setSize((short) Math.round(points * 20));
        changed();
    }

    /**
     * How the text is turned: 0 horizontal, 1 stacked, 2 up, 3 down.
     */
    public int getOrientation()
    {
        return orientation;
    }

    public void setOrientation(short orientation)
    {
        if (orientation < 0 || orientation > 3)
            ArrayUtil.throwBadArgument();
        this.orientation = orientation;
        text.getTextFormat().setRotation(orientation == 2 ? 90 : orientation == 3 ? -90 : 0);
        changed();
    }
}
