package com.selnotia.print;

/**
 * A view that can show the pages of a page layout (a print preview); see WorkbookPanel.getHost.
 */
public interface PrintHost extends Toolkit {
    void attach(PageLayout layout, PageSetup setup);
}
