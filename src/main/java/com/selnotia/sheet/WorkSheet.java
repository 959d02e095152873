/*
 * Holds one sheet's content, which createContent builds as either WorksheetContent or
 * ChartContent, together with its SheetStyles, a StyleFormatter made on first use, and a list of
 * shapes indexed by their ShapeFormat index. Most text accessors pass straight to the content. The
 * worksheet-only ones go through requireWorkSheet, which throws SheetTypeException for a chart,
 * while getTitle and isProtected answer null or false instead. Fonts, number formats, locale and
 * palette come from container.workbook. Copying builds a fresh sheet in createCopy, then
 * copyFields fills its content, styles and flags from the source.
 */
package com.selnotia.sheet;

import com.selnotia.drawing.DrawingContainer;
import com.selnotia.graphics.Bounds;
import com.selnotia.format.FontProperties;
import com.selnotia.graphics.Palette;
import com.selnotia.shape.Shape;
import com.selnotia.shape.ShapeState;
import com.selnotia.core.BookException;
import com.selnotia.util.ValueException;

/**
 * A sheet of a workbook whose content is either a worksheet or a chart sheet.
 */

public class WorkSheet extends com.selnotia.biff.Book implements DrawingContainer {
	/**
	 * Returned by both isDirtyFlag and isSelected; initContent clears it and copyFields takes the
	 * source's value.
	 */
	boolean isDirty;
	/**
	 * setPrinting invalidates the content when this changes; initContent sets it to true.
	 */
	boolean printing;
	SheetContent content;
	com.selnotia.drawing.StyleFormatter formatter;
	com.selnotia.drawing.SheetStyles styles;
	/**
	 * Highest shape index handed out by attachShape or seen by onShapeAdded; each constructor
	 * starts it at 0.
	 */
	int maxIndex;
	/**
	 * Shapes stored at their ShapeFormat index; a removed shape leaves a null slot.
	 */
	public com.selnotia.util.ObjectList drawables = new com.selnotia.util.ObjectList(Shape.class);

	/**
	 * Styles are made before initContent, which enables them. The importer constructor, unlike
	 * this one, does not call registerObject.
	 */
	public WorkSheet(SheetImpl book, com.selnotia.shape.ObjectRecord expr) {
        super(book, book.getDefaultParent(), expr, (short) 5, false);
        styles = new com.selnotia.drawing.SheetStyles(this);
        maxIndex = 0;
        initContent();
        registerObject();
    }

    /** A sheet object on the sheet, as the drawing factory makes it. */
    /** A chart on sheet at anchor, in a sheet object of its own. */
    public WorkSheet(SheetModel sheet, ChartAnchor anchor) {
        this(sheet, new com.selnotia.drawing.ObjectContainer(null, anchor));
    }

    /** Places the chart on its sheet at anchor (its cells and offsets, or its absolute place). */
    public void setChartAnchor(ChartAnchor anchor) {
        // a copy: a reader passes the anchor it reads every anchor into
        ChartAnchor own = (ChartAnchor) anchor.newInstance(null);
        own.copy(anchor, null);
        // The same private copy serves as both geometry and anchor.
        setGeometry(own);
        setAnchor((com.selnotia.picture.Anchor) own);
    }

    public WorkSheet(SheetModel book, com.selnotia.shape.ObjectRecord expr) {
        // book must be a SheetImpl at run time, or the cast throws ClassCastException.
        this((SheetImpl) book, expr);
    }

    public WorkSheet(SheetImpl book, com.selnotia.shape.Importer.Record type) {
        super(book, type, (short) 5);
        styles = new com.selnotia.drawing.SheetStyles(this);
        maxIndex = 0;
        initContent();
    }

    /**
     * No content is made here; copyFields fills it from the source and copies into these fresh
     * styles.
     */
    protected WorkSheet(WorkSheet clone, com.selnotia.biff.CopyContext context) {
        super(clone, context);
        styles = new com.selnotia.drawing.SheetStyles(this);
        this.maxIndex = 0;
    }

