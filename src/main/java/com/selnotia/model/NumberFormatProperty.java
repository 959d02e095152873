package com.selnotia.model;

import com.selnotia.chart.FormatContext;
import com.selnotia.util.AbortException;
import com.selnotia.util.DefaultErrorType;
import com.selnotia.util.FormatWriter;
import com.selnotia.util.TextBuffer;

/**
 * The number format of a chart part, given as a format code (setText) or as a format
 * (setFormat). TEXT_FLAG and FORMAT_FLAG record which of the two was set.
 */
public abstract class NumberFormatProperty extends Property
{
    public static final Key TEXT_FLAG = new Key();
    public static final Key FORMAT_FLAG = new Key();

    private String text;
    private FormatWriter format;

    protected NumberFormatProperty(FormatContext context)
    {
        super(context);
    }

    @Override
    public void initDefaults()
    {
        super.initDefaults();
        text = null;
        format = null;
    }

    public String getText()
    {
        return text;
    }

    /**
     * Takes a format code; a code the format engine can't read is refused.
     */
    public void setText(String code) throws AbortException
    {
        FormatWriter parsed = new FormatWriter();
        if (code != null && !parsed.applyPattern(null, new TextBuffer(code), null, null))
            throw new AbortException();
        text = code;
        format = code == null ? null : parsed;
        setFlag(TEXT_FLAG, true);
    }

    public FormatWriter getFormat()
    {
        return format;
    }

    public void setFormat(FormatWriter format)
    {
        this.format = format;
        this.text = format == null ? null : format.toString();
        setFlag(FORMAT_FLAG, true);
    }

    /**
     * Gives target this property's format code.
     */
    public void applyFormat(FormatWriter target)
    {
        if (format == null)
            target.clear();
        else
            target.applyPattern(null, new TextBuffer(format.toString()), null, null);
    }

    @Override
    public void validateKey(Key key) throws DefaultErrorType
    {
        if (key != TEXT_FLAG && key != FORMAT_FLAG)
            throw new DefaultErrorType();
    }
}
