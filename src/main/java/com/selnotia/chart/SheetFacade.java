/*
 * Gives callers one object for reading and changing a BookState chart and its sheet data, and for
 * setting up the host that a printer uses. Almost every accessor locks the book with beginUpdate,
 * makes a single lookup and read or write, then unlocks with endUpdate. Lookups either pass type
 * and index, row and col, or an item index straight to the book, or read the HandleTracker's
 * current selection and check its kind. The host is shared state: the printing constructor or
 * setHandleHost sets it, and otherwise it is created on first use. getViewContext takes the lock
 * itself, so isViewHidden and setViewHidden nest one update inside another.
 */
package com.selnotia.chart;

import com.selnotia.print.Printer;

/**
 * Facade over a book.  Each access is made between beginUpdate and endUpdate.
 */
public class SheetFacade
{
  /**
   * The book every call reads or writes. After construction it is not null, since a null argument
   * is replaced by a new BookState. Each public accessor brackets one read or write between
   * beginUpdate and endUpdate, which lock and unlock this book.
   */
  private BookState book;
  /**
   * Host of the selection tracker. It is set by the printing constructor or by setHandleHost;
   * otherwise getHandleHost creates it on first use, with no printer.
   */
  private HandleHost host;

  /**
   * A non-null book is used as given and the constructor returns at once. Only a null book leads
   * to a new BookState with a default view context, and only then is a null cacheOwner replaced by
   * a new one.
   */
  public SheetFacade(BookState book, com.selnotia.util.CacheOwner cacheOwner)
  {
    // Assigning the field before the null test means a caller's book is stored even though the
    // constructor returns right after.
    this.book = book;
    if (book != null)
      return;

    // Both the field and the local are set because beginUpdate below reads the field, while the
    // following lines use the local. If the field were left null, book.lock() would throw a
    // NullPointerException.
    this.book = book = new BookState();
    // The cacheOwner argument is read only here, so when a non-null book is passed it is ignored
    // entirely.
    if (cacheOwner == null)
      cacheOwner = new com.selnotia.util.CacheOwner();
    // The view context is set before the book is marked ready, so it is in place by the time
    // readiness is set.
    book.setViewContext(new DefaultViewContext(book, cacheOwner));
    // Readiness is set inside an update, so this write is made under the book's lock like every
    // other write here.
    this.beginUpdate();
    book.setReady(true);
    this.endUpdate();
  }

  /**
   * Builds or adopts the book as the two-argument constructor does, then wires a host and a page
   * handle to the printer. printer must not be null, since attach is called on it.
   */
  public SheetFacade(BookState book, com.selnotia.util.CacheOwner cacheOwner, Printer printer)
  {
    // Delegating first means a null book has already been created, given its view context and
    // marked ready before the host is built on it.
    this(book, cacheOwner);
    // This uses this.book rather than the argument, because the argument is null whenever a new
    // book was just created.
    host = new HandleHost(this.book, printer);
    // The host gets its settings before the PageHandle is built, because the page handle is
    // constructed from the host.
    host.setSettings(new HostSettings());
    PageHandle pageHandle = new PageHandle(host);
    pageHandle.setSettings(new PageSettings());
    // The page handle gets its settings and is set on the host before both are handed to the
    // printer.
    host.setPageHandle(pageHandle);
    // The printer receives the host and page handle together, after both have been wired to each
    // other.
    printer.attach(host, pageHandle);
  }

