/*
 * Extends a number-format property with a locked flag. Any later text or format change clears the
 * flag, and every change to it marks DIRTY_FLAG. applyIfLocked reapplies a format only while the
 * flag is set, and copying is unsupported.
 */
package com.selnotia.chart;

import com.selnotia.util.AbortException;
import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable2;
import com.selnotia.util.DefaultErrorType;
import com.selnotia.util.FormatWriter;
import com.selnotia.model.NumberFormatProperty;
import com.selnotia.model.Property;
import com.selnotia.model.TextProperty;

public class ProtectedCell
  extends NumberFormatProperty
{
  private FormatContext context;
  private boolean locked;
  public static final TextProperty.Key DIRTY_FLAG = new TextProperty.Key();
  
  public ProtectedCell(FormatContext paramContext)
  {
    super(paramContext);
    context = paramContext;
  }
  
  @Override
  public Copyable2 newInstance(CopyInfo t)
  {
    throw new UnsupportedOperationException();
  }
  
  @Override
  public void copy(Constraint source, CopyInfo t)
  {
    throw new UnsupportedOperationException();
  }
  
  public boolean isLocked()
  {
    return locked;
  }
  
  @Override
  public void setText(String paramString)
    throws AbortException
  {
    super.setText(paramString);
    // The flag is cleared after the base call, and setLocked marks DIRTY_FLAG.
    setLocked(false);
  }
  
  public void setLocked(boolean paramBoolean)
  {
    locked = paramBoolean;
    // DIRTY_FLAG is set even when the value does not change.
    setFlag(DIRTY_FLAG, true);
  }
  
  @Override
  public void setFormat(FormatWriter b)
  {
    super.setFormat(b);
    setLocked(false);
  }
  
  @Override
  public void validateKey(Property.Key paramKey)
    throws DefaultErrorType
  {
    try
    {
      super.validateKey(paramKey);
    }
    catch (DefaultErrorType localDefaultErrorType)
    {
      // Validation failures are ignored only for TextProperty keys; any other key rethrows.
      if (!(paramKey instanceof TextProperty.Key)) {
        throw localDefaultErrorType;
      }
    }
  }
  
  void applyIfLocked(FormatWriter b)
  {
    // A null format is ignored.
    if ((locked) && (b != null)) {
      applyFormat(b);
    }
  }
}
