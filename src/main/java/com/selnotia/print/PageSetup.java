/*
 * Holds the print settings of a sheet as public fields and works out paper and page dimensions
 * from them. Notifying setters store a value and then call the subclass's notifyChanged(). Setters
 * for pages wide, right to left, landscape, zoom and paper size also clear layoutValid first. The
 * quiet setters only store. Dimensions set by the user in printAreaWidth and printAreaHeight take
 * precedence over the paper size code's table row or PaperSizes entry, and the page getters swap
 * width and height for landscape.
 */
package com.selnotia.print;

import com.selnotia.draw.Size;
import com.selnotia.util.AbstractArray;
import com.selnotia.util.CalendarSystem;
import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.DefaultErrorType;
import com.selnotia.util.XlsException;

// Page layout settings of a sheet.
// Margins are in inches, paper dimensions in twips.
// The notifying setters call notifyChanged() after each change.

public abstract class PageSetup extends AbstractArray {

    // Paper size codes

    public static short PAPER_1 = 1;
    public static short PAPER_2 = 2;
    public static short PAPER_3 = 3;
    public static short PAPER_4 = 4;
    public static short PAPER_5 = 5;
    public static short PAPER_6 = 6;
    public static short PAPER_7 = 7;
    public static short PAPER_8 = 8;
    public static short PAPER_9 = 9;
    public static short PAPER_10 = 10;
    public static short PAPER_11 = 11;
    public static short PAPER_12 = 12;
    public static short PAPER_13 = 13;
    public static short PAPER_14 = 14;
    public static short PAPER_15 = 15;
    public static short PAPER_16 = 16;
    public static short PAPER_17 = 17;
    public static short PAPER_18 = 18;
    public static short PAPER_19 = 19;
    public static short PAPER_20 = 20;
    public static short PAPER_21 = 21;
    public static short PAPER_22 = 22;
    public static short PAPER_23 = 23;
    public static short PAPER_24 = 24;
    public static short PAPER_25 = 25;
    public static short PAPER_26 = 26;
    public static short PAPER_27 = 27;
    public static short PAPER_28 = 28;
    public static short PAPER_29 = 29;
    public static short PAPER_30 = 30;
    public static short PAPER_31 = 31;
    public static short PAPER_32 = 32;
    public static short PAPER_33 = 33;
    public static short PAPER_34 = 34;
    public static short PAPER_35 = 35;
    public static short PAPER_36 = 36;
    public static short PAPER_37 = 37;
    public static short PAPER_38 = 38;
    public static short PAPER_39 = 39;
    public static short PAPER_40 = 40;
    /**
     * PAPER_41 is the last code with a row in PAPER_DIMENSIONS, at index code - 1. Codes 42 to
     * PAPER_MAX get their dimensions from PaperSizes in paperDimensions().
     */
    public static short PAPER_41 = 41;
    // Highest accepted paper size code
    public static short PAPER_MAX = 118;

    // Data members

    public boolean landscape,
            centerHorizontally,
            centerVertically,
            printGridlines,
            blackAndWhite,
            draftQuality,
            printNotes,
            layoutValid;

    /**
     * PrintController reads and writes these through points, at 72 points to the inch.
     */
    public double leftMargin,
            rightMargin,
            topMargin,
            bottomMargin,
            headerMargin,
            footerMargin;
    /**
     * zoomPercent is stored as a short, so setZoomPercent narrows its int argument. A
     * firstPageNumber of 0 or less means automatic numbering. setPaperSize limits paperSize to 1
     * to PAPER_MAX, but copy(), reset() and direct field writes do not check it.
     */
    public short zoomPercent,
            paperSize,
            firstPageNumber,
            pageOrder;

    public int pagesWide,
            pagesTall,
            copies,
            pagesPerSheet;



    // Header and footer texts, in the codes of the header and footer records
    public String header,
            footer;

    // Whether the pages are scaled to fit pagesWide by pagesTall pages, in place of zoomPercent
    public boolean fitToPage;

    // Whether the row and column headings are printed
    public boolean printHeadings;

