/*
 * Splits a sheet's print ranges into printed pages and draws each page onto a print device, with
 * its header, footer, header and footer pictures, and drawings. The constructor switches the
 * container to this sheet, collects print ranges and print titles, sets up the page layout's
 * orientation and scale, and creates a page renderer for each drawing that supplies one. paginate
 * must run before getPageCount, countPages or printPage, because it builds the page grid and the
 * page count that selectPage walks. Both paginate and drawPage call computeBounds first, so page
 * size, margins and extents always match the device passed in. Header and footer text is parsed
 * code by code into three sections, left, center and right, each with its own text buffer and
 * formatted runs.
 */
package com.selnotia.sheet;

import com.selnotia.Sheet;
import com.selnotia.ImageCanvas;
import com.selnotia.Decoder;
import com.selnotia.core.CellValue;
import com.selnotia.core.DateTime;
import com.selnotia.sheet.SheetException;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.TextBuilder;
import com.selnotia.core.TextScanner;
import com.selnotia.core.ValueFormat;
import com.selnotia.draw.FillPattern;
import com.selnotia.draw.FontFormat;
import com.selnotia.format.ParagraphMarks;
import com.selnotia.graphics.Palette;
import com.selnotia.draw.Rect;
import com.selnotia.draw.color.ColorTransform;
import com.selnotia.draw.color.ColorTransformType;
import com.selnotia.draw.color.ThemeColor;
import com.selnotia.print.PageRender;
import com.selnotia.biff.PrintInfo;
import com.selnotia.print.Units;
import com.selnotia.view.HeaderFooterPicture;
import com.selnotia.view.ImageData;
import com.selnotia.view.PageView;
import com.selnotia.view.PagedDocument;
import com.selnotia.view.PrintDevice;

import java.awt.Image;
import java.util.ArrayList;
import java.util.Iterator;

public class PagePrinter implements PagedDocument, PageOwner {

    /**
     * Supplies paper size, margins, print context, print mode, page numbering and the container
     * used to load drawings and switch the active sheet.
     */
    private PrintTask workbook;
    private SheetModel sheet;

    private PageLayout pageLayout;
    /**
     * Print ranges. Each entry becomes one PageBlock in pageGrid, and its pages are counted in
     * list order.
     */
    private RangeList rowRanges = new RangeList();
    /**
     * Print titles, not print ranges. paginate reads them each pass to set repeated rows and
     * columns on the layouts.
     */
    private RangeList colRanges = new RangeList();
    /**
     * Area inside the margins in device pixels, clamped to the page by computeBounds. Its origin
     * is where drawPage moves the device before painting cells.
     */
    private Rect printArea = new Rect();
    private Rect pageBounds = new Rect();
    /**
     * Part of the page that was actually printed, set on each drawPage call. Its left and top skip
     * the heading areas when headings are printed.
     */
    private Rect outputBounds = new Rect();

    /**
     * One block per print range, in the same order as rowRanges. selectPage walks it to turn a
     * page index into a block and a cell span.
     */
    private PageBlock[] pageGrid;
    /**
     * Stays -1 until paginate runs, and getPageCount treats that value as not initialized.
     */
    private int pageCount = -1;

    /**
     * Paper height in device pixels, kept by computeBounds so drawPage can place the footer
     * measured up from the bottom edge.
     */
    private int pageHeight;

    /**
     * Gap kept between the paper edge and the header, footer and picture areas, set in
     * computeBounds from Units.toPixels(device, 0.75).
     */
    private int inset;

    /**
     * Indexed by section: 0 left, 1 center, 2 right. headerTexts holds the formatted runs laid
     * over the text at the same index.
     */
    private TextBuilder[] headerCells;
    private ParagraphMarks[] headerTexts;
    /**
     * currentFormat is the pending format for the next appended text. lastFormat is the format of
     * the last run written, which style toggles flip from.
     */
    private FontFormat currentFormat = null, lastFormat = null;
    private ArrayList pageRenderers = new ArrayList();

    /**
     * Only valid after paginate has run. Throws an AssertionError while the count is still -1.
     */
    public int getPageCount() {
        if (pageCount < 0)
            throw new AssertionError("assertion:page count not initialized"); // field not initialized

        return pageCount;
    }

