/*
 * Prints and previews the active sheet of a drawing container, one page at a time. prepare reads
 * the sheet's print ranges and print titles into the layout. measure splits every range into
 * page-sized column and row segments and counts the pages. paint draws one page by its index: its
 * header and footer text, its cell segments, the sheet's drawings and a border. Each step reads
 * fields the one before it set, so prepare must run before measure and measure before paint;
 * print, measure and paint each wrap their work in beginPrint and endPrint.
 */
package com.selnotia.sheet;

import java.awt.print.PrinterJob;

import javax.print.attribute.PrintRequestAttributeSet;

import com.selnotia.core.ArrayFormula;
import com.selnotia.core.BookException;
import com.selnotia.core.PrintException;
import com.selnotia.format.FontProperties;
import com.selnotia.format.ParagraphMarks;

/**
 * The sheet, book and container are set only by the constructor, so the printer always works on
 * the sheet that was active when it was built.
 */
public class SheetPrinter extends com.selnotia.print.BasePrinter
    implements com.selnotia.preview.PreviewSource {

  /**
   * Created on first use by getLayoutHelper; measure, paint and getContentBounds read it with no
   * null check, so it must exist before they run.
   */
  private transient PageLayout layout; 
  private transient Workbook book;
  /**
   * Supplies the print ranges, print titles and header/footer settings.
   */
  private transient SheetModel sheet;

  /**
   * The sheet's print ranges, filled by prepare; each range becomes a PageBlock with pages of its
   * own.
   */
  private transient RangeList rowRanges;

  /**
   * Holds the sheet's print titles, filled by prepare; layoutPages applies a row range to colAxis
   * and a column range to rowAxis.
   */
  private transient RangeList colRanges; 

  /** Total number of pages */
  private transient int cellCount;
  
  /**
   * Part of the page left for cells after the margins, in canvas units, kept inside the page by
   * computeBounds.
   */
  private transient com.selnotia.graphics.Session cellBounds = new com.selnotia.graphics.Session();
  
  /**
   * The whole page from the origin to pageWidth by pageHeight; header and footer text is boxed
   * within it.
   */
  private transient com.selnotia.graphics.Session pageBounds = new com.selnotia.graphics.Session();
  
  /**
   * Cell content of the current page without its row and column headings, rebuilt by each paint
   * and handed out by getPrintBounds.
   */
  private transient com.selnotia.graphics.Session printBounds = new com.selnotia.graphics.Session();
  /**
   * computeBounds sets both insets to zero each time it runs, but the margin and header/footer
   * offsets still add or subtract them.
   */
  private transient int insetX;

  private transient int insetY;

  /**
   * Page size in canvas units, measured again for each page by computeBounds.
   */
  private transient int pageWidth;

  private transient int pageHeight;

  /**
   * One entry per print range, in range order; each entry's area is that range's page count, so
   * the areas add up to the total.
   */
  private transient PageBlock[] blocks;
  
  /**
   * Text of the left, centre and right header/footer sections (indexes 0, 1, 2), rebuilt on each
   * renderHeaderFooter call.
   */
  private transient ArrayFormula[] partTexts;
  
  /**
   * Font runs for the partTexts entry at the same index.
   */
  private transient ParagraphMarks[] partLayouts;

  DrawingContainer workbook;
  /**
   * Font waiting to be applied to the next written text, made by currentFontCopy; writePart uses
   * it up.
   */
  private FontProperties currentFont = null;
  /**
   * Font of the last run written in the current section; the next pending font starts as a copy of
   * it.
   */
  private FontProperties baseFont = null; 
  /**
   * Inset from measureScale that keeps header and footer boxes off the page edge.
   */
  private int scale;
   
  /** The page as the drawings printed on it see it: its layout. */
  private final PageOwner pageOwner = new PageOwner() {
    public com.selnotia.view.PageView getLayout() {
      return layout;
    }

    public com.selnotia.draw.Rect getPageArea() {
      return layout.pageArea;
    }

    public com.selnotia.draw.Rect getOutputBounds() {
      return layout.pageArea;
    }
  };

  ///////////////////////////////////////////////////////
  // Initialization

  public SheetPrinter(DrawingContainer container, boolean showProgress, PrinterJob pjb) {
    super(container.getContext(), container, container.getActiveSheet().headerFooter, showProgress, pjb);
    workbook = container;
    book = container.getWorkbook();
    sheet = container.getActiveSheet();
  }

  /**
   * Runs the print job for the active sheet.
   */

  public void print(boolean promptUser, PrintRequestAttributeSet attrSet)
      throws BookException {
    // endPrint sits in the finally block, so it runs even when prepare throws, for example a
    // PrintException for a sheet without print ranges.
    beginPrint();
    try {
      // Refresh and recalculation are done before prepare, which reads ranges and titles from the
      // sheet.
      refreshWorkbook();
      enableRecalc();
      prepare();
      super.runPrintJob(promptUser, true, attrSet);
    } finally {
      endPrint();
    }
  }

  public void prepare() throws PrintException {
    // rowRanges is replaced before the check, so after the exception it holds the empty list.
    sheet.getPrintRanges(rowRanges = new RangeList());
    if (rowRanges.size() == 0)
      throw new PrintException(PrintException.NO_RANGES);
    sheet.getPrintTitles(colRanges = new RangeList());

    // getLayoutHelper creates the layout if needed, so prepare also works on a newly built
    // printer.
    PageLayout l = getLayoutHelper();
    l.setup(sheet, workbook.getPrintOptions(), workbook,
          workbook.getContext(), true, true);
    l.fitRanges(rowRanges);

    // totalPages is the count that layoutPages stores.
    l.pageTotal = sheet.headerFooter.totalPages;

    if (sheet.headerFooter.fitToPage)
      l.applyFitToPage();
  }

  ///////////////////////////////////////////////////////
  // com.selnotia.preview.PreviewSource

  public com.selnotia.preview.PreviewLayout getLayout() {
    // Returns the same layout that printing uses, creating it if needed.
    return getLayoutHelper();
  }

  public com.selnotia.graphics.Session getPrintBounds() {
    return printBounds;
  }

  public com.selnotia.graphics.Session getContentBounds() {
    // Reads layout without a null check, so prepare or getLayout must have run first.
    return layout.printArea;
  }

  ///////////////////////////////////////////////////////
  // Pagination

  /** Lays out all pages and returns their number */
  public int measure(com.selnotia.graphics.Canvas canvas) {
    // The zoom restarts from the sheet's setting on each call, because layoutPages may have
    // lowered it while fitting.
    beginPrint();
    layout.zoomLevel = sheet.headerFooter.zoomPercent;
    // A BookException during layout gives zero pages instead of being passed on; endPrint runs on
    // both paths.
    try {
      layoutPages(canvas);
      endPrint();
    } catch (BookException exc) {
      cellCount = 0;
      endPrint();
    }
    return cellCount;
  }

  /** Paints a page */
  @Override
  public void paint(com.selnotia.graphics.Canvas canvas, int index) {
    // Bounds are measured for this canvas, and the page's segments are selected, before anything
    // is drawn, because the header, cells and border all read them.
    beginPrint();
    computeBounds(canvas);
    locateBlock(index);

    // The header box starts at the header margin in canvas units and is never placed above the
    // page top.
    int headerY = measureOffset(canvas, sheet.headerFooter.getHeaderMargin()) - insetX;
    if (headerY < 0)
      headerY = 0;
    renderHeaderFooter(canvas, pageBounds, true, headerY,
                       sheet.headerFooter.header,
                       index, cellCount);
    int footerY;
    // The footer box ends at the footer margin measured up from the page bottom and is never
    // placed below it.
    if ((footerY = pageHeight - measureOffset(canvas, sheet.headerFooter.getFooterMargin()) + insetY) > pageHeight)
      footerY = pageHeight;
    renderHeaderFooter(canvas, pageBounds, false, footerY,
                       sheet.headerFooter.footer,
                       index, cellCount);

    layout.setPaintFlags(71);
    // Content spans the used size of both axes plus one; rowAxis runs across and colAxis runs
    // down.
    com.selnotia.graphics.Session content = new com.selnotia.graphics.Session(0, 0,
        layout.rowAxis.usedSize + 1, layout.colAxis.usedSize + 1);
    int dx = cellBounds.left;
    int dy = cellBounds.top;
    // Centring splits the spare space evenly. With printArea.right 600 and content.right 401, dx
    // grows by 99 because of integer division.
    if (sheet.headerFooter.centerHorizontally)
      dx += (layout.printArea.right - content.right) / 2;
    if (sheet.headerFooter.centerVertically)
      dy += (layout.printArea.bottom - content.bottom) / 2;
    // From here on, cells, drawings and the border are drawn relative to the cell area's top-left
    // corner.
    canvas.translate(dx, dy);
    printBounds.copyFrom(content);
    // When headings print, the reported print bounds begin after them.
    if (sheet.headerFooter.showRowHeadings())
      printBounds.left = layout.rowAxis.headingSize;
    if (sheet.headerFooter.showColumnHeadings())
      printBounds.top = layout.colAxis.headingSize;
    // Cell drawing is clipped to the print area.
    layout.setClip(layout.printArea.left, layout.printArea.top,
                   layout.printArea.width(), layout.printArea.height());
    super.paint(canvas, index);
    // the drawings of the sheet that print (its pictures) over the cells of the page
    for (int d = workbook.firstDrawing(); d >= 0; d = workbook.nextDrawing(d)) {
      com.selnotia.print.PageRender render = workbook.getDrawing(d).createPageRender(sheet.pageSetup, this, 0, pageOwner);
      if (render != null)
        render.render(canvas, index);
    }
    // A frame is drawn around the content when gridlines or headings print. It has four bars, each
    // as thick as the layout's line for that side; the top and left bars are centred on their
    // edge, and the bottom and right bars lie inside it.
    if (sheet.headerFooter.showGridlines() || sheet.headerFooter.showRowHeadings()
        || sheet.headerFooter.showColumnHeadings()) {
      int left = layout.lineLeft;
      int top = layout.lineTop;
      int right = layout.lineRight;
      int bottom = layout.lineBottom;
      canvas.fillRect(content.left - left / 2, content.top - top / 2,
                      content.right - content.left + (left - right), top);
      canvas.fillRect(content.left - left / 2, content.bottom - bottom,
                      content.right - content.left + (left - right), bottom);
      canvas.fillRect(content.left - left / 2, content.top - top / 2,
                      left, content.bottom - content.top + (top - bottom));
      canvas.fillRect(content.right - right, content.top - top / 2,
                      right, content.bottom - content.top + (top - bottom));
    }
    layout.finishPage();
    endPrint();
  }

  /**
   * Creates on first use the one PageLayout that prepare, measure, paint and previews share.
   */
  PageLayout getLayoutHelper() {
    if (layout == null) {
      layout = new PageLayout();
    }
    return layout;
  }

  ///////////////////////////////////////////////////////
  // Layout flow

  /** Splits first..last of the axis into segments and passes each one to the sink. */
  private void printRange(ColumnBlock axis, RowSink sink, int first, int last)
      throws BookException {

    // The axis end is set once. Every index the axis contains is then covered by consecutive
    // segments, and indexes it does not contain are stepped over one at a time.
    axis.setEnd(last);
    for (int col = first; col <= last; ) {
      if (!axis.contains(col)) {
        col++;
        continue;
      }
      // layoutRange fills a page from col and leaves axis.last at the segment's last index; the
      // sink gets the segment start from axis.source together with that last index.
      axis.select(col);
      axis.layoutRange();
      sink.emit(axis.source.getIndex(), axis.last);
      col = axis.last + 1; // continue after the laid-out segment
    }
  }

  /**
   * Stores the page count in cellCount and in the sheet's totalPages, lowering the zoom for
   * fit-to-page until the page limits hold.
   */
  private void layoutPages(com.selnotia.graphics.Canvas canvas) throws BookException {
    computeBounds(canvas);
    int cols, rows, total;

    // When the margins leave no room for cells there are zero pages, and blocks keeps its old
    // value.
    if (cellBounds.left >= cellBounds.right
        || cellBounds.top >= cellBounds.bottom) {
      cellCount = 0;
      return;
    }

    layout.printArea.right = layout.rowAxis.extent =
      cellBounds.right - cellBounds.left;
    layout.printArea.bottom = layout.colAxis.extent =
      cellBounds.bottom - cellBounds.top;

    // Each pass rebuilds every block from scratch; the update step refreshLayout runs only after a
    // pass that failed the fit test and lowered the zoom.
    for (; true; layout.refreshLayout()) {

      total = 0;
      cols = 0;
      rows = 0;

      blocks = new PageBlock[rowRanges.size()];

      // Print titles are applied first, so every range is laid out with the repeated rows and
      // columns already in place.
      for (int c = 0; c < this.colRanges.size(); c++) {
        CellRect range = this.colRanges.get(c);
        if (range.isRowRange())
        {
          layout.colAxis.setExtent(range.getFirstRow(), range.rowExtent());
        }
        else if (range.isColRange())
        {
          layout.rowAxis.setExtent(range.getFirstCol(), range.colExtent());
        }
      }
      for (int index = 0; index < rowRanges.size(); index++) {
        PageBlock h = blocks[index];
        if (h == null)
          h = blocks[index] = new PageBlock();
        CellRect range = rowRanges.get(index);
        // A range's columns go across on rowAxis into h.rows, and its rows go down on colAxis into
        // h.cols.
        printRange(layout.rowAxis, h.rows, range.getFirstCol(), range.getLastCol());
        printRange(layout.colAxis, h.cols, range.getFirstRow(), range.getLastRow());

        // cols and rows keep the largest page count down and across over all ranges; the fit test
        // compares them with pagesTall and pagesWide.
        if (h.cols.count() > cols)
          cols = h.cols.count();
        if (h.rows.count() > rows)
          rows = h.rows.count();

        // A range that is 3 segments across and 2 down gives 6 pages.
        h.area = h.rows.count() * h.cols.count();
        total += h.area;
      }

      // The loop stops at zoom 10 or below, when fit-to-page is off, or when both counts are
      // within their limits; a limit below 1 leaves that direction unlimited. For example,
      // pagesWide 1 with 2 pages across at zoom 100 retries at 99, then 98, and so on.
      if (layout.zoomLevel <= 10 || !sheet.headerFooter.fitToPage
          || (sheet.headerFooter.pagesTall < 1 || cols <= sheet.headerFooter.pagesTall)
          && (sheet.headerFooter.pagesWide < 1 || rows <= sheet.headerFooter.pagesWide))
        break;
      layout.zoomLevel--; // shrink and lay out again
    }
    cellCount = total;
    sheet.headerFooter.totalPages = total;
  }

  /** Selects the row and column segments of the given page */
  private void locateBlock(int index) {
    // index must be below the page total from layoutPages. Blocks are walked in order while their
    // areas are subtracted: with areas 4 and 6, page 5 becomes page 1 of the second block.
    int b, r, c;
    for (b = 0; index >= blocks[b].area; b++)
      index -= blocks[b].area;

    PageBlock h = blocks[b];
    if (sheet.headerFooter.pageOrder == 1) { // over, then down: h.rows holds the column segments (rowAxis runs across)
      // Across first: with h.rows.count() 2 and h.cols.count() 3, local page 1 gives r=1, c=0.
      r = index % h.rows.count();
      c = index / h.rows.count();
    } else {
      // Down first: the same local page 1 gives r=0, c=1.
      r = index / h.cols.count();
      c = index % h.cols.count();
    }

    // Each entry is read as a start and an end: select moves the axis to the segment start, and
    // setEnd bounds it.
    CellOffset f = h.rows.get(r);
    layout.rowAxis.select(f.row);
    layout.rowAxis.setEnd(f.col);
    f = h.cols.get(c);
    layout.colAxis.select(f.row);
    layout.colAxis.setEnd(f.col);
  }

  ///////////////////////////////////////////////////////
  // Paint

  private void refreshWorkbook() {
    workbook.getContext().refresh();
  }

  /** Enable spreadsheet recalculations */
  private void enableRecalc() {
    book.setRecalcEnabled(true);
  }

  /**
   * Returns the pending font, creating it on first use as a copy of baseFont or, when no run has
   * been written in this section, of the book's default font; font codes edit this copy.
   */
  private com.selnotia.format.FontProperties currentFontCopy() {
	  if (currentFont == null) {
		if(baseFont == null) {
			currentFont = book.getDefaultFont().clone((CloneSource) null);
		} else { 
			currentFont = baseFont.clone((CloneSource) null);
		}
	  }
      return currentFont;
  }

  /**
   * Each setter changes only the pending font, which writePart attaches to the next text written.
   */
  private void setBold(boolean bold) {
    currentFontCopy().bold = bold;
  }

  private void setItalic(boolean italic) {
    currentFontCopy().italic = italic;
  }

  private void setUnderline(boolean g) {
    currentFontCopy().underline = g;
  }

  private void setStrikethrough(boolean strike) {
    currentFontCopy().strikeout = strike;
  }

  private void setFontName(String name) {
    currentFontCopy().setName(name);
  }

  /**
   * Appends text to a section. A pending font becomes a run over exactly the appended characters
   * and then serves as the base for later font codes. Text written with no pending font adds no
   * run, and null text writes nothing.
   */
  private void writePart(int position, String text) {
    if (text == null)
      return;

    int startPos;
    partTexts[position].append(text);
    if (currentFont != null) {
      // With 5 characters already in the section and "abc" written, the run starts at 5 with
      // length 3.
      startPos = partTexts[position].length() - text.length();
      partLayouts[position].addRun(currentFont, startPos, text.length(),
                                   partTexts[position].length());
      baseFont = currentFont;
      currentFont = null;
    }
  }

  /** Paint the header or footer of the current page */

  private void renderHeaderFooter(com.selnotia.graphics.Canvas Canvas,
                                  com.selnotia.graphics.Session pageBounds, boolean header, int y, String text,
                                  int page, int count) {
    // Numbering starts at 1 or at the sheet's first page number: page index 0 with first number 5
    // prints 5.
    int pageNumber = page + (sheet.headerFooter.usesAutoFirstPage() ? 1 : sheet.headerFooter.getFirstPageNumber());
    com.selnotia.core.Lexer lexer = this.book.getFormatParser().open(text);

    // The arrays are allocated once, but each call gives all three sections new text and new font
    // runs, each based on a copy of the book's default font.
    if (partLayouts == null)
    {
      partTexts = new ArrayFormula[3];
      partLayouts = new ParagraphMarks[3];
    }
    for (int i = 0; i < 3; i++)
    {
      partTexts[i] = new ArrayFormula();
      partLayouts[i] = new ParagraphMarks();
      partLayouts[i].setBaseFont(book.getDefaultFont().clone(book.getCloneSource()));
    }
    // Font codes take effect only until a field is written. &L, &C and &R turn them on again, each
    // section starting from the default font.
    boolean printFont = true;
    // Text before any &L, &C or &R goes to the centre section (1).
    int writePos = 1;
    baseFont = currentFont = null;
    Object lastParaJust = null;

    while (true) {
      char c = (char) lexer.next();
      switch (c) {
        // At the end of the text, each non-empty section is drawn inside the page bounds inset by
        // scale, with flag 1, 2 or 4 for section 0, 1 or 2. A header box starts at y and adds
        // 0x10; a footer box ends at y and adds 0x40.
        case '\0':
          for (int i = 0; i < 3; i++) {
            if (partTexts[i].size() != 0) {
              com.selnotia.graphics.Session s = new com.selnotia.graphics.Session(pageBounds.left + scale,
                  pageBounds.top + scale, pageBounds.right - scale, pageBounds.bottom - scale);
              long flags = i != 0 ? i != 1 ? 4L : 2L : 1L;
              if (header) {
                s.top = y;
                flags |= 0x10L;
              } else {
                s.bottom = y;
                flags |= 0x40L;
              }
              layout.partWriter.drawText(partTexts[i], s, flags | 0x100L, partLayouts[i]);
            }
          }
          // The lexer is handed back to the parser only on this path.
          book.getFormatParser().close(lexer);
          return;
        case '&':
          {
            char ch = Character.toUpperCase((char) lexer.next());
            switch (ch) {
              // For a lone '&' at the end, stepping back lets the next read see the end and
              // finish.
              case '\0':
                lexer.back();
                continue;
              // Reads a quoted font spec: text up to a comma is the font name, and text from there
              // to the closing quote is the style. &"Arial,Bold" sets the name Arial, turns bold
              // on and turns italic off. An unknown style changes nothing, a quote with no comma
              // is read only as a style, and when printFont is false the spec is read but ignored.
              case '"':
                {
                  int start = lexer.pos;
                  char q;
                  while ((q = (char) lexer.next()) != '\0') {
                    if (q != ',') {
                      if (q == '"') {
                        if (printFont) {
                          String style = lexer.substring(start, lexer.pos - start - 1);
                          if (style.equalsIgnoreCase("Regular")) {
                            setBold(false);
                            setItalic(false);
                            break;
                          }
                          if (style.equalsIgnoreCase("Bold")) {
                            setBold(true);
                            setItalic(false);
                            break;
                          }
                          if (style.equalsIgnoreCase("Italic")) {
                            setBold(false);
                            setItalic(true);
                            break;
                          }
                          if (style.equalsIgnoreCase("Bold Italic")) {
                            setBold(true);
                            setItalic(true);
                          }
                        }
                        break;
                      }
                      continue;
                    }
                    if (printFont)
                      setFontName(lexer.substring(start, lexer.pos - start - 1));
                    start = lexer.pos;
                  }
                  continue;
                }
              case '&':
                printFont = false;
                writePart(writePos, "&");
                continue;
              case 'A':
                writePart(writePos, sheet.getName());
                printFont = false;
                continue;
              // B, I, S and U set the flag to the opposite of its value in the last written run's
              // font, or to on when no run exists yet.
              case 'B':
                if (printFont)
                  setBold(baseFont != null ? !baseFont.bold : true);
                continue;
              // L, C and R switch to the left (0), centre (1) or right (2) section and drop any
              // pending and base font.
              case 'C':
                printFont = true;
                writePos = 1;
                baseFont = currentFont = null;
                continue;
              case 'D':
              case 'T':
                {
                  com.selnotia.core.DateStamp stamp = new com.selnotia.core.DateStamp();
                  com.selnotia.core.CellFormat fmt;
                  // &D formats today's date with number format 14; &T formats the current time
                  // with the time format from the parser settings.
                  if (ch == 'D') {
                    stamp.setToday(this.book.getFormatParser());
                    stamp.clearTime();
                    fmt = this.book.getNumberFormat(14);
                  } else {
                    stamp.setNow(this.book.getFormatParser());
                    stamp.clearDate(true);
                    fmt = this.book.getNumberFormat(sheet.getBook().getFormatParser().getSettings().getTimeFormat(false));
                  }
                  com.selnotia.core.NumberValue val = new com.selnotia.core.NumberValue();
                  val.setNumber(stamp.serial);
                  com.selnotia.core.FormatOutput out = new com.selnotia.core.FormatOutput();
                  fmt.format(this.book.getFormatParser(), val, out);
                  writePart(writePos, out.toString());
                  printFont = false;
                  continue;
                }
              // These codes are read and print nothing.
              case 'E':
              case 'H':
              case 'O':
              case 'X':
              case 'Y':
              case 'G': // the place of a picture
                continue;
              case 'K': // a colour: six characters, RRGGBB or a theme colour and its tint
                // The jump is capped at the end of the text.
                lexer.pos = Math.min(lexer.pos + 6, lexer.end);
                continue;
              case 'F':
                writePart(writePos, this.book.getName());
                printFont = false;
                continue;
              case 'I':
                if (printFont)
                  setItalic(baseFont != null ? !baseFont.italic : true);
                continue;
              case 'L':
                printFont = true;
                writePos = 0;
                baseFont = currentFont = null;
                continue;
              case 'N':
                // &N writes the total page count and, unlike the other fields, leaves printFont
                // unchanged.
                writePart(writePos, Integer.toString(count));
                continue;
              case 'P':
                {
                  char sign = (char) lexer.peek();
                  // at keeps the position after &P, so a sign with no number after it is undone.
                  // On page 3, &P+2 writes 5, &P-1 writes 2, and &P+x writes 3 and then prints
                  // "+x" as text.
                  int number = pageNumber, at = lexer.pos;
                  // A signed number after &P is added to the page number (the number reader takes a
                  // minus sign, not a plus).
                  if (sign == '+')
                    lexer.next();
                  if ((sign == '-' || sign == '+') && lexer.readNumber())
                    number += (int) lexer.number;
                  else
                    lexer.pos = at;
                  writePart(writePos, Integer.toString(number));
                  printFont = false;
                  continue;
                }
              case 'R':
                printFont = true;
                writePos = 2;
                baseFont = currentFont = null;
                continue;
              case 'S':
                if (printFont)
                  setStrikethrough(baseFont != null ? !baseFont.strikeout : true);
                continue;
              case 'U':
                if (printFont)
                  setUnderline(baseFont != null ? !baseFont.underline : true);
                continue;
              default:
                // a number after '&' sets the font size in points
                lexer.back();
                // Sizes are stored times 20: &12 stores 240.
                if (lexer.readNumber() && printFont)
                  currentFontCopy().size = (int) lexer.number * 20;
                continue;
            }
          }
        default:
          // Plain characters go to the current section and leave printFont as it is.
          writePart(writePos, Character.toString(c));
          continue;
      }
    }
  }

  /** Called for each page to compute the actual print area */
  private void computeBounds(com.selnotia.graphics.Canvas canvas) {
    scale = measureScale(canvas, 0.75);

    pageWidth = measureWidth(canvas, getPageWidth());
    pageHeight = measureHeight(canvas, getPageHeight());

    // With the insets cleared, the cell bounds below are simply the page minus its four margins.
    insetX = insetY = 0;
    pageBounds.set(0, 0, pageWidth, pageHeight);

    cellBounds.left = measureWidth(canvas, getLeftMargin())
      - insetX;
    cellBounds.top = measureHeight(canvas, getTopMargin())
      - insetY;
    cellBounds.right = pageWidth - measureWidth(canvas, getRightMargin())
      + insetX;
    cellBounds.bottom = pageHeight - measureHeight(canvas, getBottomMargin())
      + insetY;

    // Margins wider than the page are clamped, so cellBounds stays inside pageBounds.
    if (cellBounds.left < 0)
      cellBounds.left = 0;
    if (cellBounds.top < 0)
      cellBounds.top = 0;
    if (cellBounds.right > pageWidth)
      cellBounds.right = pageWidth;
    if (cellBounds.bottom > pageHeight)
      cellBounds.bottom = pageHeight;

    // The layout gets this canvas, and the cell area's width and height become the extents of
    // rowAxis and colAxis.
    layout.attachCanvas(canvas);
    layout.printArea.right = layout.rowAxis.extent = cellBounds.right
      - cellBounds.left;
    layout.printArea.bottom = layout.colAxis.extent = cellBounds.bottom
      - cellBounds.top;
  }
}
