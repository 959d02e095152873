package com.selnotia.draw;

import com.selnotia.format.ColorRecord;
import com.selnotia.format.FontProperties;

/**
 * A font of a cell format, with its underline kind, emphasis and fill pattern.
 */
public class FontFormat extends FontProperties
{
    /**
     * A kind of underline, by its code: 0 none, 1 single, 2 double, 33 single accounting, 34
     * double accounting.
     */
    public static class Underline
    {
        private final short code;

        public Underline(short code)
        {
            this.code = code;
        }

        public short getCode()
        {
            return code;
        }
    }

    public static final Underline UNDERLINE_NONE = new Underline((short) 0);
    public static final Underline UNDERLINE_SINGLE = new Underline((short) 1);
    public static final Underline UNDERLINE_DOUBLE = new Underline((short) 2);

    private Underline underlineKind = UNDERLINE_NONE;
    private boolean emphasis;
    private FillPattern pattern;

    public FontFormat()
    {
    }

    public FontFormat(FontProperties source)
    {
        super(source);
        underlineKind = underline ? new Underline((short) Math.max(1, underlineStyle)) : UNDERLINE_NONE;
    }

    public Underline getUnderline()
    {
        return underlineKind;
    }

    public void setUnderline(Underline kind)
    {
        this.underlineKind = kind;
        this.underlineStyle = kind.getCode();
        this.underline = kind.getCode() != 0;
    }

    public void setStrikeout(boolean strikeout)
    {
        this.strikeout = strikeout;
    }

    public void setOutline(boolean outline)
    {
        this.outline = outline;
    }

    public boolean isEmphasis()
    {
        return emphasis;
    }

    public void setEmphasis(boolean emphasis)
    {
        this.emphasis = emphasis;
    }

    public void setSize(int size)
    {
        this.size = size;
    }

    public void setColor(RGBColor color)
    {
        setColor(new ColorRecord(color.getIndex()));
    }

    private final java.util.HashSet<Short> given = new java.util.HashSet<Short>();

    /** Whether the font gives the property of key itself (as its record marked it). */
    public boolean isSet(PropertyKeys.Key key)
    {
        return given.contains(key.getId());
    }

    /** The font gives the property of key itself. */
    public void mark(PropertyKeys.Key key)
    {
        given.add(key.getId());
    }

    public FillPattern getPattern()
    {
        return pattern;
    }

    public void setPattern(FillPattern pattern)
    {
        this.pattern = pattern;
    }
}
