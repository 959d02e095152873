/*
 * Keeps an editable marker format that moves to and from a CellStyle. importFrom loads a style and
 * flags every field. Each setter changes one field, sets the state to custom and flags that field.
 * exportTo writes back only flagged fields, and only while the format is modified. The default,
 * custom or hidden state decides whether pending per-index values from setPending overwrite the
 * current ones. Kind codes 1 to 11 are the shape codes CellStyle keeps in angle, and code 0 means
 * hidden.
 */
package com.selnotia.chart;

import com.selnotia.graphics.GraphicFormat;
import com.selnotia.draw.RGBColor;
import com.selnotia.util.CodedObject;
import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable2;
import com.selnotia.util.DefaultErrorType;
import com.selnotia.model.Property;

public class ShapeFormat
  extends GraphicFormat
{
  /**
   * Flag keys: typeFlag marks the kind, xFlag start, yFlag end, zFlag angle and shapeFlag the
   * state.
   */
  public static final IdCounter typeFlag = new IdCounter();
  public static final IdCounter yFlag = new IdCounter();
  public static final IdCounter xFlag = new IdCounter();
  public static final IdCounter zFlag = new IdCounter();
  public static final IdCounter shapeFlag = new IdCounter();
  public static final ShapeKind shapeKind1 = new ShapeKind((short)1);
  public static final ShapeKind shapeKind2 = new ShapeKind((short)2);
  public static final ShapeKind shapeKind3 = new ShapeKind((short)3);
  public static final ShapeKind shapeKind4 = new ShapeKind((short)4);
  public static final ShapeKind shapeKind5 = new ShapeKind((short)5);
  public static final ShapeKind shapeKind6 = new ShapeKind((short)6);
  public static final ShapeKind shapeKind7 = new ShapeKind((short)7);
  public static final ShapeKind shapeKind8 = new ShapeKind((short)8);
  public static final ShapeKind shapeKind9 = new ShapeKind((short)9);
  public static final ShapeKind shapeKind10 = new ShapeKind((short)10);
  public static final ShapeKind shapeKind11 = new ShapeKind((short)11);
  /**
   * The three states are compared by identity.
   */
  public static final ShapeNone DEFAULT_STATE = new ShapeNone();
  public static final ShapeNone CUSTOM_STATE = new ShapeNone();
  public static final ShapeNone HIDDEN_STATE = new ShapeNone();
  private ShapeKind kind;
  private ShapeNone state;
  private RGBColor start = new RGBColor(0);
  private RGBColor end = new RGBColor(0);
  /**
   * angle holds a marker size: it starts at the default marker size, is checked as one and is
   * exported as the style's height.
   */
  private int angle;
  private RGBColor pending = new RGBColor(0);
  private ShapeKind pendingKind;
  
  public static final class IdCounter
    extends Property.Key
  {
    /**
     * The counter is static, so each call on any IdCounter returns the next number from one shared
     * sequence.
     */
    private static int counter = 0;
    
    @Override
    public int allocateIndex()
    {
      return counter++;
    }
  }
  
  public static final class ShapeKind
    extends CodedObject
  {
    public ShapeKind(short paramShort)
    {
      super(paramShort);
    }
  }
  
  public static final class ShapeNone
    extends CodedObject
  {}
  
  public ShapeFormat(FormatContext paramContext)
  {
    super(paramContext);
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
  
  @Override
  public void initDefaults()
  {
    super.initDefaults();
    state = DEFAULT_STATE;
    pendingKind = shapeKind1;
    kind = shapeKind1;
    angle = Util.defaultMarkerSize();
    // start and pending begin as the same RGBColor instance.
    start = pending = new RGBColor(1);
    end = new RGBColor(0);
  }
  
  public RGBColor getStart()
  {
    resolveColor(start);
    // An unset color is reported as a new RGBColor(-1) rather than the stored object.
    return isStartUnset() ? new RGBColor(-1) : start;
  }
  
  public RGBColor getEnd()
  {
    resolveColor(end);
    return isEndUnset() ? new RGBColor(-1) : end;
  }
  
  public int getAngle()
  {
    return angle;
  }
  
  public ShapeNone getState()
  {
    return state;
  }
  
  public boolean isDefaultState()
  {
    return state == DEFAULT_STATE;
  }
  
  public boolean isHiddenState()
  {
    return state == HIDDEN_STATE;
  }
  
  public boolean isStartUnset()
  {
    return start.getIndex() == -1;
  }
  
  public boolean isEndUnset()
  {
    return end.getIndex() == -1;
  }
  
  public void clearState()
  {
    setState(DEFAULT_STATE);
    // Returning to the default state also loads the pending values at once.
    applyPending();
  }
  
  // forces the color to be fully opaque
  public void setStart(RGBColor rgb)
  {
    start = rgb;
    // The passed object itself is changed, not a copy; setStartRaw keeps the value as given.
    start.setRGB(start.getRGB() | 0xFF000000);
    markCustom();
    setFlag(xFlag, true);
  }
  
  public void setStartRaw(RGBColor rgb)
  {
    start = rgb;
    markCustom();
    setFlag(xFlag, true);
  }
  
  public void setEnd(RGBColor rgb)
  {
    end = rgb;
    end.setRGB(end.getRGB() | 0xFF000000);
    markCustom();
    setFlag(yFlag, true);
  }
  
  public void setEndRaw(RGBColor rgb)
  {
    end = rgb;
    markCustom();
    setFlag(yFlag, true);
  }
  
  public void hide()
  {
    // Hiding changes only the state. Kind, colors and angle are kept.
    setState(HIDDEN_STATE);
  }
  
  public void setAngle(int paramInt)
    throws DefaultErrorType
  {
    // The size is checked before anything is stored, so a rejected value leaves the format
    // unchanged.
    if (!Util.isValidMarkerSize(paramInt)) {
      throw new DefaultErrorType();
    }
    angle = paramInt;
    markCustom();
    setFlag(zFlag, true);
  }
  
  public void setKind(ShapeKind paramShapeKind)
  {
    kind = paramShapeKind;
    markCustom();
    setFlag(typeFlag, true);
  }
  
  public void markCustom()
  {
    setState(CUSTOM_STATE);
  }
  
  public void setState(ShapeNone paramShapeNone)
  {
    state = paramShapeNone;
    setFlag(shapeFlag, true);
  }
  
  @Override
  public void validateKey(Property.Key paramKey)
    throws DefaultErrorType
  {
    // Only IdCounter keys are accepted.
    if (!(paramKey instanceof IdCounter)) {
      throw new DefaultErrorType();
    }
  }
  
  public ShapeKind kindForCode(short paramShort)
    throws DefaultErrorType
  {
    switch (paramShort)
    {
    case 1: 
      return shapeKind1;
    case 2: 
      return shapeKind2;
    case 3: 
      return shapeKind3;
    case 4: 
      return shapeKind4;
    case 5: 
      return shapeKind5;
    case 6: 
      return shapeKind6;
    case 7: 
      return shapeKind7;
    case 8: 
      return shapeKind8;
    case 9: 
      return shapeKind9;
    case 10: 
      return shapeKind10;
    case 11: 
      return shapeKind11;
    }
    // Codes outside 1 to 11, including 0, are rejected.
    throw new DefaultErrorType();
  }
  
  void setPending(RGBColor paramRGBColor, short paramShort)
    throws DefaultErrorType
  {
    pending = paramRGBColor;
    pendingKind = kindForCode(paramShort);
    // A custom state keeps its current values; the pending ones are applied only later, by
    // clearState.
    if ((isDefaultState()) || (isHiddenState())) {
      applyPending();
    }
  }
  
  void applyPending()
  {
    // Kinds 4, 5 and 9 get an unset start color, which exportTo writes as a fill of -1. Other
    // kinds share the pending instance for both start and end.
    if ((pendingKind == shapeKind4) || (pendingKind == shapeKind5) || (pendingKind == shapeKind9)) {
      start = new RGBColor(-1);
    } else {
      start = pending;
    }
    end = pending;
    angle = Util.defaultMarkerSize();
    kind = pendingKind;
  }
  
  short getKindCode()
  {
    if (isHiddenState()) {
      // Hidden is reported as code 0 whatever kind is stored.
      return 0;
    }
    return kind.getCode();
  }
  
  void setKindCode(short paramShort)
    throws DefaultErrorType
  {
    if (paramShort == 0) {
      hide();
    } else {
      setKind(kindForCode(paramShort));
    }
  }
  
  void exportTo(CellStyle paramCellStyle)
  {
    // Nothing is written unless the format is modified and shapeFlag is set.
    if ((isModified()) && (isFlagSet(shapeFlag)))
    {
      if (isDefaultState()) {
        paramCellStyle.commit();
      } else if (isHiddenState()) {
        paramCellStyle.clearAngle();
      } else {
        // dirty is cleared first, so the style becomes custom even when no field flag is set.
        paramCellStyle.dirty = false;
        if (isFlagSet(typeFlag)) {
          paramCellStyle.setAngle(kind.getCode());
        }
        if (isFlagSet(xFlag))
        {
          resolveColor(start);
          // An unset color is written as -1.
          paramCellStyle.setLeft(isStartUnset() ? -1 : start.getRGB());
        }
        if (isFlagSet(yFlag))
        {
          resolveColor(end);
          paramCellStyle.setTop(isEndUnset() ? -1 : end.getRGB());
        }
        if (isFlagSet(zFlag)) {
          paramCellStyle.setHeight(angle);
        }
      }
    }
  }
  
  void importFrom(CellStyle paramCellStyle)
    throws DefaultErrorType
  {
    setFlag(shapeFlag, true);
    setFlag(typeFlag, true);
    setFlag(xFlag, true);
    setFlag(yFlag, true);
    setFlag(zFlag, true);
    // A dirty style imports as the default state and leaves colors, angle and kind as they were.
    // An angle of 0 imports as hidden.
    if (paramCellStyle.dirty) {
      state = DEFAULT_STATE;
    } else if (paramCellStyle.isUpright()) {
      state = HIDDEN_STATE;
    } else {
      state = CUSTOM_STATE;
      start = new RGBColor(paramCellStyle.left, paramCellStyle.left);
      end = new RGBColor(paramCellStyle.top, paramCellStyle.top);
      angle = paramCellStyle.height;
      // kindForCode runs last, so a shape code outside 1 to 11 throws after the state, colors and
      // size have already been replaced.
      kind = kindForCode(paramCellStyle.angle);
    }
  }
}
