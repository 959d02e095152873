package com.selnotia.print;

/**
 * A view that can show the pages of a page layout (a print preview) and host widgets; see
 * WorkbookPanel.getHost.
 */
public interface PrintHost extends Printer, Toolkit {
}