    /**
     * @param printRange
     *            range to print; when null the sheet's own print ranges are used
     */
    protected PagePrinter(PrintTask task, SheetModel model, CellRect printRange) throws SheetException {

        // The active sheet of the container is swapped to this sheet for the whole setup and
        // restored in the finally block, even if a step throws.
        this.workbook = task;
        this.sheet = model;

        pageLayout = new PageLayout();

        DrawingContainer cache = workbook.getContainer();

        SheetModel saved = cache.getActiveSheet();
        cache.setActiveSheet((Sheet) sheet);
        try {

        // An explicit range replaces the sheet's own print ranges. Otherwise the sheet fills the
        // list for the task's print scope.
        rowRanges.clear();
        if (printRange != null) {
            rowRanges.add(printRange);
        } else
            sheet.getPrintRanges(rowRanges, task.getPrintScope());
        sheet.getPrintTitles(colRanges);

        // The layout must be initialized with the sheet, view and style table before ranges are
        // fitted and scale is set, since later steps read its state.
        pageLayout.init(sheet, cache.getSheetView(), cache, cache.getStyleTable(), true, true);
        pageLayout.fitRanges(rowRanges);
        pageLayout.orientation = (sheet.pageSetup.landscape ? 1 : 0);
        pageLayout.scale = sheet.pageSetup.zoomPercent;
        // With fit-to-page the starting scale comes from computeFitScale. A result of zero falls
        // back to 100, and paginate may lower it further.
        if (sheet.pageSetup.fitToPage) {
            // zoom width and height to fit.
            pageLayout.computeFitScale();
            // default to 100 percent when no scale is set
            if (pageLayout.scale == 0)
                pageLayout.scale = 100;
        }

        // Drawings must be loaded before they are walked. The loop ends when nextDrawing returns a
        // negative record number.
        cache.loadDrawings();
        int recno = cache.firstDrawing();

        while (recno >= 0) {
            // Each drawing is asked for a renderer bound to this sheet's page setup and this
            // printer. A null result means the drawing adds nothing, so it is skipped.
            PageRender pageRender = cache.getDrawing(recno).createPageRender(sheet.pageSetup, workbook.getPrintContext(),
                    workbook.getPrintMode(), this);
            if (pageRender != null) {
                pageRenderers.add(pageRender);
            }

            // next drawing
            recno = cache.nextDrawing(recno);
        }

        } finally {
        cache.setActiveSheet((Sheet) saved);
        }

    }

    /**
     * 获取打印总页数
     */
    public int countPages(PrintDevice out) {
        // The device argument is not used. The count comes from the last paginate call and throws
        // if paginate has not run.
        return this.getPageCount();
    }

    public PageView getLayout() {
        return pageLayout;
    }

    /** get device independent page bounds, excluding page margins */
    public Rect getPageArea() {
        return pageLayout.pageArea;
    }

    public Rect getOutputBounds() {
        return outputBounds;
    }

    /** get print info */
    public PrintInfo getPrintInfo() {
        return sheet.getPrintInfo();
    }

    /**
     * Cuts the index span rowStart..rowEnd of one layout axis into pages. The layout is started at
     * each visible index, laid out as far as the page extent allows, and the page's start position
     * and end index are added to the sink. The next page starts one past that end index. Hidden
     * indexes are skipped, so a span that is hidden throughout adds no pages. The same method
     * serves both rows and columns.
     */
    private void layoutRange(ColumnBlock block, RowSink sink, int rowStart, int rowEnd) throws SheetException {
        if (rowStart < 0 || rowEnd > block.lastIndex || rowStart > rowEnd)
            throw new AssertionError();

        int nextRow, rowIndex = rowStart;

        // The end bound is set once, so block.layout never lays a page past the last index of the
        // range.
        block.setEnd(rowEnd);
        while (rowIndex <= rowEnd) {

            if (!block.isVisible(rowIndex)) {
                rowIndex++;
                continue;
            }
            block.setStart(rowIndex);

            // lay out one page starting at the current index
            block.layout();
            sink.add(block.startMark.position(), block.endIndex);
            // the page must end at or after its start
            if ((nextRow = block.endIndex) < rowIndex)
                throw new AssertionError();
            rowIndex = nextRow + 1;

        }

    }

