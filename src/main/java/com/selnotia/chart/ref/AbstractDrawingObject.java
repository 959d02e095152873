package com.selnotia.chart.ref;

import com.selnotia.biff.CellArea;
import com.selnotia.biff.ControlObj;
import com.selnotia.biff.CopyContext;
import com.selnotia.biff.SheetData;
import com.selnotia.util.AbstractCopyable;
import com.selnotia.util.Base64Util;
import com.selnotia.util.CacheOwner;
import com.selnotia.util.CalendarSystem;
import com.selnotia.util.Constraint;
import com.selnotia.util.Copyable2;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.FormatWriter;
import com.selnotia.util.IndexArray;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.XlsException;

import com.selnotia.pivot.SheetImpl;
import com.selnotia.pivot.PendingCommit;
import com.selnotia.core.ArrayFormula;
import com.selnotia.util.GuardedReference;
import com.selnotia.sheet.Workbook;
import com.selnotia.sheet.CellRect;
import com.selnotia.sheet.SheetModel;
import com.selnotia.pivot.PivotPane;
/**
 * Base class for drawing objects.
 */
public abstract class AbstractDrawingObject extends AbstractCopyable implements Disposable, GuardedReference.Target, com.selnotia.pivot.PivotFieldRef, RefObject {
  private boolean disposed = false;
  private int flags;                     // bit flags
  private final DefaultState defaultState = new DefaultState();
  private TextBuffer attributes;         // object properties
  private boolean selected;
  private final SheetImpl owner;       // parent sheet
  private PivotPane parent;                // parent dimension
  private ControlObj backingBox;         // the object's bound control, if any
  private final TextBuffer bounds;
  private transient LockedView wrapper;
  private CellRect anchor;
  private SheetModel anchorSheet;

  /**
   * The LockedView adapter.
   */
  protected class LockedView implements SeriesSource {
    /**
     * Get the parent object.
     */
    public final AbstractDrawingObject getRootObject() {
      return AbstractDrawingObject.this;
    }

    /**
     * Create a proxy while notifying the owner's listeners.
     *
     * @param key
     * @param what
     * @param validate 
     * @return a proxy for the drawing object
     * @exception XlsException on error
     */
    private SeriesRef runGuarded(final String key, final String what, CalendarSystem validate) throws XlsException {
      if (getOwner().isLocked())
        throw new ReadOnlyException(ReadOnlyException.MESSAGE);

      final PendingCommit commit = PendingCommit.createForWorkbook(getOwner(), getOwner().getBook());
      final SeriesRef ret = getRootObject().createProxy(key, what, validate);
      commit.execute();
      commit.close();
      return ret;
    }

    private void ensureNotDisposed() {
      if (getRootObject().isDisposed())
        throw new IllegalStateException();
    }

    /**
     * Get a named proxy for the underlying object.
      *
      * @param key the proxy name
      * @param what the second parameter
      * @return a new proxy
      * @exception XlsException on error
      */
    public SeriesRef resolve(String key, String what) throws XlsException {
      lock();
      try {
        ensureNotDisposed();

        SeriesRef ret = runGuarded(key, what, getRootObject().getContext().getCalendarSystem());

        return ret;
      } finally {
        unlock();
      }
    }

    /**
     * Matches value
     */
    public boolean accepts(PivotFieldRange operator) {
      lock();
      try {
        ensureNotDisposed();

        final boolean ret = getRootObject().matchesFilter(PivotPane.of(operator));

        return ret;
      } finally {
        unlock();
      }
    }

    /**
     * Get the property flags for the object
     *
     * @return the item set
     */
    public OptionSet getOptions() {
      lock();
      try {
        ensureNotDisposed();

        final OptionSet ret = getRootObject().getItemSet();

        return ret;
      } finally {
        unlock();
      }
    }

    /**
     * Get the text format of the object
     *
     * @return the text format
     */
    public ChartOptions getChartOptions() {
      lock();
      try {
        ensureNotDisposed();

        final ChartOptionsImpl ret = getRootObject().getTextFormat();

        return ret;
      } finally {
        unlock();
      }
    }

    /**
     * Begin an update on the owner.
     */
    public void lock() {
      getOwner().beginCalc();
    }