    // Whether the sheet runs from right to left, its first column at the right of the page
    public boolean rightToLeft;

    // User-defined paper dimensions in twips, -1 when not set
    public int printAreaWidth,
            printAreaHeight;


    // Paper dimensions in twips (width, height), indexed by paper size code - 1

    private static Size[] PAPER_DIMENSIONS =
            {new Size(12240, 15840),  // PAPER_1
                    new Size(12240, 15840),  // PAPER_2
                    new Size(15840, 24480),  // PAPER_3
                    new Size(24480, 15840),  // PAPER_4
                    new Size(12240, 20160),  // PAPER_5
                    new Size(7920, 12240),  // PAPER_6
                    new Size(10440, 15120),  // PAPER_7
                    new Size(16838, 23811),  // PAPER_8
                    new Size(11906, 16838),  // PAPER_9
                    new Size(11906, 16838),  // PAPER_10
                    new Size(8391, 11906),  // PAPER_11
                    new Size(14173, 20069),  // PAPER_12
                    new Size(10318, 14750),  // PAPER_13
                    new Size(12240, 18720),  // PAPER_14
                    new Size(12189, 15591),  // PAPER_15
                    new Size(14400, 20160),  // PAPER_16
                    new Size(15840, 24480),  // PAPER_17
                    new Size(12240, 15840),  // PAPER_18
                    new Size(5580, 12780),  // PAPER_19
                    new Size(5940, 13680),  // PAPER_20
                    new Size(6480, 14940),  // PAPER_21
                    new Size(6840, 15840),  // PAPER_22
                    new Size(7200, 16560),  // PAPER_23
                    new Size(24480, 31680),  // PAPER_24
                    new Size(31680, 48960),  // PAPER_25
                    new Size(48960, 63360),  // PAPER_26
                    new Size(6236, 12472),  // PAPER_27
                    new Size(9184, 12983),  // PAPER_28
                    new Size(18369, 25965),  // PAPER_29
                    new Size(12983, 18369),  // PAPER_30
                    new Size(6463, 9184),  // PAPER_31
                    new Size(6463, 12983),  // PAPER_32
                    new Size(14173, 20013),  // PAPER_33
                    new Size(9978, 14173),  // PAPER_34
                    new Size(9978, 7087),  // PAPER_35
                    new Size(6236, 13039),  // PAPER_36
                    new Size(5580, 10800),  // PAPER_37
                    new Size(5220, 9360),  // PAPER_38
                    new Size(21420, 15840),  // PAPER_39
                    new Size(12240, 17280),  // PAPER_40
                    new Size(12240, 18720)};  // PAPER_41

    /**
     * The fields keep Java defaults until reset() runs. printAreaWidth and printAreaHeight are
     * then 0 rather than -1, so the paper getters return 0 instead of a table size.
     */
    protected PageSetup() {
    }

    protected PageSetup( PageSetup other, CopyInfo copyInfo ) {
        super( other, copyInfo );
    }

    /**
     * source must be a PageSetup, or the cast throws ClassCastException. Every field is copied,
     * the header and footer strings by reference, before super.copy runs, and no change
     * notification is sent.
     */
    @Override
    public void copy( Constraint source, CopyInfo copyInfo ) {
        PageSetup setup = ( PageSetup ) source;
        landscape = setup.landscape;
        centerHorizontally = setup.centerHorizontally;
        centerVertically = setup.centerVertically;
        printGridlines = setup.printGridlines;
        printNotes = setup.printNotes;
        blackAndWhite = setup.blackAndWhite;
        draftQuality = setup.draftQuality;
        layoutValid = setup.layoutValid;
        leftMargin = setup.leftMargin;
        rightMargin = setup.rightMargin;
        topMargin = setup.topMargin;
        bottomMargin = setup.bottomMargin;
        footerMargin = setup.footerMargin;
        headerMargin = setup.headerMargin;
        zoomPercent = setup.zoomPercent;
        paperSize = setup.paperSize;
        firstPageNumber = setup.firstPageNumber;
        pageOrder = setup.pageOrder;
        pagesTall = setup.pagesTall;
        copies = setup.copies;
        pagesPerSheet = setup.pagesPerSheet;
        pagesWide = setup.pagesWide;
        printAreaWidth = setup.printAreaWidth;
        printAreaHeight = setup.printAreaHeight;
        header = setup.header;
        footer = setup.footer;
        fitToPage = setup.fitToPage;
        printHeadings = setup.printHeadings;
        rightToLeft = setup.rightToLeft;
        super.copy( source, copyInfo );
    }

