/*
 * Holds one marker's appearance in plain fields: the shape code in angle, the line color in top,
 * the fill color in left and the size in height. A dirty flag marks the whole style as automatic.
 * Each single-field setter stores its value and clears dirty, so any explicit change makes the
 * style custom; commit and loadFrom set dirty again. StyleHandle exposes the fields as marker,
 * line and fill views for one series index, and that index's defaults decide the isDefault checks.
 * saveTo and commit move the values through the context's ShapeFormat.
 */
package com.selnotia.chart;

import com.selnotia.enums.GradientFill;
import com.selnotia.graphics.FillFormat;
import com.selnotia.graphics.LineFormat;
import com.selnotia.draw.RGBColor;
import com.selnotia.util.AbstractArray;
import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable2;
import com.selnotia.util.DefaultErrorType;
import com.selnotia.picture.MarkerInfo;

public class CellStyle
  extends AbstractArray
{
  /**
   * The handle keeps only an index, which selects the default colors it compares against. All
   * reads and writes go to the enclosing CellStyle's fields.
   */
  public final class StyleHandle
    implements MarkerInfo
  {
    private final int index;
    
    private class StyleState
      implements LineFormat
    {
      StyleState() {}
      
      public RGBColor getColor()
      {
        return new RGBColor(top);
      }
      
      public void setColor(RGBColor paramRGBColor)
      {
        // Writes top directly rather than through setTop, so dirty keeps its current value. The
        // fill view's setColor does the same with left.
        top = paramRGBColor.getRGB();
      }
      
      public boolean isDefaultColor()
      {
        return top == Util.defaultLineColor(index);
      }
      
      public boolean isChanged()
      {
        return changed;
      }
      
      public void markChanged()
      {
        changed = true;
      }
      
      /**
       * Line style and width are fixed values, and their setters ignore the argument.
       */
      public int getStyle()
      {
        return 1;
      }
      
      public void setStyle(int paramInt) {}
      
      public int getWidth()
      {
        return 9525;
      }
      
      public void setWidth(int paramInt) {}
      
      public boolean isHidden()
      {
        return false;
      }
    }
    
    private class StyleSlot
      implements FillFormat
    {
      StyleSlot() {}
      
      public void setName(String paramString) {}
      
      public String getName()
      {
        return null;
      }
      
      public GradientFill getGradientType()
      {
        return null;
      }
      
      public int getColor()
      {
        return left;
      }
      
      public int getBackColor()
      {
        return 0;
      }
      
      public void setColor(int paramInt)
      {
        left = paramInt;
      }
      
      public void setColors(int paramInt1, int paramInt2, int paramInt3)
      {
        // Only the second color argument is kept, as the fill color.
        setColor(paramInt2);
      }
      
      public boolean isSolid()
      {
        return true;
      }
      
      public boolean isGradient()
      {
        return false;
      }
      
      public boolean isDefaultColor()
      {
        return left == Util.defaultFillColor(index);
      }
      
      public boolean isPattern()
      {
        return false;
      }
      
      public int getPattern()
      {
        return 0;
      }
      
      public boolean isTiled()
      {
        return false;
      }
      
      public void clear() {}
      
      public double getTransparency()
      {
        return 0.0D;
      }
      
      public void setTransparency(double paramDouble) {}
    }
    
    // size is given in points, stored in twentieths of a point
    public void setSize(double paramDouble)
    {
      // Example: 7.5 points gives 7.5*20 + 0.05 = 150.05, stored as 150. getSize then returns
      // 150/20 = 7 and drops the fraction.
      setHeight((int)(paramDouble * 20.0D + 0.05D));
    }
    
    public int getSize()
    {
      return height / 20;
    }
    
    public void setStyle(short paramShort)
    {
      setAngle(paramShort);
    }
    
    public short getStyle()
    {
      return angle;
    }
    
    public boolean isAutomatic()
    {
      return dirty;
    }
    
    public boolean hasFill()
    {
      return true;
    }
    
    public boolean hasLine()
    {
      return true;
    }
    
    public FillFormat getFill()
    {
      // Each call returns a new view. The views have no fields of their own, so all of them act on
      // the same style.
      return new StyleSlot();
    }
    
    public LineFormat getLine()
    {
      return new StyleState();
    }
    
    public boolean isDefaultColors()
    {
      return (left == Util.defaultFillColor(index)) && (top == Util.defaultLineColor(index));
    }
    
    public boolean isLocked()
    {
      return locked;
    }
    
    public void setLocked(boolean paramBoolean)
    {
      locked = paramBoolean;
    }
    
    public void refresh() {}
    
    private StyleHandle(int paramInt)
    {
      index = paramInt;
    }
  }
  
  private boolean locked = false;
  /**
   * Set by the line view's markChanged and carried over by copy; nothing in this class clears it.
   */
  boolean changed = false;
  public boolean dirty;
  public int left;
  public int top;
  public int height;
  public short angle;
  MarkerOwner owner;
  
  public CellStyle() {}
  
  CellStyle(MarkerOwner paramOwner)
  {
    owner = paramOwner;
  }
  
  protected CellStyle(CellStyle other, CopyInfo t)
  {
    super(other, t);
  }
  
  @Override
  public Copyable2 newInstance(CopyInfo t)
  {
    return new CellStyle(this, t);
  }
  
  @Override
  public void copy(Constraint source, CopyInfo t)
  {
    CellStyle other = (CellStyle)source;
    height = other.height;
    angle = other.angle;
    left = other.left;
    top = other.top;
    dirty = other.dirty;
    locked = other.locked;
    changed = other.changed;
  }
  
  public boolean matches(CellStyle other)
  {
    // Two automatic styles match whatever values they hold. Otherwise every field must agree, so
    // an automatic style never matches a custom one.
    if ((dirty) && (other.dirty)) {
      return true;
    }
    return (height == other.height) && (angle == other.angle) && (left == other.left) && (top == other.top) && (dirty == other.dirty);
  }
  
  public boolean isUpright()
  {
    // Angle 0 draws no marker, and ShapeFormat.importFrom treats it as the hidden state.
    return angle == 0;
  }
  
  /**
   * Stores every field in one call with an explicit dirty value, unlike the single-field setters,
   * which always clear it.
   */
  public void setValues(int paramInt1, int paramInt2, int paramInt3, short paramShort, boolean paramBoolean)
  {
    top = paramInt1;
    left = paramInt2;
    height = paramInt3;
    angle = paramShort;
    dirty = paramBoolean;
  }
  
  public void commit()
  {
    dirty = true;
  }
  
  public void clearAngle()
  {
    setAngle((short)0);
  }
  
  public void setAngle(short paramShort)
  {
    angle = paramShort;
    dirty = false;
  }
  
  public void setHeight(int paramInt)
  {
    height = paramInt;
    dirty = false;
  }
  
  public void setLeft(int paramInt)
  {
    left = paramInt;
    dirty = false;
  }
  
  public void setTop(int paramInt)
  {
    top = paramInt;
    dirty = false;
  }
  
  void loadFrom(int paramInt)
  {
    // Fills each field with the defaults for the index and marks the style automatic, so
    // matchesIndex holds afterwards.
    height = Util.defaultMarkerSize();
    angle = Util.defaultMarkerStyle(paramInt);
    top = Util.defaultLineColor(paramInt);
    left = Util.defaultFillColor(paramInt);
    dirty = true;
  }
  
  public void copyFrom(CellStyle other)
  {
    // Passes a null CopyInfo. copy reads only the other style's fields, so nothing needs to be
    // remapped.
    copy(other, null);
  }
  
  public boolean matchesIndex(int paramInt)
  {
    if (dirty) {
      return true;
    }
    return (height == Util.defaultMarkerSize()) && (angle == Util.defaultMarkerStyle(paramInt)) && (top == Util.defaultLineColor(paramInt)) && (left == Util.defaultFillColor(paramInt));
  }
  
  void saveTo(FormatContext paramContext, int paramInt)
    throws DefaultErrorType
  {
    // The shape format is first loaded from this style and then given the index's default line
    // color and shape as pending values. These replace the current values at once only when the
    // loaded state is default or hidden.
    paramContext.shapeFormat.importFrom(this);
    paramContext.shapeFormat.setPending(new RGBColor(Util.defaultLineColor(paramInt)), Util.defaultMarkerStyle(paramInt));
  }
  
  void commit(FormatContext paramContext)
  {
    // Only the fields that the shape format has flagged are written back; see
    // ShapeFormat.exportTo.
    paramContext.shapeFormat.exportTo(this);
  }
  
  public StyleHandle createHandle(int paramInt)
  {
    return new StyleHandle(paramInt);
  }
}