    /**
     * True for a data field of the table (the totals of a field by a function).
     */
    public boolean isSummary() {
      return getRootObject() instanceof ChartSeriesValue;
    }

    /**
     * True for a field of the table whose values a data field of the table summarizes.
     */
    public boolean isDataField() {
      lock();
      try {
        ensureNotDisposed();

        boolean ret = false;
        com.selnotia.sheet.pivot.ItemSet items = getOwner().getDataItems();
        for (int i = 0; !ret && i < items.size(); i++)
          ret = items.getDataItem(i).getOwnerTable() == getRootObject();

        return ret;
      } finally {
        unlock();
      }
    }

    /**
     * Adds to the field a calculated item: an item whose totals the formula works out from the
     * totals of the field's other items.
     */
    public void addCalcItem(String name, String formula) throws Exception {
      lock();
      try {
        ensureNotDisposed();

        if (getOwner().isLocked())
          throw new ReadOnlyException(ReadOnlyException.MESSAGE);
        if (!(getRootObject() instanceof FormulaTokenList))
          throw new PropertyKeys(PropertyKeys.NOT_EDITABLE);

        final PendingCommit commit = PendingCommit.createForWorkbook(getOwner(), getOwner().getBook());
        getOwner().addCalcItem((FormulaTokenList) getRootObject(), name, formula);
        commit.execute();
        commit.close();
      } finally {
        unlock();
      }
    }

    /**
     * Get the property text for the object
     *
     * @return the property text
     */
    public String getName() {
      lock();
      try {
        ensureNotDisposed();

        final String ret = getRootObject().getProperties().toString();

        return ret;
      } finally {
        unlock();
      }
    }

    /**
     * Get the formatting
     */
    public SeriesType getType() {
      lock();
      try {
        ensureNotDisposed();

        final SeriesType ret = getRootObject().getFormatting();

        return ret;
      } finally {
        unlock();
      }
    }

    /**
     * Get the frozen state
     */
    public boolean isReadOnly() {
      lock();
      try {
        ensureNotDisposed();

        final boolean ret = getRootObject().isFrozen();

        return ret;
      } finally {
        unlock();
      }
    }

    /**
     * Get the linked state
     */
    public boolean isLocked() {
      lock();
      try {
        ensureNotDisposed();

        final boolean ret = getRootObject().isLinked();

        return ret;
      } finally {
        unlock();
      }
    }

    /**
     * End an update on the owner.
     */
    public void unlock() {
      getOwner().endCalc();
    }

    /**
     * Set the property flags for an object
     *
     * @param i the item set
     * @exception XlsException on error
     */
    public void setOptions(OptionSet i) throws XlsException {
      lock();
      try {
        ensureNotDisposed();

        if (getOwner().isLocked())
          throw new ReadOnlyException(ReadOnlyException.MESSAGE);

        final PendingCommit commit = PendingCommit.createForWorkbook(getOwner(), getOwner().getBook());
        getRootObject().setItemSet(i);
        commit.execute();
        commit.close();
      } finally {
        unlock();
      }
    }

    /**
     * Set the text format for an object
     *
     * @param t the text format
     * @exception XlsException on error
     */
    public void setChartOptions(ChartOptions t) throws XlsException {
      lock();
      try {
        ensureNotDisposed();

        if (getOwner().isLocked())
          throw new ReadOnlyException(ReadOnlyException.MESSAGE);

        final PendingCommit commit = PendingCommit.createForWorkbook(getOwner(), getOwner().getBook());
        getRootObject().setTextFormat((ChartOptionsImpl)t);
        commit.execute();
        commit.close();
      } finally {
        unlock();
      }
    }

    /**
     * Set formatting
     *
     * @param data the formatting
     * @exception XlsException on error
     */
    public void setSeriesType(SeriesType data) throws XlsException {
      lock();
      try {
        ensureNotDisposed();

        if (getOwner().isLocked())
          throw new ReadOnlyException(ReadOnlyException.MESSAGE);

        AbstractDrawingObject.this.setFormatting(data);
        final PendingCommit commit = PendingCommit.createForWorkbook(getOwner(), getOwner().getBook());

        getRootObject().applyFormatting(data);
        commit.execute();
        commit.close();
      } finally {
        unlock();
      }
    }
  };