    /**
     * compute the number of printed pages
     */
    public void paginate(PrintDevice targetDevice) {
        // Builds the page grid and page count for the device. Each print range is cut into column
        // pages and row pages, and its page count is their product. Without fit-to-page that total
        // is final. With fit-to-page the scale drops by one percent and the whole layout is redone
        // until the grid fits pagesTall and pagesWide or the scale reaches 10. For example, with
        // pagesTall 1, a range that needs 2 row pages at scale 100 is tried again at 99, 98 and so
        // on.
        if (pageLayout == null)
            throw new AssertionError();

        // first check if anything to output
        if (rowRanges.size() == 0) {
            pageCount = 0;
            return;
        }

        computeBounds(targetDevice);

        // Margins that meet or cross leave no printable area, so nothing is printed.
        if (printArea.left >= printArea.right || printArea.top >= printArea.bottom) {
            pageCount = 0;
            return;
        }
        pageLayout.pageArea.right = pageLayout.columnLayout.extent = printArea.right - printArea.left;
        pageLayout.pageArea.bottom = pageLayout.rowLayout.extent = printArea.bottom - printArea.top;

        // The local pageCount holds the result of the loop and is copied to the field only after
        // the loop settles.
        int rangeIndex, pageCount;

        while (true) {
            int maxPageWidth = 0, maxPageHeight = 0;
            int sum = 0;
            // A fresh grid is made on every pass, so pages cut at a larger scale are never carried
            // over to the next try.
            pageGrid = new PageBlock[rowRanges.size()];
            // pre-process to set repeated rows and columns
            for (int i = 0; i < colRanges.size(); i++) {
                CellRect range = colRanges.get(i);
                if (range.isRowTitle()) {
                    pageLayout.rowLayout.setRepeat(range.getFirstRow(), range.getEndRow());
                } else if (range.isColumnTitle()) {
                    pageLayout.columnLayout.setRepeat(range.getFirstColumn(), range.getEndColumn());
                }
            }

            for (rangeIndex = 0; rangeIndex < rowRanges.size(); rangeIndex++) {
                PageBlock pageBlock = pageGrid[rangeIndex];
                if (pageBlock == null)
                    pageBlock = pageGrid[rangeIndex] = new PageBlock();

                CellRect range = rowRanges.get(rangeIndex);
                try {

                    layoutRange(pageLayout.columnLayout, pageBlock.columnPages, range.getFirstColumn(),
                            range.getLastColumn());
                    layoutRange(pageLayout.rowLayout, pageBlock.rowPages, range.getFirstRow(), range.getLastRow());

                } catch (SheetException ex) {
                    throw new AssertionError("error in calculating print page count");

                }

                // find greatest grid dimensions
                if (pageBlock.rowPages.size() > maxPageWidth)
                    maxPageWidth = pageBlock.rowPages.size();
                if (pageBlock.columnPages.size() > maxPageHeight)
                    maxPageHeight = pageBlock.columnPages.size();
                // For example, 3 column pages by 4 row pages gives 12 pages for this range.
                pageBlock.pageCount = pageBlock.columnPages.size() * pageBlock.rowPages.size();

                // accumulate page count
                sum += pageBlock.pageCount;

            }

            // Stops at the current total when fitting is off, or when the scale has fallen to 10
            // or less, even if the grid still does not fit.
            if (pageLayout.scale <= 10 || !sheet.pageSetup.fitToPage) {
                pageCount = sum;
                break;
            }

            // A pagesTall or pagesWide below 1 puts no limit on that direction. Both limits must
            // hold for the loop to stop.
            if ((sheet.pageSetup.pagesTall < 1 || maxPageWidth <= sheet.pageSetup.pagesTall)
                    && (sheet.pageSetup.pagesWide < 1 || maxPageHeight <= sheet.pageSetup.pagesWide)) {
                pageCount = sum;
                break;
            }

            // reduce scale by one percent step
            pageLayout.scale--;
            // applyScale must follow the scale change so the next pass lays out pages at the new
            // size.
            pageLayout.applyScale();

        }

        this.pageCount = pageCount;
    }

    /** output a portion of the document area */
    public int printPage(PrintDevice targetDevice, int pageIndex, int absPageNumber) {
        // Makes sure the container is loaded and the loader started, draws the page with this
        // sheet active, and then runs the drawing renderers on top. Failures from the loader start
        // are ignored.
        try {
            workbook.getContainer().ensureLoaded();
            try {
                workbook.getLoader().start(0);
            } catch (Throwable ex) {
            }

            SheetModel saved = workbook.getContainer().getActiveSheet();
            workbook.getContainer().setActiveSheet((Sheet) sheet);
            int res = drawPage(targetDevice, pageIndex, absPageNumber);
            // Renderers run after the cells are painted, so drawings cover cell content. They get
            // the page index within this sheet, not the absolute page number.
            renderPlugins(targetDevice, pageIndex);
            workbook.getContainer().setActiveSheet((Sheet) saved);
            return res;
        } finally {
        }
    }

