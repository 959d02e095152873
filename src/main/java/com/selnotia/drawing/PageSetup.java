package com.selnotia.drawing;

/**
 * The page setup of a chart sheet: margins in inches, paper, orientation, first page number, copies and print resolution.
 */
public class PageSetup
{
    protected double leftMargin = 0.7;
    protected double rightMargin = 0.7;
    protected double topMargin = 0.75;
    protected double bottomMargin = 0.75;
    protected double headerMargin = 0.3;
    protected double footerMargin = 0.3;
    protected short paperSize = DEFAULT_PAPER_SIZE;
    protected boolean landscape = true;
    protected boolean blackAndWhite;
    protected int firstPageNumber = 1;
    public boolean useFirstPageNumber;
    protected int copies = 1;
    public short horizontalDpi;
    public short verticalDpi;

    public double getLeftMargin()
    {
        return leftMargin;
    }

    public double getRightMargin()
    {
        return rightMargin;
    }

    public double getTopMargin()
    {
        return topMargin;
    }

    public double getBottomMargin()
    {
        return bottomMargin;
    }

    public double getHeaderMargin()
    {
        return headerMargin;
    }

    public double getFooterMargin()
    {
        return footerMargin;
    }

    public short getPaperSize()
    {
        return paperSize;
    }

    public boolean isLandscape()
    {
        return landscape;
    }

    public boolean isBlackAndWhite()
    {
        return blackAndWhite;
    }

    public int getFirstPageNumber()
    {
        return firstPageNumber;
    }

    public int getCopies()
    {
        return copies;
    }

    public static final short DEFAULT_PAPER_SIZE = 1;

    public boolean isAutoFirstPageNumber()
    {
        return !useFirstPageNumber;
    }
}
