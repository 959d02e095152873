package com.selnotia.draw;

/**
 * Measures text for a drawing surface: layoutText picks the font of a run, and the width queries
 * then use it.
 */
public abstract class TextBase
{
    protected final LayoutUtil surface;

    /** The text laid out last, and the run of it: from begin, length characters. */
    protected GraphicsContext graphics;
    protected int begin;
    protected int length;

    /** The metrics of the font of the last run, in pixels. */
    protected int ascent;
    protected int descent;
    protected int lineHeight;

    protected TextBase(LayoutUtil surface)
    {
        this.surface = surface;
    }

    /** Forgets the metrics of the last run, before a new run is laid out. */
    protected void clearLayout()
    {
        ascent = 0;
        descent = 0;
        lineHeight = 0;
    }

    public LayoutUtil getSurface()
    {
        return surface;
    }

    /**
     * Takes the font for length characters of g's text from begin; info, when not null, gives
     * the font to use instead.
     */
    public abstract void layoutText(GraphicsContext g, LayoutUtil info, int begin, int length);

    public abstract int charsWidth(char[] text, int begin, int length);

    public abstract int charWidth(char ch);

    public abstract boolean isFontReady();
}