    private void renderPlugins(PrintDevice targetDevice, int pageNumber) {
        Iterator it = pageRenderers.iterator();
        while (it.hasNext()) {
            PageRender pageRender = (PageRender) it.next();
            pageRender.render(targetDevice, pageNumber);
        }
    }

    /**
     * Recomputes bounds, picks the page's cell span, draws the header and footer in page
     * coordinates, then moves the origin to the print area and paints the cells. The return value
     * is always 0.
     */
    private int drawPage(PrintDevice targetDevice, int pageIndex, int absPageNumber) {
        computeBounds(targetDevice);

        // select the column and row span of the page
        selectPage(pageIndex);

        // The header baseline is the header margin measured from the top, and it is never above
        // the page edge.
        int y = Units.marginToPixels(targetDevice, sheet.pageSetup.getHeaderMargin());
        if (y < 0)
            y = 0;
        // The total for header and footer codes comes from the task's last page index, so it spans
        // the whole print job and not only this sheet.
        int totalPages = workbook.getLastPageIndex() + 1;
        // draw header
        drawHeaderFooter(pageBounds, true, y, sheet.pageSetup.header, absPageNumber, totalPages);
        // The footer line is measured up from the bottom by the footer margin and is never below
        // the page.
        y = pageHeight - Units.marginToPixels(targetDevice, sheet.pageSetup.getFooterMargin());
        if (y > pageHeight)
            y = pageHeight;
        // draw footer
        drawHeaderFooter(pageBounds, false, y, sheet.pageSetup.footer, absPageNumber, totalPages);

        pageLayout.setDrawFlags(71);

        // The printed cell area, sized from the end positions of the layout's columns and rows for
        // the selected page.
        Rect res = new Rect(0, 0, pageLayout.columnLayout.endPosition + 1, pageLayout.rowLayout.endPosition + 1);

        // center on the page if requested
        int resLeft = printArea.left, resTop = printArea.top;

        // Centering splits the spare space evenly. For example, a page area 600 wide and a printed
        // area 400 wide moves the left edge 100 further in.
        if (sheet.pageSetup.centerHorizontally) {
            resLeft += (pageLayout.pageArea.right - res.right) / 2;
        }
        if (sheet.pageSetup.centerVertically) {
            resTop += (pageLayout.pageArea.bottom - res.bottom) / 2;
        }
        // move the origin to the print area
        targetDevice.translate(resLeft, resTop);

        // Set the actual printed part region
        this.outputBounds.copyFrom(res);
        // With headings printed, the output bounds start after the heading size on that side, so
        // they cover only cell content.
        if (sheet.pageSetup.printRowHeadings()) {
            this.outputBounds.left = pageLayout.columnLayout.headerSize;
        }
        if (sheet.pageSetup.printColumnHeadings()) {
            this.outputBounds.top = pageLayout.rowLayout.headerSize;
        }

        pageLayout.setClip(pageLayout.pageArea.left, pageLayout.pageArea.top, pageLayout.pageArea.width(),
                pageLayout.pageArea.height());
        pageLayout.paint(targetDevice);
        // draw the border around the printed area
        if (sheet.pageSetup.isPrintGridlines() || sheet.pageSetup.printRowHeadings()
                || sheet.pageSetup.printColumnHeadings()) {
            int hb = pageLayout.borderWidth;
            int vb = pageLayout.borderHeight;
            int hl = pageLayout.rightBorder;
            int hr = pageLayout.bottomBorder;
            targetDevice.fillRect(res.left - hb / 2, res.top - vb / 2, res.right - res.left + (hb - hl), vb);
            targetDevice.fillRect(res.left - hb / 2, res.bottom - hr, res.right - res.left + (hb - hl), vb);
            targetDevice.fillRect(res.left - hb / 2, res.top - vb / 2, hb, res.bottom - res.top + (vb - hr));
            targetDevice.fillRect(res.right - hl, res.top - vb / 2, hb, res.bottom - res.top + (vb - hr));
        }

        return 0;
    }

