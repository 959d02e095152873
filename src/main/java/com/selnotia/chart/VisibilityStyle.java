/*
 * Draw style that adds an enabled flag, tracked by the TYPE_TOGGLE property, and carries it
 * between the style and a graphics context in both directions.
 */
package com.selnotia.chart;

import com.selnotia.draw.DrawKey;
import com.selnotia.draw.DrawStyle;
import com.selnotia.draw.GraphicsContext;
import com.selnotia.draw.StyleContainer;
import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable2;
import com.selnotia.util.DefaultErrorType;
import com.selnotia.draw.PropertySet;

public class VisibilityStyle 
  extends DrawStyle {

  public static final DrawKey.Flag
    TYPE_TOGGLE = new DrawKey.Flag();
  
  private  boolean  enabled;
  
  public VisibilityStyle(StyleContainer container)
    {
    super(container);
    }
  
  @Override
  public Copyable2 newInstance(CopyInfo copyInfo)
    { 
    return new VisibilityStyle(ChartCopy.ownerFor(copyInfo)); 
    }

  /**
   * Get whether this object is enabled.
   */
  public boolean isEnabled()
    { return enabled; }

  /**
   * Set whether this object is enabled.
   */
  public void setEnabled(boolean enabled)
    { 
    this.enabled = enabled; 
    // Every call marks the toggle set, so applyTo will then enable or disable the context.
    setProperty(TYPE_TOGGLE,true);
    }

  @Override
  public String toString()
    {
    return super.toString();
    }
  
  @Override
  public void checkProperty(PropertySet.Property property)
    throws DefaultErrorType
    {
    try {
      super.checkProperty(property);
      }
    catch ( DefaultErrorType error ) {
      // Errors for DrawKey.Flag properties such as TYPE_TOGGLE are swallowed, so the base check
      // accepts them.
      if ( !(property instanceof DrawKey.Flag) )
        throw error;
      }
    }

  @Override
  public void mergeFrom(GraphicsContext context)
    {
    super.mergeFrom(context);
    // The first context only records its state, and later ones keep the toggle set only while they
    // agree. Example: an enabled style merged with a disabled context clears the toggle.
    if (hasProperty(TYPE_TOGGLE)) {
      boolean wasSet = isPropertySet(TYPE_TOGGLE);
      setProperty(TYPE_TOGGLE, wasSet && ( enabled == 
                     context.isEnabled() ));
      }
    else
      setEnabled(context.isEnabled());
    }

  @Override
  public void applyTo(GraphicsContext context)
    {
    super.applyTo(context);
    if ( !isSpecified() ) 
      return ;
    if ( isPropertySet(TYPE_TOGGLE) ) {
      if (enabled)
        context.enable();
      else
        context.disable();
      }
    // This check runs after the toggle is applied, so a style that has just disabled the context
    // skips the update.
    if ( isPropertySet(BASE_PROPERTY) && context.isEnabled())
      context.update();
    }

  @Override
  public void readFrom(GraphicsContext context)
    {
    super.readFrom(context);
    setEnabled( context.isEnabled() );
    }

  @Override
  public void copy(Constraint source,CopyInfo copyInfo)
    {
    super.copy( source , copyInfo );
    enabled  = ((VisibilityStyle)source).enabled;
    }
  }