    /**
     * Returns the bottom margin in inches without notifying; PrintController.getBottomMargin reads
     * it through this method.
     */
    public double commit() {
        return bottomMargin;
    }

    // Get/set values of this object

    public int getPagesPerSheet() {
        return pagesPerSheet;
    }

    public int getCopies() {
        return copies;
    }

    public double getBottomMargin() {
        return bottomMargin;
    }

    public double getFooterMargin() {
        return footerMargin;
    }

    public double getHeaderMargin() {
        return headerMargin;
    }

    public double getLeftMargin() {
        return leftMargin;
    }

    public int getPagesWide() {
        return pagesWide;
    }


    public int getPagesTall() {
        return pagesTall;
    }

    /**
     * With paper code PAPER_1 and no user dimensions, a portrait page is 12240 twips wide and a
     * landscape page 15840.
     */
    public int getPageWidth() {
        return isLandscape() ? getPaperHeight() : getPaperWidth();
    }

    public short getPaperSize() {
        return paperSize;
    }

    public int getPageHeight() {
        return isLandscape() ? getPaperWidth() : getPaperHeight();

    }
    public double getRightMargin() {
        return rightMargin;
    }

    public int getZoomPercent() {
        return zoomPercent;
    }

    public double getTopMargin() {
        return topMargin;
    }


    /**
     * Restores the defaults and picks PAPER_9 when the calendar system is metric, PAPER_1
     * otherwise. It does not call notifyChanged and leaves header, footer, fitToPage,
     * printHeadings and rightToLeft unchanged. printAreaWidth and printAreaHeight become -1, so
     * the paper code's size applies.
     */
    public void reset( CalendarSystem d ) {
        printNotes = false;
        centerVertically = false;
        centerHorizontally = false;
        landscape = false;
        draftQuality = false;
        blackAndWhite = false;

        layoutValid = true;
        printGridlines = true;

        rightMargin = 0.75;
        leftMargin = 0.75;
        bottomMargin = 1d;
        topMargin = 1d;
        footerMargin = 0.5;
        headerMargin = 0.5;

        zoomPercent = 100;

        pageOrder = 0;
        firstPageNumber = 0;
        paperSize = d.metric  ? PAPER_9 : PAPER_1;

        pagesWide = 1;
        pagesPerSheet = 1;
        copies = 1;
        pagesTall = 1;
        printAreaHeight = -1;
        printAreaWidth = -1;

    }

    /**
     * Row and column headings share the single printHeadings flag.
     */
    public boolean printRowHeadings() {
        return printHeadings;
    }

    public boolean printColumnHeadings() {
        return printHeadings;
    }

    // The first page is numbered 1 unless a first page number is set
    public boolean autoFirstPageNumber() {
        return firstPageNumber <= 0;
    }

    public short getFirstPageNumber() {
        return firstPageNumber;
    }

    public boolean isPrintGridlines() {
        return printGridlines;
    }

    public boolean isPrintNotes() {
        return printNotes;
    }

    public boolean isBlackAndWhite() {
        return blackAndWhite;
    }

    public boolean isLandscape() {
        return landscape;
    }

    public boolean isCenterVertically() {
        return centerVertically;
    }

    public boolean isCenterHorizontally() {
        return centerHorizontally;
    }

    public boolean isDraftQuality() {
        return draftQuality;
    }


    /**
     * Called by every notifying setter after the new value and any layoutValid change are stored,
     * so listeners see the final state.
     */
    public abstract void notifyChanged();

    

