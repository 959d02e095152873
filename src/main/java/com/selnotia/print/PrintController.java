package com.selnotia.print;

import com.selnotia.draw.LayoutUtil;
import com.selnotia.util.AbstractArray;
import com.selnotia.util.FormatException;
import com.selnotia.util.XlsException;

import java.awt.print.PrinterJob;

import javax.print.attribute.PrintRequestAttributeSet;

/**
 * Root container for the print reports of a book's sheets.
 */
public abstract class PrintController extends AbstractArray implements renderer, PageLayout {

    /**
     * Printer the print call is delegated to.
     */
    private PrintEngine printer;

    /**
     * Book whose sheets are printed.
     */
    private Book book;

    /**
     * Print reports indexed by sheet index.
     * The array is expanded as needed.
     */
    PrintReport[] components = new PrintReport[8];

    /**
     * Page setup the layout values are read from and written to.
     */
    protected PageSetup pageSetup;

    /**
     * Valid flag as last set through setValid().
     */
    private boolean valid;

    /**
     * Last index, -1 until set.
     */
    private int lastIndex;

    /**
     * Current index, -1 until set.
     */
    private int currentIndex;

    /**
     * Constructor. Creates a print report for each sheet.
     *
     * @param printerFactory Factory that creates the printer.
     * @param book           Book whose sheets are printed.
     * @param pageSetup      Page setup holding the layout values.
     * @param headless       If true the printer is created without the printer job.
     * @param job            Printer job.
     */

    public PrintController ( PrinterFactory printerFactory, Book book, PageSetup pageSetup,
                             boolean headless, PrinterJob job ) {
        if ( headless ) {
            this.printer = printerFactory.createPrinter( this );
        } else {
            this.printer = printerFactory.createPrinter( this, job );
        }

        // Loop through sheets, generating a report for each one
        this.book = book;
        PrintReport report;
        this.book.prepareSheets();

        for ( int index = book.firstSheetIndex(); index >= 0; index = book.nextSheetIndex( index ) ) {
            report = book.getSheet( index ).createReport( pageSetup, headless, job, this );
            if ( report != null ) {
                setComponent( index, report );
            }
        }

        currentIndex = -1;
        lastIndex = -1;
        this.pageSetup = pageSetup;
    }

    /**
     * Begins an update on the book.
     */
    public void beginUpdate () {
        book.lock();
    }

    /**
     * Ends an update on the book.
     */
    public void endUpdate () {
        book.unlock();
    }

    /**
     * Set the current index.
     *
     * @param index The current index.
     */
    public void setCurrentIndex ( int index ) {
        currentIndex = index;
    }

    /**
     * Set the last index.
     *
     * @param index The last index.
     */
    public void setLastIndex ( int index ) {
        lastIndex = index;
    }

    /**
     * Get the current index.
     *
     * @return The current index.
     */
    public int getCurrentIndex () {
        return currentIndex;
    }

    /**
     * Get the last index.
     *
     * @return The last index.
     */
    public int getLastIndex () {
        return lastIndex;
    }

    /**
     * Scale a length given in points, rounded to the nearest integer.
     *
     * @param length The length to be scaled.
     * @param scale  The scale.
     * @return The scaled length.
     */
    public static final int scaleLength ( int length, double scale ) {
        return ( int ) ( ( length * scale ) / 72d + 0.5 );
    }

    /**
     * Scale the canvas width, rounded to the nearest integer.
     *
     * @param rc    Canvas whose width is to be scaled.
     * @param scale The scale.
     * @return The resulting dimension.
     */
    public static final int scaleWidth ( LayoutUtil rc, double scale ) {
        return scaleLength( rc.getWidth(), scale );
    }

    /**
     * Scale the canvas height, rounded to the nearest integer.
     *
     * @param rc    Canvas whose height is to be scaled.
     * @param scale The scale.
     * @return The resulting dimension.
     */
    public static final int scaleHeight ( LayoutUtil rc, double scale ) {
        return scaleLength( rc.getHeight(), scale );
    }

    /**
     * Multiply the canvas width by the scale, rounded to the nearest integer.
     *
     * @param rc    Canvas whose width is to be scaled.
     * @param scale The scale.
     * @return The resulting dimension.
     */
    public static final int convertWidth ( LayoutUtil rc, double scale ) {
        return ( int ) ( rc.getWidth() * scale + 0.5 );
    }

