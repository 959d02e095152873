package com.selnotia.print;

import java.awt.print.PrinterJob;

/**
 * A book as its printing sees it (see PrintController): its sheets in order, each of which makes
 * its own printout, and the lock held while they are printed.
 */
public interface Book {
    /** Brings the sheets up to date before they are printed. */
    void prepareSheets();

    /** The index of the first sheet, or -1. */
    int firstSheetIndex();

    /** The index of the sheet after index, or -1. */
    int nextSheetIndex(int index);

    Sheet getSheet(int index);

    void lock();

    void unlock();

    /** A sheet of the book. */
    interface Sheet {
        /** The printout of the sheet, or null when it prints nothing. */
        PrintReport createReport(PageSetup pageSetup, boolean headless, PrinterJob job, PrintController controller);
    }
}
