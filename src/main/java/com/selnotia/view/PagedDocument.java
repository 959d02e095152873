package com.selnotia.view;

import com.selnotia.biff.PrintInfo;

/**
 * A document printed as pages, such as one sheet (PagePrinter). paginate lays the pages out on a
 * device, and has to run before getPageCount and printPage.
 */
public interface PagedDocument {
    void paginate(PrintDevice device);

    int getPageCount();

    /**
     * Draws the page at pageIndex among this document's pages; absPageNumber is its number among
     * all the pages printed.
     */
    int printPage(PrintDevice device, int pageIndex, int absPageNumber);

    /** The page setup of the document: margins, orientation, paper. */
    PrintInfo getPrintInfo();
}
