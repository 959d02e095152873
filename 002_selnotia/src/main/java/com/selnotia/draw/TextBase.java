package com.selnotia.draw;

/**
 * Measures text for a drawing surface: layoutText picks the font of a run, and the width queries
 * then use it.
 */
public abstract class TextBase
{
    protected final LayoutUtil surface;

    protected TextBase(LayoutUtil surface)
    {
        this.surface = surface;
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