    /**
     * Turns a page index within this sheet into a block and a column span and row span. The index
     * is first reduced by each block's page count. For example, counts [4, 6] and index 5 give
     * block 1 and local index 1. With pageOrder 1 and 2 column pages, local index 1 is column page
     * 1 and row page 0. With any other order and 3 row pages, it is column page 0 and row page 1.
     */
    private void selectPage(int pageNumber) {
        if (pageLayout == null)
            throw new AssertionError();

        int i = 0;
        // select page grid
        while (pageNumber >= pageGrid[i].pageCount) {
            pageNumber -= pageGrid[i].pageCount;
            i++;
        }
        PageBlock block = pageGrid[i];

        int x, y;
        if (sheet.pageSetup.pageOrder == 1) {
            x = pageNumber % block.columnPages.size();
            y = pageNumber / block.columnPages.size();
        } else {
            x = pageNumber / block.rowPages.size();
            y = pageNumber % block.rowPages.size();
        }

        CellOffset offset = block.columnPages.get(x);

        pageLayout.columnLayout.setStart(offset.start);
        pageLayout.columnLayout.setEnd(offset.end);

        offset = block.rowPages.get(y);

        pageLayout.rowLayout.setStart(offset.start);
        pageLayout.rowLayout.setEnd(offset.end);

    }

    /**
     * Header pictures must stay between the top inset and the print area's top edge, and footer
     * pictures between its bottom edge and the bottom inset. The three section pictures are looked
     * up by the keys shown, in left, center, right order.
     */
    private void drawHeaderFooterImages(Rect pageBounds, boolean topHeader, boolean drawPortrait,
            boolean drawLandscape) {

        // Each picture gets its own copy of the area, since each call narrows the area it is
        // given.
        Rect area = new Rect(pageBounds.left + inset, pageBounds.top + inset, pageBounds.right - inset,
                pageBounds.bottom - inset);
        HeaderFooterPictures drawing = sheet.getHeaderFooterPictures();
        HeaderFooterPicture[] images = new HeaderFooterPicture[3];
        if (topHeader) {
            area.bottom = printArea.top;
            images[0] = drawing.get("LH");
            images[1] = drawing.get("CH");
            images[2] = drawing.get("RH");
        } else {
            area.top = printArea.bottom;
            images[0] = drawing.get("LF");
            images[1] = drawing.get("CF");
            images[2] = drawing.get("RF");
        }
        for (int i = 0; i < 3; i++)
            drawHeaderImage(new Rect(area.left, area.top, area.right, area.bottom), images, i, drawPortrait);

    }

    /**
     * Narrows the area to where the picture goes and draws the image scaled into it. The left
     * picture is pinned to the top-left corner and the right one to the bottom-right, each no
     * larger than its pixel size. The center picture is centered horizontally, but only when
     * drawPortrait is set, which happens after a G code. Otherwise it fills the whole area. For
     * example, an area from 0 to 800 and a picture 200 wide centers to 300..500.
     */
    private void drawHeaderImage(Rect area, HeaderFooterPicture[] images, int scaID, boolean drawPortrait) {

        HeaderFooterPicture image = images[scaID];
        if (image != null && image.hasPicture()) {
            PrintDevice out = pageLayout.getGraphics();

            ImageData data = image.getData();
            if (data == null)
                return;

            // The picture is decoded once here both to measure its pixel size and to be passed to
            // drawImage.
            Decoder img = new Decoder(data.getBytes(), data.getType());
            Image picture = img.getImage();
            int widthPx = Units.toPixelsX(out, (double) picture.getWidth(null));
            int heightPx = Units.toPixelsY(out, (double) picture.getHeight(null));
            int x = 0;
            if (scaID == 1 && drawPortrait) {
                int center = (area.right + area.left) / 2;
                x = center - widthPx / 2;
                int x2 = center + widthPx / 2;
                if (x > area.left)
                    area.left = x;
                if (x2 < area.right)
                    area.right = x2;
            }

            else if (scaID == 0) {
                x = area.left + widthPx;
                int y = area.top + heightPx;
                if (x < area.right)
                    area.right = x;
                if (y < area.bottom)
                    area.bottom = y;
            } else if (scaID == 2) {
                x = area.right - widthPx;
                int y = area.bottom - heightPx;
                if (y > area.top)
                    area.top = y;
                if (x > area.left)
                    area.left = x;
            }
            ((ImageCanvas) out).drawImage(img, area);
        }

    }