    @Override
    protected com.selnotia.util.Copyable createCopy(com.selnotia.biff.CopyContext context) {
        return new WorkSheet(this, context);
    }

    @Override
    protected void copyFields(com.selnotia.util.CopySource other, com.selnotia.biff.CopyContext context) {
        super.copyFields(other, context);
        WorkSheet that = (WorkSheet) other;
        // The cloner is derived from the copy context and the source's range.
        CloneSource cloner = CloneSource.derive(context, that.range);
        content = FormulaWriter.copyOf(that.content, cloner);
        // If the copied content still belongs to another sheet, it is copied again for this sheet
        // so the copy does not keep content bound to the source.
        if (content.getSheet() != this)
            content = that.content.copyFor(this, cloner); // the copy's content is its own object's
        styles.copy(that.styles, cloner);
        printing = that.printing;
        isDirty = that.isDirty;
    }

    /**
     * Copies the content of the specified worksheet over this worksheet.
     *
     * @param sheet - the worksheet to be copied
     * @throws BookException
     */

    public void copyFrom(WorkSheet sheet) throws BookException {
		// The source stays in update mode for the whole copy; the finally block ends that mode
		// even if copying throws.
		sheet.beginUpdate();
		SheetImpl book = sheet.getBook();
		WorkSheet me = this;
		CloneSource cloner = new CloneSource(me.container, book);
        try {
            // References in the source range are mapped onto this sheet's range before the content
            // is copied.
            com.selnotia.shape.RangeCopier.copyReferences(cloner, sheet.range, me.range);
            me.copy(sheet, cloner);
        } finally {
            sheet.endUpdate();
        }
    }

    public void saveSheet() throws ValueException {
		// Worksheet-only, like every requireWorkSheet call here: a chart sheet fails with
		// SheetTypeException.
		requireWorkSheet().save();
	}

    public String getText(short cellType, int mask) throws XmlFormatException {
        return content.getText(cellType, mask);
    }

    public String getStringValue() throws ValueException {
        return requireWorkSheet().getStringValue();
    }

    public com.selnotia.drawing.SheetStyles getStyles() {
        return styles;
    }

    public com.selnotia.drawing.StyleFormatter getChartSheet() {
        // Made on first use over this sheet's styles and reused afterwards; getFormatIndex and
        // setFormatIndex both go through it.
        if (formatter == null) formatter = new com.selnotia.drawing.StyleFormatter(styles, null);
        return formatter;
    }


    public short getFormatIndex() {
        return getChartSheet().getFormatIndex();
    }

    public String getTitle() {
		WorksheetContent wsheet = asWorkSheet();
		// A chart sheet gives null here instead of an exception.
		return wsheet != null ? wsheet.getTitle(false) : null;
    }

    public String getNameAt(int i) throws SheetTypeException, XmlFormatException {
        return requireWorkSheet().getNameAt(i);
    }

    public String getName() {
        return content.getName();
    }

    public String getRowName(int i) throws XmlFormatException, ValueException {
        return requireWorkSheet().getRowName(i);
    }

    public String getStringAt(int r) throws SheetTypeException, XmlFormatException {
        return requireWorkSheet().getStringAt(r);
    }

    public String getValueAt(int r) throws XmlFormatException, ValueException {
        return requireWorkSheet().getValueAt(r);
    }

    public boolean isProtected() {
		WorksheetContent sheet = asWorkSheet();
		// A chart sheet is reported as not protected.
		return (sheet != null) && sheet.isProtected();
    }

    public void setIndex(int i) throws XmlFormatException, ValueException {
        requireWorkSheet().setIndex(i);
    }

    public void setText(short cellType, int mask, String text) throws XmlFormatException, ValueException {
        // Goes straight to the content, so it works for both kinds of sheet.
        content.setText(cellType, mask, text);
    }

