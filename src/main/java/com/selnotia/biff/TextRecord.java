package com.selnotia.biff;

/**
 * The text box of a drawing object (the TXO record): how its text is aligned across (1 left, 2
 * centre, 3 right, 4 justified) and down (1 top, 2 centre, 3 bottom), how it is turned (0 none,
 * 1 stacked, 2 up, 3 down), and which part of the object it fills.
 */
public class TextRecord
{
    /** Where the record's text box was written in the drawing stream, -1 before. */
    public long offset = -1;
    /** The text and its formatting runs. */
    public com.selnotia.format.TextBody body = new com.selnotia.format.TextBody();
    /** The text can't be edited while the sheet is protected. */
    public boolean locked = true;

    /** The text of the record as a text body (its characters and runs). */
    public com.selnotia.format.TextBody getTextObject()
    {
        return body;
    }

    private short horizontalAlignment = 1;
    private short verticalAlignment = 1;
    private short orientation;
    private DoubleRect.Box bounds = DoubleRect.fullBounds;

    /**
     * The alignment across (which 0) or down (which 1).
     */
    public short getAlignment(int which)
    {
        return which == 0 ? horizontalAlignment : verticalAlignment;
    }

    public void setAlignment(int which, short alignment)
    {
        if (which == 0)
            horizontalAlignment = alignment;
        else
            verticalAlignment = alignment;
    }

    public short getOrientation()
    {
        return orientation;
    }

    public void setOrientation(short orientation)
    {
        this.orientation = orientation;
    }

    /** The formatting runs of the text, which fonts are laid over ranges of characters through. */
    public class Links
    {
        /** Gives the characters from start to stop the font; the text after them keeps its own. */
        public void addFormat(com.selnotia.format.FontProperties font, int start, int stop)
        {
            if (body.getFormatRuns() == null)
                body.setParagraphMarks(new com.selnotia.format.ParagraphMarks());
            body.getFormatRuns().addRun(font, start, stop - start, body.getText().length());
        }
    }

    public Links getLinks()
    {
        return new Links();
    }

    /** The options of the text box's format, as its record keeps them (1: the text was set through the API). */
    private int formatFlags;

    /** The format of the text box: its option flags. */
    public class Format
    {
        public int getFlags()
        {
            return formatFlags;
        }

        public void setFlags(int flags)
        {
            formatFlags = flags;
        }
    }

    public Format getFormat()
    {
        return new Format();
    }

    public DoubleRect.Box getBounds()
    {
        return bounds;
    }

    /**
     * The part of the object the text fills, such as all of it (DoubleRect.fullBounds).
     */
    public void setBounds(DoubleRect.Box bounds)
    {
        this.bounds = bounds;
    }

    /** Takes the alignments, orientation, bounds and lock of from, a copied object's box. */
    public void copySettings(TextRecord from)
    {
        horizontalAlignment = from.horizontalAlignment;
        verticalAlignment = from.verticalAlignment;
        orientation = from.orientation;
        bounds = from.bounds;
        locked = from.locked;
    }
}
