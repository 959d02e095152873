package com.selnotia.draw;

import com.selnotia.format.FontProperties;
import com.selnotia.util.CacheOwner;
import com.selnotia.util.TextBuffer;

import java.awt.Font;

/**
 * A font in use on a drawing surface, with the text it applies to, its foreground color and
 * whether drawing with it is enabled.
 */
public class GraphicsContext extends FontProperties
{
    /** Font flag: underlined. */
    public static final int FLAG_UNDERLINE = 1;
    /** Font flag: struck out. */
    public static final int FLAG_STRIKEOUT = 2;

    /** The text this context lays out. */
    public TextBuffer text;
    private CacheOwner cacheOwner;
    private RGBColor foreground = new RGBColor(0);
    private boolean enabled = true;
    private int updateCount;

    public GraphicsContext()
    {
    }

    /** A font of a book's font table, kept by the book it belongs to. */
    public GraphicsContext(com.selnotia.core.Sheet2 owner)
    {
        super(owner);
    }

    public static GraphicsContext create(CacheOwner owner, int size, boolean bold, boolean italic)
    {
        GraphicsContext context = new GraphicsContext();
        context.cacheOwner = owner;
        context.size = size;
        context.bold = bold;
        context.italic = italic;
        return context;
    }

    /** Starts from the settings of base, which a format's own are laid over. */
    public void setBase(GraphicsContext base)
    {
        if (base != null)
            copyFrom(base);
    }

    public CacheOwner getCacheOwner()
    {
        return cacheOwner;
    }

    /**
     * The font size in twentieths of a point.
     */
    public int getFontIndex()
    {
        return size;
    }

    /**
     * The java.awt.Font style bits: bold and italic.
     */
    public int getFontStyle()
    {
        return (bold ? Font.BOLD : 0) | (italic ? Font.ITALIC : 0);
    }

    /**
     * FLAG_UNDERLINE and FLAG_STRIKEOUT as they apply.
     */
    public int getFontFlags()
    {
        return (underline ? FLAG_UNDERLINE : 0) | (strikeout ? FLAG_STRIKEOUT : 0);
    }

    public RGBColor getForeground()
    {
        return foreground;
    }

    public void setForeground(RGBColor foreground)
    {
        this.foreground = foreground;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void enable()
    {
        enabled = true;
    }

    public void disable()
    {
        enabled = false;
    }

    /**
     * Records that the context changed, so cached measures of it are taken again.
     */
    public void update()
    {
        updateCount++;
    }

    public int getUpdateCount()
    {
        return updateCount;
    }

    /**
     * Back to a plain enabled 10 point font in the automatic color, with no text.
     */
    public void reset()
    {
        copyFrom(new FontProperties());
        text = null;
        foreground = new RGBColor(0);
        enabled = true;
        updateCount++;
    }
}