    /**
     * Multiply the canvas height by the scale, rounded to the nearest integer.
     *
     * @param rc    Canvas whose height is to be scaled.
     * @param scale The scale.
     * @return The resulting dimension.
     */
    public static final int convertHeight ( LayoutUtil rc, double scale ) {
        return ( int ) ( rc.getHeight() * scale + 0.5 );
    }

    /**
     * Convert inches to points.
     *
     * @param inches Number of inches.
     * @return Number of points.
     */
    public static final double inchesToPoints ( double inches ) {
        return inches * 72d;
    }

    /**
     * Convert points to inches.
     *
     * @param points Number of points.
     * @return Number of inches.
     */
    public static final double pointsToInches ( double points ) {
        return points / 72d;
    }

    /**
     * Convert twips to points.
     *
     * @param twips Number of twips.
     * @return Number of points.
     */
    public static final double twipsToPoints ( double twips ) {
        return twips / 20d;
    }

    /**
     * Convert points to twips.
     *
     * @param points Number of points.
     * @return Number of twips.
     */
    public static final int pointsToTwips ( double points ) {
        return ( int ) ( points * 20d + 0.5 );
    }

    /**
     * Set the bottom margin in points.
     *
     * @param bottomMargin Bottom margin.
     */
    public void setBottomMargin ( double bottomMargin ) {
        beginUpdate();
        pageSetup.setBottomMargin( pointsToInches( bottomMargin ) );
        endUpdate();
    }

    /**
     * Get the bottom margin in points.
     *
     * @return Bottom margin.
     */
    public double getBottomMargin () {
        double bottomMarginPt = -1.0;
        beginUpdate();
        bottomMarginPt = inchesToPoints( pageSetup.commit() );
        endUpdate();
        return bottomMarginPt;
    }

    /**
     * Set the left margin in points.
     *
     * @param leftMargin Left margin.
     */
    public void setLeftMargin ( double leftMargin ) {
        beginUpdate();
        pageSetup.setLeftMargin( pointsToInches( leftMargin ) );
        endUpdate();
    }

    /**
     * Get the left margin in points.
     *
     * @return Left margin.
     */
    public double getLeftMargin () {
        double leftMarginPt = -1.0;
        beginUpdate();
        leftMarginPt = inchesToPoints( pageSetup.getLeftMargin() );
        endUpdate();
        return leftMarginPt;
    }

    /**
     * Set the number of pages wide.
     *
     * @param pagesWide Number of pages wide.
     */
    public void setPagesWide ( int pagesWide ) {
        beginUpdate();
        pageSetup.setPagesWide( pagesWide );
        endUpdate();
    }

    /**
     * Get the number of pages wide.
     *
     * @return Number of pages wide.
     */
    public int getPagesWide () {
        int wide;
        beginUpdate();
        wide = pageSetup.getPagesWide();
        endUpdate();
        return wide;
    }

    /**
     * Set the orientation.
     *
     * @param orientation 1 = Landscape, any other value = Portrait
     */
    public void setOrientation ( int orientation ) {
        beginUpdate();
        pageSetup.setLandscape( orientation == 1 );
        endUpdate();
    }

    /**
     * Get the document's layout orientation as:
     * 0 = Portrait
     * 1 = Landscape
     *
     * @return Layout's orientation.
     */
    public int getOrientation () {
        beginUpdate();
        int nOrientation = pageSetup.isLandscape() ? 1 : 0;
        endUpdate();
        return nOrientation;
    }

    /**
     * Set the valid flag; the page setup's layout valid flag gets the opposite value.
     *
     * @param valid the new flag.
     */
    public void setValid ( boolean valid ) {
        beginUpdate();
        this.valid = valid;
        pageSetup.layoutValid = !valid;
        endUpdate();
    }

    /**
     * Get the valid flag.
     *
     * @return The flag as last set.
     */
    public boolean isValid () {
        return valid;
    }

