package com.selnotia.drawing;

/**
 * The page setup of a chart sheet as a reader sets it.
 */
public class ChartPrintSettings extends PageSetup
{
    public void setLeftMargin(double m)
    {
        this.leftMargin = m;
    }

    public void setRightMargin(double m)
    {
        this.rightMargin = m;
    }

    public void setTopMargin(double m)
    {
        this.topMargin = m;
    }

    public void setBottomMargin(double m)
    {
        this.bottomMargin = m;
    }

    public void setHeaderMargin(double m)
    {
        this.headerMargin = m;
    }

    public void setFooterMargin(double m)
    {
        this.footerMargin = m;
    }

    public void setPaperSize(short paperSize)
    {
        this.paperSize = paperSize;
    }

    public void setLandscape(boolean landscape)
    {
        this.landscape = landscape;
    }

    public void setBlackAndWhite(boolean b)
    {
        this.blackAndWhite = b;
    }

    public void setFirstPageNumber(int n)
    {
        this.firstPageNumber = n;
    }

    public void setUseFirstPageNumber(boolean b)
    {
        this.useFirstPageNumber = b;
    }

    public void setCopies(int copies)
    {
        this.copies = copies;
    }
}
