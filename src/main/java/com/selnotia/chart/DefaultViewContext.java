/*
 * Provides a standalone ViewContext backed by a book and a cache owner, with no sheet, overlay or
 * shape lookup. The getters for those return null, the event hooks do nothing, and copying is
 * unsupported. The constructor builds a palette, a text layout and a General number format inside
 * one beginBatch/endBatch pair on the owner. The resolve methods let callers swap an equal
 * candidate for those shared instances.
 */
package com.selnotia.chart;

import com.selnotia.biff.Overlay;
import com.selnotia.biff.ShapeRecord;
import com.selnotia.graphics.Palette;
import com.selnotia.draw.GraphicsContext;
import com.selnotia.util.CacheOwner;
import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable2;
import com.selnotia.util.FormatWriter;
import com.selnotia.model.SharedObject;
import com.selnotia.picture.CellView;
import com.selnotia.picture.DrawObject;
import com.selnotia.picture.ShapeRef;

class DefaultViewContext
  extends SharedObject
  implements ViewContext
{
  private BookState book;
  private CacheOwner sheet;
  private GraphicsContext layout;
  private Palette palette;
  private CellView cellView;
  private FormatWriter defaultFormat;
  private DefaultSheetView helper;
  private boolean hidden;
  
  DefaultViewContext(BookState bookState, CacheOwner owner)
  {
    book = bookState;
    sheet = owner;
    owner.beginBatch();
    // The helper receives this while palette, layout and defaultFormat are still null.
    helper = new DefaultSheetView(this);
    palette = new Palette();
    palette.reset();
    layout = GraphicsContext.create(owner, 200, false, false);
    defaultFormat = BookState.createFormat("General", owner);
    owner.endBatch();
  }
  
  @Override
  public Copyable2 createCopy(CopyInfo t)
  {
    // Both copy hooks throw UnsupportedOperationException, so a copy pass that reaches this object
    // fails.
    throw new UnsupportedOperationException();
  }
  
  @Override
  public void copyState(Constraint source, CopyInfo t)
  {
    throw new UnsupportedOperationException();
  }
  
  @Override
  public BookState getBook()
  {
    return book;
  }
  
  @Override
  public SheetFacade getSheet()
  {
    return null;
  }
  
  @Override
  public SheetView getSelection()
  {
    return helper;
  }
  
  @Override
  public GraphicsContext getTextLayout()
  {
    return layout;
  }
  
  @Override
  public FormatWriter getDefaultFormat()
  {
    return defaultFormat;
  }
  
  @Override
  public CellView getCellView()
  {
    // The cell view is built on the first request and reused after that.
    if (cellView == null) {
      cellView = new CellView(book);
    }
    return cellView;
  }
  
  @Override
  public CacheOwner getSheetRef()
  {
    return sheet;
  }
  
  @Override
  public Palette getPalette()
  {
    return palette;
  }
  
  @Override
  public Overlay getOverlay()
  {
    return null;
  }
  
  @Override
  public ShapeRecord resolveObject(ShapeRef imageItem)
  {
    return null;
  }
  
  @Override
  public void handleEvent(DrawObject paramDrawObject) {}
  
  @Override
  public boolean isReadOnly()
  {
    return false;
  }
  
  @Override
  public boolean isEditing()
  {
    return false;
  }
  
  /**
   * Reports itself as not read-only, not editing and not visible, yet active.
   */
  @Override
  public boolean isVisible()
  {
    return false;
  }
  
  @Override
  public boolean isActive()
  {
    return true;
  }
  
  @Override
  public GraphicsContext resolveLayout(GraphicsContext candidate)
  {
    // Returns the shared layout when the candidate is that object or equal to it, so equal layouts
    // collapse to one instance. Any other candidate is returned unchanged.
    return (layout == candidate) || (layout.equals(candidate)) ? layout : candidate;
  }
  
  @Override
  public FormatWriter resolveFormat(FormatWriter candidate)
  {
    // Applies the same reuse rule to the General format created in the constructor.
    return (defaultFormat == candidate) || (defaultFormat.equals(candidate)) ? defaultFormat : candidate;
  }
  
  @Override
  public void refresh() {}
  
  @Override
  public void onBegin(DrawObject paramDrawObject) {}
  
  @Override
  public void onEnd(DrawObject paramDrawObject) {}
  
  @Override
  public void onChange(DrawObject paramDrawObject) {}
  
  @Override
  public void onClick(DrawObject paramDrawObject) {}
  
  @Override
  public void setHighlighted(boolean paramBoolean) {}
  
  @Override
  public boolean isHidden()
  {
    // hidden is only stored and returned here; no other method of this class reads it.
    return hidden;
  }
  
  @Override
  public void setHidden(boolean hidden)
  {
    this.hidden = hidden;
  }
}