    /**
     * Set the page width of the "paper".
     *
     * @param width Page width in points.
     */
    public void setPageWidth ( double width ) throws XlsException {
        beginUpdate();
        try {
            // the paper is kept upright: a portrait page's width is the paper's width
            if ( pageSetup.isLandscape() ) {
                pageSetup.setPaperDimensions( pageSetup.getPageHeight(), pointsToTwips( width ) );
            } else {
                pageSetup.setPaperDimensions( pointsToTwips( width ), pageSetup.getPageHeight() );
            }
        } finally {
            endUpdate();
        }
    }

    /**
     * Get the page width in points.
     *
     * @return Page width.
     */
    public double getPageWidth () {
        double width;
        beginUpdate();
        width = twipsToPoints( pageSetup.getPageWidth() );
        endUpdate();
        return width;
    }

    /**
     * Set the page height of the "paper".
     *
     * @param height Page height in points.
     */
    public void setPageHeight ( double height ) throws FormatException, XlsException {
        beginUpdate();
        try {
            if ( pageSetup.isLandscape() ) {
                pageSetup.setPaperDimensions( pointsToTwips( height ), pageSetup.getPageWidth() );
            } else {
                pageSetup.setPaperDimensions( pageSetup.getPageWidth(), pointsToTwips( height ) );
            }
        } finally {
            endUpdate();
        }
    }

    /**
     * Get the page height in points.
     *
     * @return Page height.
     */
    public double getPageHeight () {
        double height;
        beginUpdate();
        height = twipsToPoints( pageSetup.getPageHeight() );
        endUpdate();
        return height;
    }

    /**
     * Set the right margin in points.
     *
     * @param rightMargin Right margin.
     */
    public void setRightMargin ( double rightMargin ) {
        beginUpdate();
        pageSetup.setRightMargin( pointsToInches( rightMargin ) );
        endUpdate();
    }

    /**
     * Get the right margin in points.
     *
     * @return Right margin.
     */
    public double getRightMargin () {
        double rightMarginPt = -1.0;
        beginUpdate();
        rightMarginPt = inchesToPoints( pageSetup.getRightMargin() );
        endUpdate();
        return rightMarginPt;
    }

    /**
     * Set the top margin in points.
     *
     * @param topMargin Top margin.
     */
    public void setTopMargin ( double topMargin ) {
        beginUpdate();
        pageSetup.setTopMargin( pointsToInches( topMargin ) );
        endUpdate();
    }

    /**
     * Get the top margin in points.
     *
     * @return Top margin.
     */
    public double getTopMargin () {
        double topMarginPt = -1.0;
        beginUpdate();
        topMarginPt = inchesToPoints( pageSetup.getTopMargin() );
        endUpdate();
        return topMarginPt;
    }

    /**
     * Draw the given page of every report on the canvas.
     */
    public void drawPages ( LayoutUtil canvas, int pageNumber ) {
        beginUpdate();

        for ( int i = firstIndex(); i >= 0; i = nextIndex( i ) ) {
            getComponent( i ).drawPage( canvas, pageNumber );
        }

        endUpdate();
    }

    /**
     * Delegate the print call to the printer.
     */

    public void print ( boolean prompt, boolean async, PrintRequestAttributeSet attributes )
            throws XlsException {
        if ( printer == null ) {
            throw new FormatException();
        }
        // Delegate the print call to the printer
        printer.print2( prompt, async, attributes );
    }

    // Handle Print Exceptions
    public void handleError ( Throwable e ) {

    }


    /**
     * Save a component.
     *
     * @param index     index of component position to be added.
     * @param component component to be added.
     */
    public void setComponent ( int index, PrintReport component ) {
        // Expand the array if necessary

        if ( index >= components.length ) {
            PrintReport[] newarray =
                    new PrintReport[index + 4];
            System.arraycopy( components, 0, newarray, 0, components.length );
            components = newarray;
        }

        components[index] = component;
    }

    /**
     * Get the location of the first non-null component.
     *
     * @return index of the component found or -1 if none found.
     */
    public final int firstIndex () {
        return nextIndex( -1 );
    }

    /**
     * Get the location of the next non-null component.
     *
     * @param index index after which we should start searching.
     * @return index of the component found or -1 if none found.
     */
    public final int nextIndex ( int index ) {
        do {
            index++;
        } while ( index < components.length && components[index] == null );

        return index < components.length ? index : -1;
    }

    /**
     * Get the component at the given index.
     */
    public final PrintReport getComponent ( int index ) {
        return components[index];
    }
}