    /**
     * output the header or footer text in three sections: 0 left, 1 center, 2 right
     */
    private void drawHeaderFooter(Rect pageBounds, boolean drawRows, int sliceTop, String text, int absPageNumber,
            int totalPages) {

        // Page number shown to the user. For example, start page 4, absolute page 6 and automatic
        // numbering give 3. A first page number of 10 would give 12.
        int relpage = absPageNumber - workbook.getStartPageNumber()
                + (sheet.pageSetup.autoFirstPageNumber() ? 1 : sheet.pageSetup.getFirstPageNumber());

        // The scanner is borrowed from the session and handed back just before the method returns
        // at the end of the text.
        TextScanner tokens = sheet.getBook().getSession().acquireScanner(text);

        if (headerCells == null) {
            headerCells = new TextBuilder[3];
            headerTexts = new ParagraphMarks[3];
        }
        // initialize format from default
        for (int i = 0; i < 3; i++) {
            headerCells[i] = new TextBuilder();
            headerTexts[i] = new ParagraphMarks();
            headerTexts[i].setDefaultFont((FontFormat) sheet.getBook().getDefaultFont()
                    .clone(sheet.getBook().getFontContext()));
        }

        boolean allPages = true;
        boolean centerSection = false;
        boolean insertPage = false;
        int direction = 1;
        this.currentFormat = null;
        this.lastFormat = null;

        while (true) {

            /*
             * codes after '&': L, C, R select the section; B, I, U, S toggle bold, italic, underline and
             * strikethrough; D and T insert date and time; P inserts the page number, optionally followed by +n
             * or -n; N inserts the total page count; A the sheet name; F the file name; G marks a picture; K sets
             * the color; "font,style" sets font name and style; a number sets the font size; && is a literal
             * ampersand
             */
            char matchChar = tokens.next();

            switch (matchChar) {
                // A zero character marks the end of the text. Only here are the sections drawn and
                // the scanner released.
                case 0: {
                    // output text of each section through the header text printer
                    for (int i = 0; i < 3; i++) {
                        if (headerCells[i].segmentCount() != 0) {

                            Rect targetBounds = new Rect(pageBounds.left + inset, pageBounds.top
                                    + inset, pageBounds.right - inset, pageBounds.bottom - inset);

                            // section alignment flags
                            long printFlags = 0;
                            // One alignment flag per section. A second flag differs for header and
                            // footer, and 0x100 is always added.
                            switch (i) {
                                case 0:
                                    printFlags = 1L;
                                    break;

                                case 1:
                                    printFlags = 2L;
                                    break;

                                case 2:
                                    printFlags = 4L;
                                    break;

                            }

                            // A header is laid out from its margin line downward, and a footer
                            // upward to its margin line, within the inset page bounds.
                            if (drawRows) {
                                targetBounds.top = sliceTop;
                                printFlags |= 0x10L;
                            } else {
                                targetBounds.bottom = sliceTop;
                                printFlags |= 0x40L;
                            }
                            printFlags |= 0x100L;
                            pageLayout.textRenderer.drawText(headerCells[i], targetBounds, printFlags, headerTexts[i]);
                        }
                    }

                    // insertPage is passed as drawPortrait, so the center picture is centered only
                    // when a G code was seen.
                    drawHeaderFooterImages(pageBounds, drawRows, insertPage, centerSection);

                    sheet.getBook().getSession().releaseScanner(tokens);
                    return;
                }

                case '&': {
                    char param = Character.toUpperCase(tokens.next());
                    switch (param) {
                        // An ampersand at the very end steps back, so the next read sees the end
                        // marker again and finishes.
                        case 0:
                            tokens.back();
                            continue;

                        case '"': {
                            // get font name and style
                            int pos = tokens.position;
                            while ((param = tokens.next()) != 0) {
                                if (param == ',') {
                                    if (allPages)
                                        setFontName(tokens.substring(pos, tokens.position - pos - 1));
                                    pos = tokens.position;
                                    continue;
                                }
                                if (param == '"') {
                                    if (allPages) {
                                        // set font style
                                        String styleName = tokens.substring(pos, tokens.position - pos - 1);

                                        // Style names are matched ignoring case. Any other style
                                        // name leaves bold and italic as they are.
                                        if (styleName.equalsIgnoreCase("Regular")) {
                                            setBold(false);
                                            setItalic(false);
                                        } else if (styleName.equalsIgnoreCase("Bold")) {
                                            setBold(true);
                                            setItalic(false);
                                        } else if (styleName.equalsIgnoreCase("Italic")) {
                                            setBold(false);
                                            setItalic(true);
                                        } else if (styleName.equalsIgnoreCase("Bold Italic")) {
                                            setBold(true);
                                            setItalic(true);
                                        }
                                    }
                                    break;
                                }
                            }
                            continue;
                        }

                        // literal ampersand
                        case '&':
                            allPages = false;
                            appendText(direction, "&");
                            continue;

                        case '+':
                        case '-':
                        case 'E':
                        case 'H':
                        case 'O':
                        case 'X':
                        case 'Y':
                        case 'Z':
                            // ignore
                            continue;

                        case 'A':
                            appendText(direction, sheet.getName());
                            allPages = false;
                            continue;

                        // B, I, S and U flip the matching attribute of the last written run.
                        // Before any run in the section they turn it on.
                        case 'B':
                            if (allPages)
                                setBold(lastFormat != null ? !lastFormat.bold : true);
                            continue;

                        // Starts the center section. The format is reset, so styles set in an
                        // earlier section do not carry over.
                        case 'C':
                            allPages = true;
                            centerSection = true;
                            direction = 1;
                            lastFormat = currentFormat = null;
                            continue;

                        // date and time
                        case 'D':
                        case 'T': {
                            // D uses the book's number format 14, and T uses the time format index
                            // from the session's regional settings. The current date or time
                            // serial is formatted as a cell value.
                            DateTime date = new DateTime();

                            ValueFormat dateFormat;

                            if (param == 'D') {
                                date.setDate(sheet.getBook().getSession());
                                date.dateOnly();
                                dateFormat = sheet.getBook().getNumberFormat(14);
                            } else {
                                date.setTime(sheet.getBook().getSession());
                                date.timeOnly(true);
                                dateFormat = sheet.getBook().getNumberFormat(
                                        sheet.getBook().getSession().getRegionalSettings().getTimeFormatIndex(false));
                            }

                            final CellValue value = new CellValue();
                            value.setNumber(date.serial);
                            TextBuffer output = new TextBuffer();
                            dateFormat.format(sheet.getBook().getSession(), value, output);
                            appendText(direction, output.toString());
                            allPages = false;
                            continue;
                        }

                        case 'F':
                            appendText(direction, sheet.getBook().getName());
                            allPages = false;
                            continue;

                        // picture in header or footer
                        case 'G':
                            // Only records that a picture was requested. The pictures themselves
                            // are drawn after the text, from the sheet's header and footer picture
                            // set.
                            insertPage = true;
                            continue;

                        case 'I':
                            if (allPages)
                                setItalic(lastFormat != null ? !lastFormat.italic : true);
                            continue;

                        // A color code takes six characters after K. A sign two characters in
                        // starts an optional shade amount in cc. The six characters from the start
                        // are read as hex, or failing that as a decimal, into dd. The scanner
                        // always moves on six characters, even if parsing failed. With five or
                        // fewer characters left, nothing is read and dd stays 0.
                        case 'K': {
                            int pos1 = tokens.position;
                            int cc = -1;
                            int dd = 0;

                            if (tokens.remaining() > 6) {
                                tokens.position += 2;
                                char next1 = tokens.peek();
                                if ((next1 == '-' || next1 == '+') && tokens.parseInt()) {
                                    cc = tokens.value;
                                }

                                tokens.position = pos1;
                                if (tokens.parseHex()) {
                                    dd = tokens.value;
                                } else if (tokens.parseInt()) {
                                    dd = tokens.value;
                                }

                                tokens.position = pos1 + 6;
                            }

                            if (cc != -1) {
                                int data2 = dd;
                                // A value below 12 is a theme slot and is mapped to its palette
                                // index through ThemeColor before the palette lookup.
                                if (data2 < 12) {
                                    dd = ThemeColor.values()[data2].getIndex();
                                }

                                ColorTransform shadePattern = new ColorTransform();
                                // A positive shade builds a lighter transform and a negative one a
                                // darker transform, scaled by 255. For example, +50 gives 50/255,
                                // about 0.196.
                                if (cc > 0) {
                                    shadePattern.add(ColorTransformType.LIGHTER, cc / 255.0);
                                } else if (cc < 0) {
                                    int alpha = Math.abs(cc);
                                    shadePattern.add(ColorTransformType.DARKER, alpha / 255.0);
                                }
                            }

                            Palette palette = sheet.getBook().getPalette();
                            // The color is put on the pending format, so it applies to the next
                            // appended text.
                            final FillPattern pat = new FillPattern(dd, palette.getColor(dd, 0));
                            getFormat().setPattern(pat);
                            continue;
                        }

                        case 'L':
                            allPages = true;
                            direction = 0;
                            // A new section clears the last format and one set for no text yet,
                            // so its toggles start again from the default font.
                            lastFormat = currentFormat = null;
                            continue;

                        // N does not clear allPages, so format codes after it still apply.
                        case 'N':
                            // total page numbers
                            appendText(direction, Integer.toString(totalPages));
                            continue;

                        case 'P': {
                            final char next = tokens.peek();
                            int relp = relpage;
                            // An optional signed number after P shifts the page number. For
                            // example, page 3 with "&P+2" shows 5.
                            if ((next == '-' || next == '+') && tokens.parseInt()) {
                                relp += tokens.value;
                            }
                            appendText(direction, Integer.toString(relp));
                            allPages = false;
                            continue;
                        }

                        // right justified from this point on
                        case 'R':
                            allPages = true;
                            direction = 2;
                            lastFormat = currentFormat = null;
                            continue;

                        // strikethrough
                        case 'S':
                            if (allPages)
                                setStrikeout(lastFormat != null ? !lastFormat.strikeout : true);
                            continue;

                        // single underline
                        case 'U':
                            if (allPages)
                                setUnderline(lastFormat != null ? !lastFormat.underline : true);
                            continue;

                        // Any other code is read as a font size. The scanner steps back so the
                        // number is parsed from its first digit, and the size is stored times 20,
                        // so "&12" gives 240.
                        default:
                            // font size
                            tokens.back();
                            if (tokens.parseInt() && allPages) {
                                getFormat().size = tokens.value * 20;
                            }
                            continue;
                    }
                }

                // normal text
                default:
                    appendText(direction, Character.toString(matchChar));
                    continue;
            }

        }
    }

