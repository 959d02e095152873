package com.selnotia.chart;

/**
 * How a chart fills a printed page: scaled to the page, or at its own size, centered.
 */
public class PageSettings
{
    private boolean fitToPage = true;

    public boolean isFitToPage()
    {
        return fitToPage;
    }

    public void setFitToPage(boolean fitToPage)
    {
        this.fitToPage = fitToPage;
    }
}