  private class DefaultState
  extends AbstractCopyable
  implements FormulaOperand {
    private boolean active;

    @Override
    public Copyable2 newInstance(CopyInfo conv) {
      return new DefaultState();
    }

    public boolean isBlank() {
      return true;
    }

    public boolean isDataItem() {
      return false;
    }

    public void mark() {
      active = true;
    }

    public void unmark() {
      active = false;
    }

    public void setShowDetails(boolean shown) {
    }

    public TextBuffer getProperties() {
      return null;
    }

    public boolean isActive() {
      return active;
    }

    public boolean isValid() {
      return true;
    }

    public boolean isReadOnly(){
      return false;
    }

    public boolean isFixed(){
      return false;
    }

    public int getPosition() {
      return -1;
    }
    
    public void activate() {
      active = true;
    }

    public void deactivate() {
      active = false;
    }

    public void setEnabled(boolean e) {
    }
  };

  /**
   * A collection of objects.
   */
  public static class DrawingList extends IndexArray {

    @Override
    protected Copyable2 newCopyInstance(CopyInfo conv) {
      return new DrawingList();
    }
    private AbstractDrawingObject[] items;

    @Override
    protected void setElements(Object[] objects) {
      super.setElements(objects);
      this.items = (AbstractDrawingObject[])objects;
    }

    protected AbstractDrawingObject getDrawing(int i) {
      return items[i];
    }

    @Override
    public AbstractDrawingObject get(int i) {
      return items[i];
    }

    public void insert(AbstractDrawingObject o, int index) {
      insertAt(o, index);
    }

    public void remove(Object o) {
      removeElement(o);
    }

    public void removeAt(int index) {
      removeRange(index, 1);
    }

    /**
     * Find the index of the object with the given properties.
     */
    protected int indexOfAttributes(TextBuffer properties) {
      for (int i = size(); --i >= 0;) {
        AbstractDrawingObject o = getDrawing(i);

        if (o.getProperties().compareWith(o.getContext(), properties, true) == 0)
          return i;
      }

      return -1;
    }

    public DrawingList() {
      super(AbstractDrawingObject.class);
    }
  }

  /**
   * Constructor.
   *
   * @param owner link to the active sheet
   */
  protected AbstractDrawingObject(SheetImpl owner) {
    this.owner = owner;
    this.parent = (null);
    this.selected = false;
    this.attributes = null;
    this.backingBox = null;
    this.bounds = new TextBuffer();
  }

  /**
   * Constructor.
   *
   * @param owner link to the active sheet
   * @param attributes the attributes (where available)
   */
  protected AbstractDrawingObject(SheetImpl owner, TextBuffer attributes) {
    this(owner);
    this.attributes = attributes;
  }

  /**
   * Copies the object data from the given object to this one.
   *
   * @param source the object to copy
   * @param info the context in which the object is copied
   */
  @Override
  public void copyFrom(Constraint source, CopyInfo info) {
    AbstractDrawingObject other = (AbstractDrawingObject)source;

    CopyContext ctx = (CopyContext)info;
    attributes = (other.attributes == null ? null : new TextBuffer(other.attributes));
    selected = other.selected;
    super.copyFrom(source, info);

    PivotPane dim = other.getParent();

    parent = (dim == null ? null : getOwner().findRow(dim.getKind()));

    if (info.isDeep() || ctx.isAborted())
        this.backingBox = (ControlObj)Base64Util.copyObject(other.backingBox, info);
  }

  /**
   * Check if the object has been disposed.
   */
  public boolean isDisposed() {
    return disposed;
  }

  /**
   * Dispose the object.
   */
  public void dispose() {
    disposed = true;
    releaseResources();
    owner.onDisposed();
  }

  /**
   * Gives up what the object holds once it is disposed: the control it is shown with.
   */
  protected void releaseResources() {
    backingBox = null;
  }

  public abstract void refresh();

  /**
   * Get the parent buffer for this object.
   *
   * @return The owner value
   */
  protected final SheetImpl getOwner() {
    return owner;
  }

  /**
   * Get the parent book for the object.
   *
   * @return the book
   */
  protected final Workbook getBook() {
    return owner.getBook();
  }

  /**
   * Get context hint.
   */
  public final CacheOwner getContext() {
    return getOwner().getCacheOwner();
  }