    public void setName(String name) throws XmlFormatException, ValueException {
        requireWorkSheet().setName(name);
    }

    public void setFlag(String fldCode, boolean has) throws SheetTypeException, XmlFormatException {
        requireWorkSheet().setFlag(fldCode, has);
    }

    public void setTextAt(int i, String text) throws SheetTypeException, XmlFormatException {
        requireWorkSheet().setTextAt(i, text);
    }

    public void setTitle(String title) throws XmlFormatException {
        content.setTitle(title);
    }

    public void setNameAt(int i, String name) throws XmlFormatException, ValueException {
        requireWorkSheet().setNameAt(i, name);
    }

    public void setStringAt(int i, String text) throws SheetTypeException, XmlFormatException {
        requireWorkSheet().setStringAt(i, text);
    }

    public void setValueAt(int i, String text) throws XmlFormatException, ValueException {
        requireWorkSheet().setValueAt(i, text);
    }

    public void setFormatIndex(short format) throws BookException {
        getChartSheet().setFormatIndex(format);
    }

    @Override
    public CellAnchor getAnchor(int col) {
        return content.getAnchor(col);
    }

    @Override
    public Anchorable getAnchorable(int pass) {
        return content.getAnchorable(pass);
    }

    @Override
    public int getAnchorCount() {
        return content.getAnchorCount();
    }

    @Override
    public com.selnotia.ui.StyleModel getStyleModel() {
        return styles;
    }

    public ChartContent asChartSheet() {
        // Null for a worksheet, so callers must check the result.
        if (isChart())
            return (ChartContent) content;
        else
            return null;
    }

    public WorksheetContent asWorkSheet() {
        if (isWorkSheet())
            return (WorksheetContent) content;
        else
            return null;
    }

    public WorksheetContent requireWorkSheet() throws SheetTypeException {
        // Throws for a chart; past this check asWorkSheet cannot return null.
        if (!isWorkSheet()) throw new SheetTypeException(SheetTypeException.NOT_A_WORKSHEET);
        return asWorkSheet();
    }

    public Bounds getSelection() {
		return styles.getSelection();
    }

    public boolean isWorkSheet() {
        // Type 0 is a worksheet; isChart treats every other type as a chart.
        return content.getType() == 0;
    }

    public boolean isDirtyFlag() {
        return isDirty;
    }

    public boolean isLocked() {
        return styles.isLocked();
    }

    public boolean isVisibleAll() {
        return styles.isVisibleAll();
    }

    public void setContentListener(ContentListener type) {
        content.setContentListener(type);
    }

    @Override
    public void updateContent() {
        content.update();
    }

    @Override
    void invalidateContent() {
        content.invalidate();
    }

    public void flush() {
        try {
            // A BookException from flushing is dropped, so callers never see it; unchecked
            // exceptions still propagate.
            content.flush();
        } catch (BookException ex) {

        }
    }

    @Override
    public String getObjectName(int id) {
        // The id is formatted as decimal text into a message for this sheet's locale.
        return MessageFormatter.forLocale(getLocale()).format(1073741824 | 3, Integer.toString(id));
    }

    public com.selnotia.drawing.DrawingContext getContext() {
        return content.getDrawingContext();
    }

    public FontProperties getLayout() {
        return container.workbook.getDefaultFont();
    }

    public com.selnotia.util.NumberFormat getDefaultStyle() {
        return container.workbook.getDefaultStyle();
    }

    public com.selnotia.shape.ShapeView getShapeView() {
        return container.workbook.getShapeView();
    }

    @Override
    public com.selnotia.util.LocaleSettings getLocale() {
        return container.workbook.getLocale();
    }

    public Palette getSettings() {
        return container.workbook.getPalette();
    }

    public ChartContent getDrawingCache() {
        return asChartSheet();
    }

