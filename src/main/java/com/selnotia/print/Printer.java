package com.selnotia.print;

/**
 * A view that pages are shown on: it is given the layout of the pages and their setup (see
 * SheetFacade, which attaches a chart's page host to it).
 */
public interface Printer {
    void attach(PageLayout layout, PageSetup setup);
}