  /**
   * Each accessor with try/finally runs endUpdate even when the lookup throws XlsException, so
   * every lock is matched by an unlock.
   */
  public int getItemWidth(int index) throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      // The argument is used only as the item index for getItem.
      int retval = getItem(index).getWidth();
      // The value is read inside the try, and the finally unlocks before that value reaches the
      // caller, so the whole read happens under the lock.
      return retval;
    }
    finally
    {
      endUpdate();
    }
  }

  public TextData getDrawingText(short type, int index) throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      // getDrawing passes type and index to book.getDrawing unchanged, so an invalid pair fails in
      // the book rather than here.
      TextData retval = getDrawing(type, index).getText();
      return retval;
    }
    finally
    {
      endUpdate();
    }
  }

  public boolean isShapeLocked(short type, int index) throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      // The shape comes from the drawing at type and index; getShape is the path every shape
      // accessor here takes.
      boolean retval = getShape(type, index).isLocked();
      return retval;
    }
    finally
    {
      endUpdate();
    }
  }

  public void setShapeLocked(short type, int index, boolean newLocked) throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      // The flag goes to the shape unchanged, with no check of the current value.
      getShape(type, index).setLocked(newLocked);
    }
    finally
    {
      endUpdate();
    }
  }

  /**
   * This calls setHAlign; setShapeAlignment passes the same pair to setAlignment instead.
   */
  public void setShapeHAlign(short type, int index, short hAlign, int hRadius) throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      AbstractShape chartShape = getShape(type, index);
      // setHAlign is called on any AbstractShape, while setShapeVAlign first checks for an
      // AlignedShape.
      chartShape.setHAlign(hAlign, hRadius);
    }
    finally
    {
      endUpdate();
    }
  }

  /**
   * The vertical radius is a short here, while the horizontal radius in setShapeHAlign is an int.
   */
  public void setShapeVAlign(short type, int index, short vAlign, short vRadius) throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      AbstractShape chartShape = getShape(type, index);
      // Only an AlignedShape takes a vertical alignment. For any other shape the call changes
      // nothing and raises no error.
      if (chartShape instanceof AlignedShape)
      {
        ((AlignedShape)chartShape).setVAlign(vAlign, vRadius);
      }
    }
    finally
    {
      endUpdate();
    }
  }

  public void setShapeTextPosition(short type, int index, short textX, int textY) throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      AbstractShape chartShape = getShape(type, index);
      // Both coordinates go to the shape as given, with no range check in the facade.
      chartShape.setTextPosition(textX, textY);
    }
    finally
    {
      endUpdate();
    }
  }

  public double getShapeRotation(short type, int index) throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      // A failed lookup or a shape that throws is still covered by the finally below.
      double retval = getShape(type, index).getRotation();
      return retval;
    }
    finally
    {
      endUpdate();
    }
  }

  /**
   * Selected-drawing accessors read the tracker's current value and fail when it is not a drawing.
   * The type and index forms look the drawing up in the book instead.
   */
  public int getSelectedDrawingGradient() throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      // When the tracker's current kind is not 5, getSelectedDrawing ends in failInvalidSelection,
      // and the finally still releases the lock.
      int retval = getSelectedDrawing().getGradient();
      return retval;
    }
    finally
    {
      endUpdate();
    }
  }

  public int getDrawingGradient(short type, int index) throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      int retval = getDrawing(type, index).getGradient();
      return retval;
    }
    finally
    {
      endUpdate();
    }
  }

  public double getShapeMinimum(short type, int index) throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      // The minimum is read from the shape as it stands; setShapeMinimum and setShapeRange write
      // it.
      double retval = getShape(type, index).getMinimum();
      return retval;
    }
    finally
    {
      endUpdate();
    }
  }

  public double getShapePart(short type, int index) throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      // Reads the same value that setShapePart writes.
      double retval = getShape(type, index).getPart();
      return retval;
    }
    finally
    {
      endUpdate();
    }
  }

  public short getSelectedShapeStyle() throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      // getSelectedShape reaches the shape through the selected drawing, so a selection of any
      // other kind fails before getStyle runs.
      short retval = getSelectedShape().getStyle();
      return retval;
    }
    finally
    {
      endUpdate();
    }
  }

  public short getShapeStyle(short type, int index) throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      short retval = getShape(type, index).getStyle();
      return retval;
    }
    finally
    {
      endUpdate();
    }
  }

  /**
   * This reads the drawing's caption text; getDrawingText reads the drawing's own text.
   */
  public TextData getDrawingCaption(short type, int index) throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      // getCaption is getDrawing(type, index).getCaption(), so a bad type or index fails in the
      // same drawing lookup.
      TextData retval = getCaption(type, index).getText();
      return retval;
    }
    finally
    {
      endUpdate();
    }
  }

  public int getLegend()
  {
    beginUpdate();
    // Book-wide values such as the legend come from BookSettings, fetched from the book again on
    // every call rather than held in the facade.
    int retval = getBookSettings().getLegend();
    endUpdate();
    return retval;
  }

  public int getY()
  {
    beginUpdate();
    // getY reads BookSettings; setY checks the value with Util.isValidY before it writes.
    int retval = getBookSettings().getY();
    endUpdate();
    return retval;
  }

  public TextData getTitle()
  {
    beginUpdate();
    // The title is stored on the book itself, not on BookSettings.
    TextData retval = book.getTitle();
    endUpdate();
    return retval;
  }

  /**
   * This is the book's own caption, not the caption of a drawing.
   */
  public TextData getCaptionText()
  {
    beginUpdate();
    // getBookCaption returns book.getCaption(), a different object from a drawing's caption.
    TextData retval = getBookCaption().getText();
    endUpdate();
    return retval;
  }

  public short getBuiltIn()
  {
    beginUpdate();
    short retval = book.getBuiltIn();
    endUpdate();
    return retval;
  }

  /**
   * The host is created lazily with a null printer when none was set, and this is not wrapped in
   * an update. Later calls return the same host until setHandleHost replaces it.
   */
  public HandleHost getHandleHost()
  {
    if (host == null)
      host = new HandleHost(book, null);
    // The same host is returned until setHandleHost replaces it, so settings set on it stay in
    // place between calls.
    return host;
  }

  /**
   * The row argument is passed to getItem as an item index; no cell row is involved.
   */
  public TextData getItemTitle(int row) throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      // getItemPolyline is getItem(row).getPolyline(), so this reads the title of that item's
      // polyline.
      TextData retval = getItemPolyline(row).getTitle();
      return retval;
    }
    finally
    {
      endUpdate();
    }
  }

  public TextData getCellPolylineTitle(int row, int col) throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      // getCellPolyline takes the polyline from the cell object at row and col, not from a
      // CellEntry.
      TextData retval = getCellPolyline(row, col).getTitle();
      return retval;
    }
    finally
    {
      endUpdate();
    }
  }

  /**
   * The display is converted with asText, so this returns a String rather than TextData.
   */
  public String getCellPolylineText(int row, int col) throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      String retval = getCellPolyline(row, col).getDisplay().asText();
      return retval;
    }
    finally
    {
      endUpdate();
    }
  }

  public int getItemCount(int num) throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      // num is the item index handed to book.getSheetItem.
      int retval = getItem(num).getCount();
      return retval;
    }
    finally
    {
      endUpdate();
    }
  }

  public int getCellObjectFormat(int row, int col) throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      // Cell objects come from book.getCellObject, while getCellFormat reads a CellEntry from
      // book.getCellEntry, so the two formats are separate values.
      int retval = getCellObject(row, col).getFormat();
      return retval;
    }
    finally
    {
      endUpdate();
    }
  }

  public TextData getCellObjectTitle(int row, int col) throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      // The cell object's title, not the title of its polyline.
      TextData retval = getCellObject(row, col).getTitle();
      return retval;
    }
    finally
    {
      endUpdate();
    }
  }

  public ViewContext getViewContext()
  {
    beginUpdate();
    // For a book created in the constructor this is the DefaultViewContext set there; a book
    // passed in returns whatever context it already holds.
    ViewContext retval = book.getViewContext();
    endUpdate();
    return retval;
  }

  public TextData getSelectedCommentText()
  {
    beginUpdate();
    // The selected comment comes from BookSettings and may be null, which the next line handles.
    Comment c = getBookSettings().getSelectedComment();
    // With no selected comment, the book's default text is returned instead of null.
    TextData retval = c == null ? book.getDefaultText() : c.getLabel().getText();
    endUpdate();
    return retval;
  }

  /**
   * Locks the book. Each call must be matched by one endUpdate. Some accessors nest it;
   * isViewHidden, for one, enters it twice.
   */
  public void beginUpdate()
  {
    // Every locked accessor here calls this first, and the lock is always taken on the current
    // book field.
    book.lock();
  }

  public TextData getFontName()
  {
    beginUpdate();
    // Font values live on SheetSettings, separate from the BookSettings used by most other
    // book-wide accessors.
    TextData retval = getSheetSettings().getFontName();
    endUpdate();
    return retval;
  }

  public short getFontSize()
  {
    beginUpdate();
    // The size is read as stored; setFontSize checks it with Util.isValidSize before writing.
    short retval = getSheetSettings().getFontSize();
    endUpdate();
    return retval;
  }

  public TextData getXLabelText(short type, int index) throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      // The X label belongs to the drawing at type and index, not to the selected drawing.
      TextData retval = getDrawing(type, index).getXLabel().getText();
      return retval;
    }
    finally
    {
      endUpdate();
    }
  }

  public TextData getYLabelText(short type, int index) throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      TextData retval = getDrawing(type, index).getYLabel().getText();
      return retval;
    }
    finally
    {
      endUpdate();
    }
  }

  public short getKind()
  {
    beginUpdate();
    // setKind checks a new value with Util.isValidKind; this read returns whatever is stored.
    short retval = getBookSettings().getKind();
    endUpdate();
    return retval;
  }

  public TextData getDescription()
  {
    beginUpdate();
    TextData retval = getBookSettings().getDescription();
    endUpdate();
    return retval;
  }

  public int getOutlineLength()
  {
    beginUpdate();
    // The outline length and outline level are separate values on BookSettings, each with its own
    // setter and check.
    int retval = getBookSettings().getOutlineLength();
    endUpdate();
    return retval;
  }

  public int getOutlineLevel()
  {
    beginUpdate();
    int retval = getBookSettings().getOutlineLevel();
    endUpdate();
    return retval;
  }

  public TextData getItemName(int col) throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      // col is the item index passed to getItem, the same lookup getItemWidth uses.
      TextData retval = getItem(col).getName();
      return retval;
    }
    finally
    {
      endUpdate();
    }
  }

  /**
   * Tries the selection as an item, then as a cell object, then as a polyline. Only the last
   * attempt's XlsException reaches the caller, so a selection of none of these kinds reports as a
   * polyline mismatch.
   */
  public short getSelectedStyle() throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      short retval;
      try
      {
        // This first attempt succeeds only when the tracker's current kind is 9.
        retval = getSelectedItem().getStyle();
      }
      catch (com.selnotia.util.XlsException xlsEx1)
      {
        try
        {
          // The first exception is dropped, and this second attempt succeeds only for kind 11.
          retval = getSelectedCellObject().getStyle();
        }
        catch (com.selnotia.util.XlsException xlsEx2)
        {
          // This last attempt has no catch, so for a kind other than 9, 11, 12 or 10 its exception
          // goes to the caller after the finally unlocks.
          retval = getSelectedPolyline().getStyle();
        }
      }
      // retval is assigned on every path that reaches here, since any path where all three lookups
      // fail has already thrown.
      return retval;
    }
    finally
    {
      endUpdate();
    }
  }

  public short getItemStyle(int col) throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      // The item from getItem is used directly, so this ignores the current selection, unlike
      // getSelectedStyle.
      short retval = getItem(col).getStyle();
      return retval;
    }
    finally
    {
      endUpdate();
    }
  }

  public int getWidth()
  {
    beginUpdate();
    int retval = getBookSettings().getWidth();
    endUpdate();
    return retval;
  }

  public int getShapeHighlightIndex(short type, int index) throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      // The highlight and edge indexes are separate values on the shape, each with its own getter
      // and setter here.
      int retval = getShape(type, index).getHighlightIndex();
      return retval;
    }
    finally
    {
      endUpdate();
    }
  }

  public int getShapeEdgeIndex(short type, int index) throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      int retval = getShape(type, index).getEdgeIndex();
      return retval;
    }
    finally
    {
      endUpdate();
    }
  }

  public short getDrawingSubType(short type, int index) throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      short retval;
      // The subtype sits on the drawing's type info, which setDrawingSubType writes through the
      // same path.
      retval = getDrawing(type, index).getTypeInfo().getSubType();
      return retval;
    }
    finally
    {
      endUpdate();
    }
  }

  public int getItemHeight(int col) throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      int retval = getItem(col).getHeight();
      return retval;
    }
    finally
    {
      endUpdate();
    }
  }

  public TextData getCellFormula(int row, int col) throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      // getCell returns book.getCellEntry(row, col); row and col go unchecked to the book.
      TextData retval = getCell(row, col).getFormula();
      return retval;
    }
    finally
    {
      endUpdate();
    }
  }

  public double getCellInitialResult(int row, int col) throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      // setCellInitialResult writes this value, along with flags this getter does not expose.
      double retval = getCell(row, col).getInitialResult();
      return retval;
    }
    finally
    {
      endUpdate();
    }
  }

  public int getCellFormat(int row, int col) throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      int retval = getCell(row, col).getFormat();
      return retval;
    }
    finally
    {
      endUpdate();
    }
  }

  public short getCellStyle(int row, int col) throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      short retval = getCell(row, col).getStyle();
      return retval;
    }
    finally
    {
      endUpdate();
    }
  }

  public int getZoomFactor()
  {
    beginUpdate();
    // The zoom factor is read from BookSettings; setZoomed writes a boolean and does not change
    // this number.
    int retval = getBookSettings().getZoomFactor();
    endUpdate();
    return retval;
  }

  public boolean isAutoCalc()
  {
    beginUpdate();
    // Auto-calc is stored on BookSettings, while iterative calculation is stored on the book
    // itself.
    boolean retval = getBookSettings().isAutoCalc();
    endUpdate();
    return retval;
  }

  public boolean isCalcIterative()
  {
    beginUpdate();
    // Read from the book directly; setCalcIterative writes the same property.
    boolean retval = book.isCalcIterative();
    endUpdate();
    return retval;
  }

  public boolean hasShapeShadow(short type, int index) throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      // The shadow flag is read from the shape; setShapeShadow writes it.
      boolean retval = getShape(type, index).hasShadow();
      return retval;
    }
    finally
    {
      endUpdate();
    }
  }

  public boolean isShapeRounded(short type, int index) throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      boolean retval = getShape(type, index).isRounded();
      return retval;
    }
    finally
    {
      endUpdate();
    }
  }

  public boolean isXAxisBetweenCategories(short type, int index) throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      // This category flag and the two below are plain shape properties, each read here and
      // written by a matching setter.
      boolean retval = getShape(type, index).isXAxisBetweenCategories();
      return retval;
    }
    finally
    {
      endUpdate();
    }
  }

  public boolean isSelfIntersectCategories(short type, int index) throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      boolean retval = getShape(type, index).isSelfIntersectCategories();
      return retval;
    }
    finally
    {
      endUpdate();
    }
  }

  public boolean isLabelsOnHighLow(short type, int index) throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      boolean retval = getShape(type, index).isLabelsOnHighLow();
      return retval;
    }
    finally
    {
      endUpdate();
    }
  }

  public boolean isMarkLow(short type, int index) throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      boolean retval = getShape(type, index).isMarkLow();
      return retval;
    }
    finally
    {
      endUpdate();
    }
  }

  public boolean isSelectedDrawingVisible() throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      // Visibility of the selected drawing; the kind-5 check in getSelectedDrawing applies first.
      boolean retval = getSelectedDrawing().isVisible();
      return retval;
    }
    finally
    {
      endUpdate();
    }
  }

  public boolean isDrawingVisible(short type, int index) throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      // The same property read by type and index instead of through the current selection.
      boolean retval = getDrawing(type, index).isVisible();
      return retval;
    }
    finally
    {
      endUpdate();
    }
  }

  public boolean isSelectedCommentVisible()
  {
    beginUpdate();
    Comment c = getBookSettings().getSelectedComment();
    // Returns false when no comment is selected.
    boolean retval = c == null ? false : c.getLabel().isVisible();
    endUpdate();
    return retval;
  }

  public boolean isSheetVisible()
  {
    beginUpdate();
    // Sheet visibility lives on SheetSettings, separate from the book-level hidden flag read by
    // isHidden.
    boolean retval = getSheetSettings().isSheetVisible();
    endUpdate();
    return retval;
  }

  public boolean isSelectedMode(short type, int index) throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      boolean retval = getShape(type, index).isSelectedMode();
      return retval;
    }
    finally
    {
      endUpdate();
    }
  }

  public boolean isSelectedXLabelVisible() throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      // Each label-visibility getter reads the label object of a drawing, found either through the
      // selection or by type and index.
      boolean retval = getSelectedDrawing().getXLabel().isVisible();
      return retval;
    }
    finally
    {
      endUpdate();
    }
  }

  public boolean isXLabelVisible(short type, int index) throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      boolean retval = getDrawing(type, index).getXLabel().isVisible();
      return retval;
    }
    finally
    {
      endUpdate();
    }
  }

  public boolean isSelectedYLabelVisible() throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      boolean retval = getSelectedDrawing().getYLabel().isVisible();
      return retval;
    }
    finally
    {
      endUpdate();
    }
  }

  public boolean isYLabelVisible(short type, int index) throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      boolean retval = getDrawing(type, index).getYLabel().isVisible();
      return retval;
    }
    finally
    {
      endUpdate();
    }
  }

  public boolean isShowDescription()
  {
    beginUpdate();
    boolean retval = getBookSettings().isShowDescription();
    endUpdate();
    return retval;
  }

  public boolean isHidden()
  {
    beginUpdate();
    // isHidden reads BookSettings, while isViewHidden reads the view context, so the two flags are
    // separate.
    boolean retval = getBookSettings().isHidden();
    endUpdate();
    return retval;
  }

  public boolean isViewHidden()
  {
    beginUpdate();
    // getViewContext takes the update again inside this one, so the lock is entered twice and
    // released twice.
    boolean retval = getViewContext().isHidden();
    endUpdate();
    return retval;
  }

  public boolean isCellLocked(int row, int col) throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      // The lock flag belongs to the cell entry; shapes have a separate flag read by
      // isShapeLocked.
      boolean retval = getCell(row, col).isLocked();
      return retval;
    }
    finally
    {
      endUpdate();
    }
  }

  public boolean isCellShowFormula(int row, int col) throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      boolean retval = getCell(row, col).isShowFormula();
      return retval;
    }
    finally
    {
      endUpdate();
    }
  }

  public boolean isZoomed()
  {
    beginUpdate();
    boolean retval = getBookSettings().isZoomed();
    endUpdate();
    return retval;
  }

  /**
   * Releases one beginUpdate.
   */
  public void endUpdate()
  {
    // Each call undoes one beginUpdate, so nested pairs must unwind in full before the book is
    // unlocked.
    book.unlock();
  }

  public void setAutoCalc(boolean newAutoCalc)
  {
    beginUpdate();
    // The second argument is always true here, so callers of the facade cannot choose it.
    getBookSettings().setAutoCalc(newAutoCalc, true);
    endUpdate();
  }

  public void setCalcIterative(boolean newCalcIterative)
  {
    beginUpdate();
    book.setCalcIterative(newCalcIterative);
    endUpdate();
  }

  public void setCalcIgnoreUnchangedRanges(boolean newCalcIgnoreUnchangedRanges)
  {
    beginUpdate();
    // This flag is written on the book, and no getter for it is offered here.
    book.setCalcIgnoreUnchangedRanges(newCalcIgnoreUnchangedRanges);
    endUpdate();
  }

  public void setShapeAlignment(short type, int index, short hAlign, int hRadius) throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      // setAlignment gets the same hAlign and hRadius pair that setShapeHAlign passes to setHAlign
      // instead.
      getShape(type, index).setAlignment(hAlign, hRadius);
    }
    finally
    {
      endUpdate();
    }
  }

  public void setShapeShadow(short type, int index, boolean newLocked) throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      // The newLocked argument is the shadow flag handed to setShadow.
      getShape(type, index).setShadow(newLocked);
    }
    finally
    {
      endUpdate();
    }
  }

  public void setShapeRounded(short type, int index, boolean newLocked) throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      // The newLocked argument is the rounded flag handed to setRounded.
      getShape(type, index).setRounded(newLocked);
    }
    finally
    {
      endUpdate();
    }
  }

  public void setDrawingText(short type, int index, TextData newText) throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      getDrawing(type, index).setText(newText);
    }
    finally
    {
      endUpdate();
    }
  }

  public void setShapePointRadius(short type, int index, double pointRadius, boolean vertical) throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      // The radius and the vertical flag go to the shape together as given.
      getShape(type, index).setPointRadius(pointRadius, vertical);
    }
    finally
    {
      endUpdate();
    }
  }

  public void setSelectedDrawingGradient(int title) throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      // The title argument is the gradient value handed to setGradient.
      getSelectedDrawing().setGradient(title);
    }
    finally
    {
      endUpdate();
    }
  }

  public void setDrawingGradient(short type, int index, int newGradient) throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      getDrawing(type, index).setGradient(newGradient);
    }
    finally
    {
      endUpdate();
    }
  }

  public void setShapePart(short type, int index, double newPart) throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      getShape(type, index).setPart(newPart);
    }
    finally
    {
      endUpdate();
    }
  }

  public void setShapeMinimum(short type, int index, double newMin) throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      getShape(type, index).setMinimum(newMin);
    }
    finally
    {
      endUpdate();
    }
  }

  public void setShapeRange(short type, int index, double newStart, double newEnd) throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      // Start and end go to the shape in one call; the facade does not compare them.
      getShape(type, index).setRange(newStart, newEnd);
    }
    finally
    {
      endUpdate();
    }
  }

  public void setXAxisBetweenCategories(short type, int index, boolean newXAxisBetweenCategories) throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      getShape(type, index).setXAxisBetweenCategories(newXAxisBetweenCategories);
    }
    finally
    {
      endUpdate();
    }
  }

  public void setSelfIntersectCategories(short type, int index, boolean newSelfIntersectCategories) throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      getShape(type, index).setSelfIntersectCategories(newSelfIntersectCategories);
    }
    finally
    {
      endUpdate();
    }
  }

  public void setLabelsOnHighLow(short type, int index, boolean newLabelsOnHighLow) throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      getShape(type, index).setLabelsOnHighLow(newLabelsOnHighLow);
    }
    finally
    {
      endUpdate();
    }
  }

  public void setMarkLow(short type, int index, boolean newMarkLow) throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      getShape(type, index).setMarkLow(newMarkLow);
    }
    finally
    {
      endUpdate();
    }
  }

  public void setMarkHigh(short type, int index, boolean newMarkHigh) throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      // The shape has a high-mark flag as well as isMarkLow; this facade offers no getter for it.
      getShape(type, index).setMarkHigh(newMarkHigh);
    }
    finally
    {
      endUpdate();
    }
  }

  public void setDrawingCaption(short type, int index, TextData newSeriesName) throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      // Writes the caption of the drawing at type and index, the text getDrawingCaption reads.
      getCaption(type, index).setText(newSeriesName);
    }
    finally
    {
      endUpdate();
    }
  }

  public void setSelectedDrawingVisible(boolean newTextRotated) throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      // The newTextRotated argument is the visibility flag handed to setVisible.
      getSelectedDrawing().setVisible(newTextRotated);
    }
    finally
    {
      endUpdate();
    }
  }

  public void setDrawingVisible(short type, int index, boolean newLineConnectsFirstAndLast) throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      // newLineConnectsFirstAndLast is the visibility flag handed to setVisible.
      getDrawing(type, index).setVisible(newLineConnectsFirstAndLast);
    }
    finally
    {
      endUpdate();
    }
  }

  /**
   * The argument is checked before beginUpdate, so a rejected value fails without taking the
   * update. setY, setBuiltIn, setCellObjectFormat, setFontSize, setKind, setOutlineLength,
   * setOutlineLevel and setWidth follow the same order.
   */
  public void setLegend(int legend) throws com.selnotia.util.XlsException
  {
    // The legend is checked with the same size rule that setFontSize uses.
    if (!Util.isValidSize(legend))
      failBadArgument();
    beginUpdate();
    getBookSettings().setLegend(legend);
    endUpdate();
  }

  public void setY(int newY) throws com.selnotia.util.XlsException
  {
    // The check runs before the lock, so a rejected y never touches BookSettings.
    if (!Util.isValidY(newY))
      failBadArgument();
    beginUpdate();
    getBookSettings().setY(newY);
    endUpdate();
  }

  public void setTitle(TextData newTitle) throws com.selnotia.util.XlsException
  {
    beginUpdate();
    // The title is written with no Util check, unlike setLegend and setY.
    book.setTitle(newTitle);
    endUpdate();
  }

  public void setCaptionText(TextData newTitle) throws com.selnotia.util.XlsException
  {
    beginUpdate();
    getBookCaption().setText(newTitle);
    endUpdate();
  }

  /**
   * This method declares DefaultErrorType, the type failBadArgument declares, instead of
   * XlsException.
   */
  public void setBuiltIn(short newBuiltIn) throws com.selnotia.util.DefaultErrorType
  {
    if (!Util.isValidBuiltIn(newBuiltIn))
      failBadArgument();
    beginUpdate();
    // Both trailing flags are always true here, so callers cannot choose them.
    book.setBuiltIn(newBuiltIn, true, true);
    endUpdate();
  }

  public void setHandleHost(HandleHost host)
  {
    // The host is replaced without taking the lock. A null argument makes the next getHandleHost
    // build a new host with no printer.
    this.host = host;
  }

  public void setItemTitle(int col, TextData newTitle) throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      // col is the item index whose polyline title is written.
      getItemPolyline(col).setTitle(newTitle);
    }
    finally
    {
      endUpdate();
    }
  }

  public void setCellPolylineTitle(int row, int col, TextData newText) throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      getCellPolyline(row, col).setTitle(newText);
    }
    finally
    {
      endUpdate();
    }
  }

  /**
   * The text is written through the polyline's editor, not through setTitle; updateVolatile is
   * passed on as given.
   */
  public void setCellPolylineText(int row, int col, String newText, boolean updateVolatile) throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      // The editor writes the text rather than setTitle, so this may differ from
      // setCellPolylineTitle.
      getCellPolyline(row, col).getEditor().setText(newText, updateVolatile);
    }
    finally
    {
      endUpdate();
    }
  }

  public void setCellObjectFormat(int row, int col, int newFormat) throws com.selnotia.util.XlsException
  {
    // Only the format is checked; row and col go to the book unchecked inside the update.
    if (!Util.isValidFormat(newFormat))
      failBadArgument();
    beginUpdate();
    try
    {
      getCellObject(row, col).setFormat(newFormat);
    }
    finally
    {
      endUpdate();
    }
  }

  public void setCellObjectTitle(int row, int col, TextData newTitle) throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      getCellObject(row, col).setTitle(newTitle);
    }
    finally
    {
      endUpdate();
    }
  }

  public void setCommentsText(TextData newText) throws com.selnotia.util.XlsException
  {
    beginUpdate();
    // The comments list comes from BookSettings each time, so the loop sees the comments the book
    // holds now.
    com.selnotia.util.NestedArray comments = getBookSettings().getComments();
    // Sets the same text on every comment in the book settings; with no comments nothing changes.
    // Every element must be a Comment for the cast.
    for (int ii = 0; ii < comments.size(); ii++)
      ((Comment)comments.get(ii)).getLabel().setText(newText);
    endUpdate();
  }

  public void setCommentsVisible(boolean newVisible)
  {
    beginUpdate();
    // Unlike setCommentsText, this method declares no checked exception.
    com.selnotia.util.NestedArray comments = getBookSettings().getComments();
    // Sets the same visibility on every comment; an empty list leaves the book unchanged.
    for (int ii = 0; ii < comments.size(); ii++)
      ((Comment)comments.get(ii)).getLabel().setVisible(newVisible);
    endUpdate();
  }

  public void setFontName(TextData newFontName) throws com.selnotia.util.XlsException
  {
    beginUpdate();
    getSheetSettings().setFontName(newFontName);
    endUpdate();
  }

  public void setFontSize(short newFontSize) throws com.selnotia.util.XlsException
  {
    if (!Util.isValidSize(newFontSize))
      failBadArgument();
    beginUpdate();
    // Written to SheetSettings, the same place getFontSize reads from.
    getSheetSettings().setFontSize(newFontSize);
    endUpdate();
  }

  public void setSheetVisible(boolean newSheetVisible)
  {
    beginUpdate();
    // Sheet visibility on SheetSettings; the book-level hidden flag is set by setHidden.
    getSheetSettings().setSheetVisible(newSheetVisible);
    endUpdate();
  }

  public void setSelectedMode(short type, int index, boolean newSelectedMode) throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      // The selected-mode flag belongs to the shape at type and index and does not depend on the
      // tracker.
      getShape(type, index).setSelectedMode(newSelectedMode);
    }
    finally
    {
      endUpdate();
    }
  }

  public void setXLabelText(short type, int index, TextData newText) throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      getDrawing(type, index).getXLabel().setText(newText);
    }
    finally
    {
      endUpdate();
    }
  }

  public void setSelectedXLabelVisible(boolean newX) throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      // The visibility is set on the X label of the drawing chosen through the current kind-5
      // selection.
      getSelectedDrawing().getXLabel().setVisible(newX);
    }
    finally
    {
      endUpdate();
    }
  }

  public void setXLabelVisible(short type, int index, boolean newX) throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      getDrawing(type, index).getXLabel().setVisible(newX);
    }
    finally
    {
      endUpdate();
    }
  }

  public void setYLabelText(short type, int index, TextData newText) throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      getDrawing(type, index).getYLabel().setText(newText);
    }
    finally
    {
      endUpdate();
    }
  }

  public void setSelectedYLabelVisible(boolean newY) throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      getSelectedDrawing().getYLabel().setVisible(newY);
    }
    finally
    {
      endUpdate();
    }
  }

  public void setYLabelVisible(short type, int index, boolean newY) throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      getDrawing(type, index).getYLabel().setVisible(newY);
    }
    finally
    {
      endUpdate();
    }
  }

  public void setShowDescription(boolean showDescription)
  {
    beginUpdate();
    // Written to BookSettings, where isShowDescription reads it.
    getBookSettings().setShowDescription(showDescription);
    endUpdate();
  }

  public void setKind(short newKind) throws com.selnotia.util.XlsException
  {
    if (!Util.isValidKind(newKind))
      failBadArgument();
    beginUpdate();
    // The kind is written only after Util.isValidKind has accepted it outside the lock.
    getBookSettings().setKind(newKind);
    endUpdate();
  }

  public void setDescription(TextData newDescription) throws com.selnotia.util.XlsException
  {
    beginUpdate();
    getBookSettings().setDescription(newDescription);
    endUpdate();
  }

  public void setHidden(boolean newHidden)
  {
    beginUpdate();
    getBookSettings().setHidden(newHidden);
    endUpdate();
  }

  public void setViewHidden(boolean newHidden)
  {
    beginUpdate();
    // getViewContext nests a second update inside this one.
    getViewContext().setHidden(newHidden);
    endUpdate();
  }

  public void setOutlineLength(int newOutlineLength) throws com.selnotia.util.XlsException
  {
    if (!Util.isValidOutlineLength(newOutlineLength))
      failBadArgument();
    beginUpdate();
    // Written only after Util.isValidOutlineLength has accepted the value.
    getBookSettings().setOutlineLength(newOutlineLength);
    endUpdate();
  }

  public void setItemName(int row, TextData newData) throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      getItem(row).setName(newData);
    }
    finally
    {
      endUpdate();
    }
  }

  /**
   * The allowed styles depend on the selected item, so the item is fetched first and the check
   * runs inside the update.
   */
  public void setSelectedStyle(short oemCodePage) throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      // The item comes from the current selection, so a selection whose kind is not 9 fails here
      // before any check.
      SheetItem codePageData = getSelectedItem();
      if (!codePageData.isValidStyle(oemCodePage))
        failBadArgument();
      codePageData.setStyle(oemCodePage);
    }
    finally
    {
      endUpdate();
    }
  }

  public void setItemStyle(int col, short style) throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      // The check depends on the item itself, so it runs after the lookup, inside the update.
      SheetItem defColStyle = getItem(col);
      // Runs after the lookup, so a bad index fails in getItem before the style is checked.
      if (!defColStyle.isValidStyle(style))
        failBadArgument();
      defColStyle.setStyle(style);
    }
    finally
    {
      endUpdate();
    }
  }

  /**
   * There is no Util check on height; the item receives it as given.
   */
  public void setItemHeight(int row, int height) throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      getItem(row).setHeight(height);
    }
    finally
    {
      endUpdate();
    }
  }

  /**
   * The argument named newOutlineLength is the outline level, checked with isValidOutlineLevel and
   * written by setOutlineLevel.
   */
  public void setOutlineLevel(int newOutlineLength) throws com.selnotia.util.XlsException
  {
    if (!Util.isValidOutlineLevel(newOutlineLength))
      failBadArgument();
    beginUpdate();
    getBookSettings().setOutlineLevel(newOutlineLength);
    endUpdate();
  }

  public void setShapeHighlightIndex(short type, int index, int newHighlightIndex) throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      getShape(type, index).setHighlightIndex(newHighlightIndex);
    }
    finally
    {
      endUpdate();
    }
  }

  public void setShapeEdgeIndex(short type, int index, int newEdgeIndex) throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      getShape(type, index).setEdgeIndex(newEdgeIndex);
    }
    finally
    {
      endUpdate();
    }
  }

  public void setSelectedDrawingStyleFlags(short newFlags) throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      // Writes style flags on the selected drawing; no getter for them is offered here.
      getSelectedDrawing().setStyleFlags(newFlags);
    }
    finally
    {
      endUpdate();
    }
  }

  public void setDrawingStyleFlags(short type, int index, short lines) throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      // The lines argument is the flags value handed to setStyleFlags.
      getDrawing(type, index).setStyleFlags(lines);
    }
    finally
    {
      endUpdate();
    }
  }

  public void setDrawingSubType(short type, int index, short newSubType) throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      // Written through the same getTypeInfo path that getDrawingSubType reads.
      getDrawing(type, index).getTypeInfo().setSubType(newSubType);
    }
    finally
    {
      endUpdate();
    }
  }

  public void setCellLocked(int row, int col, boolean newLocked) throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      // Sets the lock flag on the cell entry, not on any shape.
      getCell(row, col).setLocked(newLocked);
    }
    finally
    {
      endUpdate();
    }
  }

  public void setCellShowFormula(int row, int col, boolean newShowFormula) throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      getCell(row, col).setShowFormula(newShowFormula);
    }
    finally
    {
      endUpdate();
    }
  }

  public void setCellFormula(int row, int col, TextData newFormula) throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      // The formula goes to the cell entry without a check.
      getCell(row, col).setFormula(newFormula);
    }
    finally
    {
      endUpdate();
    }
  }

  /**
   * Unlike setCellObjectFormat, the format is passed on without a Util check.
   */
  public void setCellFormat(int row, int col, int newFormat) throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      getCell(row, col).setFormat(newFormat);
    }
    finally
    {
      endUpdate();
    }
  }

  public void setCellInitialResult(int row, int col, double newInitialResult, boolean setDirty) throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      // setDirty is passed on from the caller, while the third argument is always true.
      getCell(row, col).setInitialResult(newInitialResult, setDirty, true);
    }
    finally
    {
      endUpdate();
    }
  }

  public void setCellStyle(int row, int col, short newStyle) throws com.selnotia.util.XlsException
  {
    beginUpdate();
    try
    {
      getCell(row, col).setStyle(newStyle);
    }
    finally
    {
      endUpdate();
    }
  }

  public void setWidth(int width) throws com.selnotia.util.XlsException
  {
    if (!Util.isValidWidth(width))
      failBadArgument();
    beginUpdate();
    // Checked by Util.isValidWidth before the lock; the extra flag is always true.
    getBookSettings().setWidth(width, true);
    endUpdate();
  }

  public void setZoomed(boolean newZoomFactor)
  {
    beginUpdate();
    // The newZoomFactor argument is the boolean zoomed flag that isZoomed reads, not the number
    // getZoomFactor returns.
    getBookSettings().setZoomed(newZoomFactor);
    endUpdate();
  }

  private Drawing getSelectedDrawing() throws com.selnotia.util.XlsException
  {
    // Reading the tracker goes through getHandleHost, so the first selection lookup may create the
    // host.
    HandleTracker handleTracker = getHandleTracker();
    // Only a current selection of kind 5 is accepted; any other kind goes to failInvalidSelection
    // before the cast.
    if (handleTracker.getCurrentKind() != 5)
      failInvalidSelection();
    // The cast is reached only after the kind check.
    return (Drawing)handleTracker.getCurrentValue();
  }

  private Polyline getSelectedPolyline() throws com.selnotia.util.XlsException
  {
    HandleTracker handleTracker = getHandleTracker();
    // The kind is read once, so both comparisons test the same value.
    short kind = handleTracker.getCurrentKind();
    // A polyline selection may be of kind 12 or 10; all others go to failInvalidSelection.
    if (kind != 12 && kind != 10)
      failInvalidSelection();
    return (Polyline)handleTracker.getCurrentValue();
  }

  private CellObject getSelectedCellObject() throws com.selnotia.util.XlsException
  {
    HandleTracker handleTracker = getHandleTracker();
    // Only kind 11 is accepted as a cell object selection.
    if (handleTracker.getCurrentKind() != 11)
      failInvalidSelection();
    // The cast follows the kind-11 check.
    return (CellObject)handleTracker.getCurrentValue();
  }

  private AbstractShape getSelectedShape() throws com.selnotia.util.XlsException
  {
    // This goes through getSelectedDrawing, so the same kind-5 check applies.
    return getSelectedDrawing().getShape();
  }

  private SheetItem getSelectedItem() throws com.selnotia.util.XlsException
  {
    HandleTracker handleTracker = getHandleTracker();
    // Only kind 9 is accepted as an item selection.
    if (handleTracker.getCurrentKind() != 9)
      failInvalidSelection();
    // The cast follows the kind-9 check.
    return (SheetItem)handleTracker.getCurrentValue();
  }

  private Drawing getDrawing(short type, int index) throws com.selnotia.util.XlsException
  {
    // No check is made here; type and index go to the book as given.
    return book.getDrawing(type, index);
  }

  private Caption getCaption(short type, int index) throws com.selnotia.util.XlsException
  {
    // Captions are reached only through their drawing, so caption lookups share getDrawing's
    // failures.
    return getDrawing(type, index).getCaption();
  }

  private Polyline getItemPolyline(int row) throws com.selnotia.util.XlsException
  {
    // The polyline is taken from the item at this index.
    return getItem(row).getPolyline();
  }

  private Polyline getCellPolyline(int row, int col) throws com.selnotia.util.XlsException
  {
    // The cell polyline belongs to the CellObject at row and col, not to a CellEntry.
    return getCellObject(row, col).getPolyline();
  }

  private CellObject getCellObject(int row, int col) throws com.selnotia.util.XlsException
  {
    // Passed to the book unchanged; any range check is the book's.
    return book.getCellObject(row, col);
  }

  private SheetSettings getSheetSettings()
  {
    // Fetched from the book on every call rather than cached, so a replaced SheetSettings is
    // picked up.
    return book.getSheetSettings();
  }

  private BookSettings getBookSettings()
  {
    // Likewise fetched from the book each time.
    return book.getBookSettings();
  }

  private AbstractShape getShape(short type, int index) throws com.selnotia.util.XlsException
  {
    // Each shape accessor goes through this path, so a missing drawing fails before any shape
    // method runs.
    return getDrawing(type, index).getShape();
  }

  private HandleTracker getHandleTracker()
  {
    // This goes through getHandleHost, so reading the selection may create a host with no printer.
    return getHandleHost().getHandleTracker();
  }

  private SheetItem getItem(int col) throws com.selnotia.util.XlsException
  {
    // col is an item index passed unchanged to book.getSheetItem.
    return book.getSheetItem(col);
  }

  private Caption getBookCaption()
  {
    return book.getCaption();
  }

  private CellEntry getCell(int row, int col) throws com.selnotia.util.XlsException
  {
    // Cell entries come from book.getCellEntry, a different lookup from getCellObject.
    return book.getCellEntry(row, col);
  }

  private static void failBadArgument() throws com.selnotia.util.DefaultErrorType
  {
    // The exception itself is raised by ArrayUtil.throwBadArgument; this helper only forwards the
    // call.
    com.selnotia.util.ArrayUtil.throwBadArgument();
  }

  private static void failInvalidSelection() throws com.selnotia.util.XlsException
  {
    // Forwards to ArrayUtil.throwInvalidSelection, which each selected-value lookup calls when the
    // kind does not match.
    com.selnotia.util.ArrayUtil.throwInvalidSelection();
  }

  /**
   * The view the chart is shown through: its host (created as getHandleHost does).
   */
  public com.selnotia.print.PrintContext getContext()
  {
    // The host is returned as a PrintContext, so this may create it with no printer, just as
    // getHandleHost does.
    return getHandleHost();
  }

  /**
   * The chart the facade works on.
   */
  public BookState getModel()
  {
    // Returns the field without taking the lock.
    return book;
  }

  public void setGridVisible(boolean visible)
  {
    // This is not wrapped in an update. The first getHandleHost call may create the host, and the
    // second returns that same host.
    getHandleHost().getSettings().setGridVisible(visible);
    // invalidate runs after the grid flag is set, so the host is invalidated with the new setting
    // already in place.
    getHandleHost().invalidate();
  }
}