    /**
     * Sett whether to print the cell gridlines in the printed report.
     *
     * @param printGridlines Set to true if gridlines should print.
     */
    public void setPrintGridlines( boolean printGridlines ) {
        this.printGridlines = printGridlines;
        notifyChanged();
    }


    /**
     * Set the bottom margin in inches.
     *
     * @param bottomMargin The margin from the bottom of the paper to the bottom of the actual printed area.
     */
    public void setBottomMargin( double bottomMargin ) {
        this.bottomMargin = bottomMargin;
        notifyChanged();
    }


    /**
     * Set the number of pages to include on each printed sheet of paper.
     *
     * @param pagesPerSheet The number of pages per sheet.
     */
    public void setPagesPerSheet( int pagesPerSheet ) {
        this.pagesPerSheet = pagesPerSheet;
        notifyChanged();
    }


    public void setPrintNotes( boolean printNotes ) {
        this.printNotes = printNotes;
        notifyChanged();

    }


    public void setCopies( int copies ) {
        this.copies = copies;
        notifyChanged();
    }


    public void setFooterMargin( double footerMargin ) {
        this.footerMargin = footerMargin;
        notifyChanged();
    }


    public void setBlackAndWhite( boolean blackAndWhite ) {
        this.blackAndWhite = blackAndWhite;
        notifyChanged();
    }

    public void setHeaderMargin( double headerMargin ) {
        this.headerMargin = headerMargin;
        notifyChanged();
    }

    public void setPagesWide( int pagesWide ) {
        this.pagesWide = pagesWide;
        // layoutValid is cleared before notifying, so a listener sees that the page layout must be
        // redone.
        layoutValid = false;
        notifyChanged();
    }


    public void setRightToLeft( boolean rightToLeft ) {
        this.rightToLeft = rightToLeft;
        layoutValid = false;
        notifyChanged();
    }


    public void setLandscape( boolean landscape ) {
        this.landscape = landscape;
        layoutValid = false;
        notifyChanged();
    }


    public void setCenterVertically( boolean centerVertically ) {
        this.centerVertically = centerVertically;
        notifyChanged();
    }


    public void setCenterHorizontally( boolean centerHorizontally ) {
        this.centerHorizontally = centerHorizontally;
        notifyChanged();
    }


    public void setLeftMargin( double leftMargin ) {
        this.leftMargin = leftMargin;
        notifyChanged();
    }


    /**
     * The cast keeps only the low 16 bits, so values above 32767 wrap to negative zoom values.
     */
    public void setZoomPercent( int zoomPercent ) {
        this.zoomPercent = ( short ) zoomPercent;
        layoutValid = false;
        notifyChanged();
    }


    /**
     * Unlike setPagesWide, this leaves layoutValid as it is.
     */
    public void setPagesTall( int pagesTall ) {
        this.pagesTall = pagesTall;
        notifyChanged();
    }


    public void setDraftQuality( boolean draftQuality ) {
        this.draftQuality = draftQuality;
        notifyChanged();
    }

    /**
     * The user dimensions are stored first and kept even when a paper code matches, so
     * getPaperWidth and getPaperHeight return them from then on. Each table row is scored by the
     * sum of the absolute width and height differences. The strict comparison keeps the first of
     * equal scores: 12245 by 15840 scores 5 against rows 0 and 1, and row 0 wins.
     */
    public void setPaperDimensions( int width, int height ) throws XlsException {
        // Save user-defined paper dimensions
        printAreaWidth = width;
        printAreaHeight = height;

        // Set recommended paper size
        int bestFit = Math.abs( PAPER_DIMENSIONS[0].width - width ) + Math.abs( PAPER_DIMENSIONS[0].height - height );
        int index = 0;
        for ( int i = 1; i < PAPER_DIMENSIONS.length; ++i ) {
            int fit = Math.abs( PAPER_DIMENSIONS[i].width - width ) + Math.abs(PAPER_DIMENSIONS[i].height - height);
            if ( fit < bestFit ) {
                bestFit = fit;
                index = i;
            }
        }

        // Tolerance of 10 twips
        if ( bestFit > 10 ) {
            index = PaperSizes.lookup(width, height);
            if ( index != -1 ) {
                setPaperSize((short)index);
            }
        } else {
            setPaperSize((short)( index + 1 ));
        }
    }