  /**
   * Create default data for this object type; none by default.
   */
  protected FormatWriter createDefaultData() {
    return null;
  }

  /**
   * Create default data for this object type; none by default.
   */
  protected FormatWriter createDefaultDataFor(boolean resource) {
    return null;
  }

  /**
   * Get the default state.
   *
   * @return the default state
   */
  public FormulaOperand getDefaultState() {
    return defaultState;
  }

  protected abstract void prepare();

  protected abstract void finish();

  protected abstract boolean isReady();

  /**
   * Set the flags.
   *
   * @param which the flags
   */
  public final void setFlags(int which) {
    flags = which;
  }

  /**
   * Add one flag.
   *
   * @param flag bit number of flag to add
   */
  public final void addFlag(short flag) {
    flags |= (1 << flag);
  }

  /**
   * Set all flags.
   */
  public final void setAllFlags() {
    flags = 0xFFFF;
  }

  /**
   * Clear all flags.
   */
  public final void clearFlags() {
    flags = 0;
  }

  /**
   * Get the flags.
   */
  public final int getFlags() {
    return flags;
  }

  /**
   * Check if any flag is set on the obj.
   */
  public final boolean hasFlags() {
    return flags != 0;
  }

  /**
   * Check if a flag is set on the obj.
   */
  public final boolean hasFlag(short b) {
    return (flags & (1 << b)) != 0;
  }

  /**
   * Check if the given type is supported.
   *
   * @param formType the type
   * @return false by default
   */
  public boolean isSupported(int formType) {
    return false;
  }

  /**
   * Check if the object can be edited.
   *
   * @return true when editable
   */
  protected boolean canEdit() {
    return true;
  }

  /**
   * Check if the object is selected.
   *
   * @return true when selected
   */
  protected boolean isSelected() {
    return selected;
  }

  protected void setSelected(boolean b) {
    this.selected = b;
  }

  /**
   * Get the parent object.
   */
  public PivotPane getParent() {
    return this.parent;
  }

  public void setParent(PivotPane dim) {
    this.parent = dim;
  }

  /**
   * Attach the object to the given parent.
   *
   * @param d the parent dimension
   * @exception XlsException on error
   */
  protected final void attachTo(PivotPane d) throws XlsException {
    attachAt(d, -1);
  }

  /**
   * Attach an obj to a parent, or detach it when the parent is null.
   *
   * @param dim the parent dimension
   * @param index the insert position
   * @exception XlsException on error
   */
  protected void attachAt(PivotPane dim, int index) throws XlsException {
    PivotPane old = getParent();

    if (dim == null) {
      if (old != null)
        old.remove(this);
    }
    else
      dim.insert(old, this, index);
  }

  /**
   * Get the index of this object within it's parent.
   */
  public int getIndex() {
    if (isLinked() && isSelected())
      return getOwner().getDataItems().indexOf((ChartSeriesValue)this);

    return parent != null ? parent.indexOf(this) : 0;
  }

  /**
   * Create a control over the given cell range and bind it to this object.
   *
   * @exception XlsException on error
   */
  protected void addTextBox(SheetData doc, int r1, int c1, int r2, int c2, boolean footer)
  throws XlsException {
    CellArea ct = new CellArea();
    ct.setRange(r1, c1, r2, c2);
    ct.enabled = true;

    ControlObj vw = new ControlObj(doc, doc.getObjects(), ct, (short) 20,
      footer);

    vw.setVisible(true);
    ControlObj.ListControlState prop = (ControlObj.ListControlState)vw.getState();
    prop.setSelectionMode(2);
    prop.getOptions().setFlag((short) 1);
    doc.getObjects().add(vw);
    setBoundView(vw);
  }

  /**
   * Detach the backing object from the owner.
   *
   * @exception XlsException when detach fails
   */
  protected void clearBoundView() throws XlsException {
    if (backingBox != null && !backingBox.isDetached())
      backingBox.detach();
    backingBox = null;
  }

  /**
   * Bind the view; a null view clears the current one.
   *
   * @param box the view object
   * @exception XlsException on error
   */
  protected void setBoundView(ControlObj box) throws XlsException {
    if (box == null)
      clearBoundView();
    else
      backingBox = box;
  }

