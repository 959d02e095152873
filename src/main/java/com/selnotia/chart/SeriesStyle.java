/*
 * Extends the shape fill format with series state: palette indices for both colors, a
 * series-visible flag, an invert flag and a pattern picture source. applyTo pushes the properties
 * marked as set onto a FillStyle, and copyFrom reads one back. Pattern pictures travel through
 * shape property 390.
 */
package com.selnotia.chart;

import com.selnotia.draw.FillKey;
import com.selnotia.draw.RGBColor;
import com.selnotia.io.BufferUtil;
import com.selnotia.picture.GradientSettings;
import com.selnotia.picture.PictureData;
import com.selnotia.picture.ShapeFillFormat;
import com.selnotia.picture.ShapeOwner;
import com.selnotia.picture.ShapeProperties;
import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable2;
import com.selnotia.util.DefaultErrorType;
import com.selnotia.util.Guid;
import com.selnotia.draw.PropertySet;
import java.nio.ByteBuffer;

public class SeriesStyle extends ShapeFillFormat
  implements GradientSettings{

  public static final FillKey.Flag
    DEFAULT_SERIES_TYPE  = new FillKey.Flag();

  /** The shading style of a gradient fill when none is given. */
  public static final GradientSettings.Shape DEFAULT_GRADIENT = GradientSettings.Shape.HORIZONTAL;

  /**
   * The shading style of the chart API's gradient style.
   */
  public static GradientSettings.Shape fromGradientStyle(com.selnotia.enums.ExcelGradientStyle style)
    {
    // Maps by ordinal, so both enums must list their constants in the same order. An ordinal past
    // the end of Shape throws ArrayIndexOutOfBoundsException.
    return style == null ? DEFAULT_GRADIENT : GradientSettings.Shape.values()[style.ordinal()];
    }

  private int     baseIndex;
  private int     offsetIndex;

  private boolean   seriesInvert;
  private boolean   seriesVisible;

  private PictureData seriesSource;
  public SeriesStyle(ShapeOwner owner)
    { super(owner); }

  @Override
  public void setDefaults()
    {
    super.setDefaults();
    offsetIndex     = 0;
    setBackground(new RGBColor(0));
    baseIndex    = 1;
    setForeground(new RGBColor(1));
    seriesVisible   = true;
    seriesInvert    = false;
    setExplicit(false);
    }

  @Override
  public boolean isSeriesVisible()

    { return seriesVisible; }

  @Override
  public void setSeriesVisible(boolean visible )
    {
    // Turning the series on applies the stored indices as colors. Either way, the automatic
    // property is marked set, which applyTo checks.
    if ( visible  )
      applyIndices();
    seriesVisible = visible ;
    setProperty(AUTOMATIC_PROPERTY,true);
    }

  @Override
  public void clear()
    {
    // Hides the series first, then resets the background to the offset index before the base clear
    // runs.
    setSeriesVisible(false);
    setBackground(new RGBColor(offsetIndex));
    super.clear();
    }

  @Override
  public void setVisible(boolean visible)
    {
    if ( !visible )
      setSeriesVisible(false);
    super.setVisible(visible);
    }

  @Override
  public Copyable2 newInstance(CopyInfo copyInfo)
    { return new SeriesStyle(shapeOwner); }

  @Override
  public void copy(Constraint source,CopyInfo copyInfo)
    {
    super.copy(source,copyInfo);
    // The picture source is shared with the source style.
    seriesSource     = ((SeriesStyle)source).seriesSource;
    baseIndex        = ((SeriesStyle)source).baseIndex;
    offsetIndex      = ((SeriesStyle)source).offsetIndex;
    seriesInvert     = ((SeriesStyle)source).seriesInvert;
    seriesVisible    = ((SeriesStyle)source).seriesVisible;
    }

  @Override
  public void checkProperty(PropertySet.Property property)
    throws DefaultErrorType
    {
    try {
      super.checkProperty(property);
      }
    catch ( DefaultErrorType error ) {
      // Errors for FillKey.Flag properties such as DEFAULT_SERIES_TYPE are swallowed, so the base
      // check accepts them.
      if ( !(property instanceof FillKey.Flag) )
        throw error ;
      }
    }

  void setIndices(int baseIndex, int offsetIndex)
    {
    this.baseIndex = baseIndex;
    this.offsetIndex  = offsetIndex;
    // While the series is hidden, the indices are only stored until setSeriesVisible(true) applies
    // them.
    if (isSeriesVisible())
      applyIndices();
    }

  void applyIndices()
    {
    setBackground(new RGBColor(offsetIndex));
    setForeground(new RGBColor(baseIndex));
  }

  public void applyTo(FillStyle fill)
    {
    // The first matching case wins: a visible automatic series marks the fill as set, a hidden
    // style resets it to solid, and an explicit fill writes plain colors or property data. Invert
    // and transparency follow independently.
    if ( isSpecified()) {
      if ( isSeriesVisible() && isPropertySet(AUTOMATIC_PROPERTY))
        fill.markFillSet();
      else if ( !isVisible() && isPropertySet(VISIBLE_PROPERTY))
        fill.resetFill();
      else if ( isPropertySet(FILL_PROPERTY)) {
        if ( isPlainColor() )
          fill.setGradientColors(getForeground().getValue(),getBackground().getValue());
        else {
          // Property data must exist before saveTo writes into it. A gradient then sets type 2,
          // which FillAdapter.getGradient requires.
          fill.flushFill();
          saveTo(fill.getGradientData());
          if (hasGradient()) {
            fill.setFillType(2);
            fill.setGradientStops(getGradientStops());
            fill.setGradientShape(getGradientShape());
            fill.setColorSpace(getColorSpace());
            fill.setGradientAngle(getGradientAngle());
            fill.setForeColor(gradientForeColor);
            fill.setBackColor(gradientBackColor);
            }
          }
        }
      if ( isPropertySet(DEFAULT_SERIES_TYPE))
        fill.setInvertFill(seriesInvert);
      if ( isPropertySet(TRANSPARENCY_PROPERTY))
        fill.setTransparency( 1 - getOpacity());
      }
    }

  public void copyFrom(FillStyle fill)
    {
    if (fill.hasGradientData())
      super.loadFrom(fill.getGradientData());
    else {
      setProperty(FILL_PROPERTY,true);
      setProperty(FOREGROUND_PROPERTY,true);
      setProperty(BACKGROUND_PROPERTY,true);
      if ( fill.isGradient() && !fill.isFillSet() )
        setColors(new RGBColor(fill.getForeColor()),
                new RGBColor(fill.getBackColor()));
      }
    setProperty(AUTOMATIC_PROPERTY,true);
    setProperty(DEFAULT_SERIES_TYPE,true);
    setProperty(VISIBLE_PROPERTY,true);
    seriesVisible   = fill.isFillSet();
    // A type 0 fill reads back as invisible, mirroring applyTo's resetFill for a hidden style.
    visible= !fill .isSolid();
    seriesInvert    = fill.isInvertFill();
    // Zero transparency leaves the opacity as it was; 0.3 would give 0.7.
    if (fill.getTransparency()!=0 )
      setOpacity(1-fill.getTransparency());
    }

  @Override
  protected void selectPattern(FillKey.Pattern selected)
    {
    // Matches by identity, and the picture at the same index becomes the source. With no match,
    // the source is left unchanged.
    for (int i=0;i<patterns.length;++i)
      if (selected==patterns[i]) {
        seriesSource  = new PictureData(getPictureStore().getPictureAt(i));
        break;
        }
    }

  @Override
  protected void readPattern(ShapeProperties properties)
    {
    if (properties.has((short) 390))  {
      byte[]          data = properties.getBuffer((short) 390).array();
      // The picture id starts after the 8-byte header that writePattern lays down.
      Guid blipId = new Guid(data,8);
      seriesSource  = new PictureData(getPictureStore().getPicture(blipId));
      pattern  = patterns[getPictureStore().indexOf(blipId)];
      }
    else
      super.readPattern(properties);
    }

  @Override
  protected void writePattern(ShapeProperties properties)
    {
    // Without a picture source the base pattern writer is used.
    if (seriesSource == null) {
      super.writePattern(properties);
      return;
      }
    int index = seriesSource.getFormatIndex();
    short recordType = seriesSource.getRecordType(index);
    short recordInstance = seriesSource.getRecordInstance(index);

    ByteBuffer fillBlip = properties.allocate((short) 390,8 + (
      seriesSource.getHeader().data.length +
      (seriesSource.hasTrailer() ? seriesSource.getTrailer().data.length : 0) +
      (seriesSource.isTerminated() ? 0 : 1) + seriesSource.getBytes().length));
    // The instance goes in the upper bits: an instance of 3 is written as 48.
    fillBlip.putShort((short)(recordInstance << 4));
    fillBlip.putShort(recordType);

    // room for the length field, filled in once the data is written
    int pos = fillBlip.position();
    BufferUtil.reserve(fillBlip, 4);
    seriesSource.write(index,fillBlip);
    // The length is measured from before the reserved field, so it includes those 4 bytes: 100
    // bytes written by seriesSource are recorded as 104.
    fillBlip.putInt(pos,fillBlip.position() - pos);
    properties.setBuffer((short) 390,fillBlip);
    }
  }