    /**
     * Creates the pending format on first use, as a copy of the last written run's format or of
     * the book's default font. Attribute setters change that copy, never the source.
     */
    private FontFormat getFormat() {
        if (currentFormat == null) {
            if (lastFormat == null) {
                currentFormat = (FontFormat) sheet.getBook().getDefaultFont()
                        .clone(null);
            } else {
                currentFormat = (FontFormat)
                        lastFormat.clone(null);
            }
        }
        return currentFormat;
    }

    private void setBold(boolean b) {
        getFormat().setBold(b);
    }

    private void setItalic(boolean b) {
        getFormat().setItalic(b);
    }

    private void setUnderline(boolean b) {
        getFormat().underline = b;
    }

    private void setStrikeout(boolean b) {
        getFormat().setStrikeout(b);
    }

    /** set the font name of the current format */
    private void setFontName(String fontName) {
        if (fontName != null && !fontName.equals("-"))
            getFormat().setName(fontName);
    }

    /**
     * Appends to the section's text. If a format is pending, a run covering just the new text is
     * added. For example, "abc" appended to reach length 5 gives a run starting at 2 of length 3.
     * The format then becomes lastFormat, so the next format code starts from it.
     */
    private void appendText(int scaID, String value) {
        if (value != null) {
            headerCells[scaID].append(value);

            if (currentFormat != null) { // need a new format when appending
                int end = headerCells[scaID].length();
                int length = value.length();
                headerTexts[scaID].addRun(currentFormat, end - length, length, end);
                lastFormat = currentFormat;
                currentFormat = null;
            }
        }
    }