  /**
   * Get the backing object
   */
  protected ControlObj getBoundView() {
    return backingBox;
  }

  /**
   * Check if this object is linked.
   */
  protected boolean isLinked() {
    return false;
  }

  /**
   * Check if this object is frozen.
   */
  protected boolean isFrozen() {
    return false;
  }

  /**
   * Test if the object is visible.
   */
  protected boolean isVisible() {
    return false;
  }

  /**
   * Get the properties.
   *
   * @return the properties, or null
   */
  public TextBuffer getProperties() {
    return attributes;
  }

  /**
   * The name given to the object, or null when it shows its default name.
   */
  protected TextBuffer getNameText() {
    return attributes;
  }

  /**
   * Names the object; null gives it back its default name.
   */
  public void setName(ArrayFormula name) {
    attributes = name == null ? null : new TextBuffer(name);
  }

  /**
   * Merge the current properties with the given buffer.
   *
   * @param m the new properties
   */
  public void mergeProperties(TextBuffer m) {
    if (attributes == null)
      attributes = new TextBuffer(m);
    else
      attributes.merge(m);
  }

  /**
   * Does nothing by default.
   */
  protected void beforeSave() throws XlsException {
  }

  /**
   * Does nothing by default.
   */
  public void onReset() {
  }

  /**
   * Attach to a block.
   */
  protected abstract void bind(SheetImpl owner);

  /**
   * Check if this obj is directly resizable.
   */
  protected boolean isResizable() {
    return false;
  }

  /**
   * Check if obj can be moved.
   */
  protected abstract boolean canMove();

  /**
   * Check if obj allows resizing.
   */
  protected abstract boolean canResize();

  /**
   * Check if obj allows rotating.
   */
  protected abstract boolean canRotate();

  /**
   * Check if obj allows deleting.
   */
  protected abstract boolean canDelete();

  /**
   * Check if obj matches a row.
   */
  protected boolean matchesFilter(PivotPane dim) {
    if (dim == null)
      return canDelete();
    else
      switch (dim.getKind()) {
        case 1:
          return canMove();

        case 2:
          return canResize();

        case 3:
          return canRotate();

        default:
          return true;
      }
  }

  /**
   * Get the item.
   */
  protected OptionSet getItemSet() {
    throw new UnsupportedOperationException();
  }

  /**
   * Set the item
   *
   * @param obj the item set
   * @exception PropertyKeys on error
   */
  protected void setItemSet(OptionSet obj) throws XlsException {
    throw new UnsupportedOperationException();
  }

  /**
   * Get an item by index.
   */
  protected ChartSeriesValue getItem(int n) {
    throw new UnsupportedOperationException();
  }

  /**
   * Get item count.
   */
  protected int getItemCount() {
    throw new UnsupportedOperationException();
  }

  /**
   * Get formatting data.
   */
  protected SeriesType getFormatting() {
    throw new UnsupportedOperationException();
  }

  /**
   * Set formatting data from a proxy.
   */
  protected void setFormatting(SeriesType fmt) throws PropertyKeys  {
    throw new UnsupportedOperationException();
  }

  /**
   * Apply formatting data from a proxy.
   */
  protected void applyFormatting(SeriesType fmt) throws XlsException {
    throw new UnsupportedOperationException();
  }

  /**
   * Create a proxy for an object.
   *
   * @param primary
   * @param etype
   * @return the proxy entry
   */
  protected SeriesRef createProxy(String primary, String etype, CalendarSystem validate)
  throws XlsException {
    throw new UnsupportedOperationException();
  }

  /**
   * Get the depth.
   */
  protected int getDepth() throws PropertyKeys {
    throw new UnsupportedOperationException();
  }

  /**
   * Get the text format.
   */
  protected ChartOptionsImpl getTextFormat() {
    throw new UnsupportedOperationException();
  }

  /**
   * Set the text format.
   */
  protected void setTextFormat(ChartOptionsImpl m) throws XlsException {
    throw new UnsupportedOperationException();
  }

  /**
   * Get the state at the given index.
   */
  public FormulaOperand getStateAt(int n) {
    throw new UnsupportedOperationException();
  }

  /**
   * Find state.
   */
  protected abstract int findState(FormulaOperand st);

  private int formatFlags;
  private short applyMask;

