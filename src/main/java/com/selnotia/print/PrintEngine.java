package com.selnotia.print;

import com.selnotia.draw.LayoutUtil;
import com.selnotia.output.PrintResult;
import com.selnotia.util.AbstractArray;
import com.selnotia.util.CacheOwner;
import com.selnotia.util.FormatException;
import com.selnotia.util.XlsException;

import javax.print.attribute.PrintRequestAttributeSet;

/**
 * Common print properties and methods of the printer implementations.
 */
public abstract class PrintEngine extends AbstractArray implements PrintResult {

    /**
     * Page layout being printed.
     */
    protected PageLayout owner;

    /**
     * Output canvas.
     */
    protected LayoutUtil canvas;

    /**
     * Factory that created this printer.
     */
    protected PrinterFactory printerFactory;

    /**
     * Resource cache owner.
     */
    protected CacheOwner context;

    /**
     * First page to print, -1 until set.
     */
    protected int firstPage = -1;

    /**
     * Number of pages to print, -1 until counted.
     */
    protected int pageCount = -1;

    /**
     * Pages wide of the layout, at least 1 once the defaults are applied.
     */
    protected int rowsPerPage = -1;

    /**
     * -1 until set.
     */
    protected int columnsPerPage = -1;

    /**
     * -1 until set.
     */
    protected int pageLimit = -1;

    /**
     * Constructor. Just record our parameters.
     */
    public PrintEngine ( PageLayout owner, PrinterFactory printerFactory, CacheOwner context ) {
        this.owner = owner;
        this.printerFactory = printerFactory;
        this.context = context;
    }

    /**
     * Print with the given attributes.
     */
    public abstract void print2(boolean prompt, boolean async, PrintRequestAttributeSet attributes)
            throws XlsException;

    /**
     * Handle exceptional situations.
     *
     * @param e Exception instance that the function needs to specifically handle.
     */
    protected abstract void handleError ( Throwable e ) throws FormatException;

    /**
     * Determine how many pages the report will produce.
     *
     * @return Number of pages the report will produce.
     */
    protected abstract int countPages ();

    /**
     * Sets the layout values that are still negative to the given defaults,
     * checks the margins and counts the pages.
     */
    protected void applyDefaults (
            double defaultPageHeight,
            double defaultPageWidth,
            double defaultLeftMargin,
            double defaultTopMargin,
            double defaultRightMargin,
            double defaultBottomMargin,
            int defaultLastPage,
            int defaultFirstPage,
            int defaultPagesWide,
            int defaultOrientation ) throws XlsException {
        boolean isDefined = owner.isValid();

        if ( owner.getPageHeight() < 0.0 ) {
            owner.setPageHeight( defaultPageHeight );
        }

        if ( owner.getPageWidth() < 0.0 ) {
            owner.setPageWidth( defaultPageWidth );
        }

        if ( owner.getLeftMargin() < 0.0 ) {
            owner.setLeftMargin( defaultLeftMargin );
        }

        if ( owner.getTopMargin() < 0.0 ) {
            owner.setTopMargin( defaultTopMargin );
        }

        if ( owner.getRightMargin() < 0.0 ) {
            owner.setRightMargin( defaultRightMargin );
        }

        if ( owner.getBottomMargin() < 0.0 ) {
            owner.setBottomMargin( defaultBottomMargin );
        }

        if ( owner.getLastPage() < 0 ) {
            owner.setLastPage( defaultLastPage );
        }

        if ( owner.getFirstPage() < 0 ) {
            owner.setFirstPage( defaultFirstPage );
        }

        if ( owner.getPagesWide() < 0 ) {
            owner.setPagesWide( defaultPagesWide );
        }

        if ( owner.getOrientation() < 0 ) {
            owner.setOrientation( defaultOrientation );
        }

        // Report simple margin problems like an "error"
        if ( owner.getLeftMargin() + owner.getRightMargin() >= owner.getPageHeight() ||
                owner.getTopMargin() + owner.getBottomMargin() >= owner.getPageWidth() ) {
            handleError( new FormatException( FormatException.INVALID_VALUE ) );
        }

        try {
            // Count the pages in the report.
            pageCount = countPages();
        } catch ( Throwable e ) {
            handleError( e );
        }

        // If there are no pages to print, report an error.
        if ( pageCount <= 0 ) {
            handleError( new FormatException( FormatException.OUT_OF_RANGE ) );
        }

        rowsPerPage = owner.getPagesWide();

        if ( rowsPerPage <= 0 ) {
            rowsPerPage = 1;
        }

        // Clear the valid flag again if it was set during this call
        if ( !isDefined && owner.isValid() ) {
            owner.setValid( false );
        }
    }
}
