/*
 * Describes a chart selection: a kind code fixed at construction, a growable list of ValueRule
 * items, a set of flags, four bound values and an optional area. Static factories build each kind,
 * and most of them mark the result fixed; fromKind maps a repeat code read from a ColumnInfo onto
 * one of those factories. matches tests a sheet cell against the items and, for ranged selections,
 * against the area of the series in the current row or column context. newCopy builds the base
 * object, and copyFrom must then fill the remaining state.
 */
package com.selnotia.chart.ref;

import com.selnotia.pivot.SheetData;
import com.selnotia.biff.CellRange2;
import com.selnotia.util.AbstractCopyable;
import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable2;
import com.selnotia.util.NestedArray;

import com.selnotia.pivot.SheetImpl;
public class Selection
  extends AbstractCopyable
{
  /**
   * Read and written only through getIndex and setIndex here; refresh uses it to look up the area
   * from the owner.
   */
  transient int index;
  private final renderer owner;
  private final boolean exclusive;
  private final boolean persistent;
  private final short kind;
  /**
   * Starts with -1 in all four positions until the setBounds methods are called.
   */
  private final CellRange2 bounds;
  private int position;
  private short type;
  private boolean primary;
  private boolean fixed;
  private boolean ranged;
  private boolean hidden;
  private boolean flagged;
  private boolean expandable;
  private boolean marked;
  private int count;
  /**
   * Only the first count slots are live; the capacity starts at 2 and doubles in grow.
   */
  private ValueRule[] items;
  /**
   * Source of item objects for copyFrom when the CopyInfo is reusing, so existing instances are
   * refilled instead of cloned.
   */
  private ValueRule[] itemsBackup;
  private SelectionExtra extra;
  private int depth;
  private Disposable area;
  public boolean dirty = false;
  
  private Selection(renderer owner, boolean expandable, short kind)
  {
    // Passes persistent as false.
    this(owner, false, expandable, kind);
  }
  
  private Selection(renderer owner, boolean persistent, boolean expandable, short kind)
  {
    // Passes exclusive as false.
    this(owner, persistent, false, expandable, kind);
  }
  
  private Selection(renderer owner, boolean persistent, boolean exclusive, boolean expandable, short kind)
  {
    this.items = new ValueRule[2];
    this.count = 0;
    
    this.owner = owner;
    this.persistent = persistent;
    this.exclusive = exclusive;
    this.expandable = expandable;
    
    this.kind = kind;
    this.bounds = new CellRange2(-1, -1, -1, -1);
  }
  
  /**
   * Kind 6 and fixed, so matches always returns false for it.
   */
  public static Selection createKind6(renderer owner, boolean persistent)
  {
    Selection s = new Selection(owner, persistent, false, (short)6);
    s.setFixed(true);
    return s;
  }
  
  public static Selection createPrimary(renderer owner)
  {
    // Unlike the other overload, this sets expandable to true, so isRanged is true and refresh
    // will look up the area from the owner by index.
    Selection s = new Selection(owner, false, true, (short)1);
    s.setPrimary(true);
    return s;
  }
  
  public static Selection createPrimary(renderer owner, boolean persistent, boolean expandable)
  {
    Selection s = new Selection(owner, persistent, expandable, (short)1);
    s.setPrimary(true);
    return s;
  }
  
  public static Selection createFixed(renderer owner, boolean persistent, boolean exclusive, boolean expandable)
  {
    Selection s = new Selection(owner, persistent, exclusive, expandable, (short)1);
    s.setFixed(true);
    return s;
  }
  
  public static Selection createKind2(renderer owner, boolean persistent)
  {
    Selection s = new Selection(owner, persistent, false, false, (short)2);
    s.setFixed(true);
    return s;
  }
  
  public static Selection createForObject(renderer owner, AbstractDrawingObject drawing)
  {
    Selection s = new Selection(owner, false, false, (short)5);
    s.area = drawing;
    s.setFixed(true);
    return s;
  }
  
  /**
   * Kind 16, so hasExpandableItem returns true without looking at items.
   */
  public static Selection createAt(renderer owner, short type, int position)
  {
    Selection s = new Selection(owner, false, false, (short)16);
    s.type = type;
    s.position = position;
    s.setFixed(true);
    return s;
  }
  
  public static Selection createByType(renderer owner, short type)
  {
    Selection s = new Selection(owner, false, false, (short)17);
    s.type = type;
    s.setFixed(true);
    return s;
  }
  
  public static Selection createKind4(renderer owner, boolean persistent)
  {
    Selection s = new Selection(owner, persistent, false, (short)4);
    s.setFixed(true);
    return s;
  }
  
  /**
   * Kind 3 is not marked fixed, so matches accepts every cell for it.
   */
  public static Selection createKind3(renderer owner)
  {
    return new Selection(owner, false, (short)3);
  }
  
  boolean isAnyItemSelected()
  {
    // A disposed area counts as selected before any item is consulted.
    boolean ret = (this.area != null) && (this.area.isDisposed());
    if (ret) { return true;
    }
    int i = this.count;
    
    // Scans from the last item down and stops at the first commit that returns true, so earlier
    // items are not called in that case; with no items and no area the result is false.
    while (i-- > 0)
    {
      ValueRule item = this.items[i];
      if (item.commit()) { return true;
      }
    }
    return false;
  }
  
  @Override
  public Copyable2 newCopy(CopyInfo info)
  {
    // Only owner, persistent, exclusive, expandable and kind are set here; the
    // rest is filled by copyFrom.
    return new Selection((renderer)this.owner.duplicate(info), this.persistent, this.exclusive, this.expandable, this.kind);
  }
  
  @Override
  public void copyFrom(Constraint r, CopyInfo info)
  {
    Selection other = (Selection)r;
    this.bounds.copyFrom(other.bounds);
    
    this.position = other.position;
    this.type = other.type;
    
    this.primary = other.primary;
    this.fixed = other.fixed;
    this.ranged = other.ranged;
    this.hidden = other.hidden;
    this.flagged = other.flagged;
    this.expandable = other.expandable;
    this.marked = other.marked;
    
    this.count = other.count;
    this.depth = other.depth;
    
    // Keeps the source's capacity rather than its count, so later addItem calls grow at the same
    // point.
    this.items = new ValueRule[other.items.length];
    for (int i = 0; i < this.count; i++)
    {
      if (info.isReusing())
      {
        // Reusing path: takes the source's backup object for this slot and copies the current item
        // into it.
        this.items[i] = other.itemsBackup[i];
        this.items[i].copy(other.items[i], info);
      }
      else
      {
        this.items[i] = ((ValueRule)other.items[i].clone(info));
        if (info.isBackingUp())
        {
          this.itemsBackup = new ValueRule[this.count];
          System.arraycopy(other.items, 0, this.itemsBackup, 0, this.count);
        }
      }
    }
    // Extra is cloned, not shared; null stays null.
    this.extra = (other.extra != null ? (SelectionExtra)other.extra.clone(info) : null);
    
    super.copyFrom(r, info);
    // The area is duplicated after super.copyFrom has run.
    this.area = (other.area != null ? (Disposable)other.area.duplicate(info) : null);
  }
  
  public boolean isCompatibleWith(Selection other)
  {
    return false;
  }
  
  boolean matches(SheetImpl buf, int row, int col)
  {
    // Fixed selections never match, whatever their kind.
    if (isFixed()) { return false;
    }
    
    switch (getKind())
    {
    case 1: 
    case 2: 
      // Kinds 1 and 2 require every item to accept the cell; one rejection ends the test.
      for (int i = 0; i < getItemCount(); i++)
      {
        ValueRule item = getItem(i);
        if (!item.matchesRange(buf, row, col))
        {
          return false;
        }
      }
      
      if ((isRanged()) && (this.area != null))
      {
        int z = row;
        EvalContext tmp;
        EvalEntry box;
        // use the row context if available, otherwise the column context
        if ((z == -1) || (!(tmp = buf.getRowContext()).isValid())) {
          // With neither a row nor a column context, a single series decides by area identity;
          // with zero or several series the cell matches.
          z = col;if ((z == -1) || (!(tmp = buf.getColumnContext()).isValid())) { if (buf.getSeriesList().getCount() == 1) return this.area == buf.getSeriesList().getValueAt(0).getSeries().getArea();
            return true;
          }
        }
        // Entry for the chosen row or column; its value at the context's current index is cast to
        // ChartSeriesValue, and its series' area must be the same object as this area.
        box = tmp.getEntry(z);
        if (this.area != ((ChartSeriesValue)box.getValue(tmp.getCurrentIndex())).getSeries().getArea()) {
          return false;
        }
      }
      return true;
    // Kind 3 matches any cell that reaches here; any kind other than 1, 2 or 3 falls through to
    // false.
    case 3: 
      
      return true;
    }
    return false;
  }
  
  public Disposable getResolvedArea()
  {
    Disposable result = null;
    switch (this.kind)
    {
    // Only kind 5 starts from its own area; other kinds start from null.
    case 5: 
      result = this.area;
      break;
    }
    
    for (int i = 0; i < getItemCount(); i++)
    {
      ValueRule item = getItem(i);
      // Items that allow an empty value and hold none are skipped.
      if ((item.allowsEmpty()) && (!((OptionalValueRule)item).hasValue())) {}
      else
        if (result == null)
        {
          result = item.kind();
        }
        else
        {
          // For kinds other than 1, every counted item must resolve to the same object; for
          // example a kind 2 selection whose two items give different kinds throws, while kind 1
          // keeps the first and ignores the rest.
          if ((result != item.kind()) && (this.kind != 1)) { throw new AssertionError("not multiple selections");
          }
        }
    }
    return result;
  }
  
  public renderer getOwner()
  {
    return this.owner;
  }
  
  public Disposable getArea()
  {
    return this.area;
  }
  
  public int getIndex()
  {
    return this.index;
  }
  
  public short getType()
  {
    return this.type;
  }
  
  public int getPosition()
  {
    return this.position;
  }
  
  public void setPosition(int position)
  {
    this.position = position;
  }
  
  public short getKind()
  {
    return this.kind;
  }
  
  /**
   * Reads the expandable field.
   */
  public boolean isRanged()
  {
    return this.expandable;
  }
  
  /**
   * Reads the flagged field.
   */
  public boolean isHidden()
  {
    return this.flagged;
  }
  
  /**
   * Reads the marked field.
   */
  public boolean isFlagged()
  {
    return this.marked;
  }
  
  public boolean isPrimary()
  {
    return this.primary;
  }
  
  public boolean isFixed()
  {
    return this.fixed;
  }
  
  /**
   * Reads the hidden field set by setHiddenState.
   */
  public boolean isHiddenState()
  {
    return this.hidden;
  }
  
  public void setFlagged(boolean flagged)
  {
    this.flagged = flagged;
  }
  
  public void setArea(Disposable area)
  {
    this.area = area;
  }
  
  public void setIndex(int index)
  {
    this.index = index;
  }
  
  public void setMarked(boolean marked)
  {
    this.marked = marked;
  }
  
  public void setPrimary(boolean primary)
  {
    this.primary = primary;
  }
  
  public void setFixed(boolean fixed)
  {
    this.fixed = fixed;
  }
  
  public void setHiddenState(boolean hiddenState)
  {
    this.hidden = hiddenState;
  }
  
  public boolean hasExpandableItem()
  {
    // Kind 16 counts as expandable regardless of its items.
    if (this.kind == 16) { return true;
    }
    int i = getItemCount();
    while (i-- > 0) {
      if (getItem(i).isOptional()) { return true;
      }
    }
    return false;
  }
  
  boolean isExclusive()
  {
    return this.exclusive;
  }
  
  public boolean isPersistent()
  {
    return this.persistent;
  }
  
  public int getBoundsFirst()
  {
    return this.bounds.getFirst();
  }
  
  public int getBoundsLast()
  {
    return this.bounds.getLast();
  }
  
  public int getBoundsSecond()
  {
    return this.bounds.getSecond();
  }
  
  public int getBoundsThird()
  {
    return this.bounds.getThird();
  }
  
  public void setBoundsFirst(int boundsFirst)
  {
    this.bounds.setFirst(boundsFirst);
  }
  
  public void setBoundsLast(int boundsLast)
  {
    this.bounds.setLast(boundsLast);
  }
  
  public void setBoundsSecond(int boundsSecond)
  {
    this.bounds.setSecond(boundsSecond);
  }
  
  public void setBoundsThird(int boundsThird)
  {
    this.bounds.setThird(boundsThird);
  }
  
  public ValueRule getItem(int idx)
  {
    return this.items[idx];
  }
  
  public int getItemCount()
  {
    return this.count;
  }
  
  public void setItem(int i, ValueRule y)
  {
    // Writing at or past count raises count by one and grows when needed; for example count 2 and
    // capacity 2, then setItem(2, y) makes count 3, grows the array to 4 and stores y at index 2.
    if (i >= this.count) { if (++this.count > this.items.length) {
        grow();
      }
    }
    this.items[i] = y;
  }
  
  public void addItem(ValueRule y)
  {
    setItem(this.count, y);
  }
  
  protected void grow()
  {
    // Doubling works because capacity is never zero: it starts at 2 and copyFrom copies a capacity
    // that started there too.
    ValueRule[] ys = new ValueRule[this.items.length * 2];
    System.arraycopy(this.items, 0, ys, 0, this.items.length);
    this.items = ys;
  }
  
  public void setExtra(SelectionExtra extra)
  {
    this.extra = extra;
  }
  
  public SelectionExtra getExtra()
  {
    return this.extra;
  }
  
  protected void refresh()
  {
    if (isRanged())
    {
      // An index of zero or below clears the area; otherwise the owner must be a SheetData for the
      // lookup.
      this.area = (this.index <= 0 ? null : ((SheetData)this.owner).getAreaAt(this.index));
      
      int i = this.count;
      while (i-- > 0) {
        // Every live item is reset once the area has been looked up again.
        this.items[i].reset();
      }
    }
  }
  
  protected boolean equalsSelection(Selection other)
  {
    // Compares owner and area by identity and bounds through compare, along with the flags, kind
    // and depth.
    if ((this.owner != other.owner) || (this.persistent != other.persistent) || (this.kind != other.kind) || (this.bounds.compare(other.bounds, (CopyInfo)null) != 0) || (this.area != other.area) || (this.primary != other.primary) || (this.fixed != other.fixed) || (this.hidden != other.hidden) || (this.flagged != other.flagged) || (this.expandable != other.expandable) || (this.marked != other.marked) || (this.depth != other.depth))
    {
      return false;
    }
    if (this.count != other.count) { return false;
    }
    // every item needs an equal counterpart among the other selection's items
    int i = -1;int j = this.count;
    while (j-- > 0)
    {
      i++;
      int k = this.count;
      // Searches the other selection's items from last to first for one that is sameAs the current
      // item; k ends at -1 when none is found.
      while ((k-- > 0) && (!this.items[i].sameAs(other.items[k]))) {}
      if (k < 0) {
        return false;
      }
    }
    return true;
  }


  protected boolean matchesAllItems(EvalContext context, EvalEntry.Mode mode, int i)
  {
    int j = 0;
    // Stops at the first item whose applyTo returns false; with no items the result is true.
    while ((j < this.count) && (this.items[j].applyTo(context, mode, i)))
    {
      j++;
    }

    return j == this.count;
  }
  
  int getDepth() 
  {
    return this.depth;
  }
  
  void setDepth(int depth) 
  {
    this.depth = depth;
  }
  
  public static Selection fromKind(ColumnInfo range, SheetImpl owner, int def, boolean deleted, SheetData origin)
  {
    Selection selection = null;
    int key = range.getRepeat();
    // Repeat 6 is handled like repeat 0, so both map to key 1 after the increment below.
    if (key == 6) {
      key = 0;
    }

    // The key is the repeat plus one: 1 gives kind 6, 2 primary, 3 kind 2, 4 kind 3, 5 kind 4 and
    // 6 an object selection; any other repeat leaves the result null.
    switch(++key)
    {
      case 5:
        selection = createKind4(owner, deleted);
        break;
      case 4:
        selection = createKind3(owner);
        break;
      case 6:
        // 255 is rejected, 254 picks the owner's default drawing object, and any other value
        // indexes the owner's drawing objects.
        if (def == 255) {
          throw new AssertionError();
        }
        selection = createForObject(owner, def == 254 ? owner.getDefaultDrawingObject() : owner.getDrawingObject(def));
        break;
      case 3:
        selection = createKind2(owner, deleted);
        break;
      case 1:
        selection = createKind6(owner, deleted);
        break;
      case 2:
        // With an origin, the primary selection is owned by that SheetData and its index is set to
        // def, which refresh later uses to look up the area; deleted must be false on this path.
        if (origin != null) {
          if (deleted)
            throw new AssertionError();
          selection = createPrimary(origin);
          selection.setIndex(def);
          break;
        }
        // Without an origin, deleted becomes the persistent flag and expandable is false.
        selection = createPrimary(owner, deleted, false);
    }

    return selection;
  }
  
  public static abstract interface SelectionExtra
    extends Copyable2
  {
  }
  
  static class SelectionArray
    extends NestedArray
  {
    private Selection[] selections;
    
    @Override
    public Copyable2 newInstance(CopyInfo info)
    {
      return new SelectionArray();
    }
    
    @Override
    protected void setElements(Object[] os)
    {
      super.setElements(os);
      // Keeps a typed view of the same array; the cast throws ClassCastException unless the array
      // is a Selection[] at runtime.
      this.selections = ((Selection[])os);
    }
    
    protected Selection getSelection(int i)
    {
      return this.selections[i];
    }
    
    public SelectionArray()
    {
      super(Selection.class);
    }
  }
  
}
