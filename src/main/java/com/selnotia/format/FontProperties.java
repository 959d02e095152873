package com.selnotia.format;

import com.selnotia.core.Sheet2;

/**
 * A font: face name, size in twentieths of a point, styles, color and character set. A new font
 * is 10 point Arial with no styles, in the automatic color.
 */
public class FontProperties
{
    public static final String DEFAULT_NAME = "Arial";
    public static final int DEFAULT_SIZE = 200;

    public String name = DEFAULT_NAME;
    /** The size in twentieths of a point: 200 is 10 point. */
    public int size = DEFAULT_SIZE;
    public boolean bold;
    public boolean italic;
    public boolean underline;
    /** The kind of underline: 0 none, 1 single, 2 double, 3 single accounting, 4 double accounting. */
    public int underlineStyle;
    public boolean strikeout;
    public boolean outline;
    public boolean shadow;
    public boolean subscript;
    public boolean superscript;
    public int charset = 1;
    private ColorRecord color;
    private boolean inherited;
    private int legacyNewIndex = -1;
    private Sheet2 owner;

    public FontProperties()
    {
    }

    /**
     * A default font for the book state owner, which may be null.
     */
    public FontProperties(Sheet2 owner)
    {
        this.owner = owner;
    }

    public FontProperties(FontProperties source)
    {
        copyFrom(source);
    }

    /**
     * A font of the given face and size scaled by zoom percent.
     */
    public FontProperties(int zoom, String name, int size, boolean bold, boolean italic)
    {
        set(size * zoom / 100, name, bold, italic);
    }

    public static FontProperties create(Sheet2 owner, int size, boolean bold, boolean italic)
    {
        FontProperties font = new FontProperties(owner);
        font.size = size;
        font.bold = bold;
        font.italic = italic;
        return font;
    }

    public void set(int size, String name, boolean bold, boolean italic)
    {
        this.size = size;
        this.name = name;
        this.bold = bold;
        this.italic = italic;
    }

    /** Takes over the looks of font (a display font included): as copyFrom. */
    public void setFont(FontProperties font)
    {
        copyFrom(font);
    }

    public void copyFrom(FontProperties source)
    {
        this.name = source.name;
        this.size = source.size;
        this.bold = source.bold;
        this.italic = source.italic;
        this.underline = source.underline;
        this.underlineStyle = source.underlineStyle;
        this.strikeout = source.strikeout;
        this.outline = source.outline;
        this.shadow = source.shadow;
        this.subscript = source.subscript;
        this.superscript = source.superscript;
        this.charset = source.charset;
        this.color = source.color;
        this.inherited = source.inherited;
        this.owner = source.owner;
    }

    /**
     * 0 when both fonts look the same, 1 otherwise.
     */
    public int compare(FontProperties other)
    {
        boolean same = other != null && name.equals(other.name) && size == other.size && bold == other.bold
            && italic == other.italic && underline == other.underline && underlineStyle == other.underlineStyle
            && strikeout == other.strikeout && outline == other.outline && shadow == other.shadow
            && subscript == other.subscript && superscript == other.superscript && charset == other.charset
            && getColorIndex() == other.getColorIndex() && (color == null ? 0 : color.getRgb()) == (other.color == null ? 0 : other.color.getRgb());
        return same ? 0 : 1;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof FontProperties && compare((FontProperties) o) == 0;
    }

    @Override
    public int hashCode()
    {
        return name.hashCode() * 31 + size * 7 + (bold ? 1 : 0) + (italic ? 2 : 0) + (underline ? 4 : 0);
    }

    private int getColorIndex()
    {
        return color == null ? -1 : color.getIndex();
    }

    /** An editable copy of the font, for the runs of a header or footer text. */
    public FontProperties clone(com.selnotia.util.CopyInfo info)
    {
        return new com.selnotia.draw.FontFormat(this);
    }

    public Sheet2 getOwner()
    {
        return owner;
    }

    public String getFontName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public int getSize()
    {
        return size;
    }

    public void setSize(short size)
    {
        this.size = size;
    }

    public boolean isBold()
    {
        return bold;
    }

    public void setBold(boolean bold)
    {
        this.bold = bold;
    }

    public boolean isItalic()
    {
        return italic;
    }

    public void setItalic(boolean italic)
    {
        this.italic = italic;
    }

    public boolean isUnderline()
    {
        return underline;
    }

    public boolean isStrikeout()
    {
        return strikeout;
    }

    public boolean isOutline()
    {
        return outline;
    }

    public boolean isShadow()
    {
        return shadow;
    }

    /** The face of the font (as setName). */
    public void setFace(String name)
    {
        setName(name);
    }

    /** The name of the font's face (as setName). */
    public void setTypeface(String name)
    {
        setName(name);
    }

    public void setCharset(int charset)
    {
        this.charset = charset;
    }

    public int getCharset()
    {
        return charset;
    }

    public ColorRecord getColor()
    {
        return color;
    }

    public void setColor(ColorRecord color)
    {
        this.color = color;
    }

    /**
     * An inherited font takes the values it does not set from the font of its parent.
     */
    public boolean isInherited()
    {
        return inherited;
    }

    public void setInherited(boolean inherited)
    {
        this.inherited = inherited;
    }

    /**
     * The index this font gets in a book that it is copied into; -1 until one is given.
     */
    public int getLegacyNewIndex()
    {
        return legacyNewIndex;
    }

    public void setLegacyNewIndex(int index)
    {
        this.legacyNewIndex = index;
    }

    public boolean isUnusedIndexFlag()
    {
        return legacyNewIndex == -1;
    }
}
