/*
 * Effect format that adds a shadow type with code 0x5c and maps it to and from a target's shadow
 * switch.
 */
package com.selnotia.chart;

import com.selnotia.draw.EffectFormat;
import com.selnotia.draw.EffectTarget;
import com.selnotia.draw.EffectTyped;
import com.selnotia.draw.StyleContainer;
import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable2;
import com.selnotia.util.XlsException;

public class ShadowFormat extends EffectFormat implements EffectTyped {

  public static final EffectTyped.Type TYPE_SHADOW = new EffectTyped.Type((short)0x5c);

  public ShadowFormat(StyleContainer container )
    { super(container); }

  @Override
  public Copyable2 newInstance(CopyInfo copyInfo )
    { return new ShadowFormat(ChartCopy.ownerFor(copyInfo )); }

  @Override
  public void copy(Constraint source, CopyInfo copyInfo )
    {
    super.copy(source,copyInfo);
    }

  @Override
  public void applyTo(EffectTarget target )
    {
    super.applyTo(target);
    // When the type property is set, any type other than TYPE_SHADOW turns the target's shadow
    // off.
    if ( isPropertySet(TYPE_PROPERTY) )
      target.setShadow( getType() == TYPE_SHADOW);
    }

  @Override
  public void readFrom(EffectTarget target )
    throws XlsException
    {
    super.readFrom(target);
    // A target without a shadow leaves the type untouched rather than clearing it.
    if ( target.hasShadow() )
      setType(TYPE_SHADOW);
    }

  @Override
  public EffectTyped.Type typeFor(short code )
    {
    // Only 0x5c is handled here; other codes go to the base mapping.
    switch ( code ) {
      case 0x05c:
        return TYPE_SHADOW;
     }
    return super.typeFor(code);
    }

  }
