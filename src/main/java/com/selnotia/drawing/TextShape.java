package com.selnotia.drawing;

import com.selnotia.core.Sheet2;
import com.selnotia.format.BodyProperties;
import com.selnotia.format.FontProperties;
import com.selnotia.paint.Fill;
import com.selnotia.paint.LineStyle;
import com.selnotia.shape.FillFormat;
import com.selnotia.util.NumberFormatter;

/**
 * A chart part with text, such as a title, a label or the frame of the chart: its text and
 * fonts, its number format, its fill and line, and its frame.
 */
public class TextShape
{
    /**
     * How the text is turned: 0 horizontal, 1 stacked, 2 up, 3 down, or an angle.
     */
    public static class TextFormat
    {
        private int rotation;

        public int getRotation()
        {
            return rotation;
        }

        public void setRotation(int rotation)
        {
            this.rotation = rotation;
        }
    }

    /** The number format of values shown in the part. */
    public NumberFormatter formatter;
    /** Whether the number format comes from the source cells. */
    public boolean sourceLinked = true;
    /** The number format code of values shown in the part, when one is given; else null. */
    public String formatCode;

    private String text;
    private short type;
    private TextShape owner;
    private Sheet2 formatSource;
    private final FillFormat format = new FillFormat();
    private final Frame frame = new Frame();
    private final BodyProperties bodyProperties = new BodyProperties();
    private final TextFormat textFormat = new TextFormat();
    private FontProperties defaultFont = new FontProperties();
    private FontProperties endFont;
    private boolean autoColor = true;
    private boolean layoutCached;

    public TextShape()
    {
        this.owner = this;
    }

    public TextShape(TextShape owner, short type)
    {
        this.owner = owner;
        this.type = type;
    }

    public String getText()
    {
        return text;
    }

    public void setText(String text)
    {
        this.text = text;
        layoutCached = false;
    }

    /**
     * The kind of part: 0 for a chart's own text.
     */
    public short getType()
    {
        return type;
    }

    public TextShape getOwner()
    {
        return owner;
    }

    /**
     * True when nothing of the part needs writing: its fill and line are the default ones, and,
     * when withText is set, its text and font too.
     */
    public boolean isDefault(boolean withText)
    {
        return format.isDefault() && (!withText || isDefaultText());
    }

    public boolean isDefaultText()
    {
        return text == null && defaultFont.compare(new FontProperties()) == 0;
    }

    public FillFormat getFormat()
    {
        return format;
    }

    public Fill getFillOptions()
    {
        return format.getFillProps();
    }

    public LineStyle getLineOptions()
    {
        return format.getLineFormat();
    }

    public Frame getFrame()
    {
        return frame;
    }

    public Layout.Builder getLayoutBuilder()
    {
        layoutCached = false;
        return new Layout.Builder(frame.getLayout());
    }

    public boolean isLayoutCached()
    {
        return layoutCached;
    }

    public void clearLayoutCache()
    {
        layoutCached = false;
    }

    public BodyProperties getBodyProperties()
    {
        return bodyProperties;
    }

    public TextFormat getTextFormat()
    {
        return textFormat;
    }

    /**
     * The text format, or null while the part's text is as its kind has it by default.
     */
    public TextFormat getTextProperties()
    {
        return textFormat.getRotation() != 0 || text != null ? textFormat : null;
    }

    public FontProperties getDefaultFont()
    {
        return defaultFont;
    }

    /**
     * The font of the paragraph's end, or null while none is set: the writer then writes the
     * default font where it differs from the 18 pt baseline the reader starts from.
     */
    public FontProperties getEndFont()
    {
        return endFont;
    }

    /**
     * Takes the font for the part's text.
     */
    public void applyFont(FontProperties font)
    {
        defaultFont = new FontProperties(font);
        autoColor = font.getColor() == null;
        layoutCached = false;
    }

    public boolean isAutoColor()
    {
        return autoColor;
    }

    public Sheet2 getFormatSource()
    {
        return formatSource;
    }

    public void setFormatSource(Sheet2 source)
    {
        this.formatSource = source;
    }

    /**
     * The part shows its values in format (a format of its book's table), not in that of the cells
     * they come from.
     */
    public void setNumberFormat(com.selnotia.util.FormatWriter format)
    {
        formatter = format != null ? new NumberFormatter(format) : null;
        formatCode = format != null ? format.toString() : null;
    }

    public boolean hasNoNumberFormat()
    {
        return formatter == null;
    }

    public void setSourceLinked(boolean linked)
    {
        this.sourceLinked = linked;
    }
}