    /** determine page bounds and print area from the page setup margins */
    private void computeBounds(PrintDevice targetDevice) {
        inset = Units.toPixels(targetDevice, 0.75);

        /** device independent page coordinates */
        int width = Units.toPixelsX(targetDevice, workbook.getPaperWidth());
        pageHeight = Units.toPixelsY(targetDevice, workbook.getPaperHeight());
        pageBounds.setBounds(0, 0, width, pageHeight);

        // use setup margins
        printArea.left = Units.toPixelsX(targetDevice, workbook.getLeftMargin());
        printArea.top = Units.toPixelsY(targetDevice, workbook.getTopMargin());
        printArea.right = width
                - Units.toPixelsX(targetDevice, workbook.getRightMargin());
        printArea.bottom = pageHeight
                - Units.toPixelsY(targetDevice, workbook.getBottomMargin());

        // keep the margins within the page
        if (printArea.left < 0)
            printArea.left = 0;
        if (printArea.top < 0)
            printArea.top = 0;
        if (printArea.right > width)
            printArea.right = width;
        if (printArea.bottom > pageHeight)
            printArea.bottom = pageHeight;
        // apply scaling
        pageLayout.setDevice(targetDevice);
        pageLayout.pageArea.right = pageLayout.columnLayout.extent = printArea.right - printArea.left;
        pageLayout.pageArea.bottom = pageLayout.rowLayout.extent = printArea.bottom - printArea.top;
    }

    /**
     * Same result as countPages; the device argument is not used.
     */
    public int countPagesOn(PrintDevice g) {
        return countPages(g);
    }
}