    /**
     * Codes outside PAPER_1 to PAPER_MAX throw before any field changes, so paperSize, layoutValid
     * and listeners are untouched.
     */
    public void setPaperSize( short paperSize ) throws DefaultErrorType {
        if ( paperSize >= PAPER_1 && paperSize <= PAPER_MAX ) {
            this.paperSize = paperSize;
            layoutValid = false;
            notifyChanged();
        } else {
            throw new DefaultErrorType();
        }
    }


    public void setRightMargin( double rightMargin ) {
        this.rightMargin = rightMargin;
        notifyChanged();
    }


    public void setTopMargin( double topMargin ) {
        this.topMargin = topMargin;
        notifyChanged();
    }

    public int getPaperHeight() {
        // -1 marks the user dimension as unset.
        return printAreaHeight != -1 ? printAreaHeight : paperDimensions().height;
    }

    public int getPaperWidth() {
        return printAreaWidth != -1 ? printAreaWidth : paperDimensions().width;
    }

    // The dimensions of the paper size code: codes above PAPER_41 are PaperSizes', and a code of
    // no known size, such as the 0 of a file that names no paper, has those of PAPER_1
    private Size paperDimensions() {
        Size size = paperSize >= PAPER_1 && paperSize <= PAPER_DIMENSIONS.length ? PAPER_DIMENSIONS[paperSize - 1] : PaperSizes.dimensions( paperSize );
        return size != null ? size : PAPER_DIMENSIONS[0];
    }


    // Readers and setters that do not notify of changes

    public double peekBottomMargin() {
        // The peek readers and quiet setters below skip notifyChanged and leave layoutValid
        // untouched, so no listener hears of a change made through them.
        return bottomMargin;
    }

    public void setBottomMarginQuiet( double bottomMargin ) {
        this.bottomMargin = bottomMargin;
    }

    public double peekFooterMargin() {
        return footerMargin;
    }

    public void setFooterMarginQuiet( double footerMargin ) {
        this.footerMargin = footerMargin;
    }

    public double peekHeaderMargin() {
        return headerMargin;
    }

    public void setHeaderMarginQuiet( double headerMargin ) {
        this.headerMargin = headerMargin;
    }

    public double peekLeftMargin() {
        return leftMargin;
    }

    public void setLeftMarginQuiet( double leftMargin ) {
        this.leftMargin = leftMargin;

    }

    public double peekRightMargin() {
        return rightMargin;
    }

    public void setRightMarginQuiet( double rightMargin ) {
        this.rightMargin = rightMargin;
    }

    public double peekTopMargin() {
        return topMargin;
    }

    public void setTopMarginQuiet( double topMargin ) {
        this.topMargin = topMargin;
    }

    public int peekPagesTall() {
        return pagesTall;
    }

    public void setPagesTallQuietValue( int pagesTall ) {
        this.pagesTall = pagesTall;
    }

    public int peekCopies() {
        return copies;
    }

    public void setCopiesQuiet( int copies ) {
        this.copies = copies;
    }

    public int peekPagesPerSheet() {
        return pagesPerSheet;
    }

    public void setPagesPerSheetQuiet( int pagesPerSheet ) {
        this.pagesPerSheet = pagesPerSheet;
    }

    public int peekPagesWide() {
        return pagesWide;
    }

    public void setPagesWideQuiet( int pagesWide ) {
        this.pagesWide = pagesWide;
    }

    public boolean peekBlackAndWhite() {
        return blackAndWhite;
    }

    public void setBlackAndWhiteQuiet( boolean blackAndWhite ) {
        this.blackAndWhite = blackAndWhite;
    }

    public boolean peekDraftQuality() {
        return draftQuality;
    }

    public void setDraftQualityQuietValue( boolean draftQuality ) {
        this.draftQuality = draftQuality;
    }

}
