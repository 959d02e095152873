package com.selnotia.print;

import java.awt.print.PrinterJob;

/**
 * Makes the printer that prints the pages of a page layout; a canvas is set up for the factory
 * it paints for (LayoutUtil.setup). The view hosts (ComponentBase) are printer factories.
 */
public interface PrinterFactory {
    PrintEngine createPrinter(PageLayout owner);

    PrintEngine createPrinter(PageLayout owner, PrinterJob job);

    /** The selection that printing saves and restores around the print dialog. */
    Selection getSelection();

    /** The index of the selected sheet, kept while the print dialog is shown. */
    interface Selection {
        int getIndex();

        void setIndex(int index);
    }
}