    public ShapeRecalcListener resolveState(ShapeState state) {
        return container.workbook.getRecalcListener(state);
    }

    public void attachShape(Shape shape) {
        ShapeFormat lineStyle = new ShapeFormat(shape);
        // Pre-increment: with maxIndex 0 the first shape gets index 1, so attachShape never hands
        // out 0.
        lineStyle.index = ++maxIndex;
        shape.lineStyle = lineStyle;
    }

    public boolean isEmbedded() {
        // Depends only on the container, not on this sheet's own content type.
        return container.isChartSheet();
    }

    public boolean isPrinting() {
        return printing;
    }

    public boolean isChart() {
        return !isWorkSheet();
    }

    public boolean isDisplayed() {
        // A non-embedded sheet is always displayed; an embedded one only when isSelected, which
        // returns isDirty.
        return !isEmbedded() || isSelected();
    }

    public boolean isSelected() {
        return isDirty;
    }

    public FontProperties resolveLayout(FontProperties font) {
        return container.workbook.resolveFont(font);
    }

    public com.selnotia.util.NumberFormat resolveDefaultStyle(com.selnotia.util.NumberFormat style) {
        return container.workbook.resolveStyle(style);
    }

    public void refresh() {
        range.refresh();
    }

    public void onShapeAdded(Shape shape) {
        ShapeFormat style = shape.lineStyle;
        // Grows the list to index + 1 before storing. It also raises maxIndex so that later
        // attachShape calls start above it: with maxIndex 3, adding a shape with index 7 makes the
        // next index 8.
        drawables.ensureSize(style.index + 1);
        drawables.set(style.index, shape);
        if (style.index > maxIndex)
            maxIndex = style.index;
    }

    public void onShapeRemoved(Shape shape) {
        ShapeFormat style = shape.lineStyle;
        // The slot is cleared but maxIndex is not lowered, so attachShape does not hand this index
        // out again.
        drawables.set(style.index, null);
    }

    public void onShapeMoved(Shape shape) {
    }

    public void onShapeChanged(Shape shape) {
    }

    public void setPrinting(boolean flag) {
        // Content is invalidated only when the value actually changes.
        if (printing != flag) {
            printing = flag;
            content.invalidate();
        }
    }

    @Override
    public void resetStyles() {
        styles.reset();
    }

    private SheetContent createContent(short newType) {
        SheetContent content;
        switch (newType) {
            // Type 1 builds chart content; any other value builds worksheet content.
            case 1: // chart sheet
                content = new ChartContent(this);
                break;
            default: // work sheet
                content = new WorksheetContent(this);
        }
        return content;
    }

    private void initContent() {
        // Every sheet set up here starts as a worksheet, with styles enabled, printing on and the
        // dirty flag clear.
        content = createContent((short) 0);
        styles.setEnabled(true);
        printing = true;
        isDirty = false;
    }

    private int colorIndex = 0;

    public void setColorIndex(int colorIndex) {
        this.colorIndex = colorIndex;
    }

    public int getColorIndex() {
        return colorIndex;
    }

    /** The chart's style (c:style, 1 to 48): the set of colors and effects its parts take. */
    public void setStyle(int style) {
        // Stored as given in colorIndex, which getColorIndex returns.
        setColorIndex(style);
    }

    /** The palette of the book the chart is in (as getSettings). */
    public Palette getPalette() {
        return getSettings();
    }

    private CacheTable cacheTable;

    /** The chart's data as a file gives it: its series' formulas and values, titles (a CacheTable). */
    public Object getCacheTable() {
        com.selnotia.drawing.DrawingContext context = getContext();
        // A drawing context that is itself a CacheTable is returned on every call. Otherwise a
        // CacheTable built on this sheet is made once and kept.
        if (context instanceof CacheTable)
            return context;
        if (cacheTable == null)
            cacheTable = new CacheTable(this);
        return cacheTable;
    }
}