  /**
   * Whether the object is the field with the given index, as a rule of a format selection names
   * it.
   */
  public boolean matchesField(int index) {
    return getFieldIndex() == index;
  }

  /**
   * The format a rule gives the object's button: the flags of the parts it sets.
   */
  public void setFormat(int flags) {
    formatFlags = flags;
  }

  public int getFormat() {
    return formatFlags;
  }

  /**
   * Which parts of the format apply (font, border, fill, number format, alignment).
   */
  public void setApplyMask(short mask) {
    applyMask = mask;
  }

  public short getApplyMask() {
    return applyMask;
  }

  /**
   * The object's index among the fields of its table as files list it: -2 for the data slot, -1
   * for an object that is no field.
   */
  public int getFieldIndex() {
    return isDataSlot() ? -2 : -1;
  }

  /**
   * Get field count.
   */
  public int getSize() throws PropertyKeys {
    throw new UnsupportedOperationException();
  }

  protected boolean isPrintable() {
    return false;
  }

  /**
   * Whether this slot is the data slot of its table, which places the data items among the
   * fields of an area.
   */
  public boolean isDataSlot() {
    return false;
  }

  /**
   * Whether the object can still take part in a layout: it has not been disposed.
   */
  public boolean isValid() {
    return !isDisposed();
  }

  /**
   * Whether the object's area shows all its items, those without records too.
   */
  public boolean showsAllItems() {
    return false;
  }

  /**
   * Tells the object and its table that it changed.
   */
  public void notifyChanged() {
    refresh();
    getOwner().invalidate();
  }

  /**
   * Places the object's button at a cell range of a sheet; keep leaves a button already placed
   * where it is.
   */
  public void placeAt(SheetModel sheet, int row1, int col1, int row2, int col2, boolean keep) {
    if (keep && anchor != null)
      return;
    anchorSheet = sheet;
    anchor = new CellRect(row1, col1, row2, col2);
  }

  /**
   * Takes the object's button off its sheet.
   */
  public void resetDrawing() {
    anchor = null;
    anchorSheet = null;
  }

  /**
   * The cells the object's button is placed at, or null.
   */
  public CellRect getAnchor() {
    return anchor;
  }

  public SheetModel getAnchorSheet() {
    return anchorSheet;
  }

  /**
   * Detaches the object from its area.
   */
  public void unlink() {
    this.parent = null;
  }

  /**
   * The handle of the object as its callers see it.
   */
  public SeriesSource getField() {
    return getLockedView();
  }

  /**
   * The object from a handle given out by getField, or null.
   */
  public static AbstractDrawingObject of(SeriesSource handle) {
    return handle != null ? handle.getRootObject() : null;
  }

  /**
   * The control the object is shown with, which keys its drop-down button.
   */
  public Object getOwnerKey() {
    return this.backingBox;
  }

  /**
   * Get accessor to the drawing object's state.
   *
   * @return state view
   */
  public SeriesSource getLockedView() {
    if (wrapper == null)
      wrapper = new LockedView();

    return wrapper;
  }

  /**
   * Retrieves the locked drawing associated with a wrapper
   *
   * @param wrapper the wrapper
   * @return the underlying drawing
   */
  public static AbstractDrawingObject fromLockedView(SeriesSource wrapper) {
    return wrapper.getRootObject();
  }

  /**
   * Get index in owner.
   */
  public int getNewIndex() {
    return getLegacyNewIndex();
  }

  /**
   * Get the properties as text.
   */
  public String getPropertiesText() {
    TextBuffer prop = peekProperties();
    return prop != null ? prop.toString() : null;
  }

  /**
   * Get the object's attributes. null when not assigned
   *
   * @return the properties
   */
  private TextBuffer peekProperties() {
    return attributes;
  }

  /**
   * Apply a layer.
   *
   * @param opt the source layer
   */
  public void applyOption(int opt) {
    if (opt == 1)
      mergeProperties(getOwner().getRowHeaderCaptionBuffer());
    else if (opt == 2)
      mergeProperties(getOwner().getColHeaderCaptionBuffer());
    else if (opt == 4)
      mergeProperties(getOwner().getDataCaptionBuffer());
    else if (opt == 8)
      setSelected(true);
    else if (opt != 0)
      throw new AssertionError();
  }
}
