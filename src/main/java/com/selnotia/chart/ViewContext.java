/*
 * Declares what chart code asks of its surrounding view. This covers the book and sheet, the
 * shared palette, text layout and default format, and state queries such as read-only or active.
 * It also covers resolvers that map a candidate layout or format to a shared instance, and hooks
 * for drawing-object events.
 */
package com.selnotia.chart;

import com.selnotia.biff.Overlay;
import com.selnotia.biff.ShapeRecord;
import com.selnotia.graphics.Palette;
import com.selnotia.draw.GraphicsContext;
import com.selnotia.util.ArrayValue;
import com.selnotia.util.CacheOwner;
import com.selnotia.util.FormatWriter;
import com.selnotia.picture.CellView;
import com.selnotia.picture.DrawObject;
import com.selnotia.picture.ShapeRef;

public abstract interface ViewContext
  extends ArrayValue
{
  public abstract BookState getBook();
  
  /**
   * DefaultViewContext returns null here, as it does for getOverlay and resolveObject, so callers
   * must allow for null.
   */
  public abstract SheetFacade getSheet();
  
  public abstract SheetView getSelection();
  
  public abstract GraphicsContext getTextLayout();
  
  public abstract FormatWriter getDefaultFormat();
  
  public abstract CellView getCellView();
  
  public abstract CacheOwner getSheetRef();
  
  public abstract Palette getPalette();
  
  public abstract Overlay getOverlay();
  
  public abstract ShapeRecord resolveObject(ShapeRef obj);
  
  public abstract void handleEvent(DrawObject e);
  
  public abstract boolean isReadOnly();
  
  public abstract boolean isVisible();
  
  public abstract boolean isEditing();
  
  public abstract boolean isActive();
  
  /**
   * Whether the chart's view is hidden from its window.
   */
  public abstract boolean isHidden();
  
  public abstract void setHidden(boolean hidden);
  
  /**
   * In DefaultViewContext, an equal candidate is replaced by the context's own instance, and any
   * other candidate comes back unchanged.
   */
  public abstract GraphicsContext resolveLayout(GraphicsContext candidate);
  
  public abstract FormatWriter resolveFormat(FormatWriter candidate);
  
  public abstract void refresh();
  
  public abstract void onBegin(DrawObject e);
  
  public abstract void onEnd(DrawObject e);
  
  public abstract void onChange(DrawObject e);
  
  public abstract void onClick(DrawObject e);
  
  public abstract void setHighlighted(boolean highlighted);
}
